package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Defers AdminNativeActivity.onDialogShown until the dialog is on screen. It hands over the
 * captured widgets, the values array and six lists.
 */
public final class AdminNativeDialogShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText login;
    public final EditText password;
    public final Spinner role;
    public final String[] roles;
    public final List pointBoxes;
    public final List pointIds;
    public final List objectBoxes;
    public final List objectIds;
    public final List organizationBoxes;
    public final List organizationIds;
    public final EditText displayName;

    /**
     * The six List parameters are raw and cannot be told apart by type. Their position alone
     * decides which role the handler gives each one.
     */
    public AdminNativeDialogShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText login,
            EditText password, Spinner role, String[] roles, List pointBoxes, List pointIds, List objectBoxes,
            List objectIds, List organizationBoxes, List organizationIds, EditText displayName) {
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
        AdminNativeActivity.onDialogShown(activity, dialog, login, password, role, roles, pointBoxes, pointIds, objectBoxes, objectIds, organizationBoxes, organizationIds, displayName, dialogInterface);
    }
}
