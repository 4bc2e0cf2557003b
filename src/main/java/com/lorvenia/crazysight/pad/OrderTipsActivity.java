/*
 * Builds the booking-notice page from a list of BuyNotice objects that the caller puts in the
 * intent extras under "buyNotices". Each notice with a non-empty type name adds a title row. It
 * then adds one labelled row for each non-empty field of its Notice, always in the same fixed
 * order. Rows are inflated and appended to one container during onCreate, and nothing removes them
 * afterwards.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.model.SightDetail;

import java.util.List;

public class OrderTipsActivity extends BannerActivity implements View.OnClickListener {

    /**
     * Vertical holder for the rows; addTitleRow and addRow append to it in call order.
     */
    private ViewGroup mContainer;
    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.order_tips_activity);
        setBannerTitle("预订须知");
        mContainer = (ViewGroup) findViewById(R.id.container);
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        @SuppressWarnings("unchecked")
        List<SightDetail.BuyNotice> buyNotices = (List<SightDetail.BuyNotice>) args.getSerializable("buyNotices");
        for (SightDetail.BuyNotice buyNotice : buyNotices) {
            String nTypeName = buyNotice.nTypeName;
            if (TextUtils.isEmpty(nTypeName)) {
                // A notice with no type name is skipped entirely, including its details, so no
                // detail row appears without a heading.
                continue;
            }
            addTitleRow(nTypeName);
            SightDetail.BuyNotice.Info.Notice notice = buyNotice.getNotice();
            // The heading is already added at this point, so a notice with a name but no details
            // shows as a bare title.
            if (notice == null) {
                continue;
            }
            if (!TextUtils.isEmpty(notice.notice)) {
                addRow("温馨提示", notice.notice);
            }

            if (!TextUtils.isEmpty(notice.opentime)) {
                addRow("开放时间", notice.opentime);
            }

            if (!TextUtils.isEmpty(notice.ticket_address)) {
                addRow("取票地点", notice.ticket_address);
            }

            if (!TextUtils.isEmpty( notice.evidence)) {
                addRow("入园凭证", notice.evidence);
            }

            if (!TextUtils.isEmpty(notice.preferential)) {
                addRow("特惠政策", notice.preferential);
            }

            if (!TextUtils.isEmpty(notice.refund)) {
                addRow("退改规则", notice.refund);
            }

            if (!TextUtils.isEmpty(notice.bill_statement)) {
                addRow("发票说明", notice.bill_statement);
            }
        }
    }

    private void addTitleRow(String title) {
        // The view is inflated against the container so it gets the container's layout params, but
        // with attach false; addView then attaches it once the text is set.
        View titleView = LayoutInflater.from(this).inflate(R.layout.row_title, mContainer, false);
        ((TextView)titleView).setText(title);
        mContainer.addView(titleView);
    }

    private void addRow(String label, String desc) {
        // The row_contract layout must contain TextViews with ids title and desc; the label goes
        // in the first and the notice text in the second.
        View row = LayoutInflater.from(this).inflate(R.layout.row_contract, mContainer, false);
        ((TextView)row.findViewById(R.id.title)).setText(label);
        ((TextView)row.findViewById(R.id.desc)).setText(desc);
        mContainer.addView(row);
    }
}
