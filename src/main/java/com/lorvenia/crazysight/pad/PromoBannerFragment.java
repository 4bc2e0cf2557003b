/*
 * Shows one promotional banner image and opens its link when it is tapped. The adapter creates it
 * through newInstance with an image URL, a link, a group name and a corner flag. These values live
 * in plain fields, which are written out in onSaveInstanceState and read back in onCreate.
 * onCreateView picks the layout and display options from the corner flag and loads the image with
 * Universal Image Loader, driving a progress bar as it loads. A link starting with "http" opens in
 * WebViewActivity. Any other link is routed by its first resolved part to the group, topic or
 * sight detail screen.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.URIAdapter;
import com.lorvenia.crazysight.pad.util.URLEncodeUtils;
import com.lorvenia.crazysight.pad.widget.NumberProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;

import java.util.Map;

/**
 * 横幅图片的item，点击后按链接跳转
 */
public class PromoBannerFragment extends BaseFragment {

    /**
     * mContent is the banner image URL given to the image loader; the empty default is used only
     * if newInstance is bypassed.
     */
    private String mContent = "";
    private String mLink = "";
    private String mGroupName="";
    /**
     * The image URL, link, group name and corner mode are saved under these keys, so a fragment
     * the system recreates keeps them.
     */
    private static final String KEY_CONTENT = "PromoBannerFragment:Content";
    private static final String KEY_LINK = "PromoBannerFragment:Link";
    private static final String KEY_GROUP_NAME = "PromoBannerFragment:GroupName";
    private static final String KEY_CORNER_RADIUS = "PromoBannerFragment:CornerRadius";
    /**
     * True selects the promo_banner_fragment layout with a rounded-corner displayer; false selects
     * banner_fragment with no custom display options.
     */
    private Boolean mCornerRadius = true;

    /**
     * Values are stored in plain fields rather than arguments; onSaveInstanceState keeps them for
     * a recreated instance.
     */
    public static PromoBannerFragment newInstance(String content,String link,String groupName,Boolean cornerRadius) {
        PromoBannerFragment fragment = new PromoBannerFragment();

        fragment.mContent = content;
        fragment.mLink = link;
        fragment.mGroupName=groupName;
        fragment.mCornerRadius = cornerRadius;


        return fragment;
    }
    /**
     * Rebuilt on every onCreateView, so it always matches the current corner flag.
     */
    DisplayImageOptions options;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content key is checked so that fields are overwritten only when this fragment saved
        // its own state; otherwise the values set by newInstance remain.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
            mLink = savedInstanceState.getString(KEY_LINK);
            mGroupName = savedInstanceState.getString(KEY_GROUP_NAME);
            mCornerRadius = savedInstanceState.getBoolean(KEY_CORNER_RADIUS);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView =mCornerRadius? inflater.inflate(R.layout.promo_banner_fragment, container, false):inflater.inflate(R.layout.banner_fragment, container, false);
        if(mCornerRadius){
            options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(20))//设置圆角弧度
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }else{
            // With null options, the image loader falls back to the default display options from
            // its configuration.
            options=null;
        }

        final ImageView mClickView = (ImageView)fragmentView.findViewById(R.id.click_bg);
        final ImageView mImageView= (ImageView) fragmentView.findViewById(R.id.banner_pic);
        final NumberProgressBar mProgress=(NumberProgressBar) fragmentView.findViewById(R.id.banner_progress);
        // A light grey background shows as a placeholder while the image loads; it is made
        // transparent once loading completes.
        mImageView.setBackgroundColor(Color.rgb(248, 248, 248));
        ImageLoader.getInstance().displayImage(
                mContent,
                mImageView,
                options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override public void onLoadingComplete(String s, View view, Bitmap
                            bitmap) {
                        // The progress bar is hidden only on success; after a failure or
                        // cancellation it stays visible at its last value.
                        mProgress.setVisibility(View.GONE);
                        mImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                },
                new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String s, View view, int current, int total) {
                        // Percent of bytes loaded, e.g. 512 of 2048 gives 25. Multiplying first
                        // keeps integer division from truncating to 0. If the total size is 0,
                        // this throws.
                        mProgress.setProgress(current * 100 / total);

                    }


                });
       
        mClickView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // An empty link makes the tap do nothing.
                if(mLink.length()>0){
                    // Query parameters are parsed up front; in the web branch they are used only
                    // to pick the page title.
                    Map<String, String> pramaMap = URIAdapter.getPramasFromUrl(mLink);
                    if(mLink.length()>4&&mLink.substring(0,4).equals("http")){
                        MB.print("MBDebug", "open http url");                        
                        Intent i = new Intent(getActivity(), WebViewActivity.class);
                        i.putExtra("url", URLEncodeUtils.encodeURL(mLink));
                        if(pramaMap.get("title")!=null){
                            i.putExtra("title",pramaMap.get("title"));
                        }else{
                            // If the link has no title parameter, the page title defaults to "活动".
                            i.putExtra("title","活动");
                        }
                        i.putExtra("showBanner", true);
                        startActivity(i);
                    }else{                        
                        MB.print("MBDebug", "open crazysight url "+mLink);
                        String[] url = URIAdapter.resolveFromUrl(mLink);
                        Map<String, String> hashMap = URIAdapter.getPramasFromUrl(mLink);
                        MB.print("MBDebug", "open crazysight hashMap "+hashMap);
                        // The three checks are independent ifs on the first resolved part; a value
                        // matching none of them makes the tap do nothing.
                        if(url[0].equals("group")){
                            Intent i = new Intent(getActivity(), GroupActivity.class);
                            // group_id must be present in the link and numeric, or parseLong
                            // throws; the displayed group name comes from the fragment, not from
                            // the link.
                            i.putExtra("groupId",Long.parseLong(hashMap.get("group_id")));
                            i.putExtra("groupName",mGroupName);
                            startActivity(i);
                        }
                        if(url[0].equals("topic")){
                            Intent i = new Intent(getActivity(), HDTopicDetailActivity.class);
                            // A topic link must carry both topic_id and group_id, each numeric.
                            i.putExtra("topic_id", Long.parseLong(hashMap.get("topic_id")));
                            i.putExtra("group_id", Long.parseLong(hashMap.get("group_id")));
                            startActivity(i);
                        }
                        if(url[0].equals("ticketdetail")){
                            Intent i = new Intent(getActivity(), HDSightDetailActivity.class);
                            // For example, a ticketdetail link with sight_id=42 opens the sight
                            // detail screen with sight_id 42L.
                            i.putExtra("sight_id", Long.parseLong(hashMap.get("sight_id"))); 
                            MB.print("MBDebug", "sight id is"+Long.valueOf(hashMap.get("sight_id")));
                            
                            startActivity(i);
                        }
                    }
                }
            }            
        });
        
        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields are persisted; they are restored in onCreate when the key is present.
        outState.putString(KEY_CONTENT, mContent);
        outState.putString(KEY_LINK, mLink);
        outState.putString(KEY_GROUP_NAME, mGroupName);
        // The corner flag is saved too, so a recreated fragment picks the same layout and rounding
        // as before.
        outState.putBoolean(KEY_CORNER_RADIUS, mCornerRadius);
    }
}
