/*
 * Holds the suggested sights in mSights and serves one list_item_sight_suggest row per sight,
 * reusing row views through ViewHolder tags. setList replaces the list and refreshes the view. The
 * same adapter acts as the list's item-click listener, turning a click into an intent for
 * SearchResultActivity or HDSightDetailActivity, started from the stored context.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.SearchResultActivity;
import com.lorvenia.crazysight.pad.model.Sight;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The sights suggested for the typed keyword in the main screen's search popup. The list it
 * serves has a header row echoing the keyword, so click positions are shifted by the header
 * count: the header searches for the keyword, a sight row opens that sight.
 */
public class SearchListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private LayoutInflater inflater;
    private List<Sight> mSights = new ArrayList<Sight>();

    public SearchListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setList(List<Sight> list) {
        // A null list becomes an empty one so getCount and getView never meet null; a non-null
        // list is kept by reference, not copied.
        this.mSights = list == null ? new ArrayList<Sight>() : list;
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
        // Row ids are plain positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only once
        // for each inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_sight_suggest, parent, false);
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
        // With one header, position 0 gives index -1, which is the header, and position 3 gives
        // index 2, the third sight. A position past the end of the list, such as a footer, matches
        // neither branch and does nothing.
        int index = position - ((ListView) parent).getHeaderViewsCount();
        if (index < 0) {
            // The header row holds the typed keyword; it searches like the keyboard's search key.
            String keyword = ((TextView) view.findViewById(R.id.keyword)).getText().toString();
            Intent intent = new Intent(context, SearchResultActivity.class);
            intent.putExtra("mode", "search");
            intent.putExtra("keyword", keyword);
            context.startActivity(intent);
        } else if (index < mSights.size()) {
            Sight s = mSights.get(index);
            Intent intent = new Intent(context, HDSightDetailActivity.class);
            intent.putExtra("sight_name", s.sceneryName);
            intent.putExtra("sight_id", s.sceneryId);
            intent.putExtra("sight_summary", s.scenerySummary);
            intent.putExtra("lat", s.lat);
            intent.putExtra("lon", s.lon);
            context.startActivity(intent);
        }
    }

    class ViewHolder {
        TextView name;
        TextView city;
    }
}
