/*
 * Runs user-account and region-lookup work for the app. getProcessRunnable takes each Request by
 * its action id and sends it one of two ways: a local query on the province, city or area tables,
 * or the inherited connect call. getUrl, getMethod, getBody and processRespContent each switch on
 * that same action id, so an id meant for the server must be handled in all four. Server replies
 * are a JSON array, and the first element holds a "result" status and an optional "data" payload.
 * A GET_PROVINCE reply is written into the three region tables, and the GET_*_DB actions later
 * read those same tables back.
 */
package cn.mireno.milk.module.user.logic;

import android.content.Context;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.FusionConfig;
import cn.mireno.milk.commom.logic.BaseHttpProcessor;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.AreaBean;
import cn.mireno.milk.modle.CityBean;
import cn.mireno.milk.modle.CountryBean;
import cn.mireno.milk.modle.ProviceBean;
import cn.mireno.milk.modle.ResultBean;
import cn.mireno.milk.modle.UpdateBean;
import cn.mireno.milk.modle.UserBean;
import cn.mireno.milk.module.user.provider.AreaDbAdapter;
import cn.mireno.milk.module.user.provider.CityDbAdapter;
import cn.mireno.milk.module.user.provider.ProvinceDbAdapter;
import cn.mireno.milk.utils.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginProcessor extends BaseHttpProcessor {
    /**
     * Log tag shared by every Logger call in this class.
     */
    private static final String TAG = "LoginProcessor";

    /**
     * Lazily created singleton, guarded by the synchronized getInstance; after it is first built,
     * later callers share its executor and adapters.
     */
    private static LoginProcessor instance = null;
    
    /**
     * Province, city and area adapters are filled from GET_PROVINCE replies in parserProJson and
     * queried by the matching *FromDb methods.
     */
    private ProvinceDbAdapter provinceDbAdapter;
    
    private CityDbAdapter cityDbAdapter;
    
    private AreaDbAdapter areaDbAdapter;
    
    
    /**
     * LoginProcessor instance
     * 
     * @param workExecutor
     */
    protected LoginProcessor(Executor workExecutor, Context context) {
        // The base class receives the executor; the three adapters come from their own getInstance
        // factories, which are called with the context given here.
        super(workExecutor);
        provinceDbAdapter = ProvinceDbAdapter.getInstance(context);
        cityDbAdapter = CityDbAdapter.getInstance(context);
        areaDbAdapter = AreaDbAdapter.getInstance(context);
    }
    
    /**
     * Synchronized so that two threads cannot each build an instance; the context only matters on
     * the first call, and any context passed after that is ignored.
     */
    public synchronized static LoginProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new LoginProcessor(ExecutorSupport.getExecutor(), context);
        }
        return instance;
    }

    @Override
    public Runnable getProcessRunnable(final Request request) {      

        // Builds a Runnable instead of running the work at once, so the caller decides which
        // thread does the database or network work.
        final Runnable runnable = new Runnable() {
            public void run() {
                // The listed server actions and the default case both go to connect, so an id with
                // no entry here is still sent over HTTP; only the three *_DB ids stay local.
                switch (request.getActionId()) {
                    case FusionAction.UserActionType.LOGIN:
                    case FusionAction.UserActionType.CHECK_UPDATE:
                    case FusionAction.UserActionType.FEEDBACK:
                    case FusionAction.UserActionType.UPDATE_USERINFO:
                    case FusionAction.UserActionType.GET_USERINFO:
                    case FusionAction.UserActionType.GET_CODE:
                    case FusionAction.UserActionType.MODIFIED_PWD:
                    case FusionAction.UserActionType.GET_PROVINCE:
                    case FusionAction.UserActionType.LOGIN_OUT:
                        connect(request);                                                                                                                                                  
                        break;
                    case FusionAction.UserActionType.GET_PROVINCE_DB:
                        getProFromDb(request);
                        break;
                    case FusionAction.UserActionType.GET_CITY_DB:
                        getCityFromDb(request);
                        break;
                    case FusionAction.UserActionType.GET_AREA_DB:
                        getAreaFromDb(request);
                        break;
                    default:
                        connect(request);
                        break;
                }                
            }
        };

        return runnable;
    }
    
    /**
     * The request data must be a String key passed to queryAreaByKeys; a value of any other type
     * throws ClassCastException inside the try.
     */
    protected void getAreaFromDb(Request request) {
        Response response = new Response();
        // The code is set to 200 before the query runs, so a local read always reports success
        // unless the query throws.
        response.setResultCode(HttpStatus.SC_OK);
        try {
            List<AreaBean> rList = new ArrayList<AreaBean>();
            String params = (String)request.getData();
            rList = areaDbAdapter.queryAreaByKeys(params);
            response.setResultData(rList);
        } finally {
            fireResult(request, response);
        }        
    }
    
    /**
     * Same pattern as getAreaFromDb, but the String request data is passed to queryCityByKeys to
     * select cities.
     */
    protected void getCityFromDb(Request request) {
        Response response = new Response();
        response.setResultCode(HttpStatus.SC_OK);
        try {
            List<CityBean> rList = new ArrayList<CityBean>();
            String params = (String)request.getData();
            rList = cityDbAdapter.queryCityByKeys(params);
            response.setResultData(rList);
        } finally {
            fireResult(request, response);
        }        
    }
    
    /**
     * Takes no request data and returns the full province list, which is filled only after a
     * GET_PROVINCE reply has been stored.
     */
    public void getProFromDb(Request request) {
        Response response = new Response();
        response.setResultCode(HttpStatus.SC_OK);
        try {
            List<ProviceBean> rList = new ArrayList<ProviceBean>();
            rList = provinceDbAdapter.queryProviceList();
            response.setResultData(rList);
        } finally {
            fireResult(request, response);
        }
    }
    
    @Override
    public String getUrl(int httpRequestId, Object requestParams) {
        // Endpoint names are appended to SERVER_URL, so LOGIN becomes SERVER_URL +
        // "userAction!Login"; an unknown id returns SERVER_URL unchanged.
        String url = FusionConfig.SERVER_URL;        
        // GET_USERINFO and GET_PROVINCE go to different action prefixes (staffAction,
        // stationAction) from the other calls, which all use userAction.
        switch (httpRequestId) {
            case FusionAction.UserActionType.LOGIN:
                url += "userAction!Login";
                break;
            case FusionAction.UserActionType.CHECK_UPDATE:
                url += "userAction!Checked";
                break;
            case FusionAction.UserActionType.FEEDBACK:
                url += "userAction!addFeedback";
                break;
            case FusionAction.UserActionType.UPDATE_USERINFO:
                url += "userAction!updateUser";
                break;
            case FusionAction.UserActionType.GET_USERINFO:
                url += "staffAction!getUserDetail";
                break;
            case FusionAction.UserActionType.GET_CODE:
                url += "userAction!sendCode";
                break;
            case FusionAction.UserActionType.MODIFIED_PWD:
                url += "userAction!updatepassword";
                break;
            case FusionAction.UserActionType.GET_PROVINCE:
                url += "stationAction!getArea";
                break;
            case FusionAction.UserActionType.LOGIN_OUT:
                url += "userAction!logout";
                break;                
            default:
                break;
        }
        return url;
    }

    @Override
    public String getMethod(int httpRequestId, Object requestParams) {
        // Every known server action uses POST; an id not listed returns the empty string.
        String method = "";
        switch (httpRequestId) {
            case FusionAction.UserActionType.LOGIN:
            case FusionAction.UserActionType.CHECK_UPDATE:
            case FusionAction.UserActionType.FEEDBACK:
            case FusionAction.UserActionType.UPDATE_USERINFO:
            case FusionAction.UserActionType.GET_USERINFO:
            case FusionAction.UserActionType.GET_CODE:
            case FusionAction.UserActionType.MODIFIED_PWD:
            case FusionAction.UserActionType.GET_PROVINCE:   
            case FusionAction.UserActionType.LOGIN_OUT:
                method = "POST";
                break;
            default:
                break;
        }
        return method;
    }

    @Override
    public HttpEntity getBody(int httpRequestId, Object requestParams) {
        // The entity stays null for GET_PROVINCE and unknown ids, so those requests carry no form
        // body.
        HttpEntity entity = null;
        switch (httpRequestId) {
            case FusionAction.UserActionType.LOGIN:
                entity = buildLogin(requestParams);
                break;
            case FusionAction.UserActionType.CHECK_UPDATE:
                entity = builUpdate(requestParams);
                break;
            case FusionAction.UserActionType.FEEDBACK:
                entity = builFeedBack(requestParams);
                break;
            case FusionAction.UserActionType.UPDATE_USERINFO:
                entity = buildUserInfo(requestParams);
                break;
            case FusionAction.UserActionType.GET_USERINFO:
                entity = buildGetUserInfo(requestParams);
                break;
            case FusionAction.UserActionType.GET_CODE:
                entity = buildGetCode(requestParams);
                break;
            case FusionAction.UserActionType.MODIFIED_PWD:
                entity = builModifyPwd(requestParams);
                break;
            case FusionAction.UserActionType.GET_PROVINCE:
                break;                
            case FusionAction.UserActionType.LOGIN_OUT:
                entity = builLoginOut(requestParams);
            default:
                break;
        }
        return entity;

    }
    
    /**
     * The request data is the session token as a single String, sent in the form field "token".
     */
    private HttpEntity builLoginOut(Object requestParams) {
        HttpEntity entity = null;
        try {
            Request request = (Request)requestParams;
            String params = (String)request.getData();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("token", params));
            // UTF-8 is a charset every Java platform must support, so the catch below should not
            // run in practice; if it did, the method would return a null entity.
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }
    
    /**
     * requestParams is ignored; the body is always the fixed form name=android.
     */
    private HttpEntity builUpdate(Object requestParams) {
        HttpEntity entity = null;
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("name", "android"));
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }
   
    /**
     * The request data must be a List<String> ordered as phone, password, marking. A null or empty
     * list yields an empty form, while a list of one or two entries throws
     * IndexOutOfBoundsException, which this catch does not handle.
     */
    private HttpEntity buildLogin(Object requestParams) {
        HttpEntity entity = null;
        try {
            Request request = (Request)requestParams;
            @SuppressWarnings("unchecked") List<String> params = (List<String>)request.getData();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            if (params != null && params.size() > 0) {
                parameters.add(new BasicNameValuePair("phone", params.get(0)));
                parameters.add(new BasicNameValuePair("password", params.get(1)));
                parameters.add(new BasicNameValuePair("marking", params.get(2)));
            }
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }
    
    /**
     * Expects nine entries in fixed order: id, name, phone, sex, location, birth time, address,
     * head, then token at index 8. Any list shorter than nine but not empty throws
     * IndexOutOfBoundsException.
     */
    private HttpEntity buildUserInfo(Object requestParams) {
        HttpEntity entity = null;
        try {
            Request request = (Request)requestParams;
            @SuppressWarnings("unchecked") List<String> params = (List<String>)request.getData();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            if (params != null && params.size() > 0) {
                // The "milkUser." prefix on each field name is part of the form key the server
                // reads, so renaming these keys changes what the server receives.
                parameters.add(new BasicNameValuePair("milkUser.milkId", params.get(0)));
                parameters.add(new BasicNameValuePair("milkUser.milkUsername", params.get(1)));
                parameters.add(new BasicNameValuePair("milkUser.milkUserphone", params.get(2)));
                parameters.add(new BasicNameValuePair("milkUser.milkSex", params.get(3)));
                parameters.add(new BasicNameValuePair("milkUser.milkLocation", params.get(4)));
                parameters.add(new BasicNameValuePair("milkUser.milkBirthTime", params.get(5)));
                parameters.add(new BasicNameValuePair("milkUser.milkUseraddress", params.get(6)));
                parameters.add(new BasicNameValuePair("milkUser.milkUserhead", params.get(7)));
                parameters.add(new BasicNameValuePair("token", params.get(8)));
            }
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }
    
    /**
     * The request data is a String user id, sent as "userid".
     */
    private HttpEntity buildGetUserInfo(Object requestParams) {
        HttpEntity entity = null;
        try {
            Request request = (Request)requestParams;
            String params = (String)request.getData();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("userid", params));
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }
    
    /**
     * The request data is a String phone number, sent as "phone" to ask for a code.
     */
    private HttpEntity buildGetCode(Object requestParams) {
        HttpEntity entity = null;
        try {
            Request request = (Request)requestParams;
            String params = (String)request.getData();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("phone", params));
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }
    
    /**
     * The order here is password, phone, code, which differs from buildLogin where phone comes
     * first; callers must build the list to match.
     */
    private HttpEntity builModifyPwd(Object requestParams) {
        HttpEntity entity = null;
        try {
            Request request = (Request)requestParams;
            @SuppressWarnings("unchecked") List<String> params = (List<String>)request.getData();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            if (params != null && params.size() > 0) {
                parameters.add(new BasicNameValuePair("password", params.get(0)));
                parameters.add(new BasicNameValuePair("phone", params.get(1)));
                parameters.add(new BasicNameValuePair("code", params.get(2)));
            }
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }

    /**
     * Expects a List<String> of user id, content and email at indexes 0 to 2. An empty list sends
     * an empty form.
     */
    private HttpEntity builFeedBack(Object requestParams) {
        HttpEntity entity = null;
        try {
            Request request = (Request)requestParams;
            @SuppressWarnings("unchecked") List<String> params = (List<String>)request.getData();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
           
            if (params != null && params.size() > 0) {
                parameters.add(new BasicNameValuePair("feedback.userid", params.get(0)));
                parameters.add(new BasicNameValuePair("feedback.content", params.get(1)));
                parameters.add(new BasicNameValuePair("feedback.email", params.get(2)));
            }
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "getBody UnsupportedEncodingException", e);
        }
        return entity;
    }
    
    @Override
    protected void processRespContent(Request request, String content, Response response) {
        // An action id with no case here leaves the response untouched, so it keeps whatever code
        // the caller set.
        switch (request.getActionId()) {
            case FusionAction.UserActionType.LOGIN:
                parserLoginJson(request, content, response);
                break;
            case FusionAction.UserActionType.CHECK_UPDATE:
                parserUpdateJson(request, content, response);
                break;
            // These actions need only the status from the server, so they share parserResultJson
            // and any "data" part is ignored.
            case FusionAction.UserActionType.FEEDBACK:
            case FusionAction.UserActionType.UPDATE_USERINFO:
            case FusionAction.UserActionType.GET_CODE:
            case FusionAction.UserActionType.MODIFIED_PWD:
            case FusionAction.UserActionType.LOGIN_OUT:
                parserResultJson(request, content, response);
                break;
            case FusionAction.UserActionType.GET_USERINFO:
                parserUserInfotJson(request, content, response);
                break;
            case FusionAction.UserActionType.GET_PROVINCE:
                parserProJson(request, content, response);
                break;
            default:
                break;
        }

    }
    
    /**
     * Unlike the other parsers, this one sets no result description, only the code and, on
     * success, an UpdateBean.
     */
    private void parserUpdateJson(Request request, String content, Response response) {
        try {
            // An empty array makes opt(0) return null, so the getString call after it throws
            // NullPointerException rather than JSONException.
            JSONArray resultArray = new JSONArray(content);
            JSONObject resultJson = (JSONObject)resultArray.opt(0);
            ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"), ResultBean.class);
            // The server sends the code as text, for example "200", which parseInt turns into 200
            // and the check below matches against SC_OK; non-numeric text throws
            // NumberFormatException, which the JSONException handler does not catch.
            response.setResultCode(Integer.parseInt(resultInfo.code));
            if(Integer.parseInt(resultInfo.code) == HttpStatus.SC_OK){
                UpdateBean updateBean = JsonParser.getInstance().revertJsonToObj(resultJson.getString("data"), UpdateBean.class);
                response.setResultData(updateBean);
            }         
        } catch (JSONException e) {
            Logger.e(TAG, "processRespContent excetion", e);
            // A malformed reply replaces the server code with 4003 and leaves the result data
            // unset.
            response.setResultCode(4003);
        }
    }
    
    /**
     * On success the CountryBean is parsed and each non-empty list is batch-inserted into its own
     * table, so an empty city list leaves the city table as it was while provinces and areas are
     * still written.
     */
    private void parserProJson(Request request, String content, Response response) {
        try {
            JSONArray resultArray = new JSONArray(content);
            JSONObject resultJson = (JSONObject)resultArray.opt(0);
            ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"), ResultBean.class);
            response.setResultCode(Integer.parseInt(resultInfo.code));
            response.setResultDesc(resultInfo.detail);
            if (Integer.parseInt(resultInfo.code) == HttpStatus.SC_OK) {
                CountryBean cBean = JsonParser.getInstance().revertJsonToObj(resultJson.getString("data"), CountryBean.class);
                if (cBean != null) {
                    if (cBean.provice !=null && cBean.provice.size() > 0) {
                        this.provinceDbAdapter.batchInsertProvice(cBean.provice);
                    }
                    if (cBean.city !=null && cBean.city.size() > 0) {
                        this.cityDbAdapter.batchInsertCity(cBean.city);
                    }
                    if (cBean.area !=null && cBean.area.size() > 0) {
                        this.areaDbAdapter.batchInsertArea(cBean.area);
                    }
                }
                // The bean is set as result data even if the parser returned null, so a listener
                // may get a success code with null data.
                response.setResultData(cBean);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "processRespContent excetion", e);
            response.setResultCode(4003);
        }
    }
    
    /**
     * On success "data" must hold "token" and "UserVO". The token is saved first and then the
     * user, so if UserVO is missing the token is already stored when the JSONException is caught.
     */
    private void parserLoginJson(Request request, String content, Response response) {
        try {
            JSONArray resultArray = new JSONArray(content);
            JSONObject resultJson = (JSONObject)resultArray.opt(0);
            ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"), ResultBean.class);
            response.setResultCode(Integer.parseInt(resultInfo.code));
            response.setResultDesc(resultInfo.detail);
            if (Integer.parseInt(resultInfo.code) == HttpStatus.SC_OK) {
                // The data is fetched as a String and parsed again into a JSONObject, because its
                // fields are read one by one here rather than mapped to a bean.
                JSONObject dataObj = new JSONObject(resultJson.getString("data"));
                String token = dataObj.getString("token");
                UserInfoPreferences.getInstance().saveToken(token);
                UserBean userBean = JsonParser.getInstance().revertJsonToObj(dataObj.getString("UserVO"), UserBean.class);
                // The same UserBean that is stored in preferences is also returned as result data.
                UserInfoPreferences.getInstance().saveUserInfo(userBean);
                response.setResultData(userBean);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "processRespContent excetion", e);
            response.setResultCode(4003);
        }
    }  
    
    /**
     * Copies only the status code and detail into the response; it is used for calls whose success
     * needs no payload.
     */
    private void parserResultJson(Request request, String content, Response response) {
        try {
            JSONArray resultArray = new JSONArray(content);
            JSONObject resultJson = (JSONObject)resultArray.opt(0);
            ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"), ResultBean.class);
            response.setResultCode(Integer.parseInt(resultInfo.code));
            response.setResultDesc(resultInfo.detail);
        } catch (JSONException e) {
            Logger.e(TAG, "processRespContent excetion", e);
            response.setResultCode(4003);
        }
    }
    
    /**
     * On success the "data" part is mapped straight into a UserBean; unlike parserLoginJson,
     * nothing is written to preferences.
     */
    private void parserUserInfotJson(Request request, String content, Response response) {
        try {
            JSONArray resultArray = new JSONArray(content);
            JSONObject resultJson = (JSONObject)resultArray.opt(0);
            ResultBean resultInfo = JsonParser.getInstance().revertJsonToObj(resultJson.getString("result"), ResultBean.class);
            response.setResultCode(Integer.parseInt(resultInfo.code));
            response.setResultDesc(resultInfo.detail);
            if (Integer.parseInt(resultInfo.code) == HttpStatus.SC_OK) {
                UserBean userBean = JsonParser.getInstance().revertJsonToObj(resultJson.getString("data"), UserBean.class);
                response.setResultData(userBean);
            }           
        } catch (JSONException e) {
            Logger.e(TAG, "processRespContent excetion", e);
            response.setResultCode(4003);
        }
    }

}
