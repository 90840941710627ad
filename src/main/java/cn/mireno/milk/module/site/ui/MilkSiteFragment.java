/*
 * Shows one milk site's profile and lets users of certain types edit and save it. Once the
 * fragment's activity exists, it reads the logged-in user from UserInfoPreferences and asks
 * SiteProcessor for the site with GET_SITE_INFO; onProcessUiResult passes the reply to setView,
 * which fills the form. Saving is a chain: the right button validates the form, MKSearch geocodes
 * the typed address, onGetAddrResult stores lat and lng and calls saveSiteInfo, and saveSiteInfo
 * sends UPDATE_SITE_INFO, whose reply comes back to onProcessUiResult. The edit flag, siteId, the
 * region codes, imgString and the coordinates are shared by these steps.
 */
package cn.mireno.milk.module.site.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.SiteBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener2;
import cn.mireno.milk.module.contact.ui.ContactFragment;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.site.logic.SiteProcessor;
import cn.mireno.milk.module.user.provider.AreaDbAdapter;
import cn.mireno.milk.module.user.provider.CityDbAdapter;
import cn.mireno.milk.module.user.provider.ProvinceDbAdapter;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.module.user.ui.ProvinceActivity;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.EnvUtil;
import cn.mireno.milk.utils.LocalBitmapUtil;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.PickImageActivity.PickImageAction;
import cn.mireno.milk.view.SelectPicPopupWindow;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnRefreshViewListener2 so that MilkTypeActivity, which holds this fragment as its
 * listener, can ask it to reload the site.
 */
