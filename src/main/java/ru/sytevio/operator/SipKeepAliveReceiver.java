/*
 * Runs as an alarm-driven receiver that restarts the SIP service and re-arms itself while
 * background work is wanted and a SIP config exists. schedule arms a single one-shot alarm,
 * onReceive re-arms it to form a chain, and cancel breaks the chain.
 */
package ru.sytevio.operator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Раз в две минуты повторно запускает foreground-службу SIP, пока нужна
 * фоновая работа и есть настройки SIP; иначе отменяет будильник.
 */
public class SipKeepAliveReceiver extends BroadcastReceiver {
    private static final long DELAY_MS = 120000;
    private static final int REQUEST_CODE = 6202;

    @Override public void onReceive(Context c, Intent intent) {
        if (!OperatorSipService.backgroundWanted(c) || !SipManager.hasConfig(c)) {
            cancel(c);
            return;
        }
        // A failed start is ignored, so the alarm is still re-armed.
        try { OperatorSipService.start(c); } catch (Throwable ignored) {}
        schedule(c);
    }

    private static PendingIntent pending(Context c) {
        // The same request code and explicit intent give a matching PendingIntent. Because of
        // this, each schedule replaces the pending alarm and cancel finds it.
        return PendingIntent.getBroadcast(c, REQUEST_CODE, new Intent(c, SipKeepAliveReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // This one-shot alarm can fire while the device is idle and uses elapsed time, so
            // wall-clock changes do not move it.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + DELAY_MS, pending(c));
        } catch (Throwable ignored) {}
    }

    public static void cancel(Context c) {
        try {
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pending(c));
        } catch (Throwable ignored) {}
    }
}
