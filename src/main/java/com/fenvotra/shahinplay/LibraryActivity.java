/*
 * Lists saved files grouped by category, rebuilding from FileStore on every resume so new and
 * deleted files show up. Groups follow the order of FileStore.CATS, each under a header with its
 * label and file count. Tapping a row plays video and audio in PlayerActivity and hands other
 * files to an outside app through a content URI. A long press asks before deleting the file, then
 * rebuilds.
 */
package com.fenvotra.shahinplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** شاشة المكتبة: الملفات المحفوظة، مرتبة حسب النوع. */
public class LibraryActivity extends BaseActivity {

    private LinearLayout list;
    private TextView empty;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_library);
        list = findViewById(R.id.list);
        empty = findViewById(R.id.empty);
        NavBar.bind(this, "lib");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Building here rather than in onCreate refreshes the list each time the screen returns to
        // the foreground.
        build();
    }

    private void build() {
        // Views are cleared first because build runs again after every resume and deletion;
        // without this, rows would pile up twice.
        list.removeAllViews();
        List<File> files = FileStore.list(this);
        empty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inf = LayoutInflater.from(this);

        // Each pass filters all files by one category, so a category with no files gets no header,
        // and a file whose category is not in CATS gets no row.
        for (String cat : FileStore.CATS) {
            List<File> bucket = new ArrayList<>();
            for (File f : files) if (FileStore.category(f).equals(cat)) bucket.add(f);
            if (bucket.isEmpty()) continue;

            TextView head = new TextView(this);
            head.setText(label(cat) + " · " + bucket.size());
            head.setTextColor(getColor(R.color.muted));
            head.setTextSize(12f);
            head.setPadding(0, Ui.dp(this, 16f), 0, Ui.dp(this, 8f));
            list.addView(head);

            for (File f : bucket) {
                // The icon depends on the category: video, audio and image each have their own
                // drawable, and anything else uses the download icon.
                View v = inf.inflate(R.layout.item_file, list, false);
                ((ImageView) v.findViewById(R.id.fileIcon)).setImageResource(
                    cat.equals("video") ? R.drawable.ic_play
                        : cat.equals("audio") ? R.drawable.ic_speed
                        : cat.equals("image") ? R.drawable.ic_globe
                        : R.drawable.ic_download);
                ((TextView) v.findViewById(R.id.fileName)).setText(f.getName());
                // Shows only day and abbreviated month, without the year, after the human-readable
                // size.
                String date = DateFormat.format("d MMM", f.lastModified()).toString();
                ((TextView) v.findViewById(R.id.fileMeta))
                    .setText(FileStore.humanSize(f.length()) + " · " + date);
                v.setOnClickListener(x -> open(f));
                v.setOnLongClickListener(x -> { confirmDelete(f); return true; });
                list.addView(v);
            }
        }
    }

    private String label(String cat) {
        if (cat.equals("video")) return getString(R.string.library_video);
        if (cat.equals("audio")) return getString(R.string.library_audio);
        if (cat.equals("image")) return getString(R.string.library_image);
        // Any category other than video, audio or image falls back to the document label.
        return getString(R.string.library_doc);
    }

    private void open(File f) {
        String cat = FileStore.category(f);
        if (cat.equals("video") || cat.equals("audio")) {
            Intent p = new Intent(this, PlayerActivity.class);
            p.putExtra("path", f.getAbsolutePath());
            startActivity(p);
            return;
        }
        try {
            // Non-media files go out as a content URI with a one-time read grant so the receiving
            // app can open them; if no app takes the type or building the URI throws, a toast is
            // shown instead.
            Uri uri = FilesProvider.uriFor(f);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, FileStore.mimeOf(f.getName()));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            Ui.toast(this, "مفيش تطبيق بيفتح الملف ده");
        }
    }

    private void confirmDelete(File f) {
        new AlertDialog.Builder(this)
            .setMessage(R.string.delete_file_q)
            .setPositiveButton(R.string.delete, (DialogInterface d, int w) -> { f.delete(); build(); })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }
}
