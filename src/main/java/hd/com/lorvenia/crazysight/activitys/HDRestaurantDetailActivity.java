/*
 * Shows one restaurant's details, a paged wall of its dishes and a favourite toggle, all fetched
 * over HTTP by the restaurant id passed in the launching intent. onCreate requests the details
 * through loadview and, 200 ms later, the first dish page through loadFoodInfo. Each later page is
 * requested by onScrollEnded when the scroll view reaches its end, guarded by mPage, mNoMore and
 * lastFinished. Dish tiles are appended to a grid while their names and large-image URLs build up
 * in two parallel lists, which are handed to a pager activity when a tile is tapped. The favourite
 * checkbox stays invisible until onResume has loaded its state, and fav_ready keeps check changes
 * made by the code itself from sending a request.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.FoodImagePageActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.message.NotificationShow;
import com.lorvenia.crazysight.pad.model.FoodInfo;
import com.lorvenia.crazysight.pad.model.RestaurantDetail;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.util.DeviceUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.ObservableScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HDRestaurantDetailActivity extends BaseActivity implements ObservableScrollView.ScrollViewListener, View.OnTouchListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ProfileConstant mProfileConstant;
    private ObservableScrollView mScrollView;
    private TextView mTitle;
    private ImageView mPhoto;
    private TextView mName;
    private ImageView mStar;
    private TextView mLocation;
    private LinearLayout mPhone;
    private TextView mPhoneNumber;
    private TextView mCategory;
    private TextView mRecommend;
    private GridLayout mFoodImageWall;
    private ProgressBar mLoadmore;
    /**
     * Page number of the last dish page asked for. onScrollEnded raises it before the request, and
     * every failing outcome of loadFoodInfo lowers it again so the same page is retried.
     */
    private int mPage = 1;
    /**
     * Set once the server reports the last page or returns an empty page. While true,
     * onScrollEnded asks for nothing more.
     */
    private boolean mNoMore = false;
    /**
     * Stays 0 when the intent lacks the extra; that 0 is then sent as the id in every request.
     */
    private int mRestaurantId;
    /**
     * Side in pixels of each square dish tile, set in onCreate to 875/3000 of the screen width.
     */
    private int mFoodImageWallItemWidth;
    /**
     * Status overlay that shows loading, empty, network-error or exception states for the details
     * request.
     */
    private View mStatus;
    private int mScreenWidth;

    private CheckBox favCheckBox;
    private View favView;
    /**
     * True only while the checkbox mirrors the server state. onCheckedChanged sends a request only
     * when this is true, so checks set by code while it is false stay local.
     */
    private boolean fav_ready=false;
    /**
     * False from the moment a scroll-triggered page request is sent until any of its callbacks
     * runs.
     */
    private boolean lastFinished=true;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.restaurant_detail_activity);
        initStatus();

        mTitle = (TextView) findViewById(R.id.title);

        // getIntExtra returns the default 0 when the extra is missing.
        mRestaurantId = getIntent().getIntExtra("restaurant_id", 0);

        mProfileConstant = ProfileConstant.getInstance(this);

        mScrollView = (ObservableScrollView) findViewById(R.id.pull_to_refresh_scrollview);
        mScrollView.setScrollViewListener(this);

        favCheckBox=(CheckBox) findViewById(R.id.store_icon);
        favView = findViewById(R.id.store_rl);
        favCheckBox.setVisibility(View.INVISIBLE);
        favView.setVisibility(View.INVISIBLE);
        favCheckBox.setOnCheckedChangeListener(this);
        findViewById(R.id.back_rl).setOnClickListener(this);
        findViewById(R.id.store_rl).setOnClickListener(this);

        mPhoto = (ImageView) findViewById(R.id.photo);
        mName = (TextView) findViewById(R.id.name);
        mStar = (ImageView) findViewById(R.id.star);
        mLocation = (TextView) findViewById(R.id.location);
        mPhone = (LinearLayout) findViewById(R.id.phone);
        mPhone.setOnClickListener(this);
        mPhoneNumber = (TextView) findViewById(R.id.phone_number);
        mCategory = (TextView) findViewById(R.id.category);
        mRecommend = (TextView) findViewById(R.id.recommend);
        mFoodImageWall = (GridLayout) findViewById(R.id.food_image_wall);
        mLoadmore = (ProgressBar) findViewById(R.id.loadmore);

        imageUrls=new ArrayList<String>();
        foodNames=new ArrayList<String>();

        DisplayMetrics display = getResources().getDisplayMetrics();
        mScreenWidth = display.widthPixels;
        // Multiplication happens before integer division, so nothing is lost to early rounding: a
        // 1200 px screen gives 1200 * 875 = 1050000, and 1050000 / 3000 = 350 px per tile.
        mFoodImageWallItemWidth = mScreenWidth * 875 / 3000;

        // The header photo spans the full screen width at a 2:1 ratio; 1200 px wide gives 600 px
        // tall.
        ViewGroup.LayoutParams lp = mPhoto.getLayoutParams();
        lp.width = display.widthPixels;
        lp.height = lp.width / 2;
        mPhoto.setLayoutParams(lp);

        loadview();

        // Load the first page of dishes shortly after the details request starts
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Page 1 is requested directly here, so lastFinished stays true and does not block
                // the first scroll-triggered request.
                mPage = 1;
                loadFoodInfo();
            }
            },200);



    }

    /**
     * Every status child consumes touches, and a finger release on any of them calls loadview
     * again through onTouch. The overlay starts hidden until loadview shows it.
     */
    private void initStatus() {
        mStatus = findViewById(R.id.status_near_by);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        mStatus.setVisibility(View.GONE);
    }

    /**
     * Sends the current mPage along with the id. On success the overlay is hidden and the page is
     * filled only if parsing gave a non-null record. On error or exception the overlay stays
     * visible in the matching state, so the user can tap to retry.
     */
    private void loadview() {
        Params params = new Params(this);
        params.put("restaurant_id", mRestaurantId);
        params.put("page", String.valueOf(mPage));


        ViewUtils.statusLoading(mStatus);
        mStatus.setVisibility(View.VISIBLE);

        HTTPREQ.STORE_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                ViewUtils.statusEmpty(mStatus);
                mStatus.setVisibility(View.GONE);
                RestaurantDetail restaurantDetail = PojoParser.parseRestaurantDetail(response.toString());
                if (restaurantDetail != null) {
                    loadData(restaurantDetail);
                }
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                // onNetworkError is called here only; the exception path below sets just the
                // overlay state.
                onNetworkError();
                ViewUtils.statusNetworkError(mStatus);
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
                ViewUtils.statusException(mStatus);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting and fetching again on every resume picks up a login or favourite change made
        // on another screen, such as LoginActivity opened from this one.
        fav_ready=false;
        favCheckBox.setVisibility(View.INVISIBLE);
        favView.setVisibility(View.INVISIBLE);
        loadRestaurantFavStatus();

        NotificationShow.reset();
        // The static flag is set while this screen is in front and cleared in both onPause and
        // onStop.
        NotificationShow.isOnResume=true;
    }

    @Override
    protected void onStop (){
        NotificationShow.isOnResume=false;
        super.onStop();
    }

    @Override
    protected void onPause (){
        NotificationShow.isOnResume=false;
        super.onPause();
    }

    /**
     * Each optional row is hidden when its field is empty, so a partial record leaves no blank
     * rows. Rows are shown again explicitly, because a retried load may follow one that hid them.
     */
    private void loadData(RestaurantDetail restaurantDetail) {
        mTitle.setText(restaurantDetail.name);
        if (TextUtils.isEmpty(restaurantDetail.image)) {
            findViewById(R.id.fl_photo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fl_photo).setVisibility(View.VISIBLE);
            loadPhoto(mPhoto, restaurantDetail.image);
        }
        mName.setText(restaurantDetail.name);
        setStar(mStar, restaurantDetail.star);
        // The name and star row disappears only when both are missing. A name with a zero rating,
        // or a rating without a name, keeps the row.
        if (TextUtils.isEmpty(restaurantDetail.name) && restaurantDetail.star <= 0.0) {
            findViewById(R.id.ly_name_star).setVisibility(View.GONE);
        }else {
            findViewById(R.id.ly_name_star).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(restaurantDetail.address)) {
            findViewById(R.id.ly_location).setVisibility(View.GONE);
        } else {
            mLocation.setText(restaurantDetail.address);
            findViewById(R.id.ly_location).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(restaurantDetail.phone)) {
            findViewById(R.id.phone).setVisibility(View.GONE);
        } else {
            mPhoneNumber.setText(restaurantDetail.phone);
            findViewById(R.id.phone).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(restaurantDetail.category)) {
            findViewById(R.id.ly_category).setVisibility(View.GONE);
        } else {
            mCategory.setText(restaurantDetail.category);
            findViewById(R.id.ly_category).setVisibility(View.VISIBLE);
        }
        // The label is followed by two spaces and the dish count exactly as the server sent it.
        mRecommend.setText("推荐菜  "+restaurantDetail.food_count);
    }

    /**
     * Appends one page of dish tiles and decides whether paging should stop. The first call comes
     * from onCreate and later ones from onScrollEnded. Each outcome calls completeLoad and resets
     * lastFinished, so the scroll view can start the next load.
     */
    private void loadFoodInfo() {
        Params params = new Params(HDRestaurantDetailActivity.this);
        params.put("restaurant_id", mRestaurantId);
        params.put("page", String.valueOf(mPage));

        HTTPREQ.STORE_FOOD_LIST.execute("", params, new MBJsonHttpResponseHandler(this) {

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                mScrollView.completeLoad();
                Status status = PojoParser.parseStatus(response.toString());
                List<FoodInfo> foodInfos = PojoParser.parseFoodInfo(response.toString());
                // A page_total of 0 is treated as unknown, so only an empty list ends paging then.
                // With page_total 3, page 3 sets mNoMore, while page 2 does so only if it came
                // back empty.
                if (status.getPage_total() <= mPage && status.getPage_total() != 0) {
                    mNoMore = true;
                } else if (foodInfos.size() == 0) {
                    mNoMore = true;
                } else {
                    mNoMore = false;
                }
                if (mNoMore) {
                    hideLoadmore();
                }
                // Tiles are added even when this was the last page, so the final page is not lost.
                addFoodInfo(foodInfos);

                lastFinished=true;
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // The page is not counted as loaded, so the next scroll to the end asks for it
                // again.
                mPage--;
                // If page 1 from onCreate fails, mPage drops to 0 and the next scroll-triggered
                // request asks for page 1 again.
                mScrollView.completeLoad();
                lastFinished=true;
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
                // The same page is asked for again at the next scroll to the end, not at once.
                mPage--;
                mScrollView.completeLoad();
                lastFinished=true;
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
                // On an exception the spinner is hidden; the same page is asked for again at the
                // next scroll to the end.
                hideLoadmore();
                mPage--;
                mScrollView.completeLoad();
                lastFinished=true;
            }
        });
    }

    ArrayList<String> foodNames;
    ArrayList<String> imageUrls;

    /**
     * Each tile is inflated without a parent and then added, so the grid gives it default
     * GridLayout.LayoutParams. That is why the cast right after addView works, and why the size
     * must be set after adding.
     */
    private void addFoodInfo(List<FoodInfo> foodInfos) {
        for (FoodInfo foodInfo : foodInfos) {

            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.food_image_wall_item, null);
            mFoodImageWall.addView(linearLayout);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams)linearLayout.getLayoutParams();
            params.width = mFoodImageWallItemWidth;
            params.height = mFoodImageWallItemWidth;
            linearLayout.setLayoutParams(params);

            // foodNames and imageUrls grow in step, so index i in both lists belongs to the same
            // dish across every loaded page.
            foodNames.add(foodInfo.food_name);
            imageUrls.add(foodInfo.food_image+ "!560x560.jpg");

            ImageView imageView = (ImageView) linearLayout.findViewById(R.id.food_image);
            // The tile shows the small-size variant of the image URL, while the pager gets the
            // large-size variant stored in imageUrls.
            loadPhoto(imageView, foodInfo.food_image + "!140x140.jpg");

            TextView textView = (TextView) linearLayout.findViewById(R.id.food_name);
            textView.setText(foodInfo.food_name);

            ImageView bgView = (ImageView) linearLayout.findViewById(R.id.food_img_bg);
            // The tag holds this dish's large-image URL, so the click handler knows which dish was
            // tapped. The pager receives the whole lists as they stand at tap time, and they keep
            // growing as more pages load.
            bgView.setTag(foodInfo.food_image + "!560x560.jpg");
            bgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(HDRestaurantDetailActivity.this, FoodImagePageActivity.class);
                            intent.putExtra("imageUrl", (String)view.getTag());
                            intent.putExtra("foodNames", foodNames);
                            intent.putExtra("imageUrls", imageUrls);
                            startActivity(intent);

                        }
                    }

            );
        }
    }

    /**
     * Maps the rating to one of six icons by its whole part: 3.7 gives star_icon_3, anything below
     * 1.0 (negatives included) gives star_icon_0, and 5.0 or more gives star_icon_5.
     */
    private void setStar(ImageView imageView, double rate) {
        if (rate < 1.0) {
            imageView.setImageResource(R.drawable.star_icon_0);
        } else if (rate < 2.0) {
            imageView.setImageResource(R.drawable.star_icon_1);
        } else if (rate < 3.0) {
            imageView.setImageResource(R.drawable.star_icon_2);
        } else if (rate < 4.0) {
            imageView.setImageResource(R.drawable.star_icon_3);
        } else if (rate < 5.0) {
            imageView.setImageResource(R.drawable.star_icon_4);
        } else {
            imageView.setImageResource(R.drawable.star_icon_5);
        }
    }

    private void hideLoadmore() {
        // The view lookup may have returned null, so the check keeps the call from failing.
        if (mLoadmore != null) {
            mLoadmore.setVisibility(View.GONE);
        }
    }

    /**
     * When logged in, the checkbox is shown only after the status request succeeds; no other
     * outcome here makes it visible. When logged out, it is unchecked while fav_ready is false,
     * and onCheckedChanged does nothing for an uncheck.
     */
    private void loadRestaurantFavStatus(){
        if(mProfileConstant.getIsLogin()){
            Params params = new Params(this);
            params.put("restaurant_id", mRestaurantId);
            HTTPREQ.STORE_FAV_STATUS.execute("", params, new MBJsonHttpResponseHandler(this) {
                @Override
                protected void onMBRequestSuccess(JSONObject response) {
                    super.onMBRequestSuccess(response);
                    RestaurantDetail detail = PojoParser.parseRestaurantFavStatus(response.toString());
                    // Any non-zero fav_status counts as a favourite. The check is set before
                    // fav_ready becomes true, so this change sends no request.
                    favCheckBox.setChecked(detail.fav_status != 0);
                    fav_ready=true;
                    favCheckBox.setVisibility(View.VISIBLE);
                    favView.setVisibility(View.VISIBLE);
                }
            });
        }else{
            favCheckBox.setChecked(false);
            favCheckBox.setVisibility(View.VISIBLE);
            favView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Only one page request at a time. lastFinished goes back to true when the request ends,
        // and mNoMore stops paging after the last page.
        if (mNoMore || !lastFinished) {
            return;
        }
        // The page is raised before the request; each failure callback in loadFoodInfo lowers it
        // again. lastFinished is cleared only after loadFoodInfo is called, so a second scroll
        // event before any response returns early.
        mPage++;
        mScrollView.startLoad();
        loadFoodInfo();
        lastFinished=false;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        switch (viewId){
            case R.id.back_rl:
                exit();
                break;
            case R.id.store_rl:
                 // Flipping the box goes through onCheckedChanged, which sends the request or
                 // opens login.
                 favCheckBox.setChecked(!favCheckBox.isChecked());
                break;
            case R.id.phone:
                // The dial screen opens only when DeviceUtil.canCall allows it, using the number
                // last shown in the phone row.
                if (DeviceUtil.canCall(this)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + mPhoneNumber.getText()));
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if(mProfileConstant.getIsLogin()){
            if(fav_ready){
                Params params = new Params(this);
                params.put("restaurant_id", mRestaurantId);
                params.put("fav", isChecked ? "1" : "0");
                HTTPREQ.USER_FAVORITE_STORE.execute("", params, new MBJsonHttpResponseHandler( this) {
                    @Override
                    protected void onMBRequestSuccess(JSONObject response) {
                        super.onMBRequestSuccess(response);

                        // On success the box is left as the user set it, and a notification on the
                        // top banner confirms the add or remove.
                        if(isChecked){
                            NotificationShow.showStoreNotification(HDRestaurantDetailActivity.this, findViewById(R.id.top_banner), "已加入收藏列表");
                        }else{
                            NotificationShow.showStoreNotification(HDRestaurantDetailActivity.this, findViewById(R.id.top_banner), "已移出收藏列表");
                        }
                    }

                    @Override
                    protected void onMBRequestFailure(JSONObject response) {
                        super.onMBRequestFailure(response);
                        // The revert is wrapped between false and true, so undoing the check does
                        // not send a request for the opposite state.
                        fav_ready=false;
                        favCheckBox.setChecked(!isChecked);
                        fav_ready=true;

                        if(isChecked){
                            NotificationShow.showStoreNotification(HDRestaurantDetailActivity.this, findViewById(R.id.top_banner), "加入收藏列表失败");
                        }else{
                            NotificationShow.showStoreNotification(HDRestaurantDetailActivity.this, findViewById(R.id.top_banner), "移出收藏列表失败");
                        }
                    }
                });
            }

        }else if(isChecked){
            // When logged out, a check is forced back to unchecked and the login screen opens
            // instead of sending a request; unchecking, as on resume, opens nothing.
            favCheckBox.setChecked(false);
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger release retries the details request. Returning true consumes every event,
        // so touches on the overlay do not reach the views beneath it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            loadview();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
