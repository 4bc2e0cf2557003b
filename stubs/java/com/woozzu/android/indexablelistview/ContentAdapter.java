/*
 * Replaces ContentAdapter of woozzu's IndexableListView (com.woozzu.android.indexablelistview),
 * which no registry serves; written for the city list of HDCitySelectorActivity.
 */
package com.woozzu.android.indexablelistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rows of the city list, in this order: a pinned "GPS定位城市" header (row 0), the located city
 * or the locating status (row 1), the hot cities (rows 2 to hots + 1), then the other cities under
 * pinned pinyin letters A to Z. The letters are the sections of the index bar.
 */
public class ContentAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * One row: a city name, a status text, or a pinned header.
     */
    public static class Item {
        public final String text;
        public final boolean pinned;

        public Item(String text, boolean pinned) {
            this.text = text;
            this.pinned = pinned;
        }
    }

    private static final int TYPE_CITY = 0;
    private static final int TYPE_PINNED = 1;
    private static final int GPS_ROW = 1;

    private final Context mContext;
    private final List<Item> mItems = new ArrayList<Item>();
    private final List<String> mSections = new ArrayList<String>();
    private final List<Integer> mSectionPositions = new ArrayList<Integer>();

    /**
     * @param gps       the located city or status text, its first entry is shown
     * @param hots      hot cities, shown in the given order
     * @param cities    the other cities
     * @param pinyinMap first pinyin letter of each city
     */
    public ContentAdapter(Context context, List<String> gps, List<String> hots, List<String> cities,
                          final Map<String, Character> pinyinMap) {
        mContext = context;
        mItems.add(new Item("GPS定位城市", true));
        mItems.add(new Item(gps.get(0), false));
        for (String hot : hots) {
            mItems.add(new Item(hot, false));
        }

        List<String> sorted = new ArrayList<String>(cities);
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int byLetter = letterOf(pinyinMap, a).compareTo(letterOf(pinyinMap, b));
                return byLetter != 0 ? byLetter : collator.compare(a, b);
            }
        });
        String section = null;
        for (String city : sorted) {
            String letter = letterOf(pinyinMap, city);
            if (!letter.equals(section)) {
                section = letter;
                mSections.add(letter);
                mSectionPositions.add(mItems.size());
                mItems.add(new Item(letter, true));
            }
            mItems.add(new Item(city, false));
        }
    }

    private static String letterOf(Map<String, Character> pinyinMap, String city) {
        Character letter = pinyinMap.get(city);
        return letter == null ? "#" : String.valueOf(Character.toUpperCase(letter));
    }

    /**
     * Replaces the text of the located-city row.
     */
    public void setGpsCity(String city) {
        mItems.set(GPS_ROW, new Item(city, false));
    }

    public boolean isPinned(int position) {
        return mItems.get(position).pinned;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isPinned(position) ? TYPE_PINNED : TYPE_CITY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = mItems.get(position);
        TextView row = (TextView) convertView;
        if (row == null) {
            float density = mContext.getResources().getDisplayMetrics().density;
            row = new TextView(mContext);
            if (item.pinned) {
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (32 * density)));
                row.setBackgroundColor(0xffdddddd);
                row.setTextColor(0xff555555);
                row.setTypeface(Typeface.DEFAULT_BOLD);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (48 * density)));
                row.setBackgroundColor(Color.WHITE);
                row.setTextColor(0xff222222);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        }
        row.setText(item.text);
        return row;
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray(new String[mSections.size()]);
    }

    @Override
    public int getPositionForSection(int section) {
        if (mSectionPositions.isEmpty()) {
            return 0;
        }
        return mSectionPositions.get(Math.max(0, Math.min(section, mSectionPositions.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        for (int i = 0; i < mSectionPositions.size(); i++) {
            if (mSectionPositions.get(i) <= position) {
                section = i;
            }
        }
        return section;
    }
}
