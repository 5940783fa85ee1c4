/*
 * Robolectric tests for the splash, home grid, address bar, continue-watching card, lock screen
 * and intent routing, plus the site-order and PIN rules behind them. Each test starts from the
 * state built by reset(): the application context, zeroed static counters in Lock and
 * MainActivity, nulled History and Bookmarks singletons, and an emptied TabStore. The helpers walk
 * view trees to find views by their exact text, read grid tiles in screen order, pick rows in the
 * latest dialog, and pop the next started activity from the Robolectric shadow. waitFor gives
 * background threads real time and also advances the main looper, so that work they post back
 * actually runs.
 */
package com.fenvotra.shahinplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String PKG = "com.fenvotra.shahinplay";
    /**
     * The label the grid shows on its last tile. Clicking that tile opens the add-site dialog.
     */
    private static final String ADD = "أضف موقع";
    private Context ctx;

    /**
     * Static fields keep their values across tests in the same JVM. Without this reset, the
     * counters and the History and Bookmarks singletons would carry state over from earlier tests
     * and from contexts those tests built.
     */
    @Before
    public void reset() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        setStatic(Lock.class, "started", 0);
        setStatic(MainActivity.class, "alive", 0);
        setStatic(History.class, "instance", null);
        setStatic(Bookmarks.class, "inst", null);
        TabStore.clear();
    }

    /**
     * Writes a declared, possibly private, static field by reflection. A null target is how
     * Field.set reaches a static field. If a field is renamed, getDeclaredField throws, and every
     * test then fails in reset.
     */
    private static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * Runs at most 200 rounds of 50 ms sleep plus 50 ms of looper time, so about 10 seconds. The
     * sleep lets background threads run, and idleFor runs main-looper tasks posted up to 50 ms
     * ahead. The condition is checked once more at the end, so one that turns true in the last
     * round still passes.
     */
    private static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /**
     * Pops the next intent the activity recorded, so each call uses up one start. The class-name
     * check rejects a start aimed at the wrong screen.
     */
    private static Intent started(Activity a, Class<?> want) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(want.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Depth-first and parent before children, so out follows the layout order within each group.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static TextView text(View root, String s) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        // contentEquals compares against any CharSequence, including styled text. The first exact
        // match in pre-order wins, and null means no view shows s.
        for (View v : all) if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        return null;
    }

    /** Tile names of the home grid in screen order. */
    private static List<String> tiles(MainActivity a) {
        List<View> all = new ArrayList<>();
        collect(a.findViewById(R.id.homeGrid), all);
        List<String> out = new ArrayList<>();
        // Only views with the siteName id count, so the add tile's label appears too, in its grid
        // position.
        for (View v : all) if (v.getId() == R.id.siteName) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static View tile(MainActivity a, String name) {
        TextView t = text(a.findViewById(R.id.homeGrid), name);
        assertNotNull("no tile " + name, t);
        // The label's parent is treated as the tile, the view that takes clicks and long-clicks.
        return (View) t.getParent();
    }

    private static void pickSheet(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Searches the latest dialog's decor view, so it only finds rows of the sheet opened last.
        TextView row = text(d.getWindow().getDecorView(), label);
        assertNotNull("no sheet row " + label, row);
        ((View) row.getParent()).performClick();
        // Runs whatever the click posted, so the grid and Sites are updated before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity home() {
        // setup() runs create, start, postCreate, resume and visible, so the grid and lists are
        // built before return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void keys(LockActivity a, String keys) {
        // Each character must be the exact label of a keypad key. An unknown character makes
        // text() return null and the click throw.
        for (char k : keys.toCharArray()) text(a.findViewById(R.id.keypad), String.valueOf(k)).performClick();
    }

    /** Job 1: the launcher splash hands on to home once; home shows the lock screen when a PIN is set. */
    @Test
    public void launchSplashToHomeOrLock() throws Exception {
        // Same action, category and component as a launcher tap, so the splash sees a normal cold
        // launch.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PKG, SplashActivity.class.getName());
        SplashActivity sp = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash finishes on its own after its warm-up, so the test waits instead of checking
        // at once.
        waitFor(sp::isFinishing);
        Intent next = started(sp, MainActivity.class);
        // The hand-off must carry FLAG_ACTIVITY_CLEAR_TOP, tested by masking the flag bits.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Three more seconds of looper time would surface a delayed second hand-off, which must
        // not happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("splash handed on twice", shadowOf(sp).getNextStartedActivity());
        // A splash left before its warm-up ends launches nothing when the warm-up reports late.
        ActivityController<SplashActivity> left;
        // Holding the monitor on FilterLists.class while the second splash is built and destroyed
        // means any warm-up work that locks that class cannot finish until the splash is gone.
        synchronized (FilterLists.class) {
            left = Robolectric.buildActivity(SplashActivity.class, launch).setup();
            left.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Waits until no thread named shahinplay-warm remains, so the late warm-up report has been
        // delivered before the check.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("shahinplay-warm")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("left splash handed on", shadowOf(left.get()).getNextStartedActivity());

        // Uses the intent the splash sent. With no PIN set, home starts nothing.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertTrue(tiles(c.get()).contains("يوتيوب"));
        // create() alone is enough: a repeat launch finishes during create and still hands on to
        // home.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launch).create().get();
        assertTrue(again.isFinishing());
        started(again, MainActivity.class);

        // The first home is stopped before a PIN is set. A fresh home built after that must
        // redirect to LockActivity.
        c.pause().stop();
        Lock.setPin(ctx, "2468");
        MainActivity locked = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        started(locked, LockActivity.class);
    }

    /** Job 2: grid sections, add a site, long-press sheet: pin/unpin, open and remove. */
    @Test
    public void homeGridAddPinOpenRemove() {
        MainActivity a = home();
        List<String> t = tiles(a);
        // The add tile stays last whatever sites exist.
        assertEquals(ADD, t.get(t.size() - 1));
        assertTrue(t.indexOf("ستريملبل") < t.indexOf("فيميو"));

        tile(a, ADD).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        List<View> dv = new ArrayList<>();
        collect(shadowOf(dlg).getView(), dv);
        // Padding and a path are kept in the input to show trimming. The tile name drops the www
        // prefix, while the stored URL keeps it and gains https.
        for (View v : dv) if (v instanceof EditText) ((EditText) v).setText("  www.example.org/watch ");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        t = tiles(a);
        assertEquals("example.org", t.get(t.size() - 2));
        assertEquals("https://www.example.org/watch", Sites.all(ctx).get(19).url);

        tile(a, "فيميو").performLongClick();
        // The sheet for a built-in site must not offer the remove-from-page row.
        assertNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "شيله من الصفحة"));
        pickSheet("ثبّته في الأول");
        t = tiles(a);
        assertTrue(t.indexOf("فيميو") < t.indexOf("ستريملبل"));
        // Pinned sites are kept as a list of their URLs.
        assertEquals(List.of("https://vimeo.com/"), Sites.pinned(ctx));

        tile(a, "فيميو").performLongClick();
        pickSheet("شيله من الأول");
        assertTrue(Sites.pinned(ctx).isEmpty());
        t = tiles(a);
        // After unpinning, the default order comes back.
        assertTrue(t.indexOf("ستريملبل") < t.indexOf("فيميو"));

        tile(a, "example.org").performLongClick();
        pickSheet("افتح");
        // The open row starts BrowserActivity with the site URL in the url extra.
        assertEquals("https://www.example.org/watch", started(a, BrowserActivity.class).getStringExtra("url"));
        tile(a, "example.org").performLongClick();
        pickSheet("شيله من الصفحة");
        assertFalse(tiles(a).contains("example.org"));
        assertEquals(19, Sites.all(ctx).size());
    }

    /** Job 3: address bar turns input into a URL or a search, suggests pages, refuses empty input. */
    @Test
    public void addressBarUrlSearchSuggestEmpty() {
        // Seeds one bookmark and two history pages; only the bookmark and the first page contain
        // the text typed later.
        Bookmarks.get(ctx).add("https://www.youtube.com/feed", "YouTube feed");
        History.get(ctx).recordPage("https://news.example/you-read", "Daily");
        History.get(ctx).recordPage("https://other.example/", "Nothing");
        MainActivity a = home();
        EditText addr = a.findViewById(R.id.address);
        View go = a.findViewById(R.id.btnGo);
        LinearLayout sug = a.findViewById(R.id.suggestList);

        // Blank input sets an error on the field and starts nothing.
        addr.setText("   ");
        go.performClick();
        assertNotNull(addr.getError());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A single character keeps suggestions hidden; three characters show them.
        addr.setText("Y");
        assertEquals(View.GONE, sug.getVisibility());
        addr.setText("YOU");
        assertEquals(View.VISIBLE, sug.getVisibility());
        // Two rows: the bookmark and the matching history page. Matching ignores case, since YOU
        // finds youtube and you-read, while the page with no such text is left out.
        assertEquals(2, sug.getChildCount());
        assertNotNull(text(sug, "YouTube feed"));
        View row = text(sug, "https://news.example/you-read");
        while (row.getParent() != sug) row = (View) row.getParent();
        row.performClick();
        assertEquals("https://news.example/you-read", started(a, BrowserActivity.class).getStringExtra("url"));
        // Opening a suggestion clears the field and hides the list.
        assertEquals("", addr.getText().toString());
        assertEquals(View.GONE, sug.getVisibility());

        addr.setText(" example.com/x ");
        go.performClick();
        // Input without a scheme is trimmed and gets https.
        assertEquals("https://example.com/x", started(a, BrowserActivity.class).getStringExtra("url"));
        addr.setText("http://plain.test");
        go.performClick();
        // An explicit http scheme is kept as typed.
        assertEquals("http://plain.test", started(a, BrowserActivity.class).getStringExtra("url"));
        addr.setText("cats & dogs");
        go.performClick();
        // Text that is not an address becomes a search; the space is encoded as %20 and the
        // ampersand as %26.
        assertEquals("https://www.google.com/search?q=cats%20%26%20dogs",
                started(a, BrowserActivity.class).getStringExtra("url"));
    }

    /** Job 4: continue-watching card with the stub server's thumbnail, then the recent list. */
    @Test
    public void continueWatchingCardAndRecent() throws Exception {
        MainActivity empty = home();
        // With no history, the card is hidden and the empty-recent label shows.
        assertEquals(View.GONE, empty.findViewById(R.id.lastCard).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.recentEmpty).getVisibility());

        StubServer s = StubServer.start();
        try {
            // Points the app's network settings at the stub server through system properties.
            s.setProperties();
            String older = "https://www.youtube.com/watch?v=aqz-KE-bpKQ", last = "https://youtu.be/dQw4w9WgXcQ";
            History.get(ctx).savePosition(older, "Clip two", 30);
            // The short sleeps give each record a distinct, ordered timestamp, so the newest one
            // is known.
            Thread.sleep(5);
            History.get(ctx).recordPage("https://plain.example/", "No position");
            Thread.sleep(5);
            History.get(ctx).savePosition(last, "Clip one", 3725);
            MainActivity a = home();
            assertEquals(View.VISIBLE, a.findViewById(R.id.lastCard).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.recentEmpty).getVisibility());
            assertEquals("Clip one", ((TextView) a.findViewById(R.id.lastTitle)).getText().toString());
            // 3725 seconds is 1 h 2 min 5 s, shown as 1:02:05 after the host of the link.
            assertEquals("youtu.be · وقفت عند 1:02:05", ((TextView) a.findViewById(R.id.lastMeta)).getText().toString());
            ImageView thumb = a.findViewById(R.id.lastThumb);
            // The thumbnail loads in the background. A BitmapDrawable appears only once the stub's
            // 120×90 image arrives.
            waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
            Drawable d = thumb.getDrawable();
            assertEquals(120, ((BitmapDrawable) d).getBitmap().getWidth());
            assertEquals(90, ((BitmapDrawable) d).getBitmap().getHeight());

            LinearLayout recent = a.findViewById(R.id.recentList);
            // One row: the newest clip is on the card, and the plain page with no saved position
            // does not appear.
            assertEquals(1, recent.getChildCount());
            assertNotNull(text(recent, "Clip two"));
            recent.getChildAt(0).performClick();
            assertEquals(older, started(a, BrowserActivity.class).getStringExtra("url"));
            // Saving the older clip again makes it the newest, so the card now opens it.
            History.get(ctx).savePosition(older, "Clip two", 31);
            a.findViewById(R.id.lastCard).performClick();
            assertEquals(older, started(a, BrowserActivity.class).getStringExtra("url"));
        } finally {
            s.stop();
        }
    }

    /** Job 18: lock screen keypad (wrong PIN refused, backspace, right PIN unlocks), device lock prompt. */
    @Test
    public void lockScreenPinAndDevice() {
        Lock.setPin(ctx, "1234");
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        LockActivity a = c.get();
        // The device-lock button stays hidden while the device reports no secure lock.
        assertEquals(View.GONE, a.findViewById(R.id.btnFp).getVisibility());
        // A full wrong PIN keeps the screen open and shows the error message.
        keys(a, "1239");
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lockMsg).getVisibility());
        // Typing hides the message. The keys give 1, 5, backspace, 2, so the entry is 12, and 34
        // then completes 1234.
        keys(a, "15⌫2");
        assertEquals(View.INVISIBLE, a.findViewById(R.id.lockMsg).getVisibility());
        keys(a, "34");
        assertTrue(a.isFinishing());
        // A correct PIN finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        c.pause().stop().destroy();

        Lock.clearPin(ctx);
        assertFalse(Lock.isLockOn(ctx));
        // The K_FP preference turns the lock on even with no PIN.
        Prefs.setBool(ctx, Prefs.K_FP, true);
        assertTrue(Lock.isLockOn(ctx));
        MainActivity home = home();
        started(home, LockActivity.class);

        // With a secure device, the button shows and the confirm-credential prompt starts by
        // itself.
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        LockActivity d = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnFp).getVisibility());
        Intent prompt = shadowOf(d).getNextStartedActivity();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.getAction());
        // A cancelled prompt leaves the lock screen open; the button asks again, and only
        // RESULT_OK finishes it.
        shadowOf(d).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertFalse(d.isFinishing());
        d.findViewById(R.id.btnFp).performClick();
        prompt = shadowOf(d).getNextStartedActivity();
        shadowOf(d).receiveResult(prompt, Activity.RESULT_OK, new Intent());
        assertTrue(d.isFinishing());
    }

    /** Job 23: SEND/VIEW reach BrowserActivity, launcher shortcuts, shahinplay:// opens Bookmarks once. */
    @Test
    public void intentsShortcutsAndDeepLink() throws Exception {
        PackageManager pm = ctx.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vimeo.com/1"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "شوف ده https://m.youtube.com/watch?v=dQw4w9WgXcQ حلو");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shahinplay://bookmarks"));
        for (Intent i : new Intent[]{view, send, link}) {
            // setPackage limits resolution to this app, so each intent must match exactly one of
            // its activities.
            List<ResolveInfo> r = pm.queryIntentActivities(new Intent(i).setPackage(PKG), 0);
            assertEquals(1, r.size());
            assertEquals((i == link ? MainActivity.class : BrowserActivity.class).getName(), r.get(0).activityInfo.name);
        }

        Map<String, String> sc = new HashMap<>();
        XmlResourceParser x = ctx.getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        // Walks the shortcuts XML and builds an intent from the android-namespace attributes of
        // each intent tag. A non-null resolveActivity shows the target class exists in the
        // manifest.
        for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
            if (e == XmlPullParser.START_TAG && "intent".equals(x.getName())) {
                Intent i = new Intent(x.getAttributeValue(ns, "action"), Uri.parse(x.getAttributeValue(ns, "data")))
                        .setClassName(x.getAttributeValue(ns, "targetPackage"), x.getAttributeValue(ns, "targetClass"));
                assertNotNull(pm.resolveActivity(i, 0));
                // The map is keyed by data URI, so three entries mean three distinct shortcut
                // links.
                sc.put(i.getDataString(), i.getComponent().getClassName());
            }
        }
        assertEquals(MainActivity.class.getName(), sc.get("shahinplay://bookmarks"));
        assertEquals(BrowserActivity.class.getName(), sc.get("https://m.youtube.com/"));
        assertEquals(3, sc.size());

        // The SEND text has words around the link; the new tab keeps only the URL.
        Robolectric.buildActivity(BrowserActivity.class, send.setClassName(PKG, BrowserActivity.class.getName())).setup();
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ", TabStore.get(TabStore.active()).url);
        Robolectric.buildActivity(BrowserActivity.class, view.setClassName(PKG, BrowserActivity.class.getName())).setup();
        assertEquals("https://vimeo.com/1", TabStore.get(TabStore.active()).url);
        // Each external open adds its own tab, giving two.
        assertEquals(2, TabStore.count());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                link.setClassName(PKG, MainActivity.class.getName())).setup();
        // The deep link opens Bookmarks once, on the first launch.
        started(c.get(), BookmarksActivity.class);
        // Stopping, restarting and resuming must not treat the old link as new.
        c.pause().stop().restart().start().resume();
        c.pause().resume();
        assertNull("deep link reopened Bookmarks", shadowOf(c.get()).getNextStartedActivity());
    }

    /** Rule: pins come first in newest-pin order, then most opened; removal drops duplicates only for own sites. */
    @Test
    public void sitesPinOrderAndRemoval() {
        // Pins are added in this order, so the later one should lead.
        Sites.togglePin(ctx, "https://rumble.com/");
        Sites.togglePin(ctx, "https://vimeo.com/");
        // A stored open count of 2 ranks that site above the one clicked once below.
        Prefs.setInt(ctx, "opens:https://soundcloud.com/", 2);
        MainActivity a = home();
        tile(a, "ديلي موشن").performClick();
        started(a, BrowserActivity.class);
        // Opening a tile raises the opens: counter of its URL from 0 to 1.
        assertEquals(1, Prefs.getInt(ctx, "opens:https://www.dailymotion.com/", 0));
        // A fresh home is built because the order is worked out when the grid is built.
        List<String> t = tiles(home());
        int v = t.indexOf("فيميو");
        // Order: two pins, newest first; then the counts 2 and 1; then sites with no opens in
        // their default order.
        assertEquals(List.of("فيميو", "رامبل", "ساوند كلاود", "ديلي موشن", "ستريملبل", "تويتش"), t.subList(v, v + 6));

        Sites.add(ctx, "", "https://dup.example/");
        Sites.add(ctx, "Keep", "https://keep.example/");
        Sites.add(ctx, "Dup", "https://dup.example/");
        List<Sites> all = Sites.all(ctx);
        // An empty name gives the host as name and its first letter as badge. The later add with
        // the same URL does not replace that entry.
        assertEquals("dup.example", all.get(19).name);
        assertEquals("d", all.get(19).badge);
        // One remove leaves Keep as the only custom site, so a second remove finds nothing and
        // returns false.
        assertTrue(Sites.remove(ctx, "https://dup.example/"));
        assertFalse(Sites.remove(ctx, "https://dup.example/"));
        // Built-in sites and a null URL cannot be removed.
        assertFalse(Sites.remove(ctx, "https://vimeo.com/"));
        assertFalse(Sites.remove(ctx, null));
        all = Sites.all(ctx);
        assertEquals(20, all.size());
        assertEquals("Keep", all.get(19).name);
        // Unreadable stored JSON falls back to the 19 built-in sites.
        Prefs.setStr(ctx, "custom_sites", "{broken");
        assertEquals(19, Sites.all(ctx).size());
        assertEquals("", Sites.normalize("   "));
    }

    /** Rule: Lock PIN checks: wrong PIN refused, fresh salt per set, cleared PIN matches nothing. */
    @Test
    public void lockPinRules() {
        // With no PIN set, even an empty entry is refused.
        assertFalse(Lock.checkPin(ctx, ""));
        Lock.setPin(ctx, "0000");
        String first = Prefs.getStr(ctx, Prefs.K_PIN_HASH, "");
        assertTrue(Lock.hasPin(ctx) && Lock.isLockOn(ctx));
        assertTrue(Lock.checkPin(ctx, "0000"));
        assertFalse(Lock.checkPin(ctx, "0001"));
        // The stored value does not contain the PIN itself.
        assertFalse(first.contains("0000"));
        Lock.setPin(ctx, "0000");
        // Setting the same PIN again stores a different value, yet it still matches.
        assertFalse(first.equals(Prefs.getStr(ctx, Prefs.K_PIN_HASH, "")));
        assertTrue(Lock.checkPin(ctx, "0000"));
        Lock.clearPin(ctx);
        assertFalse(Lock.hasPin(ctx) || Lock.isLockOn(ctx));
        // After clearing, the old PIN no longer matches.
        assertFalse(Lock.checkPin(ctx, "0000"));
    }
}
