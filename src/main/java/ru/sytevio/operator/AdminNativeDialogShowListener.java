/*
 * Waits until a dialog is shown and then hands AdminNativeActivity.onDialogShown the dialog, the
 * login, password and display-name fields, the role spinner with its roles array, and the three
 * box-and-id list pairs for points, objects and organizations. Because it runs at show time, the
 * dialog has already been built when the handler receives it.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class AdminNativeDialogShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText login;
    public final EditText password;
    public final Spinner role;
    public final String[] roles;
    public final List<CheckBox> pointBoxes;
    public final List<Integer> pointIds;
    public final List<CheckBox> objectBoxes;
    public final List<Integer> objectIds;
    public final List<CheckBox> organizationBoxes;
    public final List<Integer> organizationIds;
    public final EditText displayName;

    /**
     * The six lists are three pairs of boxes and ids, so two of a kind cannot be told apart by
     * type. Their position alone decides which role the handler gives each one.
     */
    public AdminNativeDialogShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText login,
            EditText password, Spinner role, String[] roles, List<CheckBox> pointBoxes, List<Integer> pointIds,
            List<CheckBox> objectBoxes, List<Integer> objectIds, List<CheckBox> organizationBoxes,
            List<Integer> organizationIds, EditText displayName) {
        this.activity = activity;
        this.dialog = dialog;
        this.login = login;
        this.password = password;
        this.role = role;
        this.roles = roles;
        this.pointBoxes = pointBoxes;
        this.pointIds = pointIds;
        this.objectBoxes = objectBoxes;
        this.objectIds = objectIds;
        this.organizationBoxes = organizationBoxes;
        this.organizationIds = organizationIds;
        this.displayName = displayName;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // dialog is the AlertDialog stored at construction, and dialogInterface is whatever
        // Android passes to onShow. Both are forwarded, so the handler can use either one.
        AdminNativeActivity.onDialogShown(activity, dialog, login, password, role, roles, pointBoxes, pointIds, objectBoxes, objectIds, organizationBoxes, organizationIds, displayName, dialogInterface);
    }
}
