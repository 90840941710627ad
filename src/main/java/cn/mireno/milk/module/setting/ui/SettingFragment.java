/*
 * Builds the settings screen: it inflates the layout, wires each row to its activity, and checks
 * for an app update through LoginProcessor. onActivityCreated reads the user id, starts
 * DownloadService and fires a quiet check, and a tap on the update row fires a loud one.
 * onProcessUiResult compares the installed versionName with the server's edition. A newer edition
 * shows new_img and, on a loud check only, a dialog whose confirm button hands the download URL to
 * DownloadService, while the isShow and isShowToast flags decide whether a dialog or a toast
 * appears.
 */
package cn.mireno.milk.module.setting.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import cn.mireno.milk.modle.UpdateBean;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.DownloadService;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;

/**
 * 设置模块
 * 
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

	/*  标题 */
	private TextView title;
	/*  菜单按钮*/
	private TextView back;				
	/*  设置 */					
	private RelativeLayout setting_lay;			
	/*  密码 */						
	private RelativeLayout pwd_lay;			
	/* 检查更新*/				
	private RelativeLayout update_lay;				
	/*  反馈意见*/
	private RelativeLayout feedback_lay;
	/* 显示版本号 */
	private TextView version;				
	/*  更新提示图片*/
	private ImageView new_img;
	/**
	 * Clickable text that opens DealActivity.
	 */
	private TextView deal_right;			
	/*  打开左侧菜单*/
	private RelativeLayout LRelate;
	
	/**
	 * Id of the saved user, read in onActivityCreated; a null or empty id counts as logged out, so
	 * the password row asks to log in instead.
	 */
	private String userID;
	
	/**
	 * Result of the last successful update check; showUpdataDialog and UpdataListener read its
	 * content and url, so both rely on it having been set.
	 */
	private UpdateBean updateBean;
	private LoginProcessor processor;
		
	/**
	 * Root view inflated in onCreateView; initView finds every child through it, so it must be
	 * assigned first.
	 */
	private View mView;
	/** 是否显示更新对话框*/
	private boolean isShow = false;
	
	/**
	 * Static, so it is shared by every instance: once the up-to-date toast has shown, later
	 * automatic checks stay quiet until a tap on the update row sets it back to true.
	 */
	private static boolean isShowToast = true;

	public SettingFragment(){
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.setting_layout, null);
		initView();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MilkAssistantApp.getInstance().addActivity(getActivity());
		userID = UserInfoPreferences.getInstance().getUserInfo().id;
		processor = LoginProcessor.getInstance(getActivity());
		// Starts DownloadService, then fires an update check while isShow is still false, so a
		// newer edition only marks new_img and opens no dialog.
		Intent intent = new Intent(getActivity(), DownloadService.class);
		getActivity().startService(intent);
		processAction(processor, FusionAction.UserActionType.CHECK_UPDATE, null);
	}

	/**
	 *显示和初始化组件
	 */
	private void initView() {
		title = (TextView)mView.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.setting));
		back = (TextView)mView.findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.menu);
		
		LRelate = (RelativeLayout)mView.findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		
		setting_lay = (RelativeLayout)mView.findViewById(R.id.function_lay);
		pwd_lay = (RelativeLayout)mView.findViewById(R.id.pwd_lay);
		update_lay = (RelativeLayout)mView.findViewById(R.id.update_lay);
		feedback_lay = (RelativeLayout)mView.findViewById(R.id.feedback_lay);
		version = (TextView)mView.findViewById(R.id.version);
		new_img = (ImageView)mView.findViewById(R.id.new_img);
		deal_right = (TextView)mView.findViewById(R.id.deal_right);
		deal_right.setOnClickListener(this);
		
		setting_lay.setOnClickListener(this);
		pwd_lay.setOnClickListener(this);
		update_lay.setOnClickListener(this);
		feedback_lay.setOnClickListener(this);
		version.setText(getVersionName());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.function_lay:
			Intent intent = new Intent(getActivity(),FunctionActivity.class);
			startActivity(intent);
			break;
		case R.id.pwd_lay:
			if(StringUtil.isNullOrEmpty(userID)){
				showDialog();
			}else{
				Intent passwordIntent = new Intent(getActivity(),PasswordActivity.class);
				startActivity(passwordIntent);
			}
			break;
		case R.id.update_lay:
			// A tap turns both flags on, so the reply shows either the update dialog or the
			// up-to-date toast.
			showProgressDialog("检查更新...");
			isShow = true;
			isShowToast = true;
			processAction(processor, FusionAction.UserActionType.CHECK_UPDATE, null);
			break;
		case R.id.feedback_lay:
			Intent feedbackIntent = new Intent(getActivity(),FeedBackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.deal_right:
			Intent dealIntent = new Intent(getActivity(),DealActivity.class);
			startActivity(dealIntent);	
			break;
		case R.id.LRelate:	
			((ContentFragment)getActivity()).showLeft();
			break;
		}
		
	}

	/**
	 * 显示是否登录提示框
	 */
	private void showDialog() {
		CustomAlterDialog.createDailog(getActivity(),new DailogListener(),
				"", "您还未登录,是否去登录？", getResources().getString(R.string.ok),
				getResources().getString(R.string.cancel),true);
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// Closes the waiting dialog for every reply, including the automatic check that never
		// opened one.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.UserActionType.CHECK_UPDATE:
			// A null response is ignored without a message; a non-200 code shows the failure toast
			// even for the automatic check.
			if(response!=null){
				if (response.getResultCode() == 200) {
					updateBean = (UpdateBean) response.getResultData();
					// A negative result means the server edition is newer, for example installed
					// 1.2.9 against server 1.2.10.
					if(compreVersion(getVersionName(), updateBean.edition)<0){
						if(isShow){
							showUpdataDialog();
							isShow = false;
						}
						new_img.setVisibility(View.VISIBLE);
					}else{
						if(isShowToast){
							showToast("您当前使用的是最新版本");
							isShowToast = false;
						}
					}
				} else {
					showToast("检查更新失败！");
				}
			}
			break;
			
		}
	}
	
	private void showUpdataDialog(){
		CustomAlterDialog.createEditionDailog(getActivity(), new UpdataListener(),
				"版本更新",updateBean.content, getResources().getString(R.string.ok),
				getResources().getString(R.string.cancel),true);
	}

	/**
	 * 比较版本号
	 */
	private int compreVersion(String v1,String v2){
		// Only the sign of the result matters, since compareTo can return any int. Either string
		// null or empty gives 0. Otherwise dot-separated segments are compared pairwise: a longer
		// segment counts as larger, and equal-length segments compare as text. If all shared
		// segments match, ret decides by segment count. Example: 1.2.9 against 1.2.10 reaches '9'
		// against '10', length 1 < 2, so -1; 1.2 against 1.2.1 matches both shared segments and
		// returns the preset -1.
		int ret = 0;
		if(StringUtil.isNullOrEmpty(v1) || StringUtil.isNullOrEmpty(v2)){
			return 0;
		}
		String[] vs1 = v1.split("[.]");
		String[] vs2 = v2.split("[.]");
		if(vs1.length>vs2.length){
			ret = 1;
		}else if(vs1.length<vs2.length){
			ret = -1;
		}
			String cv1 = "";
			String cv2 = "";
			for(int i=0;i<Math.min(vs1.length, vs2.length);i++){
				cv1 = vs1[i];
				cv2 = vs2[i];
				// Length is compared first so that numeric segments without leading zeros order by
				// value, as '10' above '9'.
				if(cv1.length()>cv2.length()){
					return 1;
				}else if(cv1.length()<cv2.length()){
					return -1;
				}else{
					
					if(cv1.compareTo(cv2)!=0){
						return cv1.compareTo(cv2);
					}
				}
			}
		return ret;
	}
	
	protected String getVersionName() {
		// Fallback returned when the package lookup throws.
		String version = "1.0.0";
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * 是否登录提示框按钮监听
	 * 
	 */
	private class DailogListener implements OnDailogListener{

		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
			
		}		
	}
	
	/**
	 * 更新提示框按钮监听
	 * 
	 */
	private class UpdataListener implements OnDailogListener{
		@Override
		public void onPositiveButton() {
			showToast("正在下载更新...");
			// Hands the URL from the last successful check to DownloadService; the other two
			// arguments are passed through unchanged.
			DownloadService.downNewFile(updateBean.url, 1755, "口袋奶站   ");
		}
		@Override
		public void onNegativeButton() {
		}		
	}

}
