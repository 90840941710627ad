/*
 * Stand-in for the UnionPay payment plug-in (com.unionpay.UPPayAssistEx).
 * Not billing: it starts the given pay activity (the stand-in com.unionpay.uppay.PayActivity)
 * for result, and that activity answers unpaid unless a test says otherwise.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

    public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId,
            String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        // 与支付控件一样用 requestCode 10
        activity.startActivityForResult(intent, 10);
        return 0;
    }
}
