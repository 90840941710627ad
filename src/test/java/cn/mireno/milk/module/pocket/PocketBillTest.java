/*
 * Tests the order detail screen and the monthly statement. The expected values come from the stub
 * OrderActions data through PocketTestCase helpers such as main, list, row, started and orders.
 * Statement figures are worked out from orders().billLines(month, kind), where kind 0 gives the
 * month's new orders and kind 1 its delivered ones. The sum and money helpers below total these,
 * so the assertions follow whatever the stub holds rather than fixed numbers.
 */
package cn.mireno.milk.module.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.pocket.adapter.BillAdapter;
import cn.mireno.milk.module.pocket.adapter.ReceiveAdapter;
import cn.mireno.milk.module.pocket.adapter.TodayOrderAdapter;
import cn.mireno.milk.module.pocket.ui.BillDetailActivity;
import cn.mireno.milk.module.pocket.ui.ReconListDetailActivity;
import cn.mireno.milk.module.pocket.ui.ReconciliationActivity;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.TimeUtil;
import milkserver.OrderActions;
import milkserver.OrderActions.Order;

/** 订单详情 (打电话, 聊天) 与对账单 */
public class PocketBillTest extends PocketTestCase {

	/**
	 * Waits until some text view anywhere in the activity shows exactly text.
	 */
	private static void waitForText(final Activity a, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(a.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/**
	 * Waits until the view with this id shows exactly text, for example a total that only changes
	 * after a reload.
	 */
	private static void waitForText(final Activity a, final int id, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Every line must hold a Number under key; a missing key throws. An empty list gives 0.
	 */
	private static double sum(List<Map<String, Object>> lines, String key) {
		double sum = 0;
		for (Map<String, Object> m : lines) {
			sum += ((Number) m.get(key)).doubleValue();
		}
		return sum;
	}

	private static String money(List<Map<String, Object>> lines) {
		double sum = sum(lines, "total");
		// Formats the sum as the screen shows it: "#.##" drops a trailing .0, so 150.0 gives
		// "￥150" and 12.5 gives "￥12.5".
		return sum == 0 ? "￥0" : "￥" + new DecimalFormat("#.##").format(sum);
	}

	@Test
	public void detailShowsTheOrderAndItsSendTimesAndCallsOrChatsWithTheCustomer() throws Exception {
		Activity a = main(MANAGER);
		ListView l = list(a, ReceiveAdapter.class, orders().orders.size());
		// Row 2 must be the stub's order 2, which is the one checked below.
		l.performItemClick(row(l, 2), 2, 2);
		Activity detail = started(a, BillDetailActivity.class);
		Order o = orders().orders.get(2);
		// The detail loads asynchronously; the customer's name showing means the rest of the
		// fields are filled in.
		waitForText(detail, "孙女士");

		List<String> shown = texts(detail.getWindow().getDecorView());
		// Two send times with their weekdays: every day at 07:00, and Monday, Wednesday and Friday
		// at 17:00.
		for (String s : new String[] { "鲜牛奶", "￥5.0", "季卡90天 每天1瓶", "10瓶", o.phone, o.address, "90", "9折",
				"￥" + o.totalamount, "已接受", "李奶工", "07:00", "周一   周二   周三   周四   周五   周六   周日", "17:00", "周一   周三   周五   " }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		detail.findViewById(R.id.tel_lay).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + o.phone, call.getDataString());
		// The chat button passes the customer's name, and "p" followed by the order's xmppid as
		// targetId.
		detail.findViewById(R.id.RRelate).performClick();
		Intent chat = startedIntent(detail, ConversationActivity.class);
		assertEquals("孙女士", chat.getStringExtra("targetName"));
		assertEquals("p" + o.xmppid, chat.getStringExtra("targetId"));
	}

	@Test
	public void workerOpensTodaysDeliveryWithoutTheChatButton() throws Exception {
		Activity a = main(LI);
		list(a, ReceiveAdapter.class, 4);
		tabs(a).tv_name2.performClick();
		// Worker "2" sees only his own deliveries for today.
		ListView l = list(a, TodayOrderAdapter.class, deliveries(OrderActions.day(0), "2"));
		l.performItemClick(row(l, 0), 0, 0);
		Activity detail = started(a, BillDetailActivity.class);
		waitForText(detail, "孙女士");
		assertEquals("已接受", text(detail, R.id.statue_txt));
		// For a worker, the chat button is GONE.
		assertEquals(View.GONE, detail.findViewById(R.id.RRelate).getVisibility());
	}

	@Test
	public void statementShowsThisMonthAndItsMenuPicksAnother() throws Exception {
		Activity a = main(MANAGER);
		list(a, ReceiveAdapter.class, orders().orders.size());
		view(a, R.id.RRelate).performClick();
		Activity bill = started(a, ReconciliationActivity.class);
		// The statement opens on the current month.
		String month = String.valueOf(TimeUtil.getNowMonth());
		waitForText(bill, "(" + orders().billLines(month, 0).size() + ")");

		assertEquals(month + "月对账单", text(bill, R.id.title));
		assertEquals(money(orders().billLines(month, 0)), text(bill, R.id.new_money_count));
		assertEquals(money(orders().billLines(month, 1)), text(bill, R.id.total_money));
		// The delivered count is the int sum of "real" across kind-1 lines, followed by a slash.
		assertEquals((int) sum(orders().billLines(month, 1), "real") + "/", text(bill, R.id.send_act_count));

		bill.findViewById(R.id.arrow).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView months = (ListView) menu.getContentView();
		// The second month is picked when the menu has more than one, so the figures actually
		// change; otherwise the first is picked.
		int item = months.getCount() > 1 ? 1 : 0;
		String title = (String) months.getAdapter().getItem(item);
		months.performItemClick(null, item, item);
		// The month number is the part of the menu title before '月'; it is fed back into
		// billLines.
		String other = title.substring(0, title.indexOf('月'));
		waitForText(bill, R.id.new_money_count, money(orders().billLines(other, 0)));
		assertEquals(title, text(bill, R.id.title));
		assertEquals("(" + orders().billLines(other, 0).size() + ")", text(bill, R.id.new_count));
	}

	@Test
	public void statementListsTheNewAndTheDeliveredOrdersOfTheMonth() throws Exception {
		Activity a = main(MANAGER);
		list(a, ReceiveAdapter.class, orders().orders.size());
		view(a, R.id.RRelate).performClick();
		Activity bill = started(a, ReconciliationActivity.class);
		String month = String.valueOf(TimeUtil.getNowMonth());

		// The new-orders layout opens the kind-0 list, and the delivered layout opens the kind-1
		// list, each with its own title and total label.
		bill.findViewById(R.id.new_layout).performClick();
		Activity added = started(bill, ReconListDetailActivity.class);
		list(added, BillAdapter.class, orders().billLines(month, 0).size());
		assertEquals(month + "月新增订单", text(added, R.id.title));
		assertEquals("总金额", text(added, R.id.total_money_hint));
		List<String> shown = texts(added.getWindow().getDecorView());
		assertTrue(shown.contains(money(orders().billLines(month, 0))));
		assertTrue(shown.contains("赵女士"));

		bill.findViewById(R.id.send_layout).performClick();
		Activity sent = started(bill, ReconListDetailActivity.class);
		list(sent, BillAdapter.class, orders().billLines(month, 1).size());
		assertEquals(month + "月已送订单", text(sent, R.id.title));
		assertEquals("月结金额", text(sent, R.id.total_money_hint));
		assertTrue(texts(sent.getWindow().getDecorView()).contains(money(orders().billLines(month, 1))));
	}

	@Test
	public void statementAsksToLogInWhenNobodyIs() throws Exception {
		// Nobody logs in here; the statement button must offer login instead.
		UserInfoPreferences.getInstance().SetIndexOne(true);
		Activity a = Robolectric.buildActivity(ContentFragment.class).setup().get();
		view(a, R.id.RRelate).performClick();
		assertEquals("您还未登录,是否去登录？", ((TextView) dialog(R.id.dialog_message)).getText().toString());
		dialog(R.id.dialog_ok_btn).performClick();
		startedIntent(a, LoginActivity.class);
	}
}
