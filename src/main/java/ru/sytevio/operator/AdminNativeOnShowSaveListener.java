/*
 * Passes the show event of a save dialog to AdminNativeActivity.onSaveDialogShown with the name,
 * site, extension, call-camera and unavailable fields, the guest and courier boxes, the object
 * list and spinner, the point JSON and the index, objectChoice and mode values. It holds the same
 * set of values as AdminNativeConfirmClickListener, with the dialog second rather than last.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

public final class AdminNativeOnShowSaveListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final int index;
    public final boolean objectChoice;
    public final JSONObject point;
    public final List<OperatorApi.ObjectInfo> objects;
    public final Spinner object;
    public final EditText site;
    public final EditText extension;
    public final EditText callCamera;
    public final EditText unavailable;
    public final CheckBox guests;
    public final CheckBox couriers;
    public final int mode;

    /**
     * Five EditTexts, two CheckBoxes and the ints index and mode share types, so only their order
     * tells them apart, and it must match the call in onShow.
     */
    public AdminNativeOnShowSaveListener(AdminNativeActivity activity, AlertDialog dialog, EditText name, int index,
            boolean objectChoice, JSONObject point, List<OperatorApi.ObjectInfo> objects, Spinner object, EditText site,
            EditText extension, EditText callCamera, EditText unavailable, CheckBox guests, CheckBox couriers,
            int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.index = index;
        this.objectChoice = objectChoice;
        this.point = point;
        this.objects = objects;
        this.object = object;
        this.site = site;
        this.extension = extension;
        this.callCamera = callCamera;
        this.unavailable = unavailable;
        this.guests = guests;
        this.couriers = couriers;
        this.mode = mode;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // dialogInterface, which Android supplies when the dialog appears, is added after mode as
        // the last argument.
        AdminNativeActivity.onSaveDialogShown(activity, dialog, name, index, objectChoice, point, objects, object, site, extension, callCamera, unavailable, guests, couriers, mode, dialogInterface);
    }
}
