/*
 * Builds the admin screen in code, with users, cameras and journal sections switched by tab
 * buttons, after a worker thread confirms the signed-in user is an admin. Each switch bumps
 * generation and clears the content, then a loader runs its requests through work(); results come
 * back through post(), which drops them when the section changed or the screen is gone. The
 * cameras section keeps a catalog, three chained spinners and the loaded camera settings.
 * refreshViews fills these spinners and starts loadCamera whenever the selected stream differs
 * from loadedStream. Edit dialogs arm their save button once shown and save through submit(),
 * which keeps the dialog open with the reason on a field when the server refuses. The static on…
 * methods take the activity and its widgets as arguments instead of reading fields.
 */
package ru.sytevio.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The admin screen: users, cameras and the journal. Only admins get past the check in onCreate;
 * network calls run on worker threads and their results are shown on the UI thread.
 */
public class AdminNativeActivity extends CallAwareActivity {
    /**
     * Section indices follow the tab order of the names array in onCreate, and onButtonClick picks
     * the loader by them.
     */
    static final int SECTION_USERS = 0;
    static final int SECTION_CAMERAS = 1;
    static final int SECTION_JOURNAL = 2;
    /** What a calibration button does (AdminNativeClickListener.index); the tool buttons' second int is their tool. */
    static final int ACTION_TOOL = 0;
    static final int ACTION_REVERSE = 1;
    static final int ACTION_CLEAR = 2;
    /**
     * In onCalibrationClick, ACTION_SAVE is the fall-through case: any action other than tool,
     * reverse or clear sends the settings.
     */
    static final int ACTION_SAVE = 3;
    /** The point dialog creates a point or edits the selected one. */
    static final int MODE_NEW = 0;
    static final int MODE_EDIT = 1;
    /**
     * Path prefix for the AdminApi calls, joined with "cameras/…", "points", "objects/…" or
     * "journal".
     */
    static final String NATIVE = "/operator-api/v1/admin/native/";
    /**
     * ROLES and ROLE_LABELS are parallel: a role spinner position i stands for ROLES[i], and the
     * spinner shows ROLE_LABELS[i].
     */
    static final String[] ROLES = {"admin", "base_operator", "operator", "user", "guest"};
    static final String[] ROLE_LABELS = {"Администратор", "Старший оператор", "Оператор", "Житель", "Гость"};
    /**
     * Positions of the permission override spinner: 0 clears the override, 1 stores true, 2 stores
     * false, as read back in onUserFormShown.
     */
    private static final String[] OVERRIDE_LABELS = {"По роли", "Разрешено", "Запрещено"};
    /**
     * DIRECTIONS and DIRECTION_LABELS are parallel; the saved direction is DIRECTIONS at the
     * direction spinner's position.
     */
    private static final String[] DIRECTIONS = {"in", "out", "both"};
    private static final String[] DIRECTION_LABELS = {"Въезд", "Выезд", "В обе стороны"};
    /**
     * VOICE_STATUSES and VOICE_LABELS are parallel; a status missing from the list selects
     * position 0, "off".
     */
    private static final String[] VOICE_STATUSES = {"off", "online", "offline"};
    private static final String[] VOICE_LABELS = {"Выключена", "На связи", "Не на связи"};
    /**
     * ACTIVE tints the current tab, the chosen tool and primary buttons; IDLE tints the rest.
     */
    private static final int ACTIVE = Color.rgb(34, 151, 92);
    private static final int IDLE = Color.rgb(47, 65, 80);

    /**
     * Work is a Runnable that may throw checked exceptions, so the network calls inside need no
     * try; work() and submit() catch and report them.
     */
    interface Work { void run() throws Exception; }

    /**
     * Journal row images; their targets are cleared on each section switch and each journal
     * redraw, and the loader is closed in onDestroy.
     */
    private final JournalThumbnails thumbnails = new JournalThumbnails();
    /**
     * The three tab buttons in section order; onButtonClick tints the pressed one and admit
     * enables them all.
     */
    private final List<Button> sectionButtons = new ArrayList<>();
    private LinearLayout content;
    private TextView state;
    /**
     * The admin, set in admit before any tab is enabled; access() offers its organization ids in
     * the user dialogs.
     */
    private OperatorApi.UserInfo me;
    /** Counts section switches; a worker's result for an older section is dropped. */
    private int generation;

