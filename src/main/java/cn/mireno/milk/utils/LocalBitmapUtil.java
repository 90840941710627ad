/*
 * Decodes local image files at a reduced size, halving the sample size until the image fits within
 * a fixed width and height limit.
 */
package cn.mireno.milk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 本地图片读取类
 */
public class LocalBitmapUtil {

	/**
	 * 逻辑描述: 读取本地图片，按480x800压缩
	 * 
	 * @param path
	 *            图片路径
	 */
	public static Bitmap convertToBitmap(String path) {
		return decodeFile(path, 480, 800);
	}

	/**
	 * 逻辑描述: 读取聊天要发送的本地图片，按720x1280压缩
	 * 
	 * @param path
	 *            图片路径
	 */
	public static Bitmap getImageBitmap(String path) {
		return decodeFile(path, 720, 1280);
	}

	/**
	 * 逻辑描述: 按宽高上限计算采样率读取图片
	 */
	private static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The sample size doubles while the image halved once more would still reach a limit. For
		// a 3000x4000 image with limits 720x1280, this gives 2, then 4, and stops at 4 because 375
		// and 500 are both under the limits; the result is about 750x1000. An unreadable file
		// reports -1 dimensions, so the sample stays 1 and the decode returns null.
		while (opts.outWidth / (sample * 2) >= maxWidth
				|| opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
