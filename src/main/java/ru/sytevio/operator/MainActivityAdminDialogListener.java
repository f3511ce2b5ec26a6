package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Runs MainActivity.setupAdminDialog from onShow rather than at build time, because an
 * AlertDialog's buttons exist only once it is shown. The lists and labels are passed by reference,
 * and the DialogInterface given to onShow is passed along as the last argument.
 */
public final class MainActivityAdminDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog alertDialog;
    public final EditText editText;
    public final OperatorApi.AdminUser adminUser;
    public final EditText editText2;
    public final CheckBox checkBox;
    public final Spinner spinner;
    public final List list;
    public final List list2;
    public final String[] labels;
    public final List list3;

    public MainActivityAdminDialogListener(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, OperatorApi.AdminUser adminUser, EditText editText2, CheckBox checkBox, Spinner spinner, List list, List list2, String[] labels, List list3) {
        this.activity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.adminUser = adminUser;
        this.editText2 = editText2;
        this.checkBox = checkBox;
        this.spinner = spinner;
        this.list = list;
        this.list2 = list2;
        this.labels = labels;
        this.list3 = list3;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.setupAdminDialog(this.activity, this.alertDialog, this.editText, this.adminUser, this.editText2, this.checkBox, this.spinner, this.list, this.list2, this.labels, this.list3, dialogInterface);
    }
}
