/*
 * Supplies PromoBannerFragment pages for a ViewPager from a list of Promo items. setPomoData
 * replaces the list and increments a generation counter, so every page gets a new item id.
 * Together with POSITION_NONE, this makes the pager rebuild all pages after each update. setRadius
 * only affects pages created afterwards.
 */
package com.lorvenia.crazysight.pad;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorvenia.crazysight.pad.model.Promo;

import java.util.ArrayList;
import java.util.List;

public class PromoBannerFragmentAdapter extends FragmentPagerAdapter {
    private List<Promo> mPromos = new ArrayList<Promo>();
    private Boolean mRadius=true;
    private long mDataCount;

    public PromoBannerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Promo pomo = mPromos.get(position);
        // A null entry in the list produces an empty placeholder Fragment, so the page count still
        // matches the list size.
        return pomo == null ? new Fragment() : PromoBannerFragment.newInstance(pomo.banner_image_url,pomo.banner_url,pomo.getGroup_name(),mRadius);


    }

    @Override
    public int getCount() {
        return mPromos == null ? 0 : mPromos.size();
    }

    /**
     * Pages are found again by this id, so the pages of an earlier list are not shown for a new one.
     */
    @Override
    public long getItemId(int position) {
        // The generation goes in the high 32 bits and the position in the low bits; for example,
        // generation 2 at position 3 gives 2<<32 + 3 = 8589934595.
        return (mDataCount << 32) + position;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes the pager discard and recreate all pages on
        // each notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public void setPomoData(List<Promo> data) {
        mPromos = data == null ? new ArrayList<Promo>() : data;
        // Incrementing the generation changes every item id, so pages cached for the earlier list
        // are not reused.
        mDataCount++;
        notifyDataSetChanged();
    }
    public void setRadius(Boolean cornerRadius){
        // This does not call notifyDataSetChanged, so pages that already exist keep their corner
        // mode until they are recreated.
        mRadius=cornerRadius;
    }
}
