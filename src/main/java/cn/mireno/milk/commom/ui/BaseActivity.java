/*
 * Gives activities a reusable centred toast and a request workflow. processAction builds a Request
 * with action id, data and listener and hands it to a Processor. Results and cancellations come
 * back through the listener callbacks and are moved to the UI thread with runOnUiThread.
 * Subclasses override onProcessUiResult and onCancelUiResult to handle them.
 */
package cn.mireno.milk.commom.ui;

import android.view.Gravity;
import android.widget.Toast;

import cn.minovel.lib.logic.CancelListener;
import cn.minovel.lib.logic.Processor;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.logic.ResponseListener;

/**
 * Activity 基类: 在 BaseFragmentActivity 的基础上加入请求处理(同 BaseFragment)
 */
public class BaseActivity extends BaseFragmentActivity implements ResponseListener, CancelListener {

    /**
     * Created once and reused, so repeated calls change the text of one toast instead of stacking
     * new ones.
     */
    private Toast mGravityToast;

    /**
     * 逻辑描述: 在屏幕中间显示提示
     */
    protected void showGravityToast(String msg) {
        if (mGravityToast == null) {
            mGravityToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            mGravityToast.setGravity(Gravity.CENTER, 0, 0);
        }
        mGravityToast.setText(msg);
        mGravityToast.show();
    }

    /**
     * Defaults the listener to this activity, so the result arrives in onProcessUiResult.
     */
    protected Request processAction(Processor processor, int actionId, Object data) {
        return processAction(processor, actionId, data, this);
    }

    protected Request processAction(Processor processor, int actionId, Object data,
                                    ResponseListener responseListener) {
        Request request = new Request();
        request.setActionId(actionId);
        request.setData(data);
        request.setResponseListener(responseListener);

        processor.process(request);
        // Returned so the caller can keep it and later pass it to cancelRequest.
        return request;
    }

    protected void cancelRequest(Processor processor, Request request) {
        // This activity is the cancel listener, so the outcome arrives in onCancelUiResult.
        processor.cancel(request, this);
    }

    @Override
    public void onProcessResult(final Request request, final Response response) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
        // overrides may touch views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onProcessUiResult(request, response);
            }
        });
    }

    @Override
    public void onCancelResult(final Request request, final boolean isCancel) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onCancelUiResult(request, isCancel);
            }
        });
    }

    protected void onProcessUiResult(Request request, Response response) {

    }

    protected void onCancelUiResult(Request request, boolean isCancel) {

    }
}
