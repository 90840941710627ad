package cn.mireno.milk.module.im.xmpp.service;

import android.util.Xml;

import cn.minovel.lib.log.Logger;

import java.io.StringReader;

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
	public static final String providerAuth2 = "mk:client:chat:status";
	
	private static OnMessageResultListener onMessageResultListener;
	
	public static String UNREADMSG = "0";
	public static String READMSG = "1";
	public static String BOTHMSG = "2";

	public static String SENDINGMSG = "50";
	public static String SENDMSGFINISH_NOREAD = "100";
	public static String SENDMSGFINISH_READ = "200";
	public static String SENDMSGFAIL_NOLOGIN = "401";
	public static String SENDMSGFAIL_NOPARAM = "400";

	public static void setOnMessageResultListener(OnMessageResultListener onMessageResultListener) {
		XBSendProvider.onMessageResultListener = onMessageResultListener;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser inputParser) throws Exception
	{
		IQ result = new XBSimpleIQ(inputParser);
		String xml = ((XBSimpleIQ) result).getXmlResult();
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
					onMessageResultListener.onMessageSendSucceed(true);
				}
				
				if (parser.getName().equals("failure")) {
					Logger.i("tag", "发送失败" + "xml=" + xml);
					onMessageResultListener.onMessageSendSucceed(false);
				}
				break;
			default:
				break;
			}
			if (eventType == XmlPullParser.END_TAG && parser.getName().equals(providerName))
			{
				break;
			}
			eventType = parser.next();
		}
		return result;
	}
}
