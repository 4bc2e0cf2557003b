package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.util.ValidateUtil;

/**
 * Phone and password form shared by login and registration. The repeat-password row
 * (repeat_secret_wrap) starts hidden; registration shows it and validates with true.
 */
public class Form extends LinearLayout {

    private EditText mTel;
    private EditText mPassword;
    private EditText mRepeatPassword;

    public Form(Context context) {
        super(context);
        init(context);
    }

    public Form(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflated into this layout itself, so the ids of widget_form are found here. The repeat field
     * is always read, but only checked when registering.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_form, this);
        mTel = (EditText) findViewById(R.id.form_tel);
        mPassword = (EditText) findViewById(R.id.form_password);
        mRepeatPassword = (EditText) findViewById(R.id.form_repeat_password);
    }

    public void setTel(String tel) {
        mTel.setText(tel);
    }

    public String getTel() {
        return mTel.getText().toString();
    }

    public void setPassword(String password) {
        mPassword.setText(password);
    }

    public String getPassword() {
        return mPassword.getText().toString();
    }

    /**
     * Returns the message to show for the first field that fails, or null when all pass.
     *
     * @param isRegister also require the repeated password to match
     */
    public String validate(boolean isRegister) {
        // The order of checks decides which single message shows: phone first, then password, then
        // the repeat.
        String tel = getTel();
        String password = getPassword();
        if (TextUtils.isEmpty(tel)) {
            return "请输入手机号";
        }
        if (!ValidateUtil.validateNumber(tel)) {
            return "请输入正确的11位手机号";
        }
        if (TextUtils.isEmpty(password)) {
            return "请输入密码";
        }
        if (password.length() < 6) {
            return "密码不能少于6位";
        }
        // Reached only once the password is long enough, so a short mismatched password reports
        // its length, not the mismatch.
        if (isRegister && !password.equals(mRepeatPassword.getText().toString())) {
            return "两次输入的密码不一致";
        }
        return null;
    }
}
