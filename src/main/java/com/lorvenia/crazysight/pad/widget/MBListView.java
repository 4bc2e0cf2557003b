/*
 * Pull-to-refresh list that inflates its own loading footer and text/arrow header, then links the
 * pull gestures reported by MBAbsListView to a caller-supplied MBLoadAction. setAdapter must run
 * first: it builds the header and footer, then routes an up refresh to tryLoadAll and a down
 * refresh to tryLoadMore while the down mode is 2. setProgressView registers a second up-refresh
 * listener that drives the progress view and header text and forwards each pull event to the
 * listener stored by the public setOnUpRefreshListener. The loadMoreFinished flag lets only one
 * loadMore run until completeLoad(true) reopens it; completeLoad also stops the progress view and,
 * after a short delay, clears the footer.
 */
package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.listener.MBDownReFreshListener;
import com.lorvenia.crazysight.pad.listener.MBUpReFreshListener;

import java.util.List;

public class MBListView extends MBAbsListView {
    private TextView showTextView;
    private ImageView arrowImageView;
    private View footerView;
    private View headerView;
    private MBSmoothProgressView progressView;
    /**
     * Receives loadMore and loadAll; while it is null, tryLoadMore and tryLoadAll do nothing.
     */
    private MBLoadAction mbLoadAction;
    // 是否加载更多结束
    private boolean loadMoreFinished = true;
    /**
     * Private and only read inside the listener that setProgressView registers, so it is never
     * called until a progress view has been set.
     */
    private OnUpRefreshListener mOnUpRefreshListener = null;
    // 控制是否显示底部“正在加载”或“没有更多信息”
    private boolean isNoFooter = false;

    public MBListView(Context context) {
        super(context);
    }

    public MBListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MBListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(ListAdapter adapter) {
        // Passes upMode 1 and downMode 2 to the four-argument overload. A down mode of 2 is what
        // lets the footer listener call tryLoadMore.
        setAdapter(adapter, null, 1, 2);
    }

    public void setAdapter(ListAdapter adapter, int upMode, int downMode) {
        setAdapter(adapter, null, upMode, downMode);
    }

    public void setAdapter(ListAdapter adapter, List<View> list) {
        // When extra headers are given, upMode is 0 and setUpMode(0) is applied after they are
        // added.
        setAdapter(adapter, list, 0, 2);
    }

    public void setAdapter(ListAdapter adapter, List<View> list, int upMode,
                           int downMode) {
        // The footer is added before the header, with downMode as its mode.
        footerView = LayoutInflater.from(getContext()).inflate(
                R.layout.refresh_down_loading, null);
        // The footer is inflated without a parent, and the field keeps it so the show and hide
        // methods can toggle its spinner and no-more children later.
        super.addFooterView(footerView, downMode);

        headerView = LayoutInflater.from(getContext()).inflate(
                R.layout.refresh_header, null);
        // The header text and arrow stay null until this runs, which is why the listener from
        // setProgressView checks both before touching them.
        showTextView = (TextView) headerView.findViewById(R.id.txt);
        arrowImageView = (ImageView) headerView.findViewById(R.id.up_down_arrow);
        super.addHeaderView(this.headerView, upMode);
        if (list != null) {
            for (View view : list) {
                super.addHeaderView(view);
            }
            super.setUpMode(0);
        }

        super.setAdapter(adapter);
        setOnUpRefreshListener(new MBUpReFreshListener() {
            @Override
            public void onRefresh() {
                tryLoadAll();
            }
        });
        setOnDownRefreshListener(new MBDownReFreshListener() {
            @Override
            public void onRefresh(View view) {
                // The down mode is read on each refresh rather than captured here, so once
                // showFooterNoMore switches it to 1, later pulls only reset the layout instead of
                // loading.
                if (MBListView.this.getDownMode() == 2) {
                    showFooterLoading();
                    tryLoadMore();
                } else {
                    resetLayout();
                }

            }
        });
        resetLayout();
    }

    /**
     * Can be called before or after setAdapter, since the header views are looked up at event time
     * and skipped while null.
     */
    public void setProgressView(final MBSmoothProgressView progressView) {
        this.progressView = progressView;
        super.setOnUpRefreshListener(new OnUpRefreshListener() {
            @Override
            public void onMoveBefore(float value) {
                // Values below 1 are reduced by the power 1.5, so the bar starts slower than the
                // finger: 0.25 becomes 0.125, while 1 stays 1.
                progressView.pullValue((float) Math.pow(value, 1.5));
                if (showTextView != null && arrowImageView != null) {
                    showTextView.setVisibility(View.VISIBLE);
                    showTextView.setText("下拉刷新");
                    arrowImageView.setVisibility(View.VISIBLE);
                    arrowImageView.setImageResource(R.drawable.refresh_down_arrow);
                }

                if (mOnUpRefreshListener != null) {
                    mOnUpRefreshListener.onMoveBefore(value);
                }
            }

            @Override
            public void onMoveAfter(float value) {
                // Past the release threshold the bar is pinned full whatever the pull value.
                progressView.pullValue(1);
                if (showTextView != null && arrowImageView != null) {
                    showTextView.setText("松手刷新");
                    arrowImageView.setImageResource(R.drawable.refresh_up_arrow);
                }

                if (mOnUpRefreshListener != null) {
                    mOnUpRefreshListener.onMoveAfter(value);
                }
            }

            @Override
            public void onRefresh() {
                progressView.startLoading();
                if (mOnUpRefreshListener != null) {
                    mOnUpRefreshListener.onRefresh();
                }
            }

            @Override
            public void onUnRefresh() {
                // The stop callback is the only one not forwarded to mOnUpRefreshListener.
                progressView.stopLoading();
            }

        });
    }

