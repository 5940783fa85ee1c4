/*
 * Supplies the home-screen grid of quick-access sites and a list of pinned URLs, both stored in
 * Prefs as JSON arrays. defaults builds a fixed list in three sections that use icon keys. all
 * appends the user's own sites, read from the custom_sites array, and add and remove rewrite that
 * array. The home_pinned array of URL strings is read by pinned and rewritten by togglePin.
 * normalize and domainOf turn typed text into a URL and a short label.
 */
package com.fenvotra.shahinplay;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick-access site grid for the new-tab home screen.
 * Users can add their own sites via add().
 * Custom sites are persisted in Prefs("custom_sites") as a JSON array.
 */
public class Sites {

    /**
     * Values for the section field; all() tags every user-added site with S_MINE, and no method
     * here assigns S_TOP.
     */
    public static final String S_SOCIAL = "تواصل اجتماعي";
    public static final String S_VIDEO  = "فيديو وصوت";
    public static final String S_OTHER  = "بحث وأخبار";
    public static final String S_MINE   = "مواقعك";
    public static final String S_TOP    = "الأكثر استخداماً";

    /**
     * An entry built by the factories has either an icon key for iconFor (badge null, color 0) or
     * badge text with an ARGB background color (icon null), never both.
     */
    public final String name, url, section, icon, badge;
    public final int color;

    public Sites(String name, String url, String section, String icon, String badge, int color) {
        this.name = name; this.url = url; this.section = section;
        this.icon = icon; this.badge = badge; this.color = color;
    }

    private static Sites withIcon(String name, String url, String section, String icon) {
        return new Sites(name, url, section, icon, null, 0);
    }
    private static Sites withBadge(String name, String url, String section, String badge, int color) {
        return new Sites(name, url, section, null, badge, color);
    }

    /**
     * Builds a new mutable list on each call, so all() can append to it without affecting other
     * callers. It holds 19 entries in this order: nine in S_SOCIAL, six in S_VIDEO, then four in
     * S_OTHER.
     */
    public static List<Sites> defaults(Context c) {
        List<Sites> list = new ArrayList<>();
        list.add(withIcon("فيسبوك",        "https://m.facebook.com/",     S_SOCIAL, "fb"));
        list.add(withIcon("يوتيوب",        "https://m.youtube.com/",      S_SOCIAL, "yt"));
        list.add(withIcon("تيك توك",       "https://www.tiktok.com/",     S_SOCIAL, "tiktok"));
        list.add(withIcon("إكس",           "https://x.com/",               S_SOCIAL, "x"));
        list.add(withIcon("إنستجرام",      "https://www.instagram.com/",  S_SOCIAL, "ig"));
        list.add(withIcon("واتساب",        "https://web.whatsapp.com/",   S_SOCIAL, "wa"));
        list.add(withIcon("تيليجرام",      "https://web.telegram.org/a/", S_SOCIAL, "tg"));
        list.add(withIcon("سناب شات",      "https://www.snapchat.com/",   S_SOCIAL, "snap"));
        list.add(withIcon("ريديت",         "https://www.reddit.com/",     S_SOCIAL, "rd"));
        list.add(withIcon("ستريملبل",     "https://streamable.com/",      S_VIDEO,  "streamable"));
        list.add(withIcon("ديلي موشن",    "https://www.dailymotion.com/", S_VIDEO,  "dm"));
        list.add(withIcon("فيميو",         "https://vimeo.com/",          S_VIDEO,  "vimeo"));
        list.add(withIcon("تويتش",         "https://m.twitch.tv/",        S_VIDEO,  "twitch"));
        list.add(withIcon("رامبل",         "https://rumble.com/",         S_VIDEO,  "rumble"));
        list.add(withIcon("ساوند كلاود",  "https://soundcloud.com/",     S_VIDEO,  "soundcloud"));
        list.add(withIcon("جوجل",          "https://www.google.com/",     S_OTHER,  "google"));
        list.add(withIcon("ويكيبيديا",     "https://ar.m.wikipedia.org/", S_OTHER,  "wiki"));
        list.add(withIcon("لينكد إن",      "https://www.linkedin.com/",   S_OTHER,  "li"));
        list.add(withIcon("بينترست",       "https://www.pinterest.com/",  S_OTHER,  "pin"));
        return list;
    }

