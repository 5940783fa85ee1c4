/*
 * Downloads a media URL on a background thread into the device's shared music or video collection,
 * with progress in a notification. start checks the URL with canDownload, marks the class busy and
 * sniffs the body with fetchText. A playlist goes to saveStream; anything else goes to saveFile,
 * which still hands off to saveStream when the content type names a playlist. Both savers write
 * through a Sink from sinkFor (a pending MediaStore row on API 29+, else a file) and either finish
 * or abort it. The volatile statics cancelFlag and currentName are shared by the caller's thread,
 * the worker and requestCancel, and failures travel as exception messages that fail turns into a
 * toast.
 */
package com.fenvotra.shahinplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Native media downloader for public (unprotected) streams.
 *
 * Saves into the public "Music/Shahin Play" or "Movies/Shahin Play" folder
 * (via MediaStore on Android 10+) so the file shows up in the device's
 * music/video app.
 *
 *   • plain file URL   → streamed to disk, with progress
 *   • HLS .m3u8        → pick best variant, fetch segments, AES-128 decrypt, join
 *
 * DRM (Sample-AES, Widevine, other key methods) is detected and refused
 * instead of producing corrupt output.
 */
public class Dl {

    /**
     * Subfolder name placed under Music or Movies by sinkFor; the private-folder fallback does not
     * use it.
     */
    private static final String FOLDER = "Shahin Play";
    /**
     * Set by requestCancel and cleared by start; the savers read it between chunks or segments
     * from the worker thread, so it is volatile.
     */
    private static volatile boolean cancelFlag = false;
    /**
     * Non-null means a save is running: it holds the URL until the saver knows the file name, then
     * that name, and the worker's finally block clears it.
     */
    private static volatile String currentName = null;

    /**
     * Only raises the flag; the worker stops at its next chunk or segment and then deletes the
     * partial output.
     */
    public static void requestCancel() { cancelFlag = true; }
    public static boolean isBusy() { return currentName != null; }

    // ---------------- Public API ----------------

    /** True if this URL looks like something we can actually fetch & save as a file. */
    public static boolean canDownload(String url) {
        // Accepts only http(s) URLs that look like a direct media file, an HLS playlist or a link
        // on one of the listed hosts.
        if (url == null) return false;
        // Lowercased so the scheme, extension and host tests ignore case.
        String u = url.trim().toLowerCase();
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false;
        // These hosts are refused even when the URL would otherwise match below.
        if (u.contains("googlevideo.com") || u.contains("youtube.com")
                || u.contains("youtu.be")) return false;
        // DASH manifests are not handled.
        String path = u; int q = u.indexOf('?');
        // The query is dropped so that, for example, "clip.mp4?token=x" still ends in ".mp4".
        if (q > 0) path = u.substring(0, q);
        if (path.endsWith(".mpd")) return false;
        // contains() also accepts a playlist name in the middle of the path, such as
        // ".../index.m3u8/sub".
        if (path.endsWith(".m3u8") || path.contains(".m3u8")) return true;
        String[] exts = {".mp4",".webm",".m4a",".mp3",".mov",".mkv",".aac",".ogg",".ts"};
        for (String e : exts) if (path.endsWith(e)) return true;
        // Tested against the whole URL, query included, and only when no extension matched above.
        String[] hosts = {"streamable.com","video.twimg.com","v.redd.it","dmcdn.net","vimeocdn.com","tiktokcdn","tiktok.com","cdn.jwplayer","b-cdn.net","akamaihd.net","ttvnw.net","rumble.com","jwplayer","cloudfront.net"};
        for (String h : hosts) if (u.contains(h)) return true;
        return false;
    }

