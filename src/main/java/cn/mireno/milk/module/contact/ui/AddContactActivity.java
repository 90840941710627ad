/*
 * Screen for adding an employee: it reads phone, name and initial password from three fields,
 * checks them in a fixed order, then sends them with the saved login token to ContactProcessor as
 * an ADD_EMPLOY action. The answer comes back in onProcessUiResult, which closes the waiting
 * dialog and, for result code 200, turns the returned state string into a toast or a move to
 * AddResultActivity; result code 404 opens a dialog offering to log in again.
 */
package cn.mireno.milk.module.contact.ui;

import android.content.Intent;
import android.os.Bundle;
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
import cn.mireno.milk.module.contact.logic.ContactProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.utils.VerifyUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加员工类
 * 
 */
public class AddContactActivity extends BaseActivity implements View.OnClickListener {

	private String phone;
	private String username;

	private String pwd_str;

	private String token;
	private String userID;

	private TextView title;
	private RelativeLayout LRelate;
	private TextView back;
	private EditText contact_tel_edt;
	private EditText contact_name_edt;
	private EditText contact_pwd_edt;
	private Button finish_btn;
	private ContactProcessor processor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_add_layout);
		MilkAssistantApp.getInstance().addActivity(this);

		processor = ContactProcessor.getInstance(this);
		userID = UserInfoPreferences.getInstance().getUserInfo().id;
		// The token is read once at creation and reused for every submit from this screen.
		token = UserInfoPreferences.getInstance().getToken();
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.contact_add));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		// The tap target for going back is the LRelate container, not the back TextView, and it
		// just closes this screen.
		LRelate.setOnClickListener(this);

		contact_tel_edt = (EditText) findViewById(R.id.contact_tel_edt);
		contact_name_edt = (EditText) findViewById(R.id.contact_name_edt);
		contact_pwd_edt = (EditText) findViewById(R.id.contact_pwd_edt);

		finish_btn = (Button) findViewById(R.id.finish_btn);
		finish_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_btn:
			addEmply();
			break;

		case R.id.LRelate:
			finish();
			break;
		default:
			break;
		}
	}

	private void addEmply() {
		phone = contact_tel_edt.getText().toString();
		username = contact_name_edt.getText().toString();
		pwd_str = contact_pwd_edt.getText().toString();

		// Checks run in order and stop at the first failure, so only one toast appears; for a
		// phone that passes VerifyUtil and an empty name, only the name message shows.
		if (StringUtil.isNullOrEmpty(phone)) {
			showToast("请输入员工手机号");
		} else if (!VerifyUtil.isPhoneNumber(phone)) {
			showToast("请输入正确手机号");
		} else if (StringUtil.isNullOrEmpty(username)) {
			showToast("请输入员工姓名");
		} else if (StringUtil.isNullOrEmpty(pwd_str)) {
			showToast("请输入初始密码");
		} else if (pwd_str.length() < 6) {
			showToast("初始密码不能少于6位");
		} else {
			// The waiting dialog appears only after every check passes and is closed again in
			// onProcessUiResult.
			showWaitingDialog();
			// Parameters are passed to ContactProcessor in the order phone, name, password, token.
			List<String> params = new ArrayList<>();
			params.add(phone);
			params.add(username);
			params.add(pwd_str);
			params.add(token);

			processAction(processor, FusionAction.ContactActionType.ADD_EMPLOY, params);
		}
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The dialog is cancelled before the action switch, so it closes for every response,
		// including a null one.
		cancelWaitingDialog();

		switch (request.getActionId()) {
		case FusionAction.ContactActionType.ADD_EMPLOY:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					// The result data is cast to String: "0" means the contact already exists, "1"
					// success, "2" a system error; any other value shows nothing.
					String state = (String) response.getResultData();
					if (state.equals("0")) {
						showToast("该联系人已存在");
					} else if (state.equals("1")) {
						Intent intent = new Intent(this, AddResultActivity.class);
						startActivity(intent);
						// Finishing here keeps the filled-in form off the back stack behind the
						// result screen.
						finish();
					} else if (state.equals("2")) {
						showToast("添加失败, 系统错误");
					}
				} else if (resultCode == 404) {
					// Result code 404 is treated as an expired login.
					showReLogDialog();
				}
			}
			break;
		default:
			break;
		}
	}

	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(this, new DailogListener(), "提示",
				"您的身份已过期，请重新登录！", getResources().getString(R.string.relogin_ok),
				getResources().getString(R.string.relogin_cancel), true);
	}

	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			// LoginActivity is started without finishing this screen.
			Intent intent = new Intent(AddContactActivity.this,
					LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {

		}

	}
}
