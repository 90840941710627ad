/*
 * Tests the main screen's startup work against the stub server: version checks from the menu and
 * from settings, region data stored after login, the one-time guide images, exiting by pressing
 * back twice, and an expired token. open logs in, and build sets the guide flags before creating
 * ContentFragment into the main field that menu and back act on. waitForDialog polls the latest
 * dialog until its message matches, and downloadAndInstall confirms an update and compares the
 * downloaded package with the file the server holds.
 */
package cn.mireno.milk.module.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.user.provider.AreaDbAdapter;
import cn.mireno.milk.module.user.provider.CityDbAdapter;
import cn.mireno.milk.module.user.provider.ProvinceDbAdapter;
import cn.mireno.milk.module.user.ui.LoginActivity;
import milkserver.UserActions;

/** 主界面: 版本检查 (1002), 地区数据 (1008), 首次使用的引导, 连按两次返回退出, 身份过期后重新登录 */
public class MainScreenTest extends MilkTestCase {

	/**
	 * The screen under test; build replaces it, and so does the rebuild in the guide test.
	 */
	private ContentFragment main;

	/** 登录 (引导都已看过, 除非 guides), 建起主界面 */
	private void open(String phone, boolean guides) throws Exception {
		login(phone, "123456");
		build(guides);
	}

	private void build(boolean guides) {
		UserInfoPreferences prefs = UserInfoPreferences.getInstance();
		// Index One and Index Four are the menu and contact guides, shown only when guides is
		// true; Three and Five are always marked as seen.
		prefs.SetIndexOne(!guides);
		prefs.SetIndexThree(true);
		prefs.SetIndexFour(!guides);
		prefs.SetIndexFive(true);
		main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		passTime(100);
	}

