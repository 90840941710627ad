/*
 * A ViewPager that claims a touch gesture only when a GestureDetector sees a horizontal scroll it
 * can act on, and otherwise leaves it to others. onInterceptTouchEvent feeds events to
 * YScrollDetector and stores the answer in isParentMyself, and onTouchEvent re-asks once per
 * gesture on its first move. That flag is passed to the parent's
 * requestDisallowInterceptTouchEvent. isParentMyself and isMoveFirst are static, so all instances
 * share them, and onScroll writes PullListView.isParentViewPager and reads
 * ChildViewPager.isChildMyself.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ParentViewPager extends ViewPager {
	PointF downP = new PointF();
	PointF curP = new PointF();
	private int mTouchSlop;
	private static boolean isParentMyself = false;
	private static boolean isMoveFirst = false;
	public ParentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ParentViewPager(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private Context mContext;
	public GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;

	private void init() {
		mGestureDetector = new GestureDetector(mContext, new YScrollDetector());
		setFadingEdgeLength(0);
		// get misc customization parameters
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			PullListView.isParentViewPager = true;
			// The distances are the previous position minus the current one, so a finger moving
			// down gives distanceY < 0, which clears the PullListView flag. A mostly vertical
			// scroll is never claimed.
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				Log.e("ParentViewPager", "上下....");
				if(distanceY <0){
					PullListView.isParentViewPager = false;
				}
				return false;
			}
			Log.e("ParentViewPager", "左右....");

			if (ChildViewPager.isChildMyself == true) {
				return false;
			}

			// On the first page, distanceX <= 0 means the finger moves right, toward a page that
			// does not exist, so the gesture is not claimed.
			if (getCurrentItem() == 0 && distanceX <= 0) {
				Log.e("getCurrentItem()", "getCurrentItem()==" + getCurrentItem());
				Log.e("distanceX", "distanceX==" + distanceX);
				return false;
			}
			return true;
		}
		
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The super call keeps the pager's own drag tracking current, but its result is replaced
		// by the detector's answer.
		super.onInterceptTouchEvent(ev);
		Log.e("ParentViewPager", "Intercept");
		isParentMyself = mGestureDetector.onTouchEvent(ev);
		if (isParentMyself) {
			getParent().requestDisallowInterceptTouchEvent(isParentMyself);
		}
		return isParentMyself;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		curP.x = event.getX();
		curP.y = event.getY();
		PullListView.isParentViewPager= true;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downP.x = event.getX();
			downP.y = event.getY();
			getParent().requestDisallowInterceptTouchEvent(isParentMyself);
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Log.e("ParentViewPager ACTION_MOVE", isParentMyself + "");
			// The detector is consulted only on the first move of a gesture. isMoveFirst is
			// cleared on up or cancel, so the next gesture asks again.
			if(isMoveFirst==false){
				isParentMyself = mGestureDetector.onTouchEvent(event);
				isMoveFirst=true;
			}
			getParent().requestDisallowInterceptTouchEvent(isParentMyself);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A release at exactly the down position counts as a tap: the listener fires and the
			// event is not passed on to the pager.
			if (downP.x == curP.x && downP.y == curP.y) {
				onSingleTouch();
				return true;
			}
			isMoveFirst = false;
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			isMoveFirst = false;
		}
		return super.onTouchEvent(event);
	}

	public void onSingleTouch() {
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch();
		}
	}

	OnSingleTouchListener onSingleTouchListener;

	public void setOnSingleTouchListener(
			OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	public interface OnSingleTouchListener {
		public void onSingleTouch();
	}

	
}
