/*
 * Shows a success page after a password change. A button leads back to login, and the left
 * title-bar area simply closes the page.
 */
package cn.mireno.milk.module.setting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.module.user.ui.LoginActivity;

/**
 * 逻辑描述: 修改密码成功，提示用新密码重新登录
 */
public class FeedbackResultActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView title, back;
	private RelativeLayout LRelate;
	private Button login_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_result_layout);
		MilkAssistantApp.getInstance().addActivity(this);

		title = (TextView) findViewById(R.id.title);
		title.setText("修改成功");
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			finish();
			break;
		case R.id.login_btn:
			Intent intent = new Intent(this, LoginActivity.class);
			// CLEAR_TOP removes any activities above an existing LoginActivity in this task, so
			// the user lands on login instead of stacking it over older screens. Finishing this
			// page keeps it off the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
}
