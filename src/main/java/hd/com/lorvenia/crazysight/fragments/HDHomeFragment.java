/*
 * Builds a home screen with a paged list of sights for the user's city, under a header that holds
 * a promo gallery and a horizontal theme strip. onActivityCreated wires up the status view, the
 * list, the adapters and the header. It then fires the promo and theme requests and asks the list
 * to load its first page. The list's load action calls loadDatas, either for a fresh first page or
 * for the next page. mPage is shared between loadDatas and its response handler, and is stepped
 * back when the request for the current page fails; the promo and theme requests retry on their
 * own, each with its own counter.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.res.Configuration;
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
import com.lorvenia.crazysight.pad.model.Promo;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;

import hd.com.lorvenia.crazysight.adapters.HDGalleryAdapter;
import hd.com.lorvenia.crazysight.adapters.HDHomeAdapter;
import hd.com.lorvenia.crazysight.adapters.ThemeHorAdapter;
import hd.com.lorvenia.crazysight.widget.GalleryFlow;
import hd.com.lorvenia.crazysight.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HDHomeFragment extends BaseFragment implements View.OnTouchListener {


    /**
     * Page number sent with the next sight search. It starts at 1, is reset to 1 by a full reload
     * and raised by load-more.
     */
    private int mPage = 1;
    private MBListView mListView;
    private HDHomeAdapter mAdapter;
    private View mStatus;
    private View headerContainer;
    private GalleryFlow mGalleryFlow;
    private ThemeHorAdapter mThemeAdapter;
    private HDGalleryAdapter mPromoAdapter;
    private HorizontalListView mHorListView;

    /**
     * Retry budgets for the promo and theme requests. A failure decrements the budget first and
     * retries only while it stays above zero, so 3 allows at most three requests: 3→2 retry, 2→1
     * retry, 1→0 stop.
     */
    private int maxPromoTries = 3;
    private int maxThemeTries = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hd_home_view, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every status child restarts a full load on touch-up (see onTouch), so tapping whatever
        // status replaces the empty list retries the search.
        mStatus = getView().findViewById(R.id.status_city_hot_sight);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);

        // The header is inflated without a parent because it is handed to the list as a header
        // view through setAdapter(adapter, views).
        headerContainer = LayoutInflater.from(getActivity()).inflate(R.layout.hd_city_hot_view, null);
        List<View> views = new ArrayList<View>();
        views.add(headerContainer);

        mListView = (MBListView) getView().findViewById(R.id.main_list);

        mListView.setEmptyView(mStatus);
        mAdapter = new HDHomeAdapter(getActivity());
        mListView.setAdapter(mAdapter, views);
        // Load-more raises the page before loading. Load-all switches the list to down mode 2 and
        // reloads from page 1.
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {
            @Override
            public void loadMore() {
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                mListView.setDownMode(2);
                loadDatas(true);
            }
        });

        // Budgets are reset each time the activity is created, so a recreated screen gets a fresh
        // three tries per request.
        maxPromoTries = 3;
        maxThemeTries = 3;

        /*
         * head view
         */
        mGalleryFlow = (GalleryFlow) headerContainer.findViewById(R.id.hd_gallery);
        mGalleryFlow.setAlpha(false);
        mPromoAdapter = new HDGalleryAdapter(getActivity());
        mGalleryFlow.setAdapter(mPromoAdapter);
        mGalleryFlow.setOnItemClickListener(mPromoAdapter);
        // Lays out the gallery from the adapter; onConfigurationChanged repeats this for the new
        // size.
        mPromoAdapter.updateGalleryLayout(mGalleryFlow);
        loadPomoData();


        mHorListView = (HorizontalListView) headerContainer.findViewById(R.id.hd_theme_list);
        mThemeAdapter = new ThemeHorAdapter(getActivity());
        mHorListView.setAdapter(mThemeAdapter);
        mHorListView.setOnItemClickListener(mThemeAdapter);
        loadThemes();

        // Triggers the load-all callback above, which calls loadDatas(true).
        mListView.tryLoadAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and config are set on every resume, not only on creation.
        super.setTitle("热门推荐");
        super.updateConfig();

    }


    /**
     * sight promo request
     *
     */
    private void loadPomoData() {
        MB.print("MBDebug", "load pomo data");
        HTTPREQ.SIGHT_BANNER.execute("", null, new MBJsonHttpResponseHandler(getActivity()) {
            @Override
            protected void onMBRequestSuccess(JSONObject jobj) {
                super.onMBRequestSuccess(jobj);


                final List<Promo> pomoList = PojoParser.parsePromo(jobj.toString());
                // A non-empty list is applied only while the gallery is still empty. A null or
                // empty list, or a response that arrives once the gallery already has items,
                // spends one try and requests again while tries remain.
                if (pomoList != null && pomoList.size() > 0
                        && mPromoAdapter.getCount() == 0) {
                    mPromoAdapter.setPomoData(pomoList);
                    // More than three promos make the gallery circular with autoplay.
                    if (pomoList.size() > 3) {
                        mPromoAdapter.setCircle(true);
                        mGalleryFlow.setAutoPlay(true);

                        // Start far into a very large index so the circular gallery can scroll
                        // either way for a long time; the value is rounded down to a multiple of
                        // the list size, then plus one. With 5 promos: (2147483647 - 1000) / 5 / 2
                        // * 5 + 1 = 1073741321, which maps to promo index 1.
                        mGalleryFlow.setSelection((Integer.MAX_VALUE - 1000) / pomoList.size() / 2 * pomoList.size() + 1);

                    } else {
                        // With exactly three promos the middle one (index 1) is selected first;
                        // with one or two, the first.
                        mGalleryFlow.setSelection(pomoList.size() > 2 ? 1 : 0);
                    }
                } else {
                    if (--maxPromoTries > 0)
                        loadPomoData();
                }

            }

            @Override
            protected void onMBRequestError() {
                // Errors report the network problem and then retry; exceptions below retry without
                // a report.
                onNetworkError();
                if (--maxPromoTries > 0)
                    loadPomoData();
            }

            @Override
            protected void onMBRequestException() {
                if (--maxPromoTries > 0)
                    loadPomoData();
            }


        });
    }

    private void loadThemes() {
        // When getMyCityId() is -1 the device location is sent instead of city_id.
        final Params params = new Params(getActivity());
        if (getMyCityId() == -1) {
            params.putLoc(getActivity());
        } else {
            params.put("city_id", String.valueOf(getMyCityId()));
        }
        HTTPREQ.SIGHT_THEME.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {

            @Override
            protected void onMBRequestSuccess(JSONObject jobj) {
                super.onMBRequestSuccess(jobj);

                final List<Sight> sights = PojoParser.parseSights(jobj.toString());
                // A non-empty list replaces the theme strip's sights; null or empty spends a try
                // and requests again.
                if (sights != null && sights.size() > 0) {
                    mThemeAdapter.setSights(sights);
                } else {
                    if (--maxThemeTries > 0)
                        loadThemes();
                }
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
                if (--maxThemeTries > 0)
                    loadThemes();
            }

        });

    }


    /**
     * Searches sights whose cityName field matches the saved city name, with sort type 1, page
     * mPage and the device location; isNew restarts at page 1.
     */
    private void loadDatas(boolean isNew) {
        if (isNew) {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatus);
        final Params params = new Params(getActivity());
        params.put("keyword", ProfileConstant.getInstance(getActivity()).getMyCityName());
        params.put("search_fields", "cityName");
        params.put("sort_type", "1");
        params.put("page", String.valueOf(mPage));
        params.putLoc(getActivity());
        // The page is captured so the failure handlers roll mPage back only if no later load has
        // changed it. If page 3 fails while mPage is still 3, mPage drops to 2 and the next
        // load-more asks for 3 again; page 1 is never lowered.
        final int page = mPage;
        HTTPREQ.SEARCH_SIGHT.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
            @Override
            protected void onMBRequestSuccess(JSONObject jobj) {
                super.onMBRequestSuccess(jobj);
                if (getActivity() != null) {
                    // The status view is the list's empty view, so this empty state shows only
                    // while the list has no rows.
                    ViewUtils.statusEmpty(mStatus);
                    final List<Sight> result = PojoParser.parseSights(jobj.toString());
                    // A null or empty page shows the no-more footer; any rows hide the footer.
                    mNoMore = result == null || result.size() == 0;
                    if (mNoMore) {
                        mListView.showFooterNoMore();
                    } else {
                        mListView.hideFooterView();
                    }
                    // mPage as it stands when the response arrives decides the outcome: page 1
                    // replaces the rows, later pages append.
                    if (mPage <= 1) {
                        mAdapter.setSights(result);
                    } else {
                        mAdapter.addSights(result);
                    }
                }
            }

            @Override
            public void onMBRequestFailure(JSONObject jobj) {
                super.onMBRequestFailure(jobj);
                // A failed page is asked for again by the next load-more.
                if (page == mPage && mPage > 1) mPage--;
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                // Ends the list's loading state once the request finishes.
                mListView.completeLoad();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
                ViewUtils.statusNetworkError(mStatus);
                if (page == mPage && mPage > 1) mPage--;
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
                ViewUtils.statusException(mStatus);
                if (page == mPage && mPage > 1) mPage--;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the gallery layout is recomputed, and all three adapters
        // redraw their rows.
        mPromoAdapter.updateGalleryLayout(mGalleryFlow);
        mThemeAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Only touch-up triggers a reload. Returning true consumes every touch event on the status
        // views.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }



}
