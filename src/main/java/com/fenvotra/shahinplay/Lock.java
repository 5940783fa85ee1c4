/*
 * Holds app lock state. A counter of started screens tells callers when the app first comes to the
 * foreground. The lock counts as on when a PIN hash is stored or the device_lock preference is
 * set. A PIN is kept only as a salted SHA-256 hex digest with a fresh random salt, and checkPin
 * recomputes the digest from the stored salt. Device unlock launches the system confirm-credential
 * screen, whose result reaches the calling activity's onActivityResult with request code REQ_CRED.
 */
package com.fenvotra.shahinplay;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * قفل التطبيق.
 *
 * الفتح يتم بـ : PIN، أو قفل الجهاز (بصمة أو قفل الشاشة) —
 * عن طريق KeyguardManager اللي بيفتح نفس شاشة التأكيد بتاعة الجهاز.
 */
public class Lock {

    public static final int REQ_CRED = 4711;

    /**
     * Process-wide count shared by all screens; each appStart needs a matching appStop, which
     * never lets it go below zero.
     */
    private static int started = 0;

    /** لما شاشة من التطبيق تبدأ. يرجع true لو دي أول شاشة شغالة. */
    public static boolean appStart() {
        started++;
        return started == 1;
    }

    /** لما شاشة للتطبيق تقف. */
    public static void appStop() {
        if (started > 0) started--;
    }

    public static boolean isLockOn(Context ctx) {
        return hasPin(ctx) || Prefs.getBool(ctx, "device_lock", false);
    }

    // ---------- PIN ----------

    public static boolean hasPin(Context ctx) {
        return Prefs.getStr(ctx, "pin_hash", "").length() > 0;
    }

    private static String hash(String pin, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt and a colon are put in front of the PIN before hashing, so the same PIN
            // gives a different digest for each salt.
            md.update((salt + ":" + pin).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex characters, giving a 64-character string.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void setPin(Context ctx, String pin) {
        // 16 random bytes become a 32-character hex salt; every setPin makes a new salt, so salt
        // and hash are always written together.
        byte[] rnd = new byte[16];
        new SecureRandom().nextBytes(rnd);
        StringBuilder salt = new StringBuilder();
        for (byte x : rnd) salt.append(String.format("%02x", x));
        Prefs.setStr(ctx, "pin_salt", salt.toString());
        Prefs.setStr(ctx, "pin_hash", hash(pin, salt.toString()));
    }

    public static void clearPin(Context ctx) {
        Prefs.remove(ctx, "pin_salt");
        Prefs.remove(ctx, "pin_hash");
    }

    public static boolean checkPin(Context ctx, String pin) {
        String salt = Prefs.getStr(ctx, "pin_salt", "");
        String want = Prefs.getStr(ctx, "pin_hash", "");
        // With no stored hash no PIN can match, so this returns false.
        if (want.isEmpty()) return false;
        return want.equals(hash(pin, salt));
    }

    // ---------- قفل الجهاز (بصمة أو قفل الشاشة) ----------

    /** الجهاز عليه قفل شاشة فعلي يقدر نستعمله؟ */
    public static boolean deviceLockAvailable(Context ctx) {
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            // isDeviceSecure is true only when a PIN, pattern or password screen lock is set.
            return km != null && km.isDeviceSecure();
        } catch (Exception e) {
            return false;
        }
    }

    /** يفتح شاشة تأكيد الجهاز. النتيجة تيجي في onActivityResult. */
    public static boolean promptDevice(Activity a) {
        try {
            KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) return false;
            Intent i = km.createConfirmDeviceCredentialIntent(
                a.getString(R.string.lock_title), a.getString(R.string.lock_use_fp));
            // The system returns null when there is no secure lock to confirm, so false tells the
            // caller no prompt was shown.
            if (i == null) return false;
            a.startActivityForResult(i, REQ_CRED);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
