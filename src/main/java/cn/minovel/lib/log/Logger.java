/*
 * Thin static wrappers that pass tag, message and optional throwable straight to android.util.Log
 * at debug, info or error level, so logging goes through one place.
 */
package cn.minovel.lib.log;

import android.util.Log;

/**
 * 日志工具, 基于 android.util.Log
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
