/*
 * Gives every subclass the same start routine: volume keys drive the media stream, a one-time
 * toast appears if that stream is at zero, the current theme is applied, and a lock screen is
 * shown when needed.
 */
package com.fenvotra.shahinplay;

import android.app.Activity;

/** Sets up media volume, theme and app lock whenever an activity starts. */
public class BaseActivity extends Activity {
  private boolean warnedVolume = false;

  @Override
  protected void onStart() {
    super.onStart();
    // Route hardware volume to media so it always works in the app.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    // warnedVolume belongs to each instance, so each activity checks the volume only on its first
    // onStart.
    if (!warnedVolume) {
      warnedVolume = true;
      final android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
      if (am != null && am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 0) {
        android.widget.Toast.makeText(this, "صوت الميديا مقفول في التليفون — كبّر الصوت", android.widget.Toast.LENGTH_LONG).show();
      }
    }
    Theme.apply(this);
    // Re-lock when brought back to foreground.
    if (Lock.appStart() && Lock.isLockOn(this) && !(this instanceof LockActivity)) {
      startActivity(new android.content.Intent(this, LockActivity.class));
    }
  }

  @Override
  protected void onStop() {
    Lock.appStop();
    super.onStop();
  }
}
