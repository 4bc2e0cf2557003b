/*
 * Shows a paged list of hotels, found either near a sight given by id or near the device location,
 * and opens a detail screen for a tapped hotel. The "sightId" and "mode" arguments pick the
 * search. The list's load action calls loadDatas, which sends one of two requests with the current
 * page and a page size of 20. Each request gets a MyResponseHandler that remembers its page,
 * writes results into the shared mHotels list through HotelAdapter, and steps mPage back when the
 * request for the current page fails. HotelAdapter and onItemClick both index mHotels directly, so
 * rows and click positions follow the same data.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Hotel;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import hd.com.lorvenia.crazysight.activitys.HDHotelDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hotel Fragment
 */
public class HDHotelFragment extends BaseFragment implements View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * Values for the "mode" argument. loadDatas checks only for MODE_BY_SIGHT_ID, so any other
     * value takes the location search.
     */
    public static final int MODE_BY_SIGHT_ID = 0;
    public static final int MODE_BY_COORD = 1;

    /**
     * 1-based page for the next request. A full reload resets it to 1, load-more raises it, and a
     * failed request for it lowers it again.
     */
    private int mPage = 1;              //page
    private int mMode = MODE_BY_SIGHT_ID; //搜索模式
    private long mSightId;              //sight id

    private MBListView mListView;
    private HotelAdapter mAdapter;
    private View mStatus;
    private MBSmoothProgressView progressView;

    /**
     * Hotels shared by the adapter and the click handler. setHotels replaces the reference, while
     * addHotels appends in place.
     */
    public List<Hotel> mHotels = new ArrayList<Hotel>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing fragment view is returned as is; a new one is inflated only when getView()
        // is null.
        View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.hotel_fragment, container, false);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View mainView = getView();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle getters return 0 for missing keys, so "mode" absent from the arguments means
            // MODE_BY_SIGHT_ID with a sight id of 0.
            mSightId = bundle.getLong("sightId");
            mMode = bundle.getInt("mode");
        }
        mStatus = mainView.findViewById(R.id.status_hotel);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) mainView.findViewById(R.id.hotel_list);
        mListView.setEmptyView(mStatus);

        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);
        mAdapter = new HotelAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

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

        // A full load starts only when mHotels is empty. Otherwise the rows it already holds are
        // redrawn without a new request.
        if (mAdapter.isEmpty()) {
            mListView.tryLoadAll();
        }else{
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * status view touch listener
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any status view restarts a full load on touch-up. Returning true consumes the event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }

    /**
     * 加载附近的酒店
     */
    private void loadDatas(boolean isNew) {
        if (isNew) {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatus);
        final Params params = new Params(getActivity());
        params.put("pagesize", "20");

        // The sight mode sends sight_id and page to HOTEL_LIST_NEARBY, and the location mode sends
        // page and location to HOTEL_LIST_BY_COORD. Each handler is given mPage as it is at call
        // time.
        if (mMode == MODE_BY_SIGHT_ID) {
            params.put("sight_id", mSightId);
            params.put("page", mPage);
            HTTPREQ.HOTEL_LIST_NEARBY.execute("", params, new MyResponseHandler(getActivity(), mPage));
        } else {
            params.put("page", mPage);
            params.putLoc(getActivity());
            HTTPREQ.HOTEL_LIST_BY_COORD.execute("", params, new MyResponseHandler(getActivity(), mPage));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header views, so the header count is subtracted. With one header,
        // position 3 is hotel index 2; header and footer positions fall outside the range and are
        // ignored.
        int pos = position - (mListView.getHeaderViewsCount());
        if ((pos >= 0) && (pos < mHotels.size())) {
            // Hands the hotel's id, name and address to the detail screen, then applies the enter
            // transition.
            Intent intent = new Intent(getActivity(), HDHotelDetailActivity.class);
            Hotel hotel = mHotels.get(position - mListView.getHeaderViewsCount());
            intent.putExtra("hotelId", hotel.getHotelId());
            intent.putExtra("hotelName", hotel.getHotelName());
            intent.putExtra("address", hotel.getAddress());
            startActivity(intent);
            ViewUtils.setEnterTransition(getActivity());
        }
    }

    /**
     * hotel list data adapter
     */
    private class HotelAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public HotelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEmpty() {
            // A null or empty mHotels counts as empty; onActivityCreated uses this to decide
            // whether to load.
            return mHotels == null || mHotels.size() <= 0;
        }

        public void setHotels(List<Hotel> hotels) {
            // Null becomes an empty list, so getCount and addHotels never work on null. addHotels
            // likewise appends nothing for null.
            mHotels = (hotels == null) ? new ArrayList<Hotel>() : hotels;
            notifyDataSetChanged();
        }

        public void addHotels(List<Hotel> hotels) {
            mHotels.addAll((hotels == null) ? new ArrayList<Hotel>() : hotels);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mHotels == null ? 0 : mHotels.size();
        }

        @Override
        public Object getItem(int position) {
            // Always returns null; getView and onItemClick read hotels from mHotels by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            Hotel hotel = mHotels.get(position);
            // The row id is the hotel id.
            return hotel.getHotelId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated and its child views are cached in a holder tag; recycled rows
            // reuse that holder instead of looking the views up again.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_hotel, null);
                holder = new ViewHolder();
                holder.hotelImg = (ImageView) view.findViewById(R.id.hotel_img);
                holder.hotelName = (TextView) view.findViewById(R.id.hotel_name);
                holder.hotelRecommendLevel = (TextView) view.findViewById(R.id.hotel_recommend_level);
                holder.bizSectionName = (TextView) view.findViewById(R.id.hotel_biz_section_name);
                holder.distance = (TextView) view.findViewById(R.id.hotel_distance);
                holder.price = (TextView) view.findViewById(R.id.hotel_price);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            Hotel hotel = mHotels.get(position);

            final String realImage = hotel.getRealImage(Hotel.SizeCode.ImageSizeM);
            // The image is only loaded when a URL is present; a recycled row without one goes
            // back to the placeholder, not the previous hotel's picture.
            if (!TextUtils.isEmpty(realImage)) {
                loadPhoto(holder.hotelImg, realImage);
            } else {
                getApp().imageLoader.cancelDisplayTask(holder.hotelImg);
                holder.hotelImg.setImageResource(R.drawable.default_bg_4x3);
            }

            holder.hotelName.setText(hotel.getHotelName());
            holder.hotelRecommendLevel.setText(hotel.getRecommendLevel() + "分");

            // The section line is hidden when the name is empty and made visible again otherwise,
            // since a recycled row may carry either state.
            if (TextUtils.isEmpty(hotel.getBizSectionName())) {
                holder.bizSectionName.setVisibility(View.GONE);
            } else {
                holder.bizSectionName.setVisibility(View.VISIBLE);
                holder.bizSectionName.setText("区域：" + hotel.getBizSectionName());
            }
            // The distance is cast to int, so 356.8 shows as 356.
            holder.distance.setText("距离" + (int) hotel.getDistance() + "米");

            // The price is built as one spanned string: the number is large and orange, the suffix
            // small and dark gray. For a price of 199, the number spans characters 0–3 and the
            // two-character suffix spans 3–5.
            String normal = "" + hotel.getLowestPrice();
            String small = "元起";
            SpannableStringBuilder price = new SpannableStringBuilder(normal + small);
            TextAppearanceSpan textSpan = new TextAppearanceSpan(getActivity(), android.R.style.TextAppearance_Large);
            price.setSpan(textSpan, 0, normal.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(mRes.getColor(R.color.orange));
            price.setSpan(colorSpan, 0, normal.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            TextAppearanceSpan spanSmall = new TextAppearanceSpan(getActivity(), R.style.text_appearance_small);
            price.setSpan(spanSmall, normal.length(), normal.length() + small.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ForegroundColorSpan colorSmall = new ForegroundColorSpan(mRes.getColor(R.color.darkGray));
            price.setSpan(colorSmall, normal.length(), normal.length() + small.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.price.setText(price);


            return view;
        }

        class ViewHolder {
            public ImageView hotelImg;
            public TextView hotelName;
            public TextView hotelRecommendLevel;
            public TextView bizSectionName;
            public TextView distance;
            public TextView price;
        }
    }

    /**
     * List data request handler
     */
    class MyResponseHandler extends MBJsonHttpResponseHandler {
        /**
         * The page this request asked for, fixed at construction.
         */
        private int page = 1;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject jobj) {
            super.onMBRequestSuccess(jobj);
            if (getActivity() != null) {
                // Results are applied only when this response's page is still the current one, so
                // a late reply for an older page is dropped.
                if (page == mPage) {
                    ViewUtils.statusEmpty(mStatus);
                    final List<Hotel> result = PojoParser.parseHotel(jobj.toString());
                    boolean empty = result == null || result.size() == 0;
                    if (empty) {
                        mListView.showFooterNoMore();
                    } else {
                        mListView.hideFooterView();
                    }
                    // Page 1 replaces the hotels; later pages append to them.
                    if (mPage == 1) {
                        mAdapter.setHotels(result);
                    } else {
                        mAdapter.addHotels(result);
                    }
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
            // Same rollback as on failure, so the next load-more asks for this page again.
            if (page == mPage && mPage > 1) mPage--;
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            ViewUtils.statusException(mStatus);
            if (page == mPage && mPage > 1) mPage--;
        }
    }


}
