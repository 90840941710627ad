/*
 * Tests the account recharge screen against the stub backend's PayActions, for account "1". open
 * logs in the station manager, clicks the fifth side-menu entry and waits for the balance ￥900.
 * Recharge goes from RechargeTypeActivity to RechargeActivity, each built by started from the
 * intent the previous click fired. The payment SDK stubs read the static fields
 * PayActivity.testResult and AliPay.testResultStatus; tests set these to make a payment succeed,
 * and the @After method sets them back to null. Assertions compare the screen with the stub
 * account's balance and entry list.
 */
package cn.mireno.milk.module.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import cn.minovel.lib.view.uploadview.PullToRefreshListView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.pay.ui.PayDepositActivity;
import cn.mireno.milk.module.pay.ui.PaymentDetailActivity;
import cn.mireno.milk.module.pay.ui.PaymentDetailListActivity;
import cn.mireno.milk.module.pay.ui.RechargeActivity;
import cn.mireno.milk.module.pay.ui.RechargeTypeActivity;
import cn.mireno.milk.module.user.ui.LoginActivity;
import milkserver.PayActions;

import com.alipay.android.app.sdk.AliPay;
import com.unionpay.uppay.PayActivity;

/** 账户充值 (P1-P10): 登录后从主屏左侧菜单「账户充值」进入, 对桩后台 payAction!* */
public class PayFragmentTest extends MilkTestCase {

	/**
	 * Set by open; balanceShows reads the fragment in content_frame from this activity.
	 */
	private ActivityController<ContentFragment> main;

	/**
	 * The static payment results outlive a test, so without this reset a success set by one test
	 * would change the first payment of the next. With null, Union Pay answers cancelled and
	 * Alipay answers failed.
	 */
	@After
	public void paymentsAnswerUnpaidAgain() {
		PayActivity.testResult = null;
		AliPay.testResultStatus = null;
	}

	private PayActions.Account account() {
		// Account "1" is the one whose balance the manager's screen shows.
		return server().module(PayActions.class).account("1");
	}

	/** 站长登录, 打开主屏, 点左侧菜单「账户充值」, 等余额 (5001) 显示出来 */
	private View open() throws Exception {
		login("13800000000", "123456");
		UserInfoPreferences.getInstance().SetIndexOne(true);
		main = Robolectric.buildActivity(ContentFragment.class).setup();
		passTime(100);
		ExpandableListView menu = (ExpandableListView) main.get().findViewById(R.id.elv_menu);
		// The fifth side-menu entry; view position and id are both 4.
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		return balanceShows("￥900");
	}

