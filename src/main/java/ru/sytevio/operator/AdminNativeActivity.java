package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin screen: users, cameras and the journal.
 */
public class AdminNativeActivity extends CallAwareActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    static void onButtonClick(AdminNativeActivity activity, int index, String text, TextView textView, TextView textView1, Button button, View view) {
    }

    static void onUserClick(AdminNativeActivity activity, OperatorApi.AdminUser user, List list, OperatorApi.UserInfo info, JSONArray array, View view) {
    }

    static void onUserFormShown(AdminNativeActivity activity, AlertDialog dialog, EditText editText, Spinner spinner, String[] values, List list, List list1, List list2, List list3, List list4, List list5, OperatorApi.AdminUser user, EditText editText1, CheckBox checkBox, CheckBox checkBox1, String[] values1, List list6, Map map, Map map1, List list7, Map map2, Map map3, DialogInterface dialogInterface) {
    }

    static void onDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText editText, EditText editText1, Spinner spinner, String[] values, List list, List list1, List list2, List list3, List list4, List list5, EditText editText2, DialogInterface dialogInterface) {
    }

    static void onCalibrationClick(AdminNativeActivity activity, Spinner spinner, Spinner spinner1, Spinner spinner2, CameraCalibrationView calibrationView, CheckBox checkBox, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, EditText editText, EditText editText1, List list, Spinner spinner3, List list1, Spinner spinner4, CheckBox checkBox5, EditText editText2, int index, int index1, Button button, View view) {
    }

    static void refreshViews(AdminNativeActivity activity, Spinner spinner, Spinner spinner1, Spinner spinner2, TextView textView, TextView textView1, Spinner spinner3, Spinner spinner4, TextView textView2, TextView textView3, CheckBox checkBox, TextView textView4, LinearLayout layout) {
    }

    static void onEditDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText editText, EditText editText1, CheckBox checkBox, CheckBox checkBox1, List list, List list1, List list2, List list3, JSONObject data, DialogInterface dialogInterface) {
    }

    static void onFieldsDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText editText, EditText editText1, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10, EditText editText11, Spinner spinner, CheckBox checkBox, CheckBox checkBox1, CheckBox checkBox2, JSONObject data, DialogInterface dialogInterface) {
    }

    static void onSaveDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText textField, int index, boolean enabled, JSONObject data, List items, Spinner spinner, EditText textField1, EditText textField2, EditText textField3, EditText textField4, CheckBox checkBox, CheckBox checkBox1, int mode, DialogInterface dialogInterface) {
    }

    static void onSaveConfirmClick(AdminNativeActivity activity, EditText editText, int index, boolean enabled, JSONObject data, List items, Spinner spinner, EditText editText1, EditText editText2, EditText editText3, EditText editText4, CheckBox checkBox, CheckBox checkBox1, int mode, AlertDialog dialog, View view) {
    }
}
