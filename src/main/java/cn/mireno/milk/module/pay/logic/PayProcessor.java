/*
 * Builds and parses the account requests on top of BaseHttpProcessor: balance, income detail and
 * the two recharge flows. For each action id, getUrl appends a path to SERVER_URL and getBody
 * turns the request's data into a UTF-8 form. processRespContent copies the reply's result block
 * into the Response, plus a typed data object for actions that return one. The runnable just calls
 * connect, so sending, error codes and the callback all come from the base class.
 */
package cn.mireno.milk.module.pay.logic;

import android.content.Context;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.FusionConfig;
import cn.mireno.milk.commom.logic.BaseHttpProcessor;
import cn.mireno.milk.modle.PayCount;
import cn.mireno.milk.modle.PayDetailBean;
import cn.mireno.milk.modle.ResultBean;
import cn.mireno.milk.modle.UnionBean;
import cn.mireno.milk.utils.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户充值：余额、收支明细、支付宝与银联充值
 */
public class PayProcessor extends BaseHttpProcessor {
	private static final String TAG = "PayProcessor";

	private static PayProcessor instance = null;

	protected PayProcessor(Executor executor) {
		super(executor);
	}

	/**
	 * Synchronized so that concurrent first calls create one instance, which every later call
	 * shares.
	 */
	public synchronized static PayProcessor getInstance(Context context) {
		if (instance == null) {
			instance = new PayProcessor(ExecutorSupport.getExecutor());
		}
		return instance;
	}

	@Override
	public Runnable getProcessRunnable(final Request request) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				connect(request);
			}
		};
		return runnable;
	}

	/**
	 * 获取链接url
	 */
	@Override
	public String getUrl(int actionId, Object requestData) {
		// An unknown action id leaves the bare SERVER_URL.
		String url = FusionConfig.SERVER_URL;
		switch (actionId) {
		case FusionAction.PayActionType.GET_TOTAL:
			url += "payAction!getBalance";
			break;
		case FusionAction.PayActionType.GET_INCOME_DETAIL:
			url += "payAction!getIncomeDetail";
			break;
		case FusionAction.PayActionType.ALIPAY_RECHARGET:
			url += "payAction!alipayRecharge";
			break;
		case FusionAction.PayActionType.UNIONPAY_RECHARGET:
			url += "payAction!unionpayRecharge";
			break;
		case FusionAction.PayActionType.SEND_UNIONPAY:
			url += "payAction!sendUnionpay";
			break;
		}
		return url;
	}

	@Override
	public String getMethod(int actionId, Object requestData) {
		// Returns an empty string for any id not listed below.
		String method = "";
		switch (actionId) {
		case FusionAction.PayActionType.GET_TOTAL:
		case FusionAction.PayActionType.GET_INCOME_DETAIL:
		case FusionAction.PayActionType.ALIPAY_RECHARGET:
		case FusionAction.PayActionType.UNIONPAY_RECHARGET:
		case FusionAction.PayActionType.SEND_UNIONPAY:
			method = HttpPost.METHOD_NAME;
			break;
		}
		return method;
	}

	@Override
	public HttpEntity getBody(int actionId, Object requestData) {
		// Stays null for an unknown id, and the base class then sends an empty body.
		HttpEntity entity = null;
		switch (actionId) {
		case FusionAction.PayActionType.GET_TOTAL:
			entity = buildGetBalance(requestData);
			break;
		case FusionAction.PayActionType.GET_INCOME_DETAIL:
			entity = buildForm(requestData, "token", "time");
			break;
		case FusionAction.PayActionType.ALIPAY_RECHARGET:
			entity = buildForm(requestData, "token", "money", "orderId", "result");
			break;
		case FusionAction.PayActionType.UNIONPAY_RECHARGET:
			entity = buildForm(requestData, "token", "result", "orderId");
			break;
		case FusionAction.PayActionType.SEND_UNIONPAY:
			entity = buildForm(requestData, "money", "type");
			break;
		}
		return entity;
	}

	// 构建获取余额数据
	private HttpEntity buildGetBalance(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			// For the balance call, the request data is the token string itself, not a list.
			String token = (String) request.getData();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("token", token));
			entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	// 按顺序把参数列表填进表单
	@SuppressWarnings("unchecked")
	private HttpEntity buildForm(Object requestData, String... names) {
		// Names are paired with the request's List<String> data by position. For example, names
		// token, money, orderId, result with data [t1, 10, o9, ok] give
		// token=t1&money=10&orderId=o9&result=ok. A null or empty list gives an empty form; any
		// other list needs at least as many entries as there are names.
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (params != null && params.size() > 0) {
				for (int i = 0; i < names.length; i++) {
					parameters.add(new BasicNameValuePair(names[i], params.get(i)));
				}
			}
			// UrlEncodedFormEntity carries a urlencoded Content-Type header, which connect copies
			// onto the connection.
			entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	@Override
	protected void processRespContent(Request request, String dataStr, Response response) {
		switch (request.getActionId()) {
		case FusionAction.PayActionType.GET_TOTAL:
			parserJson(dataStr, response, PayCount.class);
			break;
		case FusionAction.PayActionType.GET_INCOME_DETAIL:
			parserJson(dataStr, response, PayDetailBean.class);
			break;
		case FusionAction.PayActionType.ALIPAY_RECHARGET:
		case FusionAction.PayActionType.UNIONPAY_RECHARGET:
			// Recharge replies carry no data object, so only the result code and detail are
			// copied.
			parserJson(dataStr, response, null);
			break;
		case FusionAction.PayActionType.SEND_UNIONPAY:
			parserJson(dataStr, response, UnionBean.class);
			break;
		}
	}

	// 返回结果JSON，code 为 200 时把 data 转成 beanClass（为 null 时只取结果码）
	private void parserJson(String dataStr, Response response, Class<?> beanClass) {
		// Expects a JSON array whose first element holds "result" and "data", both read with
		// getString. An empty array or a non-numeric code raises a RuntimeException, which connect
		// turns into the parse-error code.
		try {
			JSONArray dataJsonArray = new JSONArray(dataStr);
			JSONObject object = (JSONObject) dataJsonArray.opt(0);

			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(
					object.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
			// Data is parsed only when the code is 200. A code of "200" sets the result data,
			// while "500" leaves it unset but still keeps the code and detail.
			if (beanClass != null && Integer.parseInt(resultInfo.code) == 200) {
				response.setResultData(JsonParser.getInstance().revertJsonToObj(
						object.getString("data"), beanClass));
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			// 4003 is the same value as the base class's parse-error code.
			response.setResultCode(4003);
		}
	}
}
