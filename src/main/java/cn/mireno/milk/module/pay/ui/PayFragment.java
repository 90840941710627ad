/*
 * Shows the account summary inside the main content activity: the total and withdrawable amounts,
 * plus buttons to recharge, withdraw, open the transaction list and open the side menu. On every
 * onResume it reads the stored token and, if there is one, asks PayProcessor for the totals
 * through processAction. The reply comes back in onProcessUiResult, which fills in both amounts
 * or, on code 404, offers a fresh login. initView runs inside onCreateView before any click or
 * result arrives, because both handlers use the view fields it sets.
 */
package cn.mireno.milk.module.pay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.PayCount;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.pay.logic.PayProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;

import java.text.DecimalFormat;

public class PayFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * title
	 */
	private TextView title, back, payment_btn;
	private RelativeLayout  LRelate, RRelate;
	/**
	 * 参数
	 */
	private ViewGroup.LayoutParams lp;
	private String token;
	/**
	 * 账户总金额，可用提现总金额
	 */
	private TextView total_money,extract_money;
	/**
	 * 充值，提现按钮
	 */
	private Button recharge_btn, extract_btn;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.pay_layout, null);
		initView();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MilkAssistantApp.getInstance().addActivity(getActivity());
	}


	private void initView() {
		title = (TextView) mView.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.pay_title));
		back = (TextView) mView.findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.menu);
		LRelate = (RelativeLayout) mView.findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		payment_btn = (TextView) mView.findViewById(R.id.RButton);
		payment_btn.setText(getResources().getString(R.string.pay_detail));
		RRelate = (RelativeLayout) mView.findViewById(R.id.RRelate);
		RRelate.setOnClickListener(this);
		// Gives the right header area a fixed width from top_txt_width and full height. The same
		// LayoutParams object is changed and then set back, so the view picks up the new size.
		lp = RRelate.getLayoutParams();
		lp.width = (int) getResources().getDimension(R.dimen.top_txt_width);
	    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    RRelate.setLayoutParams(lp);
		
	    total_money = (TextView) mView.findViewById(R.id.total_money);
	    extract_money = (TextView) mView.findViewById(R.id.extract_money);
		recharge_btn = (Button) mView.findViewById(R.id.recharge_btn);
		recharge_btn.setOnClickListener(this);
		extract_btn = (Button) mView.findViewById(R.id.extract_btn);
		extract_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.extract_btn:
		    intent = new Intent(getActivity(), PayDepositActivity.class);
            startActivity(intent);
			break;
		case R.id.recharge_btn:
	        intent = new Intent(getActivity(), RechargeTypeActivity.class);
            startActivity(intent);
            break;
		case R.id.LRelate:
			// The host activity is cast to ContentFragment, so this fragment only works when
			// hosted there; any other host throws ClassCastException here.
			ContentFragment content = (ContentFragment) getActivity();
			content.showLeft();
			break;
		case R.id.RRelate:
	        intent = new Intent(getActivity(), PaymentDetailListActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Looked up again on each resume; processAction sends the totals request through it.
	 */
	private PayProcessor processor;
	@Override
	public void onResume() {
		super.onResume();
		// The token is read again on every resume, so a login finished on another screen (such as
		// after the relogin dialog) is used on return.
		token = UserInfoPreferences.getInstance().getToken();
		processor = PayProcessor.getInstance(getActivity());
		// Without a token no request is sent, and the amounts keep whatever text they already
		// show.
		if (!StringUtil.isNullOrEmpty(token)) {
			showWaitingDialog();
			processAction(processor, FusionAction.PayActionType.GET_TOTAL, token);
		}
	}

	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(getActivity(),
				new DailogReListener(), "提示", "您的身份已过期，请重新登录！",
				getResources().getString(R.string.relogin_ok), getResources()
						.getString(R.string.relogin_cancel), true);
	}
	
    /**
     * The positive button opens the login screen; the negative button does nothing here.
     */
    private class DailogReListener implements OnDailogListener {

        @Override
        public void onPositiveButton() {
            Intent intent = new Intent(getActivity(),
                    LoginActivity.class);
            startActivity(intent);
        }

        @Override
        public void onNegativeButton() {

        }
    }
    
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The waiting dialog is dismissed for every result, failures included, before the action
		// is checked.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.PayActionType.GET_TOTAL:
			// A null response leaves both amounts unchanged.
			if (response != null) {
				int code = response.getResultCode();
				if (code == 200) {
					PayCount count = (PayCount) response.getResultData();
					// An exact zero shows as "￥0". Otherwise "#.##" keeps at most two decimals and
					// drops trailing zeros: 12.5 shows "￥12.5", 3.456 shows "￥3.46" and 10.0 shows
					// "￥10".
					if (count.num == 0.00) {
					    total_money.setText("￥"+0);
					} else {
					    total_money.setText("￥"+new DecimalFormat("#.##").format(count.num));
					}
					if (count.mention == 0.00) {
                        extract_money.setText("￥"+0);
                    } else {
                        extract_money.setText("￥"+new DecimalFormat("#.##").format(count.mention));
                    }
				} else if (code == 404) {
					showReLogDialog();
				}
			}
			break;
		}
	}

}
