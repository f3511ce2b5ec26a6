/*
 * Defers admin dialog setup until the dialog is shown: the constructor captures the activity, the
 * dialog, its input views, the edited admin user and the role and point lists, and onShow hands
 * them all, with the shown DialogInterface, to MainActivity.setupAdminDialog.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class MainActivityAdminDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final OperatorApi.AdminUser adminUser;
    public final EditText secret;
    public final CheckBox enabled;
    public final Spinner role;
    public final List<String> roles;
    public final List<CheckBox> pointBoxes;
    public final String[] labels;
    public final List<Integer> pointIds;

    /**
     * Lists and the labels array are stored as given, not copied, so edits made to them before the
     * dialog appears are what setupAdminDialog receives.
     */
    public MainActivityAdminDialogListener(MainActivity activity, AlertDialog dialog, EditText name, OperatorApi.AdminUser adminUser, EditText secret, CheckBox enabled, Spinner role, List<String> roles, List<CheckBox> pointBoxes, String[] labels, List<Integer> pointIds) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.adminUser = adminUser;
        this.secret = secret;
        this.enabled = enabled;
        this.role = role;
        this.roles = roles;
        this.pointBoxes = pointBoxes;
        this.labels = labels;
        this.pointIds = pointIds;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.setupAdminDialog(this.activity, this.dialog, this.name, this.adminUser, this.secret, this.enabled, this.role, this.roles, this.pointBoxes, this.labels, this.pointIds, dialogInterface);
    }
}
