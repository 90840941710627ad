/*
 * Drives the chat screen end to end under Robolectric against a stub XMPP server. chatWith logs a
 * user in, builds the main screen, and waits until that user is online and their queued messages
 * are stored. It then opens the contact from the left menu and builds ConversationActivity from
 * the intent the contact list starts. bubbles turns each adapter row into a short string, and
 * waitForRows reads the local message database, so the tests check both what is drawn and what is
 * stored. otherPhoneSends opens a raw socket that acts as a second device. The helpers share the
 * singletons UserInfoPreferences, MessageDbAdapter, XmppServer and XBXMPPConnection, so whoever
 * logged in last is the user the app acts for.
 */
package cn.mireno.milk.module.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionConfig;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ChatMsgBean;
import cn.mireno.milk.modle.ContactBean;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.im.provider.MessageDbAdapter;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.im.xmpp.service.XBXMPPConnection;
import cn.mireno.milk.module.im.xmpp.service.XMLSerializerWriter;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.message.ui.MessageFragment;
import cn.mireno.milk.module.user.ui.UserInfoActivity;
import cn.mireno.milk.view.ImageDragActivity;
import cn.mireno.milk.view.PickImageActivity;
import milkserver.XmppServer;

/** 聊天 (I1-I12): 从奶站通讯进入和同事的聊天, 经桩聊天服务器收发文字、表情、图片和语音 */
public class ConversationActivityTest extends MilkTestCase {

