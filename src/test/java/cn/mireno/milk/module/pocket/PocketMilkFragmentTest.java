/*
 * Tests the three tabs of the "my milk orders" screen and the actions on them, for the station
 * manager (MANAGER) and worker LI. Results are checked both on screen and in the stub OrderActions
 * orders and deliveries. tabs(a).tv_name1, tv_name2 and tv_name3 switch to orders
 * (ReceiveAdapter), today's deliveries (TodayOrderAdapter) and history (HistoryAdapter). Order
 * state is asserted as numbers, with these values: 1 after assigning, 2 accepted, 5 after an
 * assignment is cancelled, 6 stopped, and 7 after a worker rejects.
 */
package cn.mireno.milk.module.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.mireno.milk.R;
import cn.mireno.milk.module.contact.adapter.SelectContactAdapter;
import cn.mireno.milk.module.contact.ui.SelectContactActivity;
import cn.mireno.milk.module.pocket.adapter.HistoryAdapter;
import cn.mireno.milk.module.pocket.adapter.ReceiveAdapter;
import cn.mireno.milk.module.pocket.adapter.TodayOrderAdapter;
import cn.mireno.milk.module.user.ui.LoginActivity;
import milkserver.OrderActions;
import milkserver.OrderActions.Delivery;
import milkserver.OrderActions.Order;

/** 我的奶单的三个页签与订单上的操作, 站长与奶工 */
public class PocketMilkFragmentTest extends PocketTestCase {

	@Test
	public void managerSeesEveryOrderOfTheStationAndTheStatementButton() throws Exception {
		Activity a = main(MANAGER);
		ListView l = list(a, ReceiveAdapter.class, orders().orders.size());

		// Row 0 is unassigned with an assign button, row 7 is being assigned with a cancel button,
		// and row 6 was rejected and can be assigned again.
		assertEquals(Arrays.asList("未指派", "指派", "鲜牛奶", "月卡30天 每天1瓶", "朝阳区建国路10号"), texts(row(l, 0)));
		assertEquals(Arrays.asList("指派中", "取消"), texts(row(l, 7)).subList(0, 2));
		assertEquals(Arrays.asList("已拒接", "指派"), texts(row(l, 6)).subList(0, 2));
		assertEquals("我的奶单", ((TextView) view(a, R.id.title)).getText().toString());
		assertTrue(view(a, R.id.RRelate).isShown());
	}

	@Test
	public void workerSeesOnlyTheOrdersAssignedToHimAndNoStatementButton() throws Exception {
		Activity a = main(LI);
		// The worker's list holds only his four orders.
		ListView l = list(a, ReceiveAdapter.class, 4);

		assertEquals(Arrays.asList("未接受", "接受", "拒绝", "酸牛奶"), texts(row(l, 0)).subList(0, 4));
		assertEquals(Arrays.asList("已接受", "中止", "鲜牛奶"), texts(row(l, 1)).subList(0, 3));
		assertEquals("已完成", texts(row(l, 2)).get(0));
		assertEquals(View.GONE, view(a, R.id.RRelate).getVisibility());
	}

	@Test
	public void todayTabShowsUnsentThenSentDeliveries() throws Exception {
		Activity a = main(MANAGER);
		list(a, ReceiveAdapter.class, orders().orders.size());
		tabs(a).tv_name2.performClick();
		// A null worker counts today's deliveries of every worker; unsent rows come first and sent
		// ones last.
		ListView l = list(a, TodayOrderAdapter.class, deliveries(OrderActions.day(0), null));

		assertTrue(texts(row(l, 0)).contains("未完成"));
		assertTrue(texts(row(l, 0)).contains("孙女士"));
		assertTrue(texts(row(l, l.getCount() - 1)).contains("已完成"));
	}

