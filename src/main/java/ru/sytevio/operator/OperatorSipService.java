/*
 * Runs a foreground service that keeps SipManager running while the operator app is in the
 * background. onCreate builds the ongoing status notification and starts foreground, initialises
 * SipManager, holds a partial wake lock, starts a watchdog on a main-looper handler and asks for a
 * registration retry whenever a default network becomes available. Static helpers reach the live
 * service through runningInstance and post their work onto that same handler, so notification and
 * foreground-type changes run on the main thread. Other static helpers store the ringtone and
 * background preferences and post the incoming and in-call notifications, whose reject or end
 * action returns through onStartCommand tagged with the call generation.
 */
package ru.sytevio.operator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

public class OperatorSipService extends Service {
    /**
     * SERVICE_ID is used both for the foreground notification and as the request code of its
     * content intent; CALL_ID is shared by the incoming and ongoing call notifications, so each
     * replaces the other.
     */
    private static final int SERVICE_ID = 6100, CALL_ID = 6101;
    private static final String SERVICE_CHANNEL = "sytevio_operator_service";
    /**
     * Call channel ids are this prefix plus a hash of the stored ringtone value; createChannels
     * deletes any prefixed channel that does not match the current id.
     */
    private static final String CALL_CHANNEL_PREFIX = "sytevio_operator_calls_v3_";
    private static final String CALL_PREFS = "operator_call_settings";
    private static final String RINGTONE_KEY = "ringtone_uri";
    private static final String BG_KEY = "background_enabled";
    /**
     * Stored under RINGTONE_KEY when no ringtone is chosen, so a silent choice is told apart from
     * an unset value, which means the system default.
     */
    private static final String SILENT = "__silent__";
    public static final String ACTION_ACCEPT = "ru.sytevio.operator.ACCEPT";
    public static final String ACTION_REJECT = "ru.sytevio.operator.REJECT";

    /**
     * Set in onCreate and cleared in onDestroy; static callers read it once into a local, so a
     * clear on another thread cannot turn it null between their check and their use.
     */
    private static volatile OperatorSipService runningInstance;
    private final Handler sipWatchdogHandler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock sipWakeLock;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * First run is 15 seconds after onCreate; each run reschedules itself 60 seconds later until
     * onDestroy removes all handler callbacks.
     */
    private final Runnable sipWatchdog = new Runnable() {
        @Override public void run() {
            SipManager.watchdog();
            refreshServiceNotification(SipManager.getRegistration());
            sipWatchdogHandler.postDelayed(this, 60_000);
        }
    };

    /**
     * When the flag was never written, background work defaults to whether SipManager has a
     * configuration, so a configured install counts as wanting background work until stop() writes
     * false.
     */
    public static boolean backgroundWanted(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(CALL_PREFS, MODE_PRIVATE)
                .getBoolean(BG_KEY, SipManager.hasConfig(ctx));
    }

