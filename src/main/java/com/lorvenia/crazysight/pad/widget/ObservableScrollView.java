package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when it has been scrolled to the bottom. Between startLoad
 * and completeLoad it stays quiet.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
        public void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener mScrollViewListener = null;
    private boolean mIsLoading = false;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    public void startLoad() {
        mIsLoading = true;
    }

    public void completeLoad() {
        mIsLoading = false;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Quiet while loading, so the many scroll changes at the bottom do not start one load
        // each. completeLoad must follow, or it stays quiet.
        if (mScrollViewListener == null || mIsLoading || getChildCount() == 0) {
            return;
        }
        // At the bottom when the content's end is inside the visible area.
        if (getChildAt(0).getBottom() + getPaddingBottom() <= y + getHeight()) {
            // Called on every scroll change while at the bottom, not once. startLoad is what holds
            // back repeats.
            mScrollViewListener.onScrollEnded(this, x, y, oldx, oldy);
        }
    }
}
