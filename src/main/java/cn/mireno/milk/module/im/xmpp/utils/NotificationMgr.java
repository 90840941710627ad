/*
 * Posts a chat-message notification that opens the message page when tapped, and can clear it
 * again. Both methods use the same fixed NOTIFY_ID, so a new message replaces the previous
 * notification instead of adding another, and clearNotification removes whichever one is showing.
 */
package cn.mireno.milk.module.im.xmpp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ChatMsgBean;
import cn.mireno.milk.module.main.ContentFragment;

import java.util.Calendar;

/**
 * 聊天消息的通知栏提醒
 * 
 */
public class NotificationMgr {

	private static final int NOTIFY_ID = 0x3001;

	/**
	 * 逻辑描述: 收到聊天消息时在通知栏提醒, 点击进入我的消息
	 */
	public static void showNotification(ChatMsgBean chatMsgBean) {
		Context context = MilkAssistantApp.getInstance();
		String title = chatMsgBean.username;
		// A null or empty sender name falls back to a generic title.
		if (title == null || title.length() == 0) {
			title = "新消息";
		}
		String text;
		// Image and audio messages show a placeholder; every other type shows its raw content.
		if (chatMsgBean.type == FusionAction.MessageType.IMAGE) {
			text = "[图片]";
		} else if (chatMsgBean.type == FusionAction.MessageType.AUDIO) {
			text = "[语音]";
		} else {
			text = chatMsgBean.content;
		}

		Intent intent = new Intent(context, ContentFragment.class);
		intent.putExtra("chageTo", "message");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras each time. FLAG_IMMUTABLE is added only on Android 6.0 and later, where the flag
		// exists.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

		// 铃声、震动按设置; 勿扰时段(22:00-8:00)只亮灯
		UserInfoPreferences preferences = UserInfoPreferences.getInstance();
		int defaults = Notification.DEFAULT_LIGHTS;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The quiet window is hour >= 22 or hour < 8, so 07:59 is still quiet and 08:00 is not.
		// With the do-not-disturb setting off, the hour check is skipped.
		if (!(preferences.isDisturbCheck() && (hour >= 22 || hour < 8))) {
			if (preferences.isVoiceCheck()) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			if (preferences.isShakeCheck()) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(title + ": " + text)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setDefaults(defaults);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the same id replaces any chat notification already shown.
		manager.notify(NOTIFY_ID, builder.getNotification());
	}

	/**
	 * 逻辑描述: 清除聊天消息的通知
	 */
	public static void clearNotification() {
		Context context = MilkAssistantApp.getInstance();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFY_ID);
	}
}
