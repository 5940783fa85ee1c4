/*
 * Plays a video stream with a MediaPlayer drawn onto a TextureView, starting from a direct URL in
 * the launch intent or from an id resolved on a worker thread through NoAds.resolve. Either way
 * the result reaches play, which fills the title and timing views, prepares the player
 * asynchronously and arms a watchdog that shows an error and closes the screen if no video frame
 * appears. Once prepared, tick reschedules itself on the main-thread handler every 600 ms to move
 * the seek bar and report watch time to Stats. The shared flags prepared, dragging and
 * watchdogDone gate the controls, the watchdog and teardown, while picture-in-picture, hand-off to
 * AudioService and a permission-gated download complete the screen.
 */
package com.fenvotra.shahinplay;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad-free video player: plays a resolved stream with the stock Android {@link MediaPlayer}
 * rendered into a {@link TextureView}. Also offers 0.75x–2x speed, download and PiP.
 */
public class NoAdsActivity extends BaseActivity {

    private TextureView video;
    private View stateBox, errorBox;
    private TextView stateText, errorText, titleText, metaText, btnNormal, curTime, durTime;
    private ImageButton btnPlay, btnDownload;
    private SeekBar seek;
    private TextView btnSpeed;

    private MediaPlayer mp;
    /**
     * Wraps the TextureView's SurfaceTexture; it can appear before or after mp is created, so both
     * the surface listener and play attach it, whichever runs second.
     */
    private Surface surface;
    private AudioManager am;
    private String pageUrl;   // original page, for the "normal mode" fallback
    private String mediaUrl;  // resolved direct url for the downloader
    /**
     * Request code that links the permission result back to the pending download in
     * onRequestPermissionsResult.
     */
    private static final int REQ_DL = 21;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True while the finger is on the seek bar, so tick does not overwrite the thumb or the
     * current-time label mid-drag.
     */
    private boolean dragging = false;
    /**
     * Set only in the prepared callback and cleared by fail and onDestroy; the controls and tick
     * check it before calling into mp.
     */
    private boolean prepared = false;
    private int speedPct = 100;                  // 0.75x .. 2.0x
    private int durationSec = 0;
    private int statAcc = 0;                     // played milliseconds not yet added to stats
    private boolean watchdogDone = false;        // dark-video watchdog has fired
    private boolean statCounted = false;
    private boolean playOnSurface = false;       // was playing when the surface went away
    /**
     * Parallel to SPEED_LABELS: index i in one matches index i in the other, and cycleSpeed walks
     * both together.
     */
    private static final int[] SPEEDS = {75, 100, 125, 150, 200};
    private static final String[] SPEED_LABELS = {"0.75x", "1x", "1.25x", "1.5x", "2x"};
    /**
     * Kept in a field so the same instance can be removed before reposting, leaving one pending
     * tick at a time.
     */
    private final Runnable ticker = this::tick;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_no_ads);

        video = findViewById(R.id.video);
        stateBox = findViewById(R.id.stateBox);
        errorBox = findViewById(R.id.errorBox);
        stateText = findViewById(R.id.stateText);
        errorText = findViewById(R.id.errorText);
        titleText = findViewById(R.id.titleText);
        metaText = findViewById(R.id.metaText);
        btnNormal = findViewById(R.id.btnNormal);
        curTime = findViewById(R.id.curTime);
        durTime = findViewById(R.id.durTime);
        seek = findViewById(R.id.seek);
        btnPlay = findViewById(R.id.btnPlay);
        btnSpeed = findViewById(R.id.btnSpeed);
        btnDownload = findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(v -> startDownload());

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        // When a player already exists the new surface is attached here, and playback restarts
        // only if it was playing when the last surface went away; any exception from the player
        // is ignored.
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                surface = new Surface(st);
                if (mp != null) {
                    try { mp.setSurface(surface); if (prepared && playOnSurface) mp.start(); } catch (Exception ignored) {}
                }
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
            // Returning true lets the TextureView release its SurfaceTexture; surface is nulled so
            // play does not attach a released one.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                playOnSurface = isPlaying();
                if (surface != null) { surface.release(); surface = null; }
                return true;
            }
            public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });

        Intent in = getIntent();
        pageUrl = in == null ? null : getIntent().getStringExtra("page");
        final String id = in == null ? null : getIntent().getStringExtra("id");
        // 'direct' is an already resolved media url — play it straight, no resolver.
        final String directUrl = in == null ? null : getIntent().getStringExtra("direct");
        // Needs either an id to resolve or a direct URL; with neither, the error panel is shown
        // and the rest of setup is skipped.
        if (id == null && directUrl == null) { fail("مش عارفين الفيديو المطلوب"); return; }

        // "Open normally" fallback.
        btnNormal.setOnClickListener(v -> {
            // Without a page to return to, the button only closes the player.
            if (pageUrl == null) { finish(); return; }
            Intent back = new Intent(this, BrowserActivity.class);
            back.putExtra("url", pageUrl);
            startActivity(back);
            finish();
        });

        findViewById(R.id.btnRew).setOnClickListener(v -> seekBy(-10));
        findViewById(R.id.btnFwd).setOnClickListener(v -> seekBy(10));
        btnPlay.setOnClickListener(v -> togglePlay());
        btnSpeed.setOnClickListener(v -> cycleSpeed());

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                // Only user drags update the label here; tick sets it for programmatic progress.
                if (fromUser) curTime.setText(Ui.clock(p));
            }
            public void onStartTrackingTouch(SeekBar b) { dragging = true; }
            public void onStopTrackingTouch(SeekBar b) {
                dragging = false;
                // Seek bar units are whole seconds, so progress is scaled to milliseconds: 95
                // becomes seekTo(95000).
                if (prepared && mp != null) mp.seekTo(b.getProgress() * 1000);
            }
        });

        if (directUrl != null) {
            // Builds a Result by hand so a direct URL takes the same play path as a resolved one;
            // seconds is not set here, so the shown length is replaced once the player reports its
            // duration.
            NoAds.Result r = new NoAds.Result();
            r.url = directUrl;
            r.quality = "المصدر";
            String tt = getIntent().getStringExtra("title");
            r.title = tt == null ? "" : tt;
            play(r);
            return;
        }

        // Resolve off the UI thread, then play or fail on it.
        new Thread(new Runnable() {
            public void run() {
                final NoAds.Result r = NoAds.resolve(id);
                runOnUiThread(new Runnable() {
                    // On failure r.error goes to fail, which substitutes a default message when it
                    // is null or empty. A screen closed meanwhile gets neither.
                    public void run() { if (isDestroyed()) return; if (r.ok()) play(r); else fail(r.error); }
                });
            }
        }, "shahinplay-noads").start();
    }

    /** Open the stream in a MediaPlayer rendered to the TextureView. */
    private void play(NoAds.Result r) {
        if (r.title != null && r.title.length() > 0) titleText.setText(r.title);
        mediaUrl = r.url;
        // The download button appears only when Dl.canDownload accepts the resolved URL.
        if (btnDownload != null) btnDownload.setVisibility(Dl.canDownload(r.url) ? View.VISIBLE : View.GONE);
        metaText.setText("بدون إعلانات · " + r.quality + " · " + Ui.clock(r.seconds));
        durationSec = r.seconds;
        durTime.setText(Ui.clock(r.seconds));
        // Keeps the maximum positive when the resolver reports no length: 0 seconds gives a max of
        // 1.
        seek.setMax(Math.max(1, r.seconds));

        Map<String, String> headers = new HashMap<>();
        // Fixed User-Agent header passed with the stream request through setDataSource's header
        // map.
        headers.put("User-Agent", "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12; GB) gzip");

        try {
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(this, Uri.parse(r.url), headers);
            if (surface != null) mp.setSurface(surface);   // surface may already exist
            mp.setOnPreparedListener(playerReady -> {
                prepared = true;
                // Replaces the resolver's length with the player's; getDuration is in
                // milliseconds, so 125400 becomes 125, and zero or negative durations are floored
                // to 1.
                durationSec = Math.max(1, playerReady.getDuration() / 1000);
                seek.setMax(durationSec);
                durTime.setText(Ui.clock(durationSec));
                playerReady.setVolume(1f, 1f);
                applySpeed(playerReady);
                focus(true);
                stateBox.setVisibility(View.GONE);
                errorBox.setVisibility(View.GONE);
                // Cancels the 2.5 s pre-prepare watchdog; a shorter 1.5 s recheck is posted only
                // when no video width is known yet.
                ui.removeCallbacks(watchdog);
                // No picture yet: check again shortly.
                if (playerReady.getVideoWidth() <= 0) ui.postDelayed(watchdog, 1500);
                playerReady.start();
                // Starts the update loop; after this, tick reschedules itself.
                tick();
            });
            // Arm the picture watchdog before preparing, in case preparation never completes.
            ui.removeCallbacks(watchdog);
            ui.postDelayed(watchdog, 2500);
            mp.setOnErrorListener((player, what, extra) -> {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                fail("الفيديو ده مش بيشتغل من غير إعلانات، بنفتحه في الصفحة العادية");
                return true;
            });
            // Only the icon resets on completion; the tick loop keeps running.
            mp.setOnCompletionListener(playerDone -> btnPlay.setImageResource(R.drawable.ic_play));
            mp.prepareAsync();
        } catch (Exception e) {
            // Failures thrown during setup, such as in setDataSource, land here; errors after
            // prepareAsync arrive through the error listener instead.
            fail("مش قادرين نفتح الفيديو ده");
        }
    }

    private void applySpeed(MediaPlayer player) {
        if (player == null) return;
        try {
            // Copies the current PlaybackParams with only the speed changed: 150 becomes 1.5f.
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speedPct / 100f));
        } catch (Exception ignored) {}   // speed unsupported — stays at 1x
    }

    private void togglePlay() {
        if (!prepared || mp == null) return;
        if (mp.isPlaying()) { mp.pause(); btnPlay.setImageResource(R.drawable.ic_play); }
        else                { mp.start(); btnPlay.setImageResource(R.drawable.ic_pause); }
    }

    private void seekBy(int delta) {
        if (!prepared || mp == null) return;
        // Works in whole seconds and clamps at zero: at 7.8 s, rewinding by 10 gives max(0, 7 -
        // 10) = 0.
        int sec = Math.max(0, (mp.getCurrentPosition() / 1000) + delta);
        mp.seekTo(sec * 1000);
        tick();
    }

    private void cycleSpeed() {
        // Index 1 (1x) is the fallback when speedPct matches no entry; the modulo wraps 2x back to
        // 0.75x, index 4 to 0.
        int idx = 1;
        for (int i = 0; i < SPEEDS.length; i++) if (SPEEDS[i] == speedPct) { idx = i; break; }
        idx = (idx + 1) % SPEEDS.length;
        speedPct = SPEEDS[idx];
        btnSpeed.setText(SPEED_LABELS[idx]);
        // Before preparation only the stored value changes; the prepared callback applies it
        // later.
        if (prepared) applySpeed(mp);
    }

    /**
     * Drives the timer/seek bar and counts watch time for stats (one tick every 0.6s).
     * Only while actually playing, so paused time isn't counted.
     */
    private void tick() {
        if (!prepared || mp == null) return;
        int pos = mp.getCurrentPosition() / 1000;
        if (!dragging) { seek.setProgress(pos); curTime.setText(Ui.clock(pos)); }

        boolean playing = false;
        // An exception from the player counts as not playing.
        try { playing = mp.isPlaying(); } catch (Exception ignored) {}
        btnPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);

        if (playing) {
            statAcc += 600;
            // statCounted makes Stats.watch fire once per activity instance; the accumulator is
            // flushed to Stats.seconds in whole seconds once it reaches 10 s, and at destroy.
            if (!statCounted) { statCounted = true; Stats.watch(this); }
            if (statAcc >= 10000) { Stats.seconds(this, statAcc / 1000); statAcc %= 1000; }
        }
        // Removing before posting keeps one pending tick even though seekBy and the prepared
        // callback also call tick directly.
        ui.removeCallbacks(ticker);
        ui.postDelayed(ticker, 600);
    }

    // Request/abandon audio focus; playback goes on even if focus is denied.
    private void focus(boolean on) {
        if (am == null) am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        try {
            // Uses the form without a focus listener, so losing focus later does not pause
            // playback.
            if (on) am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else am.abandonAudioFocus(null);
        } catch (Exception ignored) {}
    }

    private void fail(String why) {
        // Clearing prepared makes togglePlay, seekBy and the seek bar ignore input, and stops the
        // tick loop, since tick returns before rescheduling.
        prepared = false;
        stateBox.setVisibility(View.GONE);
        errorBox.setVisibility(View.VISIBLE);
        errorText.setText(why == null || why.length() == 0 ? "مش قادرين نشغّل الفيديو ده من غير إعلانات" : why);
        // Gives the error panel a title when none was set.
        if (titleText.getText().length() == 0) titleText.setText("الفيديو");
        metaText.setText("الطريقة العادية شغالة زي ما هي");
    }

    /** Hand the resolved direct url to the downloader (asks for notifs/storage first where needed). */
    private void startDownload() {
        if (mediaUrl == null || !Dl.canDownload(mediaUrl)) {
            Ui.toast(this, "الموقع ده مش بيدّي ملف ننزّله");
            return;
        }
        ArrayList<String> need = new ArrayList<>();
        // Notification permission is checked from API 33; storage write permission only up to API
        // 28.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
            need.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT <= 28 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
            need.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When anything is missing, the download waits for onRequestPermissionsResult instead of
        // starting here.
        if (!need.isEmpty()) { requestPermissions(need.toArray(new String[0]), REQ_DL); return; }
        fireDownload();
    }

    private void fireDownload() {
        // The on-screen title becomes the name passed to Dl.start, with the source page URL
        // alongside.
        String nm = titleText.getText() == null ? "" : titleText.getText().toString();
        Dl.start(this, mediaUrl, nm, pageUrl, null);
    }

    @Override
    public void onRequestPermissionsResult(int code,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        if (code == REQ_DL) fireDownload();   // download is attempted even if denied
    }

    // ---- PiP: shrink to a floating mini-window on Home ----

    private boolean isPlaying() {
        // Exceptions from the player read as not playing.
        try { return mp != null && mp.isPlaying(); } catch (Exception e) { return false; }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving for Home while playing switches to PiP; paused video just goes to the
        // background.
        if (isPlaying()) enterPip();
    }

    private void enterPip() {
        // PiP calls exist from API 26; below that this does nothing.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
            b.setAspectRatio(new Rational(16, 9));
            // From API 31 the system may switch to PiP on its own when the user leaves.
            if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(true);
            setPictureInPictureParams(b.build());
            enterPictureInPictureMode();
        } catch (Exception ignored) {}
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        findViewById(R.id.btnClose).setVisibility(inPip ? View.GONE : View.VISIBLE);
        // Hides the transport controls in PiP and restores them on return.
        setControlsVisible(!inPip);
    }

    /** Hide all transport controls in the mini-window; keep only the video (the close ✕ is handled separately). */
    private void setControlsVisible(boolean on) {
        int v = on ? View.VISIBLE : View.GONE;
        int[] ids = {R.id.btnRew, R.id.btnFwd, R.id.btnPlay, R.id.btnSpeed,
                R.id.seek, R.id.curTime, R.id.durTime, R.id.titleText, R.id.metaText};
        for (int id : ids) { View x = findViewById(id); if (x != null) x.setVisibility(v); }
        // Follows the same canDownload rule as play, so leaving PiP does not show the button for
        // URLs that cannot be fetched.
        if (btnDownload != null) btnDownload.setVisibility(on && Dl.canDownload(mediaUrl) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the player while it plays: hand over to the background audio
        // service, unless the video stays visible in PiP.
        if (isPlaying() && !isInPictureInPictureMode()) AudioService.start(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in front: stop the background audio service.
        AudioService.stop(this);
    }

    @Override
    public void onBackPressed() { finish(); }

    @Override
    protected void onDestroy() {
        // Dropping all handler messages stops tick, the watchdog and its delayed finish;
        // watchdogDone also makes any later watchdog run a no-op.
        ui.removeCallbacksAndMessages(null);
        watchdogDone = true;
        prepared = false;
        Stats.seconds(this, statAcc / 1000);
        try {
            // Exceptions are swallowed so the surface, service and focus cleanup below still runs;
            // stop throws in the idle and error states, and release still follows it.
            if (mp != null) { try { mp.stop(); } catch (Exception ignored) {} mp.release(); mp = null; }
        } catch (Exception ignored) {}
        if (surface != null) { surface.release(); surface = null; }
        AudioService.stop(this);
        focus(false);
        super.onDestroy();
    }

    /**
     * Catches streams that show no picture. If there is still no video frame when it runs,
     * shows an error and closes the player. Runs on the UI thread, so it may touch views directly.
     */
    private final Runnable watchdog = new Runnable() {
        public void run() {
            // watchdogDone lets the failure path run at most once.
            if (watchdogDone) return;
            boolean hasVideo = false;
            // A video counts only once prepared and with a positive width, so the 2.5 s check also
            // fails a prepare that has not finished.
            try { hasVideo = prepared && mp != null && mp.getVideoWidth() > 0; } catch (Exception ignored) {}
            if (hasVideo) return;                 // picture is showing — all good
            watchdogDone = true;
            fail("الفيديو ده مش بيشتغل هنا — بنرجعك للصفحة");
            // The 3.5 s delay keeps the error text on screen before closing; isFinishing avoids a
            // second finish.
            ui.postDelayed(new Runnable() {
                public void run() { if (!isFinishing()) finish(); }
            }, 3500);
        }
    };
}
