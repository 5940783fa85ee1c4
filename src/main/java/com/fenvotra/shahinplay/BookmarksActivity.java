/*
 * Lists bookmarks as tappable rows and rebuilds the whole list in onResume, so additions or
 * removals made elsewhere appear on return. Tapping a row opens its URL in BrowserActivity. Each
 * row's action button deletes that bookmark and rebuilds the list.
 */
package com.fenvotra.shahinplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BookmarksActivity extends BaseActivity {
  private LinearLayout list;
  private TextView empty;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_list);
    list = findViewById(R.id.list);
    empty = findViewById(R.id.empty);
    ((TextView) findViewById(R.id.title)).setText(R.string.bookmarks_title);
    empty.setText(R.string.bookmarks_empty);
    NavBar.bind(this, "list");
  }

  @Override
  protected void onResume() {
    super.onResume();
    build();
  }

  private void build() {
    // Clearing first keeps each rebuild from stacking duplicate rows.
    list.removeAllViews();
    List<Bookmarks.Item> items = Bookmarks.get(this).all();
    empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    LayoutInflater inf = LayoutInflater.from(this);
    for (final Bookmarks.Item it : items) {
      View row = inf.inflate(R.layout.item_page, list, false);
      TextView t = row.findViewById(R.id.pageTitle);
      TextView u = row.findViewById(R.id.pageUrl);
      // Rows with no stored title show the URL's domain instead.
      t.setText(it.title == null || it.title.isEmpty() ? Sites.domainOf(it.url) : it.title);
      u.setText(it.url);
      row.findViewById(R.id.pageAction).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The listener captures this row's item, so the delete targets that URL, and the full
          // rebuild drops the row.
          Bookmarks.get(BookmarksActivity.this).remove(it.url);
          build();
        }
      });
      row.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Intent i = new Intent(BookmarksActivity.this, BrowserActivity.class);
          i.putExtra("url", it.url);
          startActivity(i);
        }
      });
      list.addView(row);
    }
  }
}
