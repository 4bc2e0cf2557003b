/*
 * Shows one sight's detail page as a single list row, plus a right-side popup for picking a ticket
 * type. The host sets the detail, which makes the row exist, and then the ticket; each setter
 * calls notifyDataSetChanged so getView refills the row. The row's ViewHolder owns two popups: a
 * dimmed backdrop, and a half-width ticket list backed by an HDTicketAdapter. The holder hands
 * that adapter the ticket, the detail and the list popup. setConfigChanged(true) makes the next
 * getView rebuild both popups for the current screen and reopen the list if it was open.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.SightPhotoGridActivity;
import com.lorvenia.crazysight.pad.enums.ImageSize;
import com.lorvenia.crazysight.pad.model.SightDetail;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.util.TCImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import hd.com.lorvenia.crazysight.util.ScreenUtil;

import java.util.ArrayList;

public class HDSightDetailAdapter extends BaseAdapter {
    /**
     * Null until setDetail is called; getCount is 0 meanwhile, so getView is only asked for a row
     * once a detail exists and can read it without a null check.
     */
    private SightDetail detail;
    private Activity context;
    /**
     * Optional; while it is null, the ticket button only shows a toast and the alarm text uses its
     * fixed wording.
     */
    private SightDetailTicket mTicket;

    private double sightLat = 0;
    private double sightLon = 0;

    /**
     * One-shot flag: set by setConfigChanged and cleared by the first getView that rebuilds the
     * popups.
     */
    private boolean isChanged = false;

    public HDSightDetailAdapter(Activity context) {
        super();
        this.context = context;
    }

    public void setDetail(SightDetail detail) {
        this.detail = detail;
        notifyDataSetChanged();
    }

    public void setTicket(SightDetailTicket ticket) {
        mTicket = ticket;
        notifyDataSetChanged();
    }

    public void setConfigChanged(boolean isChange) {
        isChanged = isChange;
        notifyDataSetChanged();
    }

    public void setSightLat(double sightLat) {
        this.sightLat = sightLat;
    }

    public void setSightLon(double sightLon) {
        this.sightLon = sightLon;
    }

    @Override
    public int getCount() {
        // At most one row, holding the whole detail page.
        return detail == null ? 0 : 1;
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
        ViewHolder holder;
        // A new row builds its ViewHolder, which also builds both popups; a recycled row reuses
        // that holder and its popups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.hd_ticket_view, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.sightName.setText(detail.sceneryName);

        // With images, the label shows the image total, the first image is loaded at the L size
        // and tapping the overlay opens the photo grid; without, the label is hidden and a default
        // drawable is shown.
        if (detail.imageList != null && detail.imageList.size() > 0) {
            holder.sightCount.setText("图集：" + detail.imageList.size() + "张");

            holder.sightCount.setVisibility(View.VISIBLE);

            ImageLoader.getInstance().displayImage(
                    TCImageUtil.getSightURIBySize(context, ImageSize.ImageSizeL.getSize(), detail.imageList.get(0).imagePath),
                    holder.imageView);

            // The listener reads detail.imageList when tapped, so it sends every path of the
            // detail held at that moment, under the "imgUrls" key.
            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SightPhotoGridActivity.class);
                    ArrayList<String> imgUrls = new ArrayList<String>();
                    for (SightDetail.Image image : detail.imageList) {
                        imgUrls.add(image.imagePath);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("imgUrls", imgUrls);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

        } else {
            holder.sightCount.setVisibility(View.GONE);
            holder.imageView.setImageResource(R.drawable.default_bg_4x3);
        }

        // isShow must be read before dismiss, because dismissing also closes the backdrop and
        // isShowing would then be false. The new popups are sized for the current screen, and
        // reopening keeps an open list visible across the change.
        if (isChanged) {
            boolean isShow = false;
            if (holder.mPopupWindow != null && holder.mPopupWindow.isShowing()) {
                isShow = true;
            }

            if (isShow) {
                holder.mPopupWindow.dismiss();
            }

            holder.initPopupWindow();

            if (isShow) {
                holder.showTicket();
            }

            // Cleared so later refreshes reuse these popups instead of building new ones.
            isChanged = false;
        }

        if (mTicket != null) {
            // The ticket list follows a ticket set after the holder was built.
            holder.mTicketAdapter.setData(mTicket);

            // The ahead value sits between the fixed prefix and suffix and is coloured orange. The
            // prefix is 22 chars, so a 3-char ahead gets the span over indexes 22 to 25.
            String pref = "友情提示：为了能成功提交订单，您最晚要在游玩";
            String post = "预订，请尽早预订。";
            String ahead = mTicket.getAhead();

            SpannableStringBuilder ssb = new SpannableStringBuilder(pref + ahead + post);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.orange));
            ssb.setSpan(colorSpan, pref.length(), pref.length() + ahead.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.sightAlarm.setText(ssb);

            // A final copy lets the anonymous listener reach this row's holder.
            final ViewHolder ticketHolder = holder;
            holder.ticketSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ticketHolder.showTicket();

                }
            });
        } else {
            // With no ticket data there is no list to open, so the button only shows a toast.
            holder.sightAlarm.setText("友情提示：为了能成功提交订单，您最晚要在游玩前一天预订，请尽早预订。");
            holder.ticketSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "没有票型", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Cleared once, so every buy notice with a non-empty nTypeName is shown, one after another.
        holder.sightNotice.setText("");
        for (SightDetail.BuyNotice buyNotice : detail.getBuyNotice()) {

            // For each kept notice, every non-empty field becomes its own labelled line, in the
            // fixed order below; null or empty fields add nothing.
            if (TextUtils.isEmpty(buyNotice.nTypeName)) continue;

            SightDetail.BuyNotice.Info.Notice notice = buyNotice.getNotice();
            if (notice != null) {
                if (!TextUtils.isEmpty(notice.notice)) {
                    holder.sightNotice.append("温馨提示: " + notice.notice + "\n");
                }

                if (!TextUtils.isEmpty(notice.opentime)) {
                    holder.sightNotice.append("开放时间: " + notice.opentime + "\n");
                }

                if (!TextUtils.isEmpty(notice.ticket_address)) {
                    holder.sightNotice.append("取票地点: " + notice.ticket_address + "\n");
                }

                if (!TextUtils.isEmpty(notice.evidence)) {
                    holder.sightNotice.append("入园凭证: " + notice.evidence + "\n");
                }

                if (!TextUtils.isEmpty(notice.preferential)) {
                    holder.sightNotice.append("特惠政策: " + notice.preferential + "\n");
                }

                if (!TextUtils.isEmpty(notice.refund)) {
                    holder.sightNotice.append("退改规则: " + notice.refund + "\n");
                }

                if (!TextUtils.isEmpty(notice.bill_statement)) {
                    holder.sightNotice.append("发票说明: " + notice.bill_statement + "\n");
                }

            }
        }

        // A null or empty trafficInfo falls back to a placeholder text.
        if (!TextUtils.isEmpty(detail.trafficInfo)) {
            holder.sightTraffic.setText(detail.trafficInfo);
        } else {
            holder.sightTraffic.setText("暂无");
        }

        return convertView;
    }

    /**
     * Non-static so it can read the adapter's context, detail and mTicket; one holder exists per
     * inflated row and owns that row's popups and ticket adapter.
     */
    class ViewHolder {
        public TextView sightAlarm;
        public TextView sightName;
        public TextView sightNotice;
        public TextView sightTraffic;
        public ImageView imageView;
        public ImageView clickView;
        public Button ticketSelect;
        public PopupWindow mPopupWindow;
        public PopupWindow mBackgroundPopupWindow;

        private View view;
        private HDTicketAdapter mTicketAdapter;
        private TextView sightCount;

        public ViewHolder(View view) {
            this.view = view;
            imageView = (ImageView) view.findViewById(R.id.sight_detail_pic);
            clickView = (ImageView) view.findViewById(R.id.sight_click_bg);
            sightAlarm = (TextView) view.findViewById(R.id.sight_detail_alarm);
            sightName = (TextView) view.findViewById(R.id.sight_detail_name);
            sightNotice = (TextView) view.findViewById(R.id.sight_detail_notice);
            sightTraffic = (TextView) view.findViewById(R.id.sight_detail_traffic);
            ticketSelect = (Button) view.findViewById(R.id.ticket_select);

            sightCount = (TextView) view.findViewById(R.id.sight_pic_count);

            initPopupWindow();
        }

        /**
         * Replaces both popups and the ticket adapter on every call, dropping the old references,
         * so a popup that is showing has to be dismissed first, as getView does.
         */
        public void initPopupWindow() {
            // popup window 处理
            // set height depends on the device size
            int popupWindowHeight = context.getResources().getDisplayMetrics().heightPixels - ScreenUtil.dip2px(context, 85.4f);
            // The list takes half the screen width, for example 600 of 1200 px, while the backdrop
            // spans the full width; both share the same height.
            int popupWindowWidth = context.getResources().getDisplayMetrics().widthPixels / 2;

            //设置透明背景
            LinearLayout mLayout = new LinearLayout(context);
            // Black at alpha 153 of 255, about 60% opaque, dims what lies behind the list.
            mLayout.setBackgroundColor(Color.argb(153, 0x00, 0x00, 0x00));


            mBackgroundPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, popupWindowHeight);
            mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);

            // Tapping the backdrop closes the list; the list's dismiss listener then closes the
            // backdrop, so the two go away together.
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });


            // set the inflated view to the popup window
            View layout = LayoutInflater.from(context).inflate(R.layout.hd_ticket_list, null);
            // create the popup window
            mPopupWindow = new PopupWindow(layout, popupWindowWidth, popupWindowHeight);
            mPopupWindow.setAnimationStyle(R.style.right_popwin_anim_style);

            // let touches outside the popup window reach it
            mPopupWindow.setOutsideTouchable(true);
            // click out side dismiss
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00)));
            // However the list closes, by an outside touch, a backdrop tap or a ticket row click,
            // the backdrop is hidden here too.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mBackgroundPopupWindow.dismiss();
                }
            });


            // The ticket adapter gets the list popup so that a row click can close it before
            // leaving the screen.
            ListView listView = (ListView) layout.findViewById(R.id.ticket_list_view);
            mTicketAdapter = new HDTicketAdapter(context);
            listView.setAdapter(mTicketAdapter);
            // The ticket adapter receives mTicket as it is now; getView hands it a later one.
            mTicketAdapter.setData(mTicket);
            mTicketAdapter.setDetail(detail);
            mTicketAdapter.setPopupWindow(mPopupWindow);
        }

        /**
         * Opens only when the ticket adapter has at least one policy. The backdrop is shown before
         * the list so the list sits above it, and both anchor to the bottom right of the row's
         * root view. A list already showing is left as it is.
         */
        public void showTicket() {
            // 显示票型列表
            if (mTicketAdapter != null && mTicketAdapter.getCount() > 0) {

                if (mPopupWindow != null && !mPopupWindow.isShowing()) {
                    mBackgroundPopupWindow.showAtLocation(view, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
                    mPopupWindow.showAtLocation(view, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
                }

            } else {
                Toast.makeText(context, "无购票信息", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
