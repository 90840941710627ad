/*
 * Runs the pocket module's order, bill and staff requests. getProcessRunnable turns a Request into
 * a Runnable: most action ids call the inherited connect, while GET_SITE_EMPLOY_DB reads the local
 * employee table and fires its result at once. For network actions, the overridden hooks getUrl,
 * getMethod and getBody map each id to an endpoint, POST and a UTF-8 form body. processRespContent
 * sends the reply text to a parser chosen by the same id, and that parser fills the Response. The
 * staff parser also writes to the shared EmployDbAdapter, so a server reply updates the local
 * employee table.
 */
package cn.mireno.milk.module.pocket.logic;

import android.content.Context;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.FusionConfig;
import cn.mireno.milk.commom.logic.BaseHttpProcessor;
import cn.mireno.milk.modle.BillBean;
import cn.mireno.milk.modle.EmployBean;
import cn.mireno.milk.modle.MilkBillBean;
import cn.mireno.milk.modle.PocketBean;
import cn.mireno.milk.modle.ResultBean;
import cn.mireno.milk.module.contact.provider.EmployDbAdapter;
import cn.mireno.milk.utils.CharacterParser;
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
 * Process-wide singleton holding one EmployDbAdapter; a new network action has to be added to
 * getUrl, getMethod, getBody and processRespContent together, since each switch silently falls
 * through for ids it does not list.
 */
public class PocketProcessor extends BaseHttpProcessor {
	private static final String TAG = "PocketProcessor";
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static PocketProcessor instance = null;
	
	/**
	 * Shared by getEmployFromDB (reads) and parserAllEmployJson (inserts and updates), which may
	 * run on different executor threads.
	 */
	private EmployDbAdapter employDbAdapter;
	
	/**
	 * The context is used only to obtain the EmployDbAdapter singleton; it is not stored here.
	 */
	protected PocketProcessor(Executor executor,Context context) {
		super(executor);
		employDbAdapter = EmployDbAdapter.getInstance(context);
	}
	
	/**
	 * Synchronized so that concurrent first calls build a single instance; only the first caller's
	 * context reaches the adapter, and later contexts are ignored.
	 */
	public synchronized static PocketProcessor getInstance(Context context){
		if( instance == null ){
			instance = new PocketProcessor(ExecutorSupport.getExecutor(),context);
		}
		return instance;
	}
	

	@Override
	public Runnable getProcessRunnable(final Request request) {
		Runnable runnable;
		// The listed network ids and the default branch build the same connect runnable, so only
		// GET_SITE_EMPLOY_DB behaves differently; an unlisted id still goes through connect here.
		switch (request.getActionId()) {
		case FusionAction.PocketActionType.GET_RECEIVEORDER:
		case FusionAction.PocketActionType.GET_UNSENTORDER:
		case FusionAction.PocketActionType.GET_ARRIVEDORDER:
	    case FusionAction.PocketActionType.GET_ORDER_DETAIL:
	    case FusionAction.PocketActionType.DELETE_ORDER:
	    case FusionAction.PocketActionType.GET_BILL:
	    case FusionAction.PocketActionType.GET_HISTORY:
	    case FusionAction.PocketActionType.GET_SITE_EMPLOY:
	    case FusionAction.PocketActionType.APPOINT_TASK:
	    case FusionAction.PocketActionType.GET_BILLLIST:
	    		runnable = new Runnable() {
	    			@Override
	    			public void run() {
	    				connect(request);
	    			}
	    		};
	    			break;
		// Answered from the local employee table without any HTTP call, so it has no entry in
		// getUrl, getMethod or getBody.
		case FusionAction.PocketActionType.GET_SITE_EMPLOY_DB:
			// 本地数据库查询
			runnable = new Runnable() {
				@Override
				public void run() {
					getEmployFromDB(request);
				}
			};
			break;
		default:
			runnable = new Runnable() {
				@Override
				public void run() {
					connect(request);
				}
			};
			break;
		}
		return runnable;
	}

	
	/**
	 * Presets result code 200; the request data must be a String of search keys. The finally block
	 * calls fireResult even when the cast or the query throws, so the listener is always notified,
	 * after which the exception still propagates to the executor thread.
	 */
	public void getEmployFromDB(Request request) {
		Response response = new Response();
		response.setResultCode(200);
		// 从DB获取
		try{
			// This empty list is replaced by whatever queryEmployByKeys returns, so it only
			// matters if the query line is never reached.
			List<EmployBean> rList = new ArrayList<EmployBean>();
			String params = (String) request.getData();
			rList = employDbAdapter.queryEmployByKeys(params);
			response.setResultData(rList);
		}finally{
			fireResult(request, response);
		}
	}
	
