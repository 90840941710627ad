package cn.mireno.milk.utils;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {

	/**
	 * 逻辑描述: 创建目录(包括父目录)
	 * 
	 * @param dirPath
	 *            目录路径
	 */
	public static boolean makeDirs(String dirPath) {
		File dir = new File(dirPath);
		return (dir.exists() && dir.isDirectory()) || dir.mkdirs();
	}

	/**
	 * 逻辑描述: 判断文件是否存在
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public static boolean isFileExist(String filePath) {
		if (StringUtil.isNullOrEmpty(filePath)) {
			return false;
		}
		File file = new File(filePath);
		return file.exists() && file.isFile();
	}
}
