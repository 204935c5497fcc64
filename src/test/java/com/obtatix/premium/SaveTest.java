/*
 * Checks that Save writes its state to "premium.sav" and reads it back. A short or cut file makes
 * it start fresh, and simulated matches move ratings and unlock opponents. Activities come from
 * PremiumTest.launch, and matches are recorded through PremiumTest.simulate.
 */
package com.obtatix.premium;

import static org.junit.Assert.*;

import com.obtatix.android.ShadowSurface;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowSurface.class)
public class SaveTest {
    /**
     * Draws new characters until getNewCharacter returns null and counts them. It both measures
     * and empties the queue of unlocked opponents.
     */
    private static int booked(Save save) {
        int n = 0;
        while (save.getNewCharacter() != null) n++;
        return n;
    }

    @Test
    public void saveFileRoundTrips() {
        Premium game = PremiumTest.launch(false).get();
        Save save = game.getSave();
        save.getRule().changeIppatsu();
        save.getRule().changeUma();
        save.getNewCharacter().toggleSelected();
        // Places alternate 0 and 1 over ten matches, giving five first places in the last-10
        // stats.
        for (int i = 0; i < 10; i++) PremiumTest.simulate(save, i % 2);
        save.getUser().levelUp(3);
        save.write(false);

        Save read = new Save(game);
        assertFalse(read.getRule().isIppatsu());
        // After changeUma the first uma reads 20.
        assertEquals(20, read.getRule().getUma(0));
        assertEquals(3, read.getUser().getLevel());
        assertEquals(save.getActiveCount(), read.getActiveCount());
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(save.getMember(seat).getId(), read.getMember(seat).getId());
            assertEquals(save.getMember(seat).getCareerStats().rating, read.getMember(seat).getCareerStats().rating);
            assertEquals(save.getMember(seat).isSelected(), read.getMember(seat).isSelected());
        }
        CareerStats s = read.getStats100(10);
        assertEquals(10, s.matchCnt());
        assertEquals(5, s.rank[0]);
        assertEquals(save.getBest(0).getBalance().numerator, read.getBest(0).getBalance().numerator);
        // Only the first best entry is set after these matches.
        assertNull(read.getBest(1));
    }

    @Test
    public void corruptOrForeignFileStartsFresh() throws Exception {
        Premium game = PremiumTest.launch(false).get();
        // a file cut short after the match count and the match in play
        Save played = game.getSave();
        // Ten matches and a match in play make a full file, whose first half is the third broken
        // input.
        for (int i = 0; i < 10; i++) PremiumTest.simulate(played, 0);
        played.getNewTable(new TableScreen(game));
        byte[] whole = Files.readAllBytes(game.getFileStreamPath("premium.sav").toPath());
        // Each of the three broken files must leave Save at its defaults: ippatsu on, no matches,
        // three opponents waiting, nothing in play and empty recent stats.
        for (byte[] file : new byte[][] { { 2, 0, 0, 0 }, { 1, 50 }, Arrays.copyOf(whole, whole.length / 2) }) {
            FileOutputStream out = game.openFileOutput("premium.sav", 0);
            out.write(file);
            out.close();
            Save save = new Save(game);
            assertTrue(save.getRule().isIppatsu());
            assertEquals(0, save.getUser().getCareerStats().matchCnt());
            assertEquals(3, booked(save));
            assertFalse(save.isInPlay());
            assertEquals(0, save.getStats100(10).matchCnt());
        }
    }

    @Test
    public void matchMovesRatingsAndWinsUnlockOpponents() {
        Premium game = PremiumTest.launch(false).get();
        Save save = game.getSave();
        // Drains the starting opponents so that later counts show only new unlocks.
        booked(save);
        int rating = save.getUser().getCareerStats().rating;
        // A fourth place must lower the rating.
        PremiumTest.simulate(save, 3);
        assertTrue(save.getUser().getCareerStats().rating < rating);
        rating = save.getUser().getCareerStats().rating;
        // a new opponent on the 1st, 3rd and 6th win, not on the 2nd
        int[] expected = { 1, 0, 1, 0, 0, 1 };
        for (int win = 0; win < expected.length; win++) {
            PremiumTest.simulate(save, 0);
            assertEquals("win " + (win + 1), expected[win], booked(save));
        }
        // Over the six wins the rating ends above its value after the fourth place.
        assertTrue(save.getUser().getCareerStats().rating > rating);
        assertFalse(save.isInPlay());
    }
}
