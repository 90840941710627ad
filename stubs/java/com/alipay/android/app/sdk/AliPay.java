/*
 * Stand-in for the 2013-era Alipay SDK (com.alipay.android.app.sdk.AliPay).
 * Not billing: pay answers at once "resultStatus={6001};memo={操作已经取消。};result={}"
 * (the user cancelled). Only a test may make it answer otherwise, by setting
 * testResultStatus (e.g. "9000", paid: the result then carries the order and success="true").
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

    /** 测试专用：非 null 时作为 resultStatus 返回，否则为 "6001"（用户取消） */
    public static String testResultStatus;

    public AliPay(Activity activity, Handler handler) {
    }

    /** 逻辑描述: 支付，阻塞直到有结果（须在子线程调用） */
    public String pay(String orderInfo) {
        String status = testResultStatus != null ? testResultStatus : "6001";
        if ("9000".equals(status)) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={" + status + "};memo={操作已经取消。};result={}";
    }
}
