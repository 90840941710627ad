/*
 * Launch screen that shows either a four-page guide pager on first use or a splash layout, then
 * routes onward when the splash animation ends. The guide's start button hides the pager, clears
 * the first-use flag and plays the same splash animation. When the animation ends, a saved user id
 * triggers automatic login through LoginProcessor, whose result arrives in onProcessUiResult.
 * Without a saved id, the user goes to the agreement screen or straight to ContentFragment. Each
 * path finishes this activity.
 */
package cn.mireno.milk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import cn.mireno.milk.module.user.ui.AgreeActivity;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 逻辑描述: 启动页
 * 
 * 
 */
public class StartPageActivity extends BaseActivity {

	private ViewPager mViewPager;
	private RelativeLayout start_lay;
	private String userID;
	private String tel;
	private String pwd;
	private LoginProcessor processor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, and the layout must be set
		// before initView looks up its views.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.start_page_layout);

		MilkAssistantApp.getInstance().addActivity(this);

		// initView must run before initData, which sets the visibility of the views that initView
		// looks up.
		initView();

		initData();
	}

	/**
	 * 逻辑描述: 初始化数据
	 */
	private void initData() {

		userID = UserInfoPreferences.getInstance().getUserInfo().id;

		processor = LoginProcessor.getInstance(this);

		// On first use the guide pager is shown and the four notification settings are switched on
		// as defaults.
		if (UserInfoPreferences.getInstance().isNeed()) {

			mViewPager.setVisibility(View.VISIBLE);
			start_lay.setVisibility(View.GONE);

			UserInfoPreferences.getInstance().setExitPushCheck(true);
			UserInfoPreferences.getInstance().setPushCheck(true);
			UserInfoPreferences.getInstance().setVoiceCheck(true);
			UserInfoPreferences.getInstance().setShakeCheck(true);

		} else {

			mViewPager.setVisibility(View.GONE);
			start_lay.setVisibility(View.VISIBLE);

			// The scale goes from 1.0 to 1.0 on both axes, so the layout keeps its size; the 2000
			// ms duration sets how long the splash stays before AnimationImpl calls
			// startMainActivity.
			ScaleAnimation myAnimation_Scale = new ScaleAnimation(1.0f, 1.0f,
					1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
			myAnimation_Scale.setDuration(2000);
			start_lay.startAnimation(myAnimation_Scale);
			myAnimation_Scale.setAnimationListener(new AnimationImpl());

		}
	}

	/**
	 * 逻辑描述: 初始化view
	 */
	private void initView() {

		mViewPager = (ViewPager) findViewById(R.id.milk_viewpager);
		start_lay = (RelativeLayout) findViewById(R.id.start_page);

		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.page_one, null);
		View view2 = mLi.inflate(R.layout.page_two, null);
		View view3 = mLi.inflate(R.layout.page_three, null);
		View view4 = mLi.inflate(R.layout.page_four, null);

		// The list is final so the anonymous adapter can read it; its order sets the page order,
		// and getCount returns 4.
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself, so a page matches its key by
				// identity.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		// 更换数据源，重新绘图
		mViewPager.setAdapter(mPagerAdapter);
	}

	/**
	 * 逻辑描述: 自动登录
	 */
	private void autoLogin() {

		tel = UserInfoPreferences.getInstance().getAccount();

		pwd = UserInfoPreferences.getInstance().getPwd();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String DEVICE_ID = tm.getDeviceId();

		showProgressDialog("自动登录中...");

		// Login parameters are passed in this order: account, password, device id.
		List<String> params = new ArrayList<String>();

		params.add(tel);
		params.add(pwd);
		params.add(DEVICE_ID);

		processAction(processor, FusionAction.UserActionType.LOGIN, params);
	}

	protected void startMainActivity() {
		// A non-empty saved user id leads to automatic login; an empty or null one goes to the
		// agreement screen if the user has not yet agreed, and otherwise to ContentFragment.
		if (!StringUtil.isNullOrEmpty(userID)) {

			autoLogin();

		} else {
			if (!UserInfoPreferences.getInstance().isAgree()) {

				startActivity(new Intent(this, AgreeActivity.class));
				finish();

			} else {

				Intent intent = new Intent();
				intent.setClass(StartPageActivity.this, ContentFragment.class);
				StartPageActivity.this.startActivity(intent);
				finish();

			}
		}
	}

	/**
	 * 逻辑描述: 开始使用
	 */
	public void startbutton(View v) {

		mViewPager.setVisibility(View.GONE);
		start_lay.setVisibility(View.VISIBLE);

		// Clearing the flag makes initData take the splash branch on later launches.
		UserInfoPreferences.getInstance().SetisNeed(false);

		ScaleAnimation myAnimation_Scale = new ScaleAnimation(1.0f, 1.0f, 1.0f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		myAnimation_Scale.setDuration(2000);
		start_lay.startAnimation(myAnimation_Scale);
		myAnimation_Scale.setAnimationListener(new AnimationImpl());
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);

		cancelWaitingDialog();

		// Code 200 saves the password and opens ContentFragment, and 300 opens LoginActivity. Any
		// other code still opens ContentFragment but clears the stored user preferences. A null
		// response opens nothing.
		if (response != null) {
			int resultCode = response.getResultCode();

			switch (resultCode) {
			case 200:
				UserInfoPreferences.getInstance().savePwd(pwd);
				startActivity(new Intent(this, ContentFragment.class));
				showToast("登录成功");
				break;
			case 300:
				showToast("帐号或者密码错误");

				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				break;
			default:
				startActivity(new Intent(this, ContentFragment.class));

				UserInfoPreferences.getInstance().clean();
				showToast("登录失败");
				break;
			}
		}

		// This runs for every response, including null, so this activity always closes after the
		// login attempt.
		this.finish();
	}

	/**
	 * 内部类:动画效果
	 */
	private class AnimationImpl implements Animation.AnimationListener {

		/**
		 * Called once the 2000 ms splash animation ends, whether it was started from initData or
		 * from startbutton.
		 */
		@Override
		public void onAnimationEnd(Animation arg0) {
			// 动画结束
			startMainActivity();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationStart(Animation arg0) {

		}

	}

	/**
	 * 内部类:ViewPager的滚动监听事件
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Page changes need no handling; all three callbacks are empty.
		 */
		public void onPageSelected(int index) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

	}
}
