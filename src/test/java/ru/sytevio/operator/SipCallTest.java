/*
 * Checks call handling in OperatorSipService and SipManager with a service that SipTestSupport has
 * registered. It covers a panel's incoming call shown as a notification and a full-screen screen,
 * then answered, toggled and hung up; rejection tied to the current call's token; an outgoing
 * panel call; and a busy reply to a second call. It also covers the talk ending when the core
 * stops or the service is stopped. Call state is static on SipManager and core events arrive
 * asynchronously, so the tests poll it with waitFor.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.sytevio.operator.SipTestSupport.events;
import static ru.sytevio.operator.SipTestSupport.find;
import static ru.sytevio.operator.SipTestSupport.notification;
import static ru.sytevio.operator.SipTestSupport.ring;
import static ru.sytevio.operator.SipTestSupport.text;
import static ru.sytevio.operator.SipTestSupport.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OperatorSipService> service;

    @Before public void register() {
        service = SipTestSupport.registeredService();
    }

    @After public void stop() {
        service.destroy();
    }

    @Test public void panelCallIsShownAnsweredAndHungUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The open CallAwareActivity is what launches the incoming call screen, so it is built
        // before the panel rings.
        CallAwareActivity open = Robolectric.buildActivity(CallAwareActivity.class).setup().get();
        ring("6101");
        waitFor(() -> notification(6101) != null);
        assertTrue(SipManager.isIncoming());
        assertEquals("6101", SipManager.getCaller());
        assertEquals("Точка доступа · 6101", text(notification(6101), Notification.EXTRA_TEXT));
        // Android refuses a CallStyle notification with neither a full-screen intent nor the
        // foreground service; here, as on a phone that denies it, canUseFullScreenIntent is false.
        assertNotNull(notification(6101).fullScreenIntent);

        // The screen is built from the intent the open activity started, so the test drives the
        // same IncomingCallActivity a user would see.
        waitFor(() -> shadowOf(open).peekNextStartedActivity() != null);
        Intent shown = shadowOf(open).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), shown.getComponent().getClassName());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, shown).setup().get();
        View root = screen.getWindow().getDecorView();
        assertNotNull(find(root, "Точка доступа · 6101"));
        // Buttons are found by their labels, which follow call state: after accepting, the screen
        // shows the talk status and the notification switches to the ongoing call type.
        find(root, "Принять вызов").performClick();
        waitFor(() -> find(root, "Разговор") != null && notification(6101).extras
                .getInt(Notification.EXTRA_CALL_TYPE) == Notification.CallStyle.CALL_TYPE_ONGOING);
        assertNotNull(notification(6101).fullScreenIntent);

        // The button labelled as on turns speaker off, and the microphone button's label flips
        // after one click.
        find(root, "Громкая связь: включена").performClick();
        assertFalse(SipManager.isSpeaker());
        find(root, "Микрофон: включён").performClick();
        assertNotNull(find(root, "Микрофон: выключен"));

        // Hanging up removes the notification, sets the ended status and finishes the screen.
        find(root, "Завершить разговор").performClick();
        waitFor(() -> notification(6101) == null);
        assertEquals("Вызов завершён", SipManager.getCallStatus());
        assertTrue(screen.isFinishing());
    }

    @Test public void rejectActionNeedsTheCurrentCallsToken() throws Exception {
        ring("6101");
        waitFor(() -> notification(6101) != null);
        Intent reject = new Intent(app, OperatorSipService.class).setAction(OperatorSipService.ACTION_REJECT);
        // Each call carries a generation number; a reject intent with an older token is ignored,
        // so a stale action cannot end a newer call, and only the current token rejects.
        long token = SipManager.getCallGeneration();
        service.withIntent(new Intent(reject).putExtra("incoming_call_token", token - 1)).startCommand(0, 1);
        assertNotNull(notification(6101));
        service.withIntent(new Intent(reject).putExtra("incoming_call_token", token)).startCommand(0, 2);
        assertNull(notification(6101));
        waitFor(() -> "Вызов завершён".equals(SipManager.getCallStatus()));
        assertEquals(1, events("call rejected"));
    }

    @Test public void panelIsCalledAndHungUp() {
        synchronized (SipManager.class) {
            // Holding the lock keeps the core's events back, so the state right after dialing shows.
            SipManager.callPanel();
            assertEquals("Вызов панели…", SipManager.getCallStatus());
        }
        waitFor(() -> "Разговор".equals(SipManager.getCallStatus()));
        assertEquals("BEWARD · КПП Въезд", SipManager.getCaller());
        // The same call that rejects an incoming call also ends this outgoing one, leaving no
        // call.
        SipManager.rejectOrHangup();
        waitFor(() -> "Вызов завершён".equals(SipManager.getCallStatus()));
        assertFalse(SipManager.hasCall());
    }

    @Test public void secondPanelCallDuringATalkIsBusy() throws Exception {
        talk();
        // The second panel gets a busy reply while the talk with 6101 goes on unchanged.
        ring("6102");
        waitFor(() -> events("call secondary busy") == 1);
        assertEquals("Разговор", SipManager.getCallStatus());
        assertEquals("6101", SipManager.getRemoteExtension());
        assertTrue(SipManager.hasCall());
    }

    @Test public void coreStoppingOnItsOwnEndsTheTalk() throws Exception {
        talk();
        // Creating the stop file under baresip in the files directory makes the core stop on its
        // own; the service then reports that SIP has stopped, restores normal audio mode and
        // clears the caller and extension.
        Files.createFile(new File(app.getFilesDir(), "baresip/stop").toPath());
        waitFor(() -> "SIP остановлен".equals(SipManager.getRegistration()));
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
        assertEquals("", SipManager.getCaller());
        assertEquals("", SipManager.getRemoteExtension());
    }

    @Test public void stoppingTheServiceEndsTheTalk() throws Exception {
        talk();
        // Stopping the service ends the talk right away, so audio mode and the notification are
        // checked without waiting.
        OperatorSipService.stop(app);
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
        assertNull(notification(6101));
    }

    /** The panel 6101 rings and the call is answered. */
    private static void talk() throws Exception {
        // Waiting for isIncoming before accept ensures there is a ringing call to answer.
        ring("6101");
        waitFor(SipManager::isIncoming);
        SipManager.accept();
        waitFor(() -> "Разговор".equals(SipManager.getCallStatus()));
    }
}
