/*
 * Stand-in for the UnionPay payment plug-in's activity (com.unionpay.uppay.PayActivity).
 * Not billing: it answers at once with the result extra "pay_result" = "cancel" and finishes.
 * Only a test may make it answer otherwise, by setting testResult ("success" or "fail").
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    /** 测试专用：非 null 时作为 pay_result 返回，否则为 "cancel" */
    public static String testResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", testResult != null ? testResult : "cancel");
        setResult(RESULT_OK, data);
        finish();
    }
}
