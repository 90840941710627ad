/*
 * Shows one user's profile, loaded from the server by the id in the "userid" extra, and lets the
 * signed-in user edit and save their own profile or log out. onCreate wires the views, then
 * initData compares that id with the stored login id to choose owner or visitor mode and requests
 * the profile. onProcessUiResult fills the fields, or reacts to save and logout replies. The
 * mStatus flag is shared state: true means view mode and false means edit mode, and the back key,
 * the left bar, the avatar and the right button all branch on it. Sex, location and a new avatar
 * come back from child screens through onActivityResult.
 */
package cn.mireno.milk.module.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.ImageUtil;
import cn.jpush.android.api.JPushInterface;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.logic.LoginOutListener;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.UserBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.provider.EmployDbAdapter;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.im.xmpp.utils.NotificationMgr;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.EnvUtil;
import cn.mireno.milk.utils.LocalBitmapUtil;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.ImageZoomActivity;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.PickImageActivity.PickImageAction;
import cn.mireno.milk.view.SelectPicPopupWindow;
import cn.mireno.milk.view.time.CustomDateTimeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Request codes for startActivityForResult. onActivityResult also switches on
	 * PickImageAction.MODE_ALBUM and MODE_CAMERA in the same switch, so these values must differ
	 * from those.
	 */
	private static final int REQUEST_SEX = 100;// 性别返回
	private static final int REQUEST_ADDRESS = 200;// 所在地返回
	private TextView title, back, right_btn;
	private RelativeLayout LRelate,RRelate; 
	private RelativeLayout  loc_lay, birth_lay, sex_lay;
	private EditText  username, tel_edt, address_edt;
	private TextView loc_txt, birth_txt, sex_txt,psoition_txt;
	private Button send_btn, exitBtn;
	private ImageView user_icon;
	private DefaultImageLoader mImageLoader;	
	private LoginProcessor processor;
	
	/**
	 * my_userid and type describe the logged-in user, while userId is the profile being viewed.
	 * token is sent with a save. Only type "0" may edit the username.
	 */
	private String my_userid, token = "",userId,type;
	/**
	 * true is view mode and false is edit mode; the screen starts in view mode.
	 */
	private boolean mStatus = true;
	/**
	 * headUrl is the server avatar URL shown in the zoom screen. imgString holds the encoded image
	 * of a newly picked avatar and is only set by setImgToView.
	 */
	private String headUrl,imgString;
	private UserBean userBean;
	/**
	 * Both listeners are static, so whatever was last set is shared by every instance. One is
	 * called after a successful save and the other after a successful logout.
	 */
	private static OnRefreshViewListener onRefreshViewListener;
	private static LoginOutListener onOutListener;
	
	public static void setOnRefreshViewListener(
			OnRefreshViewListener onRefreshViewListener) {
		UserInfoActivity.onRefreshViewListener = onRefreshViewListener;
	}

	public static void setOnOutListener(LoginOutListener loginOutListener) {
		onOutListener = loginOutListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		initView();
		initData();
	}
	
	private void initView() {
		
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.userinfo_title));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		
		right_btn = (TextView) findViewById(R.id.RButton);
		right_btn.setText(getResources().getString(R.string.edit));
		RRelate = (RelativeLayout) findViewById(R.id.RRelate);
		RRelate.setOnClickListener(this);
		
		send_btn = (Button) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		
		exitBtn = (Button)findViewById(R.id.loginout_btn);
		exitBtn.setOnClickListener(this);
		
		username = (EditText) findViewById(R.id.username);
		tel_edt = (EditText) findViewById(R.id.tel_edt);
		address_edt = (EditText) findViewById(R.id.address_edt);
		sex_txt = (TextView) findViewById(R.id.sex_txt);
		psoition_txt = (TextView) findViewById(R.id.psoition_txt);
		loc_txt = (TextView) findViewById(R.id.loc_txt);
		birth_txt = (TextView) findViewById(R.id.birth_txt);
		loc_lay = (RelativeLayout) findViewById(R.id.loc_lay);
		birth_lay = (RelativeLayout) findViewById(R.id.birth_lay);
		sex_lay = (RelativeLayout) findViewById(R.id.sex_lay);
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_icon.setOnClickListener(this);
		loc_lay.setOnClickListener(this);
		birth_lay.setOnClickListener(this);
		sex_lay.setOnClickListener(this);
	}
	
	private void initData() {
		my_userid = UserInfoPreferences.getInstance().getUserInfo().id;
		type = UserInfoPreferences.getInstance().getUserInfo().type;
		token = UserInfoPreferences.getInstance().getToken();
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.userimg, 300, 300, 1, ImageType.AVATAR_IMG, true, 0),
				this);
		
		Intent intent = getIntent();
		if (intent != null) {
			userId = intent.getStringExtra("userid");
		}

		// 如果id为空，弹出Dialog，提示去登陆
		if (StringUtil.isNullOrEmpty(userId)) {
			// No profile is requested in this branch, and processor and menuWindow are not
			// created.
			showDialog();
		} else {   

			// The owner gets the edit and logout buttons. Anyone else only gets the send-message
			// button.
			if (my_userid.equals(userId)) {
				right_btn.setVisibility(View.VISIBLE);
				exitBtn.setVisibility(View.VISIBLE);
				send_btn.setVisibility(View.GONE);
			} else {
				right_btn.setVisibility(View.GONE);
				exitBtn.setVisibility(View.GONE);
				send_btn.setVisibility(View.VISIBLE);
			}

			processor = LoginProcessor.getInstance(this);
			// 查询个人信息
			if (!StringUtil.isNullOrEmpty(userId)) {
				// The progress dialog is dismissed by cancelWaitingDialog at the top of
				// onProcessUiResult.
				showProgressDialog("加载中...");
				processAction(processor, FusionAction.UserActionType.GET_USERINFO, userId);
			}

			// The popup offers camera or album as the avatar source; its buttons are handled by
			// itemsOnClick.
			menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.user_icon:
			// In view mode the avatar opens a zoom of the server image. In edit mode it opens the
			// source popup, anchored at the bottom of user_layout.
			if(mStatus){
				Intent intent = new Intent(this,
						ImageZoomActivity.class);
				intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", headUrl);
				startActivity(intent);
			}else{
				// 显示窗口
				menuWindow.showAtLocation((View) findViewById(R.id.user_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		case R.id.LRelate:
			// Leaving while in edit mode asks whether to save first instead of finishing.
			if(mStatus){
				finish();
			}else{
				showEditDialog();
			}
			break;
		case R.id.RRelate:
			// First tap: enter edit mode and relabel the button as save. Next tap: validate, then
			// save.
			if(mStatus){
				mStatus = false;
				showToast("您正进入编辑状态");
				right_btn.setText(getResources().getString(R.string.save));
				 setViewEnableTrue();
			}else{
				// Checks run in order: username, location, birthday. The first empty one shows a
				// toast and returns, so the screen stays in edit mode. Sex, phone and address are
				// not checked.
				if (StringUtil.isNullOrEmpty(username.getText().toString())) {
					showToast("用户名不能为空");
					return;
				}
				if (StringUtil.isNullOrEmpty(loc_txt.getText().toString())) {
					showToast("请选择所在地");
					return;
				}
				if (StringUtil.isNullOrEmpty(birth_txt.getText().toString())) {
					showToast("请选择生日");
					return;
				}
				// Switches back to view mode before the server replies. If the save fails,
				// onProcessUiResult puts the screen back in edit mode.
				mStatus = true;
				right_btn.setText(getResources().getString(R.string.edit));
				setViewEnableFalse();
				saveUserInfo();
			}
			break;
		case R.id.sex_lay:
			// The sex and location rows are disabled outside edit mode, so these pickers only open
			// while editing.
			Intent intent = new Intent(this, SexChooseActivity.class);
			startActivityForResult(intent, REQUEST_SEX);
			break;
		case R.id.loc_lay:
			Intent addressIntent = new Intent(this, ProvinceActivity.class);
			startActivityForResult(addressIntent, REQUEST_ADDRESS);
			break;
		case R.id.birth_lay:
			// birth_txt is passed both as the current value and as the target view. The listener
			// does nothing on either button.
			CustomDateTimeDialog.createDailog(this, new OnDailogListener() {
						@Override
						public void onPositiveButton() {
						}
						
						@Override
						public void onNegativeButton() {
						}
					}, birth_txt.getText().toString(), 1, birth_txt);
			break;
		case R.id.send_btn:
			// Does nothing until the profile has loaded and userBean is set.
			if (userBean == null) {
				break;
			}
			Intent chatIntent = new Intent(this, ConversationActivity.class);  
			chatIntent.putExtra("targetName", userBean.username); 
			// The chat target id is the user id with "s" put in front, e.g. id "12" gives "s12".
			chatIntent.putExtra("targetId", "s"+userBean.id);
			chatIntent.putExtra("targetHead", userBean.head);
			startActivity(chatIntent); 
			// This screen is closed, so backing out of the chat does not return here.
			finish(); 
			break;
		case R.id.loginout_btn:
			showLoginOutDialog();
			break;
		}
	}

	/**
	 * 设置编辑框无法编辑
	 */
	private void setViewEnableFalse() {
		// A disabled row ignores clicks, so this also blocks the sex, location and birthday
		// pickers.
		sex_lay.setEnabled(false);
		loc_lay.setEnabled(false);
		birth_lay.setEnabled(false);
		username.setEnabled(false);
		address_edt.setEnabled(false);
		tel_edt.setEnabled(false);
		address_edt.setEnabled(false);
	}
 
	/**
	 * 设置编辑框可以编辑
	 */
	private void setViewEnableTrue() {
		// Only type "0" may change the username. Every other type keeps it read-only in edit mode.
		if(!type.equals("0")){
			username.setEnabled(false);
		}else{
			username.setEnabled(true);
		}
		sex_lay.setEnabled(true);
		loc_lay.setEnabled(true);
		birth_lay.setEnabled(true);
		address_edt.setEnabled(true);
		// The phone field stays read-only even in edit mode.
		tel_edt.setEnabled(false);
		address_edt.setEnabled(true);
	}
	
	/**
	 * 保存个人信息，提交到服务器
	 */
	private void saveUserInfo() {
		// Hides the soft keyboard before the progress dialog is shown.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		showProgressDialog("正在保存信息...");
		// The list is positional: id, username, phone, sex, location, birthday, address, new
		// avatar string, token. imgString is null unless an avatar was picked on this screen.
		List<Object> params = new ArrayList<Object>();
		params.add(userId);
		params.add(username.getText().toString());
		params.add(tel_edt.getText().toString());
		params.add(sex_txt.getText().toString());
		params.add(loc_txt.getText().toString());
		params.add(birth_txt.getText().toString());
		params.add(address_edt.getText().toString());
		params.add(imgString);
		params.add(token);
		processAction(processor, FusionAction.UserActionType.UPDATE_USERINFO, params);
	}
 
	/**
	 * 显示Dialog
	 */
	private void showDialog() {
		// The positive button opens LoginActivity and leaves this screen open.
		CustomAlterDialog.createDailog(this, new DailogListener(), "", "您还未登录,是否去登录？"
				, getResources().getString(R.string.ok), getResources().getString(R.string.cancel), true);
	}
	
	/**
	 * 显示Dialog
	 */
	private void showLoginOutDialog() {
		CustomAlterDialog.createDailog(this, new LoginOutDailogListener(), "提示", "你确定要退出登录吗？"
				, getResources().getString(R.string.ok), getResources().getString(R.string.cancel), true);
	}
	
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// Every reply dismisses the waiting dialog first, whatever its action.
		cancelWaitingDialog(); 
		switch (request.getActionId()) {
		case FusionAction.UserActionType.UPDATE_USERINFO:
			if (response != null) {
				int resultCode = response.getResultCode();
				// Result code 200 counts as success; any other code takes the failure branch.
				if (resultCode == 200) { 
					showToast("保存成功");
					// 通知刷新界面
					onRefreshViewListener.OnRefreshView("Change");
				} else {
					showToast("保存失败，请重试！");
					// Restores edit mode so the user can retry with the entered values still in
					// the fields.
					mStatus = false; 
					right_btn.setText(getResources().getString(R.string.save));
					 setViewEnableTrue();
				}
			}
			break;
		case FusionAction.UserActionType.GET_USERINFO:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) { 
					// Cached so the send button can build the chat intent.
					userBean = ((UserBean) response.getResultData());
					setTextView(userBean); 
				} 
			}
			break;
		case FusionAction.UserActionType.LOGIN_OUT:
			if(response != null){
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					// Order on success: stop push, clear the stored login, open login, tell the
					// logout listener, clear notifications, delete local contacts, then finish.
					showToast("注销成功");
					// 关闭推送
					JPushInterface.stopPush(getApplicationContext());

					// 清除数据
					UserInfoPreferences.getInstance().clean();
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					onOutListener.LoginOut(true);
					NotificationMgr.clearNotification(); 
				    //退出登陆,清除联系人数据
		 	        EmployDbAdapter.getInstance(this).deleteAll();
		 	        
					finish();
				}else{
					showToast("注销失败，请重试！");
				}
			}
			break;
		}
	}
	
	/**
	 * 显示获取到的个人信息
	 * 
	 * @param userBean
	 */
	private void setTextView(UserBean userBean) {
		// Loaded data is always shown in view mode. The setSelection calls move each cursor to the
		// end of its text.
		setViewEnableFalse();
		username.setText(userBean.username);
		sex_txt.setText(userBean.sex);
		tel_edt.setText(userBean.phone);
		loc_txt.setText(userBean.locaaddress);
		address_edt.setText(userBean.address);
		birth_txt.setText(userBean.birthTime);
		username.setSelection(username.getText().toString().length());
		address_edt.setSelection(address_edt.getText().toString().length());
		tel_edt.setSelection(tel_edt.getText().toString().length());
		mImageLoader.loadImage(user_icon, userBean.head);
		headUrl = userBean.head;
		// Type "0" gets one position label and every other type gets the other.
		if(userBean.type.equals("0")){
			psoition_txt.setText("站长");
		}else{
			psoition_txt.setText("普通奶工");
		}
	}
	
 
	
	
	/***********************************************************
	 * 拍照或相册，裁剪完毕
	 ***********************************************************/

	private SelectPicPopupWindow menuWindow; // 自定义的弹出框类 
	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup is dismissed before either picker starts.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				Intent takePhotoIntent = new Intent(PickImageAction.ACTION);
				takePhotoIntent.putExtra(PickImageAction.EXTRA_MODE,
						PickImageAction.MODE_CAMERA);
				// The mode constant doubles as the request code, so onActivityResult can send both
				// camera and album results to setImgToView.
				startActivityForResult(takePhotoIntent, PickImageAction.MODE_CAMERA);
				break;
			case R.id.btn_album:
				Intent albumIntent = new Intent(PickImageAction.ACTION);
				albumIntent.putExtra(PickImageAction.EXTRA_MODE, PickImageAction.MODE_ALBUM);
				startActivityForResult(albumIntent, PickImageAction.MODE_ALBUM);
				break;
			default:
				;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Results other than RESULT_OK are ignored, so a cancelled child screen leaves every field
		// as it was.
		if (Activity.RESULT_OK == resultCode) {
			// 回调（获取数据）的分类监听
			switch (requestCode) {
			case REQUEST_SEX: 
				String sex = data.getStringExtra("sex");
				sex_txt.setText(sex);
				break;
			case REQUEST_ADDRESS: 
				String province_name = data.getStringExtra("province_name");
				String city_name  = data.getStringExtra("city_name");
				String area_name  = data.getStringExtra("area_name");
				// The parts are joined with no separator; for example "A", "B" and "C" give "ABC".
				String address = province_name + city_name +area_name;
				loc_txt.setText(address);
				break;
			case PickImageAction.MODE_ALBUM: 
				setImgToView(data);
				break;
			case PickImageAction.MODE_CAMERA: 
				setImgToView(data);
				break;
			default:
				break;
			}
		}
		// super is called for every result, whether it was handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 显示选择的头像图片
	 * 
	 * @param data
	 */
	private void setImgToView(Intent data) { 
		String imgUrl = "";
		Bitmap bitmap = null;
		// The SD card check comes first. Without a card only a toast is shown, and nothing else
		// changes.
		if (!EnvUtil.isExitSDCard()) {// 判断存在SD卡
			showToast("SD卡不存在");
		} else {
			if (data != null) {
				imgUrl = data.getStringExtra(PickImageAction.EXTRA_IMAGE_PATH);
				if (!StringUtil.isNullOrEmpty(imgUrl)) {
					File imgFile = new File(imgUrl);
					// Only an existing file is used. In every other case the avatar and imgString
					// keep their earlier values.
					if (imgFile.exists()) {
						bitmap = LocalBitmapUtil.convertToBitmap(imgUrl);
						// The full bitmap is encoded at quality 100 before the circle crop, so the
						// saved string is the uncropped image, while the view shows the cropped
						// one.
						imgString = BitMapUtils.bitmapToString(bitmap, 100);
						bitmap = ImageUtil.toCircleBitmap(bitmap);
						user_icon.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. In edit mode it shows the unsaved-changes dialog
		// instead of leaving.
		boolean flag = false; 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mStatus) { 
				finish(); 
			} else {
				showEditDialog();
			}
			flag = true; 
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}  
	
	/**
	 * 提示有未保存信息的Dialog
	 */
	private void showEditDialog() {
		// Save re-runs the right button's save branch, and cancel closes the screen and discards
		// the edits.
		CustomAlterDialog.createDailog(this, new EditDailogListener(), "",
				"您还未保存信息,是否保存？", getResources().getString(R.string.save),
				getResources().getString(R.string.cancel), true);
	}
	
	private class LoginOutDailogListener implements OnDailogListener{

		@Override
		public void onPositiveButton() {
			showProgressDialog("正在注销...");
			// The token is read again from preferences at the moment of logout.
			String token = UserInfoPreferences.getInstance().getToken();
			processAction(processor, FusionAction.UserActionType.LOGIN_OUT, token);
		}
		@Override
		public void onNegativeButton() {
			
		}
	}
	
	private class DailogListener implements OnDailogListener{
		@Override
		public void onPositiveButton() {
			
			Intent intent = new Intent(UserInfoActivity.this , LoginActivity.class);
			startActivity(intent);
		}
		@Override
		public void onNegativeButton() {
		}
	}
 
	private class EditDailogListener implements OnDailogListener {
		@Override
		public void onPositiveButton() {
			// mStatus is false whenever this dialog shows, so performClick runs validation and
			// save. A failed check keeps the screen in edit mode.
			RRelate.performClick();
		}

		@Override
		public void onNegativeButton() {
			// Closing here drops every unsaved edit.
			finish();
		}
	}
	
}
