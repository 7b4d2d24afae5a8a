/*
 * Builds fixed storage paths under the root folder ICHAT on external storage and hands out
 * directories, creating each one with mkdirs if it does not exist yet. Every constant is computed
 * once, when the class loads, from the external storage directory at that moment.
 */
package com.ralvatix.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EnvironmentShare {
	/**
	 * Today's date as yyyy/MM/dd, fixed when the class loads, so it does not change while the
	 * process runs.
	 */
	static String path = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	/**
	 * Static initializers run in text order, so every constant built from ICHAT must stay below
	 * this line; moved above it, it would read null and start with "null".
	 */
	public static final String ICHAT = getSdCardAbsolutePath() + File.separator + "com.cuihua.guozuyin";
	public static final String FILE = ICHAT + File.separator + "file";
	public static final String APK = ICHAT + File.separator + "apk";
	// 分享订单
	public static final String SHAREORDER_URL = ICHAT + "/shareorder";
	// 吸粉 广告设置
	public static final String WATERPULL_URL = ICHAT + "/waterpull";
	// 聊天记录存放的相册
	public static final String CACHE_URL = ICHAT + "/cache";
	// 消息文件
	public static final String MSG_FILE_URL = ICHAT + "/msg/file";
	// 截屏
	public static final String PRINTSCREEN_URL = ICHAT + "/printscreen";
	// 临时目录，存放原图
	public static final String TEMP_URL = ICHAT + "/temp";
	// 知识库
	public static final String KB_URL = ICHAT + "/kb";
	public static final String KB_PRODUCT_URL = KB_URL + "/product";
	// 本地拍照保存的图片路径
	public static final String PERSONAL_PHOTO = ICHAT + "/personal/photo";
	// 存放用户相机拍摄的图片
	public static final String USER_IMAGE = getSdCardAbsolutePath() + "/DCIM/Camera";
	// 日志目录
	public static final String LOG_DIR = ICHAT + File.separator + "log";
	// 下载目录
	public static final String DOWNLOAD_DIR = ICHAT + "/download";

	/****
	 * 判断是否有SdCard
	 */
	public static boolean haveSdCard() {
		// True only in the MEDIA_MOUNTED state; read-only mounts and every other state return
		// false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取SdCard有效目录
	 */
	public static String getSdCardAbsolutePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	// 安装包存放路径(不存在就创建)
	public static File getAPKFileDir() {
		// mkdirs also creates missing parent folders; its result is ignored, so the returned File
		// can name a folder that was not created. Every getter below follows the same pattern.
		File filePath = new File(APK);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	// 广告设置
	public static File getWaterpullFileDir() {
		File filePath = new File(WATERPULL_URL);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	// 分享订单
	public static File getShareOrderFileDir() {
		File filePath = new File(SHAREORDER_URL);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	// 下载文件目录(不存在就创建)
	public static File getDownLoadFileDir() {
		// Resolves to FILE, the ICHAT/file folder, not DOWNLOAD_DIR.
		File filePath = new File(FILE);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	// 上传图片原图存放路径
	public static File getFileTemp() {
		File filePath = new File(TEMP_URL);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	// 知识库存放目录
	public static File getFileKB() {
		File filePath = new File(KB_URL);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	public static File getKBProduct() {
		File filePath = new File(KB_PRODUCT_URL);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	// 消息文件存放路径
	public static File getMSGFile() {
		File filePath = new File(MSG_FILE_URL);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	// 截屏文件存放路径
	public static File getPrintScreenURL() {
		File filePath = new File(PRINTSCREEN_URL);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}
}
