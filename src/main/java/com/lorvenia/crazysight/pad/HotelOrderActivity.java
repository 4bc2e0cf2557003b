/*
 * Reads the booking facts from the intent, picks the one guarantee rule that applies, then keeps
 * the room count, total price and guarantee section in step as the user changes rooms or arrival
 * time. setRooms and the arrival spinner both end in updateGuarantee, which recalculates the
 * DanBao and shows the card fields only when a guarantee is needed. submit checks the fields in
 * order, adds card data only when a guarantee is needed, sends the order, and on success opens the
 * order list and closes this screen. The bank chosen in BankListActivity comes back through
 * onActivityResult.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.model.DanBao;
import com.lorvenia.crazysight.pad.model.RoomInfo;
import com.lorvenia.crazysight.pad.model.Submit;
import com.lorvenia.crazysight.pad.util.DateUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ValidateUtil;
import com.lorvenia.crazysight.pad.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Books a room of a hotel with the extras HDHotelDetailActivity (or LoginActivity on its behalf)
 * sends: how many rooms, the latest arrival time, the guest and a contact phone, and a guarantee
 * card when the room's policy asks for one. On success the hotel orders are shown.
 */
public class HotelOrderActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code for the bank picker, matched again in onActivityResult.
	 */
	private static final int REQ_PICK_BANK = 0;
	private static final int MIN_ROOMS = 1;
	/**
	 * The latest arrival times offered, and the hour of each that the guarantee rule compares with
	 * the policy's overTime.
	 */
	private static final String[] ARRIVE_TIMES = { "18:00前", "20:00前", "22:00前", "24:00前" };
	/**
	 * Indexed in step with ARRIVE_TIMES, so one spinner position picks both: position 2 is
	 * "22:00前" and hour 22.
	 */
	private static final int[] ARRIVE_HOURS = { 18, 20, 22, 24 };

	/**
	 * Dates go to the server in this format, while mShowDateFormat is used only for the on-screen
	 * text.
	 */
	private final String mArgumentDateFormat = "yyyy-MM-dd";
	private final String mShowDateFormat = "MM月dd日";

	private long mHotelId;
	private long mPolicyId;
	private long mRoomTypeId;
	private String mHotelName;
	private Date mComeDate;
	private Date mLeaveDate;
	private int mOrderPrice;
	private int mAvgPrice;
	private int mNights;

	private int mRooms = MIN_ROOMS;
	/**
	 * Starts at 18 to match the spinner's first entry before any selection arrives.
	 */
	private int mArriveHour = ARRIVE_HOURS[0];
	/**
	 * The guarantee rule of the policy that applies to the come date; null when the room has none.
	 */
	private DanBao mDanBao;
	private String mBank;

	private TextView mRoomsView;
	private View mMinusView;
	private View mPlusView;
	private TextView mTotalPriceView;
	private EditText mGuestNameView;
	private EditText mContactPhoneView;
	private View mGuaranteeView;
	private TextView mGuaranteeReasonView;
	private TextView mBankView;
	private EditText mCardNoView;
	private EditText mCardHolderView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_order_activity);
		((TextView) findViewById(R.id.title)).setText("酒店预订");
		findViewById(R.id.back_rl).setOnClickListener(this);

		Intent intent = getIntent();
		mHotelId = intent.getLongExtra("hotelId", 0);
		// -1 stands in when the extra is absent, and it is sent as the policy_id as it is.
		mPolicyId = intent.getLongExtra("policyId", -1);
		mRoomTypeId = intent.getLongExtra("roomTypeId", -1);
		mHotelName = intent.getStringExtra("hotelName");
		mComeDate = (Date) intent.getSerializableExtra("comeDate");
		mLeaveDate = (Date) intent.getSerializableExtra("leaveDate");
		// RoomInfo.getPolicy() hands over an ArrayList, or null when the room has no policy.
		ArrayList<RoomInfo.Policy> policies = (ArrayList<RoomInfo.Policy>) intent.getSerializableExtra("policy");
		mOrderPrice = intent.getIntExtra("orderPrice", 0);
		mAvgPrice = intent.getIntExtra("avgPrice", 0);
		// mNights only labels the text; the price itself comes from orderPrice.
		mNights = DateUtil.calDayDiff(mComeDate, mLeaveDate);

		// Of several policies the one with the highest level applies: one whose peak dates hold
		// the come date ranks above the general ones.
		RoomInfo.Policy chosen = null;
		if (policies != null) {
			// Example: levels 1, 2, 2 pick the second policy, because the strict > keeps the first
			// of equal levels; the first policy always wins while mDanBao is still null.
			for (RoomInfo.Policy policy : policies) {
				DanBao danBao = new DanBao(policy, mComeDate);
				if (mDanBao == null || danBao.getLevel() > mDanBao.getLevel()) {
					mDanBao = danBao;
					chosen = policy;
				}
			}
		}
		TextView policyView = (TextView) findViewById(R.id.hotel_order_policy);
		// The description is shown only for the chosen policy and only when it has text; otherwise
		// the row is hidden.
		if (chosen != null && !TextUtils.isEmpty(chosen.getDescription())) {
			policyView.setText(chosen.getDescription());
		} else {
			policyView.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.hotel_order_hotel_name)).setText(mHotelName);
		((TextView) findViewById(R.id.hotel_order_dates)).setText("入住 "
				+ DateUtil.getDateString(mComeDate, mShowDateFormat) + "　离店 "
				+ DateUtil.getDateString(mLeaveDate, mShowDateFormat) + "　共" + mNights + "晚");
		((TextView) findViewById(R.id.hotel_order_avg_price)).setText("均价" + mAvgPrice + "元/晚");

		mRoomsView = (TextView) findViewById(R.id.hotel_order_rooms);
		mMinusView = findViewById(R.id.hotel_order_rooms_minus);
		mPlusView = findViewById(R.id.hotel_order_rooms_plus);
		mMinusView.setOnClickListener(this);
		mPlusView.setOnClickListener(this);
		mTotalPriceView = (TextView) findViewById(R.id.hotel_order_total_price);

		Spinner arriveTime = (Spinner) findViewById(R.id.hotel_order_arrive_time);
		ArrayAdapter<String> arriveAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ARRIVE_TIMES);
		arriveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		arriveTime.setAdapter(arriveAdapter);
		arriveTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The hour changes the guarantee outcome, so it is recalculated on every
				// selection.
				mArriveHour = ARRIVE_HOURS[position];
				updateGuarantee();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mGuestNameView = (EditText) findViewById(R.id.hotel_order_guest_name);
		mContactPhoneView = (EditText) findViewById(R.id.hotel_order_contact_phone);

		mGuaranteeView = findViewById(R.id.hotel_order_guarantee);
		mGuaranteeReasonView = (TextView) findViewById(R.id.hotel_order_guarantee_reason);
		mBankView = (TextView) findViewById(R.id.hotel_order_bank);
		mCardNoView = (EditText) findViewById(R.id.hotel_order_card_no);
		mCardHolderView = (EditText) findViewById(R.id.hotel_order_card_holder);
		findViewById(R.id.hotel_order_bank_row).setOnClickListener(this);

		findViewById(R.id.hotel_order_submit).setOnClickListener(this);

		// This must run after all the views above are found, since setRooms writes the count and
		// price and updateGuarantee touches the guarantee views.
		setRooms(MIN_ROOMS);
	}

	private void setRooms(int rooms) {
		mRooms = rooms;
		mRoomsView.setText(String.valueOf(rooms));
		// The minus control is disabled at one room, so the buttons cannot take the count below
		// MIN_ROOMS; nothing here caps the plus side.
		mMinusView.setEnabled(rooms > MIN_ROOMS);
		// orderPrice is one room for the whole stay.
		mTotalPriceView.setText(mNights + "晚 × " + rooms + "间　总价：" + getTotalPrice() + "元");
		updateGuarantee();
	}

	private int getTotalPrice() {
		// Example: orderPrice 600 for the stay and 3 rooms give 1800, in int arithmetic.
		return mOrderPrice * mRooms;
	}

	private boolean isNeedDanBao() {
		return mDanBao != null && mDanBao.isNeedDanBao();
	}

	/**
	 * Works the guarantee out again for the rooms and arrival time chosen, and shows the card
	 * fields only when it is needed.
	 */
	private void updateGuarantee() {
		if (mDanBao == null) {
			mGuaranteeView.setVisibility(View.GONE);
			return;
		}
		// cal updates mDanBao in place for the current hour and room count; isNeedDanBao and the
		// getters below read that latest result.
		mDanBao.cal(mArriveHour, mRooms);
		if (!mDanBao.isNeedDanBao()) {
			mGuaranteeView.setVisibility(View.GONE);
			return;
		}

		String reason;
		// Any type other than over-rooms or over-time gets the general reason.
		switch (mDanBao.getDanBaoType()) {
		case DanBao.DANBAO_TYPE_OVER_ROOMS:
			reason = "预订超过" + mDanBao.getOverRooms() + "间房需要信用卡担保";
			break;
		case DanBao.DANBAO_TYPE_OVER_TIME:
			reason = "到店时间较晚，需要信用卡担保";
			break;
		default:
			reason = "该房型需要信用卡担保";
			break;
		}
		// isNeedQuanE decides whether the whole stay or only the first night is guaranteed.
		reason += mDanBao.isNeedQuanE() ? "（担保全部房费）" : "（担保首晚房费）";
		mGuaranteeReasonView.setText(reason);
		mGuaranteeView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_rl:
			exit();
			break;
		case R.id.hotel_order_rooms_minus:
			setRooms(mRooms - 1);
			break;
		case R.id.hotel_order_rooms_plus:
			setRooms(mRooms + 1);
			break;
		case R.id.hotel_order_bank_row:
			startActivityForResult(new Intent(this, BankListActivity.class), REQ_PICK_BANK);
			ViewUtils.setEnterTransition(this);
			break;
		case R.id.hotel_order_submit:
			submit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data keeps the bank chosen before.
		if (requestCode == REQ_PICK_BANK && resultCode == RESULT_OK && data != null) {
			mBank = data.getStringExtra("bank");
			mBankView.setText(mBank);
		}
	}

	private void submit() {
		final String guestName = mGuestNameView.getText().toString().trim();
		final String contactPhone = mContactPhoneView.getText().toString().trim();
		final String cardNo = mCardNoView.getText().toString().trim();
		final String cardHolder = mCardHolderView.getText().toString().trim();
		// Reads the result of the last updateGuarantee call, so it matches what the form currently
		// shows.
		final boolean guarantee = isNeedDanBao();

		// The first field that fails shows its own toast.
		if (!validateNotNull(guestName, "入住人不能为空")) {
			return;
		}
		if (!ValidateUtil.validateNumber(contactPhone)) {
			Toast.makeText(this, "手机号码填写错误", Toast.LENGTH_LONG).show();
			return;
		}
		// The && chain stops at the first empty field, so only one toast appears: with no bank
		// picked, only the bank prompt shows.
		if (guarantee && !(validateNotNull(mBank, "请选择发卡银行")
				&& validateNotNull(cardNo, "信用卡号不能为空")
				&& validateNotNull(cardHolder, "持卡人不能为空"))) {
			return;
		}

		Params params = new Params(this);
		params.put("hotel_id", mHotelId);
		params.put("hotel_name", mHotelName);
		params.put("policy_id", mPolicyId);
		params.put("room_type_id", mRoomTypeId);
		params.put("come_date", DateUtil.getDateString(mComeDate, mArgumentDateFormat));
		params.put("leave_date", DateUtil.getDateString(mLeaveDate, mArgumentDateFormat));
		params.put("rooms", mRooms);
		params.put("guest_name", guestName);
		params.put("contact_phone", contactPhone);
		params.put("total_price", getTotalPrice());
		// Card fields are sent only when a guarantee is needed, even if the user typed them in.
		if (guarantee) {
			params.put("bank", mBank);
			params.put("card_no", cardNo);
			params.put("card_holder", cardHolder);
		}

		showLoading();
		HTTPREQ.HOTEL_SUBMIT.execute("", params, new ActionResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				Submit submit = PojoParser.parseSubmit(response.toString());
				Toast.makeText(HotelOrderActivity.this, "预订成功，订单号：" + submit.result.serial_id,
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(HotelOrderActivity.this, HotelOrderListActivity.class));
				// Finishing keeps Back on the order list from returning to this filled-in form.
				finish();
			}
		});
	}

	private boolean validateNotNull(String content, String prompt) {
		// TextUtils.isEmpty is true for both null and "", which covers mBank before any bank is
		// picked.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
