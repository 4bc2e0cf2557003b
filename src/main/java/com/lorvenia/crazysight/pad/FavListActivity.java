package com.lorvenia.crazysight.pad;

import android.os.Bundle;

/**
 * The user's favourites: favourite sights and favourite restaurants side by side, each list a
 * fragment of its own.
 */
public class FavListActivity extends BannerActivity {

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.fav_list_activity);
		setBannerTitle("我的收藏");

		// Both containers must be in fav_list_activity, or the transaction fails when it runs.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fav_sight_container, new SightFavListFragment())
				.add(R.id.fav_restaurant_container, new RestaurantFavListFragment())
				.commit();
	}
}
