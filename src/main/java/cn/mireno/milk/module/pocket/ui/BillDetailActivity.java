/*
 * Shows one milk order's details: onCreate binds the views, then sends the order ID, type and
 * token from the launching intent to the pocket processor as a GET_ORDER_DETAIL action, and
 * onProcessUiResult receives the reply. On a 200 code the reply's PocketBean is kept in a field
 * and copied into the text views and the delivery-time list, while a 404 code asks the user to log
 * in again. The kept bean is what the header's right button uses to open a chat, and the phone row
 * dials the number setView wrote. The logged-in user's stored type decides both whether that chat
 * button shows and which status labels are used.
 */
package cn.mireno.milk.module.pocket.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.PocketBean;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.pocket.adapter.SendTimeAdapter;
import cn.mireno.milk.module.pocket.logic.PocketProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.ExpandListView;
import cn.mireno.milk.view.OnDailogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单详情
 * 
 */
public class BillDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView back, title, right_btn;
	private RelativeLayout LRelat, rightLayout,tel_lay;

	private TextView milk_type_txt,price_txt,plan_txt,leave_txt,tel_txt;
	private TextView address_txt,receive_txt,count_txt,favour_txt,total_money_txt;
	private TextView created_txt,statue_txt,accept_txt;
	private ExpandListView listView;
	private SendTimeAdapter mAdapter;
	
	private PocketProcessor processor;
	/**
	 * Taken from the "orderID" extra; when it is null or empty no request is sent and the layout's
	 * default texts stay.
	 */
	private String orderId ;
	/**
	 * Set only by a 200 detail reply and null until then, which the chat button checks before
	 * using it.
	 */
	private PocketBean pocketBean;
	
	/**
	 * Both are overwritten by the intent extras, possibly with null, and sent as the second and
	 * third request parameters.
	 */
	private String type = "";
	private String token ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pocket_milk_detail_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		// Views must be bound before initData starts the request, since the reply is written into
		// them.
		initView();
		initData();
	}
	
	private void initData() {
		processor = PocketProcessor.getInstance(this);
		Intent intent = getIntent();
		if(intent!=null) {
			orderId = intent.getStringExtra("orderID");
			type = intent.getStringExtra("type");
			token = intent.getStringExtra("token");
			if (!StringUtil.isNullOrEmpty(orderId)) {
				showWaitingDialog();
				// Parameters are kept in the order order ID, type, token.
				List<String> params = new ArrayList<String>();
				params.add(orderId);
				params.add(type);
				params.add(token);
				processAction(processor, FusionAction.PocketActionType.GET_ORDER_DETAIL, params);
			}
		}
	}
	
	private void initView(){
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.pocket_milk_detail));
		right_btn = (TextView) findViewById(R.id.RButton);
		right_btn.setBackgroundResource(R.drawable.icon_talk);
		rightLayout = (RelativeLayout) findViewById(R.id.RRelate);
		rightLayout.setOnClickListener(this);
		
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelat = (RelativeLayout) findViewById(R.id.LRelate);
		LRelat.setOnClickListener(this);
		
		milk_type_txt = (TextView) findViewById(R.id.milk_type_txt);
		price_txt = (TextView) findViewById(R.id.price_txt);
		plan_txt = (TextView) findViewById(R.id.plan_txt);
		leave_txt = (TextView) findViewById(R.id.leave_txt);
		tel_txt = (TextView) findViewById(R.id.tel_txt);
		address_txt = (TextView) findViewById(R.id.address_txt);
		tel_lay = (RelativeLayout) findViewById(R.id.tel_lay);
		
		receive_txt = (TextView) findViewById(R.id.receive_txt);
		count_txt = (TextView) findViewById(R.id.count_txt);
		favour_txt = (TextView) findViewById(R.id.favour_txt);
		total_money_txt = (TextView) findViewById(R.id.total_money_txt);
		
		created_txt = (TextView) findViewById(R.id.created_txt);
		statue_txt = (TextView) findViewById(R.id.statue_txt);
		accept_txt = (TextView) findViewById(R.id.accept_txt);
		tel_lay.setOnClickListener(this);
		
		listView = (ExpandListView) findViewById(R.id.expand_list);
		// Users whose stored type is set to anything other than "0" get no chat button; an empty
		// or "0" type keeps it.
		if(!StringUtil.isNullOrEmpty(UserInfoPreferences.getInstance().getUserInfo().type)&&!UserInfoPreferences.getInstance().getUserInfo().type.equals("0")) {
			right_btn.setVisibility(View.GONE);
			rightLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tel_lay:
			// Dials whatever setView put in the phone field, so before a reply, or with no phone,
			// the tap does nothing; ACTION_CALL places the call directly and needs the call-phone
			// permission.
			if(!StringUtil.isNullOrEmpty(tel_txt.getText().toString())){
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel_txt.getText().toString()));  
				startActivity(intent); 
			}
			break;
		case R.id.LRelate:
			finish();
			break;
		case R.id.RRelate:
			// 详情尚未加载时不进入会话
			if (pocketBean == null) {
				break;
			}
			Intent intent = new Intent(this, ConversationActivity.class);
			intent.putExtra("targetName", pocketBean.orderusername);
			// The chat target ID is the order's xmppid prefixed with "p", e.g. xmppid 42 gives
			// "p42".
			intent.putExtra("targetId", "p"+pocketBean.xmppid);
			intent.putExtra("targetHead", pocketBean.head);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The waiting dialog is dismissed for every reply, before the action or result code is
		// checked.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.PocketActionType.GET_ORDER_DETAIL:{
			// A null response only closes the dialog and shows nothing.
			if(response!=null){
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					pocketBean = (PocketBean) response.getResultData();
					setView(pocketBean);
				}else if(resultCode == 404) {
					showReLogDialog();
				} else {
					showToast("获取详情失败");
				}
			}
			break;
			}
		}
	}
	
	/**
	 * The positive button opens LoginActivity on top of this screen, which is not finished; the
	 * negative button does nothing.
	 */
	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(this, new DailogListener(), "提示", "您的身份已过期，请重新登录！",
				getResources().getString(R.string.relogin_ok),
				getResources().getString(R.string.relogin_cancel),true);
	}

	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(BillDetailActivity.this, LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
		}
	}
	
	private void setView(PocketBean pocketBean) {
		milk_type_txt.setText(pocketBean.varieties);
		price_txt.setText("￥"+pocketBean.price);
		plan_txt.setText(pocketBean.setmeal);
		// Remaining count gets a bottle suffix, e.g. surplus 5 shows "5瓶".
		leave_txt.setText(new StringBuilder(String.valueOf(pocketBean.surplus)).append("瓶").toString());
		tel_txt.setText(pocketBean.phone);
		receive_txt.setText(pocketBean.username);
		address_txt.setText(pocketBean.address);
		count_txt.setText(""+pocketBean.num);
		favour_txt.setText(pocketBean.discount);
		total_money_txt.setText("￥"+pocketBean.totalamount);
		created_txt.setText(pocketBean.time);
		// Users with an empty or "0" type get the full mapping, where states 1 and 8 both read as
		// being assigned; state 4 and any unlisted value leave the text already shown.
		if (StringUtil.isNullOrEmpty(UserInfoPreferences.getInstance().getUserInfo().type) || UserInfoPreferences.getInstance().getUserInfo().type.equals("0")) {
			switch (pocketBean.state) {
			case 0:
				statue_txt.setText("未指派");
				break;
			case 8:
			case 1:
				statue_txt.setText("指派中");
				break;
			case 2:
				statue_txt.setText("已接受");
				break;
			case 3:
				statue_txt.setText("已完成");
				break;
			case 5:
				statue_txt.setText("已取消");
				break;
			case 6:
				statue_txt.setText("已中止");
				break;
			case 7:
				statue_txt.setText("已拒接");
				break;
			}
		}else{
			// Other user types only get labels for states 1 and 8 (not accepted) and 2 (accepted);
			// every other state keeps the text already shown.
			switch (pocketBean.state) {
			case 8:
			case 1:
				statue_txt.setText("未接受");
				break;
			case 2:
				statue_txt.setText("已接受");
				break;
			}
		}
		
		// An empty accept value is shown as "无" rather than left blank.
		if(!StringUtil.isNullOrEmpty(pocketBean.accept)){
			accept_txt.setText(pocketBean.accept);
		}else{
			accept_txt.setText("无");
		}
		
		// A new adapter is built on each successful reply, so a repeated reply replaces the
		// delivery list instead of appending to it.
		mAdapter = new SendTimeAdapter(this,pocketBean.delivery);
		listView.setAdapter(mAdapter);
	}

}
