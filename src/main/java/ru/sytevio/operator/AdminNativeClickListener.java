/*
 * Passes a click to AdminNativeActivity.onCalibrationClick with the selection spinners, the
 * calibration view, the option checkboxes and text fields, and the direction and open-point lists
 * with their spinners, all stored once at construction. The class has no logic of its own. Its
 * fields only carry these references, plus the action and tool codes, into that one static call.
 */
package ru.sytevio.operator;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class AdminNativeClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final Spinner objectSpinner;
    public final Spinner pointSpinner;
    public final Spinner cameraSpinner;
    public final CameraCalibrationView calibrationView;
    public final CheckBox plates;
    public final CheckBox autoOpen;
    public final CheckBox journal;
    public final CheckBox lowLive;
    public final CheckBox nightMode;
    public final EditText confidence;
    public final EditText reopenDelay;
    public final List<String> directions;
    public final Spinner direction;
    public final List<OperatorApi.PointInfo> openPoints;
    public final Spinner openPoint;
    public final CheckBox idleAlert;
    public final EditText idleSeconds;
    /**
     * action and tool are plain ints passed through unchanged, so any meaning they have comes from
     * onCalibrationClick.
     */
    public final int action;
    public final int tool;
    public final Button button;

    /**
     * Five Spinners, six CheckBoxes and three EditTexts share types, so swapping two of a kind
     * still compiles; this order must match the call in onClick.
     */
    public AdminNativeClickListener(AdminNativeActivity activity, Spinner objectSpinner, Spinner pointSpinner,
            Spinner cameraSpinner, CameraCalibrationView calibrationView, CheckBox plates, CheckBox autoOpen,
            CheckBox journal, CheckBox lowLive, CheckBox nightMode, EditText confidence, EditText reopenDelay,
            List<String> directions, Spinner direction, List<OperatorApi.PointInfo> openPoints, Spinner openPoint,
            CheckBox idleAlert, EditText idleSeconds, int action, int tool, Button button) {
        this.activity = activity;
        this.objectSpinner = objectSpinner;
        this.pointSpinner = pointSpinner;
        this.cameraSpinner = cameraSpinner;
        this.calibrationView = calibrationView;
        this.plates = plates;
        this.autoOpen = autoOpen;
        this.journal = journal;
        this.lowLive = lowLive;
        this.nightMode = nightMode;
        this.confidence = confidence;
        this.reopenDelay = reopenDelay;
        this.directions = directions;
        this.direction = direction;
        this.openPoints = openPoints;
        this.openPoint = openPoint;
        this.idleAlert = idleAlert;
        this.idleSeconds = idleSeconds;
        this.action = action;
        this.tool = tool;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The lists are held by reference, so changes made to them after construction are seen on
        // the next click.
        AdminNativeActivity.onCalibrationClick(activity, objectSpinner, pointSpinner, cameraSpinner, calibrationView, plates, autoOpen, journal, lowLive, nightMode, confidence, reopenDelay, directions, direction, openPoints, openPoint, idleAlert, idleSeconds, action, tool, button, view);
    }
}
