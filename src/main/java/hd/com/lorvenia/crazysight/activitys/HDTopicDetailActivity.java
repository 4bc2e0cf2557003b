/*
 * Shows one forum topic with its replies in a paged list, and lets the user reply with text and an
 * optional picture, filter the replies, share the topic through WeChat and delete a topic they
 * wrote. The topic and group ids come from the launching intent and feed loadDatas. loadDatas
 * sends a request whose handler records the page and view filter it was made for, and that handler
 * parses the reply into comments for the adapter. Replies, deletion and the filter panel all
 * funnel back into reloadData, which restarts paging from page 1. Shared mutable state is the
 * current page, the filter type, the attached image path and the comment being replied to.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.BaseActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.OriginalPictureActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.listener.ImageLoadingAdapter;
import com.lorvenia.crazysight.pad.model.Comment;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.model.Topic;
import com.lorvenia.crazysight.pad.util.BitmapUtil;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.StorageHelper;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.ConfirmDialogFragment;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.lorvenia.crazysight.pad.widget.PickPictureDialogFragment;
import com.lorvenia.crazysight.pad.widget.ProgressFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import hd.com.lorvenia.crazysight.adapters.HDTopicDetailAdapter;
import hd.com.lorvenia.crazysight.listeners.AnimationAdapter;
import hd.com.lorvenia.crazysight.listeners.TextWatcherAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for every view registered with `this`, as the callback target of the
 * picture-source dialog (gallery or camera) and as the listener of the delete confirmation dialog.
 */
