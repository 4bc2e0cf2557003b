package com.lorvenia.crazysight.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorvenia.crazysight.pad.R;

/**
 * Button whose background and text colour follow its state: blue normally, light blue while
 * pressed and gray while disabled (for example while a request it started is running).
 */
public class BgButton extends Button {

    public BgButton(Context context) {
        super(context);
        init();
    }

    public BgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BgButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the super constructor has applied the XML attributes, so it replaces any
     * background or text colour set in the layout.
     */
    private void init() {
        setBackgroundResource(R.drawable.widget_bg_button);
        // A colour state list, so the text colour follows pressed and disabled states on its own.
        setTextColor(getResources().getColorStateList(R.color.widget_bg_button_text));
    }
}
