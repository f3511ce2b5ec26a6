package ru.sytevio.operator;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Routes a click to AdminNativeActivity.onButtonClick with an index and text fixed when the
 * listener is built.
 */
public final class AdminNativeButtonClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final int index;
    public final String text;
    public final TextView textView;
    public final TextView textView1;
    public final Button button;

    public AdminNativeButtonClickListener(AdminNativeActivity activity, int index, String text, TextView textView,
            TextView textView1, Button button) {
        this.activity = activity;
        this.index = index;
        this.text = text;
        this.textView = textView;
        this.textView1 = textView1;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Both the stored button and the clicked view are passed on.
        AdminNativeActivity.onButtonClick(activity, index, text, textView, textView1, button, view);
    }}
