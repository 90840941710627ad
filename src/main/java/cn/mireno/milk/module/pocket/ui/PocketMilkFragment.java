/*
 * Shows milk orders on three swipeable pull-to-refresh pages: user orders still to be handled,
 * today's orders, and history orders for one date within the past seven days. Each load goes
 * through processAction with the PocketProcessor and an action id. Every reply arrives in
 * onProcessUiResult, which switches on that id and fills the matching list and adapter. Today's
 * page takes two chained requests, unsent then arrived, whose results are merged into one list.
 * Row buttons call back into the OnRefreshView methods, which send APPOINT_TASK with a status
 * code; a successful reply reloads either today's page or the user order page, chosen by isDeal.
 */
package cn.mireno.milk.module.pocket.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader.LoaderConfig;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.StringUtil;
import cn.minovel.lib.view.uploadview.PullToRefreshBase;
import cn.minovel.lib.view.uploadview.PullToRefreshBase.Mode;
import cn.minovel.lib.view.uploadview.PullToRefreshBase.OnRefreshListener2;
import cn.minovel.lib.view.uploadview.PullToRefreshListView;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.PocketBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener2;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener3;
import cn.mireno.milk.module.contact.ui.SelectContactActivity;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.pocket.adapter.HistoryAdapter;
import cn.mireno.milk.module.pocket.adapter.ReceiveAdapter;
import cn.mireno.milk.module.pocket.adapter.TodayOrderAdapter;
import cn.mireno.milk.module.pocket.logic.PocketProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.TimeUtil;
import cn.mireno.milk.view.ArrayExtendViewPager;
import cn.mireno.milk.view.ArrayExtendViewPager.OnPagerChangedListener;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.MenuDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.ViewPageTopBarView;
import cn.mireno.milk.view.ViewPageTopBarView.OnBarChangedListener;
import cn.mireno.milk.view.menu.MenuView;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides its page clicks, the fragment acts as the date menu's item listener and as the three
 * refresh callbacks that the adapters call with the PocketBean of a tapped row.
 */
