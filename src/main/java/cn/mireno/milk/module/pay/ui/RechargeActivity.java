/*
 * Recharge screen: the user picks or types an amount and pays by Alipay or UnionPay, chosen by the
 * "type" extra ("0" or "1") that RechargeTypeActivity sets. The preset radio buttons and the
 * amount field keep each other in step through the group listener and MyTextWatcher. The UnionPay
 * path first asks the server for an order (SEND_UNIONPAY), then launches the UnionPay payment
 * activity, and on success onActivityResult reports back with the saved orderId. The Alipay path
 * starts the order through AlipayUtil, whose result arrives at mHandler, which then submits it to
 * the server through subimtData. Server replies come back to onProcessUiResult, where result code
 * 200 counts as success.
 */
package cn.mireno.milk.module.pay.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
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
import cn.mireno.milk.modle.UnionBean;
import cn.mireno.milk.module.pay.alipayutil.AlipayUtil;
import cn.mireno.milk.module.pay.alipayutil.Result;
import cn.mireno.milk.module.pay.logic.PayProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.RadioGroup;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值金额
 */
@SuppressLint("HandlerLeak")
public class RechargeActivity extends BaseActivity implements View.OnClickListener {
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
	 * 金额输入框
	 */
	private EditText sum_edt;

	/**
	 * 下一步按钮
	 */
	private Button next_btn;
	/**
	 * 充值金额
	 */
	private RadioGroup group;

	private RadioButton fifty_btn;
	private RadioButton one_hundred_btn;
	private RadioButton two_hundred_btn;
	private RadioButton five_hundred_btn;
	private RadioButton one_thou_btn;
	private RadioButton two_thou_btn;

	/**
	 * Read once in initData; when it is empty, the next button shows the login dialog instead of
	 * starting any payment.
	 */
	private String userID;
	/**
	 * Raw text of the amount field taken at the moment the next button is pressed; only emptiness
	 * is checked.
	 */
	private String sum = "";
	/**
	 * "0" selects Alipay and "1" selects UnionPay; any other value makes the next button do
	 * nothing after the amount check passes.
	 */
	private String type = "";

	private String union_data = "";
	private PayProcessor processor;
	/**
	 * Sent as the first parameter of both server recharge submissions (Alipay and UnionPay).
	 */
	private String token;

