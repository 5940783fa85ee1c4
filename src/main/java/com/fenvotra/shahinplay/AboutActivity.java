/*
 * Shows the about screen: a back button that just finishes the activity, and a line joining the
 * installed version name with a fixed date string.
 */
package com.fenvotra.shahinplay;

import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    findViewById(R.id.btnBack).setOnClickListener(v -> finish());

    TextView ver = findViewById(R.id.aboutVersion);
    // Kept only if the package lookup throws.
    String v = "2.0";
    try {
      v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception ignored) {
    }
    ver.setText(getString(R.string.version, v) + " · " + getString(R.string.about_date));
  }
}
