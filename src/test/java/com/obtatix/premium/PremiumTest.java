/*
 * Drives the Premium activity end to end under Robolectric: it launches with a "registered" extra,
 * taps screen coordinates through Screens and waits for the current screen to change. State is
 * checked through the activity's Save, which the tests also feed directly. simulate plays a whole
 * match at once so that Save records it through the table's endMatch callback. Several tests pause
 * and launch a fresh activity to show that settings, the match in play and the credit delay are
 * read back from the app's files. SaveTest reuses launch and simulate.
 */
package com.obtatix.premium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.obtatix.android.Screens;
import com.obtatix.android.ShadowSurface;
import com.obtatix.android.TouchListner.Event;
import com.obtatix.mahjong.MahjongEventAdapter;
import com.obtatix.mahjong.Rule;
import com.obtatix.mahjong.Table;
import com.obtatix.mahjong.TableTest;
import com.obtatix.mgp.TopMenu;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowSurface.class)
public class PremiumTest {
    /**
     * Each call launches a new Premium activity through Screens. Files written by an earlier
     * launch in the same test remain, so a relaunch reads back what was saved.
     */
    static ActivityController<Premium> launch(boolean isRegistered) {
        return Screens.launch(Premium.class, new Intent().putExtra("registered", isRegistered));
    }

    /** Plays a match to the given place at once, as the debug mode's simulated match does. */
    static void simulate(final Save save, int rank) {
        // Save learns of the match only through endMatch, and it reads the result from the table
        // rather than from the place argument.
        final Table table = new Table(new Rule());
        table.setMahjongEvent(new MahjongEventAdapter() {
            @Override public void endMatch(int place) {
                save.updateMatch(table);
            }
        });
        // Place 0 counts as a first place: in SaveTest, ten calls alternating 0 and 1 leave
        // rank[0] at 5.
        table.fixMatch(rank);
    }

    @Test
    public void startShowsTheEventsThenMemberSelectionAndResumesAMatchInPlay() throws Exception {
        ActivityController<Premium> controller = launch(false);
        Premium game = controller.get();
        Save save = game.getSave();
        // With ten second places already in the career stats, the start tap leads to EventScreen
        // and level 2, as asserted below.
        save.getUser().getCareerStats().rank[1] = 10;
        Screens.tap(game, 345, 540);
        Screens.await(game, EventScreen.class);
        assertEquals(2, save.getUser().getLevel());
        // Pages through the events with at most ten touches, so the loop ends even if the screen
        // never changes.
        for (int i = 0; i < 10 && game.getCurrentScreen() instanceof EventScreen; i++)
            Screens.touch(game, Event.UP, 600, 360);
        assertEquals(3, save.getActiveCount());
        Screens.await(game, MemberScreen.class);
        Screens.tap(game, 1108, 655);
        Screens.await(game, TableScreen.class);
        assertTrue(save.isInPlay());
        controller.pause();
        // once resumed, the match is saved again
        controller.resume();
        // Deleting the file first shows that writeTable(false) creates it again after the resume.
        game.deleteFile("table.sav");
        save.writeTable(false);
        assertTrue(game.getFileStreamPath("table.sav").exists());
        controller.pause();

        // A fresh launch finds the match in play on disk, and the start tap goes straight to the
        // table.
        controller = launch(false);
        game = controller.get();
        assertTrue(game.getSave().isInPlay());
        Screens.tap(game, 345, 540);
        Screens.await(game, TableScreen.class);
        controller.pause();
    }

    @Test
    public void unregisteredPlayerWaitsAnHourAfterThreeMatches() throws Exception {
        Premium game = launch(false).get();
        game.getSave().getUser().getCareerStats().rank[0] = 4;
        // The delay stays 0 until the credit is consumed and the save written; the relaunch then
        // reports more than 3500 and restricts play.
        assertEquals(0, game.getDelay());
        game.consumeCredit();
        game.getSave().write(false);

        game = launch(false).get();
        assertTrue(game.getDelay() > 3500);
        assertTrue(game.isRestricted());
        // A restricted start sends the player to TopMenu with the "register" extra and finishes
        // Premium.
        Screens.tap(game, 345, 540);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(TopMenu.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("register", false));
        assertTrue(game.isFinishing());

        // A registered launch reads the same files but reports no delay.
        assertEquals(0, launch(true).get().getDelay());
    }

    @Test
    public void debugGestureTogglesDebugModeAndAutoPlayIsOnlyThere() {
        Premium game = launch(false).get();
        ViewGroup config = game.getConfig();
        // This child count is taken before debug mode, so the toggle is shown to add exactly one
        // row.
        int settings = config.getChildCount();
        // A drag from 50,50 that stops at 600,50 leaves debug off. One that reaches 1150,50 flips
        // it, and the same drag later flips it back.
        Screens.touch(game, Event.DOWN, 50, 50);
        Screens.touch(game, Event.UP, 600, 50);
        assertFalse(game.isDebug());
        Screens.touch(game, Event.DOWN, 50, 50);
        Screens.touch(game, Event.UP, 1150, 50);
        assertTrue(game.isDebug());
        assertEquals(settings + 1, config.getChildCount());
        ((CompoundButton) ((ViewGroup) config.getChildAt(settings)).getChildAt(1)).setChecked(true);
        assertTrue(game.isAutoMode());
        // Turning debug off also clears auto mode and removes the added row.
        Screens.touch(game, Event.DOWN, 50, 50);
        Screens.touch(game, Event.UP, 1150, 50);
        assertFalse(game.isDebug());
        assertFalse(game.isAutoMode());
        assertEquals(settings, config.getChildCount());
    }

