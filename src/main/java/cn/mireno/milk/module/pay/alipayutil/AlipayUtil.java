/*
 * Builds Alipay order strings and runs AliPay.pay on a new thread. The raw result goes back to a
 * Handler as a message whose what is RQF_PAY.
 */
package cn.mireno.milk.module.pay.alipayutil;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.android.app.sdk.AliPay;

/**
 * 支付宝支付工具
 */
public class AlipayUtil {

	/** 支付结果消息 */
	public static final int RQF_PAY = 1;

	private Activity mActivity;

	public AlipayUtil(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 逻辑描述: 生成订单信息
	 * 
	 * @param subject
	 *            商品名称
	 * @param body
	 *            商品详情
	 * @param price
	 *            金额（元）
	 * @return 订单信息字符串
	 */
	public static String CreateNewOrderInfo(String subject, String body, String price) {
		StringBuilder sb = new StringBuilder();
		// The trade number is the current time in milliseconds. Example: subject A, body B and
		// price 0.01 give out_trade_no="<millis>"&subject="A"&body="B"&total_fee="0.01", followed
		// by the three fixed fields.
		sb.append("out_trade_no=\"").append(System.currentTimeMillis()).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		sb.append("&body=\"").append(body).append("\"");
		sb.append("&total_fee=\"").append(price).append("\"");
		sb.append("&service=\"mobile.securitypay.pay\"");
		sb.append("&_input_charset=\"UTF-8\"");
		sb.append("&payment_type=\"1\"");
		return sb.toString();
	}

	/**
	 * 逻辑描述: 在子线程调起支付宝，结果以 what=RQF_PAY、obj=结果字符串 发给 handler
	 */
	public void StartOrder(final String orderInfo, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				AliPay alipay = new AliPay(mActivity, handler);
				// pay hands back its result string directly, so the message is built and sent to
				// the handler straight after it.
				String result = alipay.pay(orderInfo);
				Message msg = new Message();
				msg.what = RQF_PAY;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}.start();
	}
}
