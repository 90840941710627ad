/*
 * Hosts the app's main screen as a sliding-menu activity. The content frame shows one fragment at
 * a time, and the behind frame holds LeftFragment, which calls back into switchContent and
 * showLeft. For a logged-in user, onCreate builds the menu and then sets JPush tags, notification
 * style, quiet hours and push on/off from the stored preferences. onResume rebuilds the menu when
 * no user id is stored, logs into XMPP when online, and shows a one-time guide overlay. The
 * visible fragment is saved in onSaveInstanceState and restored by initSlidingMenu.
 */
package cn.mireno.milk.module.main;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import cn.minovel.lib.log.Logger;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.im.xmpp.service.XBAuthProvider;
import cn.mireno.milk.module.im.xmpp.service.XBXMPPConnection;
import cn.mireno.milk.module.im.xmpp.service.XMLSerializerWriter;
import cn.mireno.milk.module.im.xmpp.utils.NotificationMgr;
import cn.mireno.milk.module.message.ui.MessageFragment;
import cn.mireno.milk.module.pocket.ui.PocketMilkFragment;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.DownloadService;
import cn.mireno.milk.utils.NetwordUtil;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.CanvasTransformer;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.LinkedHashSet;
import java.util.Set;

public class ContentFragment extends SlidingFragmentActivity implements BaseFragment.FragmentMessageListener{

