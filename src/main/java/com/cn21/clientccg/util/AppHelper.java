/*
 * Static helpers for an Android app: network and subscriber checks, an MD5 of the signing
 * certificate, the package name, and logging. Every log call goes to DebugLog at the chosen level.
 * When DebugLog's flag is on, the message is also appended to a per-day file on external storage.
 * setDebugEnabled sets that flag, so logcat output and file logging start and stop together.
 * Failures in the signature and package lookups are logged through the same path and return an
 * empty string.
 */
package com.cn21.clientccg.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Title: AppHelper
 * Description :软件帮助类
 */
public class AppHelper {
	/**
	 * 日志等级
	 * 
	 */
	public enum LogLevel {
		Info, Debug, Warn, Error, Verbose
	}

	/**
	 * Name of the folder created directly under the external storage root to hold the daily log
	 * files.
	 */
	private static String logFolderName = "ClientCCG";
	/**
	 * Tag used by the log overloads that take no tag argument.
	 */
	private static String defaultTag = "ClientCCG";
	/**
	 * Serializes appends from different threads so lines from concurrent log calls don't
	 * interleave within this process.
	 */
	private static Object logLock = new Object();

	/**
	 * 是否启用系统内部日志
	 * 
	 * @param enabled
	 */
	public static void setDebugEnabled(boolean enabled) {
		DebugLog.setDebugEnabled(enabled);
	}

	/**
	 * 是否已联网
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		// When no network is active, the active network info is null and the result is false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	/**
	 * 是否为移动网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isMobileNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// Checks only the active network's type, not whether it is connected; with no active
		// network the result is false.
		return networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 是否为Wi-Fi
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// Same test as isMobileNetwork, against the Wi-Fi type instead.
		return networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 判断IMSI是否以46003或46005开头且共15位
	 * 
	 * @param imsi
	 *            用户识别码
	 * @return
	 */
	public static boolean isChinaMobileImsi(String imsi) {
		boolean result = false;
		// Null and empty input return false without compiling the pattern.
		if (TextUtils.isEmpty(imsi)) {
			result = false;
		} else {
			// Anchored at both ends: "4600", one character from the class, then exactly ten
			// digits, 15 characters in all; e.g. 460031234567890 matches, while 14- or 16-digit
			// strings do not.
			String regx = "^(4600[3,5])\\d{10}$";
			Pattern pat = Pattern.compile(regx);
			Matcher mc = pat.matcher(imsi);
			result = mc.matches();
		}
		return result;
	}

