/*
 * Builds the forum screen: a list of groups under a header holding a promo gallery, with a status
 * view that serves as the list's empty view and as retry buttons. onActivityCreated wires the
 * views and starts two independent requests. loadPomoData fills the gallery and re-requests on
 * empty, error or exception replies while a shared try budget lasts. loadGroups moves the status
 * view through loading, empty, network-error or exception states and fills the list from the first
 * category. Tapping the error or exception status reruns both requests through reloadData.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Category;
import com.lorvenia.crazysight.pad.model.Promo;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;

import hd.com.lorvenia.crazysight.adapters.HDForumAdapter;
import hd.com.lorvenia.crazysight.adapters.HDGalleryAdapter;
import hd.com.lorvenia.crazysight.widget.GalleryFlow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HDForumFragment extends BaseFragment implements View.OnClickListener {

	private MBListView mListView;
	private HDGalleryAdapter mPromoAdapter;
	private GalleryFlow mGalleryFlow;
	private HDForumAdapter mAdapter;
	private View mStatus;
	/**
	 * Retry budget shared by all promo requests. Each empty, failed or exceptional reply
	 * decrements it and re-requests while it stays above zero, so from 3 it goes 3→2 (retry), 2→1
	 * (retry), 1→0 (stop), at most three requests in a row.
	 */
	private int maxPromoTries = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forum_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		mStatus = view.findViewById(R.id.status_forum);
		mStatus.findViewById(R.id.status_network_error).setOnClickListener(
				this);
		mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
		View header = getActivity().getLayoutInflater().inflate(
				R.layout.list_header_forum, null, false);
		mPromoAdapter = new HDGalleryAdapter(getActivity());
		
		// Reset only here. reloadData does not restore it, so retries already spent stay spent.
		maxPromoTries = 3;
		mGalleryFlow = (GalleryFlow) header.findViewById(R.id.hd_gallery);
		mPromoAdapter = new HDGalleryAdapter(getActivity());
		mGalleryFlow.setAdapter(mPromoAdapter);
		mGalleryFlow.setOnItemClickListener(mPromoAdapter);
		mPromoAdapter.setPadding(110);
		mPromoAdapter.updateGalleryLayout(mGalleryFlow);
		loadPomoData();

		mListView = (MBListView) view.findViewById(R.id.forum_list);
		// Because mStatus is the empty view, its loading or error states are visible only while
		// the list has no groups.
		mListView.setEmptyView(mStatus);
		List<View> views = new ArrayList<View>();
		views.add(header);
		mAdapter = new HDForumAdapter(getActivity());
		mListView.setAdapter(mAdapter, views);
		loadGroups();
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		loadPomoData();
		loadGroups();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.status_network_error:
			reloadData();
			break;
		case R.id.status_exception:
			reloadData();
			break;
		default:
			break;
		}
	}

	private void loadPomoData() {
		Params params = new Params(getActivity());
		params.put("product_id", "2");

		HTTPREQ.FORUM_BANNER.execute("", params,
				new MBJsonHttpResponseHandler(getActivity()) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						List<Promo> promo = PojoParser.parsePromo(response
								.toString());
						if (promo != null && promo.size() > 0) {
							mPromoAdapter.setPomoData(promo);
							// With more than two promos the gallery starts on the second item, so
							// five promos select index 1. One or two promos start at index 0.
							mGalleryFlow.setSelection(promo.size() > 2 ? 1 : 0);
						} else {
							if (--maxPromoTries > 0) {
								loadPomoData();
							}
						}
					}

					@Override
					protected void onMBRequestError() {
						// The error branch also reports the network error before retrying. The
						// exception branch only retries.
						onNetworkError();
						if (--maxPromoTries > 0) {
							loadPomoData();
						}
					}
					
					@Override
					protected void onMBRequestException() {
						if (--maxPromoTries > 0) {
							loadPomoData();
						}
					}
				});
	}

	private void loadGroups() {
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());
		params.put("product_id", "2");

		HTTPREQ.GROUP_LIST.execute("", params,
				new MBJsonHttpResponseHandler(getActivity()) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						MB.debug(response.toString());

						// Set before parsing. Being the empty view, it shows only while the list
						// has no rows, so it serves as the result when no category arrives.
						ViewUtils.statusEmpty(mStatus);
						List<Category> cates = PojoParser
								.parseCategories(response.toString());

						// Only the first category's groups are shown; with none the empty status stays.
						if (cates == null || cates.size() == 0) {
							return;
						}
						Category c = cates.get(0);

						List<Category.Group> groups = c.getGroups();

						mAdapter.setGroups(groups);
					}

					@Override
					public void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
					}

					@Override
					protected void onMBRequestFinish() {
						super.onMBRequestFinish();
						// Ends the list's loading indicator and hides its footer when the request
						// finishes.
						mListView.noFooterShowing(true);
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
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		super.setTitle("旅游吧");
		super.updateConfig();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change such as rotation, the gallery layout is recomputed and the
		// list redrawn to fit the new size.
		mPromoAdapter.updateGalleryLayout(mGalleryFlow);
		mAdapter.notifyDataSetChanged();
	}

}
