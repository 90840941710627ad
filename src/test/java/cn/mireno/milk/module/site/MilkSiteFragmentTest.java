/*
 * Tests the station page through the SiteTestCase helpers. openSite logs in and shows the page;
 * each test then drives it and compares what is shown or saved with the stub server's station
 * record. Logged in as 13800000000 the user can edit, while 13800000001 can only call the station
 * and open contacts. Pressing RRelate switches the page between viewing and editing, and its label
 * and the enabled fields follow.
 */
package cn.mireno.milk.module.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import cn.mireno.milk.R;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.user.ui.ProvinceActivity;
import milkserver.StationActions;

/** 我的奶站 (4001, 4007): 看奶站、打电话、通讯录、站长编辑保存 */
public class MilkSiteFragmentTest extends SiteTestCase {

	@Test
	public void showsTheStationWithItsPicturesAndServiceArea() throws Exception {
		openSite("13800000000");

		// The member count is taken from the stub store's user list, so the expected text follows
		// the seeded users.
		assertTrue(texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("阳光奶站", "每天一杯鲜牛奶",
				"光明", "北京市朝阳区", "北京市朝阳区建国路1号", "01065001234",
				server().getStore().users.size() + "人", "编辑")));
		// The station's two pictures appear as two children of line_img.
		assertEquals(2, ((LinearLayout) main.findViewById(R.id.line_img)).getChildCount());
		// Fields stay disabled until edit mode is entered.
		assertFalse(main.findViewById(R.id.site_name_edt).isEnabled());
	}

	@Test
	public void milkmanCallsTheStationOpensContactsAndMayNotEdit() throws Exception {
		openSite("13800000001");

		main.findViewById(R.id.tel_lay).performClick();
		// started() here returns the raw intent, so the call action and its tel: URI can be
		// checked without launching anything.
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01065001234", call.getDataString());

		main.findViewById(R.id.RRelate).performClick();
		// For this user the edit button only shows a toast, and the name field stays disabled.
		assertEquals("您没有权限操作", ShadowToast.getTextOfLatestToast());
		assertFalse(main.findViewById(R.id.site_name_edt).isEnabled());

		main.findViewById(R.id.contact_layout).performClick();
		// Contacts open as a fragment in the main content frame, not as a new activity, so the
		// fragment manager is polled.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContactFragment;
			}
		});
	}

	@Test
	public void managerEditsAndSavesTheStationWithPictureAndArea() throws Exception {
		// External storage is reported as mounted for the picture pick below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openSite("13800000000");
		// The old picture is kept to prove that saving replaced it.
		String oldPicture = station().station.picture;

		main.findViewById(R.id.RRelate).performClick();
		assertEquals("您正进入编辑状态", ShadowToast.getTextOfLatestToast());
		assertEquals("保存", text(main, R.id.RButton));
		setText(main, R.id.site_name_edt, "晨光奶站");
		setText(main, R.id.tel_edt, "13912345678");
		setText(main, R.id.address_edt, "深圳市南山区科技园1号");
		pickImage(main, main.findViewById(R.id.pro_icon), "station.jpg");
		main.findViewById(R.id.service_lay).performClick();
		// The service-area row launches ProvinceActivity; reply() feeds back a result with codes
		// and names, and the page joins the three names.
		assertEquals(ProvinceActivity.class.getName(), started().getComponent().getClassName());
		reply(main, new Intent().putExtra("province_code", "440000").putExtra("city_code", "440300")
				.putExtra("area_code", "440305").putExtra("province_name", "广东省")
				.putExtra("city_name", "深圳市").putExtra("area_name", "南山区"));
		assertEquals("广东省深圳市南山区", text(main, R.id.service_txt));

		main.findViewById(R.id.RRelate).performClick();
		waitForToast("更新成功");

		StationActions.Station s = station().station;
		assertEquals("晨光奶站", s.name);
		assertEquals("13912345678", s.phone);
		assertEquals("深圳市南山区科技园1号", s.address);
		// The codes from the reply are stored in the provice, city and area fields.
		assertEquals("440000/440300/440305", s.provice + "/" + s.city + "/" + s.area);
		// The coordinates stored with the save are checked as well.
		assertEquals("39.915/116.404", s.lat + "/" + s.lng);
		assertNotEquals(oldPicture, s.picture);
		// After a successful save the button returns to its edit label and the fields lock again.
		assertEquals("编辑", text(main, R.id.RButton));
		assertFalse(main.findViewById(R.id.site_name_edt).isEnabled());
	}

	@Test
	public void emptyNamePhoneOrAddressIsNotSaved() throws Exception {
		openSite("13800000000");
		View save = main.findViewById(R.id.RRelate);
		save.performClick();

		// Each empty field blocks saving with its own toast; the next field is cleared only after
		// the previous one is refilled, so each check is reached in turn.
		setText(main, R.id.site_name_edt, "");
		save.performClick();
		assertEquals("奶站名称不能为空", ShadowToast.getTextOfLatestToast());
		setText(main, R.id.site_name_edt, "晨光奶站");
		setText(main, R.id.tel_edt, "");
		save.performClick();
		assertEquals("电话号码不能为空", ShadowToast.getTextOfLatestToast());
		setText(main, R.id.tel_edt, "13912345678");
		setText(main, R.id.address_edt, "");
		save.performClick();
		assertEquals("地址不能为空", ShadowToast.getTextOfLatestToast());

		// Nothing reached the server, and the page is still in edit mode.
		assertEquals("阳光奶站", station().station.name);
		assertTrue(main.findViewById(R.id.site_name_edt).isEnabled());
	}

	@Test
	public void expiredTokenOnSaveAsksToLogInAgain() throws Exception {
		openSite("13800000000");
		// The token expires after the page has loaded, so the failure only shows when saving.
		expire("13800000000");

		main.findViewById(R.id.RRelate).performClick();
		setText(main, R.id.site_name_edt, "晨光奶站");
		main.findViewById(R.id.RRelate).performClick();

		reloginOnExpiry();
		// After the relogin prompt the station still has its old name.
		assertEquals("阳光奶站", station().station.name);
	}
}