	@Test
	public void historyTabShowsYesterdayAndItsMenuPicksAnotherDay() throws Exception {
		Activity a = main(MANAGER);
		list(a, ReceiveAdapter.class, orders().orders.size());
		tabs(a).tv_name3.performClick();
		// The history tab opens on day(1).
		ListView l = list(a, HistoryAdapter.class, deliveries(OrderActions.day(1), null));

		view(a, R.id.arrow).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView dates = (ListView) menu.getContentView();
		// The date menu has seven days, and item 2 is day(3); rowShowing waits until row 0
		// reflects the new date.
		assertEquals(7, dates.getCount());
		assertEquals(OrderActions.day(3), dates.getAdapter().getItem(2));
		dates.performItemClick(null, 2, 2);
		assertTrue(texts(rowShowing(l, 0, OrderActions.day(3))).contains("已完成"));
		assertEquals(deliveries(OrderActions.day(3), null), l.getCount());
	}

	@Test
	public void managerAssignsAnOrderToAWorkerFoundBySearch() throws Exception {
		Activity a = main(MANAGER);
		ListView l = list(a, ReceiveAdapter.class, orders().orders.size());
		row(l, 0).findViewById(R.id.deal_status).performClick();

		Activity select = started(a, SelectContactActivity.class);
		// The picker lists two staff; typing "wang" leaves one of them.
		final ListView staff = list(select, SelectContactAdapter.class, 2);
		((EditText) select.findViewById(R.id.choose_contact_search_content_txt)).setText("wang");
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return staff.getAdapter().getCount() == 1;
			}
		});
		staff.performItemClick(null, 0, 0);
		assertTrue(texts(dialog(R.id.dialog_message).getRootView()).contains("是否指派给王奶工?"));
		dialog(R.id.dialog_ok_btn).performClick();
		waitForToast("指派成功");

		Order o = orders().orders.get(0);
		assertEquals(1, o.state);
		// The stub records the assignment as state 1 for worker "3", and a reload shows it as
		// being assigned.
		assertEquals("3", o.worker);
		main.pause().resume();
		rowShowing(l, 0, "指派中");
	}

	@Test
	public void managerCancelsAnAssignmentAndStopsAnAcceptedOrder() throws Exception {
		Activity a = main(MANAGER);
		ListView l = list(a, ReceiveAdapter.class, orders().orders.size());
		row(l, 1).findViewById(R.id.deal_status).performClick();
		waitForToast("处理成功");
		rowShowing(l, 1, "已取消");
		// The toast is cleared, so the second wait cannot pass on the first "处理成功".
		ShadowToast.reset();
		row(l, 2).findViewById(R.id.deal_status).performClick();
		waitForToast("处理成功");
		rowShowing(l, 2, "已中止");

		assertEquals(5, orders().orders.get(1).state);
		assertEquals(6, orders().orders.get(2).state);
		// Every delivery of the stopped order must be in state 1.
		for (Delivery d : orders().deliveries) {
			assertTrue(d.order != orders().orders.get(2) || d.state == 1);
		}
	}

	@Test
	public void workerStopsRejectsAndAccepts() throws Exception {
		Activity a = main(LI);
		ListView l = list(a, ReceiveAdapter.class, 4);
		row(l, 1).findViewById(R.id.deal_status).performClick();
		// Stopping row 1 and rejecting row 0 each remove a row, 4 → 3 → 2.
		list(a, ReceiveAdapter.class, 3);
		row(l, 0).findViewById(R.id.cancel_status).performClick();
		list(a, ReceiveAdapter.class, 2);
		assertEquals(Arrays.asList("已完成", "高钙奶"), texts(row(l, 0)).subList(0, 2));
		row(l, 1).findViewById(R.id.deal_status).performClick();
		waitForToast("处理成功");
		rowShowing(l, 1, "已接受");

		assertEquals(6, orders().orders.get(2).state);
		assertEquals(7, orders().orders.get(1).state);
		Order accepted = orders().orders.get(7);
		assertEquals(2, accepted.state);
		assertEquals("李奶工", accepted.accept);
		boolean scheduled = false;
		for (Delivery d : orders().deliveries) {
			// Accepting must schedule a state-0 delivery for today on the accepted order.
			scheduled |= d.order == accepted && d.date.equals(OrderActions.day(0)) && d.state == 0;
		}
		assertTrue(scheduled);
	}

	@Test
	public void workerMarksTodaysDeliveryDone() throws Exception {
		Activity a = main(LI);
		list(a, ReceiveAdapter.class, 4);
		tabs(a).tv_name2.performClick();
		int n = deliveries(OrderActions.day(0), "2");
		ListView l = list(a, TodayOrderAdapter.class, n);
		assertEquals("完成", ((TextView) row(l, 0).findViewById(R.id.status)).getText().toString());
		row(l, 0).findViewById(R.id.status).performClick();
		waitForToast("处理成功");
		// The done delivery moves to the last row, n - 1.
		rowShowing(l, n - 1, "已完成");

		Delivery done = null;
		for (Delivery d : orders().deliveries) {
			// The loop keeps the last match, which must be the delivery marked just now.
			if (d.date.equals(OrderActions.day(0)) && d.state == 1 && "2".equals(d.worker)) {
				done = d;
			}
		}
		assertEquals("07:00", done.time);
		assertTrue(done.endtime.startsWith(OrderActions.day(0)));
	}

	@Test
	public void deleteOneHistoryOrderThenAllOfTheDay() throws Exception {
		Activity a = main(MANAGER);
		list(a, ReceiveAdapter.class, orders().orders.size());
		tabs(a).tv_name3.performClick();
		int n = deliveries(OrderActions.day(1), null);
		ListView l = list(a, HistoryAdapter.class, n);
		row(l, 0).performLongClick();
		((ListView) dialog(R.id.menu_dialog_list)).performItemClick(null, 0, 0);
		waitForToast("删除成功");
		list(a, HistoryAdapter.class, n - 1);
		row(l, 0).performLongClick();
		((ListView) dialog(R.id.menu_dialog_list)).performItemClick(null, 1, 1);
		list(a, HistoryAdapter.class, 0);

		// Deleting hides deliveries rather than removing them. The count stays n, and each day(1)
		// delivery is hidden for user "1" only, while no other delivery is hidden.
		assertEquals(n, deliveries(OrderActions.day(1), null));
		for (Delivery d : orders().deliveries) {
			assertEquals(d.date.equals(OrderActions.day(1)), d.hiddenFor.contains("1"));
			assertTrue(d.hiddenFor.size() <= 1);
		}
	}

	@Test
	public void deliveryChangedMeanwhileAnswers301AndTheNextActionReloadsItsOwnTab() throws Exception {
		Activity a = main(LI);
		ListView orderList = list(a, ReceiveAdapter.class, 4);
		tabs(a).tv_name2.performClick();
		ListView l = list(a, TodayOrderAdapter.class, deliveries(OrderActions.day(0), "2"));
		Delivery first = null;
		for (Delivery d : orders().deliveries) {
			if (first == null && d.date.equals(OrderActions.day(0)) && "2".equals(d.worker)) {
				first = d;
			}
		}
		// Changing the first of today's deliveries for worker "2" outside the app makes the stub
		// report the state as changed when the row is tapped.
		first.state = 1;
		row(l, 0).findViewById(R.id.status).performClick();
		waitForToast("该订单状态已改变，刷新后重试！");

		// The next action is taken on the orders tab, and it must succeed and refresh that tab.
		tabs(a).tv_name1.performClick();
		row(orderList, 0).findViewById(R.id.deal_status).performClick();
		waitForToast("处理成功");
		rowShowing(orderList, 0, "已接受");
	}

	@Test
	public void expiredTokenAsksToLogInAgain() throws Exception {
		Activity a = main(MANAGER);
		ListView l = list(a, ReceiveAdapter.class, orders().orders.size());
		// With user 1's token cleared, the cancel is rejected, and the order stays at state 1.
		server().getStore().userById("1").token = null;
		row(l, 1).findViewById(R.id.deal_status).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View m = dialog(R.id.dialog_message);
				return m != null && "您的身份已过期，请重新登录！".equals(((TextView) m).getText().toString());
			}
		});
		dialog(R.id.dialog_ok_btn).performClick();
		startedIntent(a, LoginActivity.class);
		assertEquals(1, orders().orders.get(1).state);
	}
}
