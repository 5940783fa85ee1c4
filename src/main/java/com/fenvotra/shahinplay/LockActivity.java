/*
 * Shows the unlock screen: four dots, a numeric keypad built in code, and a button for the system
 * credential prompt when the device_lock preference is on and the device has a secure lock. Key
 * presses fill a buffer of up to four digits; the fourth digit triggers a PIN check through Lock.
 * A matching PIN or a successful device prompt ends the screen with RESULT_OK. A wrong PIN clears
 * the buffer and shows an error.
 */
package com.fenvotra.shahinplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** شاشة القفل: PIN من 4 أرقام أو تأكيد قفل الجهاز. */
public class LockActivity extends BaseActivity {

    /**
     * Digits typed so far; never longer than four and emptied after each wrong attempt.
     */
    private final StringBuilder pin = new StringBuilder();
    private LinearLayout dots;
    private TextView msg;
    private TextView sub;
    private View fpBtn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_lock);
        dots = findViewById(R.id.dots);
        msg = findViewById(R.id.lockMsg);
        sub = findViewById(R.id.lockSub);
        fpBtn = findViewById(R.id.btnFp);

        buildDots();
        buildKeypad();

        // The device button appears only when the user chose device lock and the device really has
        // a secure screen lock.
        boolean device = Prefs.getBool(this, "device_lock", false) && Lock.deviceLockAvailable(this);
        fpBtn.setVisibility(device ? View.VISIBLE : View.GONE);
        fpBtn.setOnClickListener(v -> askDevice());

        // لو قفل الجهاز متاح، اطلبه فوراً
        if (!Lock.hasPin(this)) {
            sub.setText(R.string.lock_use_fp);
            if (device) askDevice();
        } else if (device) {
            askDevice();
        }
    }

    private void askDevice() {
        // promptDevice returns false when no prompt could be launched, so the user gets a toast
        // instead of a silent failure.
        if (!Lock.promptDevice(this)) Ui.toast(this, "مفيش بصمة أو قفل شاشة متظبط على الجهاز");
    }

    // ---------- لوحة الأرقام (PIN من 4 أرقام) ----------

    private void buildDots() {
        dots.removeAllViews();
        for (int i = 0; i < 4; i++) {
            View d = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 14f), Ui.dp(this, 14f));
            lp.setMarginStart(Ui.dp(this, 7f));
            lp.setMarginEnd(Ui.dp(this, 7f));
            d.setLayoutParams(lp);
            d.setBackgroundResource(R.drawable.bg_pin_dot_off);
            dots.addView(d);
        }
    }

    private void refreshDots() {
        // Dots before index pin.length() use the filled drawable; for example, two digits typed
        // fill the first two of four.
        for (int i = 0; i < dots.getChildCount(); i++) {
            dots.getChildAt(i).setBackgroundResource(
                i < pin.length() ? R.drawable.bg_pin_dot : R.drawable.bg_pin_dot_off);
        }
    }

    private void buildKeypad() {
        LinearLayout pad = findViewById(R.id.keypad);
        pad.removeAllViews();
        // The empty bottom-left cell becomes an invisible key, keeping 0 centred under 8 and the
        // backspace on the right.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "⌫"}};
        for (String[] row : rows) {
            LinearLayout r = new LinearLayout(this);
            // Each row has height 0 and weight 1, so the four rows share the keypad's height
            // equally.
            r.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER);
            for (String k : row) {
                TextView key = new TextView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(this, 68f), Ui.dp(this, 68f));
                lp.setMarginStart(Ui.dp(this, 10f));
                lp.setMarginEnd(Ui.dp(this, 10f));
                key.setLayoutParams(lp);
                key.setGravity(Gravity.CENTER);
                key.setTextSize(21f);
                key.setTextColor(getColor(R.color.text));
                if (k.isEmpty()) {
                    key.setVisibility(View.INVISIBLE);
                } else {
                    key.setBackgroundResource(R.drawable.bg_key);
                    key.setText(k);
                    // The lambda captures k, so each key sends its own label to press.
                    key.setOnClickListener(v -> press(k));
                }
                r.addView(key);
            }
            pad.addView(r);
        }
    }

    private void press(String k) {
        // Any key press hides the last error message.
        msg.setVisibility(View.INVISIBLE);
        if (k.equals("⌫")) {
            if (pin.length() > 0) pin.deleteCharAt(pin.length() - 1);
            refreshDots();
            return;
        }
        // Digits beyond four are ignored, so the check runs only once, when the length reaches
        // exactly four.
        if (pin.length() >= 4) return;
        pin.append(k);
        refreshDots();
        if (pin.length() == 4) check();
    }

    private void check() {
        if (Lock.checkPin(this, pin.toString())) {
            done();
        } else {
            pin.setLength(0);
            refreshDots();
            msg.setText(R.string.lock_wrong);
            msg.setVisibility(View.VISIBLE);
        }
    }

    private void done() {
        // RESULT_OK tells the screen that started this one that unlocking succeeded.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Only a successful result for REQ_CRED unlocks; a cancelled prompt leaves the keypad
        // showing.
        if (req == Lock.REQ_CRED && result == RESULT_OK) done();
    }
}