    @Test
    public void settingsPanelOnTheMenuKeyIsSavedAndReadBack() throws Exception {
        ActivityController<Premium> controller = launch(false);
        Premium game = controller.get();
        Config config = game.getConfig();
        // The panel has no parent until the menu key attaches it.
        assertNull(config.getParent());
        game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNotNull(config.getParent());
        ((SeekBar) ((ViewGroup) config.getChildAt(0)).getChildAt(1)).setProgress(0);
        ((SeekBar) ((ViewGroup) config.getChildAt(1)).getChildAt(1)).setProgress(40);
        ((CompoundButton) ((ViewGroup) ((ViewGroup) config.getChildAt(2)).getChildAt(1)).getChildAt(1)).setChecked(true);
        ((CompoundButton) ((ViewGroup) config.getChildAt(3)).getChildAt(1)).setChecked(false);
        // The pause is what gets these settings read back by the next launch.
        controller.pause();

        game = launch(false).get();
        config = game.getConfig();
        assertEquals(0, ((SeekBar) ((ViewGroup) config.getChildAt(0)).getChildAt(1)).getProgress());
        assertEquals(40, ((SeekBar) ((ViewGroup) config.getChildAt(1)).getChildAt(1)).getProgress());
        // Progress 0 comes back as music volume 0f, and progress 40 as sound volume 0.4f.
        assertEquals(0f, field(game.getSound(), "musicVolume"));
        assertEquals(0.4f, field(game.getSound(), "soundVolume"));
        assertTrue(config.isFemale());
        assertFalse(config.isWarning());
    }

