/*
 * Runs a one-to-one chat screen. It loads the stored history for the target named in the launching
 * intent, marks unread rows as read and lists them through ChatMsgAdapter. Typed text, voice clips
 * recorded by holding the record label, and images from the picker all go through sendChat.
 * sendChat builds the XML packet, hands it to the shared XMPP connection with a per-message result
 * listener, and writes the message and session rows locally. mDataArrays is shared by the adapter,
 * the long-press menu and the broadcast receiver that appends incoming messages while the screen
 * is resumed.
 */
package cn.mireno.milk.module.im.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.log.Logger;
import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ChatMsgBean;
import cn.mireno.milk.modle.SessionBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener2;
import cn.mireno.milk.module.im.adapter.ChatMsgAdapter;
import cn.mireno.milk.module.im.provider.MessageDbAdapter;
import cn.mireno.milk.module.im.provider.SessionDbAdapter;
import cn.mireno.milk.module.im.xmpp.service.OnMessageResultListener;
import cn.mireno.milk.module.im.xmpp.service.TimeRender;
import cn.mireno.milk.module.im.xmpp.service.XBAuthProvider;
import cn.mireno.milk.module.im.xmpp.service.XBReceiverProvider;
import cn.mireno.milk.module.im.xmpp.service.XBSendProvider;
import cn.mireno.milk.module.im.xmpp.service.XBXMPPConnection;
import cn.mireno.milk.module.im.xmpp.service.XMLSerializerWriter;
import cn.mireno.milk.module.im.xmpp.utils.audio.SpeexManager;
import cn.mireno.milk.module.im.xmpp.utils.audio.SpeexRecorder;
import cn.mireno.milk.utils.BitmapCache;
import cn.mireno.milk.utils.FilePathUtil;
import cn.mireno.milk.utils.FileUtils;
import cn.mireno.milk.utils.NetwordUtil;
import cn.mireno.milk.view.MenuDialog;
import cn.mireno.milk.view.PickImageActivity;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 聊天会话窗口
 * 
 */
public class ConversationActivity extends BaseActivity implements View.OnClickListener,OnRefreshViewListener ,AdapterView.OnItemLongClickListener, OnRefreshViewListener2{

	private RelativeLayout LRelate;
	private TextView back,title;
	private ListView mListView;
	private Button mBtnSend;
	private TextView mBtnRcd;
	private EditText mEditTextContent;
	private ImageView iv_voice, iv_keyboard;
	private FaceRelativeLayout faceRelativeLayout;
	private XmppReceiver receiver;
	private IntentFilter intentFilter;
	private DefaultImageLoader mImageLoader;
	private ChatMsgAdapter mAdapter;
	/**
	 * Messages shown in the list. The adapter is built over this same list object, and long-press
	 * positions index into it.
	 */
	private List<ChatMsgBean> mDataArrays = new ArrayList<ChatMsgBean>();
	/**
	 * Set by the resend menu item just before sendChat. sendChat then reuses messageId and
	 * replaces the entry at currentPosition instead of appending, and clears the flag.
	 */
	private boolean isReSend=false;

	/**
	 * Per-user folders for voice recordings (.spx) and images, built in onCreate from the user's
	 * id.
	 */
	private String speexDir = "", imageDir = "";

    private String myPicture,targetHead,targetId,targetName,userId;

	private SpeexRecorder recorder;
	private AudioRecordPop pop;
	/**
	 * Path of the recording in progress, named by the press time in milliseconds. It is set on
	 * ACTION_DOWN and sent on an accepted ACTION_UP.
	 */
	private String speexFilePath = null;

	/**
	 * Database id of the failed message being resent, copied from the list entry by the resend
	 * menu item.
	 */
	private int messageId;
	private int currentPosition;// 当前选中长按的item位置

    private MessageDbAdapter dbAdapter;
    private SessionDbAdapter sessionDbAdapter;

