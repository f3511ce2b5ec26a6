package ru.sytevio.operator;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Forwards a click to AdminNativeActivity.onCalibrationClick with every widget and value captured
 * at construction, plus the clicked View.
 */
public final class AdminNativeClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final Spinner spinner;
    public final Spinner spinner1;
    public final Spinner spinner2;
    public final CameraCalibrationView calibrationView;
    public final CheckBox checkBox;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final EditText editText;
    public final EditText editText1;
    public final List list;
    public final Spinner spinner3;
    public final List list1;
    public final Spinner spinner4;
    public final CheckBox checkBox5;
    public final EditText editText2;
    public final int index;
    public final int index1;
    public final Button button;

    /**
     * There are twenty-one positional arguments with repeated types: six CheckBoxes, five
     * Spinners, three EditTexts, two Lists and two ints. Only their order tells them apart, so it
     * must mirror onCalibrationClick.
     */
    public AdminNativeClickListener(AdminNativeActivity activity, Spinner spinner, Spinner spinner1, Spinner spinner2,
            CameraCalibrationView calibrationView, CheckBox checkBox, CheckBox checkBox1, CheckBox checkBox2,
            CheckBox checkBox3, CheckBox checkBox4, EditText editText, EditText editText1, List list, Spinner spinner3,
            List list1, Spinner spinner4, CheckBox checkBox5, EditText editText2, int index, int index1,
            Button button) {
        this.activity = activity;
        this.spinner = spinner;
        this.spinner1 = spinner1;
        this.spinner2 = spinner2;
        this.calibrationView = calibrationView;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.editText = editText;
        this.editText1 = editText1;
        this.list = list;
        this.spinner3 = spinner3;
        this.list1 = list1;
        this.spinner4 = spinner4;
        this.checkBox5 = checkBox5;
        this.editText2 = editText2;
        this.index = index;
        this.index1 = index1;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended last. The stored button is also passed, so the handler
        // receives both.
        AdminNativeActivity.onCalibrationClick(activity, spinner, spinner1, spinner2, calibrationView, checkBox, checkBox1, checkBox2, checkBox3, checkBox4, editText, editText1, list, spinner3, list1, spinner4, checkBox5, editText2, index, index1, button, view);
    }}