    /**
     * The flag is written before starting so that onDestroy later sees background work as wanted
     * and reschedules the keep-alive. startForegroundService obliges the service to call
     * startForeground soon, which onCreate does through applyForegroundType.
     */
    public static void start(Context ctx) {
        ctx.getApplicationContext().getSharedPreferences(CALL_PREFS, MODE_PRIVATE)
                .edit().putBoolean(BG_KEY, true).apply();
        ctx.startForegroundService(new Intent(ctx, OperatorSipService.class));
        SipKeepAliveReceiver.schedule(ctx);
    }
    /**
     * Clearing the flag first keeps onDestroy from rescheduling the keep-alive;
     * SipManager.shutdown still runs when stopService throws or the service was not running.
     */
    public static void stop(Context ctx) {
        ctx.getApplicationContext().getSharedPreferences(CALL_PREFS, MODE_PRIVATE)
                .edit().putBoolean(BG_KEY, false).apply();
        SipKeepAliveReceiver.cancel(ctx);
        try { ctx.stopService(new Intent(ctx, OperatorSipService.class)); } catch (Throwable ignored) {}
        SipManager.shutdown();
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannels(this);
        // The notification must exist before applyForegroundType, which does nothing while it is
        // null.
        serviceNotification = new Notification.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Шлагбаум54.рф")
                .setContentText("Оператор · запуск SIP…")
                .setOngoing(true)
                .setContentIntent(serviceContentIntent()).build();
        // Published before SipManager.init, so any updateRegistrationState or setCallAudioActive
        // call made during init already finds this service.
        runningInstance = this;
        SipManager.setServiceActive(true);
        applyForegroundType(false);
        SipManager.init(this);
        sipWatchdogHandler.postDelayed(sipWatchdog, 15_000);
        // Частичный wakelock держит процессор активным при погашенном экране.
        sipWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Shlagbaum54:SipKeepAlive");
        // Not reference-counted, so the single release in onDestroy frees it however many times
        // acquire ran; acquire has no timeout, so the lock is held for the service's whole
        // lifetime.
        sipWakeLock.setReferenceCounted(false);
        sipWakeLock.acquire();
        connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network callbacks arrive off the main thread; posting moves the retry onto the main
        // looper a second later, and onDestroy's removeCallbacksAndMessages drops retries still
        // waiting.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                sipWatchdogHandler.postDelayed(SipManager::retryRegistrationNow, 1_000);
            }
        };
        // If registration throws, the service keeps running without network-triggered retries; the
        // watchdog still covers re-registration.
        try { connectivityManager.registerDefaultNetworkCallback(networkCallback); }
        catch (Throwable ignored) {}
    }

    /**
     * With START_STICKY the system may restart the service with a null intent, hence the null
     * checks. Each action carries the call generation it was built for; a tap on a notification
     * left from an earlier call does not match the current generation and is ignored, e.g. a
     * reject built in generation 4 and tapped in generation 5 does nothing.
     */
    @Override public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null && ACTION_ACCEPT.equals(i.getAction())) {
            long token=i.getLongExtra(IncomingCallActivity.EXTRA_TOKEN,-1); if(token==SipManager.getCallGeneration()&&SipManager.isIncoming()) startActivity(IncomingCallActivity.intent(this,true));
        } else if (i != null && ACTION_REJECT.equals(i.getAction())) {
            // Reject also ends an answered call, since rejectOrHangup runs whenever hasCall is
            // true; showOngoing reuses this action for its end button.
            long token=i.getLongExtra(IncomingCallActivity.EXTRA_TOKEN,-1); if(token==SipManager.getCallGeneration()&&SipManager.hasCall()){ SipManager.rejectOrHangup(); cancelIncoming(this); }
        }
        // Runs on every start, whether plain, accept or reject, including stale taps that did
        // nothing above.
        SipManager.ensureRunning();
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onDestroy() {
        // Drops the watchdog, pending network retries and queued notification refreshes in one
        // call.
        sipWatchdogHandler.removeCallbacksAndMessages(null);
        if (connectivityManager != null && networkCallback != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); }
            catch (Throwable ignored) {}
        }
        if (sipWakeLock != null && sipWakeLock.isHeld()) sipWakeLock.release();
        SipManager.setServiceActive(false);
        SipManager.shutdown();
        // Cleared only when it still points here, so a reference already replaced by another
        // instance is left alone.
        if (runningInstance == this) runningInstance = null;
        // Планируем перезапуск, если пользователь включил фоновую работу.
        if (backgroundWanted(this) && SipManager.hasConfig(this))
            SipKeepAliveReceiver.schedule(this);
        super.onDestroy();
    }

    /**
     * Callable from any thread: the refresh is posted to the service's main-looper handler, and
     * the call is dropped when no service is running.
     */
    public static void updateRegistrationState(final String state) {
        final OperatorSipService service = runningInstance;
        if (service == null) return;
        service.sipWatchdogHandler.post(() -> service.refreshServiceNotification(state));
    }

    private Notification serviceNotification;
    /**
     * The three flags bring an existing MainActivity to the front instead of stacking another
     * copy; FLAG_IMMUTABLE keeps the receiver from altering the intent.
     */
    private PendingIntent serviceContentIntent() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, SERVICE_ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Example: "Оператор подключен" becomes the waiting-for-calls text, null or blank becomes the
     * keep-alive text, any other state is shown trimmed. The result replaces the foreground
     * notification under SERVICE_ID and is kept in serviceNotification, so a later startForeground
     * shows the latest text; setOnlyAlertOnce keeps repeated updates from alerting.
     */
    private void refreshServiceNotification(String state) {
        String text = state == null ? "" : state.trim();
        if ("Оператор подключен".equals(text)) {
            text = "Оператор на связи · ожидание вызовов";
        } else if (text.isEmpty()) {
            text = "Оператор · поддержание связи";
        }
        serviceNotification = new Notification.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Шлагбаум54.рф")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(serviceContentIntent())
                .build();
        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.notify(SERVICE_ID,serviceNotification);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Поддерживаем SIP после удаления задачи из недавних.
        SipManager.ensureRunning();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Re-runs startForeground on the main thread with the microphone type added or removed;
     * dropped when no service is running.
     */
    public static void setCallAudioActive(boolean active) {
        OperatorSipService service = runningInstance;
        if (service == null) return;
        service.sipWatchdogHandler.post(() -> service.applyForegroundType(active));
    }

    /**
     * Example for a store build on API 34 or later: an active call with RECORD_AUDIO granted gives
     * special-use plus microphone; no call, or no permission, gives special-use only. Other builds
     * and older releases call startForeground with no type.
     */
    private void applyForegroundType(boolean activeCall) {
        if (serviceNotification == null) return;
        // Тип foreground-сервиса задаётся только в сборке "store".
        if ("store".equals(BuildConfig.APP_DISTRIBUTION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            if (activeCall && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            startForeground(SERVICE_ID, serviceNotification, type);
        } else {
            startForeground(SERVICE_ID, serviceNotification);
        }
    }

    /**
     * Returns null for the silent marker, which leaves the call channel without sound; a missing
     * or empty value, or one that fails to parse, falls back to the system default ringtone.
     */
    public static Uri getCallRingtoneUri(Context ctx) {
        String value = ctx.getApplicationContext().getSharedPreferences(CALL_PREFS, MODE_PRIVATE)
                .getString(RINGTONE_KEY, "");
        if (SILENT.equals(value)) return null;
        if (value == null || value.isEmpty()) return Settings.System.DEFAULT_RINGTONE_URI;
        try { return Uri.parse(value); }
        catch (Throwable ignored) { return Settings.System.DEFAULT_RINGTONE_URI; }
    }
    public static boolean isCallRingtoneSilent(Context ctx) {
        return SILENT.equals(ctx.getApplicationContext().getSharedPreferences(CALL_PREFS, MODE_PRIVATE)
                .getString(RINGTONE_KEY, ""));
    }
    /**
     * A null uri is stored as the silent marker; createChannels then builds the channel for the
     * new value and deletes the previous one.
     */
    public static void setCallRingtone(Context ctx, Uri uri) {
        ctx.getApplicationContext().getSharedPreferences(CALL_PREFS, MODE_PRIVATE)
                .edit().putString(RINGTONE_KEY, uri == null ? SILENT : uri.toString()).apply();
        createChannels(ctx);
    }
    /**
     * An app cannot change a channel's sound once the channel exists, so each ringtone value gets
     * its own id. String.valueOf turns a null preference into the text null instead of throwing.
     * Example: a value whose hashCode is -1 yields the prefix followed by ffffffff.
     */
    private static String callChannelId(Context ctx) {
        String value = String.valueOf(ctx.getApplicationContext()
                .getSharedPreferences(CALL_PREFS, MODE_PRIVATE).getString(RINGTONE_KEY, ""));
        return CALL_CHANNEL_PREFIX + Integer.toHexString(value.hashCode());
    }
    /**
     * Creating a channel that already exists leaves its sound and importance as they are and only
     * updates name and description, so this runs before each call notification without resetting
     * user choices. The call channel rings with the chosen ringtone under ringtone usage, vibrates
     * and asks to bypass Do Not Disturb.
     */
    private static void createChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel service = new NotificationChannel(SERVICE_CHANNEL,
                "Шлагбаум54.рф", NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Поддерживает связь оператора с КПП");
        nm.createNotificationChannel(service);

        String id = callChannelId(ctx);
        NotificationChannel call = new NotificationChannel(id,
                "Вызовы с КПП", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Входящие вызовы, переданные автоответчиком");
        call.enableVibration(true); call.setLightColor(0xff00ff00); call.enableLights(true);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        call.setSound(getCallRingtoneUri(ctx), attrs); call.setBypassDnd(true);
        nm.createNotificationChannel(call);
        // Удаляем каналы вызова, созданные для прежнего рингтона.
        try {
            // Failures while listing or deleting are ignored; an old channel may then remain, but
            // the current one has already been created.
            for (NotificationChannel old : nm.getNotificationChannels()) {
                String oldId = old.getId();
                if (oldId.startsWith(CALL_CHANNEL_PREFIX) && !oldId.equals(id))
                    nm.deleteNotificationChannel(oldId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Channels are created first because the notification is posted on the current ringtone's
     * channel id. The three PendingIntents use distinct request codes so FLAG_UPDATE_CURRENT does
     * not merge them: content and full-screen open IncomingCallActivity with false, accept opens
     * it with true directly, and reject goes through this service with the call generation.
     */
    public static void showIncoming(Context ctx) {
        createChannels(ctx);
        Intent full = IncomingCallActivity.intent(ctx, false);
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent fullPi = PendingIntent.getActivity(ctx, 31, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent accept = PendingIntent.getActivity(ctx, 32,
                IncomingCallActivity.intent(ctx, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent reject = serviceAction(ctx, ACTION_REJECT, 33);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b = new Notification.Builder(ctx, callChannelId(ctx))
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Входящий вызов · Шлагбаум54")
                .setContentText("Точка доступа · " + SipManager.getCaller())
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false).setOngoing(true)
                .setContentIntent(fullPi);
        // CallStyle exists from API 31; older releases get plain accept and reject buttons
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person caller = new Person.Builder()
                    .setName("Точка доступа · " + SipManager.getCaller())
                    .setImportant(true).build();
            b.setStyle(Notification.CallStyle.forIncomingCall(caller, reject, accept));
        } else {
            b.addAction(android.R.drawable.sym_action_call, "Принять", accept)
             .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отклонить", reject);
        }
        // A CallStyle notification is refused unless it has a full-screen intent or belongs to the
        // foreground service. From API 34 the intent may be denied; it is attached all the same,
        // and the system then drops it and still posts the notification.
        b.setFullScreenIntent(fullPi, true);
        nm.notify(CALL_ID, b.build());
    }

    /**
     * Posted on the low-importance service channel, so the in-call notification does not ring. It
     * reuses CALL_ID, and the earlier ringing notification is cancelled outright before the new
     * one is posted; its end button is the same reject action, which hangs up through
     * rejectOrHangup.
     */
    public static void showOngoing(Context ctx) {
        if (ctx == null) return;
        createChannels(ctx);
        Intent full = IncomingCallActivity.intent(ctx, false);
        PendingIntent fullPi = PendingIntent.getActivity(ctx, 31, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent end = serviceAction(ctx, ACTION_REJECT, 33);
        Notification.Builder b = new Notification.Builder(ctx, SERVICE_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Разговор · Шлагбаум54")
                .setContentText("Точка доступа · " + SipManager.getCaller())
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(fullPi)
                // CallStyle needs a full-screen intent here too; on this low-importance channel it
                // opens nothing by itself.
                .setFullScreenIntent(fullPi, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person caller = new Person.Builder()
                    .setName("Точка доступа · " + SipManager.getCaller()).build();
            b.setStyle(Notification.CallStyle.forOngoingCall(caller, end));
        } else {
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Завершить", end);
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(CALL_ID);
        nm.notify(CALL_ID, b.build());
    }

    /**
     * Removes whichever call notification, incoming or ongoing, currently holds CALL_ID.
     */
    public static void cancelIncoming(Context ctx) {
        if (ctx == null) return;
        ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_ID);
    }

    /**
     * PendingIntents are matched by action, data and component but not by extras, so the data URI
     * built from the generation and action makes each call's action a separate PendingIntent; the
     * extra is what onStartCommand compares. Example: showIncoming and showOngoing both use
     * request code 33, so within one generation they share one PendingIntent.
     */
    private static PendingIntent serviceAction(
            Context ctx, String action, int requestCode) {
        Intent intent = new Intent(ctx, OperatorSipService.class);
        intent.setAction(action);
        intent.setData(Uri.parse("shlagbaum54-call://call/"
                + SipManager.getCallGeneration() + "/" + action));
        intent.putExtra(IncomingCallActivity.EXTRA_TOKEN, SipManager.getCallGeneration());
        return PendingIntent.getService(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
