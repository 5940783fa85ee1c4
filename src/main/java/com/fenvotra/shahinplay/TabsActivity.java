/*
 * Lists the tabs held in TabStore and hands control back by finishing. Tapping a row makes that
 * tab active, and the new-tab button adds a tab with an empty URL; both then close this screen.
 * The list is rebuilt from TabStore on every resume and after each close button, so the rows match
 * the store at those points.
 */
package com.fenvotra.shahinplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Browser tabs manager. Open → pick a tab (we're driven by the active tab). */
public class TabsActivity extends BaseActivity {

    private LinearLayout list;
    private TextView empty;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_tabs);

        list = findViewById(R.id.list);
        empty = findViewById(R.id.empty);

        NavBar.bind(this, "tabs");
        findViewById(R.id.btnNew).setOnClickListener(v -> {
            TabStore.add("");
            finish();  // switch to the new tab (we're driven by active)
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Building on resume instead of in onCreate picks up tabs added, closed or switched since
        // the screen was last shown.
        build();
    }

    private void build() {
        // Clearing first stops repeated builds from stacking duplicate rows.
        list.removeAllViews();
        List<TabStore.Tab> tabs = TabStore.list();
        empty.setVisibility(tabs.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inf = LayoutInflater.from(this);
        int active = TabStore.active();

        for (TabStore.Tab t : tabs) {
            View v = inf.inflate(R.layout.item_page, list, false);
            TextView title = v.findViewById(R.id.pageTitle);
            TextView url = v.findViewById(R.id.pageUrl);

            // The label falls back from the title to the URL's domain, then to the new-tab string
            // when the URL is empty. For example, an untitled tab with a URL shows
            // Sites.domainOf(url).
            String label = t.title != null && !t.title.isEmpty() ? t.title
                    : (t.url.isEmpty() ? getString(R.string.tabs_new) : Sites.domainOf(t.url));
            title.setText(label);
            url.setText(t.url.isEmpty() ? "—" : t.url);
            // Only the active tab is recoloured; other rows keep the layout's text colour.
            if (t.id == active) title.setTextColor(getColor(R.color.gold));

            // Closing a tab rebuilds the list in place instead of finishing, so the user stays on
            // the list.
            v.findViewById(R.id.pageAction).setOnClickListener(x -> { TabStore.close(t.id); build(); });
            v.setOnClickListener(x -> { TabStore.setActive(t.id); finish(); });
            list.addView(v);
        }
    }
}
