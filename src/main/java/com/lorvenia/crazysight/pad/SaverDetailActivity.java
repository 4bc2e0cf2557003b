package com.lorvenia.crazysight.pad;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the "title" extra as the title and the "msg" extra as the text.
 */
public class SaverDetailActivity extends BannerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set first, because findViewById below searches it.
		setContentView(R.layout.saver_detail_activity);

		setBannerTitle(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.saver_msg)).setText(getIntent().getStringExtra("msg"));
	}
}
