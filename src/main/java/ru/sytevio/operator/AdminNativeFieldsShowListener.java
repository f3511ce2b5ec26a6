package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Defers AdminNativeActivity.onFieldsDialogShown until the dialog is shown. It passes twelve
 * EditTexts, a Spinner, three CheckBoxes and the JSONObject.
 */
public final class AdminNativeFieldsShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText editText;
    public final EditText editText1;
    public final EditText editText2;
    public final EditText editText3;
    public final EditText editText4;
    public final EditText editText5;
    public final EditText editText6;
    public final EditText editText7;
    public final EditText editText8;
    public final EditText editText9;
    public final EditText editText10;
    public final EditText editText11;
    public final Spinner spinner;
    public final CheckBox checkBox;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final JSONObject data;

    /**
     * The twelve EditTexts, editText to editText11, are distinguished only by position. Inserting
     * or dropping one shifts every later field, so change this constructor, the fields and the
     * handler together.
     */
    public AdminNativeFieldsShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText editText,
            EditText editText1, EditText editText2, EditText editText3, EditText editText4, EditText editText5,
            EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10,
            EditText editText11, Spinner spinner, CheckBox checkBox, CheckBox checkBox1, CheckBox checkBox2,
            JSONObject data) {
        this.activity = activity;
        this.dialog = dialog;
        this.editText = editText;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.editText8 = editText8;
        this.editText9 = editText9;
        this.editText10 = editText10;
        this.editText11 = editText11;
        this.spinner = spinner;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.data = data;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Arguments go out in declaration order, with the shown DialogInterface appended.
        AdminNativeActivity.onFieldsDialogShown(activity, dialog, editText, editText1, editText2, editText3, editText4, editText5, editText6, editText7, editText8, editText9, editText10, editText11, spinner, checkBox, checkBox1, checkBox2, data, dialogInterface);
    }}
