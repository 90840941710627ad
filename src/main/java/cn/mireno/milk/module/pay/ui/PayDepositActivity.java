/*
 * Shows a static screen, opened from the pay fragment's withdraw button, whose only actions are
 * dialling a fixed support number and closing.
 */
package cn.mireno.milk.module.pay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;

public class PayDepositActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * title
	 */
	private TextView title, back;
	private RelativeLayout  LRelate;
	/**
	 * 联系客服电话
	 */
	private LinearLayout tel_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_deposits);
		MilkAssistantApp.getInstance().addActivity(this);
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.pay_deposit));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		tel_layout = (LinearLayout) findViewById(R.id.tel_layout);
		tel_layout.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tel_layout:
			// ACTION_CALL places the call straight away instead of opening the dialer, so Android
			// needs the call-phone permission for this intent to start.
			Intent intent = new Intent(
                    android.content.Intent.ACTION_CALL, Uri.parse("tel:"
                            + "4001234567"));
            startActivity(intent);
			break;
		case R.id.LRelate:
			// The left header area acts as the back button; finish() returns to whichever screen
			// started this one.
			finish();
			break;
		}
	}
}
