/*
 * Passes a form of object, point and camera fields to AdminNativeActivity.onFieldsDialogShown once
 * its dialog is shown. The twelve text fields, the voice spinner, the guests, couriers and
 * low-live boxes and the data JSON are stored at construction. They are forwarded in that order,
 * followed by the dialog Android reports. Nothing is read or checked here, so an empty field or a
 * null data object reaches the handler as it is.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class AdminNativeFieldsShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText objectName;
    public final EditText address;
    public final EditText zone;
    public final EditText pointName;
    public final EditText site;
    public final EditText extension;
    public final EditText callCamera;
    public final EditText unavailable;
    public final EditText stream;
    public final EditText cameraName;
    public final EditText ip;
    public final EditText model;
    /**
     * voice is the only Spinner and sits between the text fields and the check boxes in every
     * argument list.
     */
    public final Spinner voice;
    public final CheckBox guests;
    public final CheckBox couriers;
    public final CheckBox lowLive;
    /**
     * data is held by reference, so any change the handler makes to it is visible to the code that
     * built this listener.
     */
    public final JSONObject data;

    /**
     * The twelve EditTexts, objectName to model, are distinguished only by position. Inserting
     * or dropping one shifts every later field, so change this constructor, the fields and the
     * handler together.
     */
    public AdminNativeFieldsShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText objectName,
            EditText address, EditText zone, EditText pointName, EditText site, EditText extension, EditText callCamera,
            EditText unavailable, EditText stream, EditText cameraName, EditText ip, EditText model, Spinner voice,
            CheckBox guests, CheckBox couriers, CheckBox lowLive, JSONObject data) {
        this.activity = activity;
        this.dialog = dialog;
        this.objectName = objectName;
        this.address = address;
        this.zone = zone;
        this.pointName = pointName;
        this.site = site;
        this.extension = extension;
        this.callCamera = callCamera;
        this.unavailable = unavailable;
        this.stream = stream;
        this.cameraName = cameraName;
        this.ip = ip;
        this.model = model;
        this.voice = voice;
        this.guests = guests;
        this.couriers = couriers;
        this.lowLive = lowLive;
        this.data = data;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AdminNativeActivity.onFieldsDialogShown(activity, dialog, objectName, address, zone, pointName, site, extension, callCamera, unavailable, stream, cameraName, ip, model, voice, guests, couriers, lowLive, data, dialogInterface);
    }
}
