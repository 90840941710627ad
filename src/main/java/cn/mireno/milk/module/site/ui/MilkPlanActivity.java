/*
 * Shows a form for a milk plan's name, booked bottle count and bonus bottle count, keeps a live
 * total of the two counts, and hands the finished plan back to the calling screen. onCreate reads
 * the user's type, builds the views, then fills them from Intent extras when a plan name is
 * passed, switching the title to edit or detail mode. Two text watchers share the count fields
 * book_sum and faver_sum, strip a leading zero and recompute the total on every change. Users
 * whose type is set and not "0" get disabled fields and no submit button; others submit, which
 * validates, packs a MealBean into the result and finishes.
 */
package cn.mireno.milk.module.site.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.MealBean;

/**
 * 牛奶套餐添加/编辑界面
 */
public class MilkPlanActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * title
	 */
	private TextView title;
	/**
	 * 返回
	 */
	private TextView back;
	/**
	 * 返回按钮区域
	 */
	private RelativeLayout LRelate;
	/**
	 * 计划名称
	 */
	private EditText paln_name_edt;

	/**
	 * 定牛奶数量
	 */
	private EditText book_sum_edt;
	/**
	 * 优惠瓶数
	 */
	private EditText favorable_edt;
	/**
	 * 牛奶总数量
	 */
	private TextView milk_sum;

	private Button submit_btn;
	/**
	 * Text of the booked count, shared with faver_sum by both watchers and initData so each change
	 * can sum the latest values of both fields.
	 */
	private String book_sum;
	private String faver_sum;
	/**
	 * Plan id from the position_id extra; it is copied into the result only when non-empty, so a
	 * new plan is returned without an id.
	 */
	private String pro_id;
	/**
	 * User type; "0" allows editing, and any other non-empty value makes the screen read-only.
	 */
	private String type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milk_add_plan_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		// Read before initView, which uses it to hide the submit button and lock the fields.
		type = UserInfoPreferences.getInstance().getUserInfo().type;
		initView();
		// Runs after initView because it writes into the views found there; the watchers are
		// already attached, so the setText calls in it also trigger them.
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			String name = intent.getStringExtra("name");
			book_sum = intent.getStringExtra("num");
			faver_sum = intent.getStringExtra("favour");
			pro_id = intent.getStringExtra("position_id");

			if (!StringUtil.isNullOrEmpty(name)) {

				if (!type.equals("0")) {
					title.setText("套餐详情");
				} else {
					title.setText("编辑套餐");
				}
				paln_name_edt.setText(name);
				book_sum_edt.setText(book_sum);
				favorable_edt.setText(faver_sum);
				// Shows the sum of the two counts, e.g. num "10" and favour "2" give 12.
				milk_sum.setText(Integer.valueOf(book_sum)
						+ Integer.valueOf(faver_sum) + "");
				// Moves each cursor to the end of the filled-in text.
				paln_name_edt.setSelection(paln_name_edt.getText().toString()
						.length());
				book_sum_edt.setSelection(book_sum_edt.getText().toString()
						.length());
				favorable_edt.setSelection(favorable_edt.getText().toString()
						.length());
			}
		}

	}

	/**
	 * 初始化Views
	 */
	private void initView() {

		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.add_paln));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);

		LRelate.setOnClickListener(this);
		paln_name_edt = (EditText) findViewById(R.id.paln_name_edt);
		book_sum_edt = (EditText) findViewById(R.id.book_sum_edt);
		favorable_edt = (EditText) findViewById(R.id.favorable_edt);
		book_sum_edt.addTextChangedListener(book_sumTextWatcher);
		favorable_edt.addTextChangedListener(faver_sumTextWatcher);
		milk_sum = (TextView) findViewById(R.id.milk_sum);

		submit_btn = (Button) findViewById(R.id.submit_btn);

		submit_btn.setOnClickListener(this);

		// 非"0"类型用户只能查看，不能编辑
		if(!StringUtil.isNullOrEmpty(type)&&!type.equals("0")){
			submit_btn.setVisibility(View.GONE);
			setViewEnableFalse();
		}
	}

	private TextWatcher book_sumTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			book_sum = book_sum_edt.getText().toString().trim();

			// 去掉数字前面的0
			if (book_sum.length() > 1) {

				// Strips one leading zero and writes the text back; that setText fires this
				// watcher again, so "007" becomes "07" and then "7" before the total below is
				// computed.
				if (startsWithZero(book_sum)) {
					book_sum = book_sum.substring(1, book_sum.length());
					book_sum_edt.setText(book_sum);
					book_sum_edt.setSelection(book_sum_edt.getText().length());
				}

			}

			// An empty count is replaced by "0" before summing, the booked count first and
			// otherwise the bonus count, so clearing one field shows the other count as the total.
			if (StringUtil.isNullOrEmpty(book_sum)) {
				book_sum = "0";
			} else if (StringUtil.isNullOrEmpty(faver_sum)) {
				faver_sum = "0";
			}

			// E.g. a booked count of "10" and a bonus of "2" show 12.
			int total = Integer.valueOf(book_sum) + Integer.valueOf(faver_sum);
			milk_sum.setText(total + "");
		}
	};

	TextWatcher faver_sumTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Mirrors the booked-count watcher: reads the bonus field, strips a leading zero, then
			// recomputes the same total.
			faver_sum = favorable_edt.getText().toString().trim();

			// 去掉数字前面的0
			if (faver_sum.length() > 1) {

				if (startsWithZero(faver_sum)) {
					faver_sum = faver_sum.substring(1, faver_sum.length());
					favorable_edt.setText(faver_sum);
					favorable_edt
							.setSelection(favorable_edt.getText().length());
				}
			}
			if (StringUtil.isNullOrEmpty(book_sum)) {
				book_sum = "0";
			} else if (StringUtil.isNullOrEmpty(faver_sum)) {
				faver_sum = "0";
			}

			int total = Integer.valueOf(book_sum) + Integer.valueOf(faver_sum);
			milk_sum.setText(total + "");
		}
	};

	/**
	 * 是否为以0开头的数字串
	 */
	public boolean startsWithZero(String str) {
		// Matches only all-digit strings that begin with 0, such as "0" or "012"; the watchers
		// call it only for lengths over 1, so a lone "0" is kept.
		String regex = "^0\\d*$";
		return str.matches(regex);
	}

	/**
	 * Makes the three input fields read-only for users who may not edit.
	 */
	private void setViewEnableFalse(){
		paln_name_edt.setEnabled(false);
		book_sum_edt.setEnabled(false);
		favorable_edt.setEnabled(false);
	}
	@Override
	public void onClick(View v) {

		// Handles the submit button and the back area registered in initView.
		switch (v.getId()) {

		case R.id.submit_btn:
			submit();
			break;
		case R.id.LRelate:// 回退事件
			finish();
			break;

		}
	}

	/**
	 * 检测数据有效性并返回套餐
	 */
	private void submit() {
		// Checks name, booked count and bonus count in that order and shows a toast for the first
		// empty one; nothing is returned until all three are filled.
		if (StringUtil.isNullOrEmpty(paln_name_edt.getText().toString())) {
			showToast("请输入套餐名称");
		} else if (StringUtil.isNullOrEmpty(book_sum_edt.getText().toString())) {
			showToast("请输入订奶数量");
		} else if (StringUtil.isNullOrEmpty(favorable_edt.getText().toString())) {
			showToast("请输入优惠瓶数");
		} else {
			MealBean mBean = new MealBean();
			if (!StringUtil.isNullOrEmpty(pro_id)) {
				mBean.id = pro_id;
			}

			mBean.content = paln_name_edt.getText().toString();
			// The counts are parsed from the fields' text, which the watchers have already
			// stripped of a leading zero.
			mBean.num = Integer.valueOf(book_sum_edt.getText().toString());
			mBean.preferential = Integer.valueOf(favorable_edt.getText()
					.toString());
			mBean.isLocal = true;


			Intent intent = new Intent();
			// The caller reads the plan under the "mealBean" key from the RESULT_OK intent.
			intent.putExtra("mealBean", mBean);
			// 将套餐通过Intent返回给调用的Activity
			setResult(RESULT_OK, intent);

			finish();
		}
	}

}
