/*
 * Shows the page that follows an order submission, with two ways out: viewing the submitted order
 * or going back to the main screen. The serial_id extra from the launching intent decides whether
 * the view-order button is shown. Tapping that button passes all of the launching intent's extras,
 * plus a write_db flag, on to the order detail screen.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hd.com.lorvenia.crazysight.activitys.HDMainActivity;

// 订单提交结果
public class OrderSuccessActivity extends BannerActivity implements View.OnClickListener {
    private String mSerialId;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.order_success_activity);
        setBannerTitle("填写订单");
        mSerialId = getIntent().getStringExtra("serial_id");
        // 没有订单号时不显示查看订单
        if (mSerialId == null) {
            findViewById(R.id.view_order).setVisibility (View.GONE);
        }

        findViewById(R.id.view_order).setOnClickListener(this);
        findViewById(R.id.home).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.view_order:
                Intent orderDetailIntent = new Intent(this, OrderDetailActivity.class);

                // This case is reachable only when serial_id was present, so the extras bundle
                // exists here; serial_id and the other original extras are passed on unchanged,
                // with write_db added.
                Bundle orderDetailExtra = getIntent().getExtras();
                orderDetailExtra.putBoolean("write_db",  true);
                orderDetailIntent.putExtras(orderDetailExtra);
                startActivity(orderDetailIntent);
                break;
            case R.id.home:
                Intent intent = new Intent(this, HDMainActivity.class);
                // If the main activity is already in the back stack, CLEAR_TOP finishes the
                // activities above it, so returning home does not stack a new copy on top of this
                // page.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }
}
