/*
 * Reads drawable resources as bitmaps in a smaller pixel format. It also encodes a bitmap as a
 * single-line Base64 JPEG string.
 */
package cn.mireno.milk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * 图片工具类
 */
public class BitMapUtils {

	/**
	 * 逻辑描述: 以最省内存的方式读取本地资源的图片
	 * 
	 * @param context
	 *            上下文
	 * @param resId
	 *            资源id
	 */
	public static Bitmap readBitmap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888 and drops alpha. Example:
		// a 100×100 image takes 20,000 bytes.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				// Closed in finally so the stream is released even when decoding throws.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 逻辑描述: 把图片压缩成JPEG并转换成Base64字符串
	 * 
	 * @param bitmap
	 *            图片
	 * @param quality
	 *            压缩质量 0-100
	 */
	public static String bitmapToString(Bitmap bitmap, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// NO_WRAP keeps the output on one line with no newlines.
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}
}