public class HDTopicDetailActivity extends BaseActivity implements View.OnClickListener,
        PickPictureDialogFragment.PickPictureListener, ConfirmDialogFragment.ConfirmDialogListener {
    /**
     * Sent with every request. It is 2 when extras exist but carry no group id, and it stays 0
     * when the intent has no extras at all.
     */
    private long mGroupId;
    /**
     * Zero means no topic to show: loadDatas returns at once, so nothing is ever requested.
     */
    private long mTopicId = 0;
    /**
     * Sent as reply_comment_id. 0 targets the topic itself, and any other value is the id of the
     * comment being answered. It is cleared after a reply succeeds.
     */
    private long mReplyCommentId = 0;
    /**
     * File path of the picture attached to the next reply. When it is null or empty, postComment
     * sends text only, and check then requires some text.
     */
    private String mImagePath = null;

    private View mStatus;
    private MBListView mListView;
    private HDTopicDetailAdapter mAdapter;

    private ImageView mWriteClear;
    private EditText mComment;
    private ImageView mPickPicture;

    /**
     * Kept between launching the camera and its result, because onActivityResult reads the photo's
     * path from here rather than from the returned intent.
     */
    private Uri mPictureUri; // 调用照相机返回图片文件

    /**
     * Rewritten by every successful list response, and it decides whether the list footer shows
     * the end-of-list state.
     */
    private boolean mNoMore = false;
    /**
     * One-based page of the current view. loadDatas(true) resets it to 1, and load-more advances
     * it before requesting.
     */
    private int mPage = 1;
    private int mShowType = 1; // 全部1，楼主2，最新3
    private boolean isDetailLoaded = false; // 是否加载过详情，只有第一次为加载过详情
    
    private static final int PICK_FROM_GALLERY = 0;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int ORIGINAL_PICTURE = 2;
    
    /**
     * Progress indicator shown in place of the filter button while a filter reload runs. A
     * successful response hides it again.
     */
    private View progressView;
    
    private View moreView;
    
    /**
     * Drop-down panel holding the three filter options. It slides in from above by
     * moreLayoutHeight.
     */
    private View moreLayout;
    
    /**
     * Dimming layer behind the filter panel. Touching it closes the panel.
     */
    private View moreShadow;
    
    /**
     * True only after the panel's show animation has ended, and false again after its hide
     * animation ends.
     */
    private boolean isShowing = false;
    
    /**
     * Cleared while a show or hide animation runs, so taps during those 250 ms are ignored and the
     * two animations cannot overlap.
     */
    private boolean isEnable = true;
    
    /**
     * Distance in pixels the panel travels when it slides in or out, read from a dimension
     * resource.
     */
    private int moreLayoutHeight;
    
    private TextView mLookAllBtn;
    private TextView mLookHostBtn;
    private TextView mLookNewBtn;
    
    private ImageView mLookAllImg;
    private ImageView mLookHostImg;
    private ImageView mLookNewImg;
    
    /**
     * Null until the first full-detail response is parsed. The share button does nothing while it
     * is null.
     */
    private Topic topicObject;
    
    private ImageView mShare;
    
    /**
     * Full-screen dim layer shown under the share sheet. It is dismissed whenever the share sheet
     * is dismissed.
     */
    private PopupWindow mBackgroundPopupWindow;
    private PopupWindow sharePopupWindow;
    
    // 微信朋友圈分享
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * WeChat API handle created in regToWx. The share buttons use it to check that the app is
     * present and to send the message.
     */
    private IWXAPI api;
    
    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.topic_detail_activity);

        mStatus = findViewById(R.id.status_topic_detail);
        mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
        mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
        findViewById(R.id.back_rr).setOnClickListener(this);
        
        // The share control is made visible here. It still does nothing until the topic detail has
        // loaded.
        findViewById(R.id.share_rl).setVisibility(View.VISIBLE);
        mShare = (ImageView) findViewById(R.id.share_icon);
        mShare.setVisibility(View.VISIBLE);
        findViewById(R.id.share_rl).setOnClickListener(this);
        findViewById(R.id.delete_rl).setOnClickListener(this);
        // Registers with WeChat during creation, so api is set before any share tap can use it.
        this.regToWx();

        moreView = findViewById(R.id.more_rl);
        progressView = findViewById(R.id.progress_rl);
        moreView.setVisibility(View.VISIBLE);
        moreView.setOnClickListener(this);

        ((TextView) findViewById(R.id.title)).setText("帖子详情");

        mListView = (MBListView) findViewById(R.id.topic_detail_list);
        // The status view doubles as the list's empty view, so loading, error and empty states
        // show while the list has no rows.
        mListView.setEmptyView(mStatus);
        mAdapter = new HDTopicDetailAdapter(this);
        mListView.setAdapter(mAdapter, 0, 2);
        // The list calls loadMore when the user reaches the end and loadAll for a full refresh.
        // loadAll always restarts at page 1.
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {
            @Override
            public void loadMore() {
                // The page counter is advanced before the request is made, and the handler
                // captures that value; it steps back if that page does not come.
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                mListView.setDownMode(2);
                loadDatas(true);
            }
        });

        mPickPicture = (ImageView) findViewById(R.id.topic_detail_pick_picture);
        mPickPicture.setOnClickListener(pickPictureListener);

        mWriteClear = (ImageView) findViewById(R.id.topic_detail_clear);
        mWriteClear.setVisibility(View.INVISIBLE);
        mWriteClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mComment != null) {
                    mComment.setText("");
                }
            }
        });

        mComment = (EditText) findViewById(R.id.topic_detail_comment);
        // Shows the clear icon only while the field holds text. INVISIBLE is used rather than
        // GONE, so the layout does not shift.
        mComment.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();

                if (!TextUtils.isEmpty(keyword)) {
                    mWriteClear.setVisibility(View.VISIBLE);
                } else {
                    mWriteClear.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Sends the reply when Enter is pressed. Only the key-down event counts, so the matching
        // key-up does not post a second time.
        mComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && check() && isLogin()) {
                    // Perform action on key press
                    postComment();
                    mWriteClear.setVisibility(View.INVISIBLE);
                    return true;
                }
                // Returning false leaves the key to the EditText, so Enter keeps its normal
                // behaviour whenever the reply was not sent.
                return false;
            }
        });

        // 从其它页面传来的参数
        Bundle bundle = getIntent().getExtras();
        // Without extras both ids stay at their defaults. A topic id of 0 makes every later load a
        // no-op.
        if (bundle != null) {
            mTopicId = bundle.getLong("topic_id", 0);
            mGroupId = bundle.getLong("group_id", 2);
        }

        // Starts the first load through the list, which reaches loadDatas(true) via the load
        // action and so requests the combined topic detail and first comments.
        mListView.tryLoadAll();
        
        this.initPopupWindow();
    }
 
    private void initPopupWindow() {
    	// getDimension returns pixels as a float, which is cast to int for the slide distance.
    	moreLayoutHeight = (int) HDTopicDetailActivity.this.getResources().getDimension(R.dimen.hd_look_host_height);
    	moreLayout = findViewById(R.id.more_layout_main);
    	moreShadow = findViewById(R.id.topic_detail_shadow);
    	// Any touch on the shadow starts the hide animation.
    	moreShadow.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				HDTopicDetailActivity.this.moreLayoutDismiss();
				
				// The touch is not consumed, so the shadow does not swallow the gesture.
				return false;
			}
		});
    	mLookAllBtn = (TextView) moreLayout.findViewById(R.id.topic_all_btn);
    	mLookHostBtn = (TextView) moreLayout.findViewById(R.id.topic_host_btn);
    	mLookNewBtn = (TextView) moreLayout.findViewById(R.id.topic_new_btn);
    	
    	mLookAllImg = (ImageView) moreLayout.findViewById(R.id.topic_all_img);
    	mLookHostImg = (ImageView) moreLayout.findViewById(R.id.topic_host_img);
    	mLookNewImg = (ImageView) moreLayout.findViewById(R.id.topic_new_img);
    	// Each filter option follows the same steps: reset every option's look, highlight the
    	// chosen one, store the show type and reload from page 1. The filter button is then
    	// swapped for the progress view until a response succeeds.
    	moreLayout.findViewById(R.id.topic_all_parent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets all three options to their normal icon and white text, so exactly one
				// option looks selected after the highlight below.
				clearAllState();
				mLookAllImg.setImageResource(R.drawable.topic_detail_all_down);
				mLookAllBtn.setTextColor(HDTopicDetailActivity.this.getResources().getColor(R.color.blue));
				mShowType = 1;
				// reloadData reads mShowType through loadDatas, so the type must be set before
				// this call.
				reloadData();
				moreLayoutDismiss();
				moreView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				// Hides any end-of-list footer left from the previous view while the new one
				// loads.
				mListView.hideFooterView();
				
			}
		});
    	moreLayout.findViewById(R.id.topic_host_parent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearAllState();
				mLookHostImg.setImageResource(R.drawable.topic_detail_host_down);
				mLookHostBtn.setTextColor(HDTopicDetailActivity.this.getResources().getColor(R.color.blue));
				mShowType = 2;
				reloadData();
				moreLayoutDismiss();
				moreView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				mListView.hideFooterView();
			}
		});
    	moreLayout.findViewById(R.id.topic_new_parent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearAllState();
				mLookNewImg.setImageResource(R.drawable.topic_detail_new_down);
				mLookNewBtn.setTextColor(HDTopicDetailActivity.this.getResources().getColor(R.color.blue));
				mShowType = 3;
				reloadData();
				moreLayoutDismiss();
				moreView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				mListView.hideFooterView();
			}
		});
    }
    
    private void moreLayoutDismiss() {
    	// Only a fully shown panel with no animation running can be hidden. Repeated touches on
    	// the shadow are ignored until the flags are restored.
    	if (isEnable && isShowing) {
			isEnable = false;
			// Slides the panel from its resting place up by its own height, moving it out of view
			// above.
			TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -moreLayoutHeight);
			translate.setDuration(250);
			
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(250);
			// The end listener sits on the alpha animation, which has the same 250 ms duration as
			// the slide. Its end both hides the views and releases the isEnable lock.
			alpha.setAnimationListener(new AnimationAdapter() {
				public void onAnimationEnd(Animation animation) {
					moreLayout.setVisibility(View.INVISIBLE);
					moreShadow.setVisibility(View.INVISIBLE);
					isShowing = false;
					isEnable = true;
				}
			});
			
			moreLayout.startAnimation(translate);
			moreShadow.startAnimation(alpha);
		}
    }
    
    private void clearAllState() {
    	mLookAllImg.setImageResource(R.drawable.topic_detail_all_normal);
    	mLookHostImg.setImageResource(R.drawable.topic_detail_host_normal);
    	mLookNewImg.setImageResource(R.drawable.topic_detail_new_normal);
    	mLookAllBtn.setTextColor(getResources().getColor(R.color.white));
    	mLookHostBtn.setTextColor(getResources().getColor(R.color.white));
    	mLookNewBtn.setTextColor(getResources().getColor(R.color.white));
    }
    
    @Override
    public void onClick(View v) {
        // Dispatches clicks for all views that registered this activity as their listener.
        // Unmatched ids do nothing.
        switch (v.getId()) {
            case R.id.back_rr:
                HDTopicDetailActivity.this.finish();
                ViewUtils.setReturnTransition(this);
                break;
            case R.id.more_rl:
            	// Toggles the filter panel. A tap while an animation runs is dropped because
            	// isEnable is false.
            	if (isEnable) {
					if (!isShowing) {
						isEnable = false;
						// Slides the panel from one panel-height above into place while the shadow
						// fades in. Both views become visible when the animation starts, and
						// isShowing turns true only when it ends.
						TranslateAnimation translate = new TranslateAnimation(0, 0, -moreLayoutHeight, 0);
						translate.setDuration(250);
						
						AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
						alpha.setDuration(250);
						alpha.setAnimationListener(new AnimationAdapter() {
							@Override
							public void onAnimationStart(Animation animation) {
								moreLayout.setVisibility(View.VISIBLE);
								moreShadow.setVisibility(View.VISIBLE);
							}
							
							public void onAnimationEnd(Animation animation) {
								isShowing = true;
								isEnable = true;
							}
						});
						
						moreLayout.startAnimation(translate);
						moreShadow.startAnimation(alpha);
					} else {
						this.moreLayoutDismiss();
					}
				}
            	break;
            // The tapped reply icon carries its Comment as the view tag. A null tag leaves the
            // reply target unchanged.
            case R.id.forum_detail_reply_icon: {
                Comment comment = (Comment) v.getTag();

                if (comment != null) {
                    // reply_comment_id为0，表示直接回复主题；否则，回复评论
                    if (comment.getUser_floor() == 0) {
                        mReplyCommentId = 0;
                        mComment.setHint("");
                        mComment.requestFocus();
                        showInput(mComment);
                    } else {
                        // The comment id is stored even when the author info is missing. In that
                        // case the hint, focus and keyboard are simply not updated.
                        mReplyCommentId = comment.getComment_id();
                        Comment.ForumUserInfo userInfo = comment.getUser_info();

                        if (userInfo != null) {
                            mComment.setHint("@" + userInfo.getUser_name());
                            mComment.requestFocus();
                            showInput(mComment);
                        }
                    }
                }
                break;
            }
            case R.id.delete_rl:
                // Deletion only happens after the dialog calls back into confirm.
                new ConfirmDialogFragment().show(getSupportFragmentManager(), "topicDetail");
                break;
            case R.id.topic_detail_clear: {
                mComment.getText().clear();
                break;
            }
            case R.id.status_network_error: {
                // Tapping the network-error or exception status view reloads everything from page
                // 1.
                reloadData();
                break;
            }
            case R.id.status_exception: {
                reloadData();
                break;
            }
            case R.id.share_rl: {
            	// Sharing needs the parsed topic for the title and content, so taps before the
            	// detail has loaded are ignored.
            	if (topicObject != null) {
            		LinearLayout mLayout = new LinearLayout(getApplication());
                    // Semi-transparent black layer, with alpha 0x99 out of 0xFF, that dims the
                    // screen behind the share sheet.
                    mLayout.setBackgroundColor(Color.argb(0x99, 0x00, 0x00, 0x00));
                    mBackgroundPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);
                    
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View popupView = inflater.inflate(R.layout.share_choose_popup, null);
                    sharePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    sharePopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);
                    sharePopupWindow.setOutsideTouchable(true);
                    sharePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Ties the dim layer's lifetime to the sheet, so cancelling, tapping outside
                    // or choosing a target all remove both windows.
                    sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        	mBackgroundPopupWindow.dismiss();
                        }
                    });
                    
                    popupView.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sharePopupWindow.dismiss();
                        }
                    });
                    
                    // 用于分享的消息
                    final WXWebpageObject webpage = new WXWebpageObject();
                    // The shared web link is built from the current group and topic ids. For group
                    // 2 and topic 15 the query ends in group_id=2&topic_id=15.
                    webpage.webpageUrl = "http://api.group.example/wap/wap/index/?group_id=" + mGroupId + "&topic_id=" + mTopicId;
                    final WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = "分享 " + topicObject.getTitle() + " 的帖子";
                    msg.description = topicObject.getContent();
                    // The share link carries the group and topic ids, and the message carries the
                    // title and content.
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    final Bitmap launcherThum;
                    // The app logo is the fallback thumbnail, used when there is no usable share
                    // image or when loading it returns no bitmap.
                    launcherThum = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                    // The remote image is loaded only when the adapter has a share image and it is
                    // not exactly the literal string shown. Otherwise the logo is used right away.
                    if (mAdapter.shareImg != null && !"!70x70.jpg".equals(mAdapter.shareImg)) {
                    	ImageLoader.getInstance().loadImage(mAdapter.shareImg, new ImageLoadingAdapter() {
    						@Override
    						public void onLoadingComplete(String imageUri, View view,
    								Bitmap loadedImage) {
    							
    							final Bitmap thum;
    							if (loadedImage != null) {
    								thum = loadedImage;
    							} else {
    								thum = launcherThum;
    							}
    							
    							// The downloaded image is compressed to JPEG at quality 100.
    							// thumbData is filled only when the image loader reports
    							// completion.
    							thum.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    							msg.thumbData = stream.toByteArray();
    						}
    					});
                    } else {
                    	// The logo is compressed to PNG, so thumbData is set before the sheet is
                    	// shown.
                    	launcherThum.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    	msg.thumbData = stream.toByteArray();
                    }
                    
                    // 通过微信分享给好友
                    
                    popupView.findViewById(R.id.share_to_yourfriend).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	sharePopupWindow.dismiss();
                        	// Both checks must pass: the WeChat app must be installed and must
                        	// support the API. Otherwise only a toast is shown.
                        	if ((!api.isWXAppInstalled()) || (!api.isWXAppSupportAPI())) {
                        		Toast.makeText(HDTopicDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
                        	} else {
                        		//call to WeChat to share
                        		SendMessageToWX.Req req = new SendMessageToWX.Req();
                        		req.transaction = buildTransaction("webpage");
                        		req.message = msg;
                        		// WXSceneSession sends the same message to a single chat. The
                        		// other button differs only in choosing WXSceneTimeline.
                        		req.scene = SendMessageToWX.Req.WXSceneSession;
                        		api.sendReq(req);
                        	}

                        }
                    });
                    
                    // 通过微信分享到朋友圈
                    popupView.findViewById(R.id.share_to_friendquan).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sharePopupWindow.dismiss();
							if (!api.isWXAppInstalled() || !api.isWXAppSupportAPI()) {
								Toast.makeText(HDTopicDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
							} else {
								//分享到微信朋友圈
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = buildTransaction("webpage");
								req.message = msg;
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
								api.sendReq(req);
							}
							
						}
					});

                    // The dim layer is shown first and the sheet second, so the sheet sits above
                    // the dim layer at the bottom of the content view.
                    mBackgroundPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    sharePopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            	}
                break;
            }
        }
    }

    @Override
    public void confirm() {
        postDeleteTopic();
    }

    @Override
    protected void reloadData() {
        // Restarts loading in the current filter, empties the adapter and drops any attached
        // picture and typed text. mReplyCommentId is left unchanged here.
        super.reloadData();

        mListView.tryLoadAll();

        mAdapter.clearComments();

        mPickPicture.setImageResource(R.drawable.ic_camera);
        // The picture button goes back to opening the source picker instead of the preview screen.
        mPickPicture.setOnClickListener(pickPictureListener);
        mImagePath = null;
        mComment.getText().clear();
    }

    /**
     * Opens the source picker dialog. Its choice comes back through pickFromGallery or
     * pickFromCamera, after an analytics event is logged.
     */
    private final View.OnClickListener pickPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(HDTopicDetailActivity.this, "reply_photo");

            PickPictureDialogFragment dialogFragment = new PickPictureDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "topicDetail");
        }
    };

    @Override
    public void pickFromGallery() {
        // Asks the system gallery for an image. The chosen content URI arrives in onActivityResult
        // with PICK_FROM_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output file URI is created and stored before launch. With EXTRA_OUTPUT the camera
        // writes there, so the result intent is not needed to find the photo.
        mPictureUri = StorageHelper.getOutputMediaFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so cancelling the camera, the gallery or the
        // preview screen keeps the current picture state.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == PICK_FROM_GALLERY && data != null) {
            Uri selectedPicture = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};

            // Resolves the gallery URI to a file path through the DATA column. A null cursor or an
            // empty result leaves no picture attached.
            Cursor cursor = getContentResolver().query(selectedPicture, projection, null, null, null);
            if (cursor == null)
                return;
            // The early return inside try still runs the finally block, so the cursor is closed on
            // every path.
            try {
                if (!cursor.moveToFirst())
                    return;

                int columnIndex = cursor.getColumnIndex(projection[0]);
                mImagePath = cursor.getString(columnIndex);
                mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                // Once a picture is attached, the same button shows its thumbnail and opens the
                // full-size preview instead of the picker.
                mPickPicture.setOnClickListener(showOriginalPictureListener);
            } finally {
                cursor.close();
            }
        } else if (requestCode == PICK_FROM_CAMERA && mPictureUri != null) {
            // The path comes from the URI saved in pickFromCamera.
            mImagePath = mPictureUri.getPath();
            mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
            mPickPicture.setOnClickListener(showOriginalPictureListener);
        } else if (requestCode == ORIGINAL_PICTURE) {
            mImagePath = null;
            mPickPicture.setImageResource(R.drawable.ic_camera);
            mPickPicture.setOnClickListener(pickPictureListener);
        }
    }

    private final View.OnClickListener showOriginalPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HDTopicDetailActivity.this, OriginalPictureActivity.class);
            intent.putExtra("imagePath", mImagePath);
            startActivityForResult(intent, ORIGINAL_PICTURE);
            ViewUtils.setEnterTransition(HDTopicDetailActivity.this);
        }
    };

    private void loadDatas(boolean isNew) {
        // With no topic id there is nothing to request, and no status or handler callback runs.
        if (mTopicId == 0) {
            return;
        }

        if (isNew) {
            mPage = 1;
        }

        ViewUtils.statusLoading(mStatus);

        Params params = new Params(this);
        params.put("group_id", mGroupId);
        params.put("topic_id", mTopicId);
        params.put("show_type", mShowType);

        HTTPREQ httpreq;
        // Only the first page of the "all" view uses TOPIC_DETAIL, which has no page parameter and
        // returns the topic plus its first comments. Every other case asks COMMENT_LIST for a
        // page. For example, page 1 of the host view (type 2) sends page=1 to COMMENT_LIST.
        if (mPage == 1 && mShowType == 1) {
            httpreq = HTTPREQ.TOPIC_DETAIL;
        } else {
            params.put("page", mPage);
            httpreq = HTTPREQ.COMMENT_LIST;
        }

        // The handler is given the current page and type, so a response is parsed and counted for
        // the request that produced it, even if mPage or mShowType change meanwhile.
        httpreq.execute("", params, new MyMBJsonHttpResponseHandler(this, mPage, mShowType));
    }

    /**
     * Request handler for the topic and comment list. Its page and showType fields are fixed at
     * construction, and they select the response format and the paging rules.
     */
    private class MyMBJsonHttpResponseHandler extends MBJsonHttpResponseHandler {
        private int page;
        private int showType;

        public MyMBJsonHttpResponseHandler(Context context, int page, int showType) {
            super(context);
            this.page = page;
            this.showType = showType;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject response) {
            super.onMBRequestSuccess(response);

            ViewUtils.statusEmpty(mStatus);
            List<Comment> allComments = new ArrayList<Comment>();
            final List<Comment> comments;
            // The page and type that chose TOPIC_DETAIL in loadDatas also select its response
            // shape here: a result object with detail and comment_list. Every other response is
            // parsed as a whole comment list.
            if (showType == 1 && page == 1) { // 全部，返回详情和评论
                JSONObject result = (JSONObject) response.opt("result");

                // 详情
                if (!isDetailLoaded) { // 只加载一次详情
                    isDetailLoaded = true;
                    String parseStr = result.optString("detail");
                    Topic topic = PojoParser.parseTopicDirect(parseStr);
                    topicObject = topic;
                    // Only the topic's author, logged in, is offered the delete button.
                    findViewById(R.id.delete_rl).setVisibility(ProfileConstant.getInstance(HDTopicDetailActivity.this).getIsLogin()
                            && topic.getUser_id() == ProfileConstant.getInstance(HDTopicDetailActivity.this).getUserid() ? View.VISIBLE : View.GONE);
                    // The topic itself is turned into a Comment and becomes the first row, ahead
                    // of its replies.
                    allComments.add(topic.convertToComment());
                }

                // 评论
                String parseStr = result.optString("comment_list");
                comments = PojoParser.parseCommentsDirect(parseStr);
            } else {
                MB.print("LOG_CAT", response.toString());
                comments = PojoParser.parseComments(response.toString());
            }

            // An empty page ends paging. A first page with fewer than 10 comments also ends it,
            // for example 7 comments on page 1. A later page with 7 comments still leaves
            // load-more on, and the next empty page then ends it.
            if (comments.size() == 0) {
                mNoMore = true;
            } else if (comments.size() < 10 && page == 1) { // 只加载一次评论，即完成加载全部
                mNoMore = true;
                allComments.addAll(comments);
            } else {
                mNoMore = false;
                allComments.addAll(comments);
            }

            if (mNoMore) {
                mListView.showFooterNoMore();
            } else {
                mListView.hideFooterView();
            }
           
            // Rows are appended to the adapter, so later pages follow earlier ones. The adapter is
            // only emptied by reloadData.
            mAdapter.addComments(allComments);
            // Hides the progress view and restores the filter button that a filter choice swapped
            // out.
            progressView.setVisibility(View.GONE);
            moreView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onMBRequestFailure(JSONObject response) {
            super.onMBRequestFailure(response);
            // A page that did not come is not counted, so the next load-more asks for it again
            // (unless a reload has restarted the pages since).
            if (page == mPage) mPage--;
        }

        @Override
        protected void onMBRequestFinish() {

            super.onMBRequestFinish();
            // Passes false only for the combined detail request (page 1 of the "all" view) and
            // true for every comment-list page.
            mListView.completeLoad(page != 1 || showType != 1);
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            // A network error shows the error status, which is tappable to reload, and undoes this
            // page's count like a failure does.
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
            if (page == mPage) mPage--;
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();

            ViewUtils.statusException(mStatus);
            // An exception shows the exception status and undoes this page's count in the same
            // way.
            if (page == mPage) mPage--;
        }
    }

    /**
     * Sends the reply with the group, topic, reply target, stripped text and optional image. A
     * progress dialog stays up until the request finishes or the image file is missing.
     */
    private void postComment() {
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "topicDetail");

        Params params = new Params(this);
        params.put("group_id", mGroupId);
        // Any leading @name prefix is removed before sending, so only the text after the first
        // space is posted.
        params.put("content", getRealComment(mComment.getText().toString()));
        params.put("topic_id", mTopicId);
        params.put("reply_comment_id", mReplyCommentId);

        // The image goes through BitmapUtil.getSmallBitmapFile, and its FileNotFoundException
        // aborts the whole reply.
        if (!TextUtils.isEmpty(mImagePath)) {
            try {
                params.put("image", BitmapUtil.getSmallBitmapFile(this, mImagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MB.d("loge", "image file not found");
                // The reply is not sent without the picture the user chose.
                fragment.dismiss();
                Toast.makeText(this, "回复失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        MobclickAgent.onEvent(HDTopicDetailActivity.this, "post_reply");
        HTTPREQ.ADD_COMMENT.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "success, response: " + response.toString());
                Status status = PojoParser.parseStatus(response.toString());

                // Only status 200 counts as posted. Any other status still dismisses the dialog in
                // onMBRequestFinish, but shows no message.
                if (status.getStatus() == 200) {
                    Toast.makeText(HDTopicDetailActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                    mReplyCommentId = 0;
                    mComment.setHint("我想说");
                    // After 500 ms the list reloads from page 1, which also clears the text and
                    // the attached picture, so the new reply appears in a fresh list.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            reloadData();
                            mListView.hideFooterView();
                        }
                    }, 500);
                    MobclickAgent.onEvent(HDTopicDetailActivity.this, "post_reply_success");
                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge", "failure, response: " + response.toString());

                Toast.makeText(HDTopicDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(HDTopicDetailActivity.this, "reply_failure", response.toString());
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                MB.d("loge", "error");

                Toast.makeText(HDTopicDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                onNetworkError();
                MobclickAgent.onEvent(HDTopicDetailActivity.this, "reply_failure", "网络错误");
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                MB.d("loge", "finish");

                // Runs after every outcome, so the progress dialog is always closed once the
                // request ends.
                fragment.dismiss();
            }
        });
    }

    /**
     * Deletes the current topic by group and topic id. The progress dialog is dismissed in
     * onMBRequestFinish whatever the outcome.
     */
    private void postDeleteTopic() {
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "topicDetail");
        MB.d("loge", "in postDeleteTopic");

        Params params = new Params(this);
        params.put("group_id", mGroupId);
        params.put("topic_id", mTopicId);

        // Success here depends on the handler's success callback alone, with no status-code check
        // like the one in postComment.
        HTTPREQ.DELETE_TOPIC.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "success response: " + response.toString());

                Toast.makeText(HDTopicDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                // 刷新帖子列表页
                HDTopicDetailActivity.this.sendBroadcast(new Intent("ACTION_RELOAD_TOPIC"));
                HDTopicDetailActivity.this.finish();
                ViewUtils.setReturnTransition(HDTopicDetailActivity.this);
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge", "failure response: " + response.toString());
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                MB.d("loge", "error");

                onNetworkError();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                MB.d("loge", "finish");

                fragment.dismiss();
            }
        });
    }


    /**
     * Accepts a reply that has text after the @ prefix is stripped, a picture, or both. Only when
     * both are empty does it show a toast and block sending.
     */
    private boolean check() {
        String comment = getRealComment(mComment.getText().toString());
        if (TextUtils.isEmpty(comment) && TextUtils.isEmpty(mImagePath)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Has a side effect: when the user is logged out it opens LoginActivity before returning
     * false.
     */
    private boolean isLogin() {
        if (ProfileConstant.getInstance(this).getIsLogin()) {
            return true;
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return false;
        }
    }

    private String getRealComment(String comment) {
        if (comment.startsWith("@")) {
            return comment.substring(comment.indexOf(" ") + 1);
        }
        return comment;
    }

    /**
     * Passing 0 as the flag requests the soft keyboard without SHOW_IMPLICIT or SHOW_FORCED. It is
     * called right after the field gets focus.
     */
    private void showInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
    
    /**
     * 微信朋友圈分享SDK的使用
     */
    private void regToWx() {
    	//通过WXAPIFactory工厂，获取IWXAPI的实例
    	api = WXAPIFactory.createWXAPI(this, APP_ID, true);
    	
    	//将应用的appid注册到微信
    	api.registerApp(APP_ID);
    }
    
    // 微信分享消息唯一标识
    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, so "webpage" with a time of 123
        // gives "webpage123". A null type gives the bare number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
