package cn.mireno.milk.module.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ContactBean;
import cn.mireno.milk.module.contact.provider.ContactDaAdapter;
import cn.mireno.milk.module.contact.provider.EmployDbAdapter;
import cn.mireno.milk.module.contact.ui.AddContactActivity;
import cn.mireno.milk.module.contact.ui.AddResultActivity;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.module.user.ui.UserInfoActivity;
import milkserver.Store;

/** 奶站通讯 (C1-C8): 登录后从主界面左侧菜单进入, 对桩后台 staffAction!* */
public class ContactFragmentTest extends MilkTestCase {

	private ContentFragment main;
	private View screen;
	private ListView list;

	/** 登录, 建起主界面, 点左侧菜单「奶站通讯」, 等员工列表 (3001) 回来 */
	private void open(String phone, final int rows) throws Exception {
		login(phone, "123456");
		UserInfoPreferences.getInstance().SetIndexOne(true);
		UserInfoPreferences.getInstance().SetIndexFour(true);
		main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		passTime(100);
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.elv_menu);
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ContactFragment f = (ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
				list = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
		screen = list.getRootView();
		passTime(100);
	}

	/** 列表第 i 行 (已排好版) */
	private View row(int i) {
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private List<String> names() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.user_name)).getText().toString());
		}
		return out;
	}

	private static TextView dialogText() {
		return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
	}

	private static void clickDialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void staffListPutsTheMasterFirstThenSortsByPinyin() throws Exception {
		server().getStore().addUser("7", "陈奶工", "13800000007", "123456", "1");
		open("13800000001", 4);

		assertEquals("[张站长, 陈奶工, 李奶工, 王奶工]", names().toString());
		assertEquals("站长", ((TextView) row(0).findViewById(R.id.catalog)).getText());
		assertEquals("C", ((TextView) row(1).findViewById(R.id.catalog)).getText());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sidrbar).getVisibility());
		assertEquals(4, ContactDaAdapter.getInstance(main).queryContactList().size());
	}
}
