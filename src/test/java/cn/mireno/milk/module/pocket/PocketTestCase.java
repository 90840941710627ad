/*
 * Shared base for the pocket tests. main(String) logs in, marks the guide pages as seen, builds
 * the main activity and keeps its controller in main. The other helpers find views inside the
 * content frame and poll with waitUntil until a list backed by a given adapter type has the
 * expected number of rows. They scroll rows into view before reading them and build whatever
 * activity the app asked Robolectric to start. orders() and deliveries() read the stub server's
 * order records, so tests can compare the screen with what the server stored.
 */
package cn.mireno.milk.module.pocket;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.view.ViewPageTopBarView;
import milkserver.OrderActions;

/** 我的奶单的测试: 登录后从主屏 (默认内容即我的奶单) 走起 */
abstract class PocketTestCase extends MilkTestCase {

	/**
	 * Login phone numbers for the tests; main(String) pairs each one with the password 123456.
	 */
	static final String MANAGER = "13800000000", LI = "13800000001";

	/**
	 * Controller from the last main(String) call; it stays null until a test logs in through that
	 * method.
	 */
	protected ActivityController<ContentFragment> main;

	/**
	 * Order module of the stub server; deliveries() counts its records.
	 */
	protected OrderActions orders() {
		return server().module(OrderActions.class);
	}

	/** 登录, 引导图当作已看过, 打开主屏 */
	protected Activity main(String phone) throws Exception {
		login(phone, "123456");
		UserInfoPreferences p = UserInfoPreferences.getInstance();
		// These flags mark the guide pages as already seen, as the method's own comment says, and
		// they are set before the activity is built.
		p.SetIndexOne(true);
		p.SetIndexThree(true);
		p.SetIndexFive(true);
		p.SetIndexSix(true);
		// setup() takes the activity through create, start and resume, so its views exist once
		// this returns.
		main = Robolectric.buildActivity(ContentFragment.class).setup();
		return main.get();
	}

	/** 我的奶单里的控件 (侧边菜单里有同名 id) */
	protected static View view(Activity a, int id) {
		// Searching inside content_frame first stops a side-menu view with the same id from being
		// returned instead.
		return a.findViewById(R.id.content_frame).findViewById(id);
	}

	/** 三个页签: 用户订单, 今日奶单, 历史奶单 */
	protected static ViewPageTopBarView tabs(Activity a) {
		return (ViewPageTopBarView) view(a, R.id.pagertitle_bar);
	}

	/** 等到某个 adapter 的列表有 rows 行 */
	protected static ListView list(final Activity a, final Class<? extends Adapter> type, final int rows) throws Exception {
		// One-element array so the anonymous Callable can hand the found list back to the caller.
		final ListView[] found = new ListView[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The decor view is searched again on every poll, so a list attached or swapped
				// after the first poll is still found.
				found[0] = find(a.getWindow().getDecorView(), type);
				// Both conditions must hold: for example, if rows is 3 and the found list has 2
				// rows, polling goes on.
				return found[0] != null && found[0].getAdapter().getCount() == rows;
			}
		});
		return found[0];
	}

	/**
	 * Depth-first search that tests a view before its children and returns the first ListView
	 * whose adapter is an instance of type, or null if none matches.
	 */
	private static ListView find(View v, Class<? extends Adapter> type) {
		if (v instanceof ListView && type.isInstance(((ListView) v).getAdapter())) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((ViewGroup) v).getChildAt(i), type);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** 列表的第 position 行 (先滚到它) */
	protected static View row(ListView list, int position) {
		// setSelection scrolls the row into view, and idling the main looper lets layout run so
		// the child view exists.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// A ListView's children hold only the visible rows, so the index is offset: position 12
		// with first visible position 10 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** 等到第 position 行显示 text */
	protected static View rowShowing(final ListView list, final int position, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The count is checked first so row() is never asked for a position the adapter
				// does not have.
				return position < list.getCount() && texts(row(list, position)).contains(text);
			}
		});
		return row(list, position);
	}

	/** 最近的对话框里的控件 */
	protected static View dialog(int id) {
		// Only the most recently shown dialog is searched; earlier dialogs are ignored.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** 应用刚启动的界面 */
	protected static <T extends Activity> T started(Activity from, Class<T> type) {
		// The activity is built from the intent the app actually sent, so any extras it carries
		// reach the new screen.
		return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
	}

	/**
	 * Takes the next recorded activity start and returns its intent only if it targets type.
	 */
	protected static Intent startedIntent(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity consumes the start it returns; the failure message names both the
		// wanted class and what was started, or null if nothing was.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type + " but " + intent);
		}
		return intent;
	}

	/** date 那天 (worker 为 null 时全站) 的送奶次数 */
	protected int deliveries(String date, String worker) {
		// Counts delivery records whose date string matches exactly; a null worker counts every
		// worker, otherwise only records for that worker are counted.
		int n = 0;
		for (OrderActions.Delivery d : orders().deliveries) {
			if (d.date.equals(date) && (worker == null || worker.equals(d.worker))) {
				n++;
			}
		}
		return n;
	}
}
