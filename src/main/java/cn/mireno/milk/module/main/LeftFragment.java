/*
 * Builds the sliding menu panel: a header with the user's avatar and name, and an expandable list
 * whose entries are matched by label text to content fragments. The chosen fragment is handed to
 * the host ContentFragment through switchContent. The fragment registers itself with LoginActivity
 * and UserInfoActivity, so login, profile edits and logout can refresh the header. Requests go
 * through processAction on the shared LoginProcessor, and replies arrive in onProcessUiResult: an
 * update check may open the download dialog, and a user-info reply refreshes the header. For a
 * logged-in user, onResume fetches provinces when the local table is empty.
 */
package cn.mireno.milk.module.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.logic.LoginOutListener;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ProviceBean;
import cn.mireno.milk.modle.UpdateBean;
import cn.mireno.milk.modle.UserBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener2;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.message.ui.MessageFragment;
import cn.mireno.milk.module.pay.ui.PayFragment;
import cn.mireno.milk.module.pocket.ui.PocketMilkFragment;
import cn.mireno.milk.module.setting.ui.SettingFragment;
import cn.mireno.milk.module.site.ui.MilkSiteFragment;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import cn.mireno.milk.module.user.provider.ProvinceDbAdapter;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.module.user.ui.UserInfoActivity;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.DownloadService;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.CustomExpandableListView;
import cn.mireno.milk.view.OnDailogListener;

import java.util.List;

public class LeftFragment extends BaseFragment implements View.OnClickListener,OnRefreshViewListener,OnRefreshViewListener2,LoginOutListener{
	private View mView;
	private ImageView iv_userImage;
	private TextView userName;
	private CustomExpandableListView expandableListView;
	private LeftFragmentAdapter adapter;
	private LoginProcessor processor;
	/**
	 * Copied from the stored user info in initView and used to choose between the login and
	 * profile screens. initView runs again on refresh and logout, which rereads them.
	 */
	private String userID = "";
	private String username = "";
	private ProvinceDbAdapter provinceDbAdapter;
	private List<ProviceBean> provinceList;
	private UpdateBean updateBean;
	/**
	 * Set when the user declines an update, which keeps the update dialog from coming back for
	 * this fragment instance.
	 */
	private boolean isShow = false;
	private DefaultImageLoader mImageLoader;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.left_side_menu, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers this fragment with LoginActivity and UserInfoActivity, so those screens can
		// call back into it.
		LoginActivity.setOnListener(this);
		UserInfoActivity.setOnOutListener(this);
		processor = LoginProcessor.getInstance(getActivity());
		provinceDbAdapter= ProvinceDbAdapter.getInstance(getActivity());
		// The loader must exist before initView, which uses it for the avatar; userimg is its
		// default image.
		mImageLoader = new  DefaultImageLoader(new BaseImageLoader.LoaderConfig(R.drawable.userimg,90,90,1,ImageType.AVATAR_IMG,true,0),getActivity());
		initView();
		initListener();
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

