/*
 * Forwards a button click to AdminNativeActivity.onButtonClick, along with the index, title, both
 * text views and the button stored when the listener was built, plus the clicked view.
 */
package ru.sytevio.operator;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class AdminNativeButtonClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final int index;
    public final String title;
    public final TextView titleView;
    public final TextView stateView;
    public final Button button;

    public AdminNativeButtonClickListener(AdminNativeActivity activity, int index, String title, TextView titleView,
            TextView stateView, Button button) {
        this.activity = activity;
        this.index = index;
        this.title = title;
        this.titleView = titleView;
        this.stateView = stateView;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Every argument except the clicked view is fixed at construction, so a new title or index
        // needs a new listener.
        AdminNativeActivity.onButtonClick(activity, index, title, titleView, stateView, button, view);
    }
}