	/**
	 * 获取IMSI
	 * 
	 * @param context
	 * @return
	 */
	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		// Returns an empty string instead of null, so callers such as isChinaMobileImsi can use
		// the result directly.
		imsi = imsi == null ? "" : imsi;
		return imsi;
	}

	/**
	 * 记录日志
	 * 
	 * @param level
	 *            日志等级
	 * @param tag
	 *            Tag
	 * @param message
	 *            日志内容
	 */
	public static void log(LogLevel level, String tag, String message) {
		// Logcat output happens only if DebugLog's flag is on; a null level throws
		// NullPointerException at this switch.
		switch (level) {
		case Info:
			DebugLog.info(tag, message);
			break;
		case Debug:
			DebugLog.debug(tag, message);
			break;
		case Warn:
			DebugLog.warn(tag, message);
			break;
		case Error:
			DebugLog.error(tag, message);
			break;
		case Verbose:
			DebugLog.verbose(tag, message);
			break;
		default:
			break;
		}
		// The file receives only the message, not the tag or level.
		if (DebugLog.isDebugEnabled()) {
			writeToFile(message);
		}
	}

	/**
	 * 记录日志
	 * 
	 * @param level
	 *            日志等级
	 * @param message
	 *            日志内容
	 */
	public static void log(LogLevel level, String message) {
		log(level, defaultTag, message);
	}

	public static void log(LogLevel level, String tag, String message,
			Throwable tr) {
		switch (level) {
		case Info:
			DebugLog.info(tag, message, tr);
			break;
		case Debug:
			DebugLog.debug(tag, message, tr);
			break;
		case Warn:
			DebugLog.warn(tag, message, tr);
			break;
		case Error:
			DebugLog.error(tag, message, tr);
			break;
		case Verbose:
			DebugLog.verbose(tag, message, tr);
			break;
		default:
			break;
		}

		if (DebugLog.isDebugEnabled()) {
			// Only the throwable's message reaches the file, not its stack trace; a null tr adds
			// nothing after "Throwable:".
			writeToFile(message + " Throwable:" + (tr == null ? "" : tr.getMessage()));
		}
	}

	/**
	 * 记录日志
	 * 
	 * @param message
	 *            日志内容
	 */
	public static void log(LogLevel level, String message, Throwable tr) {
		log(level, defaultTag, message, tr);
	}

	/**
	 * 将日志写入log文件
	 * 
	 * @param msg
	 *            输出信息
	 */
	private static void writeToFile(String msg) {
		// No file is written when external storage is not mounted.
		File logPath = getLogDirectory();
		if (logPath == null) {
			return;
		}

		// One file per day, named ClientCCG_LOG_yyyy_MM_dd.log with the current date, so a date
		// change during a session starts a new file.
		String pathName = String.format("ClientCCG_LOG_%s.log",
				getDateSuffix());
		File logFile = new File(logPath, pathName);
		String content = String.format("%s---> %s", getTimestamp(), msg);
		// A line without a trailing newline gets CRLF; a message already ending in a newline is
		// kept as is.
		if (!content.endsWith("\n"))
			content += "\r\n";

		synchronized (logLock) {
			FileOutputStream os = null;
			try {
				// Opened in append mode and closed after each write, so no file handle stays open
				// between calls.
				os = new FileOutputStream(logFile, true);
				// Encodes with the platform's default charset.
				os.write(content.getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static File getLogDirectory() {
		String status = Environment.getExternalStorageState();
		File path = null;

		// Returns null unless the state is MEDIA_MOUNTED; the folder is created on first use.
		if (status != null && status.equals(Environment.MEDIA_MOUNTED)) {
			String logDirName = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator + logFolderName;
			path = new File(logDirName);
			if (!path.exists())
				path.mkdirs();
		}
		return path;
	}

	/**
	 * Creating a new formatter per call avoids sharing a SimpleDateFormat, which is not
	 * thread-safe, across threads; the time shown is in the device's default time zone.
	 */
	public static String getTimestamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		String temp = format.format(new Date());
		return temp;
	}

	public static String getDateSuffix() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd",
				Locale.CHINA);
		String temp = format.format(new Date());
		return temp;
	}

	/**
	 * 获取App证书
	 * 
	 * @param mContext
	 * @return 签名
	 */
	public static String getAppSignature(Context mContext) {
		String signature = "";
		String pkg = mContext.getPackageName();
		try {
			PackageInfo packinfo = mContext.getPackageManager()
					.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			// Only the first signature is hashed, and the 16-byte MD5 digest is passed to
			// KeyUtil.toHexString.
			byte[] bytes = packinfo.signatures[0].toByteArray();
			signature = computeMd5(bytes);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			AppHelper.log(LogLevel.Error,
					"get app signature error : " + e.getMessage(), e.getCause());
		}

		return signature;
	}

	/**
	 * md5
	 * 
	 * @param paramArrayOfByte
	 * @return
	 */
	private static String computeMd5(byte[] paramArrayOfByte) {
		String sigMd5 = "";
		try {
			MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
			localMessageDigest.update(paramArrayOfByte);
			sigMd5 = KeyUtil.toHexString(localMessageDigest.digest());
		} catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
			localNoSuchAlgorithmException.printStackTrace();
			AppHelper.log(LogLevel.Error,
					"get app signature md5 error : " + localNoSuchAlgorithmException.getMessage(),
					localNoSuchAlgorithmException.getCause());
		}
		return sigMd5;
	}

	/**
	 * App包名
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getPackageName(Context mContext) {
		String packageName = "";
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					mContext.getPackageName(), 0);
			// Looks up the app's own package and returns the name from its PackageInfo; any
			// exception yields an empty string.
			packageName = info.packageName;
		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.log(LogLevel.Error, "get package error : " + e.getMessage(), e.getCause());
		}

		return packageName;
	}
}
