/*
 * Runs MainActivity end to end against OperatorServer, which is reset before each test. It covers
 * sign-in through refusals and MFA, an operator's services and SIP account, a point opened only
 * once, call video, a resident's courier request and an admin's user edit. The helpers drive the
 * screen by visible text: find walks the view tree for a shown TextView by its text or hint.
 * waitFor and waitUntil idle the main looper in a polling loop while the workers post results.
 * settle runs after each test, so no worker's post reaches the next test's looper.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.OperatorServer;

/** MainActivity's jobs, driven through its screen against the operator server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        OperatorServer.reset();
    }

    @After
    public void tearDown() {
        settle();
    }

    @Test
    public void signsInThroughServerRefusalsAndMfaThenResumesTheSession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A wrong password must surface the server's error code on the screen before the right
        // password is tried.
        signIn(activity, "admin", "wrong");
        waitFor(activity, "Ошибка: invalid_credentials");
        signIn(activity, "admin", "admin-pass");
        // Confirming with the code field still empty must be refused before the valid code is
        // entered.
        click(waitFor(activity, "Подтвердить"));
        waitFor(activity, "Ошибка: invalid_mfa_code");
        ((EditText) find(activity.getWindow().getDecorView(), "Код подтверждения")).setText("731904");
        click(find(activity.getWindow().getDecorView(), "Подтвердить"));
        waitFor(activity, "Администратор");
        // A new screen resumes the stored session; once the server forgets it, the form is back.
        waitFor(Robolectric.buildActivity(MainActivity.class).setup().get(), "Администрирование");
        OperatorServer.reset();
        waitFor(Robolectric.buildActivity(MainActivity.class).setup().get(), "Войти");
        assertFalse(OperatorApi.hasSession());
    }

    @Test
    public void operatorGetsServicesAndSipAccountThenSignsOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, "operator", "operator-pass");
        waitFor(activity, "Вызвать панель");
        // The notification permission must be the first one requested after an operator signs in.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Started services come out in order, so the notification service must start before the
        // SIP service.
        assertEquals(AppNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(OperatorSipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The SIP password from the server is kept in the sip_runtime preferences, and SipManager
        // then reports a config.
        assertEquals("sip-6001-secret", app.getSharedPreferences("sip_runtime", 0).getString("password", ""));
        assertTrue(SipManager.hasConfig(app));

        click(find(activity.getWindow().getDecorView(), "Выйти"));
        waitFor(activity, "Войти");
        assertFalse(OperatorApi.hasSession() || SipManager.hasConfig(app));
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service intent. Only the presence of both services is asserted, not
        // their order.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(intent.getComponent().getClassName());
        assertTrue(stopped.toString(), stopped.contains(AppNotificationService.class.getName())
                && stopped.contains(OperatorSipService.class.getName()));
    }

    @Test
    public void aPointOpensOnceWhileItsFirstOpeningRuns() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, "operator", "operator-pass");
        View open = waitFor(activity, "Открыть: Въезд");
        // The second click comes while the first opening is still running.
        open.performClick();
        open.performClick();
        waitFor(activity, "Открыто: Въезд");
        // Every opening tells the point's residents; one click got through.
        OperatorApi.login("resident", "resident-pass");
        // Counted as a resident of the point: exactly one opening notification proves the second
        // click sent nothing.
        int openings = 0;
        for (OperatorApi.AppNotification note : OperatorApi.loadLatestNotifications())
            if ("opening".equals(note.kind)) openings++;
        assertEquals(1, openings);
    }

    @Test
    public void callVideoShowsOnlyTheCallingPointAndItsFramesUntilTheCallEnds() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        signIn(activity, "operator", "operator-pass");
        waitFor(activity, "Открыть: Въезд");
        // The panel's PBX answers on a name the native core resolves.
        ServiceController<OperatorSipService> service = SipTestSupport.registeredService();
        waitFor(activity, "Оператор подключен");
        SipTestSupport.ring("6102");
        SipTestSupport.waitFor(SipManager::isIncoming);
        // What IncomingCallActivity's camera button sends.
        screen.newIntent(new Intent(app, MainActivity.class).putExtra("open_call_video", true));
        // After the video intent, the first point's open button must disappear while the calling
        // point's button stays.
        waitUntil(activity, () -> find(activity.getWindow().getDecorView(), "Открыть: Въезд") == null);
        waitFor(activity, "Открыть: Выезд");
        // The first shown ImageView in the tree is taken as the video view, and it must receive a
        // frame.
        ImageView video = (ImageView) find(activity.getWindow().getDecorView(), ImageView.class);
        waitUntil(activity, () -> video.getDrawable() != null);
        // Once the accepted call is hung up, every point shows again and the video stops.
        SipManager.accept();
        // The test waits until the call is accepted and no longer incoming, so rejectOrHangup ends
        // a live call instead of rejecting a ring.
        SipTestSupport.waitFor(() -> SipManager.hasCall() && !SipManager.isIncoming());
        SipManager.rejectOrHangup();
        waitFor(activity, "Открыть: Въезд");
        assertEquals(View.GONE, video.getVisibility());
        // The screen is stopped and the SIP service destroyed, so nothing from this call outlives
        // the test.
        screen.pause().stop();
        service.destroy();
    }

    @Test
    public void residentCreatesACourierRequestAndSeesItListed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, "resident", "resident-pass");
        waitFor(activity, "Заявок нет");
        click(find(activity.getWindow().getDecorView(), "Ждать курьера 2 часа"));
        // A prefix match is used because the request row carries more text after its state.
        waitFor(activity, "Квартира 12 · active", true);
        assertNull(find(activity.getWindow().getDecorView(), "Заявок нет"));
    }

    @Test
    public void adminEditsAUserThroughTheDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, "admin", "admin-pass");
        ((EditText) waitFor(activity, "Код подтверждения")).setText("731904");
        click(find(activity.getWindow().getDecorView(), "Подтвердить"));
        waitFor(activity, "Администратор · admin · Администратор");
        click(find(activity.getWindow().getDecorView(), "Оператор КПП · operator · Оператор"));
        AlertDialog dialog = null;
        // Takes the showing dialog that contains the username text. If several match, the last one
        // listed wins.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && find(shown.getWindow().getDecorView(), "operator") != null) dialog = (AlertDialog) shown;
        assertNotNull(dialog);
        View form = dialog.getWindow().getDecorView();
        ((EditText) find(form, "Имя")).setText("Оператор ночной смены");
        ((CheckBox) find(form, "ЖК Северный · Выезд")).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, "Оператор ночной смены · operator · Оператор");
        assertFalse(dialog.isShowing());
        for (OperatorApi.AdminUser user : OperatorApi.loadUsers())
            if (user.username.equals("operator")) assertEquals("Оператор ночной смены [1]", user.displayName + " " + user.pointIds);
    }

    /** The app's worker threads, whose posts must not reach the next test's main looper. */
    private static final List<String> WORKERS = List.of("main-worker", "call-video", "admin-native", "app-update-check",
            "app-update-download", "access-notify-poll");

    /** Waits until no worker runs and what they posted has run. */
    static void settle() {
        // The 20 second deadline fails the test rather than hanging when a worker never ends.
        long until = System.currentTimeMillis() + 20_000;
        while (true) {
            // Quiet is sampled before idling because a post run by idle can start a new worker.
            // Returning needs no worker both before and after, plus an idle looper.
            boolean quiet = !workersAlive();
            shadowOf(Looper.getMainLooper()).idle();
            if (quiet && !workersAlive() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            if (System.currentTimeMillis() > until) fail("workers still running");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean workersAlive() {
        // Matches by thread name only, so any live thread with one of these names counts as busy.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (WORKERS.contains(thread.getName())) return true;
        return false;
    }

    static void signIn(MainActivity activity, String login, String password) {
        // The fields are found by their hints and the button by its text, so a change in these
        // labels breaks every caller.
        View root = activity.getWindow().getDecorView();
        ((EditText) find(root, "Логин")).setText(login);
        ((EditText) find(root, "Пароль")).setText(password);
        click(find(root, "Войти"));
    }

    static void click(View view) {
        // A missing view fails here with a clear assertion instead of a NullPointerException.
        // Idling then runs whatever the click posted.
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View waitFor(MainActivity activity, String text) { return waitFor(activity, text, false); }

    /** Idles the UI thread until a view shows the text (or, with prefix, starts with it) while the workers run. */
    static View waitFor(MainActivity activity, String text, boolean prefix) {
        // The one-element array lets the lambda hand the found view back out.
        View[] found = new View[1];
        waitUntil(activity, () -> (found[0] = find(activity.getWindow().getDecorView(), text, prefix)) != null);
        return found[0];
    }

    static void waitUntil(MainActivity activity, BooleanSupplier condition) {
        // Polls every 10 ms for up to 15 seconds. On timeout it fails with the texts on screen,
        // which shows what the screen was stuck on.
        long until = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) {
                List<String> texts = new ArrayList<>();
                MainActivityStartTest.collect(activity.getWindow().getDecorView(), texts);
                fail("timed out on " + texts);
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View find(View view, String text) { return find(view, text, false); }

    static View find(View view, Class<?> type) {
        // Returns the first shown instance in depth-first order. Hidden views, and views under
        // hidden parents, are skipped because of isShown.
        if (type.isInstance(view) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The first text view whose text or hint is the text. */
    static View find(View view, String text, boolean prefix) {
        if (view instanceof TextView && view.isShown()) {
            // An EditText is matched by its hint and any other TextView by its text. A null hint
            // becomes the text "null" and matches nothing real.
            String shown = String.valueOf(view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText());
            if (prefix ? shown.startsWith(text) : shown.equals(text)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, prefix);
                if (found != null) return found;
            }
        return null;
    }
}
