package ru.sytevio.operator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Shared steps of the SIP tests: an operator account, the panel's ring and waiting for the core. */
final class SipTestSupport {
    private SipTestSupport() {}

    static void saveOperator(String host) {
        OperatorApi.SipConfig config = new OperatorApi.SipConfig();
        config.user = "6001";
        config.password = "secret";
        config.host = host;
        config.port = 5060;
        SipManager.saveConfig(RuntimeEnvironment.getApplication(), config);
    }

    /** The service as Android creates it, once the stand-in PBX has registered it. */
    static ServiceController<OperatorSipService> registeredService() {
        saveOperator("localhost");
        ServiceController<OperatorSipService> service = Robolectric.buildService(OperatorSipService.class).create();
        waitFor(() -> "Оператор подключен".equals(SipManager.getRegistration()));
        return service;
    }

    /** The panel rings: the stand-in takes the file from the config directory. */
    static void ring(String extension) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "baresip");
        File part = new File(dir, "incoming.part");
        Files.write(part.toPath(), extension.getBytes(StandardCharsets.US_ASCII));
        if (!part.renameTo(new File(dir, "incoming"))) fail("rename");
    }

    /** Events reach SipManager on the core thread; what they post runs on the main looper here. */
    static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) fail("timed out; registration " + SipManager.getRegistration()
                    + ", call " + SipManager.getCallStatus());
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** How many events starting with the prefix SipManager has logged. */
    static long events(String prefix) {
        return ShadowLog.getLogsForTag("Shlagbaum54-SIP").stream()
                .filter(log -> log.msg.startsWith("event=" + prefix)).count();
    }

    static Notification notification(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id);
    }

    static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
