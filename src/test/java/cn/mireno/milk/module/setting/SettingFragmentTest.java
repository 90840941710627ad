/*
 * Drives the settings screen reached from the main screen's side menu. open() logs in when given a
 * phone, clicks the sixth menu row and polls until the settings fragment's view is in the content
 * frame. Each test clicks one settings row, builds the activity the app asked to start, then
 * checks the UI and the stub server's stored state. That UI includes toasts, button labels and
 * checkboxes; the stored state includes sent codes, passwords and feedback entries. freshCountDown
 * runs before and after every test because the code countdown lives in static fields that would
 * otherwise carry over between tests.
 */
package cn.mireno.milk.module.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.DataSaver;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.setting.ui.DealActivity;
import cn.mireno.milk.module.setting.ui.FeedBackActivity;
import cn.mireno.milk.module.setting.ui.FeedbackResultActivity;
import cn.mireno.milk.module.setting.ui.FunctionActivity;
import cn.mireno.milk.module.setting.ui.PasswordActivity;
import cn.mireno.milk.module.user.ui.LoginActivity;
import milkserver.Store;
import milkserver.UserActions;

/** 设置 (S1-S7): 从主屏左侧菜单「设置」进入, 对桩后台 userAction!sendCode / updatepassword / addFeedback */
public class SettingFragmentTest extends MilkTestCase {

	/**
	 * Root view of the settings fragment, set by open()'s poll; the tests look up the settings
	 * rows through it.
	 */
	private View screen;

	/** 验证码倒计时存在静态的 DataSaver 里: 每个测试从刚启动的 app 的样子开始 */
	@Before
	@After
	public void freshCountDown() {
		if (DataSaver.mCountDownTimer != null) {
			// Cancelling first keeps a timer that is still running from ticking on after the
			// reference is dropped.
			DataSaver.mCountDownTimer.cancel();
		}
		DataSaver.mCountDownTimer = null;
		DataSaver.remain_time = 0;
	}

