/*
 * Shows a swipeable pager of a sight's photos. onCreate reads the image path list and the start
 * page from the intent. The inner adapter builds one ImageView per page when the pager asks for it
 * and removes that view when the pager drops the page. The adapter reads mImageUrls, so the list
 * has to be set before the adapter is attached.
 */
package com.lorvenia.crazysight.pad;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.crazysight.pad.enums.ImageSize;
import com.lorvenia.crazysight.pad.util.TCImageUtil;

import java.util.ArrayList;

/**
 * Swipes through a sight's photos, opening at "position". "imageUrls" holds image paths, which
 * are loaded in the largest sight image size.
 */
public class SightPhotoPageActivity extends BannerActivity {

	private ArrayList<String> mImageUrls;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.sight_photo_page_activity);
		setBannerTitle("景点图片");

		// The caller must put an ArrayList of paths under imageUrls, because getCount reads it as
		// soon as the pager has its adapter.
		mImageUrls = (ArrayList<String>) getIntent().getSerializableExtra("imageUrls");

		ViewPager pager = (ViewPager) findViewById(R.id.sight_photo_pager);
		pager.setAdapter(new PhotoPagerAdapter());
		// This runs after setAdapter because a ViewPager with no adapter ignores setCurrentItem.
		// With no position extra, the pager opens on the first photo.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The ImageView itself is the key object returned by instantiateItem, so an identity
			// check is enough to tie a view to its page.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(SightPhotoPageActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loadPhoto(imageView, TCImageUtil.getSightURIBySize(SightPhotoPageActivity.this,
					ImageSize.ImageSizeXL.getSize(), mImageUrls.get(position)));
			// The view is added to the container before it is returned so the pager can lay it
			// out; destroyItem later removes this same view.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
