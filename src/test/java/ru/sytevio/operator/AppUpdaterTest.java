package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.OperatorServer;

/**
 * Self-update from the update host stand-in. Robolectric's package manager cannot read the
 * downloaded file as a signed package, so the run ends at AppUpdater's signer and version check.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Test
    public void forceCheckOffersTheUpdateAndDownloadPassesTheSha256Check() throws Exception {
        OperatorServer.reset();
        // A check still running from an earlier screen would make this one a "уже выполняется" toast.
        MainActivityTest.settle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdater.forceCheck(activity);
        finish("app-update-check");
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступна версия 1.0.34.\n\nИсправления и улучшения.", shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finish("app-update-download");
        // The hash of the file in the cache folder matched update.json; the package check is where the host stops.
        String reason = "Причина: подпись или версия APK не прошла проверку";
        assertEquals(reason, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Notification task = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(TaskNotifier.UPDATE_ID);
        assertEquals("Ошибка обновления", task.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(reason, task.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(new File(activity.getCacheDir(), "updates").isDirectory());
        assertFalse(new File(activity.getCacheDir(), "updates/operator-update.apk.part").exists());
    }

    @Test
    public void downloadFailingAfterTheScreenIsClosedShowsNoDialog() throws Exception {
        OperatorServer.reset();
        MainActivityTest.settle();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        AppUpdater.forceCheck(screen.get());
        finish("app-update-check");
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.pause().stop().destroy();
        finish("app-update-download");
        // A dialog on the destroyed screen would crash the app; the task notification tells the reason.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        Notification task = shadowOf(screen.get().getSystemService(NotificationManager.class)).getNotification(TaskNotifier.UPDATE_ID);
        assertEquals("Ошибка обновления", task.extras.getString(Notification.EXTRA_TITLE));
    }

    private static void finish(String threadName) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (threadName.equals(thread.getName())) thread.join(30_000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
