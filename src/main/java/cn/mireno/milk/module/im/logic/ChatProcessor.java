/*
 * Runs chat-related requests on a shared executor. Three action IDs are answered from the local
 * session and message databases, and every other action goes to the inherited connect path.
 * getProcessRunnable builds the task that dispatches on the request's action ID. Each local
 * handler builds a Response with code 200, fills the result data from a DB adapter, and calls
 * fireResult inside finally, so the caller hears back even when the DB call throws. The HTTP hooks
 * here return null or an empty string, and processRespContent does nothing.
 */
package cn.mireno.milk.module.im.logic;

import android.content.Context;

import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.logic.BaseHttpProcessor;
import cn.mireno.milk.modle.ChatMsgBean;
import cn.mireno.milk.modle.SessionBean;
import cn.mireno.milk.module.im.provider.MessageDbAdapter;
import cn.mireno.milk.module.im.provider.SessionDbAdapter;
import cn.mireno.milk.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;

/**
 *
 * 消息处理器
 */
public class ChatProcessor extends BaseHttpProcessor {

    private static final String TAG = "ChatProcessor";
    /**
     * Single shared instance; its DB adapters are bound from the context passed on the first
     * getInstance call.
     */
    private static ChatProcessor instance = null;

    private MessageDbAdapter messageDbAdapter;
    private SessionDbAdapter sessionDbAdapter;
    protected ChatProcessor(Executor executor, Context context) {
        super(executor);
        sessionDbAdapter = SessionDbAdapter.getInstance(context);
        messageDbAdapter = MessageDbAdapter.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two processors.
     */
    public static synchronized ChatProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new ChatProcessor(ExecutorSupport.getExecutor(), context);
        }

        return instance;
    }

    @Override
    public Runnable getProcessRunnable(final Request request) {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // Actions other than the three local ones fall through to connect, which relies on
                // the HTTP hooks defined below.
                switch (request.getActionId()) {

                    case FusionAction.ChatActionType.GET_SESSION_LIST:
                        getDB(request);
                        break;

                    case FusionAction.ChatActionType.DELETE_SESSION:
                        deleteSessionDB(request);
                        break;
                    case FusionAction.ChatActionType.GET_MESSAGE_LIST:
                        loadingMessages(request);
                        break;

                    default:
                        connect(request);
                        break;
                }
            }
        };
        return run;
    }

    public void deleteSessionDB(Request request){
        Response response = new Response();
        response.setResultCode(200);

        // Request data is a comma-separated string of session IDs; a null or empty string deletes
        // nothing and reports 0.
        String dataInfo = (String) request.getData();
        try {
            int ret = 0;
            if (!StringUtil.isNullOrEmpty(dataInfo)) {
                String[] datas = dataInfo.split(",");
                for (int i = 0; i < datas.length; i++) {
                    // ret counts the IDs submitted, not the rows the delete reports; for example,
                    // "a,b,c" gives 3 even if one ID matched nothing.
                    ret++;
                    sessionDbAdapter.deleteByID(datas[i]);

                }
            }

            response.setResultData(ret);// 处理的条数
        } finally {
            fireResult(request, response);
        }

    }

    public void getDB(Request request) {

        Response response = new Response();
        response.setResultCode(200);

        // Request data is passed unchanged as the session query's argument.
        String dataInfo = (String) request.getData();
        try {
            List<SessionBean> hList = new ArrayList<SessionBean>();
            hList = sessionDbAdapter.querySessongList(dataInfo);

            response.setResultData(hList);
        } finally {
            fireResult(request, response);
        }
    }

    public void loadingMessages(Request request) {

        Response response = new Response();
        response.setResultCode(200);

        // Expected data is a two-element list holding the target user ID string and an Integer
        // page number; null or empty data leaves user empty and page 0.
        List<Object> dataInfo = (List<Object>)request.getData();
        String user = "";
        int page = 0;
        if(dataInfo != null && dataInfo.size()>0){
             user = (String) dataInfo.get(0);
             page = (int) dataInfo.get(1);
        }
        int size = 0;
        // The first page loads 8 messages and later pages load 20; page itself is handed to the
        // query as its offset argument.
        if(page == 0){
             size = 8;
        }else{
             size = 20;
        }
        try {
            // With no user, the response still goes out with code 200 but carries no result data.
            if (!StringUtil.isNullOrEmpty(user)) {
                List<ChatMsgBean> hList = messageDbAdapter.queryMessageList(user,size,page);
                response.setResultData(hList);

            }
        } finally {
            fireResult(request, response);
        }

    }


    @Override
    public String getUrl(int actionId, Object data) {
        return null;
    }

    @Override
    public String getMethod(int httpRequestId, Object requestParams) {
        return "";
    }

    @Override
    public HttpEntity getBody(int httpRequestId, Object requestParams) {
        return null;
    }

    @Override
    protected void processRespContent(Request request, String respContent, Response response) {

    }
}