public class MilkSiteFragment extends BaseFragment implements
		View.OnClickListener, OnRefreshViewListener2 {
	private RelativeLayout LRelate, RRelate;
	private TextView back, title, right_btn;
	private View mView;
	private LinearLayout line_img;
	private EditText site_name_edt, tel_edt, sign_edt, address_edt;
	private TextView brand_txt, employ_txt, service_txt;
	private RelativeLayout milktype_lay, service_lay, contact_layout, tel_lay;
	private ImageView pro_icon;
	private DefaultImageLoader mImageLoader,mImageLoader_top;
	private SiteProcessor processor;
	/**
	 * siteId stays empty until setView runs; imgString stays empty unless a picture is picked;
	 * type comes from the stored user and controls both editing rights and the call action.
	 */
	private String siteId = "", userId, token,  imgString = "",type="";
	private ProvinceDbAdapter provinceDbAdapter;
	private CityDbAdapter cityDbAdapter;
	private AreaDbAdapter areaDbAdapter;
	/**
	 * Region codes are set from the server in setView, replaced by the ProvinceActivity result,
	 * and sent as they are in saveSiteInfo.
	 */
	private String province_code, city_code, area_code;
	/**
	 * Degrees taken from the last successful geocode; they are only read in saveSiteInfo, which
	 * runs right after they are set.
	 */
	private double lat, lng;
	/**
	 * True means read-only mode with the button reading "edit", so the next press enters editing.
	 * False means editing with the button reading "save", so the next press validates and saves.
	 */
	private boolean isEdit = true;
	/**
	 * Request code for ProvinceActivity. onActivityResult tells results apart by this code and the
	 * two PickImageAction mode constants.
	 */
	private final static int REQUEST_ADDRESS = 200;
	private SelectPicPopupWindow menuWindow;
	MapView mMapView;
	MKSearch mSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflation and view wiring happen here; anything that needs the activity or user
		// data waits for onActivityCreated.
		mView = inflater.inflate(R.layout.milk_site_layout, null);
		initView();

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MilkAssistantApp.getInstance().addActivity(getActivity());
		provinceDbAdapter = ProvinceDbAdapter.getInstance(getActivity());
		cityDbAdapter = CityDbAdapter.getInstance(getActivity());
		areaDbAdapter = AreaDbAdapter.getInstance(getActivity());
		processor = SiteProcessor.getInstance(getActivity());
		userId = UserInfoPreferences.getInstance().getUserInfo().id;
		token = UserInfoPreferences.getInstance().getToken();
		type=UserInfoPreferences.getInstance().getUserInfo().type;
		// Two loaders with different placeholders and sizes: mImageLoader fills the gallery row in
		// setView, and mImageLoader_top fills the header picture pro_icon.
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.milk, 300, 100, 1, ImageType.OTHERS_IMG, true,
				0), getActivity());
		mImageLoader_top=new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.home_pic, 100, 300, 1, ImageType.OTHERS_IMG, true,
				0), getActivity());		
		// The form starts locked; only the right button's edit step unlocks it.
		setViewEnableFalse();
		// Without a user id no request is sent, so the form stays empty and the guarded actions
		// show the login dialog.
		if (!StringUtil.isNullOrEmpty(userId)) {
			showWaitingDialog();
			initData();
		}
	}

	/**
	 * Sends userId then type in that order; the reply arrives in onProcessUiResult under
	 * GET_SITE_INFO. onRefreshView2 also calls this.
	 */
	private void initData() {
		List<Object> params = new ArrayList<Object>();
		params.add(userId);
		params.add(type);
		processAction(processor, FusionAction.SiteActionType.GET_SITE_INFO, params);
	}

	private void initView() {
		title = (TextView) mView.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.milk_site_title));
		back = (TextView) mView.findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.menu);
		LRelate = (RelativeLayout) mView.findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		right_btn = (TextView) mView.findViewById(R.id.RButton);
		right_btn.setText(getResources().getString(R.string.edit));
		RRelate = (RelativeLayout) mView.findViewById(R.id.RRelate);
		RRelate.setOnClickListener(this);
		site_name_edt = (EditText) mView.findViewById(R.id.site_name_edt);
		sign_edt = (EditText) mView.findViewById(R.id.sign_edt);
		brand_txt = (TextView) mView.findViewById(R.id.brand_txt);
		service_txt = (TextView) mView.findViewById(R.id.service_txt);
		address_edt = (EditText) mView.findViewById(R.id.address_edt);
		employ_txt = (TextView) mView.findViewById(R.id.employ_txt);
		tel_edt = (EditText) mView.findViewById(R.id.tel_edt);
		milktype_lay = (RelativeLayout) mView.findViewById(R.id.milktype_lay);
		service_lay = (RelativeLayout) mView.findViewById(R.id.service_lay);
		tel_lay = (RelativeLayout) mView.findViewById(R.id.tel_lay);
		line_img = (LinearLayout) mView.findViewById(R.id.line_img);
		pro_icon = (ImageView) mView.findViewById(R.id.pro_icon);
		contact_layout = (RelativeLayout) mView
				.findViewById(R.id.contact_layout);
		contact_layout.setOnClickListener(this);
		milktype_lay.setOnClickListener(this);
		service_lay.setOnClickListener(this);
		pro_icon.setOnClickListener(this);
		tel_lay.setOnClickListener(this);
		tel_edt.setOnClickListener(this);
		// Static registration, so MilkTypeActivity reaches whichever instance ran initView last.
		MilkTypeActivity.setOnListener2(this);
		// Popup offering camera or album; its button taps go to itemsOnClick.
		menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
		// 初始化地图
		mMapView = (MapView) mView.findViewById(R.id.bmapView);
		mSearch = new MKSearch();
		// Uses the app-wide map manager. Of all the listener callbacks, only onGetAddrResult has a
		// body.
		mSearch.init(MilkAssistantApp.getInstance().mBMapManager, new MKSearchListener() {
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
				
				
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			
				
			}
			
			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
				
				
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				
				
			}
			
			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
				
				
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				
				
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
				
				
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A geocoding error means nothing is sent to the server. The progress dialog from
				// the save press is closed and the form returns to editing with a "save" button,
				// so the user can correct the address and press again.
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
					cancelWaitingDialog();
					isEdit = false;
					right_btn.setText(getResources().getString(R.string.save));
					setViewEnableTrue();
					return;
				}else{
					// Only a forward-geocode result leads to a save. The point is in millionths of
					// a degree, so dividing by 1E6 turns 39915000 into 39.915.
					if(res.type==MKAddrInfo.MK_GEOCODE){
						/**
						 * 地址编码：将地址信息转换为地理坐标
						 */
						lat=res.geoPt.getLatitudeE6()/1E6;
						lng=res.geoPt.getLongitudeE6()/1E6;
						// This is the only call site, so every update request carries coordinates
						// from the address just typed.
						saveSiteInfo();
					}else{
						showToast("更新失败，请重试");
						cancelWaitingDialog();
						isEdit = false;
						right_btn.setText(getResources().getString(R.string.save));
						setViewEnableTrue();
					}
				}
			}
			
			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {
				
				
			}
		});

	}

	/**
	 * Shown by every action that needs a logged-in user; DailogListener opens LoginActivity on
	 * confirm.
	 */
	private void showDialog() {
		CustomAlterDialog.createDailog(getActivity(), new DailogListener(), "",
				"您还未登录,是否去登录？", getResources().getString(R.string.ok),
				getResources().getString(R.string.cancel), true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tel_edt:
		case R.id.tel_lay:
			// Dials only when a number is present and the user type is not "0". For type "0", the
			// users who may edit this field, a tap does nothing.
			if (!StringUtil.isNullOrEmpty(tel_edt.getText().toString())&&!type.equals("0")) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ tel_edt.getText().toString()));

				startActivity(intent);
			}
			break;
		case R.id.pro_icon:
			// The photo-source popup is anchored to the bottom centre of milk_add_layout.
			menuWindow.showAtLocation((View) mView.findViewById(R.id.milk_add_layout),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.service_lay:
			Intent intent = new Intent(getActivity(), ProvinceActivity.class);
			// The chosen region comes back in onActivityResult under REQUEST_ADDRESS.
			startActivityForResult(intent, REQUEST_ADDRESS);
			break;
		case R.id.contact_layout:
			if (StringUtil.isNullOrEmpty(userId)) {
				showDialog();
			} else {
				Fragment fragment = new ContactFragment();
				// Switching to contacts works only when the host is a ContentFragment activity;
				// otherwise the tap is ignored.
				if (null != getActivity()&& getActivity() instanceof ContentFragment) {
					ContentFragment fca = (ContentFragment) getActivity();
					fca.switchContent(fragment);
				}
			}
			break;
		case R.id.milktype_lay:
			if (StringUtil.isNullOrEmpty(userId)) {
				showDialog();
			} else {
				Intent milkTypeIntent = new Intent(getActivity(),
						MilkTypeActivity.class);
				// siteId is still empty if the site info has not loaded.
				milkTypeIntent.putExtra("siteId", siteId);
				startActivity(milkTypeIntent);
			}
			break;
		case R.id.LRelate:
			((ContentFragment) getActivity()).showLeft();
			break;
		case R.id.RRelate:
			if (StringUtil.isNullOrEmpty(userId)) {
				showDialog();
			} else if(StringUtil.isNullOrEmpty(type)||type.equals("0")){
				if (isEdit) {
					isEdit = false;
					showToast("您正进入编辑状态");
					right_btn
							.setText(getResources().getString(R.string.save));
					setViewEnableTrue();
				} else {
					//1、判断各个参数是否为空
					if(StringUtil.isNullOrEmpty(site_name_edt.getText().toString())){
						showToast("奶站名称不能为空");
					}else if(StringUtil.isNullOrEmpty(tel_edt.getText().toString())){
						showToast("电话号码不能为空");
					}else if(StringUtil.isNullOrEmpty(address_edt.getText().toString())){
						showToast("地址不能为空");
					}else{
						// The form is switched back to read-only before the geocode result
						// arrives; onGetAddrResult reverses this if geocoding fails.
						showProgressDialog("正在保存更新...");
						isEdit = true;
						//2、获取经纬度
						//百度地址编码
						mSearch.geocode(address_edt.getText().toString(), "");
						setViewEnableFalse();
						right_btn.setText(getResources().getString(R.string.edit));
					}
				}
			} else {
				showToast("您没有权限操作");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Hides the keyboard, then builds a positional list that SiteProcessor reads by index: siteId,
	 * name, the province, city and area codes, phone, signature, address, imgString, token, then
	 * longitude before latitude. Adding or reordering entries shifts every later one.
	 */
	private void saveSiteInfo(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		List<Object> params = new ArrayList<Object>();
		params.add(siteId);
		params.add(site_name_edt.getText().toString());
		params.add(province_code);
		params.add(city_code);
		params.add(area_code);
		params.add(tel_edt.getText().toString());
		params.add(sign_edt.getText().toString());
		params.add(address_edt.getText().toString());
		params.add(imgString);
		params.add(token);
		// Coordinates are sent as decimal strings, so 116.404 becomes "116.404".
		params.add(""+lng);
		params.add(""+lat);
		processAction(processor, FusionAction.SiteActionType.UPDATE_SITE_INFO, params);
		
	}

	/**
	 * This and setViewEnableFalse toggle the same six controls and must be kept in step; brand and
	 * employee count are never editable here.
	 */
	private void setViewEnableTrue() {
		site_name_edt.setEnabled(true);
		sign_edt.setEnabled(true);
		address_edt.setEnabled(true);
		tel_edt.setEnabled(true);
		service_lay.setEnabled(true);
		pro_icon.setEnabled(true);
	}

	private void setViewEnableFalse() {
		site_name_edt.setEnabled(false);
		sign_edt.setEnabled(false);
		address_edt.setEnabled(false);
		tel_edt.setEnabled(false);
		service_lay.setEnabled(false);
		pro_icon.setEnabled(false);
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				Intent takePhotoIntent = new Intent(PickImageAction.ACTION);
				takePhotoIntent.putExtra(PickImageAction.EXTRA_MODE,
						PickImageAction.MODE_CAMERA);
				startActivityForResult(takePhotoIntent,
						PickImageAction.MODE_CAMERA);
				break;
			case R.id.btn_album:
				Intent albumIntent = new Intent(PickImageAction.ACTION);
				albumIntent.putExtra(PickImageAction.EXTRA_MODE,
						PickImageAction.MODE_ALBUM);
				startActivityForResult(albumIntent,
						PickImageAction.MODE_ALBUM);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Context mContext = getActivity();
		// Cancelled or failed results are ignored and the fields keep their values.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_ADDRESS:
				city_code = data.getStringExtra("city_code");
				area_code = data.getStringExtra("area_code");
				province_code = data.getStringExtra("province_code");
				String province_name = data.getStringExtra("province_name");
				String city_name = data.getStringExtra("city_name");
				String area_name = data.getStringExtra("area_name");
				String address;
				// When the province and city names match, the city is left out so the name is not
				// repeated. With province "X", city "X" and area "Y", the text is "XY". setView
				// builds the text the same way.
				if (province_name.equals(city_name)) {
					address = province_name + area_name;
				} else {
					address = province_name + city_name + area_name;
				}
				service_txt.setText(address);
				break;
			case PickImageAction.MODE_ALBUM:
				setImgToView(data);
				break;
			// Camera and album results are handled the same way.
			case PickImageAction.MODE_CAMERA:
				setImgToView(data);
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs an SD card. If the path extra names an existing file, the image is decoded, kept as a
	 * string in imgString for the next save, and shown in pro_icon. Missing data, an empty path or
	 * a missing file leaves everything unchanged.
	 */
	private void setImgToView(Intent data) {
		if (!EnvUtil.isExitSDCard()) {
			showToast("SD卡不存在");
			return;
		}
		if (data != null) {
			String imagePath = data
					.getStringExtra(PickImageAction.EXTRA_IMAGE_PATH);
			if (!StringUtil.isNullOrEmpty(imagePath)) {
				File imageFile = new File(imagePath);
				if (imageFile.exists()) {
					Bitmap bitmap = LocalBitmapUtil.convertToBitmap(imagePath);
					imgString = BitMapUtils.bitmapToString(bitmap, 100);
					pro_icon.setImageBitmap(bitmap);

				}
			}
		}
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The waiting dialog is closed for every action before the switch.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.SiteActionType.GET_SITE_INFO:
			SiteBean siteBean = null;
			if (response != null) {
				int resultCode = response.getResultCode();
				// Only code 200 fills the form. With any other code siteBean stays null and the
				// edit button is hidden, so no save can start. A null response leaves the button
				// as it was.
				if (resultCode == 200) {
					siteBean = (SiteBean) response.getResultData();
					setView(siteBean);
				} 
				if(siteBean==null){
					right_btn.setVisibility(View.GONE);
				}else{
					right_btn.setVisibility(View.VISIBLE);
				}
			}
			break;
		case FusionAction.SiteActionType.UPDATE_SITE_INFO:
			if(response!=null){
				int resultCode=response.getResultCode();
				// A 200 reply returns the form to read-only. A 404 is treated as an expired login.
				// Any other code returns the form to editing with a "save" button so the user can
				// retry.
				if(resultCode==200){
					showToast("更新成功");
					isEdit=true;
					right_btn
					.setText(getResources().getString(R.string.edit));
					setViewEnableFalse();
				}else if(resultCode==404){
					// After a 404, isEdit stays true and the fields stay locked, as set when save
					// was pressed.
					showReLogDialog();
				}else{
					showToast("更新失败，请重试");
					isEdit=false;
					right_btn
					.setText(getResources().getString(R.string.save));
			setViewEnableTrue();
				}
				
			}
			break;
		default:
			break;
		}
	}
	protected void showReLogDialog(){
		CustomAlterDialog.createDailog(getActivity(), new DailogReListener(), "提示", "您的身份已过期，请重新登录！", getResources().getString(R.string.relogin_ok), getResources().getString(R.string.relogin_cancel), true);
	}

	/**
	 * Clears earlier gallery images first so that a refresh does not append duplicates. It then
	 * locks the form, stores siteId and the region codes, and looks up the region names in the
	 * local province, city and area tables.
	 */
	private void setView(SiteBean sBean) {
		line_img.removeAllViews();
		setViewEnableFalse();
		siteId = sBean.id + "";

		site_name_edt.setText(sBean.name);
		sign_edt.setText(sBean.signature);
		brand_txt.setText(sBean.brand);
		address_edt.setText(sBean.address);
		// The head count is shown with a "人" suffix.
		employ_txt.setText(sBean.usersize + "人");

		tel_edt.setText(sBean.phone);
		province_code = sBean.provice;
		city_code = sBean.city;
		area_code = sBean.area;
		String province_name = provinceDbAdapter
				.queryProviceByCode(province_code);
		String city_name = cityDbAdapter.queryCityByCode(city_code);
		String area_name = areaDbAdapter.queryAreaByCode(area_code);
		String address;
		if (province_name.equals(city_name)) {
			address = province_name + area_name;
		} else {
			address = province_name + city_name + area_name;
		}
		service_txt.setText(address);
		mImageLoader_top.loadImage(pro_icon,sBean.picture);
		// Adds one ImageView per picture URL in sBean.list, sized from the dimension resources,
		// centre-cropped and with a 10-pixel right margin.
		for (int i = 0; i < sBean.list.size(); i++) {
			int width = (int) getResources().getDimension(R.dimen.img_width);
			int height = (int) getResources().getDimension(R.dimen.img_height);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			lp.setMargins(0, 0, 10, 0);
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImageLoader.loadImage(imageView, sBean.list.get(i));
			line_img.addView(imageView);
		}
		
	}

	/**
	 * Used by showDialog. This and DailogReListener behave the same: confirm opens LoginActivity
	 * and cancel does nothing.
	 */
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
	private class DailogReListener implements OnDailogListener {
		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {

		}
	}

	@Override
	public void onRefreshView2(Object object) {
		String refresh_str=(String)object;
		// Reloads only for the exact string "ReFresh"; null, empty or other strings are ignored.
		if(!StringUtil.isNullOrEmpty(refresh_str)&&refresh_str.equals("ReFresh")){
			initData();
		}
		
	}

}
