/*
 * Tests whole games on Table. tiles and wall build a full 136-tile wall with chosen hands, draws
 * and dead-wall tiles, and rigged loads that wall into a Table through the same read used for
 * saves. Bot seats answer each offer from a fixed set of acts, so a game takes a known course.
 * Events turns the table's callbacks into strings on a blocking queue, which each test waits on
 * with a timeout before reading points, balances, melds and yaku. Recorder also keeps a snapshot
 * and the written bytes at each deal and end, to check resuming and replay, and one test lets four
 * AIs play a whole match.
 */
package com.obtatix.mahjong;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TableTest {
    /** Tiles in the short notation "123m456p789s11z": z1..z7 are the winds, then the dragons. */
    static int[] tiles(String s) {
        List<Integer> l = new ArrayList<>();
        List<Integer> digits = new ArrayList<>();
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) digits.add(c - '0');
            else if (c != ' ') {
                // Each letter takes the digits before it: its index in "mpsz" times 16, plus the
                // digit. So "23s" gives 34 and 35, and "5z" gives 53. Spaces are skipped, and
                // digits no letter follows are dropped.
                for (int d : digits) l.add("mpsz".indexOf(c) * 16 + d);
                digits.clear();
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = l.get(i);
        return r;
    }

    /**
     * A wall that deals hands[s] to seat s, then gives the draws in order and the dead wall its
     * replacement tiles and indicators; all other tiles fill in after.
     */
    public static int[] wall(int dealer, String[] hands, String draws, String dead) {
        int[] wall = new int[136];
        int[] left = new int[56];
        // Allows four copies of 1 to 9 in each of the three suits (low four bits 1 to 9) and of
        // codes 49 to 55, the seven honours.
        for (int t = 1; t < 56; t++) if (t > 48 || (t & 15) >= 1 && (t & 15) <= 9) left[t] = 4;
        boolean[] set = new boolean[136];
        for (int s = 0; s < 4; s++) {
            int[] h = tiles(hands[s]);
            // Deals round robin from the dealer: wall slot i * 4 + k goes to seat (dealer + k) %
            // 4. With dealer 3, seat 3 takes slots 0, 4, 8 and seat 0 takes slots 1, 5, 9. Each
            // hand string must give at least 13 tiles.
            for (int i = 0; i < 13; i++) put(wall, set, left, i * 4 + (s - dealer + 4) % 4, h[i]);
        }
        int[] d = tiles(draws);
        // Draws start at slot 52, just after the 13 rounds of dealing.
        for (int i = 0; i < d.length; i++) put(wall, set, left, 52 + i, d[i]);
        d = tiles(dead);
        // The dead wall is the last 14 slots, 122 to 135.
        for (int i = 0; i < d.length; i++) put(wall, set, left, 122 + i, d[i]);
        int t = 1;
        for (int i = 0; i < 136; i++) {
            if (set[i]) continue;
            while (left[t] == 0) t++;
            put(wall, set, left, i, t);
        }
        return wall;
    }

    private static void put(int[] wall, boolean[] set, int[] left, int i, int t) {
        // left[t]-- > 0 fails on a fifth copy of any kind and names the tile.
        assertTrue("fifth tile " + t, left[t]-- > 0);
        wall[i] = t;
        set[i] = true;
    }

    /** A table read back from a stream as Save reads table.sav, to be dealt from the given wall. */
    public static Table rigged(Rule rule, int chicha, int gameCnt, int[] points, int[] wall) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The stream follows the order Table.read takes: two false booleans, the game data, the
        // chicha byte, a zero byte, the 136 wall bytes and one MatchStats per seat.
        out.writeBoolean(false);
        out.writeBoolean(false);
        GameData d = new GameData();
        // Eight games; gameCnt picks which one is dealt, and points sets the starting scores.
        d.maxGame = 8;
        d.gameCnt = gameCnt;
        d.point = points;
        d.write(out);
        out.writeByte(chicha);
        out.writeByte(0);
        for (int t : wall) out.writeByte(t);
        for (int i = 0; i < 4; i++) new MatchStats().write(out);
        Table table = new Table(rule);
        table.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        return table;
    }

    /**
     * Four equal starting scores summing to 1000.
     */
    public static final int[] START = { 250, 250, 250, 250 };

    /**
     * A user that discards what it draws and takes only the acts it is given: t tsumo, r richi,
     * k kan, n ron, p pon, c chi. In a replay it gives the recorded answer.
     */
    static class Bot implements MahjongUser {
        final Table table;
        final int seat;
        final String acts;

        Bot(Table table, int seat, String acts) {
            this.table = table;
            this.seat = seat;
            this.acts = acts;
        }

        public void turn(int flag, int replay) {
            if (replay >= 0) {
                // The act is replay / 4 % 16 and the param is replay / 64; the low two bits are
                // not used here.
                table.postAct(seat, replay / 4 % 16, replay / 64);
                return;
            }
            Player p = table.getPlayer(seat);
            // last, the hand's final index, serves both as the discard and as the richi tile.
            int last = p.getHandCnt() - 1;
            // Offers are taken in order: tsumo (flag 4, act 2), then kan (0x10, act 4), then richi
            // (8, act 3). Anything else discards with act 1.
            if ((flag & 4) != 0 && acts.contains("t")) table.postAct(seat, 2, 0);
            else if ((flag & 0x10) != 0 && acts.contains("k")) {
                int i = 0;
                while (!p.canKan(i)) i++;
                table.postAct(seat, 4, i);
            } else if ((flag & 8) != 0 && acts.contains("r") && p.canRichi(last)) table.postAct(seat, 3, last);
            else table.postAct(seat, 1, last);
        }

        public void discard(int flag, int tile, int replay) {
            // Ron (64, act 6) comes first, then pon (0x80, act 7), then chi (0x1c00, act 9);
            // otherwise the bot passes with act 0.
            if ((flag & 64) != 0 && acts.contains("n")) table.postAct(seat, 6, 0);
            else if ((flag & 0x80) != 0 && acts.contains("p")) table.postAct(seat, 7, 0);
            else if ((flag & 0x1c00) != 0 && acts.contains("c"))
                table.postAct(seat, 9, (flag & 0x400) != 0 ? 0 : (flag & 0x800) != 0 ? 1 : 2);
            else table.postAct(seat, 0, 0);
        }
    }

    /** Events of a table: "new", "end" and "match" with the table state, taken by the test. */
    static class Events extends MahjongEventAdapter {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override public void newGame(boolean isReplay) { queue.add("new " + isReplay); }
        @Override public void endGame(int result) { queue.add("end " + result); }
        @Override public void endMatch(int rank) { queue.add("match " + rank); }

        void expect(String event) throws InterruptedException {
            // A poll that times out gives null and fails the compare, so a stalled game fails
            // after 20 seconds instead of hanging.
            assertEquals(event, queue.poll(20, TimeUnit.SECONDS));
        }
    }

    static Events play(Table table, String... acts) {
        Events events = new Events();
        table.setMahjongEvent(events);
        // acts[i] holds seat i's letters; an empty string takes no call and no win.
        for (int i = 0; i < 4; i++) table.addUser(new Bot(table, i, acts[i]), i);
        table.start();
        return events;
    }

    /** The fan of a yaku in the player's hora, or -1 when it has not that yaku. */
    static int yakuFan(Player p, Hora.Yaku y) {
        for (int i = 0; i < p.getHora().getYakuCnt(); i++)
            if (p.getHora().getYakuName(i) == y) return p.getHora().getYakuFan(i);
        return -1;
    }

    static int[] hand(Player p) {
        int[] h = new int[p.getHandCnt()];
        for (int i = 0; i < h.length; i++) h[i] = p.getHand(i);
        return h;
    }

    /** Four hands for seats 0 to 3; only seat 2 is ready. */
    static final String[] DRAW_HANDS = {
        "147m147p147s1234z", "258m258p258s1567z", "123456789m1234p", "369m369p369s2345z" };

    @Test
    public void fourAIsPlayAMatchToItsEnd() throws Exception {
        final Table table = new Table(new Rule());
        // A one-element array lets the anonymous class count the games.
        final int[] games = new int[1];
        Events events = new Events() {
            @Override public void endGame(int result) {
                games[0]++;
                int sum = 0;
                for (int i = 0; i < 4; i++) sum += table.getPoint(i);
                // Each ante stick counts 10, so the points plus the sticks on the table stay at
                // the 1000 dealt.
                assertEquals(1000, sum + 10 * table.getAnteCnt());
                // Moving on from inside endGame keeps the match running without the test. No "end"
                // reaches the queue, since super is not called.
                table.nextGame();
            }
        };
        table.setMahjongEvent(events);
        for (int i = 0; i < 4; i++) table.addUser(new AI(table, table, i, 0, i), i);
        table.start();
        String match;
        // Skips the "new" events until the match ends; each wait may take up to 60 seconds.
        while (!(match = events.queue.poll(60, TimeUnit.SECONDS)).startsWith("match"))
            ;
        int sum = 0;
        boolean[] rank = new boolean[4];
        for (int i = 0; i < 4; i++) {
            sum += table.getStats(i).score;
            // Each of the ranks 0 to 3 must be held by one seat.
            rank[table.getStats(i).rank] = true;
            assertEquals(games[0], table.getStats(i).gameCnt);
        }
        assertEquals("match " + table.getStats(0).rank, match);
        assertTrue(rank[0] && rank[1] && rank[2] && rank[3]);
        // The scores may miss zero by rounding, by up to 4 in all.
        assertTrue(Math.abs(sum) <= 4);
        // A match ends after the eight games, or earlier on dobon.
        assertTrue(games[0] >= 8 || table.isDobon());
    }

    @Test
    public void tsumoTakesTheStickKeepsTheDealAndScoresThirteenUnrelated() throws Exception {
        String[] hands = DRAW_HANDS.clone();
        hands[0] = "123m567m234p678s1z";
        // The dealer draws 9p, seats 1 to 3 draw 9m, 9m and 9s, and then the dealer draws 1z.
        Table table = rigged(new Rule(), 0, 0, START.clone(), wall(0, hands, "9p 9m9m9s 1z", ""));
        // Only the dealer acts: richi on its first discard, then tsumo on 1z.
        Events events = play(table, "rt", "", "", "");
        events.expect("new false");
        events.expect("end 1");
        Player dealer = table.getPlayer(0);
        assertEquals(0, table.getHoraPlayer());
        assertEquals(2, yakuFan(dealer, Hora.Yaku.YWRIC));
        assertEquals(1, yakuFan(dealer, Hora.Yaku.YIPPA));
        assertEquals(1, yakuFan(dealer, Hora.Yaku.YMENZ));
        assertEquals(0, table.getAnteCnt());
        // The balances sum to 10, the one richi stick, which the winning dealer takes back; seats
        // 1 and 3 pay alike.
        assertEquals(10, table.getBalance(0) + table.getBalance(1) + table.getBalance(2) + table.getBalance(3));
        assertEquals(table.getBalance(1), table.getBalance(3));
        // The dealer's points are 250 less the 10-point stick, plus its balance.
        assertEquals(240 + table.getBalance(0), table.getPoint(0));
        table.nextGame();
        events.expect("new false");
        assertEquals(0, table.getGameCnt());
        // A dealer win stays at game 0 and adds one to the bonus count.
        assertEquals(1, table.getBonusCnt());

        // seat 3 passes a thirteen-orphans win on red, then draws into thirteen unrelated tiles
        hands = DRAW_HANDS.clone();
        // A thirteen-orphans shape with 66z waits on 7z. Seat 3 has no "n" letter, so the dealer's
        // 7z goes by.
        hands[3] = "19m19p19s1234566z";
        table = rigged(new Rule(), 0, 0, START.clone(), wall(0, hands, "7z 3s 8p 5m", ""));
        events = play(table, "", "", "", "t");
        events.expect("new false");
        events.expect("end 1");
        assertEquals(3, table.getHoraPlayer());
        // The dealer pays 40 and each other seat 20 to seat 3's tsumo.
        assertArrayEquals(new int[] { -40, -20, -20, 80 },
                new int[] { table.getBalance(0), table.getBalance(1), table.getBalance(2), table.getBalance(3) });
    }

    @Test
    public void ponBeatsChiAndRonBeatsPon() throws Exception {
        // The asserts show the path: seat 1 calls first, seat 3's pon wins over seat 2's chi, and
        // the dealer takes seat 3's discard by ron.
        String[] hands = { "234m68m456p345s22s", "34p77m6s11p99p11s55m", "45s888s999s22p88p1z", "66s7m111m222m333m4m" };
        Table table = rigged(new Rule(), 0, 0, START.clone(), wall(0, hands, "5p", ""));
        Events events = play(table, "n", "cp", "c", "p");
        events.expect("new false");
        events.expect("end 2");
        assertEquals(0, table.getHoraPlayer());
        assertEquals(3, table.getTurnPl());
        // The top two bits of a meld give its kind here: 0x00 after seat 1's call, 0x40 after seat
        // 3's pon and 0x80 after the kan in the next test.
        assertEquals(0x00, table.getPlayer(1).getMeld(0) & 0xC0);
        assertEquals(0, table.getPlayer(2).getMeldCnt());
        assertEquals(0x40, table.getPlayer(3).getMeld(0) & 0xC0);
        assertEquals(1, table.getPlayer(1).getMeldCnt());
        assertTrue(table.getBalance(0) > 0);
        // Only seat 3, the discarder, pays; seat 1's call costs it nothing.
        assertEquals(-table.getBalance(0), table.getBalance(3));
        assertEquals(0, table.getBalance(1));
        // The calls end the first go-around.
        assertFalse(table.is1st());
    }

    @Test
    public void kanShowsAKanDoraAndDrawsFromTheDeadWall() throws Exception {
        String[] hands = { "333p234m567m678s5z", DRAW_HANDS[1], "123456789m1245p", "369m699p369s2345z" };
        // The dealer's first draw is its fourth 3p, so the bot declares kan before it can tsumo.
        Table table = rigged(new Rule(), 0, 0, START.clone(), wall(0, hands, "3p", "5z6z7z7z 9s2p"));
        Events events = play(table, "kt", "", "", "");
        events.expect("new false");
        events.expect("end 1");
        Player dealer = table.getPlayer(0);
        assertEquals(0x80, dealer.getMeld(0) & 0xC0);
        assertEquals(2, table.getDoraCnt());
        // 70 draws stand before the first one (136 less 52 dealt and 14 dead). The dealer's draw
        // and its replacement draw leave 68.
        assertEquals(68, table.getDrawLeft());
        assertEquals(1, yakuFan(dealer, Hora.Yaku.YRINS));
        assertEquals(4, yakuFan(dealer, Hora.Yaku.YDORA));
    }

    @Test
    public void exhaustedWallPaysTheReadyAndMovesTheDeal() throws Exception {
        Table table = rigged(new Rule(), 0, 0, START.clone(), wall(0, DRAW_HANDS, "", ""));
        Events events = play(table, "", "", "", "");
        events.expect("new false");
        events.expect("end 3");
        // No draws are set, so no bot wins and the wall runs out; result 3 marks this kind of end.
        assertEquals(0, table.getDrawLeft());
        assertTrue(table.beOpen(2));
        assertFalse(table.beOpen(0));
        assertArrayEquals(new int[] { 240, 240, 280, 240 },
                new int[] { table.getPoint(0), table.getPoint(1), table.getPoint(2), table.getPoint(3) });
        table.nextGame();
        events.expect("new false");
        assertEquals(1, table.getGameCnt());
        assertEquals(1, table.getBonusCnt());
        // The dealer was not ready, so the deal passes to seat 1, while the bonus count still
        // rises.
        assertEquals(1, table.getDealer());
    }

    @Test
    public void matchEndsOnDobonOrOnTheThresholdAfterTheLastGame() throws Exception {
        // Seat 3 starts at 5 and pays 10 for not being ready, which takes it below zero.
        Table dobon = rigged(new Rule(), 0, 0, new int[] { 250, 250, 250, 5 }, wall(0, DRAW_HANDS, "", ""));
        Events events = play(dobon, "", "", "", "");
        events.expect("new false");
        events.expect("end 3");
        assertTrue(dobon.isDobon());
        assertTrue(dobon.isOver());
        dobon.nextGame();
        // The match event carries seat 0's rank. Seat 0 is tied at 240 with seat 1, behind seat
        // 2's 280, and holds rank 1; seat 3 is last with rank 3.
        events.expect("match 1");
        assertEquals(3, dobon.getStats(3).rank);

        Rule rule = new Rule();
        rule.setThreshold(301);
        // game 7 is the last of East and South; its dealer, seat 3, is not ready
        Table extended = rigged(rule, 0, 7, new int[] { 300, 250, 250, 200 }, wall(3, DRAW_HANDS, "", ""));
        events = play(extended, "", "", "", "");
        events.expect("new false");
        events.expect("end 3");
        assertFalse(extended.isOver());
        extended.nextGame();
        events.expect("new false");
        assertEquals(8, extended.getGameCnt());

        // Seat 0 starts at 330 and is at 320 after the draw, past the threshold, so the match is
        // over.
        Table reached = rigged(rule, 0, 7, new int[] { 330, 250, 250, 200 }, wall(3, DRAW_HANDS, "", ""));
        events = play(reached, "", "", "", "");
        events.expect("new false");
        events.expect("end 3");
        assertTrue(reached.isOver());

        // the dealer of West 1 keeps the deal: the round goes on
        String[] hands = { DRAW_HANDS[2], DRAW_HANDS[1], DRAW_HANDS[0], DRAW_HANDS[3] };
        // Game 8 has seat 0 as dealer, ready with DRAW_HANDS[2]. At 360 it is past the threshold,
        // yet the kept deal continues the match.
        Table kept = rigged(rule, 0, 8, new int[] { 330, 250, 250, 170 }, wall(0, hands, "", ""));
        events = play(kept, "", "", "", "");
        events.expect("new false");
        events.expect("end 3");
        assertFalse(kept.isOver());
    }

    public static byte[] write(Table table) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            table.write(new DataOutputStream(b));
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail, so an IOException here becomes a
            // test failure instead of being declared.
            throw new AssertionError(e);
        }
        return b.toByteArray();
    }

    static Table read(byte[] b) throws IOException {
        Table table = new Table(new Rule());
        table.read(new DataInputStream(new ByteArrayInputStream(b)));
        return table;
    }

    /** What a table holds at a deal: seat 1's hand, the counts, the points and games played. */
    static String state(Table table) {
        StringBuilder b = new StringBuilder(Arrays.toString(hand(table.getPlayer(1))));
        b.append(" game ").append(table.getGameCnt()).append(" bonus ").append(table.getBonusCnt());
        // Each seat is written as points/games played, the form the regexes below match.
        for (int i = 0; i < 4; i++) b.append(' ').append(table.getPoint(i)).append('/').append(table.getStats(i).gameCnt);
        return b.toString();
    }

    /**
     * Plays with AIs or with bots that take nothing. It keeps the state at each deal and end, and writes the
     * table at each deal and end, as TableScreen has Save do.
     */
    static class Recorder extends Events {
        final Table table;
        final List<String> states = new ArrayList<>();
        final List<byte[]> saved = new ArrayList<>();

        Recorder(Table table, boolean isAI) {
            this.table = table;
            // The fields are set before this body runs, so the lists exist when the table's
            // callbacks begin after start.
            table.setMahjongEvent(this);
            for (int i = 0; i < 4; i++) table.addUser(isAI ? new AI(table, table, i, 0, i) : new Bot(table, i, ""), i);
            table.start();
        }

        @Override public void newGame(boolean isReplay) {
            states.add(state(table));
            saved.add(write(table));
            // The state and bytes are stored before the event reaches the queue, so a test that
            // has seen the event finds them.
            super.newGame(isReplay);
        }

        @Override public void endGame(int result) {
            states.add(state(table));
            saved.add(write(table));
            super.endGame(result);
        }
    }

    @Test
    public void writtenTableResumesWhereItStood() throws Exception {
        Recorder played = new Recorder(new Table(new Rule()), false);
        played.expect("new false");
        played.expect("end 3");
        // the game in play is dealt again, the ended one is followed by the next
        Recorder again = new Recorder(read(played.saved.get(0)), false);
        again.expect("new false");
        assertEquals(played.states.get(0), again.states.get(0));
        Recorder next = new Recorder(read(played.saved.get(1)), false);
        next.expect("new false");
        // These are the bytes written at the end: the next deal is game 0 or 1 with bonus 1, and
        // every seat has played one game.
        assertTrue(next.states.get(0).matches(".* game [01] bonus 1( \\d+/1){4}"));
        // Cutting away everything through the bonus count leaves the points and games played,
        // which must match the ended game.
        assertEquals(played.states.get(1).replaceAll(".*bonus \\d+", ""), next.states.get(0).replaceAll(".*bonus \\d+", ""));
    }

    @Test
    public void replayRepeatsTheGameAndChangesNothing() throws Exception {
        Table table = new Table(new Rule());
        Recorder events = new Recorder(table, true);
        events.expect("new false");
        // Keeps the end event, whatever its result, so the replay can be checked against it.
        String end = events.queue.poll(20, TimeUnit.SECONDS);
        table.startReplay();
        events.expect("new true");
        events.expect(end);
        assertTrue(table.isReplayValid());
        // States 0 to 3 are the deal, end, replay deal and replay end; the replay must end in the
        // same state.
        assertEquals(events.states.get(1), events.states.get(3));
        table.nextGame();
        events.expect("new false");
        // After a replay the next deal follows from the game's one ending, with the same points
        // and games played.
        assertEquals(events.states.get(1).replaceAll(".*bonus \\d+", ""), events.states.get(4).replaceAll(".*bonus \\d+", ""));
    }
}
