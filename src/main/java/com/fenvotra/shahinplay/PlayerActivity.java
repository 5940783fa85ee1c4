/*
 * Plays a local file whose path arrives in the EXTRA_PATH extra, using a VideoView with a
 * MediaController for on-screen transport; with no path the activity closes at once, otherwise
 * playback starts as soon as the view reports it is prepared.
 */
package com.fenvotra.shahinplay;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a downloaded file with the stock Android VideoView.
 */
public class PlayerActivity extends BaseActivity {

    public static final String EXTRA_PATH = "path";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_player);

        VideoView video = findViewById(R.id.video);
        TextView title = findViewById(R.id.playerTitle);
        String path = getIntent().getStringExtra(EXTRA_PATH);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        if (path == null) { finish(); return; }
        title.setText(new File(path).getName());

        MediaController mc = new MediaController(this);
        mc.setAnchorView(video);
        video.setMediaController(mc);
        video.setVideoPath(path);
        video.setOnPreparedListener(mp -> video.start());
        // Returning true marks the error handled, so only the toast is shown.
        video.setOnErrorListener((mp, w, e) -> {
            Ui.toast(this, "الملف مش بيتشغل");
            return true;
        });
    }
}
