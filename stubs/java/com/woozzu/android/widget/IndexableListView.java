/*
 * Replaces com.woozzu.android.widget.IndexableListView (woozzu's IndexableListView), which no
 * registry serves: a ListView with a column of section letters at its right edge, taken from the
 * adapter's SectionIndexer; touching or dragging along the column jumps to that section.
 */
package com.woozzu.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView that draws its adapter's SectionIndexer letters in a column at the right edge and
 * scrolls to a section when that column is touched or dragged; unlike woozzu's IndexScroller, it
 * draws no enlarged preview of the current letter in the middle of the list while dragging.
 */
public class IndexableListView extends ListView {

    // No initial values: ListView's constructor may already have set mIndexEnabled through
    // setFastScrollEnabled, before field initialisers run.
    private boolean mIndexEnabled;
    private boolean mIndexing;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mBarWidth;

    public IndexableListView(Context context) {
        super(context);
        init(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mBarWidth = 32 * density;
        mBarPaint.setColor(0x33000000);
        mLetterPaint.setColor(0xff1e6fd9);
        mLetterPaint.setTextSize(13 * scaledDensity);
        mLetterPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows or hides the letter column (in place of the platform's fast scroller).
     */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIndexEnabled = enabled;
        invalidate();
    }

    private SectionIndexer indexer() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] sections() {
        SectionIndexer indexer = indexer();
        return indexer == null ? null : indexer.getSections();
    }

    private boolean showsIndex() {
        Object[] sections = sections();
        return mIndexEnabled && sections != null && sections.length > 0;
    }

    private float barTop() {
        return getPaddingTop();
    }

    private float barHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!showsIndex()) {
            return;
        }
        Object[] sections = sections();
        float left = getWidth() - getPaddingRight() - mBarWidth;
        canvas.drawRect(left, barTop(), left + mBarWidth, barTop() + barHeight(), mBarPaint);
        float step = barHeight() / sections.length;
        Paint.FontMetrics fm = mLetterPaint.getFontMetrics();
        for (int i = 0; i < sections.length; i++) {
            float centerY = barTop() + step * i + step / 2;
            canvas.drawText(String.valueOf(sections[i]), left + mBarWidth / 2,
                    centerY - (fm.ascent + fm.descent) / 2, mLetterPaint);
        }
    }

    private boolean inBar(float x) {
        return x >= getWidth() - getPaddingRight() - mBarWidth;
    }

    private void jumpTo(float y) {
        Object[] sections = sections();
        int section = (int) ((y - barTop()) / (barHeight() / sections.length));
        section = Math.max(0, Math.min(section, sections.length - 1));
        setSelection(indexer().getPositionForSection(section));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && showsIndex() && inBar(ev.getX())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (showsIndex() && inBar(ev.getX())) {
                    mIndexing = true;
                    jumpTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIndexing) {
                    jumpTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIndexing) {
                    mIndexing = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
