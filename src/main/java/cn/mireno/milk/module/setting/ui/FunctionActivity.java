/*
 * Settings screen with five switches whose states are stored in UserInfoPreferences and applied to
 * the JPush SDK. Each listener first writes its preference and then calls a helper that reads the
 * stored value back, so the write must come first. Voice and shake rebuild the notification style,
 * do-not-disturb sets a silence window, and push stops or resumes JPush. The do-not-disturb, push
 * and exit-push switches need a network connection; offline, they toast an error and snap back to
 * the stored value. initView attaches all listeners before restoring each switch from preferences.
 */
package cn.mireno.milk.module.setting.ui;

import android.app.Notification;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.log.Logger;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.utils.NetwordUtil;
import cn.mireno.milk.view.SwitchButton;

public class FunctionActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView title, back;
	private RelativeLayout LRelate;
	private SwitchButton no_disturbing_switcher, push_switcher,
			voice_switcher, shake_switcher, exit_push_switcher;
	/**
	 * Singleton preferences holding the voice, shake, disturb, push and exit-push flags that this
	 * screen reads and writes.
	 */
	private UserInfoPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.functions_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		preferences = UserInfoPreferences.getInstance();
		initView();
	}

	private void initView() {

		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.setting_function));

		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);

		voice_switcher = (SwitchButton) findViewById(R.id.voice_switcher);
		shake_switcher = (SwitchButton) findViewById(R.id.shake_switcher);
		no_disturbing_switcher = (SwitchButton) findViewById(R.id.no_disturbing_switcher);
		push_switcher = (SwitchButton) findViewById(R.id.push_switcher);
		exit_push_switcher = (SwitchButton) findViewById(R.id.exit_push_switcher);

		voice_switcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The switch's own isChecked() is read here rather than the isChecked
						// argument. setStyleBasic then reads the flag just saved, so this write
						// must come before that call.
						if (voice_switcher.isChecked()) {
							preferences.setVoiceCheck(true);
						} else {
							preferences.setVoiceCheck(false);
						}
						setStyleBasic();

					}
				});

		shake_switcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (shake_switcher.isChecked()) {
							preferences.setShakeCheck(true);
						} else {
							preferences.setShakeCheck(false);
						}
						setStyleBasic();

					}
				});

		no_disturbing_switcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Offline, the change is rejected: the switch is set back to the stored
						// flag, so switch and preference stay in agreement and no silence window
						// is sent.
						if (!NetwordUtil.isConnectInternet(FunctionActivity.this)) {
							showToast(getResources().getString(
									R.string.action_result_code_4002));
							no_disturbing_switcher.setChecked(preferences.isDisturbCheck());
						} else {
							if (no_disturbing_switcher.isChecked()) {
								preferences.setDisturbCheck(true);
							} else {
								preferences.setDisturbCheck(false);
							}
							setSilenceTime();
						}
					}
				});

		push_switcher.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (!NetwordUtil.isConnectInternet(FunctionActivity.this)) {
					showToast(getResources().getString(
							R.string.action_result_code_4002));
					// Reverting to the saved flag means JPush is neither stopped nor resumed while
					// there is no connection.
					push_switcher.setChecked(preferences.isPushCheck());
				} else {
					if (push_switcher.isChecked()) {
						preferences.setPushCheck(true);
					} else {
						preferences.setPushCheck(false);
					}
					setStopOrStart();
				}

			}
		});

		exit_push_switcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (!NetwordUtil.isConnectInternet(FunctionActivity.this)) {
							showToast(getResources().getString(
									R.string.action_result_code_4002));
							exit_push_switcher.setChecked(preferences.isExitPushCheck());
						} else {

							// Only the preference is stored here; nothing in this screen passes
							// the exit-push flag to JPush.
							if (exit_push_switcher.isChecked()) {
								preferences.setExitPushCheck(true);
							} else {
								preferences.setExitPushCheck(false);
							}
						}
					}
				});

		// Listeners are already attached, so if SwitchButton reports these programmatic changes,
		// the handlers above run too, including their network checks.
		if (preferences.isVoiceCheck()) {
			voice_switcher.setChecked(true);
		} else {
			voice_switcher.setChecked(false);
		}

		if (preferences.isShakeCheck()) {
			shake_switcher.setChecked(true);
		} else {
			shake_switcher.setChecked(false);
		}

		if (preferences.isDisturbCheck()) {
			no_disturbing_switcher.setChecked(true);
		} else {
			no_disturbing_switcher.setChecked(false);
		}

		if (preferences.isPushCheck()) {
			push_switcher.setChecked(true);
		} else {
			push_switcher.setChecked(false);
		}

		if (preferences.isExitPushCheck()) {
			exit_push_switcher.setChecked(true);
		} else {
			exit_push_switcher.setChecked(false);
		}

	}

	/**
	 * Reads the flag just saved by the push listener: true resumes JPush delivery, false stops it.
	 * Both calls use the application context rather than this activity.
	 */
	protected void setStopOrStart() {
		if (preferences.isPushCheck()) {
			JPushInterface.resumePush(getApplicationContext());
		} else {
			JPushInterface.stopPush(getApplicationContext());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * 根据铃声、震动设置推送通知样式
	 */
	private void setStyleBasic() {
		// A fresh builder is made on every call from both stored flags, not just the one that
		// changed. For example, voice on and shake off gives DEFAULT_SOUND only, while both off
		// falls back to DEFAULT_LIGHTS alone.
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(
				this);
		builder.statusBarDrawable = R.drawable.push_icon;
		// FLAG_AUTO_CANCEL removes the notification from the status bar when the user taps it.
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		if (preferences.isVoiceCheck() && preferences.isShakeCheck()) {
			builder.notificationDefaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_LIGHTS;
			Logger.i("tag", "铃声震动");

		} else if (preferences.isVoiceCheck()) {
			builder.notificationDefaults = Notification.DEFAULT_SOUND;
			Logger.i("tag", "铃声");

		} else if (preferences.isShakeCheck()) {
			builder.notificationDefaults = Notification.DEFAULT_VIBRATE;
			Logger.i("tag", "震动");

		} else {
			builder.notificationDefaults = Notification.DEFAULT_LIGHTS;
			Logger.i("tag", "light");
		}
		// Registers the builder under id 1, so notifications JPush renders with builder id 1 take
		// this style.
		JPushInterface.setPushNotificationBuilder(1, builder);
	}

	private void setSilenceTime() {
		// JPush's setSilenceTime takes start hour, start minute, end hour and end minute. When the
		// switch is on, it sets a quiet window from 22:00 to 08:00 across midnight; when off, it
		// passes equal start and end times of 00:00.
		if (preferences.isDisturbCheck()) {
			JPushInterface.setSilenceTime(getApplicationContext(), 22, 0, 8, 0);
		} else {
			JPushInterface.setSilenceTime(getApplicationContext(), 0, 0, 0, 0);
		}
	}

}
