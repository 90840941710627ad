/*
 * Builds and parses the HTTP exchanges for two message actions: fetching a user's message list and
 * deleting messages. One shared instance is created lazily and reused. getProcessRunnable sends
 * every request to connect, and the overrides supply the URL suffix, the POST method and a
 * form-encoded UTF-8 body for each action id. processRespContent then turns the server text into a
 * result code and description, plus a MessageBean list for the list action. Both parsers expect a
 * JSON array whose first object holds a "result" string and, for the list, a "data" array.
 */
package cn.mireno.milk.module.message.logic;

import android.content.Context;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.FusionConfig;
import cn.mireno.milk.commom.logic.BaseHttpProcessor;
import cn.mireno.milk.modle.MessageBean;
import cn.mireno.milk.modle.ResultBean;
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

public class MessageProcessor extends BaseHttpProcessor { 
	
	private static final String TAG = "MessageProcessor";
	/**
	 * Set once by getInstance, which is synchronized so that concurrent first calls still create a
	 * single instance.
	 */
	private static MessageProcessor instance = null;
	
	/**
	 * The context argument is accepted but not stored; only the executor reaches the base class.
	 */
	protected MessageProcessor(Executor executor, Context context) {
		super(executor);
	}
	
	public static synchronized MessageProcessor getInstance(Context context) {
		if (instance == null) {
			instance = new MessageProcessor(ExecutorSupport.getExecutor(),  context);
		}
		return instance;
	}

	@Override
	public Runnable getProcessRunnable(final Request request) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				// Both listed actions and the default branch all call connect, so every action id
				// takes the same path.
				switch (request.getActionId()) {

				case FusionAction.MessageActionType.GET_MESSAGELIST:
				case FusionAction.MessageActionType.DELETE_MESSAGE:
					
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

		// Ids not listed here get the bare SERVER_URL; GET_MESSAGELIST, for example, becomes
		// SERVER_URL followed by "messageAction!getMessageList".
		String url = FusionConfig.SERVER_URL;
		switch (httpRequestId) {
		case FusionAction.MessageActionType.GET_MESSAGELIST:
			url += "messageAction!getMessageList";
			break;
			
		case FusionAction.MessageActionType.DELETE_MESSAGE:
			url += "messageAction!deleteMessage";
			break;
			
		default:
			break;
		}
		return url;
	}

	@Override
	public String getMethod(int httpRequestId, Object requestParams) {
		
		// Unknown ids yield an empty method string rather than null.
		String method = "";
		switch (httpRequestId) {

		case FusionAction.MessageActionType.GET_MESSAGELIST:
		case FusionAction.MessageActionType.DELETE_MESSAGE:
			
			method = "POST";
			break;
			
		default:
			break;
		}
		return method;
	}

	@Override
	public HttpEntity getBody(int httpRequestId, Object requestParams) {

		// Unknown ids yield a null body.
		HttpEntity entity = null;
		switch (httpRequestId) {
		case FusionAction.MessageActionType.GET_MESSAGELIST:
			
			entity = buildMessageList(requestParams);
			break;
			
		case FusionAction.MessageActionType.DELETE_MESSAGE:
			
			entity = buildDeleteMessage(requestParams);
			break;
			
		default:
			break;
		}
		return entity;
	}
	
	private HttpEntity buildMessageList(Object requestParams) {
		
		HttpEntity entity = null;
		try {
			
			// requestParams is cast to the Request itself, whose data is read as a list with the
			// user id at index 0 and the type at index 1; the fragment sends userID and "0".
			Request request = (Request) requestParams;
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// A null or empty list leaves the form empty, so an empty UTF-8 body is still sent.
			if (params != null && params.size() > 0) {
				
				parameters.add(new BasicNameValuePair("userid", params.get(0)));
				parameters.add(new BasicNameValuePair("type", params.get(1)));
				
			}
				
			entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
			// If the encoding is rejected, the method returns null instead of a body.
			Logger.d(TAG, "getBody UnsupportedEncodingException", e);
		}
		return entity;
	}
	
	private HttpEntity buildDeleteMessage(Object requestParams) {
		HttpEntity entity = null;
		try {
			
			Request request = (Request) requestParams;
			List<String> params = (List<String>) request.getData();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (params != null && params.size() > 0) {
				
				// Index 0 may be one message id or several ids joined by commas, as built by the
				// fragment's delete-all menu; index 1 is the token.
				parameters.add(new BasicNameValuePair("messageid", params.get(0)));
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

		// Dispatches on the same action id that chose the URL, so each parser only sees its own
		// endpoint's reply.
		switch (request.getActionId()) {
		
		case FusionAction.MessageActionType.GET_MESSAGELIST:
			
			paserMessageList(request, content, response);
			break;
			
		case FusionAction.MessageActionType.DELETE_MESSAGE:
			
			parserResultJson(request, content, response);
			break;
			
		default:
			break;
		}
	}
	
	private void paserMessageList(Request request, String content,
			Response response) {
		
		try {
			JSONArray jsonResult = new JSONArray(content);
			JSONObject jsonObject = (JSONObject) jsonResult.opt(0);
			// "result" is itself a JSON string that is converted into a ResultBean; its code is
			// text and is parsed as an integer.
			ResultBean resultBean = JsonParser.getInstance().revertJsonToObj(jsonObject.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultBean.code));
			response.setResultDesc(resultBean.detail);
			// The "data" array is converted only when the code is 200; any other code leaves the
			// result data unset.
			if (Integer.parseInt(resultBean.code) == 200) {
				
				List<MessageBean> messageList = JsonParser.getInstance().revertJsonToObjList(jsonObject.getJSONArray("data"), MessageBean.class);
				response.setResultData(messageList);
			}

		} catch (JSONException e) {
			
			Logger.e(TAG, "processRespContent excetion", e);
			// Any JSON structure error is reported to the UI as code 4003.
			response.setResultCode(4003);
		}
	}
	
	private void parserResultJson(Request request, String content,
			Response response) {
		
		try {
			JSONArray jsonResult = new JSONArray(content);
			JSONObject jsonObject = (JSONObject) jsonResult.opt(0);
			// Deletion returns no data; only the code and description are copied into the
			// response.
			ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(jsonObject.getString("result"), ResultBean.class);
			response.setResultCode(Integer.parseInt(resultInfo.code));
			response.setResultDesc(resultInfo.detail);

		} catch (JSONException e) {
			
			Logger.e(TAG, "processRespContent excetion", e);
			response.setResultCode(4003);
		}
	}
}
