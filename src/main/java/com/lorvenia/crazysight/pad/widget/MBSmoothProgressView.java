package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.lorvenia.crazysight.pad.R;

/**
 * Thin bar that follows a pull-to-refresh: while pulling it grows from the centre by the pulled
 * fraction, while loading a segment sweeps across it, and stopped it draws nothing.
 */
public class MBSmoothProgressView extends View {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_LOADING = 2;
    // One sweep of the loading segment across the bar.
    private static final long SWEEP_MILLIS = 1200;

    private final Paint mPaint = new Paint();
    private int mState = STATE_IDLE;
    private float mValue = 0;
    private long mLoadingStart;

    public MBSmoothProgressView(Context context) {
        super(context);
        init();
    }

    public MBSmoothProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MBSmoothProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint.setColor(getResources().getColor(R.color.blue));
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the pull as a bar of that fraction (0 to 1) of the width, centred.
     */
    public void pullValue(float value) {
        mState = STATE_PULL;
        // Clamped, since onMoveAfter passes values past 1 (for example 1.25); those draw the full
        // width.
        mValue = Math.max(0, Math.min(1, value));
        invalidate();
    }

    public void startLoading() {
        mState = STATE_LOADING;
        // The sweep starts from the left edge at the moment loading starts.
        mLoadingStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopLoading() {
        mState = STATE_IDLE;
        mValue = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 4dp bar instead of the whole parent height.
        int height = (int) (4 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (mState == STATE_PULL) {
            float half = width * mValue / 2;
            canvas.drawRect(width / 2f - half, 0, width / 2f + half, height, mPaint);
        } else if (mState == STATE_LOADING) {
            // phase runs from 0 to 1 once every SWEEP_MILLIS, then wraps.
            float phase = ((SystemClock.uptimeMillis() - mLoadingStart) % SWEEP_MILLIS) / (float) SWEEP_MILLIS;
            float segment = width / 3f;
            // The segment enters from off the left edge and leaves off the right. With a width of
            // 900 and a segment of 300, phase 0 gives -300, 0.5 gives 300, and 1 gives 900.
            float left = -segment + phase * (width + segment);
            canvas.drawRect(left, 0, left + segment, height, mPaint);
            // Redraws every frame while loading. stopLoading ends the loop, because onDraw then no
            // longer posts.
            postInvalidateOnAnimation();
        }
    }
}
