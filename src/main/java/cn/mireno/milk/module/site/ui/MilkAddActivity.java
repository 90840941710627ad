/*
 * Screen for adding a new milk product to a milk station: it gathers a name, a price, a brief
 * text, one to three local pictures and a list of meal plans, then sends them through
 * SiteProcessor's ADD_PRODUCT action. Meal plans are created or edited in MilkPlanActivity and
 * come back through onActivityResult. Pictures come back the same way from the picker. submitData
 * checks and serializes everything, and onProcessUiResult handles the server reply. mealList,
 * imageList and editViews are shared state that the click, result and refresh handlers all change.
 */
package cn.mireno.milk.module.site.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.MealBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.site.adapter.MealDeleteAdapter;
import cn.mireno.milk.module.site.logic.SiteProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.EnvUtil;
import cn.mireno.milk.utils.LocalBitmapUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.PickImageActivity.PickImageAction;
import cn.mireno.milk.view.SelectPicPopupWindow;
import cn.mireno.milk.view.SwipeListView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新增牛奶品种
 * */
public class MilkAddActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, OnRefreshViewListener {
	private TextView back, title;
	private RelativeLayout LRelate, add_lay;
	private ImageView pro_add;
	private LinearLayout mPicListLayout;

	private EditText type_edt, price_edt, brief_edt;
	private TextView line;
	private SwipeListView listview;
	private Button submit_btn;

	/**
	 * Rebuilt on every submit from mealList as comma-joined content, num and preferential values
	 * for each plan.
	 */
	private String pack = "";

	/**
	 * The two request codes tell onActivityResult whether MilkPlanActivity returned a new plan or
	 * an edit of an existing row.
	 */
	private static final int REQUEST_PLAN = 100;
	private static final int REQUEST_UPDATE = 200;
	private MealBean mealBean;
	private List<MealBean> mealList;
	private MealDeleteAdapter mAdapter;
	/**
	 * Index into mealList of the row being edited; onItemClick sets it and the REQUEST_UPDATE
	 * result reads it.
	 */
	private int position_id = -1;
	/**
	 * User role; only an empty value or "0" may submit or add plans.
	 */
	private String type = "";
	private SelectPicPopupWindow menuWindow;
	/**
	 * Grows with every picture added and is never reused, so each picture row gets its own tag
	 * even after deletions.
	 */
	private int Index = 0;
	private int onClickedIndex = 0;
	/**
	 * Kept parallel to imageList: the same position holds the row view and the file path of the
	 * same picture.
	 */
	private ArrayList<View> editViews = new ArrayList<View>();

