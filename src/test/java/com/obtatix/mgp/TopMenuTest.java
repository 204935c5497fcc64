/*
 * Runs the top menu under Robolectric with the ShadowSurface shadow and checks which activity each
 * tap starts. A true flag written to "register.sav" before launch must reach the started activity
 * as its "registered" extra. Without that file the extra is false. The second test drives the
 * lifecycle: a resume starts the last choice again unless the new intent carries "quit".
 */
package com.obtatix.mgp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtatix.android.Screens;
import com.obtatix.android.ShadowSurface;
import com.obtatix.drill.Drill;
import com.obtatix.premium.Premium;

import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurface.class)
public class TopMenuTest {
    /**
     * Takes the next started intent from the shadow's queue and fails unless its component is the
     * given class. Each call consumes one started intent, so a test calls it once per expected
     * start.
     */
    private static Intent started(TopMenu menu, Class<?> type) {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void buttonsStartTheGameAndTheDrillWithTheSavedFlag() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE. The flag has to be on disk before the launch below for
        // the extras to come back true.
        DataOutputStream out = new DataOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput("register.sav", 0));
        out.writeBoolean(true);
        out.close();
        TopMenu menu = Screens.launch(TopMenu.class, new Intent()).get();
        Screens.tap(menu, 220, 505);
        assertTrue(started(menu, Premium.class).getBooleanExtra("registered", false));
        Screens.tap(menu, 600, 505);
        assertTrue(started(menu, Drill.class).getBooleanExtra("registered", false));
        // The tap at 420,505 starts nothing, so the queue is empty.
        Screens.tap(menu, 420, 505);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void quitStaysOnTheMenuWhereAResumeStartsTheLastChoiceAgain() {
        ActivityController<TopMenu> controller = Screens.launch(TopMenu.class, new Intent());
        TopMenu menu = controller.get();
        Screens.tap(menu, 220, 505);
        assertFalse(started(menu, Premium.class).getBooleanExtra("registered", true));
        // A plain pause and resume, with no new intent, starts Premium again.
        controller.pause().resume();
        started(menu, Premium.class);
        // The intent with "quit" is delivered before resume, and after it nothing is started.
        controller.pause().newIntent(new Intent().putExtra("quit", true)).resume();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