	/** 以 phone 登录, 建起主界面 (它登录聊天服务器, 收下排队的消息), 从左侧菜单「奶站通讯」点 target, 进入和他的聊天 */
	private ActivityController<ConversationActivity> chatWith(String phone, final String target, final int waiting)
			throws Exception {
		login(phone, "123456");
		// Marks the menu guide and the contact guide as already seen, so no guide dialog covers
		// the menu or the contact list that the clicks below need.
		UserInfoPreferences.getInstance().SetIndexOne(true);
		UserInfoPreferences.getInstance().SetIndexFour(true);
		final ContentFragment main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		final String me = UserInfoPreferences.getInstance().getUserInfo().xmppid;
		// Polls until the server lists this user as online and exactly `waiting` messages from
		// target are in the local database; a null query result counts as zero.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<ChatMsgBean> got = MessageDbAdapter.getInstance(main).queryMessage(target);
				return XmppServer.get().isOnline(me) && (got == null ? 0 : got.size()) == waiting;
			}
		});
		settle();
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.elv_menu);
		// Position 3 of the menu is expected to bring up ContactFragment, which the next wait
		// checks.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		// A one-element array lets the anonymous Callable hand the found list back out, since
		// captured locals must be final.
		final ListView[] list = new ListView[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ContactFragment f = (ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
				list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list);
				// The stub server's contact list holds three entries; waiting for all three keeps
				// the loop below from reading a partly filled adapter.
				return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 3;
			}
		});
		// Gives the list time to lay out its children, because performItemClick below needs
		// getChildAt to return real rows.
		passTime(100);
		for (int i = 0; i < 3; i++) {
			// Chat targets carry an "s" before the contact id, so target "s2" matches the contact
			// whose id is 2.
			if (target.equals("s" + ((ContactBean) list[0].getAdapter().getItem(i)).id)) {
				list[0].performItemClick(list[0].getChildAt(i), i, i);
			}
		}
		// The contact list starts the chat through an intent; the chat is built from that captured
		// intent so it runs as it would on a device.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
		passTime(100);
		return chat;
	}

	/** 聊天里的各条消息 (按适配器画出): L/R 文字或[图片]/[语音], 发送失败的加 ! */
	private static List<String> bubbles(ConversationActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.chat_chatroom_listview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position, so rows
			// scrolled off screen are still rendered and counted.
			View v = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) v.findViewById(R.id.tv_chatcontent);
			// The picture view is checked first, then the voice icon, and only then the text.
			String shown = v.findViewById(R.id.chat_item_me_chatImage).getVisibility() == View.VISIBLE ? "[图片]"
					: v.findViewById(R.id.audio_Image).getVisibility() == View.VISIBLE ? "[语音]" : text.getText().toString();
			boolean failed = v.findViewById(R.id.error_hint).getVisibility() == View.VISIBLE;
			// isComMeg equal to 1 marks an incoming message drawn on the left; any other value is
			// drawn on the right. A failed send reads like "R ! 路上堵车".
			out.add((((ChatMsgBean) list.getAdapter().getItem(i)).isComMeg == 1 ? "L " : "R ") + (failed ? "! " : "") + shown);
		}
		return out;
	}

	/** 屏幕上第 i 条消息 */
	private static View row(ConversationActivity chat, int i) {
		// Lets pending layout run so the visible children match the latest adapter contents.
		passTime(100);
		ListView list = (ListView) chat.findViewById(R.id.chat_chatroom_listview);
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position; a row off screen gives null.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** 长按第 i 条消息, 在菜单 (重发, 复制, 删除, 取消) 里点第 item 项 */
	private static void menu(ConversationActivity chat, int i, int item) {
		row(chat, i).performLongClick();
		passTime(100);
		// The menu is taken from the most recent dialog, so this relies on the long press having
		// just opened it.
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_dialog_list);
		menu.performItemClick(menu.getChildAt(item), item, item);
	}

	/**
	 * Appends rather than replaces, so anything already in the box, such as a face chosen from the
	 * face panel, is sent together with the text.
	 */
	private static void send(ConversationActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).append(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** 等到本机库里和 target 的消息是这样: 各条的 发送成功(1/0)+内容 */
	private static void waitForRows(final String target, final String rows) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> got = new ArrayList<String>();
				List<ChatMsgBean> list = MessageDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryMessage(target);
				for (int i = 0; list != null && i < list.size(); i++) {
					// Each entry is isSuccess followed by content; a stored "两瓶" that was sent
					// becomes "1两瓶", and the list prints as "[1..., 1两瓶]".
					got.add(list.get(i).isSuccess + list.get(i).content);
				}
				return rows.equals(got.toString());
			}
		});
	}

	@Test
	public void twoUsersChatThroughTheXmppServerWhileTheOtherIsAway() throws Exception {
		// Pins the clock to a fixed evening so the stored creation time can be checked by prefix
		// below.
		Calendar evening = Calendar.getInstance();
		evening.set(2025, Calendar.DECEMBER, 31, 20, 0, 0);
		SystemClock.setCurrentTimeMillis(evening.getTimeInMillis());
		// 李奶工用表情面板和文字写给 (不在线的) 张站长
		final ActivityController<ConversationActivity> li = chatWith("13800000001", "s1", 0);
		li.get().findViewById(R.id.btn_face).performClick();
		GridView faces = (GridView) li.get().findViewById(R.id.face_grid);
		// Taps the first face, which enters as bracketed face text ahead of the typed words.
		faces.performItemClick(null, 0, 0);
		send(li.get(), "明天送几瓶？");
		assertEquals("[R [微笑]明天送几瓶？]", bubbles(li.get()).toString());
		waitForRows("s1", "[1[微笑]明天送几瓶？]");
		// crtime is a formatted string; its prefix must match the pinned clock to the minute.
		assertTrue(MessageDbAdapter.getInstance(li.get()).queryMessage("s1").get(0).crtime.startsWith("2025-12-31 20:00"));
		// Pausing puts the sender's chat in the background while the second user logs in within
		// the same process.
		li.pause();

		// 张站长登录: 收到排队的消息和通知, 点通知进我的消息
		ActivityController<ConversationActivity> zhang = chatWith("13800000000", "s2", 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification is for the queued message, with the sender's display name
		// as title.
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("李奶工", note.extras.getString(Notification.EXTRA_TITLE));
		// Starting the notification's saved intent must open the main screen on the message list.
		ContentFragment fromNote = (ContentFragment) start(shadowOf(note.contentIntent).getSavedIntent());
		assertTrue(fromNote.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageFragment);
		assertEquals("[L [微笑]明天送几瓶？]", bubbles(zhang.get()).toString());
		TextView said = (TextView) row(zhang.get(), 0).findViewById(R.id.tv_chatcontent);
		// The face is drawn as exactly one ImageSpan inside the message text.
		assertEquals(1, ((Spanned) said.getText()).getSpans(0, said.length(), ImageSpan.class).length);
		// Item 0 is resend, which a received message refuses with a toast.
		menu(zhang.get(), 0, 0);
		assertEquals("不支持重发好友消息", ShadowToast.getTextOfLatestToast());
		// Tapping the sender's avatar opens their profile, with the contact id, without the "s",
		// as userid.
		row(zhang.get(), 0).findViewById(R.id.iv_userhead).performClick();
		Intent profile = shadowOf(zhang.get()).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("userid"));
		send(zhang.get(), "两瓶");
		// Both the received and the sent message are stored on this side with success 1, in order.
		waitForRows("s2", "[1[微笑]明天送几瓶？, 1两瓶]");
		zhang.pause();

		// 李奶工回到聊天: 登录后收到回复
		login("13800000001", "123456");
		li.resume();
		// The reply reaches the resumed chat asynchronously, so this polls the rendered bubbles
		// rather than asserting once.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return bubbles(li.get()).toString().equals("[R [微笑]明天送几瓶？, L 两瓶]");
			}
		});
	}

	/** 相册里一张 64x48 的 png */
	private static File png(Context context, String name) throws Exception {
		File png = new File(context.getCacheDir(), name);
		// A solid 64x48 bitmap written at full quality, so the receiving side can decode it and
		// check its width.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}

	/** 另一部手机: 以 from 连上聊天服务器, 用 app 自己的报文给 target 发一条, 等到打开着的 chat 里多出这条 */
	private static void otherPhoneSends(String from, String target, int type, String content, final ConversationActivity chat)
			throws Exception {
		// Counts the rows first, so the wait below looks for exactly one new bubble.
		final int before = bubbles(chat).size();
		Socket socket = new Socket(FusionConfig.XMPP_HOST, FusionConfig.XMPP_PORT);
		try {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// Opens a client stream by hand, then authenticates as `from` and sends one chat
			// message, using packets built by XMLSerializerWriter.
			out.write("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
			out.write(XMLSerializerWriter.requestAuth("mk:client:auth", from));
			out.write(XMLSerializerWriter.requestChatMsg("mk:client:chat", from, type, target, content));
			out.flush();
			waitUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return bubbles(chat).size() == before + 1;
				}
			});
		} finally {
			// The socket closes only after the message has appeared, so the sending user stays
			// connected until it is delivered.
			socket.close();
		}
	}

	@Test
	public void aChatClosedNormallySignsInAgainAndStillReceives() throws Exception {
		ConversationActivity li = chatWith("13800000001", "s1", 0).get();
		// Closes the app's own connection; the wait confirms the server has dropped this user, who
		// is s2 here.
		XBXMPPConnection.getInstance().closeConnection();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !XmppServer.get().isOnline("s2");
			}
		});
		// The message from s1 can only arrive if the client has signed in again by itself.
		otherPhoneSends("s1", "s2", 1, "还在吗", li);
	}

	@Test
	public void aReceivedMessageDeletedInTheOpenChatStaysDeleted() throws Exception {
		ActivityController<ConversationActivity> zhang = chatWith("13800000000", "s2", 0);
		otherPhoneSends("s2", "s1", 1, "到了吗", zhang.get());
		assertEquals("[L 到了吗]", bubbles(zhang.get()).toString());
		// Item 2 is delete.
		menu(zhang.get(), 0, 2);
		assertEquals("[]", bubbles(zhang.get()).toString());
		zhang.pause().stop().destroy();
		// A new screen built from the same intent reloads from the database, so an empty list
		// shows the deletion was stored.
		ConversationActivity again = Robolectric.buildActivity(ConversationActivity.class, zhang.getIntent()).setup().get();
		assertEquals("[]", bubbles(again).toString());
	}

	@Test
	public void tappingAPictureReceivedInTheOpenChatShowsThatPicture() throws Exception {
		// Marks external storage as mounted before any picture message is handled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ConversationActivity> zhang = chatWith("13800000000", "s2", 0);
		// Type 2 carries a picture, with a local file path as content; the other tests send text
		// with type 1.
		otherPhoneSends("s2", "s1", 2, png(zhang.get(), "a.png").getPath(), zhang.get());
		otherPhoneSends("s2", "s1", 2, png(zhang.get(), "b.png").getPath(), zhang.get());
		row(zhang.get(), 1).findViewById(R.id.chat_item_me_chatImage).performClick();
		ImageDragActivity full = (ImageDragActivity) next();
		// Tapping the second picture opens the viewer on it, counting both pictures in the chat: 2
		// of 2.
		assertEquals("2/2", ((TextView) full.findViewById(R.id.drag_index)).getText().toString());
	}

	/** 图片: 点「+」→「图片」, 经 PickImageActivity 从相册选中 png */
	private static void sendPicture(ConversationActivity chat, File png) throws Exception {
		chat.findViewById(R.id.btn_other).performClick();
		chat.findViewById(R.id.btn_picture).performClick();
		// The chat asks for a result; the picker class is resolved through the package manager and
		// built with a copy of that request.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name;
		Activity picker = Robolectric.buildActivity(PickImageActivity.class, new Intent(pick).setClassName(chat, name)).setup().get();
		Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Feeds the gallery result to the picker, then relays the picker's result code and intent
		// back to the chat under the original request.
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** 语音: 切到「按住说话」, 按住 (提示音放完后开始录) hold 毫秒, 松开 */
	private static void sendVoice(ConversationActivity chat, long hold) throws Exception {
		// Gives the start tone a 200 ms duration so the simulated player completes and recording
		// can begin.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cn.mireno.milk/" + R.raw.on),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		// 麦克风: 1 秒 440Hz 的声音, 之后没有声音
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Number of samples handed out so far, kept across reads.
			private int done;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// 8000 samples of a 440 Hz sine at 8000 samples per second make one second of
				// tone; after that, each read returns 0.
				int n = Math.min(size, 8000 - done);
				for (int i = 0; i < n; i++, done++) {
					data[offset + i] = (short) (8000 * Math.sin(done * 2 * Math.PI * 440 / 8000));
				}
				return n;
			}
		});
		chat.findViewById(R.id.iv_voice).performClick();
		View talk = chat.findViewById(R.id.tv_audioNotice);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// Moves past the 200 ms tone so recording has started before the hold.
		passTime(300);
		// A real sleep, since recording runs in real time; with 0 ms the recording is too short.
		Thread.sleep(hold);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	@Test
	public void aPictureAndAVoiceMessageAreViewedAndPlayedOnTheOtherPhone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ConversationActivity> li = chatWith("13800000001", "s1", 0);
		sendPicture(li.get(), png(li.get(), "milk.png"));
		// A zero hold is rejected with a toast and adds no bubble.
		sendVoice(li.get(), 0);
		assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
		sendVoice(li.get(), 2000);
		assertEquals("[R [图片], R [语音]]", bubbles(li.get()).toString());
		String spx = ((ChatMsgBean) ((ListView) li.get().findViewById(R.id.chat_chatroom_listview)).getAdapter().getItem(1)).content;
		// ISO-8859-1 maps each byte to one char, so the header markers of an Ogg file carrying
		// Speex can be compared as text.
		String head = new String(Files.readAllBytes(new File(spx).toPath()), "ISO-8859-1");
		assertTrue(head.startsWith("OggS") && head.contains("Speex   "));
		// The picture row stores the picked file's path and the voice row the recorded file's
		// path, both with success 1.
		waitForRows("s1", "[1" + new File(li.get().getCacheDir(), "milk.png").getPath() + ", 1" + spx + "]");
		li.pause();

		// Waiting count 2: the picture and the voice message.
		final ActivityController<ConversationActivity> zhang = chatWith("13800000000", "s2", 2);
		assertEquals("[L [图片], L [语音]]", bubbles(zhang.get()).toString());
		String jpeg = ((ChatMsgBean) ((ListView) zhang.get().findViewById(R.id.chat_chatroom_listview)).getAdapter().getItem(0)).content;
		// The received content is a local file path; decoding that file must give back the
		// 64-pixel width.
		assertEquals(64, BitmapFactory.decodeFile(jpeg).getWidth());
		row(zhang.get(), 0).findViewById(R.id.chat_item_me_chatImage).performClick();
		ImageDragActivity full = (ImageDragActivity) next();
		// Only one picture is in this chat, so the viewer shows 1/1.
		assertEquals("1/1", ((TextView) full.findViewById(R.id.drag_index)).getText().toString());
		menu(zhang.get(), 0, 1);
		assertEquals("图片不支持复制", ShadowToast.getTextOfLatestToast());

		// Adds up the bytes written to any AudioTrack while the voice plays.
		final int[] played = new int[1];
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played[0] += data.length;
			}
		});
		final ImageView voice = (ImageView) row(zhang.get(), 1).findViewById(R.id.audio_Image);
		voice.performClick();
		// Starting playback switches the icon to the left-side playing drawable.
		assertEquals(R.drawable.audio_play_left, shadowOf(voice.getDrawable()).getCreatedFromResId());
		// Advances time in 60 ms steps until the icon shows the third playing frame.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				passTime(60);
				return shadowOf(voice.getDrawable()).getCreatedFromResId() == R.drawable.audio_play_left_3;
			}
		});
		// Requires at least 16000 bytes to have been played; the failure message reports the
		// actual count.
		assertTrue("played " + played[0], played[0] >= 16000);
		menu(zhang.get(), 1, 1);
		assertEquals("语音不支持复制", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // 真的解码图片: 坏图解不出来
	public void aPictureThatCannotBeReadIsNotSentAndShowsAsFailed() throws Exception {
		ConversationActivity li = chatWith("13800000001", "s1", 0).get();
		File broken = new File(li.getCacheDir(), "broken.png");
		// Text bytes under a png name cannot be decoded once native graphics mode really decodes
		// images.
		Files.write(broken.toPath(), "不是图片".getBytes("UTF-8"));
		sendPicture(li, broken);
		send(li, "收到吗");
		// The picture row is stored with success 0, while the text sent after it is stored with 1.
		waitForRows("s1", "[0" + broken.getPath() + ", 1收到吗]");
		// 后一条照常送到张站长
		chatWith("13800000000", "s2", 1);
	}

	@Test
	public void aMessageSentOfflineFailsAndIsResentOnceBackOnline() throws Exception {
		ConversationActivity chat = chatWith("13800000001", "s1", 0).get();
		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Removes both the reported network and the server, so the send fails: the bubble carries
		// "!" and the stored row has success 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		XmppServer.get().stop();
		try {
			send(chat, "路上堵车");
			assertEquals("[R ! 路上堵车]", bubbles(chat).toString());
			waitForRows("s1", "[0路上堵车]");
		} finally {
			// Restores the network and the server even when an assertion above fails.
			shadowOf(cm).setActiveNetworkInfo(network);
			XmppServer.get().start();
		}
		// 服务器回来后, 连接自己重连并重新验证
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// s2 being online again means the client reconnected and re-authenticated with no
				// action from the test.
				return XmppServer.get().isOnline("s2");
			}
		});
		// Resending the failed row clears its mark and stores success 1.
		menu(chat, 0, 0);
		assertEquals("[R 路上堵车]", bubbles(chat).toString());
		waitForRows("s1", "[1路上堵车]");
		// A second resend is refused once the message has been sent.
		menu(chat, 0, 0);
		assertEquals("已成功发送的信息，不能重发", ShadowToast.getTextOfLatestToast());
		// Copy puts the message text on the clipboard.
		menu(chat, 0, 1);
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("路上堵车", clip.getText().toString());
		// Delete removes the row both from the screen and from the database.
		menu(chat, 0, 2);
		assertEquals("[]", bubbles(chat).toString());
		waitForRows("s1", "[]");
	}
}
