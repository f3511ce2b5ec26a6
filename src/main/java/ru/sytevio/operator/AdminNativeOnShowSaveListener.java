package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

/**
 * Carries the save dialog's widgets and state to AdminNativeActivity.onSaveDialogShown once the
 * dialog appears. It holds no logic of its own.
 */
public final class AdminNativeOnShowSaveListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText textField;
    public final int index;
    public final boolean enabled;
    public final JSONObject data;
    public final List items;
    public final Spinner spinner;
    public final EditText textField1;
    public final EditText textField2;
    public final EditText textField3;
    public final EditText textField4;
    public final CheckBox checkBox;
    public final CheckBox checkBox1;
    public final int mode;

    /**
     * Several parameters share a type (five EditTexts, two CheckBoxes, two ints), so swapped
     * arguments still compile. Keep this order identical to onSaveDialogShown.
     */
    public AdminNativeOnShowSaveListener(AdminNativeActivity activity, AlertDialog dialog, EditText textField, int index,
            boolean enabled, JSONObject data, List items, Spinner spinner, EditText textField1, EditText textField2,
            EditText textField3, EditText textField4, CheckBox checkBox, CheckBox checkBox1, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.textField = textField;
        this.index = index;
        this.enabled = enabled;
        this.data = data;
        this.items = items;
        this.spinner = spinner;
        this.textField1 = textField1;
        this.textField2 = textField2;
        this.textField3 = textField3;
        this.textField4 = textField4;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.mode = mode;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The shown DialogInterface goes last, after every captured value.
        AdminNativeActivity.onSaveDialogShown(activity, dialog, textField, index, enabled, data, items, spinner, textField1, textField2, textField3, textField4, checkBox, checkBox1, mode, dialogInterface);
    }}