    public static void start(final Context ctx, final String url, final String title,
                             final String referer, final String userAgent) {
        // These checks run on the caller's thread; a refusal only shows a toast and starts
        // nothing.
        if (!canDownload(url)) {
            toast(ctx, "الموقع ده مش بيدّي ملف ننزّله");
            return;
        }
        if (isBusy()) {
            toast(ctx, "فيه تنزيل شغال دلوقتي");
            return;
        }
        currentName = url;   // busy from here on, before the worker knows the file's name
        // Clears any earlier cancel request so it cannot stop this save.
        cancelFlag = false;
        Stats.download(ctx);
        toast(ctx, ctx.getString(R.string.download_started));
        // Network and disk work run on this worker thread, never on the caller's.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String u = url.trim();
                    // Sniff: is it an HLS playlist?
                    String body = fetchText(ctx, u, referer, userAgent);
                    // For a non-playlist body fetchText returns only the first 64 KiB, so a plain
                    // file is requested twice: once here for the head and again in full by
                    // saveFile.
                    if (body != null && body.contains("#EXTM3U")) {
                        saveStream(ctx, u, body, title, referer, userAgent);
                    } else {
                        saveFile(ctx, u, title, referer, userAgent);
                    }
                } catch (Exception e) {
                    // fail maps the message to a toast; a null message gives the generic failure
                    // text.
                    fail(ctx, e.getMessage());
                } finally {
                    // Runs after success, cancel or error, so the next start is accepted.
                    currentName = null;
                }
            }
        }, "shahinplay-save").start();
    }

    // ---------------- Progressive file ----------------

    private static void saveFile(Context ctx, String url, String title,
                                 String referer, String userAgent) throws Exception {
        // A null range requests the whole file.
        HttpURLConnection c = open(ctx, url, referer, userAgent, null);
        int code = c.getResponseCode();
        // A non-2xx status aborts before any sink exists, so nothing is created in storage.
        if (code < 200 || code >= 300) throw new Exception("HTTP " + code);

        String ct = c.getContentType();
        // Parameters are cut, e.g. "video/mp4; codecs=x" becomes "video/mp4", so MimeTypeMap and
        // MediaStore get a bare type.
        if (ct != null) { int s = ct.indexOf(';'); if (s > 0) ct = ct.substring(0, s); }

        // Some "file" URLs are actually playlists in disguise.
        if (ct != null && ct.toLowerCase().contains("mpegurl")) {
            // The rest of this same response is read as playlist text.
            String body = readAll(c.getInputStream());
            c.disconnect();
            saveStream(ctx, url, body, title, referer, userAgent);
            return;
        }

        // -1 when the server sends no length; that selects the indeterminate progress path below.
        long total = c.getContentLength();
        String disp = c.getHeaderField("Content-Disposition");
        String name = nameFor(ctx, url, title, ct, disp);

        // Only .mp3 and .m4a names go to the audio collection; any other name goes to video, even
        // with an audio MIME type.
        boolean audio = name.toLowerCase().endsWith(".mp3") || name.toLowerCase().endsWith(".m4a");
        Sink sink = sinkFor(ctx, name, ct, audio);
        // From here the busy marker holds the file name rather than the URL.
        currentName = name;
        // A negative progress shows an indeterminate bar.
        notifyProgress(ctx, name, 0, total > 0 ? 0 : -1);
        InputStream in = c.getInputStream();
        OutputStream out = sink.open();
        byte[] buf = new byte[64 * 1024];
        long done = 0; int last = -1; int n;
        try {
            // A read of 0 or -1 ends the loop.
            while ((n = in.read(buf)) > 0) {
                // Checked after a read, so that chunk is dropped; the loop exits and the cleanup
                // below deletes the partial output.
                if (cancelFlag) break;
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // For example 3,000,000 of 10,000,000 bytes gives 30.
                    int pct = (int) (done * 100 / total);
                    // Updates only when the percent enters a new band of four: last starts at -1
                    // and -1/4 is 0 in Java, so 0–3% give no update, 4% updates and sets last to
                    // 4, then 8%, and so on.
                    if (pct / 4 != last / 4) { last = pct; notifyProgress(ctx, name, pct, pct); }
                } else if (done % (1024 * 1024) < 65536) {
                    // With no length, updates roughly once per MiB, when the running total lands
                    // within 64 KiB past a MiB boundary; short reads can make this fire more than
                    // once or not at all for a given MiB.
                    notifyProgress(ctx, name, (int) (done / (1024 * 1024)), -1);
                }
            }
        } catch (Exception e) { sink.abort(); c.disconnect(); throw e; }   // no half file is kept
        // Streams are closed before the checks below, so abort and finish act on a closed output.
        out.flush(); out.close(); in.close(); c.disconnect();

        // A cancelled save deletes its output, removes the progress notification and only toasts.
        if (cancelFlag) { sink.abort(); cancelNotif(ctx); toast(ctx, "التنزيل اتلغى"); return; }
        // A body with zero bytes is deleted and reported as a failure ("empty" maps to the generic
        // toast).
        if (done <= 0) { sink.abort(); throw new Exception("empty"); }
        // Clears the pending state so the item becomes visible, and returns its Uri for the open
        // action.
        Uri uri = sink.finish();
        notifyDone(ctx, name, FileStore.humanSize(done), uri, ct);
        toast(ctx, "خلص: " + name);
    }

    // ---------------- HLS stream ----------------

    private static void saveStream(Context ctx, String playlistUrl, String body,
                                   String title, String referer, String userAgent) throws Exception {
        // Starts as the given playlist; for a master playlist it is replaced by the chosen
        // variant's text.
        String media = body;
        // Master playlist → pick highest bandwidth variant.
        if (body.contains("#EXT-X-STREAM-INF")) {
            // If no variant line has a URI, bestVariant returns null, fetchText then fails to open
            // it and returns null, and the "playlist" exception follows.
            String variant = bestVariant(playlistUrl, body);
            media = fetchText(ctx, variant, referer, userAgent);
            if (media == null) throw new Exception("playlist");
        }
        // Tested on the whole text; this message makes fail show the protected-video toast.
        if (media.contains("METHOD=SAMPLE-AES") || media.contains("skd://") || media.contains("widevine")) {
            throw new Exception("محمي");
        }

        // Resolve segments + key.
        List<String> segs = new ArrayList<String>();
        String keyUrl = null, mapUrl = null, ivHex = null;
        long seq = 0;
        // A single pass; only the last map and key lines seen are kept, and they apply to every
        // segment.
        for (String raw : media.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MAP")) {
                mapUrl = attr(line, "URI");
                if (mapUrl != null) mapUrl = absolute(playlistUrl, mapUrl);
            } else if (line.startsWith("#EXT-X-KEY")) {
                String method = attr(line, "METHOD");
                // AES-128 is decrypted here; the IV is kept in its raw "0x…" form for aesDecrypt.
                if (method != null && method.contains("AES-128")) {
                    keyUrl = attr(line, "URI");
                    if (keyUrl != null) keyUrl = absolute(playlistUrl, keyUrl);
                    ivHex = attr(line, "IV");
                } else if (method != null && !method.equals("NONE")) {
                    throw new Exception("محمي");
                }
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // 22 is the length of "#EXT-X-MEDIA-SEQUENCE:"; the number is the first segment's
                // sequence (0 when absent), and non-numeric text throws, ending in the generic
                // failure.
                seq = Long.parseLong(line.substring(22).trim());
            } else if (!line.startsWith("#")) {
                // Any non-tag line is a segment URI, resolved against playlistUrl.
                segs.add(absolute(playlistUrl, line));
            }
        }
        if (segs.isEmpty()) throw new Exception("مفيش حلقات");

        byte[] key = null;
        if (keyUrl != null) {
            // Fetched once, before any output is created.
            HttpURLConnection kc = open(ctx, keyUrl, referer, userAgent, null);
            key = readAllBytes(kc.getInputStream());
            kc.disconnect();
            // AES-128 needs exactly 16 key bytes; any other length fails before a sink exists.
            if (key == null || key.length != 16) throw new Exception("مفتاح");
        }

        // Join segments; an fMP4 init section (EXT-X-MAP) is written first.
        String name = nameFor(ctx, playlistUrl, title, "video/mp4", null);
        // Guarantees an extension for a name without a dot.
        if (name.indexOf('.') < 0) name += ".ts";
        // A name ending in .m3u8 is switched to .ts, since the joined segments are no playlist.
        if (name.toLowerCase().endsWith(".m3u8")) {
            // ".m3u8" is 5 characters, so "index.m3u8" becomes "index.ts".
            name = name.substring(0, name.length() - 5) + ".ts";
        }
        // Always the video collection with a video/mp4 MIME type, even for a .ts name.
        Sink sink = sinkFor(ctx, name, "video/mp4", false);
        currentName = name;
        // Progress 0 shows a determinate bar at 0%.
        notifyProgress(ctx, name, 0, 0);
        OutputStream out = sink.open();

        long done = 0;
        // The init section is written before any segment and counted in the saved size.
        if (mapUrl != null) {
            HttpURLConnection mc = open(ctx, mapUrl, referer, userAgent, null);
            InputStream mapIn = mc.getInputStream();
            done += copy(mapIn, out);
            mapIn.close(); mc.disconnect();
        }

        // i counts segments written and n all segments; they drive the percent below.
        int i = 0, n = segs.size();
        try {
            for (String s : segs) {
                if (cancelFlag) break;
                // Each segment's number is the media sequence plus its index, e.g. with sequence
                // 100 the third segment gets 102; it is the IV when the key line gives none.
                long segSeq = seq++;
                HttpURLConnection sc = open(ctx, s, referer, userAgent, null);
                int code = sc.getResponseCode();
                // A missing segment fails the save rather than leave a gap in the video.
                if (code < 200 || code >= 300) { sc.disconnect(); throw new Exception("HTTP " + code); }
                byte[] data = readAllBytes(sc.getInputStream());
                sc.disconnect();
                if (data == null) continue;
                // aesDecrypt returns null on any failure, such as a wrong key or bad padding,
                // which ends the save below.
                if (key != null) data = aesDecrypt(data, key, ivHex, segSeq);
                if (data == null) throw new Exception("فك التشفير");
                out.write(data);
                done += data.length;
                i++;
                // Percent by segment count, e.g. 3 of 12 segments gives 25.
                notifyProgress(ctx, name, (i * 100) / n, (i * 100) / n);
            }
        } catch (Exception e) { sink.abort(); throw e; }   // no half video is kept
        // The stream is closed before the cancel check so abort and finish see a closed output.
        out.flush();
        out.close();

        // Same cancel handling as saveFile: the output is deleted and only a toast is shown.
        if (cancelFlag) { sink.abort(); cancelNotif(ctx); toast(ctx, "التنزيل اتلغى"); return; }
        if (i == 0) { sink.abort(); throw new Exception("مفيش حلقات"); }
        Uri uri = sink.finish();
        notifyDone(ctx, name, FileStore.humanSize(done), uri, "video/mp4");
        toast(ctx, "خلص: " + name);
    }

    /**
     * Returns the absolute URI of the variant with the highest BANDWIDTH, or null if no variant
     * has a URI line.
     */
    private static String bestVariant(String masterUrl, String body) {
        String best = null; long bestBw = -1;
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
            // A variant without BANDWIDTH counts as 0, which still beats the starting -1.
            long bw = 0;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("BANDWIDTH=(\\d+)").matcher(line);
            if (m.find()) {
                try { bw = Long.parseLong(m.group(1)); } catch (Exception ignored) {}
            }
            // next non-comment line is the variant URI
            String uri = null;
            // The URI is the next line that is neither blank nor a tag.
            for (int j = i + 1; j < lines.length; j++) {
                String nx = lines[j].trim();
                if (nx.isEmpty() || nx.startsWith("#")) continue;
                uri = nx; break;
            }
            // >= means a tie goes to the later variant; e.g. 800000 then 2500000 picks the second.
            if (uri != null && bw >= bestBw) { best = absolute(masterUrl, uri); bestBw = bw; }
        }
        return best;
    }

    // ---------------- HTTP / crypto helpers ----------------

    private static String attr(String line, String name) {
        // handles quoted & unquoted
        java.util.regex.Matcher m1 = java.util.regex.Pattern
                .compile(name + "=\"([^\"]*)\"").matcher(line);
        // The quoted form is tried first so commas inside quotes survive, e.g.
        // URI="k.bin?a=1,b=2".
        if (m1.find()) return m1.group(1);
        java.util.regex.Matcher m2 = java.util.regex.Pattern
                .compile(name + "=([^,\\s]+)").matcher(line);
        // An unquoted value stops at a comma or whitespace, e.g. METHOD=AES-128,URI=… gives
        // "AES-128".
        if (m2.find()) return m2.group(1);
        return null;
    }

    private static String absolute(String base, String ref) {
        try {
            // A reference that already starts with "http" is used as given.
            if (ref.startsWith("http")) return ref;
            return new URL(new URL(base), ref).toString();
        } catch (Exception e) { return ref; }
    }

    private static byte[] aesDecrypt(byte[] data, byte[] key, String ivHex, long seq) {
        try {
            // CBC mode; doFinal also strips the padding and throws on a bad pad, which yields
            // null.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            // The IV attribute (0x + hex) when the key line gives one, else the segment's media
            // sequence number, both as 16 bytes big-endian.
            byte[] v = ivHex != null ? new java.math.BigInteger(ivHex.substring(2), 16).toByteArray()
                    : java.math.BigInteger.valueOf(seq).toByteArray(), ivb = new byte[16];
            // toByteArray can be shorter than 16 (sequence 5 gives one byte) or 17 with a leading
            // sign byte; only the last up-to-16 bytes are copied, right-aligned, so 5 becomes
            // fifteen zero bytes then 0x05.
            int n = Math.min(16, v.length);
            System.arraycopy(v, v.length - n, ivb, 16 - n, n);
            IvParameterSpec iv = new IvParameterSpec(ivb);
            cipher.init(Cipher.DECRYPT_MODE, spec, iv);
            return cipher.doFinal(data);
        } catch (Exception e) { return null; }
    }

    /**
     * Opens and connects a GET with this class's headers; the caller reads the status and body and
     * disconnects.
     */
    private static HttpURLConnection open(Context ctx, String u, String referer,
                                          String ua, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        // Timeouts are in milliseconds: 20 s to connect, 45 s between reads.
        c.setConnectTimeout(20000);
        c.setReadTimeout(45000);
        c.setInstanceFollowRedirects(true);
        // A fixed browser User-Agent is used when none is given.
        c.setRequestProperty("User-Agent", ua != null && ua.length() > 0 ? ua
                : "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36");
        // A Referer is sent only when it looks like an http(s) URL.
        if (referer != null && referer.startsWith("http")) c.setRequestProperty("Referer", referer);
        if (range != null) c.setRequestProperty("Range", range);
        // Send the WebView's cookies for this URL.
        try {
            // The cookies come from the WebView's CookieManager; any failure there just sends no
            // Cookie header.
            String ck = CookieManager.getInstance().getCookie(u);
            if (ck != null && ck.length() > 0) c.setRequestProperty("Cookie", ck);
        } catch (Exception ignored) {}
        c.connect();
        return c;
    }

    /**
     * Returns the full text of a playlist, only the head of any other body, or null on error or a
     * status of 400 or above.
     */
    private static String fetchText(Context ctx, String u, String referer, String ua) {
        try {
            HttpURLConnection c = open(ctx, u, referer, ua, null);
            if (c.getResponseCode() >= 400) { c.disconnect(); return null; }
            // Only a body whose first 64 KiB hold the playlist tag is read to the end; any other,
            // such as a large video, gives just that head.
            InputStream in = new java.io.BufferedInputStream(c.getInputStream(), 128 * 1024);
            // The 128 KiB buffer exceeds the 64 KiB mark, so reset can return to the start after
            // the head is read.
            in.mark(64 * 1024);
            String head = new String(in.readNBytes(64 * 1024), "UTF-8");
            // Callers only look for the tag, so returning the partial head is enough for them.
            if (!head.contains("#EXTM3U")) { c.disconnect(); return head; }
            // Rewinds so the full body, head included, is read.
            in.reset();
            String b = readAll(in);
            c.disconnect();
            return b;
        } catch (Exception e) { return null; }
    }

    private static String readAll(InputStream in) throws Exception {
        byte[] b = readAllBytes(in);
        // Decodes as UTF-8.
        return b == null ? "" : new String(b, "UTF-8");
    }

    /**
     * Reads until the stream ends and closes it.
     */
    private static byte[] readAllBytes(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        in.close();
        return o.toByteArray();
    }

    /**
     * Unlike readAllBytes, closes neither stream; returns the number of bytes copied.
     */
    private static long copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[64 * 1024];
        int n; long done = 0;
        while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); done += n; }
        return done;
    }

    /**
     * Picks the file name in order: Content-Disposition filename, then the title plus an extension
     * from the MIME type, then the last URL path segment, then a timestamp; each step drops names
     * shorter than 3 characters.
     */
    private static String nameFor(Context ctx, String url, String title, String mime, String disp) {
        String name = null;
        if (disp != null) {
            int i = disp.toLowerCase().indexOf("filename=");
            if (i >= 0) {
                // For example attachment; filename="clip.mp4" gives clip.mp4.
                name = disp.substring(i + 9).trim().replace("\"", "");
                // Cuts trailing parameters after a semicolon.
                int semi = name.indexOf(';'); if (semi > 0) name = name.substring(0, semi);
                // Percent-escapes are decoded; a decode error keeps the name as is.
                try { name = java.net.URLDecoder.decode(name, "UTF-8"); } catch (Exception ignored) {}
            }
        }
        // Null when the MIME type is absent or unknown to MimeTypeMap.
        String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (name == null || name.length() < 3) {
            String t = title == null ? "" : title.trim();
            if (t.length() > 0) {
                name = FileStore.sanitize(t);
                // The extension is added only if the title does not already end with it.
                if (ext != null && !name.toLowerCase().endsWith("." + ext)) name += "." + ext;
            }
        }
        if (name == null || name.length() < 3) {
            String base = url;
            int q = base.indexOf('?'); if (q > 0) base = base.substring(0, q);
            int s = base.lastIndexOf('/');
            name = s >= 0 ? base.substring(s + 1) : base;
        }
        // Falls back to a millisecond timestamp when nothing usable was found.
        name = FileStore.sanitize(name == null || name.length() < 3
                ? "shahinplay-" + System.currentTimeMillis() : name);
        // A name still without a dot gets the MIME extension, else .m4a for audio types and .mp4
        // for anything else.
        if (name.indexOf('.') < 0) {
            if (ext != null) name += "." + ext;
            else name += (mime != null && mime.startsWith("audio/")) ? ".m4a" : ".mp4";
        }
        return name;
    }

    // ---------------- Output sink (MediaStore or file) ----------------

    private static class Sink {
        /**
         * pending is true only for a MediaStore row created on API 29+.
         */
        Context context; Uri uri; OutputStream stream; File file; boolean pending;
        /**
         * Returns the stream already opened by sinkFor, so repeated calls share it.
         */
        OutputStream open() throws Exception { return stream; }
        /**
         * Clears IS_PENDING so the row becomes visible to other apps; errors there are ignored.
         */
        Uri finish() {
            try {
                if (pending && uri != null) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(uri, v, null, null);
                }
            } catch (Exception ignored) {}
            // File-based outputs are passed to the media scanner so gallery apps index them.
            if (file != null) {
                try {
                    MediaScannerConnection.scanFile(context,
                            new String[]{file.getAbsolutePath()}, null, null);
                } catch (Exception ignored) {}
            }
            return uri;
        }
        /**
         * Closes the stream, then deletes through the ContentResolver when a Uri is set, or else
         * deletes the file; every error is swallowed.
         */
        void abort() {
            try { stream.close(); } catch (Exception ignored) {}
            try {
                if (uri != null) context.getContentResolver().delete(uri, null, null);
                else if (file != null) file.delete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Creates the output for a name and opens its stream; the caller must finish or abort the
     * returned sink.
     */
    private static Sink sinkFor(Context ctx, String name, String mime, boolean audio) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        Sink s = new Sink(); s.context = ctx;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // A missing MIME type defaults to audio/mp4 or video/mp4.
            if (mime == null) mime = audio ? "audio/mp4" : "video/mp4";
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            String root = audio ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES;
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, root + "/" + FOLDER);
            // IS_PENDING 1 hides the row until finish clears it.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri coll = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                             : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // A null insert result fails before anything is written.
            s.uri = cr.insert(coll, v);
            if (s.uri == null) throw new Exception("مش قادرين نجهّز المكان");
            s.pending = true;
            s.stream = cr.openOutputStream(s.uri);
            if (s.stream == null) throw new Exception("مش قادرين نكتب");
        } else {
            File base = Environment.getExternalStoragePublicDirectory(
                    audio ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES);
            File dir = new File(base, FOLDER);
            // Uses the public folder if it exists or can be created.
            boolean ok = dir.exists() || dir.mkdirs();
            if (!ok) {
                // fall back to the app's own folder
                File priv = FileStore.dir(ctx, audio ? "audio" : "video");
                s.file = new File(priv, name);
                s.stream = new FileOutputStream(s.file);
                s.uri = FilesProvider.uriFor(s.file);
            } else {
                s.file = new File(dir, name);
                // avoid clobber
                int k = 1; String stem = name; String ext = "";
                int dot = name.lastIndexOf('.');
                if (dot > 0) { stem = name.substring(0, dot); ext = name.substring(dot); }
                // For example if clip.mp4 exists it tries clip-2.mp4, then clip-3.mp4; k is
                // pre-incremented, so the first suffix is 2.
                while (s.file.exists()) { s.file = new File(dir, stem + "-" + (++k) + ext); }
                s.stream = new FileOutputStream(s.file);
                s.uri = Uri.fromFile(s.file);
            }
        }
        return s;
    }

    // ---------------- Notifications ----------------

    public static final String ACTION_CANCEL = "com.fenvotra.shahinplay.DL_CANCEL";
    /**
     * One id for progress, done and cancel, so each replaces the last.
     */
    private static final int NOTIF = 52;
    private static final String CHANNEL = "shahinplay_save";

    /**
     * Creates the channel once, at low importance so updates make no sound.
     */
    private static void channel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "التنزيلات", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * Uses the channel constructor on API 26+, the plain one below.
     */
    private static Notification.Builder builder(Context ctx) {
        channel(ctx);
        if (Build.VERSION.SDK_INT >= 26) return new Notification.Builder(ctx, CHANNEL);
        return new Notification.Builder(ctx);
    }

    /**
     * progress of 0 or more shows a percent bar; a negative value shows an indeterminate bar and a
     * generic text.
     */
    private static void notifyProgress(Context ctx, String name, int pct, int progress) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The cancel action broadcasts ACTION_CANCEL to DlCancelReceiver; fixed request code 7
            // with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates.
            Intent ci = new Intent(ctx, DlCancelReceiver.class);
            ci.setAction(ACTION_CANCEL);
            PendingIntent cancel = PendingIntent.getBroadcast(ctx, 7, ci,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = builder(ctx)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentTitle(name)
                    .setContentText(progress >= 0 ? (progress + "%") : "بيتحمّل…")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(0, "إلغاء", cancel);
            if (progress >= 0) b.setProgress(100, progress, false); else b.setProgress(0, 0, true);
            // Errors are swallowed so notification trouble never stops a save.
            nm.notify(NOTIF, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Replaces the progress notification with a finished one that can be swiped away.
     */
    private static void notifyDone(Context ctx, String name, String size, Uri uri, String mime) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b = builder(ctx)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentTitle("خلص التنزيل")
                    .setContentText(name + " · " + size)
                    .setAutoCancel(true);
            if (uri != null) {
                // The open action views the saved Uri with read permission granted, defaulting the
                // type to video/mp4.
                Intent oi = new Intent(Intent.ACTION_VIEW);
                oi.setDataAndType(uri, mime == null ? "video/mp4" : mime);
                oi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                PendingIntent open = PendingIntent.getActivity(ctx, 8, oi,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                b.addAction(0, "افتح", open);
                b.setContentIntent(open);
            }
            nm.notify(NOTIF, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Removes whichever notification currently uses the shared id.
     */
    private static void cancelNotif(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF);
        } catch (Exception ignored) {}
    }

    /**
     * Maps an exception message to a toast: the protected marker, an HTTP code such as "HTTP 403",
     * or else a generic failure.
     */
    private static void fail(Context ctx, String msg) {
        cancelNotif(ctx);
        String out;
        if (msg != null && msg.contains("محمي")) out = "الفيديو ده محمي، مش بينزل";
        else if (msg != null && msg.contains("HTTP")) out = "الموقع رفض التنزيل (" + msg + ")";
        else out = "التنزيل مش ناجح";
        toast(ctx, out);
    }

    /**
     * Posts to the main looper so the worker thread can show toasts; uses the application context.
     */
    private static void toast(final Context ctx, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
