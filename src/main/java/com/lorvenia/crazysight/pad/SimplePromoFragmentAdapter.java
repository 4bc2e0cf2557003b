/*
 * Feeds a view pager one fragment per promo image URL. setPromoData swaps in the list and notifies
 * the pager. getItem builds a SimplePromoFragment, which loads its URL into an image view when its
 * view is created.
 */
package com.lorvenia.crazysight.pad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class SimplePromoFragmentAdapter extends FragmentPagerAdapter {
	
    private List<String> imageUrls = null;

    public SimplePromoFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
    	String url = imageUrls.get(position);
        return SimplePromoFragment.newInstance(url);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so getItem is not called before setPromoData.
        return (imageUrls == null) ? 0 : imageUrls.size();
    }
    
    public void setPromoData(List<String> images) {
    	imageUrls = images;
    	notifyDataSetChanged();
    }
    
    public static class SimplePromoFragment extends BaseFragment {
    	
    	private String url;
    	
        /**
         * The URL is stored in a field rather than in the arguments, and is read when the view is
         * created.
         */
        public static SimplePromoFragment newInstance(String url) {
            SimplePromoFragment fragment = new SimplePromoFragment();
            fragment.url = url;
            return fragment;
        }

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.simple_promo_fragment, container, false);
            
            ImageView image = (ImageView)v.findViewById(R.id.simple_promo_image);
            
            // loadPhoto is inherited from BaseFragment and receives the URL as given.
            loadPhoto(image, url);
    
            return v;
        }
    }

}
