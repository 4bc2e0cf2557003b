/*
 * Results screen that shows the keyword from its intent as the title and hosts an
 * HDNearByFragment, passing it the intent's extras as arguments, such as the mode and keyword that
 * SearchActivity sends.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import hd.com.lorvenia.crazysight.fragments.HDNearByFragment;

public class SearchResultActivity extends BannerActivity {
	
    @Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.search_result_activity);
		Intent intent = getIntent();
		HDNearByFragment fragment = new HDNearByFragment();
		// The fragment is built on every creation but added only on the first.
		fragment.setArguments(intent.getExtras());
		// A recreated activity keeps the fragment it restored.
		if (savedBundleInstance == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
		
		String keyword = getIntent().getStringExtra("keyword");
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(keyword);
	}
}
