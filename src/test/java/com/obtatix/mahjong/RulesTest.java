/*
 * Tests the mahjong rules without a running game. Fixed freezes a Table at one moment: the seat on
 * turn, dealer, wall break, draws left and dora. Each seat gets a Player dealt from
 * TableTest.tiles' short notation. Wait finding (Check, Mentsu), yaku, fu and payments (Hora),
 * call offers and furiten (Player.actDisc, actTurn), Rule's stream round trip and the AI's answers
 * are each checked on hands built this way. Each hand is judged before calScore is called and the
 * table's per-seat balance is read.
 */
package com.obtatix.mahjong;

import static com.obtatix.mahjong.TableTest.tiles;
import static com.obtatix.mahjong.TableTest.yakuFan;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class RulesTest {
    /** A table held at one moment of a game: the seat on turn, the dealer, the wall and dora. */
    static class Fixed extends Table {
        /**
         * The players are constructed with this table, and getPlayer returns them from this array.
         */
        final Player[] players = new Player[4];
        /**
         * These are plain fields that each test sets before dealing. The wall break is at seat 3
         * and 50 draws are left unless a test changes them.
         */
        int turnPl, dealer, wareme = 3, drawLeft = 50;
        boolean first;
        int[] dora = {};

        Fixed(Rule rule) {
            super(rule);
            for (int i = 0; i < 4; i++) players[i] = new Player(this, i);
        }

        Player deal(int seat, String hand) {
            for (int t : tiles(hand)) players[seat].deal(t);
            return players[seat];
        }

        @Override public Player getPlayer(int seat) { return players[seat]; }
        @Override public int getTurnPl() { return turnPl; }
        @Override public int getDealer() { return dealer; }
        @Override public int getWareme() { return wareme; }
        @Override public int getDrawLeft() { return drawLeft; }
        /**
         * A kan is allowed while any draw remains.
         */
        @Override public boolean canKan() { return drawLeft > 0; }
        @Override public boolean is1st() { return first; }
        @Override public boolean isRin() { return false; }
        @Override public int getDoraCnt() { return dora.length; }
        @Override public int getDoraInd(int i) { return dora[i]; }
        @Override public int getUraCnt() { return 0; }
        @Override public int getGameCnt() { return 0; }

        /**
         * This reports 1 only once drawLeft reaches 0.
         */
        @Override public int pinch() { return drawLeft == 0 ? 1 : 0; }

        @Override public int[] getTileLeft2() {
            // Counts every kind four times: the regex repeats each digit, so "1m" becomes "1111m"
            // and the counts total 136.
            return count("123456789m123456789p123456789s1234567z".replaceAll("(\\d)", "$1$1$1$1"));
        }
    }

    static int[] count(String hand) {
        // The 56 slots cover every code tiles can give, up to 7z = 3 * 16 + 7 = 55.
        int[] cnt = new int[56];
        for (int t : tiles(hand)) cnt[t]++;
        return cnt;
    }

    static HashSet<Integer> set(String hand) {
        HashSet<Integer> s = new HashSet<>();
        for (int t : tiles(hand)) s.add(t);
        return s;
    }

    @Test
    public void checkFindsWaitsSevenPairsAndThirteenOrphans() {
        // 123m456p789s with 11z as the pair leaves 23s open on both sides, so 1s or 4s completes
        // it.
        assertEquals(set("14s"), new Check(count("123m456p789s11z23s")).getWaitFor());
        // Six pairs and a lone 7z make a seven-pairs hand that waits on that tile alone.
        assertEquals(set("7z"), new Check(count("1133m5577p99s11z7z")).getWaitFor());
        // Thirteen distinct terminals and honours with no pair wait on all thirteen.
        Check all = new Check(count("19m19p19s1234567z"));
        assertTrue(all.isKokushi());
        assertEquals(set("19m19p19s1234567z"), all.getWaitFor());
        // With 1m paired and 7z missing, only 7z completes the thirteen.
        assertEquals(set("7z"), new Check(count("119m19p19s123456z")).getWaitFor());
        assertTrue(new Check(count("147m147p147s1234z")).getWaitFor().isEmpty());
        // twelve kinds and a middle tile: no pair, so no thirteen-orphans wait
        assertTrue(new Check(count("19m19p19s123456z5m")).getWaitFor().isEmpty());
        // two groups that each need the pair cannot be read as melds and one pair
        int[] pairs = count("11m55m99m11p55p99p11s");
        // Both decompositions return null rather than a partial split.
        assertNull(new Mentsu(pairs).decomposeShuntsuFirst(pairs));
        assertNull(new Mentsu(pairs).decomposeShuntsuJanFirst(pairs));
    }

    @Test
    public void horaFindsYakuFuAndFan() {
        Fixed table = new Fixed(new Rule());
        table.turnPl = 2;
        // Seat 1 waits on 2p or 5p; turnPl 2 makes seat 2 the discarder of the ron tile.
        Player p = table.deal(1, "234m567m34p678s55s");
        assertTrue(p.getHora().judge(p.hand(), tiles("2p")[0], false, true, false));
        assertEquals(1, yakuFan(p, Hora.Yaku.YPINH));
        assertEquals(1, yakuFan(p, Hora.Yaku.YTANY));
        assertEquals(30, p.getHora().getFu());
        p.getHora().calScore(0, 0);
        // Only the discarder pays: seat 2 loses the 20 that seat 1 gains.
        assertArrayEquals(new int[] { 0, 20, -20, 0 }, table.getBalance());

        // a concealed honour triplet and a closed wait, by tsumo: 40 fu; the dealer pays double
        table = new Fixed(new Rule());
        p = table.deal(1, "555z234m678p79s22p");
        assertTrue(p.getHora().judge(p.hand(), tiles("8s")[0], false, false, false));
        assertEquals(1, yakuFan(p, Hora.Yaku.YFANP));
        assertEquals(1, yakuFan(p, Hora.Yaku.YMENZ));
        assertEquals(40, p.getHora().getFu());
        p.getHora().calScore(1, 2);
        // Seat 1 gains 43 while the others lose 15, 9 and 9. That is 10 more than the 33 paid,
        // whereas the calScore(0, 0) cases sum to zero.
        assertArrayEquals(new int[] { -15, 43, -9, -9 }, table.getBalance());

        // a closed wait with a terminal has no yaku on a ron
        table = new Fixed(new Rule());
        p = table.deal(1, "123m567m35p789s99s");
        assertFalse(p.getHora().judge(p.hand(), tiles("4p")[0], false, true, false));
    }

    @Test
    public void horaLimitsTheScore() {
        // tanyao and three dora at 40 fu is over the limit: a mangan
        Fixed table = new Fixed(new Rule());
        table.turnPl = 2;
        // Three dora are then counted in the hand below.
        table.dora = tiles("4s3m");
        Player p = table.deal(1, "234m567m345p678s5s");
        assertTrue(p.getHora().judge(p.hand(), tiles("5s")[0], false, true, false));
        assertEquals(3, yakuFan(p, Hora.Yaku.YDORA));
        p.getHora().calScore(0, 0);
        // The limit shows as getMangan 1 with 80 points; the yakuman below gives 5 and 320.
        assertEquals(1, p.getHora().getMangan());
        assertEquals(80, p.getHora().getHoraPnt());

        table = new Fixed(new Rule());
        table.turnPl = 2;
        p = table.deal(1, "19m19p19s1234567z");
        // Tile code 1 is 1m (0 * 16 + 1), one of the thirteen waits.
        assertTrue(p.getHora().judge(p.hand(), 1, true, true, false));
        p.getHora().calScore(0, 0);
        assertTrue(p.getHora().isYM());
        assertEquals(5, p.getHora().getMangan());
        assertEquals(320, p.getHora().getHoraPnt());
    }

    private static int sum(int[] a) {
        return Arrays.stream(a).sum();
    }

    @Test
    public void horaPaymentsWithWaremeAndPao() {
        Rule rule = new Rule();
        rule.setWareme(true);
        // a ron on the seat at the wall break pays double
        Fixed table = new Fixed(rule);
        table.turnPl = 3;
        Player p = table.deal(1, "234m567m34p678s55s");
        p.getHora().judge(p.hand(), tiles("2p")[0], false, true, false);
        p.getHora().calScore(0, 0);
        // With the wall break at seat 3, the discarder, seat 3 pays 40, twice the 20 of the same
        // hand in horaFindsYakuFuAndFan.
        assertArrayEquals(new int[] { 0, 40, 0, -40 }, table.getBalance());

        // by tsumo the seat at the wall break pays double, and all pay double to it
        for (int wareme = 0; wareme < 4; wareme++) {
            table = new Fixed(rule);
            table.wareme = wareme;
            p = table.deal(1, "555z234m678p79s22p");
            p.getHora().judge(p.hand(), tiles("8s")[0], false, false, false);
            p.getHora().calScore(0, 0);
            // Whichever seat holds the break, the extra paid and received must still cancel out.
            assertEquals(0, sum(table.getBalance()));
        }

        // the third dragon pon makes its discarder pay for big three dragons
        table = new Fixed(new Rule());
        p = table.deal(1, "55z66z77z234m9p");
        // Seats 0, 2 and 3 give the first, second and third dragon in turn. Act 7 is the code
        // Bot.discard posts for a pon.
        int[] from = { 0, 2, 3 };
        for (int i = 0; i < 3; i++) {
            table.turnPl = from[i];
            // tiles("5z")[0] + i walks 53, 54, 55, that is 5z, 6z and 7z.
            p.expose(7, tiles("5z")[0] + i, 0, false);
        }
        // Pao falls on seat 3, which gave the third dragon.
        assertEquals(3, p.getPao());
        p.getHora().judge(p.hand(), tiles("9p")[0], false, false, false);
        assertEquals(4, yakuFan(p, Hora.Yaku.YDAI3));
        p.getHora().calScore(0, 0);
        // Though the hand is won by tsumo, seat 3 alone pays the full 320.
        assertArrayEquals(new int[] { 0, 320, 0, -320 }, table.getBalance());
    }

    @Test
    public void playerOffersCallsAndKeepsFuriten() {
        Fixed table = new Fixed(new Rule());
        Player p = table.deal(1, "34m55p678s1234z99s");
        // From seat 0, the seat before seat 1, a 5m joins 34m. 0x600 includes the 0x400 bit that
        // Bot reads as a chi offer.
        assertEquals(0x600, p.actDisc(0, tiles("5m")[0], false));
        // From seat 2 the 5p matches the 55p pair; 0x80 is the pon offer.
        assertEquals(0x80, p.actDisc(2, tiles("5p")[0], false));
        // The same 5m from seat 2 offers nothing, since the chi here is offered only from seat 0.
        assertEquals(0, p.actDisc(2, tiles("5m")[0], false));
        assertEquals(0, p.actDisc(0, tiles("5m")[0], true));

        // waiting on 5s alone: a passed 5s is furiten until the next draw
        table = new Fixed(new Rule());
        p = table.deal(1, "234m567m345p678s9s");
        p.draw(tiles("5s")[0]);
        p.discard(12, false);
        // 64 is the ron offer, which Bot answers with act 6.
        assertEquals(64, p.actDisc(2, tiles("5s")[0], false));
        // Seat 1 was offered the 5s and let it go, so the next 5s is not offered.
        assertEquals(0, p.actDisc(3, tiles("5s")[0], false));
        p.draw(tiles("1z")[0]);
        p.discard(13, false);
        // The draw and discard of 1z lift the temporary furiten.
        assertEquals(64, p.actDisc(2, tiles("5s")[0], false));

        // a wait in one's own discards is furiten
        table = new Fixed(new Rule());
        p = table.deal(1, "234m567m34p678s55s");
        p.draw(tiles("2p")[0]);
        p.discard(13, false);
        assertTrue(p.isFuriten());
        // The ron bit is cleared even though a 5p would complete the hand.
        assertEquals(0, p.actDisc(0, tiles("5p")[0], false) & 64);
    }

    @Test
    public void richiAndAKanUnderRichiOnlyWhenTheWaitsStay() {
        Fixed table = new Fixed(new Rule());
        Player p = table.deal(1, "333m456p789s45s55z");
        p.draw(tiles("1z")[0]);
        // Bit 8 is the richi offer; it is made because discarding the drawn 1z leaves the hand
        // ready.
        assertEquals(8, p.actTurn() & 8);
        assertTrue(p.canRichi(13));
        // canRichi judges by the index to be discarded: index 13 passes and index 0 does not.
        assertFalse(p.canRichi(0));
        p.discard(13, true);
        p.richi();
        assertEquals(5, p.getRichi());
        // After richi no pon offer is made.
        assertEquals(0, p.actDisc(0, tiles("3s")[0], false) & 0x80);
        p.draw(tiles("3m")[0]);
        // A kan of the drawn fourth 3m is allowed: 333m serves only as a triplet, so the waits on
        // 3s and 6s stay the same.
        assertTrue(p.canKan(13));
        assertEquals(0x10, p.actTurn() & 0x10);

        table = new Fixed(new Rule());
        p = table.deal(1, "3334m456p789s555z");
        p.draw(tiles("1z")[0]);
        p.discard(13, true);
        p.richi();
        p.draw(tiles("3m")[0]);
        // Here 3334m can also read as 33m plus 34m, so a kan would change the waits and is
        // refused.
        assertFalse(p.canKan(13));
    }

    @Test
    public void ruleRoundTripsAndLinksItsFlags() throws Exception {
        Rule rule = new Rule();
        // Each change call toggles a flag. The reads below show the toggled values after a round
        // trip through write and the stream constructor.
        rule.changeIppatsu();
        rule.changeWron();
        rule.change13puta();
        rule.changePoint();
        rule.setThreshold(331);
        rule.setUma(30);
        rule.setRed(1, 2, 3);
        rule.set1Game(true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        rule.write(new DataOutputStream(b));
        Rule read = new Rule(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        assertFalse(read.isIppatsu());
        assertTrue(read.isWron());
        assertFalse(read.is13puta());
        assertTrue(read.isUradora());
        assertEquals(260, read.getPoint());
        assertEquals(2, read.getRed(1));
        assertEquals(30, read.getUma(0));
        assertTrue(read.isSudden());
        // While one-game is set the threshold reads 0, yet the 331 is kept and returns once the
        // setting is cleared.
        assertEquals(0, read.getThreshold());
        read.set1Game(false);
        assertEquals(331, read.getThreshold());
        // getUma(0) reads back as 30, and the four values still sum to zero.
        assertEquals(0, read.getUma(0) + read.getUma(1) + read.getUma(2) + read.getUma(3));

        rule = new Rule();
        rule.changeUradora();
        // Kanura stays false while uradora is toggled off and back on, and after kanura and
        // kandora are both toggled.
        assertFalse(rule.isKanura());
        rule.changeUradora();
        assertFalse(rule.isKanura());
        rule.changeKanura();
        rule.changeKandora();
        assertFalse(rule.isKanura());
    }

    @Test
    public void aiGivesALegalAnswerForEachKindOfTurn() {
        Fixed table = new Fixed(new Rule());
        final List<int[]> answers = new ArrayList<>();
        PostAct post = new PostAct() {
            // Collects every answer as {seat, act, param} in the order it is posted.
            @Override public void postAct(int seat, int act, int param) {
                answers.add(new int[] { seat, act, param });
            }
        };
        Player p = table.deal(1, "123m456p789s11z23s");
        p.draw(tiles("7z")[0]);
        AI ai = new AI(table, post, 1, 0, 3);
        // Flag 4, the tsumo offer as Bot reads it, must be answered with act 2.
        ai.turn(4, -1);
        ai.turn(0x20, -1);
        ai.turn(p.actTurn(), -1);
        ai.discard(64, tiles("1s")[0], -1);
        ai.discard(0, tiles("9m")[0], -1);
        // A replay value posts its recorded act and param, as Bot.turn decodes it. (1 + 3 * 4 + 5
        // * 64) / 4 % 16 gives act 3, and / 64 gives param 5.
        ai.turn(0, 1 + 3 * 4 + 5 * 64);
        assertArrayEquals(new int[] { 1, 2, 0 }, answers.get(0));
        assertArrayEquals(new int[] { 1, 5, 0 }, answers.get(1));
        int[] turn = answers.get(2);
        // With its real flags the AI either discards (act 1) or declares richi (act 3). Either way
        // it gives up the drawn 7z, the one tile that matches nothing else in the hand.
        assertTrue(turn[1] == 1 || turn[1] == 3);
        assertEquals(tiles("7z")[0], p.getHand(turn[2]));
        assertArrayEquals(new int[] { 1, 6, 0 }, answers.get(3));
        assertArrayEquals(new int[] { 1, 0, 0 }, answers.get(4));
        assertArrayEquals(new int[] { 1, 3, 5 }, answers.get(5));

        // under richi the drawn tile goes; a called value pair is taken
        p.discard(turn[2], true);
        p.richi();
        p.draw(tiles("9m")[0]);
        ai.turn(0, -1);
        // Under richi the drawn 9m, at index 13, is the discard.
        assertArrayEquals(new int[] { 1, 1, 13 }, answers.get(6));
        table = new Fixed(new Rule());
        p = table.deal(1, "159m159p159s5577z");
        // The AI takes the offered 5z as a pon, act 7.
        new AI(table, post, 1, 0, 4).discard(p.actDisc(0, tiles("5z")[0], false), tiles("5z")[0], -1);
        assertArrayEquals(new int[] { 1, 7, 9 }, answers.get(7));

        // early in a hand with a dora, the lone north wind goes before the suits' tiles
        table = new Fixed(new Rule());
        table.drawLeft = 70;
        table.dora = tiles("5p");
        p = table.deal(1, "37m24679p45678s4z");
        p.draw(tiles("4s")[0]);
        new AI(table, post, 1, 0, 3).turn(0, -1);
        assertEquals(1, answers.get(8)[1]);
        // The 4z is chosen though the hand also holds lone tiles in the suits.
        assertEquals(tiles("4z")[0], p.getHand(answers.get(8)[2]));
    }
}
