/*
 * Shows a monthly milk bill: on creation it sends a GET_BILL request to PocketProcessor with the
 * stored token and the current month, and onProcessUiResult fills the count and money fields from
 * the returned MilkBillBean. Tapping the title or arrow opens a MenuView of month labels. Picking
 * one pulls the month number from the label, stores it in Month and sends the same request again.
 * The new_layout and send_layout rows open ReconListDetailActivity with the token and whatever
 * Month currently holds. A 404 result opens a relogin dialog whose positive button starts
 * LoginActivity.
 */
package cn.mireno.milk.module.pocket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.MilkBillBean;
import cn.mireno.milk.module.pocket.logic.PocketProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.TimeUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.menu.MenuView;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对账单Activity
 *
 */
public class ReconciliationActivity extends BaseActivity implements View.OnClickListener,OnMenuItemListener{
	private TextView back,title;
	private RelativeLayout LRelate;
	private TextView send_act_count;
	private TextView send_give_count;
	private TextView send_money_count;
	private TextView total_money;
	private ImageView arrow;
	private TextView new_count,new_act_count,new_give_count,new_money_count;
	private RelativeLayout new_layout, send_layout;
	private MenuView mAllAppMenu;
	private String[] strSelect;
	private String token;
	private PocketProcessor processor;
	/**
	 * Month starts as today's month in initData and is replaced in onItemClick; the detail rows
	 * read it, so they follow the last picked month.
	 */
	private int	Month;
	
