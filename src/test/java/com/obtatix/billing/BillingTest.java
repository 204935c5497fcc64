/*
 * Checks the register flow on the top menu under Robolectric. A tap on the register button saves
 * nothing and leaves the button's colour as it was. Only a purchase reported through
 * ResponseHandler's observer writes the registered flag to register.sav and turns the button grey.
 */
package com.obtatix.billing;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;

import com.obtatix.android.Screens;
import com.obtatix.android.ShadowSurface;
import com.obtatix.mgp.TopMenu;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurface.class)
public class BillingTest {
    private static boolean saved(TopMenu menu) throws Exception {
        // register.sav holds the flag as its first boolean, and only that value is read.
        DataInputStream in = new DataInputStream(menu.openFileInput("register.sav"));
        boolean flag = in.readBoolean();
        in.close();
        return flag;
    }

    /** The register button's colour: purple while unregistered, grey once registered. */
    private static int button(TopMenu menu) {
        return Screens.draw(menu).getPixel(880, 460);
    }

    @Test
    public void registerStaysUnpaidUntilAPurchaseIsDelivered() throws Exception {
        TopMenu menu = Screens.launch(TopMenu.class, new Intent()).get();
        int unregistered = button(menu);
        // A tap on register must not count as paid: the saved flag stays false and the button
        // keeps its colour.
        Screens.tap(menu, 980, 505);
        assertFalse(saved(menu));
        assertEquals(unregistered, button(menu));

        // only a test delivers a purchase, as the store would
        ResponseHandler.observer.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, "subscription_monthly", 1, 0, "");
        // Lets the delivered purchase take effect before register.sav and the button are read
        // again.
        Screens.idle();
        assertTrue(saved(menu));
        assertEquals(Color.rgb(150, 150, 150), button(menu));
        assertNotEquals(unregistered, button(menu));
    }
}
