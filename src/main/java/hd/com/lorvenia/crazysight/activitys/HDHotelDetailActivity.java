/*
 * Shows one hotel's details and its rooms for a chosen stay. onCreate reads the hotel id, name and
 * address from the launching intent and builds a list header holding a promo gallery, a comment
 * summary and check-in and check-out buttons. It then sends two requests: one for the hotel
 * details and one for the rooms on the current dates. Dates picked in the calendar screen come
 * back through onActivityResult, which keeps check-out after check-in and reloads the rooms.
 * Tapping a room opens a bottom popup, and booking either shows a dial popup for long stays or
 * passes the room and the dates on to the order screen, or to login first. mComeDate and
 * mLeaveDate are state shared by the requests, the rows and booking, and one dim layer sits
 * beneath every bottom popup.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.HotelCalendarActivity;
import com.lorvenia.crazysight.pad.HotelCommentListActivity;
import com.lorvenia.crazysight.pad.HotelOrderActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.HotelDetail;
import com.lorvenia.crazysight.pad.model.Promo;
import com.lorvenia.crazysight.pad.model.RoomInfo;
import com.lorvenia.crazysight.pad.util.DateUtil;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.ObservableListView;

import hd.com.lorvenia.crazysight.adapters.HDGalleryAdapter;
import hd.com.lorvenia.crazysight.widget.GalleryFlow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HDHotelDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell a check-in pick
     * from a check-out pick.
     */
    private static final int REQ_PICK_COME_DATE = 0;
    private static final int REQ_PICK_LEAVE_DATE = 1;
    private ObservableListView mListView;
    private GalleryFlow mGalleryFlow;
    private HDGalleryAdapter mPromoAdapter;
    private HotelDetailAdapter mAdapter;
    /**
     * Room detail popup, null until the first row tap and replaced by a new window on every tap in
     * onItemClick, so onClick and onKeyDown check it for null before use.
     */
    private PopupWindow mPopupWindow;
    private PopupWindow mPopupWindowDial; // 400电话popup弹出框
    private TextView mNoRoomInfo;
    private TextView mComment;
    private TextView mAddress;
    private Button mBtnComeDate;
    private Button mBtnLeaveDate;
    /**
     * Full-screen translucent layer shown under the room popup and under the dial popup, and
     * removed by their dismiss listeners.
     */
    private PopupWindow mBackgroundPopupWindow;

    /**
     * Stay dates shared by both room requests, the rows and booking; they start as today and the
     * next day and change only in onActivityResult.
     */
    private Date mComeDate;
    private Date mLeaveDate;

    private HotelDetail mHotelDetail;

    /**
     * Format for the come_date and leave_date request parameters, while mButtonDateFormat is used
     * for the two header buttons.
     */
    private final String mArgumentDateFormat = "yyyy-MM-dd";
    private final String mButtonDateFormat = "MM/dd";

    /**
     * Read from the launching intent; with no extras it stays 0 and the requests still go out with
     * that id.
     */
    private long mHotelId;
    private String mHotelName;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.hotel_detail_activity);

        findViewById(R.id.back_rl).setOnClickListener(this);

        // The dates must be set before initHeader, which writes them into the date buttons.
        mComeDate = DateUtil.getNow();
        mLeaveDate = DateUtil.addDays(mComeDate, 1);

        mListView = (ObservableListView) findViewById(R.id.hotel_detail_list);
        mNoRoomInfo = (TextView) findViewById(R.id.hotel_detail_no_room_info);
        // initHeader also assigns mAddress, so it has to run before the extras below are read.
        initHeader();

        initPopupWindowDial();

        mAdapter = new HotelDetailAdapter();
        // The header was added in initHeader before this setAdapter call, the order older platform
        // versions require for addHeaderView.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mHotelId = bundle.getLong("hotelId");
            mHotelName = bundle.getString("hotelName");
            TextView titleTxt = (TextView) findViewById(R.id.title);
            titleTxt.setText(mHotelName);
            mAddress.setText(bundle.getString("address"));
        }

        // Must exist before any popup is shown, since both popups show it and their dismiss
        // listeners dismiss it.
        initBackgroundPopupWindow();

        // loadRoomInfo is called directly here, without the clearing done by reloadRoomInfo,
        // because the list starts empty.
        loadHotelDetail();
        loadRoomInfo();
    }

    private void initBackgroundPopupWindow() {
        LinearLayout mLayout = new LinearLayout(this.getApplication());
        // Alpha 153 of 255 gives a black layer at 60% opacity over the whole screen.
        mLayout.setBackgroundColor(Color.argb(153, 0, 0, 0));
        mBackgroundPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_rl:
            exit();
            break;
        case R.id.hotel_detail_header_comment:
            Intent commentIntent = new Intent(this, HotelCommentListActivity.class);
            commentIntent.putExtra("hotelId", mHotelId);
            startActivity(commentIntent);
            ViewUtils.setEnterTransition(this);
            break;
        case R.id.hotel_detail_come_date:
            Intent comeIntent = new Intent(this, HotelCalendarActivity.class);
            // The check-in calendar always starts at today, not at the current check-in date.
            Date start = DateUtil.getNow();
            comeIntent.putExtra("startDate", start);
            startActivityForResult(comeIntent, REQ_PICK_COME_DATE);
            ViewUtils.setEnterTransition(this);
            break;
        case R.id.hotel_detail_leave_date:
            Intent leaveIntent = new Intent(this, HotelCalendarActivity.class);
            // The check-out calendar starts one day after the current check-in, e.g. check-in on
            // day N gives a start of day N+1.
            Date end = DateUtil.addDays(mComeDate, 1);
            leaveIntent.putExtra("startDate", end);
            startActivityForResult(leaveIntent, REQ_PICK_LEAVE_DATE);
            ViewUtils.setEnterTransition(this);
            break;
        case R.id.hotel_detail_book:
        case R.id.room_info_popup_book:
            // When booking from the room popup, the popup is closed first because the next screen
            // or the dial popup takes its place.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }

            // Long stays go to the phone popup instead of an order: a day difference of 20 or
            // more, e.g. check-in on day 1 and check-out on day 21, shows the dial popup, while 19
            // falls through to ordering.
            int diff = DateUtil.calDayDiff(mComeDate, mLeaveDate);
            if (diff >= 20) {
                if (mPopupWindowDial == null) {
                    initPopupWindowDial();
                }
                // The dim layer is shown before the dial popup so the dial popup sits above it.
                mBackgroundPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
                mPopupWindowDial.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);

            } else {
                Intent intent;
                // Logged-in users go straight to the order screen; otherwise the login screen
                // opens with to_order and hotelOrder set true and gets the same booking extras
                // below.
                if (isLogin()) {
                    intent = new Intent(this, HotelOrderActivity.class);
                } else {
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("to_order", true);
                    intent.putExtra("hotelOrder", true);
                }

                // The room comes from the tag set on the book button in getView or onItemClick,
                // which only their bookable branch sets; with no tag nothing is started.
                RoomInfo roomInfo = (RoomInfo) v.getTag();
                if (roomInfo != null) {
                    intent.putExtra("hotelId", mHotelId);
                    intent.putExtra("policyId", roomInfo.getPrice_policy_info().getPolicyId());
                    intent.putExtra("roomTypeId", roomInfo.getRoomTypeId());
                    intent.putExtra("hotelName", mHotelName);
                    intent.putExtra("comeDate", mComeDate);
                    intent.putExtra("leaveDate", mLeaveDate);
                    intent.putExtra("policy", roomInfo.getPolicy());
                    intent.putExtra("orderPrice", roomInfo.getOrder_price());
                    intent.putExtra("avgPrice", roomInfo.getAvg_price());

                    startActivity(intent);
                    ViewUtils.setEnterTransition(this);
                }
            }
            break;
        case R.id.hotel_detail_dial_popup_cancel:
            if (mPopupWindowDial != null) {
                mPopupWindowDial.dismiss();
            }
            break;
        case R.id.hotel_detail_dial_popup_dial:
            // Dismissing the dial popup also removes the dim layer through its dismiss listener,
            // and the dialer opens only when DeviceUtil.canCall allows it.
            if (mPopupWindowDial != null) {
                mPopupWindowDial.dismiss();
            }

            if (DeviceUtil.canCall(this)) {
                Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                startActivity(it);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data leave the dates and the rooms unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_PICK_COME_DATE && data != null) {
                mComeDate = (Date) data.getSerializableExtra("date");
                mBtnComeDate.setText(DateUtil.getDateString(mComeDate, mButtonDateFormat));
                // Keeps check-out after check-in: if the new check-in is later than check-out or
                // falls on the same day by DateUtil.isSame at DAY_OF_YEAR, check-out moves to the
                // next day, e.g. both on day N gives check-out on day N+1.
                if (mComeDate.getTime() > mLeaveDate.getTime() || DateUtil.isSame(mComeDate, mLeaveDate, Calendar.DAY_OF_YEAR)) {
                    mLeaveDate = DateUtil.addDays(mComeDate, 1);
                    mBtnLeaveDate.setText(DateUtil.getDateString(mLeaveDate, mButtonDateFormat));
                }

                // The date fields were just reassigned, so any room response still in flight for
                // the old dates fails the reference check in loadRoomInfo and is dropped.
                reloadRoomInfo();
            } else if (requestCode == REQ_PICK_LEAVE_DATE && data != null) {
                // The picked check-out is taken as returned; its calendar started one day after
                // check-in.
                mLeaveDate = (Date) data.getSerializableExtra("date");
                mBtnLeaveDate.setText(DateUtil.getDateString(mLeaveDate, mButtonDateFormat));

                reloadRoomInfo();
            }
        }
    }

    @Override
    protected void reloadData() {
        // Hides the refresh view shown by a room request error, then reloads both the details and
        // the rooms.
        super.reloadData();

        hideRefreshView(mListView);
        loadHotelDetail();
        reloadRoomInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // 如果RoomInfo弹出框显示着,则关闭弹出框,而不是关闭Activity
        if (keyCode == KeyEvent.KEYCODE_BACK && mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            ret = true;
        } else {
            // Other keys, and the back key while only the dial popup is open, go to BaseActivity.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void initHeader() {
        // Inflated without a parent because it becomes a list header below.
        View headerView = LayoutInflater.from(this).inflate(R.layout.list_header_hotel_detail, null);

        mGalleryFlow = (GalleryFlow) headerView.findViewById(R.id.hd_gallery);
        mGalleryFlow.setRotate(false);

        mPromoAdapter = new HDGalleryAdapter(this);
        // Item proportions and reflection are set on the adapter before updateGalleryLayout
        // applies them to mGalleryFlow; onConfigurationChanged applies them again.
        mPromoAdapter.setHeight_div_width(.75f);
        mPromoAdapter.setRate(0.38f);
        mPromoAdapter.setShowReflect(false);
        mPromoAdapter.updateGalleryLayout(mGalleryFlow);

        mGalleryFlow.setAdapter(mPromoAdapter);
        mGalleryFlow.setOnItemClickListener(mPromoAdapter);

        mComment = (TextView) headerView.findViewById(R.id.hotel_detail_header_comment);
        mAddress = (TextView) headerView.findViewById(R.id.hotel_detail_header_address);
        mComment.setOnClickListener(this);

        mBtnComeDate = (Button) headerView.findViewById(R.id.hotel_detail_come_date);
        mBtnComeDate.setText(DateUtil.getDateString(mComeDate, mButtonDateFormat));
        mBtnComeDate.setOnClickListener(this);

        mBtnLeaveDate = (Button) headerView.findViewById(R.id.hotel_detail_leave_date);
        mBtnLeaveDate.setText(DateUtil.getDateString(mLeaveDate, mButtonDateFormat));
        mBtnLeaveDate.setOnClickListener(this);

        // Added with null data and isSelectable false, so the header is list position 0, is not
        // clickable as an item, and each room row sits one position past its index in roomInfos.
        mListView.addHeaderView(headerView, null, false);
    }

    private void initPopupWindowDial() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.hotel_detail_dial_popup, null);
        // Full width and as tall as its content; the transparent background drawable together with
        // setOutsideTouchable lets a touch outside dismiss it.
        mPopupWindowDial = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindowDial.setAnimationStyle(R.style.down_popwin_anim_style);
        mPopupWindowDial.setOutsideTouchable(true);
        mPopupWindowDial.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView.findViewById(R.id.hotel_detail_dial_popup_dial).setOnClickListener(this);
        contentView.findViewById(R.id.hotel_detail_dial_popup_cancel).setOnClickListener(this);

        // Any dismissal, from either button or an outside touch, also removes the dim layer.
        mPopupWindowDial.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mBackgroundPopupWindow.dismiss();
            }
        });

    }

    private void loadHotelDetail() {
        Params params = new Params(this);
        // The details request needs only the hotel id.
        params.put("id", mHotelId);

        HTTPREQ.HOTEL_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "success, response: " + response.toString());
                mHotelDetail = PojoParser.parseHotelDetail(response.toString());
                mGalleryFlow.setVisibility(View.VISIBLE);
                mComment.setVisibility(View.VISIBLE);

                HotelDetail.CommentCount cc = mHotelDetail.getCommentCount();
                // The good-review percentage uses integer division, e.g. 37 good of 40 gives 3700
                // / 40 = 92; missing counts or a zero total show the no-comment text instead,
                // which also avoids dividing by zero.
                if (cc != null && cc.getCommentTotal() != 0) {
                    int rate = (cc.getCommentGood() * 100 / cc.getCommentTotal());
                    mComment.setText(cc.getCommentTotal() + "条评论\n" + rate + "％好评率");
                } else {
                    mComment.setText("还没有评论");
                }

                List<Promo> promos = mHotelDetail.convertToPromos();
                if (promos != null && promos.size() > 0) {
                    // The gallery is filled only while it is empty, so a later successful reload
                    // keeps the first set of promos.
                    if (mPromoAdapter.getCount() == 0) {
                        mPromoAdapter.setPomoData(promos);
                        // With three or more promos the gallery opens on the second one, otherwise
                        // on the first.
                        mGalleryFlow.setSelection(promos.size() > 2 ? 1 : 0);
                    }
                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                // A failure response changes no view here.
                super.onMBRequestFailure(response);
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();

                // These views stay GONE until a later load (the refresh view's) succeeds.
                mGalleryFlow.setVisibility(View.GONE);
                mComment.setVisibility(View.GONE);
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
            }
        });
    }

    private void reloadRoomInfo() {
        // Hides the no-room text, empties the rows and shows the list's loading state before
        // asking again, so rooms for new dates never join the old rows.
        mNoRoomInfo.setVisibility(View.GONE);
        mAdapter.clear();
        mListView.startLoad();
        loadRoomInfo();
    }

    private void loadRoomInfo() {
        Params params = new Params(this);
        params.put("hotel_id", mHotelId);
        params.put("come_date", DateUtil.getDateString(mComeDate, mArgumentDateFormat));
        params.put("leave_date", DateUtil.getDateString(mLeaveDate, mArgumentDateFormat));
        // Captures the dates this request was made for; the success callback compares them to the
        // fields by reference, so only a response whose Date objects are still current is shown.
        final Date comeDate = mComeDate, leaveDate = mLeaveDate;

        HTTPREQ.HOTEL_ROOM_INFO.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                // The rooms of dates changed since are not added to the list of the new ones.
                if (comeDate != mComeDate || leaveDate != mLeaveDate) {
                    return;
                }
                MB.d("loge", "success, response: " + response.toString());
                List<RoomInfo> roomInfos = PojoParser.parseRoomInfo(response.toString());
                // Appends to the rows, which reloadRoomInfo emptied before this request.
                mAdapter.addRoomInfos(roomInfos);
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // A failure response is shown as the no-room text.
                mNoRoomInfo.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                // A network error shows the refresh view instead of the no-room text; its reload
                // goes through reloadData.
                mNoRoomInfo.setVisibility(View.GONE);
                onNetworkError();
                showRefreshView(mListView);
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                // Ends the loading state that reloadRoomInfo started on the list.
                mListView.completeLoad();
                mListView.removeFooter();
            }
        });
    }

    private boolean isLogin() {
        // Reads the login flag from the ProfileConstant instance for this context.
        ProfileConstant pc = ProfileConstant.getInstance(this);
        return pc.getIsLogin();
    }

    /**
     * Adapter for the room rows, and also the list's item click listener that opens the room
     * popup.
     */
    private class HotelDetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private class ViewHolder {
            public ImageView img;
            public TextView roomType;
            public TextView policy;
            public TextView price;
            public Button book;
        }

        /**
         * Rooms in the order they were parsed, appended by addRoomInfos and emptied by clear.
         */
        private List<RoomInfo> roomInfos = new ArrayList<RoomInfo>();

        @Override
        public int getCount() {
            return roomInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
            // when no convertView is given.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(HDHotelDetailActivity.this);
                v = inflater.inflate(R.layout.list_item_hotel_detail, parent, false);

                ViewHolder vh = new ViewHolder();
                vh.img = (ImageView) v.findViewById(R.id.hotel_detail_img);
                vh.roomType = (TextView) v.findViewById(R.id.hotel_detail_room_type);
                vh.policy = (TextView) v.findViewById(R.id.hotel_detail_policy);
                vh.price = (TextView) v.findViewById(R.id.hotel_detail_price);
                vh.book = (Button) v.findViewById(R.id.hotel_detail_book);
                v.setTag(vh);
            }

            ViewHolder viewHolder = (ViewHolder) v.getTag();
            RoomInfo roomInfo = roomInfos.get(position);

            String imgUrl = roomInfo.getPhotoUrl(RoomInfo.SizeCode.ImageSizeM);

            MB.d("loge", "position: " + position + "; room name: " + roomInfo.getRoomName() + "; photo url: " + imgUrl);

            // Clearing the image first keeps a recycled row from showing the previous room's photo
            // while the new one loads or when the URL is empty.
            viewHolder.img.setImageBitmap(null);
            if (!TextUtils.isEmpty(imgUrl)) {
                loadPhoto(viewHolder.img, imgUrl);
            }

            viewHolder.roomType.setText(roomInfo.getRoomName());

            viewHolder.policy.setText(roomInfo.getBreakfast() + " " + roomInfo.getBed());

            // The average price with its unit is styled as medium text in orange across its whole
            // length.
            String priceString = roomInfo.getAvg_price() + "元";
            SpannableString ss = new SpannableString(priceString);
            TextAppearanceSpan ts = new TextAppearanceSpan(
                    HDHotelDetailActivity.this, android.R.style.TextAppearance_Medium);
            ss.setSpan(ts, 0, priceString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ForegroundColorSpan fs = new ForegroundColorSpan(mRes.getColor(R.color.orange));
            ss.setSpan(fs, 0, priceString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            viewHolder.price.setText(ss);

            // Chooses one of three states for the book button: gray with no listener when the
            // policy's continuous-day count is above the stay's day difference (e.g. 3 required, 2
            // booked), red with the 满房 label when getRoomStatusTotal is above 0, otherwise green,
            // tagged with the room and wired to onClick; clearing the listener is needed because a
            // recycled row may still carry one from an earlier room.
            RoomInfo.PolicyInfo.Continuous con = roomInfo.getPrice_policy_info().getContinuous();
            int diff = DateUtil.calDayDiff(mComeDate, mLeaveDate);
            if (con != null && con.getContinuousDays() > diff) {
                viewHolder.book.setBackgroundResource(R.drawable.bg_rounded_gray);
                viewHolder.book.setText("预订");
                viewHolder.book.setOnClickListener(null);
            } else if (roomInfo.getPrice_policy_info().getRoomStatusTotal() > 0) {
                viewHolder.book.setBackgroundResource(R.drawable.bg_rounded_red);
                viewHolder.book.setText("满房");
                viewHolder.book.setOnClickListener(null);
            } else {
                viewHolder.book.setBackgroundResource(R.drawable.bg_rounded_green);
                viewHolder.book.setText("预订");
                viewHolder.book.setTag(roomInfo);
                viewHolder.book.setOnClickListener(HDHotelDetailActivity.this);
            }

            return v;
        }

        /**
         * Appends rather than replaces; callers empty the list first through reloadRoomInfo.
         */
        public void addRoomInfos(List<RoomInfo> roomInfos) {
            this.roomInfos.addAll(roomInfos);
            notifyDataSetChanged();
        }

        public void clear() {
            roomInfos.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only a room row opens its popup. The loading footer, added again as a selectable row
            // while the rooms reload, reports a position past the rooms.
            if (position < 1 || position > roomInfos.size()) {
                return;
            }
            // Builds a fresh popup for the tapped room on every tap and stores it in mPopupWindow,
            // where onClick and onKeyDown find it.
            LayoutInflater inflater = LayoutInflater.from(HDHotelDetailActivity.this);
            final View v = inflater.inflate(R.layout.hotel_detail_room_info_popup, null);
            mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // position - 1 skips the list header
            RoomInfo roomInfo = roomInfos.get(position - 1);
            TextView roomType = (TextView) v.findViewById(R.id.room_info_popup_type);
            roomType.setText(roomInfo.getRoomName());

            v.findViewById(R.id.room_info_popup_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
            v.findViewById(R.id.room_info_popup_cancel2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });

            TextView floor = (TextView) v.findViewById(R.id.room_info_popup_floor);
            floor.setText(roomInfo.getFloor());
            TextView bf = (TextView) v.findViewById(R.id.room_info_popup_breakfast);
            bf.setText(roomInfo.getBreakfast());
            TextView area = (TextView) v.findViewById(R.id.room_info_popup_area);
            area.setText(roomInfo.getArea());
            TextView addBed = (TextView) v.findViewById(R.id.room_info_popup_add_bed);
            addBed.setText(roomInfo.getAllowAddBed());
            TextView bed = (TextView) v.findViewById(R.id.room_info_popup_bed);
            bed.setText(roomInfo.getBed());
            TextView adsl = (TextView) v.findViewById(R.id.room_info_popup_adsl);
            adsl.setText(roomInfo.getAdsl());
            TextView nosmk = (TextView) v.findViewById(R.id.room_info_popup_smoking);
            nosmk.setText(roomInfo.getNoSmoking());
            TextView price = (TextView) v.findViewById(R.id.room_info_popup_price);
            price.setText("金额：" + roomInfo.getAvg_price() + "元");

            TextView book = (TextView) v.findViewById(R.id.room_info_popup_book);

            // Same three-state rule as in getView, but with plain color backgrounds; only the
            // orange button carries the room tag that the book case in onClick reads.
            RoomInfo.PolicyInfo.Continuous con = roomInfo.getPrice_policy_info().getContinuous();
            int diff = DateUtil.calDayDiff(mComeDate, mLeaveDate);
            if (con != null && con.getContinuousDays() > diff) {
                book.setBackgroundResource(R.color.gray);
                book.setText("预订");
                book.setOnClickListener(null);
            } else if (roomInfo.getPrice_policy_info().getRoomStatusTotal() > 0) {
                book.setBackgroundResource(R.color.red);
                book.setText("满房");
                book.setOnClickListener(null);
            } else {
                book.setBackgroundResource(R.color.orange);
                book.setText("预订");
                book.setTag(roomInfo);
                book.setOnClickListener(HDHotelDetailActivity.this);
            }

            // Any dismissal, by a cancel button, an outside touch, the back key or booking, also
            // removes the dim layer.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    mBackgroundPopupWindow.dismiss();
                }
            });

            // The dim layer goes up first so the room popup is shown above it, both at the bottom
            // centre of the content view.
            mBackgroundPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER_HORIZONTAL
                    | Gravity.BOTTOM, 0, 0);
            mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER_HORIZONTAL |
                    Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rows are rebound and the gallery layout is recomputed for the new screen size.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if (mPromoAdapter != null) {
            mPromoAdapter.updateGalleryLayout(mGalleryFlow);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {

        }
    }
}
