/*
 * Composes a post with a title, a body and up to five pictures from the gallery or the camera,
 * then uploads it behind a progress dialog. Picked paths are kept in order in mPicturePaths and
 * mirrored into the ImageView children of one row, with mLastPosition marking the next free slot.
 * Tapping a thumbnail opens a full view whose result can remove that picture, after which the row
 * is redrawn from the list. A camera shot's target URI is created before the camera starts and
 * saved with the instance state. On success a reload broadcast is sent and the screen closes after
 * a short delay.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.util.BitmapUtil;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.StorageHelper;
import com.lorvenia.crazysight.pad.util.ViewUtils;
import com.lorvenia.crazysight.pad.widget.PickPictureDialogFragment;
import com.lorvenia.crazysight.pad.widget.ProgressFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewTopicActivity extends BaseActivity implements View.OnClickListener,
        PickPictureDialogFragment.PickPictureListener {
    /**
     * Request codes that onActivityResult uses to tell the three child screens apart.
     */
    private static final int PICK_FROM_GALLERY = 0;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int ORIGINAL_PICTURE = 2;

    /**
     * Group the post is sent under: 2 when the extras lack "group_id", and 0 when there are no
     * extras at all.
     */
    private long mGroupId;
    private EditText mTopicTitle;
    private EditText mTopicContent;
    private LinearLayout mPictureRow1;
    private Uri mPictureUri;

    /**
     * Next free thumbnail slot in mPictureRow1; addPicture and the removal path keep it equal to
     * mPicturePaths.size().
     */
    private int mLastPosition = 0;
    /**
     * Paths of the chosen pictures in display order; the picture at index i is uploaded as part
     * "temp_i".
     */
    private List<String> mPicturePaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.new_topic_activity);

        findViewById(R.id.back_rl).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("发贴");
        findViewById(R.id.send_rl).setVisibility(View.VISIBLE);
        findViewById(R.id.send_rl).setOnClickListener(this);

        mTopicTitle = (EditText) findViewById(R.id.new_topic_title);
        mTopicContent = (EditText) findViewById(R.id.new_topic_content);
        findViewById(R.id.new_topic_pick_picture).setOnClickListener(this);
        mPictureRow1 = (LinearLayout) findViewById(R.id.new_topic_picture_row1);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mGroupId = bundle.getLong("group_id", 2);
        }
        if (savedBundleInstance != null) {
            // Null on a first start; otherwise the URI is read back under the same "picture_uri"
            // key that onSaveInstanceState writes.
            mPictureUri = savedBundleInstance.getParcelable("picture_uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for the camera's answer, which may come to a screen made again.
        outState.putParcelable("picture_uri", mPictureUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            MB.d("loge", "requestCode: " + requestCode + "; resultCode: " + resultCode + "; data: " + data.toString());
        } else {
            MB.d("loge", "requestCode: " + requestCode + "; resultCode: " + resultCode + "; data: null");
        }
        // Cancelled or failed child screens are ignored, and the picture list stays unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FROM_GALLERY && data != null) {
                Uri selectedPicture = data.getData();
                // Resolves the gallery content URI to a file path through the MediaStore DATA
                // column, because addPicture and the upload work with paths.
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedPicture, projection, null, null, null);
                if (cursor == null)
                    return;
                try {
                    // An empty cursor means nothing resolvable was chosen; the finally block still
                    // closes the cursor on this early return.
                    if (!cursor.moveToNext())
                        return;

                    String picturePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    MB.d("loge", "picturePath: " + picturePath);
                    addPicture(picturePath);
                } finally {
                    cursor.close();
                }
            } else if (requestCode == PICK_FROM_CAMERA) {
                // This branch does not read data; it finds the photo through the URI stored before
                // the camera was launched and passes its getPath string to addPicture.
                if (mPictureUri != null) {
                    MB.d("loge", "selectedPicture: " + mPictureUri.toString());
                    addPicture(mPictureUri.getPath());
                }
            } else if (requestCode == ORIGINAL_PICTURE && data != null) {
                String imagePath = data.getStringExtra("imagePath");
                // The full view returns the tapped path. Removing it and decrementing the slot
                // keep the list size and mLastPosition in step, and the refresh then shifts the
                // remaining thumbnails left. For example, with three pictures and the second
                // removed, slots 0 and 1 show the old first and third, and slot 2 is cleared.
                int index = mPicturePaths.indexOf(imagePath);
                mPicturePaths.remove(index);
                mLastPosition--;
                refreshPictureContainer();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_rl) {
            finish();
            ViewUtils.setReturnTransition(this);
        } else if (id == R.id.send_rl) {
            if (check()) {
                postTopic();
            }
        } else if (id == R.id.new_topic_pick_picture) {
            // Records an analytics event, then shows the chooser; the PickPictureListener methods
            // below are this activity's side of that chooser.
            MobclickAgent.onEvent(NewTopicActivity.this, "post_topic_photo");
            PickPictureDialogFragment dialogFragment = new PickPictureDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "newTopic");
        }
    }

    @Override
    public void pickFromGallery() {
        // ACTION_PICK on the external images collection returns a content URI, which
        // onActivityResult resolves to a path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The output URI is kept in a field so onActivityResult can find the photo. The field is
        // saved with the instance state.
        mPictureUri = StorageHelper.getOutputMediaFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * Shows a progress dialog, builds the form from the title, body and group id, and attaches
     * each picture as a file stream; the finish callback dismisses the dialog.
     */
    private void postTopic() {

        // show progress dialog
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "newTopic");
        MobclickAgent.onEvent(NewTopicActivity.this, "post_topic");

        // send to server
        Params params = new Params(this);
        params.put("title", mTopicTitle.getText().toString());
        params.put("content", mTopicContent.getText().toString());
        params.put("group_id", mGroupId);

        MB.d("loge", "picture paths: " + mPicturePaths.toString());

        for (int i = 0; i < mPicturePaths.size(); i++) {
            try {
                // The file that BitmapUtil.getSmallBitmapFile returns for each path is opened and
                // added as "temp_0", "temp_1" and so on. A picture whose file cannot be opened is
                // skipped, and its index is left unused; for example, the parts may be temp_0 and
                // temp_2.
                params.put("temp_" + i, new FileInputStream(BitmapUtil.getSmallBitmapFile(this, mPicturePaths.get(i))));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MB.d("loge", "image file not found");
            }
        }

        HTTPREQ.NEW_TOPIC.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "success, response: " + response.toString());
                Toast.makeText(NewTopicActivity.this, "发表成功", Toast.LENGTH_SHORT).show();

                // The broadcast and finish run 500 ms after the success toast is shown; screens
                // that listen for ACTION_RELOAD_TOPIC receive the broadcast before this screen
                // closes.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // 刷新其他界面贴子
                        sendBroadcast(new Intent("ACTION_RELOAD_TOPIC"));
                        NewTopicActivity.this.finish();
                    }
                }, 500);

                MobclickAgent.onEvent(NewTopicActivity.this, "post_topic_success");
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge", "failure, response: " + response.toString());
                Toast.makeText(NewTopicActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
                // The failure event takes the raw response text as its label, while network errors
                // use a fixed label, so the two cases stay apart in analytics.
                MobclickAgent.onEvent(NewTopicActivity.this, "post_topic_failure", response.toString());
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
                MB.d("loge", "error");
                Toast.makeText(NewTopicActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(NewTopicActivity.this, "post_topic_failure", "网络错误");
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
     * Only the title and body are required, and pictures are optional; nothing is trimmed, so
     * whitespace-only text counts as filled.
     */
    private boolean check() {
        boolean valid = false;
        if (TextUtils.isEmpty(mTopicTitle.getText().toString())) {
            Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mTopicContent.getText().toString())) {
            Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Ignores empty paths and refuses a sixth picture; otherwise it appends the path and fills the
     * child at mLastPosition, so the row's layout needs at least five ImageView children. For
     * example, with five pictures mLastPosition is 5, so the toast appears and the list is left
     * unchanged.
     */
    private void addPicture(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (mLastPosition >= 5) {
            Toast.makeText(this, "最多上传5张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        mPicturePaths.add(path);

        ImageView imageView = (ImageView) mPictureRow1.getChildAt(mLastPosition);
        imageView.setImageBitmap(BitmapUtil.getSmallBitmap(path));
        // The tag carries the path to the thumbnail click listener, which hands it to the full
        // view and gets it back for removal.
        imageView.setTag(path);
        imageView.setOnClickListener(mImageViewOnClickListener);
        mLastPosition++;
    }

    private final View.OnClickListener mImageViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String imagePath = (String) v.getTag();
            Intent intent = new Intent(NewTopicActivity.this, OriginalPictureActivity.class);
            intent.putExtra("imagePath", imagePath);
            startActivityForResult(intent, ORIGINAL_PICTURE);
            ViewUtils.setEnterTransition(NewTopicActivity.this);
        }
    };

    /**
     * Redraws every slot from mPicturePaths: slots below the list size get their picture, tag and
     * listener, and later slots are cleared and made non-clickable so a removed picture leaves no
     * thumbnail behind.
     */
    private void refreshPictureContainer() {
        for (int i = 0; i < mPictureRow1.getChildCount(); i++) {
            ImageView imageView = (ImageView) mPictureRow1.getChildAt(i);
            if (i < mPicturePaths.size()) {
                String imagePath = mPicturePaths.get(i);
                imageView.setImageBitmap(BitmapUtil.getSmallBitmap(imagePath));
                imageView.setTag(imagePath);
                imageView.setOnClickListener(mImageViewOnClickListener);
            } else {
                imageView.setImageBitmap(null);
                imageView.setOnClickListener(null);
            }
        }
    }
}
