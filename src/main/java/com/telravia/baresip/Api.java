/*
 * Declares JNI bindings into the baresip core as static native methods, and the class keeps no
 * state. The long values returned by ua_alloc, ua_account and ua_call_alloc are handles that the
 * other calls take back. The account_set_ methods take the handle from ua_account, and
 * call_connect, ua_answer, ua_hangup and call_send_digit take one from ua_call_alloc.
 */
package com.telravia.baresip;

/**
 * Native entry points of the baresip core that BaresipService calls.
 */
public final class Api {
    /**
     * The private constructor keeps the class a holder of static natives that is never
     * instantiated.
     */
    private Api() {}

    public static native long ua_alloc(String aor);
    public static native long ua_account(long ua);
    public static native int account_set_auth_user(long account, String user);
    public static native int account_set_auth_pass(long account, String pass);
    public static native int account_set_outbound(long account, String uri, int index);
    public static native int account_set_sipnat(long account, String sipnat);
    public static native int account_set_audio_codecs(long account, String codecs);
    public static native int account_set_video_codecs(long account, String codecs);
    public static native int account_set_dtmfmode(long account, int mode);
    public static native int account_set_regint(long account, int seconds);
    public static native int ua_register(long ua);
    public static native long ua_call_alloc(long ua, long xcall, int videoMode);
    public static native int call_connect(long call, String uri);
    public static native int ua_answer(long ua, long call, int videoMode);
    public static native void ua_hangup(long ua, long call, int code, String reason);
    public static native void calls_mute(boolean muted);
    public static native int call_send_digit(long call, char digit);
}
