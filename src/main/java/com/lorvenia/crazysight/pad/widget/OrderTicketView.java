package com.lorvenia.crazysight.pad.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.ContactPickerActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.util.ViewUtils;

import java.math.BigDecimal;

/**
 * The ticket row of the order form: how many tickets of the policy (between its minT and maxT,
 * shown in ticket_count), then the first holder row, the booker's: name (name_field), mobile
 * (tel_field) and a button that fills the name from a contact. In the ticket container it sits in,
 * it keeps one holder row a ticket: itself, then rows of widget_order_holder. The total, count
 * times tcPrice, is written to the price view the order screen passes in.
 */
public class OrderTicketView extends LinearLayout implements View.OnClickListener {

    /**
     * Request code under which OrderActivity reads the picked contact.
     */
    private static final int REQUEST_CONTACT = 1;

    private final SightDetailTicket.P mP;
    private final TextView mPriceView;
    private TextView mCount;
    private View mMinus;
    private View mPlus;
    private int mTickets;

    public OrderTicketView(Context context, SightDetailTicket.P p, TextView priceView) {
        super(context);
        mP = p;
        mPriceView = priceView;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_order_ticket, this);
        mCount = (TextView) findViewById(R.id.ticket_count);
        mMinus = findViewById(R.id.ticket_minus);
        mPlus = findViewById(R.id.ticket_plus);
        mMinus.setOnClickListener(this);
        mPlus.setOnClickListener(this);
        findViewById(R.id.pick_contact).setOnClickListener(this);
        findViewById(R.id.pick_contact).setTag(this);
        // Starts at the policy's minimum.
        setTickets(mP.getMinT());
    }

    private void setTickets(int tickets) {
        mTickets = tickets;
        mCount.setText(String.valueOf(tickets));
        // setTickets does not clamp. Only these enabled states keep the count between minT and
        // maxT.
        mMinus.setEnabled(tickets > mP.getMinT());
        mPlus.setEnabled(tickets < mP.getMaxT());
        // BigDecimal keeps the product exact, and the strip plus plain string write a total of
        // 91.00 as "91" rather than "91.00" or an exponent.
        BigDecimal total = new BigDecimal(mP.tcPrice).multiply(new BigDecimal(tickets));
        mPriceView.setText(total.stripTrailingZeros().toPlainString() + "元");
        // From the constructor there is no parent yet, so no rows change; onAttachedToWindow
        // brings them in line.
        showHolders();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showHolders();
    }

    /** Adds or drops holder rows at the container's end until it holds one a ticket. */
    private void showHolders() {
        // This view is one of the container's children and its first holder row. Removing from the
        // end keeps it while at least one ticket is set.
        final ViewGroup container = (ViewGroup) getParent();
        while (container != null && container.getChildCount() > mTickets) {
            container.removeViewAt(container.getChildCount() - 1);
        }
        while (container != null && container.getChildCount() < mTickets) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.widget_order_holder, container, false);
            row.findViewById(R.id.pick_contact).setOnClickListener(this);
            // The tag is the row itself, so its index is looked up at click time and stays right
            // after rows are removed.
            row.findViewById(R.id.pick_contact).setTag(row);
            container.addView(row);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ticket_minus) {
            setTickets(mTickets - 1);
        } else if (id == R.id.ticket_plus) {
            setTickets(mTickets + 1);
        } else if (id == R.id.pick_contact) {
            Activity activity = (Activity) getContext();
            Intent intent = new Intent(activity, ContactPickerActivity.class);
            // The place in the ticket container of the button's row, which OrderActivity reads
            // back as child_index.
            intent.putExtra("child_index", ((ViewGroup) getParent()).indexOfChild((View) v.getTag()));
            // The result arrives in the activity, not in this view.
            activity.startActivityForResult(intent, REQUEST_CONTACT);
            ViewUtils.setEnterTransition(activity);
        }
    }
}
