/*
 * Converts a whole file to a Base64 string and back, holding the full content in memory in both
 * directions.
 */
package cn.mireno.milk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import android.util.Base64;

/**
 * 文件与Base64字符串互转
 */
public class File2Base64 {

	/**
	 * 逻辑描述: 把文件转换成Base64字符串
	 * 
	 * @param path
	 *            文件路径
	 */
	public static String encodeBase64File(String path) throws Exception {
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		// NO_WRAP produces one line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 逻辑描述: 把Base64字符串解码保存成文件
	 * 
	 * @param base64Code
	 *            Base64字符串
	 * @param savePath
	 *            保存路径
	 */
	public static void decoderBase64File(String base64Code, String savePath) throws Exception {
		// DEFAULT accepts input that contains line breaks; malformed Base64 makes Base64.decode
		// throw an IllegalArgumentException.
		byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);
		File parent = new File(savePath).getParentFile();
		// Creates any missing parent directories so that the output stream can be opened.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Overwrites the file if it already exists.
		FileOutputStream out = new FileOutputStream(savePath);
		try {
			out.write(buffer);
		} finally {
			out.close();
		}
	}
}
