/*
 * Signs a user in with phone and password or with a Tencent Weibo token, stores the returned
 * account data in the shared profile, broadcasts ACTION_LOGINED and closes. Both login paths send
 * a request through HTTPREQ with an MBJsonHttpResponseHandler, and each success callback runs
 * setupUserProfile and then loginSuccess. The cached Weibo token and open id are read from the
 * SDK's persistent storage in onCreate and again in onActivityResult. When either is empty, auth
 * starts the SDK authorization, which either calls back with a token or opens the web Authorize
 * screen. When the intent carries to_order, a successful login or the guest-order button forwards
 * all extras to an order screen.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Login;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.Form;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Phone and password form: login validates it, and register copies its current values into the
	 * registration screen.
	 */
	private Form mForm;

	/**
	 * Selects the provider for loginWithThirdParty; only TencentWeiBo is passed in this class.
	 */
	private enum ThirdParty {
		TencentWeiBo, TencentQQ, SinaWeiBo
	}

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.login_activity);
		((TextView) findViewById(R.id.title)).setText("登录");
		findViewById(R.id.back_rl).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.login_forget_password).setOnClickListener(this);
		findViewById(R.id.tx_weibo).setOnClickListener(this);
		mForm = (Form) findViewById(R.id.form);

		// The guest-order button is shown and wired only when the caller passed to_order;
		// otherwise it keeps the visibility set by the layout.
		if (getIntent().hasExtra("to_order")) {
			View directOrder = findViewById(R.id.direct_order);
			directOrder.setVisibility(View.VISIBLE);
			directOrder.setOnClickListener(this);
		}
		// Loads the cached Weibo credentials so that a tap on the Weibo button can skip
		// authorization when both are present.
		getTencentWeiboTokenAndOpenId();
	}

	/**
	 * Marks the user as logged in and stores the session id, user id, name, phone, notify power,
	 * avatar URL and nickname from the parsed login response.
	 */
	private void setupUserProfile(Login login) {
		ProfileConstant.getInstance(this).setIsLogin(true);
		ProfileConstant.getInstance(this).setSessionId(login.getSession_id());
		ProfileConstant.getInstance(this).setUserid(login.getId());
		ProfileConstant.getInstance(this).setUsername(login.getName());
		ProfileConstant.getInstance(this).setMobile(login.getPhone());
		ProfileConstant.getInstance(this)
				.setNotify_power(login.getNotify_power());
		mProfileConstant.setAvatarUrl(login.getAvatarUrl());
		mProfileConstant.setNickname(login.getNickname());
	}

	private void loginSuccess() {
		// The broadcast is sent before finish. With to_order present, the order screen is started
		// before this activity closes.
		sendBroadcast(new Intent("ACTION_LOGINED"));
		if (getIntent().hasExtra("to_order")) {
			toOrder();
		}
		finish();
	}

	private void toOrder() {
		Intent intent;
		// A hotelOrder extra selects HotelOrderActivity, and its absence selects OrderActivity.
		// getExtras is not null here because both callers run only when to_order is present.
		if (getIntent().hasExtra("hotelOrder")) {
			intent = new Intent(LoginActivity.this, HotelOrderActivity.class);
		} else {
			intent = new Intent(LoginActivity.this, OrderActivity.class);
		}
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
	}

	private String tencentWeiboToken;
	private String tencentWeiboOpenid;

	private void getTencentWeiboTokenAndOpenId() {
		// These values come from the SDK storage keys that onAuthPassed writes, so either can be
		// null or empty before the first authorization.
		tencentWeiboToken = Util.getSharePersistent(getApplicationContext(),
				"ACCESS_TOKEN");
		tencentWeiboOpenid = Util.getSharePersistent(getApplicationContext(),
				"OPEN_ID");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login:
			MobclickAgent.onEvent(this, "login_acount");
			login();
			break;
		case R.id.register:
			Intent registerIntent = new Intent(this, RegisterActivity.class);
			// Order extras are forwarded only in an order flow. The typed phone and password are
			// always passed, so the user does not have to type them again.
			if (getIntent().hasExtra("to_order")) {
				registerIntent.putExtras(getIntent().getExtras());
			}
			registerIntent.putExtra("tel", mForm.getTel());
			registerIntent.putExtra("password", mForm.getPassword());
			startActivity(registerIntent);
			ViewUtils.setEnterTransition(this);
			break;
		case R.id.login_forget_password:
			Intent intent = new Intent(this, GetVerificationCodeActivity.class);
			// NO_HISTORY keeps the password-recovery screen off the back stack once the user
			// leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			ViewUtils.setEnterTransition(this);
			break;
		case R.id.back_rl:
			MobclickAgent.onEvent(this, "login_back");
			ViewUtils.setReturnTransition(this);
			finish();
			break;
		case R.id.direct_order:
			MobclickAgent.onEvent(this, "guest_order");
			toOrder();
			break;
		case R.id.tx_weibo:
			System.out.println("click tx weibo");
			// A missing or empty stored value starts the authorization; only both stored values
			// go straight to the third-party login.
			if (TextUtils.isEmpty(tencentWeiboToken)||TextUtils.isEmpty(tencentWeiboOpenid)) {
				// APP_KEY must parse as a long; a missing or non-numeric value makes Long.valueOf
				// throw here.
				long appid = Long.valueOf(Util.getConfig()
						.getProperty("APP_KEY"));
				String appSecret = Util.getConfig().getProperty(
						"APP_KEY_SEC");
				auth(appid, appSecret);
			}else{
				loginWithThirdParty(ThirdParty.TencentWeiBo,tencentWeiboToken,tencentWeiboOpenid);
			}
			break;
		}
	}

	private void login() {
		// A non-null result is an error message; it is shown and no request is sent.
		String msg = mForm.validate(false);
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}

		Params params = new Params(this);
		params.put("client_id", "3");
		params.put("phone", mForm.getTel());
		params.put("passwd", mForm.getPassword());
		// The loading indicator is dismissed only in onMBRequestFinish below.
		showLoading();
		HTTPREQ.USER_LOGIN.execute("", params,
				new MBJsonHttpResponseHandler(this) {
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						MB.d("loge", "logined response: "+response.toString());

						Login login = PojoParser.parseLogin(response
								.toString());
						setupUserProfile(login);
						loginSuccess();
					}

					@Override
					protected void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						// The failure body is parsed as a Status, and its message is both recorded
						// with the analytics event and shown to the user.
						Status status = PojoParser.parseStatus(response
								.toString());
						MobclickAgent.onEvent(LoginActivity.this,
								"login_acount_failure", status.getMsg());
						Toast.makeText(LoginActivity.this, status.getMsg(),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					protected void onMBRequestError() {
						super.onMBRequestError();
						LoginActivity.this.onNetworkError();
					}

					@Override
					protected void onMBRequestFinish() {
						super.onMBRequestFinish();
						LoginActivity.this.dismissLoading();
					}
				});
	}

	/**
	 * Sends the openid and token from either the cached values or a fresh authorization. A success
	 * follows the same profile setup and loginSuccess path as a password login.
	 */
	private void loginWithThirdParty(ThirdParty thirdParty, String token,
			String openId) {
		showLoading();
		Params params = new Params(this);
		params.put("client_id", "3");
		params.put("auth_type", "3");
		params.put("openid", openId);
		params.put("token", token);
		HTTPREQ.THIRDPARTY_LOGIN.execute("", params,
				new MBJsonHttpResponseHandler(this) {
					@Override
					protected void onMBRequestFailure(JSONObject response) {
						super.onMBRequestFailure(response);
						Status status = PojoParser.parseStatus(response
								.toString());
						MobclickAgent.onEvent(LoginActivity.this,
								"tencent_weibo_login_acount_failure", status.getMsg());
						Toast.makeText(LoginActivity.this, status.getMsg(),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						Login login = PojoParser.parseLogin(response
								.toString());
						setupUserProfile(login);
						loginSuccess();

					}

					@Override
					protected void onMBRequestFinish() {
						super.onMBRequestFinish();
						LoginActivity.this.dismissLoading();
					}
				});

	}

	/**
	 * Request code for the web Authorize screen, matched in onActivityResult.
	 */
	static final int TENCENTWEIBO_LOGIN_CODE = 0;

	private void auth(long appid, String appSecret) {
		// The storage writes in onAuthPassed use the application context rather than the activity.
		final Context context = this.getApplicationContext();
		AuthHelper.register(this, appid, appSecret, new OnAuthListener() {

			@Override
			public void onWeiBoNotInstalled() {
				Intent i = new Intent(LoginActivity.this, Authorize.class);
				// The result returns through onActivityResult, which reads the token and open id
				// from storage again.
				startActivityForResult(i, TENCENTWEIBO_LOGIN_CODE);// 不安装客户端的情况下，跳到网页授权页
			}

			@Override
			public void onWeiboVersionMisMatch() {
				Toast.makeText(LoginActivity.this, "onWeiboVersionMisMatch",
						1000).show();
				Intent i = new Intent(LoginActivity.this, Authorize.class);
				startActivity(i);

			}

			@Override
			public void onAuthPassed(final String name, final WeiboToken token) {
				// The server login starts first, and then the token is saved. The saved
				// ACCESS_TOKEN and OPEN_ID let a later tap take the cached path in onClick.
				loginWithThirdParty(ThirdParty.TencentWeiBo,
						token.accessToken, token.openID);
				Util.saveSharePersistent(context, "ACCESS_TOKEN",
						token.accessToken);
				Util.saveSharePersistent(context, "EXPIRES_IN",
						String.valueOf(token.expiresIn));
				Util.saveSharePersistent(context, "OPEN_ID", token.openID);
				Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
				Util.saveSharePersistent(context, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
				// The time is stored in seconds: 1700000000123 ms divided by 1000 gives
				// 1700000000.
				Util.saveSharePersistent(
						context,
						"AUTHORIZETIME",
						String.valueOf(System.currentTimeMillis() / 1000l));
					
			}

			@Override
			public void onAuthFail(int result, String err) {
				Toast.makeText(LoginActivity.this, "result : " + result, 1000)
						.show();

			}
		});
		// auth follows register, so the listener is already in place when authorization starts.
		AuthHelper.auth(this, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Storage is read again before the check below, which uses these fresh values rather than
		// data.
		getTencentWeiboTokenAndOpenId();
		MB.print("MBDebug","result code is "+resultCode+" data is "+data);
		// A null or empty stored value, for example after a cancelled authorization, sends no
		// login.
		if (requestCode == TENCENTWEIBO_LOGIN_CODE&&!TextUtils.isEmpty(tencentWeiboOpenid)&&!TextUtils.isEmpty(tencentWeiboToken)) {
			loginWithThirdParty(ThirdParty.TencentWeiBo, tencentWeiboToken,
					tencentWeiboOpenid);
		}

	}
}