    /**
     * Starts from defaults and appends each stored custom site, so built-in entries always come
     * first and stay present even when the stored JSON is unreadable.
     */
    public static List<Sites> all(Context c) {
        List<Sites> list = defaults(c);
        try {
            JSONArray a = new JSONArray(Prefs.getStr(c, "custom_sites", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String u = o.optString("u");
                // Entries without a URL are dropped here but stay in storage.
                if (u == null || u.isEmpty()) continue;
                String n = o.optString("n");
                if (n == null || n.isEmpty()) n = domainOf(u);
                String tag = n.isEmpty() ? "" : n.substring(0, 1);
                // User sites get a one-character text badge on a fixed dark background instead of
                // an icon.
                list.add(new Sites(n, u, S_MINE, null, tag, 0xFF2F3A4C));
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Appends without checking for an existing entry with the same URL, so duplicates are
     * possible. The name is stored as given, and all() replaces an empty one. Any failure drops
     * the addition silently.
     */
    public static void add(Context c, String name, String url) {
        try {
            JSONArray a = new JSONArray(Prefs.getStr(c, "custom_sites", "[]"));
            JSONObject o = new JSONObject();
            o.put("n", name);
            o.put("u", url);
            a.put(o);
            Prefs.setStr(c, "custom_sites", a.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Drops every stored entry whose URL equals url, so duplicates go together. Prefs is rewritten
     * only when something matched. It returns false when nothing matched or on any failure,
     * including a null url.
     */
    public static boolean remove(Context c, String url) {
        try {
            JSONArray a = new JSONArray(Prefs.getStr(c, "custom_sites", "[]"));
            JSONArray out = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (url.equals(o.optString("u"))) { removed = true; continue; }
                out.put(o);
            }
            if (removed) Prefs.setStr(c, "custom_sites", out.toString());
            return removed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the pinned URLs in stored order. Unreadable JSON, or an entry that is not a string,
     * ends the read early.
     */
    public static List<String> pinned(Context c) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(Prefs.getStr(c, "home_pinned", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    public static boolean isPinned(Context c, String url) {
        return pinned(c).contains(url);
    }

    public static void togglePin(Context c, String url) {
        // Toggling removes the first matching URL or puts a new pin at index 0, so the most
        // recently pinned URL comes first.
        List<String> list = pinned(c);
        if (list.contains(url)) list.remove(url);
        else                    list.add(0, url);
        JSONArray a = new JSONArray();
        for (String s : list) a.put(s);
        Prefs.setStr(c, "home_pinned", a.toString());
    }

    public static String normalize(String u) {
        if (u == null) u = "";
        u = u.trim();
        if (u.isEmpty()) return "";
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
        return u;
    }

    public static String domainOf(String url) {
        try {
            Uri u = Uri.parse(url);
            String h = u.getHost();
            if (h == null) return "";
            h = h.toLowerCase();
            if (h.startsWith("www.")) h = h.substring(4);
            if (h.startsWith("m."))   h = h.substring(2);
            String[] p = h.split("\\.");
            if (p.length >= 2) return p[p.length - 2] + "." + p[p.length - 1];
            return h;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps an icon key to a drawable resource id, or 0 for null or unknown keys; "globe" and "add"
     * are not used by defaults.
     */
    public static int iconFor(String key) {
        if (key == null) return 0;
        switch (key) {
            case "fb":         return R.drawable.ic_fb;
            case "yt":         return R.drawable.ic_yt;
            case "tiktok":     return R.drawable.ic_tiktok;
            case "x":          return R.drawable.ic_x;
            case "ig":         return R.drawable.ic_ig;
            case "wa":         return R.drawable.ic_wa;
            case "tg":         return R.drawable.ic_tg;
            case "snap":       return R.drawable.ic_snap;
            case "rd":         return R.drawable.ic_rd;
            case "streamable": return R.drawable.ic_streamable;
            case "dm":         return R.drawable.ic_dm;
            case "vimeo":      return R.drawable.ic_vimeo;
            case "twitch":     return R.drawable.ic_twitch;
            case "rumble":     return R.drawable.ic_rumble;
            case "soundcloud": return R.drawable.ic_soundcloud;
            case "google":     return R.drawable.ic_google;
            case "wiki":       return R.drawable.ic_wiki;
            case "li":         return R.drawable.ic_li;
            case "pin":        return R.drawable.ic_pin;
            case "globe":      return R.drawable.ic_globe;
            case "add":        return R.drawable.ic_add;
            default: return 0;
        }
    }
}
