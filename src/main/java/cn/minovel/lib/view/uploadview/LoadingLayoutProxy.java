/*
 * Sets the last-updated text of a header and a footer label, hiding a label when the text is null
 * or empty and showing it otherwise; only this package can construct it.
 */
package cn.minovel.lib.view.uploadview;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * 刷新头部(下拉)和加载更多底部(上拉)的"最后更新"文字
 */
public class LoadingLayoutProxy {

    private final TextView mHeaderLabel;

    private final TextView mFooterLabel;

    LoadingLayoutProxy(TextView headerLabel, TextView footerLabel) {
        mHeaderLabel = headerLabel;
        mFooterLabel = footerLabel;
    }

    /**
     * 逻辑描述: 设置下拉刷新头部的最后更新时间
     */
    public void setLastUpdatedLabel(CharSequence label) {
        setLabel(mHeaderLabel, label);
    }

    /**
     * 逻辑描述: 设置上拉加载更多底部的最后更新时间
     */
    public void setMoreLastUpdatedLabel(CharSequence label) {
        setLabel(mFooterLabel, label);
    }

    private static void setLabel(TextView view, CharSequence label) {
        view.setText(label);
        // GONE rather than INVISIBLE, so an empty label takes no space in the layout.
        view.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }
}
