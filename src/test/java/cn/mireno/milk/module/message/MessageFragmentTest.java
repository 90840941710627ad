/*
 * Tests the "my messages" screen end to end under Robolectric, against the stub backend's
 * MessageActions and the stub chat server. Each test first calls open, which sets the shared field
 * main; every other helper reads the screen through that activity. Helpers find a list by the
 * class of its adapter and wait until it has an exact row count. They read row text by rendering
 * each adapter row, act on rows through the long-press menu dialog, and inject chats with say,
 * which sends as another user over its own socket.
 */
package cn.mireno.milk.module.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.im.adapter.SessionAdapter;
import cn.mireno.milk.module.im.provider.MessageDbAdapter;
import cn.mireno.milk.module.im.provider.SessionDbAdapter;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.message.adapter.MessageAdapter;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.view.MessageViewPageTitle;
import milkserver.MessageActions;
import milkserver.XmppServer;

/** 我的消息 (M1-M6, I12): 登录后从主界面左侧菜单进入, 对桩后台 messageAction!* 和桩聊天服务器 */
public class MessageFragmentTest extends MilkTestCase {

	/**
	 * Null until open runs, so list, the tests and anything that reads the main screen must come
	 * after open.
	 */
	private ActivityController<ContentFragment> main;

	/** 以 phone 登录, 建起主界面, 点左侧菜单「我的消息」, 等通知 (6001) 回来 */
	private ListView open(String phone, int notices) throws Exception {
		login(phone, "123456");
		UserInfoPreferences.getInstance().SetIndexOne(true);
		main = Robolectric.buildActivity(ContentFragment.class).setup();
		// The menu is read only after settle, so that getChildAt(2) can find a laid-out row.
		settle();
		ExpandableListView menu = (ExpandableListView) main.get().findViewById(R.id.elv_menu);
		// The third menu entry; view position, adapter position and id are all passed as 2.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		// The count must match what the stub holds for this phone, or the wait never ends.
		return list(MessageAdapter.class, notices);
	}

