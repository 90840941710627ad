/*
 * Stacks the menu and content views at full size and slides the content right by mOffset, clamped
 * between 0 and three quarters of the width, to uncover the menu. onInterceptTouchEvent decides
 * whether a gesture belongs to the menu: a mostly horizontal drag past the touch slop, or a touch
 * on the exposed content while open. onTouchEvent then follows the finger and snaps open or shut
 * on release. Every offset change goes through setOffset, which clamps and re-runs layout.
 */
package cn.mireno.milk.module.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 滑动菜单：左边为菜单视图，中间为内容视图。
 * 中间视图向右滑开时露出左边菜单，再滑回或点击中间视图时收起。
 */
public class SlidingMenu extends ViewGroup {
	/** 菜单露出宽度占整个宽度的比例 */
	private static final float MENU_RATIO = 0.75f;

	private View mLeftView;
	private View mCenterView;
	/** 中间视图当前右移的距离 */
	private int mOffset = 0;
	/**
	 * When false, drags can only close the menu, never open it.
	 */
	private boolean mCanSlidingLeft = true;
	private int mTouchSlop;
	private float mFirstX;
	private float mFirstY;
	/**
	 * Offset at ACTION_DOWN; a drag is measured from it, not from the last move.
	 */
	private int mStartOffset;
	private boolean mIsDragging;

	public SlidingMenu(Context context) {
		super(context);
		init(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 逻辑描述: 设置左边菜单视图
	 */
	public void setLeftView(View view) {
		if (mLeftView != null) {
			removeView(mLeftView);
		}
		mLeftView = view;
		// Index 0 puts the menu first in drawing order, so the content view draws over it.
		addView(mLeftView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * 逻辑描述: 设置中间内容视图
	 */
	public void setCenterView(View view) {
		if (mCenterView != null) {
			removeView(mCenterView);
		}
		mCenterView = view;
		addView(mCenterView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * 逻辑描述: 设置是否可以滑出左边菜单（没有右边视图，right不起作用）
	 */
	public void setCanSliding(boolean left, boolean right) {
		mCanSlidingLeft = left;
	}

	/**
	 * 逻辑描述: 显示或收起左边菜单
	 */
	public void showLeftView() {
		// Toggles: a closed menu opens to full width, while any other offset, even a partly
		// dragged one, closes.
		setOffset(mOffset == 0 ? getMenuWidth() : 0);
	}

	/**
	 * 逻辑描述: 回到中间内容（没有右边视图，收起左边菜单）
	 */
	public void showRightView() {
		setOffset(0);
	}

	private int getMenuWidth() {
		// E.g. a 1080 px wide view gives 810 px; before the first layout getWidth is 0, so opening
		// has no effect.
		return (int) (getWidth() * MENU_RATIO);
	}

	private void setOffset(int offset) {
		// Clamping keeps the content from sliding left of home or past the menu width;
		// requestLayout lets onLayout apply the new offset.
		mOffset = Math.max(0, Math.min(getMenuWidth(), offset));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Both children are measured to the full size, the menu included, though only its left
		// part gets uncovered.
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (mLeftView != null) {
			mLeftView.layout(0, 0, width, height);
		}
		if (mCenterView != null) {
			// Only the content moves, e.g. offset 300 on a 1080 wide view lays it out from 300 to
			// 1380, partly off screen.
			mCenterView.layout(mOffset, 0, mOffset + width, height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// A touch at or right of the content's left edge while the menu is open is taken at once,
		// so the content's children never get it and onTouchEvent closes the menu on release.
		case MotionEvent.ACTION_DOWN:
			mFirstX = ev.getX();
			mFirstY = ev.getY();
			// Saved so both touch methods measure the drag from this point.
			mStartOffset = mOffset;
			mIsDragging = false;
			// 菜单打开时点击中间视图由自己处理（收起菜单）
			return mOffset > 0 && mFirstX >= mOffset;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mFirstX;
			float dy = ev.getY() - mFirstY;
			// Taken only past the slop and when more sideways than vertical, leaving vertical
			// scrolls to children; rightward drags need left sliding enabled, leftward ones an
			// open menu.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				if ((dx > 0 && mCanSlidingLeft) || (dx < 0 && mOffset > 0)) {
					mIsDragging = true;
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming the down lets this view get the following moves when no child takes the
			// touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mFirstX;
			// Covers drags that reach here without interception, once they pass the slop.
			if (!mIsDragging && Math.abs(dx) > mTouchSlop) {
				mIsDragging = true;
			}
			if (mIsDragging) {
				int offset = mStartOffset + (int) dx;
				// Blocks opening beyond the start offset when left sliding is disabled, while
				// closing still works.
				if (!mCanSlidingLeft && offset > mStartOffset) {
					offset = mStartOffset;
				}
				setOffset(offset);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				// Snaps to the nearer end: with an 810 px menu, release at 500 opens fully and at
				// 300 closes.
				setOffset(mOffset > getMenuWidth() / 2 ? getMenuWidth() : 0);
			} else if (mOffset > 0) {
				// A tap on the exposed content closes the menu.
				setOffset(0);
			}
			mIsDragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
