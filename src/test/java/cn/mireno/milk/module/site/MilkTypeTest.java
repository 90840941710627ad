/*
 * Tests the milk variety screens opened from the station page: the list, the add form, the detail
 * and edit form, and the package editor. Helpers open the list and long-press a row to choose a
 * menu entry by its text. They also read a row's texts straight from the adapter and poll until
 * the list has a given number of rows. Each test works the UI, then checks the toasts and the stub
 * server's product records with their pictures and setmeal packages. Logged in as 13800000000 the
 * user can change varieties, while 13800000001 sees the same screens read-only.
 */
package cn.mireno.milk.module.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.site.ui.MilkAddActivity;
import cn.mireno.milk.module.site.ui.MilkDetailActivity;
import cn.mireno.milk.module.site.ui.MilkPlanActivity;
import cn.mireno.milk.module.site.ui.MilkTypeActivity;
import milkserver.StationActions;

/** 牛奶品种 (4002-4006, 4008, 4009): 列表、引导、长按删除、新增、查看编辑 */
public class MilkTypeTest extends SiteTestCase {

	@Test
	public void listShowsTheVarietiesAfterTheFirstUseGuide() throws Exception {
		MilkTypeActivity list = openVarieties("13800000000");

		// The first visit shows a guide dialog; tapping its image closes it and stores the second
		// guide flag.
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		guide.findViewById(R.id.index_img).performClick();
		assertFalse(guide.isShowing());
		assertTrue(UserInfoPreferences.getInstance().isIndexTwo());
		// Each row's texts are name, price and packages; the first variety's package line joins
		// two packages.
		assertEquals(Arrays.asList("鲜牛奶", "￥3.5", "月卡:订30瓶送2瓶 季卡:订90瓶送10瓶"), row(list, 0));
		assertEquals(Arrays.asList("原味酸奶", "￥4.0", "周卡:订7瓶送0瓶"), row(list, 1));

		// Opening the list a second time must not show a dialog that holds the guide image.
		main.findViewById(R.id.milktype_lay).performClick();
		build(MilkTypeActivity.class);
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.index_img));
	}

	@Test
	public void longPressDeletesOneVarietyThenAll() throws Exception {
		MilkTypeActivity list = openVarieties("13800000000");

		// Deleting one variety removes it on the server; the list and the station page's picture
		// row each shrink to one.
		longPress(list, 0, "删除该牛奶品种");
		waitForToast("删除成功");
		assertEquals(1, station().products.size());
		assertEquals("原味酸奶", station().products.get(0).name);
		// The list and the station page refresh separately, so each one is polled.
		waitForRows(list, 1);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((LinearLayout) main.findViewById(R.id.line_img)).getChildCount() == 1;
			}
		});

		// Toasts are cleared so waitForToast cannot match the first deletion's toast.
		ShadowToast.reset();
		longPress(list, 0, "删除所有牛奶品种");
		waitForToast("删除成功");
		assertTrue(station().products.isEmpty());
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// With no varieties left, the list's empty view becomes visible.
				return list.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void managerAddsAVarietyWithPhotosAndPackages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MilkTypeActivity list = openVarieties("13800000000");
		list.findViewById(R.id.RRelate).performClick();
		MilkAddActivity add = build(MilkAddActivity.class);

		// Submitting the empty form stops at the name check first.
		add.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入牛奶品种名称", ShadowToast.getTextOfLatestToast());
		View pick = add.findViewById(R.id.pro_add);
		pickImage(add, pick, "a.jpg");
		// Picking the same file a second time is refused with a toast, and the picture is not
		// added.
		pickImage(add, pick, "a.jpg");
		assertEquals("图片已存在，请重新选择", ShadowToast.getTextOfLatestToast());
		pickImage(add, pick, "b.jpg");
		pickImage(add, pick, "c.jpg");
		// After three distinct pictures the pick button is hidden.
		assertEquals(3, ((LinearLayout) add.findViewById(R.id.add_pic_list_layout)).getChildCount());
		assertEquals(View.GONE, pick.getVisibility());

		add.findViewById(R.id.add_lay).performClick();
		MilkPlanActivity plan = plan(add, "月卡", "30", "2");
		// The total is bought plus free: 30 + 2 = 32.
		assertEquals("32", text(plan, R.id.milk_sum));
		add.findViewById(R.id.add_lay).performClick();
		plan(add, "周卡", "7", "1");
		ListView packs = (ListView) add.findViewById(R.id.delete_list);
		assertEquals(2, packs.getAdapter().getCount());
		// Tapping item_right on row 1 removes the second package from the form, leaving only the
		// 月卡 package.
		packs.getAdapter().getView(1, null, packs).findViewById(R.id.item_right).performClick();
		assertEquals(1, ((ListView) add.findViewById(R.id.delete_list)).getAdapter().getCount());

		setText(add, R.id.type_edt, "高钙奶");
		setText(add, R.id.price_edt, "5.5");
		setText(add, R.id.brief_edt, "加钙配方");
		add.findViewById(R.id.submit_btn).performClick();
		waitForToast("新增品种成功");
		assertTrue(add.isFinishing());

		// The new product comes third, after the two seeded varieties.
		StationActions.Product p = station().products.get(2);
		assertEquals("高钙奶 5.5 加钙配方 1", p.name + " " + p.price + " " + p.remarks + " " + p.milkstation);
		assertEquals(3, p.picture.size());
		// The pictures were uploaded, so their URLs sit under the stub server's upload path.
		assertTrue(p.picture.get(0).url.startsWith(server().getStore().getBaseUrl() + "upload/"));
		assertEquals(1, p.setmeal.size());
		assertEquals("月卡 30 2", p.setmeal.get(0).content + " " + p.setmeal.get(0).num + " " + p.setmeal.get(0).preferential);
	}

	@Test
	public void packageEditorSumsAndChecksItsFields() throws Exception {
		openVarieties("13800000000").findViewById(R.id.RRelate).performClick();
		MilkAddActivity add = build(MilkAddActivity.class);
		add.findViewById(R.id.add_lay).performClick();

		MilkPlanActivity plan = build(MilkPlanActivity.class);
		// Package fields are checked in this order: name, bottle count, free bottles; the editor
		// stays open while any check fails.
		plan.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入套餐名称", ShadowToast.getTextOfLatestToast());
		setText(plan, R.id.paln_name_edt, "月卡");
		plan.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入订奶数量", ShadowToast.getTextOfLatestToast());
		setText(plan, R.id.book_sum_edt, "030");
		// A leading zero is dropped: 030 is shown as 30.
		assertEquals("30", text(plan, R.id.book_sum_edt));
		plan.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入优惠瓶数", ShadowToast.getTextOfLatestToast());
		assertFalse(plan.isFinishing());
		setText(plan, R.id.favorable_edt, "5");
		// The total updates as the fields change: 30 + 5 = 35.
		assertEquals("35", text(plan, R.id.milk_sum));
	}

	@Test
	public void managerEditsAVarietyItsPhotosAndPackages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// p is the stub's own record object, so the later assertions see server-side changes
		// without reloading it.
		StationActions.Product p = station().products.get(0);
		String firstUrl = p.picture.get(0).url;
		MilkDetailActivity detail = openDetail("13800000000");
		LinearLayout pics = (LinearLayout) detail.findViewById(R.id.add_pic_list_layout);
		ListView packs = (ListView) detail.findViewById(R.id.delete_list);

		// Deleting the second picture in the detail screen is sent to the server at once, leaving
		// one picture.
		pics.getChildAt(1).findViewById(R.id.delete_img).performClick();
		waitForToast("删除成功");
		assertEquals(1, p.picture.size());
		// Tapping an existing picture replaces it and pro_add appends one, so the screen shows
		// two.
		pickImage(detail, pics.getChildAt(0).findViewById(R.id.img_pro), "new1.jpg");
		pickImage(detail, detail.findViewById(R.id.pro_add), "new2.jpg");
		assertEquals(2, pics.getChildCount());

		ShadowToast.reset();
		// Deleting a package here is also sent at once, leaving one package on the server.
		packs.getAdapter().getView(1, null, packs).findViewById(R.id.item_right).performClick();
		waitForToast("删除成功");
		assertEquals(1, p.setmeal.size());
		packs = (ListView) detail.findViewById(R.id.delete_list);
		// Row 0 opens the remaining package for editing, and plan() fills in and submits the new
		// values.
		packs.performItemClick(null, 0, 0);
		MilkPlanActivity edit = plan(detail, "月卡", "30", "3");
		assertEquals("编辑套餐", text(edit, R.id.title));
		detail.findViewById(R.id.add_lay).performClick();
		plan(detail, "年卡", "365", "30");

		setText(detail, R.id.type_edt, "鲜牛奶(新)");
		// The first picture view is kept so the test can tell when the picture row is rebuilt
		// after saving.
		final View before = pics.getChildAt(0);
		ShadowToast.reset();
		detail.findViewById(R.id.RRelate).performClick();
		waitForToast("更新成功");

		assertEquals("鲜牛奶(新)", p.name);
		assertEquals(2, p.picture.size());
		assertNotEquals(firstUrl, p.picture.get(0).url);
		assertEquals(2, p.setmeal.size());
		assertEquals("月卡 30 3", p.setmeal.get(0).content + " " + p.setmeal.get(0).num + " " + p.setmeal.get(0).preferential);
		assertEquals("年卡 365 30", p.setmeal.get(1).content + " " + p.setmeal.get(1).num + " " + p.setmeal.get(1).preferential);
		// After saving the screen reloads: the first picture view is a new object, and both lists
		// show two entries.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				LinearLayout pics = (LinearLayout) detail.findViewById(R.id.add_pic_list_layout);
				return pics.getChildAt(0) != before && pics.getChildCount() == 2
						&& ((ListView) detail.findViewById(R.id.delete_list)).getAdapter().getCount() == 2;
			}
		});

		ShadowToast.reset();
		// Saving again with no changes still leaves two pictures and two packages, so nothing is
		// duplicated.
		detail.findViewById(R.id.RRelate).performClick();
		waitForToast("更新成功");
		assertEquals(2, p.picture.size());
		assertEquals(2, p.setmeal.size());
	}

	@Test
	public void milkmanSeesTheVarietiesReadOnly() throws Exception {
		MilkTypeActivity list = openVarieties("13800000001");
		list.findViewById(R.id.RRelate).performClick();
		assertEquals("您没有权限操作", ShadowToast.getTextOfLatestToast());
		ListView lv = (ListView) list.findViewById(R.id.list);
		// For this user a long press opens no menu list.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.menu_dialog_list));

		lv.performItemClick(null, 0, 0);
		MilkDetailActivity detail = build(MilkDetailActivity.class);
		waitForText(detail, R.id.type_edt, "鲜牛奶");
		assertFalse(detail.findViewById(R.id.type_edt).isEnabled());
		View pic = ((LinearLayout) detail.findViewById(R.id.add_pic_list_layout)).getChildAt(0);
		// Picture delete buttons are hidden for this user.
		assertEquals(View.GONE, pic.findViewById(R.id.delete_img).getVisibility());
		detail.findViewById(R.id.add_lay).performClick();
		assertEquals("您没有权限操作", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		detail.findViewById(R.id.RRelate).performClick();
		assertEquals("您没有权限操作", ShadowToast.getTextOfLatestToast());

		((ListView) detail.findViewById(R.id.delete_list)).performItemClick(null, 0, 0);
		// Opening a package as this user shows the read-only title, the total 32 and no submit
		// button.
		MilkPlanActivity plan = build(MilkPlanActivity.class);
		assertEquals("套餐详情", text(plan, R.id.title));
		assertEquals("32", text(plan, R.id.milk_sum));
		assertEquals(View.GONE, plan.findViewById(R.id.submit_btn).getVisibility());
	}

	@Test
	public void expiredTokenAsksToLogInAgain() throws Exception {
		MilkTypeActivity list = openVarieties("13800000000");
		// Both the delete and the later save meet the expired token and prompt a relogin; the
		// server still holds both varieties unchanged.
		expire("13800000000");
		longPress(list, 0, "删除该牛奶品种");
		reloginOnExpiry();

		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		MilkDetailActivity detail = build(MilkDetailActivity.class);
		waitForText(detail, R.id.type_edt, "鲜牛奶");
		detail.findViewById(R.id.RRelate).performClick();
		reloginOnExpiry();
		assertEquals(2, station().products.size());
		assertEquals("鲜牛奶", station().products.get(0).name);
	}

	/** 从品种列表点第一行, 等到详情显示 */
	private MilkDetailActivity openDetail(String phone) throws Exception {
		MilkTypeActivity list = openVarieties(phone);
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		MilkDetailActivity detail = build(MilkDetailActivity.class);
		waitForText(detail, R.id.type_edt, station().products.get(0).name);
		return detail;
	}

	/** 长按一行, 在弹出的菜单里点 item */
	private void longPress(Activity list, int position, String item) {
		ListView lv = (ListView) list.findViewById(R.id.list);
		// Calls the long-click listener directly, with a null view and the position used as the
		// id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		ListView menu = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.menu_dialog_list);
		// Renders each menu entry from its adapter and clicks the first whose texts contain item;
		// if none match, it fails with the item text.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (texts(menu.getAdapter().getView(i, null, menu)).contains(item)) {
				menu.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(item);
	}

	/**
	 * Builds the row's view fresh from the adapter, so rows that are not laid out on screen can be
	 * read too.
	 */
	private static List<String> row(Activity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.list);
		return texts(lv.getAdapter().getView(position, null, lv));
	}

	/**
	 * Polls until the variety list's adapter reports exactly count rows.
	 */
	private static void waitForRows(final Activity list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) list.findViewById(R.id.list)).getAdapter().getCount() == count;
			}
		});
	}
}