	/** 等到屏幕上用这种适配器的列表有 rows 行 */
	private ListView list(final Class<?> adapter, final int rows) throws Exception {
		// A one-element array, because the anonymous Callable can only capture final locals; it
		// keeps the last list that was looked at.
		final ListView[] found = new ListView[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = find(main.get().getWindow().getDecorView(), adapter);
				// The check needs an exact match, so a list with more or fewer rows keeps the wait
				// going, for example while a delete is still being answered.
				return found[0] != null && found[0].getAdapter().getCount() == rows;
			}
		});
		// After the match, 100 ms of scheduled time passes before the list is handed back to be
		// read or clicked.
		passTime(100);
		return found[0];
	}

	/**
	 * A depth-first search in child order that returns the first ListView whose adapter is an
	 * instance of the given class (subclasses match too), or null. A ListView whose adapter does
	 * not match is itself searched as a ViewGroup.
	 */
	private static ListView find(View v, Class<?> adapter) {
		if (v instanceof ListView && adapter.isInstance(((ListView) v).getAdapter())) {
			return (ListView) v;
		}
		// The instanceof test in the loop condition ends the loop at once for leaf views.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = find(((ViewGroup) v).getChildAt(i), adapter);
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** 各行 (按适配器画出) 里这个控件的文字 */
	private static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, so the text
			// comes from the adapter and rows that are off screen are included.
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			// An INVISIBLE or GONE view gives an empty string, so indexes still line up with
			// positions; sessions relies on this for an unread count that was cleared.
			out.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
		}
		return out;
	}

	/** 长按第 row 行, 在弹出的菜单里点第 item 项 */
	private static void menu(ListView list, int row, int item) {
		// row is a child index, which equals the adapter position only while the list is scrolled
		// to the top.
		list.getChildAt(row).performLongClick();
		passTime(100);
		// The latest dialog is taken, so the long press must have opened the menu dialog during
		// the 100 ms before this.
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_dialog_list);
		menu.performItemClick(menu.getChildAt(item), item, item);
	}

	/** 另一部手机: 以 from 登录聊天服务器, 给 to 发一条文字, 等到服务器答复 */
	private static void say(String from, String to, String text) throws Exception {
		// Each call opens its own loopback connection to the stub server's port, so every message
		// is sent in a separate session.
		Socket socket = new Socket("127.0.0.1", XmppServer.get().getPort());
		Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		// A single write sends the stream header, an auth iq carrying from as userid, and a chat
		// iq to target, with text as its body unchanged.
		out.write("<stream:stream to='127.0.0.1' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
				+ "<iq><milk xmlns='mk:client:auth' userid='" + from + "'/></iq><iq><milk xmlns='mk:client:chat' userid='" + from
				+ "' ttg='0' target='" + to + "' sendtime='' suffix='' type='1'>" + text + "</milk></iq>");
		out.flush();
		Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
		StringBuilder reply = new StringBuilder();
		int c;
		// Reads one character at a time until the reply holds the chat status namespace. The
		// indexOf test comes first, so nothing more is read after the match, and end of stream
		// also ends the loop.
		while (reply.indexOf("mk:client:chat:status") < 0 && (c = in.read()) >= 0) {
			reply.append((char) c);
		}
		socket.close();
	}

	@Test
	public void noticesShowTheirKindsNewestFirstAndAreDeletedOneThenAll() throws Exception {
		// This phone has six notices in the stub.
		ListView list = open("13800000000", 6);
		assertEquals("[奶站助手, 支付中心, 奶站助手, 奶站助手, 支付中心, 系统消息]", column(list, R.id.tv_option_name).toString());
		assertEquals("奶站信息审核已通过", column(list, R.id.tv_simple_content).get(0));
		List<MessageActions.Notice> notices = server().module(MessageActions.class).notices;

		// Menu item 0 on row 0 deletes that notice only, which leaves five rows.
		menu(list, 0, 0);
		waitForToast("删除成功");
		list = list(MessageAdapter.class, 5);
		assertEquals("账户余额不足50元，请及时充值", column(list, R.id.tv_simple_content).get(0));
		// The stub keeps every user's notices in one list, which starts at 10 (as the
		// expired-token test shows), so one delete leaves 9.
		assertEquals(9, notices.size());

		// Menu item 1 deletes all of this user's notices: 9 minus 5 leaves 4, and the loop checks
		// those four by their content.
		menu(list, 2, 1);
		list(MessageAdapter.class, 0);
		assertEquals(4, notices.size());
		for (MessageActions.Notice n : notices) {
			assertTrue(n.content, n.content.contains("欢迎") || n.content.contains("订单"));
		}
	}

	@Test
	public void deletingWithAnExpiredTokenAsksToLogInAgain() throws Exception {
		ListView list = open("13800000001", 2);
		// Replacing user 2's stored token makes the next delete carry a token the stub no longer
		// accepts.
		server().getStore().userById("2").token = "stale";
		menu(list, 0, 0);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
				return msg != null && "您的身份已过期，请重新登录！".equals(msg.getText().toString());
			}
		});
		// OK on the re-login dialog must start LoginActivity, and nothing is deleted, so the store
		// still holds 10.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(10, server().module(MessageActions.class).notices.size());
	}

	/** 会话各行: 名字 未读数 最后一句 */
	private static String sessions(ListView list) {
		// Each row becomes "nickname unread lastMessage". A cleared unread count gives two spaces
		// in a row, and the rows are sorted so that the on-screen order does not matter.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(column(list, R.id.nickname).get(i) + " " + column(list, R.id.unreadCount).get(i) + " "
					+ column(list, R.id.lastMessage).get(i));
		}
		Collections.sort(rows);
		return rows.toString();
	}

	@Test
	public void arrivingChatsNotifyAndShowInPrivateChatsWithUnreadCountsThenAreDeleted() throws Exception {
		// tv_name2 switches the page title bar to the chat tab.
		open("13800000000", 6);
		((MessageViewPageTitle) main.get().findViewById(R.id.pagertitle_bar)).tv_name2.performClick();
		// The tab must bring s1 online on the chat server before say sends to it.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return XmppServer.get().isOnline("s1");
			}
		});
		// s2 sends two lines and s3 one, which gives the unread counts 2 and 1 expected below.
		say("s2", "s1", "早上好");
		say("s2", "s1", "今天送几瓶？");
		say("s3", "s1", "到了");
		// The list is looked up again on every poll, so a list that was rebuilt is found too.
		final ListView[] list = { list(SessionAdapter.class, 2) };
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				list[0] = list(SessionAdapter.class, 2);
				return "[李奶工 2 今天送几瓶？, 王奶工 1 到了]".equals(sessions(list[0]));
			}
		});
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification carries the sender and text of the last message that arrived.
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("王奶工", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("到了", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// 点李奶工的会话: 聊天界面显示他的两句, 回来后未读数清零
		int li = column(list[0], R.id.nickname).indexOf("李奶工");
		// The position is found by name, because sorting in sessions hides the real row order;
		// clicking getChildAt(li) relies on both rows being laid out.
		list[0].performItemClick(list[0].getChildAt(li), li, li);
		// The main screen is paused while the conversation runs, and the resume below must reload
		// the sessions with the unread count cleared.
		main.pause();
		ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		List<String> shown = texts(chat.get().getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("李奶工") && shown.contains("早上好") && shown.contains("今天送几瓶？"));
		chat.pause().stop().destroy();
		main.resume();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				list[0] = list(SessionAdapter.class, 2);
				return "[李奶工  今天送几瓶？, 王奶工 1 到了]".equals(sessions(list[0]));
			}
		});

		// 删除一个会话, 再删除全部; 消息记录留着
		menu(list[0], 0, 0);
		waitForToast("删除成功");
		list[0] = list(SessionAdapter.class, 1);
		menu(list[0], 0, 1);
		list(SessionAdapter.class, 0);
		assertEquals(0, SessionDbAdapter.getInstance(main.get()).querySessongList("").size());
		assertEquals(2, MessageDbAdapter.getInstance(main.get()).queryMessage("s2").size());
	}
}
