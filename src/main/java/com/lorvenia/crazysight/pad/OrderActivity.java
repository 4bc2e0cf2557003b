/*
 * Builds the ticket order form for one ticket policy, collects the booking details, checks them
 * and submits the order. onCreate reads the policy, the advance-booking data and the scenery id
 * and name from the launching intent, then fills the form. onClick opens CalendarActivity to pick
 * the visit date, expands the remark text, or gathers the form into Params. When validation
 * passes, the Params go to the order request, and the response handler opens either a confirmation
 * screen or a payment web page. onActivityResult writes the chosen date, or a picked contact name,
 * back into the form.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.api.Tongcheng;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.AppendInfo;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.model.Submit;
import com.lorvenia.crazysight.pad.util.ConfigUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ValidateUtil;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.OrderTicketView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写订单页Activity.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Advance-booking data from the "ahead" extra; it is only passed on to CalendarActivity with
     * the policy.
     */
    private SightDetailTicket.Ahead mAhead;
    /**
     * Ticket policy from the "p" extra; onCreate reads its fields directly, so the activity
     * expects this extra to be present.
     */
    private SightDetailTicket.P mP;
    private TextView mDateView;
    private TextView mMode;
    private TextView mShowDetail;
    private long mSceneryId;
    private String mSceneryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);
        ((TextView) findViewById(R.id.title)).setText("填写订单");
        findViewById(R.id.back_rl).setOnClickListener(this);

        mDateView = (TextView) findViewById(R.id.date);
        final Intent intent = getIntent();
        mP = (SightDetailTicket.P) intent.getSerializableExtra("p");
        mAhead = (SightDetailTicket.Ahead) intent.getSerializableExtra("ahead");
        // Defaults to -1 when the extra is absent, and is sent unchanged as scenery_id.
        mSceneryId = intent.getLongExtra("scenery_id", -1);
        mSceneryName = intent.getStringExtra("scenery_name");


        // Add ticket view into container.
        final OrderTicketView ticketView = new OrderTicketView(this, mP, (TextView) findViewById(R.id.order_price));
        // Later, getOtherGuest and addGuests read each child of this container as a guest row
        // holding name_field and tel_field inputs.
        ViewGroup container = (ViewGroup) findViewById(R.id.ticket_container);
        container.addView(ticketView);
        // Payment method.
        TextView payMethod = (TextView) findViewById(R.id.pay_method);
        // Only PMODE_SIGHT is labelled as pay-on-site; every other pMode is labelled as online
        // payment, matching the tips and submit text below.
        payMethod.setText(mP.pMode == Tongcheng.PMODE_SIGHT ? "现场支付" : "在线支付");
        // Ticket Name.
        TextView ticketName = (TextView) findViewById(R.id.ticket_name);
        ticketName.setText(mP.policyName);
        // Ticket mode.
        mMode = (TextView) findViewById(R.id.ticket_mode);
        mShowDetail = (TextView) findViewById(R.id.ticket_show_detail);
        mShowDetail.setOnClickListener(this);
        String remark = mP.remark;
        // Don't show mode if remark empty.
        if (TextUtils.isEmpty(remark)) {
            mMode.setVisibility(View.GONE);
            mShowDetail.setVisibility(View.GONE);
        } else {
            mMode.setText(remark);
            // A remark shorter than 50 characters hides the expand link. For example, a
            // 30-character remark shows without the link, while an 80-character one keeps it, and
            // a tap lifts the line limit in onClick.
            if (remark.length() < 50) {
                mShowDetail.setVisibility(View.GONE);
            }
        }
        // gMode holds the ticket pickup place; when it is present it is appended to the tips on
        // its own line.
        String gMode = mP.gMode;
        TextView viewTips = (TextView) findViewById(R.id.view_tips);
        String tips = null;
        // 现场买票
        if (mP.pMode == Tongcheng.PMODE_SIGHT) {
            tips = "入园说明：提交订单后您将收到确认短信，凭此短信直接到同程指定的售票口按照优惠价付款取票";
            TextView submit = (TextView) findViewById(R.id.submit);
            submit.setText("提交订单");
        } else {
            tips = "入园说明：提交订单后您需要在支付宝页面进行在线付款，付款成功后将收到入园说明短信，根据短信说明入园即可";
            TextView submit = (TextView) findViewById(R.id.submit);
            submit.setText("在线支付");
        }
        // Get pick ticket gMode if possible.
        if (TextUtils.isEmpty(gMode)) {
            viewTips.setText(tips);
        } else {
            viewTips.setText(tips + "\n取票地点：" + gMode);
        }

        // Add calendar click listener.
        findViewById(R.id.row_date_picker).setOnClickListener(this);
        // Add submit click listener.
        findViewById(R.id.submit).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id: back, date row, submit and remark expander.
        final int id = v.getId();
        if (id == R.id.back_rl) {
            exit();
        } else if (id == R.id.row_date_picker) {

            MobclickAgent.onEvent(OrderActivity.this, "ticket_order_cal");

            // Popup calendar.
            final Intent intentCal = new Intent(this, CalendarActivity.class);
            intentCal.putExtra("p", mP);
            intentCal.putExtra("ahead", mAhead);
            // Request code 0 is the branch in onActivityResult that writes the picked date.
            startActivityForResult(intentCal, 0);
            ViewUtils.setEnterTransition(this);
        } else if (id == R.id.submit) {
            // Submit order.
            final Params params = getOrderParams();
            // A null result means a check already failed and showed its own toast, so no request
            // is sent and no loading indicator appears.
            if (params != null) {
                // This loading indicator is hidden only in onMBRequestFinish.
                showLoading();
                params.put("client_type", "android");
                params.put("client_version", ConfigUtil.getVersionName(this));
                params.put("channel", ConfigUtil.getChannel(this));
                // getOrderParams already set scenery_name; it is put again here along with the
                // client, channel and price fields.
                params.put("scenery_name", mSceneryName);
                params.put("ticket_price", mP.tcPrice);
                // pMode 0 is booked as pay at the site; any other value, shown and answered as
                // online payment, asks for a WAP payment URL.
                if (mP.pMode != Tongcheng.PMODE_SIGHT) {
                    params.put("wap_pay", 1);
                    MobclickAgent.onEvent(OrderActivity.this, "ticket_order_pay_submit");
                } else {
                    MobclickAgent.onEvent(OrderActivity.this, "ticket_order_submit");
                }

                HTTPREQ.SUBMIT_SIGHT_ORDER.execute("", params, new MBJsonHttpResponseHandler(OrderActivity.this) {

                    @Override
                    protected void onMBRequestSuccess(JSONObject response) {
                        super.onMBRequestSuccess(response);
                        MobclickAgent.onEvent(OrderActivity.this, "ticket_order_submit_success");
                        // On success, a pay-on-site order opens OrderSuccessActivity with
                        // serial_id, and an online order opens alipay_url in WebViewActivity with
                        // the banner shown.
                        final Submit submit = PojoParser.parseSubmit(response
                                .toString());
                        if (mP.pMode == Tongcheng.PMODE_SIGHT) {
                            final Intent intent = new Intent(OrderActivity.this, OrderSuccessActivity.class);
                            intent.putExtra("serial_id", submit.result.serial_id);
                            OrderActivity.this.startActivity(intent);
                        } else {
                            final Intent webIntent = new Intent(OrderActivity.this, WebViewActivity.class);
                            webIntent.putExtra("url", submit.result.alipay_url);
                            webIntent.putExtra("title", "支付宝支付");
                            webIntent.putExtra("showBanner", true);
                            OrderActivity.this.startActivity(webIntent);
                        }
                    }

                    @Override
                    protected void onMBRequestFailure(JSONObject response) {

                        super.onMBRequestFailure(response);

                        final Status status = PojoParser.parseStatus(response
                                .toString());
                        // For status 205 the toast text comes from rspDesc inside the response's
                        // append_info object; every other failure shows the status message. Either
                        // way, the analytics event records the status message.
                        if (status.getStatus() == 205) {
                            JSONObject jsonAppend = response
                                    .optJSONObject("append_info");
                            AppendInfo append = PojoParser
                                    .parseAppendInfo(jsonAppend.toString());
                            Toast.makeText(OrderActivity.this, append.rspDesc,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(OrderActivity.this, status.getMsg(),
                                    Toast.LENGTH_LONG).show();
                        }

                        MobclickAgent.onEvent(OrderActivity.this, "ticket_order_submit_failure", status.getMsg());
                    }

                    @Override
                    protected void onMBRequestError() {
                        super.onMBRequestError();
                        // Transport errors skip response parsing and go to the activity's shared
                        // network error handling.
                        OrderActivity.this.onNetworkError();
                    }

                    @Override
                    protected void onMBRequestFinish() {
                        super.onMBRequestFinish();
                        // Runs after success, failure or error, so the indicator from showLoading
                        // is hidden on every path.
                        OrderActivity.this.dismissLoading();
                    }
                });
            }
        } else if (id == R.id.ticket_show_detail) {
            // Removes the line limit and the ellipsis so the whole remark shows, then hides the
            // link because it has no further use.
            mMode.setMaxLines(Integer.MAX_VALUE);
            mMode.setEllipsize(null);
            mShowDetail.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored, so cancelling the calendar keeps the date
        // shown before.
        if (resultCode == RESULT_OK) {
            // Retrieve data from calendar.
            if (requestCode == 0) {
                // The calendar returns milliseconds. These are formatted as year-month-day with
                // dashes, and getOrderParams later sends that text as travel_date.
                final long time = data.getLongExtra("date", 0);
                final Date date = new Date(time);
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                String strDate = formater.format(date);
                mDateView.setText(strDate);
            } else if (requestCode == 1) {
                final ViewGroup container = (ViewGroup) findViewById(R.id.ticket_container);
                // Request code 1 puts a contact name into the guest row at child_index; a missing
                // index defaults to 0, the first row.
                final int index = data.getIntExtra("child_index", 0);
                final String name = data.getStringExtra("contact_name");
                final View child = container.getChildAt(index);
                final TextView nameField = (TextView) child.findViewById(R.id.name_field);
                nameField.setText(name);
            }
        }
    }

    /**
     * Returns null when the ticket container has zero or one row. Otherwise it returns every row,
     * the first included, as g_name/g_mobile objects; for example, three rows give indices 0 to 2.
     * A JSONException also yields null.
     */
    public JSONArray getOtherGuest() {
        JSONArray otherGuests = null;
        JSONObject guest = null;
        final ViewGroup container = (ViewGroup) findViewById(R.id.ticket_container);
        if (container.getChildCount() <= 1) {
            return null;
        }
        try {
            otherGuests = new JSONArray();
            for (int i = 0; i < container.getChildCount(); i++) {
                guest = new JSONObject();
                final View view = container.getChildAt(i);
                guest.put("g_name", getText(view, R.id.name_field));
                guest.put("g_mobile", getText(view, R.id.tel_field));
                otherGuests.put(i, guest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return otherGuests;
    }

    /**
     * The view found under root with resId must be an EditText, because it is cast without a
     * check.
     */
    private String getText(View root, int resId) {

        EditText textView = (EditText) root.findViewById(resId);
        return textView.getText().toString();
    }

    /**
     * Searches the whole activity, so when several guest rows share an id, the first match in the
     * view tree supplies the text. Returns null when no view has the id.
     */
    private String getViewText(int viewId) {
        View child = findViewById(viewId);
        String desText = null;
        if (child != null) {
            TextView des = (TextView) child;
            desText = des.getText().toString();
        }
        return desText;
    }

    /**
     * Builds the order Params from the form. It returns null when any check fails, and it stores
     * the entered profile only after the checks pass.
     */
    private Params getOrderParams() {
        Params params = new Params(this);
        JSONArray array = getOtherGuest();
        if (array != null) {
            params.put("other_guest", array.toString());
        }
        final String bookName = getViewText(R.id.name_field);
        final String bookMobile = getViewText(R.id.tel_field);
        final String date = getViewText(R.id.date);
        params.put("scenery_id", mSceneryId);
        params.put("scenery_name", mSceneryName);
        // Booker and ticket holder are sent with the same name and mobile, taken from the first
        // name and tel fields.
        params.put("b_man", bookName);
        params.put("b_mobile", bookMobile);
        params.put("t_name", bookName);
        params.put("t_mobile", bookMobile);
        params.put("policy_id", mP.policyId);
        params.put("travel_date", date);
        final String card = getViewText(R.id.user_card_field);
        // id_card is added only when entered; validateParams requires a valid one only when the
        // policy's useCard is 1.
        if (!TextUtils.isEmpty(card)) {
            params.put("id_card", card);
        }
        params.put("is_prize", "0");

        // Overwrites any "other_guest" set above from getOtherGuest(): this list takes every child
        // of the ticket container inside widget_order, even when it holds a single child.
        addGuests(params);

        // Get tickets count, default is 1.
        params.put("tickets", getTicketCount());

        // Validate above contents.
        if (!validateParams(params)) {
            return null;
        }
        // Cache username and mobile.
        ProfileConstant.getInstance(this).setCard(card);
        ProfileConstant.getInstance(this).setUsername(bookName);
        ProfileConstant.getInstance(this).setMobile(bookMobile);
        return params;
    }

    /**
     * Checks run in order: mobile, name, date, then ID card when required. Because &&
     * short-circuits, only the first failure shows a toast. After that, each guest in other_guest
     * is checked, name before mobile, stopping at the first bad one.
     */
    private boolean validateParams(Params params) {
        if (validateMobile(params.get("t_mobile"))
                && validateName(params.get("t_name"))
                && validateDate(params.get("travel_date"))
                && (mP != null && mP.useCard == 1 ? validateIDCard(params.get("id_card")) : true)) {
            try {
                // other_guest is the JSON text written by addGuests, so it is parsed back here to
                // check each row.
                JSONArray others = new JSONArray(params.get("other_guest"));
                if (others != null && others.length() > 0) {
                    for (int i = 0; i < others.length(); i++) {
                        JSONObject other = others.optJSONObject(i);
                        // return false immediately if any other guest validate failed.
                        if (!validateName(other.optString("g_name")) || !validateMobile(other.optString("g_mobile"))) {
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private boolean validateName(String content) {
        return validateNotNull(content, "名字不能为空");
    }

    private boolean validateDate(String content) {
        return validateNotNull(content, "日期不能为空");
    }

    /**
     * Delegates to ValidateUtil.validateCard and shows the ID card error toast when it returns
     * false.
     */
    private boolean validateIDCard(String content) {
        if (ValidateUtil.validateCard(content)) {
            return true;
        } else {
            Toast.makeText(this, "身份证填写错误", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Null and empty strings both fail through TextUtils.isEmpty, showing the given prompt as a
     * long toast.
     */
    private boolean validateNotNull(String content, String prompt) {
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Delegates to ValidateUtil.validateNumber and shows the mobile error toast when it returns
     * false.
     */
    private boolean validateMobile(String content) {
        if (ValidateUtil.validateNumber(content)) {
            return true;
        } else {
            Toast.makeText(OrderActivity.this, "手机号码填写错误",
                    Toast.LENGTH_LONG).show();
            return false;

        }
    }

    /**
     * Parses the ticket_count label inside widget_order. For example, "3" gives 3, while empty or
     * non-numeric text throws inside the try, leaving the default 1.
     */
    private int getTicketCount() {
        // Get tickets count, default is 1.
        final View orderView = findViewById(R.id.widget_order);
        final TextView countView = (TextView) orderView.findViewById(R.id.ticket_count);
        final String countString = countView.getText().toString();
        int count = 1;
        try {
            count = Integer.parseInt(countString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Rebuilds other_guest from every row in widget_order's ticket_container. If a JSONException
     * occurs, the put is skipped, so any earlier other_guest value stays in the Params.
     */
    private void addGuests(Params params) {
        final View orderView = findViewById(R.id.widget_order);
        final ViewGroup parent = (ViewGroup) orderView.findViewById(R.id.ticket_container);
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < parent.getChildCount(); i++) {
                JSONObject guest = new JSONObject();
                final View view = parent.getChildAt(i);
                final String name = getText(view, R.id.name_field);
                final String mobile = getText(view, R.id.tel_field);
                guest.put("g_name", name);
                guest.put("g_mobile", mobile);
                array.put(i, guest);
            }
            params.put("other_guest", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
