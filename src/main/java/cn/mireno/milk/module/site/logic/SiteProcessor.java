/*
 * Sends station and product requests to the server and turns the JSON replies into Response
 * fields. One shared instance, made by getInstance on the executor from ExecutorSupport, wraps
 * each Request in a Runnable that calls connect. The overrides getUrl, getMethod and getBody map
 * an action id to a server path, POST and a UTF-8 form body, and processRespContent routes the
 * reply text to a parser. Each body builder reads positional strings from Request.getData(), so
 * callers must supply values in the exact order that builder expects. Every parser expects a JSON
 * array whose first object holds a result with code and detail, plus data for the read actions.
 */
package cn.mireno.milk.module.site.logic;

import android.content.Context;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.FusionConfig;
import cn.mireno.milk.commom.logic.BaseHttpProcessor;
import cn.mireno.milk.modle.ProductBean;
import cn.mireno.milk.modle.ProductDetailBean;
import cn.mireno.milk.modle.ResultBean;
import cn.mireno.milk.modle.SiteBean;
import cn.mireno.milk.utils.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鲜奶配送处理类
 * 
 * 
 */
public class SiteProcessor extends BaseHttpProcessor {

	/**
	 * Log tag for the encoding and JSON parse failures below.
	 */
	private static final String TAG = "SiteProcessor";

	/**
	 * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
	 * build only one.
	 */
	private static SiteProcessor instance = null;

	protected SiteProcessor(Executor executor, Context context) {
		super(executor);

	}

	public static synchronized SiteProcessor getInstance(Context context) {
		if (instance == null) {
			instance = new SiteProcessor(ExecutorSupport.getExecutor(), context);
		}
		return instance;
	}

	@Override
	public Runnable getProcessRunnable(final Request request) {
		Runnable runnable = new Runnable() {
			public void run() {
				// Every action id, listed or not, goes through connect(request); the listed cases
				// behave the same as default.
				switch (request.getActionId()) {
				case FusionAction.SiteActionType.GET_SITE_INFO:
				case FusionAction.SiteActionType.GET_PRODUCT_INFO:
				case FusionAction.SiteActionType.GET_PRODUCT_DETAIL:
				case FusionAction.SiteActionType.UPDATE_PRODUCT:
				case FusionAction.SiteActionType.ADD_PRODUCT:
				case FusionAction.SiteActionType.DELETE_PRODUCT:
				case FusionAction.SiteActionType.UPDATE_SITE_INFO:
				case FusionAction.SiteActionType.DELETE_IMG:
				case FusionAction.SiteActionType.DELETE_PACK:
					connect(request);
					break;

				default:
					connect(request);
					break;
				}
			}

		};
		return runnable;
	}

	@Override
	public String getUrl(int httpRequestId, Object requestParams) {
		// The action path is appended to FusionConfig.SERVER_URL; an unknown id gets the bare
		// server URL back.
		String url = FusionConfig.SERVER_URL;
		switch (httpRequestId) {
		case FusionAction.SiteActionType.GET_SITE_INFO:
			url += "stationAction!getStation";
			break;
		case FusionAction.SiteActionType.GET_PRODUCT_INFO:
			url += "stationAction!getProductVOs";
			break;
		case FusionAction.SiteActionType.GET_PRODUCT_DETAIL:
			url += "stationAction!getMilkDetailed";
			break;
		case FusionAction.SiteActionType.UPDATE_PRODUCT:
			url += "stationAction!updateProduct";
			break;
		case FusionAction.SiteActionType.ADD_PRODUCT:
			url += "stationAction!addProduct";
			break;
		case FusionAction.SiteActionType.DELETE_PRODUCT:
			url += "stationAction!deleteProduct";
			break;
		case FusionAction.SiteActionType.UPDATE_SITE_INFO:
			url += "stationAction!updateStation";
			break;
		case FusionAction.SiteActionType.DELETE_PACK:
			url += "stationAction!deletePack";
			break;
		case FusionAction.SiteActionType.DELETE_IMG:
			url += "stationAction!deleteImg";
			break;
		}
		return url;
	}

	@Override
	public String getMethod(int httpRequestId, Object requestParams) {
		// All nine site actions use POST; any other id gets an empty method string.
		String method = "";
		switch (httpRequestId) {
		case FusionAction.SiteActionType.GET_SITE_INFO:
		case FusionAction.SiteActionType.GET_PRODUCT_INFO:
		case FusionAction.SiteActionType.GET_PRODUCT_DETAIL:
		case FusionAction.SiteActionType.UPDATE_PRODUCT:
		case FusionAction.SiteActionType.ADD_PRODUCT:
		case FusionAction.SiteActionType.DELETE_PRODUCT:
		case FusionAction.SiteActionType.UPDATE_SITE_INFO:
		case FusionAction.SiteActionType.DELETE_PACK:
		case FusionAction.SiteActionType.DELETE_IMG:
			method = "POST";
			break;
		}
		return method;
	}

