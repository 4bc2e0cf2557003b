/*
 * Lets a user set a new password with an SMS verification code. The screen reads the phone number
 * from the launching intent and starts a 60-second countdown that keeps the resend button
 * disabled. It checks the form locally before sending the code and the new password to the server.
 * The resend and modify buttons each show a requesting state while a request runs, and the
 * response callbacks re-enable them on failure or error. The countdown re-enables the resend
 * button when it ends, and a successful reset returns to the login screen.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.widget.BgButton;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText mVerifyCode;
    private EditText mNewPassword;
    private EditText mNewPassword2;
    private BgButton mModify;
    private BgButton mGetNewVerifyCode;
    private TextView mHint;
    /**
     * Phone number from the "phone" extra; it is null when the intent has no extras or no such
     * entry, and is sent as it stands in resend requests.
     */
    private String mPhone;
    /**
     * The most recently started countdown, kept so onDestroy can cancel it; each call to
     * startCount replaces it.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        setContentView(R.layout.modify_password_activity);

        findViewById(R.id.back_rl).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("修改密码");

        mVerifyCode = (EditText) findViewById(R.id.modify_password_code);
        mNewPassword = (EditText) findViewById(R.id.modify_password_new);
        mNewPassword2 = (EditText) findViewById(R.id.modify_password_new_2);
        mHint = (TextView) findViewById(R.id.modify_password_hint);
        mModify = (BgButton) findViewById(R.id.modify_password_modify);
        mModify.setOnClickListener(this);
        mGetNewVerifyCode = (BgButton) findViewById(R.id.modify_password_get_new_code);
        mGetNewVerifyCode.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPhone = bundle.getString("phone");
            mHint.setText("验证码已经通过短信发送到" + mPhone);
        }

        // The hint states the code was already sent, so the resend button starts locked for the
        // countdown instead of waiting for a first request.
        startCount();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_rl) {
            exit();
        } else if (id == R.id.modify_password_modify) {
            // The request is sent only when local validation passes; check shows its own toast for
            // the first failing field.
            if (check()) {
                resetPassword();
            }
        } else if (id == R.id.modify_password_get_new_code) {
            getVerificationCode();
        }
    }

    private void getVerificationCode() {
        // Disabled while the request runs so repeated taps cannot send duplicate SMS requests; the
        // failure and error callbacks re-enable it, while success hands it to a new countdown.
        mGetNewVerifyCode.setText("请求中...");
        mGetNewVerifyCode.setEnabled(false);
        Params params = new Params(this);
        params.put("phone", mPhone);
        HTTPREQ.GET_VERIFY_MSG.execute("", params, new MBJsonHttpResponseHandler(this) {

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.debug(response.toString());
                Toast.makeText(ModifyPasswordActivity.this, "短信已发送到您的手机", Toast.LENGTH_SHORT).show();
                // Restarts the 60-second lockout, so the button stays disabled from the tap until
                // the countdown's onFinish.
                startCount();
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                mGetNewVerifyCode.setText("获取失败，重新获取");
                mGetNewVerifyCode.setEnabled(true);
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
                mGetNewVerifyCode.setText("获取失败，重新获取");
                mGetNewVerifyCode.setEnabled(true);
            }
        });
    }


    /**
     * Sends only the code and the new password. After success the button stays disabled because
     * the screen moves on to login.
     */
    private void resetPassword() {
        mModify.setText("修改中...");
        mModify.setEnabled(false);

        Params params = new Params(this);
        params.put("phone_verify_code", mVerifyCode.getText().toString());
        params.put("new_password", mNewPassword.getText().toString());

        HTTPREQ.RESET_PASSWORD.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.debug(response.toString());
                Toast.makeText(ModifyPasswordActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
                // With CLEAR_TOP, if a login screen already exists in the task, the activities
                // above it, including this one, are finished and that screen is brought forward
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // Shows the server's "msg" from the "result" object, falling back to the default
                // text when that key is absent.
                String msg = response.optJSONObject("result").optString("msg", "修改失败");
                Toast.makeText(ModifyPasswordActivity.this, msg, Toast.LENGTH_LONG).show();
                mModify.setText("修改失败，点击重试");
                mModify.setEnabled(true);
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                mModify.setText("修改失败，点击重试");
                mModify.setEnabled(true);
            }
        });
    }

    /**
     * Checks the fields in order and stops at the first problem, so only one toast appears; for
     * example, an empty code with mismatched passwords reports only the missing code. Nothing is
     * trimmed, so spaces count as input and the passwords must match exactly.
     */
    private boolean check() {
        boolean valid = false;

        String verifyCode = mVerifyCode.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String newPassword2 = mNewPassword2.getText().toString();

        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(newPassword)) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(newPassword2)) {
            Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
        } else if (!newPassword.equals(newPassword2)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    private void startCount() {
        mGetNewVerifyCode.setEnabled(false);

        // Counts down 60000 ms in 1000 ms ticks; onTick receives the remaining milliseconds, and
        // integer division turns 42999 into a label of 42.
        mTimer = new CountDownTimer(60000, 1000) { // 60s, 1s

            @Override
            public void onTick(long millisUntilFinished) {
                mGetNewVerifyCode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // Restores the plain label and unlocks the button once the full minute has passed.
                mGetNewVerifyCode.setText("重新获取");
                mGetNewVerifyCode.setEnabled(true);
            }

        }.start();
    }

    @Override
    protected void onDestroy() {
        // The countdown ends with the screen.
        if (mTimer != null) {
            // Cancelling stops further onTick and onFinish callbacks, which would otherwise keep
            // updating this screen's button after it is gone.
            mTimer.cancel();
        }
        super.onDestroy();
    }
}
