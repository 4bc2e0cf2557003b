/*
 * Hosts an HDNearByFragment that receives this activity's intent extras unchanged as its
 * arguments, and shows the theme extra as the screen title.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BannerActivity;
import com.lorvenia.crazysight.pad.R;

import hd.com.lorvenia.crazysight.fragments.HDNearByFragment;

public class HDThemeActivity extends BannerActivity {

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.theme_activity);

		Intent intent = getIntent();
		HDNearByFragment nearByFragment = new HDNearByFragment();
		nearByFragment.setArguments(intent.getExtras());

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, nearByFragment).commit();

		// A missing theme extra gives null, which TextView shows as an empty title.
		String keyword = getIntent().getStringExtra("theme");
		((TextView) findViewById(R.id.title)).setText(keyword);

	}
}
