/*
 * Collects phone number and password, checks that both are non-empty, and sends them with the
 * device id to LoginProcessor as a LOGIN action. The answer arrives in onProcessUiResult. On code
 * 200 the account and password are saved, a static listener is called with Refresh, and the page
 * closes. If it is the root of its task, it opens the main screen before closing. The
 * forgot-password link passes the typed number to PasswordActivity.
 */
package cn.mireno.milk.module.user.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener2;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.setting.ui.PasswordActivity;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import cn.mireno.milk.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 逻辑描述: 登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static, so one registration serves every LoginActivity instance. It is null until set, which
	 * the success path checks.
	 */
	private static OnRefreshViewListener2 onListener;

	/**
	 * 逻辑描述: 登录成功后通知刷新(侧边菜单)
	 */
	public static void setOnListener(OnRefreshViewListener2 listener) {
		onListener = listener;
	}

	private TextView title, back, forget_pwd;
	private RelativeLayout LRelate;
	private EditText phone_edt, pwd_edt;
	private Button login_btn;
	private LoginProcessor processor;
	/**
	 * Kept in fields so the success handler saves the values that were sent, even if the user
	 * edits the boxes while waiting.
	 */
	private String tel;
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		processor = LoginProcessor.getInstance(this);
		initView();
	}

	/**
	 * 逻辑描述: 初始化view
	 */
	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText("用户登录");
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);

		phone_edt = (EditText) findViewById(R.id.phone_edt);
		pwd_edt = (EditText) findViewById(R.id.pwd_edt);
		login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);
		forget_pwd = (TextView) findViewById(R.id.forget_pwd);
		forget_pwd.setOnClickListener(this);

		String account = UserInfoPreferences.getInstance().getAccount();
		if (!StringUtil.isNullOrEmpty(account)) {
			phone_edt.setText(account);
			// Puts the cursor after the prefilled number so typing continues at the end.
			phone_edt.setSelection(account.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			finish();
			break;
		case R.id.login_btn:
			login();
			break;
		case R.id.forget_pwd:
			// Trimmed, so a number made only of spaces counts as empty.
			String phone = phone_edt.getText().toString().trim();
			if (StringUtil.isNullOrEmpty(phone)) {
				showToast("请输入手机号");
			} else {
				Intent intent = new Intent(this, PasswordActivity.class);
				intent.putExtra("phone", phone);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 逻辑描述: 登录
	 */
	private void login() {
		tel = phone_edt.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces are part of it.
		pwd = pwd_edt.getText().toString();
		if (StringUtil.isNullOrEmpty(tel)) {
			showToast("请输入手机号");
			return;
		}
		if (StringUtil.isNullOrEmpty(pwd)) {
			showToast("请输入密码");
			return;
		}

		showProgressDialog("正在登录...");

		// Parameters are passed by position: phone, password, then device id, which may be null.
		List<String> params = new ArrayList<String>();
		params.add(tel);
		params.add(pwd);
		params.add(readDeviceId());

		processAction(processor, FusionAction.UserActionType.LOGIN, params);
	}

	/**
	 * 逻辑描述: 设备号(无权限时为空)
	 */
	private String readDeviceId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Without the phone-state permission getDeviceId throws SecurityException. That is
			// turned into null so login still goes ahead.
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The progress dialog is closed first, so every outcome, including a null response, leaves
		// the screen usable.
		cancelWaitingDialog();

		if (response != null) {
			switch (response.getResultCode()) {
			case 200:
				UserInfoPreferences.getInstance().saveAccount(tel);
				UserInfoPreferences.getInstance().savePwd(pwd);
				showToast("登录成功");
				if (onListener != null) {
					onListener.onRefreshView2("Refresh");
				}
				// isTaskRoot is true when this is the first activity of its task, for example when
				// the app opened straight into login. Finishing alone would leave nothing below
				// it, so the main screen is started first. Otherwise finish returns to the caller.
				if (isTaskRoot()) {
					startActivity(new Intent(this, ContentFragment.class));
				}
				finish();
				break;
			case 300:
				showToast("帐号或者密码错误");
				break;
			default:
				showToast("登录失败，请重试！");
				break;
			}
		}
	}
}
