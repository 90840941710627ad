/*
 * A ViewPager subclass that adds only a static flag, isChildMyself. The flag starts false and is
 * shared by every instance; this class never changes it.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 放在ParentViewPager中的ViewPager
 */
public class ChildViewPager extends ViewPager {
	/** 当前左右滑动是否由自己处理（ParentViewPager读取） */
	public static boolean isChildMyself = false;

	public ChildViewPager(Context context) {
		super(context);
	}

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
