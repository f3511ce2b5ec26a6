package ru.sytevio.operator;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

/**
 * Defers MainActivity.finishCourierSetup until run() is called. The lists and the holder array are
 * stored by reference, not copied, so any changes made before run() are visible to the setup.
 */
public final class MainActivityCourierSetupRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final List list;
    public final List list2;
    public final Spinner spinner;
    public final OperatorApi.CourierData courierData;
    public final Button button;
    public final long[] holder;
    public final Button button2;

    public MainActivityCourierSetupRunnable(MainActivity mainActivity, LinearLayout linearLayout, List list, List list2, Spinner spinner, OperatorApi.CourierData courierData, Button button, long[] holder, Button button2) {
        this.activity = mainActivity;
        this.layout = linearLayout;
        this.list = list;
        this.list2 = list2;
        this.spinner = spinner;
        this.courierData = courierData;
        this.button = button;
        this.holder = holder;
        this.button2 = button2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.finishCourierSetup(this.activity, this.layout, this.list, this.list2, this.spinner, this.courierData, this.button, this.holder, this.button2);
    }
}
