package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

/**
 * Defers AdminNativeActivity.onUserFormShown until the dialog is shown. It captures the user, two
 * string arrays, eight lists and four maps.
 */
public final class AdminNativeFormShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText editText;
    public final Spinner spinner;
    public final String[] values;
    public final List list;
    public final List list1;
    public final List list2;
    public final List list3;
    public final List list4;
    public final List list5;
    public final OperatorApi.AdminUser user;
    public final EditText editText1;
    public final CheckBox checkBox;
    public final CheckBox checkBox1;
    public final String[] values1;
    public final List list6;
    public final Map map;
    public final Map map1;
    public final List list7;
    public final Map map2;
    public final Map map3;

    /**
     * The lists, maps and arrays are raw types that repeat, so a reordering compiles unnoticed.
     * Keep this order identical to onUserFormShown.
     */
    public AdminNativeFormShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText editText,
            Spinner spinner, String[] values, List list, List list1, List list2, List list3, List list4, List list5,
            OperatorApi.AdminUser user, EditText editText1, CheckBox checkBox, CheckBox checkBox1, String[] values1,
            List list6, Map map, Map map1, List list7, Map map2, Map map3) {
        this.activity = activity;
        this.dialog = dialog;
        this.editText = editText;
        this.spinner = spinner;
        this.values = values;
        this.list = list;
        this.list1 = list1;
        this.list2 = list2;
        this.list3 = list3;
        this.list4 = list4;
        this.list5 = list5;
        this.user = user;
        this.editText1 = editText1;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.values1 = values1;
        this.list6 = list6;
        this.map = map;
        this.map1 = map1;
        this.list7 = list7;
        this.map2 = map2;
        this.map3 = map3;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // This class does no checks: every value, the user included, is passed on exactly as
        // given.
        AdminNativeActivity.onUserFormShown(activity, dialog, editText, spinner, values, list, list1, list2, list3, list4, list5, user, editText1, checkBox, checkBox1, values1, list6, map, map1, list7, map2, map3, dialogInterface);
    }}
