/*
 * Forwards every broadcast it receives, whatever its action or extras, to Dl.requestCancel()
 * without reading the intent.
 */
package com.fenvotra.shahinplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the "cancel" action from the download notification. */
public class DlCancelReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    Dl.requestCancel();
  }
}
