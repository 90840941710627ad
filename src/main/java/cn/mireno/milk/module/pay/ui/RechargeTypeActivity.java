/*
 * Lets the user choose a recharge method, then opens RechargeActivity with a "type" extra: the
 * Alipay row sends "0" and the card row sends "1". RechargeActivity compares these exact strings
 * to pick its payment path, so both sides must keep the same values.
 */
package cn.mireno.milk.module.pay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;

/**
 * 选择充值方式界面
 */
public class RechargeTypeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 标题
	 */
	private TextView title;
	/**
	 * 返回上一页按钮
	 */
	private TextView back;
	/** 返回按钮所在的relativelayout */
	private RelativeLayout LRelate;
	
	/**
	 * Clickable rows for the two recharge methods; both send their clicks to onClick.
	 */
	RelativeLayout zhifub, card_lay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_recharge_type_layout);
		MilkAssistantApp.getInstance().addActivity(this);

		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.pay_recharge));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);

		// 返回relativelayout
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		
		zhifub = (RelativeLayout)findViewById(R.id.zhifub_lay);
		card_lay = (RelativeLayout)findViewById(R.id.card_lay);
		zhifub.setOnClickListener(this);
		card_lay.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			// Only closes this screen; no result is passed back.
			finish();
			break; 
		case R.id.zhifub_lay:
			Intent alipayIntent = new Intent(this, RechargeActivity.class);
			//参数不可改
			alipayIntent.putExtra("type", "0");
			startActivity(alipayIntent);
			break;
			
		case R.id.card_lay:
			Intent cardIntent = new Intent(this, RechargeActivity.class);
			//参数不可改
			cardIntent.putExtra("type", "1");
			startActivity(cardIntent);
			break;
		default:
			break;
		}
	} 
 
}
