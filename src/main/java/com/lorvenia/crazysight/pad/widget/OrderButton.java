/*
 * Compound order button inflated from its layout, whose payment label and color scheme switch
 * between on-site and online payment through setPayMethodText. Click listeners go to the inner
 * Button rather than to the layout itself.
 */
package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Tongcheng;

public class OrderButton extends RelativeLayout {

    private Context mContext;

    private TextView mOrderText;
    private TextView mPayMode;
    private Button mOrderButton;
    private TextView mPayMethodText;
    private View mBorder;
    private Resources mRes;

    public OrderButton(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public OrderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public OrderButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    private void init() {
        // Inflates with this layout as the attached parent, so the findViewById calls below search
        // the new children.
        LayoutInflater.from(mContext).inflate(R.layout.order_button, this);
        mOrderText = (TextView) findViewById(R.id.order_text);
        mPayMode = (TextView) findViewById(R.id.pay_method_text);
        mOrderButton = (Button) findViewById(R.id.btn_order);
        // Uses the same id as mPayMode, so both fields point to one TextView that gets both the
        // label and its color.
        mPayMethodText = (TextView) findViewById(R.id.pay_method_text);
        mBorder = findViewById(R.id.border);

        // Cached for the color lookups in setPayMethodText.
        mRes = mContext.getResources();
    }

    public void setPayMethodText(int pMode) {
        // Only PMODE_SIGHT selects the blue on-site scheme. Any other value, including negatives,
        // selects orange online payment.
        if (pMode == Tongcheng.PMODE_SIGHT) {
            mPayMode.setText("现场支付");
            mOrderButton.setBackgroundColor(mRes.getColor(R.color.blue));
            mPayMethodText.setTextColor(mRes.getColor(R.color.blue));
            mBorder.setBackgroundColor(mRes.getColor(R.color.light_blue));
        } else {
            mPayMode.setText("在线支付");
            mPayMethodText.setTextColor(mRes.getColor(R.color.orange));
            mOrderButton.setBackgroundColor(mRes.getColor(R.color.orange));
            mBorder.setBackgroundColor(mRes.getColor(R.color.light_orange));
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Because this override hands the listener to the inner button, clicks elsewhere in the
        // layout reach no listener set through it.
        mOrderButton.setOnClickListener(l);
    }
}
