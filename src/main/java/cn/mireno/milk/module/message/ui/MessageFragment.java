/*
 * Shows the message screen as a two-page pager: notifications, loaded through MessageProcessor,
 * and private chat sessions, loaded through ChatProcessor. Requests go out through processAction,
 * and results come back in onProcessUiResult. That method fills the lazily created adapters, sorts
 * sessions newest first, reports deletions, and offers a login dialog on code 404. userID and
 * token are read in onActivityCreated; when userID is empty, onResume fetches nothing. A long
 * press on either list opens a menu that deletes that item or every loaded item, using
 * comma-joined ids.
 */
package cn.mireno.milk.module.message.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.StringUtil;
import cn.minovel.lib.view.uploadview.PullToRefreshBase;
import cn.minovel.lib.view.uploadview.PullToRefreshListView;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.MessageBean;
import cn.mireno.milk.modle.SessionBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.im.adapter.SessionAdapter;
import cn.mireno.milk.module.im.logic.ChatProcessor;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.im.xmpp.service.XBReceiverProvider;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.message.adapter.MessageAdapter;
import cn.mireno.milk.module.message.logic.MessageProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.view.ArrayExtendViewPager;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.MenuDialog;
import cn.mireno.milk.view.MessageViewPageTitle;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessageFragment extends BaseFragment implements View.OnClickListener,
		OnRefreshViewListener {

	private View mView = null;
	private TextView title;
	private TextView back;

	/**
	 * Replaced by each successful fetch; long-press handlers index into it by row position to find
	 * the id to delete.
	 */
	private List<MessageBean> messageList; // 数据
	private List<SessionBean> sessionList; // 会话
	
	private PullToRefreshListView messageView = null;
	private PullToRefreshListView sessionView = null;

	private ArrayList<View> views;
	private MessageViewPageTitle pager_titlebar;
	private ArrayExtendViewPager kyarray_viewpager;
	private RelativeLayout LRelat;
	private RelativeLayout RRelat;

	private MessageAdapter messageAdapter;
	private SessionAdapter sessionAdapter;

	/**
	 * Hold the id chosen by the last long press until the matching menu listener reads it.
	 */
	private String messageId;
	private String sessionId;
	private MessageProcessor processor;
	private ChatProcessor cProcessor;

	/**
	 * Loaded in initMessage; an empty userID stops the fetches in onResume and in the session
	 * pull-down.
	 */
	private String userID;
	private String token;
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * Static, so the flag is shared by every instance of this fragment; onPause clears it.
	 */
	public static boolean isForeground = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.messsage_layout, null);
		initView();
		initPagerViews();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before initMessage so the processors are ready before any request can be sent.
		MilkAssistantApp.getInstance().addActivity(getActivity());
		processor = MessageProcessor.getInstance(getActivity());
		cProcessor = ChatProcessor.getInstance(getActivity());

		initMessage();
	}

	private void initView() {
		kyarray_viewpager = (ArrayExtendViewPager) mView
				.findViewById(R.id.kyarray_viewpager);
		pager_titlebar = (MessageViewPageTitle) mView
				.findViewById(R.id.pagertitle_bar);

		back = (TextView) mView.findViewById(R.id.LButton);
		LRelat = (RelativeLayout) mView.findViewById(R.id.LRelate);

		title = (TextView) mView.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.message));

		title.setOnClickListener(this);

		back.setBackgroundResource(R.drawable.menu);
		LRelat.setOnClickListener(this);
		
		XBReceiverProvider.setOnRefreshViewListener(this);

	}
	
	private void initMessage() {
		
		userID = UserInfoPreferences.getInstance().getUserInfo().id;
		token = UserInfoPreferences.getInstance().getToken();
		if (!StringUtil.isNullOrEmpty(userID)) {
			
			// The receiver is registered only for a logged-in user, which is why onDestroy checks
			// it for null.
			registerMessageReceiver();

			// Closed by cancelWaitingDialog at the start of onProcessUiResult, whichever action
			// returns first.
			showWaitingDialog();
		}
	}
	
	private void refreshData() {
		
		// The order must match buildMessageList: index 0 is sent as userid, index 1 as type.
		List<Object> params = new ArrayList<Object>();
		params.add(userID);
		params.add("0");
		processAction(processor, FusionAction.MessageActionType.GET_MESSAGELIST, params);
	}
	
	/**
	 * 初始化会话列表数据
	 */
	private void initSession() {
		
		processAction(cProcessor, FusionAction.ChatActionType.GET_SESSION_LIST, "");
	}

	/**
	 * 初始化滑动view
	 */
	private void initPagerViews() {
		List<String> names = new ArrayList<String>();
		// Title order must match the view order below: page 0 shows notifications and page 1 shows
		// sessions; pagerchangedListener relies on these indices.
		names.add("通知");
		names.add("私信");
		pager_titlebar.setTotalTitle(names);
		views = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		messageView = (PullToRefreshListView) inflater
				.inflate(R.layout.pull_load, null);
		sessionView = (PullToRefreshListView) inflater
				.inflate(R.layout.pull_load, null);
		views.add(0, messageView);
		views.add(1, sessionView);

		kyarray_viewpager.SetViewPager(views);
		kyarray_viewpager.setonPagerChangedListener(pagerchangedListener);
		pager_titlebar
				.setOnMessageBarChangedListener(new MessageViewPageTitle.OnMessageBarChangedListener() {

					@Override
					public void onMessageChangedPos(int pos) {
						kyarray_viewpager.changeCurrentPager(pos);
					}
				});
		sessionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				Intent mIntent = new Intent(getActivity(),
						ConversationActivity.class);
				// The clicked row position is used directly as an index into sessionList to pick
				// the chat target's name, id and avatar.
				mIntent.putExtra("targetName",
						sessionList.get(position).username);
				mIntent.putExtra("targetId",
						sessionList.get(position).target);
				mIntent.putExtra("targetHead",
						sessionList.get(position).picture);

				startActivity(mIntent);
			}
		});
		sessionView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				sessionId = "" + sessionList.get(position).messageID;
				// Menu positions map to MenuItemSessionListener cases: 0 deletes this session, 1
				// deletes all, and 2 (cancel) falls to the default branch.
				String[] mItems = { "删除该聊天记录", "删除全部聊天记录", "取消" };
				MenuDialog.showCustomListDialog(getActivity(),
						mItems, true, new MenuItemSessionListener());
				
				return true;
			}
		});
		messageView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				messageId = "" + messageList.get(position).id;
				String[] mItems = { "删除该消息", "删除全部消息", "取消" };
				MenuDialog.showCustomListDialog(getActivity(),
						mItems, true, new MenuItemListener());
				
				return true;
			}
		});
		
		// Only pull-down is enabled, so the empty onPullUpToRefresh bodies are never needed.
		messageView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		setPullToRefreshView(messageView);
		
		messageView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		sessionView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		setPullToRefreshView1(sessionView);
		sessionView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				if (!StringUtil.isNullOrEmpty(userID)) {
					initSession();
				} else {
					// Without this call the pull-down indicator would stay open, because no
					// response would arrive to close it.
					handleRefreshComplete1(false); // 未登录不取会话, 也要收起下拉
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Both lists are reloaded every time the fragment resumes while a user id is known.
		if (!StringUtil.isNullOrEmpty(userID)) {
			refreshData();
			initSession();
		}
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		isForeground = false;
	}
	
	@Override
	public void onDestroy() {
		
		if (mMessageReceiver != null) {
			
			getActivity().unregisterReceiver(mMessageReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.LRelate:
			((ContentFragment) getActivity()).showLeft();
			break;
		default:
			break;
		}
	}

	/**
	 * 推送消息list
	 * 
	 * @param contentList
	 */
	protected void handleResponseData(List<MessageBean> contentList) {
		// The adapter is built on the first result; later results reuse it through setItemList.
		if (messageAdapter == null) {

			messageAdapter = new MessageAdapter(getActivity(), contentList);
			messageView.setAdapter(messageAdapter);
		}
		// Keeps the field and the adapter on the same list, so long-press positions point to the
		// right MessageBean.
		this.messageList = contentList;
		messageAdapter.setItemList(contentList);
		messageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 会话列表
	 */
	private void handleSessionData(List<SessionBean> contentList) {
		if (sessionAdapter == null) {

			sessionAdapter = new SessionAdapter(getActivity(),
					contentList);
			sessionView.setAdapter(sessionAdapter);
		}
		sessionList = contentList;

		sessionAdapter.setDataSource(sessionList);
		sessionAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {

		super.onProcessUiResult(request, response);
		int resultCode = 0;
		cancelWaitingDialog();
		switch (request.getActionId()) {

		case FusionAction.MessageActionType.GET_MESSAGELIST:
			
			if (response != null) {

				resultCode = response.getResultCode();
				// On 404 or any other non-200 code, messageList keeps its previous contents and is
				// shown again below.
				if (resultCode == 200) {

					messageList = (List<MessageBean>) response.getResultData();
					
				} else if (resultCode == 404) {
					
					showReLogDialog();
					
				}
				handleResponseData(messageList);
			}
			// The pull-down indicator is closed whether or not the fetch succeeded.
			handleRefreshComplete(true);
			break;
			
		case FusionAction.MessageActionType.DELETE_MESSAGE:
			
			if (response != null) {

				resultCode = response.getResultCode();
				if (resultCode == 200) {

					showToast("删除成功");
					// A successful delete reloads the list from the server instead of removing
					// rows locally.
					refreshData();
					
				} else if (resultCode == 404) {

					showReLogDialog();
					
				} else {
					
					showToast("删除失败");
				}
			}
			break;
	        
		case FusionAction.ChatActionType.GET_SESSION_LIST:
			// Closed before the code is checked, so a failed session fetch also ends the
			// pull-down.
			handleRefreshComplete1(true);
			if (response != null) {

				resultCode = response.getResultCode();
				if (resultCode == 200) {

					sessionList = (List<SessionBean>) response.getResultData();
					if (sessionList != null && sessionList.size() > 0) {
						// 按时间倒序排列
						Comparator<SessionBean> comparator = new Comparator<SessionBean>() {
			                @Override
			                public int compare(SessionBean s1, SessionBean s2) {
			                    // Reversed arguments give a descending order: if s2.crtime is
			                    // later, the result is positive and s1 goes after s2, so the
			                    // newest session comes first.
			                    return s2.crtime.compareTo(s1.crtime);
			                }
			            };  
						Collections.sort(sessionList,comparator);  
					}
					handleSessionData(sessionList);
				}
			}
			break;
			
		case FusionAction.ChatActionType.DELETE_SESSION:
			
			if (response != null) {

				resultCode = response.getResultCode();
				if (resultCode == 200) {

					// The result data is read as an Integer count; only a count above zero counts
					// as success and triggers a reload.
					int dCount = (Integer) response.getResultData();
					if (dCount > 0) {
						
						showToast("删除成功");
						initSession();
					} else {
						
						showToast("删除失败");
					}
				}
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * 如果未登录提示
	 */
	protected void showReLogDialog() {

		// The positive button opens LoginActivity; the negative button only dismisses the dialog.
		CustomAlterDialog.createDailog(getActivity(),
				new DailogReListener(), "提示",
				"您的身份已过期，请重新登录！", getResources()
						.getString(R.string.relogin_ok), getResources()
						.getString(R.string.relogin_cancel), true);

	}
	
	private class DailogReListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {

			Intent mIntent = new Intent(getActivity(), LoginActivity.class);
			startActivity(mIntent);
		}

		@Override
		public void onNegativeButton() {
		}
	}
	
	
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered at SYSTEM_HIGH_PRIORITY and filtered to MESSAGE_RECEIVED_ACTION only.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		getActivity().registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!StringUtil.isNullOrEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
			}
		}
	}

	private ArrayExtendViewPager.OnPagerChangedListener pagerchangedListener = new ArrayExtendViewPager.OnPagerChangedListener() {
		@Override
		public void onPagerChanged(int position) {
			// Side-menu sliding is enabled on the notifications page and disabled on the sessions
			// page, and the title bar follows the page.
			if (position == 0) {
				((ContentFragment) getActivity()).SetCanSliding(true);
				pager_titlebar.setCurrentPos(0);

			} else if (1 == position) {
				((ContentFragment) getActivity()).SetCanSliding(false);
				pager_titlebar.setCurrentPos(1);
			}
		}
	};
	
	@Override
	public void OnRefreshView(Object object) {
		// The object is cast to String; only the exact text "Refresh" reloads sessions, once now
		// and once more after 1000 ms.
		String type = (String) object;
		if (!StringUtil.isNullOrEmpty(type) && type.equals("Refresh")) {
			
			initSession();
			
			TimerTask task = new TimerTask() {
	            @Override
	            public void run() {
	            	
	            	// Runs on the Timer's own background thread, not on the UI thread.
	            	initSession();
	                Logger.i("tag", "刷新");
	            }
	        };
	        Timer timer = new Timer();
	        timer.schedule(task, 1000);
		}
	}
	
	private class MenuItemListener implements OnMenuItemListener {

		@Override
		public void onItemClick(int position, String title) {

			switch (position) {
			case 0:
				showProgressDialog("正在删除...");
				List<Object> params = new ArrayList<Object>();
				params.add(messageId);
				params.add(token);
				processAction(processor, FusionAction.MessageActionType.DELETE_MESSAGE, params);
				break;
				
			case 1:
				String messageids = "";
				if (messageList != null && messageList.size() > 0) {
					
					for (int i = 0; i < messageList.size(); i++) {
						
						// Joins every loaded id with a trailing comma, for example ids 3 and 7
						// give "3,7,", which the substring below trims to "3,7".
						messageids += messageList.get(i).id + ",";
					}
				}
				// With no loaded messages the string stays empty, and no request or progress
				// dialog is started.
				if (!StringUtil.isNullOrEmpty(messageids)) {

					messageids = messageids.substring(0, messageids.length() - 1);
					showProgressDialog("正在删除...");
					List<Object> param = new ArrayList<Object>();
					param.add(messageids);
					param.add(token);
					processAction(processor, FusionAction.MessageActionType.DELETE_MESSAGE, param);
				}
				break;
				
			default:
				break;
			}
		}

	}

	private class MenuItemSessionListener implements OnMenuItemListener {

		@Override
		public void onItemClick(int position, String title) {

			switch (position) {
			case 0:
				// sessionId comes from the last long press on the sessions list.
				processAction(cProcessor, FusionAction.ChatActionType.DELETE_SESSION,
						sessionId);
				break;
				
			case 1:
				String sessionID = "";
				if (sessionList != null && sessionList.size() > 0) {
					
					for (int i = 0; i < sessionList.size(); i++) {
						
						sessionID += sessionList.get(i).messageID + ",";
					}
				}
				if (!StringUtil.isNullOrEmpty(sessionID)) {

					// Same joining as for messages: drops the final comma before sending the
					// comma-separated ids as one string.
					sessionID = sessionID.substring(0, sessionID.length() - 1);
					processAction(cProcessor, FusionAction.ChatActionType.DELETE_SESSION,
							sessionID);
				}
				break;
				
			default:
				break;
			}
		}

	}
}
