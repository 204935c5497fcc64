/*
 * Runs Start and checks the colour of three pixels in the image it wrote, one for each top-menu
 * button.
 */
package com.obtatix.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurface.class)
public class StartTest {
    @Test
    public void startShowsTheTopMenuWithItsThreeButtons() throws Exception {
        // Calls Start directly, so the file does not depend on which test runs first.
        new Start().start();
        Bitmap shown;
        try (FileInputStream in = new FileInputStream("target/start.png")) {
            shown = BitmapFactory.decodeStream(in);
        }
        // The colours are compared exactly, which holds only because the image was stored
        // losslessly.
        assertEquals(Color.rgb(200, 120, 0), shown.getPixel(110, 450));
        assertEquals(Color.rgb(0, 110, 170), shown.getPixel(490, 450));
        assertEquals(Color.rgb(170, 0, 110), shown.getPixel(870, 450));
    }
}
