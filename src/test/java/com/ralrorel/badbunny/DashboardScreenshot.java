/*
 * Renders the launcher activity Dashboard_000 with native graphics and writes its decor view as a
 * PNG to target/dashboard.png.
 */
package com.ralrorel.badbunny;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: Robolectric, the app's host here, starts the launcher activity and saves its
 * screen to target/dashboard.png. Run with mvn -B test -Dtest=DashboardScreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardScreenshot {

    @Test
    public void start() throws Exception {
        final View screen = Robolectric.buildActivity(Dashboard_000.class).setup().get().getWindow().getDecorView();
        // Twenty rounds of a 250 ms sleep plus a main-looper idle, about five seconds, let work
        // from other threads post its results before the screen is drawn.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Sized to the decor view after setup's layout; Bitmap.createBitmap throws if either size
        // is zero.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
