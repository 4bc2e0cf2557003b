/*
 * Shows one sight's detail screen. The sight id, name, summary and coordinates arrive as intent
 * extras and are repackaged as arguments for HDSightDetailFragment, which fills the content frame.
 * The same values feed a WeChat share popup and a favorite toggle. The favorite state is fetched
 * from the server on every resume, and the checkbox listener posts each user change back. The
 * fav_ready flag separates those user changes from programmatic setChecked calls, so loading or
 * reverting state sends no request. Favoriting while logged out opens LoginActivity instead.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.message.NotificationShow;
import com.lorvenia.crazysight.pad.model.SightDetail;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import hd.com.lorvenia.crazysight.fragments.HDSightDetailFragment;
import hd.com.lorvenia.crazysight.interfaces.FragmentCallBack;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class HDSightDetailActivity extends BaseActivity implements FragmentCallBack, OnClickListener,
		OnCheckedChangeListener {

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * These are static fields, so onCreate of any instance overwrites them and every instance of
	 * this activity reads the same values.
	 */
	private static long mSightId;
	private static String mSightName;
	private static String mSightSummary;
	private static double sightLat;
	private static double sightLon;
	private Bundle bundle;
	private CheckBox favCheckBox;
	private TextView titleText;

	private ProfileConstant mProfileConstant;
	private PopupWindow sharePopupWindow;
	private PopupWindow mBackgroundPopupWindow;
	private IWXAPI api;
	private String wxTimeLineTitle;
	private View favView;
	/**
	 * Stays false until the server's favorite status has been applied. onCheckedChanged sends a
	 * request only while it is true. It is cleared on each resume and around the revert after a
	 * failed request.
	 */
	private boolean fav_ready = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.hd_sight_detail_activity);
		mProfileConstant = ProfileConstant.getInstance(this);
		titleText = (TextView) this.findViewById(R.id.title);
		// getExtras() must not be null here. Missing keys read as 0, 0.0 or null.
		Bundle b = getIntent().getExtras();
		mSightId = b.getLong("sight_id");
		sightLat = b.getDouble("lat");
		sightLon = b.getDouble("lon");
		mSightName = b.getString("sight_name");
		mSightSummary = b.getString("sight_summary");
		favCheckBox = (CheckBox) findViewById(R.id.store_icon);
		favView = findViewById(R.id.store_rl);
		// 在fav_status异步返回前隐藏收藏按钮
		favCheckBox.setVisibility(View.INVISIBLE);
		favView.setVisibility(View.INVISIBLE);
		favCheckBox.setOnCheckedChangeListener(this);
		// The API object is created and registered once per onCreate. Each share button later
		// checks it for an installed, supporting client before sending.
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		findViewById(R.id.share_rl).setVisibility(View.VISIBLE);
		findViewById(R.id.back_rl).setOnClickListener(this);
		findViewById(R.id.store_rl).setOnClickListener(this);
		findViewById(R.id.share_rl).setOnClickListener(this);
		// The fragment arguments use different keys from the incoming extras; for example,
		// sight_id arrives and is passed on as sightId.
		bundle = new Bundle();
		bundle.putLong("sightId", mSightId);
		bundle.putString("sightName", mSightName);
		bundle.putDouble("sightLat", sightLat);
		bundle.putDouble("sightLon", sightLon);
		// 传入H5地址
		String tcgroupId = mSightId + "";

		// The page address is built from the sight id, so a sight id of 42 yields a group_42 page
		// with istouch=0.
		bundle.putString("url", "http://m.ly.com/scenery/group_" + tcgroupId
				+ ".html?istouch=0");
		bundle.putString("title", "景区特色");
		bundle.putBoolean("showBanner", false);
		bundle.putBoolean("showLoading", false);
		HDSightDetailFragment mFragment = new HDSightDetailFragment();
		mFragment.setArguments(bundle);
		// Uses replace rather than add, so on recreation the restored fragment is swapped out
		// instead of a second one being stacked over it.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mFragment).commit();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Writes into the custom title bar TextView, not the window title.
	 */
	@Override
	public void setTitle(String title) {
		titleText.setText(title);
	}

	@Override
	public void updateConfig() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return, so the favorite state is refetched after, for
		// instance, logging in through LoginActivity and coming back. Clearing fav_ready first
		// stops the setChecked made when the status arrives from being sent back as a change.
		fav_ready = false;
		// 在fav_status异步返回前隐藏收藏按钮
		favCheckBox.setVisibility(View.INVISIBLE);
		favView.setVisibility(View.INVISIBLE);
		// 加载景区收藏状态
		loadSightFavStatus();
		NotificationShow.reset();
		// isOnResume is true only between onResume and the next onPause or onStop.
		NotificationShow.isOnResume = true;
	}

	@Override
	protected void onPause() {
		NotificationShow.isOnResume = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		NotificationShow.isOnResume = false;
		super.onStop();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_rl:
			finish();
			break;
		case R.id.store_rl:
			// Toggling the checkbox runs onCheckedChanged, so a tap on the surrounding area acts
			// like a tap on the box itself.
			this.favCheckBox.setChecked(!this.favCheckBox.isChecked());
			break;
		case R.id.share_rl:
			// Each share tap builds two fresh popups. The first is a full-screen black layer at
			// alpha 153 of 255, about 60 percent. The second is the share panel, anchored at the
			// bottom.
			LinearLayout mLayout = new LinearLayout(getApplication());
			mLayout.setBackgroundColor(Color.argb(153, 0, 0, 0));
			mBackgroundPopupWindow = new PopupWindow(mLayout,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mBackgroundPopupWindow
					.setAnimationStyle(R.style.popwin_anim_style_bg);
			// A tap on the dim layer dismisses only the panel. The panel's dismiss listener then
			// closes the layer, so both close together however the panel goes away.
			mLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sharePopupWindow.dismiss();
				}
			});
			View popupView = LayoutInflater.from(this).inflate(
					R.layout.share_choose_popup, null);
			sharePopupWindow = new PopupWindow(popupView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			sharePopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);
			sharePopupWindow.setOutsideTouchable(true);
			// Outside-touch dismissal takes effect together with a non-null background drawable.
			sharePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			sharePopupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					mBackgroundPopupWindow.dismiss();
				}
			});
			popupView.findViewById(R.id.share_cancel).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							sharePopupWindow.dismiss();
						}
					});
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://share.example/sight/common/detail/sight_id="
					+ mSightId;
			final WXMediaMessage msg = new WXMediaMessage(webpage);
			// The title is 分享 + name + 门票. For a sight named X with an empty summary, the
			// description becomes X门票在特价！！; with summary S it becomes X门票, a newline, then S.
			msg.title = "分享 " + mSightName + "门票";
			if (mSightSummary != null && !"".equals(mSightSummary)) {
				msg.description = mSightName + "门票\n" + mSightSummary;
			} else {
				msg.description = mSightName + "门票在特价！！";
			}
			// Saved so that the timeline share can use the longer description as its title.
			wxTimeLineTitle = msg.description;
			// The thumbnail comes from the imageSrc extra when it is non-empty, loaded
			// asynchronously; otherwise the bundled logo is used.
			String mImageSrc = getIntent().getStringExtra("imageSrc");
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final Bitmap launcherThum = BitmapFactory.decodeResource(
					getResources(), R.drawable.logo);
			if (mImageSrc != null && !"".equals(mImageSrc)) {
				ImageLoader.getInstance().loadImage(mImageSrc,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// The loaded image, or the logo if no bitmap was delivered, is
								// written as JPEG into the shared stream, and its bytes become
								// thumbData. Failure and cancel leave thumbData untouched.
								if (loadedImage != null) {
									loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									msg.thumbData = stream.toByteArray();
								} else {
									launcherThum.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									msg.thumbData = stream.toByteArray();
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			} else {
				// With no image address, the logo is encoded at once as PNG, so thumbData is set
				// before the panel appears.
				launcherThum.compress(Bitmap.CompressFormat.PNG, 100, stream);
				msg.thumbData = stream.toByteArray();
			}
			popupView.findViewById(R.id.share_to_yourfriend).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Both share buttons close the panel first. If the client is missing
							// or too old, a toast is shown and nothing is sent.
							sharePopupWindow.dismiss();
							if ((!api.isWXAppInstalled()) || (!api.isWXAppSupportAPI())) {
								Toast.makeText(HDSightDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
							}
							else {
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
								req.message = msg;
								// WXSceneSession sends the page to a single chat.
								req.scene = SendMessageToWX.Req.WXSceneSession;
								api.sendReq(req);
							}
						}
					});
			popupView.findViewById(R.id.share_to_friendquan).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							sharePopupWindow.dismiss();
							if ((!api.isWXAppInstalled()) || (!api.isWXAppSupportAPI())) {
								Toast.makeText(HDSightDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
							}
							else {
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
								// For the timeline scene, the title is replaced with the saved
								// description before sending.
								msg.title = wxTimeLineTitle;
								req.message = msg;
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
								api.sendReq(req);
							}
						}
					});
			// The dim layer is shown before the panel so that the panel sits above it.
			mBackgroundPopupWindow.showAtLocation((View) findViewById(android.R.id.content),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			sharePopupWindow.showAtLocation((View) findViewById(android.R.id.content),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Appends the current time in milliseconds to the type; for example, type webpage at time 1234
	 * gives webpage1234, and a null type gives just the digits. Two calls within the same
	 * millisecond return the same string.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * When logged in, the status is requested and the box is shown only once a success arrives.
	 * When logged out, the box is unchecked and shown at once, and fav_ready stays false.
	 */
	private void loadSightFavStatus() {
		if (mProfileConstant.getIsLogin()) {
			Params params = new Params(this);
			params.put("sight_id", String.valueOf(mSightId));
			HTTPREQ.SIGHT_FAV_STATUS.execute("", params, new MBJsonHttpResponseHandler(
					this) {
				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					SightDetail sightDetail = PojoParser.parseSightDetail(response.toString());
					// Any nonzero fav_status counts as favorited. Because fav_ready is still false
					// here, this setChecked sends no request.
					favCheckBox.setChecked(sightDetail.fav_status!=0);
					fav_ready = true;
					// fav_status异步返回后显示收藏按钮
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
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		// Login is checked at the moment of the change, not when the status was loaded.
		if (mProfileConstant.getIsLogin()) {
			if(fav_ready){
				Params params = new Params(this);
				params.put("sight_id", String.valueOf(mSightId));
				// fav=1 adds the sight and fav=0 removes it, matching the new checked state.
				params.put("fav", isChecked ? "1" : "0");
				HTTPREQ.USER_FAVORITE_SIGHT.execute("", params, new MBJsonHttpResponseHandler(
						this) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						if (isChecked) {
							NotificationShow.showStoreNotification(
									HDSightDetailActivity.this,
									findViewById(R.id.top_banner), "已加入收藏列表");
						} else {
							NotificationShow.showStoreNotification(HDSightDetailActivity.this,
									findViewById(R.id.top_banner), "已移出收藏列表");
						}
					}

					@Override
					protected void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						// Clearing and then restoring fav_ready around the revert keeps the
						// listener call it triggers from posting the reverse change to the server.
						fav_ready = false;
						HDSightDetailActivity.this.favCheckBox.setChecked(!isChecked);
						fav_ready = true;
						if (isChecked) {
							NotificationShow.showStoreNotification(
									HDSightDetailActivity.this,
									findViewById(R.id.top_banner), "加入收藏列表失败");
						} else {
							NotificationShow.showStoreNotification(HDSightDetailActivity.this,
									findViewById(R.id.top_banner), "移出收藏列表失败");
						}
					}
				});
			}

		}else if (isChecked) {
			// Logged out, a check is taken back and the login opens instead; unchecking, as
			// loadSightFavStatus does on resume, opens nothing.
			favCheckBox.setChecked(false);
			Intent intent = new Intent(HDSightDetailActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}
}
