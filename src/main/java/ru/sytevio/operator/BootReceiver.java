/*
 * Reacts only to boot completion and to replacement of this app's package. When a session exists
 * it asks AppNotificationService to start. When SIP is configured and wanted in the background, it
 * starts the SIP service and schedules its keep-alive.
 */
package ru.sytevio.operator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Qurilma yoqilgach yoki ilova yangilangach tarmoq xizmatlarini qayta tiklaydi.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A null intent becomes an empty action, which matches neither case, so the method
        // returns.
        String action = intent == null ? "" : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        OperatorApi.init(context);
        if (OperatorApi.hasSession()) AppNotificationService.start(context);
        if (SipManager.hasConfig(context) && OperatorSipService.backgroundWanted(context)) {
            OperatorSipService.start(context);
            SipKeepAliveReceiver.schedule(context);
        }
    }
}
