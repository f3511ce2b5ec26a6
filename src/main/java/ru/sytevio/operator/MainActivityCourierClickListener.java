package ru.sytevio.operator;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

/**
 * Forwards a courier button click to MainActivity.handleCourierClick. The captured values are
 * stored as references, so the handler sees later changes to the spinner, button and holder array.
 */
public final class MainActivityCourierClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Spinner spinner;
    public final OperatorApi.CourierData courierData;
    public final Button button;
    public final long[] holder;

    public MainActivityCourierClickListener(MainActivity mainActivity, Spinner spinner, OperatorApi.CourierData courierData, Button button, long[] holder) {
        this.activity = mainActivity;
        this.spinner = spinner;
        this.courierData = courierData;
        this.button = button;
        this.holder = holder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.handleCourierClick(this.activity, this.spinner, this.courierData, this.button, this.holder, view);
    }
}