	        /* 当有group被展开时，把上次展开的给关闭 */
	        public void onGroupExpand(int groupPosition) {
	            for (int i = 0; i < adapter.getGroupCount(); i++) {
	                if (i !=groupPosition) { // 当前展开的不关闭
	                    if(expandableListView.isGroupExpanded(groupPosition)){
	                        expandableListView.collapseGroup(i); // 关闭父项其他group分组。
	                    }
	                }
	            }
	        }
	    });
		// The update check is requested each time the activity is created, and the reply is
		// handled in onProcessUiResult.
		processAction(processor, FusionAction.UserActionType.CHECK_UPDATE, null);
	}
	private void initView() {
		userID = UserInfoPreferences.getInstance().getUserInfo().id;
		username = UserInfoPreferences.getInstance().getUserInfo().username;
		expandableListView = (CustomExpandableListView) mView
				.findViewById(R.id.elv_menu);
		iv_userImage = (ImageView) mView.findViewById(R.id.userImage);
		userName = (TextView) mView.findViewById(R.id.userName);
		iv_userImage.setOnClickListener(this);
		userName.setOnClickListener(this);
		adapter = new LeftFragmentAdapter(getActivity());
		expandableListView.setAdapter(adapter);
		UserInfoActivity.setOnRefreshViewListener(this);
		// An empty name is treated as logged out: the login prompt and default avatar are shown.
		// Otherwise the stored head image is loaded.
		if(StringUtil.isNullOrEmpty(username)){
			userName.setText("用户登录");
			iv_userImage.setImageResource(R.drawable.userimg);
		}else{
			userName.setText(username);
			mImageLoader.loadImage(iv_userImage,
					UserInfoPreferences.getInstance().getUserInfo().head);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userImage:
		case R.id.userName:
			// Uses the same emptiness test as the header: logged-out users go to login, and others
			// go to their profile with their id in the "userid" extra. showLeft then toggles the
			// menu.
			if (StringUtil.isNullOrEmpty(username)) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(),
						UserInfoActivity.class);
				intent.putExtra("userid", userID);
				startActivity(intent);
			}
			((ContentFragment) getActivity()).showLeft();
			break;
		}
	}

	private void initListener() {
		expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						Logger.i("spy", "onGroupClick");
						// Group and child clicks both look up the row's label and pass it to
						// showSelect. Returning false leaves the list's own handling, such as
						// expanding a group, in place.
						String text = adapter.getGroup(groupPosition);
						Logger.i("spy", "text == " + text);
						showSelect(text);
						return false;
					}
				});

		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Logger.i("spy", "onChildClick");
						String text = adapter.getChild(groupPosition,
								childPosition);
						Logger.i("spy", "text == " + text);
						showSelect(text);
						return false;
					}
				});

	}


	protected void showSelect(String text) {
		Fragment newContent = null;
		// Labels are compared exactly. A label that matches no branch leaves newContent null, and
		// nothing is switched. Each matched branch toggles the menu before building its fragment.
		if ("我的奶单".equals(text)) {
			((ContentFragment) getActivity()).showLeft();
			newContent = new PocketMilkFragment();
		} else if ("我的奶站".equals(text)) {
			((ContentFragment) getActivity()).showLeft();
			newContent = new MilkSiteFragment();
		
		}else if("我的消息".equals(text)){
			((ContentFragment) getActivity()).showLeft();
			newContent = new MessageFragment();
		}else if ("奶站通讯".equals(text)) {
			((ContentFragment) getActivity()).showLeft();
			newContent = new ContactFragment();
			// Shows a one-time guide overlay for the contacts screen, tracked by the index-four
			// flag. Tapping it recycles the bitmap, dismisses the overlay and sets the flag.
			if(!UserInfoPreferences.getInstance().isIndexFour()){
				final Dialog dialog = new Dialog(getActivity(), R.style.activity_translucent);
				dialog.setContentView(R.layout.transparent_layout);
				ImageView guideImage = (ImageView) dialog.findViewById(R.id.index_img);
				final Bitmap bm=BitMapUtils.readBitmap(getActivity(),R.drawable.index_four);
				guideImage.setImageBitmap(bm);
				guideImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(bm!=null&&!bm.isRecycled()){
							bm.recycle();
						}
						dialog.dismiss();
						UserInfoPreferences.getInstance().SetIndexFour(true);
					}
				});
				dialog.setCancelable(false);
				dialog.show();
			}
		}else if("账户充值".equals(text)){
			((ContentFragment) getActivity()).showLeft();
			newContent = new PayFragment();
		}else if("设置".equals(text)){
			((ContentFragment) getActivity()).showLeft();
			newContent = new SettingFragment();
		}
		if (newContent != null) {
			switchFragment(newContent);
		}
	}
	private void switchFragment(Fragment fragment) {
		// Skips the switch when the fragment is detached or hosted by another activity.
		if (getActivity() == null)
			return;
		if (getActivity() instanceof ContentFragment) {
			ContentFragment fca = (ContentFragment) getActivity();
			fca.switchContent(fragment);
		}
	}
	/**
	 * Offers to log in; confirming opens LoginActivity through DailogListener.
	 */
	private void showDialog() {
		CustomAlterDialog.createDailog(getActivity(), 
				new DailogListener(), "", "您还未登录,是否去登录？",
				getResources().getString(R.string.ok),getResources().getString(R.string.cancel) , true);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Provinces are loaded only for a logged-in user, and only when the local query returns
		// null or an empty list.
		if(!StringUtil.isNullOrEmpty(userID)){
			provinceList = provinceDbAdapter.queryProviceList();
			if(provinceList == null || provinceList.size() <= 0){
				Logger.i("tag", "加载省份地区");
				processAction(processor,FusionAction.UserActionType.GET_PROVINCE, "");
			}
		}
	}
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		int id = request.getActionId();
		switch (id) {
		case FusionAction.UserActionType.CHECK_UPDATE:
			if (response != null) {
				int resultCode = response.getResultCode();
				// Only a 200 result counts. The dialog appears when the installed version compares
				// lower than the server's edition and the user has not declined in this fragment
				// instance.
				if (resultCode == 200) {
					updateBean = (UpdateBean) response.getResultData();
					if((compreVersion(getVersionName(), updateBean.edition)<0)&&!isShow){
						showUpdataDialog();
					}
				}
			}
			break;
		case FusionAction.UserActionType.GET_USERINFO:
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					UserBean userBean = (UserBean) response.getResultData();
					setTextView(userBean);
				}
			}
			break;
		default:
			break;
		}
	}
	private void showUpdataDialog() {
		CustomAlterDialog.createEditionDailog(getActivity(), new UpdataListener(), "版本更新", 
				updateBean.content, "确定", "取消",true);
	}
	/**
	 * Compares dotted versions segment by segment. A longer segment is larger, and segments of
	 * equal length compare as strings, so "1.10" beats "1.9" because "10" is longer than "9". The
	 * first differing segment decides. The segment-count result applies only when all shared
	 * segments match, so "1.2" vs "1.2.1" gives -1. A null or empty argument gives 0. A result
	 * from compareTo can have any magnitude, so only its sign matters.
	 */
	private int compreVersion(String version1, String version2) {
		int ret = 0;
		if(!StringUtil.isNullOrEmpty(version1) && !StringUtil.isNullOrEmpty(version2)){
			String[] vs1 = version1.split("[.]");
	        String[] vs2 = version2.split("[.]");
	        if(vs1.length > vs2.length){
	        	ret = 1;
	        }else if(vs1.length < vs2.length){
	        	ret = -1;
	        }
	        for (int i = 0;i < Math.min(vs1.length, vs2.length);i ++){
		            String v1 = vs1[i];
		            String v2 = vs2[i];
		            if(v1.length() > v2.length()){
		            	return 1;
		            }else if (v1.length() < v2.length()){
		            	return -1;
		            }else{
		            	if(v1.compareTo(v2) != 0){
		            		return v1.compareTo(v2);
		            	}
		            }
		        }
		}		
		return ret;
	}
	protected String getVersionName() {
		// Falls back to "1.0.0" if the package lookup throws.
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
	private void setTextView(UserBean userBean) {
		// Updating the username field also changes how onClick routes between login and profile.
		username = userBean.username;
		if(StringUtil.isNullOrEmpty(username)){
			userName.setText("用户登录");
		}else{
			userName.setText(username);
		}
		mImageLoader.loadImage(iv_userImage, userBean.head);
		 
	}

	@Override
	public void OnRefreshView(Object object) {
		String isChage = (String) object;
		// Only the "Change" signal refetches user info for the current userID; the reply arrives
		// in onProcessUiResult.
		if(!StringUtil.isNullOrEmpty(isChage) && isChage.equals("Change")){
			processAction(processor,FusionAction.UserActionType.GET_USERINFO, userID);
		}
	}
	@Override
	public void onRefreshView2(Object object) {
		String refresh_str = (String) object;
		// The "Refresh" signal rereads the stored user info and rebuilds the header and the list
		// adapter.
		if(!StringUtil.isNullOrEmpty(refresh_str) && refresh_str.equals("Refresh")){
			initView();
		}
	}
	@Override
	public void LoginOut(Object object) {
		// The argument is cast and unboxed directly, so a Boolean is expected; true rebuilds the
		// view from the stored user info.
		boolean isOut = (Boolean) object;
		if(isOut){
			Logger.i("tag","loginout....");
			initView();
		}
	}
	private class DailogListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
			
		}
		
		
	}
	private class UpdataListener implements OnDailogListener {

		@Override
		public void onPositiveButton() {
			// Shows a toast and starts downloading updateBean.url, which came from the last update
			// reply.
			showToast("正在下载更新...");
			DownloadService.downNewFile(updateBean.url, 1755, "口袋奶站   ");
		}

		@Override
		public void onNegativeButton() {
			// Declining suppresses further update dialogs in this fragment instance.
			isShow = true;
		}
		
	}
}
