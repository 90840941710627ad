/*
 * Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu),
 * in the fork this app used (setBackgroundImage(Bitmap), setAboveCanvasTransformer).
 * Not the library: a small working menu with only the members the app calls. The above view
 * (the activity's content) lies over the behind view (the menu); opening the menu moves the
 * above view right by its width minus the behind offset and shows the behind view.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SlidingMenu extends ViewGroup {

    /** 菜单在左边 */
    public static final int LEFT = 0;

    /** 在整个上层视图上横向拖动可开关菜单 */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** 上层视图不响应拖动 */
    public static final int TOUCHMODE_NONE = 2;

    /**
     * 逻辑描述: 绘制上层或下层视图前变换画布
     */
    public interface CanvasTransformer {
        public void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final ImageView mBackground;
    private final FrameLayout mBehind;
    private final FrameLayout mAbove;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private float mBehindScrollScale;
    private boolean mFadeEnabled;
    private float mFadeDegree;
    private CanvasTransformer mBehindTransformer;
    private CanvasTransformer mAboveTransformer;

    private boolean mMenuShowing;
    /** 上层视图当前右移的距离 */
    private float mOffset;
    private boolean mDragging;
    private boolean mTouchAllowed;
    private float mDownX, mDownY, mLastX;
    private final int mTouchSlop;
    private final Paint mFadePaint = new Paint();

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBackground = new ImageView(context);
        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        mAbove = new FrameLayout(context);
        addView(mBackground);
        addView(mBehind);
        addView(mAbove);
    }

    /** 逻辑描述: 设置上层视图（Activity 的内容） */
    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 逻辑描述: 设置下层视图（菜单） */
    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The mode is stored but never read, so the menu always lies on the left. In the library,
     * setMode can also place it on the right or on both sides and throws IllegalStateException for
     * other values.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setBackgroundImage(Bitmap bitmap) {
        mBackground.setImageBitmap(bitmap);
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mBehindTransformer = transformer;
    }

    public void setAboveCanvasTransformer(CanvasTransformer transformer) {
        mAboveTransformer = transformer;
    }

    /**
     * Opens or closes at once, unlike the library's toggle(), which animates the slide.
     */
    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu(true);
        }
    }

    /** 逻辑描述: 打开菜单（立即到位，不做动画） */
    public void showMenu(boolean animate) {
        mMenuShowing = true;
        setOffset(getMaxOffset());
    }

    /**
     * Closes at once, unlike the library's showContent(), which animates the content sliding back.
     */
    public void showContent() {
        mMenuShowing = false;
        setOffset(0);
    }

    private int getMaxOffset() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private float getPercentOpen() {
        int max = getMaxOffset();
        return max == 0 ? (mMenuShowing ? 1f : 0f) : mOffset / max;
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mAbove.setTranslationX(offset);
        mBehind.setTranslationX(-(1 - getPercentOpen()) * mBehind.getWidth() * mBehindScrollScale);
        mBehind.setVisibility(mMenuShowing || offset > 0 ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mBackground.measure(w, h);
        mAbove.measure(w, h);
        mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mBackground.layout(0, 0, r - l, b - t);
        mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
        mAbove.layout(0, 0, r - l, b - t);
        if (!mDragging) {
            setOffset(mMenuShowing ? getMaxOffset() : 0);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        CanvasTransformer transformer = child == mBehind ? mBehindTransformer
                : child == mAbove ? mAboveTransformer : null;
        float percentOpen = getPercentOpen();
        canvas.save();
        if (transformer != null) {
            transformer.transformCanvas(canvas, percentOpen);
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        // 菜单露出的部分随打开程度由暗变亮
        if (child == mBehind && mFadeEnabled && mOffset > 0) {
            mFadePaint.setColor(Color.argb((int) (mFadeDegree * 255 * (1 - percentOpen)), 0, 0, 0));
            canvas.drawRect(0, 0, mOffset, getHeight(), mFadePaint);
        }
        return more;
    }

    /** 逻辑描述: 按下时判断这次触摸能否拖动菜单：菜单打开时点在上层视图上，或关着时整屏拖动模式 */
    private void onDown(MotionEvent ev) {
        mDownX = mLastX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        if (!mSlidingEnabled) {
            mTouchAllowed = false;
        } else if (mMenuShowing) {
            mTouchAllowed = ev.getX() >= mOffset;
        } else {
            mTouchAllowed = mTouchModeAbove == TOUCHMODE_FULLSCREEN;
        }
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        if (mTouchAllowed && !mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mLastX = ev.getX();
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onDown(ev);
            // 菜单打开时上层视图只用来关菜单
            return mMenuShowing && mTouchAllowed;
        case MotionEvent.ACTION_MOVE:
            return startDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onDown(ev);
            return mTouchAllowed;
        case MotionEvent.ACTION_MOVE:
            if (mDragging || startDrag(ev)) {
                float offset = Math.max(0, Math.min(getMaxOffset(), mOffset + ev.getX() - mLastX));
                mLastX = ev.getX();
                setOffset(offset);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                mDragging = false;
                if (mOffset > getMaxOffset() / 2f) {
                    showMenu(true);
                } else {
                    showContent();
                }
            } else if (mTouchAllowed && mMenuShowing && ev.getX() >= mOffset) {
                showContent();
            }
            return true;
        }
        return false;
    }
}
