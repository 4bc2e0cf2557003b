/*
 * Wraps a Dialog in the MyDialog style with the widget_mb_dialog layout; the constructor looks up
 * the message view and both buttons once. Each setter returns this so that calls chain, and each
 * button's click goes through a wrapper that either runs the caller's listener or dismisses the
 * dialog.
 */
package com.lorvenia.crazysight.pad.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;

/**
 * Message dialog with up to two buttons, set up by chained calls. A button given no listener just
 * closes the dialog; a button given one leaves closing to the listener.
 */
public class MBDialog extends Dialog {

    private TextView mMessage;
    private Button mPositive;
    private Button mNegative;

    public MBDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.widget_mb_dialog);
        mMessage = (TextView) findViewById(R.id.mb_dialog_message);
        mPositive = (Button) findViewById(R.id.mb_dialog_positive);
        mNegative = (Button) findViewById(R.id.mb_dialog_negative);
    }

    public MBDialog setDialogSize(int width, int height) {
        // Sizes the dialog's window itself, in pixels or with LayoutParams constants such as
        // MATCH_PARENT.
        getWindow().setLayout(width, height);
        return this;
    }

    public MBDialog setMessage(String message) {
        mMessage.setText(message);
        return this;
    }

    public MBDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(mPositive, text, listener);
        return this;
    }

    public MBDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(mNegative, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The wrapper captures the listener as final, so setting the same button twice replaces
        // the old wrapper and the last call wins.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
    }
}