	/** (phone 非 null 时先登录) 打开主屏, 点左侧菜单「设置」 */
	private void open(String phone) throws Exception {
		if (phone != null) {
			login(phone, "123456");
		}
		// Set before the main activity is built, so the flag is already stored when that activity
		// starts.
		UserInfoPreferences.getInstance().SetIndexOne(true);
		final ContentFragment main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		// Advances the clock so pending startup work runs before the menu's children are read.
		passTime(100);
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.elv_menu);
		// getChildAt returns only laid-out children, so the menu must already show at least six
		// rows for child 5 to exist.
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fragment may not have created its view yet, hence the null check; finding
				// pwd_lay confirms this is the settings view.
				screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
				return screen != null && screen.findViewById(R.id.pwd_lay) != null;
			}
		});
	}

	/**
	 * Takes the next start recorded on the application, asserts that it targets type, and builds
	 * that activity from the same intent so its extras are kept.
	 */
	private static <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads a private static field of the push library by reflection, so the test can see what the
	 * switches handed to it.
	 */
	private static Object jpush(String field) throws Exception {
		Field f = JPushInterface.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** 点「获取验证码」, 等 1006 的应答, 返回桩后台发出的码 */
	private String getCode(PasswordActivity pwd, String phone) throws Exception {
		// The success toast shows the request has been answered, so the code read from the stub's
		// per-phone map is the one just sent.
		pwd.findViewById(R.id.code_btn).performClick();
		waitForToast("获取成功，请注意查收短信！");
		return server().module(UserActions.class).codes.get(phone);
	}

	@Test
	public void notificationSwitchesAreKeptAndHandedToPush() throws Exception {
		open("13800000000");
		screen.findViewById(R.id.function_lay).performClick();
		FunctionActivity functions = started(FunctionActivity.class);
		int[] ids = { R.id.voice_switcher, R.id.shake_switcher, R.id.no_disturbing_switcher, R.id.push_switcher,
				R.id.exit_push_switcher };
		// Push starts out stopped before any switch has been turned on.
		assertTrue(JPushInterface.isPushStopped(functions));
		// Each switch starts off, so one click apiece turns all five on, as the next assertion
		// checks.
		for (int id : ids) {
			functions.findViewById(id).performClick();
		}
		UserInfoPreferences p = UserInfoPreferences.getInstance();
		assertTrue(p.isVoiceCheck() && p.isShakeCheck() && p.isDisturbCheck() && p.isPushCheck() && p.isExitPushCheck());
		assertFalse(JPushInterface.isPushStopped(functions));
		// After the no-disturb switch is on, the library's silence-time field holds these four
		// values.
		assertArrayEquals(new int[] { 22, 0, 8, 0 }, (int[]) jpush("sSilenceTime"));
		// Builder 1 in the library's builder map must combine the sound, vibration and light
		// defaults once the voice and shake switches are on.
		BasicPushNotificationBuilder builder = (BasicPushNotificationBuilder) ((Map<?, ?>) jpush("sBuilders")).get(1);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
				builder.notificationDefaults);

		// 没网时推送开关不变, 开关退回原样
		ConnectivityManager cm = (ConnectivityManager) functions.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the connectivity manager report no connection for the
		// click below.
		shadowOf(cm).setActiveNetworkInfo(null);
		CheckBox push = (CheckBox) functions.findViewById(R.id.push_switcher);
		push.performClick();
		assertEquals(functions.getString(R.string.action_result_code_4002), ShadowToast.getTextOfLatestToast());
		// The click is refused, so the box, the stored preference and the push state all keep
		// their earlier values.
		assertTrue(push.isChecked());
		assertTrue(p.isPushCheck());
		assertFalse(JPushInterface.isPushStopped(functions));

		// 再进来时开关是保存的样子
		Activity again = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		// The new activity is built without any intent from this test, so its checked states can
		// only come from the saved preferences.
		for (int id : ids) {
			assertTrue(((CheckBox) again.findViewById(id)).isChecked());
		}
	}

	@Test
	public void changePasswordWithSmsCodeThenLogInWithTheNewOne() throws Exception {
		open("13800000000");
		screen.findViewById(R.id.pwd_lay).performClick();
		PasswordActivity pwd = started(PasswordActivity.class);
		// The title tells the two modes apart: from settings while logged in it reads 修改密码, and
		// from the login screen it reads 找回密码.
		assertEquals("修改密码", text(pwd, R.id.title));

		String code = getCode(pwd, "13800000000");
		// The stub server sends four-character codes.
		assertEquals(4, code.length());
		Button codeBtn = (Button) pwd.findViewById(R.id.code_btn);
		// While the countdown runs, the button shows the seconds left and cannot be clicked.
		assertEquals("正在获取（60）", codeBtn.getText().toString());
		assertFalse(codeBtn.isClickable());
		// Passing 60000 on the clock runs the 60-step countdown to its end, which restores the
		// label and clickability.
		passTime(60000);
		assertEquals("获取验证码", codeBtn.getText().toString());
		assertTrue(codeBtn.isClickable());

		type(pwd, R.id.new_pwd_edt, "654321");
		type(pwd, R.id.code_edt, code);
		pwd.findViewById(R.id.finish_btn).performClick();
		// Success is marked by a new activity start rather than a toast, so the test polls for any
		// pending start.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		// User id 1 in the stub store belongs to 13800000000; after the change the local token is
		// empty, so the steps below must log in again.
		assertEquals("654321", server().getStore().userById("1").password);
		assertEquals("", UserInfoPreferences.getInstance().getToken());

		// The result screen's login button leads to LoginActivity, where the new password is used.
		started(FeedbackResultActivity.class).findViewById(R.id.login_btn).performClick();
		LoginActivity login = started(LoginActivity.class);
		type(login, R.id.phone_edt, "13800000000");
		type(login, R.id.pwd_edt, "654321");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("登录成功");
		// After logging in, the locally stored token equals the server's current token for user 1.
		assertEquals(server().getStore().userById("1").token, UserInfoPreferences.getInstance().getToken());
	}

	@Test
	public void forgotPasswordFromLoginNeedsAValidPasswordAndTheSentCode() throws Exception {
		open(null);
		screen.findViewById(R.id.pwd_lay).performClick();
		// Without a login, tapping the password row opens a dialog whose OK button leads to the
		// login screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
		LoginActivity login = started(LoginActivity.class);
		// This phone belongs to stub user id 3, whose password is checked below.
		type(login, R.id.phone_edt, "13800000002");
		login.findViewById(R.id.forget_pwd).performClick();
		PasswordActivity pwd = started(PasswordActivity.class);
		assertEquals("找回密码", text(pwd, R.id.title));
		View finish = pwd.findViewById(R.id.finish_btn);

		// Each click stops at the first failing check, in this order: empty password, fewer than
		// six characters, empty code; abcdef passes the length check and fails on the code.
		finish.performClick();
		assertEquals("请输6-20位新密码", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.new_pwd_edt, "12345");
		finish.performClick();
		assertEquals("密码不能少于6个字符", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.new_pwd_edt, "abcdef");
		finish.performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		String code = getCode(pwd, "13800000002");
		// Picks a four-digit code that surely differs from the one sent, so the server refuses it
		// and the stored password stays 123456.
		type(pwd, R.id.code_edt, code.equals("1234") ? "4321" : "1234");
		finish.performClick();
		waitForToast("修改失败");
		assertEquals("123456", server().getStore().userById("3").password);

		type(pwd, R.id.code_edt, code);
		finish.performClick();
		// As in the change flow, success is detected by the start of the result screen.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		started(FeedbackResultActivity.class);
		assertEquals("abcdef", server().getStore().userById("3").password);
	}

	@Test
	public void feedbackIsRefusedWhenEmptyAndStoredWhenWritten() throws Exception {
		// Logs in as the user whose id 2 appears in the stored feedback below.
		open("13800000001");
		screen.findViewById(R.id.feedback_lay).performClick();
		FeedBackActivity feedback = started(FeedBackActivity.class);

		// RRelate serves as the submit control; with empty text it only shows a toast.
		feedback.findViewById(R.id.RRelate).performClick();
		assertEquals("请填写您的反馈意见", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_edt, "希望能按小区排送奶顺序");
		feedback.findViewById(R.id.RRelate).performClick();
		waitForToast("反馈成功");
		assertTrue(feedback.isFinishing());
		Map<String, Object> stored = server().module(UserActions.class).feedbacks.get(0);
		// The stub server keeps each feedback entry as a map of userid, content and an empty
		// email.
		assertEquals(Store.map("userid", "2", "content", "希望能按小区排送奶顺序", "email", ""), stored);
	}

	@Test
	public void termsOpenFromTheSettingsScreen() throws Exception {
		// The terms page opens without logging in.
		open(null);
		screen.findViewById(R.id.deal_right).performClick();
		DealActivity deal = started(DealActivity.class);
		// The terms text is matched against the joined texts of the whole window.
		assertTrue(texts(deal.getWindow().getDecorView()).toString().contains("口袋奶站用户协议\n\n欢迎使用口袋奶站"));
		// LRelate closes the terms screen.
		deal.findViewById(R.id.LRelate).performClick();
		assertTrue(deal.isFinishing());
	}
}
