/*
 * Drives AdminNativeActivity under Robolectric the way an admin would, then reads back through
 * OperatorApi what the server now holds: users with their roles, points, permission overrides and
 * vehicle limits, camera calibration lines and recognition settings, catalog names and addresses,
 * journal rows, and the refusal shown to a non-admin. Each test starts from OperatorServer.reset()
 * and an admin sign-in. The screen finishes its work on worker threads, so steps are joined with
 * waitFor, which idles the main looper and polls a condition until a deadline. Views are found by
 * walking the window tree breadth-first and matching their text. An input is taken to be the
 * sibling right after its caption TextView.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.OperatorServer;

/** The admin screen driven as an admin would, against the operator server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdminNativeActivityTest {
    @Before
    public void signIn() throws Exception {
        // Reset comes before init and sign-in so each test starts from the server's reset state,
        // which the names asserted below, such as the "operator" user and the "ЖК Северный"
        // points, depend on.
        OperatorServer.reset();
        OperatorApi.init(RuntimeEnvironment.getApplication());
        OperatorApiAccountTest.signInAdmin();
    }

    @After
    public void settle() {
        MainActivityTest.settle();
    }

    @Test
    public void createsAUserAndEditsOneThroughTheFullForm() throws Exception {
        AdminNativeActivity activity = open();
        // The click opens the create dialog, which dialog() then fetches as the latest dialog
        // shown.
        click(find(root(activity), Button.class, "Новый пользователь"));
        AlertDialog create = dialog();
        type(create, "Логин", "guard2");
        type(create, "Пароль", "guard-pass");
        type(create, "Имя", "Охранник");
        ((Spinner) after(decor(create), "Роль")).setSelection(2);
        find(decor(create), CheckBox.class, "ЖК Северный · Въезд").setChecked(true);
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A list button reads "name · login" and then the role label on a second line, so its
        // appearance proves the save finished and the list was reloaded.
        waitFor(() -> !create.isShowing() && has(root(activity), Button.class, "Охранник · guard2\nОператор"));

        click(find(root(activity), Button.class, "Оператор КПП · operator\nОператор"));
        AlertDialog form = dialog();
        ((Spinner) after(decor(form), "Роль")).setSelection(1);
        find(decor(form), CheckBox.class, "ЖК Северный · Выезд").setChecked(false);
        ((Spinner) after(decor(form), "Право cameras.view")).setSelection(2);
        // The caption shows the default of 2, and typing 3 sets the override that is read back as
        // vehicleLimits.get(0).override.
        type(form, "Машин: УК Северная (по умолчанию 2)", "3");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !form.isShowing());

        // Users are read from the API rather than the screen, so the assertions check what the
        // server stored; if a login is missing, its variable stays null and the assertion fails
        // with NullPointerException.
        OperatorApi.AdminUser guard = null, operator = null;
        for (OperatorApi.AdminUser user : OperatorApi.loadUsers()) {
            if (user.username.equals("guard2")) guard = user;
            if (user.username.equals("operator")) operator = user;
        }
        assertEquals("operator", guard.role);
        // Only "Въезд" was ticked for guard2, and unticking "Выезд" also left the operator with
        // just point 1, so "Въезд" is point 1.
        assertEquals(List.of(1), guard.pointIds);
        assertEquals("base_operator", operator.role);
        assertEquals(List.of(1), operator.pointIds);
        assertEquals(Boolean.FALSE, operator.permissionOverrides.get("cameras.view"));
        assertFalse(operator.permissions.contains("cameras.view"));
        assertEquals(3, operator.vehicleLimits.get(0).override);
    }

    @Test
    public void calibrationLinesDrawnByTouchAreSavedAndReadBack() throws Exception {
        AdminNativeActivity activity = openCameras();
        // A null text matches the first CameraCalibrationView in tree order.
        CameraCalibrationView view = find(root(activity), CameraCalibrationView.class, null);
        assertTrue(has(root(activity), TextView.class, "Кадр камеры north-entry"));
        // Coordinates are fractions of the view's size. The first drag sets the arrow, and
        // pressing "Шлагбаум" makes the next drag set the barrier line.
        drag(view, 0.1f, 0.8f, 0.6f, 0.3f);
        click(find(root(activity), Button.class, "Шлагбаум"));
        drag(view, 0.2f, 0.5f, 0.9f, 0.5f);
        find(root(activity), CheckBox.class, "Распознавание номеров").setChecked(true);
        ((EditText) after(root(activity), "Мин. уверенность распознавания, %")).setText("80");
        click(find(root(activity), Button.class, "Сохранить настройки камеры"));
        // A state line ending in "настройки загружены" shows the save went through and the
        // settings were loaded again.
        waitFor(() -> state(activity).endsWith("настройки загружены"));
        // Finishing and opening a new activity makes the checks below read from the server and not
        // from the old view's memory.
        activity.finish();

        AdminNativeActivity again = openCameras();
        CameraCalibrationView shown = find(root(again), CameraCalibrationView.class, null);
        // The arrow from (0.1, 0.8) to (0.6, 0.3) must come back within 0.01 on each coordinate.
        assertLine(shown.getArrow(), 0.1, 0.8, 0.6, 0.3);
        assertLine(shown.getBarrier(), 0.2, 0.5, 0.9, 0.5);
        assertTrue(find(root(again), CheckBox.class, "Распознавание номеров").isChecked());
        assertEquals("80", ((EditText) after(root(again), "Мин. уверенность распознавания, %")).getText().toString());
        assertTrue(((TextView) find(root(again), TextView.class, "Стрелка: задана · шлагбаум: задан")).isShown());
    }

    @Test
    public void theThreeCatalogDialogsSaveAndRefuseAnEmptyName() throws Exception {
        AdminNativeActivity activity = openCameras();
        // The point dialog: a new point at the selected object.
        click(find(root(activity), Button.class, "Новая точка"));
        AlertDialog point = dialog();
        type(point, "Сайт", "site-north");
        refusedThenSaved(activity, point, "Название точки", "Въезд 2");
        // The camera dialog: the selected camera.
        click(find(root(activity), Button.class, "Изменить камеру"));
        AlertDialog camera = dialog();
        type(camera, "IP-адрес", "192.0.2.21");
        refusedThenSaved(activity, camera, "Название камеры", "Камера шлагбаума");
        // The fields dialog: object, point and camera at once.
        click(find(root(activity), Button.class, "Все поля"));
        AlertDialog fields = dialog();
        type(fields, "Адрес", "ул. Лесная, 7");
        refusedThenSaved(activity, fields, "Название", "ЖК Северный-2");

        OperatorApi.ObjectInfo object = OperatorApi.loadCatalog().get(0);
        assertEquals("ЖК Северный-2", object.name);
        assertEquals("ул. Лесная, 7", object.address);
        // The new point is checked at index 2, the third point of the first object.
        assertEquals("Въезд 2", object.points.get(2).name);
        assertEquals("site-north", object.points.get(2).siteId);
        assertEquals("Камера шлагбаума", object.points.get(0).cameras.get(0).name);
        assertEquals("192.0.2.21", object.points.get(0).cameras.get(0).ip);
    }

    @Test
    public void theJournalShowsRowsWithThumbnails() throws Exception {
        // Two openings give the journal the two rows checked below, one for each point.
        OperatorApi.openPoint(1);
        OperatorApi.openPoint(2);
        AdminNativeActivity activity = open();
        click(find(root(activity), Button.class, "Журнал"));
        // The wait covers both the count text and two ImageViews holding a BitmapDrawable, because
        // the thumbnails may be set later than the row text.
        waitFor(() -> state(activity).equals("Записей: 2") && thumbs(root(activity)) == 2);
        String rows = texts(root(activity));
        assertTrue(rows, rows.contains("ЖК Северный · Выезд") && rows.contains("ЖК Северный · Въезд"));
    }

    @Test
    public void anOperatorSeesWhyAndTheScreenCloses() throws Exception {
        // Logging in again as operator replaces the admin session from signIn, so the screen opens
        // for a non-admin and is expected to show a toast and finish.
        OperatorApi.login("operator", "operator-pass");
        AdminNativeActivity activity = Robolectric.buildActivity(AdminNativeActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals("Раздел доступен только администраторам", ShadowToast.getTextOfLatestToast());
    }

    // Helpers.

    private static AdminNativeActivity open() {
        AdminNativeActivity activity = Robolectric.buildActivity(AdminNativeActivity.class).setup().get();
        // A state line starting with "Пользователей:" marks the user list as loaded.
        waitFor(() -> state(activity).startsWith("Пользователей:"));
        return activity;
    }

    private static AdminNativeActivity openCameras() {
        AdminNativeActivity activity = open();
        click(find(root(activity), Button.class, "Камеры"));
        waitFor(() -> state(activity).endsWith("настройки загружены"));
        return activity;
    }

    /** Saves with an empty name (refused, reason on the field, dialog open), then with name. */
    private static void refusedThenSaved(AdminNativeActivity activity, AlertDialog dialog, String caption, String name) {
        EditText field = (EditText) after(decor(dialog), caption);
        field.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> field.getError() != null);
        assertEquals("Не сохранено: name_required", field.getError().toString());
        // The dialog must still be open after the refusal, so the typed values survive for the
        // second save.
        assertTrue(dialog.isShowing());
        field.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing() && state(activity).endsWith("настройки загружены"));
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // Touch points are fractions times the laid-out size; for example, 0.1 on a 500 px wide
        // view is x = 50. The size check fails if setup left the view unmeasured, which would send
        // every touch to 0,0.
        float w = view.getWidth(), h = view.getHeight();
        assertTrue(w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
        // One MOVE at the midpoint comes 20 ms after DOWN, and UP comes at 40 ms, all sharing the
        // same down time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2 * w, (y1 + y2) / 2 * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
    }

    private static void assertLine(JSONArray line, double x1, double y1, double x2, double y2) throws Exception {
        assertNotNull(line);
        double[] expected = {x1, y1, x2, y2};
        // A line is [[x1, y1], [x2, y2]]: i / 2 picks the point and i % 2 picks the coordinate;
        // for example, i = 3 reads line[1][1], which is y2.
        for (int i = 0; i < 4; i++) assertEquals(expected[i], line.getJSONArray(i / 2).getDouble(i % 2), 0.01);
    }

    /** Idles the main looper until done holds, giving the workers time; fails after 15 s. */
    static void waitFor(BooleanSupplier done) {
        // The deadline uses wall-clock time because idleFor moves only the looper's clock, while
        // the worker threads run in real time.
        long until = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass runs main-looper tasks due within 50 ms of looper time, and the sleep then
            // lets the real worker threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still passes.
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void click(View view) {
        assertTrue(view.performClick());
        // Idling after the click runs work the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idling first ensures a dialog posted by the last click is showing before getLatestDialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void type(AlertDialog dialog, String caption, String value) {
        ((EditText) after(decor(dialog), caption)).setText(value);
    }

    private static View root(AdminNativeActivity activity) { return activity.getWindow().getDecorView(); }

    private static View decor(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

    /** The state line under the title. */
    private static String state(AdminNativeActivity activity) {
        // The content frame's first child is the screen layout, and its second child (index 1) is
        // the state line under the title.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(1)).getText().toString();
    }

    /** The view that follows the caption (a plain TextView with that text) in its parent. */
    private static View after(View root, String caption) {
        // Exact class equality skips TextView subclasses such as Button, EditText and CheckBox, so
        // a control that shows the caption's text is never taken for the caption.
        for (View view : all(root))
            if (view.getClass() == TextView.class && caption.equals(((TextView) view).getText().toString())) {
                ViewGroup parent = (ViewGroup) view.getParent();
                // Returns the next sibling; if the caption is the last child, getChildAt returns
                // null.
                return parent.getChildAt(parent.indexOfChild(view) + 1);
            }
        throw new AssertionError("no " + caption);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        for (View view : all(root))
            if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    private static boolean has(View root, Class<? extends View> type, String text) {
        try {
            find(root, type, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static int thumbs(View root) {
        int count = 0;
        // Only images whose drawable is a BitmapDrawable count, so a row whose thumbnail has not
        // loaded yet is not counted.
        for (View view : all(root)) if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) count++;
        return count;
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : all(root)) if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    /**
     * Breadth-first: children are appended to the same list while it is indexed, so find returns
     * the shallowest match, and matches at one depth come in child order.
     */
    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++)
            if (out.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) out.get(i)).getChildCount(); j++) out.add(((ViewGroup) out.get(i)).getChildAt(j));
        return out;
    }
}
