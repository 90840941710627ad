/*
 * Builds the outgoing packet strings with Android's XmlSerializer. requestAuth writes an iq
 * holding an empty milk element with a namespace and user id. requestChatMsg adds target, send
 * time, suffix and type attributes and writes the message body as text. For image and audio
 * messages the content argument is a file path, and the file's data is converted to a string
 * before it is written.
 */
package cn.mireno.milk.module.im.xmpp.service;

import android.graphics.Bitmap;
import android.util.Xml;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.utils.ImageUtil;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.File2Base64;
import cn.mireno.milk.utils.LocalBitmapUtil;

import com.alipay.android.app.util.LogUtils;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class XMLSerializerWriter
{
	public static final String TAG = XMLSerializerWriter.class.getSimpleName();

	public static String requestAuth(String providerAuth, String UserID)
	{
		StringWriter writer = new StringWriter();
		try
		{
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "iq");
			serializer.startTag(null, "milk");
			// xmlns is written as a plain attribute, so the serializer does no namespace handling
			// and the value appears exactly as passed.
			serializer.attribute(null, "xmlns", providerAuth);
			serializer.attribute(null, "userid", UserID);
			serializer.endTag(null, "milk");
			serializer.endTag(null, "iq");
			serializer.endDocument();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Logger.i("tag", writer.toString());
		return writer.toString();
	}

	public static String requestChatMsg(String providerAuth, String UserID, int type, String target, String content)
	{
		StringWriter writer = new StringWriter();
		try
		{
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "iq");
			serializer.startTag(null, "milk");
			serializer.attribute(null, "xmlns", providerAuth);
			serializer.attribute(null, "userid", UserID);
			serializer.attribute(null, "ttg", "0");
			serializer.attribute(null, "target", target);
			// sendtime is the local wall clock in yyyy-MM-dd HH:mm:ss form, from TimeRender.
			serializer.attribute(null, "sendtime", TimeRender.ParseDateToString(TimeRender.getCurrentSystemTime()));
			String strcontent = null;
			// 1为文本，2为图片，3为语音
			if (type == FusionAction.MessageType.TEXT)
			{
				// Text is written as given, with an empty suffix attribute; if type matches none
				// of the three kinds, no suffix is written and strcontent stays null.
				strcontent = content;
				serializer.attribute(null, "suffix", "");
			}
			else if (type == FusionAction.MessageType.IMAGE)
			{
				String filepath = content;
				// Loads the image at the given path, rotates it by the degree ImageUtil reads from
				// the file, then converts it to a string with BitMapUtils.
				Bitmap bitmap = LocalBitmapUtil.getImageBitmap(filepath);
				// 解决图片旋转问题
				int degree = ImageUtil.readPictureDegree(filepath);
				bitmap = ImageUtil.rotaintBitmap(degree, bitmap);
				
				strcontent = BitMapUtils.bitmapToString(bitmap, 90);
				serializer.attribute(null, "suffix", "png");
				
				// 回收Bitmap
				if (bitmap != null && !bitmap.isRecycled()) {
					// Recycled only after bitmapToString has produced the string, so the pixels
					// are no longer needed.
					bitmap.recycle();
				}

			}
			else if (type == FusionAction.MessageType.AUDIO)
			{
				String filepath = content;
				try
				{
					// 线程等待500毫秒
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// The audio file's bytes are written as base64 text, with suffix spx.
				strcontent = File2Base64.encodeBase64File(filepath);
				serializer.attribute(null, "suffix", "spx");

			}
			// suffix and type are written before serializer.text because XmlSerializer accepts
			// attributes only until content is added to the element.
			serializer.attribute(null, "type", type + "");
			serializer.text(strcontent);
			serializer.endTag(null, "milk");
			serializer.endTag(null, "iq");
			serializer.endDocument();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null; // 没写完的包不发: 发送方按发送失败处理
		}
		LogUtils.i(writer.toString());
		return writer.toString();
	}
}
