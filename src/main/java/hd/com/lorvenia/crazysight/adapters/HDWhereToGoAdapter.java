/*
 * Lays sights out as a grid inside a plain list: each list row holds DIV equal-width cells, four
 * in landscape and three otherwise, and getCount reports rows rather than sights. Every
 * notifyDataSetChanged, including the ones from setSights and addSights, rereads the orientation
 * into DIV before the list refreshes. getView keeps an array of ViewHolder cells as each row's tag
 * and rebuilds the row when that array's length no longer matches DIV. It then fills each cell
 * from the sight at row times columns plus cell, or blanks the cell. A filled cell loads its image
 * behind a percentage progress bar and opens HDSightDetailActivity when tapped.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.NumberProgressBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.umeng.analytics.MobclickAgent;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class HDWhereToGoAdapter extends BaseAdapter{

	/**
	 * Never null: the constructor and setSights always assign a list, which addSights appends to.
	 */
	private List<Sight> mSights;
	private LayoutInflater inflater;
	private Activity context;

	/**
	 * Cells per row; it starts at 4 and is refreshed from the orientation on each
	 * notifyDataSetChanged.
	 */
	private int DIV = 4;
	
	public HDWhereToGoAdapter(Activity context) {
		mSights = new ArrayList<Sight>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);		
	}
	
	/**
	 * A null list becomes an empty one; otherwise the caller's list object itself is adopted.
	 */
	public void setSights(List<Sight> sights) {
		if (sights == null) {
			sights = new ArrayList<Sight>();
		}
		this.mSights = sights;
		notifyDataSetChanged();
	}
	
	public void addSights(List<Sight> sights) {
		if (sights != null) {
			mSights.addAll(sights);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		DIV = getColumnCount();
		super.notifyDataSetChanged();
	}

	public int getColumnCount(){
		Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		if(ori == Configuration.ORIENTATION_LANDSCAPE){
			return 4;
		}
		return 3;
	}
	
	/**
	 * Holds the views of one cell; a row keeps an array of these as its tag.
	 */
	class ViewHolder {

		public ImageView imgView;
		public ImageView clickBg;
		public NumberProgressBar numberProgressBar;
		public TextView sightTitle;
		public Sight.SizeCode imageSize;

		public View messContent;

		public ViewHolder(View convertView) {
			imgView = (ImageView) convertView.findViewById(R.id.sight_pic_large);
			clickBg = (ImageView) convertView.findViewById(R.id.sight_click_bg);
			imageSize = Sight.SizeCode.ImageSizeXL;

			sightTitle = (TextView) convertView.findViewById(R.id.sight_name);
			numberProgressBar = (NumberProgressBar) convertView.findViewById(R.id.num_progressbar);
			messContent = convertView.findViewById(R.id.message_layout);
		}

		/**
		 * Blanks a cell with no sight in the last, partly filled row.
		 */
		public void hide() {

			imgView.setVisibility(View.GONE);
			clickBg.setVisibility(View.GONE);
			// initData uses this code for the cell's next image, so a reused cell keeps the
			// extra-large one.
			imageSize = Sight.SizeCode.ImageSizeXL;

			sightTitle.setText("");
			numberProgressBar.setVisibility(View.GONE);
			messContent.setVisibility(View.GONE);
		}

		/**
		 * Picks the image for the stored size code, resets the bar to 0 and a gray placeholder,
		 * loads the image, then wires the tap.
		 */
		public void initData(final Sight s) {
			String imagePath = s.getRealImage(imageSize);

			sightTitle.setText(s.sceneryName);

			numberProgressBar.setVisibility(View.VISIBLE);
			numberProgressBar.setProgress(0);
			imgView.setVisibility(View.VISIBLE);
			imgView.setBackgroundColor(Color.rgb(240, 240, 240));
			messContent.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(imagePath, imgView, null, new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
					numberProgressBar.setVisibility(View.GONE);
					imgView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					numberProgressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					numberProgressBar.setVisibility(View.VISIBLE);
					numberProgressBar.setProgress(0);
					MB.d("debug", "img-start");
				}

			}, new ImageLoadingProgressListener() {

				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// Converts bytes to a percentage: 30000 of 120000 gives 25.
					numberProgressBar.setProgress(current * 100 / total);
				}
			});

			clickBg.setVisibility(View.VISIBLE);
			// The tap logs an analytics event, then passes the sight's name, id and summary to the
			// detail screen.
			clickBg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "hot_to_detail");
					Intent intent = new Intent(context, HDSightDetailActivity.class);
					intent.putExtra("sight_name", s.sceneryName);
					intent.putExtra("sight_id", s.sceneryId);
					intent.putExtra("sight_summary", s.scenerySummary);
					context.startActivity(intent);
					ViewUtils.setEnterTransition(context);
				}
			});

		}

	}

	@Override
	public int getCount() {
		// Ceiling division: 10 sights in 3 columns give (10 + 2) / 3 = 4 rows, and the last row
		// has one sight and two hidden cells.
		return (mSights.size() + DIV - 1) / DIV;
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
		LinearLayout layout = (LinearLayout) convertView;
		ViewHolder[] holders;
		// A recycled row built for another column count, for example before a rotation, is
		// discarded and rebuilt.
		if (layout == null || DIV != ((ViewHolder[])layout.getTag()).length) {
			layout = (LinearLayout)inflater.inflate(R.layout.hd_linear_holder, parent, false);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT , 1.0f);
			final int itemPadding = (int)context.getResources().getDimension(R.dimen.hd_middle_padding_x);
			// Cell width is the screen width minus the side padding, split evenly: 1080 px with 24
			// px padding in 3 columns gives 344.
			final int itemWidth = (context.getResources().getDisplayMetrics().widthPixels - itemPadding * 2) / DIV;
			final int padding = (int)context.getResources().getDimension(R.dimen.hd_small_padding);
			holders = new ViewHolder[DIV];
			for (int i = 0; i < DIV; i++) {
				View v = inflater.inflate(R.layout.hd_where_to_go_item, null);
				layout.addView(v, params);
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				lp.width = itemWidth;
				// The inner area keeps a 300:225 ratio plus padding: width 344 with padding 8
				// gives 16 + 328 * 225 / 300 = 262.
				lp.height = padding*2 + (lp.width - padding*2)*225/300;
				v.setLayoutParams(lp);
				holders[i] = new ViewHolder(v);
			}
			layout.setTag(holders);
		} else {
			holders = (ViewHolder[])layout.getTag();
		}
		for (int i = 0; i < holders.length; i++) {
			// Row 2 of a 3-column grid covers sights 6, 7 and 8.
			int item = holders.length * position + i;
			if (item < mSights.size()) {
				holders[i].initData(mSights.get(item));
			} else {
				holders[i].hide();
			}
		}
		return layout;
	}
}
