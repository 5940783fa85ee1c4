/*
 * Shows passed-in text in a reading screen, taking its title and body from intent extras and
 * closing when the close button is tapped.
 */
package com.fenvotra.shahinplay;

import android.os.Bundle;
import android.widget.TextView;

public class ReaderActivity extends BaseActivity {

    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_TITLE = "title";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_reader);
        TextView body = findViewById(R.id.readerBody);
        TextView title = findViewById(R.id.readerTitle);

        String t = getIntent().getStringExtra(EXTRA_TITLE);
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        // A missing title extra falls back to the reader string resource, and a missing text extra
        // shows an empty body.
        title.setText(t == null ? getString(R.string.reader) : t);
        body.setText(text == null ? "" : text);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }
}
