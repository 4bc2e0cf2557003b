/*
 * Draws one horizontal line from three paints, all centred on the view's vertical middle: a blue
 * reached segment, then the percentage text just after it, then a gray unreached segment after the
 * text. setProgress clamps and invalidates, onMeasure fits the height to the text, and onDraw
 * works out every position afresh from width, padding and progress.
 */
package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorvenia.crazysight.pad.R;

/**
 * Horizontal progress bar out of 100 with the percentage written at the head of the reached part.
 */
public class NumberProgressBar extends View {

    private static final int MAX = 100;

    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mBarHeight;
    private float mTextGap;
    private int mProgress = 0;

    public NumberProgressBar(Context context) {
        super(context);
        init();
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // The bar thickness and the gap on each side of the text are in dp and the text size is in
        // sp; all are converted to pixels once here.
        mBarHeight = 2 * density;
        mTextGap = 4 * density;
        mReachedPaint.setColor(getResources().getColor(R.color.blue));
        mUnreachedPaint.setColor(getResources().getColor(R.color.gray));
        mTextPaint.setColor(getResources().getColor(R.color.blue));
        mTextPaint.setTextSize(12 * scaledDensity);
    }

    /**
     * Progress from 0 to 100; values outside are clamped.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The height is the text's ascent-to-descent span plus vertical padding, rounded up. The
        // bar is thinner and centred, so the text alone decides the height.
        int height = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        String text = mProgress + "%";
        float textWidth = mTextPaint.measureText(text);
        // The reached part and the number share the width left after the text.
        float barWidth = right - left - textWidth - 2 * mTextGap;
        // Example: an inner width of 300px, text 30px wide and gaps of 8px give barWidth 254, and
        // at 50 percent reachedEnd is left plus 127. Math.max stops a negative barWidth on a
        // narrow view from pushing the end left of the start.
        float reachedEnd = left + Math.max(0, barWidth) * mProgress / MAX;
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - mBarHeight / 2, reachedEnd, centerY + mBarHeight / 2, mReachedPaint);
        }
        float textStart = reachedEnd + mTextGap;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Because ascent is negative, subtracting half of ascent plus descent puts the text's
        // vertical middle on centerY.
        canvas.drawText(text, textStart, centerY - (fm.ascent + fm.descent) / 2, mTextPaint);
        float unreachedStart = textStart + textWidth + mTextGap;
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - mBarHeight / 2, right, centerY + mBarHeight / 2, mUnreachedPaint);
        }
    }
}
