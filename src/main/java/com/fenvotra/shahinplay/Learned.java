/*
 * Builds per-site CSS that hides page elements. Selectors are stored per host as one
 * newline-separated preference string under a "hide:"-prefixed key: get reads and filters it, add
 * appends to it, and clear removes it. css turns every stored selector into a display:none rule
 * and, when the clean_view preference is on, appends the fixed CLEAN block, returning one
 * stylesheet string.
 */
package com.fenvotra.shahinplay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * إخفاء العناصر الغير مرغوب فيها في المواقع بـ CSS.
 *
 * 1) "وضع الفيديو النظيف" (CSS ثابت في CLEAN) — يخفي التعليقات والاقتراحات
 *    والعناصر الجانبية، ويتفعّل بإعداد clean_view.
 *
 * 2) محددات CSS محفوظة لكل موقع (آخر 60 محدد)، وبتتحقن كـ display:none
 *    في كل دخول للموقع ده.
 */
public class Learned {

    private static final String PREFIX = "hide:";

    /**
     * Splits the stored string on newlines and keeps trimmed entries of 2 to 200 characters, so
     * blank lines are dropped; a null host or missing key gives an empty list.
     */
    public static List<String> get(Context ctx, String host) {
        List<String> out = new ArrayList<>();
        if (host == null) return out;
        String raw = Prefs.getStr(ctx, PREFIX + host, "");
        if (raw.isEmpty()) return out;
        for (String sel : raw.split("\n")) {
            String s = sel.trim();
            if (s.length() > 1 && s.length() <= 200) out.add(s);
        }
        return out;
    }

    public static void add(Context ctx, String host, String selector) {
        if (host == null || selector == null) return;
        String clean = selector.trim();
        // Selectors under 2 or over 200 characters after trimming are ignored, and an exact
        // duplicate returns without writing.
        if (clean.length() < 2 || clean.length() > 200) return;
        List<String> existing = get(ctx, host);
        for (String s : existing) {
            if (s.equals(clean)) return;
        }
        existing.add(clean);
        // Appending can make 61 entries, so dropping index 0, the oldest, caps the list at 60.
        if (existing.size() > 60) existing.remove(0);
        StringBuilder sb = new StringBuilder();
        for (String s : existing) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(s);
        }
        Prefs.setStr(ctx, PREFIX + host, sb.toString());
    }

    public static void clear(Context ctx, String host) {
        if (host == null) return;
        Prefs.remove(ctx, PREFIX + host);
    }

    /**
     * Example: stored "a\n.b" gives "a{display:none !important}.b{display:none !important}"; with
     * no selectors and clean_view off the result is empty.
     */
    public static String css(Context ctx, String host) {
        StringBuilder sb = new StringBuilder();
        for (String sel : get(ctx, host)) {
            sb.append(sel).append("{display:none !important}");
        }
        if (Prefs.getBool(ctx, "clean_view", false)) {
            sb.append(CLEAN);
        }
        return sb.toString();
    }

    public static final String CLEAN =
        "#comments,ytd-comments,#related,ytd-watch-next-secondary-results-renderer,"
            + "ytd-engagement-panel-section-list-renderer,.ytp-pause-overlay,"
            + "ytd-rich-grid-renderer,[page-subtype=channels],[role=complementary],"
            + "#watch_feed,"
            + "[aria-label=Comments],[aria-label=تعليقات],"
            + "aside,"
            + "[class*=comment],[id*=comment],"
            + "[class*=related],[id*=related],"
            + "[class*=recommend],[id*=recommend]"
            + "{display:none !important}";
}
