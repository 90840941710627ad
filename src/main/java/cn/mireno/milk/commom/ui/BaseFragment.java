/*
 * Base for the app's fragments. It provides shared toast and progress-dialog helpers, a way to
 * send messages to the host activity, and a request path through a Processor. processAction builds
 * a Request carrying an action id, data and a listener. The processor's callbacks, onProcessResult
 * and onCancelResult, may arrive on any thread, so they are posted to the UI thread before
 * reaching onProcessUiResult and onCancelUiResult, which subclasses override. onAttach requires
 * the host to implement FragmentMessageListener. The class also keeps five pull-to-refresh slots,
 * each paired with a loading-layout proxy, and ends a refresh or load-more and stamps the
 * last-updated label for each slot.
 */
package cn.mireno.milk.commom.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.minovel.lib.logic.CancelListener;
import cn.minovel.lib.logic.Processor;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.logic.ResponseListener;
import cn.minovel.lib.view.uploadview.IPullToRefresh;
import cn.minovel.lib.view.uploadview.LoadingLayoutProxy;
import cn.mireno.milk.R;
import cn.mireno.milk.modle.PageBean;

/**
 * Subclasses must be attached to an activity that implements FragmentMessageListener, or onAttach
 * throws.
 */
public abstract class BaseFragment extends Fragment implements ResponseListener, CancelListener {

    /**
     * Assigned in onAttach and null before that, so sendMessageToActivity silently does nothing
     * until the fragment is attached.
     */
    private FragmentMessageListener mFragmentMessageListener;
    /**
     * One Toast is reused, so a new message replaces the text of the current toast instead of
     * queuing another toast behind it.
     */
    private Toast mToast;
    /**
     * Shared by showProgressDialog and showWaitingDialog. showWaitingDialog replaces it with a new
     * dialog on each call, while showProgressDialog reuses whatever instance is held.
     */
    protected ProgressDialog mWaitingDialog = null;

    protected void showToast(int strResId) {
        showToast(getString(strResId));
    }

