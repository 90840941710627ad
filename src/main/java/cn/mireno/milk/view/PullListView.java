/*
 * Adds nothing to ListView but a static flag shared by every instance, so setting it for one list
 * sets it for all; this class itself never reads it.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ParentViewPager中的ListView
 */
public class PullListView extends ListView {
	/** 当前手势是否由外层ParentViewPager处理（ParentViewPager写入） */
	public static boolean isParentViewPager = false;

	public PullListView(Context context) {
		super(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
