/*
 * Checks AppNotificationService: after an operator opening and a resident courier request,
 * creating the service runs a poll on the "access-notify-poll" thread. The poll posts one
 * notification per new server event on channel "sytevio_access_events" and stores 2 as "last_id"
 * in the "app_notify" preferences. A second poll, after all notifications are cancelled, must post
 * nothing and leave "last_id" at 2, which shows the stored id prevents repeats.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.server.OperatorServer;

/** Access notifications: the service posts what the server made of an opening and a courier request. */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationServiceTest {
    @Test
    public void postsEachNewNotificationOnceWithTheEventsImage() throws Exception {
        OperatorServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        OperatorApi.init(app);
        // The operator's opening of point 1 is the first event; the resident then creates a
        // courier request for points 1 and 2, valid for one hour, which is the second event.
        OperatorApi.login("operator", "operator-pass");
        OperatorApi.openPoint(1);
        OperatorApi.login("resident", "resident-pass");
        // Times are in seconds since the epoch, so now + 3600 is one hour later.
        long now = System.currentTimeMillis() / 1000L;
        OperatorApi.createCourierRequest(1, now, now + 3600, Arrays.asList(1, 2));

        ServiceController<AppNotificationService> service = Robolectric.buildService(AppNotificationService.class).create();
        poll();
        List<Notification> events = events(app);
        assertEquals(2, events.size());
        // The posting order is not relied on; the title prefix tells the two notifications apart.
        Notification opening = events.get(0).extras.getString(Notification.EXTRA_TITLE).startsWith("Открыт") ? events.get(0) : events.get(1);
        Notification courier = opening == events.get(0) ? events.get(1) : events.get(0);
        assertEquals("Открыт шлагбаум: Въезд", opening.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Оператор (приложение) · Оператор КПП", opening.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the opening carries a picture; the courier notification has none.
        assertNotNull(opening.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Курьер ожидается", courier.extras.getString(Notification.EXTRA_TITLE));
        assertNull(courier.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, app.getSharedPreferences("app_notify", Context.MODE_PRIVATE).getInt("last_id", 0));

        // Cancelling clears the shadow's list, so the next count shows only notifications posted
        // by the second poll.
        app.getSystemService(NotificationManager.class).cancelAll();
        service.startCommand(0, 2);
        poll();
        assertEquals(0, events(app).size());
        assertEquals(2, app.getSharedPreferences("app_notify", Context.MODE_PRIVATE).getInt("last_id", 0));
    }

    /** Runs the posted poll and waits for its worker thread. */
    private static void poll() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The poll thread is found by name among live threads and joined for up to 20 s; if it has
        // already ended, it is absent and nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ("access-notify-poll".equals(thread.getName())) thread.join(20_000);
    }

    private static List<Notification> events(Application app) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if ("sytevio_access_events".equals(n.getChannelId())) out.add(n);
        return out;
    }
}
