/*
 * Wraps a call to AdminNativeActivity.refreshViews in a Runnable so the refresh can be posted or
 * run later. The call uses the object, point and camera spinners, the direction and open-point
 * spinners, the caption, state, camera-info, lines and empty-note text views, the low-live box and
 * the controls layout, all fixed at construction.
 */
package ru.sytevio.operator;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class AdminNativeRefreshRunnable implements Runnable {
    public final AdminNativeActivity activity;
    public final Spinner objectSpinner;
    public final Spinner pointSpinner;
    public final Spinner cameraSpinner;
    public final TextView frameCaption;
    public final TextView stateView;
    public final Spinner direction;
    public final Spinner openPoint;
    public final TextView cameraInfo;
    public final TextView lines;
    public final CheckBox lowLive;
    public final TextView emptyNote;
    public final LinearLayout controls;

    public AdminNativeRefreshRunnable(AdminNativeActivity activity, Spinner objectSpinner, Spinner pointSpinner,
            Spinner cameraSpinner, TextView frameCaption, TextView stateView, Spinner direction, Spinner openPoint,
            TextView cameraInfo, TextView lines, CheckBox lowLive, TextView emptyNote, LinearLayout controls) {
        this.activity = activity;
        this.objectSpinner = objectSpinner;
        this.pointSpinner = pointSpinner;
        this.cameraSpinner = cameraSpinner;
        this.frameCaption = frameCaption;
        this.stateView = stateView;
        this.direction = direction;
        this.openPoint = openPoint;
        this.cameraInfo = cameraInfo;
        this.lines = lines;
        this.lowLive = lowLive;
        this.emptyNote = emptyNote;
        this.controls = controls;
    }

    @Override
    public final void run() {
        // run does no threading of its own, so refreshViews runs on whatever thread runs this.
        // Android views should be touched only on the main thread.
        AdminNativeActivity.refreshViews(activity, objectSpinner, pointSpinner, cameraSpinner, frameCaption, stateView, direction, openPoint, cameraInfo, lines, lowLive, emptyNote, controls);
    }
}
