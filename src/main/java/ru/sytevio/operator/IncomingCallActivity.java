/*
 * Full-screen call screen, built in code, that can show over the lock screen to answer, reject and
 * control a SipManager call. Each launch carries a token equal to SipManager's call generation.
 * The screen acts on the call only while that token matches and a call exists, and otherwise
 * closes itself on the next render. State broadcasts and button presses re-render it, switching
 * between ringing controls and in-call controls. Answering needs RECORD_AUDIO, so an answer
 * requested without it is retried from the permission result.
 */
package ru.sytevio.operator;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class IncomingCallActivity extends Activity {
  public static final String EXTRA_ACCEPT = "accept_incoming_call";
  public static final String EXTRA_TOKEN = "incoming_call_token";
  private static final int AUDIO_PERMISSION = 501;
  private static IncomingCallActivity current;
  private TextView state, caller;
  private Button accept, reject, speaker, microphone, camera;
  private long token;
  private boolean requestedAnswer, answering;

  /**
   * The generation and action also go into the data URI, so intents for different calls or actions
   * differ under Intent.filterEquals, which ignores extras.
   */
  public static Intent intent(Context context, boolean accept) {
    return new Intent(context, IncomingCallActivity.class)
        .setData(Uri.parse("shlagbaum54-call://call/" + SipManager.getCallGeneration() + (accept ? "/accept" : "/show")))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(EXTRA_TOKEN, SipManager.getCallGeneration())
        .putExtra(EXTRA_ACCEPT, accept);
  }

  /**
   * Starts the screen only when no live instance exists and a call is ringing. A running instance
   * gets updates through its own receiver instead.
   */
  public static void show(Activity activity, boolean accept) {
    if ((current == null || current.isFinishing() || current.isDestroyed())
        && SipManager.isIncoming()) activity.startActivity(intent(activity, accept));
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) { render(); }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); current = this;
    // From API 27 these activity methods replace the window flags for showing over the keyguard
    // and turning the screen on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Volume keys adjust the voice-call stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER); root.setPadding(dp(24), dp(24), dp(24), dp(24)); root.setBackgroundColor(Color.rgb(13, 19, 25));
    root.addView(label("Шлагбаум54", 20));
    state = label("Входящий вызов", 28); root.addView(state);
    caller = label("Точка доступа · " + SipManager.getCaller(), 18);
    // Weight 1 gives the caller label the leftover height, pushing the buttons to the bottom.
    root.addView(caller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    accept = button("Принять вызов", Color.rgb(34, 151, 92));
    reject = button("Отклонить", Color.rgb(190, 60, 60));
    speaker = button("Громкая связь", Color.rgb(47, 65, 80));
    microphone = button("Микрофон", Color.rgb(47, 65, 80));
    camera = button("Открыть камеру", Color.rgb(47, 65, 80));
    root.addView(accept); root.addView(speaker); root.addView(microphone); root.addView(camera); root.addView(reject);
    accept.setOnClickListener(v -> answer());
    // Every action checks ownsCall first, so a stale screen cannot act on a newer call. Reject
    // still closes the screen either way.
    reject.setOnClickListener(v -> { if (ownsCall()) SipManager.rejectOrHangup(); finish(); });
    speaker.setOnClickListener(v -> { if (ownsCall()) { SipManager.toggleSpeaker(); render(); } });
    microphone.setOnClickListener(v -> { if (ownsCall()) { SipManager.toggleMic(); render(); } });
    camera.setOnClickListener(v -> {
      if (!ownsCall()) return;
      startActivity(new Intent(this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtra("open_call_video", true));
      finish();
    });
    // The receiver stays registered until onDestroy, so state changes are also rendered while the
    // screen is paused.
    setContentView(root); ContextCompat.registerReceiver(this, receiver, new IntentFilter(SipManager.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    consumeIntent(getIntent());
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private TextView label(String value, int size) { TextView result = new TextView(this); result.setText(value); result.setTextSize(size); result.setTextColor(Color.WHITE); result.setGravity(Gravity.CENTER); result.setPadding(0, dp(12), 0, dp(12)); return result; }

  private Button button(String value, int color) {
    Button result = new Button(this); result.setText(value); result.setAllCaps(false);
    result.setTextSize(20); result.setTextColor(Color.WHITE); result.setBackgroundTintList(ColorStateList.valueOf(color));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(10), 0, 0); result.setLayoutParams(params); result.setMinHeight(dp(64)); return result;
  }

  /**
   * A missing token (0) never owns a call. Otherwise the token must equal the current generation
   * and a call must exist.
   */
  private boolean ownsCall() {
    return token > 0 && token == SipManager.getCallGeneration() && SipManager.hasCall();
  }

  private void consumeIntent(Intent intent) {
    long intentToken = intent == null ? 0 : intent.getLongExtra(EXTRA_TOKEN, 0);
    // An intent for another generation is ignored while this screen still owns a live call. If the
    // call is gone, the new token is adopted and render decides whether the screen stays.
    if (intentToken != SipManager.getCallGeneration() && ownsCall()) return;
    // A different token clears an answering flag left over from an earlier call.
    if (token != intentToken) answering = false;
    token = intentToken;
    requestedAnswer = intent != null && intent.getBooleanExtra(EXTRA_ACCEPT, false);
    render();
    // An accept intent answers at once, provided the call is still ours and still ringing after
    // render.
    if (requestedAnswer && ownsCall() && SipManager.isIncoming()) answer();
  }

  @Override protected void onNewIntent(Intent intent) {
    // setIntent keeps getIntent() in step with the latest delivery.
    super.onNewIntent(intent); setIntent(intent); consumeIntent(intent);
  }

  private void answer() {
    // These guards make repeated taps or a second accept intent harmless while an answer is in
    // flight.
    if (!ownsCall() || !SipManager.isIncoming() || answering) return;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Remembered so the permission callback can finish the answer.
      requestedAnswer = true;
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
      return;
    }
    answering = true;
    requestedAnswer = false;
    accept.setEnabled(false);
    state.setText("Соединение…");
    SipManager.accept();
    // If the call is still ours and still ringing after 3 s, the lock is released and accept is
    // re-enabled so the user can try again.
    accept.postDelayed(() -> {
      if (ownsCall() && SipManager.isIncoming()) {
        answering = false; render();
      }
    }, 3000);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != AUDIO_PERMISSION) return;
    // The answer resumes only if one was pending. A denial, or an empty result from a cancelled
    // request, clears it and tells the user why.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestedAnswer) answer();
    else { requestedAnswer = false; state.setText("Для разговора разрешите доступ к микрофону"); }
  }

  private void render() {
    // This is how the screen closes once the call ends, a newer generation starts, or the token is
    // missing.
    if (!ownsCall()) { finish(); return; }
    boolean incoming = SipManager.isIncoming();
    caller.setText("Точка доступа · " + SipManager.getCaller());
    // While ringing, the state shows connecting or incoming. After answering, it shows
    // SipManager's status text.
    state.setText(incoming ? answering ? "Соединение…" : "Входящий вызов" : SipManager.getCallStatus());
    accept.setVisibility(incoming ? View.VISIBLE : View.GONE);
    camera.setVisibility(incoming ? View.GONE : View.VISIBLE);
    speaker.setVisibility(incoming ? View.GONE : View.VISIBLE);
    microphone.setVisibility(incoming ? View.GONE : View.VISIBLE);
    speaker.setText(SipManager.isSpeaker() ? "Громкая связь: включена" : "Громкая связь: выключена");
    microphone.setText(SipManager.isMicEnabled() ? "Микрофон: включён" : "Микрофон: выключен");
    reject.setText(incoming ? "Отклонить" : "Завершить разговор");
    accept.setEnabled(!answering); reject.setEnabled(true);
  }

  /**
   * Back is ignored while ringing, so the call must be accepted or rejected.
   */
  @Override public void onBackPressed() { if (!SipManager.isIncoming()) super.onBackPressed(); }

  @Override protected void onDestroy() {
    // Clears the static reference only if no newer instance has replaced it.
    if (current == this) current = null;
    unregisterReceiver(receiver);
    super.onDestroy();
  }
}