	/** 账户充值界面, 等到余额显示 balance */
	private View balanceShows(final String balance) throws Exception {
		final View[] screen = new View[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fragment is looked up on every poll, because its view is null until it has
				// been created.
				screen[0] = main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
				return screen[0] != null && balance.equals(text(screen[0], R.id.total_money));
			}
		});
		return screen[0];
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Consumes the next started-activity intent, checks that it targets type, and builds and sets
	 * up that activity with the intent. Calls therefore have to follow the order in which
	 * activities were started.
	 */
	private static <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 充值 → 选支付方式 (zhifub_lay 支付宝 / card_lay 银行卡) → 充值金额界面 */
	private RechargeActivity rechargeBy(View screen, int way) {
		screen.findViewById(R.id.recharge_btn).performClick();
		// way is the id of a layout on the type screen: zhifub_lay or card_lay.
		started(RechargeTypeActivity.class).findViewById(way).performClick();
		return started(RechargeActivity.class);
	}

	/** 等银联支付控件 (桩) 被调起, 让它答完, 把结果交回充值界面 */
	private static void unionPayAnswers(RechargeActivity recharge) throws Exception {
		// Waits until RechargeActivity has started an activity for a result, runs the stub
		// PayActivity on that intent, and feeds its result code and data back through
		// receiveResult.
		final ShadowActivity shadow = shadowOf(recharge);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		Intent call = shadow.getNextStartedActivityForResult().intent;
		ShadowActivity uppay = shadowOf(Robolectric.buildActivity(PayActivity.class, call).setup().get());
		shadow.receiveResult(call, uppay.getResultCode(), uppay.getResultIntent());
	}

	private static ListView rows(final PaymentDetailListActivity detail, final int count) throws Exception {
		// Child 1 of the pull-to-refresh view is the inner ListView.
		final ListView list = (ListView) ((PullToRefreshListView) detail.findViewById(R.id.list)).getChildAt(1);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the adapter count and the laid-out child count must match, so getChildAt
				// works for every row afterward.
				return list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count;
			}
		});
		return list;
	}

	/** 等「您的身份已过期，请重新登录！」对话框 */
	private static android.app.Dialog reloginDialog() throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				android.app.Dialog d = ShadowDialog.getLatestDialog();
				TextView message = d == null ? null : (TextView) d.findViewById(R.id.dialog_message);
				// The dialog must be showing and hold this message; a dismissed one does not
				// count.
				return d.isShowing() && message != null && "您的身份已过期，请重新登录！".equals(message.getText().toString());
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void balanceShowsTheAccountAndWithdrawCallsCustomerService() throws Exception {
		View screen = open();
		// The withdrawable amount shows ￥600, while the balance shows ￥900.
		assertEquals("￥600", text(screen, R.id.extract_money));

		screen.findViewById(R.id.extract_btn).performClick();
		// The phone layout on the deposit screen must start ACTION_CALL with the customer-service
		// number.
		started(PayDepositActivity.class).findViewById(R.id.tel_layout).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4001234567", call.getDataString());
	}

	@Test
	public void amountButtonsAndFieldFollowEachOtherAndEmptyIsRefused() throws Exception {
		RechargeActivity recharge = rechargeBy(open(), R.id.card_lay);
		EditText sum = (EditText) recharge.findViewById(R.id.sum_edt);
		RadioButton twoHundred = (RadioButton) recharge.findViewById(R.id.two_hundred_btn);
		RadioButton thousand = (RadioButton) recharge.findViewById(R.id.one_thou_btn);

		// Tapping finish with the amount field empty must refuse with a toast.
		recharge.findViewById(R.id.finish_btn).performClick();
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		twoHundred.performClick();
		assertEquals("200", sum.getText().toString());
		// Typing into the field re-checks the buttons: "1000" checks the thousand button, and "30"
		// matches none, so none stays checked.
		sum.setText("1000");
		assertTrue(thousand.isChecked());
		assertFalse(twoHundred.isChecked());
		sum.setText("30");
		assertFalse(thousand.isChecked());
		// No order reaches the stub while the field is empty or being edited.
		assertTrue(server().module(PayActions.class).orders.isEmpty());
	}

	@Test
	public void unionPayCreditsTheAccountOnlyWhenPaid() throws Exception {
		View screen = open();
		RechargeActivity recharge = rechargeBy(screen, R.id.card_lay);
		((EditText) recharge.findViewById(R.id.sum_edt)).setText("100");

		// testResult is still null, so the stub answers cancelled, and balance and entries stay at
		// 900 and 4.
		recharge.findViewById(R.id.finish_btn).performClick();
		unionPayAnswers(recharge);
		assertEquals("用户取消了支付", ShadowToast.getTextOfLatestToast());
		assertEquals(900, account().balance, 0);
		assertEquals(4, account().entries.size());

		// With "success", the stub credits the account: 900 + 100 = 1000, a fifth entry at index 4
		// appears, and the amount field is cleared.
		PayActivity.testResult = "success";
		recharge.findViewById(R.id.finish_btn).performClick();
		unionPayAnswers(recharge);
		waitForToast("提交成功");
		assertEquals(1000, account().balance, 0);
		PayActions.Entry credited = account().entries.get(4);
		assertEquals("银行卡充值", credited.remarks);
		assertEquals(100, credited.money, 0);
		assertEquals("", ((EditText) recharge.findViewById(R.id.sum_edt)).getText().toString());

		// Pausing and resuming the main screen reloads the balance from the stub.
		main.pause().resume();
		balanceShows("￥1000");
	}

	@Test
	public void alipayCreditsTheAccountOnlyWhenPaid() throws Exception {
		View screen = open();
		RechargeActivity recharge = rechargeBy(screen, R.id.zhifub_lay);
		// The fifty button sets 50 as the amount.
		recharge.findViewById(R.id.fifty_btn).performClick();

		recharge.findViewById(R.id.finish_btn).performClick();
		// A null status makes the Alipay stub fail, so the balance stays 900.
		waitForToast("支付失败");
		assertEquals(900, account().balance, 0);

		// The status "9000" makes it succeed: 900 + 50 = 950, recorded as an Alipay entry.
		AliPay.testResultStatus = "9000";
		recharge.findViewById(R.id.finish_btn).performClick();
		waitForToast("充值成功");
		assertEquals(950, account().balance, 0);
		assertEquals("支付宝充值", account().entries.get(4).remarks);

		main.pause().resume();
		balanceShows("￥950");
	}

	@Test
	public void incomeDetailListsEntriesByPeriodAndOpensOne() throws Exception {
		open().findViewById(R.id.RRelate).performClick();
		PaymentDetailListActivity detail = started(PaymentDetailListActivity.class);
		// The detail list shows four entries, and its header totals all four.
		ListView list = rows(detail, 4);
		assertEquals("-300", text(detail.getWindow().getDecorView(), R.id.expense_txt));
		assertEquals("+1200", text(detail.getWindow().getDecorView(), R.id.income_txt));

		// Row 2 is a goods payment of -300; its detail shows the amount, state, balance after and
		// goods.
		list.performItemClick(list.getChildAt(2), 2, 2);
		List<String> one = texts(started(PaymentDetailActivity.class).getWindow().getDecorView());
		assertTrue(one.toString(), one.containsAll(java.util.Arrays.asList("奶品进货", "-300.0", "付款", "已到帐", "￥700.0", "鲜奶 60 箱")));

		detail.findViewById(R.id.title).performClick();
		// Clicking the title opens a popup of periods; position 2 is three months, which holds two
		// entries totalling +200 income and no expense.
		ListView periods = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		periods.performItemClick(null, 2, 2);
		list = rows(detail, 2);
		assertEquals("三个月收支明细", ((TextView) detail.findViewById(R.id.title)).getText());
		assertEquals("+200", text(detail.getWindow().getDecorView(), R.id.income_txt));
		assertEquals("0", text(detail.getWindow().getDecorView(), R.id.expense_txt));
		assertTrue(texts(list.getChildAt(1)).contains("交易失败"));

		final PullToRefreshListView pull = (PullToRefreshListView) detail.findViewById(R.id.list);
		long t = SystemClock.uptimeMillis();
		// A drag at x=100 from y=10 down to 900 in 50 ms steps, then up, pulls far enough to start
		// a refresh.
		float[] ys = { 10, 400, 900, 900 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
		}
		assertTrue(pull.isRefreshing());
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !pull.isRefreshing();
			}
		});
		// After the refresh ends, the list still has the same two rows.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void expiredTokenAsksToLogInAgainAndCreditsNothing() throws Exception {
		View screen = open();
		RechargeActivity recharge = rechargeBy(screen, R.id.card_lay);
		((EditText) recharge.findViewById(R.id.sum_edt)).setText("100");
		// Clearing user 1's token makes the stub reject the next request after the payment
		// succeeds, so nothing is credited.
		server().getStore().userById("1").token = null;

		PayActivity.testResult = "success";
		recharge.findViewById(R.id.finish_btn).performClick();
		unionPayAnswers(recharge);
		waitForToast("提交失败");
		assertEquals(900, account().balance, 0);

		screen.findViewById(R.id.RRelate).performClick();
		started(PaymentDetailListActivity.class);
		// The detail list also asks for a new login. The dialog is dismissed so that the balance
		// reload on resume has to open it again.
		reloginDialog().dismiss();

		main.pause().resume();
		reloginDialog().findViewById(R.id.dialog_ok_btn).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
