/*
 * Passes a confirm click to AdminNativeActivity.onSaveConfirmClick with the name, site, extension,
 * call-camera and unavailable fields, the guest and courier boxes, the object list and spinner,
 * the point JSON and the owning dialog. It holds the same set of values as
 * AdminNativeOnShowSaveListener, but the dialog comes last here instead of second.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

public final class AdminNativeConfirmClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final EditText name;
    /**
     * index, objectChoice and mode are passed unchanged; the handler gives them their meaning.
     */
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
    public final AlertDialog dialog;

    /**
     * Five EditTexts, two CheckBoxes and the ints index and mode repeat types, so only their order
     * keeps them apart, and it must match the call in onClick.
     */
    public AdminNativeConfirmClickListener(AdminNativeActivity activity, EditText name, int index, boolean objectChoice,
            JSONObject point, List<OperatorApi.ObjectInfo> objects, Spinner object, EditText site, EditText extension,
            EditText callCamera, EditText unavailable, CheckBox guests, CheckBox couriers, int mode,
            AlertDialog dialog) {
        this.activity = activity;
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
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AdminNativeActivity.onSaveConfirmClick(activity, name, index, objectChoice, point, objects, object, site, extension, callCamera, unavailable, guests, couriers, mode, dialog, view);
    }
}