	private AlipayUtil alipayUtil;
	/**
	 * Filled by mHandler from the Alipay result just before subimtData runs, which reads it as the
	 * fourth parameter.
	 */
	private String alipay_str = "";
	/**
	 * Set from the SEND_UNIONPAY response before the UnionPay activity starts, and read later in
	 * onActivityResult, so that response must arrive before the payment result.
	 */
	private String orderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_recharge_layout);
		MilkAssistantApp.getInstance().addActivity(this);

		initView();
		initData();
	}

	private void initData() {
		processor = PayProcessor.getInstance(this);
		userID = UserInfoPreferences.getInstance().getUserInfo().id;
		token = UserInfoPreferences.getInstance().getToken();
		Intent intent = getIntent();
		if (intent != null) {
			type = intent.getStringExtra("type");
		}
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.pay_recharge_amount));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);

		// 返回relativelayout
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);

		sum_edt = (EditText) findViewById(R.id.sum_edt);
		sum_edt.addTextChangedListener(new MyTextWatcher());
		fifty_btn = (RadioButton) findViewById(R.id.fifty_btn);
		one_hundred_btn = (RadioButton) findViewById(R.id.one_hundred_btn);
		two_hundred_btn = (RadioButton) findViewById(R.id.two_hundred_btn);
		five_hundred_btn = (RadioButton) findViewById(R.id.five_hundred_btn);
		one_thou_btn = (RadioButton) findViewById(R.id.one_thou_btn);
		two_thou_btn = (RadioButton) findViewById(R.id.two_thou_btn);

		alipayUtil = new AlipayUtil(this);

		next_btn = (Button) findViewById(R.id.finish_btn);
		next_btn.setOnClickListener(this);

		group = (RadioGroup) findViewById(R.id.radioGroup);

		// Choosing a preset writes its amount into the field; that text change also fires
		// MyTextWatcher, which checks the same button again.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.fifty_btn) {
					sum_edt.setText("50");
				} else if (checkedId == R.id.one_hundred_btn) {
					sum_edt.setText("100");
				} else if (checkedId == R.id.two_hundred_btn) {
					sum_edt.setText("200");
				} else if (checkedId == R.id.five_hundred_btn) {
					sum_edt.setText("500");
				} else if (checkedId == R.id.one_thou_btn) {
					sum_edt.setText("1000");
				} else if (checkedId == R.id.two_thou_btn) {
					sum_edt.setText("2000");
				}
				// Moves the cursor to the end of the new text, e.g. after "1000" is set, the
				// cursor sits after the last zero, so further typing appends.
				sum_edt.setSelection(sum_edt.getText().length());
			}
		});
	}

	private void showDialog() {
		CustomAlterDialog.createDailog(this, new DailogListener(), "", "您还未登录,是否去登录？",
				getResources().getString(R.string.ok), getResources().getString(R.string.cancel), true);
		
	}
	
	/**
	 * 对话框监听事件
	 */
	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(RechargeActivity.this, LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
		}

	}

	/**
	 * 金额输入框监听事件
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		/**
		 * Matches the whole trimmed text against the six presets. For example, "500" checks
		 * five_hundred_btn and unchecks only fifty_btn, leaving the rest as they were. Any other
		 * text, such as "75" or an empty field, unchecks all six.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String searchString = sum_edt.getText().toString().trim();
			if (searchString.equals("50")) {
				fifty_btn.setChecked(true);
				five_hundred_btn.setChecked(false);
			} else if (searchString.equals("100")) {
				one_hundred_btn.setChecked(true);
				one_thou_btn.setChecked(false);
			} else if (searchString.equals("200")) {
				two_thou_btn.setChecked(false);
				two_hundred_btn.setChecked(true);
			} else if (searchString.equals("500")) {
				fifty_btn.setChecked(false);
				five_hundred_btn.setChecked(true);
			} else if (searchString.equals("1000")) {
				one_hundred_btn.setChecked(false);
				one_thou_btn.setChecked(true);
			} else if (searchString.equals("2000")) {
				two_hundred_btn.setChecked(false);
				two_thou_btn.setChecked(true);
			} else {
				fifty_btn.setChecked(false);
				one_hundred_btn.setChecked(false);
				two_hundred_btn.setChecked(false);
				five_hundred_btn.setChecked(false);
				one_thou_btn.setChecked(false);
				two_thou_btn.setChecked(false);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_btn:
			// The login check comes before the amount check, so a logged-out user gets the dialog
			// even with an empty field.
			if (StringUtil.isNullOrEmpty(userID)) {
				showDialog();
				return;
			}
			sum = sum_edt.getText().toString();
			if (StringUtil.isNullOrEmpty(sum)) {
				showToast("请输入充值金额");
				return;
			}
			// 银联充值
			if (type.equals("1")) {
				showProgressDialog("正在提交...");

				// The server action takes the amount first, then the constant "1".
				List<Object> params = new ArrayList<Object>();
				params.add(sum);
				params.add("1");
				processAction(processor, FusionAction.PayActionType.SEND_UNIONPAY, params);
			} else if (type.equals("0")) {
				// 支付宝充值
				String orderInfo = AlipayUtil.CreateNewOrderInfo("会员充值", "会员充值", sum);
				// The payment runs outside this method; its outcome is delivered later as a
				// message to mHandler.
				alipayUtil.StartOrder(orderInfo, mHandler);
			}

			break;
		case R.id.LRelate:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the amount from the field again rather than from sum. It sends the token, the amount,
	 * an empty string and the Alipay result string, in that order.
	 */
	private void subimtData() {
		showProgressDialog("正在提交数据，请稍等...");

		List<Object> params = new ArrayList<Object>();
		params.add(token);
		params.add(sum_edt.getText().toString());
		params.add("");
		params.add(alipay_str);
		processAction(processor, FusionAction.PayActionType.ALIPAY_RECHARGET, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no returned data, nothing happens and no toast is shown.
		if (data != null) {
			// Compared case-insensitively; a value other than success, fail or cancel is ignored
			// silently.
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				String msg = "支付成功！";
				showToast(msg);

				// 银联充值提交数据
				showProgressDialog("正在提交服务器...");

				// The server receives the token, the "success" string and the order id saved from
				// the earlier SEND_UNIONPAY reply.
				List<Object> params = new ArrayList<Object>();
				params.add(token);
				params.add(str);
				params.add(orderId);
				processAction(processor, FusionAction.PayActionType.UNIONPAY_RECHARGET, params);

			} else if (str.equalsIgnoreCase("fail")) {
				String msg = "支付失败！";
				showToast(msg);
			} else if (str.equalsIgnoreCase("cancel")) {
				String msg = "用户取消了支付";
				showToast(msg);
			}
		}
	}

	/**
	 * 对Action结果进行处理
	 */
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);

		// The waiting dialog is closed before the switch, for every action id. A null response
		// then shows no toast at all.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		// 充值支付宝
		case FusionAction.PayActionType.ALIPAY_RECHARGET: {
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					showToast("充值成功");
					// Clearing the field also unchecks every preset button through MyTextWatcher.
					sum_edt.setText("");
				} else {
					showToast("充值失败");
				}
			}
		}
			break;
		// 充值支付银联成功之后向服务器发送数据
		case FusionAction.PayActionType.UNIONPAY_RECHARGET: {
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					showToast("提交成功");
					sum_edt.setText("");
				} else {
					showToast("提交失败");
				}
			}
		}
			break;
		// 充值银联
		case FusionAction.PayActionType.SEND_UNIONPAY:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					// The reply data is cast to UnionBean. Its sendid is handed to the UnionPay
					// launcher with the mode string "00", and the payment screen's result returns
					// to onActivityResult.
					UnionBean result = (UnionBean) response.getResultData();
					orderId = result.orderId;
					UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, result.sendid,
							"00");
				} else {
					showToast("充值失败");
				}
			}
			break;
		}
	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there and can show toasts.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			// msg.obj is parsed as a Result string before the switch, for every message value.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case AlipayUtil.RQF_PAY:
			case 2:
				// Only the status "9000" leads to a server submission.
				if (result.getResultStatus().equals("9000")) {
					showToast("支付成功");
					// Stored before subimtData is called, because that method reads the field, not
					// a parameter.
					alipay_str = result.getResultStr();
					Logger.i("tag", "9000 支付成功" + alipay_str);

					subimtData();
				} else { // 判断resultStatus 为非"9000"则代表可能支付失败
					showToast("支付失败");
				}

				break;
			// Messages 100 and 400 only write a log line; they change no state.
			case 100:
				Logger.i("tag", "支付成功");
				break;
			case 400:
				Logger.i("tag", "设置余额出错");
				break;
			}
		}

	};

}
