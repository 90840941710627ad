/*
 * Handles the contact actions. The Runnable from getProcessRunnable answers a keyword lookup from
 * the local contact store and passes every other action id to the inherited connect. For the four
 * server actions, the getUrl, getMethod and getBody overrides build a POST to a path appended to
 * the server address, with a UTF-8 form body taken from the request data. processRespContent then
 * parses the reply into the Response. Parsing the contact list also writes the server's contacts
 * into the local store through the shared ContactDaAdapter, so later keyword lookups can find
 * them.
 */
package cn.mireno.milk.module.contact.logic;

import android.content.Context;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.FusionConfig;
import cn.mireno.milk.commom.logic.BaseHttpProcessor;
import cn.mireno.milk.modle.ContactBean;
import cn.mireno.milk.modle.ResultBean;
import cn.mireno.milk.module.contact.provider.ContactDaAdapter;
import cn.mireno.milk.utils.CharacterParser;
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
 * 用户业务请求处理
 */
public class ContactProcessor extends BaseHttpProcessor {

	private static final String TAG = "ContactProcessor";
	/**
	 * Single shared processor, created on the first getInstance call; nothing here clears it once
	 * set.
	 */
	private static ContactProcessor instance = null;
	/**
	 * Local contact store: queried for keyword lookups and written whenever a contact list arrives
	 * from the server.
	 */
	private ContactDaAdapter contactDaAdapter;

	protected ContactProcessor(Executor executor, Context context) {
		super(executor);
		contactDaAdapter = ContactDaAdapter.getInstance(context);
	}

	/**
	 * 获取实例
	 *
	 * @param context
	 * @return
	 */
	public static synchronized ContactProcessor getInstance(Context context) {
		// Only the first caller's context is used; later calls return the same object whatever
		// context they pass.
		if (instance == null) {
			instance = new ContactProcessor(ExecutorSupport.getExecutor(),
					context);
		}
		return instance;
	}

