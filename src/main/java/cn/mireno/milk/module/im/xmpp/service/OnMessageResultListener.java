/*
 * Callback that reports whether one sent chat message was acknowledged; XBSendProvider calls it
 * with true or false.
 */
package cn.mireno.milk.module.im.xmpp.service;

public interface OnMessageResultListener {
	void onMessageSendSucceed(boolean isSuccess);
}
