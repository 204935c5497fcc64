package com.obtatix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.obtatix.android.TouchListner.Event;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the game activities as a device would: touches in 1200x720 units to the current screen
 * on the main thread, the main looper run after each, and the screen drawn into a bitmap.
 */
public class Screens {
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().resume();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(GameActivity game, Event event, int x, int y) {
        game.getCurrentScreen().onTouch(event, x, y);
        idle();
    }

    public static void tap(GameActivity game, int x, int y) {
        touch(game, Event.DOWN, x, y);
        touch(game, Event.UP, x, y);
    }

    public static Bitmap draw(GameActivity game) {
        Bitmap bitmap = Bitmap.createBitmap(GameActivity.VIEW_WIDTH, GameActivity.VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        game.getCurrentScreen().update(bitmap);
        return bitmap;
    }

    /** Runs the main looper until the current screen is of the given type. */
    public static void await(GameActivity game, Class<? extends GameScreen> type) throws InterruptedException {
        for (int i = 0; i < 500 && !type.isInstance(game.getCurrentScreen()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(game.getCurrentScreen().getClass().getSimpleName(), type.isInstance(game.getCurrentScreen()));
    }
}
