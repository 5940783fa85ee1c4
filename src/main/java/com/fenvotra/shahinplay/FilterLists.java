/*
 * Keeps a static in-memory set of hostnames to block. The set is filled from a bundled asset list
 * plus a downloaded list saved under files/filter. ensureLoaded fills it once and skips later
 * calls until refresh clears the flag. refresh downloads each source, writes the merged hosts to a
 * temp file, swaps it in, records the time in Prefs, then reloads. isBlocked matches a host or any
 * of its parent domains, and cosmetic joins the bundled cosmetic rules into one comma-separated
 * string.
 */
package com.fenvotra.shahinplay;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Host-based content blocking from a bundled hosts list plus downloaded lists. */
public class FilterLists {

    /**
     * Written only inside the synchronized ensureLoaded; isBlocked and size read it without
     * locking, which a concurrent set allows while a refresh rebuilds it.
     */
    private static final Set<String> HOSTS = ConcurrentHashMap.newKeySet();
    /**
     * volatile, so later callers see the flag set by ensureLoaded. refresh resets it to force a
     * reload.
     */
    private static volatile boolean loaded = false;

    private static final String[] SOURCES = {
            "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts",
            "https://adaway.org/hosts.txt",
    };

    public static synchronized void ensureLoaded(Context c) {
        if (loaded) return;
        // Cleared first, so a reload after refresh rebuilds from the asset and the new extra file
        // and does not pile up old hosts.
        HOSTS.clear();
        // A missing or unreadable asset is ignored, and the set then holds only the extra file's
        // hosts.
        try { InputStream in = c.getAssets().open("hosts-base.txt"); parseInto(in); in.close(); } catch (Exception ignore) {}
        File extra = extraFile(c);
        if (extra.exists()) { try { parseInto(new FileInputStream(extra)); } catch (Exception ignore) {} }
        // Set even if both inputs failed. An empty set then stays until refresh, and isBlocked
        // blocks nothing.
        loaded = true;
    }

    private static File extraFile(Context c) {
        File d = new File(c.getFilesDir(), "filter");
        if (!d.exists()) d.mkdirs();
        return new File(d, "hosts-extra.txt");
    }

    private static void parseInto(InputStream in) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // Once the set passes 400000 entries, the rest of this input is skipped. Any later
                // input also stops at its first line.
                if (HOSTS.size() > 400000) break;
                String host = hostOf(line);
                if (host != null) HOSTS.add(host);
            }
            r.close();
        } catch (Exception ignore) {}
    }

    private static String hostOf(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("!") || line.startsWith("[")) return null;
        String[] p = line.split("\\s+");
        String host = null;
        if (p.length >= 2) {
            if (p[0].equals("0.0.0.0") || p[0].equals("127.0.0.1") || p[0].equals("::")) host = p[1];
        } else if (p.length == 1 && p[0].indexOf('.') > 0 && !p[0].matches("[0-9.]+")) {
            host = p[0];
        }
        if (host == null) return null;
        host = host.toLowerCase();
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.length() < 4 || host.indexOf('.') < 0) return null;
        if (host.startsWith("localhost") || host.endsWith(".local")) return null;
        return host;
    }

    /**
     * Checks the full host, then each suffix after a dot. For "a.b.example.com" it tries
     * "b.example.com", "example.com" and then "com". A host starting with a dot gives index 0 and
     * skips the parent loop.
     */
    public static boolean isBlocked(String host) {
        if (host == null) return false;
        host = host.toLowerCase();
        // An empty set, for example before ensureLoaded has run, blocks nothing.
        if (HOSTS.isEmpty()) return false;
        if (HOSTS.contains(host)) return true;
        // check each parent domain
        int i = host.indexOf('.');
        while (i > 0) {
            String parent = host.substring(i + 1);
            if (HOSTS.contains(parent)) return true;
            i = host.indexOf('.', i + 1);
        }
        return false;
    }

    public static int size() { return HOSTS.size(); }

    /**
     * Fetches every source with a 15 s connect timeout and a 30 s read timeout, and keeps hosts
     * only from 200 responses. A failing source is skipped. If no host was collected, it throws
     * before touching the file or the set.
     */
    public static synchronized int refresh(Context c) throws Exception {
        Set<String> tmp = new HashSet<>();
        // shahinplay.list_sources (comma-separated) replaces SOURCES when set.
        String prop = System.getProperty("shahinplay.list_sources", "");
        for (String src : prop.trim().isEmpty() ? SOURCES : prop.split(",")) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(src).openConnection();
                con.setConnectTimeout(15000); con.setReadTimeout(30000);
                // Asks for an uncompressed body, so the stream reads as plain text lines.
                con.setRequestProperty("Accept-Encoding", "identity");
                con.setInstanceFollowRedirects(true);
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Caps the downloaded set at just over 300000 hosts across all sources
                        // combined.
                        if (tmp.size() > 300000) break;
                        String host = hostOf(line);
                        if (host != null) tmp.add(host);
                    }
                    r.close();
                }
            } catch (Exception ignore) {} finally { if (con != null) con.disconnect(); }
        }
        if (tmp.isEmpty()) throw new Exception("no lists");
        File ef = extraFile(c);
        // The hosts are written to a temp file next to the real one first. If writing throws,
        // hosts-extra.txt is still in place.
        File tmpFile = new File(ef.getParentFile(), "hosts-extra.tmp");
        FileOutputStream fos = new FileOutputStream(tmpFile);
        OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
        StringBuilder sb = new StringBuilder();
        try {
            for (String host : tmp) {
                // Written in hosts format, so hostOf parses it back the same way on reload. Output
                // is flushed to the writer in chunks of about 60000 chars.
                sb.append("0.0.0.0 ").append(host).append('\n');
                if (sb.length() > 60000) { w.write(sb.toString()); sb.setLength(0); }
            }
            w.write(sb.toString());
            w.flush();
        } finally { w.close(); fos.close(); }
        if (ef.exists()) ef.delete();
        if (!tmpFile.renameTo(ef)) throw new Exception("write failed");
        Prefs.setStr(c, "lists_updated_at", String.valueOf(System.currentTimeMillis()));
        // Clearing loaded makes ensureLoaded rebuild HOSTS from the asset plus the new file. The
        // count returned includes both.
        loaded = false; ensureLoaded(c);
        return size();
    }

    /**
     * Skips blank lines and # lines and joins the rest with commas, so the lines ".ad-box" and
     * ".promo" give ".ad-box,.promo". Returns an empty string if the asset can't be read.
     */
    public static String cosmetic(Context c) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getAssets().open("cosmetic.txt"), "UTF-8"));
            String line; boolean first = true;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (!first) sb.append(','); first = false; sb.append(line);
            }
            r.close();
        } catch (Exception ignore) {}
        return sb.toString();
    }
}
