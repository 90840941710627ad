/*
 * Downloads an APK on a background thread and reports the download through one notification id.
 * downNewFile shows 0% at once, then streams the file to disk and posts progress updates to the
 * main thread every 5%. At the end it posts either the install step or a failure notice, both
 * under the same id, so each replaces the progress bar. The id is also kept in a static field so
 * clearNotification can cancel it later. The Service itself cannot be bound.
 */
package cn.mireno.milk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;

/**
 * 新版本下载服务：后台下载安装包，通知栏显示进度，下载完成后提示安装
 */
public class DownloadService extends Service {

	/** 安装包文件名 */
	private static final String APK_NAME = "MilkAssistant.apk";

	/** 当前下载使用的通知id，-1表示没有通知 */
	private static int mNotifyId = -1;

	/**
	 * Returning null means no client can bind to this service; downloads are started only through
	 * the static method.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 逻辑描述: 下载新版本安装包(不依赖服务是否已启动)
	 * 
	 * @param url
	 *            安装包地址
	 * @param notifyId
	 *            通知id
	 * @param title
	 *            通知标题
	 */
	public static void downNewFile(final String url, final int notifyId, final String title) {
		final Context context = MilkAssistantApp.getInstance().getApplicationContext();
		// Runs on the main looper, so every notification update after the initial one is posted to
		// the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		// A later download overwrites this id, so clearNotification only cancels the most recent
		// notification.
		mNotifyId = notifyId;
		// This first update runs on the caller's thread, before the worker thread starts.
		showProgress(context, notifyId, title, 0);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The file name is fixed, so each download overwrites the previous APK in the same
				// directory.
				final File file = new File(getDownloadDir(context), APK_NAME);
				boolean success = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Waits 10 s to connect and 20 s between reads; a timeout throws, which is
					// caught below and reported as a failed download.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					// getContentLength returns -1 when the server sends no length; then total is
					// not positive and progress updates are skipped.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						byte[] buffer = new byte[8192];
						int len;
						int count = 0;
						int lastPercent = 0;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							count += len;
							if (total > 0) {
								// count * 100L is computed in long arithmetic so that large files
								// do not overflow an int; for example, 1,500,000 of 3,000,000
								// bytes gives 50.
								final int percent = (int) (count * 100L / total);
								// 每增加5%刷新一次通知
								if (percent - lastPercent >= 5) {
									lastPercent = percent;
									handler.post(new Runnable() {

										@Override
										public void run() {
											showProgress(context, notifyId, title, percent);
										}
									});
								}
							}
						}
					} finally {
						if (out != null) {
							out.close();
						}
						in.close();
						conn.disconnect();
					}
					// Reached only when the whole stream has been read and the finally block has
					// closed everything without throwing.
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local because the anonymous Runnable below can only capture
				// final variables.
				final boolean result = success;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (result) {
							onDownloadFinished(context, notifyId, title, file);
						} else {
							// Uses the same id, so this auto-cancelling notice replaces the
							// ongoing progress notification.
							showNotification(context, notifyId, title, "下载失败", null);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 逻辑描述: 清除下载通知
	 */
	public static void clearNotification() {
		// -1 means no download notification is being tracked.
		if (mNotifyId == -1) {
			return;
		}
		NotificationManager nm = (NotificationManager) MilkAssistantApp.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(mNotifyId);
		mNotifyId = -1;
	}

	/**
	 * 逻辑描述: 下载目录，有SD卡时用SD卡，否则用应用缓存目录
	 */
	private static File getDownloadDir(Context context) {
		File dir;
		// Uses MilkAssistant/download under the external storage root when that storage is
		// mounted; otherwise it falls back to the app's cache directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), "MilkAssistant/download");
		} else {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			// The mkdirs result is ignored; if the directory cannot be created, opening the output
			// stream fails and the download is reported as failed.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 逻辑描述: 下载完成，通知栏点击安装并打开安装界面
	 */
	private static void onDownloadFinished(Context context, int notifyId, String title, File file) {
		// Makes the file readable by every app, so the package installer, which runs in another
		// process, can open it even from the private cache directory.
		file.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// The flag is needed because startActivity below is called with the application context
		// rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// notifyId is used as the request code, and FLAG_UPDATE_CURRENT updates any existing
		// PendingIntent with that code to this intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		showNotification(context, notifyId, title, "下载完成，点击安装", pendingIntent);
		// Opens the installer straight away; the notification stays as a second way to start the
		// install later.
		context.startActivity(intent);
	}

	/**
	 * 逻辑描述: 显示下载进度通知
	 */
	private static void showProgress(Context context, int notifyId, String title, int percent) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText("正在下载 " + percent + "%");
		// A determinate bar from 0 to 100.
		builder.setProgress(100, percent, false);
		// An ongoing notification cannot be swiped away; it ends only when a notification with the
		// same id replaces it or it is cancelled.
		builder.setOngoing(true);
		notify(context, notifyId, builder.getNotification());
	}

	/**
	 * 逻辑描述: 显示普通通知
	 */
	private static void showNotification(Context context, int notifyId, String title,
			String text, PendingIntent pendingIntent) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText(text);
		// Removes the notification when the user taps it.
		builder.setAutoCancel(true);
		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);
		}
		notify(context, notifyId, builder.getNotification());
	}

	private static void notify(Context context, int notifyId, Notification notification) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is already shown replaces that notification instead of adding a
		// new one.
		nm.notify(notifyId, notification);
	}
}