	@Override
	public Runnable getProcessRunnable(final Request request) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The four server actions and any unknown id share the same network path, and only
				// GET_CONTACT_DB stays local. A new server action reaches connect without a case
				// here, but gets its path, method, body and parsing only from cases in getUrl,
				// getMethod, getBody and processRespContent.
				switch (request.getActionId()) {
					// 获取联系人
					case FusionAction.ContactActionType.GET_USERSIMPLE:
						// 添加联系人
					case FusionAction.ContactActionType.ADD_EMPLOY:
						// 删除联系人
					case FusionAction.ContactActionType.DELETE_EMPLOY:
						// 判断好友是否订奶
					case FusionAction.ContactActionType.CHECK_HASORDER:
						connect(request);
						break;
					// 查询联系人（数据库）
					case FusionAction.ContactActionType.GET_CONTACT_DB:
						getContactFromDB(request);
						break;
					default:
						connect(request);
				}
			}
		};
		return runnable;
	}
	/***************
	 * Data From Local DB
	 **************************/
	public void getContactFromDB(Request request) {
		Response response = new Response();
		// The code is set to 200 before the query, so the requester sees success even when nothing
		// matches and the result data is null.
		response.setResultCode(200);
		try {
			List<ContactBean> rList = new ArrayList<>();
			// The request data is the search keyword; an empty or null keyword makes
			// queryContactByKeys return every stored contact.
			String params = (String) request.getData();
			rList = contactDaAdapter.queryContactByKeys(params);
			response.setResultData(rList);
			return;
		} finally {
			// Runs on both normal return and exception, so the requester is always notified; an
			// exception from the cast would still propagate after the result is fired.
			fireResult(request, response);
		}
	}

	@Override
	public String getUrl(int httpRequestId, Object requestParams) {
		// Each server action appends its own path to FusionConfig.SERVER_URL, and an unknown id
		// gets the bare server address. For example, DELETE_EMPLOY yields SERVER_URL followed by
		// staffAction!deleteStaff.
		String url = FusionConfig.SERVER_URL;
		switch (httpRequestId) {
			// 获取联系人
			case FusionAction.ContactActionType.GET_USERSIMPLE:
				url += "staffAction!getStaffList";
				break;

			// 添加联系人
			case FusionAction.ContactActionType.ADD_EMPLOY:
				url += "staffAction!addStaff";
				break;
			// 删除联系人
			case FusionAction.ContactActionType.DELETE_EMPLOY:
				url += "staffAction!deleteStaff";
				break;
			// 判断好友是否订奶
			case FusionAction.ContactActionType.CHECK_HASORDER:
				url += "staffAction!isOrder";
				break;

			default:
		}

		return url;
	}

	@Override
	public String getMethod(int httpRequestId, Object requestParams) {
		// All four server actions use POST; any other id gets an empty method string.
		String method = "";
		switch (httpRequestId) {
			// 获取联系人
			case FusionAction.ContactActionType.GET_USERSIMPLE:
				// 添加联系人
			case FusionAction.ContactActionType.ADD_EMPLOY:
				// 删除联系人
			case FusionAction.ContactActionType.DELETE_EMPLOY:
				// 判断好友是否订奶
			case FusionAction.ContactActionType.CHECK_HASORDER:
				method = "POST";
				break;
		}

		return method;
	}

	@Override
	public HttpEntity getBody(int httpRequestId, Object requestParams) {
		HttpEntity mHttpEntity = null;
		// Each builder receives the whole Request as requestParams, not just its data, and casts
		// it back; unknown ids get a null body.
		switch (httpRequestId) {
			// 获取联系人
			case FusionAction.ContactActionType.GET_USERSIMPLE:
				mHttpEntity = buildGetUserList(requestParams);
				break;

			// 添加联系人
			case FusionAction.ContactActionType.ADD_EMPLOY:
				mHttpEntity = buildAddUser(requestParams);
				break;
			// 删除联系人
			case FusionAction.ContactActionType.DELETE_EMPLOY:
				mHttpEntity = buildDeleteUser(requestParams);
				break;
			// 判断好友是否订奶
			case FusionAction.ContactActionType.CHECK_HASORDER:
				mHttpEntity = buildCheckUser(requestParams);
				break;

			default:
				break;
		}

		return mHttpEntity;
	}

	/**
	 * 判断好友是否订奶
	 *
	 * @param requestParams
	 * @return
	 */
	private HttpEntity buildCheckUser(Object requestParams) {
		HttpEntity mHttpEntity = null;

		try {
			// Here the request data is a single String, not a list, sent as the userid form field.
			// If UTF-8 were unsupported, the error is logged and null is returned.
			Request request = (Request) requestParams;
			String params = (String) request.getData();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("userid", params));
			mHttpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return mHttpEntity;

	}

	/**
	 * 获取联系人列表
	 *
	 * @param requestParams
	 * @return
	 */
	private HttpEntity buildGetUserList(Object requestParams) {
		HttpEntity mHttpEntity = null;
		try {
			Request request = (Request) requestParams;

			// The data list holds the token at index 0 and the type at index 1. A null or empty
			// list produces an empty form body rather than no body.
			List<String> params = (List<String>) request.getData();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			if (params != null && params.size() > 0) {
				parameters.add(new BasicNameValuePair("token", params.get(0)));
				parameters.add(new BasicNameValuePair("type", params.get(1)));
			}

			mHttpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return mHttpEntity;
	}

	/**
	 * 添加联系人
	 *
	 * @param requestParams
	 * @return
	 */
	private HttpEntity buildAddUser(Object requestParams) {
		HttpEntity mHttpEntity = null;

		try {
			Request request = (Request) requestParams;

			// Expected list order is 0 phone, 1 name, 2 password, 3 token, each mapped to the form
			// field named beside it. A null or empty list sends an empty form.
			List<String> params = (List<String>) request.getData();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			if (params != null && params.size() > 0) {
				parameters.add(new BasicNameValuePair("user.milkUserphone",
						params.get(0)));
				parameters.add(new BasicNameValuePair("user.milkUsername",
						params.get(1)));
				parameters.add(new BasicNameValuePair("user.milkUserpassword",
						params.get(2)));
				parameters.add(new BasicNameValuePair("token", params.get(3)));
			}

			mHttpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}

		return mHttpEntity;
	}

	/**
	 * 删除联系人
	 *
	 * @param requestParams
	 * @return
	 */
	private HttpEntity buildDeleteUser(Object requestParams) {
		HttpEntity mHttpEntity = null;

		try {
			Request request = (Request) requestParams;

			// Index 0 is the user id to delete and index 1 the token; null or empty data sends an
			// empty form.
			List<String> params = (List<String>) request.getData();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			if (params != null && params.size() > 0) {
				parameters.add(new BasicNameValuePair("userid", params.get(0)));
				parameters.add(new BasicNameValuePair("token", params.get(1)));

			}

			mHttpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}

		return mHttpEntity;
	}

	@Override
	protected void processRespContent(Request request, String content,
									  Response response) {
		// Each parser reads a JSON array whose first element holds a result object. That object is
		// decoded into a ResultBean whose code and detail become the response code and
		// description. Unknown ids leave the response untouched.
		switch (request.getActionId()) {
			// 获取联系人
			case FusionAction.ContactActionType.GET_USERSIMPLE:
				parserContactListJson(request, content, response);
				break;
			// 添加联系人
			case FusionAction.ContactActionType.ADD_EMPLOY:
				parserAddContactJson(request, content, response);
				break;
			// 删除联系人
			case FusionAction.ContactActionType.DELETE_EMPLOY:
				parserResultJson(request, content, response);
				break;
			// 判断好友是否订奶
			case FusionAction.ContactActionType.CHECK_HASORDER:
				parserCheckJson(request, content, response);
				break;

			default:
				break;
		}

	}

	/**
	 * 添加联系人
	 *
	 * @param request
	 * @param content
	 * @param response
	 */
	private void parserAddContactJson(Request request, String content,
									  Response response) {

		try {
			JSONObject resultJsonObject;
			// A reply that is not a JSON array, or that lacks the result key, raises JSONException
			// and is reported as code 4003.
			JSONArray mainObject = new JSONArray(content);

			resultJsonObject = (JSONObject) mainObject.opt(0);

			// 解析返回结果
			ResultBean resultInfo = JsonParser.getInstance()
					.revertJsonToObj(resultJsonObject.getString("result"),
							ResultBean.class);

			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);

			// Only code 200 carries a payload; here the data field is passed on as a raw string.
			if (Integer.parseInt(resultInfo.code) == 200) {
				String total = resultJsonObject.getString("data");
				response.setResultData(total);
			}
		} catch (JSONException ex) {
			Logger.e(TAG, "processRespContent excetion", ex);
			response.setResultCode(4003);
		}

	}

	/**
	 * 解析删除返回
	 *
	 * @param request
	 * @param content
	 * @param response
	 */
	private void parserResultJson(Request request, String content,
								  Response response) {

		try {
			JSONObject resultJsonObject;
			JSONArray mainObject = new JSONArray(content);

			resultJsonObject = (JSONObject) mainObject.opt(0);

			ResultBean resultBean = JsonParser.getInstance()
					.revertJsonToObj(resultJsonObject.getString("result"),
							ResultBean.class);

			// Deletion carries no payload, so only the code and description are copied.
			response.setResultCode(Integer.parseInt(resultBean.code));
			response.setResultDesc(resultBean.detail);
		} catch (JSONException ex) {
			Logger.e(TAG, "processRespContent excetion", ex);
			response.setResultCode(4003);
		}
	}

	/**
	 * 联系人列表解析
	 *
	 * @param request
	 * @param content
	 * @param response
	 */
	private void parserContactListJson(Request request, String content,
									   Response response) {

		try {
			JSONObject resultJsonObject;
			JSONArray mainObject = new JSONArray(content);

			resultJsonObject = (JSONObject) mainObject.opt(0);

			ResultBean resultBean = JsonParser.getInstance()
					.revertJsonToObj(resultJsonObject.getString("result"),
							ResultBean.class);

			response.setResultCode(Integer.parseInt(resultBean.code));
			response.setResultDesc(resultBean.detail);

			// On success, each server contact is copied together with a spelled form of its name
			// from CharacterParser, which queryContactByKeys later searches through the pingyin
			// column.
			if (Integer.parseInt(resultBean.code) == 200) {
				List<ContactBean> conList = JsonParser
						.getInstance().revertJsonToObjList(
								resultJsonObject.getJSONArray("data"),
								ContactBean.class);

				List<ContactBean> new_contact = new ArrayList<>();

				if (conList != null && conList.size() > 0) {
					for (int i = 0; i < conList.size(); i++) {
						ContactBean contactBean = new ContactBean();
						contactBean.username = conList.get(i).username;
						contactBean.id = conList.get(i).id;
						contactBean.head = conList.get(i).head;
						contactBean.type = conList.get(i).type;
						contactBean.pinYinName = CharacterParser.getInstance()
								.getSelling(conList.get(i).username);
						// Contacts already stored under this id are updated right away, one at a
						// time; new ones are gathered and inserted in a single batch after the
						// loop. For example, if id 7 is stored and id 9 is not, 7 is updated here
						// and 9 goes into the batch. The id is turned into a string to match how
						// setValues stores contact_id.
						if (!contactDaAdapter.isExistContact(""
								+ conList.get(i).id)) {
							new_contact.add(contactBean);
						} else {
							contactDaAdapter.updateContact(contactBean);
						}

					}
				}

				if (new_contact != null && new_contact.size() > 0) {
					// 批量插入数据库
					contactDaAdapter.batchInsertContact(new_contact);
				}

				// The response carries the list as parsed from the server, not the copies with
				// computed spelled names. Stored contacts that are absent from the server list
				// stay in the store.
				response.setResultData(conList);
			}

		} catch (JSONException ex) {
			Logger.e(TAG, "processRespContent excetion", ex);
			response.setResultCode(4003);
		}
	}

	private void parserCheckJson(Request request, String content,
								 Response response) {

		try {
			JSONObject resultJsonObject;
			JSONArray mainObject = new JSONArray(content);

			resultJsonObject = (JSONObject) mainObject.opt(0);

			// 解析返回结果
			ResultBean resultInfo = JsonParser.getInstance()
					.revertJsonToObj(resultJsonObject.getString("result"),
							ResultBean.class);

			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);

			if (Integer.parseInt(resultInfo.code) == 200) {

				// The order state is passed on as the raw string from the data field.
				String state = resultJsonObject.getString("data");
				response.setResultData(state);
			}
		} catch (JSONException ex) {
			Logger.e(TAG, "processRespContent excetion", ex);
			response.setResultCode(4003);
		}

	}

}
