/*
 * Keeps running usage counters (watches, watched seconds, downloads) as ints in Prefs and formats
 * them for display, along with this app's network traffic. The counters are updated by
 * read-add-write with no locking.
 */
package com.fenvotra.shahinplay;

import android.content.Context;
import android.net.TrafficStats;

public class Stats {

    private static final String K_WATCH = "st_watches";
    private static final String K_SEC   = "st_seconds";
    private static final String K_DL    = "st_downloads";

    public static void watch(Context c) {
        Prefs.setInt(c, K_WATCH, Prefs.getInt(c, K_WATCH, 0) + 1);
    }

    /**
     * Zero and negative durations are ignored, so the total only grows.
     */
    public static void seconds(Context c, int sec) {
        if (sec <= 0) return;
        Prefs.setInt(c, K_SEC, Prefs.getInt(c, K_SEC, 0) + sec);
    }

    public static void download(Context c) {
        Prefs.setInt(c, K_DL, Prefs.getInt(c, K_DL, 0) + 1);
    }

    public static int watches(Context c)   { return Prefs.getInt(c, K_WATCH, 0); }
    public static int seconds(Context c)   { return Prefs.getInt(c, K_SEC, 0); }
    public static int downloads(Context c) { return Prefs.getInt(c, K_DL, 0); }

    /** Traffic of this app's UID in bytes. Returns -1 if unavailable. */
    public static long bytes(Context c) {
        try {
            int uid = android.os.Process.myUid();
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            if (rx < 0) rx = 0;
            if (tx < 0) tx = 0;
            return rx + tx;
        } catch (Exception e) { return -1; }
    }

    /**
     * Below 1 MiB the value is shown in KiB, e.g. 512000 bytes gives 500; above that it is one
     * decimal of MiB. The "—" dash means unavailable.
     */
    public static String mb(Context c) {
        long b = bytes(c);
        if (b < 0) return "—";
        double mb = b / (1024.0 * 1024.0);
        if (mb < 1) return String.format("%.0f كيلو", b / 1024.0);
        return String.format("%.1f ميجا", mb);
    }

    /**
     * Example: 3725 s gives m = 62, which is shown as 1 hour and 2 minutes; seconds beyond a whole
     * minute are dropped once the total reaches 60.
     */
    public static String minutes(Context c) {
        int s = seconds(c);
        if (s < 60) return s + " ثانية";
        int m = s / 60;
        if (m < 60) return m + " دقيقة";
        int h = m / 60;
        return h + " ساعة " + (m % 60) + " دقيقة";
    }
}
