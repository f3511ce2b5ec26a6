/*
 * Base activity that brings up the incoming-call screen while it is in the foreground. A receiver
 * for SipManager.ACTION_STATE is registered from onStart to onStop. Each broadcast, and one check
 * posted after every resume, opens IncomingCallActivity only when this activity is resumed, not
 * finishing or destroyed, and SipManager reports an incoming call.
 */
package ru.sytevio.operator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public class CallAwareActivity extends Activity {
  private boolean callUiResumed;
  private boolean callReceiverRegistered;

  private final BroadcastReceiver callUiReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showPendingCall();
    }
  };

  private void showPendingCall() {
    if (callUiResumed && !isFinishing() && !isDestroyed() && SipManager.isIncoming()) {
      IncomingCallActivity.show(this, false);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    ContextCompat.registerReceiver(this, callUiReceiver,
        new IntentFilter(SipManager.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    callReceiverRegistered = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    callUiResumed = true;
    // Posted to the decor view so the check runs after the resume completes, catching a call that
    // began while no receiver was registered.
    getWindow().getDecorView().post(this::showPendingCall);
  }

  @Override
  protected void onPause() { callUiResumed = false; super.onPause(); }

  @Override
  protected void onStop() {
    if (callReceiverRegistered) {
      unregisterReceiver(callUiReceiver);
      callReceiverRegistered = false;
    }
    super.onStop();
  }
}
