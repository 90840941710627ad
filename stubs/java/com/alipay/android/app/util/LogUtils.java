/*
 * Stand-in for the Alipay SDK's logger (com.alipay.android.app.util.LogUtils): writes to logcat.
 */
package com.alipay.android.app.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "AlipaySdk";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