	/**
	 * Static so other classes can reach the menu. It is assigned in initSlidingMenu, so showLeft,
	 * SetCanSliding and switchContent depend on that method having run first.
	 */
	public static SlidingMenu sm;
	/**
	 * Fragment shown in the content frame. switchContent keeps it current, so onSaveInstanceState
	 * stores the one actually visible.
	 */
	private Fragment mContent;
	/**
	 * Intent extras read by initSlidingMenu: a non-empty chageTo opens MessageFragment, and a
	 * non-empty reLogin shows the forced-logout dialog.
	 */
	private String chageTo,reLogin;
	/**
	 * Time of the last Back press that showed the exit toast. Starting at 0 means the first press
	 * only shows the toast.
	 */
	private long firstTime = 0;
	private UserInfoPreferences preferences;
	/**
	 * Limits the relogin dialog to one showing per activity instance, since initSlidingMenu can
	 * run again from onResume.
	 */
	private boolean isShow = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_frame);
		// When content_frame already contains a left_frame, sliding is turned off and an empty
		// view goes behind. Otherwise the menu layout goes behind and swipes anywhere on the
		// content open it.
		if (findViewById(R.id.left_frame) == null) {
			setBehindContentView(R.layout.left_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu()
					.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		initSlidingMenu(savedInstanceState);
		// Push setup uses the user id as a tag, so it is skipped until someone is logged in.
		if(!StringUtil.isNullOrEmpty((UserInfoPreferences.getInstance().getUserInfo().id))){
			initSettingData();
		}
	}
	
	//初始化各键设置
	private void initSettingData() {
		preferences = UserInfoPreferences.getInstance();
		String userID = preferences.getUserInfo().id;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String DEVICE_ID = tm.getDeviceId();
		if(NetwordUtil.isConnectInternet(this)){
			// The tags are the user id and the device id, and they are registered only while
			// online, together with JPush init.
			Set<String> tagSet = new LinkedHashSet<String>();
			tagSet.add(userID);
			tagSet.add(DEVICE_ID);
			JPushInterface.setAliasAndTags(this, null, tagSet, null);
			JPushInterface.init(MilkAssistantApp.getInstance());
		}
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
        builder.statusBarDrawable = R.drawable.push_icon;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
        // Notification defaults follow the two toggles: both on gives sound, vibration and lights;
        // only one on gives just that one; both off gives lights only.
        if (preferences.isVoiceCheck()&&preferences.isShakeCheck()) {
        	builder.notificationDefaults = Notification.DEFAULT_SOUND |Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			Logger.i("tag", "铃声震动");
		} else if(preferences.isVoiceCheck()){
			builder.notificationDefaults =  Notification.DEFAULT_SOUND;
			Logger.i("tag", "铃声");
        }else if(preferences.isShakeCheck()){
        	builder.notificationDefaults = Notification.DEFAULT_VIBRATE;
        	Logger.i("tag", "震动");
        }else{
			builder.notificationDefaults = Notification.DEFAULT_LIGHTS;
			Logger.i("tag", "light");
		}
		JPushInterface.setPushNotificationBuilder(1, builder);
		// With do-not-disturb on, quiet hours run from 22:00 to 8:00; otherwise the window is set
		// to 0:00–0:00.
		if(preferences.isDisturbCheck()){
			JPushInterface.setSilenceTime(getApplicationContext(), 22, 0, 8, 0);
		}else{
			JPushInterface.setSilenceTime(getApplicationContext(), 0, 0, 0, 0);
		}
		if(preferences.isPushCheck()){
			JPushInterface.resumePush(getApplicationContext());
		}else{
			JPushInterface.stopPush(getApplicationContext());
		}
	
	}
	
	private void initSlidingMenu(Bundle savedInstanceState) {
		Intent intent = getIntent();
		chageTo = intent.getStringExtra("chageTo");
		reLogin = intent.getStringExtra("relogin");
		// A requested switch to messages discards the restored state, so a new MessageFragment is
		// built instead of the saved fragment.
		if(!StringUtil.isNullOrEmpty(chageTo)){
			savedInstanceState = null;			
		}
		if(!StringUtil.isNullOrEmpty(reLogin) && !isShow){
			showDialog();
			isShow = true;
		}
		// set the Above View
		if (savedInstanceState == null) {
			if(!StringUtil.isNullOrEmpty(chageTo)){
				mContent = new MessageFragment();
				// Cleared after use, but each call to this method reads the extra from the intent
				// again.
				chageTo = "";
			}else{
				mContent = new PocketMilkFragment();
			}
		} else {
			// Reads back the fragment that onSaveInstanceState stored under "mContent".
			mContent = this.getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}
		// The layout and the behind view are set again here, so both frames exist before the
		// replace transactions below.
		setContentView(R.layout.content_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();
		// set the Behind View
		setBehindContentView(R.layout.left_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.left_frame, new LeftFragment()).commit();

		// customize the SlidingMenu
		sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeEnabled(false);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
		Bitmap bm=BitMapUtils.readBitmap(this,R.drawable.fragment_bg);
		sm.setBackgroundImage(bm);
		sm.setBehindCanvasTransformer(new CanvasTransformer() {
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The behind menu grows from 0.75 scale when closed to full size when open. For
				// example, percentOpen 0.5 gives 0.5*0.25+0.75 = 0.875.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, -canvas.getWidth() / 2,
						canvas.getHeight() / 2);

			}

		});
		sm.setAboveCanvasTransformer(new CanvasTransformer() {
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The content shrinks the opposite way, from 1.0 when closed to 0.75 when fully
				// open, pivoting on its left edge at mid-height.
				float scale = (float) (1 - percentOpen * 0.25);
				canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
			}
		});
	}
	private void showDialog() {
		CustomAlterDialog.createDailog(ContentFragment.this, 
				new DailogListener(), "下线通知", "您的帐号已在别的手机登陆，请重新登录，如非您操作，请尽快修改密码！",
				getResources().getString(R.string.relogin_ok),getResources().getString(R.string.relogin_cancel) , true);
		
	}
	/**
	 * Toggles rather than opens, so the same call opens the menu and closes it after a
	 * LeftFragment selection.
	 */
	public void showLeft(){
		sm.toggle();
	}
	//设置是否滑动
	public void SetCanSliding(boolean isCanSlide){
		// Both branches keep left mode; only whether swipes over the content open the menu
		// changes.
		if(isCanSlide){
			sm.setMode(SlidingMenu.LEFT);
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}else{
			sm.setMode(SlidingMenu.LEFT);
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}
	@Override
	public void handleFragmentMessage(String tag, int what, Object obj) {
		
	}
	/**
	 * Storing the fragment in mContent keeps the saved state in step with what is shown;
	 * showContent then closes the menu.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.content_frame, fragment);
		t.commit();
		sm.showContent();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// With no user id stored, the menu and content are rebuilt with null state, so a fresh
		// fragment is chosen rather than a restored one.
		if(StringUtil.isNullOrEmpty(UserInfoPreferences.getInstance().getUserInfo().id)){
			initSlidingMenu(null);
		}
		// XMPP login runs only when online and an XMPP id is stored.
		if(NetwordUtil.isConnectInternet(this) && !StringUtil.isNullOrEmpty(UserInfoPreferences.getInstance().getUserInfo().xmppid))
		XBXMPPConnection.getInstance().login(
				XMLSerializerWriter.requestAuth(XBAuthProvider.providerAuth,
								UserInfoPreferences.getInstance().getUserInfo().xmppid));
		// First-run guide: after a 1000 ms delay the menu opens without animation and a
		// non-cancelable overlay image appears. Tapping the image recycles its bitmap, dismisses
		// the overlay and sets the flag, so the guide is not shown again.
		if(!UserInfoPreferences.getInstance().isIndexOne()){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					sm.showMenu(false);
					final Dialog dialog = new Dialog(ContentFragment.this, R.style.activity_translucent);
					dialog.setContentView(R.layout.transparent_layout);
					ImageView guideImage = (ImageView) dialog.findViewById(R.id.index_img);
					final Bitmap bm=BitMapUtils.readBitmap(ContentFragment.this,R.drawable.index_one);
					guideImage.setImageBitmap(bm);
					guideImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(bm!=null&&!bm.isRecycled()){
								bm.recycle();
							}
							dialog.dismiss();
							UserInfoPreferences.getInstance().SetIndexOne(true);
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				}
			}, 1000);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			long secondTime = System.currentTimeMillis();
			// Double-press exit: a Back press more than 2000 ms after the last toast just shows
			// the toast again and is consumed. For example, presses at 10000 and 11500 ms exit,
			// while presses at 10000 and 12500 ms show the toast twice.
			if(secondTime - firstTime > 2000){
				Toast.makeText(ContentFragment.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			}else{
				// Push is stopped on exit unless the user chose to keep it. Both notification
				// sources are cleared before the app exits, and the key still reaches the
				// superclass.
				if(!UserInfoPreferences.getInstance().isExitPushCheck()){
					JPushInterface.stopPush(getApplicationContext());
				}
				DownloadService.clearNotification();
				NotificationMgr.clearNotification();
				MilkAssistantApp.getInstance().exit();
				
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			// Confirming the forced-logout dialog opens the login screen.
			Intent intent = new Intent(ContentFragment.this, LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
			
		}
		
	}
}
