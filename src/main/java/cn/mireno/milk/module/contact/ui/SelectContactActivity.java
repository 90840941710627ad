/*
 * Shows a searchable, pinyin-sorted list of employees and assigns the order passed in the
 * launching intent to the one the user confirms. onCreate reads the token, binds the views, then
 * initDate issues a GET_SITE_EMPLOY_DB request with the current search text. Every edit of the
 * search box sends that request again. Each result comes back through onProcessUiResult, which
 * rebuilds employList and hands it to the adapter. Tapping a row stores appointId and opens a
 * confirmation dialog, whose positive button sends APPOINT_TASK. Code 200 closes the screen and
 * 404 offers a re-login.
 */
package cn.mireno.milk.module.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.EmployBean;
import cn.mireno.milk.module.contact.adapter.SelectContactAdapter;
import cn.mireno.milk.module.pocket.logic.PocketProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.CharacterParser;
import cn.mireno.milk.utils.EmployPinyinComparator;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectContactActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView title;
	private TextView back;
	private RelativeLayout LRelate;

	private EditText searchContentEdt;
	private ImageButton searchClear;
	private Button cancelBtn;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Last non-empty query result, sorted by pinyin section; onItemClick indexes into it with the
	 * tapped row position.
	 */
	private List<EmployBean> employList;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private EmployPinyinComparator pinyinComparator;
	private TextView dialog;
	private SideBar sideBar;
	private ListView listView;
	private RelativeLayout emptyLayout;
	private SelectContactAdapter adapter;
	/**
	 * Text sent with each employee query; it starts empty, so the first query in initDate is made
	 * with "".
	 */
	private String keyString = "";
	
	private DefaultImageLoader mImageLoader;
	
	/**
	 * Taken from the intent extra "orderid"; may stay null, which the confirmation handler turns
	 * into a toast instead of a request.
	 */
	private String orderId;
	/**
	 * Assignee user id, set by onItemClick before the confirmation dialog is shown and read when
	 * it is accepted.
	 */
	private String appointId;
	private PocketProcessor processor;
	private String userID;
	/**
	 * Sent as the last parameter of the APPOINT_TASK request.
	 */
	private String token;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_select_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		// Results of requests sent through this processor arrive in onProcessUiResult, keyed by
		// action id.
		processor=PocketProcessor.getInstance(this);
		userID=UserInfoPreferences.getInstance().getUserInfo().id;
		token=UserInfoPreferences.getInstance().getToken();
		
		// Views are bound first because the result handler touches listView, emptyLayout and
		// sideBar.
		initView();
		initDate();
	}

	private void initDate() {
		// Avatar loader shared with SelectContactAdapter; the scroll listener pauses it during
		// flings and onDestroy stops it.
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.userimg, 100, 100, 1, ImageType.AVATAR_IMG, true, 0),
				this);
		
	
		// 2009: 联系人搜索
		processAction(processor, FusionAction.PocketActionType.GET_SITE_EMPLOY_DB, keyString);
	
	
		// Read after the query is issued; the value is only needed once the user confirms an
		// assignment.
		Intent intent=this.getIntent();
		if(intent!=null){
			orderId=intent.getStringExtra("orderid");
		}
		
	}

	private void initView() {
		title=(TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.contact_select));
		back=(TextView)findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate=(RelativeLayout)findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);

		cancelBtn=(Button)findViewById(R.id.searchBtn);
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(this);
		
		searchClear = (ImageButton) findViewById(R.id.choose_contact_clear_content_imgbtn);
		searchClear.setVisibility(View.GONE);
		searchClear.setOnClickListener(this);

		searchContentEdt = (EditText) findViewById(R.id.choose_contact_search_content_txt);
		searchContentEdt.addTextChangedListener(new MyTextWatcher());
		// Focus reveals the cancel button; its click handler hides it again and drops focus.
		searchContentEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cancelBtn.setVisibility(View.VISIBLE);
					if (StringUtil.isNullOrEmpty(searchContentEdt.getText()
							.toString())) {
						
					}
				}
			}
		});
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new EmployPinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		listView = (ListView) findViewById(R.id.listView);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Maps the touched letter to the first row of that section; -1 means no contact
				// falls under it, so the list is left where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		emptyLayout = (RelativeLayout) findViewById(R.id.list_empty);
		// Stays visible until a non-empty result replaces it with the list.
		emptyLayout.setVisibility(View.VISIBLE);

		// 快速滑动时暂停加载头像
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Avatar loading is paused only while flinging and resumed on idle or touch
				// scrolling, so fast scrolls don't start requests for rows that pass by.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageLoader.pause();
				} else {
					mImageLoader.resume();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		listView.setOnItemClickListener(this);
		
	}

	/**
	 * 根据数据生成对应的ListView数据源，并只做成员信息，（按拼音排序）
	 * 
	 * @param date
	 * @return
	 */
	private List<EmployBean> filledData(List<EmployBean> date) {

		// Builds fresh beans holding only name, picture and userid, plus a one-letter section key.
		// If the pinyin of a name starts with "w", the key is "W"; a digit or symbol first gives
		// "#".
		List<EmployBean> mSortList = new ArrayList<EmployBean>();
		for (int i = 0; i < date.size(); i++) {
			EmployBean bean = new EmployBean();
			bean.name = date.get(i).name;
			bean.picture = date.get(i).picture;
			bean.userid = date.get(i).userid;
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(date.get(i).name);
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				bean.pinYinName = sortString.toUpperCase();
			} else {
				bean.pinYinName = "#";
			}

			mSortList.add(bean);
		}
		return mSortList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// With empty text, employList itself is sorted and shown. Otherwise a row is kept when its
		// name contains the text or its pinyin starts with it, so "zh" matches any name whose
		// pinyin begins "zh".
		List<EmployBean> filterDateList = new ArrayList<EmployBean>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = employList;
		} else {
			filterDateList.clear();
			for (EmployBean sortModel : employList) {
				String name = sortModel.name;
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The clear button follows the trimmed text, but the query below uses the untrimmed
			// text.
			String searchString = searchContentEdt.getText().toString().trim();
			if (StringUtil.isNullOrEmpty(searchString)) {
				searchClear.setVisibility(View.GONE);
			} else {
				searchClear.setVisibility(View.VISIBLE);
			}
			keyString = s.toString();
			// Each keystroke sends a new query, and the list is rebuilt from its result rather
			// than filtered locally.
			processAction(processor, FusionAction.PocketActionType.GET_SITE_EMPLOY_DB, keyString);
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	/**
	 * 隐藏输入法
	 */
	private void hideInput() {
		InputMethodManager im = (InputMethodManager) searchContentEdt
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(searchContentEdt.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageLoader.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchBtn:
			// 点击删除内容
			searchContentEdt.setText("");
			searchContentEdt.clearFocus();
			cancelBtn.setVisibility(View.GONE);
			hideInput();
			break;

		case R.id.choose_contact_clear_content_imgbtn:
			// 点击删除内容
			searchContentEdt.setText("");
			break;
		case R.id.LRelate:
			finish();
			break;
		default:
			break;
		}

	}

	private void setAdapter(List<EmployBean> list) {
		// The first result creates the adapter and attaches it; later results only swap its data.
		if (adapter == null) {
			adapter = new SelectContactAdapter(this, list, mImageLoader
					);
			listView.setAdapter(adapter);
		} else {
			adapter.updateListView(list);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// Dismissed for every action before the result is inspected.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.PocketActionType.GET_SITE_EMPLOY_DB:
			if(response!=null){
				int resultCode=response.getResultCode();
				if(resultCode==200){
					List<EmployBean> emList=(List<EmployBean>) response.getResultData();
					
					// A non-empty result shows the list and side bar and replaces employList with
					// the rebuilt, sorted copy.
					if (emList != null && emList.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						emptyLayout.setVisibility(View.GONE);

						// 根据a-z进行排序源数据
						employList = filledData(emList);
						Collections.sort(employList, pinyinComparator);
						sideBar.setVisibility(View.VISIBLE);
						
					} else {
						// An empty result hides the list and side bar and shows the empty layout.
						showToast("没有该员工");
						listView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						sideBar.setVisibility(View.GONE);
					}
					// Reached only for result code 200; other codes and a null response leave the
					// list as it was.
					setAdapter(employList);
				}
			}
			
			
			break;
		// 200 closes the screen, 404 offers a re-login, and any other code asks the user to retry;
		// a null response does nothing.
		case FusionAction.PocketActionType.APPOINT_TASK:
			if(response!=null){
				int resultCode=response.getResultCode();
				if(resultCode==200){
					showToast("指派成功");
					finish();
				}else if (resultCode == 404) {
					showReLogDialog();
				} else {
					showToast("指派失败 ，请重试");
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Accepting opens LoginActivity on top; this screen is not finished.
	 */
	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(SelectContactActivity.this,
				new DailogReListener(), "提示",
				"您的身份已过期，请重新登录！",
				getResources().getString(R.string.relogin_ok), getResources()
						.getString(R.string.relogin_cancel), true);
	}
	
	/**
	 * Confirmation naming the chosen employee; its positive button sends the assignment through
	 * DailogListener.
	 */
	private void ShowDialog(String name) {
		CustomAlterDialog.createDailog(SelectContactActivity.this,
				new DailogListener(), "", "是否指派给" + name + "?",
				getResources().getString(R.string.ok), getResources()
						.getString(R.string.cancel), true);
	}
	private class DailogReListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			Intent intent=new Intent(SelectContactActivity.this,LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
		}
		
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is applied to employList, the last full sorted result.
		EmployBean employBean=employList.get(position);
		appointId=employBean.userid;
		ShowDialog(employBean.name);
	}
	
	private class DailogListener implements OnDailogListener {


		@Override
		public void onPositiveButton() {
			
			// orderId comes only from the launching intent, so without it no request is sent.
			if(StringUtil.isNullOrEmpty(orderId)){
				showToast("订单失效，请重新选择");
			}else{
				showProgressDialog("处理中...");
				// Parameters in order: order id, assignee id, the flag "1", and the session token.
				List<String>params=new ArrayList<String>();
				params.add(orderId);//订单号
				params.add(appointId);//转给谁
				params.add("1");//标识    
				params.add(token);
				// 2010: 指派订单
				processAction(processor, FusionAction.PocketActionType.APPOINT_TASK, params);
			}
			
		}

		@Override
		public void onNegativeButton() {
			
		}
		
	}
}
