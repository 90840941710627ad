/*
 * Stand-in for the JPush 1.x SDK (cn.jpush.android.api.BasicPushNotificationBuilder):
 * only holds the notification style the app sets; nothing is ever shown.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
