/*
 * Passes the show event of a user form to AdminNativeActivity.onUserFormShown with every control
 * the form holds. These are the display name, role spinner and roles, the point, object and
 * organization box-and-id pairs, password, the enabled and fallback-call boxes, the permission
 * choices and the vehicle and guest limit fields. The user being shown and the permission and
 * limit override maps go with them. Nothing is read or changed here; the listener only bundles
 * these values for one call.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

public final class AdminNativeFormShowListener implements DialogInterface.OnShowListener {
    public final AdminNativeActivity activity;
    public final AlertDialog dialog;
    public final EditText displayName;
    public final Spinner role;
    public final String[] roles;
    public final List<CheckBox> pointBoxes;
    public final List<Integer> pointIds;
    public final List<CheckBox> objectBoxes;
    public final List<Integer> objectIds;
    public final List<CheckBox> organizationBoxes;
    public final List<Integer> organizationIds;
    /**
     * user is stored as given, so a null here reaches the handler unchanged.
     */
    public final OperatorApi.AdminUser user;
    public final EditText password;
    public final CheckBox enabled;
    public final CheckBox fallbackCalls;
    public final String[] permissionKeys;
    public final List<Spinner> permissionChoices;
    /**
     * permissionOverrides maps String keys to Boolean, while both limit override maps below use
     * Integer keys with String values.
     */
    public final Map<String, Boolean> permissionOverrides;
    /**
     * vehicleLimitFields is keyed by Integer while guestLimitFields is a plain list, so the two
     * limit sets reach the handler in different shapes.
     */
    public final Map<Integer, EditText> vehicleLimitFields;
    public final List<EditText> guestLimitFields;
    public final Map<Integer, String> vehicleLimitOverrides;
    public final Map<Integer, String> guestLimitOverrides;

    /**
     * The lists, maps and arrays repeat their types, so a reordering compiles unnoticed.
     * Keep this order identical to onUserFormShown.
     */
    public AdminNativeFormShowListener(AdminNativeActivity activity, AlertDialog dialog, EditText displayName,
            Spinner role, String[] roles, List<CheckBox> pointBoxes, List<Integer> pointIds, List<CheckBox> objectBoxes,
            List<Integer> objectIds, List<CheckBox> organizationBoxes, List<Integer> organizationIds,
            OperatorApi.AdminUser user, EditText password, CheckBox enabled, CheckBox fallbackCalls,
            String[] permissionKeys, List<Spinner> permissionChoices, Map<String, Boolean> permissionOverrides,
            Map<Integer, EditText> vehicleLimitFields, List<EditText> guestLimitFields, Map<Integer,
            String> vehicleLimitOverrides, Map<Integer, String> guestLimitOverrides) {
        this.activity = activity;
        this.dialog = dialog;
        this.displayName = displayName;
        this.role = role;
        this.roles = roles;
        this.pointBoxes = pointBoxes;
        this.pointIds = pointIds;
        this.objectBoxes = objectBoxes;
        this.objectIds = objectIds;
        this.organizationBoxes = organizationBoxes;
        this.organizationIds = organizationIds;
        this.user = user;
        this.password = password;
        this.enabled = enabled;
        this.fallbackCalls = fallbackCalls;
        this.permissionKeys = permissionKeys;
        this.permissionChoices = permissionChoices;
        this.permissionOverrides = permissionOverrides;
        this.vehicleLimitFields = vehicleLimitFields;
        this.guestLimitFields = guestLimitFields;
        this.vehicleLimitOverrides = vehicleLimitOverrides;
        this.guestLimitOverrides = guestLimitOverrides;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The maps and lists are passed by reference, so anything the handler puts into them stays
        // visible to the code that created this listener.
        AdminNativeActivity.onUserFormShown(activity, dialog, displayName, role, roles, pointBoxes, pointIds, objectBoxes, objectIds, organizationBoxes, organizationIds, user, password, enabled, fallbackCalls, permissionKeys, permissionChoices, permissionOverrides, vehicleLimitFields, guestLimitFields, vehicleLimitOverrides, guestLimitOverrides, dialogInterface);
    }
}
