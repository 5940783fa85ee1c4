/*
 * Runs a foreground service whose ongoing, low-importance notification keeps the process alive for
 * background audio. start() and stop() are the entry points. On API 26+, start() uses
 * startForegroundService, so onStartCommand must reach startForeground. The notification's stop
 * button sends ACTION_STOP back to this same service, which runs the static stopCallback and then
 * stops itself.
 */
package com.fenvotra.shahinplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps background audio alive: a foreground service with a notification so the
 * system doesn't kill our process when the app is backgrounded or the screen goes
 * off.
 */
public class AudioService extends Service {

  public static final String CHANNEL = "shahinplay_bg";
  public static final String ACTION_STOP = "com.fenvotra.shahinplay.STOP_AUDIO";
  /** Run when the user taps stop in the notification. */
  public static Runnable stopCallback;

  public static void start(Context ctx) {
    // Start failures are swallowed, so the caller gets no signal if the service did not run.
    try {
      Intent i = new Intent(ctx, AudioService.class);
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
      else ctx.startService(i);
    } catch (Exception ignored) { }
  }

  public static void stop(Context ctx) {
    try { ctx.stopService(new Intent(ctx, AudioService.class)); } catch (Exception ignored) { }
  }

  /**
   * Returning null means the service can only be started, not bound.
   */
  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop intent arrives here from the notification button. stopCallback is read at that
    // moment, so it must be set before the user taps stop.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      if (stopCallback != null) stopCallback.run();
      stopSelf();
      return START_NOT_STICKY;
    }
    createChannel();
    Notification.Builder b =
        Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    Intent open = new Intent(this, MainActivity.class);
    // Different request codes (1 and 2) and targets keep the open and stop PendingIntents
    // separate; both are immutable.
    PendingIntent pi = PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_IMMUTABLE);
    Intent stop = new Intent(this, AudioService.class).setAction(ACTION_STOP);
    PendingIntent stopPi = PendingIntent.getService(this, 2, stop, PendingIntent.FLAG_IMMUTABLE);
    b.setContentTitle(getString(R.string.bg_notif_title))
        .setContentText(getString(R.string.bg_notif_text))
        .setSmallIcon(R.drawable.ic_play)
        .setContentIntent(pi)
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, getString(R.string.bg_stop), stopPi).build());
    // Id 42 identifies the ongoing notification. START_NOT_STICKY means the system does not
    // recreate the service after killing it.
    startForeground(42, b.build());
    return START_NOT_STICKY;
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // The channel is created once; later calls find it and skip creation.
      if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel c =
            new NotificationChannel(CHANNEL, "Shahin Play", NotificationManager.IMPORTANCE_LOW);
        c.setShowBadge(false);
        nm.createNotificationChannel(c);
      }
    }
  }
}
