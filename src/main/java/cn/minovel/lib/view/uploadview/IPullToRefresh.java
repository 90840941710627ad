package cn.minovel.lib.view.uploadview;

import android.view.View;

/**
 * 下拉刷新控件接口
 *
 * @param <T> 可刷新的内容视图类型
 */
public interface IPullToRefresh<T extends View> {

    /**
     * 逻辑描述: 获取刷新头部/加载更多底部的文字代理
     */
    LoadingLayoutProxy getLoadingLayoutProxy();

    /**
     * 逻辑描述: 是否正在刷新
     */
    boolean isRefreshing();

    /**
     * 逻辑描述: 刷新结束, 收起头部/底部
     */
    void onRefreshComplete();
}
