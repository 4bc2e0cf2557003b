/*
 * Shows the user's ticket orders as a paged list, each row opening OrderDetailActivity.
 * MBListView's load action drives loadOrders: loadAll resets to page 1 and loadMore advances
 * mPage, and each request carries an OrderListResponseHandler that remembers its page so an
 * outdated success reply is dropped. Page 1 replaces the adapter's rows and later pages append to
 * them. The detail is opened for a result, and RESULT_OK (sent after a cancel) reloads the list
 * from page 1.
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
import android.widget.TextView;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.api.Tongcheng;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Order;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Paged list of the user's ticket orders, in the order the server sends them (newest first); a row
 * opens the order's detail.
 */
public class OrderListActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * The detail answers RESULT_OK after a cancel, and the list is then reloaded.
	 */
	private static final int REQ_ORDER_DETAIL = 0;

	private MBListView mListView;
	private OrderAdapter mAdapter;
	/**
	 * Status view for the list, set as its empty view, so it shows only while the adapter has no
	 * rows.
	 */
	private View mStatus;
	/**
	 * Page 1 replaces the list and higher pages append.
	 */
	private int mPage = 1;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.order_list_activity);

		findViewById(R.id.back_rl).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("景点订单");

		mStatus = findViewById(R.id.status_order_list);
		// All four status children, including loading, reload the list from page 1 when touched.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
		// Set before the adapter is attached, so the empty list first shows loading.
		ViewUtils.statusLoading(mStatus);

		mListView = (MBListView) findViewById(R.id.order_list);
		mListView.setEmptyView(mStatus);
		mListView.setProgressView((MBSmoothProgressView) findViewById(R.id.progress_view));
		mAdapter = new OrderAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {
			@Override
			public void loadMore() {
				// Incremented before the request so the handler captures the new page number.
				mPage++;
				loadOrders(false);
			}

			@Override
			public void loadAll() {
				mListView.setDownMode(2);
				loadOrders(true);
			}
		});

		mListView.tryLoadAll();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_rl:
			exit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the detail without cancelling, leaves the list
		// as it is.
		if (requestCode == REQ_ORDER_DETAIL && resultCode == RESULT_OK) {
			mListView.tryLoadAll();
		}
	}

	private void loadOrders(boolean isNew) {
		if (isNew) {
			// A full reload starts from page 1 so its reply replaces the rows.
			mPage = 1;
		}
		ViewUtils.statusLoading(mStatus);
		Params params = new Params(this);
		params.put("page", mPage);
		// The handler receives the page as it is now. A page 3 reply that arrives after a refresh
		// has set mPage to 1 is ignored.
		HTTPREQ.ORDER_LIST.execute("", params, new OrderListResponseHandler(this, mPage));
	}

	/**
	 * Remembers which page it asked for so that a stale reply is dropped.
	 */
	class OrderListResponseHandler extends MBJsonHttpResponseHandler {
		private int page;

		public OrderListResponseHandler(Context context, int page) {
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
			// Set before parsing, so a list that stays empty shows the empty state instead of
			// loading.
			ViewUtils.statusEmpty(mStatus);

			List<Order> orders = PojoParser.parseOrders(response.toString());
			// A null or empty page ends paging; on page 1 it also leaves an empty adapter.
			boolean noMore = orders == null || orders.size() == 0;
			if (noMore) {
				mListView.showFooterNoMore();
			} else {
				mListView.hideFooterView();
			}

			if (page == 1) {
				mAdapter.setOrders(orders);
			} else {
				mAdapter.addOrders(orders);
			}

			// On a pad the first page may not fill the screen, so the second one is asked for
			// right away.
			if (!noMore && page == 1 && DeviceUtil.isPad(getApplicationContext())) {
				// Only a non-empty first page on a pad triggers the extra load.
				mListView.tryLoadMore();
			}
		}

		@Override
		protected void onMBRequestFailure(JSONObject response) {
			super.onMBRequestFailure(response);
			// The server's msg field is shown and the loading state is replaced by empty.
			ViewUtils.showRequestError(OrderListActivity.this, response.optString("msg"));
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
			// The activity's shared network-error handling runs first, then the status view shows
			// the network error.
			OrderListActivity.this.onNetworkError();
			ViewUtils.statusNetworkError(mStatus);
		}

		@Override
		protected void onMBRequestException() {
			super.onMBRequestException();
			ViewUtils.statusException(mStatus);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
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

	private class OrderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private List<Order> mOrders = new ArrayList<Order>();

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(OrderListActivity.this).inflate(
						R.layout.list_item_order, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.sight = (TextView) view.findViewById(R.id.order_sight);
				holder.status = (TextView) view.findViewById(R.id.order_status);
				holder.ticket = (TextView) view.findViewById(R.id.order_ticket);
				holder.date = (TextView) view.findViewById(R.id.order_date);
				holder.count = (TextView) view.findViewById(R.id.order_count);
				holder.price = (TextView) view.findViewById(R.id.order_price);
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			Order order = mOrders.get(position);
			holder.sight.setText(order.getScenery_name());
			holder.status.setText(Tongcheng.getOrderStatusString(order));
			holder.ticket.setText(order.getPolicy_name());
			holder.date.setText("游玩日期：" + order.getTravel_date());
			holder.count.setText(order.getTickets() + "张");
			holder.price.setText(order.getPrice() + "元");
			return view;
		}

		public void setOrders(List<Order> orders) {
			// A null page becomes an empty list; otherwise the given list is kept as it is, and
			// later pages are appended into it.
			mOrders = orders == null ? new ArrayList<Order>() : orders;
			notifyDataSetChanged();
		}

		public void addOrders(List<Order> orders) {
			if (orders != null) {
				mOrders.addAll(orders);
			}
			notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows count in the position; the refresh header and the footer fall outside
			// the orders and are ignored.
			position = position - mListView.getHeaderViewsCount();
			// Clicks on the refresh header or footer fall outside the rows and are ignored.
			if (position < 0 || position >= mOrders.size()) {
				return;
			}
			Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
			// The extra's name must match what OrderDetailActivity reads in onCreate.
			intent.putExtra("serial_id", mOrders.get(position).getSerial_id());
			// Opened for a result so that a cancel there reloads this list through
			// onActivityResult.
			startActivityForResult(intent, REQ_ORDER_DETAIL);
			// The transition is set after the activity is started.
			ViewUtils.setEnterTransition(OrderListActivity.this);
		}

		class ViewHolder {
			public TextView sight;
			public TextView status;
			public TextView ticket;
			public TextView date;
			public TextView count;
			public TextView price;
		}
	}
}
