/*
 * Checks that GameView.waitDraw, when a draw is requested during a pass already in progress,
 * returns only after a later pass has run. A screen whose update blocks on a latch holds the
 * render thread mid-pass while the request is made, and a second thread releases it after 200 ms.
 */
package com.obtatix.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.obtatix.mgp.TopMenu;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurface.class)
public class GameViewTest {
    @Test
    public void waitDrawWaitsForAPassAfterARequestMadeDuringOne() throws Exception {
        ActivityController<TopMenu> controller = Screens.launch(TopMenu.class, new Intent());
        TopMenu menu = controller.get();
        final AtomicInteger passes = new AtomicInteger();
        final CountDownLatch inPass = new CountDownLatch(1), release = new CountDownLatch(1);
        // Counts passes, signals the first one, then blocks until release.
        menu.setScreen(new GameScreen(menu) {
            @Override
            protected void update(Bitmap bitmap) {
                passes.incrementAndGet();
                inPass.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }

            @Override
            public void dispose() {
            }
        });
        Screens.idle();
        inPass.await();
        // Made while the first pass is still blocked, so the request has to be served by another
        // pass.
        menu.doDraw();
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            release.countDown();
        }).start();
        // The view field is private, so it is reached by reflection.
        Field view = GameActivity.class.getDeclaredField("view");
        view.setAccessible(true);
        ((GameView) view.get(menu)).waitDraw();
        // Two or more passes mean waitDraw waited for the pass after the request rather than for
        // the one that was running.
        assertTrue(passes.get() >= 2);
        controller.pause();
    }
}