	private String imgString;
	private List<String> imageList = new ArrayList<String>();
	private SiteProcessor processor;
	private String token;
	private String siteId; // 奶品站ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.milk_new_type_layout);
		MilkAssistantApp.getInstance().addActivity(MilkAddActivity.this);
		// initView must run first because it creates menuWindow; initData then loads the user
		// state and siteId.
		initView();
		initData();
	}

	private void initData() {
		type = UserInfoPreferences.getInstance().getUserInfo().type;
		token = UserInfoPreferences.getInstance().getToken();
		mealList = new ArrayList<MealBean>();
		processor = SiteProcessor.getInstance(this);
		Intent intent = getIntent();
		// siteId stays null when the extra is absent and is then passed unchanged as a request
		// parameter.
		if (intent != null)
			siteId = intent.getStringExtra("siteId");
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.milk_new_type));
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		pro_add = (ImageView) findViewById(R.id.pro_add);

		type_edt = (EditText) findViewById(R.id.type_edt);
		price_edt = (EditText) findViewById(R.id.price_edt);
		brief_edt = (EditText) findViewById(R.id.brief_edt);

		line = (TextView) findViewById(R.id.line);
		add_lay = (RelativeLayout) findViewById(R.id.add_lay);
		submit_btn = (Button) findViewById(R.id.submit_btn);
		mPicListLayout = (LinearLayout) findViewById(R.id.add_pic_list_layout);
		submit_btn.setOnClickListener(this);

		add_lay.setOnClickListener(this);
		pro_add.setOnClickListener(this);
		listview = (SwipeListView) findViewById(R.id.delete_list);
		// The listener is registered on the adapter class itself; a swipe-delete reports the row
		// index back through OnRefreshView.
		MealDeleteAdapter.setOnRefreshListener(this);
		listview.setOnItemClickListener(this);
		menuWindow = new SelectPicPopupWindow(MilkAddActivity.this, itemsOnClick);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			// Same permission gate as the add-plan button: any non-empty type other than "0" is
			// refused.
			if (!StringUtil.isNullOrEmpty(type) && !type.equals("0")) {
				showToast("您没有权限操作");
				return;
			}
			submitData();
			break;
		case R.id.pro_add: // 选择照片
			menuWindow.showAtLocation((View) this.findViewById(R.id.milk_add_layout),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
			break;
		case R.id.add_lay:
			if (!StringUtil.isNullOrEmpty(type) && !type.equals("0")) {
				showToast("您没有权限操作");
				return;
			}
			Intent intent = new Intent(this, MilkPlanActivity.class);
			startActivityForResult(intent, REQUEST_PLAN);
			break;
		case R.id.LRelate:
			this.finish();
			break;
		}
	}

	// 添加照片
	private void addPicView(String imageUrl) {
		// Picking the same path twice is rejected by plain string equality.
		if (imageList.contains(imageUrl)) {
			showToast("图片已存在，请重新选择");
			return;
		}
		// Incremented before use, so the first picture is tagged 1.
		Index++;

		View picView = getLayoutInflater().inflate(R.layout.image_layout,
				mPicListLayout, false);
		ImageView image = (ImageView) picView.findViewById(R.id.img_pro);
		ImageView delete = (ImageView) picView.findViewById(R.id.delete_img);
		// The image, the delete button and the row root share one tag, so a click on delete can
		// find its row in editViews.
		image.setTag(Index);
		delete.setTag(Index);
		picView.setTag(Index);

		Bitmap b = LocalBitmapUtil.convertToBitmap(imageUrl);
		image.setImageBitmap(b);

		mPicListLayout.addView(picView);
		imageList.add(imageUrl);
		editViews.add(picView);
		// item移除
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Finds the row whose root tag matches the tag of the clicked delete button,
					// then removes the same position from editViews and imageList so the two lists
					// stay aligned.
					onClickedIndex = (Integer) v.getTag();
					Logger.i("tag", "onClickedIndex=" + onClickedIndex);
					if (editViews != null && editViews.size() > 0) {
						for (int i = 0; i < editViews.size(); i++) {
							View view = editViews.get(i);
							if (onClickedIndex == (Integer) view.getTag()) {
								mPicListLayout.removeView(picView);
								editViews.remove(i);
								imageList.remove(i);
							}
						}
					}
					// Checked again after a removal so the add button comes back once fewer than
					// three pictures remain.
					if (imageList.size() > 2) {
						pro_add.setVisibility(View.GONE);
					} else {
						pro_add.setVisibility(View.VISIBLE);
					}
				}
		});
		// The add button hides at three pictures; for example, after the third add
		// imageList.size() is 3, which is greater than 2, so it becomes GONE. The picker is
		// started only from this button, so at most three pictures can be added.
		if (imageList.size() > 2) {
			pro_add.setVisibility(View.GONE);
		} else {
			pro_add.setVisibility(View.VISIBLE);
		}
	}

	private void submitData() {
		pack = "";
		if (mealList != null && mealList.size() > 0) {
			String prdString = "";
			// For example, plans (A,1,5) and (B,2,0) build "A,1,5,B,2,0,", and the trailing comma
			// is cut off below.
			for (int i = 0; i < mealList.size(); i++) {
				prdString = prdString + mealList.get(i).content + ","
						+ mealList.get(i).num + ","
						+ mealList.get(i).preferential + ",";
			}
			if (!StringUtil.isNullOrEmpty(prdString)) {
				pack = prdString.substring(0, prdString.length() - 1);
				Logger.i("tag", "pack=" + pack);
			}
		}
		// Checks run in this order: name, price, plans, picture, brief. The first failure shows a
		// toast and returns before any dialog or request.
		if (StringUtil.isNullOrEmpty(type_edt.getText().toString())) {
			showToast("请输入牛奶品种名称");
			return;
		}
		if (StringUtil.isNullOrEmpty(price_edt.getText().toString())) {
			showToast("请输入金额 ");
			return;
		}
		if (StringUtil.isNullOrEmpty(pack)) {
			showToast("请添加至少一种套餐");
			return;
		}
		if (imageList.size() < 1) {
			showToast("请选择图片");
			return;
		}
		if (StringUtil.isNullOrEmpty(brief_edt.getText().toString())) {
			showToast("请选填写牛奶简介");
			return;
		}
		// Every picture is decoded and encoded here, on the calling thread, before the progress
		// dialog appears.
		imgString = GetHashMapToJson(imageList);

		showProgressDialog("正在提交...");
		Logger.i("tag", "imgString=" + imgString);
		// Parameters are positional: name, price, picture JSON, pack, siteId, brief, token.
		List<String> params = new ArrayList<String>();
		params.add(type_edt.getText().toString());
		params.add(price_edt.getText().toString());
		params.add(imgString);
		params.add(pack);
		params.add(siteId);
		params.add(brief_edt.getText().toString());
		params.add(token);

		processAction(processor, FusionAction.SiteActionType.ADD_PRODUCT, params);
	}

	// hashMap数据转换成json格式字符串
	public String GetHashMapToJson(List<String> list) {

		// Keys pic1 to pic3 follow the list size. Each picture is loaded from its path and turned
		// into a string by bitmapToString with 100 as the second argument. With any other size the
		// map is empty and Gson returns "{}".
		Gson gson = new Gson();
		Map<String, String> map = new HashMap<String, String>();
		if (list.size() == 1) {
			String imgString1 = BitMapUtils.bitmapToString(
					LocalBitmapUtil.convertToBitmap(imageList.get(0)), 100);
			map.put("pic1", imgString1);
		} else if (list.size() == 2) {
			String imgString1 = BitMapUtils.bitmapToString(
					LocalBitmapUtil.convertToBitmap(imageList.get(0)), 100);
			String imgString2 = BitMapUtils.bitmapToString(
					LocalBitmapUtil.convertToBitmap(imageList.get(1)), 100);
			map.put("pic1", imgString1);
			map.put("pic2", imgString2);
		} else if (list.size() == 3) {
			String imgString1 = BitMapUtils.bitmapToString(
					LocalBitmapUtil.convertToBitmap(imageList.get(0)), 100);
			String imgString2 = BitMapUtils.bitmapToString(
					LocalBitmapUtil.convertToBitmap(imageList.get(1)), 100);
			String imgString3 = BitMapUtils.bitmapToString(
					LocalBitmapUtil.convertToBitmap(imageList.get(2)), 100);
			map.put("pic1", imgString1);
			map.put("pic2", imgString2);
			map.put("pic3", imgString3);
		}
		String jsonResult = gson.toJson(map);
		return jsonResult;
	}

	private void setAdapter(List<MealBean> list) {
		// A new adapter is built on each refresh, sized with the list view's swipe-area width.
		mAdapter = new MealDeleteAdapter(this, list, listview.getRightViewWidth());
		listview.setAdapter(mAdapter);
	}

	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// The waiting dialog is closed before any branch, including a null response.
		cancelWaitingDialog();
		switch (request.getActionId()) {
		case FusionAction.SiteActionType.ADD_PRODUCT: // 新增品种
			if (response != null) {
				int resultCode = response.getResultCode();
				// 200 closes the screen and 404 is treated as an expired session that prompts a
				// new login. Any other code only shows a toast.
				if (resultCode == 200) {
					showToast("新增品种成功");
					finish();
				} else if (resultCode == 404) {
					showReLogDialog();
				} else {
					showToast("新增品种失败，请重试！");
				}
			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示重新登录对话框
	 */
	protected void showReLogDialog() {
		CustomAlterDialog.createDailog(this, new DailogListener(), "提示",
				"您的身份已过期，请重新登录！", getResources().getString(R.string.relogin_ok),
				getResources().getString(R.string.relogin_cancel), true);
	}
	
	// 重新登陆
	private class DailogListener implements OnDailogListener {

		public DailogListener() {
			super();
		}

		@Override
		public void onPositiveButton() {
			// The login screen opens on top of this one; this activity is not finished.
			Intent intent = new Intent(MilkAddActivity.this,
					LoginActivity.class);
			startActivity(intent);
		}

		@Override
		public void onNegativeButton() {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, but super still receives every result.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_PLAN:
				mealBean = (MealBean) data
						.getSerializableExtra("mealBean");
				mealList.add(mealBean);
				RefreshView();
				break;
			case REQUEST_UPDATE:
				mealBean = (MealBean) data
						.getSerializableExtra("mealBean");
				Logger.i("tag", "返回 ID=" + mealBean.id);
				// The fields are copied into the existing entry at position_id instead of
				// replacing the object.
				mealList.get(position_id).id = mealBean.id;
				mealList.get(position_id).content = mealBean.content;
				mealList.get(position_id).preferential = mealBean.preferential;
				mealList.get(position_id).num = mealBean.num;
				RefreshView();
				break;
			// Album and camera share one handler because the picker returns the path in the same
			// extra for both.
			case PickImageAction.MODE_ALBUM: // 相册
				setImgToView(data);
				break;
			case PickImageAction.MODE_CAMERA: // 拍照
				setImgToView(data);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setImgToView(Intent data) {
		// The SD card check comes first, so without a card nothing is added even when a path was
		// returned.
		if (!EnvUtil.isExitSDCard()) {
			showToast("SD卡不存在");
		} else if (data != null) {
			String imagePath = data
					.getStringExtra(PickImageAction.EXTRA_IMAGE_PATH);
			if (!StringUtil.isNullOrEmpty(imagePath)) {
				File imageFile = new File(imagePath);
				// A path whose file does not exist is dropped without a message.
				if (imageFile.exists())
					addPicView(imagePath);
			}
		}
	}

	// 为弹出窗口实现监听类
	private OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is dismissed before the picker launches, whichever button was pressed.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_album:
				Intent albumIntent = new Intent(
						PickImageAction.ACTION);
				albumIntent.putExtra(PickImageAction.EXTRA_MODE,
						PickImageAction.MODE_ALBUM);
				// The mode value also serves as the request code, which lets onActivityResult
				// route album and camera results.
				startActivityForResult(albumIntent,
						PickImageAction.MODE_ALBUM);
				break;
			case R.id.btn_take_photo:
				Intent takePhotoIntent = new Intent(
						PickImageAction.ACTION);
				takePhotoIntent.putExtra(PickImageAction.EXTRA_MODE,
						PickImageAction.MODE_CAMERA);
				startActivityForResult(takePhotoIntent,
						PickImageAction.MODE_CAMERA);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		Intent intent = new Intent(this, MilkPlanActivity.class);
		MealBean mealBean = mealList.get(index);
		// The list position is stored so the REQUEST_UPDATE result can write back into the same
		// entry.
		position_id = index;
		intent.putExtra("name", mealBean.content);
		// num and preferential are sent as strings through "" + concatenation.
		intent.putExtra("num", "" + mealBean.num);
		intent.putExtra("position", position_id);
		intent.putExtra("favour", "" + mealBean.preferential);
		startActivityForResult(intent, REQUEST_UPDATE);
	}

	@Override
	public void OnRefreshView(Object object) {
		// The object is the Integer row index; removing it shifts later plans down by one.
		int which = (Integer) object;
		mealList.remove(which);
		RefreshView();
	}

	private void RefreshView() {
		setAdapter(mealList);
		// The divider line is shown only while at least one plan exists.
		if (mealList != null && mealList.size() > 0)
			line.setVisibility(View.VISIBLE);
		else
			line.setVisibility(View.GONE);

	}
}
