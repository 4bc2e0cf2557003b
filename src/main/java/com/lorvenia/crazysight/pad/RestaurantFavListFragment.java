/*
 * Shows a paged list of the user's favourite restaurants fetched from the server, opening a
 * restaurant's detail screen when a row is tapped. On resume, and when a status view is released,
 * the fragment calls tryLoadAll on the list view, whose load callbacks set here call loadDatas.
 * loadAll restarts at page 1, and loadMore advances mPage first. Each request's handler remembers
 * the page it asked for and drops replies whose page no longer equals mPage. Page 1 replaces the
 * adapter's rows and later pages append to them. A failed later page gives its number back, so the
 * next loadMore asks for it again.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Restaurant;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import hd.com.lorvenia.crazysight.activitys.HDRestaurantDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RestaurantFavListFragment extends BaseFragment implements View.OnTouchListener {

	public MBSmoothProgressView progressView;
	
	/**
	 * Page of the latest request sent, starting at 1; loadMore raises it before loading,
	 * loadDatas(true) resets it, and the error handlers lower it again.
	 */
	private int mPage = 1;
	/**
	 * Status container with loading, empty, network-error and exception children; it also serves
	 * as the list's empty view.
	 */
	private View mStatus;
	private MBListView mListView;
	private RestaurantFavListAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fav_list_fragment, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mStatus = getView().findViewById(R.id.status_fav);
		// onTouch returns true, so each status child consumes its touches, and releasing a finger
		// on one retries a full load.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(mStatus);
		
		mListView = (MBListView) getView().findViewById(R.id.fav_list);
		// The status container shows only while the adapter has no rows, so status calls made
		// while rows exist stay hidden.
		mListView.setEmptyView(mStatus);
		
		progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
		mListView.setProgressView(progressView);
		
		mAdapter = new RestaurantFavListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		// loadMore raises mPage before loadDatas(false), so the request and its handler both carry
		// the new page number.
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
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from page 1.
		mListView.tryLoadAll();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the release starts a reload; the earlier events of the gesture are consumed without
		// effect.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mListView.tryLoadAll();
		}
		return true;
	}
	
	/**
	 * With isNew the page resets to 1; otherwise it uses mPage as loadMore has already advanced
	 * it.
	 */
	private void loadDatas(boolean isNew) {
		if (isNew) {
			this.mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		
		Params params = new Params(getActivity());
		params.put("page", mPage);
		params.putLoc(getActivity());
		
		// The handler captures mPage as sent, so the reply can later be matched against the
		// current page.
		HTTPREQ.FAVORITE_STORE.execute("", params, new MyResponseHandler(getActivity(), mPage));
	}
	
	private class MyResponseHandler extends MBJsonHttpResponseHandler {
		
		/**
		 * Page number this request asked for, fixed when the handler is built.
		 */
		private int page;
		
		public MyResponseHandler(Context ctx, int page) {
			super(ctx);
			this.page = page;
		}
		
		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			
			// ignore responses that no longer match the current page
			if (getActivity() == null || mPage != page) {
				// For example, if page 3 is in flight and a resume resets mPage to 1, the page-3
				// reply has page 3 but mPage 1, and it returns here.
				return;
			}
			
			// Because mStatus is the list's empty view, this empty status shows only if the
			// adapter ends up with no rows.
			ViewUtils.statusEmpty(mStatus);
			
			List<Restaurant> restaurants = PojoParser.parseRestaurant(response.toString());
			// A null or empty page means the list has ended, so the footer switches to its no-more
			// state.
			if (restaurants == null || restaurants.size() == 0) {
				mNoMore = true;
			} else {
				mNoMore = false;
			}
			
			if (mNoMore) {
				mListView.showFooterNoMore();
			} else {
				mListView.hideFooterView();
			}
			
			// After the guard mPage equals page, so page 1 replaces the rows (setFavs turns null
			// into an empty list) and later pages append.
			if (mPage <= 1) {
				mAdapter.setFavs(restaurants);
			} else {
				mAdapter.addFavs(restaurants);
			}
			
			if (!mNoMore) {
				// Only on a pad, and only after a non-empty first page, the next page is requested
				// at once; later pages are not chained this way.
				if (page == 1 && DeviceUtil.isPad(getActivity())) {
					mListView.tryLoadMore();
				}
			}
		}
		
		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			ViewUtils.statusEmpty(mStatus);
		}
		
		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			
			// Ends the list view's loading state once the request finishes.
			mListView.completeLoad();
		}
		
		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			
			onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
			// A failed load-more gives its page back, so the next one asks for it again.
			if (page > 1 && page == mPage) {
				mPage--;
			}
		}
		
		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			
			ViewUtils.statusException(mStatus);
			// This is the same give-back as for network errors: if page 3 fails while mPage is 3,
			// mPage becomes 2 and the next loadMore asks for 3 again. Page 1 is never lowered.
			if (page > 1 && page == mPage) {
				mPage--;
			}
		}
	}
	
	public class RestaurantFavListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		/**
		 * Null until the first setFavs; getCount treats null as zero rows.
		 */
		private List<Restaurant> mRestaurants;
		
		@Override
		public int getCount() {
			return mRestaurants==null? 0:mRestaurants.size();
		}
		
		public void setFavs(List<Restaurant> data) {
			// Keeps the given list itself, and later addFavs calls append into it.
			mRestaurants = data == null? new ArrayList<Restaurant>() : data;
			notifyDataSetChanged();
		}
		
		public void addFavs(List<Restaurant> data) {
			mRestaurants.addAll(data == null? new ArrayList<Restaurant>() : data);
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return mRestaurants.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position; onItemClick works from the position.
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewObj = convertView;
			// Rows are inflated once and then recycled; the holder in the view's tag caches the
			// child lookups for reuse.
			if (viewObj == null) {
				viewObj = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_restaurant, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.photo = (ImageView) viewObj.findViewById(R.id.photo);
				holder.name = (TextView) viewObj.findViewById(R.id.name);
				holder.star = (ImageView) viewObj.findViewById(R.id.star);
				holder.distance = (TextView) viewObj.findViewById(R.id.distance);
				holder.average = (TextView) viewObj.findViewById(R.id.average);
				holder.category = (TextView) viewObj.findViewById(R.id.category);
				viewObj.setTag(holder);
			}
			
			Restaurant data = mRestaurants.get(position);
			ViewHolder holder = (ViewHolder) viewObj.getTag(); 
			
			// A fixed size suffix is appended to the image URL.
			loadPhoto(holder.photo, data.food_image + "!215x215.jpg");
			holder.name.setText(data.name);
			// The star rating is stored as a string and parsed to a double before being bucketed
			// into an icon.
			setStar(holder, Double.parseDouble(data.star));
			holder.distance.setText(data.getDistance());
			// A price of 0 shows fixed text instead of an amount.
			if (data.price == 0) {
				holder.average.setText("人均未知");
			} else {
				holder.average.setText("人均" + data.price);
			}
			holder.category.setText(data.category);
			
			return viewObj;
		}

		/**
		 * Each whole-number band picks one icon. For example, 3.5 gives star_icon_3, anything
		 * below 1 gives star_icon_0, and 5 or more gives star_icon_5.
		 */
		private void setStar(ViewHolder holder, double star) {
			if (star < 1) {
				holder.star.setImageResource(R.drawable.star_icon_0);
			} else if (star < 2) {
				holder.star.setImageResource(R.drawable.star_icon_1);
			} else if (star < 3) {
				holder.star.setImageResource(R.drawable.star_icon_2);
			} else if (star < 4) {
				holder.star.setImageResource(R.drawable.star_icon_3);
			} else if (star < 5) {
				holder.star.setImageResource(R.drawable.star_icon_4);
			} else {
				holder.star.setImageResource(R.drawable.star_icon_5);
			}
		}
		
		class ViewHolder {
			public ImageView photo;
			public TextView name;
			public ImageView star;
			public TextView distance;
			public TextView average;
			public TextView category;
		}
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// List positions count header rows, so they are shifted to adapter indexes. Headers,
			// and footers past the last row, fall out of range and are ignored.
			position -= mListView.getHeaderViewsCount();
			if (position < 0 || position >= mRestaurants.size()) {
				return;
			}
			
			Restaurant resto = mRestaurants.get(position);
			Intent intent = new Intent(getActivity(), HDRestaurantDetailActivity.class);
			// The detail screen receives the restaurant's id and name.
			intent.putExtra("restaurant_id", resto.restaurant_id);
			intent.putExtra("name", resto.name);
			startActivity(intent);
		}
	}
}
