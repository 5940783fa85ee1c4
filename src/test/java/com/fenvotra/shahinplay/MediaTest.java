package com.fenvotra.shahinplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private Context ctx;
    private StubServer server;

    @Before
    public void up() {
        ctx = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        server.setProperties();
    }

    @After
    public void down() { server.stop(); }

    /** Job 10: the player service resolves a known video to its stream; an unknown one gives an error. */
    @Test
    public void resolveKnownAndUnknownVideo() {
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
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://m.youtube.com/watch?feature=x&v=dQw4w9WgXcQ&t=3"));
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://www.youtube.com/shorts/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://youtube.com/embed/dQw4w9WgXcQ?autoplay=1"));
        assertEquals("dQw4w9WgXcQ", NoAds.videoId("https://youtu.be/dQw4w9WgXcQ"));
        assertNull(NoAds.videoId("https://www.youtube.com/watch?v=short"));
        assertNull(NoAds.videoId("https://notyoutube.com/watch?v=dQw4w9WgXcQ"));
        assertNull(NoAds.videoId(null));
    }

    /** Rule: only fetchable media links can be saved. */
    @Test
    public void canDownloadRules() {
        assertTrue(Dl.canDownload("https://cdn.example/v/clip.MP4?sig=1"));
        assertTrue(Dl.canDownload("https://cdn.example/live/index.m3u8?x=1"));
        assertFalse(Dl.canDownload("https://r1.googlevideo.com/videoplayback.mp4"));
        assertFalse(Dl.canDownload("https://cdn.example/manifest.mpd"));
        assertFalse(Dl.canDownload("ftp://cdn.example/clip.mp4"));
        assertFalse(Dl.canDownload("https://cdn.example/page.html"));
    }
}
