/*
 * Holds a replaceable list of sight suggestions and also acts as the list's item-click listener.
 * setData swaps the whole list and refreshes the rows, and getView recycles rows through a holder
 * kept in each row's tag. A click turns the list position into a data index and starts the sight
 * detail screen with the sight's name, id, summary and coordinates.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.model.Sight;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The sights suggested for the typed keyword in SearchActivity's hint list. A tap on a sight
 * opens it; the list's header row is not selectable, and positions are shifted past it.
 */
public class HintAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context mContext;
	private List<Sight> mSights = new ArrayList<Sight>();

	public HintAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<Sight> data) {
		// Null becomes an empty list so getCount and getView never see null; a non-null list is
		// held as given.
		mSights = data == null ? new ArrayList<Sight>() : data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSights.size();
	}

	@Override
	public Object getItem(int position) {
		return mSights.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is the id, so ids do not stay with a sight across setData calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated once and its holder stored in the tag; a recycled row reuses that
		// holder and only gets new text.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_sight_suggest, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.suggest_name);
			holder.city = (TextView) convertView.findViewById(R.id.suggest_city);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Sight sight = mSights.get(position);
		holder.name.setText(sight.sceneryName);
		holder.city.setText(sight.cityName);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions count header rows first, so with one header a tap at position 1
		// becomes index 0.
		position -= ((ListView) parent).getHeaderViewsCount();
		// Header taps end up negative and positions past the data are out of range; both are
		// ignored.
		if (position >= 0 && position < mSights.size()) {
			Sight sight = mSights.get(position);
			Intent intent = new Intent(mContext, HDSightDetailActivity.class);
			intent.putExtra("sight_name", sight.sceneryName);
			intent.putExtra("sight_id", sight.sceneryId);
			intent.putExtra("sight_summary", sight.scenerySummary);
			intent.putExtra("lat", sight.lat);
			intent.putExtra("lon", sight.lon);
			mContext.startActivity(intent);
		}
	}

	private class ViewHolder {
		TextView name;
		TextView city;
	}
}
