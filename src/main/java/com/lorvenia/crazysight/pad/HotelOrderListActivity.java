/*
 * Shows the user's hotel orders as a paged list with a detail pane beside it, all in one screen.
 * MBListView's load action drives loadOrders: loadAll resets to page 1 and loadMore advances
 * mPage, and each request carries a HotelOrderListResponseHandler that remembers its page so an
 * outdated success reply is dropped. Tapping a row stores its serial id in mSerialId and calls
 * loadDetail, whose reply is ignored once another row has been tapped. showDetail fills the pane,
 * decides whether cancelling is offered and copies the status back into the row. A cancel is
 * confirmed in a dialog, sent by cancelOrder, and followed by a fresh loadDetail.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.HotelOrder;
import com.lorvenia.crazysight.pad.model.HotelOrderDetail;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBDialog;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The user's hotel orders: a paged list on the left, and on the right the detail of the order
 * tapped, which can be cancelled there.
 */
public class HotelOrderListActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	private MBListView mListView;
	private HotelOrderAdapter mAdapter;
	/**
	 * Status view for the list, set as its empty view, so it shows only while the adapter has no
	 * rows; a tap on any of its four children reloads from page 1.
	 */
	private View mStatus;
	/**
	 * Page 1 replaces the list and higher pages append.
	 */
	private int mPage = 1;

	/**
	 * The order shown in the detail pane, null before a row is tapped.
	 */
	private String mSerialId;
	/**
	 * Shown until the first row is tapped; loadDetail hides it and nothing in this class shows it
	 * again.
	 */
	private View mDetailHint;
	private View mDetailContent;
	/**
	 * Status view for the detail pane, with its own retry listener set up in initDetailPane.
	 */
	private View mDetailStatus;
	private TextView mHotelNameView;
	private TextView mOrderStatusView;
	private TextView mRoomNameView;
	private TextView mArriveDateView;
	private TextView mLeaveDateView;
	private TextView mRoomsView;
	private TextView mGuestView;
	private TextView mPhoneView;
	private TextView mPriceView;
	private TextView mCreateDateView;
	private TextView mSerialView;
	/**
	 * Visible only for the statuses showDetail accepts, so cancelOrder runs only after a detail
	 * has been shown and mSerialId is set.
	 */
	private View mCancelButton;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.hotel_order_list_activity);

		findViewById(R.id.back_rl).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("酒店订单");

		mStatus = findViewById(R.id.status_hotel_order_list);
		// The loading child is included, so a tap while loading also restarts the list load.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		// Set before the adapter is attached, so the empty list first shows loading rather than
		// empty.
		ViewUtils.statusLoading(mStatus);

		mListView = (MBListView) findViewById(R.id.hotel_order_list);
		mListView.setEmptyView(mStatus);
		mListView.setProgressView((MBSmoothProgressView) findViewById(R.id.progress_view));
		mAdapter = new HotelOrderAdapter();
		mListView.setAdapter(mAdapter);
		// The adapter handles clicks itself, because it owns the rows that the click positions are
		// mapped onto.
		mListView.setOnItemClickListener(mAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				// Incremented before the request so the handler captures the new page; after page
				// 2 has been shown, the next loadMore asks for page 3.
				mPage++;
				loadOrders(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(2);
				loadOrders(true);
			}
		});

		initDetailPane();

		// The first load is not started directly; the list view is asked to reload, which leads
		// back to the load action above.
		mListView.tryLoadAll();
	}

	private void initDetailPane() {
		mDetailHint = findViewById(R.id.hotel_order_detail_hint);
		mDetailContent = findViewById(R.id.hotel_order_detail_content);
		mHotelNameView = (TextView) findViewById(R.id.hotel_order_detail_hotel_name);
		mOrderStatusView = (TextView) findViewById(R.id.hotel_order_detail_status);
		mRoomNameView = (TextView) findViewById(R.id.hotel_order_detail_room_name);
		mArriveDateView = (TextView) findViewById(R.id.hotel_order_detail_arrive_date);
		mLeaveDateView = (TextView) findViewById(R.id.hotel_order_detail_leave_date);
		mRoomsView = (TextView) findViewById(R.id.hotel_order_detail_rooms);
		mGuestView = (TextView) findViewById(R.id.hotel_order_detail_guest);
		mPhoneView = (TextView) findViewById(R.id.hotel_order_detail_phone);
		mPriceView = (TextView) findViewById(R.id.hotel_order_detail_price);
		mCreateDateView = (TextView) findViewById(R.id.hotel_order_detail_create_date);
		mSerialView = (TextView) findViewById(R.id.hotel_order_detail_serial);
		mCancelButton = findViewById(R.id.hotel_order_detail_cancel);
		mCancelButton.setOnClickListener(this);

		mDetailStatus = findViewById(R.id.status_hotel_order_detail);
		View.OnTouchListener retry = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The loading child is excluded, so a tap while a detail request is in flight does
				// not send a second one.
				if (event.getAction() == MotionEvent.ACTION_UP && v.getId() != R.id.status_loading) {
					loadDetail();
				}
				// Every touch is consumed, whether or not it started a reload.
				return true;
			}
		};
		mDetailStatus.findViewById(R.id.status_loading).setOnTouchListener(retry);
		mDetailStatus.findViewById(R.id.status_empty).setOnTouchListener(retry);
		mDetailStatus.findViewById(R.id.status_network_error).setOnTouchListener(retry);
		mDetailStatus.findViewById(R.id.status_exception).setOnTouchListener(retry);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_rl:
			exit();
			break;
		case R.id.hotel_order_detail_cancel:
			final MBDialog dialog = new MBDialog(this);
			// The dialog is two fifths of the screen width; on a 1280 px wide screen that is 512
			// px.
			dialog.setDialogSize(getResources().getDisplayMetrics().widthPixels * 2 / 5,
					ViewGroup.LayoutParams.WRAP_CONTENT)
					.setMessage("确定取消这个酒店订单吗？")
					.setPositiveButton("取消订单", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The dialog is closed before the request starts so it does not stay
							// over the loading state.
							dialog.dismiss();
							cancelOrder();
						}
					})
					.setNegativeButton("再想想", null)
					.show();
			break;
		}
	}

	private void loadOrders(boolean isNew) {
		if (isNew) {
			// A full reload starts from page 1 so the reply replaces the rows instead of appending
			// to them.
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(this);
		params.put("page", mPage);
		// The handler receives mPage as it is now. If page 3 is pending when a refresh sets mPage
		// back to 1, page 3's reply finds 3 ≠ 1 and is dropped.
		HTTPREQ.HOTEL_ORDER_LIST.execute("", params, new HotelOrderListResponseHandler(this, mPage));
	}

	/**
	 * Remembers which page it asked for so that a stale reply is dropped.
	 */
	class HotelOrderListResponseHandler extends MBJsonHttpResponseHandler {
		private int page;

		public HotelOrderListResponseHandler(Context context, int page) {
			super(context);
			this.page = page;
		}

		@Override
		protected void onMBRequestSuccess(JSONObject response) {
			super.onMBRequestSuccess(response);
			// Only the success path checks for staleness; failure, error and exception still
			// update the status view.
			if (page != mPage) {
				return;
			}
			// Set before parsing, so if the list is still empty afterwards the empty view says
			// "empty" rather than "loading".
			ViewUtils.statusEmpty(mStatus);

			List<HotelOrder> orders = PojoParser.parseHotelOrders(response.toString());
			// A null or empty page means the end has been reached; on page 1 this also leaves the
			// adapter with an empty list.
			boolean noMore = orders == null || orders.size() == 0;
			if (noMore) {
				mListView.showFooterNoMore();
			} else {
				mListView.hideFooterView();
			}

			// Page 1 replaces the rows and any higher page is appended.
			if (page == 1) {
				mAdapter.setOrders(orders);
			} else {
				mAdapter.addOrders(orders);
			}

			// On a pad the first page may not fill the screen, so the second one is asked for
			// right away.
			if (!noMore && page == 1 && DeviceUtil.isPad(getApplicationContext())) {
				mListView.tryLoadMore();
			}
		}

		@Override
		protected void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			// The server's msg field is shown, and the empty state replaces the loading one.
			ViewUtils.showRequestError(HotelOrderListActivity.this, response.optString("msg"));
			ViewUtils.statusEmpty(mStatus);
		}

		@Override
		protected void onMBRequestFinish() {
			super.onMBRequestFinish();
			// Returns the list view to its idle load state once the request is done.
			mListView.completeLoad();
		}

		@Override
		protected void onMBRequestError() {
			super.onMBRequestError();
			// The activity's shared network-error handling runs first, then the list's status view
			// shows the network error.
			HotelOrderListActivity.this.onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			ViewUtils.statusException(mStatus);
		}
	}

	/**
	 * Loads the order mSerialId into the detail pane.
	 */
	private void loadDetail() {
		// Captured so that each reply can be compared with the row selected when it arrives. If
		// row A and then row B are tapped, A's reply sees mSerialId equal to B and does nothing.
		final String serialId = mSerialId;
		// Hint and content are hidden together, so only the status view is visible while loading,
		// including on a reload after a cancel.
		mDetailHint.setVisibility(View.GONE);
		mDetailContent.setVisibility(View.GONE);
		mDetailStatus.setVisibility(View.VISIBLE);
		ViewUtils.statusLoading(mDetailStatus);

		Params params = new Params(this);
		params.put("serial_id", serialId);
		HTTPREQ.HOTEL_ORDER_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				// Another row was tapped meanwhile: its own reply fills the pane.
				if (!serialId.equals(mSerialId)) {
					return;
				}
				HotelOrderDetail detail = PojoParser.parseHotelOrderDetail(response.toString());
				// An unparseable detail leaves the pane in its empty state rather than showing
				// stale fields.
				if (detail == null) {
					ViewUtils.statusEmpty(mDetailStatus);
					return;
				}
				showDetail(detail);
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				if (!serialId.equals(mSerialId)) {
					return;
				}
				ViewUtils.showRequestError(HotelOrderListActivity.this, response.optString("msg"));
				ViewUtils.statusEmpty(mDetailStatus);
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				// The network-error handling runs even for a stale reply; only the pane's status
				// depends on the row still being selected.
				onNetworkError();
				if (serialId.equals(mSerialId)) {
					ViewUtils.statusNetworkError(mDetailStatus);
				}
			}

			@Override
			protected void onMBRequestException() {
				super.onMBRequestException();
				if (serialId.equals(mSerialId)) {
					ViewUtils.statusException(mDetailStatus);
				}
			}
		});
	}

	private void showDetail(HotelOrderDetail detail) {
		// Swaps the status view for the filled content; this is the only place in the class that
		// shows the content.
		mDetailStatus.setVisibility(View.GONE);
		mDetailContent.setVisibility(View.VISIBLE);

		mHotelNameView.setText(detail.getHotel_name());
		mOrderStatusView.setText(detail.getHotelOrderStatutsString());
		mRoomNameView.setText(detail.getRoom_name());
		mArriveDateView.setText(detail.getArrive_date());
		mLeaveDateView.setText(detail.getLeave_date());
		// The room count and price get their unit suffixes here, for example 2 becomes "2间".
		mRoomsView.setText(detail.getRooms() + "间");
		mGuestView.setText(detail.getGuest_name());
		mPhoneView.setText(detail.getContact_phone());
		mPriceView.setText(detail.getPrice() + "元");
		mCreateDateView.setText(detail.getCreate_date());
		mSerialView.setText(detail.getSerial_id());

		// An order waiting for confirmation, confirmed or kept aside can still be cancelled;
		// cancelled, cancelling, stayed or not-stayed ones cannot.
		int status = detail.getStatus();
		mCancelButton.setVisibility(status == 1 || status == 3 || status == 6 ? View.VISIBLE : View.GONE);

		// The row shows the status just read, so a cancel shows there too.
		mAdapter.updateStatus(detail.getSerial_id(), status);
	}

	private void cancelOrder() {
		showLoading();
		Params params = new Params(this);
		// The currently selected order is the one cancelled; the button can only be reached after
		// showDetail.
		params.put("serial_id", mSerialId);
		HTTPREQ.CANCEL_HOTEL_ORDER.execute("", params, new ActionResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				Toast.makeText(HotelOrderListActivity.this, "订单已取消", Toast.LENGTH_SHORT).show();
				// Reloading the detail goes through showDetail, which updates the row's status
				// too, so the list needs no reload after a cancel.
				loadDetail();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any status child, including loading, restarts the list from page 1 on finger up.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.status_loading:
			case R.id.status_empty:
			case R.id.status_exception:
			case R.id.status_network_error:
				mListView.tryLoadAll();
				break;
			}
		}
		return true;
	}

	private class HotelOrderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		/**
		 * setOrders keeps the list it is given rather than copying it, and addOrders then appends
		 * into that same list.
		 */
		private List<HotelOrder> mOrders = new ArrayList<HotelOrder>();

		@Override
		public int getCount() {
			return mOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are inflated only when no recycled view is offered; their TextViews are cached
			// in a ViewHolder kept in the view's tag.
			if (view == null) {
				view = LayoutInflater.from(HotelOrderListActivity.this).inflate(
						R.layout.list_item_hotel_order, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.hotelName = (TextView) view.findViewById(R.id.hotel_order_hotel_name);
				holder.status = (TextView) view.findViewById(R.id.hotel_order_status);
				holder.arriveDate = (TextView) view.findViewById(R.id.hotel_order_arrive_date);
				holder.price = (TextView) view.findViewById(R.id.hotel_order_price);
				holder.createDate = (TextView) view.findViewById(R.id.hotel_order_create_date);
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			HotelOrder order = mOrders.get(position);
			holder.hotelName.setText(order.getHotel_name());
			holder.status.setText(order.getHotelOrderStatutsString());
			holder.arriveDate.setText("入住日期：" + order.getArrive_date());
			holder.price.setText(order.getPrice() + "元");
			holder.createDate.setText("下单时间：" + order.getCreate_date());
			return view;
		}

		public void setOrders(List<HotelOrder> orders) {
			// A null page becomes an empty list, so getCount, addOrders and updateStatus never
			// meet null.
			mOrders = orders == null ? new ArrayList<HotelOrder>() : orders;
			notifyDataSetChanged();
		}

		public void addOrders(List<HotelOrder> orders) {
			if (orders != null) {
				mOrders.addAll(orders);
			}
			notifyDataSetChanged();
		}

		public void updateStatus(String serialId, int status) {
			for (HotelOrder order : mOrders) {
				// Every row whose serial id matches is updated, and rows without a serial id are
				// skipped.
				if (order.getSerial_id() != null && order.getSerial_id().equals(serialId)) {
					order.setStatus(status);
				}
			}
			// The list is redrawn even when no row matched.
			notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows count in the position; the refresh header and the footer fall outside
			// the orders and are ignored.
			position = position - mListView.getHeaderViewsCount();
			if (position < 0 || position >= mOrders.size()) {
				return;
			}
			// The selection is stored before loading, because loadDetail and its reply both read
			// mSerialId.
			mSerialId = mOrders.get(position).getSerial_id();
			loadDetail();
		}

		class ViewHolder {
			public TextView hotelName;
			public TextView status;
			public TextView arriveDate;
			public TextView price;
			public TextView createDate;
		}
	}
}
