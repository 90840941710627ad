/*
 * Shows one month's order list with its total: the launching intent gives a type, token and month,
 * which set the title and are sent as string parameters in a GET_BILLLIST action to the pocket
 * processor. onProcessUiResult takes the BillBean from a 200 reply and setView fills the total
 * label, amount and list; a 404 reply asks the user to log in again, and any other code leaves the
 * screen unchanged. The TYPE read in initData is read again in setView to pick the total's label.
 */
package cn.mireno.milk.module.pocket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.modle.BillBean;
import cn.mireno.milk.module.pocket.adapter.BillAdapter;
import cn.mireno.milk.module.pocket.logic.PocketProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表详情
 * 
 */
public class ReconListDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView back, title;
	private TextView total_money_hint;
	private TextView total_money;
	private RelativeLayout LRelat;
	/**
	 * Month number from the intent, default 0; used in the title and as a request parameter.
	 */
	private int month;
	private String token;
	private ListView listView;
	
	private PocketProcessor processor;
	private BillAdapter mAdapter;
	/**
	 * Order kind from the "type" extra; it picks both the title and the label above the total.
	 */
	private int TYPE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pocket_bill_new_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		initView();
		initData();
	}
	
	private void initData() {
		processor = PocketProcessor.getInstance(this);
		Intent intent = getIntent();
		if(intent!=null) {
			TYPE = intent.getIntExtra("type", 0); //0.新增订单; 其他.已送订单
			token = intent.getStringExtra("token");
			month = intent.getIntExtra("month", 0);
			if(TYPE == 0){
				// E.g. month 3 with TYPE 0 gives the title "3月新增订单".
				title.setText(new StringBuilder(String.valueOf(month)).append("月新增订单").toString());
			}else{
				title.setText(new StringBuilder(String.valueOf(month)).append("月已送订单").toString());
			}
		}
		
		showProgressDialog("加载中...");
		// Parameters go in the order token, month, type, the two numbers as strings, e.g. month 3
		// becomes "3".
		List<Object> params = new ArrayList<Object>();
		params.add(token);
		params.add(""+month);
		params.add(""+TYPE);
		processAction(processor, FusionAction.PocketActionType.GET_BILLLIST, params);
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		// 标题宽高改为自适应内容
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
		linearParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		linearParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		title.setLayoutParams(linearParams);

		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelat = (RelativeLayout) findViewById(R.id.LRelate);
		LRelat.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.list);
		total_money_hint = (TextView) findViewById(R.id.total_money_hint);
		total_money = (TextView) findViewById(R.id.total_money);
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
	
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// Runs for every reply, before the action is checked.
		cancelWaitingDialog();
		BillBean mBean = null;
		switch (request.getActionId()) {
		case FusionAction.PocketActionType.GET_BILLLIST:{
			if(response!=null){
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					mBean = (BillBean) response.getResultData();
				}else if(resultCode == 404) {
					showReLogDialog();
				} else {
					mBean = null;
				}
				// Also reached for 404 and other failures with a null bean, in which case setView
				// changes nothing.
				setView(mBean);
			}
			break;
			}
		}
	}
	
	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(this, new DailogListener(), "提示", "您的身份已过期，请重新登录！",
				getResources().getString(R.string.relogin_ok),
				getResources().getString(R.string.relogin_cancel),true);
	}

	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(ReconListDetailActivity.this, LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
		}
	}
	
	private void setView(BillBean mBean) {
		if (mBean != null) {
			if(TYPE == 0){
				total_money_hint.setText("总金额");
			}else{
				total_money_hint.setText("月结金额");
			}
			
			// Money is compared through doubleValue(); zero is written as "￥0" directly, other
			// amounts use "#.##", which drops trailing zeros and keeps at most two decimals, e.g.
			// 12.5 gives "￥12.5" and 3.456 gives "￥3.46".
			if(mBean.money.doubleValue()==0.0){
				total_money.setText("￥0");
			}else{
				total_money.setText("￥"+new DecimalFormat("#.##").format(mBean.money));
			}
			
			// Each reply builds a fresh adapter from billelist, replacing the earlier list.
			mAdapter = new BillAdapter(this,mBean.billelist);
			listView.setAdapter(mAdapter);
		}
	}

}
