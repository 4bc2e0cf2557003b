/*
 * Shows hot sights as rows of DIV cards, 2 by default and settable with setDIV. measureXY sizes
 * every card from the screen width and runs on construction and on each notifyDataSetChanged;
 * setSights replaces the list and addSights appends to it, both ending in a notify. getView builds
 * or reuses a row and binds sight row*DIV+i into each card or blanks the extras. Binding chooses
 * the image URL, applies orientation-dependent text sizes, fills the price, saving and grade
 * labels, shows a progress bar while the picture downloads, and puts a click handler on an overlay
 * that opens HDSightDetailActivity.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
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
import com.lorvenia.crazysight.pad.util.ProfileConstant;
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

public class HDHomeAdapter extends BaseAdapter {
	private Activity context;
	private int width,height;
	/**
	 * setSights keeps the caller's list itself, so later addSights calls append into that same
	 * list object.
	 */
	private List<Sight> mSights = new ArrayList<Sight>();
	private LayoutInflater inflater;
	/**
	 * setDIV neither remeasures nor notifies; the new count applies from the next
	 * notifyDataSetChanged.
	 */
	private int DIV = 2;

	public HDHomeAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		measureXY();
	}

	public void setSights(List<Sight> list) {
		this.mSights = list == null ? new ArrayList<Sight>() : list;
		notifyDataSetChanged();
	}

	public void addSights(List<Sight> list) {
		if (list != null) {
			this.mSights.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void setDIV(int div) {
		this.DIV = div;
	}

	public boolean isLandscape() {
		Configuration mConfiguration = this.context.getResources()
				.getConfiguration();
		return mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Card width splits the padded screen width by DIV; height is the picture area at a 35/74
	 * ratio plus padding above and below. Example: 1280 px screen, 20 px padding, DIV 2 gives
	 * width 620 and height 20+580*35/74+20 = 20+274+20 = 314.
	 */
	public void measureXY(){
		int padding = (int) context.getResources().getDimension(
				R.dimen.hd_middle_padding_x);
		width = (context.getResources().getDisplayMetrics().widthPixels
				- padding * 2) / DIV;
		height = padding+(width-2*padding)*35/74+padding;
	}

	@Override
	public void notifyDataSetChanged() {
		measureXY();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Ceiling division: 5 sights with DIV 2 give 3 rows, the last with one blank card.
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
		LinearLayout lView = (LinearLayout) convertView;
		final ViewHolder[] vh;
		// A recycled row is rebuilt when its cell count no longer matches DIV, as in the forum
		// adapter; otherwise its cells would be indexed with the old count.
		if (lView == null || ((ViewHolder[]) lView.getTag()).length != DIV) {
			lView = (LinearLayout) inflater.inflate(R.layout.hd_linear_holder,
					parent, false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			vh = new ViewHolder[DIV];
			for (int i = 0; i < DIV; i++) {
				// Every cell gets the same params object from addView, so setting width and height
				// below changes it for the whole row, replacing the weighted 0 width with the
				// measured size.
				View v = inflater.inflate(R.layout.hd_hot_sight_item, null);
				lView.addView(v, params);
				ViewGroup.LayoutParams cellParams = v.getLayoutParams();
				cellParams.width = width;
				cellParams.height = height;
				v.setLayoutParams(cellParams);
				vh[i] = new ViewHolder(v);
			}

			lView.setTag(vh);
		} else {
			vh = (ViewHolder[]) lView.getTag();
		}
		
		for (int i = 0; i < vh.length; i++) {
			// Row 1 with DIV 2, cell 1 shows sight 3.
			int item = vh.length * position + i;
			if (item < mSights.size()) {
				vh[i].initData(mSights.get(item));
			} else {
				vh[i].hide();
			}
		}
		return lView;
	}
	

	class ViewHolder {
		public ImageView imgView;
		public ImageView clickBg;
		public View view;
		public Sight.SizeCode imageSize ;
		public TextView sightTitle;
		public TextView sightPrice;
		public TextView unit;
		public TextView sightDistance;
		public TextView sightGrade;
		public NumberProgressBar numberProgressBar;
		public View messContent;

		public ViewHolder(View view) {
			this.imgView = (ImageView) view.findViewById(R.id.sight_pic_large);
			this.clickBg=  (ImageView) view.findViewById(R.id.sight_click_bg);
			// Always XL in this class; hide resets it to the same value.
			this.imageSize = Sight.SizeCode.ImageSizeXL;
			this.sightTitle = (TextView) view.findViewById(R.id.sight_name);
			
			this.sightPrice = (TextView) view.findViewById(R.id.sight_price);
			this.unit = (TextView) view.findViewById(R.id.unit);
			this.sightDistance = (TextView) view.findViewById(R.id.sight_distance);
			this.sightGrade = (TextView) view.findViewById(R.id.sight_grade);
			this.numberProgressBar = (NumberProgressBar) view.findViewById(R.id.num_progressbar);
			this.messContent = view.findViewById(R.id.message_layout);
			this.view = view;
		}

		/**
		 * The click handler stays on clickBg, but the overlay is set to GONE, so a blank card
		 * cannot be tapped.
		 */
		public void hide() {
			this.imgView.setVisibility(View.GONE);
			this.clickBg.setVisibility(View.GONE);
			this.imageSize = Sight.SizeCode.ImageSizeXL;
			this.sightTitle.setText("");
			this.sightPrice.setText("");
			this.unit.setText("");
			this.sightDistance.setText("");
			this.sightGrade.setText("");
			this.numberProgressBar.setVisibility(View.GONE);
			this.messContent.setVisibility(View.GONE);
		}

		public void initData(final Sight s) {
			String imageUrl;
			// With a cover, join_type 1 builds the URL through getRealImage from the cover's base
			// URL; any other join type joins base and relative URL with a fixed size suffix.
			// Without a cover the sight's own image at imageSize is used.
			if (s.cover != null) { 
				if (s.cover.join_type == 1)
					imageUrl = s.getRealImage(s.cover.base_url, imageSize);
				else
					imageUrl = s.cover.base_url + s.cover.rel_url + "!740x350.jpg";
			} else {
				imageUrl = s.getRealImage(imageSize);
			}
			// A row built before DIV or the screen width changed keeps the old card size; this
			// re-applies the current size, comparing height only.
			if(height!=view.getLayoutParams().height){
				ViewGroup.LayoutParams cellParams = view.getLayoutParams();
				cellParams.width = width;
				cellParams.height = height;
				view.setLayoutParams(cellParams);	
			}
			// setTextSize with a bare number uses sp, so landscape cards get 20/24/12 sp text and
			// portrait cards 16/20/10 sp.
			if(isLandscape()){
				this.sightTitle.setTextSize(20);
				this.sightPrice.setTextSize(24);
				this.unit.setTextSize(12);
				this.sightGrade.setTextSize(12);
				this.sightDistance.setTextSize(12);
			}else{
				this.sightTitle.setTextSize(16);
				this.sightPrice.setTextSize(20);
				this.unit.setTextSize(10);
				this.sightGrade.setTextSize(10);
				this.sightDistance.setTextSize(10);
			}
			sightTitle.setText(s.sceneryName);	
			
			// A zero advice price leaves the price and unit blank; otherwise the price is
			// truncated to whole units.
			if (s.adviceAmount == 0) {
				sightPrice.setText(""); 
				unit.setText(""); 

			} else {

				sightPrice.setText(String.valueOf((int) s.adviceAmount));
				unit.setText("元起");
			}
			// The grade label falls back in order: grade id, theme name, province name, then the
			// current city name from ProfileConstant.
			if (!TextUtils.isEmpty(s.gradeId)) {
				sightGrade.setText(s.gradeId + "级景区");
			}
			else if (!TextUtils.isEmpty(s.themeName)){
				sightGrade.setText(s.themeName);
			}
			else if (!TextUtils.isEmpty(s.provinceName))
			{
				sightGrade.setText(s.provinceName);
			}
			else 		
			{
				sightGrade.setText(""+ProfileConstant.getInstance(context).getMyCityName());
			}
			
			// The saving is amount minus advice price, truncated: 128.5 - 99 = 29.5 shows as 29.
			// Zero or negative savings hide the label with INVISIBLE, which keeps its space in the
			// layout.
			float savePrice = s.amount-s.adviceAmount;
			if ((int)savePrice <=0)
			{
				sightDistance.setVisibility(View.INVISIBLE);
			}
			else
			{
			    sightDistance.setText("省"+String.valueOf((int)savePrice)+"元");
			    sightDistance.setVisibility(View.VISIBLE);
			    
			}
			// Reset before loading because a recycled card may still show the previous sight's
			// progress.
			numberProgressBar.setVisibility(View.VISIBLE);
			numberProgressBar.setProgress(0);
			imgView.setVisibility(View.VISIBLE);
			imgView.setBackgroundColor(Color.rgb(240, 240, 240));
			messContent.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(imageUrl, imgView, null, new ImageLoadingListener() {	
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					numberProgressBar.setVisibility(View.VISIBLE);
					numberProgressBar.setProgress(0);
					MB.d("debug", "img-start");
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					numberProgressBar.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					numberProgressBar.setVisibility(View.GONE);
					imgView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
				
			} , new ImageLoadingProgressListener() {
				/**onProgressUpdate current 已经下载的数据量 total总共需要下载的数据量*/
				@Override
				public void onProgressUpdate(String imageUri, View view,
						int current, int total) {
					// Converts bytes to a percentage: 30000 of 120000 gives 25.
					numberProgressBar.setProgress(current*100/total);
				}
			});
		
			clickBg.setVisibility(View.VISIBLE);
			// The click handler sits on the clickBg overlay, not on the card view, and captures
			// this sight, so each bind points the card at the sight it now shows.
			clickBg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					Intent intent = new Intent(context,HDSightDetailActivity.class);
					intent.putExtra("sight_name", s.sceneryName);
					intent.putExtra("sight_id", s.sceneryId);
					intent.putExtra("sight_summary", s.scenerySummary);
					intent.putExtra("lat", s.lat);
					intent.putExtra("lon", s.lon);

					MobclickAgent.onEvent(HDHomeAdapter.this.context, "cityhot_to_detail");

					context.startActivity(intent);
					ViewUtils.setEnterTransition(context);
				}
				
			});
		}
	}
}
