/*
 * Shows the splash image, starts loading the app configuration, and after a fixed 1.5 second delay
 * opens the city selector on first launch or the main screen otherwise. The configuration request
 * and the delay run independently, so the next screen can open before the configuration arrives.
 * On success the configuration is stored in the ProfileConstant singleton, and only then is the
 * push token registered.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.avos.avoscloud.AVInstallation;
import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.CrazySightApplication;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.MyConfig;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class HDSplashActivity extends BaseActivity {

	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		this.setContentView(R.layout.splash_activity);
		if(isLandscape()){
			ImageView mImageView = (ImageView) findViewById(R.id.home_banner);
			mImageView.setImageResource(R.drawable.launch_pad);
		}
		ProfileConstant.getInstance(this);
		getConfig();

		// 延迟跳转
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The delay runs on a worker thread so the main thread keeps drawing the
					// splash.
					Thread.sleep(1500);
					// startActivity and finish run on the main thread, and not once the user has
					// left the splash screen.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								launchApp();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Only ORIENTATION_LANDSCAPE gives true; portrait and any other value give false.
	 */
	public boolean isLandscape() {
		Configuration mConfiguration = this.getResources().getConfiguration(); 
		int ori = mConfiguration.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}
		return false;
	}
	private void getConfig() {
		HTTPREQ.CONFIG.execute("", new Params(this),
				new MBJsonHttpResponseHandler(this) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						// 更新全局配置
						MyConfig config = PojoParser.parseMyConfig(response
								.toString());
						// 保存到跟踪分析数据到常量类
						ProfileConstant.getInstance(HDSplashActivity.this)
								.setSessionId(config.getSession_id());
						// A login value of 1 counts as logged in; any other value, including 0,
						// counts as logged out.
						ProfileConstant.getInstance(HDSplashActivity.this)
								.setIsLogin(config.getLogin() == 1);
						ProfileConstant.getInstance(HDSplashActivity.this)
								.setTcimage_url_base(
										config.getTcimage_url_base());
						ProfileConstant.getInstance(HDSplashActivity.this)
								.setTchotelimage_url_base(
										config.getHotelimage_url_base());

						// bindToken is called only from here, so the token is bound only after a
						// successful configuration.
						bindToken();

					}

					@Override
					protected void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						Status status = PojoParser.parseStatus(response
								.toString());
						// Failures are reported as the config_faile analytics event with the
						// server message. Network errors go to onNetworkError instead.
						MobclickAgent.onEvent(HDSplashActivity.this,
								"config_faile", status.getMsg());
						MB.print("MBDebug", "request unknow error");
					}

					@Override
					protected void onMBRequestError() {
						super.onMBRequestError();
						onNetworkError();
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private void bindToken() {
		Params params = new Params(this);

		// The installation id is sent only above API level 8 (FROYO); older devices send an empty
		// token.
		if (CrazySightApplication.sysVersion > Build.VERSION_CODES.FROYO) {
			params.put("token", AVInstallation.getCurrentInstallation()
					.getInstallationId());
		} else {
			params.put("token", "");
		}
		params.put("channel", "");
		params.put("client_id", "3");

		HTTPREQ.BIND_PUSH.execute("",
				params, new MBJsonHttpResponseHandler(this) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						MB.debug(response.toString());
					}
				});
	}

	private void launchApp() {
		Intent intent;
		if (ProfileConstant.getInstance(this).getIsFirstLaunch()) {
			intent = new Intent(this, HDCitySelectorActivity.class);
		} else {
			intent = new Intent(this, HDMainActivity.class);
		}
		this.startActivity(intent);
		// finish removes the splash from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 横屏用平板启动图，其余用普通启动图
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ImageView mImageView = (ImageView) findViewById(R.id.home_banner);
			mImageView.setImageResource(R.drawable.launch_pad);

		} else {
			ImageView mImageView = (ImageView) findViewById(R.id.home_banner);
			mImageView.setImageResource(R.drawable.splash);

		}
	}
}
