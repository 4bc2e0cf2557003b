/*
 * Binds a forum topic page as a list: position 0 shows the topic itself with its title, body,
 * picture gallery and optional outside link, and every later position shows one reply with its
 * optional quoted comment and single picture. Comments arrive through addComments and are trimmed
 * back to the topic by clearComments, and each call refreshes the list. getView reuses row views
 * by type and fills the author avatar, name, floor label and time for both kinds of row. It then
 * sizes each picture to the screen width before loading it. A long press on a picture's overlay
 * view calls saveImageToFile, which opens a bottom popup that offers to save a snapshot through
 * FileCache.
 */
package hd.com.lorvenia.crazysight.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.WebViewActivity;
import com.lorvenia.crazysight.pad.listener.ImageLoadingAdapter;
import com.lorvenia.crazysight.pad.model.Comment;
import com.lorvenia.crazysight.pad.model.ViewHolder;
import com.lorvenia.crazysight.pad.util.FileCache;
import com.lorvenia.crazysight.pad.util.MyTextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;

import java.util.List;

public class HDTopicDetailAdapter extends BaseAdapter {

	/**
	 * The hosting activity; it also handles clicks on reply icons and supplies the view the save
	 * popups are anchored to.
	 */
	private HDTopicDetailActivity context;
	private LayoutInflater inflater;
	/**
	 * Row data where index 0 is the topic and the rest are replies; it is null until the first
	 * non-empty addComments call, which adopts the caller's list object itself.
	 */
	private List<Comment> mComments;
	/**
	 * Used only for avatars: rounded corners of radius 50, cached in memory and on disk; pictures
	 * go through loadPhoto, which passes no options.
	 */
	private DisplayImageOptions options;

	private static final int TYPE_COMMENT = 1;
	private static final int TYPE_DETAIL = 0;
	private static final int TYPE_COUNT = 2;

	private FileCache fileCache;

	/**
	 * The topic's first non-empty picture URL with the 70x70 suffix; it stays null until a topic
	 * row with a picture has been bound, and later binds overwrite it.
	 */
	public String shareImg;

