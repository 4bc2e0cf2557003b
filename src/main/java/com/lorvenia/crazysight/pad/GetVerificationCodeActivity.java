/*
 * Checks the typed phone number locally, then sends one SMS-code request and drives the button's
 * label and enabled state from the request's outcome. On success it opens the password-change
 * screen with the phone number. On failure, network error or exception the button is enabled again
 * with a retry label. The back control closes the screen through the base class's exit().
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ValidateUtil;
import com.lorvenia.crazysight.pad.widget.BgButton;

import org.json.JSONObject;

/**
 * First step of a forgotten password: asks for the phone number, has the SMS code sent to it,
 * then opens ModifyPasswordActivity with that number in the "phone" extra.
 */
public class GetVerificationCodeActivity extends BaseActivity implements View.OnClickListener {
    private EditText mPhone;
    private BgButton mGetCode;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.get_verification_code_activity);

        findViewById(R.id.back_rl).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("找回密码");

        mPhone = (EditText) findViewById(R.id.verification_phone);
        mGetCode = (BgButton) findViewById(R.id.verification_get_code);
        mGetCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_rl) {
            exit();
        } else if (id == R.id.verification_get_code) {
            // Trimming keeps stray spaces around a pasted number from failing the check.
            String phone = mPhone.getText().toString().trim();
            if (ValidateUtil.validateNumber(phone)) {
                // No request is sent for a number that fails validateNumber; the else branch only
                // toasts.
                getVerificationCode(phone);
            } else {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The button stays disabled while the request runs, so one tap sends one SMS request.
     */
    private void getVerificationCode(final String phone) {
        mGetCode.setText("请求中...");
        mGetCode.setEnabled(false);
        Params params = new Params(this);
        params.put("phone", phone);
        // Each callback below ends by restoring the button's label and enabled state, so a failed
        // attempt can be retried.
        HTTPREQ.GET_VERIFY_MSG.execute("", params, new MBJsonHttpResponseHandler(this) {

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                // This screen is not finished, so coming back from ModifyPasswordActivity shows
                // the button already reset below.
                Intent intent = new Intent(GetVerificationCodeActivity.this, ModifyPasswordActivity.class);
                intent.putExtra("phone", phone);
                startActivity(intent);
                mGetCode.setText("获取验证码");
                mGetCode.setEnabled(true);
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // The failure reply is parsed as a status and passed to toastWhenFailed with this
                // screen as the context.
                PojoParser.parseStatus(response.toString()).toastWhenFailed(GetVerificationCodeActivity.this);
                mGetCode.setText("获取失败，重新获取");
                mGetCode.setEnabled(true);
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                // The base class's network-error handling runs first, then the button is reset
                // like the other failure paths.
                onNetworkError();
                mGetCode.setText("获取失败，重新获取");
                mGetCode.setEnabled(true);
            }

            @Override
            protected void onMBRequestException() {
                // The exception path shows no message of its own; it only resets the button for a
                // retry.
                super.onMBRequestException();
                mGetCode.setText("获取失败，重新获取");
                mGetCode.setEnabled(true);
            }
        });
    }
}
