package ru.sytevio.operator;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Bundles the widgets AdminNativeActivity.refreshViews needs, so the refresh can be posted as a
 * Runnable and run later.
 */
public final class AdminNativeRefreshRunnable implements Runnable {
    public final AdminNativeActivity activity;
    public final Spinner spinner;
    public final Spinner spinner1;
    public final Spinner spinner2;
    public final TextView textView;
    public final TextView textView1;
    public final Spinner spinner3;
    public final Spinner spinner4;
    public final TextView textView2;
    public final TextView textView3;
    public final CheckBox checkBox;
    public final TextView textView4;
    public final LinearLayout layout;

    /**
     * Spinners and TextViews are interleaved here, so same-typed neighbours can be swapped without
     * a compile error. Match refreshViews exactly.
     */
    public AdminNativeRefreshRunnable(AdminNativeActivity activity, Spinner spinner, Spinner spinner1, Spinner spinner2,
            TextView textView, TextView textView1, Spinner spinner3, Spinner spinner4, TextView textView2,
            TextView textView3, CheckBox checkBox, TextView textView4, LinearLayout layout) {
        this.activity = activity;
        this.spinner = spinner;
        this.spinner1 = spinner1;
        this.spinner2 = spinner2;
        this.textView = textView;
        this.textView1 = textView1;
        this.spinner3 = spinner3;
        this.spinner4 = spinner4;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.checkBox = checkBox;
        this.textView4 = textView4;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Views are held by reference, so the refresh reads their state when it runs, not when
        // this object was built.
        AdminNativeActivity.refreshViews(activity, spinner, spinner1, spinner2, textView, textView1, spinner3, spinner4, textView2, textView3, checkBox, textView4, layout);
    }}
