/*
 * Static helpers shared across the app: a per-device guid kept in private preferences, cache and
 * video directories, file reading and writing, form-encoded POST requests to the backend, DES
 * encryption to uppercase hex, time parsing, cached image loading and QR bitmaps. getNetString is
 * the main request path: it encodes key/value pairs through appendParam, may add the App's des
 * string and the local guid, and sends the body over the App's proxy connection. getMemberString
 * builds on getNetString. The class keeps no state of its own apart from one constant URL.
 */
package com.ralvatix.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvatix.chat.App;
import com.yixia.camera.demo.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 公共方法：设备guid、缓存目录、文件、网络请求、加密
 */
public class Common {

	/**
	 * Endpoint for member lookups, used only by getMemberString(String, String).
	 */
	private static final String MEMBER_URL = "http://api.example/member.aspx";

	/**
	 * 本机的guid(也是聊天账号)，第一次用时生成，存在本机
	 */
	public static String getGuid(Context context) {
		SharedPreferences shared = context.getSharedPreferences("temp_guid", Context.MODE_PRIVATE);
		String guid = shared.getString("guid", null);
		// Only the first call creates a guid; later calls return the stored one until setGuid
		// replaces it.
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			shared.edit().putString("guid", guid).commit();
		}
		return guid;
	}

	public static void setGuid(Context context, String guid) {
		// Writes the same preferences file and key that getGuid reads, so later getGuid calls
		// return this value.
		context.getSharedPreferences("temp_guid", Context.MODE_PRIVATE).edit().putString("guid", guid).commit();
	}

	/**
	 * 聊天账号去掉"@服务器"后的guid
	 */
	public static String getRealGuid(String guid) {
		int index = guid.indexOf('@');
		// The test is index > 0, not >= 0, so a leading '@' is kept: "abc@host" gives "abc", but
		// "@host" stays "@host".
		return index > 0 ? guid.substring(0, index) : guid;
	}

	/**
	 * 与某人的聊天记录表名
	 */
	public static String getTableName(String guid) {
		// Every non-word character becomes '_', so "a-b.c@host" maps to table "chat_a_b_c".
		return "chat_" + getRealGuid(guid).replaceAll("\\W", "_");
	}

	/**
	 * 缓存目录：有SD卡时在SD卡上，否则在应用的缓存里
	 */
	public static File getCacheDir(Context context, String name) {
		File root;
		// External storage is used only when it is mounted read-write, under a "ralvatix" folder;
		// otherwise the internal cache directory is the root.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			root = new File(Environment.getExternalStorageDirectory(), "ralvatix");
		} else {
			root = context.getCacheDir();
		}
		File dir = new File(root, name);
		// Creates the directory and its parents when absent; the File is returned even if creation
		// fails.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 应用自己的缓存目录，name为null时是缓存根目录
	 */
	public static File getAppCache(Context context, String name) {
		// Always uses internal cache, whatever the external storage state; a null name returns the
		// cache root itself.
		File dir = name == null ? context.getCacheDir() : new File(context.getCacheDir(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 视频缓存目录
	 */
	public static String getVideoPath(Context context) {
		return getCacheDir(context, "video").getPath();
	}

	/**
	 * 视频在本机缓存的文件路径，没有视频时为""
	 */
	public static String getVideoPath(Context context, String videoUrl) {
		// Null or blank URLs give "" instead of a path.
		if (videoUrl == null || videoUrl.trim().length() == 0) {
			return "";
		}
		// Only the last path segment names the cached file, so "x/y/clip.mp4" maps to "clip.mp4"
		// in the video directory; a URL with no '/' uses the whole string, because lastIndexOf
		// returns -1.
		return new File(getVideoPath(context), videoUrl.substring(videoUrl.lastIndexOf('/') + 1)).getPath();
	}

	public static void saveBuffer(File file, byte[] buffer) throws IOException {
		OutputStream out = new FileOutputStream(file);
		// The finally block closes the stream even when write throws, and the IOException still
		// reaches the caller.
		try {
			out.write(buffer);
		} finally {
			out.close();
		}
	}

	/**
	 * 读文件内容，文件不存在时为null
	 */
	public static String getStringFromFile(File file) {
		// Directories and absent files return null without opening a stream.
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				return new String(readAll(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any IOException from reading or closing is logged and turned into null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads in 4096-byte chunks until end of stream and never closes the stream; callers close it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * 在dir下(最多找5层)找名字含names之一、以ext结尾的文件
	 */
	public static File findAllDirByName(File dir, String[] names, String ext, int depth) {
		File[] files = dir.listFiles();
		// Recursion stops once depth exceeds 5, so a start depth of 0 searches the start directory
		// plus five nested levels. Unreadable directories (listFiles null) also return null.
		if (files == null || depth > 5) {
			return null;
		}
		for (File file : files) {
			// Names are lowercased before matching, so ext and names must be lowercase. A file
			// directly in dir wins over any deeper match, and subdirectories are then searched
			// depth-first in listing order.
			String fileName = file.getName().toLowerCase();
			if (file.isFile() && fileName.endsWith(ext)) {
				for (String name : names) {
					if (fileName.contains(name)) {
						return file;
					}
				}
			}
		}
		for (File file : files) {
			if (file.isDirectory()) {
				File found = findAllDirByName(file, names, ext, depth + 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * 推荐人的号码：朋友分享来的安装包名字里带着他的号码(名字_号码.apk，下载在Download里)；没有时为""
	 */
	public static String getLinePersonName(Context context) {
		// Only the top level of the public Download folder is scanned. The first file in listFiles
		// order whose lowercased name ends in "_digits.apk" wins, e.g. "app_12345.apk" yields
		// "12345".
		File[] files = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
		if (files != null) {
			Pattern pattern = Pattern.compile("_(\\d+)\\.apk$");
			for (File file : files) {
				Matcher matcher = pattern.matcher(file.getName().toLowerCase());
				if (file.isFile() && matcher.find()) {
					return matcher.group(1);
				}
			}
		}
		return "";
	}

	/**
	 * 向后台POST参数(键、值成对)，返回应答；网络出错时为""。des为true时带上本机的认证串和guid(参数里没有guid时)
	 */
	public static String getNetString(Application app, String url, String[] params, boolean des) {
		StringBuilder body = new StringBuilder();
		boolean hasGuid = false;
		try {
			// Pairs are read two at a time; a trailing key with no value is skipped, because the
			// loop needs i + 1 < length. With {"action","x","guid","g"} and des true, the body is
			// action=x&guid=g&memberdes=<des>, with no second guid.
			for (int i = 0; i + 1 < params.length; i += 2) {
				appendParam(body, params[i], params[i + 1]);
				// Only an exact, case-sensitive "guid" key stops the automatic guid from being
				// added.
				hasGuid |= "guid".equals(params[i]);
			}
			if (des) {
				// app must be an App, because both the des string and the connection come from it.
				appendParam(body, "memberdes", ((App) app).getDesString());
				if (!hasGuid) {
					appendParam(body, "guid", getGuid(app));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) ((App) app).getProxyUrlConnection(url);
			// Connect timeout 10 s, read timeout 30 s.
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// The body is written before reading. HttpURLConnection.getInputStream throws for HTTP
			// error statuses, which falls into the catch below.
			InputStream in = connection.getInputStream();
			String result = new String(readAll(in), "UTF-8");
			in.close();
			connection.disconnect();
			return result;
		} catch (IOException e) {
			Logger.e("net error " + url + " " + e);
			// Any network failure gives "", and callers cannot tell it apart from an empty reply.
			return "";
		}
	}

	public static String getNetString(Application app, String url, String... params) {
		// Varargs shortcut that always adds memberdes and, when the pairs lack a guid, the guid.
		return getNetString(app, url, params, true);
	}

	private static void appendParam(StringBuilder body, String key, String value) throws UnsupportedEncodingException {
		if (body.length() > 0) {
			body.append('&');
		}
		// Null values are sent as empty strings. Keys and values are URL-encoded as UTF-8, and
		// every pair after the first is preceded by '&'.
		body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/**
	 * 请求的完整地址(记录错误用)
	 */
	public static String getURLString(String url, String[] params) {
		// Builds a query form of the pairs for logging only. It adds neither memberdes nor guid,
		// and with no pairs the result still ends in '?'.
		StringBuilder query = new StringBuilder();
		try {
			for (int i = 0; i + 1 < params.length; i += 2) {
				appendParam(query, params[i], params[i + 1]);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url + "?" + query;
	}

	/**
	 * 本机用户的资料
	 */
	public static String getMemberString() {
		App app = App.getInstance();
		return getMemberString(getGuid(app), app.getDesString());
	}

	/**
	 * guid对应用户的资料：{"success","status"(用户类型),"isfirst","msg":{用户}}
	 */
	public static String getMemberString(String guid, String des) {
		App app = App.getInstance();
		int version = 0;
		try {
			// versionCode stays 0 if the package lookup fails, and 0 is then sent as appversion.
			version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// des is false because guid and memberdes are already among the pairs, so neither is
		// appended a second time.
		return getNetString(app, MEMBER_URL, new String[] {"action", "getmember", "guid", guid,
				"memberdes", des, "appversion", String.valueOf(version)}, false);
	}

	/**
	 * DES加密(取key的前8个字节)，结果为大写十六进制
	 */
	public static String encrypt(String source, String key) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws if there are fewer. ECB
		// with PKCS5 padding gives output in multiples of 8 bytes; a 5-byte source becomes 8 bytes
		// and 16 hex characters.
		cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		byte[] bytes = cipher.doFinal(source.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * 后台时间("yyyy-MM-dd HH:mm:ss")转为毫秒，读不了时为0
	 */
	public static long getNetTime(String time) {
		try {
			// Parsed in the device's default time zone; a ParseException gives 0.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * 礼物图片的边长：一行三个，两边各留margin
	 */
	public static int getGiftPicSize(Context context, int margin) {
		// Width minus a margin on each side, split three ways with truncation: 1080 px with margin
		// 30 gives (1080 - 60) / 3 = 340.
		return (context.getResources().getDisplayMetrics().widthPixels - margin * 2) / 3;
	}

	/**
	 * 显示图片：有缓存文件时直接用，没有时从path下载(size*size以内)，存入文件后显示
	 */
	public static void getAndSetImageBitmap(App app, final ImageView imageView, final File file, String path, int size) {
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
			// A cached file that fails to decode is deleted and fetched again.
			file.delete();
		}
		if (!path.startsWith("http")) {
			// Relative paths get a fixed static host prefix; anything starting with "http", https
			// included, is used unchanged.
			path = "http://static.example" + path;
		}
		// Volley scales the image to fit within size by size. No error listener is given, so a
		// failed download leaves the view unchanged.
		app.addRequest(new ImageRequest(path, new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				imageView.setImageBitmap(response);
				// A failure to write the cache file is only logged; the image is still shown.
				try {
					OutputStream out = new FileOutputStream(file);
					response.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, size, size, Bitmap.Config.ARGB_8888, null));
	}

	/**
	 * 二维码图片，边长size
	 */
	public static Bitmap getQRBitmap(String content, int size) {
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
		} catch (WriterException e) {
			e.printStackTrace();
			// Encoding failure gives null instead of a bitmap.
			return null;
		}
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Row-major pixels: set modules are opaque black and all others opaque white.
				pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 是否运行在模拟器上
	 */
	public static boolean checkVirtural() {
		// One match is enough: a generic fingerprint, an emulator or SDK model name, or goldfish
		// hardware.
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK") || "goldfish".equals(Build.HARDWARE);
	}
}
