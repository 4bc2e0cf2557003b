/*
 * Shows forum groups as a list of rows, each row a horizontal LinearLayout of DIV equal-width
 * cells, with DIV 3 in landscape and 1 otherwise. setGroups replaces the list and calls
 * notifyDataSetChanged, which re-reads the orientation before the list view asks for rows again.
 * getView builds or reuses a row, then binds group row*DIV+i into each cell or blanks cells past
 * the end. Tapping a bound cell logs an analytics event and opens GroupActivity with that group's
 * id and name.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.GroupActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.model.Category;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.MyTextUtil;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HDForumAdapter extends BaseAdapter {
	private Activity context;

	/**
	 * Holds the caller's list itself rather than a copy; setGroups turns null into an empty list,
	 * so this is never null after construction.
	 */
	List<Category.Group> mGroups = new ArrayList<Category.Group>();
	private LayoutInflater inflater;
	/**
	 * Cells per row. It is refreshed only in the constructor and in notifyDataSetChanged, so a
	 * rotation changes row layout only after the next notify.
	 */
	private int DIV = 1;

	public HDForumAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		DIV = getColumnCount();
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputed before super so that getCount and getView already see the new column count
		// when the list re-queries the adapter.
		DIV = getColumnCount();
		super.notifyDataSetChanged();
	}

	/**
	 * Column count for the current orientation: 3 in landscape, 1 otherwise.
	 */
	public int getColumnCount() {
		Configuration mConfiguration = this.context.getResources()
				.getConfiguration();
		return mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3
				: 1;
	}

	@Override
	public int getCount() {
		// Ceiling division of groups by columns: 7 groups with DIV 3 give (7+2)/3 = 3 rows, the
		// last holding one group and two blank cells; an empty list gives 0 rows.
		return (mGroups.size() + DIV - 1) / DIV;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position here is a row index, so the row's first group gives the id.
		return mGroups.get(position * DIV).getGroup_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout lView = (LinearLayout) convertView;
		ViewHolder[] vh;

		// The tag holds the row's ViewHolder array. A recycled row with a different cell count,
		// such as a one-cell portrait row reused after turning to landscape, is discarded and
		// rebuilt.
		if (lView == null || ((ViewHolder[]) lView.getTag()).length != DIV) {
			lView = (LinearLayout) inflater.inflate(R.layout.hd_linear_holder,
					parent, false);
			// Width 0 with weight 1 makes every cell take an equal share of the row width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			vh = new ViewHolder[DIV];
			for (int i = 0; i < DIV; i++) {
				View v = inflater.inflate(R.layout.hd_forum_item, parent, false);
				lView.addView(v, params);
				vh[i] = new ViewHolder(v);
			}
			lView.setTag(vh);
		} else {
			vh = (ViewHolder[]) lView.getTag();
		}

		for (int i = 0; i < vh.length; i++) {
			// Maps row and cell to a list index: row 2 with 3 cells, cell 1 gives group 7.
			int item = vh.length * position + i;
			if (item < mGroups.size())
				vh[i].initData(mGroups.get(item));
			else {
				// Needed because a recycled cell may still show the group it held before.
				vh[i].hide();
			}
		}
		return lView;
	}

	public void setGroups(List<Category.Group> list) {
		this.mGroups = list == null ? new ArrayList<Category.Group>() : list;
		notifyDataSetChanged();
	}

	class ViewHolder {
		public final View view;
		public ImageView groupIcon;
		public TextView groupName;
		public TextView groupDescription;
		private ImageView groupArrow;

		public ViewHolder(View view) {
			this.groupIcon = (ImageView) view
					.findViewById(R.id.item_forum_pic);
			this.groupName = (TextView) view
					.findViewById(R.id.item_forum_group_name);
			this.groupDescription = (TextView) view
					.findViewById(R.id.item_forum_group_description);
			this.groupArrow = (ImageView) view
					.findViewById(R.id.item_forum_group_arrow);
			this.view = view;
		}

		/**
		 * Blanks a trailing cell, and drops its click listener from an earlier bind.
		 */
		public void hide() {
			this.groupArrow.setVisibility(View.GONE);
			this.groupIcon.setVisibility(View.GONE);
			this.groupName.setText("");
			this.groupDescription.setText("");
			view.setBackgroundResource(0);
			view.setOnClickListener(null);
		}

		/**
		 * Each call replaces the cell's click listener with one bound to this group, so a reused
		 * cell opens the group it now shows.
		 */
		public void initData(final Category.Group group) {
			// Re-shows icon and arrow, which hide may have set to GONE when this cell last sat
			// past the end of the list.
			this.groupIcon.setVisibility(View.VISIBLE);
			this.groupArrow.setVisibility(View.VISIBLE);
			this.groupName.setText(MyTextUtil.ignoreLineFeed(group.getGroup_name()));
			this.groupDescription.setText(group.getGroup_description());
			ImageLoader.getInstance().displayImage(group.getAvatar_url(),
					this.groupIcon);
			this.view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(HDForumAdapter.this.context,"bbs_group");
					Intent intent = new Intent(HDForumAdapter.this.context,
							GroupActivity.class);
					// Extras are keyed "groupId" and "groupName"; the gallery adapter opens
					// GroupActivity with the same keys.
					intent.putExtra("groupId", group.getGroup_id());
					intent.putExtra("groupName", group.getGroup_name());
					MB.print("Group", "id: "+group.getGroup_id()+"  ==" + group.getGroup_name());
					HDForumAdapter.this.context.startActivity(intent);
					ViewUtils.setEnterTransition(context);
				}
			});
			// Restores the selector background that hide clears to 0.
			this.view.setBackgroundResource(R.drawable.selector_normal_bg);
		}
	}
}
