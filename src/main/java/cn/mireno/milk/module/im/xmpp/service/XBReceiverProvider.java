/*
 * Turns each incoming chat packet into a stored message and a session entry. parseIQ reads the
 * chat element's attributes into a ChatMsgBean, writes image or audio payloads from base64 to
 * files on external storage, and shows a notification. It then inserts the message, counts the
 * thread's unread messages, inserts or updates the session row, broadcasts the message with
 * IntentAction and asks the registered view listener to refresh. A parse error is rethrown before
 * anything is stored.
 */
package cn.mireno.milk.module.im.xmpp.service;

import android.content.ContentUris;
import android.content.Intent;
import android.util.Log;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ChatMsgBean;
import cn.mireno.milk.modle.SessionBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.im.provider.MessageDbAdapter;
import cn.mireno.milk.module.im.provider.SessionDbAdapter;
import cn.mireno.milk.module.im.xmpp.utils.NotificationMgr;
import cn.mireno.milk.utils.File2Base64;
import cn.mireno.milk.utils.FilePathUtil;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class XBReceiverProvider implements IQProvider
{
	public static final String IntentAction = "mk:client:chat";
	public static final String providerName = "milk";
	public static final String providerAuth = "mk:client:chat";
	private ChatMsgBean chatMsgBean;
	private static final String TAG = "UnReadMsgProvider";
	private static final String IMG_PATH = "sdcard/MilkAssistant/mk_img/";
	private static final String AUDIO_PATH = "sdcard/MilkAssistant/mk_audio/";
	private String userId;
	private String myPicture;
	private SessionBean sessionBean;
	/**
	 * Static, so one listener serves every provider instance; while it is null no view refresh is
	 * requested.
	 */
	private static OnRefreshViewListener onRefreshViewListener;

	public static void setOnRefreshViewListener(OnRefreshViewListener onRefreshViewListener)
	{
		XBReceiverProvider.onRefreshViewListener = onRefreshViewListener;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		// Read on every packet, so the file folders and userpic follow whichever user is stored at
		// that moment.
		userId = UserInfoPreferences.getInstance().getUserInfo().id;
		myPicture = UserInfoPreferences.getInstance().getUserInfo().head;
		chatMsgBean = new ChatMsgBean();
		try
		{
			int eventType = parser.getEventType();
			while (true)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("chat"))
					{
						// 包含属性个数
						if (parser.getAttributeCount() >= 1)
						{
							// Attributes are read by name but gated by count, so a chat element
							// with only six attributes never has type or suffix read, even if
							// those are among the six. The sender's userid attribute is stored as
							// target, which keys the message query and session lookup below.
							chatMsgBean.target = parser.getAttributeValue(null, "userid");
						}
						if (parser.getAttributeCount() >= 2)
						{
							chatMsgBean.userid = parser.getAttributeValue(null, "target");
						}
						if (parser.getAttributeCount() >= 3)
						{
							chatMsgBean.username = parser.getAttributeValue(null, "username");
						}
						if (parser.getAttributeCount() >= 4)
						{
							chatMsgBean.picture = parser.getAttributeValue(null, "picture");
						}
						if (parser.getAttributeCount() >= 5)
						{
							chatMsgBean.content = parser.getAttributeValue(null, "content");
						}
						if (parser.getAttributeCount() >= 6)
						{
							chatMsgBean.crtime = parser.getAttributeValue(null, "crtime");
						}
						if (parser.getAttributeCount() >= 7)
						{
							// Integer.parseInt throws on a missing or non-numeric type; the catch
							// below rethrows it, so nothing is stored for this packet.
							chatMsgBean.type = Integer.parseInt(parser.getAttributeValue(null, "type"));
						}
						if (parser.getAttributeCount() >= 8)
						{
							chatMsgBean.suffix = parser.getAttributeValue(null, "suffix");
						}
						// Every received message starts unread, which the unread count below
						// relies on.
						chatMsgBean.isRead = 0;
						// 1为文本，2为图片，3为语音
						if (chatMsgBean.type == FusionAction.MessageType.IMAGE)
						{
							// Without external storage the base64 payload is dropped and an empty
							// content is stored.
							if (!FilePathUtil.isExistSdcard())
							{
								chatMsgBean.content = "";
							}
							else
							{
								// The file goes under a per-user folder and is named by the
								// receipt time in milliseconds; content is then replaced by that
								// path.
								String filepath = IMG_PATH + userId + "/" + System.currentTimeMillis() + ".png";
								// 解析收到的图片
								File2Base64.decoderBase64File(chatMsgBean.content, filepath);
								chatMsgBean.content = filepath;
							}
						}
						else if (chatMsgBean.type == FusionAction.MessageType.AUDIO)
						{
							if (!FilePathUtil.isExistSdcard())
							{
								chatMsgBean.content = "";
							}
							else
							{
								String filepath = AUDIO_PATH + userId + "/" + System.currentTimeMillis() + ".spx";
								File2Base64.decoderBase64File(chatMsgBean.content, filepath);
								Log.i(TAG, "收到新消息,内容:" + chatMsgBean.content);
								chatMsgBean.content = filepath;
							}
						}

						// userpic is the local user's picture; isComMeg 1 is set on every message
						// built here and is also sent in the broadcast as isComMsg.
						chatMsgBean.userpic = myPicture;
						chatMsgBean.isComMeg = 1;
						chatMsgBean.isSuccess = 1;

						// The session copies the latest message, so for media its content is the
						// file path; its count is filled in only after the insert.
						sessionBean = new SessionBean();
						sessionBean.target = chatMsgBean.target;
						sessionBean.username = chatMsgBean.username;
						sessionBean.picture = chatMsgBean.picture;
						sessionBean.content = chatMsgBean.content;
						sessionBean.crtime = chatMsgBean.crtime;
						sessionBean.type = chatMsgBean.type;

						NotificationMgr.showNotification(chatMsgBean);
					}
					break;

				}
				// Ends the loop at the chat end tag; the break inside the switch only leaves the
				// switch.
				if (eventType == XmlPullParser.END_TAG && parser.getName().equals("chat"))
				{
					break;
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e; // 没解析完的消息不存, 也不拿上一条的会话顶替
		}
		MessageDbAdapter messagedb = MessageDbAdapter.getInstance(MilkAssistantApp.getInstance());
		// The row id is taken from the URI the insert returns and narrowed to int.
		chatMsgBean.messageID = (int) ContentUris.parseId(messagedb.insertMessage(chatMsgBean));

		int count = 0;
		// Runs after the insert, so the new message is counted: two earlier unread messages plus
		// this one give a count of 3.
		List<ChatMsgBean> list = messagedb.queryMessage(chatMsgBean.target);
		if ((list != null) && (list.size() > 0))
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).isRead == 0)
				{
					count++;
				}
			}
		}

		sessionBean.count = count;
		SessionDbAdapter sessiondb = SessionDbAdapter.getInstance(MilkAssistantApp.getInstance());

		// 判断是否存在userid的会话，存在则更新，不存在则插入
		if (sessiondb.isExistSession(chatMsgBean.target))
		{
			sessiondb.update(sessionBean);
		}
		else
		{
			sessiondb.insert(sessionBean);
		}

		Intent intent = new Intent();
		intent.setAction(IntentAction);
		intent.putExtra("isComMsg", chatMsgBean.isComMeg);
		intent.putExtra("target", chatMsgBean.target);
		// The whole ChatMsgBean travels as an extra, so it must be Serializable or Parcelable.
		intent.putExtra("ChatMsgBean", chatMsgBean);
		MilkAssistantApp.getInstance().sendBroadcast(intent);
		if (onRefreshViewListener != null)
			onRefreshViewListener.OnRefreshView("Refresh");
		// The returned IQ has an empty child element; the packet's data has already been stored
		// and broadcast.
		return new IQ()
		{

			@Override
			public String getChildElementXML()
			{
				return "";
			}
		};
	}
}
