package com.lorvenia.crazysight.pad.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvenia.crazysight.pad.R;

/**
 * Spinner dialog shown while a request runs; the caller shows it and dismisses it when the request
 * ends.
 */
public class ProgressFragment extends DialogFragment {

    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created, so it is set here and not later. The spinner
        // shows with no title bar.
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_progress_fragment, container, false);
    }
}