@SuppressLint("InflateParams")
public class PocketMilkFragment extends BaseFragment implements
		OnClickListener, OnMenuItemListener, OnRefreshViewListener,
		OnRefreshViewListener2, OnRefreshViewListener3 {

	private View mView = null;
	private ArrayExtendViewPager kyarray_viewpager;
	private ViewPageTopBarView pager_titlebar;
	private ArrayList<View> views;
	/**
	 * Pages 0, 1 and 2 of the pager in that order; pagerchangedListener and the title bar use the
	 * same positions.
	 */
	private PullToRefreshListView receivedView = null ,todayView = null,
			historyView = null;
	/** title */
	private TextView back, title, right_btn;
	/** 奶单请求处理类 */
	private PocketProcessor processor;
	/** 本地图片加载器 */
	private DefaultImageLoader mImageLoader;
	/** arrow */
	private ImageView arrow;
	/** 用户订单列表 || 今日订单列表 || 历史订单列表 || 未发订单列表 || 已发订单列表 */
	private List<PocketBean> receiveList, todayList, historyList, 
			unsendList,hasSentList;
	private TodayOrderAdapter todayOrderAdapter;
	private ReceiveAdapter receiveAdapter;
	private HistoryAdapter historyAdapter;
	/**
	 * Date sent as the third history parameter; set to yesterday in onActivityCreated, then
	 * replaced by each date picked from the menu.
	 */
	private String date;
	/** 自定义菜单类  */
	private MenuView mAllAppMenu;
	private String token;
	private String userID;
	/**
	 * User type from preferences; "0" keeps the bill button and selects the first branch of
	 * OnRefreshView, while any other non-empty value hides the button and enables onRefreshView2
	 * and onRefreshView3.
	 */
	private String type;
	/** 标题栏左右点击区 */
	private RelativeLayout LRelat,RRelat;
	/**
	 * Seven earlier dates for the history menu, filled in initView with index 0 as one day back.
	 */
	private String[] strSelect;
	/**
	 * Id of the long-pressed history row, kept in a field because the delete menu answers later
	 * through MenuItemListener.
	 */
	private String selectID;
	/**
	 * Set only by onRefreshView2 so that a successful APPOINT_TASK reloads today's page rather
	 * than the user order page; cleared after every APPOINT_TASK reply.
	 */
	private boolean isDeal = false;
	/**
	 * These flags make today's and the history page load on the first visit with a token only;
	 * they are never set back, so later visits depend on pull-down refresh.
	 */
	private boolean TodayisFirst = true;
	private boolean HistoryisFirst = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, which is why the class suppresses the InflateParams lint
		// warning.
		mView = inflater.inflate(R.layout.pocket_milk_layout, null);
		initView();
		// Must come after initView, because it uses the pager and title bar that initView looks
		// up.
		initPagerViews();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MilkAssistantApp.getInstance().addActivity(getActivity());
		processor = PocketProcessor.getInstance(getActivity());
		
		// One image loader, shared by the three adapters; these are built only when the first
		// reply arrives, after this point.
		mImageLoader = new DefaultImageLoader(new LoaderConfig(R.drawable.milk,
				240, 100, 1,
				ImageType.OTHERS_IMG,
				true, 0),
				getActivity());
		// Made here and not by a reply, because the arrived-order handler clears and refills this
		// same list in place.
		todayList = new ArrayList<PocketBean>();

		date = TimeUtil.getDateOfYesterday();
		// The adapters keep this fragment through static setters, so row actions in any adapter
		// instance reach its OnRefreshView methods.
		ReceiveAdapter.setOnRefreshListener(this);
		ReceiveAdapter.setOnRefreshViewListener3(this);
		TodayOrderAdapter.setOnRefreshListener2(this);

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		kyarray_viewpager = (ArrayExtendViewPager) mView
				.findViewById(R.id.kyarray_viewpager);
		pager_titlebar = (ViewPageTopBarView) mView
				.findViewById(R.id.pagertitle_bar);

		back = (TextView) mView.findViewById(R.id.LButton);
		LRelat = (RelativeLayout) mView.findViewById(R.id.LRelate);
		RRelat = (RelativeLayout) mView.findViewById(R.id.RRelate);
		right_btn = (TextView) mView.findViewById(R.id.RButton);
		right_btn.setText(getResources().getString(R.string.pocket_bill));

		title = (TextView) mView.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.pocket_milk));
		// The title and the arrow both open the date menu; pagerchangedListener enables the title
		// only on the history page.
		title.setOnClickListener(this);

		back.setBackgroundResource(R.drawable.menu);
		LRelat.setOnClickListener(this);
		RRelat.setOnClickListener(this);

		arrow = (ImageView) mView.findViewById(R.id.arrow);
		arrow.setOnClickListener(this);
		// The menu is anchored to the arrow and reports the picked date back to this fragment's
		// onItemClick.
		mAllAppMenu = new MenuView(getActivity(), arrow);
		mAllAppMenu.setListener(this);
		// 前七天的日期，供历史奶单选择
		strSelect = new String[7];
		// Uses i+1 so the list starts one day back: i=0 gives getBeforeDate(1) and i=6 gives
		// getBeforeDate(7).
		for (int i = 0; i < 7; i++) {
			strSelect[i] = TimeUtil.getBeforeDate(i+1);
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so a login done in LoginActivity takes effect when the user
		// returns.
		token = UserInfoPreferences.getInstance().getToken();
		userID = UserInfoPreferences.getInstance().getUserInfo().id;
		type = UserInfoPreferences.getInstance().getUserInfo().type;
		// A non-empty type other than "0" hides the bill button and its tap area; nothing in this
		// class shows them again.
		if(!StringUtil.isNullOrEmpty(type)&&!type.equals("0")){
			right_btn.setVisibility(View.GONE);
			RRelat.setVisibility(View.GONE);
		}
		// With no token no request is sent and the pages stay empty; a tap on the bill area then
		// asks the user to log in.
		if(!StringUtil.isNullOrEmpty(token)){
			initReceiveOrder();
			initEmploy();
		}
	}

	private void initEmploy() {
		// Passes userID on its own, not a list; onProcessUiResult has no case for this action, so
		// its reply reaches the default branch.
		processAction(processor, FusionAction.PocketActionType.GET_SITE_EMPLOY, userID);
	}

	/**
	 * 获取待接单数据
	 */
	private void initReceiveOrder() {
		showWaitingDialog();
		refreshData();

	}
	/**
	 * Parameter order is token then type; used by the first load, by pull-down on page 0 and after
	 * a successful APPOINT_TASK.
	 */
	private void refreshData() {
		List<String> params = new ArrayList<String>();
		params.add(token);
		params.add(type);
		processAction(processor, FusionAction.PocketActionType.GET_RECEIVEORDER, params);
	}
	/**
	 * 获取已发货数据
	 */
	private void initHasSendOrder() {
		// Second half of today's chain; it is called only from the GET_UNSENTORDER reply handler.
		List<String> params = new ArrayList<String>();
		params.add(token);
		params.add(type);
		processAction(processor, FusionAction.PocketActionType.GET_ARRIVEDORDER, params);
	}
	/**
	 * 获取未发货数据
	 */
	private void initUnSendOrder() {
		// Starts today's chain; the arrived-order request is sent only after this reply arrives.
		List<String> params = new ArrayList<String>();
		params.add(token);
		params.add(type);
		processAction(processor, FusionAction.PocketActionType.GET_UNSENTORDER, params);

	}
	/**
	 * 获取历史数据
	 */
	private void initHistoryOrder() {
		// Same parameters as the other loads, plus the date currently selected for history.
		List<String> params = new ArrayList<String>();
		params.add(token);
		params.add(type);
		params.add(date);
		processAction(processor, FusionAction.PocketActionType.GET_HISTORY, params);
	}
	/**
	 * 初始化pagerviews
	 */
	private void initPagerViews() {
		// Title order must match the view indices added below, because the bar and pager share
		// positions.
		List<String> names = new ArrayList<String>();
		names.add("用户订单");
		names.add("今日奶单");
		names.add("历史奶单");
		pager_titlebar.setTotalTitle(names);
		views = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		receivedView = (PullToRefreshListView) inflater.inflate(
				R.layout.pull_load, null);
		todayView = (PullToRefreshListView) inflater.inflate(R.layout.pull_load,
				null);
		historyView = (PullToRefreshListView) inflater.inflate(
				R.layout.pull_load, null);

		views.add(0, receivedView);
		views.add(1, todayView);
		views.add(2, historyView);

		// The pager gets the three page views; page changes go to pagerchangedListener, and bar
		// taps move the pager.
		kyarray_viewpager.SetViewPager(views);
		kyarray_viewpager.setonPagerChangedListener(pagerchangedListener);
		pager_titlebar
				.setOnBarChangedListener(new OnBarChangedListener() {
					@Override
					public void onChangedPos(int pos) {
						kyarray_viewpager.changeCurrentPager(pos);
					}
				});
		receivedView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(getActivity(),
						BillDetailActivity.class);
				// The click position is used directly as an index into the list last given to the
				// adapter; user orders pass type "0", while today and history pass "1".
				intent.putExtra("orderID", receiveList.get(position).id+"");
				intent.putExtra("type", "0");
				intent.putExtra("token", token);
				startActivity(intent);
			}
		});
		todayView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(getActivity(),
						BillDetailActivity.class);
				intent.putExtra("orderID", todayList.get(position).id+"");
				intent.putExtra("type", "1");
				intent.putExtra("token", token);
				startActivity(intent);

			}
		});

		historyView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(getActivity(),
						BillDetailActivity.class);
				intent.putExtra("orderID", historyList.get(position).id+"");
				intent.putExtra("type", "1");
				intent.putExtra("token", token);
				startActivity(intent);
			}
		});

		historyView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectID = historyList.get(position).id+"";
				// Menu indices 0 and 1 match the cases in MenuItemListener; index 2, cancel, has
				// no case and does nothing.
				String[] mItems = { "删除该奶单", "删除当天所有奶单", "取消" };
				MenuDialog.showCustomListDialog(getActivity(), mItems, true,
						new MenuItemListener());
				// Returning true consumes the long press.
				return true;
			}
		});
		/* 用户订单列表下拉刷新 */
		receivedView.setMode(Mode.PULL_FROM_START);
		setPullToRefreshView(receivedView);

		receivedView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
		/* 今日奶单列表下拉刷新 */
		todayView.setMode(Mode.PULL_FROM_START);
		setPullToRefreshView1(todayView);

		todayView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down on today's page restarts the whole two-request chain.
				initUnSendOrder();
			
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		/* 历史列表下拉刷新 */
		historyView.setMode(Mode.PULL_FROM_START);
		setPullToRefreshView2(historyView);
		historyView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				initHistoryOrder();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title:
		case R.id.arrow:
			mAllAppMenu.setMenuTitle(strSelect);
			mAllAppMenu.show();
			mAllAppMenu.setShow(true);
			break;
		// The host activity is cast to ContentFragment, so this fragment can only be used inside
		// that activity.
		case R.id.LRelate:
			((ContentFragment) getActivity()).showLeft();
			break;
		case R.id.RRelate:
			// Without a token the login prompt is shown, and break skips opening the
			// reconciliation screen.
			if(StringUtil.isNullOrEmpty(token)){
				showDialog();
				break;
			}
			Intent intent = new Intent(getActivity(),
					ReconciliationActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	private void showDialog() {
		CustomAlterDialog.createDailog(getActivity(),
				new DailogListener(), "",
				"您还未登录,是否去登录？",
				getResources()
				.getString(R.string.ok),
				getResources()
				.getString(
						R.string.cancel), true);
	}

	/**
	 * The adapter is created and attached on the first reply only; later replies give it the new
	 * list and notify it. The field is reassigned because the click listener indexes receiveList.
	 */
	private void handleReceiveData(List<PocketBean> contentList) {
		if (receiveAdapter == null) {
			receiveAdapter = new ReceiveAdapter(getActivity(), contentList,
					mImageLoader);
			receivedView.setAdapter(receiveAdapter);
		}
		receiveList = contentList;
		receiveAdapter.setItemList(receiveList);
		receiveAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void handleUnSendData(List<PocketBean> contentList) {
		if (todayOrderAdapter == null) {
			todayOrderAdapter = new TodayOrderAdapter(getActivity(),
					contentList, mImageLoader);
			todayView.setAdapter(todayOrderAdapter);
		}
		todayList = contentList;
		todayOrderAdapter.setItemList(todayList);
		todayOrderAdapter.notifyDataSetChanged();
	}

	/**
	 * 显示历史奶单数据
	 * @param contentList
	 */
	private void handleHistorytData(List<PocketBean> contentList) {
		// Same pattern for history; historyList also feeds the long-press delete menu.
		if (historyAdapter == null) {
			historyAdapter = new HistoryAdapter(getActivity(), contentList,
					mImageLoader);
			historyView.setAdapter(historyAdapter);
		}
		historyList = contentList;
		historyAdapter.setItemList(historyList);
		historyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The waiting dialog is dismissed for every reply, before the switch.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		/**获取待接单数据*/
		case FusionAction.PocketActionType.GET_RECEIVEORDER:
			if (response != null) {
				int resultCode = response.getResultCode();
				// 200 replaces the list, and 404 asks for a new login; any other code or a null
				// reply keeps the old list on screen.
				if (resultCode == 200) {
					receiveList = (List<PocketBean>) response.getResultData();
					handleReceiveData(receiveList);
				} else if (resultCode == 404) {
					showReLogDialog();
				} 
			}
			// A guide image is shown once if the list is not empty: the index-three image and flag
			// for type other than "0", the index-five ones for type "0". It cannot be cancelled,
			// so tapping the image is the only way to close it, recycle the bitmap and set the
			// flag.
			if(receiveList!=null&&receiveList.size()>0){
				if(!type.equals("0")){
					if(!UserInfoPreferences.getInstance().isIndexThree()){
						final Dialog dialog = new Dialog(getActivity(), R.style.activity_translucent);
						dialog.setContentView(R.layout.transparent_layout);
						ImageView guideImage = (ImageView) dialog.findViewById(R.id.index_img);
						final Bitmap bm = BitMapUtils.readBitmap(getActivity(), R.drawable.index_thress);
						guideImage.setImageBitmap(bm);
						guideImage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (bm != null && !bm.isRecycled()) {
									bm.recycle();
								}
								dialog.dismiss();
								UserInfoPreferences.getInstance().SetIndexThree(true);
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					}
				}else{
					if(!UserInfoPreferences.getInstance().isIndexFive()){
						final Dialog dialog = new Dialog(getActivity(), R.style.activity_translucent);
						dialog.setContentView(R.layout.transparent_layout);
						ImageView guideImage = (ImageView) dialog.findViewById(R.id.index_img);
						final Bitmap bm = BitMapUtils.readBitmap(getActivity(), R.drawable.index_five);
		
						guideImage.setImageBitmap(bm);
						guideImage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (bm != null && !bm.isRecycled()) {
									bm.recycle();
								}
								dialog.dismiss();
								UserInfoPreferences.getInstance().SetIndexFive(true);
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					}
				}
				
			}
			// Called for every reply to this action, including null and error replies.
			handleRefreshComplete(true);
			break;
			/**未发货*/
		case FusionAction.PocketActionType.GET_UNSENTORDER:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					unsendList = (List<PocketBean>) response.getResultData();
				} else if (resultCode == 404) {
					showReLogDialog();
				} 
			}
			// The arrived request is sent whatever this reply was; on failure unsendList still
			// holds the previous round's data.
			initHasSendOrder();
			handleRefreshComplete1(true);
			break;
			/**已发货*/
		case FusionAction.PocketActionType.GET_ARRIVEDORDER:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					hasSentList = (List<PocketBean>) response.getResultData();
				}
			}
			// Cleared and refilled in place, unsent first: for example 3 unsent and 2 sent give 5
			// rows, with the unsent ones at positions 0 to 2.
			todayList.clear();
			if(unsendList!=null&&unsendList.size()>0){
				todayList.addAll(unsendList);
			}
			if(hasSentList!=null&&hasSentList.size()>0){
				todayList.addAll(hasSentList);
			}
			handleUnSendData(todayList);
			handleRefreshComplete1(true);
			break;
			/**删除*/
		case FusionAction.PocketActionType.DELETE_ORDER:
			if (response != null) {
				int resultCode = response.getResultCode();
				if(resultCode == 200){
					showToast("删除成功");	
					// After a delete succeeds, the history for the current date is loaded again.
					initHistoryOrder();
				}else if (resultCode == 404) {
					showReLogDialog();
				} else {
					showToast("删除失败");
				}
			}
			break;
			/**获取历史订单*/
		case FusionAction.PocketActionType.GET_HISTORY:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					historyList = (List<PocketBean>) response.getResultData();
					handleHistorytData(historyList);
				} else if (resultCode == 404) {
					showReLogDialog();
				} 
			}
			handleRefreshComplete2(true);
			break;
			/**更新订单状态*/
		case FusionAction.PocketActionType.APPOINT_TASK:
			if (response != null) {
				int resultCode = response.getResultCode();
				// On success a progress dialog is shown again and one page reloads: today's chain
				// if isDeal is set, otherwise the user order list.
				if (resultCode == 200) {
					showToast("处理成功");	
					showProgressDialog("加载中，请稍候...");	
					if(isDeal){
						initUnSendOrder();
						isDeal = false;
					}else{
						refreshData();
					}
				} else if (resultCode == 301) {
					// 301 means the order's state changed on the server; nothing is reloaded.
					showToast("该订单状态已改变，刷新后重试！");
				} else if (resultCode == 404) {
					showReLogDialog();
				} else {
					showToast("处理失败 ，请重试");
				}
			}	
			// Cleared after every APPOINT_TASK reply, including failures and a null reply.
			isDeal = false;
			break;
		default:
			break;
		}
	}

	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(getActivity(),
				new DailogReListener(), "提示",
				"您的身份已过期，请重新登录！",
				getResources()
						.getString(R.string.relogin_ok),
				getResources()
						.getString(
								R.string.relogin_cancel), true);	}

	/**
	 * 按所选日期获取历史奶单
	 *
	 */
	@Override
	public void onItemClick(int position, String title) {
			// The picked menu title is a date string from strSelect; it stays as the date for
			// later history refreshes too.
			showProgressDialog("加载中...");
			date = title;
			Logger.i("tag", date + "");
			initHistoryOrder();
		
	}

	@Override
	public void OnRefreshView(Object object) {
		// Chooses the action from the row's state; the request parameters are always order id,
		// userID, code, token. For type "0", states 0, 5, 6 and 7 open SelectContactActivity,
		// states 1 and 8 send "5", and state 2 sends "6". For example, type "0" with state 8 sends
		// [id, userID, "5", token].
		PocketBean pocketBean = (PocketBean) object;
		if (type.equals("0")) {
			if (pocketBean.state == 0 || pocketBean.state == 5
					|| pocketBean.state == 6 || pocketBean.state == 7
					) {
				Intent  intent = new Intent(getActivity(),SelectContactActivity.class);
				intent.putExtra("orderid", pocketBean.id+"");
				intent.putExtra("state", "1");
				startActivity(intent);	
			}
			if (pocketBean.state == 1 || pocketBean.state ==8) {
				showProgressDialog("处理中...");
				List<String> params = new ArrayList<String>();
				params.add(pocketBean.id+"");
				params.add(userID);
				params.add("5");
				params.add(token);
				processAction(processor, FusionAction.PocketActionType.APPOINT_TASK,
						params);
			}
			if (pocketBean.state == 2) {
				showProgressDialog("处理中...");
				List<String> params = new ArrayList<String>();
				params.add(pocketBean.id+"");
				params.add(userID);
				params.add("6");
				params.add(token);
				processAction(processor, FusionAction.PocketActionType.APPOINT_TASK,
						params);
			}
		} else {
			// For other types, states 1 and 8 send "2" and state 2 sends "6"; any other state does
			// nothing.
			if (pocketBean.state == 1 || pocketBean.state ==8) {
				showProgressDialog("处理中...");
				List<String> params = new ArrayList<String>();
				params.add(pocketBean.id+"");
				params.add(userID);
				params.add("2");
				params.add(token);
				processAction(processor, FusionAction.PocketActionType.APPOINT_TASK,
						params);
			}
			if (pocketBean.state == 2) {
				showProgressDialog("处理中...");
				List<String> params = new ArrayList<String>();
				params.add(pocketBean.id+"");
				params.add(userID);
				params.add("6");
				params.add(token);
				processAction(processor, FusionAction.PocketActionType.APPOINT_TASK,
						params);
			}
		}
	}

	@Override
	public void onRefreshView2(Object object) {
		PocketBean pocketBean = (PocketBean) object;
		// Only for type other than "0" and state 0: sends code "3" and sets isDeal, so a
		// successful reply reloads today's page.
		if (!type.equals("0")
				&& pocketBean.state == 0) {
			showProgressDialog("处理中...");
			isDeal = true;
			List<String> params = new ArrayList<String>();
			params.add(pocketBean.id+"");
			params.add(userID);
			params.add("3");
			params.add(token);
			processAction(processor, FusionAction.PocketActionType.APPOINT_TASK,
					params);
		}
	}

	@Override
	public void onRefreshView3(Object object) {
		PocketBean pocketBean = (PocketBean) object;
		// Only for type other than "0" and state 1 or 8: sends code "7"; since isDeal stays false,
		// success reloads the user order list.
		if (!type.equals("0")
				&& (pocketBean.state == 1||pocketBean.state == 8)) {
			showProgressDialog("处理中...");
			List<String> params = new ArrayList<String>();
			params.add(pocketBean.id+"");
			params.add(userID);
			params.add("7");
			params.add(token);
			processAction(processor, FusionAction.PocketActionType.APPOINT_TASK,
					params);
		}
	}

	/**
	 * Answers the login prompt: the positive button opens LoginActivity, and the negative button
	 * does nothing here.
	 */
	private class DailogListener implements OnDailogListener {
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
	/**
	 * Answers the expired-identity dialog in the same way as DailogListener.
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
	/**
	 * Handles the long-press menu for a history row; both delete options send DELETE_ORDER with
	 * ids then token.
	 */
	private class MenuItemListener implements OnMenuItemListener{
		@Override
		public void onItemClick(int position, String title) {
			switch (position) {
			case 0:
				showProgressDialog("正在删除...");
				List<String> params = new ArrayList<String>();
				params.add(selectID);
				params.add(token);
				processAction(processor, FusionAction.PocketActionType.DELETE_ORDER,
						params);
				break;
			case 1:
				// Joins the ids of the whole current history list: ids 12, 15 and 20 give
				// "12,15,20," and then "12,15,20" after the trim; an empty or null list sends
				// nothing.
				String orderids = "";
				if (historyList != null && historyList.size() > 0) {
					for (int i = 0; i < historyList.size(); i++) {
						orderids += historyList.get(i).id + ",";
					}
				}

				if (!StringUtil.isNullOrEmpty(orderids)) {
					// Removes the trailing comma; this is reached only for a non-empty string, so
					// its length is at least 2.
					orderids = orderids.substring(0, orderids.length() - 1);
					showProgressDialog("正在删除...");
					List<String> param = new ArrayList<String>();
					param.add(orderids);
					param.add(token);
					processAction(processor, FusionAction.PocketActionType.DELETE_ORDER,
							param);
				}
				break;
			}			
		}
	}

	/**
	 * Keeps the title bar, the host's sliding, the arrow and the title state in step with the page
	 * shown; only page 0 lets the host slide.
	 */
	private OnPagerChangedListener pagerchangedListener = new OnPagerChangedListener() {
		@Override
		public void onPagerChanged(int position) {
			if (position == 0) {
				((ContentFragment) getActivity()).SetCanSliding(true);
				pager_titlebar.setCurrentPos(0);
				arrow.setVisibility(View.GONE);
				title.setEnabled(false);
			} else if (1 == position) {
				((ContentFragment) getActivity()).SetCanSliding(false);
				pager_titlebar.setCurrentPos(1);
				arrow.setVisibility(View.GONE);
				title.setEnabled(false);
				if (!StringUtil.isNullOrEmpty(token)) {
						// A first visit without a token leaves the flag true, so the load happens
						// on a later visit once a token exists.
						if (TodayisFirst) {
							showProgressDialog("加载中，请稍等...");
							initUnSendOrder();
							TodayisFirst = false;
						}
				}
			} else if (2 == position) {
				if (!StringUtil.isNullOrEmpty(token)) {
					if (HistoryisFirst) {
						showProgressDialog("加载中，请稍等...");
						initHistoryOrder();
						HistoryisFirst = false;
					}
				}
				((ContentFragment) getActivity()).SetCanSliding(false);
				pager_titlebar.setCurrentPos(2);
				arrow.setVisibility(View.VISIBLE);
				title.setEnabled(true);
				// A guide image for the history page is shown once, until it is tapped, using the
				// index-six flag and image.
				if(!UserInfoPreferences.getInstance().isIndexSix()){
					final Dialog dialog = new Dialog(getActivity(), R.style.activity_translucent);
					dialog.setContentView(R.layout.transparent_layout);
					ImageView guideImage = (ImageView) dialog.findViewById(R.id.index_img);
					final Bitmap bm = BitMapUtils.readBitmap(getActivity(), R.drawable.index_six);
					guideImage.setImageBitmap(bm);
					guideImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (bm != null && !bm.isRecycled()) {
								bm.recycle();
							}
							dialog.dismiss();
							UserInfoPreferences.getInstance().SetIndexSix(true);
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				}
			}
		}
	};
}
