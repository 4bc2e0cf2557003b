/*
 * Loads pages of sights from one of three requests, chosen by the fragment's arguments, and shows
 * them in an MBListView whose empty view is a status view. onActivityCreated reads the arguments,
 * links the list's load-more and load-all callbacks to loadDatas, and starts the first load with
 * tryLoadAll. loadDatas builds the parameters for the current page and sends the request with a
 * new MyResponseHandler. On success the handler replaces or appends the sights. On error or
 * exception it steps the page back. mPage is the state the loader and every handler share.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import hd.com.lorvenia.crazysight.adapters.HDHomeAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * Paged list of sights. The "mode" argument says what to list: "search" the sights matching
 * "keyword", "theme" the sights of "theme_id" in "city_id", and no mode the sights near the
 * device. Touch on any status view reloads from the first page.
 */
public class HDNearByFragment extends BaseFragment implements View.OnTouchListener {

    public static final String MODE_SEARCH = "search";
    public static final String MODE_THEME = "theme";

    /**
     * One-based page number: loadMore raises it before sending, a full reload resets it to 1, and
     * a failed later page lowers it again.
     */
    private int mPage = 1;
    private String mMode;
    private String mKeyword;
    private String mThemeId;
    private long mCityId;

    private MBListView mListView;
    private HDHomeAdapter mAdapter;
    private View mStatus;
    private MBSmoothProgressView progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.near_by_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mMode = args.getString("mode");
            mKeyword = args.getString("keyword");
            mThemeId = args.getString("theme_id");
            // With no city_id argument this is -1, which loadDatas reads as no city.
            mCityId = args.getLong("city_id", -1);
        }

        // Each of the four status views forwards touches to onTouch, so a tap on loading, empty,
        // error or exception reloads from page 1.
        mStatus = getView().findViewById(R.id.status_near_by);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) getView().findViewById(R.id.near_by_list);
        mListView.setEmptyView(mStatus);
        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);

        mAdapter = new HDHomeAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {
            @Override
            public void loadMore() {
                // The page is raised before the request, so the handler records the new page, for
                // example 3 after 2.
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                mListView.setDownMode(2);
                loadDatas(true);
            }
        });

        mListView.tryLoadAll();
    }

    /**
     * Sends one request for mPage; isNew first resets to page 1. A mode that is null or neither
     * constant falls through to the nearby request.
     */
    private void loadDatas(boolean isNew) {
        if (isNew) {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatus);
        final Params params = new Params(getActivity());
        params.put("page", String.valueOf(mPage));
        // The handler keeps the page as it was when sent, so a late reply can be compared with
        // mPage.
        MyResponseHandler handler = new MyResponseHandler(getActivity(), mPage);
        if (MODE_SEARCH.equals(mMode)) {
            params.put("keyword", mKeyword);
            // A search also sends the device location along with the keyword.
            params.putLoc(getActivity());
            HTTPREQ.SEARCH_SIGHT.execute("", params, handler);
        } else if (MODE_THEME.equals(mMode)) {
            params.put("theme_id", mThemeId);
            // A city id of -1 means no city is known, so the device location is sent instead.
            if (mCityId == -1) {
                params.putLoc(getActivity());
            } else {
                params.put("city_id", String.valueOf(mCityId));
            }
            HTTPREQ.SIGHT_BY_THEME.execute("", params, handler);
        } else {
            params.putLoc(getActivity());
            HTTPREQ.NEARBY_SIGHT.execute("", params, handler);
        }
    }

    /**
     * Remembers the page it was sent for; a reply for a page that is no longer the current one is
     * dropped.
     */
    private class MyResponseHandler extends MBJsonHttpResponseHandler {
        private int page;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject jobj) {
            super.onMBRequestSuccess(jobj);
            // The reply may arrive after the fragment is detached; then the views are left alone.
            if (getActivity() != null && page == mPage) {
                // The loading state gives way to the empty state before the result is parsed.
                ViewUtils.statusEmpty(mStatus);
                final List<Sight> result = PojoParser.parseSights(jobj.toString());
                // A null or empty result means there are no more pages, and the footer says so.
                // mNoMore is declared outside this class.
                mNoMore = result == null || result.size() == 0;
                if (mNoMore) {
                    mListView.showFooterNoMore();
                } else {
                    mListView.hideFooterView();
                }
                // Page 1 replaces the list's contents, and later pages are appended to it.
                if (mPage <= 1) {
                    mAdapter.setSights(result);
                } else {
                    mAdapter.addSights(result);
                }
            }
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            // Ends the list's pending load, with no check on page or activity.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            // Example: load-more moved mPage from 2 to 3 and page 3 fails, so mPage goes back to 2
            // and the next load-more asks for 3 again. Page 1 is never lowered.
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
            // A failed page is asked for again by the next load-more.
            if (page == mPage && mPage > 1) mPage--;
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            ViewUtils.statusException(mStatus);
            // Same rollback as for a network error, but this shows the exception state.
            if (page == mPage && mPage > 1) mPage--;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Only the finger lifting reloads. Returning true consumes every event, so touches on the
        // status views go no further.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }
}
