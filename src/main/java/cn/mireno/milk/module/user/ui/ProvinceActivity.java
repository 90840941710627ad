/*
 * Lets the user drill down from province to city to district in one ListView and returns the
 * chosen names and codes as the activity result. Each list comes from the local database through
 * LoginProcessor actions whose replies arrive in onProcessUiResult. If the province table is
 * empty, the regions are downloaded once and the table is read again. The level field decides
 * which list a tap indexes and where Back goes. A level with no children ends the selection early.
 */
package cn.mireno.milk.module.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.modle.AreaBean;
import cn.mireno.milk.modle.CityBean;
import cn.mireno.milk.modle.ProviceBean;
import cn.mireno.milk.module.user.logic.LoginProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 逻辑描述: 选择所在地(省 -> 市 -> 区县)，数据来自本地数据库，为空时先从服务器下载
 */
public class ProvinceActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final int LEVEL_PROVINCE = 0;
	private static final int LEVEL_CITY = 1;
	private static final int LEVEL_AREA = 2;

	private TextView title, back;
	private RelativeLayout LRelate;
	private ListView listView;
	private LoginProcessor processor;

	private List<ProviceBean> provinceList;
	private List<CityBean> cityList;
	private List<AreaBean> areaList;
	/**
	 * Holds one of the three LEVEL constants. Apart from its initial value it is set only by the
	 * show methods, so it matches the list on screen.
	 */
	private int level = LEVEL_PROVINCE;
	/**
	 * Allows one server download. A second empty database read ends in an error instead of a loop.
	 */
	private boolean isDownload = false;

	/**
	 * Start as empty strings, so levels that were never chosen come back as empty strings rather
	 * than null.
	 */
	private String province_name = "", city_name = "", area_name = "";
	private String province_code = "", city_code = "", area_code = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.province_layout);
		MilkAssistantApp.getInstance().addActivity(this);
		processor = LoginProcessor.getInstance(this);
		initView();

		showProgressDialog("加载中...");
		processAction(processor, FusionAction.UserActionType.GET_PROVINCE_DB, null);
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText("选择省份");
		back = (TextView) findViewById(R.id.LButton);
		back.setBackgroundResource(R.drawable.btn_back);
		LRelate = (RelativeLayout) findViewById(R.id.LRelate);
		LRelate.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onProcessUiResult(Request request, Response response) {
		super.onProcessUiResult(request, response);
		// A null response only closes the dialog, and the screen stays on its current level.
		if (response == null) {
			cancelWaitingDialog();
			return;
		}
		switch (request.getActionId()) {
		case FusionAction.UserActionType.GET_PROVINCE_DB:
			List<ProviceBean> pList = (List<ProviceBean>) response.getResultData();
			if (pList != null && pList.size() > 0) {
				cancelWaitingDialog();
				provinceList = pList;
				showProvince();
			} else if (!isDownload) {
				// 数据库为空，从服务器下载省市区
				isDownload = true;
				// The dialog opened in onCreate stays up across the download and the second
				// database read.
				processAction(processor, FusionAction.UserActionType.GET_PROVINCE, "");
			} else {
				cancelWaitingDialog();
				showToast("获取地区失败，请重试");
			}
			break;
		case FusionAction.UserActionType.GET_PROVINCE:
			if (response.getResultCode() == 200) {
				// After a successful download the database is read again. That reply lands back in
				// the GET_PROVINCE_DB branch with isDownload already set.
				processAction(processor, FusionAction.UserActionType.GET_PROVINCE_DB, null);
			} else {
				cancelWaitingDialog();
				showToast("获取地区失败，请重试");
			}
			break;
		case FusionAction.UserActionType.GET_CITY_DB:
			cancelWaitingDialog();
			List<CityBean> cList = (List<CityBean>) response.getResultData();
			if (cList != null && cList.size() > 0) {
				cityList = cList;
				showCity();
			} else {
				// A province with no cities returns at once, with empty city and district fields.
				backResult();
			}
			break;
		case FusionAction.UserActionType.GET_AREA_DB:
			cancelWaitingDialog();
			List<AreaBean> aList = (List<AreaBean>) response.getResultData();
			if (aList != null && aList.size() > 0) {
				areaList = aList;
				showArea();
			} else {
				// A city without districts returns at once, with only province and city filled.
				backResult();
			}
			break;
		default:
			break;
		}
	}

	private void showProvince() {
		level = LEVEL_PROVINCE;
		title.setText("选择省份");
		List<String> names = new ArrayList<String>();
		for (ProviceBean bean : provinceList) {
			names.add(bean.name);
		}
		setAdapter(names);
	}

	private void showCity() {
		level = LEVEL_CITY;
		title.setText("选择城市");
		List<String> names = new ArrayList<String>();
		for (CityBean bean : cityList) {
			names.add(bean.name);
		}
		setAdapter(names);
	}

	private void showArea() {
		level = LEVEL_AREA;
		title.setText("选择区县");
		List<String> names = new ArrayList<String>();
		for (AreaBean bean : areaList) {
			names.add(bean.name);
		}
		setAdapter(names);
	}

	private void setAdapter(List<String> names) {
		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.province_item, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (level) {
		case LEVEL_PROVINCE:
			ProviceBean pBean = provinceList.get(position);
			province_name = pBean.name;
			province_code = pBean.code;
			// Lower levels are cleared so a choice made before going back cannot leak into the
			// result.
			city_name = "";
			city_code = "";
			area_name = "";
			area_code = "";
			showProgressDialog("加载中...");
			processAction(processor, FusionAction.UserActionType.GET_CITY_DB, pBean.code);
			break;
		case LEVEL_CITY:
			CityBean cBean = cityList.get(position);
			city_name = cBean.name;
			city_code = cBean.code;
			area_name = "";
			area_code = "";
			showProgressDialog("加载中...");
			processAction(processor, FusionAction.UserActionType.GET_AREA_DB, cBean.code);
			break;
		case LEVEL_AREA:
			AreaBean aBean = areaList.get(position);
			area_name = aBean.name;
			area_code = aBean.code;
			// Picking a district completes all three levels and returns immediately.
			backResult();
			break;
		default:
			break;
		}
	}

	/**
	 * 逻辑描述: 返回所选的省市区
	 */
	private void backResult() {
		Intent intent = new Intent();
		intent.putExtra("province_name", province_name);
		intent.putExtra("city_name", city_name);
		intent.putExtra("area_name", area_name);
		intent.putExtra("province_code", province_code);
		intent.putExtra("city_code", city_code);
		intent.putExtra("area_code", area_code);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 逻辑描述: 返回上一级，省份时关闭
	 */
	private void goBack() {
		if (level == LEVEL_AREA) {
			// Going back to cities reuses the list already loaded, so no new database read is
			// made.
			showCity();
		} else if (level == LEVEL_CITY) {
			showProvince();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LRelate:
			goBack();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Returning true consumes Back, so it steps up one level instead of closing the page.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
