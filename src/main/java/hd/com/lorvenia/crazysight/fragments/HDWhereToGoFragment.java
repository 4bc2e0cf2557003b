/*
 * Lists the hot sights of the user's province page by page, 24 per request. The list's load action
 * drives paging: loadAll resets to page 1 and replaces the adapter's data, while loadMore advances
 * mPage and appends. Requests use the stored province id when one is set, otherwise the device
 * location. A province-change broadcast clears the list and reloads it, and taps on the
 * network-error or exception views load again from the start. The load actions and the response
 * handlers share mPage, and the handlers roll it back when a later page fails.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Intent;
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
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ReceiverManager;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;

import hd.com.lorvenia.crazysight.adapters.HDWhereToGoAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HDWhereToGoFragment extends BaseFragment implements android.view.View.OnClickListener {
	private MBListView mListView;
	private HDWhereToGoAdapter mAdapter;
	
	/**
	 * Page to request next, starting at 1. loadMore advances it before requesting, and the failure
	 * handlers undo that step.
	 */
	private int mPage = 1;
	
	private View mStatus;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hd_where_to_go, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mStatus = getView().findViewById(R.id.status_where_to_go);
		mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
		mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
		
		mListView = (MBListView) getView().findViewById(R.id.where_to_go_listview);
		mListView.setEmptyView(mStatus);
		mAdapter = new HDWhereToGoAdapter(getActivity());
		mListView.setAdapter(mAdapter, 0, 2);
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
		// Registered broadcasts arrive through the listener below, which reacts only to this
		// action.
		mReceiverManager.registerReceiver("ACTION_PROVINCE_CHANGED");
		mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
			@Override
			public void onReceive(Intent intent) {
				if ("ACTION_PROVINCE_CHANGED".equals(intent.getAction())) {
					MB.print("com.lorvenia.crazysight", "location province name is " + ProfileConstant.getInstance(getActivity()).getProvinceName() + " action is " + intent.getAction());
					// Empties the adapter at once so that rows of the previous province are not
					// shown while the new list loads.
					mAdapter.setSights(new ArrayList<Sight>());
					mAdapter.notifyDataSetChanged();
					mListView.tryLoadAll();
				}
			}
		});
		mListView.tryLoadAll();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.status_network_error:
			mListView.tryLoadAll();
			break;
		case R.id.status_exception:
			mListView.tryLoadAll();
			break;
		}
	}
	
	/**
	 * isNew restarts at page 1, which makes the success handler replace the list rather than
	 * append to it.
	 */
	private void loadDatas(boolean isNew) {
		if(isNew) {
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		final Params params = new Params(getActivity());
		// -1 means no province id is stored, so the request falls back to location parameters.
		if (getMyProvinceId() != -1) {
			params.put("province_id", getMyProvinceId());
		} else {
			params.putLoc(getActivity());
		}
		params.put("page", String.valueOf(mPage));
		params.put("pagesize", "24");
		// Records the page this request is for, so each handler can tell whether mPage still
		// points at it. If page 3 fails while mPage is 3, mPage goes back to 2 and the next
		// loadMore asks for 3 again. If a reset has made mPage 1 in the meantime, it is left
		// alone.
		final int page = mPage;
		HTTPREQ.PROVINCE_HOT_SIGHT.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				// Drops the response once the fragment no longer has an activity.
				if(getActivity() != null) {
					ViewUtils.statusEmpty(mStatus);
					List<Sight> sights = PojoParser.parseHotSights(response.toString());
					// A null or empty page ends paging, and the footer then shows that nothing
					// more exists.
					if(sights == null || sights.size() == 0) {
						mNoMore = true;
					} else {
						mNoMore = false;
					}
					if(mNoMore) {
						mListView.showFooterNoMore();
					} else {
						mListView.hideFooterView();
					}
					// Page 1 replaces the whole list; later pages are appended.
					if(mPage == 1) {
						mAdapter.setSights(sights);
					} else {
						mAdapter.addSights(sights);
					}
				}
			}
			
			@Override
			public void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				// A failed page is asked for again by the next load-more.
				if (page == mPage && mPage > 1) mPage--;
			}
			
			@Override
			protected void onMBRequestFinish() {
				super.onMBRequestFinish();
				// Ends the list's loading state when the request finishes.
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
	public void onResume() {
		super.onResume();
		super.setTitle("发现");
		super.updateConfig();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws the rows for the new configuration without loading again.
		mAdapter.notifyDataSetChanged();
	}
}