	/**
	 * Touch coordinates from the record label. Only Y differences are compared, against the 50 and
	 * 100 pixel thresholds.
	 */
	int downX, downY, moveX, moveY, upX, upY;
	/**
	 * Press and release times are cast to int, but only their int difference is used, which still
	 * gives the elapsed milliseconds for any hold shorter than about 24 days.
	 */
	int startTime, endTime;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_conversation);
		MilkAssistantApp.getInstance().addActivity(this);
		// Keeps the soft keyboard closed when the screen opens. It is shown only when the keyboard
		// icon is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Avatar loader, shared with the adapter. The scroll listener pauses and resumes it.
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(R.drawable.userimg,100,100,1,ImageType.AVATAR_IMG, true,0), this);

		myPicture = UserInfoPreferences.getInstance().getUserInfo().head;
		userId = UserInfoPreferences.getInstance().getUserInfo().xmppid;

        dbAdapter = MessageDbAdapter.getInstance(this);
		sessionDbAdapter = SessionDbAdapter.getInstance(this);

		// The user's id names the per-user audio and image folders, while xmppid above is the
		// sender id put into outgoing packets.
		String sub = UserInfoPreferences.getInstance().getUserInfo().id;

		speexDir = "sdcard/MilkAssistant/mk_audio/" + sub+"/";
		FileUtils.makeDirs(speexDir);

		imageDir = "sdcard/MilkAssistant/mk_img/" + sub +"/";
		FileUtils.makeDirs(imageDir);

        // The receiver is registered only between onResume and onPause, so incoming broadcasts are
        // handled only while this screen is in front.
        receiver = new XmppReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(XBReceiverProvider.IntentAction);

        // initView reads targetId from the intent and finds mListView, and initData needs both, so
        // this order must stay.
        initView();
		initData();
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// Loads every stored message for this target. Each unread one is marked read, and the
		// target's session read status is updated with 0.
		List<ChatMsgBean> list = dbAdapter.queryMessage(targetId);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isRead == 0) {
					dbAdapter.updateReadStatusById(list.get(i).messageID, 1);
					sessionDbAdapter.updateReadStatus(list.get(i).target, 0);
				}
			}
			mDataArrays.addAll(list);
		}
		// On an empty history this still creates the adapter over the empty list, so later sends
		// and incoming messages have something to append to.
		setAdapter(mDataArrays);
		// Scrolls to the last row so the newest message is visible.
		mListView.setSelection(mListView.getCount() - 1);
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		
		LRelate = (RelativeLayout)findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		
		// targetId, targetName and targetHead come only from these extras. They feed the query,
		// the title, outgoing packets and session rows.
		Intent intent =  getIntent();
		if(intent!=null){
			targetId = intent.getStringExtra("targetId");
			targetName = intent.getStringExtra("targetName");
            targetHead = intent.getStringExtra("targetHead");
			title.setText(targetName);
			
			//跑马灯效果
			title.setSingleLine(true);
			// A repeat limit of -1 makes the marquee scroll without end for names too long to fit.
			title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			title.setHorizontallyScrolling(true);
			title.setMarqueeRepeatLimit(-1);
		}

		mListView = (ListView) findViewById(R.id.chat_chatroom_listview);
        mListView.setOnItemLongClickListener(this);
		// A fling pauses avatar loading so images are not fetched for rows flying past, and any
		// other state resumes it. Every state change also closes the keyboard and the emoji panel.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageLoader.pause();
				} else {
					mImageLoader.resume();
				}
				hideInput();
				faceRelativeLayout.hideFaceView();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnRcd = (TextView) findViewById(R.id.tv_audioNotice);
		faceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);

		mBtnSend.setOnClickListener(this);

		iv_voice = (ImageView) this.findViewById(R.id.iv_voice);
		iv_keyboard = (ImageView) this.findViewById(R.id.iv_keyboard);

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		mEditTextContent.addTextChangedListener(new MyTextWatcher());
		iv_voice.setOnClickListener(this);
		iv_keyboard.setOnClickListener(this);

		// The popup owns the recording. The touch handler below starts, cancels or closes it
		// through the popup.
		pop = new AudioRecordPop(this);
		recorder = pop.getRecorderInstance();

		// These static setters route picture-source picks to OnRefreshView and background taps to
		// onRefreshView2.
		FaceRelativeLayout.setOnRefreshViewListener(this);
		FaceRelativeLayout.setOnListener2(this);

		// Holding the record label records a voice message. Press starts it, sliding up more than
		// 100 px shows the cancel prompt, and release either cancels or sends.
		mBtnRcd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Without external storage nothing is recorded, and returning false leaves the
				// event unconsumed.
				if (!FilePathUtil.isExistSdcard()) {
					// 未检测到sd卡
					showGravityToast("未检测到SD卡，发送失败");
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Logger.i("tag", "ACTION_DOWN,开始录音....");
					startTime = (int) System.currentTimeMillis();
					downX = (int) event.getX();
					downY = (int) event.getY();
					Logger.i("tag", "ACTION_DOWN,downX=" + downX + ", downY=" + downY);
					// Each recording gets a new file named from the current time in milliseconds,
					// under the user's audio folder.
					speexFilePath = speexDir + String.valueOf(System.currentTimeMillis()) + ".spx";
					pop.setSpeexFilePath(speexFilePath);
					pop.show(null);
					mBtnRcd.setText("松开结束");
					break;
				case MotionEvent.ACTION_UP:
					Logger.i("tag", "ACTION_UP,结束录音....");
					endTime = (int) System.currentTimeMillis();
					Logger.i("tag", "(endTime-startTime) = " + (endTime - startTime));
					// Holds under 2000 ms are discarded. For example, a press at 10000 and a
					// release at 11500 give 1500, so the recording is cancelled and the keyboard
					// icon's handler brings the text box back.
					if ((endTime - startTime) < 2000) {
						showToast("录音时间过短");
						pop.cancleRecord();
						iv_keyboard.performClick();
						break;
					}
					upX = (int) event.getX();
					upY = (int) event.getY();
					Logger.i("tag", "ACTION_UP,upX=" + upX + ", upY=" + upY + ", Y方向偏移=" + Math.abs(upY - downY));
					// Y grows downward, so downY - upY > 100 means release happened more than 100
					// px above the press point. For example, down at 800 and up at 650 gives 150,
					// so the recording is cancelled.
					if ((downY - upY) > 100) { // 上滑取消
						Logger.i("tag", "ACTION_UP,方向：向上");
						Logger.i("tag", "上划取消");
						pop.cancleRecord();
					} else {
						Logger.i("tag", "ACTION_UP,方向：Y方向偏移<100");
						Logger.i("tag", "录音完毕");
						// The popup is closed and the local .spx path becomes the content of an
						// AUDIO message.
						pop.close();
						sendChat(FusionAction.MessageType.AUDIO, speexFilePath);
					}
					// Both outcomes switch the input area back to text mode.
					iv_keyboard.performClick();
					break;
				case MotionEvent.ACTION_MOVE:
					moveX = (int) event.getX();
					moveY = (int) event.getY();
					// Between 50 and 100 px up, the normal recording prompt is restored. At
					// exactly 100 px, or 50 px or less, the prompt is left as it is.
					if ((downY - moveY) > 100) {
						pop.showCancleNotice();
						mBtnRcd.setText("松开手指，取消发送");
					} else if ((downY - moveY) > 50 && (downY - moveY) < 100) {
						pop.showRecording();
						mBtnRcd.setText("松开结束");
					}
					break;
				default:
					break;
				}
				return true;// 返回true 不会再触发OnClickListener
			}
		});
	}

	/**
	 * 隐藏键盘
	 */
	private void hideInput() {
		InputMethodManager im = (InputMethodManager) mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 判断是否是emoji表情
	 * 
	 * @param codePoint
	 *            emoji字段
	 */
	public static boolean isEmojiCharacter(char codePoint) {
		// True for a char other than nul, tab, newline and carriage return that lies outside
		// 0x20–0xD7FF and 0xE000–0xFFFD. That covers the other control characters below 0x20, the
		// surrogates 0xD800–0xDFFF, and 0xFFFE–0xFFFF. Emoji above the basic plane arrive as
		// surrogate pairs, so each half matches.
		return (codePoint != 0x0) && (codePoint != 0x9) && (codePoint != 0xA) && (codePoint != 0xD) && ((codePoint < 0x20) || (codePoint > 0xD7FF))
				&& ((codePoint < 0xE000) || (codePoint > 0xFFFD)) && ((codePoint < 0x10000) || (codePoint > 0x10FFFF));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only non-empty text is sent, and whitespace-only text also counts because length is
		// checked without trimming. The box is cleared after sendChat has taken the string.
		case R.id.btn_send:
			faceRelativeLayout.hideFaceView();// 点击发送，隐藏表情布局
			String contString = mEditTextContent.getText().toString();
			if (contString.length() > 0) {
				sendChat(FusionAction.MessageType.TEXT, contString);
				mEditTextContent.setText("");
			}
			break;
		case R.id.iv_voice:
			// Toggles between voice mode (record label and keyboard icon shown, text box gone) and
			// text mode.
			if (mBtnRcd.getVisibility() == View.VISIBLE) {
				mBtnRcd.setVisibility(View.GONE);
				iv_voice.setVisibility(View.VISIBLE);
				iv_keyboard.setVisibility(View.GONE);
				mEditTextContent.setVisibility(View.VISIBLE);
			} else {
				mBtnRcd.setVisibility(View.VISIBLE);
				iv_voice.setVisibility(View.INVISIBLE);
				mEditTextContent.setVisibility(View.GONE);
				iv_keyboard.setVisibility(View.VISIBLE);
				hideInput();// 点击mBtnRcd时，隐藏自带键盘
				faceRelativeLayout.hideFaceView();// 点击iv_voice时，表情布局隐藏
			}
			break;
		case R.id.iv_keyboard:
			// 点击发送键盘按钮，将自带键盘显示出来，语音按钮显示，发送按钮隐藏
			iv_voice.setVisibility(View.VISIBLE);
			mBtnRcd.setVisibility(View.GONE);
			iv_keyboard.setVisibility(View.GONE);
			mEditTextContent.setVisibility(View.VISIBLE);

			// The box may have just been made visible, so it is made focusable and focused before
			// the keyboard is requested for it.
			mEditTextContent.setFocusable(true);
			mEditTextContent.setFocusableInTouchMode(true);
			mEditTextContent.requestFocus();

			InputMethodManager inputManager = (InputMethodManager) mEditTextContent.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEditTextContent, 0);
			break;
		// Tapping the back area closes the screen.
		case R.id.LRelate:
			finish();
			break;
		}
	}

	/**
	 * 发送聊天消息
	 * 
	 * @param type
	 * @param content
	 */
	public void sendChat(final int type, final String content) {
		// The packet is built first from the sender xmppid, type, target and content. For image
		// and audio messages the content is the local file path.
		String sendXML = XMLSerializerWriter.requestChatMsg(XBSendProvider.providerAuth, userId, type, targetId, content);
		// This bean is what the list shows and what gets stored. It starts with isSuccess 1 and
		// isShow true until the result is known.
		final ChatMsgBean chatMsgBean = new ChatMsgBean();
		chatMsgBean.userid = userId;
		chatMsgBean.userpic = myPicture;
		chatMsgBean.target = targetId;
		chatMsgBean.username =targetName;
		chatMsgBean.picture = targetHead;
		chatMsgBean.content = content;
		chatMsgBean.type = type;
		chatMsgBean.isSuccess = 1;  //[0:发送失败,1:发送成功]
		chatMsgBean.isShow = true;
		chatMsgBean.crtime = TimeRender.ParseDateToString(TimeRender.getCurrentSystemTime());
		chatMsgBean.isRead = 1;
		chatMsgBean.isComMeg = 0;   //我发出的消息
		// For a resend the existing row id is kept, so later steps update that row instead of
		// inserting. A messageID of 0 means the message is not stored yet.
		if (isReSend) chatMsgBean.messageID = messageId;   //重发的消息已在库中

		// When offline, the message is marked failed at once and, unless it is a resend, inserted
		// now. No insert timer is scheduled on this path, but the packet is still handed to the
		// connection below.
		if (!NetwordUtil.isConnectInternet(this)) {
			chatMsgBean.isSuccess = 0; //发送失败
			chatMsgBean.isShow = false;
			if (isReSend) {
				// 更新成功状态
				dbAdapter.updateSuccessStatusById(messageId, 0);
			} else {
				chatMsgBean.messageID = (int) ContentUris.parseId(dbAdapter.insertMessage(chatMsgBean));
			}
		} else {
            // When online, a Timer thread inserts the row one second later. The receipt task may
            // also insert. Both lock the bean and check for messageID 0, so whichever runs first
            // inserts and the other sees the id.
            TimerTask task = new TimerTask() {
                public void run() {
                    synchronized (chatMsgBean) {   //和回执的定时任务不在同一线程: 先后做完, 只插入一次
                        chatMsgBean.isShow = false;
                        if (chatMsgBean.messageID == 0)
                            chatMsgBean.messageID = (int) ContentUris.parseId(dbAdapter.insertMessage(chatMsgBean));
                    }
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 1000);
		}

        // On either result, a one-second task sets isSuccess and writes it to the row, inserting
        // first if no row exists yet. If a receipt comes 200 ms after sending, its task runs near
        // 1200 ms, finds the id set by the 1000 ms task, and only updates.
        OnMessageResultListener resultListener = new OnMessageResultListener() {
            @Override
            public void onMessageSendSucceed(boolean isSuccess) {
                if (isSuccess) {
                    // 发送成功
                    TimerTask task = new TimerTask() {
                        public void run() {
                            synchronized (chatMsgBean) {
                                chatMsgBean.isSuccess = 1;
                                chatMsgBean.isShow = false;
                                if (chatMsgBean.messageID == 0)   //回执的任务先跑到: 先插入这一行
                                    chatMsgBean.messageID = (int) ContentUris.parseId(dbAdapter.insertMessage(chatMsgBean));
                                dbAdapter.updateSuccessStatusById(chatMsgBean.messageID, 1);
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                    Logger.i("conversation", "发送聊天成功:");
                } else {
                    // 发送失败
                    TimerTask task = new TimerTask() {
                        public void run() {
                            synchronized (chatMsgBean) {
                                chatMsgBean.isSuccess = 0;
                                chatMsgBean.isShow = false;
                                if (chatMsgBean.messageID == 0)   //回执的任务先跑到: 先插入这一行
                                    chatMsgBean.messageID = (int) ContentUris.parseId(dbAdapter.insertMessage(chatMsgBean));
                                dbAdapter.updateSuccessStatusById(chatMsgBean.messageID, 0);
                            }
                            Logger.i("conversation", "发送聊天失败");
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                }
            }
        };
        XBXMPPConnection.getInstance().sendMessage(sendXML, resultListener);   //监听随包交给连接, 发出前排上: 回执按发送的顺序交给各条自己的监听

        // A resend replaces the failed entry at the long-pressed position, and a new message is
        // appended. The list is the adapter's own, so a refresh is enough to show the change.
        if (isReSend) {
            mDataArrays.set(currentPosition, chatMsgBean);
        } else {
            mDataArrays.add(chatMsgBean);
            setAdapter(mDataArrays);
        }
        // Reset so the next ordinary send appends.
        isReSend = false;

        // 延迟刷新列表
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        }, 1000);

        // 处理session
        handleSession(content, type);
	}

    /**
     * 保存session到本地
     *
     * @param content
     * @param type
     */
    private void handleSession(String content, int type) {
        // Keeps one session row per target holding the latest content, type and time, with count
        // 0. The row is updated if one exists for targetId, otherwise it is inserted.
        SessionBean sessionBean = new SessionBean();
        sessionBean.target = targetId;
        sessionBean.username = targetName;
        sessionBean.picture = targetHead;
        sessionBean.content = content;
        sessionBean.crtime = TimeRender.ParseDateToString(TimeRender.getCurrentSystemTime());
        sessionBean.type = type;
        sessionBean.count= 0;
        if (sessionDbAdapter.isExistSession(targetId)) {
            sessionDbAdapter.update(sessionBean);
        } else {
            sessionDbAdapter.insert(sessionBean);
        }
    }

    /**
     * 发送图片消息
     * @param data
     */
	private void sendImageMessage(Intent data){
        // A null result shows a toast. An empty path or a file that does not exist sends nothing
        // and shows nothing.
        if(data != null) {
            String imagePath = data.getStringExtra(PickImageActivity.PickImageAction.EXTRA_IMAGE_PATH);
            //判断是否存在
            if (!StringUtil.isNullOrEmpty(imagePath)) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    sendChat(FusionAction.MessageType.IMAGE, imagePath);
                }
            }
        }else{
            Toast.makeText(this,"获取失败",Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * The first call creates the adapter over mDataArrays itself. Later calls pass the given list
	 * to setItemList and refresh. Every caller here passes mDataArrays.
	 */
	private void setAdapter(List<ChatMsgBean> list) {
		if (mAdapter == null) {
			mAdapter = new ChatMsgAdapter(this, mDataArrays,mImageLoader);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setItemList(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both picker modes fall through to the same image send. Results that are not OK, and
		// other request codes, reach only the super call.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
            case PickImageActivity.PickImageAction.MODE_ALBUM:
                //选择本地图片
			case PickImageActivity.PickImageAction.MODE_CAMERA:
                //拍照
                sendImageMessage(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open emoji panel. When hideFaceView returns true the key is
		// consumed; otherwise normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FaceRelativeLayout ll_facechoose = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
			if (ll_facechoose.hideFaceView()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume. Messages broadcast while paused are not
		// appended here, and initData runs only from onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(receiver, intentFilter);

        // Each resume logs in again on the shared connection with an auth packet built from the
        // user's xmppid.
        String logonXML = XMLSerializerWriter.requestAuth(XBAuthProvider.providerAuth, UserInfoPreferences.getInstance().getUserInfo().xmppid);
        XBXMPPConnection.getInstance().login(logonXML);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the shared speex decoder and clears the whole bitmap cache when the screen is
		// destroyed.
		SpeexManager.getInstance().removeSpeexDecoder();
		BitmapCache.getInstance().clearCache();
	}

	@Override
	public void OnRefreshView(Object object) {
		// The object is an Integer from the face panel: 0 opens the picker in camera mode and 1 in
		// album mode. The mode is also the request code, so onActivityResult can match it. Other
		// values do nothing.
		int which = (Integer) object;
		switch (which) {
		case 0:
			//拍照
			Intent intent_camrea = new Intent(PickImageActivity.PickImageAction.ACTION);
            intent_camrea.putExtra(PickImageActivity.PickImageAction.EXTRA_MODE, PickImageActivity.PickImageAction.MODE_CAMERA);
            startActivityForResult(intent_camrea, PickImageActivity.PickImageAction.MODE_CAMERA);
			break;
		case 1: //图库
			Intent intent = new Intent(PickImageActivity.PickImageAction.ACTION);
            intent.putExtra(PickImageActivity.PickImageAction.EXTRA_MODE, PickImageActivity.PickImageAction.MODE_ALBUM);
            startActivityForResult(intent, PickImageActivity.PickImageAction.MODE_ALBUM);
			break;
		default:
			break;
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates the message context menu from its XML resource.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.im_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * 复制消息内容到剪切板
     */
    @SuppressLint("NewApi")
	private void CopyContent() {
        // Up to API 11 the text-only ClipboardManager is used, later the content one. Both copy
        // the content of the long-pressed entry.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { // API（11）//低版本
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(mDataArrays.get(currentPosition).content);
        } else { // 新版本
            android.content.ClipboardManager copy = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            copy.setText(mDataArrays.get(currentPosition).content);
        }
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Saves the position for MenuItemListener, which reads it when a label is chosen. The
		// labels' order fixes the positions: 0 resend, 1 copy, 2 delete, 3 cancel. Returning true
		// ends handling of the long press.
		currentPosition = position;
        String[] mItems = {"重发", "复制", "删除","取消"};
        MenuDialog.showCustomListDialog(this, mItems,true,new MenuItemListener());
		return true;
	}

    //背景点击事件监听
    @Override
    public void onRefreshView2(Object object) {
        // "chatmoji" and "other" close the keyboard, and "contentview" closes the emoji panel. Any
        // other string does nothing.
        String type = (String) object;
        if (type.equals("chatmoji")) {//聊天表情
            hideInput();
        } else if (type.equals("other")) {
            hideInput();//隐藏键盘
        } else if (type.equals("contentview")) {
            faceRelativeLayout.hideFaceView();
        }
    }

    private class MenuItemListener implements OnMenuItemListener{

        @Override
        public void onItemClick(int position, String title) {
            // Position is the index of the chosen label, so cancel (3) falls to default and does
            // nothing.
            switch (position) {
                case 0: // 重发
                    // Only own messages (isComMeg 0) that failed (isSuccess 0) are resent.
                    // sendChat then sees isReSend and replaces the failed entry instead of
                    // appending.
                    if (mDataArrays.get(currentPosition).isComMeg == 1) {
                        showToast("不支持重发好友消息");
                        return;
                    }
                    if (mDataArrays.get(currentPosition).isComMeg == 0
                            && mDataArrays.get(currentPosition).isSuccess == 0) {
                        isReSend = true;
                        messageId = mDataArrays.get(currentPosition).messageID;
                        sendChat(mDataArrays.get(currentPosition).type, mDataArrays.get(currentPosition).content);
                    } else {
                        showToast("已成功发送的信息，不能重发");
                    }
                    break;
                case 1: // 复制
                    if (mDataArrays.get(currentPosition).type == FusionAction.MessageType.IMAGE) {  //图片
                        showToast("图片不支持复制");
                    } else if (mDataArrays.get(currentPosition).type == FusionAction.MessageType.AUDIO) {  //语音
                        showToast("语音不支持复制");
                    } else
                        CopyContent();
                    break;
                case 2: // 删除
                    // Deletes the stored row by its id, then removes the entry from the list and
                    // refreshes.
                    dbAdapter.deleteById(mDataArrays.get(currentPosition).messageID);
                    mDataArrays.remove(mDataArrays.get(currentPosition));
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

	//自定义EditText监听
	private class MyTextWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The trimmed text sets the icons: when empty the voice icon shows, otherwise both the
			// voice and keyboard icons are hidden.
			String searchString = mEditTextContent.getText().toString().trim();
			// When a char matches isEmojiCharacter, the text is cut to everything before that
			// char's first occurrence and the cursor moves to the end. For example, "hi" followed
			// by a surrogate pair becomes "hi". setText fires this watcher again with the shorter
			// text.
			if (s.length() > 0) {
				char[] c = s.toString().toCharArray();
				for (int i = 0; i < c.length; i++) {
					//判断是否是表情
					if (isEmojiCharacter(c[i])) {
						String text = s.toString().substring(0,
								s.toString().indexOf(c[i]));
						mEditTextContent.setText(text);
						mEditTextContent.setSelection(mEditTextContent.getText()
								.length());
					}
				}
			}

			if (StringUtil.isNullOrEmpty(searchString)) {
				iv_voice.setVisibility(View.VISIBLE);
				iv_keyboard.setVisibility(View.GONE);
			} else {
				iv_voice.setVisibility(View.INVISIBLE);
				iv_keyboard.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

    class XmppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts flagged isComMsg 1 for the current target are shown. The serialized
            // ChatMsgBean is appended and the list scrolls to the bottom.
            if (intent.getAction().equals(XBReceiverProvider.IntentAction)) {
                String userid = intent.getStringExtra("target");
                if (intent.getIntExtra("isComMsg", 0) == 1 && userid.equals(targetId)) {
                	ChatMsgBean chatMsgBean = (ChatMsgBean) intent.getSerializableExtra("ChatMsgBean");
                    mDataArrays.add(chatMsgBean);
                    setAdapter(mDataArrays);
                    mListView.setSelection(mListView.getCount() - 1);
                    // History is queried again and unread rows are marked read, as in initData,
                    // since the user is viewing this conversation.
                    List<ChatMsgBean> list = dbAdapter.queryMessage(targetId);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).isRead == 0) {
                                dbAdapter.updateReadStatusById(list.get(i).messageID, 1);
                                sessionDbAdapter.updateReadStatus(list.get(i).target, 0);
                            }
                        }
                    }
                }
            }
        }
    }
}
