/*
 * Shows one ticket order, looked up by the serial_id extra, with actions to cancel it or pay for
 * it. loadDetail switches to the status view, requests the order, stores it in mOrder, and lets
 * showOrder fill the fields and choose which buttons to show. A cancel is confirmed in a dialog,
 * then sent; on success it sets RESULT_OK for the caller and reloads the order. Paying fetches an
 * Alipay page address and opens it in WebViewActivity.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.api.Tongcheng;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.OrderDetail;
import com.lorvenia.crazysight.pad.model.Submit;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.URLEncodeUtils;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBDialog;

import org.json.JSONObject;

/**
 * One ticket order, by the serial_id extra (from OrderListActivity and OrderSuccessActivity):
 * what was ordered and its status, with cancelling while the order stands and paying an unpaid
 * online order.
 */
public class OrderDetailActivity extends BannerActivity implements View.OnTouchListener {
	/**
	 * Read once in onCreate and sent as serial_id with the detail, cancel and pay requests.
	 */
	private String mSerialId;
	/**
	 * Replaced by every successful detail reply; null when parsing fails, and showOrder is then
	 * not called.
	 */
	private OrderDetail mOrder;

	private View mContent;
	private View mStatus;
	private TextView mSerialView;
	private TextView mSightView;
	private TextView mTicketView;
	private TextView mDateView;
	private TextView mCountView;
	private TextView mPriceView;
	private TextView mPayModeView;
	private TextView mCreateTimeView;
	private TextView mStatusView;
	private View mPayButton;
	private View mCancelButton;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.order_detail_activity);
		setBannerTitle("订单详情");

		mSerialId = getIntent().getStringExtra("serial_id");

		mContent = findViewById(R.id.order_detail_content);
		mSerialView = (TextView) findViewById(R.id.order_detail_serial);
		mSightView = (TextView) findViewById(R.id.order_detail_sight);
		mTicketView = (TextView) findViewById(R.id.order_detail_ticket);
		mDateView = (TextView) findViewById(R.id.order_detail_date);
		mCountView = (TextView) findViewById(R.id.order_detail_count);
		mPriceView = (TextView) findViewById(R.id.order_detail_price);
		mPayModeView = (TextView) findViewById(R.id.order_detail_pay_mode);
		mCreateTimeView = (TextView) findViewById(R.id.order_detail_create_time);
		mStatusView = (TextView) findViewById(R.id.order_detail_status);
		mPayButton = findViewById(R.id.order_detail_pay);
		mCancelButton = findViewById(R.id.order_detail_cancel);
		mPayButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		mStatus = findViewById(R.id.status_order_detail);
		// The loading child is registered, but onTouch ignores it, so a tap while loading does not
		// send a second request.
		mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
		mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);

		loadDetail();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.order_detail_pay:
			loadPayUrl();
			break;
		case R.id.order_detail_cancel:
			final MBDialog dialog = new MBDialog(this);
			// The dialog is two fifths of the screen width, for example 512 px on a 1280 px wide
			// screen.
			dialog.setDialogSize(getResources().getDisplayMetrics().widthPixels * 2 / 5,
					ViewGroup.LayoutParams.WRAP_CONTENT)
					.setMessage("确定取消这个订单吗？")
					.setPositiveButton("取消订单", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							cancelOrder();
						}
					})
					.setNegativeButton("再想想", null)
					.show();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			// Only the empty, exception and network-error states retry; the loading state is left
			// alone.
			case R.id.status_empty:
			case R.id.status_exception:
			case R.id.status_network_error:
				loadDetail();
				break;
			}
		}
		// Every touch on the status children is consumed.
		return true;
	}

	private void loadDetail() {
		// The content is hidden on every load, including the reload after a cancel, so old fields
		// are not shown beside the loading state.
		mContent.setVisibility(View.GONE);
		mStatus.setVisibility(View.VISIBLE);
		ViewUtils.statusLoading(mStatus);

		Params params = new Params(this);
		params.put("serial_id", mSerialId);
		HTTPREQ.ORDER_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				// Stored before the null check, so a failed parse also clears the previous order.
				mOrder = PojoParser.parseOrderDetail(response.toString());
				if (mOrder == null) {
					ViewUtils.statusEmpty(mStatus);
					return;
				}
				showOrder();
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				ViewUtils.showRequestError(OrderDetailActivity.this, response.optString("msg"));
				ViewUtils.statusEmpty(mStatus);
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

	private void showOrder() {
		mStatus.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);

		mSerialView.setText(mOrder.getSerial_id());
		mSightView.setText(mOrder.getScenery_name());
		mTicketView.setText(mOrder.getPolicy_name());
		mDateView.setText(mOrder.getTravel_date());
		// Counts and prices get their unit suffixes, for example 3 tickets become "3张".
		mCountView.setText(mOrder.getTickets() + "张");
		mPriceView.setText(mOrder.getPrice() + "元");
		mPayModeView.setText(Tongcheng.getPModeString(mOrder.getPay_mode()));
		mCreateTimeView.setText(mOrder.getCreate_time());
		mStatusView.setText(Tongcheng.getOrderStatusString(mOrder));

		// Only a standing order (下单成功) can be cancelled or paid; paying is for an online order
		// that is still waiting for its money.
		boolean standing = mOrder.getOrderStatus() == 1;
		mCancelButton.setVisibility(standing ? View.VISIBLE : View.GONE);
		// Paying needs all three conditions. A standing online order with current pay status 1
		// shows both buttons; a standing order paid another way shows only cancel.
		mPayButton.setVisibility(standing && mOrder.getPay_mode() == Tongcheng.PMODE_ONLINE
				&& mOrder.getCurrentPayStatus() == 1 ? View.VISIBLE : View.GONE);
	}

	private void cancelOrder() {
		showLoading();
		Params params = new Params(this);
		params.put("serial_id", mSerialId);
		HTTPREQ.CANCEL_ORDER.execute("", params, new ActionResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				Toast.makeText(OrderDetailActivity.this, "订单已取消", Toast.LENGTH_SHORT).show();
				// Tells OrderListActivity to reload its rows; the status shown here is reloaded
				// from the server.
				setResult(RESULT_OK);
				loadDetail();
			}
		});
	}

	/**
	 * Asks for the order's Alipay page and opens it in WebViewActivity, which decodes the url.
	 */
	private void loadPayUrl() {
		showLoading();
		Params params = new Params(this);
		params.put("serial_id", mSerialId);
		HTTPREQ.ORDER_PAY_URL.execute("", params, new ActionResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				Submit submit = PojoParser.parseSubmit(response.toString());
				Intent webIntent = new Intent(OrderDetailActivity.this, WebViewActivity.class);
				// The address is encoded before it is passed, to match the decoding done by
				// WebViewActivity.
				webIntent.putExtra("url", URLEncodeUtils.encodeURL(submit.result.alipay_url));
				webIntent.putExtra("title", "支付宝支付");
				webIntent.putExtra("showBanner", true);
				startActivity(webIntent);
			}
		});
	}
}