	private void menu(int group) {
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.elv_menu);
		// Clicks a group by position; the tests use 5 for settings and 3 for contacts.
		menu.performItemClick(menu.getChildAt(group), group, group);
		passTime(100);
	}

	private static Dialog waitForDialog(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Matches the message exactly, so a dialog with other text keeps the wait going.
				TextView msg = d == null ? null : (TextView) d.findViewById(R.id.dialog_message);
				return d.isShowing() && msg != null && message.equals(msg.getText().toString());
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** 更新对话框点「确定」: 下载服务从桩后台给的地址下载安装包, 下载完打开安装界面 */
	private void downloadAndInstall(Dialog update) throws Exception {
		assertEquals("版本更新", ((TextView) update.findViewById(R.id.dialog_title)).getText().toString());
		update.findViewById(R.id.dialog_ok_btn).performClick();
		assertEquals("正在下载更新...", ShadowToast.getTextOfLatestToast());
		final Intent[] install = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls the application for a started activity, since the installer is started by
				// the download, not by the main screen.
				install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return install[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded file must equal, byte for byte, the package in the stub server's upload
		// directory.
		assertArrayEquals(Files.readAllBytes(new File(server().getStore().getUploadDir(), "milk.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void newerVersionFoundByTheMenuIsDownloadedForInstall() throws Exception {
		// A newer edition on the server makes the check run at open show the update dialog.
		server().module(UserActions.class).edition = "1.1";
		open("13800000001", false);

		Dialog update = waitForDialog("1.修复已知问题\n2.优化体验");
		downloadAndInstall(update);
	}

	@Test
	public void settingsSaysWhenTheVersionIsCurrent() throws Exception {
		open("13800000001", false);
		menu(5);
		main.findViewById(R.id.update_lay).performClick();
		final Dialog checking = ShadowDialog.getLatestDialog();
		assertTrue(checking.isShowing());
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !checking.isShowing() && "您当前使用的是最新版本".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// No new-version mark is shown when the versions match.
		assertEquals(View.GONE, main.findViewById(R.id.new_img).getVisibility());
	}

	@Test
	public void settingsOffersANewerVersion() throws Exception {
		server().module(UserActions.class).edition = "1.0.1";
		open("13800000001", false);
		// 菜单的提示先「取消」, 再到设置里查
		waitForDialog("1.修复已知问题\n2.优化体验").findViewById(R.id.dialog_cancel_btn).performClick();
		menu(5);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Settings shows new_img once its own check finds the newer edition.
				return main.findViewById(R.id.new_img).getVisibility() == View.VISIBLE;
			}
		});
		main.findViewById(R.id.update_lay).performClick();
		downloadAndInstall(waitForDialog("1.修复已知问题\n2.优化体验"));
	}

	@Test
	public void regionDataIsStoredLocallyAfterLogin() throws Exception {
		open("13800000001", false);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the district table to be filled, then checks the province, city and
				// district tables.
				return AreaDbAdapter.getInstance(main).queryAreaByKeys("440300") != null;
			}
		});
		assertEquals(2, ProvinceDbAdapter.getInstance(main).queryProviceList().size());
		assertEquals("[广州市, 深圳市]", names(CityDbAdapter.getInstance(main).queryCityByKeys("440000")));
		assertEquals("[南山区]", names(AreaDbAdapter.getInstance(main).queryAreaByKeys("440300")));
	}

	/** 一组地区的名字 */
	private static String names(List<?> beans) throws Exception {
		List<Object> out = new ArrayList<Object>();
		for (Object b : beans) {
			// Reads a public field named name by reflection, so the same helper works for every
			// region bean type.
			out.add(b.getClass().getField("name").get(b));
		}
		return out.toString();
	}

	/** 正显示着的引导图 */
	private static Dialog guide() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A guide is recognized as a showing dialog that holds index_img.
			if (d.isShowing() && d.findViewById(R.id.index_img) != null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void firstUseGuidesShowOnce() throws Exception {
		open("13800000001", true);
		// The menu opens after a delay, with the guide laid over it.
		assertFalse(main.findViewById(R.id.elv_menu).isShown());
		passTime(1000);
		// 打开菜单, 盖上引导图
		Dialog guide = guide();
		assertTrue(main.findViewById(R.id.elv_menu).isShown());
		guide.findViewById(R.id.index_img).performClick();
		assertFalse(guide.isShowing());
		assertTrue(UserInfoPreferences.getInstance().isIndexOne());

		menu(3);
		Dialog contacts = guide();
		// The contact guide is a separate dialog from the menu guide.
		assertTrue(contacts != guide);
		contacts.findViewById(R.id.index_img).performClick();
		assertTrue(UserInfoPreferences.getInstance().isIndexFour());

		// A new main screen, with both flags now saved, shows no guide for the contacts.
		main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		passTime(1500);
		menu(3);
		assertNull(guide());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		open("13800000001", false);
		// MilkAssistantApp.exit() 关掉各界面后 System.exit(0): 这里拒绝退出, 测试的 JVM 不能结束
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		// Counts presses, so the catch can check that the exit came on the third.
		int presses = 0;
		try {
			// 第一次: 提示; 两秒之后再按, 又算第一次 (界面用的是真实的时钟)
			presses++;
			assertTrue(back());
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(main.isFinishing());
			// Waits past the two-second window in real time.
			Thread.sleep(2100);
			ShadowToast.reset();
			presses++;
			assertTrue(back());
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			presses++;
			back();
			fail("no exit");
		} catch (SecurityException e) {
			// Exactly three presses and exit status 0.
			assertEquals(3 + " exit 0", presses + " " + e.getMessage());
		} finally {
			// Removes the manager even on failure, so other tests do not run under it.
			System.setSecurityManager(null);
		}
	}

	private boolean back() {
		// Calls onKeyDown directly and returns whether the screen consumed the key.
		return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void expiredIdentityAsksToLogInAgainAndReturns() throws Exception {
		login("13800000001", "123456");
		// 同一帐号在别处登录: 这里的 token 作废
		server().getStore().issueToken(server().getStore().userById("2"));
		build(false);
		waitForDialog("您的身份已过期，请重新登录！").findViewById(R.id.dialog_ok_btn).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent);
		// Set before setup, so a successful login only finishes this screen, which the null
		// started activity below checks.
		shadowOf(controller.get()).setIsTaskRoot(false);
		LoginActivity login = controller.setup().get();
		// The login screen comes filled in with the expired user's phone number.
		assertEquals("13800000001", ((TextView) login.findViewById(R.id.phone_edt)).getText().toString());
		((TextView) login.findViewById(R.id.pwd_edt)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("登录成功");

		assertTrue(login.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(main.isFinishing());
		// The device's token matches the server's current token for that user.
		assertEquals(server().getStore().userById("2").token, UserInfoPreferences.getInstance().getToken());
		assertEquals("李奶工", ((TextView) main.findViewById(R.id.userName)).getText().toString());
	}
}
