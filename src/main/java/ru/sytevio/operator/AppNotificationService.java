/*
 * Runs a foreground service that polls the server every ten seconds for new access notifications
 * and posts each one. A main-thread Handler drives the loop, and each poll runs on its own thread,
 * with the polling flag allowing only one at a time. The highest notification id seen is saved in
 * the app_notify preferences and is passed to loadNotifications as the starting point of the next
 * poll. Each item is shown, with its image when it has one, and then marked read.
 */
package ru.sytevio.operator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class AppNotificationService extends Service {
    private static final String SERVICE_CHANNEL = "sytevio_access_watch";
    private static final String EVENT_CHANNEL = "sytevio_access_events";
    private static final int SERVICE_ID = 7200;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean polling = false;
    /**
     * Each run polls, then posts itself again 10_000 ms later on the main looper, so the loop
     * continues until onDestroy clears the handler.
     */
    private final Runnable loop = new Runnable() { @Override public void run() { pollNow(); handler.postDelayed(this, 10_000L); } };

    public static void start(Context context) {
        // The store build does not run this service.
        if ("store".equals(BuildConfig.APP_DISTRIBUTION)) return;
        Intent intent = new Intent(context, AppNotificationService.class);
        context.startForegroundService(intent);
    }
    public static void stop(Context context) { try { context.stopService(new Intent(context, AppNotificationService.class)); } catch (Throwable ignored) {} }

    @Override public void onCreate() {
        super.onCreate();
        OperatorApi.init(this);
        createChannels();
        Notification notification = new Notification.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("accessapp.example")
                .setContentText("Уведомления гостевого доступа активны")
                .setOngoing(true)
                .build();
        startForeground(SERVICE_ID, notification);
        handler.post(loop);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request adds one extra poll on top of the loop; the polling flag keeps it
        // from overlapping a poll already running.
        handler.post(this::pollNow);
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Removing all callbacks stops the loop, but a poll thread that has already started still runs
     * to its end.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }

    private void createChannels() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel service = new NotificationChannel(SERVICE_CHANNEL, "Фоновая связь", NotificationManager.IMPORTANCE_MIN);
        service.setDescription("Получение событий доступа");
        manager.createNotificationChannel(service);
        NotificationChannel event = new NotificationChannel(EVENT_CHANNEL, "Доступ и предупреждения", NotificationManager.IMPORTANCE_HIGH);
        event.setDescription("Гости, курьеры и предупреждения доступа");
        event.enableVibration(true);
        manager.createNotificationChannel(event);
    }

    private void pollNow() {
        // Without a session nothing is fetched and the flag stays false, so the next tick tries
        // again.
        if (polling || !OperatorApi.hasSession()) return;
        polling = true;
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("app_notify", MODE_PRIVATE);
                // last is 0 on the first run. max only grows from last, so last_id never moves
                // backwards.
                int last = prefs.getInt("last_id", 0);
                int max = last;
                for (OperatorApi.AppNotification item : OperatorApi.loadNotifications(last)) {
                    showEvent(item);
                    if (item.id > max) max = item.id;
                    // A failed mark-read is ignored for that item alone, so the rest of the batch
                    // is still shown and last_id still advances.
                    try { OperatorApi.markNotificationRead(item.id); } catch (Throwable ignored) {}
                }
                // This is saved only if the whole loop finishes. If loading or showing throws,
                // last_id keeps its old value and the next poll starts from the same id.
                prefs.edit().putInt("last_id", max).apply();
            } catch (Throwable ignored) {
            } finally {
                polling = false;
            }
        }, "access-notify-poll").start();
    }

    private void showEvent(OperatorApi.AppNotification item) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code 7400 + id differs for each item, so each notification keeps its own
        // PendingIntent; id 5 gives 7405.
        PendingIntent pending = PendingIntent.getActivity(this, 7400 + item.id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, EVENT_CHANNEL);
        // The five abuse, attention, blocked and failed kinds get the error icon, and every other
        // kind gets the camera icon.
        builder.setSmallIcon("guest_abuse".equals(item.kind) || "courier_abuse".equals(item.kind)
                        || "courier_attention".equals(item.kind) || "courier_blocked".equals(item.kind)
                        || "courier_failed".equals(item.kind)
                ? android.R.drawable.stat_notify_error : android.R.drawable.ic_menu_camera)
                .setContentTitle(item.title)
                .setContentText(item.body)
                .setStyle(new Notification.BigTextStyle().bigText(item.body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_HIGH);
        // The image is fetched on the poll thread, since showEvent runs there. If the fetch fails,
        // or decoding throws or yields null, the big-text style stays.
        if (item.imageEventId > 0) {
            try {
                byte[] bytes = OperatorApi.notificationImage(item.id);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(item.body));
            } catch (Throwable ignored) {}
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // % binds tighter than +, so the id is 7400 + (id % 1000). Ids 234 and 1234 both give
        // 7634, and the later notification replaces the earlier one.
        manager.notify(7400 + item.id % 1000, builder.build());
    }
}
