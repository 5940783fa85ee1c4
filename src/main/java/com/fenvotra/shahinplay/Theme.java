/*
 * Reads the stored accent key from Prefs and maps it to a colour resource. It then walks an
 * Activity's whole view tree and recolours each view whose tag is the string accent. apply only
 * reaches views already attached under the decor view, so it must run after the layout is set.
 * When the chosen colour is green, apply leaves every view as the layout drew it.
 */
package com.fenvotra.shahinplay;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Accent color theme — recolors the accent-tagged UI. */
public class Theme {

    /**
     * Theme keys in display order. name gives each one a label, and any key it does not match gets
     * the same label as gold.
     */
    public static final String[] KEYS = {"gold", "blue", "green", "red", "purple"};

    /** The currently-chosen accent color. */
    public static int color(Context ctx) {
        // Defaults to green when no accent is stored, and unmatched keys fall through to the same
        // green colour.
        String c = Prefs.getStr(ctx, "accent", "green");
        if ("gold".equals(c)) return ctx.getColor(R.color.accent_gold);
        if ("blue".equals(c)) return ctx.getColor(R.color.accent_blue);
        if ("green".equals(c)) return ctx.getColor(R.color.accent_green);
        if ("red".equals(c)) return ctx.getColor(R.color.accent_red);
        if ("purple".equals(c)) return ctx.getColor(R.color.accent_purple);
        return ctx.getColor(R.color.accent_green);
    }

    /** Arabic name for a theme key. */
    public static String name(Context ctx, String key) {
        if ("blue".equals(key)) return "أزرق";
        if ("green".equals(key)) return "أخضر";
        if ("red".equals(key)) return "أحمر";
        if ("purple".equals(key)) return "بنفسجي";
        return "ذهبي";
    }

    /** Re-tints every view tagged "accent" in this Activity to the chosen color. */
    public static void apply(Activity a) {
        int c = color(a);
        if (c == a.getColor(R.color.accent_green)) return;   // green ⇒ no change
        tint(a.getWindow().getDecorView(), c);
    }

    private static void tint(View v, int c) {
        // Tags are compared with equals, so a null tag or a non-String tag fails the match.
        if ("accent".equals(v.getTag())) {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(c);
                // The background tint is applied only when a background exists, so plain text
                // labels just change colour.
                if (tv.getBackground() != null)
                    tv.setBackgroundTintList(ColorStateList.valueOf(c));
            } else if (v instanceof ImageView) {
                ((ImageView) v).setColorFilter(c, PorterDuff.Mode.SRC_IN);
            } else if (v.getBackground() != null) {
                v.setBackgroundTintList(ColorStateList.valueOf(c));
            }
        }
        // Recursion continues into children whether or not the group itself is tagged, so tagged
        // views nested at any depth are reached.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) tint(vg.getChildAt(i), c);
        }
    }
}
