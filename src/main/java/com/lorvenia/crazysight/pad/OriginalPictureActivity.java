/*
 * Displays a picture whose file path comes from the "imagePath" extra, with a back button and a
 * clear button. Back closes the screen without setting a result. Clear closes it with RESULT_OK
 * and the same path in the result intent, so the caller knows which image was cleared. If no
 * extras are passed, no image is shown and the path stays null.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorvenia.crazysight.pad.util.BitmapUtil;
import com.lorvenia.crazysight.pad.util.ViewUtils;

public class OriginalPictureActivity extends BaseActivity implements View.OnClickListener {

    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.original_picture_activity);
        initUI();
    }

    private void initUI() {
        findViewById(R.id.back_rl).setOnClickListener(this);
        ImageView moreIcon = (ImageView) findViewById(R.id.more_icon);
        moreIcon.setImageResource(R.drawable.ic_clear);
        moreIcon.setVisibility(View.VISIBLE);
        findViewById(R.id.more_rl).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The path is kept in a field so the clear button can return it to the caller.
            mImagePath = bundle.getString("imagePath");

            ImageView originalPicture = (ImageView)findViewById(R.id.original_picture_image);
            // The bitmap is produced by BitmapUtil.getSmallBitmap from the path, not taken from an
            // in-memory image.
            originalPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_rl) {
            finish();
            // The transition is applied right after finish, so it takes effect as this screen
            // closes.
            ViewUtils.setReturnTransition(this);

        } else if (id == R.id.more_rl) {
            Intent intent = new Intent();
            intent.putExtra("imagePath", mImagePath);
            // When the screen was opened without extras, the result still has RESULT_OK, but its
            // imagePath is null.
            setResult(RESULT_OK, intent);
            finish();
            ViewUtils.setReturnTransition(this);
        }
    }


}
