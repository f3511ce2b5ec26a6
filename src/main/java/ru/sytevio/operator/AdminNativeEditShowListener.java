/*
 * Forwards the show event of an edit dialog to AdminNativeActivity.onEditDialogShown with the name
 * and stream fields, the low-live and call-camera boxes, the text fields with their keys, the
 * point boxes with their ids, and the camera JSON.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

public final class AdminNativeEditShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final EditText stream;
    public final CheckBox lowLive;
    public final CheckBox callCamera;
    public final List<EditText> texts;
    public final List<String> keys;
    public final List<CheckBox> pointBoxes;
    public final List<Integer> pointIds;
    /**
     * camera is the JSONObject given at construction and is held by reference, not copied.
     */
    public final JSONObject camera;

    /**
     * Same-typed pairs, two of them lists, leave argument order as the only thing tying each value
     * to its role.
     */
    public AdminNativeEditShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText name, EditText stream,
            CheckBox lowLive, CheckBox callCamera, List<EditText> texts, List<String> keys, List<CheckBox> pointBoxes,
            List<Integer> pointIds, JSONObject camera) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.stream = stream;
        this.lowLive = lowLive;
        this.callCamera = callCamera;
        this.texts = texts;
        this.keys = keys;
        this.pointBoxes = pointBoxes;
        this.pointIds = pointIds;
        this.camera = camera;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // dialog is the one stored here and dialogInterface is the one Android supplies at show
        // time; both reach the handler, after all stored values.
        AdminNativeActivity.onEditDialogShown(activity, dialog, name, stream, lowLive, callCamera, texts, keys, pointBoxes, pointIds, camera, dialogInterface);
    }
}
