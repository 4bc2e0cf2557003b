/*
 * Shows the intent's "traffic" text under a fixed banner title, falling back to fixed text when
 * the extra is null or empty.
 */
package com.lorvenia.crazysight.pad;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.util.MB;

public class SightDetailSummaryActivity extends BannerActivity {

	private String mTraffic;
	private TextView mTrafficView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTraffic = getIntent().getStringExtra("traffic");
		MB.print("MBDebug", "traffic is " + mTraffic);
		
		setContentView(R.layout.detail_traffic_activity);
		setBannerTitle("交通信息");
		
		mTrafficView = (TextView) findViewById(R.id.traffic);
		if (TextUtils.isEmpty(mTraffic)) {
			mTrafficView.setText("暂无交通信息");
		} else {
			mTrafficView.setText(mTraffic);
		}
		
	}
}