    protected void showToast(String msg) {
        // Created lazily with empty text on the first call and kept afterwards; getActivity()
        // supplies the context, so the fragment must be attached at that first call.
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        }
        mToast.setText(msg);
        mToast.show();
    }

    /**
     * Shows a spinner dialog that neither the back key nor an outside touch can dismiss; it stays
     * up until cancelWaitingDialog or other code hides it.
     */
    protected void showProgressDialog(String msg) {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(getActivity());
            mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Set on every call, not only at creation, because the held dialog may be one built by
        // showWaitingDialog, which is cancelable.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the search key so it never reaches the dialog; every other key returns
                // false and gets the default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // 不执行
                    return true;
                }
                return false;
            }
        });
        mWaitingDialog.setMessage(msg);
        mWaitingDialog.show();
    }

    /**
     * Cancels any visible dialog first, then shows a new indeterminate dialog with the shared
     * waiting text. Unlike showProgressDialog, the back key can close this one, but an outside
     * touch cannot.
     */
    protected void showWaitingDialog() {
        cancelWaitingDialog();
        mWaitingDialog = ProgressDialog.show(getActivity(), null, getString(R.string.waiting), true);
        mWaitingDialog.setCancelable(true);
        mWaitingDialog.setCanceledOnTouchOutside(false);
    }

    protected void cancelWaitingDialog() {
        // Does nothing when no dialog exists or it is already hidden, so callers may call this
        // without checking first.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.cancel();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast checks the contract: a host that does not implement the interface fails here,
        // with a message naming the activity, instead of later at the first message send.
        try {
            mFragmentMessageListener = (FragmentMessageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentMessageListener");
        }
    }

    protected void sendMessageToActivity(int what, Object obj) {
        if (mFragmentMessageListener != null) {
            // Passes this fragment's tag so the activity can tell which fragment sent the message.
            mFragmentMessageListener.handleFragmentMessage(getTag(), what, obj);
        }
    }

    /**
     * Uses this fragment as the listener, so the result returns through onProcessResult and then
     * onProcessUiResult.
     */
    protected Request processAction(Processor processor, int actionId, Object data) {
        return processAction(processor, actionId, data, this);
    }

    /**
     * Builds a request from the action id and payload and hands it to the processor. The returned
     * Request is the handle to pass to cancelRequest later. Results go to the given listener, but
     * cancellation always reports back to this fragment.
     */
    protected Request processAction(Processor processor, int actionId, Object data,
                                    ResponseListener responseListener) {
        Request request = new Request();
        request.setActionId(actionId);
        request.setData(data);
        request.setResponseListener(responseListener);

        processor.process(request);
        return request;
    }

    protected void cancelRequest(Processor processor, Request request) {
        // The cancel outcome arrives at this fragment's onCancelResult, whichever listener the
        // request was created with.
        processor.cancel(request, this);
    }

    @Override
    public void onProcessResult(final Request request, final Response response) {
        // The processor may call back from a worker thread, so the result is posted to the UI
        // thread; if the fragment is already detached, the result is dropped here.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again inside the runnable because the fragment can detach between
                    // posting and running.
                    if (getActivity() != null) { // 应答回来前已切走 (菜单换了内容)
                        onProcessUiResult(request, response);
                    }
                }
            });
        }
    }

    @Override
    public void onCancelResult(final Request request, final boolean isCancel) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Unlike the result path, this runs without checking attachment again on the
                    // UI thread.
                    onCancelUiResult(request, isCancel);
                }
            });
        }
    }

    /**
     * Subclass hook that runs on the UI thread and only while attached; the default ignores the
     * result.
     */
    protected void onProcessUiResult(Request request, Response response) {

    }

    /**
     * Subclass hook that runs on the UI thread with the processor's cancel outcome; the default
     * does nothing.
     */
    protected void onCancelUiResult(Request request, boolean isCancel) {

    }

    /**
     * Host activities implement this to receive what sendMessageToActivity sends.
     */
    public interface FragmentMessageListener {

        /**
         * @param tag     Fragment Tag
         * @param what    Activity 更新Fragment的指令
         * @param extData 其他扩充数据
         */
        public void handleFragmentMessage(String tag, int what, Object extData);
    }

    /**
     * Five independent slots let one fragment drive up to five pull-to-refresh views. Each
     * numbered setter, refresh method and completion handler touches only its own view and proxy.
     */
    private IPullToRefresh<? extends View> mPullToRefreshView;
    private IPullToRefresh<? extends View> mPullToRefreshView1;
    private IPullToRefresh<? extends View> mPullToRefreshView2;
    private IPullToRefresh<? extends View> mPullToRefreshView3;
    private IPullToRefresh<? extends View> mPullToRefreshView4;
    /**
     * Proxy cached for the first slot; while it is null, the completion handlers read the proxy
     * from the view itself.
     */
    protected LoadingLayoutProxy mLoadingLayoutProxy;
    protected LoadingLayoutProxy mLoadingLayoutProxy1;
    protected LoadingLayoutProxy mLoadingLayoutProxy2;
    protected LoadingLayoutProxy mLoadingLayoutProxy3;
    protected LoadingLayoutProxy mLoadingLayoutProxy4;

    /**
     * Builds a new PageBean on each call; subclasses may override it to start paging from other
     * values.
     */
    protected PageBean getFirstPageInfo() {
        return new PageBean(100, 1, null);
    }

    /**
     * The proxy is read from the argument immediately, so a null view throws here. The same holds
     * for the numbered setters below.
     */
    protected void setPullToRefreshView(IPullToRefresh<? extends View> pullToRefresh) {
        mPullToRefreshView = pullToRefresh;
        mLoadingLayoutProxy = mPullToRefreshView.getLoadingLayoutProxy();
    }

    protected void setPullToRefreshView1(IPullToRefresh<? extends View> pullToRefresh) {
        mPullToRefreshView1 = pullToRefresh;
        mLoadingLayoutProxy1 = mPullToRefreshView1.getLoadingLayoutProxy();
    }

    protected void setPullToRefreshView2(IPullToRefresh<? extends View> pullToRefresh) {
        mPullToRefreshView2 = pullToRefresh;
        mLoadingLayoutProxy2 = mPullToRefreshView2.getLoadingLayoutProxy();
    }

    protected void setPullToRefreshView3(IPullToRefresh<? extends View> pullToRefresh) {
        mPullToRefreshView3 = pullToRefresh;
        mLoadingLayoutProxy3 = mPullToRefreshView3.getLoadingLayoutProxy();
    }

    protected void setPullToRefreshView4(IPullToRefresh<? extends View> pullToRefresh) {
        mPullToRefreshView4 = pullToRefresh;
        mLoadingLayoutProxy4 = mPullToRefreshView4.getLoadingLayoutProxy();
    }

    /**
     * Re-reads the first slot's proxy from its view; does nothing while no view is set. The
     * numbered variants do the same for their own slots.
     */
    protected void refreshLoadingLayoutProxy() {
        if (null != mPullToRefreshView) {
            mLoadingLayoutProxy = mPullToRefreshView.getLoadingLayoutProxy();
        }
    }

    protected void refreshLoadingLayoutProxy1() {
        if (null != mPullToRefreshView1) {
            mLoadingLayoutProxy1 = mPullToRefreshView1.getLoadingLayoutProxy();
        }
    }

    protected void refreshLoadingLayoutProxy2() {
        if (null != mPullToRefreshView2) {
            mLoadingLayoutProxy2 = mPullToRefreshView2.getLoadingLayoutProxy();
        }
    }

    protected void refreshLoadingLayoutProxy3() {
        if (null != mPullToRefreshView3) {
            mLoadingLayoutProxy3 = mPullToRefreshView3.getLoadingLayoutProxy();
        }
    }

    protected void refreshLoadingLayoutProxy4() {
        if (null != mPullToRefreshView4) {
            mLoadingLayoutProxy4 = mPullToRefreshView4.getLoadingLayoutProxy();
        }
    }

    /**
     * Call when a pull-to-refresh finishes. If no view was set, it looks one up in the activity by
     * R.id.pull_to_refresh_view and caches it with its proxy. It ends the refresh only if the view
     * is still refreshing. When isClearOld is true, it writes the current time into the
     * last-updated label.
     */
    protected void handleRefreshComplete(boolean isClearOld) {
        if (mPullToRefreshView == null) {
            mPullToRefreshView = (IPullToRefresh<? extends View>) getActivity().findViewById(
                    R.id.pull_to_refresh_view);
            refreshLoadingLayoutProxy();
        }
        if (mPullToRefreshView != null) {
            if (mPullToRefreshView.isRefreshing()) {
                mPullToRefreshView.onRefreshComplete();
            }
            if (isClearOld) {
                // Formats the current time with both date and time shown, all parts abbreviated,
                // then inserts it into the last_update_format string.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy != null) {
                    mLoadingLayoutProxy.setLastUpdatedLabel(getString(R.string.last_update_format,
                            label));
                } else {
                    // Used when no proxy was cached, so the label is still written through the
                    // view's own proxy.
                    mPullToRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Same steps as handleRefreshComplete, for the second slot; its fallback lookup uses the same
     * view id as the first slot.
     */
    protected void handleRefreshComplete1(boolean isClearOld) {
        if (mPullToRefreshView1 == null) {
            mPullToRefreshView1 = (IPullToRefresh<? extends View>) getActivity().findViewById(
                    R.id.pull_to_refresh_view);
            refreshLoadingLayoutProxy1();
        }
        if (mPullToRefreshView1 != null) {
            if (mPullToRefreshView1.isRefreshing()) {
                mPullToRefreshView1.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy1 != null) {
                    mLoadingLayoutProxy1.setLastUpdatedLabel(getString(R.string.last_update_format,
                            label));
                } else {
                    mPullToRefreshView1.getLoadingLayoutProxy().setLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Same steps as handleRefreshComplete, for the third slot, with the same fallback view id.
     */
    protected void handleRefreshComplete2(boolean isClearOld) {
        if (mPullToRefreshView2 == null) {
            mPullToRefreshView2 = (IPullToRefresh<? extends View>) getActivity().findViewById(
                    R.id.pull_to_refresh_view);
            refreshLoadingLayoutProxy2();
        }
        if (mPullToRefreshView2 != null) {
            if (mPullToRefreshView2.isRefreshing()) {
                mPullToRefreshView2.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy2 != null) {
                    mLoadingLayoutProxy2.setLastUpdatedLabel(getString(R.string.last_update_format,
                            label));
                } else {
                    mPullToRefreshView2.getLoadingLayoutProxy().setLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Same steps as handleRefreshComplete, for the fourth slot, with the same fallback view id.
     */
    protected void handleRefreshComplete3(boolean isClearOld) {
        if (mPullToRefreshView3 == null) {
            mPullToRefreshView3 = (IPullToRefresh<? extends View>) getActivity().findViewById(
                    R.id.pull_to_refresh_view);
            refreshLoadingLayoutProxy3();
        }
        if (mPullToRefreshView3 != null) {
            if (mPullToRefreshView3.isRefreshing()) {
                mPullToRefreshView3.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy3 != null) {
                    mLoadingLayoutProxy3.setLastUpdatedLabel(getString(R.string.last_update_format,
                            label));
                } else {
                    mPullToRefreshView3.getLoadingLayoutProxy().setLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Same steps as handleRefreshComplete, for the fifth slot, with the same fallback view id.
     */
    protected void handleRefreshComplete4(boolean isClearOld) {
        if (mPullToRefreshView4 == null) {
            mPullToRefreshView4 = (IPullToRefresh<? extends View>) getActivity().findViewById(
                    R.id.pull_to_refresh_view);
            refreshLoadingLayoutProxy4();
        }
        if (mPullToRefreshView4 != null) {
            if (mPullToRefreshView4.isRefreshing()) {
                mPullToRefreshView4.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy4 != null) {
                    mLoadingLayoutProxy4.setLastUpdatedLabel(getString(R.string.last_update_format,
                            label));
                } else {
                    mPullToRefreshView4.getLoadingLayoutProxy().setLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Load-more counterpart of handleRefreshComplete for the first slot. It never looks the view
     * up, so it does nothing until the slot is filled by a setter or by handleRefreshComplete. It
     * writes the load-more label through setMoreLastUpdatedLabel.
     */
    protected void handleLoadMoreComplete(boolean isClearOld) {
        if (mPullToRefreshView != null) {
            if (mPullToRefreshView.isRefreshing()) {
                mPullToRefreshView.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy != null) {
                    mLoadingLayoutProxy.setMoreLastUpdatedLabel(getString(
                            R.string.last_update_format, label));
                } else {
                    mPullToRefreshView.getLoadingLayoutProxy().setMoreLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Load-more completion for the second slot, with the same steps as handleLoadMoreComplete.
     */
    protected void handleLoadMoreComplete1(boolean isClearOld) {
        if (mPullToRefreshView1 != null) {
            if (mPullToRefreshView1.isRefreshing()) {
                mPullToRefreshView1.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy1 != null) {
                    mLoadingLayoutProxy1.setMoreLastUpdatedLabel(getString(
                            R.string.last_update_format, label));
                } else {
                    mPullToRefreshView1.getLoadingLayoutProxy().setMoreLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Load-more completion for the third slot, with the same steps as handleLoadMoreComplete.
     */
    protected void handleLoadMoreComplete2(boolean isClearOld) {
        if (mPullToRefreshView2 != null) {
            if (mPullToRefreshView2.isRefreshing()) {
                mPullToRefreshView2.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy2 != null) {
                    mLoadingLayoutProxy2.setMoreLastUpdatedLabel(getString(
                            R.string.last_update_format, label));
                } else {
                    mPullToRefreshView2.getLoadingLayoutProxy().setMoreLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Load-more completion for the fourth slot, with the same steps as handleLoadMoreComplete.
     */
    protected void handleLoadMoreComplete3(boolean isClearOld) {
        if (mPullToRefreshView3 != null) {
            if (mPullToRefreshView3.isRefreshing()) {
                mPullToRefreshView3.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy3 != null) {
                    mLoadingLayoutProxy3.setMoreLastUpdatedLabel(getString(
                            R.string.last_update_format, label));
                } else {
                    mPullToRefreshView3.getLoadingLayoutProxy().setMoreLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * Load-more completion for the fifth slot, with the same steps as handleLoadMoreComplete.
     */
    protected void handleLoadMoreComplete4(boolean isClearOld) {
        if (mPullToRefreshView4 != null) {
            if (mPullToRefreshView4.isRefreshing()) {
                mPullToRefreshView4.onRefreshComplete();
            }
            if (isClearOld) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy4 != null) {
                    mLoadingLayoutProxy4.setMoreLastUpdatedLabel(getString(
                            R.string.last_update_format, label));
                } else {
                    mPullToRefreshView4.getLoadingLayoutProxy().setMoreLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    /**
     * @return 返回软件版本号
     */

    protected String getVversionName() {
        // Fallback that is returned when the package lookup throws. A detached fragment also ends
        // here, because the resulting NullPointerException is caught by the broad catch.
        String versionName = "1.0.0";
        try {
            PackageManager manager = this.getActivity().getPackageManager();
            PackageInfo info = manager
                    .getPackageInfo(this.getActivity().getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
