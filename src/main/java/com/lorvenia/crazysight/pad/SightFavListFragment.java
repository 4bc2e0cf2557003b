/*
 * Shows the user's favourite sights in a paged list filled by the FAVORITE_SIGHT request. The
 * MBListView's load actions drive loadDatas: loadAll resets to page 1, and loadMore advances mPage
 * first. Each request hands its page number to MyResponseHandler. The handler drops any reply
 * whose page no longer equals mPage, otherwise replaces or extends the shared mSights list through
 * the adapter and sets the status views and footer. Tapping a row opens the detail activity for
 * that sight.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SightFavListFragment extends BaseFragment implements View.OnTouchListener {

	private View mStatus;
	private MBListView mListView;
	private SightFavListAdapter mAdapter;
	/**
	 * Read by the adapter and replaced wholesale by setFavs, so anything holding an older
	 * reference sees a stale list.
	 */
	private List<Sight> mSights = new ArrayList<Sight>();
	/**
	 * Page currently requested; starts at 1, is incremented by loadMore before the request, and is
	 * reset by loadDatas(true).
	 */
	private int mPage = 1;
	
	public MBSmoothProgressView progressView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fav_list_fragment, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mStatus = getView().findViewById(R.id.status_fav);
		
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		
		ViewUtils.statusLoading(mStatus);
		
		mListView = (MBListView)getView().findViewById(R.id.fav_list);
		// The status container doubles as the list's empty view, so its loading, empty, error and
		// exception children show whenever the adapter has no rows.
		mListView.setEmptyView(mStatus);
		progressView = (MBSmoothProgressView)getView().findViewById(R.id.progress_view);
		mListView.setProgressView(progressView);

		mAdapter = new SightFavListAdapter();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(mAdapter);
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
	}
	
	/**
	 * Asks the list for a full load on every resume, the same request a tap on a status view
	 * makes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mListView.tryLoadAll();
	}

	// Tapping a status view retries loading.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mListView.tryLoadAll();
		}
		// Returns true for every action, so the status views consume all touches, not just
		// ACTION_UP.
		return true;
	}

	
	/**
	 * The handler captures mPage at call time: loadMore from page 2 sends page 3 and tags its
	 * handler with 3.
	 */
	private void loadDatas(boolean isNew) {
		if (isNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());
		params.put("page", mPage);
		HTTPREQ.FAVORITE_SIGHT.execute("", params, new MyResponseHandler(getActivity(), mPage));
	}

	private class MyResponseHandler extends MBJsonHttpResponseHandler {

		private int page;
		
		public MyResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// Ignores replies after the fragment is detached or once mPage has moved on: if page 3
			// is in flight and a full reload resets mPage to 1, the page-3 reply arrives with 3 !=
			// 1 and is dropped.
			if (getActivity() != null && page == mPage) {
				ViewUtils.statusEmpty(mStatus);
				List<Sight> sights = PojoParser.parseSights(response.toString());
				// A null or empty page marks the end, so the footer switches to its no-more state;
				// page 1 then replaces the list and later pages append.
				boolean noMore = (sights == null || sights.size() == 0);
				if (noMore) {
					mListView.showFooterNoMore();
				} else {
					mListView.hideFooterView();
				}
				if (mPage <= 1) {
					mAdapter.setFavs(sights);
				} else {
					mAdapter.addFavs(sights);
				}
				// On a pad, a non-empty first page immediately triggers a load of page 2.
				if(!noMore && page==1 && DeviceUtil.isPad(getActivity())) {
					mListView.tryLoadMore();
				}
			}
		}
		
		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			// A server-reported failure shows the empty status, not an error status.
			ViewUtils.statusEmpty(mStatus);
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Runs for every reply, including stale ones ignored above, so the list always leaves
			// its loading state.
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
			if (page > 1 && page == mPage) {
				mPage--;
			}
		}
		
	}
	
	public class SightFavListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return mSights == null ? 0 : mSights.size();				
		}
		
		public void setFavs(List<Sight> list) {
			// Keeps the passed list itself, or a fresh empty one for null; later addFavs calls
			// append into that list.
			mSights = list == null ? new ArrayList<Sight>() : list;
			notifyDataSetChanged();
		}
		
		public void addFavs(List<Sight> list) {
			mSights.addAll(list == null ? new ArrayList<Sight>() : list);
			notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int position) {
			return mSights.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Child views are looked up only for newly inflated rows; recycled rows reuse the
				// ViewHolder stored in the tag.
				view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_sight_fav, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.photo = (ImageView) view.findViewById(R.id.photo);
				holder.scenary = (TextView) view.findViewById(R.id.scenary);
				holder.addresss = (TextView) view.findViewById(R.id.address);
				holder.price = (TextView) view.findViewById(R.id.price);
				view.setTag(holder);
			}
			Sight s = (Sight)getItem(position);
			ViewHolder holder = (ViewHolder)view.getTag();
			loadPhoto(holder.photo, s.getRealImage());
			holder.scenary.setText(s.sceneryName);
			holder.addresss.setText(s.sceneryAddress);
			
			// The price is truncated to an int and followed by a one-character suffix. For
			// example, 128.9 becomes "128" plus the suffix, and the first span covers characters 0
			// to 3.
			String tvPriceMain = String.valueOf((int)s.price);
			String tvPriceMinor = "元";
			SpannableStringBuilder ssb = new SpannableStringBuilder(tvPriceMain+tvPriceMinor);
			TextAppearanceSpan asp = new TextAppearanceSpan(view.getContext(), android.R.style.TextAppearance_Small);
			ssb.setSpan(asp, 0, tvPriceMain.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		 
			asp = new TextAppearanceSpan(view.getContext(), android.R.style.TextAppearance_Small);
			ssb.setSpan(asp, tvPriceMain.length()+1, tvPriceMain.length()+tvPriceMinor.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
			ForegroundColorSpan fcs = new ForegroundColorSpan(mRes.getColor(R.color.orange));		            
			ssb.setSpan(fcs, 0, tvPriceMain.length()+tvPriceMinor.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);  
			
			holder.price.setText(ssb);
			
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List positions include header rows, so with one header, position 1 maps to mSights
			// index 0. Header and footer positions fail the range check and are ignored.
			position -= mListView.getHeaderViewsCount();
			if(position >= 0 && position < mSights.size()) {
				Sight sight = mSights.get(position);
				Intent i = new Intent(getActivity(), HDSightDetailActivity.class);
				i.putExtra("sight_id", sight.sceneryId);
				i.putExtra("sight_name", sight.sceneryName);
				startActivity(i);
			}
		}

		public class ViewHolder {
			public ImageView photo;
			public TextView scenary;
			public TextView addresss;
			public TextView price;
		}
	}
	
}
