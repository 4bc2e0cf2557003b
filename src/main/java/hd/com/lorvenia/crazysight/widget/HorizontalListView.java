/*
 * An AdapterView that lays its items out left to right and takes touch through a GestureDetector.
 * A drag shifts the children and then calls fillAndClamp, which adds views at both ends, stops the
 * row at its first and last item and recycles views out of sight. A fling runs a Scroller whose
 * positions computeScroll feeds into the same scroll path. The row is anchored by mFirstPosition
 * and mFirstLeft. onLayout rebuilds every child from these two fields. Removed views go to
 * mRecycled and are handed back to the adapter as convert views.
 */
package hd.com.lorvenia.crazysight.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out in a row: the adapter's views side by side, dragged or flung sideways, a tap
 * reported to the OnItemClickListener. Only the views in sight are kept; those scrolled out are
 * handed back to the adapter as convert views.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    // Adapter position of the first child, and that child's left edge.
    private int mFirstPosition = 0;
    /**
     * Can be left of the left padding when the first child is partly scrolled out. shiftChildren
     * and fillLeft keep it equal to the first child's left edge.
     */
    private int mFirstLeft = 0;
    /**
     * Set by the data observer or setSelection and cleared in onLayout. While it is set, scrolls
     * are ignored because the children may not match the adapter.
     */
    private boolean mDataChanged = false;
    /**
     * Views taken off the row, offered to the adapter one at a time as convert views.
     */
    private final LinkedList<View> mRecycled = new LinkedList<View>();
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * The scroller's x at the previous frame, so each frame scrolls only by the change.
     */
    private int mLastFlingX = 0;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled just like a changed one.
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling at once.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    // A sideways drag belongs to this row, not to a vertical list around it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the previous x minus the current x, so a finger moving left gives a
                // positive dx and the row follows the finger.
                scrollByDx((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastFlingX = 0;
                // The velocity is negated so the scroller's x moves in the same sense as
                // scrollByDx's dx. For example, a rightward fling of 2000 px/s makes x decrease
                // and moves the row right. The bounds are practically unlimited, so the row's ends
                // are what stop it.
                mScroller.fling(0, 0, (int) -velocityX, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Child i sits at adapter position mFirstPosition + i.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                // A tap between or beside the children is not consumed.
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter stops triggering relayouts of this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Views from the old adapter are dropped and the row restarts at item 0.
        mRecycled.clear();
        removeAllViewsInLayout();
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        mScroller.forceFinished(true);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at the position starts the row.
     */
    @Override
    public void setSelection(int position) {
        // An out-of-range position is clamped in onLayout. For example, 50 with 20 items becomes
        // 19, and fillAndClamp then pulls the row back so it ends at the last item.
        mFirstPosition = position;
        mFirstLeft = getPaddingLeft();
        mDataChanged = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // wrap_content takes the height of the first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
                && mAdapter.getCount() > 0) {
            // Item 0 is measured with a recycled view and then queued for reuse, so the first
            // obtain can take it back.
            View first = mAdapter.getView(0, mRecycled.poll(), this);
            ViewGroup.LayoutParams params = layoutParamsOf(first);
            // Width is unspecified. Height is exact for a fixed pixel height and unspecified for
            // wrap or match_parent.
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mRecycled.add(first);
            int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // resolveSize respects an AT_MOST limit. For example, a 120 px item with 10 px top and
            // bottom padding wants 140, but under AT_MOST 100 it gets 100.
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Lays the row out again from the first item in sight, with fresh views from the adapter.
        while (getChildCount() > 0) {
            recycle(0);
        }
        mDataChanged = false;
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mFirstPosition = 0;
            mFirstLeft = getPaddingLeft();
            return;
        }
        // Keeps the anchor inside the adapter after it shrinks. For example, 15 with 10 items
        // becomes 9.
        mFirstPosition = Math.max(0, Math.min(mFirstPosition, mAdapter.getCount() - 1));
        fillAndClamp();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = mGestureDetector.onTouchEvent(ev);
        // The detector sees each event before the children do, so dragging works even over a child
        // that consumes touches.
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    public void computeScroll() {
        // Called while drawing. Each frame scrolls by the scroller's change and posts another
        // frame until the fling ends.
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            scrollByDx(x - mLastFlingX);
            mLastFlingX = x;
            postInvalidateOnAnimation();
        }
    }

    /**
     * Moves the row by dx pixels to the left (negative: to the right), within its ends.
     */
    private void scrollByDx(int dx) {
        // Ignored when nothing is laid out or a relayout is pending.
        if (mAdapter == null || getChildCount() == 0 || mDataChanged) {
            return;
        }
        shiftChildren(-dx);
        // Hitting an end also ends a fling, so it stops pushing against that end.
        if (fillAndClamp()) {
            mScroller.forceFinished(true);
        }
        invalidate();
    }

    /**
     * Fills the gaps at both ends, keeps the row from moving past its first and last item, and
     * drops the views out of sight. Returns whether an end stopped the row.
     */
    private boolean fillAndClamp() {
        boolean stopped = false;
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        fillRight(end);
        // Nothing could be placed, so there is nothing to clamp.
        if (getChildCount() == 0) {
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        // The last adapter item is in the row but ends short of the right edge. For example, with
        // end at 800 and the last right at 700, everything shifts by +100.
        if (mFirstPosition + getChildCount() == mAdapter.getCount() && last.getRight() < end) {
            shiftChildren(end - last.getRight());
            stopped = true;
        }
        fillLeft(start);
        // Runs after the right clamp, so it wins when all items are narrower than the row. For
        // example, 500 px of items in an 800 px row are first moved to start at 300 and then back
        // to 0. fillRight then fills any gap this opens.
        if (mFirstPosition == 0 && mFirstLeft > start) {
            shiftChildren(start - mFirstLeft);
            stopped = true;
            fillRight(end);
        }
        // Drops children wholly left of the visible area, moving the anchor on to the next child.
        // At least one child always stays.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= start) {
            recycle(0);
            mFirstPosition++;
            mFirstLeft = getChildAt(0).getLeft();
        }
        // Drops children wholly right of the visible area.
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= end) {
            recycle(getChildCount() - 1);
        }
        return stopped;
    }

    private void fillRight(int end) {
        // Continues from the last child's right edge, or from mFirstLeft when the row is empty.
        int x = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
        int position = mFirstPosition + getChildCount();
        while (x < end && position < mAdapter.getCount()) {
            // Index -1 appends at the right end.
            View child = obtain(position, -1);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            position++;
        }
    }

    private void fillLeft(int start) {
        while (mFirstLeft > start && mFirstPosition > 0) {
            mFirstPosition--;
            // Inserting at index 0 keeps child index i equal to position minus mFirstPosition.
            View child = obtain(mFirstPosition, 0);
            mFirstLeft -= child.getMeasuredWidth();
            child.layout(mFirstLeft, getPaddingTop(), mFirstLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private View obtain(int position, int index) {
        View child = mAdapter.getView(position, mRecycled.poll(), this);
        ViewGroup.LayoutParams params = layoutParamsOf(child);
        // Adding and removing in layout avoids asking for another layout pass in the middle of
        // this one.
        addViewInLayout(child, index, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A fixed width is exact, and any other width is unspecified, so wrap and match_parent
        // both take the content width. Height comes from the row's inner height through the
        // child's height parameter.
        child.measure(params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
        return child;
    }

    private ViewGroup.LayoutParams layoutParamsOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // A view without parameters is as wide as its content and as tall as the row.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return params;
    }

    private void recycle(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        mRecycled.add(child);
    }

    private void shiftChildren(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
        // Keeps mFirstLeft equal to the first child's left edge.
        mFirstLeft += dx;
    }
}