	@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pocket_milk_bill_layout);
	MilkAssistantApp.getInstance().addActivity(this);
	// initView runs first so that every view setView writes to is bound before a bill result can
	// arrive.
	initView();
	initData();
}
	
	private void initData() {
		processor	= PocketProcessor.getInstance(this);
		token = UserInfoPreferences.getInstance().getToken();
		Month	= TimeUtil.getNowMonth();
		showWaitingDialog();
		// The processor gets the parameters in a fixed order: token first, then the month as a
		// string, e.g. "7".
		List<String> params = new ArrayList<String>();
		params.add(token);
		params.add(Month  + "");
		processAction(processor, FusionAction.PocketActionType.GET_BILL, params);
	}

	private void initView() {
	title	=(TextView)findViewById(R.id.title);
	title.setText(TimeUtil.getNowMonth() + "月" + "对账单");
	title.setOnClickListener(this);
	back	=(TextView)findViewById(R.id.LButton);
	back.setBackgroundResource(R.drawable.btn_back);
	LRelate=(RelativeLayout)findViewById(R.id.LRelate);
	LRelate.setOnClickListener(this);
	
	arrow =(ImageView)findViewById(R.id.arrow);
	arrow.setVisibility(View.VISIBLE);
	arrow.setOnClickListener(this);
	
	new_count     = (TextView)findViewById(R.id.new_count);
	new_act_count = (TextView)findViewById(R.id.new_act_count);
	new_give_count= (TextView)findViewById(R.id.new_give_count);
	
	send_act_count= (TextView)findViewById(R.id.send_act_count);
	send_give_count = (TextView)findViewById(R.id.send_give_count);
	send_money_count= (TextView)findViewById(R.id.send_money_count);
	new_money_count= (TextView)findViewById(R.id.new_money_count);
	total_money= (TextView)findViewById(R.id.total_money);
	new_layout = (RelativeLayout)findViewById(R.id.new_layout);
	send_layout= (RelativeLayout)findViewById(R.id.send_layout);
	send_layout.setOnClickListener(this);
	new_layout.setOnClickListener(this);
	
	
	mAllAppMenu	= new MenuView(this, arrow);
	mAllAppMenu.setListener(this);
	// Each label list starts at the current month and counts down to at most six entries, stopping
	// at January: month 12 gives 12 down to 7, month 4 gives only 4, 3, 2, 1.
	if(TimeUtil.getNowMonth() == 12){
		strSelect	= new String[] {"12月对账单", "11月对账单", "10月对账单", "9月对账单", "8月对账单", "7月对账单"};
	}else if(TimeUtil.getNowMonth() == 11){
		strSelect	= new String[] {"11月对账单", "10月对账单", "9月对账单", "8月对账单", "7月对账单", "6月对账单"};
	}else if(TimeUtil.getNowMonth() == 10){
		strSelect	= new String[] {"10月对账单", "9月对账单", "8月对账单", "7月对账单", "6月对账单", "5月对账单"};
	}else if(TimeUtil.getNowMonth() == 9){
		strSelect	= new String[] {"9月对账单", "8月对账单", "7月对账单", "6月对账单", "5月对账单", "4月对账单"};
	}else if(TimeUtil.getNowMonth() == 8){
		strSelect	= new String[] {"8月对账单", "7月对账单", "6月对账单", "5月对账单", "4月对账单", "3月对账单"};
	}else if(TimeUtil.getNowMonth() == 7){
		strSelect	= new String[] {"7月对账单", "6月对账单", "5月对账单", "4月对账单", "3月对账单", "2月对账单"};
	}else if(TimeUtil.getNowMonth() == 6){
		strSelect	= new String[] {"6月对账单", "5月对账单", "4月对账单", "3月对账单", "2月对账单", "1月对账单"};
	}else if(TimeUtil.getNowMonth() == 5){
		strSelect	= new String[] {"5月对账单", "4月对账单", "3月对账单", "2月对账单", "1月对账单"};
	}else if(TimeUtil.getNowMonth() == 4){
		strSelect	= new String[] {"4月对账单", "3月对账单", "2月对账单", "1月对账单"};
	}else if(TimeUtil.getNowMonth() == 3){
		strSelect	= new String[] {"3月对账单", "2月对账单", "1月对账单"};
	}else if(TimeUtil.getNowMonth() == 2){
		strSelect	= new String[] {"2月对账单", "1月对账单"};
	}else if(TimeUtil.getNowMonth() == 1){
		strSelect	= new String[] {"1月对账单"};
	}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.arrow:
		case R.id.title:
			// strSelect was filled once in initView, so the menu keeps the months of the day the
			// screen was created.
			mAllAppMenu.setMenuTitle(strSelect);
			mAllAppMenu.show();
			mAllAppMenu.setShow(true);
			break;
		case R.id.new_layout:
			
			Intent newIntent= new Intent(this, ReconListDetailActivity.class);
			// The row sends type 0 and send_layout sends type 1; otherwise the two intents carry
			// the same token and month extras.
			newIntent.putExtra("type", 0);
			newIntent.putExtra("token", token);
			newIntent.putExtra("month", Month);
			startActivity(newIntent);
			break;
		case R.id.send_layout:
			Intent sendIntent= new Intent(this, ReconListDetailActivity.class);
			sendIntent.putExtra("type", 1);
			sendIntent.putExtra("token", token);
			sendIntent.putExtra("month", Month);
			startActivity(sendIntent);
		
			break;
		case R.id.LRelate:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(int position, String title) {
	this.title.setText(title);
	// Every non-digit is stripped, so "11月对账单" becomes "11", which the chain below maps to 11;
	// text with no matching number leaves month at 0.
	String regEx="[^0-9]";
	Pattern p = Pattern.compile(regEx);
	Matcher m = p.matcher(title);
	String num	= m.replaceAll("").trim();
	int month	= 0;
	if(num.equals("1")){
		month	= 1;
	}else if(num.equals("2")){
		month	= 2;
	}else if(num.equals("3")){
		month	= 3;
	}else if(num.equals("4")){
		month	= 4;
	}else if(num.equals("5")){
		month	= 5;
	}else if(num.equals("6")){
		month	= 6;
	}else if(num.equals("7")){
		month	= 7;
	}else if(num.equals("8")){
		month	= 8;
	}else if(num.equals("9")){
		month	= 9;
	}else if(num.equals("10")){
		month	= 10;
	}else if(num.equals("11")){
		month	= 11;
	}else if(num.equals("12")){
		month	= 12;
	}
	// Month is replaced before the reply arrives, so the detail rows use the chosen month even if
	// this request fails.
	Month	= month;
	
	Logger.i("tag", month +"");
	showWaitingDialog();
	List<String> params = new ArrayList<String>();
	params.add(token);
	params.add(month  + "");
	processAction(processor, FusionAction.PocketActionType.GET_BILL, params);
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The waiting dialog is cancelled for every action id, not only GET_BILL.
		cancelWaitingDialog();
		MilkBillBean mBean	= null;
		switch (request.getActionId()) {
		case FusionAction.PocketActionType.GET_BILL:
			// A null response leaves the views as they were and shows no toast.
			if(response != null){
				int resultCode = response.getResultCode();
				// Only 200 yields a bean; on 404 the relogin dialog opens and mBean stays null, so
				// setView also shows the no-bill toast.
				if(resultCode == 200) {
					mBean	= (MilkBillBean)response.getResultData();
				}else if(resultCode == 404) {
					this.showReLogDialog();
				}else{
					mBean	= null;
				}
				setView(mBean);
			}
			break;
		default:
			break;
		}
	}
	protected void showReLogDialog() {
		
		CustomAlterDialog
		.createDailog(
				ReconciliationActivity.this,
				new DailogListener(),
				"提示",
				"您的身份已过期，请重新登录！",
				getResources().getString(R.string.relogin_ok),
				getResources().getString(
						R.string.relogin_cancel), true);
	}
	
	private void setView(MilkBillBean mBean) {
		if(mBean != null){
			// The counts are split across two views: realitymilk is written with a trailing "/"
			// and give next to it, e.g. "20/" and "2".
			new_count.setText("(" + mBean.ordersize + ")");
			new_act_count.setText(mBean.realitymilk  +"/");
			new_give_count.setText(mBean.give+"");
			// A zero amount is written as "￥0" directly; otherwise "#.##" keeps up to two decimals
			// and drops trailing zeros, e.g. 12.5 gives "￥12.5" and 30.0 gives "￥30". The same
			// monthlyNumber fills both total_money and send_money_count.
			if(mBean.monthlyNumber == 0){
				total_money.setText("￥0");
				send_money_count.setText("￥0");
			}else{
				total_money.setText("￥"+new DecimalFormat("#.##").format(mBean.monthlyNumber));
				send_money_count.setText("￥"+new DecimalFormat("#.##").format(mBean.monthlyNumber));
			}
			// total goes only to new_money_count, formatted the same way as monthlyNumber above.
			if(mBean.total == 0){
				new_money_count.setText("￥0");
			}else{
				new_money_count.setText("￥"	+ new DecimalFormat("#.##").format(mBean.total));
			}
			send_act_count.setText(mBean.actualmilk +"/");
			send_give_count.setText(mBean.actualgive+"");
		}else{
			// A null bean comes from a non-200 code or a 200 reply with no result data.
			showToast("没有本月账单");
		}
	}
	/**
	 * Handles the relogin dialog's buttons; only the positive one acts.
	 */
	private class DailogListener implements OnDailogListener{

		@Override
		public void onPositiveButton() {
			// LoginActivity is started without finishing this screen, so it stays on the back
			// stack.
			Intent loginIntent = new Intent(ReconciliationActivity.this,
					LoginActivity.class);
			startActivity(loginIntent);
		}

		@Override
		public void onNegativeButton() {
		}
		
	}
}