    // The cameras section: the catalog, the camera whose settings are shown and its widgets.
    private List<OperatorApi.ObjectInfo> catalog = new ArrayList<>();
    /**
     * The selected object's points; this list is the adapter list of the "opens point" spinner, so
     * refreshViews refills it in place and then notifies the adapter.
     */
    private final List<OperatorApi.PointInfo> openPoints = new ArrayList<>();
    /**
     * Holds only the arrow and barrier buttons, so the tint loop in onCalibrationClick marks the
     * chosen tool and leaves reverse and clear alone.
     */
    private final List<Button> toolButtons = new ArrayList<>();
    private Spinner objectSpinner, pointSpinner, cameraSpinner;
    private CameraCalibrationView calibration;
    private CheckBox plates, autoOpen, journal, nightMode, idleAlert;
    private EditText confidence, reopenDelay, idleSeconds;
    /**
     * Set in buildCameras; reloadCatalog and loadCamera run it from their posts, so buildCameras
     * must run before them, as loadCameras does.
     */
    private AdminNativeRefreshRunnable refresh;
    /**
     * Stream id of the camera whose settings were last requested; null makes the next refresh load
     * the selected camera again.
     */
    private String loadedStream;
    /**
     * True while refreshViews refills the spinners, so their selection listener does not start
     * another refresh inside one.
     */
    private boolean filling;
    /**
     * Settings JSON of loadedStream; null while its load is in flight, and refreshViews then skips
     * applying it.
     */
    private JSONObject settings;
    /**
     * Caption for the calibration frame, set when a camera load lands and shown by refreshViews.
     */
    private String frameNote = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OperatorApi is initialised here, before the worker below calls OperatorApi.me.
        OperatorApi.init(this);
        LinearLayout root = vertical();
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setBackgroundColor(Color.rgb(13, 19, 25));
        TextView title = label("Администрирование", 24);
        state = label("Проверка доступа…", 16);
        root.addView(title);
        root.addView(state);
        LinearLayout tabs = new LinearLayout(this);
        String[] names = {"Пользователи", "Камеры", "Журнал"};
        // Tabs start disabled until admit confirms an admin; each listener gets its index, which
        // becomes the section index in onButtonClick.
        for (int i = 0; i < names.length; i++) {
            Button tab = button(names[i], IDLE);
            tab.setTextSize(15);
            tab.setEnabled(false);
            tab.setOnClickListener(new AdminNativeButtonClickListener(this, i, names[i], title, state, tab));
            sectionButtons.add(tab);
            // Width 0 with weight 1 splits the row evenly among the three tabs.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            tabs.addView(tab, params);
        }
        root.addView(tabs);
        ScrollView scroll = new ScrollView(this);
        content = vertical();
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all height left under the title, state line
        // and tabs.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The access check is a network call and runs on its own thread; refusal stays null only
        // for an admin, and user stays null when the call throws.
        new Thread(() -> {
            OperatorApi.UserInfo user = null;
            String refusal;
            try {
                user = OperatorApi.me();
                refusal = user.isAdmin() ? null : "Раздел доступен только администраторам";
            } catch (Exception e) {
                refusal = "Нет доступа: " + reason(e);
            }
            // Copies into effectively final locals so the UI lambda can capture them.
            OperatorApi.UserInfo admin = user;
            String why = refusal;
            runOnUiThread(() -> admit(admin, why));
        }, "admin-native").start();
    }

    /** Opens the users section for an admin; anyone else sees why and the screen closes. */
    private void admit(OperatorApi.UserInfo user, String refusal) {
        // The check can finish after the screen is destroyed; then no view is touched.
        if (isDestroyed()) return;
        if (refusal != null) {
            state.setText(refusal);
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        me = user;
        for (Button tab : sectionButtons) tab.setEnabled(true);
        // performClick runs the users tab's listener, the same path as a tap, so tint, generation
        // and loading happen as usual.
        sectionButtons.get(SECTION_USERS).performClick();
    }

    @Override
    protected void onDestroy() {
        thumbnails.close();
        super.onDestroy();
    }

    /**
     * Switches section: tints the pressed tab, bumps generation, clears thumbnail targets and
     * content, then starts the loader. With generation 3, a users load started earlier posts with
     * 3, but the switch made it 4, so post() drops that result.
     */
    static void onButtonClick(AdminNativeActivity activity, int index, String title, TextView titleView, TextView stateView, Button button, View view) {
        titleView.setText(title);
        stateView.setText("Загрузка…");
        for (Button tab : activity.sectionButtons)
            tab.setBackgroundTintList(ColorStateList.valueOf(tab == button ? ACTIVE : IDLE));
        activity.generation++;
        activity.thumbnails.clearTargets();
        activity.content.removeAllViews();
        // Any index other than users or cameras opens the journal.
        if (index == SECTION_USERS) activity.loadUsers();
        else if (index == SECTION_CAMERAS) activity.loadCameras();
        else activity.loadJournal();
    }

    // Users.

    private void loadUsers() {
        // Both requests run on one worker; if either throws, work() shows the error in the state
        // line and showUsers is not called.
        int started = generation;
        work(() -> {
            List<OperatorApi.AdminUser> users = OperatorApi.loadUsers();
            List<OperatorApi.ObjectInfo> objects = OperatorApi.loadCatalog();
            post(started, () -> showUsers(users, objects));
        });
    }

    private void showUsers(List<OperatorApi.AdminUser> users, List<OperatorApi.ObjectInfo> objects) {
        // Clearing again matters because a save reloads users through loadUsers without
        // onButtonClick, so the old rows must go.
        content.removeAllViews();
        Button create = button("Новый пользователь", ACTIVE);
        create.setOnClickListener(v -> openCreateDialog(objects));
        content.addView(create);
        // The permission keys the users have or override, "*" aside: each gets an override choice.
        Set<String> keys = new TreeSet<>();
        for (OperatorApi.AdminUser user : users) {
            keys.addAll(user.permissions);
            keys.addAll(user.permissionOverrides.keySet());
        }
        keys.remove("*");
        // The TreeSet gives a sorted, duplicate-free order; for permissions {b, a} and an override
        // on c the keys are a, b, c, and every user form lists them in that order.
        JSONArray permissionKeys = new JSONArray(keys);
        for (OperatorApi.AdminUser user : users) {
            Button row = button(user.displayName + " · " + user.username + "\n" + roleLabel(user.role)
                    + (user.enabled ? "" : " · отключён"), IDLE);
            row.setTextSize(16);
            // Each row's listener carries the same objects, admin and key array, and onUserClick
            // opens that user's form with them.
            row.setOnClickListener(new AdminNativeUserClickListener(this, user, objects, me, permissionKeys));
            content.addView(row);
        }
        state.setText("Пользователей: " + users.size());
    }

    /**
     * Forwards a row click to openUserForm on the activity.
     */
    static void onUserClick(AdminNativeActivity activity, OperatorApi.AdminUser user,
            List<OperatorApi.ObjectInfo> objects, OperatorApi.UserInfo admin, JSONArray permissionKeys, View view) {
        activity.openUserForm(user, objects, admin, permissionKeys);
    }

    private void openUserForm(OperatorApi.AdminUser user, List<OperatorApi.ObjectInfo> objects, OperatorApi.UserInfo admin, JSONArray keys) {
        LinearLayout form = vertical();
        EditText display = add(form, "Имя", field(user.displayName, false));
        Spinner role = add(form, "Роль", spinner(Arrays.asList(ROLE_LABELS)));
        // A role not in ROLES gives index -1, and Math.max turns it into position 0.
        role.setSelection(Math.max(0, Arrays.asList(ROLES).indexOf(user.role)));
        // The new password field starts empty, and its text goes to updateUser untrimmed, whatever
        // it holds.
        EditText password = add(form, "Новый пароль", field("", true));
        CheckBox enabled = add(form, null, check("Учётная запись включена", user.enabled));
        CheckBox fallback = add(form, null, check("Принимать резервные вызовы", user.acceptFallbackCalls));
        // access() pre-checks the boxes for the points, objects and organizations the user already
        // has.
        Access access = access(form, objects, admin, user.pointIds, user.objectIds, user.organizationIds);
        String[] permissionKeys = new String[keys.length()];
        List<Spinner> permissions = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            permissionKeys[i] = keys.optString(i);
            Boolean value = user.permissionOverrides.get(permissionKeys[i]);
            Spinner choice = add(form, "Право " + permissionKeys[i], spinner(Arrays.asList(OVERRIDE_LABELS)));
            // No override selects "По роли", true selects "Разрешено", false selects "Запрещено".
            choice.setSelection(value == null ? 0 : value ? 1 : 2);
            permissions.add(choice);
        }
        // Keyed by organization id in form order; if two limits shared an id, the later field
        // would replace the earlier one in the map.
        Map<Integer, EditText> vehicleFields = new LinkedHashMap<>();
        for (OperatorApi.VehicleLimitInfo limit : user.vehicleLimits)
            vehicleFields.put(limit.organizationId, add(form, "Машин: " + organization(limit.organizationName, limit.organizationId)
                    + byDefault(limit.defaultLimit), number(limit.hasOverride ? String.valueOf(limit.override) : "")));
        // A list parallel to user.guestLimits: onUserFormShown pairs field i with
        // guestLimits.get(i) to find its organization id.
        List<EditText> guestFields = new ArrayList<>();
        for (OperatorApi.GuestLimitInfo limit : user.guestLimits)
            guestFields.add(add(form, "Гостевых номеров: " + organization(limit.organizationName, limit.organizationId)
                    + byDefault(limit.defaultLimit), number(limit.hasOverride ? String.valueOf(limit.override) : "")));
        AlertDialog dialog = dialog("Пользователь " + user.username, form);
        // The permission overrides go in as a copy, and two empty maps receive the limit texts
        // when save is pressed.
        dialog.setOnShowListener(new AdminNativeFormShowListener(this, dialog, display, role, ROLES, access.pointBoxes,
                access.pointIds, access.objectBoxes, access.objectIds, access.organizationBoxes, access.organizationIds, user,
                password, enabled, fallback, permissionKeys, permissions, new HashMap<>(user.permissionOverrides),
                vehicleFields, guestFields, new HashMap<Integer, String>(), new HashMap<Integer, String>()));
        // show() creates the dialog's buttons, and only after that can the show listener find the
        // positive button.
        dialog.show();
    }

    /**
     * Arms the user form's save: the form's widgets go into user and the override maps (an empty
     * limit field clears that override), then OperatorApi.updateUser sends them.
     */
    static void onUserFormShown(AdminNativeActivity activity, AlertDialog dialog, EditText displayName, Spinner role,
            String[] roles, List<CheckBox> pointBoxes, List<Integer> pointIds, List<CheckBox> objectBoxes,
            List<Integer> objectIds, List<CheckBox> organizationBoxes, List<Integer> organizationIds,
            OperatorApi.AdminUser user, EditText password, CheckBox enabled, CheckBox fallbackCalls,
            String[] permissionKeys, List<Spinner> permissionChoices, Map<String, Boolean> permissionOverrides,
            Map<Integer, EditText> vehicleLimitFields, List<EditText> guestLimitFields,
            Map<Integer, String> vehicleLimitOverrides, Map<Integer, String> guestLimitOverrides,
            DialogInterface dialogInterface) {
        // Replacing the positive button's click listener means the dialog no longer closes on its
        // own, so submit() decides whether it closes.
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(v -> {
            user.displayName = displayName.getText().toString().trim();
            // The spinner position picks the role from the parallel roles array.
            user.role = roles[role.getSelectedItemPosition()];
            user.accessRole = user.role;
            user.enabled = enabled.isChecked();
            user.acceptFallbackCalls = fallbackCalls.isChecked();
            // The user's id lists are changed in place, so the AdminUser given to updateUser
            // carries the checked ids.
            replace(user.pointIds, checked(pointBoxes, pointIds));
            replace(user.objectIds, checked(objectBoxes, objectIds));
            replace(user.organizationIds, checked(organizationBoxes, organizationIds));
            for (int i = 0; i < permissionKeys.length; i++) {
                int choice = permissionChoices.get(i).getSelectedItemPosition();
                // Position 0, or -1 when nothing is selected, removes the key; position 1 stores
                // true and position 2 stores false.
                if (choice <= 0) permissionOverrides.remove(permissionKeys[i]);
                else permissionOverrides.put(permissionKeys[i], choice == 1);
            }
            for (Map.Entry<Integer, EditText> entry : vehicleLimitFields.entrySet()) {
                vehicleLimitOverrides.put(entry.getKey(), entry.getValue().getText().toString().trim());
            }
            for (int i = 0; i < guestLimitFields.size(); i++)
                guestLimitOverrides.put(user.guestLimits.get(i).organizationId, guestLimitFields.get(i).getText().toString().trim());
            // The password is not trimmed, unlike the other text fields.
            String newPassword = password.getText().toString();
            // A refusal shows on the name field; on success the dialog closes and the users list
            // loads again.
            activity.submit(dialog, save, new EditText[] {displayName},
                    () -> OperatorApi.updateUser(user, newPassword, permissionOverrides, vehicleLimitOverrides, guestLimitOverrides),
                    activity::loadUsers);
        });
    }

    private void openCreateDialog(List<OperatorApi.ObjectInfo> objects) {
        LinearLayout form = vertical();
        EditText login = add(form, "Логин", field("", false));
        EditText password = add(form, "Пароль", field("", true));
        EditText display = add(form, "Имя", field("", false));
        Spinner role = add(form, "Роль", spinner(Arrays.asList(ROLE_LABELS)));
        // New users start with role "user", position 3 in ROLES.
        role.setSelection(Arrays.asList(ROLES).indexOf("user"));
        // Empty selections leave every box unchecked; the organizations offered come from me and
        // the catalog.
        Access access = access(form, objects, me, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        AlertDialog dialog = dialog("Новый пользователь", form);
        dialog.setOnShowListener(new AdminNativeDialogShowListener(this, dialog, login, password, role, ROLES, access.pointBoxes,
                access.pointIds, access.objectBoxes, access.objectIds, access.organizationBoxes, access.organizationIds, display));
        dialog.show();
    }

    /** Arms the new user dialog's save: OperatorApi.createUser with the checked points, objects and organizations. */
    static void onDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText login, EditText password,
            Spinner role, String[] roles, List<CheckBox> pointBoxes, List<Integer> pointIds, List<CheckBox> objectBoxes,
            List<Integer> objectIds, List<CheckBox> organizationBoxes, List<Integer> organizationIds,
            EditText displayName, DialogInterface dialogInterface) {
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(v -> {
            String username = login.getText().toString().trim();
            String display = displayName.getText().toString().trim();
            String secret = password.getText().toString();
            // The spinner position picks the role from the parallel roles array.
            String access = roles[role.getSelectedItemPosition()];
            List<Integer> points = checked(pointBoxes, pointIds);
            List<Integer> objects = checked(objectBoxes, objectIds);
            List<Integer> organizations = checked(organizationBoxes, organizationIds);
            // A refusal shows on the login field; on success the dialog closes and users reload.
            activity.submit(dialog, save, new EditText[] {login},
                    () -> OperatorApi.createUser(username, secret, display, access, points, objects, organizations),
                    activity::loadUsers);
        });
    }

    /** The check boxes of the points, objects and organizations a user may reach, each list with its ids in the same order. */
    private static final class Access {
        /**
         * box() adds to a box list and its id list together, so index i of each box list matches
         * index i of its id list.
         */
        final List<CheckBox> pointBoxes = new ArrayList<>(), objectBoxes = new ArrayList<>(), organizationBoxes = new ArrayList<>();
        final List<Integer> pointIds = new ArrayList<>(), objectIds = new ArrayList<>(), organizationIds = new ArrayList<>();
    }

    /** Organizations offered are the admin's own, the catalog's and the user's. */
    private Access access(LinearLayout form, List<OperatorApi.ObjectInfo> objects, OperatorApi.UserInfo admin,
            List<Integer> points, List<Integer> objectIds, List<Integer> organizations) {
        Access access = new Access();
        form.addView(text("Точки"));
        for (OperatorApi.ObjectInfo object : objects)
            for (OperatorApi.PointInfo point : object.points)
                box(form, access.pointBoxes, access.pointIds, object.name + " · " + point.name, point.id, points);
        form.addView(text("Объекты"));
        for (OperatorApi.ObjectInfo object : objects)
            box(form, access.objectBoxes, access.objectIds, object.name, object.id, objectIds);
        // The TreeSet sorts and dedupes: user organizations {5}, admin {2, 5} and catalog objects
        // with 7 and 0 give boxes 2, 5 and 7, with only 5 checked. The 0 is skipped by the > 0
        // test.
        Set<Integer> ids = new TreeSet<>(organizations);
        if (admin != null) ids.addAll(admin.organizationIds);
        for (OperatorApi.ObjectInfo object : objects) if (object.organizationId > 0) ids.add(object.organizationId);
        form.addView(text("Организации"));
        // With an empty name, organization() labels each box "Организация <id>".
        for (int id : ids) box(form, access.organizationBoxes, access.organizationIds, organization("", id), id, organizations);
        return access;
    }

    private void box(LinearLayout form, List<CheckBox> boxes, List<Integer> ids, String title, int id, List<Integer> selected) {
        // The box starts checked when the selected ids contain its id.
        CheckBox box = check(title, selected.contains(id));
        form.addView(box);
        boxes.add(box);
        ids.add(id);
    }

    /**
     * Relies on the boxes and ids lists having the same length and order; returns the checked ids
     * in form order.
     */
    static List<Integer> checked(List<CheckBox> boxes, List<Integer> ids) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) out.add(ids.get(i));
        return out;
    }

    /**
     * Replaces the contents rather than the list itself, so whoever holds target sees the new
     * values.
     */
    private static void replace(List<Integer> target, List<Integer> values) {
        target.clear();
        target.addAll(values);
    }

    static String roleLabel(String role) {
        // For example "operator" gives "Оператор", and an unknown role comes back unchanged.
        int index = Arrays.asList(ROLES).indexOf(role);
        return index < 0 ? role : ROLE_LABELS[index];
    }

    private static String byDefault(int limit) {
        // A limit of 3 gives " (по умолчанию 3)"; zero or less adds nothing.
        return limit > 0 ? " (по умолчанию " + limit + ")" : "";
    }

    private static String organization(String name, int id) {
        // A null or empty name gives "Организация 12" for id 12.
        return name == null || name.isEmpty() ? "Организация " + id : name;
    }

    // Cameras.

    private void loadCameras() {
        // Building first ensures refresh exists before reloadCatalog's post runs it.
        buildCameras();
        reloadCatalog();
    }

    /** Loads the catalog again and refreshes the section, which then loads the selected camera anew. */
    private void reloadCatalog() {
        int started = generation;
        state.setText("Загрузка каталога…");
        work(() -> {
            List<OperatorApi.ObjectInfo> objects = OperatorApi.loadCatalog();
            post(started, () -> {
                catalog = objects;
                // Clearing loadedStream makes the refresh reload the selected camera even when its
                // stream is unchanged, so values saved a moment ago come back from the server.
                loadedStream = null;
                // refresh reselects the kept positions in the new catalog.
                refresh.run();
            });
        });
    }

    private void buildCameras() {
        // The spinners start with empty lists; fill() puts the catalog levels into their adapters.
        objectSpinner = add(content, "Объект", spinner(new ArrayList<>()));
        pointSpinner = add(content, "Точка", spinner(new ArrayList<>()));
        cameraSpinner = add(content, "Камера", spinner(new ArrayList<>()));
        TextView cameraInfo = add(content, null, text(""));
        LinearLayout pointRow = new LinearLayout(this);
        Button editPoint = small("Изменить точку"), newPoint = small("Новая точка");
        pointRow.addView(editPoint, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pointRow.addView(newPoint, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(pointRow);
        TextView empty = add(content, null, text("У точки нет камер"));
        LinearLayout controls = add(content, null, vertical());
        TextView frame = add(controls, null, text(""));
        calibration = add(controls, null, new CameraCalibrationView(this));
        LinearLayout tools = new LinearLayout(this);
        // Arrow and barrier choose the drawing tool; reverse and clear act on the lines.
        Button arrow = small("Стрелка"), barrier = small("Шлагбаум"), reverse = small("Развернуть"), clear = small("Очистить");
        for (Button one : new Button[] {arrow, barrier, reverse, clear})
            tools.addView(one, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(tools);
        toolButtons.clear();
        toolButtons.add(arrow);
        toolButtons.add(barrier);
        // Arrow starts tinted as the chosen tool.
        arrow.setBackgroundTintList(ColorStateList.valueOf(ACTIVE));
        TextView lines = add(controls, null, text(""));
        plates = add(controls, null, check("Распознавание номеров", false));
        autoOpen = add(controls, null, check("Открывать по номеру из списка", false));
        journal = add(controls, null, check("Проезды в журнал", false));
        // The low stream box is set by refreshViews from the catalog's camera, not from the loaded
        // settings.
        CheckBox lowLive = add(controls, null, check("Лёгкий поток (LOW)", false));
        nightMode = add(controls, null, check("Ночной режим", false));
        confidence = add(controls, "Мин. уверенность распознавания, %", number(""));
        reopenDelay = add(controls, "Пауза между открытиями, с", number(""));
        List<String> directions = Arrays.asList(DIRECTIONS);
        Spinner direction = add(controls, "Направление проезда", spinner(Arrays.asList(DIRECTION_LABELS)));
        // The spinner is built on openPoints, an ArrayList, so the adapter shares that list.
        Spinner openPoint = add(controls, "Открывает точку", spinner(openPoints));
        idleAlert = add(controls, null, check("Тревога при стоянке", false));
        idleSeconds = add(controls, "Стоянка дольше, с", number(""));
        Button save = add(controls, null, button("Сохранить настройки камеры", ACTIVE));
        LinearLayout dialogRow = new LinearLayout(this);
        Button fields = small("Все поля"), camera = small("Изменить камеру");
        dialogRow.addView(fields, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        dialogRow.addView(camera, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(dialogRow);
        // refresh gets the same widgets, in the same order, that refreshViews takes.
        refresh = new AdminNativeRefreshRunnable(this, objectSpinner, pointSpinner, cameraSpinner, frame, state, direction,
                openPoint, cameraInfo, lines, lowLive, empty, controls);
        Button[] buttons = {arrow, barrier, reverse, clear, save};
        // Each pair is {action, tool} for the button at the same index; the tool only matters for
        // ACTION_TOOL and is 0 otherwise.
        int[][] actions = {{ACTION_TOOL, CameraCalibrationView.TOOL_ARROW}, {ACTION_TOOL, CameraCalibrationView.TOOL_BARRIER},
                {ACTION_REVERSE, 0}, {ACTION_CLEAR, 0}, {ACTION_SAVE, 0}};
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setOnClickListener(new AdminNativeClickListener(this, objectSpinner, pointSpinner, cameraSpinner, calibration,
                    plates, autoOpen, journal, lowLive, nightMode, confidence, reopenDelay, directions, direction, openPoints,
                    openPoint, idleAlert, idleSeconds, actions[i][0], actions[i][1], buttons[i]));
        // One listener for all three spinners: a change by the admin refreshes, which refills the
        // lower spinners from the new choice.
        AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (!filling) refresh.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
        objectSpinner.setOnItemSelectedListener(changed);
        pointSpinner.setOnItemSelectedListener(changed);
        cameraSpinner.setOnItemSelectedListener(changed);
        editPoint.setOnClickListener(v -> openPointDialog(MODE_EDIT));
        newPoint.setOnClickListener(v -> openPointDialog(MODE_NEW));
        fields.setOnClickListener(v -> openFieldsDialog());
        camera.setOnClickListener(v -> openCameraDialog());
        // Controls and the empty note stay hidden until refreshViews knows whether a camera is
        // selected.
        controls.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
    }

    /**
     * Fills the cameras section from the catalog and the loaded settings: the three spinners keep
     * their positions, and a camera other than the loaded one is loaded.
     */
    static void refreshViews(AdminNativeActivity activity, Spinner objectSpinner, Spinner pointSpinner, Spinner cameraSpinner,
            TextView frameCaption, TextView stateView, Spinner direction, Spinner openPoint, TextView cameraInfo,
            TextView lines, CheckBox lowLive, TextView emptyNote, LinearLayout controls) {
        // Selections made here are not the admin's: the spinners' listener lets them pass.
        activity.filling = true;
        // Each level is filled from the one above, keeping positions; if point position 2 was
        // selected and the new object has two points, fill() falls back to 0.
        OperatorApi.ObjectInfo object = (OperatorApi.ObjectInfo) fill(objectSpinner, activity.catalog);
        OperatorApi.PointInfo point = (OperatorApi.PointInfo) fill(pointSpinner, object == null ? Collections.emptyList() : object.points);
        OperatorApi.CameraInfo camera = (OperatorApi.CameraInfo) fill(cameraSpinner, point == null ? Collections.emptyList() : point.cameras);
        // The flag is cleared before the openPoints adapter is notified and before the load below
        // is started.
        activity.filling = false;
        activity.openPoints.clear();
        if (object != null) activity.openPoints.addAll(object.points);
        ((ArrayAdapter<?>) openPoint.getAdapter()).notifyDataSetChanged();
        controls.setVisibility(camera == null ? View.GONE : View.VISIBLE);
        // The note shows only when a point exists but has no cameras.
        emptyNote.setVisibility(camera == null && point != null ? View.VISIBLE : View.GONE);
        cameraInfo.setText(camera == null ? "" : camera.streamId + " · " + camera.ip + " · " + camera.model);
        if (camera == null) {
            // No object gives "Нет объектов"; an object without a camera gives "Камер нет".
            stateView.setText(object == null ? "Нет объектов" : "Камер нет");
            return;
        }
        lowLive.setChecked(camera.lowLive);
        // A different camera is loaded and this refresh stops; loadCamera's post runs refresh
        // again, which then reaches the settings below.
        if (!camera.streamId.equals(activity.loadedStream)) {
            stateView.setText("Загрузка камеры…");
            activity.loadCamera(camera.streamId);
            return;
        }
        JSONObject loaded = activity.settings;
        // Settings are null while the load is in flight, so the widgets keep their values.
        if (loaded == null) return;
        // A missing direction means "in", and an unknown one selects position 0.
        direction.setSelection(Math.max(0, Arrays.asList(DIRECTIONS).indexOf(loaded.optString("direction", "in"))));
        // A missing open_point_id means the current point; an id not among openPoints leaves the
        // selection as it was.
        int opens = loaded.optInt("open_point_id", point.id);
        for (int i = 0; i < activity.openPoints.size(); i++) if (activity.openPoints.get(i).id == opens) openPoint.setSelection(i);
        lines.setText("Стрелка: " + (loaded.optJSONArray("arrow") == null ? "не задана" : "задана")
                + " · шлагбаум: " + (loaded.optJSONArray("barrier") == null ? "не задан" : "задан"));
        frameCaption.setText(activity.frameNote);
        stateView.setText("Камера «" + camera.name + "»: настройки загружены");
    }

    /** Puts items into the spinner's adapter and returns the one at the kept position, or null when there are none. */
    @SuppressWarnings("unchecked")
    private static Object fill(Spinner spinner, List<?> items) {
        ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) spinner.getAdapter();
        // The position is read before the adapter is cleared, since clearing can change the
        // selection.
        int position = spinner.getSelectedItemPosition();
        // Turning notify off keeps clear and addAll from each notifying; one notifyDataSetChanged
        // follows.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        if (items.isEmpty()) return null;
        // An old position past the new list resets to 0: position 4 with two items gives item 0.
        if (position < 0 || position >= items.size()) position = 0;
        // setSelection is only called when the position differs, so no extra selection is made.
        if (spinner.getSelectedItemPosition() != position) spinner.setSelection(position);
        return items.get(position);
    }

    /** Loads the camera's settings and frame; a frame that fails leaves the lines editable. */
    private void loadCamera(String stream) {
        // Set at once, so a refresh during the load sees the stream as loaded and does not start
        // another.
        loadedStream = stream;
        settings = null;
        int started = generation;
        work(() -> {
            // A failed settings request throws out to work(), which shows it in the state line;
            // the frame has its own try below.
            JSONObject loaded = AdminApi.get(NATIVE + "cameras/" + stream + "/settings");
            Bitmap frame = null;
            String note;
            try {
                byte[] jpeg = OperatorApi.previewFrame(stream);
                // decodeByteArray returns null for bytes it cannot decode, so image can be null
                // while the note still names the stream.
                frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                note = "Кадр камеры " + stream;
            } catch (Exception e) {
                note = "Кадр недоступен: " + reason(e);
            }
            Bitmap image = frame;
            String caption = note;
            post(started, () -> {
                // If another camera was selected during the load, loadedStream has changed and
                // this result is dropped.
                if (!stream.equals(loadedStream)) return;
                settings = loaded;
                frameNote = caption;
                calibration.setBitmap(image);
                calibration.setArrow(loaded.optJSONArray("arrow"));
                calibration.setBarrier(loaded.optJSONArray("barrier"));
                plates.setChecked(loaded.optBoolean("plates"));
                autoOpen.setChecked(loaded.optBoolean("auto_open"));
                journal.setChecked(loaded.optBoolean("journal"));
                nightMode.setChecked(loaded.optBoolean("night_mode"));
                idleAlert.setChecked(loaded.optBoolean("idle_alert"));
                // numberText gives "" for a missing or null key, leaving the field empty.
                confidence.setText(numberText(loaded, "min_confidence"));
                reopenDelay.setText(numberText(loaded, "reopen_seconds"));
                idleSeconds.setText(numberText(loaded, "idle_seconds"));
                // loadedStream now matches, so this refresh applies direction, open point and
                // captions.
                refresh.run();
            });
        });
    }

    /**
     * The calibration buttons: choose the arrow or barrier tool, reverse the arrow, clear a line,
     * or save the lines and the camera's options and load them back.
     */
    static void onCalibrationClick(AdminNativeActivity activity, Spinner objectSpinner, Spinner pointSpinner,
            Spinner cameraSpinner, CameraCalibrationView calibration, CheckBox plates, CheckBox autoOpen,
            CheckBox journal, CheckBox lowLive, CheckBox nightMode, EditText confidence, EditText reopenDelay,
            List<String> directions, Spinner direction, List<OperatorApi.PointInfo> openPoints, Spinner openPoint,
            CheckBox idleAlert, EditText idleSeconds, int action, int tool, Button button, View view) {
        if (action == ACTION_TOOL) {
            calibration.setTool(tool);
            // Only the tool buttons are retinted; reverse, clear and save keep their colour.
            for (Button one : activity.toolButtons) one.setBackgroundTintList(ColorStateList.valueOf(one == button ? ACTIVE : IDLE));
            return;
        }
        if (action == ACTION_REVERSE) {
            calibration.reverseArrow();
            return;
        }
        if (action == ACTION_CLEAR) {
            // Clear acts on the line of the current tool.
            if (calibration.getTool() == CameraCalibrationView.TOOL_ARROW) calibration.clearArrow();
            else calibration.clearBarrier();
            return;
        }
        // The save path: it needs both a selected camera and a point.
        OperatorApi.CameraInfo camera = (OperatorApi.CameraInfo) cameraSpinner.getSelectedItem();
        OperatorApi.PointInfo point = (OperatorApi.PointInfo) pointSpinner.getSelectedItem();
        if (camera == null || point == null) return;
        // With no selection this is -1, and the current point is sent as the point to open.
        int opens = openPoint.getSelectedItemPosition();
        JSONObject body;
        try {
            // number() marks a field that is not a number and throws; the catch then returns
            // without sending.
            body = json("arrow", calibration.getArrow(), "barrier", calibration.getBarrier(), "plates", plates.isChecked(),
                    "auto_open", autoOpen.isChecked(), "journal", journal.isChecked(), "low_live", lowLive.isChecked(),
                    "night_mode", nightMode.isChecked(), "min_confidence", number(confidence),
                    "reopen_seconds", number(reopenDelay), "direction", directions.get(Math.max(0, direction.getSelectedItemPosition())),
                    "open_point_id", opens < 0 ? point.id : openPoints.get(opens).id,
                    "idle_alert", idleAlert.isChecked(), "idle_seconds", number(idleSeconds));
        } catch (NumberFormatException e) {
            return;
        }
        String where = objectSpinner.getSelectedItem() + " · " + point.name + " · " + camera.name;
        // The button stays disabled until the worker's result is posted.
        button.setEnabled(false);
        activity.state.setText("Сохранение: " + where + "…");
        int started = activity.generation;
        // A plain thread instead of work(), so a failure reads "Не сохранено" and the button is
        // re-enabled.
        new Thread(() -> {
            String failure = null;
            try {
                AdminApi.put(NATIVE + "cameras/" + camera.streamId + "/settings", body);
            } catch (Exception e) {
                failure = "Не сохранено: " + reason(e);
            }
            String result = failure;
            activity.post(started, () -> {
                button.setEnabled(true);
                if (result != null) activity.state.setText(result);
                else activity.reloadCatalog();
            });
        }, "admin-native").start();
    }

    // The catalog's dialogs: the point (save dialog), the camera (edit dialog) and all fields of the selection.

    private void openPointDialog(int mode) {
        int index = objectSpinner.getSelectedItemPosition();
        OperatorApi.PointInfo point = (OperatorApi.PointInfo) pointSpinner.getSelectedItem();
        // A valid object position is needed, and editing also needs a selected point.
        if (index < 0 || index >= catalog.size() || (mode == MODE_EDIT && point == null)) return;
        LinearLayout form = vertical();
        EditText name = add(form, "Название точки", field("", false));
        // The object spinner shares the catalog list, so position index in it is
        // catalog.get(index).
        Spinner object = add(form, "Объект", spinner(catalog));
        EditText site = add(form, "Сайт", field("", false));
        EditText extension = add(form, "Номер панели", field("", false));
        EditText callCamera = add(form, "Камера вызова (поток)", field("", false));
        EditText unavailable = add(form, "Причина недоступности", field("", false));
        CheckBox guests = add(form, null, check("Гостевые пропуска", true));
        CheckBox couriers = add(form, null, check("Курьеры", true));
        AlertDialog dialog = dialog(mode == MODE_NEW ? "Новая точка" : "Точка «" + point.name + "»", form);
        dialog.setOnShowListener(new AdminNativeOnShowSaveListener(this, dialog, name, index, mode == MODE_NEW,
                mode == MODE_NEW ? new JSONObject() : pointJson(point), catalog, object, site, extension, callCamera, unavailable,
                guests, couriers, mode));
        dialog.show();
    }

    /** Fills the point dialog from the point's catalog keys; the object can be chosen only for a new point. */
    static void onSaveDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText name, int index,
            boolean objectChoice, JSONObject point, List<OperatorApi.ObjectInfo> objects, Spinner object, EditText site,
            EditText extension, EditText callCamera, EditText unavailable, CheckBox guests, CheckBox couriers, int mode,
            DialogInterface dialogInterface) {
        name.setText(point.optString("name"));
        site.setText(point.optString("site_id"));
        extension.setText(point.optString("voice_extension"));
        callCamera.setText(point.optString("call_camera_stream"));
        unavailable.setText(point.optString("access_unavailable_reason"));
        guests.setChecked(point.optBoolean("guest_allowed", true));
        couriers.setChecked(point.optBoolean("courier_allowed", true));
        // The dialog's object spinner starts on the object chosen on the screen and can be changed
        // only for a new point.
        object.setSelection(index);
        object.setEnabled(objectChoice);
        // Arming the button after show keeps the dialog open while the save runs and when it
        // fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AdminNativeConfirmClickListener(activity, name, index,
                objectChoice, point, objects, object, site, extension, callCamera, unavailable, guests, couriers, mode, dialog));
    }

    /** Creates or saves the point with the catalog's keys; the server's refusal shows on the name and the dialog stays. */
    static void onSaveConfirmClick(AdminNativeActivity activity, EditText name, int index, boolean objectChoice,
            JSONObject point, List<OperatorApi.ObjectInfo> objects, Spinner object, EditText site, EditText extension,
            EditText callCamera, EditText unavailable, CheckBox guests, CheckBox couriers, int mode, AlertDialog dialog,
            View view) {
        // When editing, the spinner is disabled and the screen's index is used; for a new point at
        // spinner position 1 the owner is objects.get(1).
        OperatorApi.ObjectInfo owner = objects.get(objectChoice ? object.getSelectedItemPosition() : index);
        JSONObject body = json("object_id", owner.id, "name", text(name), "site_id", text(site), "voice_extension", text(extension),
                "call_camera_stream", text(callCamera), "access_unavailable_reason", text(unavailable),
                "guest_allowed", guests.isChecked(), "courier_allowed", couriers.isChecked());
        // A refusal shows on the name field; on success the catalog reloads.
        activity.submit(dialog, (Button) view, new EditText[] {name}, () -> {
            // A new point is POSTed to "points"; an edit is a PUT to "points/<id>".
            if (mode == MODE_NEW) AdminApi.post(NATIVE + "points", body);
            else AdminApi.put(NATIVE + "points/" + point.optInt("id"), body);
        }, activity::reloadCatalog);
    }

    private void openCameraDialog() {
        OperatorApi.ObjectInfo object = (OperatorApi.ObjectInfo) objectSpinner.getSelectedItem();
        OperatorApi.PointInfo point = (OperatorApi.PointInfo) pointSpinner.getSelectedItem();
        OperatorApi.CameraInfo camera = (OperatorApi.CameraInfo) cameraSpinner.getSelectedItem();
        if (object == null || point == null || camera == null) return;
        LinearLayout form = vertical();
        EditText name = add(form, "Название камеры", field("", false));
        EditText stream = add(form, "Поток", field("", false));
        List<EditText> texts = new ArrayList<>();
        texts.add(add(form, "IP-адрес", field("", false)));
        texts.add(add(form, "Модель", field("", false)));
        CheckBox lowLive = add(form, null, check("Лёгкий поток (LOW)", false));
        // Pre-checked when this camera is the point's call camera.
        CheckBox call = add(form, null, check("Камера вызова точки", camera.streamId.equals(point.callCameraStream)));
        form.addView(text("Точка камеры"));
        List<CheckBox> pointBoxes = new ArrayList<>();
        List<Integer> pointIds = new ArrayList<>();
        // Only the current point's box starts checked.
        for (OperatorApi.PointInfo one : object.points) box(form, pointBoxes, pointIds, one.name, one.id, Collections.singletonList(point.id));
        // One point at a time: checking a box clears the others.
        for (CheckBox box : pointBoxes)
            box.setOnCheckedChangeListener((button, on) -> {
                // setChecked(false) fires this listener again with on false, which does nothing,
                // so unchecking does not cascade.
                if (on) for (CheckBox other : pointBoxes) if (other != button) other.setChecked(false);
            });
        // The camera's keys plus point_id, kept for the save when no point box is checked.
        JSONObject data = cameraJson(camera);
        put(data, "point_id", point.id);
        AlertDialog dialog = dialog("Камера «" + camera.name + "»", form);
        dialog.setOnShowListener(new AdminNativeEditShowListener(this, dialog, name, stream, lowLive, call, texts,
                Arrays.asList("ip", "model"), pointBoxes, pointIds, data));
        dialog.show();
    }

    /**
     * Fills the camera dialog from its catalog keys (texts with their keys) and arms its save: the
     * camera under its old stream id, on the checked point, and that point's call camera when asked.
     */
    static void onEditDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText name, EditText stream,
            CheckBox lowLive, CheckBox callCamera, List<EditText> texts, List<String> keys, List<CheckBox> pointBoxes,
            List<Integer> pointIds, JSONObject camera, DialogInterface dialogInterface) {
        name.setText(camera.optString("name"));
        stream.setText(camera.optString("stream_id"));
        lowLive.setChecked(camera.optBoolean("low_live"));
        for (int i = 0; i < texts.size(); i++) texts.get(i).setText(camera.optString(keys.get(i)));
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(v -> {
            List<Integer> checked = checked(pointBoxes, pointIds);
            // With no box checked the camera stays on its original point.
            int pointId = checked.isEmpty() ? camera.optInt("point_id") : checked.get(0);
            String newStream = text(stream);
            JSONObject body = json("name", text(name), "stream_id", newStream, "low_live", lowLive.isChecked(), "point_id", pointId);
            for (int i = 0; i < texts.size(); i++) put(body, keys.get(i), text(texts.get(i)));
            boolean call = callCamera.isChecked();
            activity.submit(dialog, save, new EditText[] {name}, () -> {
                // The PUT goes to the old stream id from data, so a changed stream id in the body
                // still addresses the existing camera.
                AdminApi.put(NATIVE + "cameras/" + camera.optString("stream_id"), body);
                // Runs only after the camera PUT succeeds, since a failure throws first;
                // unchecking the box sends nothing.
                if (call) AdminApi.put(NATIVE + "points/" + pointId, json("call_camera_stream", newStream));
            }, activity::reloadCatalog);
        });
    }

    private void openFieldsDialog() {
        OperatorApi.ObjectInfo object = (OperatorApi.ObjectInfo) objectSpinner.getSelectedItem();
        OperatorApi.PointInfo point = (OperatorApi.PointInfo) pointSpinner.getSelectedItem();
        OperatorApi.CameraInfo camera = (OperatorApi.CameraInfo) cameraSpinner.getSelectedItem();
        if (object == null || point == null || camera == null) return;
        LinearLayout form = vertical();
        form.addView(label("Объект", 18));
        EditText objectName = add(form, "Название", field("", false));
        EditText address = add(form, "Адрес", field("", false));
        EditText zone = add(form, "Часовой пояс", field("", false));
        form.addView(label("Точка", 18));
        EditText pointName = add(form, "Название", field("", false));
        EditText site = add(form, "Сайт", field("", false));
        EditText extension = add(form, "Номер панели", field("", false));
        EditText callCamera = add(form, "Камера вызова (поток)", field("", false));
        EditText unavailable = add(form, "Причина недоступности", field("", false));
        Spinner voice = add(form, "Голосовая связь", spinner(Arrays.asList(VOICE_LABELS)));
        CheckBox guests = add(form, null, check("Гостевые пропуска", true));
        CheckBox couriers = add(form, null, check("Курьеры", true));
        form.addView(label("Камера", 18));
        EditText stream = add(form, "Поток", field("", false));
        EditText cameraName = add(form, "Название", field("", false));
        EditText ip = add(form, "IP-адрес", field("", false));
        EditText model = add(form, "Модель", field("", false));
        CheckBox lowLive = add(form, null, check("Лёгкий поток (LOW)", false));
        // The three catalog entries nested under one object for the show listener.
        JSONObject data = json("object", objectJson(object), "point", pointJson(point), "camera", cameraJson(camera));
        AlertDialog dialog = dialog("Объект, точка и камера", form);
        dialog.setOnShowListener(new AdminNativeFieldsShowListener(this, dialog, objectName, address, zone, pointName, site, extension,
                callCamera, unavailable, stream, cameraName, ip, model, voice, guests, couriers, lowLive, data));
        dialog.show();
    }

    /**
     * Fills every field of the selected object, point and camera from their catalog keys and arms
     * the save, which sends the three in turn; a refusal shows on the name of the one refused.
     */
    static void onFieldsDialogShown(AdminNativeActivity activity, AlertDialog dialog, EditText objectName, EditText address, EditText zone,
            EditText pointName, EditText site, EditText extension, EditText callCamera, EditText unavailable, EditText stream,
            EditText cameraName, EditText ip, EditText model, Spinner voice, CheckBox guests, CheckBox couriers, CheckBox lowLive,
            JSONObject data, DialogInterface dialogInterface) {
        JSONObject object = data.optJSONObject("object"), point = data.optJSONObject("point"), camera = data.optJSONObject("camera");
        objectName.setText(object.optString("name"));
        address.setText(object.optString("address"));
        zone.setText(object.optString("time_zone"));
        pointName.setText(point.optString("name"));
        site.setText(point.optString("site_id"));
        extension.setText(point.optString("voice_extension"));
        callCamera.setText(point.optString("call_camera_stream"));
        unavailable.setText(point.optString("access_unavailable_reason"));
        // A voice status missing from VOICE_STATUSES selects position 0.
        voice.setSelection(Math.max(0, Arrays.asList(VOICE_STATUSES).indexOf(point.optString("voice_status"))));
        guests.setChecked(point.optBoolean("guest_allowed", true));
        couriers.setChecked(point.optBoolean("courier_allowed", true));
        stream.setText(camera.optString("stream_id"));
        cameraName.setText(camera.optString("name"));
        ip.setText(camera.optString("ip"));
        model.setText(camera.optString("model"));
        lowLive.setChecked(camera.optBoolean("low_live"));
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(v -> {
            JSONObject objectBody = json("name", text(objectName), "address", text(address), "time_zone", text(zone));
            JSONObject pointBody = json("name", text(pointName), "site_id", text(site), "voice_extension", text(extension),
                    "call_camera_stream", text(callCamera), "access_unavailable_reason", text(unavailable),
                    "voice_status", VOICE_STATUSES[Math.max(0, voice.getSelectedItemPosition())],
                    "guest_allowed", guests.isChecked(), "courier_allowed", couriers.isChecked());
            JSONObject cameraBody = json("stream_id", text(stream), "name", text(cameraName), "ip", text(ip), "model", text(model),
                    "low_live", lowLive.isChecked());
            // A one-element array lets the save lambda move the error target as it goes: if the
            // object PUT succeeds and the point PUT fails, the reason shows on the point name and
            // the object change stays saved.
            EditText[] refused = {objectName};
            activity.submit(dialog, save, refused, () -> {
                AdminApi.put(NATIVE + "objects/" + object.optInt("id"), objectBody);
                refused[0] = pointName;
                AdminApi.put(NATIVE + "points/" + point.optInt("id"), pointBody);
                refused[0] = cameraName;
                // The camera is addressed by its stream id from the catalog, not by the edited
                // one.
                AdminApi.put(NATIVE + "cameras/" + camera.optString("stream_id"), cameraBody);
            }, activity::reloadCatalog);
        });
    }

    /**
     * The keys here match the ones the field dialog reads back.
     */
    private static JSONObject objectJson(OperatorApi.ObjectInfo object) {
        return json("id", object.id, "organization_id", object.organizationId, "name", object.name, "address", object.address,
                "time_zone", object.timeZone);
    }

    private static JSONObject pointJson(OperatorApi.PointInfo point) {
        return json("id", point.id, "name", point.name, "site_id", point.siteId, "voice_extension", point.voiceExtension,
                "voice_status", point.voiceStatus, "call_camera_stream", point.callCameraStream, "guest_allowed", point.guestAllowed,
                "courier_allowed", point.courierAllowed, "access_unavailable_reason", point.accessUnavailableReason);
    }

    private static JSONObject cameraJson(OperatorApi.CameraInfo camera) {
        return json("stream_id", camera.streamId, "name", camera.name, "ip", camera.ip, "model", camera.model, "low_live", camera.lowLive);
    }

    // Journal.

    private void loadJournal() {
        int started = generation;
        work(() -> {
            JSONObject loaded = AdminApi.get(NATIVE + "journal");
            // A response without "events" gives null, which showJournal treats as an empty
            // journal.
            post(started, () -> showJournal(loaded.optJSONArray("events")));
        });
    }

    private void showJournal(JSONArray events) {
        // Old targets are cleared before their rows are removed so late images are not set on
        // them.
        thumbnails.clearTargets();
        content.removeAllViews();
        int count = events == null ? 0 : events.length();
        for (int i = 0; i < count; i++) {
            JSONObject event = events.optJSONObject(i);
            // Entries that are not objects are skipped but still counted in count for the state
            // line.
            if (event == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setPadding(0, dp(6), 0, dp(6));
            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(Color.rgb(27, 38, 51));
            // The thumbnail is 112 by 63 dp, a 16:9 box, and CENTER_CROP fills it.
            row.addView(thumb, new LinearLayout.LayoutParams(dp(112), dp(63)));
            String plate = event.optString("plate"), actor = event.optString("actor_label");
            TextView line = text(event.optString("created_at") + " · " + event.optString("object_name") + " · " + event.optString("point_name")
                    + "\n" + event.optString("source_label") + " · " + event.optString("summary")
                    + (plate.isEmpty() ? "" : " · " + plate) + (actor.isEmpty() ? "" : " · " + actor));
            line.setPadding(dp(10), 0, 0, 0);
            row.addView(line, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(row);
            // A thumbnail is requested by event id only when the event reports one.
            if (event.optBoolean("has_thumb")) thumbnails.load(event.optInt("id"), thumb);
        }
        state.setText(count == 0 ? "Журнал пуст" : "Записей: " + count);
    }

    // Threads.

    /** Runs work on a worker thread; a failure shows its reason in the state line while the section is the same. */
    private void work(Work work) {
        // Captured on the UI thread at call time; loaders capture the same value just before
        // calling, so both checks agree.
        int started = generation;
        new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                post(started, () -> state.setText("Ошибка: " + reason(e)));
            }
        }, "admin-native").start();
    }

    /** Runs ui on the UI thread unless the section changed since started or the screen is gone. */
    private void post(int started, Runnable ui) {
        runOnUiThread(() -> {
            // Both tests run on the UI thread, where generation changes, so a switch cannot slip
            // in between test and run.
            if (started == generation && !isDestroyed()) ui.run();
        });
    }

    /**
     * A dialog's save on a worker thread: on success the dialog closes and then runs; on failure
     * the reason shows on refused[0] and the dialog stays open. Nothing runs once the screen is gone.
     */
    private void submit(AlertDialog dialog, Button save, EditText[] refused, Work work, Runnable then) {
        // Disabled so the save cannot run twice while the request is out.
        save.setEnabled(false);
        // Clears the reason from an earlier try on each field that may show one.
        for (EditText field : refused) field.setError(null);
        new Thread(() -> {
            String failure = null;
            try {
                work.run();
            } catch (Exception e) {
                failure = "Не сохранено: " + reason(e);
            }
            String result = failure;
            runOnUiThread(() -> {
                // If the screen is gone the dialog is left as it is and then does not run.
                if (isDestroyed()) return;
                save.setEnabled(true);
                if (result != null) {
                    // The reason goes to whichever field refused[0] held when the work failed.
                    refused[0].setError(result);
                    return;
                }
                // The dialog is closed before then runs, so the reload starts with it gone.
                dialog.dismiss();
                then.run();
            });
        }, "admin-native").start();
    }

    /** The server's error code, else the message. */
    static String reason(Throwable error) {
        String code = OperatorApi.errorCode(error);
        // An empty code falls back to the message; a null message becomes "null".
        return code.isEmpty() ? String.valueOf(error.getMessage()) : code;
    }

    // Values.

    private static String text(EditText field) { return field.getText().toString().trim(); }

    /** The field's number, or JSON null when it is empty; a text that is no number is marked on the field and throws. */
    private static Object number(EditText field) {
        String value = text(field);
        if (value.isEmpty()) return JSONObject.NULL;
        try {
            // "007" gives 7; a value past int's range also throws NumberFormatException and is
            // marked.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            field.setError("Введите число");
            throw e;
        }
    }

    private static String numberText(JSONObject from, String key) {
        // isNull is true for a missing key or JSON null; a value that is not a number comes back
        // as "0".
        return from.isNull(key) ? "" : String.valueOf(from.optInt(key));
    }

    /** A JSON object from key, value pairs; null goes in as JSON null. */
    private static JSONObject json(Object... pairs) {
        JSONObject out = new JSONObject();
        // Pairs must alternate a String key and a value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) put(out, (String) pairs[i], pairs[i + 1]);
        return out;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            // JSONException, for example from a non-finite number, is rethrown unchecked so
            // builders inside lambdas need no try.
            target.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Widgets, in IncomingCallActivity's palette.

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout vertical() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private TextView label(String value, int size) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(Color.WHITE);
        result.setGravity(Gravity.CENTER);
        // Labels are centered with 8 dp above and below; text() below is left-aligned and smaller.
        result.setPadding(0, dp(8), 0, dp(8));
        return result;
    }

    private TextView text(String value) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(15);
        result.setTextColor(Color.WHITE);
        result.setPadding(0, dp(6), 0, dp(2));
        return result;
    }

    private Button button(String value, int color) {
        Button result = new Button(this);
        result.setText(value);
        result.setAllCaps(false);
        result.setTextSize(18);
        result.setTextColor(Color.WHITE);
        result.setBackgroundTintList(ColorStateList.valueOf(color));
        // Full width with an 8 dp top margin and a 56 dp minimum height.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, 0);
        result.setLayoutParams(params);
        result.setMinHeight(dp(56));
        return result;
    }

    private Button small(String value) {
        // An IDLE button with smaller text, used for tools and dialog openers.
        Button result = button(value, IDLE);
        result.setTextSize(14);
        return result;
    }

    private EditText field(String value, boolean password) {
        EditText result = new EditText(this);
        result.setText(value);
        result.setTextColor(Color.WHITE);
        // The password variation hides the typed characters.
        result.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        return result;
    }

    private EditText number(String value) {
        EditText result = field(value, false);
        // The number class gives a digit keyboard without sign or decimal point.
        result.setInputType(InputType.TYPE_CLASS_NUMBER);
        return result;
    }

    private CheckBox check(String title, boolean checked) {
        CheckBox result = new CheckBox(this);
        result.setText(title);
        result.setTextColor(Color.WHITE);
        result.setChecked(checked);
        return result;
    }

    private Spinner spinner(List<?> items) {
        Spinner result = new Spinner(this);
        // An ArrayList stays the adapter's own list, so changes to it show after notifyDataSetChanged.
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                items instanceof ArrayList ? castList(items) : new ArrayList<Object>(items));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        result.setAdapter(adapter);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(List<?> items) { return (List<Object>) items; }

    /** Adds a caption (when given) and the view to form, and returns the view. */
    private <T extends View> T add(LinearLayout form, String caption, T view) {
        // A null caption adds only the view.
        if (caption != null) form.addView(text(caption));
        form.addView(view);
        return view;
    }

    private AlertDialog dialog(String title, LinearLayout form) {
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // The positive button has no listener here; the show listeners give it one, while the
        // negative button just closes.
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
    }
}
