/*
 * Lists the reviews for one sight in a paged MBListView, fetched with the SIGHT_COMMENT request.
 * setArguments supplies the sight id, and loadDatas sends it together with mPage.
 * MyResponseHandler drops replies whose page no longer matches mPage, then replaces or extends
 * mSightReview through the adapter. A load starts only if no reviews are held yet, so a recreated
 * view reuses the data kept on the fragment. Resume and pause report the fragment's start and end
 * to AVAnalytics.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.SightReview;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SightReviewFragment extends BaseFragment implements View.OnTouchListener{

	private View mStatus;
	/**
	 * Set from the "sightId" argument; a request sent before arguments are set carries 0.
	 */
	private long sightId;
    /**
     * Null until the first page-1 reply. It lives on the fragment rather than the view and is
     * shared with the adapter.
     */
    private List<SightReview> mSightReview;
    private ReviewAdapter mReviewAdapter;
    protected int mPage = 1;
    private MBListView mListView;
    private DisplayImageOptions options;
    public MBSmoothProgressView progressView = null;

    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Returns the fragment's existing view if it has one, otherwise inflates the layout.
		View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.sight_review_fragment, container, false);
		}
        return view;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		
		View view =  getView();
	
		mStatus = view.findViewById(R.id.status_sight_review);
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(mStatus);

		
    	mListView = (MBListView) view.findViewById(R.id.pull_to_refresh_listview);
    	mListView.setEmptyView(mStatus);
    	progressView = (MBSmoothProgressView)getView().findViewById(R.id.progress_view);
		mListView.setProgressView(progressView);
    	
		mReviewAdapter = new ReviewAdapter();
		mListView.setAdapter(mReviewAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {

			@Override
			public void loadMore() {
				mPage ++;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(2);
				loadDatas(true);
			}
		});
		
		// The new adapter reads mSightReview, so when reviews are already held the list is only
		// redrawn and no request is sent.
		if (mReviewAdapter.isEmpty()) {
			mListView.tryLoadAll();
		}else{
			mReviewAdapter.notifyDataSetChanged();
		}
		// Avatars are drawn with a 50-pixel corner radius and cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(50))
		.resetViewBeforeLoading(false)
		.cacheInMemory(true)
		.cacheOnDisk(true).build();

	}

    @Override
    public void setArguments(Bundle args) {
    	super.setArguments(args);
    	// The id is read as soon as arguments are set, so it is ready before onActivityCreated
    	// triggers the first load.
    	sightId = args.getLong("sightId");
    }
    
    private void loadDatas(boolean isNew) {
		if (isNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());
		// Both values are sent as strings, and mPage is 1 after a full reload.
		params.put("sight_id", String.valueOf(sightId));
		params.put("page", String.valueOf(mPage));
		HTTPREQ.SIGHT_COMMENT.execute("", params, new MyResponseHandler(getActivity(), mPage));
	}
    
	// Tapping a status view retries loading.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mListView.tryLoadAll();
		}
		return true;
	}
	
	class MyResponseHandler extends MBJsonHttpResponseHandler {

		private int page;
		
		public MyResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// Stale replies are dropped: if page 2 is in flight when a full reload sets mPage to
			// 1, the page-2 reply is ignored.
			if (getActivity() != null && page == mPage) {
				ViewUtils.statusEmpty(mStatus);
				List<SightReview> reviews = PojoParser.parseSightReview(response.toString());
				// A null or empty page marks the end and shows the no-more footer.
				boolean noMore = (reviews == null || reviews.size() <= 0);
				if (noMore) {
					mListView.showFooterNoMore();
				} else {
					mListView.hideFooterView();
				}
				// Page 1 replaces the list, turning null into an empty list, and later pages
				// append.
				if (mPage <= 1) {
					mReviewAdapter.setSightReview(reviews);
				} else {
					mReviewAdapter.addSightReview(reviews);
				}
				// On a pad, a non-empty first page immediately requests page 2.
				if(!noMore && page==1 && DeviceUtil.isPad(getActivity())) {
					mListView.tryLoadMore();
				}
			}
		}
		
		@Override
		public void onMBRequestFailure(JSONObject response) {
			// Only the base handling runs here, so the status stays as loadDatas set it.
			super.onMBRequestFailure(response);
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Runs for every reply, stale ones included, so the list leaves its loading state.
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			ViewUtils.statusException(mStatus);
		}
	}
    
    public class ReviewAdapter extends BaseAdapter {
    	 
    	@Override
		public boolean isEmpty() {
			// Null and empty count alike, which onActivityCreated relies on to decide whether to
			// load.
			return mSightReview == null || mSightReview.size() <= 0;
		}
    	
        @Override
        public int getCount() {
            return mSightReview == null ? 0 : mSightReview.size();
        }

        public void setSightReview(List<SightReview> list) {
            // Keeps the passed list itself, or a new empty one for null, and addSightReview
            // appends into that list.
            mSightReview = list == null ? new ArrayList<SightReview>() : list;
            notifyDataSetChanged();
        }
        
        public void addSightReview(List<SightReview> list) {
        	mSightReview.addAll(list == null ? new ArrayList<SightReview>() : list);
            notifyDataSetChanged();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Child views are looked up only for new rows; recycled rows reuse the tagged
                // ViewHolder.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_sight_review, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.creatDate = (TextView) view.findViewById(R.id.creat_date);
                holder.creator = (TextView) view.findViewById(R.id.creator);
                holder.creatorIcon = (ImageView) view.findViewById(R.id.creator_icon);
                holder.reviewContent = (TextView) view.findViewById(R.id.review_content);
                holder.rate = (ImageView) view.findViewById(R.id.rate);
                view.setTag(holder);
            }

            SightReview sr = mSightReview.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            
            // The avatar is reset first, so a recycled row never shows the previous reviewer's
            // image while loading or when this review has no avatar URL.
            holder.creatorIcon.setImageResource(R.drawable.ic_default_avatar);
            // Only non-empty avatar URLs are requested, with a fixed size suffix appended.
            if (!TextUtils.isEmpty(sr.getAvatar_url()))
            	getApp().imageLoader.displayImage(sr.getAvatar_url()+"!70x70.jpg", holder.creatorIcon, options);
            
            holder.creatDate.setText(sr.getCreateDateSimple());

            holder.creator.setText(sr.creator);
            // Ratings 1, 2 and 3 choose the good, so-so and bad icons; any other value leaves the
            // image as it was.
            switch (sr.overallRating) {
                case 1:
                    holder.rate.setImageResource(R.drawable.review_good);
                    break;
                case 2:
                    holder.rate.setImageResource(R.drawable.review_soso);
                    break;
                case 3:
                    holder.rate.setImageResource(R.drawable.review_bad);
                    break;
            }
            holder.reviewContent.setText(sr.content);
            return view;
        }
        
        class ViewHolder {
            public TextView creatDate;
            public TextView creator;
            public ImageView rate;
            public ImageView creatorIcon;
            public TextView reviewContent;
        }
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// Analytics are reported only when sysVersion is above FROYO, and onResume uses the same
		// check, so start and end calls stay paired.
		if (getApp().sysVersion > Build.VERSION_CODES.FROYO) {
			AVAnalytics.onFragmentEnd("sight-review");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getApp().sysVersion > Build.VERSION_CODES.FROYO) {
			AVAnalytics.onFragmentStart("sight-review");
		}
	}
}
