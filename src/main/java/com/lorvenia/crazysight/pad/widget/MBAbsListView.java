package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lorvenia.crazysight.pad.listener.MBDownReFreshListener;

/**
 * ListView with a pull-down refresh header and a pull-up "load more" footer.
 * <p>
 * The header sits hidden above the first row. With up mode 1 and an up listener set, pulling the
 * list down at its top uncovers it: onMoveBefore(fraction) while the pull is short of the header's
 * height, onMoveAfter(fraction) once past it; on release onRefresh() past it, onUnRefresh() short
 * of it, and the header hides again. Up mode 0 turns the pull off.
 * <p>
 * Down mode 2: reaching the last row by scrolling, or pulling up at the end, calls the down
 * listener with the footer view. Down mode 1 (no more): only a pull-up at the end calls it. Down
 * mode 0: never.
 */
public class MBAbsListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Pull-down events. Values are the pull as a fraction of the header height.
     */
    public interface OnUpRefreshListener {
        public void onMoveBefore(float value);

        public void onMoveAfter(float value);

        public void onRefresh();

        public void onUnRefresh();
    }

    private View mHeaderView;
    private int mHeaderHeight;
    private int mHeaderPaddingTop;
    private View mFooterView;
    private int mUpMode = 0;
    private int mDownMode = 0;
    private OnUpRefreshListener mOnUpRefreshListener;
    private MBDownReFreshListener mOnDownRefreshListener;

    private float mLastY;
    private boolean mPullingDown = false;
    // Pull-down distance in pixels of the finger; the header moves half of it.
    private float mPullDown = 0;
    // Pull-up distance in pixels of the finger while the list can scroll no further.
    private float mPullUp = 0;
    private int mPullUpThreshold;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mEndReported = false;

    public MBAbsListView(Context context) {
        super(context);
        init(context);
    }

    public MBAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MBAbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // A pull-up must travel four touch slops to load more; with a slop of 8 px that is 32 px.
        mPullUpThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        // The list listens to its own scrolling. A later setOnScrollListener call replaces this
        // and stops load-more on scroll.
        super.setOnScrollListener(this);
    }

    /**
     * Adds the pull-down header, hidden, and sets the up mode.
     */
    public void addHeaderView(View v, int upMode) {
        mHeaderView = v;
        mHeaderPaddingTop = v.getPaddingTop();
        // Measured unspecified to learn its natural height before any layout. For example, height
        // 80 and top padding 10 give a padding of -70, which hides it fully.
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = v.getMeasuredHeight();
        setHeaderPull(0);
        super.addHeaderView(v, null, false);
        mUpMode = upMode;
    }

    /**
     * Adds the load-more footer and sets the down mode.
     */
    public void addFooterView(View v, int downMode) {
        mFooterView = v;
        super.addFooterView(v, null, false);
        mDownMode = downMode;
    }

    public void setUpMode(int upMode) {
        mUpMode = upMode;
    }

    public void setDownMode(int downMode) {
        mDownMode = downMode;
    }

    public int getDownMode() {
        return mDownMode;
    }

    public void setOnUpRefreshListener(OnUpRefreshListener onUpRefreshListener) {
        mOnUpRefreshListener = onUpRefreshListener;
    }

    public void setOnDownRefreshListener(MBDownReFreshListener onDownRefreshListener) {
        mOnDownRefreshListener = onDownRefreshListener;
    }

    /**
     * Hides the header again and forgets any pull in progress.
     */
    public void resetLayout() {
        mPullingDown = false;
        mPullDown = 0;
        mPullUp = 0;
        if (mHeaderView != null) {
            setHeaderPull(0);
        }
    }

    /**
     * shown is the visible part in pixels: 0 hides the header, mHeaderHeight uncovers all of it,
     * and more adds space above.
     */
    private void setHeaderPull(int shown) {
        mHeaderView.setPadding(mHeaderView.getPaddingLeft(), mHeaderPaddingTop - mHeaderHeight + shown,
                mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
    }

    /**
     * The header is position 0, so this is true only while the header's row starts at the list's
     * top. An empty list also counts as at the top.
     */
    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reset here rather than in onTouchEvent, because dispatch sees every down. No pull state
        // survives from an earlier gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getY();
            mPullingDown = false;
            mPullDown = 0;
            mPullUp = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                // Positive dy means the finger moved down.
                float dy = y - mLastY;
                mLastY = y;
                if (!mPullingDown && dy > 0 && mUpMode == 1 && mOnUpRefreshListener != null
                        && mHeaderView != null && atTop()) {
                    // The list stops following the finger: its own gesture is cancelled so the
                    // pull does not end in a row click.
                    mPullingDown = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mPullingDown) {
                    // Clamped at 0, so pushing back up past the start keeps the header hidden. The
                    // list still does not scroll until release.
                    mPullDown = Math.max(0, mPullDown + dy);
                    // The header moves half the finger distance: 200 px of pull shows 100 px. With
                    // an 80 px header, that is a value of 1.25 and onMoveAfter.
                    int shown = (int) (mPullDown / 2);
                    setHeaderPull(shown);
                    // A zero-height header counts as fully pulled, which avoids dividing by zero.
                    float value = mHeaderHeight > 0 ? (float) shown / mHeaderHeight : 1;
                    if (value < 1) {
                        mOnUpRefreshListener.onMoveBefore(value);
                    } else {
                        mOnUpRefreshListener.onMoveAfter(value);
                    }
                    // Consumed without super, so the rows do not scroll while the header is
                    // pulled.
                    return true;
                }
                // The pull-up is counted only while the list can scroll no further down; any room
                // to scroll starts it from 0 again.
                if (canScrollVertically(1)) {
                    mPullUp = 0;
                } else {
                    mPullUp = Math.max(0, mPullUp - dy);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mPullingDown) {
                    // Read before resetLayout clears mPullDown.
                    boolean past = mPullDown / 2 >= mHeaderHeight;
                    resetLayout();
                    // A cancelled gesture never refreshes, even if pulled past the header.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && past) {
                        mOnUpRefreshListener.onRefresh();
                    } else {
                        mOnUpRefreshListener.onUnRefresh();
                    }
                    return true;
                }
                // Only a finished pull-up loads more; a cancel does not.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPullUp >= mPullUpThreshold
                        && mDownMode != 0 && mOnDownRefreshListener != null && mFooterView != null) {
                    mPullUp = 0;
                    mOnDownRefreshListener.onRefresh(mFooterView);
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header and footer, so the footer coming into view counts as
        // the end.
        boolean atEnd = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (!atEnd) {
            mEndReported = false;
            return;
        }
        // Only a scroll by the user counts, and only over real rows, so laying out a short or
        // empty list does not ask for a second page while the first is loading.
        boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
        // Reported once per arrival at the end; leaving the end clears mEndReported for the next
        // time.
        if (!mEndReported && mScrollState != SCROLL_STATE_IDLE && hasRows && mDownMode == 2
                && mOnDownRefreshListener != null && mFooterView != null) {
            mEndReported = true;
            mOnDownRefreshListener.onRefresh(mFooterView);
        }
    }
}
