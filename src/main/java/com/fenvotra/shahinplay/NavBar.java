/*
 * Static helpers that wire the bottom bar of whichever activity calls bind after setting its
 * layout. Each view is looked up by id and skipped when absent, so layouts missing some cells
 * still work. bind colors the cell for the active key, sets up the back cell, hooks the hub
 * buttons through go and the shield through showProtection, and writes the blocked-ads total.
 */
package com.fenvotra.shahinplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// Binds the persistent bottom navigation bar on the main screens: back, home,
// tabs, library, the ad-block counter + protection, settings.
public class NavBar {
    /**
     * LIST and BROWSER match no entry in KEYS, so on those screens every cell stays muted.
     */
    public static final String HOME = "home", TABS = "tabs", LIB = "lib",
            SETTINGS = "settings", LIST = "list", BROWSER = "browser";

    // The active cell gets the gold icon and label; the rest are muted.
    private static final int[] ICONS = {
            R.id.navBackIcon, R.id.navHomeIcon, R.id.navTabsIcon,
            R.id.navLibIcon, R.id.navShieldIcon, R.id.navSettingsIcon
    };
    /**
     * ICONS, LABELS and KEYS are parallel by index. The loop uses ICONS.length, so all three must
     * stay the same length.
     */
    private static final int[] LABELS = {
            R.id.navBackLabel, R.id.navHomeLabel, R.id.navTabsLabel,
            R.id.navLibLabel, R.id.navShieldLabel, R.id.navSettingsLabel
    };
    // which bottom slots belong to which screen; the back cell stands on its
    // own (no persistent active state — a press just goes back, it isn't a
    // place you "are")
    private static final String[] KEYS = {
            null   // back -> dims when there's nowhere to go back to
            , HOME, TABS, LIB, "shield", SETTINGS
    };

    public static void bind(final Activity a, final String active) {
        // Without the bar container, nothing is wired at all.
        if (a.findViewById(R.id.bottomBar) == null) return;
        final int gold = a.getResources().getColor(R.color.gold);
        final int muted = a.getResources().getColor(R.color.muted);
        for (int i = 0; i < ICONS.length; i++) {
            View icon = a.findViewById(ICONS[i]);
            TextView label = a.findViewById(LABELS[i]);
            // A null key is never active, so the back cell is always muted.
            boolean on = KEYS[i] != null && KEYS[i].equals(active);
            int c = on ? gold : muted;
            // The instanceof test also covers a missing icon, because null fails it.
            if (icon instanceof ImageView) ((ImageView) icon).setColorFilter(c);
            if (label != null) label.setTextColor(c);
        }
        // the back cell: dims on the home screen, where there's nowhere to
        // go back to
        View bk = a.findViewById(R.id.btnBack);
        if (bk != null) {
            // Only the home screen dims back; every other screen gets a listener that calls
            // onBackPressed.
            boolean canBack = !HOME.equals(active);
            bk.setAlpha(canBack ? 1f : 0.32f);
            if (canBack) bk.setOnClickListener(v -> a.onBackPressed());
            else bk.setOnClickListener(null);
        }
        // the hub buttons
        go(a, R.id.btnHome, HOME, active, MainActivity.class);
        go(a, R.id.btnTabs, TABS, active, TabsActivity.class);
        go(a, R.id.btnLib, LIB, active, LibraryActivity.class);
        go(a, R.id.btnSettings, SETTINGS, active, SettingsActivity.class);
        View sh = a.findViewById(R.id.btnShield);
        if (sh != null) sh.setOnClickListener(v -> showProtection(a, active));
        TextView tb = a.findViewById(R.id.blockedText);
        // Shows the same running total as the protection dialog.
        if (tb != null) tb.setText(String.valueOf(AdBlock.totalBlocked(a)));
    }

    // tapping the current hub is a no-op; the others are opened with
    // CLEAR_TOP
    private static void go(final Activity a, final int id, final String key,
                           final String active, final Class<?> to) {
        View v = a.findViewById(id);
        if (v == null) return;
        v.setOnClickListener(view -> {
            // Tapping the hub for the current screen does nothing.
            if (key.equals(active)) return;
            Intent i = new Intent(a, to);
            // If the target activity is already in the task, CLEAR_TOP finishes the activities
            // above it instead of stacking another copy on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.startActivity(i);
        });
    }

    private static void showProtection(final Activity a, final String active) {
        String msg = "اتحجب " + AdBlock.totalBlocked(a) + " إعلان من أول ما فتحت التطبيق."
                + "\n\nالحجب بيقلل الإعلانات في المواقع، ومش بيمنعها كلها. إعلانات الفيديو اللي جوه يوتيوب بتحتاج تشغيل الفيديو من غير الإعلانات من صفحة الفيديو نفسها.";
        new AlertDialog.Builder(a)
                .setTitle("الحماية")
                .setMessage(msg)
                .setPositiveButton("تمام", null)
                .setNegativeButton("الإعدادات", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Avoids opening a second settings screen when the dialog was opened from
                        // settings.
                        if (!SETTINGS.equals(active)) a.startActivity(new Intent(a, SettingsActivity.class));
                    }
                })
                .show();
    }
}
