/*
 * Drives the Drill screen under Robolectric by tapping at fixed screen points and reading pixels.
 * The tests check the right and wrong marks on the choices, where an unregistered player is sent
 * after a choice, and what drill.sav holds. progress turns the save into one line of text for the
 * asserts, and answer pulls from that line the correct choice for the first problem shown. The
 * save is read only after pause. A restart, and a file cut short, show whether the saved order is
 * kept or drawn anew.
 */
package com.obtatix.drill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obtatix.android.Screens;
import com.obtatix.android.ShadowSurface;
import com.obtatix.mgp.TopMenu;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurface.class)
public class DrillTest {
    /**
     * This is the first choice's point; the other choices stand 260 pixels apart to the right.
     */
    private static final int CHOICE_X = 235 + 130, CHOICE_Y = 350;

    private static ActivityController<Drill> open(boolean isRegistered) throws InterruptedException {
        ActivityController<Drill> controller =
                Screens.launch(Drill.class, new Intent().putExtra("registered", isRegistered));
        // the problems are read on a thread of their own; the choices show once they are in
        for (int i = 0; i < 500 && Screens.draw(controller.get()).getPixel(CHOICE_X, CHOICE_Y + 10) != Color.rgb(223, 250, 217); i++)
            Thread.sleep(10);
        return controller;
    }

    /** drill.sav: the cursor, then a result byte and an index short for each problem. */
    private static String progress(Drill drill) throws Exception {
        DataInputStream in = new DataInputStream(drill.openFileInput("drill.sav"));
        StringBuilder b = new StringBuilder("cursor " + in.readShort() + " result");
        // Three results and three indices are read, so the save is expected to hold three
        // problems.
        byte[] result = new byte[3];
        in.readFully(result);
        for (byte r : result) b.append(' ').append(r);
        b.append(" index");
        for (int i = 0; i < 3; i++) b.append(' ').append(in.readShort());
        in.close();
        return b.toString();
    }

    /** Problems 001, 002 and 003 have their answers at choices 1, 2 and 3: the first one shown's. */
    private static int answer(String progress) {
        // Only one " index " occurs, so the captured group is the first index after it. Index 0 is
        // problem 001, whose answer is choice 1.
        return Integer.parseInt(progress.replaceAll(".* index (\\d+) .*", "$1")) + 1;
    }

    @Test
    public void choiceIsJudgedAndUnregisteredNextGoesToRegister() throws Exception {
        ActivityController<Drill> controller = open(false);
        Drill drill = controller.get();
        // Taps the first choice, then keeps the drawn marks before moving on.
        Screens.tap(drill, CHOICE_X, CHOICE_Y + 100);
        Bitmap marks = Screens.draw(drill);
        Screens.tap(drill, 600, 600);
        Screens.tap(drill, 1120, 50);
        Intent intent = shadowOf(drill).getNextStartedActivity();
        assertEquals(TopMenu.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("register", false));
        controller.pause();
        String progress = progress(drill);
        int answer = answer(progress);
        // The correct choice must be green and each other choice red, sampled 205 pixels below the
        // choice row.
        for (int i = 0; i < 3; i++)
            assertEquals(i + 1 == answer ? Color.rgb(0, 170, 0) : Color.rgb(210, 0, 0),
                    marks.getPixel(CHOICE_X + i * 260, CHOICE_Y + 205));
        // A right first answer saves result 1 and a wrong one 2, with the cursor still at 0 after
        // going to register.
        assertTrue(progress, progress.startsWith("cursor 0 result " + (answer == 1 ? 1 : 2) + " 0 0 index "));
    }

    @Test
    public void registeredPlayerGoesOnAndTheProgressSurvivesARestart() throws Exception {
        ActivityController<Drill> controller = open(true);
        // Taps the second choice; a registered player's cursor then moves on to 1.
        Screens.tap(controller.get(), CHOICE_X + 260, CHOICE_Y + 100);
        controller.pause();
        String progress = progress(controller.get());
        assertTrue(progress, progress.startsWith("cursor 1 result " + (answer(progress) == 2 ? 1 : 2) + " 0 0 index "));

        controller = open(true);
        controller.pause();
        assertEquals(progress, progress(controller.get()));

        // a file cut short starts over in a fresh order
        FileOutputStream out = controller.get().openFileOutput("drill.sav", 0);
        // Two bytes cannot hold the cursor and the results, so the next open treats the save as
        // unusable.
        out.write(new byte[] { 0, 1 });
        out.close();
        controller = open(true);
        controller.pause();
        progress = progress(controller.get());
        assertTrue(progress, progress.startsWith("cursor 0 result 0 0 0 index "));
        // The three indices after " index " must all be different.
        assertEquals(3, new HashSet<>(Arrays.asList(progress.split(" index ")[1].split(" "))).size());
    }
}