	public HDTopicDetailAdapter(HDTopicDetailActivity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		fileCache = new FileCache(context);
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(50)).resetViewBeforeLoading(false)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * Only the first row uses the topic layout, and with two view types declared the list hands
	 * getView a recycled view of the matching type.
	 */
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_DETAIL : TYPE_COMMENT;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getCount() {
		return mComments == null ? 0 : mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int type = getItemViewType(position);
		if (null == view) {
			if(type == TYPE_DETAIL){
				view = inflater.inflate(R.layout.list_item_forum_detail, parent, false);
			}else{
				view = inflater.inflate(R.layout.list_item_forum_comment, parent, false);
			}
		}
		// Position maps straight to the list index, so comment 0 is always rendered as the topic.
		Comment comment = mComments.get(position);
		Comment.ForumUserInfo userInfo = comment.getUser_info();
		ImageView userIcon = ViewHolder.get(view, R.id.forum_detail_user_icon);
		// The default avatar is set before loading, so a recycled row never keeps the previous
		// author's face while the new one loads or when there is none.
		userIcon.setImageResource(R.drawable.ic_default_avatar);
		String avatarUrl = userInfo.getAvatar_url();
		if (!TextUtils.isEmpty(avatarUrl)) {
			ImageLoader.getInstance().displayImage(userInfo.getAvatar_url() + "!70x70.jpg", userIcon, options);
		} else {
			// A load still pending from the row's earlier user must not land on this one.
			ImageLoader.getInstance().cancelDisplayTask(userIcon);
		}
		TextView userName = ViewHolder.get(view, R.id.forum_detail_user_name);
		userName.setText(MyTextUtil.ignoreLineFeed(userInfo.getUser_name()));
		TextView floor = ViewHolder.get(view, R.id.forum_detail_floor);
		// Floors 0 to 3 get fixed labels and higher floors get the number with a suffix; see
		// generateFloor.
		floor.setText(generateFloor(comment.getUser_floor()));
		TextView createTime = ViewHolder.get(view, R.id.forum_detail_create_time);
		createTime.setText(comment.getComment_time());
		if(type == TYPE_DETAIL){
			TextView title = ViewHolder.get(view, R.id.forum_detail_title);
			// The topic row takes its title from reply_content, the same field that reply rows use
			// for quoted text.
			title.setText(comment.getReply_content());
			TextView content = ViewHolder.get(view, R.id.forum_detail_content);
			content.setText(comment.getComment_content());
			LinearLayout pictureContainer = ViewHolder.get(view, R.id.forum_detail_picture_container);
			String[] pictures = comment.getImage_list();
			Integer[][] imageInfos = comment.getImage_info_list();
			if (pictures != null && pictures.length != 0) {
				pictureContainer.setVisibility(View.VISIBLE);
				// Counts the non-empty URLs handled so far; it picks both the reused picture view
				// and the imageInfos entry, and skipped empty URLs do not advance it.
				int item = 0;
				for (final String url : pictures) {
					if (TextUtils.isEmpty(url)) {
						continue;
					}
					// shareImg holds the first non-empty picture, with the size suffix appended.
					if (item == 0) {
						shareImg = url + "!70x70.jpg";
					}
					View v;
					// This view's picture views are reused by index; one is inflated and appended
					// only where the view has none yet (a new view, or more pictures than before).
					if (item >= pictureContainer.getChildCount()) {
						v = inflater	.inflate(R.layout.partial_comment_picture, null);
						pictureContainer.addView(v);
					} else {
						v = pictureContainer.getChildAt(item);
					}
					v.setVisibility(View.VISIBLE);
					final ImageView imageView = (ImageView) v.findViewById(R.id.image);
					final ImageView bgView = (ImageView) v.findViewById(R.id.img_bg);
					final ProgressBar progressBar = ViewHolder.get(v, R.id.topic_progress);
					// The box is resized only when a width/height pair exists at this index;
					// otherwise the view keeps whatever size it already has.
					if (null != imageInfos 
							&& imageInfos.length > item 
							&& null != imageInfos[item]
							&& imageInfos[item].length >= 2) {
						ViewGroup.LayoutParams lp = imageView.getLayoutParams();
						lp.width = context.getResources().getDisplayMetrics().widthPixels;
						lp.width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, context.getResources().getDisplayMetrics());
						// Fits the screen width less 16dp and keeps the aspect ratio: at 1080 px
						// wide and density 3 the width is 1080 - 48 = 1032, and an 800x600 picture
						// gets 1032 * 600 / 800 = 774 px.
						lp.height = (int) (1.0 * lp.width * imageInfos[item][1] / imageInfos[item][0]);
						if(lp.height > context.getResources().getDisplayMetrics().heightPixels){//高度超过屏幕
							// A 400x1200 picture at width 1032 would need 3096 px; on a 1920 px
							// screen the height becomes 1920 and the width 1920 * 400 / 1200 =
							// 640.
							lp.height = context.getResources().getDisplayMetrics().heightPixels;
							lp.width = (int) (1.0 * lp.height * imageInfos[item][0] / imageInfos[item][1]);
						}
						imageView.setLayoutParams(lp);
						// The overlay gets the same box, so it covers exactly the picture it
						// saves.
						ViewGroup.LayoutParams bgLp = bgView.getLayoutParams();
						bgLp.width = lp.width;
						bgLp.height = lp.height;
						bgView.setLayoutParams(bgLp);
					}
					// Until the load completes, the picture shows a light gray placeholder with a
					// spinner and the overlay stays invisible; the completion callback reverses
					// all three.
					imageView.setBackgroundColor(Color.rgb(248, 248, 248));
					imageView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					bgView.setVisibility(View.INVISIBLE);
					bgView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							saveImageToFile(imageView, url);
							return true;
						}
					});
					// The displayed picture is requested with the 640x0 suffix, while the long
					// press saves under the bare URL.
					loadPhoto(imageView, url + "!640x0.jpg", new ImageLoadingAdapter(){
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progressBar.setVisibility(View.GONE);
							imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
							bgView.setVisibility(View.VISIBLE);
						}
					});
					item++;
				}
				// Picture views left from an earlier bind with more pictures are hidden.
				for (int i = item; i < pictureContainer.getChildCount(); i++) {
					pictureContainer.getChildAt(i).setVisibility(View.GONE);
				}
			}
			// The link row is hidden when the topic has no site URL; otherwise a tap logs an
			// analytics event and opens the URL in WebViewActivity without a banner.
			TextView url = ViewHolder.get(view, R.id.forum_detail_site_url);
			final String siteUrl = comment.getSite_url();
			if(TextUtils.isEmpty(siteUrl)){
				url.setVisibility(View.GONE);
			}else{
				url.setVisibility(View.VISIBLE);
				url.setText("查看链接："+siteUrl);
				url.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(context, "out_link");
						Intent intent = new Intent(context, WebViewActivity.class);
						intent.putExtra("url", siteUrl);
						intent.putExtra("showBanner", false);
						context.startActivity(intent);
					}
				});
			}
		}else{
			// The reply rides on the icon's tag, so the activity's click handler can tell which
			// reply was tapped.
			ImageView replyIcon = ViewHolder.get(view, R.id.forum_detail_reply_icon);
			replyIcon.setTag(comment);
			replyIcon.setOnClickListener(context);
			LinearLayout replyTo = ViewHolder.get(view, R.id.forum_detail_reply_to);
			// A non-zero reply_comment_id marks a reply to another comment, whose author, floor
			// and text are quoted above this one.
			if(comment.getReply_comment_id() != 0){
				replyTo.setVisibility(View.VISIBLE);
				Comment.ForumUserInfo replyUserInfo = comment.getReply_user_info();
				TextView replyToUserName = ViewHolder.get(view, R.id.forum_detail_reply_to_user_name);
				replyToUserName.setText("@"+replyUserInfo.getUser_name());
				TextView replyToFloor = ViewHolder.get(view, R.id.forum_detail_reply_to_floor);
				replyToFloor.setText(generateFloor(comment.getReply_floor()));
				TextView replyToContent = ViewHolder.get(view, R.id.forum_detail_reply_to_content);
				if(TextUtils.isEmpty(comment.getReply_content())){
					replyToContent.setVisibility(View.GONE);
				}else{
					replyToContent.setVisibility(View.VISIBLE);
					replyToContent.setText(comment.getReply_content());
				}
			}else{
				replyTo.setVisibility(View.GONE);
			}
			TextView content = ViewHolder.get(view, R.id.forum_detail_comment_content);
			if(TextUtils.isEmpty(comment.getComment_content())){
				content.setVisibility(View.GONE);
			}else{
				content.setVisibility(View.VISIBLE);
				content.setText(comment.getComment_content());
			}
			final String imageUrl = comment.getImage_url();
			final ImageView imageView = ViewHolder.get(view, R.id.forum_detail_comment_image);
			final ImageView bgView = ViewHolder.get(view, R.id.img_bg);
			final ProgressBar progressBar = ViewHolder.get(view, R.id.topic_progress);
			// With no picture, the image, overlay and spinner are all hidden, so a recycled row
			// shows none of its earlier picture.
			if(TextUtils.isEmpty(imageUrl)){
				imageView.setVisibility(View.GONE);
				bgView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}else{
				if(null != comment.getImage_info() && comment.getImage_info().length==2){
					ViewGroup.LayoutParams lp = imageView.getLayoutParams();
					lp.width = context.getResources().getDisplayMetrics().widthPixels;
					lp.width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, context.getResources().getDisplayMetrics());
					// This uses the same fit as the topic pictures but with integer arithmetic: at
					// width 1032 a 1000x750 picture gets 1032 * 750 / 1000 = 774.
					lp.height = lp.width * comment.getImage_info()[1] / comment.getImage_info()[0];
					if(lp.height > context.getResources().getDisplayMetrics().heightPixels){
						lp.height = context.getResources().getDisplayMetrics().heightPixels;
						lp.width = (int) (1.0 * lp.height * comment.getImage_info()[0] / comment.getImage_info()[1]);
					}
					imageView.setLayoutParams(lp);
					ViewGroup.LayoutParams bgLp = bgView.getLayoutParams();
					bgLp.width = lp.width;
					bgLp.height = lp.height;
					bgView.setLayoutParams(bgLp);
				}
				imageView.setBackgroundColor(Color.rgb(248, 248, 248));
				imageView.setVisibility(View.VISIBLE);
				bgView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				bgView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						saveImageToFile(imageView, imageUrl);
						return true;
					}
				});
				loadPhoto(imageView, imageUrl + "!640x0.jpg", new ImageLoadingAdapter(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
						bgView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		return view;
	}

	/**
	 * Loads with the image loader's default options, so pictures are not rounded like avatars.
	 */
	public void loadPhoto(ImageView imageview, String url, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(url, imageview, listener);
	}

	/**
	 * Null or empty input changes nothing and does not notify; the first batch becomes the backing
	 * list, and later batches are appended to it.
	 */
	public void addComments(List<Comment> comments) {
		if(null != comments && comments.size() != 0){
			if(null == mComments){
				mComments = comments;
			}else{
				mComments.addAll(comments);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps only the topic at index 0 when replies exist, then refreshes in every case.
	 */
	public void clearComments() {
		if(null != mComments && mComments.size() > 1){
			mComments = mComments.subList(0, 1);
		}
		notifyDataSetChanged();
	}

    /**
     * Turns a floor number into its label: 0 to 3 map to fixed words, and any other value becomes
     * the number followed by the floor suffix, so 5 gives "5楼".
     */
    private String generateFloor(int floor){
    	if(floor == 0){
    		return "楼主";
    	}else if(floor == 1){
    		return "沙发";
    	}else if(floor == 2){
    		return "板凳";
    	}else if(floor == 3){
    		return "地板";
    	}else{
    		return String.valueOf(floor) + "楼";
    	}

    }

    /**
     * Snapshots what the view currently draws rather than fetching the URL, so the bitmap is
     * whatever has loaded so far.
     */
    private void saveImageToFile(final ImageView imageView, final String url) {
		// 获取图象
		imageView.setDrawingCacheEnabled(true);
		Bitmap bm = null;
		// With no drawing cache the bitmap stays null and no popup opens.
		if (imageView.getDrawingCache() != null) {
			bm = Bitmap.createBitmap(imageView.getDrawingCache(true));
		} else {
			bm = null;
		}
		imageView.setDrawingCacheEnabled(false);
		final Bitmap bitmap = bm;

		if (bitmap != null) {
			// Two popups are used: a bottom sheet with the save and cancel buttons, and a
			// full-screen dim layer behind it.
			View layoutView = LayoutInflater.from(context).inflate(R.layout.simple_dialog_down_list, null);
			final PopupWindow mPopupWindowDial = new PopupWindow(layoutView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindowDial.setAnimationStyle(R.style.down_popwin_anim_style);
			mPopupWindowDial.setOutsideTouchable(true);
			mPopupWindowDial.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			LinearLayout mLayout = new LinearLayout(context);
			// The dim layer is black at alpha 153 of 255, about 60 percent.
			mLayout.setBackgroundColor(Color.argb(153, 0, 0, 0));
			final PopupWindow mBackgroundPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);
			// Any dismissal of the sheet, whether by button or outside touch, also removes the dim
			// layer.
			mPopupWindowDial.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					mBackgroundPopupWindow.dismiss();
				}
			});
			TextView saveBtn = (TextView) layoutView.findViewById(R.id.img_save);
			// A URL that FileCache already holds disables the button and shows the already-saved
			// label.
			if (fileCache.existInFile(url) || fileCache.existInCache(url)) {
				saveBtn.setText("图片已保存");
				saveBtn.setTextColor(context.getResources().getColor(R.color.gray));
				saveBtn.setEnabled(false);
			} else {
				saveBtn.setText("保存");
				saveBtn.setTextColor(context.getResources().getColor(R.color.green));
				saveBtn.setEnabled(true);
				saveBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The result indexes the image_save_state string array; only results 0 to
						// 2 show a toast, and any other value shows nothing.
						final int result = fileCache.saveToFile(url, bitmap);
						mPopupWindowDial.dismiss();
						switch (result) {
						case 0:
						case 1:
						case 2:
							// The toast is posted 500 ms after the sheet is dismissed, on a
							// Handler created on the click's thread.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									String txt = context.getResources().getStringArray(R.array.image_save_state)[result];
									Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
								}

							}, 500);
							break;
						}
					}
				});
			}
			layoutView.findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindowDial.dismiss();
				}
			});
			// The dim layer is shown first so that the sheet lands above it; both anchor to the
			// activity's topic_detail_main view.
			mBackgroundPopupWindow.showAtLocation((View) context.findViewById(R.id.topic_detail_main), Gravity.BOTTOM, 0, 0);
			mPopupWindowDial.showAtLocation((View) context.findViewById(R.id.topic_detail_main), Gravity.BOTTOM, 0, 0);
		}
	}
}
