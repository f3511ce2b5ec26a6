package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

/**
 * Calls AdminNativeActivity.onEditDialogShown once the dialog appears. It passes two EditTexts,
 * two CheckBoxes, four lists and the JSONObject captured at construction.
 */
public final class AdminNativeEditShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText editText;
    public final EditText editText1;
    public final CheckBox checkBox;
    public final CheckBox checkBox1;
    public final List list;
    public final List list1;
    public final List list2;
    public final List list3;
    public final JSONObject data;

    /**
     * Same-typed pairs and four raw lists leave argument order as the only thing tying each value
     * to its role.
     */
    public AdminNativeEditShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText editText,
            EditText editText1, CheckBox checkBox, CheckBox checkBox1, List list, List list1, List list2, List list3,
            JSONObject data) {
        this.activity = activity;
        this.dialog = dialog;
        this.editText = editText;
        this.editText1 = editText1;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.list = list;
        this.list1 = list1;
        this.list2 = list2;
        this.list3 = list3;
        this.data = data;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AdminNativeActivity.onEditDialogShown(activity, dialog, editText, editText1, checkBox, checkBox1, list, list1, list2, list3, data, dialogInterface);
    }}
