package cn.mireno.milk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.pocket.ui.PocketMilkFragment;
import cn.mireno.milk.module.user.ui.AgreeActivity;
import cn.mireno.milk.module.user.ui.LoginActivity;

/** 从桌面启动: 首次 (引导, 协议) 与以后 (闪屏, 自动登录) */
public class StartPageActivityTest extends MilkTestCase {

	static final String MANAGER = "13800000000";

	/** 首次启动后留下的设置: 引导已看过, 协议已同意 */
	private static void firstStartDone() {
		UserInfoPreferences.getInstance().SetisNeed(false);
		UserInfoPreferences.getInstance().SetisAgree(true);
	}

	private static String header(Activity main) {
		return ((TextView) main.findViewById(R.id.userName)).getText().toString();
	}

	@Test
	public void firstStartShowsTheGuideThenTheAgreementThenMyOrders() throws Exception {
		Activity start = launchApp();
		ViewPager pager = (ViewPager) start.findViewById(R.id.milk_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertFalse(start.findViewById(R.id.start_page).isShown());
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			passTime(500);
		}
		start.findViewById(R.id.start_btn).performClick();

		assertTrue(start.findViewById(R.id.start_page).isShown());
		assertFalse(pager.isShown());
		passTime(2000);
		assertTrue(start.isFinishing());
		Activity agree = next();
		assertTrue(agree instanceof AgreeActivity);
		agree.findViewById(R.id.agree_btn).performClick();
		ContentFragment main = (ContentFragment) next();

		assertTrue(agree.isFinishing());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PocketMilkFragment);
		assertTrue(texts(main.findViewById(R.id.content_frame)).contains("我的奶单"));
		assertEquals(Arrays.asList("用户登录", "我的奶单", "我的奶站", "我的消息", "奶站通讯", "账户充值", "设置"),
				texts(main.findViewById(R.id.left_frame)));
		assertFalse(UserInfoPreferences.getInstance().isNeed());
		assertTrue(UserInfoPreferences.getInstance().isAgree());
	}

	/** 同意过协议后, 闪屏直接进主屏, 不再有引导和协议 */
	@Test
	public void laterStartGoesFromTheSplashToTheMainScreen() throws Exception {
		firstStartDone();
		Activity start = launchApp();

		assertTrue(start.findViewById(R.id.start_page).isShown());
		assertFalse(start.findViewById(R.id.milk_viewpager).isShown());
		passTime(2000);
		assertTrue(next() instanceof ContentFragment);
		assertTrue(start.isFinishing());
	}

	@Test
	public void laterStartWithASavedUserLogsInAgain() throws Exception {
		login(MANAGER, "123456");
		String oldToken = UserInfoPreferences.getInstance().getToken();
		firstStartDone();
		launchApp();
		passTime(2000);
		waitForToast("登录成功");

		ContentFragment main = (ContentFragment) next();
		assertEquals("张站长", header(main));
		String token = UserInfoPreferences.getInstance().getToken();
		assertNotEquals(oldToken, token);
		assertSame(server().getStore().userByPhone(MANAGER), server().getStore().userByToken(token));
	}

	/** 密码在别处改了: 自动登录被拒, 到登录页; 那里没有下面的界面, 登录后开主屏 */
	@Test
	public void laterStartWithAChangedPasswordOpensTheLoginScreen() throws Exception {
		login(MANAGER, "123456");
		server().getStore().userByPhone(MANAGER).password = "654321";
		firstStartDone();
		Activity start = launchApp();
		passTime(2000);
		waitForToast("帐号或者密码错误");

		assertTrue(start.isFinishing());
		LoginActivity login = (LoginActivity) next();
		EditText phone = (EditText) login.findViewById(R.id.phone_edt);
		assertEquals(MANAGER, phone.getText().toString());
		((EditText) login.findViewById(R.id.pwd_edt)).setText("654321");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("登录成功");
		assertTrue(login.isFinishing());
		assertEquals("张站长", header(next()));
		assertEquals("654321", UserInfoPreferences.getInstance().getPwd());
	}

	/** 别的失败 (此处连不上后台): 提示登录失败, 清掉保存的用户, 未登录进主屏 */
	@Test
	public void autoLoginFailingOtherwiseLogsOutAndOpensTheMainScreen() throws Exception {
		login(MANAGER, "123456");
		firstStartDone();
		server().stop();
		try {
			launchApp();
			passTime(2000);
			waitForToast("登录失败");
		} finally {
			server().start();
		}

		assertEquals("用户登录", header(next()));
		assertEquals("", UserInfoPreferences.getInstance().getUserInfo().id);
		assertEquals("", UserInfoPreferences.getInstance().getPwd());
	}
}
