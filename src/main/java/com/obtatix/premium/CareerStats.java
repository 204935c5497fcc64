/*
 * Accumulates one character's lifetime results: placement counts, score and the counters hora,
 * hoju, richi, furo and horaPoint, a per-yaku tally, and a running and best streak of first
 * places. addMatch folds one MatchStats into these totals. write and the stream constructor handle
 * the same fields in the same order, so any change to one must be mirrored in the other. clone
 * gives a copy whose arrays are separate from the original's.
 */
package com.obtatix.premium;

import com.obtatix.mahjong.Hora;
import com.obtatix.mahjong.MatchStats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class CareerStats implements Cloneable {
    /**
     * rank[i] counts matches finished in place i, with 0 as the top place; addMatch indexes it
     * with stats.rank and treats 0 as a win.
     */
    short[] rank = new short[4];
    int[] yaku = new int[Hora.Yaku.max()];
    int rating;
    int score;
    int gameCnt;
    int hora;
    int hoju;
    int richi;
    int furo;
    int horaPoint;
    private byte topStreak;
    byte maxTopStreak;

    CareerStats(int rating) {
        this.rating = rating;
    }

    CareerStats(DataInputStream in) throws IOException {
        // rating is held as an int but stored in two bytes, matching writeShort in write.
        rating = in.readShort();
        rank = new short[4];
        int i;
        for (i = 0; i < rank.length; i++) {
            rank[i] = in.readShort();
        }
        score = in.readInt();
        gameCnt = in.readInt();
        hora = in.readInt();
        hoju = in.readInt();
        richi = in.readInt();
        furo = in.readInt();
        horaPoint = in.readInt();
        // The current streak is stored as well, so a run of first places carries over between
        // sessions.
        topStreak = in.readByte();
        maxTopStreak = in.readByte();
        for (i = 0; i < yaku.length; i++) {
            yaku[i] = in.readInt();
        }
    }

    @Override
    protected CareerStats clone() {
        try {
            final CareerStats cs = (CareerStats) super.clone();
            // super.clone copies only the array references, so both arrays are cloned to keep
            // later addMatch calls on the copy from changing this object.
            cs.rank = rank.clone();
            cs.yaku = yaku.clone();
            return cs;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeShort(rating);
        for (short r : rank) {
            out.writeShort(r);
        }
        out.writeInt(score);
        out.writeInt(gameCnt);
        out.writeInt(hora);
        out.writeInt(hoju);
        out.writeInt(richi);
        out.writeInt(furo);
        out.writeInt(horaPoint);
        out.writeByte(topStreak);
        out.writeByte(maxTopStreak);
        for (int y : yaku) {
            out.writeInt(y);
        }
    }

    CareerStats addMatch(MatchStats stats) {
        rank[stats.rank]++;
        score += stats.score;
        gameCnt += stats.gameCnt;
        hora += stats.hora;
        hoju += stats.hoju;
        richi += stats.richi;
        furo += stats.furo;
        horaPoint += stats.horaPoint;
        // Example: with topStreak 2 and maxTopStreak 2, a first place gives 3 for both; any other
        // place resets topStreak to 0 but keeps maxTopStreak at 3.
        if (stats.rank != 0) {
            topStreak = 0;
        } else if (++topStreak > maxTopStreak) {
            maxTopStreak = topStreak;
        }
        // stats.yaku must have at least as many entries as Hora.Yaku.max().
        for (int i = 0; i < yaku.length; i++) {
            yaku[i] += stats.yaku[i];
        }
        return this;
    }

    /**
     * Sums the four placement counters, so this counts matches played, while gameCnt adds up
     * whatever MatchStats.gameCnt reports.
     */
    int matchCnt() {
        int cnt = 0;
        for (int i = 0; i < rank.length; i++) {
            cnt += rank[i];
        }
        return cnt;
    }
}
