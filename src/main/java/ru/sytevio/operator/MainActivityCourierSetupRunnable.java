package ru.sytevio.operator;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

/**
 * Defers MainActivity.finishCourierSetup until run() is called. The lists and the window array are
 * stored by reference, not copied, so any changes made before run() are visible to the setup.
 */
public final class MainActivityCourierSetupRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout requestList;
    public final List<String> units;
    public final List<String> requests;
    public final Spinner unitSpinner;
    public final OperatorApi.CourierData courierData;
    public final Button create;
    public final long[] window;
    public final Button revoke;

    public MainActivityCourierSetupRunnable(MainActivity activity, LinearLayout requestList, List<String> units, List<String> requests, Spinner unitSpinner, OperatorApi.CourierData courierData, Button create, long[] window, Button revoke) {
        this.activity = activity;
        this.requestList = requestList;
        this.units = units;
        this.requests = requests;
        this.unitSpinner = unitSpinner;
        this.courierData = courierData;
        this.create = create;
        this.window = window;
        this.revoke = revoke;
    }

    @Override
    public final void run() {
        MainActivity.finishCourierSetup(this.activity, this.requestList, this.units, this.requests, this.unitSpinner, this.courierData, this.create, this.window, this.revoke);
    }
}
