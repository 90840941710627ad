/*
 * Shows the terms-of-use page. It sets the title bar, registers itself in the application's
 * activity list, and closes when the left title-bar area is tapped.
 */
package cn.mireno.milk.module.setting.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;

/**
 * 逻辑描述: 使用条款
 */
public class DealActivity extends BaseActivity implements View.OnClickListener {

	private TextView title, back;
	private RelativeLayout LRelate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_layout);
		MilkAssistantApp.getInstance().addActivity(this);

		title = (TextView) findViewById(R.id.title);
		title.setText("使用条款");
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		// The whole left area takes the tap that finishes the page, not just the back icon.
		LRelate.setOnClickListener(this);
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
}
