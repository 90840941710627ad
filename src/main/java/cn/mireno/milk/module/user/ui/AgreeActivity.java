/*
 * Shows the user agreement on first use. Tapping agree stores the agreed flag in
 * UserInfoPreferences, opens ContentFragment and finishes this screen, so Back does not return
 * here.
 */
package cn.mireno.milk.module.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.module.main.ContentFragment;

/**
 * 逻辑描述: 首次使用的用户协议，同意后进入主页
 */
public class AgreeActivity extends BaseActivity implements View.OnClickListener {

	private TextView title;
	private Button agree_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agree_layout);
		MilkAssistantApp.getInstance().addActivity(this);

		title = (TextView) findViewById(R.id.title);
		title.setText("用户协议");
		agree_btn = (Button) findViewById(R.id.agree_btn);
		agree_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agree_btn:
			// Stored through the preferences singleton so the choice outlives this activity.
			UserInfoPreferences.getInstance().SetisAgree(true);
			startActivity(new Intent(this, ContentFragment.class));
			finish();
			break;
		default:
			break;
		}
	}
}
