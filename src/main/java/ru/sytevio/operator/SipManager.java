/*
 * Drives one native SIP engine for the operator app and keeps registration and call state in
 * static fields that the UI reads through getters. init loads the audio preferences and the stored
 * SIP credentials, starts the engine, and sends its listener callbacks into handleEvent, which
 * updates the registration text, the call status and the audio routing. Registration is kept alive
 * by a retry runnable posted on the main looper, and by ensureRunning and watchdog, which restart
 * an engine whose native UA never appeared. These helpers do nothing until setServiceActive(true)
 * has been called and a complete config is stored. Each state change ends in notifyState, which
 * pushes the registration text to the service and broadcasts ACTION_STATE inside the app's own
 * package.
 */
package ru.sytevio.operator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telravia.baresip.BaresipService;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SipManager {
    public static final String ACTION_STATE = "ru.sytevio.operator.STATE";

    /**
     * Holds the running engine, or null when none runs. It is replaced on restart, and the
     * listener compares callbacks against it so events from an older instance are dropped.
     */
    private static BaresipService engine;
    private static Context appContext;
    private static volatile boolean incoming;
    /**
     * Read without the lock by getCallGeneration. The mask clears the top two bits, so the random
     * start is non-negative and at most 2^62-1, which leaves plenty of room for increments before
     * overflow. It grows by one for each new call, so readers can tell a new call from a repeated
     * event for the same one.
     */
    private static volatile long callGeneration = new SecureRandom().nextLong() & 0x3fffffffffffffffL;
    private static String caller = "";
    private static String remoteExtension = "";
    private static String callLabel = "";
    private static String registration = "Не подключено";
    private static String callStatus = "Нет вызова";
    private static boolean speaker = false;
    private static boolean micEnabled = true;
    /**
     * Zero means that no call is being tracked.
     */
    private static long activeCallId = 0;
    private static float playbackGainDb = 0f;
    private static float micGainDb = 0f;
    /**
     * Bound to the main looper, so every posted retry runs on the main thread.
     */
    private static final Handler registrationHandler = new Handler(Looper.getMainLooper());
    private static long lastRegistrationRetryAt = 0;
    private static long engineStartedAt = 0;
    private static boolean serviceActive = false;
    /**
     * A single shared instance, so removeCallbacks cancels exactly the pending retry and at most
     * one retry is queued at a time.
     */
    private static final Runnable registrationRetry = SipManager::retryRegistrationNow;

    private SipManager() {}

    /**
     * Limits gain to the range -12 to 12 dB. For example, 20 becomes 12 and -15 becomes -12.
     */
    private static float clamp(float value) {
        return Math.max(-12f, Math.min(12f, value));
    }

    /**
     * Null fields are stored as empty strings, which hasConfig and init then treat as missing.
     * apply writes in the background.
     */
    public static void saveConfig(Context context, OperatorApi.SipConfig config) {
        if (context == null || config == null) return;
        context.getApplicationContext().getSharedPreferences("sip_runtime", Context.MODE_PRIVATE)
                .edit()
                .putString("user", config.user == null ? "" : config.user)
                .putString("password", config.password == null ? "" : config.password)
                .putString("host", config.host == null ? "" : config.host)
                .putInt("port", config.port)
                .apply();
    }

    public static void clearConfig(Context context) {
        if (context == null) return;
        context.getApplicationContext().getSharedPreferences("sip_runtime", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * All four values must be present, and the port must be positive. A port that was never
     * written reads as 0 and fails the check.
     */
    public static boolean hasConfig(Context context) {
        if (context == null) return false;
        SharedPreferences runtime = context.getApplicationContext()
                .getSharedPreferences("sip_runtime", Context.MODE_PRIVATE);
        return !runtime.getString("user", "").isEmpty()
                && !runtime.getString("password", "").isEmpty()
                && !runtime.getString("host", "").isEmpty()
                && runtime.getInt("port", 0) > 0;
    }

    public static synchronized void shutdown() {
        // Cancelled first, so a queued retry cannot call init right after the engine is cleared.
        registrationHandler.removeCallbacks(registrationRetry);
        if (engine != null) {
            // Exceptions from stop are swallowed so the state reset below always runs.
            try {
                engine.stop();
            } catch (Throwable ignored) {
            }
            engine = null;
        }
        activeCallId = 0;
        incoming = false;
        caller = "";
        remoteExtension = "";
        callLabel = "";
        callStatus = "Нет вызова";
        registration = "Не подключено";
        // A call cut off here gives back the audio mode, the service state and its notification.
        setCommunicationMode(false);
        OperatorSipService.setCallAudioActive(false);
        OperatorSipService.cancelIncoming(appContext);
        notifyState();
    }

    public static synchronized void init(Context context) {
        // Does nothing while an engine exists. Callers that need a restart clear engine first.
        if (engine != null) return;

        appContext = context.getApplicationContext();

        SharedPreferences audioPrefs = appContext.getSharedPreferences("audio", Context.MODE_PRIVATE);
        playbackGainDb = clamp(audioPrefs.getFloat("playback_gain_db", 0f));
        micGainDb = clamp(audioPrefs.getFloat("mic_gain_db", 0f));
        micEnabled = audioPrefs.getBoolean("mic_enabled", true);
        speaker = audioPrefs.getBoolean("speaker", false);

        SharedPreferences runtime = appContext.getSharedPreferences("sip_runtime", Context.MODE_PRIVATE);
        String user = runtime.getString("user", "");
        String password = runtime.getString("password", "");
        String host = runtime.getString("host", "");
        int port = runtime.getInt("port", 0);
        // With incomplete credentials, only the status text is set. No engine is created and no
        // retry is scheduled.
        if (user.isEmpty() || password.isEmpty() || host.isEmpty() || port <= 0) {
            registration = "SIP не настроен для этой роли";
            notifyState();
            return;
        }

        // The listener is built before engine is assigned, so it captures this one-element array,
        // which is filled just after construction. Each callback compares the current engine with
        // holder[0] to ignore an engine that was replaced.
        final BaresipService[] holder = new BaresipService[1];
        engine = new BaresipService(appContext, new BaresipService.Listener() {
            @Override public void onNativeStarted() {
                synchronized (SipManager.class) {
                    registration = "Регистрация…";
                }
                notifyState();
                // This is a fallback in case no "registered" event arrives. That event cancels the
                // retry.
                scheduleRegistrationRetry(8000);
            }
            @Override public void onNativeStopped(String reason) {
                synchronized (SipManager.class) {
                    // Ignore stop notifications from an engine that has already been replaced.
                    if (engine != holder[0]) return;
                    engine = null;
                    engineStartedAt = 0;
                    activeCallId = 0;
                    registration = reason != null && !reason.isEmpty()
                            ? "Ошибка SIP: " + reason : "SIP остановлен";
                    incoming = false;
                    caller = "";
                    remoteExtension = "";
                    callLabel = "";
                    callStatus = "Нет вызова";
                }
                // Audio, service and broadcast calls run outside the lock, after the fields are
                // reset. A retry is then queued so the engine is recreated.
                setCommunicationMode(false);
                OperatorSipService.setCallAudioActive(false);
                OperatorSipService.cancelIncoming(appContext);
                notifyState();
                scheduleRegistrationRetry(3000);
            }
            @Override public void onUaEvent(String event, long ua, long callId) {
                synchronized (SipManager.class) {
                    if (engine == holder[0]) handleEvent(event, callId);
                }
            }
        });
        holder[0] = engine;
        // ensureRunning and retryRegistrationNow measure their 15-second UA timeout from this
        // timestamp.
        engineStartedAt = System.currentTimeMillis();
        registration = "Запуск SIP…";

        try {
            engine.start(user, password, host, port);
        } catch (Throwable t) {
            engine = null;
            engineStartedAt = 0;
            registration = "Ошибка запуска SIP";
            scheduleRegistrationRetry(3000);
            android.util.Log.e("Shlagbaum54", "Baresip start", t);
        }
        notifyState();
    }

    /**
     * Returns the 2 to 10 digits between the first "sip:" and "@". For example, "call incoming
     * sip:6101@host" gives "6101". A non-numeric user part gives "".
     */
    private static String extFrom(String event) {
        if (event == null) return "";
        Matcher matcher = Pattern.compile("sip:([0-9]{2,10})@").matcher(event);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Events are matched by prefix. Unrecognised events change nothing but still reach
     * notifyState.
     */
    private static synchronized void handleEvent(String event, long callId) {
        if (event == null) return;
        android.util.Log.i("Shlagbaum54-SIP", "event=" + event);
        if (event.equals("registering")) {
            registration = "Подключение…";
        } else if (event.equals("registered")) {
            registration = "Оператор подключен";
            registrationHandler.removeCallbacks(registrationRetry);
        } else if (event.startsWith("registering failed")) {
            registration = SipRegistrationError.describe(event);
            // Keeps retrying every 5 s until a registered event cancels the runnable.
            scheduleRegistrationRetry(5000);
        } else if (event.startsWith("call incoming")) {
            // A repeated incoming event for the same call id does not bump the generation.
            boolean sameCall = callId == activeCallId && incoming;
            if (!sameCall) callGeneration++;
            activeCallId = callId;
            incoming = true;
            remoteExtension = extFrom(event);
            callLabel = "";
            // When the event carries no numeric extension, a fixed label is shown instead.
            caller = remoteExtension.isEmpty() ? "КПП" : remoteExtension;
            callStatus = "Входящий вызов";
            OperatorSipService.showIncoming(appContext);
        } else if (event.startsWith("call outgoing")) {
            // For outgoing events, only the id is compared, whatever the incoming flag says.
            boolean sameCall = callId == activeCallId;
            if (!sameCall) callGeneration++;
            activeCallId = callId;
            incoming = false;
            callStatus = "Вызов панели…";
        } else if (event.startsWith("call ringing")) {
            callStatus = "Панель звонит…";
        } else if (event.startsWith("call answered") || event.startsWith("call progress")) {
            callStatus = "Соединение…";
        } else if (event.startsWith("call established")) {
            // Clearing incoming makes rejectOrHangup use hangup from here on.
            incoming = false;
            callStatus = "Разговор";
            OperatorSipService.setCallAudioActive(true);
            // For outgoing calls, callLabel holds the label from callExtension. For incoming calls
            // it is empty, so the extension stays.
            caller = callLabel != null && !callLabel.isEmpty() ? callLabel : caller;
            // Each established call forces the speaker on and stores that choice. The saved mic
            // preference is then reapplied as the mute state.
            speaker = true;
            saveBool("speaker", true);
            setCommunicationMode(true);
            applySpeakerRoute(true);
            if (engine != null) engine.setMuted(!micEnabled);
            OperatorSipService.showOngoing(appContext);
        } else if (event.startsWith("call closed")
                || event.startsWith("call failed")
                || event.startsWith("call rejected")
                || event.startsWith("call terminated")) {
            // Ignore end events that belong to a different call.
            if (activeCallId != 0 && callId != 0 && callId != activeCallId) return;
            // An end event is accepted when either id is 0, so an untracked or id-less end still
            // resets the call state.
            activeCallId = 0;
            incoming = false;
            caller = "";
            remoteExtension = "";
            callLabel = "";
            callStatus = "Вызов завершён";
            setCommunicationMode(false);
            OperatorSipService.setCallAudioActive(false);
            OperatorSipService.cancelIncoming(appContext);
        }
        notifyState();
    }

    /**
     * Replaces any pending retry. The delay has a floor of 3 s, so a request for 1000 ms waits
     * 3000 ms.
     */
    private static synchronized void scheduleRegistrationRetry(long delayMs) {
        registrationHandler.removeCallbacks(registrationRetry);
        registrationHandler.postDelayed(registrationRetry, Math.max(3000, delayMs));
    }


    /**
     * Does not change the status text or schedule anything. It returns false when there is no
     * engine or when reregister throws.
     */
    public static synchronized boolean refreshRegistrationSilently() {
        if (engine == null) return false;
        try {
            return engine.reregister();
        } catch (Throwable t) {
            android.util.Log.w("Shlagbaum54-SIP", "silent reregister failed", t);
            return false;
        }
    }

    public static synchronized void setServiceActive(boolean active) {
        serviceActive = active;
        // Deactivation only cancels the pending retry. The engine keeps running until shutdown.
        if (!active) registrationHandler.removeCallbacks(registrationRetry);
    }

    /**
     * Creates the engine when it is missing. The active service flag and a complete config are
     * required first.
     */
    public static synchronized void ensureRunning() {
        if (!serviceActive || appContext == null || !hasConfig(appContext)) return;
        if (engine == null) {
            init(appContext);
            return;
        }
        /*
         * If the native UA was not created within 15 seconds of starting,
         * stop the engine and start a fresh one.
         */
        if (engine.getUa() == 0L && System.currentTimeMillis() - engineStartedAt > 15_000) {
            // engine is cleared before stop, so an onNativeStopped from the old instance fails the
            // holder check and cannot clear the new engine.
            BaresipService stale = engine;
            engine = null;
            engineStartedAt = 0;
            try { stale.stop(); } catch (Throwable ignored) { }
            registration = "Перезапуск SIP…";
            notifyState();
            init(appContext);
        }
    }

    /**
     * Runs from the handler as well as directly. Unless a registered event cancels it, each path
     * below queues the next attempt.
     */
    public static synchronized void retryRegistrationNow() {
        long now = System.currentTimeMillis();
        if (!serviceActive || appContext == null || !hasConfig(appContext)) return;
        /* Rate-limit retries to one every 4 seconds. */
        if (now - lastRegistrationRetryAt < 4000) {
            scheduleRegistrationRetry(4000);
            return;
        }
        lastRegistrationRetryAt = now;
        if (engine == null) {
            init(appContext);
            return;
        }
        if (engine.getUa() == 0L) {
            // If the UA is still missing but the engine is younger than 15 s, it waits another 5 s
            // before checking again.
            if (now - engineStartedAt > 15_000) ensureRunning();
            else scheduleRegistrationRetry(5000);
            return;
        }
        registration = "Повторная регистрация…";
        notifyState();
        // A successful reregister is checked again in 12 s, and a failed one in 5 s.
        scheduleRegistrationRetry(engine.reregister() ? 12000 : 5000);
    }

    /* Restarts a missing or dead native engine, or retries registration after an error. */
    public static synchronized void watchdog() {
        if (!serviceActive || appContext == null || !hasConfig(appContext)) return;
        // A missing engine or UA is handled by ensureRunning, which creates or replaces the
        // engine.
        if (engine == null || engine.getUa() == 0L) {
            ensureRunning();
            return;
        }
        // Retries only when the status text marks a stopped or failed engine.
        if (registration.startsWith("Ошибка")
                || registration.startsWith("SIP остановлен")
                || registration.equals("SIP не запущен")) {
            retryRegistrationNow();
        }
    }

    public static synchronized void callExtension(String extension, String label) {
        // Does nothing without an engine or while a call exists. The extension must be 3 to 8
        // digits, so "6101" passes while "61" or "61a" is rejected.
        if (engine == null || hasCall()) return;
        if (extension == null || !extension.matches("[0-9]{3,8}")) return;
        // Communication mode and the speaker route are set before dialing.
        OperatorSipService.setCallAudioActive(true);
        speaker = true;
        saveBool("speaker", true);
        setCommunicationMode(true);
        applySpeakerRoute(true);
        remoteExtension = extension;
        callLabel = label == null ? "" : label;
        caller = callLabel;
        long started = engine.call(extension);
        // engine.call returns 0 on failure, so the audio mode and service state are reverted. The
        // stored speaker choice stays on.
        if (started == 0L) {
            setCommunicationMode(false);
            OperatorSipService.setCallAudioActive(false);
        }
        callStatus = started == 0L ? "Не удалось вызвать панель" : "Вызов панели…";
        notifyState();
    }

    public static synchronized void callPanel() {
        // Dials a fixed extension with a fixed display label, through the same checks as
        // callExtension.
        callExtension("6101", "BEWARD · КПП Въезд");
    }

    public static synchronized void accept() {
        if (engine == null) return;
        OperatorSipService.setCallAudioActive(true);
        /* Answering always routes audio to the speaker. */
        speaker = true;
        saveBool("speaker", true);
        setCommunicationMode(true);
        applySpeakerRoute(true);
        engine.answer();
    }

    public static synchronized void rejectOrHangup() {
        if (engine == null) return;
        // While a call is still marked incoming it is rejected; otherwise it is hung up.
        if (incoming) engine.reject();
        else engine.hangup();
    }

    private static void setCommunicationMode(boolean enabled) {
        if (appContext == null) return;
        AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is switched on during calls and back to normal when they end.
        audio.setMode(enabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    /**
     * Returns whether the route was applied. On Android 12 and later, it returns false when no
     * built-in speaker is listed as a communication device. Older versions use setSpeakerphoneOn
     * and always report success.
     */
    private static boolean applySpeakerRoute(boolean enabled) {
        if (appContext == null) return false;
        AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!enabled) {
                audio.clearCommunicationDevice();
                return true;
            }
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return audio.setCommunicationDevice(device);
                }
            }
            return false;
        }
        audio.setSpeakerphoneOn(enabled);
        return true;
    }

    public static synchronized boolean toggleSpeaker() {
        boolean next = !speaker;
        // Do not advertise a route that Android failed to apply.
        if (applySpeakerRoute(next)) {
            speaker = next;
            saveBool("speaker", next);
            notifyState();
        }
        // Returns the speaker state after the toggle, which is unchanged if routing failed.
        return speaker;
    }

    /**
     * Writes to the audio preferences, which init reads back at the next engine start.
     */
    private static void saveBool(String key, boolean value) {
        if (appContext != null) {
            appContext.getSharedPreferences("audio", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
        }
    }

    private static void saveFloat(String key, float value) {
        if (appContext != null) {
            appContext.getSharedPreferences("audio", Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
        }
    }

    /**
     * Clamps the value, stores it for the next init, and notifies listeners.
     */
    public static synchronized void setPlaybackGainDb(float db) {
        playbackGainDb = clamp(db);
        saveFloat("playback_gain_db", playbackGainDb);
        notifyState();
    }

    public static synchronized void setMicGainDb(float db) {
        micGainDb = clamp(db);
        saveFloat("mic_gain_db", micGainDb);
        notifyState();
    }

    /**
     * The mute state is applied at once when an engine exists, and is also reapplied when each
     * call is established.
     */
    public static synchronized boolean toggleMic() {
        micEnabled = !micEnabled;
        if (engine != null) engine.setMuted(!micEnabled);
        saveBool("mic_enabled", micEnabled);
        notifyState();
        return micEnabled;
    }

    public static float getPlaybackGainDb() {
        return playbackGainDb;
    }

    public static float getMicGainDb() {
        return micGainDb;
    }

    public static boolean isMicEnabled() {
        return micEnabled;
    }

    public static String getRegistration() {
        return registration;
    }

    public static String getCallStatus() {
        return callStatus;
    }

    public static String getCaller() {
        return caller;
    }

    public static String getRemoteExtension() {
        return remoteExtension == null ? "" : remoteExtension;
    }

    public static boolean isSpeaker() {
        return speaker;
    }

    public static boolean hasCall() {
        // engine is read once, so the null check and getCurrentCall use the same instance. A
        // non-zero current call counts as a call.
        BaresipService current = engine;
        return current != null && current.getCurrentCall() != 0;
    }

    public static boolean isIncoming() {
        // The incoming flag counts only while the engine still reports a current call.
        return incoming && hasCall();
    }

    public static long getCallGeneration() {
        return callGeneration;
    }

    private static void notifyState() {
        // The service is updated even before appContext exists. The broadcast needs the context
        // and is limited to this app's package by setPackage.
        OperatorSipService.updateRegistrationState(registration);
        if (appContext == null) return;
        Intent intent = new Intent(ACTION_STATE);
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }
}
