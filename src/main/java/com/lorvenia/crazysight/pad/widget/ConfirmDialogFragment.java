/*
 * Builds a two-button alert whose positive button reaches the hosting activity through
 * ConfirmDialogListener, while the negative button has no listener and only closes the dialog.
 */
package com.lorvenia.crazysight.pad.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks to confirm a deletion; "确定" calls confirm() on the hosting activity, which must implement
 * ConfirmDialogListener.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public interface ConfirmDialogListener {
        public void confirm();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() is read when the dialog is built and again at click time, so the fragment
        // must still be attached when the button is pressed, and the cast needs the host to
        // implement the interface by then.
        return new AlertDialog.Builder(getActivity())
                .setMessage("确定删除吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmDialogListener) getActivity()).confirm();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
