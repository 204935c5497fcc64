/*
 * Produces target/start.png, the picture that StartTest checks.
 */
package com.obtatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: does the host's part. It launches the manifest's launcher activity as a launcher
 * would, lets the main looper run and writes what the current screen shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurface.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity the manifest marks as launcher; this is null if the manifest has none, and
        // the next line would then throw.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast throws ClassCastException if the launcher is not a GameActivity.
        GameActivity activity = (GameActivity) Robolectric.buildActivity(launcher, intent)
                .create().start().resume().get();
        // Runs the work posted to the main thread during startup so that the current screen is set
        // before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(GameActivity.VIEW_WIDTH, GameActivity.VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        activity.getCurrentScreen().update(bitmap);
        // Relative to the working directory; writing fails if there is no target directory there.
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so every pixel is kept exactly as drawn, which StartTest's exact
            // colour checks need.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The start screen is in " + file);
    }
}
