/*
 * Base activity for the app's screens. It requests a title-less, portrait window and shows a toast
 * if there is no internet connection at creation. It offers the same toast and progress-dialog
 * helpers as BaseFragment and a static list of activities that can be searched or finished by
 * local class name. It also drives a single pull-to-refresh view, ending refresh or load-more and
 * stamping the last-updated label.
 */
package cn.mireno.milk.commom.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.minovel.lib.view.uploadview.IPullToRefresh;
import cn.minovel.lib.view.uploadview.LoadingLayoutProxy;
import cn.mireno.milk.R;
import cn.mireno.milk.modle.PageBean;
import cn.mireno.milk.utils.NetwordUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends FragmentActivity {

    private Toast mToast;
    /**
     * Static, so one list is shared by every activity in the process. Entries are added by
     * setActivity, and delExistActivity finishes entries without removing them from the list.
     */
    public static List<Activity> ActList = new ArrayList<Activity>();
    private Boolean isExit = false;

    protected ProgressDialog mWaitingDialog;

    protected void showToast(int strResId) {
        showToast(getString(strResId));
    }

    protected void showToast(String msg) {
        // Created lazily on first use and reused, so a new message replaces the text of the
        // current toast.
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        }
        mToast.setText(msg);
        mToast.show();
    }

    protected void showProgressDialog(String msg) {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Reapplied on every call because the held dialog may be the cancelable one made by
        // showWaitingDialog.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

    protected void showWaitingDialog() {
        cancelWaitingDialog();
        // When this activity is embedded as a child, the dialog is attached to the parent activity
        // rather than to this one.
        mWaitingDialog = ProgressDialog.show(isChild() ? getParent() : this, null,
                getString(R.string.waiting), true);
        mWaitingDialog.setCancelable(true);
        mWaitingDialog.setCanceledOnTouchOutside(false);
    }


    protected void cancelWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 检查网络连接状态
        if (!NetwordUtil.isConnectInternet(this)) {
            showToast(getResources().getString(R.string.action_result_code_4002));
        }
    }

    /**
     * @param act 将Activity写入任务栈数组
     */
    public void setActivity(Activity act) {
        ActList.add(act);
    }

    /**
     * @param activityName 判断某个Activity是否存在
     */
    public boolean isExistActivity(String activityName) {
        boolean isExist = false;
        for (int i = 0; i < ActList.size(); i++) {
            // Compares against getLocalClassName, which is the class name relative to the
            // application package, so activityName must be in that form and not the fully
            // qualified name.
            if (ActList.get(i).getLocalClassName().equals(activityName)) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * 程序退出删除所有任务栈
     */
    public void delExistActivity() {
        for (int i = 0; i < ActList.size(); i++) {
            // Finishes every listed activity; the list keeps its entries, including ones that were
            // already finished.
            ActList.get(i).finish();
        }
    }

    /**
     * @param activityName 要结束的Activity的类名
     */
    public void delExistActivity(String activityName) {
        for (int i = 0; i < ActList.size(); i++) {
            // Finishes every matching entry, not just the first one found.
            if (ActList.get(i).getLocalClassName().equals(activityName)) {
                ActList.get(i).finish();
            }
        }
    }


    protected PageBean getFirstPageInfo() {
        return new PageBean(100, 1, null);
    }

    private IPullToRefresh<? extends View> mPullToRefreshView;
    protected LoadingLayoutProxy mLoadingLayoutProxy;

    protected void setPullToRefreshView(IPullToRefresh<? extends View> pullToRefresh) {
        mPullToRefreshView = pullToRefresh;
        mLoadingLayoutProxy = mPullToRefreshView.getLoadingLayoutProxy();
    }

    protected void refreshLoadingLayoutProxy() {
        if (null != mPullToRefreshView) {
            mLoadingLayoutProxy = mPullToRefreshView.getLoadingLayoutProxy();
        }
    }

    protected void handleRefreshComplete(boolean isNeedReloadData) {
        if (mPullToRefreshView == null) {
            // When no view was set, it is looked up by R.id.pull_to_refresh_view and its proxy is
            // cached. isNeedReloadData then controls whether the last-updated label is stamped
            // with the current time.
            mPullToRefreshView = (IPullToRefresh<? extends View>) findViewById(R.id.pull_to_refresh_view);
            refreshLoadingLayoutProxy();
        }
        if (mPullToRefreshView != null) {
            if (mPullToRefreshView.isRefreshing()) {
                mPullToRefreshView.onRefreshComplete();
            }
            if (isNeedReloadData) {
                String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                if (mLoadingLayoutProxy != null) {
                    mLoadingLayoutProxy.setLastUpdatedLabel(getString(
                            R.string.last_update_format, label));
                } else {
                    mPullToRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                            getString(R.string.last_update_format, label));
                }
            }
        }

    }

    protected void handleLoadMoreComplete(boolean isNeedReloadData) {
        // Does nothing until a view is set or found by handleRefreshComplete, because this method
        // never looks the view up itself.
        if (mPullToRefreshView != null) {
            if (mPullToRefreshView.isRefreshing()) {
                mPullToRefreshView.onRefreshComplete();
            }
            if (isNeedReloadData) {
                String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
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

}