    @Test
    public void memberSelectionTogglesAnOpponentAndTheNextMatchSeatsTheSelected() throws Exception {
        Premium game = launch(false).get();
        Save save = game.getSave();
        // three opponents come with a new save, a fourth with the first win
        for (int i = 0; i < 3; i++) save.getNewCharacter();
        // A first place unlocks a fourth opponent, so getNewCharacter is non-null right after.
        simulate(save, 0);
        assertNotNull(save.getNewCharacter());
        game.memberScreen();
        Screens.await(game, MemberScreen.class);
        Character[] active = save.getActiveCharacter();
        // Skips the user's own card: card is 1 when active[0] is the user, else 0.
        int card = active[0].isUser() ? 1 : 0;
        // Cards sit five to a row, 234 pixels apart across and 116 down, starting at 100,60. Card
        // 1 is therefore tapped at 334,60.
        Screens.tap(game, card % 5 * 234 + 100, card / 5 * 116 + 60);
        assertFalse(active[card].isSelected());
        // The next table fills seats 1 to 3 only with selected characters, never with the card
        // just deselected.
        save.getNewTable(new TableScreen(game));
        for (int seat = 1; seat < 4; seat++) {
            assertTrue(save.getMember(seat).isSelected());
            assertNotSame(active[card], save.getMember(seat));
        }
        // one opponent kept: the others fill the seats left, each once
        Character kept = null;
        // Keeps the first selected opponent and taps every other selected card to deselect it.
        for (int i = 0; i < active.length; i++)
            if (active[i].isSelected() && kept == null) kept = active[i];
            else if (active[i].isSelected()) Screens.tap(game, i % 5 * 234 + 100, i / 5 * 116 + 60);
        // For sixteen matches, the three seats must hold distinct characters and always include
        // the kept one.
        for (int match = 0; match < 16; match++) {
            simulate(save, 1);
            save.getNewTable(new TableScreen(game));
            Set<Character> seated = new HashSet<>();
            for (int seat = 1; seat < 4; seat++) seated.add(save.getMember(seat));
            assertEquals(3, seated.size());
            assertTrue(seated.contains(kept));
        }
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs until the screen waits for the player's turn, and gives its table. */
    private static Table awaitTurn(TableScreen screen) throws Exception {
        // Polls up to 1000 times, sleeping 10 ms and idling each time, so the wait gives up after
        // roughly ten seconds. phase is compared through its string form.
        for (int i = 0; i < 1000 && !"TURN".equals(String.valueOf(field(screen, "phase"))); i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        assertEquals("TURN", String.valueOf(field(screen, "phase")));
        return (Table) field(screen, "table");
    }

    @Test
    public void aPlayerInRichiDiscardsOnlyTheDrawnTile() throws Exception {
        ActivityController<Premium> controller = launch(false);
        // Puts a match in play before the pause, so the relaunch resumes from table.sav, which is
        // replaced just below.
        controller.get().getSave().getNewTable(new TableScreen(controller.get()));
        controller.pause();
        // seat 0 deals and declares richi on 9p; the fourth 3p it draws next shows the kan button
        String[] hands = { "234m567m333p678s5z", "258m258p258s1234z", "147m147p147s1234z", "369m169p369s1267z" };
        FileOutputStream out = controller.get().openFileOutput("table.sav", 0);
        // TableTest builds a rigged table from these hands and the wall, and write turns it into
        // the bytes the next launch reads.
        out.write(TableTest.write(TableTest.rigged(new Rule(), 0, 0, TableTest.START.clone(),
                TableTest.wall(0, hands, "9p 7z 6z 5m 3p", ""))));
        out.close();

        controller = launch(false);
        Premium game = controller.get();
        Screens.tap(game, 345, 540);
        Screens.await(game, TableScreen.class);
        TableScreen screen = (TableScreen) game.getCurrentScreen();
        awaitTurn(screen);
        // These two taps lead to richi, as the check after the next turn shows.
        Screens.tap(game, 710, 490);
        Screens.tap(game, 1013, 650);
        Table table = awaitTurn(screen);
        assertTrue(table.getPlayer(0).getRichi() > 0);
        // 2m is not taken, the drawn 3p is
        Screens.tap(game, 38, 650);
        Screens.tap(game, 1013, 650);
        // Waits up to about five seconds for the discard to bring the hand back to 13 tiles.
        for (int i = 0; i < 500 && table.getPlayer(0).getHandCnt() > 13; i++) Thread.sleep(10);
        // The 2m is still the first tile, so the tap on it did not discard it.
        assertEquals(2, table.getPlayer(0).getHand(0));
        assertEquals(13, table.getPlayer(0).getHandCnt());
        controller.pause();
    }

    @Test
    public void statsTabsDrawTheSavedStatsAndShodanMayApplyByMail() throws Exception {
        Premium game = launch(false).get();
        Save save = game.getSave();
        // Ten matches cycling places 0 to 3 give each stats tab something to draw.
        for (int i = 0; i < 10; i++) simulate(save, i % 4);
        game.statsScreen();
        Screens.await(game, StatsScreen.class);
        Bitmap career = Screens.draw(game);
        Screens.tap(game, 100, 45 + 80 + 40);
        Bitmap last10 = Screens.draw(game);
        Screens.tap(game, 182 + 158 + 80, 80);
        Bitmap last30 = Screens.draw(game);
        Screens.tap(game, 100, 45 + 160 + 40);
        Bitmap yaku = Screens.draw(game);
        // Each tab's bitmap must differ from the one before, showing that each tap switched what
        // is drawn.
        assertFalse(career.sameAs(last10));
        assertFalse(last10.sameAs(last30));
        assertFalse(last30.sameAs(yaku));
        assertEquals(10, save.getStats100(10).matchCnt());

        // Before the level-up this tap starts nothing. After levelUp(5), the same tap starts a
        // chooser wrapping an ACTION_SEND mail intent.
        Screens.tap(game, 700, 60);
        assertNull(shadowOf(game).getNextStartedActivity());
        save.getUser().levelUp(5);
        Screens.tap(game, 700, 60);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void ruleScreenChangesTheRuleOfTheNextMatchAndLeadsToTheSimulatedMatch() throws Exception {
        Premium game = launch(false).get();
        Save save = game.getSave();
        Screens.tap(game, 845, 540);
        Screens.await(game, RuleScreen.class);
        // These taps change the rule so the next table has ippatsu off and a point value of 260.
        // The tap at 103,645 returns to MenuScreen.
        Screens.tap(game, 220, 40 + 3 * 56 + 20);
        Screens.tap(game, 220, 40 + 20);
        Screens.tap(game, 103, 645);
        Screens.await(game, MenuScreen.class);
        Rule rule = save.getNewTable(new TableScreen(game)).getRule();
        assertFalse(rule.isIppatsu());
        assertEquals(260, rule.getPoint());
        // A new Save read from disk also has ippatsu off, so the change was written.
        assertFalse(new Save(game).getRule().isIppatsu());

        // the rule tab of the help draws the rule in play
        Bitmap on = Bitmap.createBitmap(1200, 720, Bitmap.Config.ARGB_8888);
        Bitmap off = on.copy(Bitmap.Config.ARGB_8888, true);
        // Both bitmaps start equal, so any difference comes from the rule passed to draw.
        new HelpScreen(game).draw(new Canvas(on), new TileBitmap(game), new Rule());
        new HelpScreen(game).draw(new Canvas(off), new TileBitmap(game), rule);
        assertFalse(on.sameAs(off));

        // With debug on, the tap at 103,555 on the rule screen leads to SimMatch. The tap there
        // records one second place.
        game.toggleDebugMode();
        game.ruleScreen();
        Screens.await(game, RuleScreen.class);
        Screens.tap(game, 103, 555);
        Screens.await(game, SimMatch.class);
        Screens.tap(game, 163 + 200, 340);
        assertEquals(1, save.getUser().getCareerStats().rank[1]);
    }
}
