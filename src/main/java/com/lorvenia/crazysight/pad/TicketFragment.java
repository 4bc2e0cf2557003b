/*
 * Shows a sight's ticket page as one ListView: a photo header, name, address, booking tip, one row
 * per ticket policy, an offer row, the notice and traffic rows, and a feedback/phone footer. Two
 * requests run on their own: loadDetail fills mDetail and loadTicket fills mTicket, and each
 * success calls notifyDataSetChanged. TicketAdapter rebuilds its rows from these two fields on
 * every pass. Until a detail arrives the adapter reports zero rows, so the list shows its empty
 * view, the status panel, whose error and empty states reload both requests when tapped. Row taps
 * and buttons open other activities, such as the photo grid, order or login, map apps and the
 * dialer.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.api.Tongcheng;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.enums.ImageSize;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.SightDetail;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.model.ViewHolder;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.TCImageUtil;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.MBDialog;
import com.lorvenia.crazysight.pad.widget.NumberProgressBar;
import com.lorvenia.crazysight.pad.widget.OrderButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TicketFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Becomes true only when the ticket request finishes, whether it succeeds or fails. The
     * loading row uses it to tell "still loading" apart from "loaded, but there are no policies".
     */
    private boolean mRequestedTicket = false;//已经执行过首次的 加载票

    /**
     * Status panel that serves as the list's empty view. It appears whenever getCount returns 0,
     * which means whenever no detail has been accepted.
     */
    private View mStatus;
    private ListView mListView;
    private TicketAdapter mAdapter;

    private long mSightId;
    private String mSightName;
    private SightDetail mDetail;
    /**
     * The ticket data the adapter reads. It is cleared in onDestroy, while the separate ticket
     * field below keeps the last parsed result.
     */
    private SightDetailTicket mTicket;
    /**
     * Holds the last parsed ticket response. onActivityCreated checks it to skip a second ticket
     * request when one has already produced a result.
     */
    private SightDetailTicket ticket;


    /**
     * Coordinates handed to the map apps. They default to 0 until setArguments overrides them.
     */
    private double sightLat = 0;
    private double sightLon = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuses the fragment's existing view when there is one, so the list, adapter and
        // listeners are built only once. Re-inflating would drop the adapter state that is already
        // bound.
        View v = getView();
        if (v == null) {
            v = inflater.inflate(R.layout.ticket_fragment, container, false);
            mStatus = v.findViewById(R.id.status_ticket);
            mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
            mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
            mStatus.findViewById(R.id.status_empty).setOnClickListener(this);
            mListView = (ListView) v.findViewById(R.id.list);
            // With no detail, getCount returns 0, so this empty view (loading, error or empty
            // state) fills the screen instead of the list.
            mListView.setEmptyView(mStatus);
            mAdapter = new TicketAdapter();
            mListView.setAdapter(mAdapter);
            // The adapter is also the item-click listener, so its row-type mapping decides what
            // each tap does.
            mListView.setOnItemClickListener(mAdapter);
        }
        return v;
    }

    public void setArguments(Bundle args) {
        super.setArguments(args);
        mSightId = args.getLong("sightId");
        mSightName = args.getString("sightName");
        // Starts from the profile's stored location. The two getDouble calls below replace it only
        // when the arguments carry sightLat or sightLon.
        sightLat = ProfileConstant.getInstance(getActivity()).getLat();
        sightLon = ProfileConstant.getInstance(getActivity()).getLng();
        sightLat = args.getDouble("sightLat",sightLat);
        sightLon = args.getDouble("sightLon",sightLon);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTicket = null;
    }

    /**
     * The detail is always requested here. The ticket request is skipped when an earlier one
     * already parsed a non-null result into the ticket field.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDetail();
        if(ticket==null)
            loadTicket();
    }

    /**
     * Unlike onActivityCreated, this always re-requests both detail and tickets. The status-panel
     * taps use it.
     */
    protected void reloadData(){
        super.reloadData();
        loadDetail();
        loadTicket();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.status_network_error:
        case R.id.status_exception:
        // Every status state (network error, exception, empty) doubles as a retry button.
        case R.id.status_empty:
            this.reloadData();
            break;
        }

    }


    public void loadDetail(){
        // Puts the empty view into its loading state. While no detail exists, that empty view is
        // the only thing on screen.
        ViewUtils.statusLoading(mStatus);
        Params params = new Params(getActivity());
        params.put("sight_id",String.valueOf(mSightId));
		HTTPREQ.SIGHT_DETAIL_INFO.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
            @Override
            protected void onMBRequestSuccess(JSONObject json) {
                super.onMBRequestSuccess(json);
                // Switches the status to empty before parsing. If the parse yields nothing usable,
                // the user sees the empty state, and tapping it retries.
                ViewUtils.statusEmpty(mStatus);
                SightDetail sd = PojoParser.parseSightDetail(json.toString());
                // A detail without a sceneryName counts as missing. setDetail(null) then keeps
                // whatever detail was shown before.
                if (sd != null && sd.sceneryName != null) {
                    setDetail(sd);
                }else{
                    setDetail(null);
                }
            }

            @Override
			protected void onMBRequestError() {
                super.onMBRequestError();
                // Lets the base fragment react to the network failure before the status panel
                // switches to its network-error state.
                TicketFragment.this.onNetworkError();
                ViewUtils.statusNetworkError(mStatus);
                setDetail(null);
            }

            @Override
			protected void onMBRequestException() {
                super.onMBRequestException();
                ViewUtils.statusException(mStatus);
                setDetail(null);
            }
        });
    }

    private void loadTicket() {
        Params params = new Params(getActivity());
        params.put("sight_id",String.valueOf(mSightId));
		// Independent of loadDetail, so the two responses can arrive in either order. The adapter
		// copes with either field still being null.
		HTTPREQ.SIGHT_TICKET.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				// Stores the result in the retained ticket field as well as, through setTicket, in
				// mTicket.
				ticket = PojoParser.parseSightDetailTicket(response.toString());
				MB.print("MBDebug", "ticket is " + ticket);
				setTicket(ticket);
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				// On error only the base fragment is told. The status panel is left alone, and
				// after onMBRequestFinish the loading row shows its no-tickets text.
				TicketFragment.this.onNetworkError();
			}

			@Override
			protected void onMBRequestFinish() {
				super.onMBRequestFinish();
				// Runs after success and after error alike. The loading row can then stop showing
				// its spinner, and this refresh redraws it.
				mRequestedTicket = true;
				mAdapter.notifyDataSetChanged();
			}
		});
    }

    /**
     * Null is ignored, so a failed or empty reload never wipes a detail that is already displayed.
     */
    public void setDetail(SightDetail sd){
        if (sd != null) {
            mDetail = sd;
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setTicket(SightDetailTicket ticket) {
        mTicket = ticket;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps list positions to row types. Positions 0 to 3 are fixed rows. Next come either the
     * ticket rows plus one offer row, or one loading row, then the optional notice and traffic
     * rows, and last the feedback row.
     */
    public class TicketAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener{

        private static final int TYPE_PIC = 0;
        private static final int TYPE_SIGHTNAME = 1;
        private static final int TYPE_ADDRESS = 2;
        private static final int TYPE_TIPS = 3;
        private static final int TYPE_TICKET = 4;
        private static final int TYPE_SAVER = 5;
        private static final int TYPE_NOTICE = 6;
        private static final int TYPE_TRAFFIC = 7;
        private static final int TYPE_FEEDBACK_TEL = 8;
        private static final int TYPE_LOADING = 9;
        private static final int TYPE_COUNT = 10;

        /**
         * Both flags are recomputed as side effects of getCount. getItemViewType calls getCount
         * before reading them, so they match the current data.
         */
        private boolean hasTicket = false;
        private boolean hasNotice = false;

        private TextView ruleContent = null;
        private TextView trafficContent = null;
        @Override
        public int getCount() {
            // The five fixed rows are picture, name, address, tips and the feedback/phone footer.
            int count = 5;
            int extraRows = 0;
            // The ticket list counts as missing if any link in the mTicket.scenery.policy.p chain
            // is null. An empty list is not missing: it adds 0 ticket rows plus the offer row.
            boolean isTicketEmpty = ((mTicket==null) ||mTicket.scenery == null || mTicket.scenery.policy == null || mTicket.scenery.policy.p == null );
            if (!isTicketEmpty) {
                // Adds one row per policy plus the offer row. With 3 policies, a notice and
                // traffic text, the count is 5 + 4 + 1 + 1 = 11.
                extraRows+= (mTicket.scenery.policy.p.size()+1);
                hasTicket = true;
            } else {
                hasTicket = false;
                // Without tickets, one loading row takes the ticket block's place.
                extraRows++;
            }
            // A notice row is shown only when the first buy notice has info that reports content.
            if(mDetail!=null&&mDetail.buyNotice!=null&&mDetail.buyNotice.size()>0 && mDetail.buyNotice.get(0).nInfo!=null && mDetail.buyNotice.get(0).nInfo.info!=null&&mDetail.buyNotice.get(0).nInfo.info.hasContent()){
                hasNotice = true;
                extraRows++;
            } else {
                hasNotice = false;
            }
            if(mDetail!=null && !TextUtils.isEmpty(mDetail.trafficInfo)){
                extraRows++;
            }

            // Zero rows until a detail exists, even if tickets have already arrived. This keeps
            // the status empty view on screen.
            return mDetail!=null?(count + extraRows):0;
        }

        public int getItemViewType(int position) {
            // Positions 0 to 3 are returned as-is, because they equal TYPE_PIC through TYPE_TIPS.
            if (position > 3) {
                // Calling getCount here also refreshes hasTicket and hasNotice before the branches
                // below use them.
                if (position == this.getCount() - 1) {
                    position =	TYPE_FEEDBACK_TEL;
                }else if (hasTicket) {
                    // Ticket rows start at position 4, which equals TYPE_TICKET. With 3 policies,
                    // positions 4–6 are tickets, 7 is the offer row, 8 is the notice (or traffic
                    // if there is no notice), 9 is traffic and 10 is the footer.
                    int ticketnum = mTicket.scenery.policy.p.size();
                    if (position >= TYPE_TICKET && position < TYPE_TICKET + ticketnum) {
                        position = TYPE_TICKET;
                    } else if(position == TYPE_TICKET + ticketnum){
                        position = TYPE_SAVER;
                    } else if(position == TYPE_TICKET + ticketnum +1) {
                        if(hasNotice){
                            position = TYPE_NOTICE;
                        }else{
                            position = TYPE_TRAFFIC;
                        }
                    }else{
                        // Any other position past the notice slot is the traffic row.
                        position = TYPE_TRAFFIC;
                    }
                }else{
                    // With no tickets, position 4 is the loading row and position 5 is the notice
                    // row, or the traffic row when there is no notice. For example, no tickets
                    // with only a notice gives 7 rows: 4 is loading, 5 is notice and 6 is the
                    // footer.
                    if(position == TYPE_TICKET){
                        position = TYPE_LOADING;
                    }else if(position == TYPE_SAVER){
                        if(hasNotice){
                            position = TYPE_NOTICE;
                        }else{
                            position = TYPE_TRAFFIC;
                        }
                    }else{
                        position = TYPE_TRAFFIC;
                    }
                }
            }
            return position;
        }

        public int getViewTypeCount() {
            // One view type per constant from TYPE_PIC to TYPE_LOADING, which is 10 types.
            return TYPE_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no activity attached there is no context to inflate from, so the recycled view
            // is handed back as it is.
            if (TicketFragment.this.getActivity() == null ) {
                return convertView;
            }

            int type = getItemViewType(position);

            // Each call inflates a fresh layout for the row's type and ignores convertView, so
            // every row is bound from scratch.
            LayoutInflater inflater = LayoutInflater.from(TicketFragment.this.getActivity());
            if (type == TYPE_PIC) {
                convertView = inflater.inflate(R.layout.list_item_ticket_pic, parent, false);
            } else if (type == TYPE_SIGHTNAME) {
                convertView = inflater.inflate(R.layout.list_item_ticket_sightname, parent, false);
            } else if (type == TYPE_ADDRESS) {
                convertView = inflater.inflate(R.layout.list_item_ticket_address, parent, false);
            } else if (type == TYPE_TIPS) {
                convertView = inflater.inflate(R.layout.list_item_ticket_tips, parent, false);
            } else if (type == TYPE_TICKET) {
                convertView = inflater.inflate(R.layout.list_item_ticket, parent, false);
            } else if (type == TYPE_SAVER) {
                convertView = inflater.inflate(R.layout.list_item_ticket_saver, parent, false);
            } else if (type == TYPE_NOTICE){
                convertView = inflater.inflate(R.layout.list_item_ticket_notice, parent, false);
            }else if (type == TYPE_TRAFFIC) {
                convertView = inflater.inflate(R.layout.list_item_ticket_traffic, parent, false);
            } else if (type == TYPE_FEEDBACK_TEL) {
                convertView = inflater.inflate(R.layout.list_item_ticket_feedback_tel, parent, false);
            } else{
                convertView = inflater.inflate(R.layout.list_item_ticket_loading, parent, false);
            }

            if (type == TYPE_PIC) {
                final ImageView sight_pic = ViewHolder.get(convertView, R.id.sight_pic);

                final ImageView ticketClickBg = ViewHolder.get(convertView, R.id.ticket_click_bg);
                // Makes the photo full-width with a 72:35 aspect. A 1440-pixel-wide screen gives a
                // height of 1440 * 35 / 72 = 700.
                ViewGroup.LayoutParams layoutParams=sight_pic.getLayoutParams();
                layoutParams.width=TicketFragment.this.getResources().getDisplayMetrics().widthPixels;
                layoutParams.height = layoutParams.width * 35 /72;
                sight_pic.setLayoutParams(layoutParams);
                // Sizes the click overlay to match the photo, so a tap anywhere on the picture
                // opens the gallery.
                ViewGroup.LayoutParams clickBgParams = sight_pic.getLayoutParams();
                clickBgParams.width=TicketFragment.this.getResources().getDisplayMetrics().widthPixels;
                clickBgParams.height = layoutParams.width * 35 /72;
                ticketClickBg.setLayoutParams(clickBgParams);

                final NumberProgressBar numberProgressBar = ViewHolder.get(convertView, R.id.num_progressbar);
                ticketClickBg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The gallery opens even without a detail. In that case no image URLs are
						// attached.
						Intent intent = new Intent(getActivity(), SightPhotoGridActivity.class);
                        if(mDetail!=null) {
                            ArrayList<String> imgUrls = new ArrayList<String>();
                            for(SightDetail.Image images:mDetail.imageList){
                                imgUrls.add(images.imagePath);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("imgUrls", imgUrls);
                            intent.putExtras(bundle);
                        }
						startActivity(intent);
					}
                });
                final TextView sightPicCount=ViewHolder.get(convertView, R.id.sight_pic_count);
                // Loads the first image at the large size and fills the progress bar as bytes
                // arrive.
                if(mDetail!=null && mDetail.imageList.size()>0) {
                    MB.print("MBDebug", "image path is " + TCImageUtil.getSightURIBySize(getActivity(), ImageSize.ImageSizeL.getSize(), mDetail.imageList.get(0).imagePath));
                    // Shows a light grey placeholder until the bitmap arrives. onLoadingComplete
                    // clears it to transparent.
                    sight_pic.setBackgroundColor(Color.rgb(240, 240, 240));//设置显示图片之前的背景
                    ImageLoader.getInstance().displayImage(TCImageUtil.getSightURIBySize(getActivity(), ImageSize.ImageSizeL.getSize(), mDetail.imageList.get(0).imagePath), sight_pic
                            , null, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            numberProgressBar.setProgress(0);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            numberProgressBar.setVisibility(View.GONE);
                            sight_pic.setBackgroundColor(Color.argb(0, 0, 0, 0));//清除背景
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String s, View view, int current, int total) {
                            // Multiplies before dividing so integer arithmetic gives a percentage.
                            // For example, 512 of 2048 bytes gives 25.
                            numberProgressBar.setProgress(current * 100 / total);
                        }
                    });
                    String imageSrc = "http://upload.17u.com/uploadfile/scenerypic_common/134_100/" + mDetail.imageList.get(0).imagePath;
                    sightPicCount.setText("图集:" + mDetail.imageList.size() + "张");
                    // Stores a thumbnail URL of the first image in the hosting activity's intent,
                    // where that activity can read it later under "imageSrc".
                    getActivity().getIntent().putExtra("imageSrc",imageSrc);
                }
            } else if (type == TYPE_SIGHTNAME) {
                TextView sight_name = ViewHolder.get(convertView, R.id.sight_name);
                // The rows that read mDetail guard against null, because getView can run before a
                // detail arrives.
                if(mDetail!=null)sight_name.setText(mDetail.sceneryName);
            } else if (type == TYPE_ADDRESS) {
                TextView address = ViewHolder.get(convertView, R.id.address);
                if(mDetail!=null) {
                    address.setText(mDetail.address);
                    // Tapping the address offers to open a map app at sightLat/sightLon. It tries
                    // the first URI scheme's app and then the second. mapCode records which one
                    // was picked and indexes R.array.maps to name it in the dialog.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = null;
                            int mapCode = 0;
                            String app = getString(R.string.app_name);
                            String bd_url_api = "intent://map/marker?location=" + sightLat + "," + sightLon + "&title=" + Uri.encode(mDetail.sceneryName) + "&content=" + Uri.encode(mDetail.address) + "&coord_type=gcj02&src=" + Uri.encode(app) + "#Intent;scheme=bdapp;end";
                            String gd_url_api = "androidamap://viewMap?sourceApplication=" + Uri.encode(app) + "&poiname=" + Uri.encode(mDetail.address) + "&lat=" + sightLat + "&lon=" + sightLon + "&dev=0";
                            //baidu map first, then gaode map
                            try {
                                mapCode = 0;
                                intent = Intent.parseUri(bd_url_api, Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Prefers the pad-specific package when it is installed and falls
                                // back to the phone package.
                                if (DeviceUtil.existsPackage(getActivity(), "com.baidu.BaiduMap.pad")) {
                                    intent.setPackage("com.baidu.BaiduMap.pad");
                                } else {
                                    intent.setPackage("com.baidu.BaiduMap");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                intent = null;
                            }
                            // Falls through to the second app when the first URI failed to parse
                            // or the chosen package is not installed.
                            if (intent == null || !DeviceUtil.existsPackage(getActivity(), intent.getPackage())) {
                                try {
                                    mapCode = 1;
                                    intent = Intent.parseUri(gd_url_api, Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (DeviceUtil.existsPackage(getActivity(), "com.autonavi.minimap.custom")) {
                                        intent.setPackage("com.autonavi.minimap.custom");
                                    } else {
                                        intent.setPackage("com.autonavi.minimap");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    intent = null;
                                }
                            }
                            // Opens the app only after the user confirms. If neither app is
                            // installed, a toast shows the pad or phone variant of the no-map
                            // message instead.
                            if (intent != null && DeviceUtil.existsPackage(getActivity(), intent.getPackage())) {
                                final Intent mapIntent = intent;
                                final MBDialog dialog = new MBDialog(getActivity());
                                // The dialog is four fifths of the screen width. A 1600-pixel
                                // screen gives 1280 pixels.
                                dialog.setDialogSize(getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT)
                                        .setMessage("是否允许打开" + getResources().getStringArray(R.array.maps)[mapCode] + "?")
                                        .setPositiveButton("是", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                startActivity(mapIntent);
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton("否", null)
                                        .show();

                            } else {
                                Toast.makeText(getActivity(), getString(DeviceUtil.isPad(getActivity())?R.string.no_map_hd : R.string.no_map), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    }
            } else if (type == TYPE_TIPS) {
                // The tip row stays as its default layout text when there is no ticket or its
                // ahead value is empty.
                if (mTicket != null && !TextUtils.isEmpty(mTicket.getAhead())) {
                    String pre = "友情提示：为了能成功提交订单，您最晚要在游玩";
                    String post = "预订，请尽早预订。";
                    String ahead = mTicket.getAhead();
                    SpannableStringBuilder ss = new SpannableStringBuilder(pre + ahead + post);
                    ForegroundColorSpan span = new ForegroundColorSpan(mRes.getColor(R.color.orange));
                    // Colours only the inserted ahead text orange. It starts right after the
                    // prefix and spans ahead.length() characters.
                    ss.setSpan(span,pre.length(),pre.length()+ahead.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    TextView tip = ViewHolder.get(convertView, R.id.tip);
                    tip.setText(ss);
                }
            } else if(type == TYPE_LOADING){
                // Before the request finishes, the row keeps its loading spinner. After it
                // finishes with no policy list, the spinner is hidden and the text says ticket
                // sales for this sight are paused.
                if (mRequestedTicket
                        && (mTicket == null ||
                            mTicket.scenery == null ||
                            mTicket.scenery.policy == null ||
                            mTicket.scenery.policy.p == null)) {
                    ImageView loading_img = ViewHolder.get(convertView, R.id.loading_img);
                    loading_img.setVisibility(View.GONE);
                    TextView loading_desc = ViewHolder.get(convertView, R.id.loading_desc);
                    loading_desc.setText("客官.该景区暂停售票,请稍后再来看看吧.");
                }
            }else if (type == TYPE_TICKET) {
                // Ticket rows start at position TYPE_TICKET, so the policy index is position minus
                // 4.
                final SightDetailTicket.P p = getP(position - TYPE_TICKET);
                TextView ticketName = ViewHolder.get(convertView, R.id.ticket_name);
                final Button btn_order = ViewHolder.get(convertView, R.id.btn_order);
                // Tags the button with its policy, so a handler can read the policy from the view
                // without a position.
                btn_order.setTag(p);
                final OrderButton ob = ViewHolder.get(convertView, R.id.order);
                ticketName.setText(p.policyName);
                ob.setPayMethodText(p.pMode);
                ob.setOnClickListener(mOrderListener);
                String pre = "优惠价: ";
                String noSaver = String.valueOf(p.price);//原价
                String saver = String.valueOf(p.tcPrice);//优惠价
                String cost = pre + saver + "元" + "  " + "原价: " + noSaver + "元";
                SpannableStringBuilder ss = new SpannableStringBuilder(cost);
                ForegroundColorSpan saverSpan = new ForegroundColorSpan(mRes.getColor(R.color.orange));
                ForegroundColorSpan noSaverSpan = new ForegroundColorSpan(mRes.getColor(R.color.darkGray));
                // The orange span covers the prefix, the discounted price and the one-character
                // currency unit. The rest, holding the original price, is grey. For example, a
                // discounted price of "88.0" is 4 characters, so characters 0–10 are orange.
                ss.setSpan(saverSpan, 0, pre.length()+saver.length()+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(noSaverSpan, pre.length()+saver.length()+1, cost.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                TextView ticketCost = ViewHolder.get(convertView, R.id.ticket_cost);
                ticketCost.setText(ss);
            } else if (type == TYPE_NOTICE) {
                // Keeps the last bound notice TextView in the adapter's field.
                ruleContent = ViewHolder.get(convertView, R.id.ticket_rule_content);
                TextView showMore = ViewHolder.get(convertView, R.id.ticket_rule_show_detail);
                String content = mDetail.getNoticeString(0);
                ruleContent.setText(content);
                // The show-more link is kept only for notice text over 50 characters and is hidden
                // otherwise. The same rule applies to the traffic row below.
                if (content.length() > 50) {
                    showMore.setOnClickListener(this);
                }else{
                    showMore.setVisibility(View.GONE);
                }
            } else if (type == TYPE_TRAFFIC) {
                trafficContent = ViewHolder.get(convertView, R.id.ticket_traffic_content);
                TextView showMore = ViewHolder.get(convertView, R.id.ticket_traffic_show_detail);
                // This row exists only when getCount counted non-empty trafficInfo, so the content
                // is never empty here.
                String content = mDetail.trafficInfo;
                trafficContent.setText(content);
                if (content.length() > 50) {
                    showMore.setOnClickListener(this);
                }else{
                    showMore.setVisibility(View.GONE);
                }
            }else if (type == TYPE_FEEDBACK_TEL) {
                ViewHolder.get(convertView, R.id.ticket_feedback).setOnClickListener(this);
                ViewHolder.get(convertView, R.id.ticket_tel).setOnClickListener(this);
            }

            return convertView;
        }

        @Override
		public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.ticket_rule_show_detail:
                    this.showNoticeDetail();
                    break;
                case R.id.ticket_traffic_show_detail:
                    this.showTrafficDetail();
                    break;
                case R.id.ticket_feedback:
                    // The feedback screen gets the sight id under the key scenery_id.
                    Intent intent = new Intent(getActivity(), FeedbackAsklistActivity.class);
                    intent.putExtra("scenery_id", mSightId);
                    startActivity(intent);
                    break;
                case R.id.ticket_tel:
	                MobclickAgent.onEvent(getActivity(), "sight_phone");
                    // Opens the dialer with the number filled in. ACTION_DIAL does not place the
                    // call itself, and the intent is skipped when the device cannot call.
                    if (DeviceUtil.canCall(getActivity())) {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:4000000000");
                        dialIntent.setData(data);
                        startActivity(dialIntent);
                        ViewUtils.setEnterTransition(getActivity());
                    }
                    break;
            }
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Uses the same position-to-type mapping as getView, so a tap matches the row that was
			// drawn. Fixed rows and the loading and footer rows do nothing here.
			int type = getItemViewType(position);
			if (type == TYPE_TICKET) {
                // position - TYPE_TICKET is the same policy index that getView uses, because ticket
                // rows begin at TYPE_TICKET.
                this.toOrderView(view, position - TYPE_TICKET);
			}else if (type == TYPE_TRAFFIC) {
                this.showTrafficDetail();
            } else if(type == TYPE_NOTICE) {
                this.showNoticeDetail();
            } else if(type == TYPE_SAVER) {
                this.showSaverDetail();
            }

		}

        /**
         * Opens the summary screen even without a detail. It then simply lacks the traffic extra.
         */
        private void showTrafficDetail() {
	        MobclickAgent.onEvent(getActivity(), "sight_traffic");
            Intent intent = new Intent(getActivity(), SightDetailSummaryActivity.class);
            if (mDetail != null) {
                intent.putExtra("traffic", mDetail.trafficInfo);
            }
            startActivity(intent);
            ViewUtils.setEnterTransition(getActivity());
        }

        private void showNoticeDetail() {
	        MobclickAgent.onEvent(getActivity(), "sight_rule");
            Intent intent = new Intent(getActivity(), OrderTipsActivity.class);

            if(mDetail != null) {
                Bundle bundle = new Bundle();
                // Passes the detail's buy notices as a Serializable, so the tips screen shows the
                // same notices this list summarises.
                bundle.putSerializable("buyNotices", mDetail.getBuyNotice());
                intent.putExtras(bundle);
            }

            startActivity(intent);
            ViewUtils.setEnterTransition(getActivity());
        }

        private void showSaverDetail() {
            String preferential = null;
            // Falls back to a fixed "no offer" message when the first notice has no preferential
            // text, so the offer screen always gets a message.
            if (mDetail != null && mDetail.getNotice(0) != null
                  && !TextUtils.isEmpty(mDetail.getNotice(0).preferential)) {
                preferential = mDetail.getNotice(0).preferential;
            }else{
                preferential = "暂无特惠政策";
            }

            Intent intent = new Intent(getActivity(), SaverDetailActivity.class);
            intent.putExtra("title", "特惠政策");
            intent.putExtra("msg", preferential);
            startActivity(intent);
            ViewUtils.setEnterTransition(getActivity());
        }

        /**
         * A position of -1 means the policy is read from the clicked view's tag. Any other value
         * indexes the policy list.
         */
        private void toOrderView(View view, int position) {
            SightDetailTicket.P p;
            if (position == -1) {
              p = (SightDetailTicket.P) view.getTag();
            } else {
                p = this.getP(position);
            }
            // Every step below sits inside one catch. A null policy, a missing ticket chain or a
            // failed start is only printed, and no screen opens.
            try {
                // Online-payment policies log a different analytics event from other policies.
                if (p.pMode == Tongcheng.PMODE_ONLINE) {
	                MobclickAgent.onEvent(getActivity(), "ticket_order_select_pay");
                } else {
	                MobclickAgent.onEvent(getActivity(), "ticket_order_select");
                }
                Intent intent = null;
                // Users who are not logged in go to the login screen with to_order set. The policy
                // and sight extras are attached either way, so the order can continue after login.
                if (ProfileConstant.getInstance(getActivity())
                        .getIsLogin()) {
                    intent = new Intent(getActivity(), OrderActivity.class);
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("to_order", true);
                }
                intent.putExtra("p", p);
                intent.putExtra("scenery_id", mTicket.scenery.sceneryId);
                intent.putExtra("scenery_name", mSightName);
                intent.putExtra("ahead", mTicket.scenery.ahead);
                if (mDetail != null) {
                    Bundle bundle = new Bundle();
                    // Adds the first buy notice only when a detail is loaded.
                    bundle.putSerializable("notice", mDetail.getNotice(0));
                    intent.putExtras(bundle);
                }
                startActivity(intent);
                ViewUtils.setEnterTransition(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when no ticket data has arrived. Otherwise the index must lie within the
         * policy list.
         */
        private SightDetailTicket.P getP(int position) {
            return mTicket == null ? null
                    : mTicket.scenery.policy.p
                            .get(position);
        }

        /**
         * Set on each ticket row's order button. Passing -1 makes toOrderView take the policy from
         * the clicked view's tag.
         */
        private View.OnClickListener mOrderListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                toOrderView(view, -1);
            }

        };
    }

    /**
     * Callback contract for handing a selected item's Uri to a listener.
     */
    public interface OnArticleSelectedListener {
        void onArticleSelected(Uri uri);
    }
}
