/*
 * Helpers for the station tests: each logs in, builds the main screen, clicks the second menu
 * entry to reach the station page, then drives the child screens it opens. started() drains
 * Robolectric's queue of started activities and keeps the last intent in a field, which build,
 * reply, pickImage and reloginOnExpiry all read. So each call consumes every pending start, and a
 * screen must be opened before the helper that inspects it. reply hands a result back to the host
 * and idles the main looper, so the host's follow-up work has run before the test continues.
 */
package cn.mireno.milk.module.site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.site.ui.MilkPlanActivity;
import cn.mireno.milk.module.site.ui.MilkTypeActivity;
import cn.mireno.milk.module.user.provider.ProvinceDbAdapter;
import milkserver.StationActions;

/** 我的奶站的测试: 从主界面左侧菜单进入, 选图、选套餐的答复 */
abstract class SiteTestCase extends MilkTestCase {

	/**
	 * Set by openSite, so openVarieties and any test that clicks station views on the main screen
	 * need openSite to have run first.
	 */
	protected ContentFragment main;

	/**
	 * Expected values such as the station name and product count are read from this module of the
	 * test server.
	 */
	protected StationActions station() {
		return server().module(StationActions.class);
	}

	/** 登录, 建起主界面, 点左侧菜单 我的奶站, 等到奶站资料显示 */
	protected void openSite(String phone) throws Exception {
		// The password is fixed; the phone number alone chooses which store user logs in.
		login(phone, "123456");
		main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		// The menu is clicked only once the province query returns a list, i.e. after the
		// post-login loading has filled the local database.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ProvinceDbAdapter.getInstance(main).queryProviceList() != null;
			}
		});
		((ExpandableListView) main.findViewById(R.id.elv_menu)).performItemClick(null, 1, 1);
		// The station page counts as shown once its name field holds the server's station name.
		waitForText(main, R.id.site_name_edt, station().station.name);
	}

	/** 奶站界面点 牛奶品种, 建起 MilkTypeActivity, 等到列表 */
	protected MilkTypeActivity openVarieties(String phone) throws Exception {
		openSite(phone);
		main.findViewById(R.id.milktype_lay).performClick();
		// build fails here unless the most recently started screen is MilkTypeActivity.
		final MilkTypeActivity list = build(MilkTypeActivity.class);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView lv = (ListView) list.findViewById(R.id.list);
				// The list is ready only when the adapter count equals the server's product count,
				// so an empty or partly filled list keeps the wait going.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == station().products.size();
			}
		});
		return list;
	}

	/**
	 * Kept because getNextStartedActivity removes what it returns; a later started() call with
	 * nothing new still gives this same intent.
	 */
	private Intent started;

	/** app 最近启动的界面 (之前的记录一并取走) */
	protected Intent started() {
		Intent next;
		// Drains the queue to its end so only the newest start is kept; if nothing was ever
		// started the result is null.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started = next;
		}
		return started;
	}

	/** 建起 app 最近启动的界面 */
	protected <T extends Activity> T build(Class<T> type) {
		Intent intent = started();
		// An implicit intent has no component, so this helper suits only explicit starts.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 以 RESULT_OK 答复 host 最近一次 startActivityForResult */
	protected void reply(Activity host, Intent data) throws Exception {
		// The result is matched to the host's request through the last started intent, so nothing
		// else may be started in between.
		shadowOf(host).receiveResult(started(), Activity.RESULT_OK, data);
		// Runs the main-thread work posted by the host's result handling before control returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 点 trigger 弹出选图窗, 选 从相册选择, 以一张新写的小 JPEG 答复 PickImageActivity */
	protected void pickImage(Activity host, View trigger, String name) throws Exception {
		trigger.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_album).performClick();
		assertEquals("cn.mireno.milk.action.SETTING_IMG", started().getAction());
		// Reads the field directly, relying on the started() call just above having refreshed it.
		assertEquals(1001, started.getIntExtra("cn.mireno.milk.extra.MODE", 0));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// An 8x8 solid blue JPEG written to the cache directory under the caller's name stands in
		// for the picked photo.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		reply(host, new Intent().putExtra("cn.mireno.milk.extra.IMAGE_PATH", file.getPath()));
	}

	/** 在 host 打开的 MilkPlanActivity 里填写套餐并提交, 把结果交回 host */
	protected MilkPlanActivity plan(Activity host, String name, String num, String favour) throws Exception {
		MilkPlanActivity plan = build(MilkPlanActivity.class);
		setText(plan, R.id.paln_name_edt, name);
		setText(plan, R.id.book_sum_edt, num);
		setText(plan, R.id.favorable_edt, favour);
		plan.findViewById(R.id.submit_btn).performClick();
		// Only a finished screen has a result to pass back; if the form was refused, the plan
		// screen stays open and is returned for inspection.
		if (plan.isFinishing()) {
			reply(host, shadowOf(plan).getResultIntent());
		}
		return plan;
	}

	protected static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 等到某个文字框显示 text */
	protected static void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View v = activity.findViewById(id);
				// A view that is not there yet counts as not matching rather than failing.
				return v != null && text.equals(((TextView) v).getText().toString());
			}
		});
	}

	/** 等到 身份已过期 对话框, 点 重新登录, 应打开登录界面 */
	protected void reloginOnExpiry() throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// No dialog, or one already dismissed, means keep waiting.
				if (d == null || !d.isShowing()) {
					return false;
				}
				TextView msg = (TextView) d.findViewById(R.id.dialog_message);
				return msg != null && "您的身份已过期，请重新登录！".equals(msg.getText().toString());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
		assertEquals("cn.mireno.milk.module.user.ui.LoginActivity", started().getComponent().getClassName());
	}

	/** 使登录用户的 token 在后台作废 */
	protected void expire(String phone) {
		// Clearing the token in the server's store makes the app's stored token stale, which
		// reloginOnExpiry then expects to surface as the expiry dialog.
		server().getStore().userByPhone(phone).token = null;
	}
}
