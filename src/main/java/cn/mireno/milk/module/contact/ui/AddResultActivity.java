/*
 * Confirmation screen shown after an employee is added. The right-hand title button and the back
 * area both just close it, while the continue button opens a new AddContactActivity and closes
 * this screen so another employee can be entered.
 */
package cn.mireno.milk.module.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;

public class AddResultActivity extends BaseActivity  implements View.OnClickListener{
	
	private TextView title;
	private  TextView finish_btn;
	private RelativeLayout rightLayout;
	private TextView back;
	private RelativeLayout LRelate;
	Button continue_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_add_result_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.contact_success));
		
		// The right-hand title TextView is reused as the "finished" button; the click listener
		// sits on its RRelate container.
		finish_btn =  (TextView)findViewById(R.id.RButton);
		finish_btn.setText(getResources().getString(R.string.contact_finished));
		rightLayout = (RelativeLayout) findViewById(R.id.RRelate);
		rightLayout.setOnClickListener(this);
		
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		
		continue_btn = (Button)findViewById(R.id.continue_btn);
		continue_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.RRelate:
				finish();
				break;
			case R.id.LRelate:
				finish();
				break;
			case R.id.continue_btn:
				// AddContactActivity finished itself before opening this screen, so this starts a
				// fresh form with empty fields.
				Intent intent = new Intent(AddResultActivity.this, AddContactActivity.class);
				startActivity(intent);
				// Finishing keeps result screens from piling up when several employees are added
				// in a row.
				finish();
				break;
			default:
				break;
			}
	}

}
