package ru.sytevio.operator;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

/**
 * Forwards a courier button click to MainActivity.handleCourierClick. The captured values are
 * stored as references, so the handler sees later changes to the spinner, button and window array.
 */
public final class MainActivityCourierClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Spinner unitSpinner;
    public final OperatorApi.CourierData courierData;
    public final Button create;
    public final long[] window;

    public MainActivityCourierClickListener(MainActivity activity, Spinner unitSpinner, OperatorApi.CourierData courierData, Button create, long[] window) {
        this.activity = activity;
        this.unitSpinner = unitSpinner;
        this.courierData = courierData;
        this.create = create;
        this.window = window;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.handleCourierClick(this.activity, this.unitSpinner, this.courierData, this.create, this.window, view);
    }
}
