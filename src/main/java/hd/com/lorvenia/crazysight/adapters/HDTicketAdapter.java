/*
 * Lists the ticket policies of a SightDetailTicket inside the detail popup, one row per entry of
 * scenery.policy.p, with name, pay method and a two-colour price line. Tapping a row or its order
 * button closes the popup and logs an analytics event. It then starts the order screen, or, when
 * the user is not logged in, the login screen flagged to continue to the order. A click reads the
 * popup and detail given by setPopupWindow and setDetail, so both must be set before rows are
 * tapped; setData refreshes the list.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.OrderActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Tongcheng;
import com.lorvenia.crazysight.pad.model.SightDetail;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.OrderButton;
import com.umeng.analytics.MobclickAgent;

public class HDTicketAdapter extends BaseAdapter {
    private SightDetailTicket mTicket;
    private Activity context;
    private LayoutInflater inflater;
    private SightDetail detail;
    private PopupWindow mPopupWindow;

    public HDTicketAdapter(Activity context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        mPopupWindow = popupWindow;
    }

    public void setDetail(SightDetail detail) {
        this.detail = detail;
    }

    public void setData(SightDetailTicket ticket) {
        mTicket = ticket;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null ticket, scenery, policy or list gives zero rows, so getView gets no row to bind
        // and showTicket will not open the popup.
        if (mTicket != null && mTicket.scenery != null && mTicket.scenery.policy != null && mTicket.scenery.policy.p != null)
            return mTicket.scenery.policy.p.size();
        return 0;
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
        if (mTicket == null)
            return null;

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_ticket, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // position indexes the same policy list that getCount counts.
        SightDetailTicket.P p = mTicket.scenery.policy.p.get(position);

        // The policy is also stored on the order button's tag; the click listener below captures p
        // directly.
        holder.order.setTag(p);
        holder.name.setText(p.policyName);
        holder.ob.setPayMethodText(p.pMode);

        // Builds "pref + main + 元  原价: + after + 元" as one string. With main "80.0" and after
        // "100.0", post is 4+7+5+1 = 17 chars and the full text is 22.
        String pref = "优惠价: ";
        String main = String.valueOf(p.tcPrice);
        String post = "元  原价: ";
        String after = String.valueOf(p.price);
        post = main + post + after + "元";

        SpannableStringBuilder ssb = new SpannableStringBuilder(pref + post);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.orange));
        ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.darkGray));
        // Orange covers the prefix, the discounted price and the 元 after it, which is indexes 0 to
        // 10 with a 4-char main (5+4+1). Gray covers the rest, up to pref.length() +
        // post.length(), the end of the text.
        ssb.setSpan(colorSpan, 0, pref.length() + main.length() + 1, android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(grayColorSpan, pref.length() + main.length() + 1, pref.length() + post.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.cost.setText(ssb);

        // One listener per bind serves both the row and its order button, built around this row's
        // p.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the list first also hides the backdrop, through the popup's dismiss
                // listener.
                mPopupWindow.dismiss();

                // Online payment is logged as a separate analytics event from all other pay modes.
                if (p.pMode == Tongcheng.PMODE_ONLINE) {
                    MobclickAgent.onEvent(context, "ticket_order_select_pay");
                } else {
                    MobclickAgent.onEvent(context, "ticket_order_select");
                }

                Intent intent;
                // 已登录跳转到Order
                if (ProfileConstant.getInstance(context).getIsLogin()) {
                    intent = new Intent(context, OrderActivity.class);
                } else {
                    // 未登录跳转到Login
                    intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("to_order", true);
                }
                // Both targets get the same extras: the policy, plus the scenery id and ahead from
                // the ticket, the sight name from the detail, and the first notice from
                // detail.getNotice(0) in a bundle.
                intent.putExtra("p", p);
                intent.putExtra("scenery_id", mTicket.scenery.sceneryId);
                intent.putExtra("ahead", mTicket.scenery.ahead);
                intent.putExtra("scenery_name", detail.sceneryName);
                Bundle bundle = new Bundle();
                bundle.putSerializable("notice", detail.getNotice(0));
                intent.putExtras(bundle);
                context.startActivity(intent);
                ViewUtils.setEnterTransition(context);
            }
        };

        convertView.setOnClickListener(onClickListener);

        holder.ob.setOnClickListener(onClickListener);

        return convertView;
    }

    /**
     * Static, since it only caches the row's child views.
     */
    static class ViewHolder {
        public TextView name;
        public TextView cost;

        public OrderButton ob;
        public Button order;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.ticket_name);
            order = (Button) view.findViewById(R.id.btn_order);

            ob = (OrderButton) view.findViewById(R.id.order);

            cost = (TextView) view.findViewById(R.id.ticket_cost);
        }
    }
}
