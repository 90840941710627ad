package cn.mireno.milk.module.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.contact.provider.ContactDaAdapter;
import cn.mireno.milk.module.contact.provider.EmployDbAdapter;
import cn.mireno.milk.module.contact.ui.AddContactActivity;
import cn.mireno.milk.module.contact.ui.AddResultActivity;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.module.user.ui.UserInfoActivity;
import milkserver.Store;

/** 奶站通讯 (C1-C8): 登录后从主界面左侧菜单进入, 对桩后台 staffAction!* */
public class ContactFragmentTest extends MilkTestCase {

	/**
	 * The list field is reassigned on every poll in waitRows, so it always points at the list of
	 * the fragment that is attached at that moment.
	 */
	private ActivityController<ContentFragment> controller;
	private ContentFragment main;
	private View screen;
	private ListView list;

	/** 登录, 建起主界面, 点左侧菜单「奶站通讯」, 等员工列表 (3001) 回来 */
	private void open(String phone, int rows) throws Exception {
		login(phone, "123456");
		UserInfoPreferences.getInstance().SetIndexOne(true);
		UserInfoPreferences.getInstance().SetIndexFour(true);
		controller = Robolectric.buildActivity(ContentFragment.class).setup();
		main = controller.get();
		passTime(100);
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.elv_menu);
		// Child 3 of the side menu is 奶站通讯. Its view position and its id are both passed as 3.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		waitRows(rows);
		// The side bar, search zone and empty view sit outside the ListView but in the same
		// window, so they are looked up from the root view.
		screen = list.getRootView();
	}

	private void waitRows(final int rows) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fragment may not be attached yet, or its view not created yet. A null list
				// makes the wait poll again instead of throwing.
				ContactFragment f = (ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
				list = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list);
				// This waits for an exact count, so an adapter still holding the previous result
				// keeps the wait going.
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
		// This gives the list time to lay out its children, so getChildAt returns rows.
		passTime(100);
	}

	private View row(int i) {
		// getChildAt indexes visible children only. Subtracting the first visible position maps an
		// adapter position to a child.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private List<String> names() {
		List<String> out = new ArrayList<String>();
		// This collects the visible rows only, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.user_name)).getText().toString());
		}
		return out;
	}

	private static void waitForDialog(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				TextView msg = d == null ? null : (TextView) d.findViewById(R.id.dialog_message);
				return d.isShowing() && msg != null && message.equals(msg.getText().toString());
			}
		});
	}

	private static void clickDialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
	}

	/** 长按一行, 在弹出的菜单里点「删除该员工」 */
	private void deleteRow(int i) {
		row(i).performLongClick();
		passTime(100);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_dialog_list);
		// The first menu item is checked before clicking, so a reordered menu fails here instead
		// of deleting through some other entry.
		assertEquals("删除该员工", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(menu.getChildAt(0), 0, 0);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** 在添加员工界面填好并提交 */
	private static void fill(Activity add, String phone, String name, String pwd) {
		((EditText) add.findViewById(R.id.contact_tel_edt)).setText(phone);
		((EditText) add.findViewById(R.id.contact_name_edt)).setText(name);
		((EditText) add.findViewById(R.id.contact_pwd_edt)).setText(pwd);
		add.findViewById(R.id.finish_btn).performClick();
	}

	@Test
	public void staffListPutsTheMasterFirstThenSortsByPinyin() throws Exception {
		server().getStore().addUser("7", "陈奶工", "13800000007", "123456", "1");
		open("13800000001", 4);

		// The master comes first under 站长. The rest are ordered by pinyin: chen, li, wang.
		assertEquals("[张站长, 陈奶工, 李奶工, 王奶工]", names().toString());
		assertEquals("站长", ((TextView) row(0).findViewById(R.id.catalog)).getText());
		assertEquals("C", ((TextView) row(1).findViewById(R.id.catalog)).getText());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sidrbar).getVisibility());
		// The local contact table holds the same 4 people the list shows.
		assertEquals(4, ContactDaAdapter.getInstance(main).queryContactList().size());
	}

	@Test
	public void sideBarJumpsToTheLetter() throws Exception {
		// 12 extra staff plus the 3 in the store make the 15 rows expected below.
		String[] more = { "陈", "丁", "方", "高", "黄", "金", "孔", "马", "杨", "周", "朱", "邹" };
		for (int i = 0; i < more.length; i++) {
			server().getStore().addUser(String.valueOf(10 + i), more[i] + "奶工", "139000000" + (10 + i), "123456", "1");
		}
		open("13800000000", 15);
		View bar = screen.findViewById(R.id.sidrbar);

		// H 是 A-Z# 里的第 8 个
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, bar.getHeight() * 7.5f / 27, 0));
		passTime(100);

		assertEquals("H", ((TextView) screen.findViewById(R.id.dialog)).getText());
		// After the master come 陈 C, 丁 D, 方 F and 高 G, so 黄 H is at position 5.
		assertEquals(5, list.getFirstVisiblePosition());
		assertEquals("黄奶工", names().get(0));
	}

	@Test
	public void searchLooksUpTheLocalContacts() throws Exception {
		open("13800000000", 3);
		screen.findViewById(R.id.RRelate2).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_search_zone).getVisibility());
		EditText search = (EditText) screen.findViewById(R.id.choose_contact_search_content_txt);

		// The search matches pinyin, so "wang" finds 王奶工.
		search.setText("wang");
		waitRows(1);
		assertEquals("[王奶工]", names().toString());

		screen.findViewById(R.id.choose_contact_clear_content_imgbtn).performClick();
		waitRows(3);

		search.setText("无此人");
		waitForToast("没有该联系人");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.list_empty).getVisibility());

		// The cancel button shows only while the search field has focus.
		search.requestFocus();
		View cancel = screen.findViewById(R.id.searchBtn);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		assertEquals("", search.getText().toString());
		assertEquals(View.GONE, cancel.getVisibility());
		waitRows(3);
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void tapColleagueOpensTheChat() throws Exception {
		open("13800000001", 3);
		// Logged in as 13800000001, row 1 is oneself.
		list.performItemClick(row(1), 1, 1);
		assertNull("not with oneself", nextStarted());

		list.performItemClick(row(0), 0, 0);

		Intent chat = nextStarted();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("张站长", chat.getStringExtra("targetName"));
		// The chat target id is "s" plus the user id. The head is empty when the user has no
		// avatar.
		assertEquals("s1", chat.getStringExtra("targetId"));
		assertEquals("", chat.getStringExtra("targetHead"));
	}

	@Test
	public void tapAvatarOpensTheProfile() throws Exception {
		open("13800000000", 3);
		row(2).findViewById(R.id.iconImg).performClick();

		Intent profile = nextStarted();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		// The profile takes the bare user id, without the "s" prefix. Row 2 is 王奶工.
		assertEquals("3", profile.getStringExtra("userid"));
	}

	@Test
	public void masterDeletesAColleagueWithoutOrders() throws Exception {
		server().getStore().addUser("7", "陈奶工", "13800000007", "123456", "1");
		open("13800000000", 4);
		final EmployDbAdapter employ = EmployDbAdapter.getInstance(main);
		// This waits until user 7 reaches the employ table, so the assertFalse below proves the
		// delete removed it.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return employ.isExistEmploy("7");
			}
		});

		// Row 1 is 陈奶工, because chen sorts before li.
		deleteRow(1);
		waitForToast("删除成功");
		waitRows(3);

		assertEquals("[张站长, 李奶工, 王奶工]", names().toString());
		assertNull(server().getStore().userById("7"));
		assertFalse(ContactDaAdapter.getInstance(main).isExistContact("7"));
		assertFalse(employ.isExistEmploy("7"));
		// The deleted account can no longer log in: 300, against 200 on success.
		assertEquals(300, login("13800000007", "123456").getResultCode());
	}

	@Test
	public void colleagueWithUnfinishedOrdersIsKept() throws Exception {
		open("13800000000", 3);

		// Row 1 is user 2, whom the stub reports with unfinished orders.
		deleteRow(1);
		waitForDialog("该员工还有未完成订单，暂时不能删除！");

		assertNotNull(server().getStore().userById("2"));
		clickDialogOk();
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void masterAddsAColleagueWhoCanThenLogIn() throws Exception {
		open("13800000000", 3);
		screen.findViewById(R.id.RRelate).performClick();
		final Activity add = next();
		assertTrue(add instanceof AddContactActivity);

		fill(add, "13800000009", "赵奶工", "abc123");
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.isFinishing();
			}
		});
		Intent done = nextStarted();
		assertEquals(AddResultActivity.class.getName(), done.getComponent().getClassName());
		Store.User u = server().getStore().userByPhone("13800000009");
		assertEquals("赵奶工", u.username);
		assertEquals("1", u.type);

		// 添加成功: 「继续添加」回到添加界面, 「完成」关掉
		Activity result = start(done);
		assertTrue(texts(result.getWindow().getDecorView()).contains("添加成功"));
		result.findViewById(R.id.continue_btn).performClick();
		assertTrue(result.isFinishing());
		assertEquals(AddContactActivity.class.getName(), nextStarted().getComponent().getClassName());
		result = start(done);
		result.findViewById(R.id.RRelate).performClick();
		assertTrue(result.isFinishing());

		// Resuming the screen requests the staff list (3001) again.
		controller.pause().resume();
		waitRows(4);
		assertTrue(names().contains("赵奶工"));
		assertEquals(200, login("13800000009", "abc123").getResultCode());
		assertEquals("1", UserInfoPreferences.getInstance().getUserInfo().type);
	}

	@Test
	public void addChecksTheInputAndTheStore() throws Exception {
		open("13800000000", 3);
		screen.findViewById(R.id.RRelate).performClick();
		Activity add = next();

		// Each case lists phone, name, password and the expected toast. "abc12" is one character
		// short of the 6 required.
		String[][] cases = { { "", "赵奶工", "abc123", "请输入员工手机号" },
				{ "1380000", "赵奶工", "abc123", "请输入正确手机号" },
				{ "13800000009", "", "abc123", "请输入员工姓名" },
				{ "13800000009", "赵奶工", "", "请输入初始密码" },
				{ "13800000009", "赵奶工", "abc12", "初始密码不能少于6位" } };
		for (String[] c : cases) {
			fill(add, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// 13800000002 already belongs to 王奶工.
		fill(add, "13800000002", "赵奶工", "abc123");
		waitForToast("该联系人已存在");

		assertFalse(add.isFinishing());
		assertEquals(3, server().getStore().users.size());
		assertEquals("王奶工", server().getStore().userByPhone("13800000002").username);
	}

	@Test
	public void milkmanMayNotAddOrDelete() throws Exception {
		// 13800000001 is a milkman, not the master.
		open("13800000001", 3);
		screen.findViewById(R.id.RRelate).performClick();
		assertEquals("您没有权限添加成员", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		row(2).performLongClick();
		passTime(100);
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.menu_dialog_list));
	}

	@Test
	public void expiredTokenAsksToLogInAgain() throws Exception {
		server().getStore().addUser("7", "陈奶工", "13800000007", "123456", "1");
		open("13800000000", 4);
		// Clearing the master's token makes every later staff request come back as expired.
		server().getStore().userById("1").token = null;

		// 3001
		controller.pause().resume();
		waitForDialog("您的身份已过期，请重新登录！");
		clickDialogOk();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		// 3004 (不带 token) 然后 3003
		deleteRow(1);
		waitForDialog("您的身份已过期，请重新登录！");
		assertNotNull(server().getStore().userById("7"));

		// 3002
		screen.findViewById(R.id.RRelate).performClick();
		Activity add = next();
		fill(add, "13800000009", "赵奶工", "abc123");
		waitForDialog("您的身份已过期，请重新登录！");
		clickDialogOk();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(server().getStore().userByPhone("13800000009"));
	}
}