	@Override
	public HttpEntity getBody(int httpRequestId, Object requestParams) {
		// Stays null for an id with no builder.
		HttpEntity entity = null;
		switch (httpRequestId) {

		case FusionAction.SiteActionType.GET_SITE_INFO:
			entity = buildGetSiteInfo(requestParams);
			break;
		case FusionAction.SiteActionType.GET_PRODUCT_INFO:
		// Product list and product detail send the same single id field, so one builder serves
		// both.
		case FusionAction.SiteActionType.GET_PRODUCT_DETAIL:
			entity = buildGetDetail(requestParams);
			break;
		case FusionAction.SiteActionType.UPDATE_PRODUCT:
			entity = buildUpdateProduct(requestParams);
			break;
		case FusionAction.SiteActionType.ADD_PRODUCT:
			entity = buildAddProduct(requestParams);
			break;
		case FusionAction.SiteActionType.DELETE_PRODUCT:
			entity = buildDeleteProduct(requestParams);
			break;
		case FusionAction.SiteActionType.UPDATE_SITE_INFO:
			entity = buildUpateSite(requestParams);
			break;
		case FusionAction.SiteActionType.DELETE_PACK:
		// Deleting a pack and deleting an image share one two-field body.
		case FusionAction.SiteActionType.DELETE_IMG:
			entity = buildDelete(requestParams);
			break;
		}
		return entity;
	}

