/*
 * Feeds a GalleryFlow with promo banner images and handles taps on them. measureXY derives the
 * item width from the screen width minus two margins times rate, and the height from width times
 * height_div_width times heightFactor plus the padding field; setRate, setHeight_div_width,
 * setShowReflect, notifyDataSetChanged and getView all re-run it. With circular mode on and at
 * least four promos, getCount reports a huge count and every position is reduced modulo the list
 * size. Each item is an ImageView filled asynchronously, optionally with a fading mirrored strip
 * drawn below the picture. onItemClick opens WebViewActivity for http links, or a group, topic or
 * sight-detail screen chosen by the first element of URIAdapter.resolveFromUrl's result and filled
 * from the link's query parameters.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorvenia.crazysight.pad.GroupActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.WebViewActivity;
import com.lorvenia.crazysight.pad.listener.ImageLoadingAdapter;
import com.lorvenia.crazysight.pad.model.Promo;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.URIAdapter;
import com.lorvenia.crazysight.pad.util.URLEncodeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;
import hd.com.lorvenia.crazysight.widget.GalleryFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HDGalleryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
	
	/**
	 * setPomoData stores the given list as is, including null; getCount treats null as zero items.
	 */
	private List<Promo> mPromos = new ArrayList<Promo>();
	private LayoutInflater inflater;
	private Activity context;
	
	private int galleryWidth;
	private int galleryHeight;
	
	/** 热门活动的width/screenWidth*/
	private float rate = 0.5f;
	/** 热门活动的Height/width*/
	private float height_div_width = 0.47297297297297297297297297297297f;
	/** 热门活动是否显示倒影*/
	private boolean showReflect = true;
	
	/**
	 * Extra height over the picture: 1.35 while reflections are shown and 1.15 without, as
	 * switched by setShowReflect.
	 */
	private float heightFactor = 1.35f;
	/**
	 * Circular mode only takes effect in getCount when there are at least four promos.
	 */
	private boolean isCircle = false;
	
	/** Gallery的上下padding值*/
	private int padding = 0;

	public HDGalleryAdapter(Activity context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		measureXY();
	}
	
	/** 设置galleryView的上下padding值*/
	public void setPadding(int padding){
		// Does not remeasure; the new padding is used at the next measureXY, such as from
		// updateGalleryLayout, notifyDataSetChanged or getView.
		this.padding = padding;
	}
	
	/**
	 * Example: 1280 px wide screen, hd_middle_padding_x of 20 px, rate 0.5 gives width
	 * (1280-40)*0.5 = 620; height is 620*0.47297*1.35 = 395.9, truncated to 395, plus the padding
	 * field.
	 */
	public void measureXY() {
		galleryWidth = (int) ((context.getResources().getDisplayMetrics().widthPixels - 2 * context
				.getResources().getDimension(R.dimen.hd_middle_padding_x)) * rate);
		this.galleryHeight = (int) (galleryWidth * height_div_width* heightFactor)+padding;
	}
	public int getGalleryWidth() {
		return galleryWidth;
	}
	public int getGalleryHeight() {
		return galleryHeight;
	}
	
	/**根据计算的宽高参数，更新Gallery布局，请在改变galleryView宽高的时候调用此函数*/
	public void updateGalleryLayout(GalleryFlow mGalleryFlow){
		measureXY();
		ViewGroup.LayoutParams params = mGalleryFlow.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = getGalleryHeight();
		mGalleryFlow.setLayoutParams(params);
		// Calls super directly because measureXY has just run, avoiding a second measurement.
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		measureXY();
		super.notifyDataSetChanged();
	}

	public void setPomoData(List<Promo> list) {
		this.mPromos = list;
		notifyDataSetChanged();
	}

	/**
	 * 设置gallery占布局的比例 默认0.5
	 * 
	 * @param rate
	 */
	public void setRate(float rate) {
		this.rate = rate;
		measureXY();
	}

	/**
	 * 设置Gallery item的高宽比 默认0.47297297297297297297297297297297
	 * 
	 * @param val
	 *            Height/width
	 */
	public void setHeight_div_width(float val) {
		this.height_div_width = val;
		measureXY();
	}

	/**
	 * 设置是否显示倒影 默认true
	 * 
	 * @param isShow
	 */
	public void setShowReflect(boolean isShow) {
		// heightFactor changes together with showReflect so the item keeps room for the reflection
		// strip only when it is drawn.
		this.heightFactor = isShow ? 1.35f : 1.15f;
		this.showReflect = isShow;
		measureXY();
	}

	/**
	 * 设置是否显示循环滚动 需要大于三张图片
	 * 
	 * @param isCircle
	 *            默认false
	 */
	public void setCircle(boolean isCircle) {
		this.isCircle = isCircle;
		// Only the count changes here, so sizes are not remeasured.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: 5 promos in circular mode report Integer.MAX_VALUE-1000 positions, each mapped
		// back through modulo 5; 3 promos report 3 even with circular mode on.
		return isCircle && mPromos !=null && mPromos.size() >= 4 ?Integer.MAX_VALUE-1000:(mPromos==null?0:mPromos.size());
	}

	@Override
	public Object getItem(int position) {
		// Wraps huge circular positions back onto the real list, as getView does.
		return mPromos.get(position % mPromos.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Wraps the position onto the list: position 12 with 5 promos shows promo 2.
		final int i = position % mPromos.size();
		long startTime = System.currentTimeMillis();
		if (convertView == null) {
			convertView = new ImageView(context);
			((ImageView)convertView).setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Remeasured on every call, and layout params are set even on recycled views, so each item
		// follows the current rate, ratio and reflection settings.
		measureXY();
		convertView.setLayoutParams(new Gallery.LayoutParams(galleryWidth,
				galleryHeight));
		final ImageView view =(ImageView) convertView;
		/**加载前的默认image背景*/
		view.setBackgroundColor(Color.argb(200, 248, 248, 248));
		ImageLoader.getInstance().displayImage(mPromos.get(i).banner_image_url,
				view, new ImageLoadingAdapter() {
			@Override
			public void onLoadingComplete(String imageUri, View img, Bitmap loadedImage) {
					// showReflect is read when the image finishes loading, not when the load was
					// requested.
					if (showReflect) {
						view.setImageBitmap(createReflectedImages(loadedImage));
					} else {
						view.setImageBitmap(loadedImage);
					}
					/**设置完图片背景透明*/
					view.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}

		});
		MB.print("GALLERY",
				"getView : " + (System.currentTimeMillis() - startTime));
		return view;
	}

	/**
	 * Returns a new bitmap one sixth taller than the input: the bottom sixth of the picture,
	 * flipped vertically, is drawn below it. A 600x300 image gives a 600x350 result whose last 50
	 * rows mirror rows 250 to 299. Null input returns null.
	 */
	public Bitmap createReflectedImages(Bitmap originalImage) {
		if (originalImage == null)
			return null;
		final int reflectionGap = 0;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		Matrix matrix = new Matrix();
		// Scaling y by -1 flips the cropped strip upside down.
		matrix.preScale(1, -1);

		Bitmap reflectedImage = Bitmap.createBitmap(originalImage, 0,
				height * 5 / 6, width, height / 6, matrix, false);

		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 6)
				+ height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		Paint defaultPaint = new Paint();
		// With reflectionGap 0 this rectangle has zero height and paints nothing.
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

		canvas.drawBitmap(reflectedImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		// The gradient runs from alpha 0x70 at the top of the reflection to 0 at the bottom; with
		// DST_IN the strip keeps its colours but takes the gradient's alpha, so it fades out
		// downward.
		LinearGradient shader = new LinearGradient(0,
				originalImage.getHeight(), 0, bitmapWithReflection.getHeight()
						+ reflectionGap, 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
				+ reflectionGap, paint);
		return bitmapWithReflection;
	}
    /**点击热门活动触发,获取活动跳转界面信息*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Same modulo mapping as getView, so taps in circular mode reach the right promo.
		position = position % mPromos.size();
		String mLink = mPromos.get(position).banner_url;
		String mGroupName = mPromos.get(position).getGroup_name();
		// An empty link does nothing.
		if (mLink.length()>0) {
			Map<String,String> pramaMap = URIAdapter.getPramasFromUrl(mLink);
			// Any link starting with "http", https included, opens the web view; the title comes
			// from the link's "title" parameter or falls back to a fixed label.
			if (mLink.length() > 4 && mLink.substring(0, 4).equals("http")) {//open web view
				MB.print("MBDebug", "open http url");
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("url", URLEncodeUtils.encodeURL(mLink));
				if(pramaMap.get("title")!=null) intent.putExtra("title", pramaMap.get("title"));
				else intent.putExtra("title", "活动");
				intent.putExtra("showBanner", true);
				context.startActivity(intent);
				return;
			}else {//open crazysight url 
				MB.print("MBDebug", "open crazysight url "+mLink);
				String[] url = URIAdapter.resolveFromUrl(mLink);
				Map<String,String> hashMap = URIAdapter.getPramasFromUrl(mLink);
				MB.print("MBDebug", "open crazysight hashMap "+hashMap);
				  
				// Three separate checks on distinct strings, so at most one screen opens; an
				// unrecognised kind opens nothing. Ids come from the link's query parameters
				// parsed as long, while the group name comes from the promo itself.
				if (url[0].equals("group")) {
					Intent intent = new Intent(context,
							GroupActivity.class);
					intent.putExtra("groupId", Long.parseLong(hashMap.get("group_id")));
					intent.putExtra("groupName", mGroupName);
					context.startActivity(intent);
				}
				if (url[0].equals("topic")) {
					Intent intent = new Intent(context,
							HDTopicDetailActivity.class);
					intent.putExtra("topic_id", Long.parseLong(hashMap.get("topic_id")));
					intent.putExtra("group_id", Long.parseLong(hashMap.get("group_id")));
					context.startActivity(intent);
				}
				if (url[0].equals("ticketdetail")) {
					Intent intent = new Intent(context,
							HDSightDetailActivity.class);
					intent.putExtra("sight_id", Long.parseLong(hashMap.get("sight_id")));
					MB.print("MBDebug","sight id is"+Long.parseLong(hashMap.get("sight_id")));
					context.startActivity(intent);
				}
			}
		}
				
	}

}
