/*
 * Shows an animated splash while a background thread warms FilterLists, then opens MainActivity
 * and finishes. The hand-off comes at the earliest point after MIN_MS once loading is done, or at
 * MAX_MS regardless. Whichever path fires first wins because of the moved flag.
 */
package com.fenvotra.shahinplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SplashActivity extends Activity {

    /**
     * Hard limit, in milliseconds, on how long the splash stays, even if loading has not finished.
     */
    private static final long MAX_MS = 2000;
    /**
     * Minimum time the splash is shown, so a fast load does not flash it.
     */
    private static final long MIN_MS = 420;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written only inside a runnable posted to the main handler, so it is read and set on the main
     * thread.
     */
    private volatile boolean ready = false;
    private boolean moved = false;
    private long startTime = 0;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        // When a MainActivity instance is already alive, the splash and warm-up are skipped.
        if (MainActivity.aliveCount() > 0) { go(); return; }

        setContentView(R.layout.activity_splash);

        View logo = findViewById(R.id.splashLogo);
        View name = findViewById(R.id.splashName);
        View sub  = findViewById(R.id.splashSub);
        logo.setAlpha(0f); logo.setScaleX(0.86f); logo.setScaleY(0.86f);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(520).start();
        name.setAlpha(0f); name.animate().alpha(1f).setStartDelay(180).setDuration(420).start();
        sub.setAlpha(0f);  sub.animate() .alpha(1f).setStartDelay(320).setDuration(420).start();

        startTime = SystemClock.uptimeMillis();

        // First check at MIN_MS; it succeeds only if loading already finished, otherwise the
        // thread's completion post retries.
        handler.postDelayed(this::maybeGo, MIN_MS);
        handler.postDelayed(this::go, MAX_MS);

        new Thread(new Runnable() {
            @Override public void run() {
                FilterLists.ensureLoaded(getApplicationContext());
                // Completion is posted to the main thread, so ready and maybeGo run on the same
                // thread as the timers.
                handler.post(() -> { ready = true; maybeGo(); });
            }
        }, "shahinplay-warm").start();
    }

    private void maybeGo() {
        if (moved) return;
        if (!ready) return;
        // Guards the case where loading finishes before MIN_MS has elapsed; the pending MIN_MS
        // callback then does the move.
        if (SystemClock.uptimeMillis() - startTime < MIN_MS) return;
        go();
    }

    private void go() {
        if (moved) return;
        moved = true;
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Called both before and after finish() so that neither the launch nor the close animates.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override protected void onDestroy() {
        // Clears pending timers and marks the move done, so a splash that is left early cannot
        // launch MainActivity later, even from the warm-up thread's late post.
        handler.removeCallbacksAndMessages(null);
        moved = true;
        super.onDestroy();
    }
}
