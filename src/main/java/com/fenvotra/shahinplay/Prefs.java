/*
 * Keeps app settings in one private SharedPreferences file; every accessor goes through p, which
 * uses the application context, so any Context reaches the same store. The typed setters write
 * with apply, which updates memory at once and saves to disk in the background. On top of them sit
 * a desktop-view host list kept as one comma-joined string and per-site adblock flags stored under
 * keys of the form filter:<host>.
 */
package com.fenvotra.shahinplay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Tiny SharedPreferences wrapper used for the in-app settings. */
public class Prefs {

    private static final String NAME = "shahinplay";

    public static final String K_CLEAN = "clean_view";
    public static final String K_DESKTOP = "desktop_mode";
    // Sites forced into desktop view (comma-separated hosts).
    public static final String K_DESKTOP_SITES = "desktop_sites";

    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBool(Context c, String key, boolean def) {
        return p(c).getBoolean(key, def);
    }

    public static void setBool(Context c, String key, boolean v) {
        p(c).edit().putBoolean(key, v).apply();
    }

    public static int getInt(Context c, String key, int def) {
        return p(c).getInt(key, def);
    }

    public static void setInt(Context c, String key, int v) {
        p(c).edit().putInt(key, v).apply();
    }

    public static String getStr(Context c, String key, String def) {
        return p(c).getString(key, def);
    }

    public static void setStr(Context c, String key, String v) {
        p(c).edit().putString(key, v).apply();
    }

    public static void remove(Context c, String key) {
        p(c).edit().remove(key).apply();
    }

    public static final String K_AUDIO = "audio_only";
    public static final String K_SPEED = "speed_pct";
    public static final String K_NIGHT = "night";
    public static final String K_FILTER_DEFAULT = "filter_default"; // adblock default (per-site override in filter:<host>)
    public static final String K_BLOCKED_TOTAL = "blocked_total";
    public static final String K_LISTS_AT = "lists_updated_at";
    public static final String K_FP = "device_lock";
    public static final String K_BG_AUDIO = "bg_audio";
    public static final String K_SITES = "custom_sites";
    public static final String K_AUTO_IMM = "auto_immersive";
    public static final String K_ACCENT = "accent";
    public static final String K_PIN_HASH = "pin_hash";
    public static final String K_PIN_SALT = "pin_salt";
    public static final String K_SYNC_URL = "sync_url";
    public static final String K_SYNC_KEY = "sync_key";
    public static final String K_SYNC_AT = "sync_at";
    public static final String K_PIN_BAR = "pin_bar";

    // ---- desktop-site allowlist -------------------------------------------------

    /** All sites currently pinned to desktop view (lower-case hosts). */
    public static Set<String> desktopSites(Context c) {
        // Splits the stored string on commas, trims each part and drops empty ones: " a.com,,b.org
        // " yields {a.com, b.org}. A fresh set is built on each call.
        Set<String> s = new HashSet<>();
        String raw = getStr(c, K_DESKTOP_SITES, "");
        if (raw == null || raw.length() == 0) return s;
        String[] parts = raw.split(",");
        for (String x : parts) { String t = x.trim(); if (!t.isEmpty()) s.add(t); }
        return s;
    }

    public static boolean desktopFor(Context c, String host) {
        // Only the queried host is lower-cased; entries must match exactly, so a subdomain needs
        // its own entry.
        return host != null && !host.isEmpty() && desktopSites(c).contains(host.toLowerCase());
    }

    public static void setDesktopFor(Context c, String host, boolean on) {
        if (host == null || host.isEmpty()) return;
        String h = host.toLowerCase();
        Set<String> s = desktopSites(c);
        // The set drops duplicates, so adding a host twice stores it once; the rebuilt string
        // follows HashSet iteration order, which is not stable.
        if (on) s.add(h); else s.remove(h);
        StringBuilder sb = new StringBuilder();
        for (String x : s) { if (sb.length() > 0) sb.append(','); sb.append(x); }
        setStr(c, K_DESKTOP_SITES, sb.toString());
    }

    /**
     * An empty string makes desktopSites return an empty set.
     */
    public static void clearDesktopSites(Context c) { setStr(c, K_DESKTOP_SITES, ""); }

    public static int desktopSiteCount(Context c) { return desktopSites(c).size(); }

    // ---- per-site adblock rule --------------------------------------------------

    public static boolean filterFor(Context c, String host) {
        // The host is used as given, without lower-casing; the global default, itself true when
        // unset, applies only when no per-site key exists.
        return getBool(c, "filter:" + host, getBool(c, K_FILTER_DEFAULT, true));
    }

    public static void setFilterFor(Context c, String host, boolean on) {
        setBool(c, "filter:" + host, on);
    }
}