    /**
    * 获取链接url
    */
	@Override
	public String getUrl(int actionId,Object requestData) {
		// Each branch appends an action path to the shared server URL; an id with no case, such as
		// GET_SITE_EMPLOY_DB, gets the bare server URL.
		String url = FusionConfig.SERVER_URL;
		switch (actionId) {
		case FusionAction.PocketActionType.GET_RECEIVEORDER:
			url += "orderAction!getReceiveOrder";
			break;
		case FusionAction.PocketActionType.GET_UNSENTORDER:
			url += "orderAction!getUnsentOrder";
			break;
		case FusionAction.PocketActionType.GET_ARRIVEDORDER:
			url += "orderAction!getArrivedOrder";
			break;
	    case FusionAction.PocketActionType.GET_ORDER_DETAIL:
	    	url += "orderAction!getOrderDetailedVO";
	    	break;
	    case FusionAction.PocketActionType.DELETE_ORDER:
	    	url += "orderAction!deleteOrder";
	    	break;
	    case FusionAction.PocketActionType.GET_BILL:
	    	url += "orderAction!getBill";
	    	break;
	    case FusionAction.PocketActionType.GET_HISTORY:
	    	url += "orderAction!getHistory";
	    	break;
	    case FusionAction.PocketActionType.GET_SITE_EMPLOY:
	    	url += "orderAction!getUserSimple";
	    	break;
	    case FusionAction.PocketActionType.APPOINT_TASK:
	    	url += "orderAction!appoint";
	    	break;
	    case FusionAction.PocketActionType.GET_BILLLIST:
	    	url += "orderAction!getBillList";
	    	break;
		}
		return url;
	}
	
	@Override
	public String getMethod(int actionId,Object requestData) {
		// Ids with no case get an empty method name.
		String method = "";
		switch (actionId) {
		case FusionAction.PocketActionType.GET_RECEIVEORDER:
		case FusionAction.PocketActionType.GET_UNSENTORDER:
		case FusionAction.PocketActionType.GET_ARRIVEDORDER:
	    case FusionAction.PocketActionType.GET_ORDER_DETAIL:
	    case FusionAction.PocketActionType.DELETE_ORDER:
	    case FusionAction.PocketActionType.GET_BILL:
	    case FusionAction.PocketActionType.GET_HISTORY:
	    case FusionAction.PocketActionType.GET_SITE_EMPLOY:
	    case FusionAction.PocketActionType.APPOINT_TASK:
	    case FusionAction.PocketActionType.GET_BILLLIST:
	    	// Every listed network action is sent as POST with a form-encoded body from getBody.
	    	method = HttpPost.METHOD_NAME;
		    break;					
		}
		return method;
	}
	
	@Override
	public HttpEntity getBody(int actionId,Object requestData) {
		// Ids with no case return a null body.
		HttpEntity entity = null;
		switch (actionId) {
		case FusionAction.PocketActionType.GET_RECEIVEORDER:
		case FusionAction.PocketActionType.GET_UNSENTORDER:
		case FusionAction.PocketActionType.GET_ARRIVEDORDER:
			entity = buildGetOrder(requestData);
			break;
	    case FusionAction.PocketActionType.GET_ORDER_DETAIL:
	    	entity = buildOrderDetail(requestData);
	    	break;
	    case FusionAction.PocketActionType.DELETE_ORDER:
	    	entity = buildOrderDelete(requestData);
	    	break;
	    case FusionAction.PocketActionType.GET_BILL:
	    	entity = buildGetBill(requestData);
	    	break;
	    case FusionAction.PocketActionType.GET_HISTORY:
	    	entity = buildGetHistoryOrder(requestData);
	    	break;
	    case FusionAction.PocketActionType.GET_SITE_EMPLOY:
	    	entity = buildGetEmploy(requestData);
	    	break;
	    case FusionAction.PocketActionType.APPOINT_TASK:
	    	entity = buildAppoint(requestData);
	    	break;
	    case FusionAction.PocketActionType.GET_BILLLIST:
	    	entity = buildbillList(requestData);
	    	break;
		}
		return entity;
	}
	
