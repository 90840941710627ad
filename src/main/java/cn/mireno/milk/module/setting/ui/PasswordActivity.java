/*
 * Changes or recovers a password using an SMS verification code. The phone number comes from the
 * "phone" intent extra when one is present (recover mode) and otherwise from the stored account. A
 * code request starts a 60-second button countdown whose remaining time lives in the static
 * DataSaver, so reopening the screen resumes the countdown instead of resetting it. A runtime SMS
 * receiver pulls a four-digit code from incoming messages, and a Handler writes it into the code
 * field. modify validates the new password and code and then sends MODIFIED_PWD; onProcessUiResult
 * routes the replies for both actions by action id.
 */
package cn.mireno.milk.module.setting.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.DataSaver;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import cn.mireno.milk.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView title, back;
	private RelativeLayout LRelate;
	private EditText pwd_edt, code_edt;
	Button code_btn;
	private Button finish_btn;
	private String phone;
	private LoginProcessor processor;
	private BroadcastReceiver smsReceiver;
	private IntentFilter smsFilter;
	/**
	 * Matches exactly four digits with no digit directly before or after them: "code 1234 ok"
	 * yields 1234, while "12345" yields nothing.
	 */
	private String patternCoder = "(?<!\\d)\\d{4}(?!\\d)";
	private Handler handler;
	/**
	 * Holds the most recently extracted code; the receiver writes it and the handler reads it.
	 */
	private String strContent;
	private long mSecondRemailTime;
	private String input_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		processor = LoginProcessor.getInstance(this);

		initView();
		initData();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.setting_password));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);

		pwd_edt = (EditText) findViewById(R.id.new_pwd_edt);
		code_edt = (EditText) findViewById(R.id.code_edt);
		code_btn = (Button) findViewById(R.id.code_btn);
		finish_btn = (Button) findViewById(R.id.finish_btn);
		finish_btn.setOnClickListener(this);
		code_btn.setOnClickListener(this);

		// The default constructor binds this Handler to the looper of the creating thread, which
		// is the main thread in onCreate. The EditText is therefore updated on the UI thread, with
		// the cursor placed after the last character.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				code_edt.setText(strContent);
				code_edt.setSelection(code_edt.getText().toString().length());
			}
		};

		smsFilter = new IntentFilter();
		smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		smsFilter.setPriority(Integer.MAX_VALUE);
		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Object[] objs = (Object[]) intent.getExtras().get("pdus");
				// One broadcast can carry several PDUs, and each is parsed separately, so a later
				// message with a code overwrites the strContent set by an earlier one.
				for (Object obj : objs) {
					byte[] pdu = (byte[]) obj;
					SmsMessage sms = SmsMessage.createFromPdu(pdu);
					String message = sms.getMessageBody();
					Log.d("logo", "message length     "
							+ (message == null ? 0 : message.length()));
					// 获取发短信的号码
					String from = sms.getOriginatingAddress();
					Log.d("logo", "from     " + from);
					// Messages with no sender address are ignored; any other sender is accepted,
					// and only the regex decides whether a code is taken.
					if (!TextUtils.isEmpty(from)) {
						String code = patternCode(message);
						if (!TextUtils.isEmpty(code)) {
							strContent = code;
							handler.sendEmptyMessage(1);
						}
					}
				}

			}
		};
		// Registered here and unregistered in onDestroy, so codes are captured only while this
		// screen exists.
		registerReceiver(smsReceiver, smsFilter);
	}

	/**
	 * 从短信内容中提取4位验证码
	 */
	private String patternCode(String patternContent) {
		if (TextUtils.isEmpty(patternContent)) {
			return null;
		}
		Pattern p = Pattern.compile(patternCoder);
		Matcher matcher = p.matcher(patternContent);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			input_phone = intent.getStringExtra("phone");
			// An absent or empty extra selects the signed-in account's number; a non-empty one
			// switches the title to recover mode.
			if (!StringUtil.isNullOrEmpty(input_phone)) {
				title.setText(getResources().getString(R.string.find_pwd));
				phone = input_phone;
			} else {
				title.setText(getResources().getString(
						R.string.setting_password));
				phone = UserInfoPreferences.getInstance().getAccount();
			}
		}

		// 60000 is the idle value that onFinish restores; any other value means a countdown from
		// an earlier instance was still running. For example, leaving with 23 s left stores 23000,
		// so this cancels the old timer (whose callbacks point at the previous screen's button)
		// and starts a new 23000 ms one showing 23, 22 and so on.
		if (DataSaver.remain_time != 60000) {
			mSecondRemailTime = DataSaver.remain_time;
			// 重新计时
			if (DataSaver.mCountDownTimer != null) {
				DataSaver.mCountDownTimer.cancel();
			}
			DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime,
					1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					code_btn.setClickable(false);
					code_btn.setBackgroundResource(R.drawable.gray_getcode_btn);
					code_btn.setText("正在获取（" + millisUntilFinished / 1000 + "）");
					// Saving the remaining time on every tick lets the next instance of this
					// screen resume from it.
					DataSaver.remain_time = millisUntilFinished;
				}

				@Override
				public void onFinish() {
					code_btn.setClickable(true);
					code_btn.setText("获取验证码");
					code_btn.setBackgroundResource(R.drawable.green_getcode_btn);
					DataSaver.remain_time = 60000;
				}
			};
			DataSaver.mCountDownTimer.start();// 开始计时
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_btn:
			modify();
			break;
		case R.id.code_btn:
			// A new countdown starts only when none is running, and onTick keeps the button
			// unclickable while it runs. getCode below is called in both cases.
			if (DataSaver.remain_time == 60000) {
				mSecondRemailTime = DataSaver.remain_time;
				// 重新计时
				if (DataSaver.mCountDownTimer != null) {
					DataSaver.mCountDownTimer.cancel();
				}
				DataSaver.mCountDownTimer = new CountDownTimer(
						mSecondRemailTime, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						code_btn.setClickable(false);
						code_btn.setBackgroundResource(R.drawable.gray_getcode_btn);
						code_btn.setText("正在获取（" + millisUntilFinished / 1000
								+ "）");
						DataSaver.remain_time = millisUntilFinished;
					}

					@Override
					public void onFinish() {
						code_btn.setClickable(true);
						code_btn.setText("获取验证码");
						code_btn.setBackgroundResource(R.drawable.green_getcode_btn);
						DataSaver.remain_time = 60000;
					}
				};
				DataSaver.mCountDownTimer.start();// 开始计时
			}
			getCode();
			break;
		case R.id.LRelate:
			finish();
			break;

		default:
			break;
		}

	}

	private void modify() {
		// Checks run in this order: empty password, shorter than 6, longer than 20, then empty
		// code. Only the first failure is shown, so a length of 6 to 20 characters inclusive
		// passes.
		if (StringUtil.isNullOrEmpty(pwd_edt.getText().toString())) {
			showToast("请输6-20位新密码");
		} else if (pwd_edt.getText().length() < 6) {
			showToast("密码不能少于6个字符");

		} else if (pwd_edt.getText().length() > 20) {
			showToast("密码不能超过20个字符");
		} else if (StringUtil.isNullOrEmpty(code_edt.getText().toString())) {
			showToast("请输入验证码");
		} else {
			showProgressDialog("正在保存密码...");
			// Parameters are positional: new password, phone, verification code.
			List<Object> params = new ArrayList<Object>();
			params.add(pwd_edt.getText().toString());
			params.add(phone);
			params.add(code_edt.getText().toString());
			processAction(processor, FusionAction.UserActionType.MODIFIED_PWD, params);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsReceiver);
	}

	private void getCode() {
		processAction(processor, FusionAction.UserActionType.GET_CODE, phone);
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		cancelWaitingDialog();

		// The action id tells the code request apart from the password change, since both replies
		// arrive here and the waiting dialog above is closed for either one.
		switch (request.getActionId()) {
		case FusionAction.UserActionType.GET_CODE:

			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					showToast("获取成功，请注意查收短信！");
				} else {
					showToast("获取失败，请重新获取");
				}
			}

			break;
		case FusionAction.UserActionType.MODIFIED_PWD:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					// On success, the stored user info is cleared before this screen opens
					// FeedbackResultActivity and closes itself.
					UserInfoPreferences.getInstance().clean();
					Intent intent = new Intent(PasswordActivity.this,
							FeedbackResultActivity.class);
					startActivity(intent);
					finish();
				} else {
					showToast("修改失败");
				}
			}

			break;

		default:
			break;
		}
	}
}
