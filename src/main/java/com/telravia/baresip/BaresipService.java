/*
 * Wraps a native SIP core. start() copies a bundled config into app storage and launches the core
 * on a daemon thread. started() then builds, configures and registers one user agent from the
 * stored credentials, and stopped() wipes all call state. uaEvent() tracks a single current call
 * handle, hangs up or rejects competing calls, and forwards each event to the Listener. The
 * call-control methods share ua and currentCall under the object lock and act only while those
 * handles are non-zero.
 */
package com.telravia.baresip;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class BaresipService {

    /**
     * Receives start results, stop reasons (an empty string when there is none) and each call
     * event after uaEvent() has filtered or renamed it.
     */
    public interface Listener {
        void onNativeStarted();
        void onNativeStopped(String error);
        void onUaEvent(String event, long uaHandle, long callHandle);
    }

    private final Context context;
    private final Listener listener;
    /** Volatile, since stopped() clears it on the core thread without the lock that start() takes. */
    private volatile Thread coreThread;
    /**
     * Handle of the registered user agent; 0 means not started, and the call-control methods check
     * it before use.
     */
    private volatile long ua;
    /**
     * Handle of the one call being tracked, or 0 when idle; call() refuses to dial while it is
     * non-zero.
     */
    private volatile long currentCall;
    /**
     * Wall-clock millis of the last event that touched currentCall; it drives the 75-second
     * stale-ring test and getCurrentCallAgeMs().
     */
    private volatile long currentCallUpdatedAt;
    private volatile boolean currentCallEstablished;
    /**
     * Credentials and server saved by start() so that started() can build the account later.
     */
    private String user;
    private String pass;
    private String host;
    private int port;

    public BaresipService(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Does nothing if a core thread already exists, so a second call keeps the first credentials.
     */
    public synchronized void start(String user, String pass, String host, int port) throws Exception {
        if (coreThread != null) return;
        this.user = user;
        this.pass = pass;
        this.host = host;
        this.port = port;

        // The config lives in files/baresip; failing to create that directory aborts before any
        // thread starts.
        File dir = new File(context.getFilesDir(), "baresip");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("baresip_dir");
        }
        File config = new File(dir, "config");
        // Overwrites the config file with the asset on each start, copying it in 4 KiB chunks.
        try (InputStream is = context.getAssets().open("baresip_config");
             FileOutputStream os = new FileOutputStream(config, false)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }

        // The core thread runs baresipStart with the config directory and an empty audio path; as
        // a daemon it does not hold the process open.
        coreThread = new Thread(() -> baresipStart(dir.getAbsolutePath(), "",
                2, "Shlagbaum54/0.6"), "baresip-core");
        coreThread.setDaemon(true);
        coreThread.start();
    }

    /**
     * Any error from the native stop is swallowed, so this method never throws.
     */
    public void stop() {
        try {
            baresipStop(false);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unused")
    public void started() {
        try {
            // Each setup step throws on a zero handle or a non-zero result, so the tag of the
            // first failing step becomes the error passed to onNativeStopped.
            long alloc = Api.ua_alloc("sip:" + user + "@" + host);
            if (alloc == 0) throw new IllegalStateException("ua_alloc");
            long account = Api.ua_account(alloc);
            if (account == 0) throw new IllegalStateException("ua_account");
            if (Api.account_set_auth_user(account, user) != 0) throw new IllegalStateException("auth_user");
            if (Api.account_set_auth_pass(account, pass) != 0) throw new IllegalStateException("auth_pass");
            if (Api.account_set_outbound(account, "sip:" + host + ":" + port + ";transport=udp", 0) != 0) {
                throw new IllegalStateException("outbound");
            }
            Api.account_set_sipnat(account, "outbound");
            Api.account_set_audio_codecs(account, "PCMA,PCMU");
            Api.account_set_video_codecs(account, "");
            Api.account_set_dtmfmode(account, 0);
            Api.account_set_regint(account, 20);

            // ua is stored before registering, so it is already set when ua_register runs and when
            // the listener hears that the core started.
            ua = alloc;
            if (Api.ua_register(alloc) != 0) throw new IllegalStateException("register");
            listener.onNativeStarted();
        } catch (Throwable t) {
            listener.onNativeStopped(t.getMessage() == null ? "start_error" : t.getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void stopped(String error) {
        // Resets every handle and flag so that call() and answer() see an idle service, and clears
        // coreThread so that start() can run again.
        ua = 0;
        currentCall = 0;
        currentCallUpdatedAt = 0;
        currentCallEstablished = false;
        coreThread = null;
        listener.onNativeStopped(error == null ? "" : error);
    }

    @SuppressWarnings("unused")
    public void uaEvent(String event, long uaHandle, long callHandle) {
        if (event == null) return;
        long now = System.currentTimeMillis();
        boolean incomingCall = event.startsWith("call incoming");
        boolean callEnded = event.startsWith("call closed") ||
                event.startsWith("call failed") ||
                event.startsWith("call rejected") ||
                event.startsWith("call terminated");
        boolean rejectSecondInbound = false;
        long callToHangUp = 0;
        synchronized (BaresipService.this) {
            // A tracked call that is not established and has had no event for over 75 s counts as
            // a stale ring; for example, updated at t=0 and checked at t=80000 ms gives 80000 >
            // 75000.
            boolean currentHasStaleRing = currentCall != 0 &&
                    !currentCallEstablished &&
                    now - currentCallUpdatedAt > 75000;
            // If incoming call B arrives while a fresh call A is tracked, B is rejected as busy
            // and A keeps its state.
            if (incomingCall && callHandle != 0 && currentCall != 0 && currentCall != callHandle
                    && !currentHasStaleRing) {
                rejectSecondInbound = true;
                callToHangUp = callHandle;
            } else {
                // If incoming call B arrives while A is a stale ring, A is dropped and scheduled
                // for hangup, so B becomes current below.
                if (incomingCall && callHandle != 0 && currentCall != 0 && currentCall != callHandle) {
                    callToHangUp = currentCall;
                    currentCall = 0;
                    currentCallEstablished = false;
                    currentCallUpdatedAt = 0;
                }
                // While a call is tracked, call events about any other handle are dropped without
                // reaching the listener.
                if (callHandle != 0 && currentCall != 0
                        && callHandle != currentCall
                        && event.startsWith("call ")) {
                    return;
                }
                if (incomingCall && callHandle == currentCall && currentCallEstablished) return;
                // Any progress-type event adopts the handle as current and refreshes its
                // timestamp; only the established event sets the flag.
                if (callHandle != 0 && (incomingCall ||
                        event.startsWith("call outgoing") ||
                        event.startsWith("call ringing") ||
                        event.startsWith("call established") ||
                        event.startsWith("call answered") ||
                        event.startsWith("call progress"))) {
                    currentCall = callHandle;
                    currentCallUpdatedAt = now;
                    if (event.startsWith("call established")) currentCallEstablished = true;
                } else if (callEnded && (callHandle == 0 || callHandle == currentCall)) {
                    currentCall = 0;
                    currentCallUpdatedAt = 0;
                    currentCallEstablished = false;
                }
            }
        }
        if (callToHangUp != 0) {
            try {
                // Hangup runs outside the lock. A rejected second call gets SIP 486 Busy Here, a
                // dropped stale call gets code 0 with no reason, and errors are ignored.
                Api.ua_hangup(ua, callToHangUp,
                        rejectSecondInbound ? 486 : 0,
                        rejectSecondInbound ? "Busy Here" : "");
            } catch (Throwable ignored) {
            }
        }
        // A rejected second call is reported as "call secondary busy" instead of its original
        // event text.
        listener.onUaEvent(rejectSecondInbound ? "call secondary busy" : event, uaHandle, callHandle);
    }

    @SuppressWarnings("unused")
    public void messageEvent(long uaHandle, String from, String type, byte[] body) {
        // Incoming MESSAGE requests are ignored.
    }

    @SuppressWarnings("unused")
    public void messageResponse(int status, String reason, String body) {
        // MESSAGE responses are ignored.
    }

    /**
     * Returns the new call handle, or 0 when there is no UA, a call is already tracked, allocation
     * fails or connecting fails; for example, target 101 dials sip:101@host:port.
     */
    public synchronized long call(String target) {
        if (ua == 0 || currentCall != 0) return 0;
        long handle = Api.ua_call_alloc(ua, 0, 0);
        if (handle == 0) return 0;
        int rc = Api.call_connect(handle, "sip:" + target + "@" + host + ":" + port);
        if (rc != 0) {
            // A failed connect releases the allocated call, so currentCall stays 0.
            Api.ua_hangup(ua, handle, 0, "");
            return 0;
        }
        currentCall = handle;
        currentCallUpdatedAt = System.currentTimeMillis();
        currentCallEstablished = false;
        return handle;
    }

    /**
     * Повторно регистрирует UA; false, если UA ещё нет или регистрация не удалась.
     */
    public synchronized boolean reregister() {
        if (ua == 0) return false;
        try {
            return Api.ua_register(ua) == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public synchronized void answer() {
        if (ua != 0 && currentCall != 0) Api.ua_answer(ua, currentCall, 0);
    }

    public synchronized void hangup() {
        if (ua != 0 && currentCall != 0) Api.ua_hangup(ua, currentCall, 0, "");
    }

    public synchronized void reject() {
        if (ua != 0 && currentCall != 0) Api.ua_hangup(ua, currentCall, 486, "Busy Here");
    }

    public synchronized void setMuted(boolean muted) {
        Api.calls_mute(muted);
    }

    public synchronized void sendDigit(char digit) {
        if (currentCall != 0) Api.call_send_digit(currentCall, digit);
    }

    public long getCurrentCall() {
        return currentCall;
    }

    public long getCurrentCallAgeMs() {
        // Age since the last event on the current call, clamped at 0 if the clock moved backwards;
        // it is 0 when idle.
        return currentCall == 0 ? 0 : Math.max(0, System.currentTimeMillis() - currentCallUpdatedAt);
    }

    public boolean isCurrentCallEstablished() {
        return currentCall != 0 && currentCallEstablished;
    }

    public long getUa() { return ua; }

    private native void baresipStart(String configPath, String audioPath, int logLevel, String userAgent);
    private native void baresipStop(boolean restart);

    static {
        // The native library is loaded when the class initializes, before any native method can be
        // invoked.
        System.loadLibrary("baresip");
    }
}
