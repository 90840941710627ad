/*
 * Resolves a cache directory on external storage and deletes files by path; both methods do
 * nothing harmful on bad input.
 */
package cn.mireno.milk.utils;

import java.io.File;

import android.os.Environment;

/**
 * 文件路径工具类
 */
public class FilePathUtil {

	/** 本地缓存目录 */
	private static final String CACHE_DIR = "/MilkAssistant/cache/";

	/**
	 * 逻辑描述: 判断SD卡是否存在
	 */
	public static boolean isExistSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 逻辑描述: 获取SD卡上的缓存目录(不存在则创建)，无法使用时返回null
	 */
	public static String getLocalStorageCacheDir() {
		if (!isExistSdcard()) {
			return null;
		}
		// File(parent, child) joins the two, so the leading slash in CACHE_DIR does not escape the
		// storage root.
		File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
		// Returns null when the directory is missing and cannot be created.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		// The trailing slash lets callers append a file name directly.
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * 逻辑描述: 删除文件
	 * 
	 * @param path
	 *            文件路径
	 */
	public static void deleteFile(String path) {
		// A null or empty path is ignored, and the result of delete is not checked.
		if (StringUtil.isNullOrEmpty(path)) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
}
