/*
 * Lets the user pick a sex and hands the choice back to the activity that started this one for a
 * result. Tapping the man or woman row sets RESULT_OK with a "sex" extra that holds the chosen
 * label, then finishes. Tapping the back bar finishes without a result.
 */
package cn.mireno.milk.module.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;

public class SexChooseActivity extends BaseActivity implements View.OnClickListener{

	
	private TextView title, back;

	private RelativeLayout LRelate; 
	private RelativeLayout womanLay, manLay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sex_select_layout);
		// Registers with the application's activity list, as the other screens here do.
		MilkAssistantApp.getInstance().addActivity(this);
		initView();
	
	}
	
	private void initView() {
		
		title = (TextView) findViewById(R.id.title);
		title.setText("性别");
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		
		womanLay = (RelativeLayout) findViewById(R.id.womanLay);
		
		manLay = (RelativeLayout) findViewById(R.id.manLay);
		
		manLay.setOnClickListener(this);
		womanLay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.manLay:
			Intent manIntent = new Intent();
			manIntent.putExtra("sex" ,"男");
			this.setResult(RESULT_OK, manIntent);
			finish();
			break;
		case R.id.womanLay:
			Intent womanIntent = new Intent();
			womanIntent.putExtra("sex" ,"女");
			this.setResult(RESULT_OK, womanIntent);
			finish();
			break;
		// Finishing without setResult leaves the default RESULT_CANCELED, which
		// UserInfoActivity.onActivityResult ignores, so the shown sex stays unchanged.
		case R.id.LRelate:
			finish();
			break;
		}
	}
}
