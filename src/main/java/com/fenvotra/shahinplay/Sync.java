/*
 * Two-way sync with a user-configured server. run sends one JSON snapshot of local bookmarks and
 * recent history in a POST on a worker thread, then merges the bookmarks and history arrays from
 * the JSON reply into local storage. On success it records sync_at. Every outcome, including
 * configuration and network failures, is reported once through Callback on that worker thread, not
 * the main thread.
 */
package com.fenvotra.shahinplay;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sync {

    public interface Callback {
        /**
         * addedBookmarks and addedHistory count the entries applied from the reply, not entries
         * confirmed new. message is null on success.
         */
        void done(boolean ok, int addedBookmarks, int addedHistory, String message);
    }

    public static boolean configured(Context c) {
        return !Prefs.getStr(c, "sync_url", "").isEmpty()
            && !Prefs.getStr(c, "sync_key", "").isEmpty();
    }

    public static void run(final Context appCtx, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                String url = Prefs.getStr(appCtx, "sync_url", "");
                String key = Prefs.getStr(appCtx, "sync_key", "");
                if (url.isEmpty() || key.isEmpty()) {
                    cb.done(false, 0, 0, "not configured");
                    return;
                }
                if (!url.startsWith("http")) url = "https://" + url;
                if (url.endsWith("/")) url = url.substring(0, url.length() - 1);

                try {
                    JSONObject payload = snapshot(appCtx);

                    // The key is URL-encoded into the query string of the /state endpoint.
                    URL u = new URL(url + "/state?key=" + Uri.encode(key));
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                    byte[] body = payload.toString().getBytes("UTF-8");
                    // Fixed-length streaming sends the known body size, so the body is not
                    // buffered for length.
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(body); os.flush(); os.close();

                    int code = conn.getResponseCode();
                    // Any status other than exactly 200, including other 2xx codes, is reported as
                    // a failure, and nothing is merged.
                    if (code != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        cb.done(false, 0, 0, "HTTP " + code);
                        return;
                    }
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                    conn.disconnect();

                    // A reply that is not a JSON object throws and is reported through the catch
                    // below. Missing arrays are treated as empty.
                    JSONObject resp = new JSONObject(sb.toString());
                    int added = applyBookmarks(appCtx, resp.optJSONArray("bookmarks"));
                    int addedH = applyHistory(appCtx, resp.optJSONArray("history"));
                    // The timestamp is written only after both merges complete.
                    Prefs.setStr(appCtx, "sync_at", String.valueOf(System.currentTimeMillis()));

                    cb.done(true, added, addedH, null);
                } catch (Exception e) {
                    // An exception with no message is reported as "error".
                    cb.done(false, 0, 0, e.getMessage() == null ? "error" : e.getMessage());
                }
            }
        }, "shahinplay-sync").start();
    }

    /**
     * Builds the upload body from every bookmark, the 500 most recent history entries and the
     * device model. Null titles become "".
     */
    private static JSONObject snapshot(Context c) throws Exception {
        JSONObject root = new JSONObject();

        JSONArray bms = new JSONArray();
        for (Bookmarks.Item it : Bookmarks.get(c).all()) {
            JSONObject o = new JSONObject();
            o.put("url", it.url);
            o.put("title", it.title == null ? "" : it.title);
            o.put("ts", it.ts);
            bms.put(o);
        }

        JSONArray hist = new JSONArray();
        for (History.Entry e : History.get(c).recent(500)) {
            JSONObject o = new JSONObject();
            o.put("url", e.url);
            o.put("title", e.title == null ? "" : e.title);
            o.put("ts", e.ts);
            hist.put(o);
        }

        root.put("bookmarks", bms);
        root.put("history", hist);
        root.put("device", Build.MODEL == null ? "android" : Build.MODEL);
        return root;
    }

    /**
     * Uses getJSONObject, so a non-object element throws and fails the whole sync, unlike
     * applyHistory, which skips such elements. A missing ts defaults to the current time.
     */
    private static int applyBookmarks(Context c, JSONArray arr) throws Exception {
        if (arr == null) return 0;
        int added = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String url = o.optString("url");
            if (url.isEmpty()) continue;
            Bookmarks.get(c).put(url, o.optString("title"), o.optLong("ts", System.currentTimeMillis()));
            added++;
        }
        return added;
    }

    /**
     * Records each entry through recordPage with URL and title only, so server timestamps are not
     * applied to history.
     */
    private static int applyHistory(Context c, JSONArray arr) {
        if (arr == null) return 0;
        int added = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String url = o.optString("url");
            if (url.isEmpty()) continue;
            History.get(c).recordPage(url, o.optString("title"));
            added++;
        }
        return added;
    }
}
