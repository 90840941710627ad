/*
 * Stand-in for the JPush 1.x SDK (cn.jpush.android.api.JPushInterface).
 * Not a push service: it keeps what the app tells it (stopped or resumed, alias and tags,
 * silence time, notification builders) and sends and receives nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JPushInterface {

    private static boolean sDebugMode;
    private static boolean sInited;
    private static boolean sStopped;
    private static int sLatestNotificationNumber;
    private static String sAlias;
    private static Set<String> sTags;
    private static int[] sSilenceTime;
    private static final Map<Integer, BasicPushNotificationBuilder> sBuilders = new HashMap<Integer, BasicPushNotificationBuilder>();

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    /**
     * This stub only records a flag, while the real SDK starts its push service.
     */
    public static void init(Context context) {
        sInited = true;
    }

    public static void setLatestNotifactionNumber(Context context, int maxNum) {
        sLatestNotificationNumber = maxNum;
    }

    /**
     * The callback is ignored here; the real SDK reports the outcome through it.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        sAlias = alias;
        sTags = tags;
    }

    public static void setPushNotificationBuilder(Integer notificationBuilderId, BasicPushNotificationBuilder builder) {
        sBuilders.put(notificationBuilderId, builder);
    }

    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        sSilenceTime = new int[] { startHour, startMinute, endHour, endMinute };
    }

    public static void resumePush(Context context) {
        sStopped = false;
    }

    public static void stopPush(Context context) {
        sStopped = true;
    }

    public static boolean isPushStopped(Context context) {
        return sStopped;
    }
}
