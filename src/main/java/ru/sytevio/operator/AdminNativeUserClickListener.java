package ru.sytevio.operator;

import android.view.View;

import java.util.List;

import org.json.JSONArray;

/**
 * Passes a user click to AdminNativeActivity.onUserClick with the user, list, info and JSONArray
 * fixed at construction.
 */
public final class AdminNativeUserClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final OperatorApi.AdminUser user;
    public final List list;
    public final OperatorApi.UserInfo info;
    public final JSONArray array;

    public AdminNativeUserClickListener(AdminNativeActivity activity, OperatorApi.AdminUser user, List list,
            OperatorApi.UserInfo info, JSONArray array) {
        this.activity = activity;
        this.user = user;
        this.list = list;
        this.info = info;
        this.array = array;
    }

    @Override
    public final void onClick(View view) {
        AdminNativeActivity.onUserClick(activity, user, list, info, array, view);
    }}
