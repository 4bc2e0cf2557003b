/*
 * Shows the detail of one sight. It reads the sight id, name and coordinates from the arguments,
 * then sets up a list whose load action fetches ticket and detail data into the adapter.
 * loadDetail sends two requests back to back with the same params. The ticket response sets
 * isHasTicket. The detail response reaches the adapter only once that flag is true, polling for it
 * when the detail arrives first. Each request retries on failure with its own countdown, and
 * touching any status view starts a new load.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.SightDetail;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;

import hd.com.lorvenia.crazysight.adapters.HDSightDetailAdapter;

import org.json.JSONObject;

public class HDSightDetailFragment extends BaseFragment implements View.OnTouchListener{
	
	private MBListView mListView;
	private HDSightDetailAdapter mAdapter;
	
	private long mSightId;
	private String mSightName;
	/**
	 * These stay 0 until setArguments fills them. They are handed to the adapter when it is
	 * created in onActivityCreated, so they must be set before then.
	 */
	private double sightLat = 0;
	private double sightLon = 0;
	
	private View mStatus;
	/**
	 * Reload budget shared by every loadDetail call. Each unusable, failed or erroring detail
	 * response uses one, so 3 allows two reloads: 3→2 reloads, 2→1 reloads, 1→0 stops.
	 */
	private int maxTries = 3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {
		// Reuses the fragment's existing view when there is one, instead of inflating the layout
		// again.
		View view = getView();
		if (view == null) {
			view = inflater.inflate(R.layout.hd_sight_detail_view, container, false);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mStatus = getView().findViewById(R.id.status_ticket);
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		// Starts in the empty state; loadDetail switches it to loading.
		ViewUtils.statusEmpty(mStatus);
		
		mListView = (MBListView) getView().findViewById(R.id.main_list);
		mListView.setEmptyView(mStatus);
		mAdapter = new HDSightDetailAdapter(getActivity());
		mAdapter.setSightLat(sightLat);
		mAdapter.setSightLon(sightLon);
		mListView.setAdapter(mAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			
			@Override
			public void loadMore() {
			}
			
			@Override
			public void loadAll() {
				loadDetail();
			}
		});
		mListView.tryLoadAll();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTitle("景点详情");
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mSightId = args.getLong("sightId");
		mSightName = args.getString("sightName");
		// The stored profile location is only a fallback, because coordinates in the arguments
		// take precedence. For example, arguments with only sightLat keep the profile longitude.
		sightLat = ProfileConstant.getInstance(getActivity()).getLat();
		sightLon = ProfileConstant.getInstance(getActivity()).getLng();
		
		sightLat = args.getDouble("sightLat", sightLat);
		sightLon = args.getDouble("sightLon", sightLon);
	}
	
	/**
	 * Only the ticket response sets this, and the detail handlers read it to decide when the
	 * detail may be shown. Nothing here sets it back to false.
	 */
	boolean isHasTicket = false;
	public void loadDetail() {
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(getActivity());
		params.put("sight_id", String.valueOf(mSightId));
		// A zero id sends no request.
		if (mSightId == 0) {
			return;
		}
		HTTPREQ.SIGHT_TICKET.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			// Countdown kept per handler. Resends reuse this same handler, so 5 allows four
			// resends after the first attempt. Each loadDetail call creates a fresh handler with a
			// fresh count.
			private int maxCounts = 5;
			
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				SightDetailTicket ticket = PojoParser.parseSightDetailTicket(response.toString());
				if(ticket != null) {
					mAdapter.setTicket(ticket);
					isHasTicket = true;
				} else if (--maxCounts > 0) {
					HTTPREQ.SIGHT_TICKET.execute("", params, this);
				}
			}
			
			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				if (--maxCounts > 0) {
					HTTPREQ.SIGHT_TICKET.execute("", params, this);
				}
			}
			
			@Override
			protected void onMBRequestException() {
				super.onMBRequestException();
				if (--maxCounts > 0) {
					HTTPREQ.SIGHT_TICKET.execute("", params, this);
				}
			}
		});
		HTTPREQ.SIGHT_DETAIL_INFO.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				final SightDetail detail = PojoParser.parseSightDetail(response.toString());
				// A detail without sceneryName counts as unusable and triggers a full reload while
				// maxTries lasts.
				if(detail != null && detail.sceneryName != null) {
					if(isHasTicket) {
						mAdapter.setDetail(detail);						
					} else {
						// poll until the ticket has arrived before showing the detail
				        final Handler mHandler = new Handler();
				        mHandler.postDelayed(new Runnable(){
				        	// Checks every 100 ms. Counting down from 10 gives ten checks, about
				        	// one second, after which polling stops without showing the detail.
				        	private int maxPolls = 10;
				        	@Override
				        	public void run() {
				        		if(isHasTicket) {
					        		mAdapter.setDetail(detail);
									ViewUtils.statusEmpty(mStatus);
				        		} else if (--maxPolls > 0)
				        		mHandler.postDelayed(this, 100);
				        	}
				        }, 100);
					}
				} else if (--maxTries > 0) {
					// A reload resends both requests, so the ticket is fetched again as well.
					loadDetail();
				}
			}
			
			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				ViewUtils.statusNetworkError(mStatus);
				if (--maxTries > 0) {
					loadDetail();
				}
			}
			
			@Override
			protected void onMBRequestException() {
				super.onMBRequestException();
				ViewUtils.statusException(mStatus);
				if (--maxTries > 0) {
					loadDetail();
				}
			}
			
			@Override
			protected void onMBRequestFinish() {
				super.onMBRequestFinish();
				// Ends the list's loading state after the detail request. The ticket request never
				// touches the list.
				mListView.noFooterShowing(true);
				mListView.completeLoad();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP starts a load, so a tap triggers one load rather than one per touch
		// event.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			mListView.tryLoadAll();
		}
		// Returning true consumes every touch on the status views.
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only marks the adapter; no refresh or reload is started here.
		mAdapter.setConfigChanged(true);
	}
}
