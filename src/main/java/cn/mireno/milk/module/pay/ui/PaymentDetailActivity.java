/*
 * Shows one transaction, which the list screen passes in as a serialized PayBean under the
 * "payBean" extra: avatar, name, signed amount, type, status, time, balance and remarks. onCreate
 * binds the views first and then fills them, so initView has to run before initData.
 */
package cn.mireno.milk.module.pay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.modle.PayBean;

/**
 * 交易详情
 *
 */
public class PaymentDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * title
	 */
	private TextView title, back;
	private RelativeLayout  LRelate;
	
	/**
	 * 头像，名字，收入还是支出，金额，收支状态，收支时间，账户余额，收支备注
	 */
	private ImageView iconImg;
	private TextView user_name,amount_txt,type_txt,confirmed_txt,time_txt,sum_txt,remark_txt;
	private PayBean payBean;
	private DefaultImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_detail_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		initView();
		initData();
	}

	private void initData() {
		// The avatar loader is created for this screen alone, with the milk drawable as its image
		// resource.
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.milk, 100, 100, 1, ImageType.AVATAR_IMG, true, 0),
				this);
		Intent intent = getIntent();
		if (intent != null) {
			payBean = (PayBean) intent.getSerializableExtra("payBean");
			mImageLoader.loadImage(iconImg, payBean.picture);
			user_name.setText(payBean.name);
			// types 0 is a payment, anything else a recharge
			if (payBean.types == 0) {
				// The sign is only put in front of the raw money value. With types 0 and money 20
				// the screen shows "-20" and the payment label; with any other types it shows
				// "+20" and the recharge label.
				amount_txt.setText("-"+payBean.money);
				type_txt.setText("付款");
			} else {
				amount_txt.setText("+"+payBean.money);
				type_txt.setText("充值");
			}
			// Status 0 means pending, 1 means credited and 2 means failed. Any other value leaves
			// confirmed_txt with the layout's default text.
			switch (payBean.state) {
			case 0:
			    confirmed_txt.setText("正在处理中...");
				break;

			case 1:
			    confirmed_txt.setText("已到帐");
				break;
			case 2:
			    confirmed_txt.setText("交易失败");
				break;
			}
			time_txt.setText(payBean.createtime);
			// The balance comes from the bean and is shown unformatted after a ￥ prefix.
			sum_txt.setText("￥"+payBean.balance);
			remark_txt.setText(payBean.remarks);
		}
		
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.pay_income_detail));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		iconImg = (ImageView) findViewById(R.id.iconImg);
		user_name = (TextView) findViewById(R.id.user_name);
		amount_txt = (TextView) findViewById(R.id.amount_txt);
		type_txt = (TextView) findViewById(R.id.type_txt);
		time_txt = (TextView) findViewById(R.id.time_txt);
		confirmed_txt = (TextView) findViewById(R.id.confirmed_txt);
		sum_txt = (TextView) findViewById(R.id.sum_txt);
		remark_txt = (TextView) findViewById(R.id.remark_txt);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			finish();
			break;
		}
	}

}
