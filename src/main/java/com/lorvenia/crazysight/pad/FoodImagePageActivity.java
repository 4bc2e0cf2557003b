/*
 * Reads two parallel string lists and a starting URL from the launching intent, then hands them to
 * a pager whose adapter builds one page per URL when the pager asks for it. Each page pairs the
 * image at a position with the name at the same position, so the names list needs an entry for
 * every URL. Pages are inflated on demand, added to the pager's container, and removed again when
 * the pager drops them.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Swipes through a restaurant's dish pictures, each with the dish's name. "imageUrls" and
 * "foodNames" run in step; the pager opens at the picture whose URL is "imageUrl".
 */
public class FoodImagePageActivity extends BannerActivity {

	private ArrayList<String> mImageUrls;
	private ArrayList<String> mFoodNames;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.food_image_page_activity);
		setBannerTitle("菜品图片");

		Intent intent = getIntent();
		mImageUrls = (ArrayList<String>) intent.getSerializableExtra("imageUrls");
		mFoodNames = (ArrayList<String>) intent.getSerializableExtra("foodNames");
		String imageUrl = intent.getStringExtra("imageUrl");

		ViewPager pager = (ViewPager) findViewById(R.id.food_image_pager);
		pager.setAdapter(new FoodPagerAdapter());
		// indexOf gives -1 when the URL is absent or null, and ViewPager clamps a negative item to
		// the first page.
		pager.setCurrentItem(mImageUrls.indexOf(imageUrl));
	}

	private class FoodPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object, so plain identity
			// matches a view to its page.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = getLayoutInflater().inflate(R.layout.food_image_page_item, container, false);
			// The caption below is read from mFoodNames at this same position, which relies on
			// that list being at least as long as mImageUrls.
			loadPhoto((ImageView) page.findViewById(R.id.food_page_image), mImageUrls.get(position));
			((TextView) page.findViewById(R.id.food_page_name)).setText(mFoodNames.get(position));
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
