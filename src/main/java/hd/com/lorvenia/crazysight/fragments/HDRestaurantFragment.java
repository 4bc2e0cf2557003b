/*
 * Lists restaurants near either a sight's coordinates or the device location, chosen by the mode
 * passed to setArguments, and fetches them from the server in pages of 20. MBListView drives
 * loading: loadAll resets to page 1 and replaces the list, while loadMore raises mPage and
 * appends. Each request carries the page it asked for; a successful response for a page that is no
 * longer mPage is dropped, and failed later pages roll mPage back. A shared status view doubles as
 * the list's empty view and shows loading, empty, network-error or exception states, and touching
 * it retries a full load. Tapping a row opens the restaurant detail screen.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.CrazySightApplication;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Restaurant;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import hd.com.lorvenia.crazysight.activitys.HDRestaurantDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 附近餐厅列表Fragment，参数中mode表示是按景点附近还是当前位置附近
 */

public class HDRestaurantFragment extends BaseFragment implements
		View.OnTouchListener, AdapterView.OnItemClickListener {

	/**
	 * Values of mode in the arguments; any value other than MODE_NEAR_SIGHT makes loadDatas use
	 * the device location.
	 */
	public static final int MODE_NEAR_SIGHT = 0;
	public static final int MODE_NEAR_LOCATION = 1;

	private MBListView mListView;
	private RestaurantAdapter mRestaurantsAdapter;
	public MBSmoothProgressView progressView = null;

	/**
	 * Page currently requested, starting at 1; raised before each load-more request and reset to 1
	 * by full loads.
	 */
	private int mPage = 1;
	private int mMode = MODE_NEAR_SIGHT;
	/**
	 * Backing data for RestaurantAdapter; replaced on page 1 and appended to on later pages.
	 */
	private List<Restaurant> mRestaurants = new ArrayList<Restaurant>();
	/**
	 * Sight coordinates from the arguments, sent only in MODE_NEAR_SIGHT.
	 */
	private double lat;
	private double lng;
	private View mStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = getView();
		// Inflates only when getView() returns no view.
		if (view == null) {
			view = inflater.inflate(R.layout.restaurant_fragment, container,
					false);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		mStatus = view.findViewById(R.id.status_restaurant);
		// Every status state forwards touches to onTouch, so a release on any of them retries the
		// load.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error)
				.setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		ViewUtils.statusLoading(mStatus);

		mListView = (MBListView) view
				.findViewById(R.id.pull_to_refresh_listview);
		// As the list's empty view, the status view shows whenever the adapter has no rows.
		mListView.setEmptyView(mStatus);
		progressView = (MBSmoothProgressView) getView().findViewById(
				R.id.progress_view);
		mListView.setProgressView(progressView);
		mRestaurantsAdapter = new RestaurantAdapter();
		mListView.setAdapter(mRestaurantsAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {

			@Override
			public void loadMore() {
				// The page is raised before the request so that MyResponseHandler can tell this
				// page's reply from older ones.
				mPage++;
				loadDatas(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(2);
				loadDatas(true);
			}
		});

		// With no rows yet a full load starts; otherwise the rows already held are redrawn.
		if (mRestaurantsAdapter.isEmpty()) {
			mListView.tryLoadAll();
		} else {
			mRestaurantsAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Reads mode and sight coordinates as the arguments are set. Missing keys give 0 and 0.0,
	 * which means MODE_NEAR_SIGHT at coordinates 0,0.
	 */
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mMode = args.getInt("mode");
		lat = args.getDouble("sightLat");
		lng = args.getDouble("sightLon");
	}

	/**
	 * Builds the request for mPage, resetting it to 1 first on a full load. Location comes from
	 * the sight coordinates or from Params.putLoc, depending on the mode.
	 */
	private void loadDatas(boolean isNew) {
		if (isNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params paras = new Params(getActivity());
		if (mMode == MODE_NEAR_SIGHT) {
			paras.put("lat", String.valueOf(lat));
			paras.put("lng", String.valueOf(lng));
		} else {
			paras.putLoc(getActivity());
		}
		paras.put("page", String.valueOf(mPage));
		paras.put("pagesize", "20");
		// The handler is given mPage as it is now, so later changes to mPage mark this response as
		// stale.
		HTTPREQ.SIGHT_NEARBY_STORE.execute("", paras, new MyResponseHandler(
				getActivity(), mPage));
	}

	/**
	 * Handles one page request; page holds the value mPage had when the request was sent.
	 */
	class MyResponseHandler extends MBJsonHttpResponseHandler {

		private int page;

		public MyResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// Success is applied only while the fragment is attached and this is still the latest
			// page. For example, a page-2 reply arriving after a refresh set mPage back to 1 is
			// dropped.
			if (getActivity() != null && page == mPage) {
				// Switches the status to empty; being the list's empty view, it is visible only if
				// the adapter still has no rows after this page is applied.
				ViewUtils.statusEmpty(mStatus);
				List<Restaurant> restaurants = PojoParser
						.parseRestaurant(response.toString());
				boolean isNoMore = restaurants == null
						|| restaurants.size() == 0;
				// A null or empty page shows the no-more footer, which marks the end of the list.
				if (isNoMore) {
					mListView.showFooterNoMore();
				} else {
					mListView.hideFooterView();
				}
				if (mPage <= 1) {
					mRestaurantsAdapter.setRestaurant(restaurants);
				} else {
					mRestaurantsAdapter.addRestaurant(restaurants);
				}
			}
		}

		/**
		 * The rollback only applies to the latest page above 1, so mPage never drops below 1 and a
		 * stale failure leaves it alone.
		 */
		@Override
		public void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			mListView.hideFooterView();
			// A failed page is asked for again by the next load-more.
			if (page == mPage && mPage > 1) mPage--;
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
			// Network errors and exceptions roll mPage back the same way as failures, e.g. 3 back
			// to 2, after showing their own status state.
			if (page == mPage && mPage > 1) mPage--;
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			ViewUtils.statusException(mStatus);
			if (page == mPage && mPage > 1) mPage--;
		}

	}

	public class RestaurantAdapter extends BaseAdapter {

		@Override
		public boolean isEmpty() {
			// A null or empty list counts as empty, which decides in onActivityCreated whether a
			// full load starts.
			return mRestaurants == null || mRestaurants.size() <= 0;
		}

		public int getCount() {
			return mRestaurants == null ? 0 : mRestaurants.size();
		}

		/**
		 * A null page becomes an empty list, so getView and addRestaurant can still use
		 * mRestaurants.
		 */
		public void setRestaurant(List<Restaurant> list) {
			mRestaurants = list == null ? new ArrayList<Restaurant>() : list;
			notifyDataSetChanged();
		}

		public void addRestaurant(List<Restaurant> list) {
			mRestaurants.addAll(list == null ? new ArrayList<Restaurant>()
					: list);
			notifyDataSetChanged();
		}

		/**
		 * Maps the rating to one of six icons by whole-star bands. For example, 3.5 falls in [3,4)
		 * and shows star_icon_3; below 1 shows star_icon_0 and 5 or more shows star_icon_5.
		 */
		private void setStar(ViewHolder holder, double star) {
			if (star < 1) {
				holder.star.setImageResource((R.drawable.star_icon_0));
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

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_restaurant, parent, false);
				holder = new ViewHolder();
				holder.photo = (ImageView) view.findViewById(R.id.photo);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.star = (ImageView) view.findViewById(R.id.star);
				holder.distance = (TextView) view.findViewById(R.id.distance);
				holder.average = (TextView) view.findViewById(R.id.average);
				holder.category = (TextView) view.findViewById(R.id.category);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Restaurant restaurant = mRestaurants.get(pos);
			// Appends the size suffix !215x215.jpg to food_image before loading the photo.
			loadPhoto(holder.photo,
					restaurant.food_image + "!215x215.jpg");
			holder.name.setText(restaurant.name);
			// star arrives as text and is parsed to a double for the band lookup.
			setStar(holder, Double.parseDouble(restaurant.star));
			holder.distance.setText(restaurant.getDistance());
			// A price of 0 leaves the average blank instead of showing 人均0元.
			if (restaurant.price == 0) {
				holder.average.setText("");
			} else {
				holder.average.setText("人均" + restaurant.price + "元");
			}
			holder.category.setText(restaurant.category);
			return view;
		}

		class ViewHolder {
			public ImageView photo;
			public TextView name;
			public ImageView star;
			public TextView distance;
			public TextView average;
			public TextView category;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Click positions include list headers, so the header count is subtracted before indexing;
		// taps on headers or past the data are ignored.
		int pos = position - mListView.getHeaderViewsCount();
		if (pos >= 0 && pos < mRestaurants.size()) {
			// The detail screen opens only from Ice Cream Sandwich upward; on older versions the
			// tap does nothing.
			if (CrazySightApplication.sysVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Restaurant restaurant = mRestaurants.get(position
						- mListView.getHeaderViewsCount());
				Intent intent = new Intent(getActivity(),
						HDRestaurantDetailActivity.class);
				intent.putExtra("restaurant_id",
						restaurant.restaurant_id);
				intent.putExtra("name", restaurant.name);
				startActivity(intent);
				ViewUtils.setEnterTransition(getActivity());
			}
		}
	}

	/**
	 * Consumes every touch on the status views and starts a full reload when the finger is
	 * released.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mListView.tryLoadAll();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Analytics timing under the name restaurant ends here and starts in onResume, in both
		// places only above Froyo.
		if (CrazySightApplication.sysVersion > Build.VERSION_CODES.FROYO) {
			AVAnalytics.onFragmentEnd("restaurant");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (CrazySightApplication.sysVersion > Build.VERSION_CODES.FROYO) {
			AVAnalytics.onFragmentStart("restaurant");
		}

	}

}
