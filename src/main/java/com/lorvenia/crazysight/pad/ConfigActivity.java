/*
 * Lets the user edit their profile, storing mobile, name and ID card locally through
 * ProfileConstant and, when logged in, also the nickname and avatar, which are sent to the server.
 * onCreate picks the layout by login state, so the nickname and avatar views exist only in the
 * logged-in layout. Avatar selection runs through the PickPictureDialogFragment callbacks, which
 * start a gallery or camera activity; onActivityResult turns the result into a file path in
 * mImagePath. On save, postUpdateUserInfo uploads that path's image along with the text fields.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.model.Config;
import com.lorvenia.crazysight.pad.util.BitmapUtil;
import com.lorvenia.crazysight.pad.util.MB;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.StorageHelper;
import com.lorvenia.crazysight.pad.util.ValidateUtil;
import com.lorvenia.crazysight.pad.widget.PickPictureDialogFragment;

import java.io.FileNotFoundException;

import org.json.JSONObject;

public class ConfigActivity extends BannerActivity implements View.OnClickListener, PickPictureDialogFragment.PickPictureListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the two picture sources apart.
     */
    private static final int PICK_FROM_GALLERY = 0;
    private static final int PICK_FROM_CAMERA = 1;

    private TextView mModifyAvatar;
    private ImageView mAvatar;
    private EditText mNicknameView;
    private TextView mTelView;
    private TextView mNameView;
    private TextView mCardView;

    /**
     * File path of the newly chosen avatar; stays null until a pick succeeds, in which case no
     * avatar is uploaded.
     */
    private String mImagePath;
    /**
     * Camera output location, set before the capture intent is launched so onActivityResult can
     * read the photo from it.
     */
    private Uri mPictureUri;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        // Only the logged-in layout has the avatar and nickname views, so mAvatar and
        // mNicknameView stay null otherwise and must not be used on that path.
        if (mProfileConstant.getIsLogin()) {
            setContentView(R.layout.config_login_activity);
            mAvatar = (ImageView) this.findViewById(R.id.config_avatar);
            mModifyAvatar = (TextView) this.findViewById(R.id.config_modify_avatar);
            mModifyAvatar.setOnClickListener(this);
            mNicknameView = (EditText) findViewById(R.id.config_nickname);
            mNicknameView.setText(mProfileConstant.getNickname());

            MB.d("loge", "avatar: " + mProfileConstant.getAvatar() + "; avatar url: " + mProfileConstant.getAvatarUrl());
            // The photo is loaded only when a URL is stored, using that URL with a fixed suffix
            // appended.
            if (!TextUtils.isEmpty(mProfileConstant.getAvatarUrl())) {
                this.loadPhoto(mAvatar, mProfileConstant.getAvatarUrl() + "!70x70.jpg");
            }
        } else {
            setContentView(R.layout.config_activity);
        }
        // These three views exist in both layouts, so they are looked up after either
        // setContentView call.
        mTelView = (EditText) this.findViewById(R.id.tel);
        mNameView = (EditText) this.findViewById(R.id.config_name);
        mCardView = (EditText) this.findViewById(R.id.user_card);
        this.setBannerTitle("修改资料");
        this.findViewById(R.id.config_save).setOnClickListener(this);

        mTelView.setText(ProfileConstant.getInstance(this).getMobile());
        mNameView.setText(ProfileConstant.getInstance(this).getUsername());
        mCardView.setText(ProfileConstant.getInstance(this).getCard());
        // Restores the camera URI if the activity was recreated while the camera app was in front,
        // which onActivityResult needs.
        if (savedBundleInstance != null) {
            mPictureUri = savedBundleInstance.getParcelable("picture_uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity can still find the captured photo.
        outState.putParcelable("picture_uri", mPictureUri);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        final int id = view.getId();

        if (id == R.id.config_save) {
            final String tel = mTelView.getText().toString();
            final String name = mNameView.getText().toString();
            final String card = mCardView.getText().toString();

            // Empty phone and card values are accepted; only non-empty ones must pass validation,
            // and either failure stops the save with a toast.
            if (!ValidateUtil.validateNumber(tel) && tel.length() > 0) {
                Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!ValidateUtil.validateCard(card) && card.length() > 0) {
                Toast.makeText(this, "身份证号码不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            ProfileConstant.getInstance(this).setMobile(tel);
            ProfileConstant.getInstance(this).setUsername(name);
            ProfileConstant.getInstance(this).setCard(card);

            if (mProfileConstant.getIsLogin()) {
                final String nickname = mNicknameView.getText().toString();
                // A nickname over 15 characters aborts before the server update and before exit.
                if (!TextUtils.isEmpty(nickname) && nickname.length() > 15) {
                    Toast.makeText(this, "昵称不能超过15个字", Toast.LENGTH_SHORT).show();
                    return;
                }
                mProfileConstant.setNickname(nickname);
                // Only logged-in users post changes to the server; otherwise the edits are kept
                // locally only.
                this.postUpdateUserInfo();
            }

            exit();

        } else if (id == R.id.config_modify_avatar) {
            PickPictureDialogFragment dialog = new PickPictureDialogFragment();
            dialog.show(getSupportFragmentManager(), "config");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The image path comes from the MediaStore DATA column of the returned URI.
            if (requestCode == PICK_FROM_GALLERY && data != null) {
                Uri selectedImg = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImg, filePathColumn, null, null, null);
                // A null or empty cursor leaves mImagePath and the shown avatar unchanged.
                if (cursor == null)
                    return;
                try {
                    if (!cursor.moveToFirst())
                        return;
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    mImagePath = cursor.getString(columnIndex);
                    mAvatar.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                } finally {
                    cursor.close();
                }
            } else if (requestCode == PICK_FROM_CAMERA) {
                if (mPictureUri != null) {
                    mImagePath = mPictureUri.getPath();
                    mAvatar.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                }
            }
        }
    }

    @Override
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A new output URI is created for each capture and kept in the field for onActivityResult.
        mPictureUri = StorageHelper.getOutputMediaFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * Builds a multipart request from the current field values; the ID card is not sent.
     */
    private void postUpdateUserInfo() {
        Params params = new Params(this);
        // If the avatar file cannot be opened, the error is logged and the request still goes out
        // without an avatar.
        if (!TextUtils.isEmpty(mImagePath)) {
            try {
                params.put("avatar", BitmapUtil.getSmallBitmapFile(this, mImagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MB.d("loge", "image file not found");
            }
        }
        params.put("nick_name", mNicknameView.getText().toString());
        params.put("phone", mTelView.getText().toString());
        params.put("name", mNameView.getText().toString());
        // The response handler runs asynchronously, after onClick has already called exit().
        HTTPREQ.UPDATE_USER_INFO.execute("", params, new MBJsonHttpResponseHandler(this) {

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "saved response: " + response.toString());
                Toast.makeText(ConfigActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                // On success the server's avatar URL is stored, so the next onCreate loads the
                // uploaded picture.
                Config config = PojoParser.parseConfig(response.toString());
                ConfigActivity.this.mProfileConstant.setAvatarUrl(config.getAvatar_url());
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
            }

        });
    }

}