	// 构建获取账单列表数据
	@SuppressWarnings("unchecked")
	private HttpEntity buildbillList(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			if( params != null && params.size() > 0){
				parameters.add(new BasicNameValuePair("token",params.get(0)));
				parameters.add(new BasicNameValuePair("month",params.get(1)));
				parameters.add(new BasicNameValuePair("type",params.get(2)));
			}
			// Only an encoding failure is caught: it is logged and null is returned as the body.
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	// 构建预约数据
	@SuppressWarnings("unchecked")
	private HttpEntity buildAppoint(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			if( params != null && params.size() > 0){
				parameters.add(new BasicNameValuePair("orderid",params.get(0)));
				parameters.add(new BasicNameValuePair("appointid",params.get(1)));
				parameters.add(new BasicNameValuePair("type",params.get(2)));
				parameters.add(new BasicNameValuePair("token",params.get(3)));
			}
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	private HttpEntity buildOrderDetail(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			if( params != null && params.size() > 0){
				parameters.add(new BasicNameValuePair("orderid",params.get(0)));
				parameters.add(new BasicNameValuePair("type",params.get(1)));
				parameters.add(new BasicNameValuePair("token",params.get(2)));
			}
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	private HttpEntity buildOrderDelete(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			if( params != null && params.size() > 0){
				parameters.add(new BasicNameValuePair("orderid",params.get(0)));
				parameters.add(new BasicNameValuePair("token",params.get(1)));
			}
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	/**
	 * Unlike the other builders, the request data is a single String sent as userid, with no null
	 * or size check.
	 */
	private HttpEntity buildGetEmploy(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			String params = (String) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			parameters.add(new BasicNameValuePair("userid",params));
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	private HttpEntity buildGetOrder(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			if( params != null && params.size() > 0){
				parameters.add(new BasicNameValuePair("token",params.get(0)));
				parameters.add(new BasicNameValuePair("type",params.get(1)));
			}
			
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	private HttpEntity buildGetBill(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			if( params != null && params.size() > 0){
				parameters.add(new BasicNameValuePair("token",params.get(0)));
				parameters.add(new BasicNameValuePair("month",params.get(1)));
			}
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	private HttpEntity buildGetHistoryOrder(Object requestData) {
		HttpEntity entity = null;
		try {
			Request request = (Request) requestData;
			List<String> params = (List<String>) request.getData();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();     
			if( params != null && params.size() > 0){
				parameters.add(new BasicNameValuePair("token",params.get(0)));
				parameters.add(new BasicNameValuePair("type",params.get(1)));
				parameters.add(new BasicNameValuePair("time",params.get(2)));
			}
			
			entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}

	@Override
	protected void processRespContent(Request request,String dataStr,Response response) {
		// GET_HISTORY reuses the order-list parser because its reply has the same shape; delete
		// and appoint share the result-only parser. Unlisted ids leave the Response untouched.
		switch (request.getActionId()) {
		case FusionAction.PocketActionType.GET_SITE_EMPLOY:
			parserAllEmployJson(request,dataStr,response);
			break;
		case FusionAction.PocketActionType.GET_RECEIVEORDER:
		case FusionAction.PocketActionType.GET_UNSENTORDER:
		case FusionAction.PocketActionType.GET_ARRIVEDORDER:
			parserOrderListJson(request,dataStr,response);
			break;
	    case FusionAction.PocketActionType.GET_ORDER_DETAIL:
	    	parserOrderDetailJson(request,dataStr,response);
	    	break;
	    case FusionAction.PocketActionType.DELETE_ORDER:
	    case FusionAction.PocketActionType.APPOINT_TASK:
	    	parserResultJson(request,dataStr,response);
	    	break;
	    case FusionAction.PocketActionType.GET_BILL:
	    	parserBillJson(request,dataStr,response);
	    	break;
	    case FusionAction.PocketActionType.GET_HISTORY:
	    	parserOrderListJson(request,dataStr,response);
	    	break;
	    case FusionAction.PocketActionType.GET_BILLLIST:
	    	parserBillListJson(request,dataStr,response);
	    	break;
		}
	}

	
	/**
	 * Like the other parsers, reads a JSON array whose first element carries "result" and "data".
	 * For example [{"result":{"code":"200","detail":"ok"},"data":{...}}] sets code 200 and desc
	 * "ok", then parses data into a BillBean; with code "500" only code and desc are set. A
	 * JSONException sets code 4003.
	 */
	private void parserBillListJson(Request request, String dataStr,
			Response response) {
		try {
			JSONArray dataJsonArray = new JSONArray(dataStr);
			JSONObject object = (JSONObject) dataJsonArray.opt(0);
			
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(
					object.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
			// The code is parsed a second time here; data is read only on 200, so a failure reply
			// needs no "data" key.
			if(Integer.parseInt(resultInfo.code)==200){
				BillBean billBean = JsonParser.getInstance().revertJsonToObj(
						object.getString("data") , BillBean.class );
				response.setResultData(billBean);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

	/**
	 * On code 200, copies name, userid and picture from each server entry into a fresh bean and
	 * adds the pinyin of the name. Known userids are updated in place, and unknown ones are
	 * collected and batch-inserted. For example, 3 entries with one userid already stored give 1
	 * update, 2 inserts, and a result list of size 2.
	 */
	private void parserAllEmployJson(Request request, String dataStr,
			Response response) {
		try {
			JSONArray dataJsonArray = new JSONArray(dataStr);
			JSONObject object = (JSONObject) dataJsonArray.opt(0);
			
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(object.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
			if(Integer.parseInt(resultInfo.code)==200){
				List<EmployBean> emList = JsonParser.getInstance().revertJsonToObjList(
                  	  													object.getJSONArray("data") , EmployBean.class );
			  List<EmployBean> new_emList = new ArrayList<EmployBean>();
			  if(emList!=null && emList.size()>0){
				  for(int i=0 ;i< emList.size() ; i++){
					  EmployBean employBean = new EmployBean();
					  employBean.name = emList.get(i).name;
					  employBean.userid = emList.get(i).userid;
					  employBean.picture = emList.get(i).picture;
					  // Pinyin is computed from the name here, so stored rows carry it even though
					  // the server reply does not.
					  employBean.pinYinName = CharacterParser.getInstance().getSelling(emList.get(i).name);
					  // One existence query per entry; the decision is made against the table
					  // before any of this batch is inserted.
					  if(!employDbAdapter.isExistEmploy(emList.get(i).userid)){
						  new_emList.add(employBean);
					  }else{
						  employDbAdapter.updateEmploy(employBean);
					  }
				  }
			  }
			   if(new_emList!=null&&new_emList.size()>0){
				  employDbAdapter.batchInsertEmploy(new_emList);
			   }
			  // Only newly inserted employees are returned, not the full server list, so a reply
			  // whose staff are all known yields an empty list.
			  response.setResultData(new_emList);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			// A JSONException thrown after some updates or the batch insert leaves those database
			// writes in place while the code becomes 4003.
			response.setResultCode(4003);
		}
	}

	// 账单
	private void parserBillJson(Request request, String dataStr,
			Response response) {
		try {
			JSONArray dataJsonArray = new JSONArray(dataStr);
			JSONObject object = (JSONObject) dataJsonArray.opt(0);
			
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(
					object.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
			if(Integer.parseInt(resultInfo.code)==200){
				MilkBillBean milkBillBean = JsonParser.getInstance().revertJsonToObj(
						object.getString("data") , MilkBillBean.class );
				response.setResultData(milkBillBean);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

	//返回结果JSON
	private void parserResultJson(Request request, String dataStr,
			Response response) {
		try {
			JSONArray dataJsonArray = new JSONArray(dataStr);
			JSONObject object = (JSONObject) dataJsonArray.opt(0);
			
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(
					object.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

	//订单详情
	private void parserOrderDetailJson(Request request, String dataStr,
			Response response) {
		try {
			JSONArray dataJsonArray = new JSONArray(dataStr);
			JSONObject object = (JSONObject) dataJsonArray.opt(0);
			
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(
					object.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);
			if(Integer.parseInt(resultInfo.code)==200){
				PocketBean pocketBean = JsonParser.getInstance().revertJsonToObj(
						object.getString("data") , PocketBean.class );
				response.setResultData(pocketBean);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

	//请求订单列表
	private void parserOrderListJson(Request request, String dataStr,
			Response response) {
		try {
			JSONArray dataJsonArray = new JSONArray(dataStr);
			JSONObject object = (JSONObject) dataJsonArray.opt(0);
			
			ResultBean resultBean = JsonParser.getInstance().revertJsonToObj(object.getString("result"), ResultBean.class);
			
			response.setResultCode(Integer.parseInt(resultBean.code));
			response.setResultDesc(resultBean.detail);
			if(Integer.parseInt(resultBean.code)==200){
				List<PocketBean> pocketList = JsonParser.getInstance().revertJsonToObjList(
						object.getJSONArray("data") , PocketBean.class );
				response.setResultData(pocketList);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}

}
