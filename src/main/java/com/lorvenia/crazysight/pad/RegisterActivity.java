/*
 * Registration screen whose form starts filled with the phone number and password passed in by the
 * caller. On register, the form is validated first; a validation error is shown as a toast. A
 * valid form sends a REGISTER_USER request with the form's current values. On success, the session
 * is stored in ProfileConstant, ACTION_LOGINED is broadcast, an order screen may be opened, and
 * this screen closes. On failure a message is shown. The loading indicator is shown before the
 * request and dismissed in the finish callback.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Register;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.widget.Form;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private Form mForm;
    private String tel;
    /**
     * tel and password only prefill the form; the request reads the form's current values, which
     * the user may have edited.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.register_activity);
        initUI();
    }

    private void initUI() {
        findViewById(R.id.back_rl).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText("免费注册帐号");
        findViewById(R.id.register).setOnClickListener(this);
        mForm = (Form)findViewById(R.id.form);
        // The repeat-password row is made visible here because register validates with the repeat
        // check turned on.
        findViewById(R.id.repeat_secret_wrap).setVisibility(View.VISIBLE);

        Bundle extra = getIntent().getExtras();
        // The launching intent must carry extras; the tel and password values may be null, and the
        // form then simply starts empty.
        tel = extra.getString("tel");
        password = extra.getString("password");

        mForm.setTel(tel);
        mForm.setPassword(password);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.register) {
            // 注册按钮统计

            MobclickAgent.onEvent(this, "login_register");
            register();

        } else if (id == R.id.back_rl) {
            exit();
        }
    }

    private void register() {
        // Returning null means the form passed validation. validate(true) also checks the
        // repeated password.
        String errorMessage = mForm.validate(true);
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            Params params = new Params(this);
            params.put("client_id", "3");
            params.put("phone", mForm.getTel());
            params.put("passwd", mForm.getPassword());
            // Paired with dismissLoading in onMBRequestFinish, so the indicator is cleared
            // whatever the outcome.
            showLoading();
            HTTPREQ.REGISTER_USER.execute("", params, new MBJsonHttpResponseHandler(this) {
                @Override
                protected void onMBRequestSuccess(JSONObject responseJson) {
                    super.onMBRequestSuccess(responseJson);
                    Register register = PojoParser.parseRegister(responseJson.toString());
                    MobclickAgent.onEvent(RegisterActivity.this, "login_register_success");
                    // The login state is saved before the broadcast, so receivers of
                    // ACTION_LOGINED see the new session.
                    setupUserProfile(register);
                    sendBroadcast( new Intent ("ACTION_LOGINED"));
                    if (getIntent().hasExtra( "to_order")) {
                        // When to_order is present, registration continues into ordering:
                        // hotelOrder selects HotelOrderActivity, otherwise OrderActivity, and
                        // every original extra is forwarded.
                        Intent intent = new Intent(RegisterActivity.this, getIntent().hasExtra("hotelOrder") ? HotelOrderActivity.class : OrderActivity.class);
                        intent.putExtras(getIntent().getExtras());
                        startActivity( intent);
                    }
                    // This screen closes after success whether or not an order screen was opened.
                    finish();
                }

                @Override
                protected void onMBRequestFailure(JSONObject responseJson) {
                    super.onMBRequestFailure(responseJson);
                    Register register = PojoParser.parseRegister(responseJson.toString());
                    // A failure is logged under its own event name, with the server message
                    // attached.
                    MobclickAgent.onEvent(RegisterActivity.this, "login_register_failure", register.msg);
                    String error = "";
                    // Status 206 gets a fixed "already registered" message; any other failure
                    // status shows the server's message.
                    switch (register.status) {
                        case 206:
                            error = "这个号码已经被注册过了.请尝试直接登录";
                            break;
                        default:
                            error = register.msg;
                            break;
                    }
                    Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onMBRequestError() {
                    super.onMBRequestError();
                    // onMBRequestError covers the case where no usable response arrived, so there
                    // is nothing to parse and a generic network error is shown.
                    onNetworkError();
                }

                @Override
                protected void onMBRequestFinish() {
                    super.onMBRequestFinish();
                    dismissLoading();
                }
            });

        }
    }

    private void setupUserProfile(Register register) {
        // Each setter goes through ProfileConstant.getInstance(this); the session id comes from
        // the parsed result of the registration response.
        ProfileConstant.getInstance(this).setIsLogin(true);
        ProfileConstant.getInstance(this).setSessionId(register.result.session_id);
        // The stored mobile number is read from the form, so it matches the number that was
        // actually submitted.
        ProfileConstant.getInstance(this).setMobile(mForm.getTel());
        ProfileConstant.getInstance(this).setNotify_power(1);
    }
}
