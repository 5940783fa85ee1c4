/*
 * Lists up to 200 history pages, newest first, as item_page rows in a plain LinearLayout. The list
 * is rebuilt on every onResume, so it shows visits made while the screen was away. The header
 * action asks for confirmation, clears the whole table and rebuilds. Tapping a row opens
 * BrowserActivity with the page URL in the "url" extra.
 */
package com.fenvotra.shahinplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class HistoryActivity extends BaseActivity {

    private LinearLayout list;
    private TextView empty;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView(R.layout.activity_list);
        list = findViewById(R.id.list);
        empty = findViewById(R.id.empty);
        ((TextView) findViewById(R.id.title)).setText(R.string.history_title);
        empty.setText(R.string.history_empty);
        NavBar.bind(this, "list");

        TextView clear = findViewById(R.id.action);
        clear.setText(R.string.clear_all);
        clear.setVisibility(View.VISIBLE);
        // Confirming clears History's shared pages table, which also wipes Continue watching
        // positions, then rebuilds the list at once.
        clear.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.clear_history_q)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        History.get(HistoryActivity.this).clear(); build();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show());
    }

    /**
     * Rebuilding here rather than only in onCreate refreshes the list each time the screen comes
     * back to the foreground.
     */
    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        // Old rows are removed first, so repeated builds don't duplicate entries.
        list.removeAllViews();
        List<History.Entry> items = History.get(this).recent(200);
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inf = LayoutInflater.from(this);
        for (final History.Entry it : items) {
            View row = inf.inflate(R.layout.item_page, list, false);
            TextView t = row.findViewById(R.id.pageTitle);
            TextView u = row.findViewById(R.id.pageUrl);
            // An untitled page shows Sites.domainOf of its URL instead.
            t.setText((it.title == null || it.title.isEmpty()) ? Sites.domainOf(it.url) : it.title);
            u.setText(it.url);
            // The per-row action view is hidden on this screen.
            row.findViewById(R.id.pageAction).setVisibility(View.GONE);
            row.setOnClickListener(v -> {
                Intent i = new Intent(this, BrowserActivity.class);
                i.putExtra("url", it.url);
                startActivity(i);
            });
            list.addView(row);
        }
    }
}
