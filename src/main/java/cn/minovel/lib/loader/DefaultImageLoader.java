/*
 * Handles the storage and network parts of an image loader built on BaseImageLoader. It picks a
 * directory on external storage for each ImageType and downloads image bytes over HTTP. Both
 * constructors and loadImage pass straight to BaseImageLoader. Download failures are logged and
 * returned as null.
 */
package cn.minovel.lib.loader;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import cn.minovel.lib.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 图片加载类
 */
public class DefaultImageLoader extends BaseImageLoader {
	/**
	 * Milliseconds, used for both the connect and the per-read timeout, so a slow download can
	 * take longer than 20 s in total.
	 */
	private static final int HTTP_TIME_OUT = 20000;
	private static final String TAG = "DefaultImageLoader";
	/** 缓存图片目录 */
	private static final String IMAGE_CACHE_DIR = Environment.getExternalStorageDirectory()
			.getPath() + "/MilkAssistant/ImageCache/";

	public DefaultImageLoader(Context context) {
		super(context);
	}

	public DefaultImageLoader(LoaderConfig loaderConfig, Context context) {
		super(loaderConfig, context);
	}

	@Override
	protected void saveImageLocalUrl(String loadUrl,
			String localPath, ImageType imageType) {
		Logger.d(TAG, "saveImageLocalUrl loadUrl:" + loadUrl + " localPath:" + localPath);
		switch(imageType) {
		case CIRCLE_IMG:
			break;
		case AVATAR_IMG:
			break;
		case OTHERS_IMG:
			break;
		}
	}

	@Override
	protected String getSaveImageDir(ImageType imageType) {
		String path;
		// CIRCLE_IMG and any other type go to the external storage root, while AVATAR_IMG and
		// OTHERS_IMG share the cache directory; every returned path ends with a slash.
		switch(imageType) {
		case CIRCLE_IMG:
			// 根节点
			path = Environment.getExternalStorageDirectory().getPath() + "/";
			break;
		case AVATAR_IMG:
			File imageDir = new File(IMAGE_CACHE_DIR);
			// Creation is tried only when both the cache directory and its parent are missing, and
			// only the parent is made; if mkdirs fails, the storage root is used instead.
			if (!imageDir.exists() && imageDir.getParentFile() != null && !imageDir.getParentFile().exists()) {
				if (!imageDir.getParentFile().mkdirs()) {
					// 保存到根目录
					path = Environment.getExternalStorageDirectory().getPath() + "/";
					break;
				}
			}
			path = IMAGE_CACHE_DIR;
			break;
		case OTHERS_IMG:
			File dir = new File(IMAGE_CACHE_DIR);
			if (!dir.exists() && dir.getParentFile() != null && !dir.getParentFile().exists()) {
				if (!dir.getParentFile().mkdirs()) {
					// 保存到根目录
					path = Environment.getExternalStorageDirectory().getPath() + "/";
					break;
				}
			}
			path = IMAGE_CACHE_DIR;
			break;
		default:
			// 根节点
			path = Environment.getExternalStorageDirectory().getPath() + "/";
			break;
		}
		return path;
	}

	@Override
	public void loadImage(ImageView imageView, String url,
			LoaderConfig loaderConfig) {
		super.loadImage(imageView, url, loaderConfig);

	}

	@Override
	protected byte[] loadServerImage(String loadUrl) {
		// Returns the whole response body, or null on any failure, including a null loadUrl, whose
		// NullPointerException falls to the generic catch below.
		Logger.d(TAG, "loadServerImage loadUrl:" + loadUrl);
		URL url = null;
		InputStream is = null;
		ByteArrayOutputStream os = null;
		byte[] data = null;
		HttpURLConnection conn = null;
		try {
			url = new URL(new String(loadUrl.getBytes("UTF-8")));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(HTTP_TIME_OUT);
			conn.setReadTimeout(HTTP_TIME_OUT);
			os = new ByteArrayOutputStream();
			is = conn.getInputStream();
			// Copies the body in chunks of at most 1024 bytes until read returns -1, e.g. a
			// 2500-byte image can arrive as 1024, 1024 and 452 bytes.
			byte[] buffer = new byte[1024];
			int count = is.read(buffer);
			while (count != -1) {
				os.write(buffer, 0, count);
				count = is.read(buffer);
			}
			// data is set only after the stream is fully read, so a download that fails partway
			// returns null, not partial bytes.
			data = os.toByteArray();
		} catch (MalformedURLException e) {
			Logger.e(TAG, e.toString(), e);
		} catch (IOException e) {
			Logger.e(TAG, e.toString(), e);
		} catch (Exception e) {
			Logger.e(TAG, e.toString(), e);
		} finally {
			// Each resource is closed in its own try, so a failure closing one still lets the
			// others close and the connection disconnect.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e(TAG, "is.close() exception:" + e.toString());
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e(TAG, "os.close() exception:" + e.toString());
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return data;
	}

}
