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
    public final EditText editText;
    public final EditText editText1;
    public final Spinner spinner;
    public final String[] values;
    public final List list;
    public final List list1;
    public final List list2;
    public final List list3;
    public final List list4;
    public final List list5;
    public final EditText editText2;

    /**
     * The six List parameters are raw and cannot be told apart by type. Their position alone
     * decides which role the handler gives each one.
     */
    public AdminNativeDialogShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText editText,
            EditText editText1, Spinner spinner, String[] values, List list, List list1, List list2, List list3,
            List list4, List list5, EditText editText2) {
        this.activity = activity;
        this.dialog = dialog;
        this.editText = editText;
        this.editText1 = editText1;
        this.spinner = spinner;
        this.values = values;
        this.list = list;
        this.list1 = list1;
        this.list2 = list2;
        this.list3 = list3;
        this.list4 = list4;
        this.list5 = list5;
        this.editText2 = editText2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AdminNativeActivity.onDialogShown(activity, dialog, editText, editText1, spinner, values, list, list1, list2, list3, list4, list5, editText2, dialogInterface);
    }}
