/*
 * Matches the server's send results to the messages waiting for them. Before a chat message goes
 * out, its listener is queued. parseIQ captures the reply as XML, re-parses it and, for each
 * success or failure element, completes the oldest waiting listener with true or false.
 * failPendingMessages drains the whole queue with false.
 */
package cn.mireno.milk.module.im.xmpp.service;

import android.util.Xml;

import cn.minovel.lib.log.Logger;

import java.io.StringReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 消息发送结果provider
 * 
 */
public class XBSendProvider implements IQProvider
{
	public static final String IntentAction = "mk:client:chat";
	public static final String providerName = "milk";
	public static final String providerAuth = "mk:client:chat";
	public static final String providerChatStatus = "mk:client:chat:status";
	
	/** 已发出、等回执的各条消息的监听, 按发送的顺序排队: 服务器按顺序回执, 每个回执交给排在最前的 */
	private static final Queue<OnMessageResultListener> pendingResultListeners = new ConcurrentLinkedQueue<OnMessageResultListener>();
	
	public static String UNREADMSG = "0";
	public static String READMSG = "1";
	public static String BOTHMSG = "2";

	public static String SENDINGMSG = "50";
	public static String SENDMSGFINISH_NOREAD = "100";
	public static String SENDMSGFINISH_READ = "200";
	public static String SENDMSGFAIL_NOLOGIN = "401";
	public static String SENDMSGFAIL_NOPARAM = "400";

	/**
	 * 逻辑描述: 把一条就要发出的消息的监听排到队尾(XBXMPPConnection在发出前调用)
	 */
	public static void addOnMessageResultListener(OnMessageResultListener onMessageResultListener) {
		// The concurrent queue lets senders enqueue while the packet thread polls; add calls must
		// happen in the same order the packets are sent, or results reach the wrong message.
		XBSendProvider.pendingResultListeners.add(onMessageResultListener);
	}

	/**
	 * 逻辑描述: 连接断过, 旧连接上等回执的消息再收不到回执: 都报发送失败
	 */
	public static void failPendingMessages() {
		OnMessageResultListener listener;
		// poll returns null once the queue is empty, which ends the loop.
		while ((listener = pendingResultListeners.poll()) != null) {
			listener.onMessageSendSucceed(false);
		}
	}
	
	@Override
	public IQ parseIQ(XmlPullParser inputParser) throws Exception
	{
		IQ result = new XBSimpleIQ(inputParser);
		String xml = ((XBSimpleIQ) result).getXmlResult();
		// The reply is re-parsed from its captured text because XBSimpleIQ has already moved the
		// original parser up to the iq end tag.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
				if (parser.getName().equals(providerName)) {
					
				}
				if (parser.getName().equals("success")) {
					Logger.i("tag", "发送成功" + "xml=" + xml);
					// A reply holding both a success and a failure element completes two waiting
					// messages.
					pendingResultListeners.poll().onMessageSendSucceed(true);
				}
				
				if (parser.getName().equals("failure")) {
					Logger.i("tag", "发送失败" + "xml=" + xml);
					pendingResultListeners.poll().onMessageSendSucceed(false);
				}
				break;
			default:
				break;
			}
			// Stops at the end of the milk element, or at the end of the document if there is
			// none.
			if (eventType == XmlPullParser.END_TAG && parser.getName().equals(providerName))
			{
				break;
			}
			eventType = parser.next();
		}
		return result;
	}
}
