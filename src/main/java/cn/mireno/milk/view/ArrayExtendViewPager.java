/*
 * Wraps a ViewPager that fills this FrameLayout and shows caller-supplied Views as pages. Each
 * page View is its own adapter key, and pages are attached to the pager when instantiated and
 * removed when destroyed. Page selection is passed on to an optional listener, and
 * changeCurrentPager switches pages from code.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 左右滑动的多页视图：内含一个ViewPager，页面为调用者给出的View
 */
public class ArrayExtendViewPager extends FrameLayout {
	private ViewPager mViewPager;
	private ArrayList<View> mViews = new ArrayList<View>();
	private OnPagerChangedListener mOnPagerChangedListener;

	public ArrayExtendViewPager(Context context) {
		super(context);
		init(context);
	}

	public ArrayExtendViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mViewPager = new ViewPager(context);
		addView(mViewPager, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The listener field is read at callback time, so a listener set after init still receives
		// page changes.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mOnPagerChangedListener != null) {
					mOnPagerChangedListener.onPagerChanged(position);
				}
			}
		});
	}

	/**
	 * 逻辑描述: 设置各页的View
	 */
	public void SetViewPager(ArrayList<View> views) {
		// Null becomes an empty list. The list is held by reference, and changes to it later are
		// not reported to the adapter.
		mViews = views == null ? new ArrayList<View>() : views;
		// A limit of size - 1 keeps every page alive, with a minimum of 1; for 4 pages the limit
		// is 3.
		mViewPager.setOffscreenPageLimit(Math.max(1, mViews.size() - 1));
		// A new adapter is created on every call, so the pager rebuilds its pages from the new
		// list.
		mViewPager.setAdapter(new ViewsPagerAdapter());
	}

	/**
	 * 逻辑描述: 设置页面切换监听
	 */
	public void setonPagerChangedListener(OnPagerChangedListener listener) {
		mOnPagerChangedListener = listener;
	}

	/**
	 * 逻辑描述: 切换到第position页
	 */
	public void changeCurrentPager(int position) {
		mViewPager.setCurrentItem(position);
	}

	/**
	 * 页面切换监听接口
	 */
	public interface OnPagerChangedListener {
		public void onPagerChanged(int position);
	}

	private class ViewsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page View is its own key, which is what instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViews.get(position);
			// A View can only have one parent, so each page View must not already be attached
			// elsewhere.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
