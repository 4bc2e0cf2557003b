/*
 * Reads url, title and showBanner from the launching intent's extras and hands them on as
 * arguments to an HDEventFragment, with url and title decoded through URLEncodeUtils. The fragment
 * is added to the webview_content container the first time the activity is created. The back key
 * is also intercepted: when the stored url points at alipay.com, back opens the order list instead
 * of leaving the page.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.URLEncodeUtils;

import hd.com.lorvenia.crazysight.fragments.HDEventFragment;

public class WebViewActivity extends BannerActivity{
    public String url, title;
    public boolean mShowBanner;
    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.event_activity);
        // The launching intent must carry extras; a missing showBanner key reads as false.
        Bundle bundle = getIntent().getExtras();
        this.url = bundle.getString("url");
        this.title = bundle.getString("title");
        this.mShowBanner = bundle.getBoolean("showBanner");

        HDEventFragment fragment = new HDEventFragment();
        MB.print("MBDebug", "web view load url is " + this.url);
        Bundle b = new Bundle();
        b.putString("url", URLEncodeUtils.decodeURL(this.url));
        b.putBoolean("showBanner", this.mShowBanner);
        // Both a null and an empty title fall back to a fixed default label.
        if (!TextUtils.isEmpty(title)) {
            b.putString("title", URLEncodeUtils.decodeURL(this.title));
        } else {
            b.putString("title", "网页");
        }
        fragment.setArguments(b);
        // Added on the first onCreate only; a recreated activity keeps the fragment it restored.
        if (savedBundleInstance == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.webview_content, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // 从支付宝回来后点击返回，直接跳转到用户的订单列表
        if (this.url.indexOf("alipay.com") > 0 && keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, OrderListActivity.class);
            // CLEAR_TOP finishes any activities above an existing OrderListActivity in the task
            // rather than stacking a second copy on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            // Returning true consumes the key, so default back handling never runs for this case.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
