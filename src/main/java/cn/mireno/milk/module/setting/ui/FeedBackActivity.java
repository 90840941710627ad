/*
 * Collects free-text feedback and submits it through the shared LoginProcessor as a FEEDBACK
 * action. Pressing the right header area re-reads the stored user id and offers a login dialog
 * when the id is missing. Otherwise it checks the text and hands the user id and text to
 * processAction. The reply comes back in onProcessUiResult, which toasts the outcome and closes
 * the screen on result code 200.
 */
package cn.mireno.milk.module.setting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;

import java.util.ArrayList;
import java.util.List;

public class FeedBackActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView title, back;
	private RelativeLayout LRelate;
	private EditText feedbackEdt;
	private TextView submitBtn;
	private RelativeLayout RRelat;
	private LoginProcessor processor;
	private String content;
	private String userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		processor = LoginProcessor.getInstance(this);
		userID = UserInfoPreferences.getInstance().getUserInfo().id;
		initView();

	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.setting_feedback));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		feedbackEdt = (EditText) findViewById(R.id.feedback_edt);
		submitBtn = (TextView) findViewById(R.id.RButton);
		submitBtn.setText(getResources().getString(R.string.submit));
		RRelat = (RelativeLayout) findViewById(R.id.RRelate);
		RRelat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			finish();
			break;
		case R.id.RRelate:
			// The id is read again rather than reusing the value from onCreate, because the user
			// may have logged in after this screen was created, through the LoginActivity that the
			// dialog below starts.
			userID = UserInfoPreferences.getInstance().getUserInfo().id;
			if (StringUtil.isNullOrEmpty(userID)) {
				showDialog();
			} else {
				content = feedbackEdt.getText().toString();
				if (StringUtil.isNullOrEmpty(content)) {
					showToast("请填写您的反馈意见");
				} else {
					showProgressDialog("正在提交您的意见...");
					// Parameters are positional: user id first, feedback text second, then a third
					// entry.
					List<String> params = new ArrayList<String>();
					params.add(userID);
					params.add(content);
					params.add("");

					processAction(processor, FusionAction.UserActionType.FEEDBACK, params);
				}
			}
			break;
		default:
			break;
		}

	}

	private void showDialog() {

		// Button presses go to the DailogListener below; its cancel callback is empty, so the
		// screen and the typed text stay as they were.
		CustomAlterDialog.createDailog(FeedBackActivity.this,
				new DailogListener(), "", "您还未登录,是否去登录？",
				getResources().getString(R.string.ok), getResources()
						.getString(R.string.cancel), true);

	}

	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(FeedBackActivity.this,
					LoginActivity.class);
			// LoginActivity is started without finishing this screen, so returning from it lands
			// back here for another submit attempt.
			startActivity(intent);

		}

		@Override
		public void onNegativeButton() {
		}

	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// This runs before the null check, so the waiting dialog is dismissed even when no
		// response arrives; in that case no toast is shown and the screen stays open.
		cancelWaitingDialog();
		if (response != null) {
			if (response.getResultCode() == 200) {
				showToast("反馈成功");
				finish();
			} else {
				showToast("反馈失败");
			}
		}
	}
}
