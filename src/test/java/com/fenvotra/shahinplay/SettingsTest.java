/*
 * Settings, filter list update, history screen and sync (jobs 7, 16, 17, 19), plus the rules
 * they rest on: the History and Bookmarks stores, the app side of the sync merge and Stats.
 */
package com.fenvotra.shahinplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets a new application from Robolectric, but static caches in History, Bookmarks,
 * FilterLists and Lock would survive between tests, so setUp resets them by reflection before
 * every test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A stub HTTP server, started in setUp and stopped in tearDown; its base() URL serves as the
     * sync endpoint and as the root of the list sources.
     */
    private StubServer server;
    /**
     * The Robolectric application context; History.get and Bookmarks.get are called on it and the
     * tests compare against what the activities show.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // The app caches these statics; a fresh app per test needs them cleared.
        setStatic(History.class, "instance", null);
        setStatic(Bookmarks.class, "inst", null);
        // The loaded flag and the HOSTS set are reset together, so the next ensureLoaded starts
        // from an empty set; the set is emptied in place, not replaced.
        setStatic(FilterLists.class, "loaded", false);
        ((Set<?>) getStatic(FilterLists.class, "HOSTS")).clear();
        // Lock's started counter goes back to 0 so one test's lock state does not carry into the
        // next.
        setStatic(Lock.class, "started", 0);
        server = StubServer.start();
        // tearDown clears three shahinplay.* system properties, so whatever setProperties points
        // at the stub does not outlive this test.
        server.setProperties();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped first; the properties that point at it are cleared next, so no
        // later test reaches a dead port.
        server.stop();
        System.clearProperty("shahinplay.player_api");
        System.clearProperty("shahinplay.thumb_base");
        // listsUpdateFailureKeepsOldList sets this property itself, so clearing it here keeps its
        // 404 source out of later tests.
        System.clearProperty("shahinplay.list_sources");
        // Hosts fetched during a test stay in the static set, so they are cleared here as well as
        // in setUp.
        setStatic(FilterLists.class, "loaded", false);
        ((Set<?>) getStatic(FilterLists.class, "HOSTS")).clear();
    }

    // ---- job 7: update filter lists from settings ----

    // The update button fetches the configured host lists and the row shows the new count.
    @Test
    public void listsUpdateFetchesStubListsAndShowsCount() throws Exception {
        // setup() takes the activity through create, start and resume, so the rows are filled
        // before the first assertion.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView count = a.findViewById(R.id.listsCount);
        assertTrue(count.getText().toString().contains("لسه ما اتحدّثتش"));

        // The fetch finishes off the main thread, so the test polls with waitFor, which also runs
        // the main looper each round.
        a.findViewById(R.id.btnListsUpdate).performClick();
        // 8 bundled hosts + 5 distinct hosts from the two stub lists (localhost dropped).
        waitFor(() -> count.getText().toString().startsWith("13 "));
        assertEquals(a.getString(R.string.settings_lists_updated, 13), snack(a));
        // A successful update writes a timestamp under K_LISTS_AT; the failure test checks that it
        // stays empty.
        assertFalse(Prefs.getStr(a, Prefs.K_LISTS_AT, "").isEmpty());
        assertFalse(count.getText().toString().contains("لسه"));
        // Hosts from the stub lists are blocked from now on, but localhost, though listed, is not
        // added.
        assertTrue(FilterLists.isBlocked("popup.adnet-stub.test"));
        assertTrue(FilterLists.isBlocked("cdn.metrics.example-analytics.test"));
        assertFalse(FilterLists.isBlocked("localhost"));
    }

    // A source that answers 404 gives no hosts: failure toast, no timestamp, old list kept.
    @Test
    public void listsUpdateFailureKeepsOldList() throws Exception {
        // The property is set before the activity is built, so its only source is a path the stub
        // answers with 404.
        System.setProperty("shahinplay.list_sources", server.base() + "/lists/missing.txt");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Loading the bundled list first gives an old list of 8 hosts that the failed update must
        // leave alone.
        FilterLists.ensureLoaded(a);
        // Clicking the whole row starts the same update as the button in the first test.
        a.findViewById(R.id.rowLists).performClick();
        waitFor(() -> a.getString(R.string.settings_lists_failed).equals(snack(a)));
        assertEquals("", Prefs.getStr(a, Prefs.K_LISTS_AT, ""));
        // The count still starts with 8, so the failed fetch neither cleared nor replaced the
        // bundled set.
        assertTrue(((TextView) a.findViewById(R.id.listsCount)).getText().toString().startsWith("8 "));
        assertTrue(FilterLists.isBlocked("doubleclick.net"));
        assertFalse(FilterLists.isBlocked("popup.adnet-stub.test"));
    }

    // ---- job 16: history screen ----

    // Lists pages newest first, opens one in the browser, clears all after confirming.
    @Test
    public void historyListsOpensAndClears() throws Exception {
        History.get(ctx).recordPage("https://old.example.org/a", "Old page");
        // The 5 ms pause gives the two records different times, so the newest-first order is
        // fixed.
        Thread.sleep(5);
        History.get(ctx).recordPage("https://www.new.example.com/b", "");
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        View first = list.getChildAt(0);
        // The second record comes first because the list is newest first.
        assertEquals("https://www.new.example.com/b", text(first, R.id.pageUrl));
        // An untitled page shows its domain.
        assertEquals(Sites.domainOf("https://www.new.example.com/b"), text(first, R.id.pageTitle));
        assertEquals("Old page", text(list.getChildAt(1), R.id.pageTitle));

        // Clicking a row starts BrowserActivity with the page URL in the url extra; Robolectric
        // records the intent instead of starting it.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://old.example.org/a", open.getStringExtra("url"));

        // The action button only asks; positive() confirms, and then the list, the empty view and
        // the store all reflect the clear.
        a.findViewById(R.id.action).performClick();
        positive();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        assertEquals(0, History.get(ctx).count());
    }

    // ---- job 17: every settings row ----

    // Each row writes its Prefs key (and shows it), or opens its dialog / screen.
    @Test
    public void settingsRowsWriteTheirKeys() throws Exception {
        // One watch is counted before the screen opens, so the watches row reads 1.
        Stats.watch(ctx);
        // Two desktop sites make the desktop row read 2; clicking that row later resets it to 0.
        Prefs.setDesktopFor(ctx, "a.example.com", true);
        Prefs.setDesktopFor(ctx, "b.example.com", true);
        History.get(ctx).recordPage("https://x.example.com/", "x");
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        assertEquals(a.getString(R.string.version, "1.0"), text(a, R.id.versionText));
        assertEquals("1", text(a, R.id.stWatches));
        assertEquals("2", text(a, R.id.desktopState));
        // Robolectric's keyguard is not secure at first, so the device lock row starts hidden.
        assertEquals(View.GONE, a.findViewById(R.id.rowFp).getVisibility());
        String on = a.getString(R.string.state_on), off = a.getString(R.string.state_off);

        // Each toggle row flips its boolean: pin bar goes from off to on, while auto immersive and
        // the filter read true by default and end false.
        a.findViewById(R.id.rowPinBar).performClick();
        assertTrue(Prefs.getBool(a, Prefs.K_PIN_BAR, false));
        assertEquals(on, text(a, R.id.pinBarState));
        a.findViewById(R.id.rowAutoImm).performClick();
        assertFalse(Prefs.getBool(a, Prefs.K_AUTO_IMM, true));
        assertEquals(off, text(a, R.id.autoImmState));
        a.findViewById(R.id.rowBgAudio).performClick();
        assertTrue(Prefs.getBool(a, Prefs.K_BG_AUDIO, false));
        a.findViewById(R.id.rowFilter).performClick();
        assertFalse(Prefs.getBool(a, Prefs.K_FILTER_DEFAULT, true));
        assertEquals(off, text(a, R.id.filterState));
        a.findViewById(R.id.rowDesktop).performClick();
        assertEquals(0, Prefs.desktopSiteCount(a));
        assertEquals("0", text(a, R.id.desktopState));

        // Sync now with nothing configured says so.
        a.findViewById(R.id.btnSyncNow).performClick();
        assertEquals(a.getString(R.string.sync_off), text(a, R.id.syncStatus));
        a.findViewById(R.id.rowSyncUrl).performClick();
        // type() fills the URL dialog and presses OK; the value is saved and shown in its row.
        type("https://sync.example.test");
        assertEquals("https://sync.example.test", Prefs.getStr(a, Prefs.K_SYNC_URL, ""));
        assertEquals("https://sync.example.test", text(a, R.id.syncUrlValue));
        a.findViewById(R.id.rowSyncKey).performClick();
        // The key is saved trimmed: "  my-key " becomes "my-key".
        type("  my-key ");
        assertEquals("my-key", Prefs.getStr(a, Prefs.K_SYNC_KEY, ""));

        // Clear also asks first; positive() confirms, and the history store then holds no entries.
        a.findViewById(R.id.rowClear).performClick();
        positive();
        assertEquals(0, History.get(ctx).count());

        a.findViewById(R.id.rowAbout).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // PIN: set with two matching entries, then remove.
        a.findViewById(R.id.rowPin).performClick();
        type("1234");
        type("1234");
        assertTrue(Lock.checkPin(a, "1234"));
        assertEquals(a.getString(R.string.settings_pin_set), text(a, R.id.pinState));
        // With a PIN set, the same row now offers removal, which positive() confirms.
        a.findViewById(R.id.rowPin).performClick();
        positive();
        assertFalse(Lock.hasPin(a));

        // Device lock row appears once the phone has a secure lock.
        shadowOf((KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        c.pause().resume();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowFp).getVisibility());
        a.findViewById(R.id.rowFp).performClick();
        assertTrue(Prefs.getBool(a, Prefs.K_FP, false));
        assertEquals(on, text(a, R.id.fpState));

        // Accent: pick from the list (blue is index 1).
        a.findViewById(R.id.rowAccent).performClick();
        // clickOnItem picks entry 1 of the list dialog, and idle() runs the work it posts before
        // the saved value is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("blue", Prefs.getStr(a, Prefs.K_ACCENT, ""));
        a.findViewById(R.id.rowAccent).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // Picking index 0 gives the gold accent, and Theme.color returns that resource colour.
        assertEquals(a.getColor(R.color.accent_gold), Theme.color(a));
    }

    // The PIN row refuses a PIN that is not 4 digits and a repeat that doesn't match.
    @Test
    public void pinRowRefusesBadLengthAndMismatch() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.rowPin).performClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        type("123");
        // A three-digit entry opens no repeat dialog: the latest dialog is still the first one,
        // and no PIN is stored.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == first);
        assertFalse(Lock.hasPin(a));

        a.findViewById(R.id.rowPin).performClick();
        type("1234");
        type("4321");
        // A repeat that differs from the first entry shows pin_mismatch, and the row still shows
        // settings_pin_none.
        assertEquals(a.getString(R.string.pin_mismatch), snack(a));
        assertFalse(Lock.hasPin(a));
        assertEquals(a.getString(R.string.settings_pin_none), text(a, R.id.pinState));
    }

    // ---- job 19: sync with the stub sync server ----

    // Sync now posts local data and merges the server's state (from another device) back.
    @Test
    public void syncNowMergesServerStateIntoStores() throws Exception {
        Prefs.setStr(ctx, Prefs.K_SYNC_URL, server.base());
        Prefs.setStr(ctx, Prefs.K_SYNC_KEY, "family");
        // "Other device": its data reaches the server, then leaves this device's stores.
        Bookmarks.get(ctx).put("https://other.example/bm", "Other bookmark", 1000);
        History.get(ctx).recordPage("https://other.example/page", "Other page");
        // This first run uploads the other device's bookmark and page under key family; the two
        // lines after it remove them locally, so only the server still has them.
        assertTrue((Boolean) runSync()[0]);
        Bookmarks.get(ctx).remove("https://other.example/bm");
        History.get(ctx).clear();

        // A local bookmark with ts 2000 is the only one this device holds when Sync now is
        // pressed.
        Bookmarks.get(ctx).put("https://mine.example/bm", "Mine", 2000);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.btnSyncNow).performClick();
        TextView st = a.findViewById(R.id.syncStatus);
        // The running text shows at once after the click, before the background sync reports back.
        assertEquals(a.getString(R.string.sync_running), st.getText().toString());
        waitFor(() -> !st.getText().toString().equals(a.getString(R.string.sync_running)));
        // The two format arguments, 2 and 1, match the two bookmarks and single history page
        // asserted below.
        assertEquals(a.getString(R.string.sync_done, 2, 1), st.getText().toString());

        List<Bookmarks.Item> bms = Bookmarks.get(ctx).all();
        assertEquals(2, bms.size());
        // The merged list is ordered by ts: the local 2000 comes before the server's 1000.
        assertEquals("https://mine.example/bm", bms.get(0).url);
        assertEquals("Other bookmark", bms.get(1).title);
        // The merged bookmark keeps the server's ts 1000 instead of taking the time of the merge.
        assertEquals(1000, bms.get(1).ts);
        assertEquals("Other page", History.get(ctx).recent(10).get(0).title);
        assertFalse(Prefs.getStr(ctx, Prefs.K_SYNC_AT, "").isEmpty());
    }

    // ---- rules ----

    // Sync merge by URL: the newer bookmark wins in both directions, server ts is kept.
    @Test
    public void syncNewerBookmarkWinsByUrl() throws Exception {
        Prefs.setStr(ctx, Prefs.K_SYNC_URL, server.base() + "/");
        Prefs.setStr(ctx, Prefs.K_SYNC_KEY, "k1");
        String u = "https://site.example/v";
        Bookmarks.get(ctx).put(u, "Newer", 2000);
        // The first run uploads "Newer" with ts 2000.
        assertTrue((Boolean) runSync()[0]);
        // An older local copy loses to the server's newer one.
        Bookmarks.get(ctx).put(u, "Older", 1000);
        assertTrue((Boolean) runSync()[0]);
        Bookmarks.Item it = Bookmarks.get(ctx).all().get(0);
        assertEquals("Newer", it.title);
        assertEquals(2000, it.ts);
        // A newer local copy replaces the server's.
        Bookmarks.get(ctx).put(u, "Newest", 3000);
        // Now the local ts 3000 beats the server's 2000, and the URL still has only one row.
        assertTrue((Boolean) runSync()[0]);
        assertEquals("Newest", Bookmarks.get(ctx).all().get(0).title);
        assertEquals(1, Bookmarks.get(ctx).count());
        // Another key keeps its own state.
        Bookmarks.get(ctx).remove(u);
        // Key k2 has no server state yet, so the sync succeeds with 0 bookmarks and leaves the
        // store empty.
        Prefs.setStr(ctx, Prefs.K_SYNC_KEY, "k2");
        Object[] r = runSync();
        assertTrue((Boolean) r[0]);
        assertEquals(0, r[1]);
        assertEquals(0, Bookmarks.get(ctx).count());
    }

    // Sync refusals: not configured, non-200 answer, non-JSON answer; nothing merged or stamped.
    @Test
    public void syncFailuresMergeNothing() throws Exception {
        Object[] r = runSync();
        assertEquals(false, r[0]);
        // With neither URL nor key set, Sync reports false with the message "not configured".
        assertEquals("not configured", r[3]);

        Prefs.setStr(ctx, Prefs.K_SYNC_KEY, "k");
        Prefs.setStr(ctx, Prefs.K_SYNC_URL, server.base() + "/nowhere");
        Bookmarks.get(ctx).put("https://a.example/", "A", 1);
        r = runSync();
        assertEquals(false, r[0]);
        // The stub's 404 comes back as the message "HTTP 404".
        assertEquals("HTTP 404", r[3]);

        // A 200 answer that is not a JSON object (a hosts file) fails the sync.
        Prefs.setStr(ctx, Prefs.K_SYNC_URL, server.base() + "/lists/hosts1.txt?x=");
        r = runSync();
        assertEquals(false, r[0]);
        assertEquals(1, Bookmarks.get(ctx).count());
        // No K_SYNC_AT timestamp is written on any failing run.
        assertEquals("", Prefs.getStr(ctx, Prefs.K_SYNC_AT, ""));
    }

    // History store: dedupe by URL, title refresh keeps position, newest first, limits, clear.
    @Test
    public void historyStoreRules() throws Exception {
        History h = History.get(ctx);
        // Empty and null URLs are ignored, so the count stays 0.
        h.recordPage("", "ignored");
        h.recordPage(null, "ignored");
        assertEquals(0, h.count());
        // savePosition creates an entry too; that is why the count reaches 2 after the next two
        // records.
        h.savePosition("https://v.example/1", "Video", 120);
        Thread.sleep(5);
        h.recordPage("https://p.example/2", null);
        Thread.sleep(5);
        // Recording an URL already present updates its title and makes it newest, but keeps its
        // saved position: v1 (120 s), then p2, then v1 again gives 2 entries, with v1 first and
        // its position still 120.
        h.recordPage("https://v.example/1", "Video renamed");
        assertEquals(2, h.count());
        assertEquals(120, h.positionOf("https://v.example/1"));
        List<History.Entry> r = h.recent(10);
        assertEquals("https://v.example/1", r.get(0).url);
        assertEquals("Video renamed", r.get(0).title);
        // A null title is stored as an empty string.
        assertEquals("", r.get(1).title);
        assertEquals(1, h.recent(1).size());
        // Continue watching keeps only positions above 5.
        h.savePosition("https://v.example/3", "Short", 5);
        List<History.Entry> cw = h.continueWatching(10);
        assertEquals(1, cw.size());
        assertEquals("https://v.example/1", cw.get(0).url);
        // savePosition rewrites the row.
        h.savePosition("https://v.example/1", "V", 30);
        assertEquals(30, h.positionOf("https://v.example/1"));
        // An URL with no entry reports position 0.
        assertEquals(0, h.positionOf("https://unknown.example/"));
        h.clear();
        assertEquals(0, h.count());
        assertTrue(h.continueWatching(10).isEmpty());
    }

    // Bookmarks store: one row per URL (replace), newest first, null title, empty URL, remove.
    @Test
    public void bookmarksStoreRules() {
        Bookmarks b = Bookmarks.get(ctx);
        // Empty and null URLs are ignored, as in History.
        b.put("", "x", 1);
        b.put(null, "x", 1);
        assertEquals(0, b.count());
        b.put("https://a.example/", "A", 100);
        b.put("https://b.example/", null, 200);
        // Putting a.example again replaces its row; its ts 300 beats b's 200, so it sorts first
        // with the new title.
        b.put("https://a.example/", "A2", 300);
        assertEquals(2, b.count());
        List<Bookmarks.Item> all = b.all();
        assertEquals("https://a.example/", all.get(0).url);
        assertEquals("A2", all.get(0).title);
        // A null title comes back as an empty string.
        assertEquals("", all.get(1).title);
        assertTrue(b.has("https://b.example/"));
        b.remove("https://b.example/");
        assertFalse(b.has("https://b.example/"));
        assertEquals(1, b.count());
    }

    // Stats: counters add up, non-positive seconds are ignored, time is shown in s / min / h.
    @Test
    public void statsCounting() {
        Stats.watch(ctx);
        Stats.watch(ctx);
        Stats.download(ctx);
        assertEquals(2, Stats.watches(ctx));
        assertEquals(1, Stats.downloads(ctx));
        // Zero and negative amounts leave the total at 0.
        Stats.seconds(ctx, 0);
        Stats.seconds(ctx, -50);
        assertEquals(0, Stats.seconds(ctx));
        // Totals: 30 is shown in seconds; 30 + 90 = 120 is 2 minutes; 120 + 3605 = 3725 is 62
        // minutes, shown as 1 hour 2 minutes with the 5 leftover seconds dropped.
        Stats.seconds(ctx, 30);
        assertEquals("30 ثانية", Stats.minutes(ctx));
        Stats.seconds(ctx, 90);
        assertEquals("2 دقيقة", Stats.minutes(ctx));
        Stats.seconds(ctx, 3605);
        assertEquals("1 ساعة 2 دقيقة", Stats.minutes(ctx));
        // The settings screen shows the same text and the two watches.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1 ساعة 2 دقيقة", text(a, R.id.stMinutes));
        assertEquals("2", text(a, R.id.stWatches));
    }

    // ---- helpers ----

    /** Runs Sync and waits for its callback: {ok, bookmarks, history, message}. */
    private Object[] runSync() throws Exception {
        // The callback may arrive on another thread, so the result passes through an
        // AtomicReference.
        AtomicReference<Object[]> res = new AtomicReference<>();
        Sync.run(ctx, (ok, bm, hist, msg) -> res.set(new Object[]{ok, bm, hist, msg}));
        // waitFor idles the main looper each round, so a callback posted to the main thread is
        // still delivered.
        waitFor(() -> res.get() != null);
        return res.get();
    }

    /** Types into the latest ask dialog and presses OK. */
    private void type(String s) {
        // It acts on the latest dialog only, so each call answers whichever ask dialog opened
        // last.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText ed = find(d.getWindow().getDecorView());
        assertNotNull(ed);
        ed.setText(s);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs whatever the OK handler posts, such as a follow-up dialog or a row refresh.
        idle();
    }

    /**
     * Confirms the latest dialog, then runs the main looper so its effects are visible to the next
     * assertion.
     */
    private void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if none; type() asserts
     * it is found.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The latest in-app message (Ui.toast draws it into the content frame). */
    private static String snack(android.app.Activity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        // The newest message is the content frame's last child; any other last view gives "".
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : "";
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task queued on the main looper, so posted UI updates happen before the test reads
     * the views.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Polls every 50 ms for up to 10 seconds, idling the main looper each round so background
     * results reach the UI; past the deadline it throws an AssertionError.
     */
    private static void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * setAccessible lets the tests read and write private static fields.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The target object is null because the field is static.
     */
    private static void setStatic(Class<?> c, String name, Object v) throws Exception {
        field(c, name).set(null, v);
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }
}
