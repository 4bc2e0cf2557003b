/*
 * Supplies a list of theme sights to an AdapterView, with each row showing a name and an icon
 * looked up by theme id, and handles taps on those rows. setSights swaps in the list and
 * refreshes. getView binds rows through a recycled ViewHolder. onItemClick reads the same list by
 * position and opens HDThemeActivity for the theme and the current city.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.ViewUtils;

import hd.com.lorvenia.crazysight.activitys.HDThemeActivity;

import java.util.ArrayList;
import java.util.List;

public class ThemeHorAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private List<Sight> mSight = new ArrayList<Sight>();
	private LayoutInflater inflater;
	private Activity context;

	public ThemeHorAdapter(Activity context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy. Passing null is allowed because getCount
	 * then reports zero rows.
	 */
	public void setSights(List<Sight> mSight){
		this.mSight = mSight;
		this.notifyDataSetChanged();
	}

	static class ViewHolder {
		public ImageView icon;
		public TextView theme;
	}

	@Override
	public int getCount() {
		return mSight == null ? 0 : mSight.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so only freshly inflated rows
		// pay for the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.hd_theme_item, parent,
					false);
			holder.icon = (ImageView) convertView.findViewById(R.id.theme_icon);
			holder.theme = (TextView) convertView
					.findViewById(R.id.theme_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.theme.setText(mSight.get(position).themeName);
		// The icon is resolved by name at run time, so themeId 3 looks up the drawable "theme_3".
		// getIdentifier returns 0 when no such drawable exists.
		int resId = context.getResources().getIdentifier(
				"theme_" + mSight.get(position).themeId, "drawable",
				context.getPackageName());
		holder.icon.setImageResource(resId);
		return convertView;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(context,
				HDThemeActivity.class);
		// The clicked position indexes the same list getView draws from, so the row's theme id and
		// name go to the next screen along with the stored city id.
		intent.putExtra("theme_id", mSight.get(position).getThemeId());
		intent.putExtra("theme", mSight.get(position).getThemeName());
		intent.putExtra("city_id", ProfileConstant
				.getInstance(context).getMyCityId());
		intent.putExtra("mode", "theme");
		context.startActivity(intent);
		ViewUtils.setEnterTransition(context);
	}

}
