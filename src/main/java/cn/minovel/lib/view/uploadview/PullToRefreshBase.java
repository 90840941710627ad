/*
 * The header and footer strips are driven by the touch dispatch. onInterceptTouchEvent watches the
 * child's gesture and claims it once startPullIfReady picks a direction. onTouchEvent then resizes
 * the chosen strip through pullTo, and on release finishPull either collapses it or enters
 * refreshing. The drag state is mInitialY, mPullMode and mPullDistance, and each ACTION_DOWN
 * resets it. While mRefreshing is set, every touch is left to the content view until
 * onRefreshComplete clears the flag.
 */
package cn.minovel.lib.view.uploadview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载更多控件基类: 纵向 LinearLayout, 依次为刷新头部、内容视图、加载更多底部.
 * 内容视图到顶后下拉(或到底后上拉)超过一定距离再松开, 即进入刷新状态并回调监听器,
 * 调用 onRefreshComplete() 后收起头部/底部.
 *
 * @param <T> 可刷新的内容视图类型
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements IPullToRefresh<T> {

    /**
     * 可刷新的方向
     */
    public enum Mode {
        /** 不可刷新 */
        DISABLED,
        /** 只能下拉刷新 */
        PULL_FROM_START,
        /** 只能上拉加载更多 */
        PULL_FROM_END,
        /** 两者都可以 */
        BOTH;

        /**
         * True for PULL_FROM_START and BOTH, the two modes that let the header be dragged down.
         */
        boolean canPullStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * 下拉刷新、上拉加载更多监听器
     */
    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** 手指移动距离与头部拉出高度之比 */
    private static final float FRICTION = 2.0f;

    /** 触发刷新需要拉出的高度(dp) */
    private static final int TRIGGER_DISTANCE_DP = 60;

    /**
     * The subclass builds it in the constructor, and it sits between the header and the footer.
     * Its height is 0 with weight 1, so it fills whatever height the two strips leave.
     */
    protected final T mRefreshableView;

    private final LoadingLayout mHeaderLayout;

    private final LoadingLayout mFooterLayout;

    private final LoadingLayoutProxy mLoadingLayoutProxy;

    private final int mTouchSlop;

    /**
     * The trigger height in pixels is 60 dp scaled by density, e.g. 120 px at density 2.0. Because
     * pullTo halves the finger travel, the finger must move 240 px from the down point to reach
     * it.
     */
    private final int mTriggerDistance;

    /**
     * By default only the header can be pulled; setMode can widen this or disable pulling
     * entirely.
     */
    private Mode mMode = Mode.PULL_FROM_START;

    /** 当前正在拉动的方向, null 表示没有拉动 */
    private Mode mPullMode;

    /**
     * Y of the last ACTION_DOWN in this view's coordinates; both the slop test and the pulled
     * height are measured from it.
     */
    private float mInitialY;

    /**
     * The strip height set at the last move, already divided by FRICTION. finishPull compares it
     * with mTriggerDistance.
     */
    private int mPullDistance;

    private boolean mRefreshing;

    private OnRefreshListener2<T> mOnRefreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TRIGGER_DISTANCE_DP, getResources().getDisplayMetrics()));

        mHeaderLayout = new LoadingLayout(context, "下拉刷新", "松开刷新", "正在刷新...");
        mFooterLayout = new LoadingLayout(context, "上拉加载更多", "松开加载更多", "正在加载...");
        // This runs inside the base constructor, before any subclass field initializer has run, so
        // an override must not rely on its own fields.
        mRefreshableView = createRefreshableView(context, attrs);

        addView(mHeaderLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mFooterLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the two time labels go to the proxy; the prompt labels stay under LoadingLayout's
        // control.
        mLoadingLayoutProxy = new LoadingLayoutProxy(mHeaderLayout.mTimeLabel, mFooterLayout.mTimeLabel);
    }

    /**
     * 逻辑描述: 创建内容视图
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * 逻辑描述: 内容视图是否已到顶, 可以下拉刷新
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * 逻辑描述: 内容视图是否已到底, 可以上拉加载更多
     */
    protected abstract boolean isReadyForPullEnd();

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    @Override
    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return mLoadingLayoutProxy;
    }

    @Override
    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public void onRefreshComplete() {
        // Clearing the flag makes both touch handlers active again. Both strips are hidden because
        // the caller does not say which one was refreshing.
        mRefreshing = false;
        mHeaderLayout.hide();
        mFooterLayout.hide();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled or refreshing, the content view keeps every event, so a second pull
        // cannot start before onRefreshComplete.
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is recorded here because, once a child consumes ACTION_DOWN, this
                // view's onTouchEvent never sees it.
                mInitialY = ev.getY();
                mPullMode = null;
                mPullDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPullMode == null) {
                    startPullIfReady(ev.getY());
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child. Later moves then arrive in
        // onTouchEvent, which resizes the strip.
        return mPullMode != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mPullMode = null;
                mPullDistance = 0;
                // Returning true on down keeps this view as the gesture's target when no child
                // consumed the down, so later moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The direction may still be undecided here when no child took the gesture and the
                // earlier moves stayed within the slop.
                if (mPullMode == null) {
                    startPullIfReady(ev.getY());
                }
                if (mPullMode != null) {
                    pullTo(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPullMode != null) {
                    // Only ACTION_UP can start a refresh; ACTION_CANCEL always collapses the
                    // strip.
                    finishPull(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A direction is chosen only after the finger passes the touch slop and the subclass reports
     * that the edge is reached. Downward is tested first. With a slop of 16, a move 20 px down at
     * the top selects PULL_FROM_START. A move of 10 px selects nothing, and the next move is
     * tested again.
     */
    private void startPullIfReady(float y) {
        float dy = y - mInitialY;
        if (dy > mTouchSlop && mMode.canPullStart() && isReadyForPullStart()) {
            mPullMode = Mode.PULL_FROM_START;
        } else if (dy < -mTouchSlop && mMode.canPullEnd() && isReadyForPullEnd()) {
            mPullMode = Mode.PULL_FROM_END;
        }
    }

    /**
     * The sign is flipped for the footer so that pulling up counts as positive, then the distance
     * is halved. Dragging 300 px up in PULL_FROM_END gives a 150 px footer. Moving back past the
     * start point clamps the height to 0. The label switches to the release text once the height
     * reaches the trigger.
     */
    private void pullTo(float y) {
        float dy = y - mInitialY;
        if (mPullMode == Mode.PULL_FROM_END) {
            dy = -dy;
        }
        mPullDistance = dy > 0 ? Math.round(dy / FRICTION) : 0;
        LoadingLayout layout = mPullMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
        layout.pull(mPullDistance, mPullDistance >= mTriggerDistance);
    }

    private void finishPull(boolean released) {
        // mPullMode is cleared before anything else, so the next gesture starts undecided
        // whichever branch runs below.
        Mode pullMode = mPullMode;
        mPullMode = null;
        LoadingLayout layout = pullMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
        if (!released || mPullDistance < mTriggerDistance) {
            layout.hide();
            return;
        }
        // The flag is set before the listener runs, so callbacks already see isRefreshing() true.
        // Touches stay blocked until onRefreshComplete is called.
        mRefreshing = true;
        layout.refreshing();
        if (mOnRefreshListener != null) {
            if (pullMode == Mode.PULL_FROM_START) {
                mOnRefreshListener.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * 刷新头部/加载更多底部: 提示文字和最后更新时间
     */
    private static class LoadingLayout extends LinearLayout {

        private final TextView mLabel;

        /**
         * Package-private so the outer constructor can hand it to LoadingLayoutProxy; it starts
         * GONE.
         */
        final TextView mTimeLabel;

        private final String mPullText;

        private final String mReleaseText;

        private final String mRefreshingText;

        LoadingLayout(Context context, String pullText, String releaseText, String refreshingText) {
            super(context);
            mPullText = pullText;
            mReleaseText = releaseText;
            mRefreshingText = refreshingText;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    context.getResources().getDisplayMetrics()));
            setPadding(padding, padding, padding, padding);

            mLabel = new TextView(context);
            mLabel.setGravity(Gravity.CENTER);
            addView(mLabel, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mTimeLabel = new TextView(context);
            mTimeLabel.setGravity(Gravity.CENTER);
            mTimeLabel.setVisibility(GONE);
            addView(mTimeLabel, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Both strips start GONE, so neither takes any space until a pull begins.
            setVisibility(GONE);
        }

        /**
         * Fixes the strip at the dragged height. A height of 0 is allowed and gives a visible
         * strip with no height.
         */
        void pull(int height, boolean canRelease) {
            mLabel.setText(canRelease ? mReleaseText : mPullText);
            setHeight(height);
            setVisibility(VISIBLE);
        }

        void refreshing() {
            mLabel.setText(mRefreshingText);
            // While refreshing, WRAP_CONTENT gives the strip its natural height instead of the
            // height it was released at.
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setVisibility(VISIBLE);
        }

        void hide() {
            setVisibility(GONE);
            // WRAP_CONTENT is restored so that the next refreshing() does not inherit the last
            // drag height.
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Nothing is requested when the height is unchanged, which avoids a new layout pass on
         * every move. Nothing happens at all while the strip has no layout params, that is, before
         * it is added to a parent.
         */
        private void setHeight(int height) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null && lp.height != height) {
                lp.height = height;
                setLayoutParams(lp);
            }
        }
    }
}
