/*
 * Carries one unit of work: an action id, an untyped data payload, a listener for the result and a
 * cancel flag, plus a unique id.
 */
package cn.minovel.lib.logic;

import java.util.concurrent.atomic.AtomicLong;

public class Request {

    /**
     * volatile, so a cancel set on one thread is seen by another thread calling isCancel.
     */
    private volatile boolean cancel;

    private long requestId;

    /**
     * Shared by all instances; incrementAndGet keeps ids unique under concurrent construction,
     * with the first id being 1.
     */
    private static AtomicLong sIdGenerator = new AtomicLong(0);

    private int actionId;

    private Object data;

    private ResponseListener responseListener;

    public Request() {
        requestId = sIdGenerator.incrementAndGet();
    }

    public long getRequestId() {
        return requestId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public ResponseListener getResponseListener() {
        return responseListener;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }
}