	/**
	 * 删除图片或包装
	 */
	private HttpEntity buildDelete(Object requestParams) {
		HttpEntity entity = null;
		try {
			// requestParams is expected to be the Request itself, and its data a List<String> of
			// [id, token].
			Request request = (Request) requestParams;
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// A null or empty list yields an empty form body; a non-empty list needs both entries,
			// or get(1) throws IndexOutOfBoundsException.
			if (params != null && params.size() > 0) {
				parameters.add(new BasicNameValuePair("id", params.get(0)));
				parameters.add(new BasicNameValuePair("token", params.get(1)));
			}
			// Form-encodes the pairs as name=value joined by & in UTF-8; if encoding fails, the
			// error is logged and null is returned.
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	/**
	 * 更新站点信息
	 */
	private HttpEntity buildUpateSite(Object requestParams) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestParams;
			// Data is a List<String> of twelve positional values.
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (params != null && params.size() > 0) {
				// Order is id, milkbrand, pid, cid, did, phone, signature, address, picture,
				// token, lng, lat; token sits at index 9 between picture and lng, so a caller must
				// place it there rather than at the end.
				parameters.add(new BasicNameValuePair("brand.id", params.get(0)));
				parameters.add(new BasicNameValuePair("brand.milkbrand", params.get(1)));
				parameters.add(new BasicNameValuePair("brand.pid", params.get(2)));
				parameters.add(new BasicNameValuePair("brand.cid", params.get(3)));
				parameters.add(new BasicNameValuePair("brand.did", params.get(4)));
				parameters.add(new BasicNameValuePair("brand.phone", params.get(5)));
				parameters.add(new BasicNameValuePair("brand.signature", params.get(6)));
				parameters.add(new BasicNameValuePair("brand.address", params.get(7)));
				parameters.add(new BasicNameValuePair("brand.picture", params.get(8)));
				parameters.add(new BasicNameValuePair("token", params.get(9)));
				parameters.add(new BasicNameValuePair("brand.lng", params.get(10)));
				parameters.add(new BasicNameValuePair("brand.lat", params.get(11)));
			}
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	/**
	 * 获取站点信息
	 */
	private HttpEntity buildGetSiteInfo(Object requestParams) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestParams;
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (params != null && params.size() > 0) {
				// Data is [userid, type]; an empty list sends no fields.
				parameters.add(new BasicNameValuePair("userid", params.get(0)));
				parameters.add(new BasicNameValuePair("type", params.get(1)));
			}
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	/**
	 * 按id获取产品列表或产品详细信息
	 */
	private HttpEntity buildGetDetail(Object requestParams) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestParams;
			// Unlike the other builders, data here is a single String, not a list, and it is sent
			// without a null or empty check.
			String params = (String) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("id", params));
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	/**
	 * 更新产品
	 */
	private HttpEntity buildUpdateProduct(Object requestParams) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestParams;
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (params != null && params.size() > 0) {
				// Eight values: id, varieties, price, picture, pack, milkstation, remarks, token;
				// picture and pack go out without the varie. prefix.
				parameters.add(new BasicNameValuePair("varie.id", params.get(0)));
				parameters.add(new BasicNameValuePair("varie.varieties", params.get(1)));
				parameters.add(new BasicNameValuePair("varie.price", params.get(2)));
				parameters.add(new BasicNameValuePair("picture", params.get(3)));
				parameters.add(new BasicNameValuePair("pack", params.get(4)));
				parameters.add(new BasicNameValuePair("varie.milkstation", params.get(5)));
				parameters.add(new BasicNameValuePair("varie.remarks", params.get(6)));
				parameters.add(new BasicNameValuePair("token", params.get(7)));
			}
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	/**
	 * 增加产品
	 */
	private HttpEntity buildAddProduct(Object requestParams) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestParams;
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (params != null && params.size() > 0) {
				// Seven values in the update order minus the leading id, so every index is one
				// lower than in buildUpdateProduct and token is at index 6.
				parameters.add(new BasicNameValuePair("varie.varieties", params.get(0)));
				parameters.add(new BasicNameValuePair("varie.price", params.get(1)));
				parameters.add(new BasicNameValuePair("picture", params.get(2)));
				parameters.add(new BasicNameValuePair("pack", params.get(3)));
				parameters.add(new BasicNameValuePair("varie.milkstation", params.get(4)));
				parameters.add(new BasicNameValuePair("varie.remarks", params.get(5)));
				parameters.add(new BasicNameValuePair("token", params.get(6)));
			}
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	/**
	 * 删除产品
	 */
	private HttpEntity buildDeleteProduct(Object requestParams) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestParams;
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (params != null && params.size() > 0) {
				// Data is [listid, token]; listid is sent as one string field.
				parameters.add(new BasicNameValuePair("listid", params.get(0)));
				parameters.add(new BasicNameValuePair("token", params.get(1)));
			}
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	@Override
	protected void processRespContent(Request request, String content, Response response) {
		// Read actions put typed data in the response, while write actions only set code and
		// detail; an unknown id leaves the response untouched.
		switch (request.getActionId()) {
		case FusionAction.SiteActionType.GET_SITE_INFO:
			parserSiteInfoJson(request, content, response);
			break;
		case FusionAction.SiteActionType.GET_PRODUCT_INFO:
			parserProListJson(request, content, response);
			break;
		case FusionAction.SiteActionType.GET_PRODUCT_DETAIL:
			parserProDetailJson(request, content, response);
			break;
		case FusionAction.SiteActionType.UPDATE_PRODUCT:
		case FusionAction.SiteActionType.ADD_PRODUCT:
		case FusionAction.SiteActionType.DELETE_PRODUCT:
		case FusionAction.SiteActionType.UPDATE_SITE_INFO:
		case FusionAction.SiteActionType.DELETE_IMG:
		case FusionAction.SiteActionType.DELETE_PACK:
			parserResultJson(request, content, response);
			break;
		}

	}

	@SuppressWarnings("static-access")
	private void parserProDetailJson(Request request, String content, Response response) {
		try {
			// content must be a JSON array whose first element is an object; malformed JSON or a
			// missing result key raises JSONException, handled below.
			JSONArray jsonArray = new JSONArray(content);
			JSONObject resultJson = (JSONObject) jsonArray.opt(0);
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"),
					ResultBean.class);
			// The code arrives as text and is parsed to int, so the server must send digits here.
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
			// Data is parsed only on code 200; any other code leaves the result data unset, and
			// callers read the detail text instead.
			if (Integer.parseInt(resultInfo.code) == 200) {
				ProductDetailBean productDetailBean = JsonParser.getInstance().revertJsonToObj(
						resultJson.getString("data"), ProductDetailBean.class);
				// Detail data is a single JSON object converted into a ProductDetailBean.
				response.setResultData(productDetailBean);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			// Any JSON error overwrites the code with 4003, so the reply is reported as not 200.
			response.setResultCode(4003);
		}
	}

	@SuppressWarnings("static-access")
	private void parserProListJson(Request request, String content, Response response) {
		try {
			JSONArray jsonArray = new JSONArray(content);
			JSONObject resultJson = (JSONObject) jsonArray.opt(0);
			ResultBean resultBean = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"),
					ResultBean.class);
			response.setResultCode(Integer.parseInt(resultBean.code));
			response.setResultDesc(resultBean.detail);
			if (Integer.parseInt(resultBean.code) == 200) {
				// For the list, data is read as a JSON array and converted into a
				// List<ProductBean>.
				List<ProductBean> proList = JsonParser.getInstance().revertJsonToObjList(resultJson.getJSONArray("data"),
						ProductBean.class);
				response.setResultData(proList);
			}

		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

	@SuppressWarnings("static-access")
	private void parserSiteInfoJson(Request request, String content, Response response) {
		try {
			JSONArray jsonArray = new JSONArray(content);
			JSONObject resultJson = (JSONObject) jsonArray.opt(0);
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"),
					ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
			if (Integer.parseInt(resultInfo.code) == 200) {
				// For site info, data is a single JSON object converted into a SiteBean.
				SiteBean siteBean = JsonParser.getInstance().revertJsonToObj(resultJson.getString("data"), SiteBean.class);
				response.setResultData(siteBean);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

	@SuppressWarnings("static-access")
	private void parserResultJson(Request request, String content, Response response) {
		try {
			JSONArray jsonArray = new JSONArray(content);
			JSONObject resultJson = (JSONObject) jsonArray.opt(0);
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"),
					ResultBean.class);
			// Write actions carry no data; only the code and detail from result are copied.
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

}