    // 组件外部使用
    public void setOnUpRefreshListener(OnUpRefreshListener onUpRefreshListener) {
        // Only stores the listener; because it is read at event time, it takes effect whenever
        // setProgressView has run, before or after this call.
        this.mOnUpRefreshListener = onUpRefreshListener;
    }

    /**
     * show the footers loading
     */
    public void showFooterLoading() {
        // Does nothing after noFooterShowing(true), whereas showFooterNoMore below ignores that
        // flag.
        if (footerView != null && !isNoFooter) {
            footerView.findViewById(R.id.loading_footer_no_more)
                    .setVisibility(View.GONE);
            footerView
                    .findViewById(R.id.loading_footer_progressbar)
                    .setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * show no more footers
     */
    public void showFooterNoMore() {
        if (footerView != null) {
            footerView.findViewById(R.id.loading_footer_no_more)
                    .setVisibility(View.VISIBLE);
            footerView
                    .findViewById(R.id.loading_footer_progressbar)
                    .setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
            // post when have no more footer view, can not pull up
            setDownMode(1);
        }
    }

    /**
     * hidden the footers
     */
    public void hideFooterView() {
        if (footerView != null) {
            footerView.findViewById(R.id.loading_footer_no_more)
                    .setVisibility(View.GONE);
            footerView
                    .findViewById(R.id.loading_footer_progressbar)
                    .setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * hidden the header
     */
    public void hideHeaderView() {
        hideHeaderView(true);
    }

    /**
     * hidden the header
     */
    public void hideHeaderView(Boolean isSucceed) {
        // Null until setProgressView has been called.
        if (progressView != null) {
            progressView.stopLoading();
        }
        // isSucceed is a boxed Boolean, so null throws on unboxing; false shows a failure toast
        // after the progress view stops.
        if (!isSucceed) {
            Toast.makeText(getContext(), "刷新失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void setMBLoadAction(MBLoadAction mbLoadAction) {
        this.mbLoadAction = mbLoadAction;
    }

    /**
     * load more
     */
    public void tryLoadMore() {
        // The first call closes the gate and calls loadMore; later calls are ignored until
        // completeLoad(true), so repeated pulls during one load fire loadMore once, and
        // completeLoad(false) keeps the gate closed.
        if (loadMoreFinished && this.mbLoadAction != null) {
            loadMoreFinished = false;
            this.mbLoadAction.loadMore();
        }
    }

    /**
     * reload all
     */
    public void tryLoadAll() {
        // Not gated and leaves loadMoreFinished unchanged; the footer is hidden only after loadAll
        // returns.
        if (this.mbLoadAction != null) {
            this.mbLoadAction.loadAll();
            hideFooterView();
        }
    }

    /**
     * complete load
     *
     * @param finished
     */
    public void completeLoad(boolean finished) {

        // 如果是加载完毕的回调方法，则参数为true
        if (finished) {
            loadMoreFinished = true;
        }

        // The spinner is hidden at once, while the header and footer wait for the delayed task.
        if (footerView != null) {
            footerView
                    .findViewById(R.id.loading_footer_progressbar)
                    .setVisibility(View.GONE);
        }
        // 100毫秒后调用方法
        Handler handler = new Handler();
        // Handler() binds to the calling thread's Looper, so completeLoad must be called from a
        // thread that has one, normally the UI thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Always passes true, so no failure toast appears here even when finished was
                // false.
                hideHeaderView();
                // if no more,don't hide footer
                if (getDownMode() != 1) {
                    hideFooterView();
                }

            }
        }, 100);

    }

    /**
     * complete load
     */
    public void completeLoad() {
        // 如果省略参数，则默认为加载完毕的回调方法
        completeLoad(true);
    }

    /**
     * loadMore comes from tryLoadMore and loadAll from tryLoadAll; each load should end with
     * completeLoad so the gate, footer and progress view reset.
     */
    public interface MBLoadAction {
        public void loadMore();

        public void loadAll();
    }

    /**
     * True hides both footer children now and blocks showFooterLoading; false only clears the flag
     * and makes nothing visible again.
     */
    public void noFooterShowing(boolean isShow) {
        isNoFooter = isShow;
        if (isNoFooter && footerView != null) {
            footerView.findViewById(R.id.loading_footer_no_more)
                    .setVisibility(View.GONE);
            footerView
                    .findViewById(R.id.loading_footer_progressbar)
                    .setVisibility(View.GONE);
        }
    }
}
