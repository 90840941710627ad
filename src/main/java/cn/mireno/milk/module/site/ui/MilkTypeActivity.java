/*
 * Lists the milk products of one site, passed in as the "siteId" extra, and lets a user whose type
 * is "0" add products or delete them singly, in bulk or through a checkbox selection mode. Every
 * load and delete is sent through processAction to the shared SiteProcessor, and results come back
 * in onProcessUiResult, which rebinds the adapter or triggers a reload. The selection is kept as a
 * comma-joined id string in selectItems, rebuilt from the beans' isCheck flags either by the
 * select-all checkbox here or by the adapter through OnRefreshView. A one-time guide overlay is
 * shown until a preference flag records that it was dismissed.
 */
package cn.mireno.milk.module.site.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ProductBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener2;
import cn.mireno.milk.module.site.adapter.MilkTypeAdapter;
import cn.mireno.milk.module.site.logic.SiteProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.MenuDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.util.ArrayList;
import java.util.List;

public class MilkTypeActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, OnRefreshViewListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Static, so the listener set by another screen outlives this instance; setAdapter notifies it
	 * on every reload after the first.
	 */
	private static OnRefreshViewListener2 onListener2;

	public static void setOnListener2(OnRefreshViewListener2 listener2) {
		onListener2 = listener2;
	}

	private TextView back, title, addBtn, deleteBtn;
	private RelativeLayout LRelate, RRelate;
	private RelativeLayout emptyLayout;
	private ListView listView;
	private RelativeLayout check_relat;
	private MilkTypeAdapter mAdapter;
	private List<ProductBean> proList;
	private SiteProcessor processor;
	private Button btn_delete;
	private CheckBox checkAll;
	private DefaultImageLoader mImageLoader;
	/**
	 * isShow is true while the checkbox delete mode is visible; mAllSelected tracks select-all
	 * independently of the CheckBox widget's own checked state.
	 */
	private boolean isShow = false;
	private boolean mAllSelected = false;
	/**
	 * selectItems holds checked product ids joined by commas with no trailing comma, e.g. "3,7";
	 * selectId holds the id of the last long-pressed row.
	 */
	private String siteId, selectItems,selectId;
	private String type = "";
	private String token = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milk_type_list_layout);
		// Registers this activity with the application object, which keeps its own list of
		// activities.
		MilkAssistantApp.getInstance().addActivity(this);
		initView();
		initData();
	}

	/**
	 * Requires initView to have run first, because the load result and the guide dialog both touch
	 * views.
	 */
	private void initData() {
		processor = SiteProcessor.getInstance(this);
		// The user type gates the add and delete actions in onClick and showDeleteDiaolog.
		type = UserInfoPreferences.getInstance().getUserInfo().type;
		token = UserInfoPreferences.getInstance().getToken();
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.milk, 240, 80, 1, ImageType.OTHERS_IMG, true, 0),
				this);
		Intent intent = getIntent();
		if (intent != null) {
			siteId = intent.getStringExtra("siteId");
			// A missing or empty siteId skips this initial load and its progress dialog; onResume
			// still requests the list with whatever siteId holds.
			if (!StringUtil.isNullOrEmpty(siteId)) {
				showProgressDialog("加载中...");
				processAction(processor, FusionAction.SiteActionType.GET_PRODUCT_INFO, siteId);
			}
		}
		
		// The guide overlay appears until SetIndexTwo(true) is stored, which only happens when the
		// image is tapped.
		boolean isTwo = UserInfoPreferences.getInstance().isIndexTwo();
		if(!isTwo){
			final Dialog dialog = new Dialog(this, R.style.activity_translucent);
			dialog.setContentView(R.layout.transparent_layout);
			ImageView guideImage = (ImageView) dialog.findViewById(R.id.index_img);
			final Bitmap bm = BitMapUtils.readBitmap(this,
							R.drawable.index_two);
			guideImage.setImageBitmap(bm);
			guideImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bitmap is recycled before dismissing so the decoded guide image is
					// released as soon as it is no longer shown.
					if (bm != null) {
						if (!bm.isRecycled()) {
							bm.recycle();
						}
					}
					dialog.dismiss();
					UserInfoPreferences.getInstance().SetIndexTwo(true);
				}
			});
			// Non-cancelable, so the back key cannot close the overlay and skip setting the flag.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(this.getResources().getString(R.string.milk_site_milktype));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) this.findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		addBtn = (TextView) findViewById(R.id.RButton);
		addBtn.setBackgroundResource(R.drawable.icon_varieties_add);
		RRelate = (RelativeLayout) this.findViewById(R.id.RRelate);
		RRelate.setOnClickListener(this);
		deleteBtn = (TextView) findViewById(R.id.Rutton);
		deleteBtn.setBackgroundResource(R.drawable.icon_varieties_delete);
		deleteBtn.setOnClickListener(this);
		deleteBtn.setVisibility(View.GONE);
		emptyLayout = (RelativeLayout) this.findViewById(R.id.list_empty);
		// The empty placeholder is visible by default and is only hidden once a non-empty list
		// arrives.
		emptyLayout.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		check_relat = (RelativeLayout) this.findViewById(R.id.check_relat);
		check_relat.setOnClickListener(this);
		// Static registration: the adapter reports checkbox changes to whichever MilkTypeActivity
		// registered last, via OnRefreshView.
		MilkTypeAdapter.setOnRefreshListener(this);

		btn_delete = (Button) this.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);
		checkAll = (CheckBox) this.findViewById(R.id.check);
		checkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles from mAllSelected rather than reading the CheckBox, then rebuilds
				// selectItems; selecting ids 3 and 7 gives "3,7," and then "3,7" after the last
				// comma is cut.
				selectItems = "";
				if (mAllSelected) {
					mAllSelected = false;
					if (proList != null && proList.size() > 0) {
						for (int i = 0; i < proList.size(); i++) {
							proList.get(i).isCheck = false;
						}
					}
					selectItems = "";
				} else {
					mAllSelected = true;
					if (proList != null && proList.size() > 0) {
						for (int i = 0; i < proList.size(); i++) {
							proList.get(i).isCheck = true;
							selectItems += proList.get(i).id+",";
						}
					}
					if (!StringUtil.isNullOrEmpty(selectItems)) {
						selectItems = selectItems.substring(0,
								selectItems.length() - 1);
					}
				}
				mAdapter.setCheck(selectItems);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			finish();
			break;
		case R.id.RRelate:
			// An empty type passes this check as well as "0"; any other value gets the
			// no-permission toast.
			if (!StringUtil.isNullOrEmpty(type) && !type.equals("0")) {
				showToast("您没有权限操作");
			} else {
				Intent intent = new Intent(this, MilkAddActivity.class);
				intent.putExtra("siteId", siteId);
				startActivity(intent);
			}
			break;
		case R.id.Rutton:
			if (!StringUtil.isNullOrEmpty(type) && !type.equals("0")) {
				showToast("您没有权限操作");
			} else {
				// Delete mode is only toggled when there is something to delete; each press flips
				// isShow and shows or hides the checkbox bar together with the adapter's
				// checkboxes.
				if (proList != null && proList.size() > 0) {
					if (isShow) {
						check_relat.setVisibility(View.GONE);
						isShow = false;
						mAdapter.setShow(isShow);
						mAdapter.notifyDataSetChanged();

					} else {
						check_relat.setVisibility(View.VISIBLE);
						isShow = true;
						mAdapter.setShow(isShow);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					showToast("没有可删除项");
				}
			}
			break;
		case R.id.btn_delete:
			// Nothing is sent until at least one row is checked, either by a row checkbox or by
			// select-all.
			if (StringUtil.isNullOrEmpty(selectItems)) {
				showToast("请选择删除项");
				return;
			}
			showProgressDialog("删除中...");
			// DELETE_PRODUCT expects a two-item list: the comma-joined ids first, then the token.
			List<String> params = new ArrayList<String>();
			params.add(selectItems);
			params.add(token);
			processAction(processor, FusionAction.SiteActionType.DELETE_PRODUCT, params);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so a product added in MilkAddActivity or changed in
		// MilkDetailActivity shows up without manual refresh; on first launch this follows the
		// request already sent from initData.
		processAction(processor, FusionAction.SiteActionType.GET_PRODUCT_INFO,
				siteId);
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.SiteActionType.GET_PRODUCT_INFO: // product list loaded
			if (response != null) {
				int resultCode = response.getResultCode();
				// On a non-200 result proList keeps its earlier value, so the visibility check
				// below reflects the previous list.
				if (resultCode == 200) {
					proList = (List<ProductBean>) response.getResultData();
					setAdapter(proList);
				}
				if(proList!=null&&proList.size()>0){
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					check_relat.setVisibility(View.GONE);
					isShow = false;
					if (mAdapter != null) {
						checkAll.setChecked(isShow);
						mAdapter.setShow(isShow);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case FusionAction.SiteActionType.DELETE_PRODUCT: // products deleted
			if (response != null) {
				int resultCode = response.getResultCode();
				if (resultCode == 200) {
					showToast("删除成功");
					// The selection is cleared before the reload because the deleted ids no longer
					// exist.
					selectItems = "";
					processAction(processor,
							FusionAction.SiteActionType.GET_PRODUCT_INFO, siteId);
				} else if(resultCode==404){
					showReLogDialog();
				}else{
					showToast("删除失败");
				}
			}
			break;
		default:
			break;
		}

	}
	
	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(
				this, new DailogListener(), "提示",
				"您的身份已过期，请重新登录！",
				getResources().getString(R.string.relogin_ok), getResources()
						.getString(R.string.relogin_cancel), true);
	}
	
	private class DailogListener implements OnDailogListener {
		@Override
		public void onPositiveButton() {
			Intent intent = new Intent(MilkTypeActivity.this,LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
		}
	}

	private void setAdapter(List<ProductBean> list) {
		// The first result creates and attaches the adapter; later results only swap its data and
		// notify onListener2.
		if (mAdapter == null) {
			mAdapter = new MilkTypeAdapter(MilkTypeActivity.this, list,
					mImageLoader);
			listView.setAdapter(mAdapter);
		} else {
			mAdapter.setItemList(list);
			mAdapter.notifyDataSetChanged();
			onListener2.onRefreshView2("ReFresh");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, MilkDetailActivity.class);
		// The id is passed as a string because the detail screen reads it as a string extra.
		intent.putExtra("id", proList.get(position).id + "");
		intent.putExtra("siteId", siteId);
		startActivity(intent);
	}

	// 更新删除条目
	@Override
	public void OnRefreshView(Object object) {
		// The adapter passes a Boolean telling whether every row is now checked; it drives the
		// select-all box, while selectItems is rebuilt from each bean's isCheck flag.
		boolean isCheckAll = (Boolean) object;
		selectItems = "";
		if (proList != null && proList.size() > 0) {
			for (int i = 0; i < proList.size(); i++) {
				if (proList.get(i).isCheck) {
					selectItems += proList.get(i).id + ",";
				}
			}
		}
		if (!StringUtil.isNullOrEmpty(selectItems)) {
			selectItems = selectItems.substring(0, selectItems.length() - 1);
			Logger.i("tag", "selectItems=" + selectItems);
		}
		// The adapter gets the same id string that the delete button will send.
		mAdapter.setCheck(selectItems);
		if (isCheckAll) {
			mAllSelected = true;
			checkAll.setChecked(true);
		} else {
			mAllSelected = false;
			checkAll.setChecked(false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		selectId = proList.get(position).id+"";
		showDeleteDiaolog();
		// Returning true consumes the long press so onItemClick does not also open the detail
		// screen.
		return true;
	}
	
	private void showDeleteDiaolog(){
		// Unlike onClick, this requires type to equal "0" exactly, so an empty type gets no menu
		// here.
		if (type.equals("0")) {
			String[] mItems = { "删除该牛奶品种", "删除所有牛奶品种", "取消" };
			MenuDialog.showCustomListDialog(this, mItems, true,
					new MenuItemListener());
		}
	}
	
	private class MenuItemListener implements OnMenuItemListener {

		@Override
		public void onItemClick(int position, String title) {
			switch (position) {
			case 0:
				//删除该产品
				showProgressDialog("正在删除...");
				List<String> params = new ArrayList<String>();
				params.add(selectId);
				params.add(token);
				processAction(processor, FusionAction.SiteActionType.DELETE_PRODUCT, params);
				break;
			case 1:
				//删除所有产品
				String ids = "";
				if (proList != null && proList.size() > 0) {
					for (int i = 0; i < proList.size(); i++) {
						ids += proList.get(i).id + ",";
					}
				}
				if (!StringUtil.isNullOrEmpty(ids)) {
					ids = ids.substring(0, ids.length() - 1);
					showProgressDialog("正在删除...");
					List<String> param = new ArrayList<String>();
					param.add(ids);
					param.add(token);
					processAction(processor, FusionAction.SiteActionType.DELETE_PRODUCT, param);
				}
				break;
			default:
				break;
			}
		}
		
	}

}
