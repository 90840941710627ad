/*
 * Supplies the ListView that PullToRefreshBase wraps and reports whether that list sits at its top
 * or bottom edge. The adapter and both item-click listeners are forwarded to the inner list. No
 * header rows are added, so list positions equal data indexes.
 */
package cn.minovel.lib.view.uploadview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 下拉刷新 ListView. 不给 ListView 加头部行, 列表位置即数据下标.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // 布局里写的列表属性(分割线等)交给内部 ListView, id 和内边距留给外层
        ListView listView = new ListView(context, attrs);
        listView.setId(View.NO_ID);
        listView.setPadding(0, 0, 0, 0);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        // An empty or not yet laid-out list counts as at both edges, so pulling is allowed at
        // once.
        if (adapter == null || adapter.isEmpty() || mRefreshableView.getChildCount() == 0) {
            return true;
        }
        // A first visible position past 0 means rows are scrolled off the top.
        if (mRefreshableView.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = mRefreshableView.getChildAt(0);
        // Ready only when the first row is not scrolled above the top padding; e.g. with padding
        // 0, a top of 0 is ready and a top of -5 is not.
        return first.getTop() >= mRefreshableView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty() || mRefreshableView.getChildCount() == 0) {
            return true;
        }
        // Ready at the end only when the last adapter item is visible and its bottom lies within
        // the list height minus the bottom padding.
        if (mRefreshableView.getLastVisiblePosition() < adapter.getCount() - 1) {
            return false;
        }
        View last = mRefreshableView.getChildAt(mRefreshableView.getChildCount() - 1);
        return last.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mRefreshableView.setOnItemLongClickListener(listener);
    }
}
