/*
 * Checks the lifecycle of OperatorSipService under Robolectric. A registered service shows its
 * waiting state in notification 6100, and an unresolvable host reports the error and retries. The
 * keep-alive alarm and the boot receiver start the service only while background calls are wanted,
 * and choosing a ringtone replaces the call notification channel. SipTestSupport saves the
 * operator config, builds a registered service and polls with waitFor, while SipManager exposes
 * the registration text the tests read. Whatever service a test built is destroyed in stop, so no
 * registration outlives its test.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.sytevio.operator.SipTestSupport.events;
import static ru.sytevio.operator.SipTestSupport.notification;
import static ru.sytevio.operator.SipTestSupport.saveOperator;
import static ru.sytevio.operator.SipTestSupport.text;
import static ru.sytevio.operator.SipTestSupport.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class OperatorSipServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that build no service, which is why stop checks it.
     */
    private ServiceController<OperatorSipService> service;

    @After public void stop() {
        if (service != null) service.destroy();
    }

    @Test public void registrationIsKeptAndShown() {
        service = SipTestSupport.registeredService();
        waitFor(() -> "Оператор на связи · ожидание вызовов".equals(text(notification(6100), Notification.EXTRA_TEXT)));
    }

    @Test public void unresolvableHostShowsTheErrorAndRetries() {
        saveOperator("pbx.invalid");
        service = Robolectric.buildService(OperatorSipService.class).create();
        // The error text carries the unresolvable host name.
        waitFor(() -> SipManager.getRegistration().startsWith("Ошибка SIP: pbx.invalid"));
        // Advancing the main looper by five seconds lets the delayed retry run, so the failure
        // event count reaches two without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> events("registering failed") >= 2);
    }

    @Test public void keepAliveAndBootStartTheServiceWhileWanted() {
        saveOperator("localhost");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // With a saved config, the keep-alive broadcast starts the service and schedules the next
        // alarm.
        new SipKeepAliveReceiver().onReceive(app, new Intent(app, SipKeepAliveReceiver.class));
        assertEquals(OperatorSipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(alarms.peekNextScheduledAlarm());

        // After stop, neither the keep-alive nor the boot broadcast starts the service or
        // schedules an alarm; the setting behind this lives in operator_call_settings, since
        // clearing those preferences below restores the default.
        OperatorSipService.stop(app);
        assertNull(alarms.peekNextScheduledAlarm());
        new SipKeepAliveReceiver().onReceive(app, new Intent(app, SipKeepAliveReceiver.class));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms.peekNextScheduledAlarm());

        // A fresh install with a config and a session: background work is wanted by default.
        app.getSharedPreferences("operator_call_settings", Context.MODE_PRIVATE).edit().clear().apply();
        app.getSharedPreferences("operator_session", Context.MODE_PRIVATE).edit().putString("cookie", "session=1").apply();
        // Boot now starts AppNotificationService first and OperatorSipService second, and
        // schedules the keep-alive alarm again.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AppNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(OperatorSipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void ringtoneChoiceLeavesOneCallChannelWithItsSound() {
        // A null ringtone leaves the call channel silent.
        OperatorSipService.setCallRingtone(app, null);
        assertNull(callChannels().get(0).getSound());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Android does not let a channel's sound change once the channel exists, yet after a new
        // choice exactly one call channel remains and it carries the new sound.
        OperatorSipService.setCallRingtone(app, tone);
        List<NotificationChannel> channels = callChannels();
        assertEquals(1, channels.size());
        assertEquals(tone, channels.get(0).getSound());
    }

    /**
     * Call channels are matched by id prefix, so a channel is found whatever suffix follows the
     * prefix.
     */
    private List<NotificationChannel> callChannels() {
        return app.getSystemService(NotificationManager.class).getNotificationChannels().stream()
                .filter(channel -> channel.getId().startsWith("sytevio_operator_calls_")).collect(Collectors.toList());
    }
}
