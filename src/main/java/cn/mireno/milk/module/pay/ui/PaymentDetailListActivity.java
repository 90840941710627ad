/*
 * Lists the user's income and expense records with their totals, filtered by a period chosen from
 * a drop-down menu. Every load goes through PayProcessor.processAction with the token and a period
 * index, whether on opening, on pull-down refresh or on a menu choice. Results arrive in
 * onProcessUiResult, which updates the totals, the empty view and the adapter. The time field
 * keeps the current period, so a pull-down refresh repeats the chosen filter. payList keeps the
 * rows that item clicks pass on to the detail screen.
 */
package cn.mireno.milk.module.pay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.StringUtil;
import cn.minovel.lib.view.uploadview.PullToRefreshBase;
import cn.minovel.lib.view.uploadview.PullToRefreshListView;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.PayBean;
import cn.mireno.milk.modle.PayDetailBean;
import cn.mireno.milk.module.pay.adapter.PayDetailAdapter;
import cn.mireno.milk.module.pay.logic.PayProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.menu.MenuView;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 收支明细
 *
 */
public class PaymentDetailListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, OnMenuItemListener {

	/**
	 * title
	 */
	private TextView title, back, expense_txt, income_txt;
	private RelativeLayout LRelate, emptyLayout;
	private LinearLayout pay_layout;
	private ImageView arrow;
	private PullToRefreshListView listView;
	/**
	 * Logic处理
	 */
	private PayProcessor processor;
	private List<PayBean> payList;
	private PayDetailBean payBean;
	private PayDetailAdapter mAdapter;
	/**
	 * TOKEN
	 */
	private String token;
	/**
	 * 图片加载
	 */
	private DefaultImageLoader mImageLoader;
	private String[] strSelect;
	private MenuView mAllAppMenu;
	/**
	 * Position in strSelect of the current period, sent as the request's second parameter. "0" is
	 * the first entry, which covers all records.
	 */
	private String time = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_detail_list);
		MilkAssistantApp.getInstance().addActivity(this);
		initView();
		initData();
	}

	private void initData() {
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.milk, 100, 100, 1, ImageType.AVATAR_IMG, true, 0),
				this);
		processor = PayProcessor.getInstance(this);
		token = UserInfoPreferences.getInstance().getToken();
		// Without a token no request is made, and the empty layout shown in initView stays
		// visible.
		if (!StringUtil.isNullOrEmpty(token)) {
			showProgressDialog("加载数据...");
			refreshData();
		}

	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		// The title is sized to wrap its text; together with the arrow it opens the period menu.
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
		linearParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		linearParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		title.setLayoutParams(linearParams);
		title.setText("全部收支明细");
		title.setOnClickListener(this);
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		arrow = (ImageView) findViewById(R.id.arrow);
		arrow.setVisibility(View.VISIBLE);
		arrow.setOnClickListener(this);
		expense_txt = (TextView) findViewById(R.id.expense_txt);
		income_txt = (TextView) findViewById(R.id.income_txt);
		pay_layout = (LinearLayout) findViewById(R.id.pay_layout);
		emptyLayout = (RelativeLayout) findViewById(R.id.list_empty);
		// The empty view stays visible until a result arrives with at least one row.
		emptyLayout.setVisibility(View.VISIBLE);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		// PULL_FROM_START allows only the pull-down gesture, so the empty onPullUpToRefresh below
		// is never reached.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		setPullToRefreshView(listView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

		});
		mAllAppMenu = new MenuView(this, arrow);
		mAllAppMenu.setListener(this);
		// The label order fixes the period values. A menu position (0 all, 1 this month, 2 three
		// months, 3 half year, 4 this year) becomes the value sent in the request.
		strSelect = new String[] { "全部收支明细", "本月收支明细", "三个月收支明细", "半年收支明细",
				"本年收支明细" };
	}

	protected void refreshData() {
		// The parameter order is token first, then period. onItemClick builds the same order
		// itself.
		List<Object> params = new ArrayList<Object>();
		params.add(token);
		params.add(time);
		processAction(processor, FusionAction.PayActionType.GET_INCOME_DETAIL, params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the title and the arrow open the menu, and the labels are set again before each
		// show.
		case R.id.title:case R.id.arrow:
			mAllAppMenu.setMenuTitle(strSelect);
			mAllAppMenu.show();
			mAllAppMenu.setShow(true);
			break;
		case R.id.LRelate:
			finish();
			break;
		}
	}

	/**
	 * The adapter is created on the first result and then reused; later calls only swap in the new
	 * list and redraw it.
	 */
	private void handleRefreshData(List<PayBean> contentList) {
		if (mAdapter == null) {
			mAdapter = new PayDetailAdapter(this, contentList, mImageLoader);
			listView.setAdapter(mAdapter);
		}

		payList = contentList;
		mAdapter.setItemList(payList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.PayActionType.GET_INCOME_DETAIL:
			if (response != null) {
				int code = response.getResultCode();
				if (code == 200) {
					payBean = (PayDetailBean) response.getResultData();
					// On 200 both the summary and the rows are replaced. On any other code the
					// previous payBean and payList stay and are drawn again, so a failed refresh
					// keeps the old rows.
					payList = payBean.payments;
				} else if (code == 404) {
					showReLogDialog();
				}
				setView(payBean);
				if (payList != null && payList.size() > 0) {
					emptyLayout.setVisibility(View.GONE);
				} else {
					emptyLayout.setVisibility(View.VISIBLE);
				}
				handleRefreshData(payList);
			}
			// Runs for every GET_INCOME_DETAIL result, a null response included, so the pull
			// indicator always stops.
			handleRefreshComplete(true);
		}
	}

	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(this, new DailogListener(), "提示",
				"您的身份已过期，请重新登录！", getResources().getString(
						R.string.relogin_ok), getResources().getString(
						R.string.relogin_cancel), true);
	}

	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(PaymentDetailListActivity.this,
					LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {

		}
	}

	private void setView(PayDetailBean pay) {
		if (pay != null) {
			// An exact zero shows "0" with no sign. Otherwise expense gets "-" and income gets
			// "+", with at most two decimals: an expenditure of 150.5 shows "-150.5".
			if (pay.Expenditure == 0.00) {
			    expense_txt.setText(0+"");
			} else {
			    expense_txt.setText("-"+new DecimalFormat("#.##").format(pay.Expenditure));
			}
			if (pay.Income == 0.00) {
            	income_txt.setText(0+"");
			} else {
			    income_txt.setText("+"+new DecimalFormat("#.##").format(pay.Income));
			}
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(PaymentDetailListActivity.this,
				PaymentDetailActivity.class);
		// payList is the same list given to the adapter, so position picks the tapped row. The
		// PayBean travels as a Serializable extra that PaymentDetailActivity reads back.
		intent.putExtra("payBean", payList.get(position));
		startActivity(intent);
	}

	@Override
	public void onItemClick(int position, String title_item) {
		title.setText(title_item);
		time = "" + position;
		showWaitingDialog();
		List<String> params = new ArrayList<String>();
        params.add(token);
        params.add("" + position);
        processAction(processor, FusionAction.PayActionType.GET_INCOME_DETAIL, params);
	}

}
