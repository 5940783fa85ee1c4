/*
 * Robolectric tests for playback, downloads, the library and background audio, run against a
 * StubServer started before each test and stopped after. Its properties are set so the app's
 * network calls reach it. Where the stub is not enough, serve starts a local HttpServer whose
 * handler can stall on a latch, cut a body short or add headers. Background work is awaited with
 * waitFor, which idles the main looper between short sleeps. Results are read from toasts,
 * notifications, files in FileStore folders, and content-resolver output streams registered by
 * mediaStore.
 */
package com.fenvotra.shahinplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private Context ctx;
    private StubServer server;

    @Before
    public void up() {
        ctx = RuntimeEnvironment.getApplication();
        // A new stub server per test, so no test sees another test's requests.
        server = StubServer.start();
        server.setProperties();
    }

    /**
     * Runs even after a failed test, so the stub's port and threads are released.
     */
    @After
    public void down() { server.stop(); }

    /** Runs the main looper until the condition holds, for work that ends on a background thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 seconds. Idling first delivers
        // results already posted. The final idle and check let a condition met in the last round
        // pass.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Compares with the latest toast only; with no toast yet, the text is null and this returns
     * false.
     */
    private static boolean toastIs(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

    /** A local server for answers that the stubs/ server does not give: stalls, cut bodies, extra headers. */
    private static HttpServer serve(HttpHandler h) throws Exception {
        // Port 0 lets the OS pick a free port. The cached pool keeps a handler stalled on a latch
        // from blocking later requests.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", h);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    /**
     * Builds the URL from the bound port, so it is only valid once serve has started the server.
     */
    private static String at(HttpServer s, String path) { return "http://127.0.0.1:" + s.getAddress().getPort() + path; }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream after reading it to the end.
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    private static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** MediaStore rows that Dl inserts (content://media/external/video/media/N) keep their bytes here. */
    private Map<Integer, ByteArrayOutputStream> mediaStore() {
        Map<Integer, ByteArrayOutputStream> rows = new HashMap<>();
        ShadowContentResolver cr = shadowOf(ctx.getContentResolver());
        // Registers rows 1 to 4 under the external video URI. The tests expect saves to be
        // inserted in that order, row 1 first, and read each row's bytes back.
        for (int n = 1; n <= 4; n++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            rows.put(n, o);
            cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + n), o);
        }
        return rows;
    }

    /** Job 10: an id is resolved and played with speed and seek; a direct URL plays with working controls. */
    @Test
    public void noAdsPlayerResolvesAndPlays() throws Exception {
        // Every data source reports 42000 ms and no preparation delay, so the player can start at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(42000, 0));
        Intent i = new Intent(ctx, NoAdsActivity.class).putExtra("id", "dQw4w9WgXcQ");
        NoAdsActivity a = Robolectric.buildActivity(NoAdsActivity.class, i).setup().get();
        // The state box hides once the id is resolved and playback is set up.
        waitFor(() -> a.findViewById(R.id.stateBox).getVisibility() == android.view.View.GONE);
        assertEquals("Stub clip one", text(a, R.id.titleText));
        assertEquals(android.view.View.GONE, a.findViewById(R.id.errorBox).getVisibility());
        // One press moves the speed label to 1.25x.
        a.findViewById(R.id.btnSpeed).performClick();
        assertEquals("1.25x", text(a, R.id.btnSpeed));
        a.findViewById(R.id.btnFwd).performClick();
        // 700 ms of looper time lets the time label refresh; 10 seconds on the label shows how far
        // forward moves from the start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertEquals(Ui.clock(10), text(a, R.id.curTime));

        // A direct link skips resolving, and the title comes from the extra.
        Intent d = new Intent(ctx, NoAdsActivity.class).putExtra("direct", server.base() + "/media/clip.mp4").putExtra("title", "Clip");
        NoAdsActivity b = Robolectric.buildActivity(NoAdsActivity.class, d).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clip", text(b, R.id.titleText));
        b.findViewById(R.id.btnSpeed).performClick();
        assertEquals("1.25x", text(b, R.id.btnSpeed));

        NoAdsActivity bad = Robolectric.buildActivity(NoAdsActivity.class,
                new Intent(ctx, NoAdsActivity.class).putExtra("id", "zzzzzzzzzzz")).setup().get();
        // An id the stub does not know ends with the error box shown.
        waitFor(() -> bad.findViewById(R.id.errorBox).getVisibility() == android.view.View.VISIBLE);
    }

    /** Job 10's error path: a screen closed while the video is resolved stays as it was left. */
    @Test
    public void noAdsPlayerClosedWhileResolving() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The player API answers 500 only once the latch is released, after the screen is gone.
        HttpServer api = serve(ex -> {
            try { answer.await(); } catch (InterruptedException ignored) { }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        System.setProperty("shahinplay.player_api", at(api, "/player"));
        ActivityController<NoAdsActivity> gone = Robolectric.buildActivity(NoAdsActivity.class,
                new Intent(ctx, NoAdsActivity.class).putExtra("id", "dQw4w9WgXcQ")).setup();
        gone.pause().stop().destroy();
        answer.countDown();
        // Waits until no thread named shahinplay-noads remains, so the late 500 has been handled.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("shahinplay-noads")));
        // The destroyed screen must not switch to its error view.
        assertEquals(android.view.View.GONE, gone.get().findViewById(R.id.errorBox).getVisibility());
        api.stop(0);
        server.setProperties();
    }

    /** Job 11: audio only on a video page resolves the audio stream and saves it into the library's audio folder. */
    @Test
    public void audioOnlyDownload() throws Exception {
        BrowserActivity a = BrowserTest.open("https://m.youtube.com/watch?v=aqz-KE-bpKQ");
        a.findViewById(R.id.btnTools).performClick();
        a.findViewById(R.id.rowAudioOnly).performClick();
        waitFor(() -> toastIs(ctx.getString(R.string.download_done)));
        File f = new File(FileStore.dir(ctx, "audio"), "audio.m4a");
        // The saved audio must match the stub's bytes exactly.
        assertArrayEquals(read(new URL(server.base() + "/media/audio.m4a").openStream()), Files.readAllBytes(f.toPath()));
    }

    /** Job 12: a page download lands in the library; the download notification's cancel stops a save. */
    @Test
    public void pageDownloadIntoLibraryAndCancel() throws Exception {
        BrowserActivity a = BrowserTest.open("https://video.example/");
        // Calls the WebView download listener directly, with the stub clip as a video/mp4 link of
        // length 0.
        shadowOf(BrowserTest.web(a)).getDownloadListener().onDownloadStart(server.base() + "/media/clip.mp4", "ua", null, "video/mp4", 0);
        waitFor(() -> toastIs(ctx.getString(R.string.download_done)));
        LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LinearLayout list = lib.findViewById(R.id.list);
        // The first child is the video header with its count; the second is the saved file's row.
        assertEquals(ctx.getString(R.string.library_video) + " · 1", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("clip.mp4", ((TextView) list.getChildAt(1).findViewById(R.id.fileName)).getText().toString());

        // A save that is still streaming is stopped from its notification's cancel action. Dl reads
        // the link once to sniff for a playlist, then streams it: the second answer stalls.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        HttpServer slow = serve(ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            // Length 0 sends a chunked body of unknown size. The first call ends after 1 KiB;
            // later calls stall after 1 KiB until release.
            ex.sendResponseHeaders(200, 0);
            OutputStream o = ex.getResponseBody();
            o.write(new byte[1024]);
            o.flush();
            if (calls.incrementAndGet() > 1) try { release.await(); } catch (InterruptedException ignored) { }
            ex.close();
        });
        // Registers MediaStore rows so the save has an output stream.
        mediaStore();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Dl.start(ctx, at(slow, "/slow.mp4"), "Slow", null, "ua");
        waitFor(() -> shadowOf(nm).getNotification(52) != null);
        // Fires the first action of notification 52, the cancel action, while the stream is
        // stalled.
        shadowOf(nm).getNotification(52).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the handler after cancelling lets the stalled connection end.
        release.countDown();
        waitFor(() -> toastIs("التنزيل اتلغى"));
        slow.stop(0);
        // Cancelling removes the row the save had inserted.
        assertEquals(1, shadowOf(ctx.getContentResolver()).getDeletedUris().size());

        // A page download cut off midway leaves no file; a file name ends where the next parameter begins.
        HttpServer s = serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/cut.mp4")) {
                // Declares 100000 bytes but sends 1000 and closes, so the read ends short.
                ex.sendResponseHeaders(200, 100000);
                ex.getResponseBody().write(new byte[1000]);
                ex.getResponseBody().flush();
            } else {
                // The quoted filename is followed by another parameter. The saved name must stop
                // before it and drop the quotes.
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"notes.pdf\"; size=5");
                ex.sendResponseHeaders(200, 5);
                ex.getResponseBody().write("notes".getBytes("UTF-8"));
            }
            ex.close();
        });
        Downloader.start(ctx, at(s, "/cut.mp4"), "ua");
        waitFor(() -> toastIs(ctx.getString(R.string.download_failed)));
        // A cut-off download leaves no partial file behind.
        assertFalse(new File(FileStore.dir(ctx, "video"), "cut.mp4").exists());
        Downloader.start(ctx, at(s, "/get?id=1"), "ua");
        waitFor(() -> toastIs(ctx.getString(R.string.download_done)));
        assertTrue(new File(FileStore.dir(ctx, "doc"), "notes.pdf").exists());
        s.stop(0);
    }

    /** Job 13 and the HLS rules: a file and AES-128 streams (IV attribute, then media sequence) are saved into MediaStore. */
    @Test
    public void saveFileAndEncryptedHlsIntoMediaStore() throws Exception {
        Map<Integer, ByteArrayOutputStream> rows = mediaStore();
        String[] urls = {"/media/clip.mp4", "/hls/index.m3u8", "/hls/noiv.m3u8"};
        for (String u : urls) {
            ShadowToast.reset();
            Dl.start(ctx, server.base() + u, "Clip", null, "ua");
            // Resets the toast first, then waits for a toast other than the started one, so each
            // save's result is read on its own.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !toastIs(ctx.getString(R.string.download_started)));
            // The HLS saves are also named with .mp4.
            assertEquals("خلص: Clip.mp4", ShadowToast.getTextOfLatestToast());
        }
        assertArrayEquals(read(new URL(server.base() + "/media/clip.mp4").openStream()), rows.get(1).toByteArray());
        assertArrayEquals(server.plainHls(), rows.get(2).toByteArray());
        // Both encrypted playlists must decrypt to the same plain bytes the stub reports.
        assertArrayEquals(server.plainHls(), rows.get(3).toByteArray());

        // A large file is sniffed by its head alone: the first answer stalls after 128 KiB.
        byte[] big = new byte[256 * 1024];
        CountDownLatch never = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        HttpServer s = serve(ex -> {
            // The first request sends 128 KiB and then stalls until never is released. Later
            // requests send all 256 KiB.
            ex.sendResponseHeaders(200, big.length);
            if (calls.incrementAndGet() > 1) ex.getResponseBody().write(big);
            else {
                ex.getResponseBody().write(big, 0, 128 * 1024);
                ex.getResponseBody().flush();
                try { never.await(); } catch (InterruptedException ignored) { }
            }
            ex.close();
        });
        ShadowToast.reset();
        Dl.start(ctx, at(s, "/big.mp4"), "Big", null, "ua");
        // The save finishes while the first request is still stalled, so the whole file came from
        // a second request.
        waitFor(() -> toastIs("خلص: Big.mp4"));
        // Frees the stalled handler so the server can stop.
        never.countDown();
        s.stop(0);
        assertArrayEquals(big, rows.get(4).toByteArray());

        ContentValues v = shadowOf(ctx.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The first insert places the file under Movies/Shahin Play; the first update clears
        // IS_PENDING to 0.
        assertEquals("Movies/Shahin Play", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Integer.valueOf(0), shadowOf(ctx.getContentResolver()).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    /** Job 14: the library lists by type, opens media in the player, hands other files out through FilesProvider, deletes. */
    @Test
    public void libraryListOpenShareDelete() throws Exception {
        File video = new File(FileStore.dir(ctx, "video"), "film.mp4");
        File doc = new File(FileStore.dir(ctx, "doc"), "notes.pdf");
        Files.write(video.toPath(), new byte[2048]);
        Files.write(doc.toPath(), "notes".getBytes("UTF-8"));
        LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LinearLayout list = lib.findViewById(R.id.list);
        // Four children: a header and a row for the video type, then the same for the document
        // type.
        assertEquals(4, list.getChildCount());

        // Child 1 is the video row; it opens PlayerActivity with the file's absolute path.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(lib).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("path"));

        // Child 3 is the document row; it hands out a FilesProvider URI whose type comes from the
        // extension.
        list.getChildAt(3).performClick();
        Intent share = shadowOf(lib).getNextStartedActivity();
        assertEquals(FilesProvider.AUTHORITY, share.getData().getAuthority());
        assertEquals("application/pdf", share.getType());
        assertArrayEquals("notes".getBytes("UTF-8"), read(ctx.getContentResolver().openInputStream(share.getData())));
        File outside = new File(ctx.getFilesDir(), "secret.txt");
        Files.write(outside.toPath(), new byte[1]);
        try {
            // A file in the app's files folder but outside the library folders must be refused
            // with FileNotFoundException.
            ctx.getContentResolver().openInputStream(FilesProvider.uriFor(outside));
            org.junit.Assert.fail("a file outside the library was opened");
        } catch (FileNotFoundException expected) { }

        list.getChildAt(3).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(doc.exists());
        // Deleting the only document also drops its header, leaving two children.
        assertEquals(2, list.getChildCount());
    }

    /** Job 20: leaving a playing page starts the audio service; its notification's stop pauses the page and ends it. */
    @Test
    public void backgroundAudioServiceAndStop() throws Exception {
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(ctx, BrowserActivity.class).putExtra("url", "https://video.example/")).setup();
        Field playing = BrowserActivity.class.getDeclaredField("playing");
        playing.setAccessible(true);
        // Sets the private playing flag by reflection, to act as if a video were playing.
        playing.set(c.get(), true);
        c.userLeaving();
        // With the background-audio preference off, leaving the page starts no service.
        assertNull("background audio is off until set", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Prefs.setBool(ctx, Prefs.K_BG_AUDIO, true);
        c.userLeaving();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());

        // create and startCommand make the service post its foreground notification.
        AudioService svc = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(ctx.getString(R.string.bg_stop), n.actions[0].title.toString());
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Feeding the stop action's intent back returns START_NOT_STICKY. Its effects show in the
        // next checks: the page's playing flag is cleared, a pause script runs, and the service
        // stops itself.
        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(stop, 0, 2));
        assertFalse((Boolean) playing.get(c.get()));
        assertTrue(shadowOf(BrowserTest.web(c.get())).getLastEvaluatedJavascript().contains("v.pause()"));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    /** Job 10: the player service resolves a known video to its stream; an unknown one gives an error. */
    @Test
    public void resolveKnownAndUnknownVideo() {
        // Resolves without a screen; the stub reports the title, 42 seconds and a stream URL on
        // its own base.
        NoAds.Result r = NoAds.resolve("dQw4w9WgXcQ");
        assertTrue(r.error, r.ok());
        assertEquals("Stub clip one", r.title);
        assertEquals(42, r.seconds);
        assertTrue(r.url.startsWith(server.base()));
        NoAds.Result bad = NoAds.resolve("zzzzzzzzzzz");
        assertFalse(bad.ok());
        assertNotNull(bad.error);
    }

    /** Rule: video ids come from watch, shorts, embed and youtu.be links only. */
    @Test
    public void videoIdRules() {
        // v is found among other query parameters.
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://m.youtube.com/watch?feature=x&v=dQw4w9WgXcQ&t=3"));
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://www.youtube.com/shorts/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://youtube.com/embed/dQw4w9WgXcQ?autoplay=1"));
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://youtu.be/dQw4w9WgXcQ"));
        // A five-character id is refused, as is a host that merely ends in youtube.com.
        assertNull(NoAds.videoId("https://www.youtube.com/watch?v=short"));
        assertNull(NoAds.videoId("https://notyoutube.com/watch?v=dQw4w9WgXcQ"));
        assertNull(NoAds.videoId(null));
    }

    /** Rule: a long name keeps 80 chars and its extension; a dot early in the name is no extension. */
    @Test
    public void fileNameRules() {
        String x = "x".repeat(100);
        // 100 characters plus .mp4 are cut to 80 characters, and the extension is kept.
        assertEquals(x.substring(0, 80) + ".mp4", FileStore.sanitize(x + ".mp4"));
        // The dot in Mr. comes early, so it is not an extension. The 104-character name is cut to
        // its first 90 characters.
        assertEquals(("Mr. " + x).substring(0, 90), FileStore.sanitize("Mr. " + x));
    }

    /** Rule: only fetchable media links can be saved. */
    @Test
    public void canDownloadRules() {
        // The extension check ignores case and the query string; an HLS playlist link also counts.
        assertTrue(Dl.canDownload("https://cdn.example/v/clip.MP4?sig=1"));
        assertTrue(Dl.canDownload("https://cdn.example/live/index.m3u8?x=1"));
        // A googlevideo link is refused even though it ends in .mp4; so are DASH manifests, ftp
        // links and web pages.
        assertFalse(Dl.canDownload("https://r1.googlevideo.com/videoplayback.mp4"));
        assertFalse(Dl.canDownload("https://cdn.example/manifest.mpd"));
        assertFalse(Dl.canDownload("ftp://cdn.example/clip.mp4"));
        assertFalse(Dl.canDownload("https://cdn.example/page.html"));
    }
}
