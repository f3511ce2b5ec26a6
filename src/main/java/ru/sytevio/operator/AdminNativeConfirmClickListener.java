package ru.sytevio.operator;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

/**
 * Forwards the save-confirmation click to AdminNativeActivity.onSaveConfirmClick. It carries the
 * same values as AdminNativeOnShowSaveListener, but here the dialog comes last instead of second.
 */
public final class AdminNativeConfirmClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final EditText editText;
    public final int index;
    public final boolean enabled;
    public final JSONObject data;
    public final List items;
    public final Spinner spinner;
    public final EditText editText1;
    public final EditText editText2;
    public final EditText editText3;
    public final EditText editText4;
    public final CheckBox checkBox;
    public final CheckBox checkBox1;
    public final int mode;
    public final AlertDialog dialog;

    /**
     * Five EditTexts, two CheckBoxes and two ints sit in a row, and swaps among them compile. Keep
     * the order aligned with onSaveConfirmClick.
     */
    public AdminNativeConfirmClickListener(AdminNativeActivity activity, EditText editText, int index, boolean enabled,
            JSONObject data, List items, Spinner spinner, EditText editText1, EditText editText2, EditText editText3,
            EditText editText4, CheckBox checkBox, CheckBox checkBox1, int mode, AlertDialog dialog) {
        this.activity = activity;
        this.editText = editText;
        this.index = index;
        this.enabled = enabled;
        this.data = data;
        this.items = items;
        this.spinner = spinner;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AdminNativeActivity.onSaveConfirmClick(activity, editText, index, enabled, data, items, spinner, editText1, editText2, editText3, editText4, checkBox, checkBox1, mode, dialog, view);
    }}
