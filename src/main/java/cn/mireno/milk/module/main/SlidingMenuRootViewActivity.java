/*
 * Hosts a SlidingMenu whose left pane holds a LeftFragment and whose center pane shows one of six
 * content fragments, all created once in init and kept in fields. onCreate sets the layout,
 * registers the activity with the application, then builds the panes. SetCurrentShowFragment swaps
 * the center fragment by tag, and the tag strings given to replace are what its check compares
 * against. A missing user id also raises a login prompt.
 */
package cn.mireno.milk.module.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.commom.ui.BaseFragmentActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.message.ui.MessageFragment;
import cn.mireno.milk.module.pay.ui.PayFragment;
import cn.mireno.milk.module.pocket.ui.PocketMilkFragment;
import cn.mireno.milk.module.setting.ui.SettingFragment;
import cn.mireno.milk.module.site.ui.MilkSiteFragment;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;

/****************************************************************************
 *                                                                          *
 * 主页:承载滑动菜单(SlidingMenu)及各内容Fragment的Activity                        *
 *                                                                          *
 ****************************************************************************/
public class SlidingMenuRootViewActivity extends BaseFragmentActivity implements
		BaseFragment.FragmentMessageListener {
	// 内容区域是由java动态添加view
	private SlidingMenu mSlidingMenu;
	/**
	 * Each fragment is built once in init and held here, so every switch re-shows the same
	 * instance instead of a new one.
	 */
	private LeftFragment leftFragment;
	private PocketMilkFragment pocketMilkFragment;
	private MilkSiteFragment milkSiteFragment;
	private ContactFragment contactFragment;
	private MessageFragment messageFragment;
	private PayFragment payFragment;
	private SettingFragment settingFragment;
	private boolean isShowLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MilkAssistantApp.getInstance().addActivity(this);
		init();
	}

	private void init() {
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		// Both frames must be on the menu before the transaction below runs, since it fills the
		// R.id.left_frame and R.id.center_frame containers inside them.
		mSlidingMenu.setLeftView(getLayoutInflater().inflate(
				R.layout.left_frame, null));
		mSlidingMenu.setCenterView(getLayoutInflater().inflate(
				R.layout.center_frame, null));

		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		leftFragment = new LeftFragment();
		t.replace(R.id.left_frame, leftFragment);

		pocketMilkFragment = new PocketMilkFragment();
		milkSiteFragment = new MilkSiteFragment();
		contactFragment = new ContactFragment();
		messageFragment = new MessageFragment();
		payFragment = new PayFragment();
		settingFragment = new SettingFragment();

		// SetCurrentShowFragment compares against this tag, so requesting "pocketMilkFragment"
		// while it is shown does nothing.
		t.replace(R.id.center_frame, pocketMilkFragment,
						"pocketMilkFragment");
		t.addToBackStack(null);
		t.commit();
	}

	/**
	 * Hands the flags straight to the menu; this, showLeft and showRight need init to have run, as
	 * mSlidingMenu is assigned only there.
	 */
	public void SetCanSliding(boolean left, boolean right) {
		mSlidingMenu.setCanSliding(left, right);
	}

	public void showLeft() {
		mSlidingMenu.showLeftView();
	}

	public void showRight() {
		mSlidingMenu.showRightView();
	}

	/**
	 * Messages from fragments are accepted and ignored.
	 */
	@Override
	public void handleFragmentMessage(String fragmentTag, int type, Object data) {
	}

	public void setWorkerDetailFragment(String TagName, Bundle b) {
		Fragment currFragment = this.getSupportFragmentManager()
				.findFragmentById(R.id.center_frame);
		// Nothing happens when the center pane is empty or already shows a fragment tagged
		// TagName; otherwise a transaction holding only a transition setting and a back-stack
		// entry is committed.
		if (currFragment != null
				&& currFragment.getTag().equals(TagName) == false) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			t.setTransition(FragmentTransaction.TRANSIT_UNSET);
			t.addToBackStack(null);
			t.commit();
		}
	}

	public void SetCurrentShowFragment(String TagName) {
		Fragment currFragment = this.getSupportFragmentManager()
				.findFragmentById(R.id.center_frame);
		if (currFragment != null
				&& currFragment.getTag().equals(TagName) == false) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			// A null or empty user id opens the login prompt, but the swap below still goes ahead
			// in the same call.
			if(StringUtil.isNullOrEmpty(UserInfoPreferences.getInstance().getUserInfo().id)){
				showDialog();
			}
			if (TagName.equals("pocketMilkFragment")) {
				t.replace(R.id.center_frame, pocketMilkFragment,
						"pocketMilkFragment");
			} else if (TagName.equals("milkSiteFragment")) {
				t.replace(R.id.center_frame, milkSiteFragment,
							"milkSiteFragment");
			} else if (TagName.equals("contactFragment")) {
				t.replace(R.id.center_frame, contactFragment, "contactFragment");
			} else if (TagName.equals("messageFragment")) {
				t.replace(R.id.center_frame, messageFragment, "messageFragment");
			} else if (TagName.equals("payFragment")) {
				t.replace(R.id.center_frame, payFragment, "payFragment");
			} else{
				// Any tag not matched above selects settingFragment; each swap is pushed onto the
				// back stack.
				t.replace(R.id.center_frame, settingFragment, "settingFragment");
			}
			t.setTransition(FragmentTransaction.TRANSIT_UNSET);
			t.addToBackStack(null);
			t.commit();
		}
	}
	
	private void showDialog() {
		isShowLogin=true;
		CustomAlterDialog.createDailog(this, new DailogListener(), "",
				"您还未登录,是否去登录？", getResources().getString(R.string.ok),
				getResources().getString(R.string.cancel), true);
		
	}

	/**
	 * Both callbacks are empty, so neither dialog button starts further work from this activity.
	 */
	private class DailogListener implements OnDailogListener {
		@Override
		public void onPositiveButton() {
		}

		@Override
		public void onNegativeButton() {

		}
	}
}
