/*
 * Only binds fixed values to a View.OnClickListener; all behavior is in the static handler it
 * calls.
 */
package ru.sytevio.operator;

import android.view.View;

import java.util.List;

import org.json.JSONArray;

/**
 * Passes a user click to AdminNativeActivity.onUserClick with the user, the objects, the admin and
 * the permission keys fixed at construction.
 */
public final class AdminNativeUserClickListener implements View.OnClickListener {
    public final AdminNativeActivity activity;
    public final OperatorApi.AdminUser user;
    public final List<OperatorApi.ObjectInfo> objects;
    public final OperatorApi.UserInfo admin;
    /**
     * permissionKeys is a JSONArray here, unlike the String[] of the same name in
     * AdminNativeFormShowListener.
     */
    public final JSONArray permissionKeys;

    public AdminNativeUserClickListener(AdminNativeActivity activity, OperatorApi.AdminUser user,
            List<OperatorApi.ObjectInfo> objects, OperatorApi.UserInfo admin, JSONArray permissionKeys) {
        this.activity = activity;
        this.user = user;
        this.objects = objects;
        this.admin = admin;
        this.permissionKeys = permissionKeys;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed after all the stored values.
        AdminNativeActivity.onUserClick(activity, user, objects, admin, permissionKeys, view);
    }
}
