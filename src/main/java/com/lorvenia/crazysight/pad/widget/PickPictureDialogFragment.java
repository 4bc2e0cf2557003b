/*
 * Builds a titled alert with two choices. The index of the picked item decides which
 * PickPictureListener method runs on the hosting activity, and the negative button only closes the
 * dialog.
 */
package com.lorvenia.crazysight.pad.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks where a picture comes from and hands the choice to the hosting activity, which must
 * implement PickPictureListener.
 */
public class PickPictureDialogFragment extends DialogFragment {

    public interface PickPictureListener {
        public void pickFromGallery();

        public void pickFromCamera();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("选择图片")
                .setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is cast only when an item is clicked, so it must implement
                        // the interface by then.
                        PickPictureListener listener = (PickPictureListener) getActivity();
                        // Index 0 is the gallery entry, matching the order of the items array; any
                        // other index, here only 1, goes to the camera.
                        if (which == 0) {
                            listener.pickFromGallery();
                        } else {
                            listener.pickFromCamera();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
