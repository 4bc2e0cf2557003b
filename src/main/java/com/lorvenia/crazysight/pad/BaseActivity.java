/*
 * Shared base for the app's activities. onCreate takes the image manager, the Baidu proxy, the
 * receiver manager and the profile constants from the application or their factories, and
 * subclasses use them through protected fields. It pairs finish and startActivity with ViewUtils
 * transitions and shows or dismisses a non-cancelable loading dialog. It reports resume and pause
 * to MobclickAgent, and also to AVAnalytics above Froyo. onNetworkError probes two test addresses
 * and logs one event when both fail, while showRefreshView and hideRefreshView swap a list with a
 * refresh_view whose tap calls the overridable reloadData.
 */
package com.lorvenia.crazysight.pad;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVAnalytics;
import com.baidu.location.BDLocation;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.http.MBRestClient;
import com.lorvenia.crazysight.pad.location.BaiduLocationProxy;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ReceiverManager;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.umeng.analytics.MobclickAgent;

import hd.com.lorvenia.crazysight.interfaces.FragmentCallBack;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity  implements FragmentCallBack{

	private Dialog mLoadingDialog;
	protected ReceiverManager mReceiverManager;
	protected BaiduLocationProxy mBaidu;

	protected ImageManager imageManager;
	protected ImageTagFactory imageTagFactory;
	protected Resources mRes;
	protected ProfileConstant mProfileConstant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageManager = CrazySightApplication.getImageLoader();
		// Images start as the transparent drawable and fade in through the fade_in animation.
		imageTagFactory = ImageTagFactory.newInstance(this, R.drawable.transparent);
		imageTagFactory.setAnimation(R.anim.fade_in);
		imageTagFactory.setSaveThumbnail(true);
		mRes = getResources();
		mBaidu = getBaidu();
		mReceiverManager = new ReceiverManager(this);
		mProfileConstant = ProfileConstant.getInstance(this);
	}

	public void loadPhoto(ImageView imageView, String url){
		getApp().imageLoader.displayImage(url, imageView);
	}

	public void loadPhoto(ImageView imageView, String url, ImageLoadingListener imageLoadingListener){
		getApp().imageLoader.displayImage(url, imageView, imageLoadingListener);
	}

	public BaiduLocationProxy getBaidu(){
		CrazySightApplication crazySightApplication = (CrazySightApplication)getApplication();
		return crazySightApplication.mBaidu;
	}

	public BDLocation getBaiduLocation(){
		CrazySightApplication crazySightApplication = (CrazySightApplication)getApplication();
		return crazySightApplication.mBaiduLocation;
	}

	public CrazySightApplication getApp() {
		return (CrazySightApplication)getApplication();
	}

	/**
	 * Implements the String title setter with an empty body, so calls through it change nothing on
	 * screen.
	 */
	@Override
	public void setTitle(String title) {
		
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Any exception from unregistering is swallowed so that onStop always completes.
		try {
			mReceiverManager.unregisterReceiver();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void exit(){
		finish();
		// Runs after finish, pairing each exit with the return transition, just as startActivity
		// pairs each launch with the enter transition.
		ViewUtils.setReturnTransition(this);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		ViewUtils.setEnterTransition(this);
	}

	public void showLoading(){
		// 初始化
		mLoadingDialog = new Dialog(this, R.style.MyDialog);
		View contentView = getLayoutInflater().inflate(R.layout.mb_progress_dialog_layout, null);
		mLoadingDialog.setContentView(contentView);
		mLoadingDialog.setCancelable(false);

		mLoadingDialog.show();
	}

	public void dismissLoading(){
		try {
			// The null check covers dismissLoading being called before any showLoading, and any
			// exception from dismissing is printed rather than thrown.
			if(mLoadingDialog != null && mLoadingDialog.isShowing()){
				mLoadingDialog.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void updateConfig() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (getApp().sysVersion > Build.VERSION_CODES.FROYO){
			AVAnalytics.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (getApp().sysVersion > Build.VERSION_CODES.FROYO){
			AVAnalytics.onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The failure count is shared by both probe callbacks and reset to zero at the start of each
	 * onNetworkError call.
	 */
	private int ipErrorCount = 0;
	protected void onNetworkError() {
		ipErrorCount = 0;
		MBRestClient.testIp1(new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable throwable, JSONObject jsonObject) {
				super.onFailure(throwable, jsonObject);
				ipErrorCount++;
				// If one probe fails, the count stays 1 and nothing is logged. If both fail, the
				// second failure makes it 2 and ip_host_error is logged exactly once.
				if (ipErrorCount == 2) {
					MobclickAgent.onEvent(BaseActivity.this, "ip_host_error");
				}
			}
		});
		MBRestClient.testIp2(new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable throwable, JSONObject jsonObject) {
				super.onFailure(throwable, jsonObject);
				ipErrorCount++;
				if (ipErrorCount == 2) {
					MobclickAgent.onEvent(BaseActivity.this, "ip_host_error");
				}
			}
		});
	}

	protected View mReloadBtn;
	protected void showRefreshView(ListView listView) {
		// Hides the list and its empty view so that only the refresh view stays visible.
		listView.setVisibility(View.GONE);
		View emptyView = listView.getEmptyView();
		if (emptyView != null){
			emptyView.setVisibility(View.GONE);
		}

		// Looked up in the current layout, so a layout without refresh_view makes the next line
		// throw a NullPointerException.
		mReloadBtn = findViewById(R.id.refresh_view);
		mReloadBtn.setVisibility(View.VISIBLE);
		mReloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reloadData();
			}
		});
	}

	protected void hideRefreshView(ListView listView) {
		listView.setVisibility(View.VISIBLE);
		View emptyView = listView.getEmptyView();
		if (emptyView != null){
			emptyView.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.refresh_view).setVisibility(View.GONE);
	}

	/**
	 * A no-op hook that subclasses override to fetch again when the refresh view is tapped.
	 */
	protected void reloadData(){}
}
