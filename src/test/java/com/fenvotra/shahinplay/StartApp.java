/*
 * The start: runs the app under Robolectric as a user starts it. The stubs/ server comes up and
 * the app's settings point at it, the launcher intent opens SplashActivity, the splash hands on to
 * the home screen, and the activity on screen is printed and drawn to target/start.png.
 * Run it with the README's start command; the normal test run leaves it out.
 */
package com.fenvotra.shahinplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        server.setProperties();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenvotra.shahinplay", SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Activity shown = follow(splash);
        System.out.println("On screen: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/start.png");
        server.stop();
    }

    /** Lets time pass until the activity starts another, then brings that one up, and so on. */
    static Activity follow(Activity a) throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                a = Robolectric.buildActivity(c, next).setup().get();
            } else if (!a.isFinishing()) {
                return a;
            }
        }
        return a;
    }
}
