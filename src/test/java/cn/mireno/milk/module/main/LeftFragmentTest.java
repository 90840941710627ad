/*
 * Tests the main screen's left menu with no user logged in. The LRelate view in each content
 * fragment opens the menu, choose clicks the entry whose text matches, and the test checks which
 * fragment then fills content_frame. The menu header shows a login prompt that opens
 * LoginActivity: a correct login finishes it and puts the user's name in the header, while a wrong
 * password keeps both unchanged.
 */
package cn.mireno.milk.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.message.ui.MessageFragment;
import cn.mireno.milk.module.pay.ui.PayFragment;
import cn.mireno.milk.module.pocket.ui.PocketMilkFragment;
import cn.mireno.milk.module.setting.ui.SettingFragment;
import cn.mireno.milk.module.site.ui.MilkSiteFragment;
import cn.mireno.milk.module.user.ui.LoginActivity;

/** 主屏的左侧菜单: 六项切换内容, 头部登录 (首次启动后, 未登录) */
public class LeftFragmentTest extends MilkTestCase {

	/**
	 * Phone number of an account the stub server accepts with password 123456.
	 */
	static final String MANAGER = "13800000000";

	private static Fragment content(ContentFragment main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static TextView header(Activity main) {
		return (TextView) main.findViewById(R.id.userName);
	}

	/** 点菜单里名为 name 的一项 */
	private static void choose(Activity main, String name) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.elv_menu);
		for (int i = 0; i < list.getCount(); i++) {
			// Matches by the text shown in each row, so the order of entries does not matter; a
			// missing name fails with AssertionError.
			if (texts(list.getChildAt(i)).contains(name)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				// Lets the content switch and the menu close before the caller checks them.
				passTime(100);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	@Test
	public void theMenuKeyOpensTheMenuAndEachEntrySwitchesTheContent() throws Exception {
		ContentFragment main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		String[] names = { "我的奶站", "我的消息", "奶站通讯", "账户充值", "设置", "我的奶单" };
		Class<?>[] types = { MilkSiteFragment.class, MessageFragment.class, ContactFragment.class, PayFragment.class,
				SettingFragment.class, PocketMilkFragment.class };
		View menu = main.findViewById(R.id.left_frame);
		// The menu starts hidden.
		assertFalse(menu.isShown());
		for (int i = 0; i < names.length; i++) {
			// Opens the menu from the current content's own view, so every fragment the menu can
			// show must contain this view.
			content(main).getView().findViewById(R.id.LRelate).performClick();
			assertTrue(menu.isShown());
			choose(main, names[i]);

			assertTrue(names[i], types[i].isInstance(content(main)));
			assertFalse(menu.isShown());
			// The menu keeps all six entries after every switch.
			assertEquals(6, ((ExpandableListView) main.findViewById(R.id.elv_menu)).getCount());
		}
	}

	@Test
	public void signingInFromTheMenuHeaderPutsTheUserInIt() throws Exception {
		ActivityController<ContentFragment> controller = Robolectric.buildActivity(ContentFragment.class).setup();
		ContentFragment main = controller.get();
		assertEquals("用户登录", header(main).getText().toString());
		header(main).performClick();
		// Pauses the main screen as the login screen comes in front, so resume below runs the same
		// path a return to it would.
		controller.pause();
		LoginActivity login = (LoginActivity) next();
		// With the login screen not the task root, a successful login only finishes it; the null
		// from next() below checks that nothing else started.
		shadowOf(login).setIsTaskRoot(false);
		((EditText) login.findViewById(R.id.phone_edt)).setText(MANAGER);
		((EditText) login.findViewById(R.id.pwd_edt)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("登录成功");

		assertTrue(login.isFinishing());
		assertEquals(null, next());
		controller.resume();
		assertEquals("张站长", header(main).getText().toString());
		// The token saved on the device belongs to the same server user as the phone used to log
		// in.
		assertSame(server().getStore().userByPhone(MANAGER),
				server().getStore().userByToken(UserInfoPreferences.getInstance().getToken()));
	}

	@Test
	public void aWrongPasswordKeepsTheLoginScreenAndTheHeader() throws Exception {
		ContentFragment main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		header(main).performClick();
		LoginActivity login = (LoginActivity) next();
		((EditText) login.findViewById(R.id.phone_edt)).setText(MANAGER);
		((EditText) login.findViewById(R.id.pwd_edt)).setText("000000");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("帐号或者密码错误");

		// The login screen stays open, the header still shows the prompt, and no token is saved.
		assertFalse(login.isFinishing());
		assertEquals("用户登录", header(main).getText().toString());
		assertEquals(null, UserInfoPreferences.getInstance().getToken());
	}
}
