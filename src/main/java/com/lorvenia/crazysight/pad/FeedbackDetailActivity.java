/*
 * Shows one feedback topic with its comments in a paged list, lets the user reply to the topic or
 * to one comment with text and an optional picture, and deletes the topic. Page 1 comes from the
 * detail request, which returns the topic and the first comments; the topic is turned into a
 * comment row that always sits at position 0. Later pages come from the comment-list request,
 * triggered when the list scrolls to its end. A successful reply calls reloadData() after a short
 * delay, which trims the list back to the topic row and loads page 1 again. The fields mPage,
 * mNoMore, isReload, mImagePath and mReplyCommentId are shared across these callbacks.
 */
package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.AskList;
import com.lorvenia.crazysight.pad.model.FeedbackComment;
import com.lorvenia.crazysight.pad.model.Status;
import com.lorvenia.crazysight.pad.model.ViewHolder;
import com.lorvenia.crazysight.pad.util.BitmapUtil;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.MyTextUtil;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.StorageHelper;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.ConfirmDialogFragment;
import com.lorvenia.crazysight.pad.widget.ObservableListView;
import com.lorvenia.crazysight.pad.widget.PickPictureDialogFragment;
import com.lorvenia.crazysight.pad.widget.ProgressFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click handler, the list's scroll-end listener, the picture-source dialog's listener
 * and the delete-confirmation dialog's listener.
 */
