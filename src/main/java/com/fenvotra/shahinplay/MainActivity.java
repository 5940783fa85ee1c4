/*
 * Builds the home screen from stored data and sends every navigation through open, which starts
 * the browser with the target address. onCreate binds the views and listeners once. onResume
 * rebuilds the site grid, the continue-watching card and list, and the ad counter each time the
 * screen returns, so pins, open counts and history recorded elsewhere show up. The grid comes from
 * Sites and is ordered by pins and by per-URL open counts kept in Prefs under "opens:" keys, which
 * tile taps increment. Typed input goes through go, which turns it into a URL or a search, while
 * showSuggestions filters bookmarks and history as the user types.
 */
package com.fenvotra.shahinplay;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// The home screen: a URL bar (type a site or search), links to bookmarks and
// history, the grid of sites and the "continue watching" list. A deep link
// into the app opens the bookmarks.
public class MainActivity extends BaseActivity {

    private LinearLayout homeGrid;
    private LinearLayout recentList;
    private TextView recentEmpty;
    private EditText address;

    private LinearLayout suggestList;

    // --- "Continue watching" card for the last video ---
    private View lastCard;
    private ImageView lastThumb;
    private TextView lastTitle, lastMeta;

    /**
     * Static, so it is shared by every instance in the process. onCreate increments it, and
     * onDestroy decrements it clamped at zero, so an unmatched destroy cannot drive it negative.
     */
    private static int alive = 0; // running MainActivity instances
    /**
     * Read-only access to the counter above.
     */
    public static int aliveCount() { return alive; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        alive++;
        setContentView(R.layout.activity_home);
        // Must follow setContentView because bind looks up the bar's views. With HOME active, the
        // back cell is dimmed and the home button does nothing.
        NavBar.bind(this, NavBar.HOME);
        // Also needs the layout in place; refreshSub skips quietly when the header view is absent.
        refreshSub();
        homeGrid = findViewById(R.id.homeGrid);
        recentList = findViewById(R.id.recentList);
        recentEmpty = findViewById(R.id.recentEmpty);
        address = findViewById(R.id.address);
        suggestList = findViewById(R.id.suggestList);
        lastCard = findViewById(R.id.lastCard);
        lastThumb = findViewById(R.id.lastThumb);
        lastTitle = findViewById(R.id.lastTitle);
        lastMeta = findViewById(R.id.lastMeta);
        lastCard.setOnClickListener(v -> {
            // Re-queries history at tap time instead of reusing the entry buildRecent showed, so
            // it opens whatever is first now. An empty history makes the tap do nothing.
            java.util.List<History.Entry> lc = History.get(MainActivity.this).continueWatching(1);
            if (!lc.isEmpty()) open(lc.get(0).url);
        });

        // As the user types, show matching bookmarks and history pages to
        // open directly; a query shorter than two characters hides them.
        address.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Normalizes a null sequence to empty, which hides the list because it is shorter
                // than two characters.
                showSuggestions(s == null ? "" : s.toString());
            }
            public void afterTextChanged(android.text.Editable s) {}
        });

        findViewById(R.id.btnGo).setOnClickListener(v -> go(address.getText().toString()));
        // Only the GO action is consumed; returning false for other actions leaves them to the
        // system.
        address.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_GO) {
                go(address.getText().toString());
                return true;
            }
            return false;
        });

        findViewById(R.id.btnBookmarks).setOnClickListener(v ->
                startActivity(new Intent(this, BookmarksActivity.class)));
        findViewById(R.id.btnHistory).setOnClickListener(v ->
                startActivity(new Intent(this, HistoryActivity.class)));
    }

    @Override
    protected void onDestroy() {
        alive = Math.max(0, alive - 1);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Refreshed on every resume so the header count includes ads blocked while the user was
        // browsing.
        refreshSub();
        super.onResume();
        // Both lists are rebuilt from scratch here because pins, open counts and history may have
        // changed on other screens.
        buildHome();
        buildRecent();
        // The data URI comes from the intent that launched this activity; any other scheme is
        // ignored.
        if (getIntent() != null && getIntent().getData() != null) {
            android.net.Uri d = getIntent().getData();
            if ("shahinplay".equals(d.getScheme())) {
                // a deep link into the app opens its bookmarks, once: the link is then dropped
                startActivity(new Intent(this, BookmarksActivity.class));
                getIntent().setData(null);
            }
        }
    }

    // A string is a URL if it has a known scheme or looks like a domain;
    // otherwise it's a search query (go to Google).
    private void go(String input) {
        // Surrounding whitespace is dropped first, so "  example.com " is treated as
        // "example.com".
        String s = input == null ? "" : input.trim();
        if (s.isEmpty()) { address.setError(getString(R.string.home_search_hint)); return; }
        String url;
        if (s.startsWith("http://") || s.startsWith("https://")) {
            url = s;
        } else if (s.matches("^[^\\s]+\\.[^\\s]{2,}.*$")) {
            url = "https://" + s;
        } else {
            // Uri.encode percent-encodes the query, so "cats & dogs" stays one q value instead of
            // splitting at the ampersand.
            url = "https://www.google.com/search?q=" + android.net.Uri.encode(s);
        }
        open(url);
        // Clearing the field also fires the text watcher, which hides the suggestion list.
        address.setText("");
    }

    private void open(String url) {
        Intent i = new Intent(this, BrowserActivity.class);
        // The destination travels as the "url" extra.
        i.putExtra("url", url);
        startActivity(i);
    }

    // --- tile icons by icon key; 0 means no drawable (a badge is drawn) ---
    private static int iconRes(String key) {
        // A null or unknown key yields 0, which tile treats as "draw a badge".
        if (key == null) return 0;
        switch (key) {
            case "yt":   return R.drawable.ic_yt;
            case "fb":   return R.drawable.ic_fb;
            case "ig":   return R.drawable.ic_ig;
            case "x":    return R.drawable.ic_x;
            case "tiktok": return R.drawable.ic_tiktok;
            case "snap": return R.drawable.ic_snap;
            case "tg":   return R.drawable.ic_tg;
            case "wa":   return R.drawable.ic_wa;
            case "pin":  return R.drawable.ic_pin;
            case "rd":   return R.drawable.ic_rd;
            case "vimeo": return R.drawable.ic_vimeo;
            case "dm":   return R.drawable.ic_dm;
            case "streamable": return R.drawable.ic_streamable;
            case "rumble": return R.drawable.ic_rumble;
            case "twitch": return R.drawable.ic_twitch;
            case "google": return R.drawable.ic_google;
            case "wiki":  return R.drawable.ic_wiki;
            case "li":    return R.drawable.ic_li;
            case "add":   return R.drawable.ic_add;
            case "globe": return R.drawable.ic_globe;
            case "soundcloud": return R.drawable.ic_soundcloud;
        }
        return 0;
    }

    // Build the home page: four sections, by category, sorted by what you
    // open most. Pinned sites come first; the rest by total opens.
    private void buildHome() {
        // Cleared first because this runs on every resume and after each menu change; otherwise
        // the sections would pile up.
        homeGrid.removeAllViews();
        List<Sites> all = Sites.all(this);
        // The order of this array fixes the section order on the page. A site whose section
        // matches none of these names is never shown.
        String[] cats = { "تواصل اجتماعي", "فيديو وصوت", "بحث وأخبار", "مواقعك" };
        for (String cat : cats) {
            List<Sites> catg = group(all, cat);
            // Only the last section gets the plus tile and is kept when empty.
            section(cat, catg, "مواقعك".equals(cat));
        }
    }

    // Filters a section's sites and sorts them: pinned first in pin order,
    // then by total opens, most-used first.
    private List<Sites> group(List<Sites> all, String cat) {
        // Pins are read once per section and captured for the comparator.
        final List<String> pins = Sites.pinned(this);
        List<Sites> catg = new ArrayList<>();
        for (Sites s : all) if (cat.equals(s.section)) catg.add(s);
        Collections.sort(catg, new Comparator<Sites>() {
            @Override public int compare(Sites a, Sites c) {
                // indexOf gives -1 for an unpinned site. With pins [B, A], B has index 0 and A has
                // index 1, so B sorts before A.
                int pi = pins.indexOf(a.url), pj = pins.indexOf(c.url);
                if (pi >= 0 && pj >= 0) return pi - pj;      // both pinned: your order
                if (pi >= 0) return -1;                       // pinned first
                if (pj >= 0) return 1;
                // Missing counters default to 0, so never-opened sites tie with each other.
                int oa = Prefs.getInt(MainActivity.this, "opens:" + a.url, 0),
                    oc = Prefs.getInt(MainActivity.this, "opens:" + c.url, 0);
                // With a opened 5 times and c opened 2 times, 2 - 5 is negative, so a sorts first.
                if (oa != oc) return oc - oa;                 // most-used first
                // Collections.sort is stable, so ties keep the order Sites.all returned.
                return 0;                                     // stable otherwise
            }
        });
        return catg;
    }

    // One section: a small header, then rows of four logo tiles. Only the
    // "yours" section ends with a plus tile and is shown even when empty.
    private void section(String name, List<Sites> catg, boolean hasPlus) {
        // An empty section other than "yours" is skipped entirely, header included.
        if (catg.isEmpty() && !hasPlus) return;
        TextView h = new TextView(this);
        h.setText(name);
        h.setTextColor(getColor(R.color.muted));
        h.setTextSize(13);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hp.topMargin = Ui.dp(this, 18);
        h.setLayoutParams(hp); homeGrid.addView(h);

        // Mixes Sites objects with a "+" marker string, so the loop below can place the add tile
        // like any other cell.
        List<Object> tiles = new ArrayList<>(catg);
        if (hasPlus) tiles.add("+");
        int per = 4;
        // Seven items give a row of four, then a row of three plus one spacer.
        for (int i = 0; i < tiles.size(); i += per) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            int n = 0;
            for (int j = i; j < Math.min(i + per, tiles.size()); j++, n++) {
                Object o = tiles.get(j);
                row.addView(o instanceof Sites ? tile((Sites) o) : addTile());
            }
            for (; n < per; n++) { // pad so the grid stays even
                View spacer = new View(this);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(
                        0, 1, 1));
                row.addView(spacer);
            }
            homeGrid.addView(row);
        }
    }

    // A site tile: the site's icon, or a colored badge when there is no
    // drawable for it, and the site name beneath.
    private View tile(final Sites s) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_home_site, homeGrid, false);
        ImageView icon = v.findViewById(R.id.siteIcon);
        TextView badge = v.findViewById(R.id.siteBadge);
        TextView name = v.findViewById(R.id.siteName);

        // A zero result means no drawable, so the badge is shown instead.
        int ic = iconRes(s.icon);
        if (ic != 0) {
            icon.setImageResource(ic);
            icon.setVisibility(View.VISIBLE);
            badge.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.GONE);
            badge.setVisibility(View.VISIBLE);
            // An empty or null badge text shows "?".
            badge.setText(s.badge == null || s.badge.isEmpty() ? "?" : s.badge);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.RECTANGLE);
            d.setCornerRadius(Ui.dp(this, 16));
            // A color of 0 falls back to a fixed dark fill.
            d.setColor(s.color == 0 ? 0xFF2F3A4C : s.color);
            badge.setBackground(d);
        }
        name.setText(s.name);
        View box = v.findViewById(R.id.siteBox);
        // a pinned site gets the pinned background
        if (box != null && Sites.isPinned(this, s.url)) {
            box.setBackgroundResource(R.drawable.bg_site_pinned);
        }
        v.setOnClickListener(x -> {
            // count opens, used to rank the sites
            Prefs.setInt(this, "opens:" + s.url, Prefs.getInt(this, "opens:" + s.url, 0) + 1);
            open(s.url);
        });
        // Returning true consumes the long press, so the click listener does not also fire.
        v.setOnLongClickListener(x -> { siteMenu(s); return true; });
        return v;
    }

    // The last "add site" tile of the "yours" section; opens the add dialog.
    private View addTile() {
        View v = LayoutInflater.from(this).inflate(R.layout.item_home_site, homeGrid, false);
        ImageView icon = v.findViewById(R.id.siteIcon);
        icon.setImageResource(R.drawable.ic_add);
        v.findViewById(R.id.siteBadge).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.siteName)).setText("أضف موقع");
        v.setOnClickListener(x -> askSite());
        return v;
    }

    // Long-press menu for a tile: open, pin/unpin, and remove from the page
    // (only for your own sites).
    private void siteMenu(final Sites s) {
        // These two flags decide which entries the menu offers and how the pin entry is labeled.
        final boolean pinned = Sites.isPinned(this, s.url);
        final boolean yours = "مواقعك".equals(s.section);
        java.util.ArrayList<String> txt = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> ic = new java.util.ArrayList<>();
        txt.add("افتح"); ic.add(R.drawable.ic_globe);
        txt.add(pinned ? "شيله من الأول" : "ثبّته في الأول"); ic.add(R.drawable.ic_star);
        if (yours) { txt.add("شيله من الصفحة"); ic.add(R.drawable.ic_delete); }
        // Sheet.menu takes an int array. txt and ic are filled in the same order, so the chosen
        // index maps straight back to its label in txt.
        int[] icons = new int[ic.size()];
        for (int i = 0; i < icons.length; i++) icons[i] = ic.get(i);
        Sheet.menu(this, s.name, txt.toArray(new String[0]), icons, 0, item -> {
            String t = txt.get(item);
            // The action is picked by label text. The unpin and remove labels share their opening
            // word, so unpin is matched by its full phrase and remove is left to the final else.
            if (t.startsWith("افتح")) { open(s.url); }
            else if (t.startsWith("ثبّت")) {
                // Rebuilt right away so the tile moves to or from the front.
                Sites.togglePin(this, s.url); buildHome();
                Ui.toast(this, "بقى في الأول");
            } else if (t.startsWith("شيله من الأول")) {
                Sites.togglePin(this, s.url); buildHome();
                Ui.toast(this, "شيلناه من الأول");
            } else {
                Sites.remove(this, s.url); buildHome();
                Ui.toast(this, "شيلناه من الصفحة");
            }
        });
    }

    // Let the user add their own site. The typed address is normalized; the
    // saved name is its domain, or the raw input when there is none.
    private void askSite() {
        final EditText input = new EditText(this);
        input.setHint(R.string.add_site_hint);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        input.setSingleLine(true);
        input.setTextColor(getColor(R.color.text));
        input.setHintTextColor(getColor(R.color.muted));
        // some padding so it doesn't sit hard against the dialog border
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        int p = Ui.dp(this, 20);
        box.setPadding(p, Ui.dp(this, 4), p, 0);
        box.addView(input);

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_site)
                .setView(box)
                .setPositiveButton(R.string.add, (d, w) -> {
                    String raw = input.getText().toString().trim();
                    String url = Sites.normalize(raw);
                    // An address that normalizes to empty adds nothing; the dialog still closes.
                    if (url.isEmpty()) return;
                    String name = Sites.domainOf(url);
                    // Falls back to the raw input when no domain can be taken from the URL.
                    Sites.add(this, name.isEmpty() ? raw : name, url);
                    buildHome();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Live suggestions while typing the URL or query — blend bookmarks and
    // history pages whose title or web address contains what's being typed.
    // Tapping a row opens it; a blank or too-short query hides the list again.
    private void showSuggestions(String qRaw) {
        suggestList.removeAllViews();
        // The query and both fields are lowercased, so matching ignores case; "yo" matches
        // "YouTube".
        String q = qRaw.trim().toLowerCase();
        if (q.length() < 2) { suggestList.setVisibility(View.GONE); return; }
        // Keyed by URL, so a page found in both sources appears once and bookmarks come first. A
        // later history hit on the same URL replaces the title but keeps its position.
        java.util.LinkedHashMap<String, String> hits = new java.util.LinkedHashMap<>();
        for (Bookmarks.Item it : Bookmarks.get(this).all()) {
            String t = it.title == null ? "" : it.title.toLowerCase();
            if (t.contains(q) || it.url.toLowerCase().contains(q)) hits.put(it.url, it.title);
            // Each loop stops once the map holds six entries.
            if (hits.size() >= 6) break;
        }
        // Only the 80 most recent history pages are scanned.
        for (History.Entry h : History.get(this).recent(80)) {
            String t = h.title == null ? "" : h.title.toLowerCase();
            if (t.contains(q) || h.url.toLowerCase().contains(q)) hits.put(h.url, h.title);
            if (hits.size() >= 6) break;
        }
        if (hits.isEmpty()) { suggestList.setVisibility(View.GONE); return; }
        LayoutInflater inf = LayoutInflater.from(this);
        for (String url : hits.keySet()) {
            View row = inf.inflate(R.layout.item_page, suggestList, false);
            String t = hits.get(url);
            ((TextView) row.findViewById(R.id.pageTitle)).setText(
                    t == null || t.isEmpty() ? Sites.domainOf(url) : t);
            ((TextView) row.findViewById(R.id.pageUrl)).setText(url);
            row.findViewById(R.id.pageAction).setVisibility(View.GONE);
            // Clearing the field before opening hides this list through the text watcher.
            row.setOnClickListener(v -> { address.setText(""); open(url); });
            suggestList.addView(row);
        }
        suggestList.setVisibility(View.VISIBLE);
    }

    private void buildRecent() {
        recentList.removeAllViews();
        // At most six entries: the first becomes the big card and the rest fill the list.
        List<History.Entry> all = History.get(this).continueWatching(6);

        // The empty note shows only when there is nothing to continue.
        recentEmpty.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);

        // Last video you were on gets a big "continue watching" card on top.
        if (!all.isEmpty()) {
            History.Entry last = all.get(0);
            lastCard.setVisibility(View.VISIBLE);
            lastTitle.setText(last.title == null || last.title.isEmpty() ? last.url : last.title);
            // The stored playback position is formatted by Ui.clock next to the domain.
            lastMeta.setText(Sites.domainOf(last.url) + " · وقفت عند " + Ui.clock(last.position));
            Thumbs.load(lastThumb, last.url);
            // The remainder is taken as a sublist view, so the card's entry is not repeated below
            // it.
            all = all.subList(1, all.size());
        } else {
            lastCard.setVisibility(View.GONE);
        }

        LayoutInflater inf = LayoutInflater.from(this);
        for (History.Entry e : all) {
            View v = inf.inflate(R.layout.item_history, recentList, false);
            TextView title = v.findViewById(R.id.histTitle);
            TextView meta = v.findViewById(R.id.histMeta);
            title.setText(e.title == null || e.title.isEmpty() ? e.url : e.title);
            meta.setText(Sites.domainOf(e.url) + " · وقفت عند " + Ui.clock(e.position));
            v.setOnClickListener(x -> open(e.url));
            recentList.addView(v);
        }
    }

    // header line with the number of blocked ads
    private void refreshSub() {
        TextView sub = findViewById(R.id.homeSub);
        if (sub != null) {
            // Shows the running total from AdBlock.totalBlocked.
            sub.setText(AdBlock.totalBlocked(this) + " إعلان محجوب من آخر مرة");
        }
    }
}
