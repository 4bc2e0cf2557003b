/*
 * ListView that calls ListViewListener.onScrollEnded when the user scrolls near the last rows,
 * with a loading footer below the items. The scroll listener from init fires only while enabled
 * and not loading, so callers bracket each fetch with startLoad and completeLoad. enable and
 * disable switch the footer between its spinner and its no-more message, and footerMiss and
 * removeFooter hide or detach it.
 */
package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvenia.crazysight.pad.R;

/**
 * 可滚动的ListView控件，滚动到底部时通知监听器
 *
 */
public class ObservableListView extends ListView {
    private Context mContext = null;
    private LinearLayout mFooter;
    private boolean enabled = true;
    /**
     * Set by startLoad and cleared by completeLoad; onScroll fires on every scroll step, so this
     * keeps one fetch from being requested many times.
     */
    private boolean isLoading = false;
    private ListViewListener listViewListener = null;

    public interface ListViewListener {
        /**
         * 何时触发滚动到底部的事件
         */
        public void onScrollEnded();
    }

    public ObservableListView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * set the listener
     *
     * @param listViewListener
     */
    public void setListViewListener(ListViewListener listViewListener) {
        this.listViewListener = listViewListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Added before super.setAdapter so the footer is wrapped with the adapter; "Loading" is
        // its data object and false makes it unselectable.
        addFooterView(mFooter, "Loading", false);
        super.setAdapter(adapter);
    }

    public void enable() {
        this.enabled = true;

        if (mFooter != null) {
            mFooter.findViewById(R.id.loading_footer_progressbar).setVisibility(
                    View.VISIBLE);
        }

        if (mFooter != null) {
            mFooter.findViewById(R.id.loading_footer_no_more).setVisibility(
                    View.GONE);
        }
    }

    public void disable() {
        this.enabled = false;

        // mFooter is created in init from every constructor, so it is non-null here.
        mFooter.findViewById(R.id.loading_footer_progressbar)
                .setVisibility(View.GONE);
        mFooter.findViewById(R.id.loading_footer_no_more).setVisibility(
                View.VISIBLE);
    }

    public void footerMiss() {
        mFooter.setVisibility(View.GONE);
    }

    public void startLoad() {
        // Re-adds the footer only when the list has no footer at all, such as after removeFooter.
        if (getFooterViewsCount() <= 0) {
            addFooterView(mFooter);
        }
        this.isLoading = true;
    }

    public void completeLoad() {
        this.isLoading = false;
    }

    /**
     * remove the mFooter
     */
    public void removeFooter() {
        removeFooterView(mFooter);
    }

    private void init() {
        this.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // 当滚动到底部的时候，执行滚动到底部事件
                if (listViewListener != null && enabled && !isLoading
                        && totalItemCount > 1
                        && (getLastVisiblePosition() == INVALID_POSITION || getLastVisiblePosition() >= totalItemCount - 3)) {
                    // totalItemCount includes the footer: 20 items plus the footer give 21, so
                    // this fires once the last visible position reaches 18; INVALID_POSITION
                    // covers the -1 returned while no children are showing.
                    listViewListener.onScrollEnded();
                }
            }
        });

        // Uses mContext, which every constructor assigns before calling init.
        mFooter = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.loading_footer, null);
        mFooter.setClickable(false);
    }

}