public class FeedbackDetailActivity extends BaseActivity implements View.OnClickListener,
        ObservableListView.ListViewListener, PickPictureDialogFragment.PickPictureListener,
        ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Read from the intent extras; it is sent with every request this screen makes.
     */
    private long mSceneryId = 0;
    /**
     * Identifies the topic. If it stays 0 because the extra is missing, loadComments() sends no
     * page-1 request.
     */
    private long mFaqId;
    /**
     * A value of 0 means the reply goes to the topic itself. Otherwise it holds the comment being
     * answered; it is sent as reply_comment_id and reset to 0 after a successful post.
     */
    private long mReplyCommentId = 0;
    private ObservableListView mListView;
    private EditText mComment;
    private ImageView mPickPicture;
    private FeedbackDetailAdapter mAdapter;
    /**
     * File path of the picture attached to the next reply; null or empty means none. Gallery and
     * camera results set it, while the ORIGINAL_PICTURE result and reloadData() clear it.
     */
    private String mImagePath = null;
    /**
     * Request codes that onActivityResult() uses to tell the three launched screens apart.
     */
    private static final int PICK_FROM_GALLERY = 0;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int ORIGINAL_PICTURE = 2;
    /**
     * The file the camera is told to write to, kept so the camera's result can read its path.
     */
    private Uri mPictureUri;
    /**
     * Status view showing loading, empty, error and exception states. Because it is the list's
     * empty view, it is only visible while the adapter has no rows.
     */
    private View mStatus;
    /**
     * Set when a response shows there is nothing further to load. onScrollEnded() then stops
     * requesting pages.
     */
    private boolean mNoMore = false;
    private boolean isLoading = false;
    /**
     * Page to load next. Page 1 uses the detail request; any higher page uses the comment-list
     * request.
     */
    private int mPage = 1;
    /**
     * Once set, page-1 responses no longer prepend the topic while clearComments() has kept the
     * topic row that is already shown; with no row shown (the first load failed) they still add it.
     */
    private boolean isReload = false;
    /**
     * Display options for the avatar images, built in onCreate() and used by the adapter's
     * getView().
     */
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.feedback_detail_activity);

        mStatus = findViewById(R.id.status_feedback_list);
        // Both error states retry through reloadData(), handled in onClick().
        mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
        mStatus.findViewById(R.id.status_exception).setOnClickListener(this);

        findViewById(R.id.back_rl).setOnClickListener(this);

        ((TextView)findViewById(R.id.title)).setText("详情");

        mListView = (ObservableListView) this.findViewById(R.id.feedback_detail_list);
        // While the adapter is empty, the list shows mStatus in its place.
        mListView.setEmptyView(mStatus);
        mAdapter = new FeedbackDetailAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setListViewListener(this);

        mPickPicture = (ImageView) this.findViewById(R.id.feedback_detail_pick_picture);
        mPickPicture.setOnClickListener(pickPictureListener);
        mComment = (EditText) this.findViewById(R.id.feedback_detail_comment);
        // Pressing Enter sends the reply instead of inserting a line break, but only when the
        // input passes check() and the user is logged in.
        mComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Because of short-circuit evaluation, isLogin() runs only after check() passes. A
                // user who is not logged in is therefore sent to the login screen only when there
                // is something to post.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN
                        && check() && isLogin()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
                    postComment();
                    consumed = true;
                }
                return consumed;
            }
        });

        // Without extras, both ids stay 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSceneryId = bundle.getLong("scenery_id", 0L);
            mFaqId = bundle.getLong("faq_id", 0L);
        }
        if (savedBundleInstance != null) {
            // Restores the camera target, so a result that arrives at a recreated screen can still
            // find the photo.
            mPictureUri = savedBundleInstance.getParcelable("picture_uri");
        }
        
        // Avatars are drawn with rounded corners of radius 50 and cached in memory and on disk.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(50))
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();

        // The first load runs with mPage = 1 and isReload = false, so the topic row is added.
        loadComments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for the camera's answer, which may come to a screen made again.
        outState.putParcelable("picture_uri", mPictureUri);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_rl:
                finish();
                ViewUtils.setReturnTransition(this);
                break;
            // Reply icons exist only on comment rows; getView() tags each icon with its comment.
            case R.id.feedback_detail_reply_icon:
                FeedbackComment comment = (FeedbackComment) v.getTag();
                if (comment != null) {
                    // A comment on floor 0 sends the reply to the topic itself, with reply id 0
                    // and an empty hint.
                    if (comment.getUser_floor() == 0) {
                        mReplyCommentId = 0;
                        mComment.setHint("");
                        mComment.requestFocus();
                        showInput(mComment);
                    } else {
                        // The reply id is set even when the user info is missing; in that case no
                        // hint is shown and the keyboard is not opened.
                        mReplyCommentId = comment.getComment_id();
                        FeedbackComment.UserInfo userInfo = comment.getUser_info();
                        if (userInfo != null) {
                            mComment.setHint("@" + userInfo.getUser_name());
                            mComment.requestFocus();
                            showInput(mComment);
                        }
                    }
                }
                break;
            case R.id.feedback_detail_clear:
                mComment.getText().clear();
                break;
            // Both status buttons do a full reload from page 1.
            case R.id.status_network_error:
                reloadData();
                break;
            case R.id.status_exception:
                reloadData();
                break;
            default:
                break;
        }
    }

    /**
     * The page number advances before the request. Every failure path of the page>1 request
     * decrements it, so the next scroll asks for the same page again.
     */
    @Override
    public void onScrollEnded() {
        if (!mNoMore) {
            mPage++;
            // startLoad() is matched by completeLoad() in the request's finish callback.
            mListView.startLoad();
            loadComments();
        }
    }

    /**
     * Called when the user accepts the delete confirmation dialog.
     */
    @Override
    public void confirm() {
        postDeleteTopic();
    }

    /**
     * Resets to page 1 while keeping the topic row on screen. It also discards the unsent reply
     * text and picture.
     */
    @Override
    protected void reloadData() {
        super.reloadData();

        // With this flag set, the page-1 response skips the topic, so the topic row kept by
        // clearComments() is not duplicated.
        isReload = true;
        mPage = 1;
        // Re-enables the list, in case an earlier response disabled it when no more pages
        // remained.
        mListView.enable();
        // Keeps only row 0, the topic, so page-1 comments are appended after it.
        mAdapter.clearComments();

        mPickPicture.setImageResource(R.drawable.ic_camera);
        mPickPicture.setOnClickListener(pickPictureListener);
        mImagePath = null;
        mComment.getText().clear();
        loadComments();
    }

    /**
     * Opens the dialog that asks for a picture source. Its choice comes back through
     * pickFromGallery() or pickFromCamera().
     */
    private final View.OnClickListener pickPictureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PickPictureDialogFragment dialogFragment = new PickPictureDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "feedbackDetail");
        }
    };

    /**
     * Used once a picture is attached. It opens the full picture, and an OK result from that
     * screen removes the attachment.
     */
    private final View.OnClickListener showOriginalPictureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FeedbackDetailActivity.this, OriginalPictureActivity.class);
            intent.putExtra("imagePath", mImagePath);
            startActivityForResult(intent, ORIGINAL_PICTURE);
            ViewUtils.setEnterTransition(FeedbackDetailActivity.this);
        }
    };

    @Override
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The target uri is stored before launch. The camera writes to EXTRA_OUTPUT, so the result
        // branch reads the path from mPictureUri rather than from the returned intent.
        mPictureUri = StorageHelper.getOutputMediaFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the attachment as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FROM_GALLERY && data != null) {
                Uri selectedPicture = data.getData();
                String[] projection = { MediaStore.Images.ImageColumns.DATA };
                // Resolves the picked content uri to a file path by reading the DATA column. A
                // null or empty cursor changes nothing.
                Cursor cursor = getContentResolver().query(selectedPicture, projection, null, null, null);
                if (cursor == null)
                    return;
                try {
                    if (!cursor.moveToFirst())
                        return;
                    mImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    // Once a picture is attached, tapping the thumbnail shows the full picture
                    // instead of picking again.
                    mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                    mPickPicture.setOnClickListener(showOriginalPictureListener);
                } finally {
                    cursor.close();
                }
            } else if (requestCode == PICK_FROM_CAMERA && mPictureUri != null) {
                mImagePath = mPictureUri.getPath();
                mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                mPickPicture.setOnClickListener(showOriginalPictureListener);
            } else if (requestCode == ORIGINAL_PICTURE) {
                mImagePath = null;
                mPickPicture.setImageResource(R.drawable.ic_camera);
                mPickPicture.setOnClickListener(pickPictureListener);
            }
        }
    }

    /**
     * Loads mPage into the adapter. Page 1 fetches the topic together with the first comments,
     * while later pages fetch comments only and append them.
     */
    private void loadComments() {
        // Shown only when the list is empty, because mStatus is the empty view.
        ViewUtils.statusLoading(mStatus);
        if (mPage == 1) {
            if (mFaqId != 0) {
                Params params = new Params(this);
                params.put("scenery_id", mSceneryId);
                params.put("faq_id", mFaqId);
                HTTPREQ.FEEDBACK_DETAIL.execute("", params, new MBJsonHttpResponseHandler(this) {
                    @Override
                    protected void onMBRequestSuccess(JSONObject response) {
                        super.onMBRequestSuccess(response);
                        // An empty state is set first; it stays hidden once any row is added
                        // below.
                        ViewUtils.statusEmpty(mStatus);
                        List<FeedbackComment> allComments = new ArrayList<FeedbackComment>();
                        JSONObject result = (JSONObject) response.opt("result");
                        // The topic row is added on the first load, or on a reload when no row
                        // survived. For example, after a failed first load the count is 0, so the
                        // topic is added even though isReload is true.
                        if (!isReload || mAdapter.getCount() == 0) {
                            AskList ask = PojoParser.parseAskListsDirect(result.optString("detail"));
                            allComments.add(ask.convertToComment());
                        }
                        List<FeedbackComment> comments = PojoParser.parseFeedbackCommentsDirect(result.optString(
                                "comment_list"));
                        // Example: 7 comments give the topic plus 7 rows, and because 7 is under
                        // 10 no further page is requested. An empty list adds only the topic row.
                        if (comments.size() == 0) {
                            mNoMore = true;
                        } else if (comments.size() < 10 && mPage == 1) {
                            mNoMore = true;
                            allComments.addAll(comments);
                        } else {
                            mNoMore = false;
                            allComments.addAll(comments);
                        }
                        // Disabling the list stops further scroll-end loads until reloadData()
                        // enables it again.
                        if (mNoMore) {
                            mListView.disable();
                        }
                        mAdapter.addComments(allComments);
                    }

                    @Override
                    protected void onMBRequestFailure(JSONObject response) {
                        super.onMBRequestFailure(response);
                        // The status view shows the exception state only if no rows exist. Its
                        // retry button calls reloadData().
                        ViewUtils.statusException(mStatus);
                        Toast.makeText(FeedbackDetailActivity.this, "加载失败，请稍后再来看看", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onMBRequestError() {
                        super.onMBRequestError();
                        // The status view shows the network-error state only if no rows exist. Its
                        // retry button calls reloadData().
                        onNetworkError();
                        ViewUtils.statusNetworkError(mStatus);
                        Toast.makeText(FeedbackDetailActivity.this, "网络链接出错", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onMBRequestFinish() {
                        super.onMBRequestFinish();
                        // 加载完成
                        mListView.completeLoad();
                    }

                    @Override
                    protected void onMBRequestException() {
                        super.onMBRequestException();
                        ViewUtils.statusException(mStatus);
                        Toast.makeText(FeedbackDetailActivity.this, "服务器出错，请稍后再来看看吧", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            Params params = new Params(this);
            params.put("scenery_id", mSceneryId);
            params.put("faq_id", mFaqId);
            params.put("page", mPage);
            // Loads a later page of comments and appends it after the rows already shown.
            HTTPREQ.FEEDBACK_COMMENT_LIST.execute("", params, new MBJsonHttpResponseHandler(this) {
                @Override
                protected void onMBRequestSuccess(JSONObject response) {
                    super.onMBRequestSuccess(response);
                    MB.print("MBResponse", response.toString());
                    List<FeedbackComment> comments = PojoParser.parseFeedbackComments(response.toString());
                    // Example: with page_total 3, a request for page 4 marks the end and disables
                    // the list. A page_total of 0 never triggers this branch.
                    Status status = PojoParser.parseStatus(response.toString());
                    // 当前页没有更多内容
                    if (status.getPage_total() < mPage && status.getPage_total() != 0) {
                        mNoMore = true;
                        mListView.disable();
                    } else if (comments.size() == 0) {
                        mNoMore = true;
                    } else {
                        mNoMore = false;
                    }
                    mAdapter.addComments(comments);
                }

                @Override
                protected void onMBRequestFailure(JSONObject response) {
                    super.onMBRequestFailure(response);
                    // The page is asked for again on the next scroll.
                    mPage--;
                    Toast.makeText(FeedbackDetailActivity.this, "加载失败，请稍后再来看看", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onMBRequestError() {
                    super.onMBRequestError();
                    mPage--;
                    onNetworkError();
                    Toast.makeText(FeedbackDetailActivity.this, "网络链接出错", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onMBRequestException() {
                    super.onMBRequestException();
                    // The page number is rolled back here too, though no message is shown.
                    mPage--;
                }

                @Override
                protected void onMBRequestFinish() {
                    super.onMBRequestFinish();
                    // 加载完成
                    mListView.completeLoad();
                }
            });
        }
    }

    /**
     * Sends the reply described by the input box, mReplyCommentId and mImagePath. A progress
     * dialog is shown until the request finishes.
     */
    private void postComment() {
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "feedbackDetail");
        Params params = new Params(this);
        params.put("scenery_id", mSceneryId);
        // A leading "@name " is stripped, so the mention text itself is not sent.
        params.put("content", getRealComment(mComment.getText().toString()));
        params.put("faq_id", mFaqId);
        params.put("reply_comment_id", mReplyCommentId);
        if (!TextUtils.isEmpty(mImagePath)) {
            try {
                // If the picture file cannot be found, the exception is logged and the reply is
                // sent without the image.
                params.put("image", BitmapUtil.getSmallBitmapFile(this, mImagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MB.d("loge", "image file not found");
            }
        }
        HTTPREQ.ADD_FEEDBACK_COMMENT.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "success, response: " + response.toString());
                Status status = PojoParser.parseStatus(response.toString());
                // Any other status code shows no message; the finish callback only closes the
                // progress dialog.
                if (status.getStatus() == 200) {
                    Toast.makeText(FeedbackDetailActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                    // Resetting the reply target means the next reply goes to the topic again.
                    mReplyCommentId = 0;
                    mComment.setHint("我想说");
                    // The reload runs 500 ms later on the thread that created the Handler. It
                    // refreshes page 1 and clears the posted text and picture.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    }, 500);
                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge", "failure, response: " + response.toString());
                Toast.makeText(FeedbackDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                // Records an analytics event that carries the server response text.
                MobclickAgent.onEvent(FeedbackDetailActivity.this, "reply_failure", response.toString());
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                MB.d("loge", "error");
                Toast.makeText(FeedbackDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                onNetworkError();
                MobclickAgent.onEvent(FeedbackDetailActivity.this, "reply_failure", "网络错误");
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
     * Deletes the whole topic and, on success, closes this screen.
     */
    private void postDeleteTopic() {
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "feedbackDetail");
        Params params = new Params(this);
        params.put("scenery_id", mSceneryId);
        params.put("faq_id", mFaqId);
        HTTPREQ.DELETE_TOPIC.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "success response: " + response.toString());
                Toast.makeText(FeedbackDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                // Broadcasts an ACTION_RELOAD_TOPIC intent so that any registered receiver can
                // refresh the topic list.
                Intent intent = new Intent("ACTION_RELOAD_TOPIC");
                sendBroadcast(intent);
                finish();
                ViewUtils.setReturnTransition(FeedbackDetailActivity.this);
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                // Failures are only logged; the screen stays open and the progress dialog closes
                // in the finish callback.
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

    private boolean check() {
        boolean passed = false;
        String content = getRealComment(mComment.getText().toString());

        if (TextUtils.isEmpty(content) && TextUtils.isEmpty(mImagePath)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
        } else {
            passed = true;
        }
        return passed;
    }

    /**
     * Returns the stored login flag. When the flag is false, the login screen is opened and the
     * caller does not post.
     */
    private boolean isLogin() {
        boolean result = false;
        boolean isLogin = ProfileConstant.getInstance(this).getIsLogin();
        if (isLogin) {
            result = true;
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        return result;
    }

    private String getRealComment(String str) {
        // @someone  xxx
        if (str.startsWith("@")) {
            return str.substring(str.indexOf(" ") + 1);
        }
        return str;
    }

    private void showInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Holds the rows in a single list: the topic row at index 0, followed by comments in load
     * order.
     */
    private class FeedbackDetailAdapter extends BaseAdapter {

        private static final int TYPE_COUNT = 2;
        private static final int TYPE_DETAIL = 0;
        private static final int TYPE_COMMENT = 1;
        private List<FeedbackComment> comments = new ArrayList<FeedbackComment>();
        private List<String> addedPictures = new ArrayList<String>();

        /**
         * Position 0 always uses the topic layout. Two view types ensure a recycled view is only
         * reused for a row of the same layout.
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
            return comments != null ? comments.size() : 0;
        }

        /**
         * Row data is read directly from the comments list in getView(), not through getItem().
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Fills a recycled or new view from comments.get(position). Every visibility is set in
         * both branches because recycled views carry the previous row's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(FeedbackDetailActivity.this);

                if (type == TYPE_DETAIL) {
                    view = inflater.inflate(R.layout.list_item_feedback_topic_detail, parent, false);
                } else {
                    view = inflater.inflate(R.layout.list_item_feedback_comment, parent, false);
                }
            }

            FeedbackComment comment = comments.get(position);
            FeedbackComment.UserInfo userInfo = comment.getUser_info();
            ImageView userIcon = ViewHolder.get(view, R.id.feedback_detail_user_icon);
            // The default avatar is set before the asynchronous load, so a recycled row does not
            // briefly show another user's picture.
            userIcon.setImageResource(R.drawable.ic_default_avatar);
            String userAvatarUrl = userInfo.getAvatar_url();
            if (!TextUtils.isEmpty(userAvatarUrl)) {
                // A size suffix is appended to the avatar URL as is.
                getApp().imageLoader.displayImage(userInfo.getAvatar_url() + "!70x70.jpg", userIcon, options);
            }
            
            TextView userName = ViewHolder.get(view, R.id.feedback_detail_user_name);
            userName.setText(MyTextUtil.ignoreLineFeed(userInfo.getUser_name()));
            TextView createTime = ViewHolder.get(view, R.id.feedback_detail_create_time);
            createTime.setText(comment.getComment_time());
            if (type == TYPE_DETAIL) {
                TextView content = ViewHolder.get(view, R.id.feedback_detail_content);
                content.setText(comment.getComment_content());
            } else {
                TextView floor = ViewHolder.get(view, R.id.feedback_detail_floor);
                floor.setText(generateFloor(comment.getUser_floor()));

                ImageView replyIcon = ViewHolder.get(view, R.id.feedback_detail_reply_icon);
                // The tag carries the comment to onClick(), which chooses the reply target from
                // it.
                replyIcon.setTag(comment);
                replyIcon.setOnClickListener(FeedbackDetailActivity.this);

                LinearLayout replyTo = ViewHolder.get(view, R.id.feedback_detail_reply_to);
                // A reply id of 0 means the comment answers the topic, so the quoted-reply block
                // is hidden.
                if (comment.getReply_comment_id() != 0) {
                    replyTo.setVisibility(View.VISIBLE);
                    FeedbackComment.UserInfo replyUserInfo = comment.getReply_user_info();
                    TextView replyToUserName = ViewHolder.get(view, R.id.feedback_detail_reply_to_user_name);
                    replyToUserName.setText("@" + replyUserInfo.getUser_name());

                    TextView replyToFloor = ViewHolder.get(view, R.id.feedback_detail_reply_to_floor);
                    replyToFloor.setText(generateFloor(comment.getReply_floor()));

                    TextView replyToContent = ViewHolder.get(view, R.id.feedback_detail_reply_to_content);
                    if (TextUtils.isEmpty(comment.getReply_content())) {
                        replyToContent.setVisibility(View.GONE);
                    } else {
                        replyToContent.setVisibility(View.VISIBLE);
                        replyToContent.setText(comment.getReply_content());
                    }
                } else {
                    replyTo.setVisibility(View.GONE);
                }

                TextView content = ViewHolder.get(view, R.id.feedback_detail_comment_content);
                // A comment may consist of a picture only, in which case the text view is hidden.
                if (TextUtils.isEmpty(comment.getComment_content())) {
                    content.setVisibility(View.GONE);
                } else {
                    content.setVisibility(View.VISIBLE);
                    content.setText(comment.getComment_content());
                }
                ImageView image = ViewHolder.get(view, R.id.feedback_detail_comment_image);
                String imageUrl = comment.getImage_url();
                if (TextUtils.isEmpty(imageUrl)) {
                    image.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.VISIBLE);
                    loadPhoto(image, imageUrl + "!640x0.jpg");
                }
            }
            return view;
        }

        /**
         * A null or empty list changes nothing and skips the change notification.
         */
        public void addComments(List<FeedbackComment> comments) {
            if (comments != null && comments.size() != 0) {
                this.comments.addAll(comments);
                notifyDataSetChanged();
            }
        }

        /**
         * Keeps only the first row, which is the topic, and notifies the list even when nothing
         * was removed. With 0 or 1 rows, the list is left as it is.
         */
        public void clearComments() {
            if (comments.size() > 1) {
                comments = comments.subList(0, 1);
            }
            notifyDataSetChanged();
        }

        /**
         * Floors 0 to 3 get fixed labels; any other floor becomes the number followed by a floor
         * suffix, for example 5 becomes "5楼".
         */
        private String generateFloor(int floor) {
            String text;

            if (floor == 0) {
                text = "楼主";
            } else if (floor == 1) {
                text = "沙发";
            } else if (floor == 2) {
                text = "板凳";
            } else if (floor == 3) {
                text = "地板";
            } else {
                text = String.valueOf(floor) + "楼";
            }

            return text;
        }
    }
}
