/*
 * Downloads an http or https URL on a background thread into a FileStore folder chosen from the
 * response type and file name, reporting through toasts and a single notification. start() checks
 * the scheme. The worker then sends the user agent and cookies, picks a filename that does not
 * clash with existing files, and streams the body while updating progress. notifyProgress,
 * notifyDone and cancelNotif all use NOTIF_ID, so each replaces or removes the previous
 * notification. toast() posts to the main looper so the worker thread can call it.
 */
package com.fenvotra.shahinplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/** Simple file downloader with a progress notification. */
public class Downloader {

  private static final String CHANNEL = "shahinplay_dl";
  private static final int NOTIF_ID = 51;

  /** Download @url into the FileStore folder for its type, with a user-agent and cookies. */
  public static void start(final Context ctx, final String url, final String userAgent) {
    // Null URLs and any scheme other than http or https fail at once with a toast, and no thread
    // is started.
    if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
      toast(ctx, ctx.getString(R.string.download_failed));
      return;
    }
    toast(ctx, ctx.getString(R.string.download_started));
    Stats.download(ctx);
    new Thread(new Runnable() {
      @Override public void run() {
        HttpURLConnection conn = null;
        File out = null;
        FileOutputStream fos = null;
        try {
          URL u = new URL(url);
          conn = (HttpURLConnection) u.openConnection();
          conn.setConnectTimeout(20000);
          conn.setReadTimeout(30000);
          conn.setInstanceFollowRedirects(true);
          if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
          // Send cookies so logged-in/signed URLs work.
          String cookie = CookieManager.getInstance().getCookie(url);
          if (cookie != null) conn.setRequestProperty("Cookie", cookie);
          conn.connect();

          int code = conn.getResponseCode();
          // Any status outside 2xx is turned into an exception, so the catch block handles it like
          // a network failure.
          if (code < 200 || code >= 300) throw new java.io.IOException("HTTP " + code);

          String mime = conn.getContentType();
          if (mime != null) {
            int semi = mime.indexOf(';');
            // Strips parameters, for example "video/mp4; codecs=avc1" becomes "video/mp4".
            if (semi > 0) mime = mime.substring(0, semi);
          }
          // The value is -1 when the server sends no length, which turns off percentage updates
          // below.
          long total = conn.getContentLength();

          // Filename: prefer Content-Disposition, then the URL path, then a fallback.
          String filename = null;
          String cd = conn.getHeaderField("Content-Disposition");
          if (cd != null) {
            int idx = cd.indexOf("filename=");
            if (idx >= 0) {
              // Takes what follows "filename=" up to the next parameter, trims it and strips quotes:
              // filename="clip%20one.mp4" becomes clip%20one.mp4, then clip one.mp4 after
              // decoding. If decoding fails, the undecoded name is kept.
              filename = cd.substring(idx + 9).trim().replace("\"", "");
              int semi = filename.indexOf(';');
              if (semi > 0) filename = filename.substring(0, semi);
              try { filename = URLDecoder.decode(filename, "UTF-8"); } catch (Exception ignored) { }
            }
          }
          if (filename == null || filename.isEmpty()) {
            filename = u.getPath();
            int slash = filename.lastIndexOf('/');
            if (slash >= 0) filename = filename.substring(slash + 1);
            // A last path segment with no dot gets a generated name, such as
            // shahinplay-<millis>.mp4 for video/mp4, or .bin when the MIME type is unknown or
            // missing.
            if (filename.isEmpty() || filename.indexOf('.') < 0) {
              String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime == null ? "" : mime);
              filename = "shahinplay-" + System.currentTimeMillis() + (ext != null ? "." + ext : ".bin");
            }
          }
          filename = FileStore.sanitize(filename);
          String category = FileStore.categoryFor(mime, filename);
          File dir = FileStore.dir(ctx, category);
          out = new File(dir, filename);
          int i = 1;
          while (out.exists()) {
            // Don't overwrite: pick a numbered name, starting at -2.
            int dot = filename.lastIndexOf('.');
            // Splits at the last dot after the first character, so clip.mp4 tries clip-2.mp4, then
            // clip-3.mp4, while .hidden is treated as having no extension.
            String base = dot > 0 ? filename.substring(0, dot) : filename;
            String ext = dot > 0 ? filename.substring(dot) : "";
            i++;
            out = new File(dir, base + "-" + i + ext);
          }

          // Shown at 0, which setProgress draws as indeterminate until the first real percentage
          // arrives.
          notifyProgress(ctx, filename, 0);
          InputStream in = conn.getInputStream();
          fos = new FileOutputStream(out);
          byte[] buf = new byte[32768];
          long done = 0;
          int lastPct = -1;
          int read;
          while ((read = in.read(buf)) > 0) {
            fos.write(buf, 0, read);
            done += read;
            if (total > 0) {
              // Multiplying before dividing keeps precision: 2,600,000 of 10,000,000 bytes gives
              // 26. With lastPct starting at -1, the first chunk always updates; after that, 24 to
              // 25 updates but 25 to 29 does not.
              int pct = (int) (done * 100 / total);
              // Update the notification each time progress enters a new 5% step.
              if (lastPct < 0 || pct / 5 != lastPct / 5) {
                notifyProgress(ctx, filename, pct);
                lastPct = pct;
              }
            }
          }
          fos.flush();
          fos.close();
          in.close();
          // A zero-byte body deletes the file just created and is reported as a failure through
          // the catch block.
          if (done <= 0) { out.delete(); throw new java.io.IOException("empty"); }

          notifyDone(ctx, filename, FileStore.humanSize(done));
          toast(ctx, ctx.getString(R.string.download_done));
        } catch (Exception e) {
          // On any failure a partly written file is closed and removed, the progress notification
          // is removed and a failure toast is shown; the connection is still closed in finally.
          if (fos != null) { try { fos.close(); } catch (Exception ignored) { } out.delete(); }
          cancelNotif(ctx);
          toast(ctx, ctx.getString(R.string.download_failed));
        } finally {
          if (conn != null) conn.disconnect();
        }
      }
    }, "shahinplay-dl").start();
  }

  /**
   * Low-importance channel, created only when it is missing on API 26+, and checked before every
   * notification through builder().
   */
  private static void channel(Context ctx) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel c = new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW);
        c.setShowBadge(false);
        nm.createNotificationChannel(c);
      }
    }
  }

  private static Notification.Builder builder(Context ctx) {
    channel(ctx);
    return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
  }

  private static void notifyProgress(Context ctx, String name, int pct) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // A pct of 0 shows an indeterminate bar, and setOngoing keeps the user from swiping it away
      // during the download.
      nm.notify(NOTIF_ID, builder(ctx)
          .setSmallIcon(R.drawable.ic_download)
          .setContentTitle(name)
          .setContentText(pct + "%")
          .setProgress(100, pct, pct <= 0)
          .setOngoing(true)
          .build());
    } catch (Exception ignored) { }
  }

  private static void notifyDone(Context ctx, String name, String size) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // Replaces the progress notification under the same id; auto-cancel dismisses it when
      // tapped.
      nm.notify(NOTIF_ID, builder(ctx)
          .setSmallIcon(R.drawable.ic_download)
          .setContentTitle(ctx.getString(R.string.download_done))
          .setContentText(name + " · " + size)
          .setAutoCancel(true)
          .build());
    } catch (Exception ignored) { }
  }

  private static void cancelNotif(Context ctx) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTIF_ID);
    } catch (Exception ignored) { }
  }

  private static void toast(final Context ctx, final String msg) {
    // Posting to the main looper lets the download thread show toasts; the application context is
    // used when the toast is made.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() { Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show(); }
    });
  }
}
