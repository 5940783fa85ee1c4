/*
 * Static helpers shared across screens: dp-to-pixel conversion, pill toggle styling, a short-lived
 * on-screen message, and a seconds-to-clock formatter. pill and toast take their colours from
 * Theme and app resources, and toast uses dp for all of its spacing.
 */
package com.fenvotra.shahinplay;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Small UI helpers. */
public class Ui {

    public static int dp(Context c, float v) {
        // Multiplies by the display density and rounds to the nearest pixel. For example, 16dp at
        // density 2.75 gives 44.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static void pill(Context c, TextView t, boolean on) {
        if (on) {
            t.setBackgroundResource(R.drawable.bg_pill_on);
            // The on state tints the pill drawable with the current accent from Theme.color.
            t.setBackgroundTintList(ColorStateList.valueOf(Theme.color(c)));
            t.setTextColor(c.getColor(R.color.on_gold));
        } else {
            t.setBackgroundResource(R.drawable.bg_pill);
            // Clearing the tint matters because the same view may have been tinted while on;
            // without this, the accent would stay on the off background.
            t.setBackgroundTintList(null);
            t.setTextColor(c.getColor(R.color.muted));
        }
    }

    /** Themed "snackbar"-style toast near the bottom of the screen. Falls back to a
     *  plain Toast outside an Activity or if injection fails. */
    public static void toast(Context ctx, String msg) {
        if (msg == null || msg.isEmpty()) return;
        if (ctx instanceof Activity) {
            Activity a = (Activity) ctx;
            try {
                // The activity's content frame hosts the message. A null root jumps to the catch
                // block and then to the plain Toast below.
                ViewGroup root = a.findViewById(android.R.id.content);
                if (root == null) throw new IllegalStateException();
                TextView t = new TextView(a);
                t.setText(msg);
                t.setTextColor(a.getColor(R.color.text));
                t.setTextSize(13f);
                t.setBackgroundResource(R.drawable.bg_snack);
                int ph = dp(a, 16), pv = dp(a, 11);
                t.setPadding(ph, pv, ph, pv);
                t.setElevation(dp(a, 12));
                FrameLayout.LayoutParams lp = new FrameLayout
                        .LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Lifts the message 96dp above the bottom of the content area.
                lp.bottomMargin = dp(a, 96);
                t.setLayoutParams(lp);
                // Start hidden + slid down, then animate in.
                t.setAlpha(0f);
                // Starting 14dp low and fully transparent lets the 160ms animation slide it up as
                // it fades in.
                t.setTranslationY(dp(a, 14));
                root.addView(t);
                t.animate().alpha(1f).translationY(0f).setDuration(160).start();
                // Auto-dismiss after ~2s with a fade-out.
                t.postDelayed(() -> t.animate().alpha(0f).translationY(dp(a, 10)).setDuration(180)
                        .withEndAction(() -> {
                            // Any exception from removal is ignored, because this runs about 2.4s
                            // after the message appeared.
                            try { root.removeView(t); } catch (Exception ignore) {}
                        }).start(), 2200);
                return;
            } catch (Exception ignore) { /* fall through to Toast */ }
        }
        // Reached for non-Activity contexts and after any failure while building the custom view.
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static String clock(int sec) {
        // Zero and negative values both show 0:00.
        if (sec <= 0) return "0:00";
        // For example, 3725 seconds gives h=1, m=2, s=5 and prints 1:02:05. 125 seconds gives
        // 2:05, because the hour is left out when it is zero.
        int h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        if (h > 0) return String.format("%d:%02d:%02d", h, m, s);
        return String.format("%d:%02d", m, s);
    }
}
