/*
 * Holds one player's tallies for a match. update adds each game's results, endMatch fixes rank,
 * score and date, and write and the stream constructor store and reload the record in one fixed
 * field order.
 */
package com.obtatix.mahjong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class MatchStats {
    public int rank;
    public int score;
    public int gameCnt;
    public int hora;
    public int hoju;
    public int richi;
    public int furo;
    public int horaPoint;
    public int[] yaku = new int[Hora.Yaku.max()];
    public Date date = new Date();

    public MatchStats() {
    }

    /**
     * Reads the fields in exactly write's order. Counters stored as single bytes come back signed,
     * so only -128..127 survive the round trip; shorts keep -32768..32767.
     */
    public MatchStats(DataInputStream in) throws IOException {
        rank = in.readByte();
        score = in.readShort();
        gameCnt = in.readByte();
        hora = in.readByte();
        hoju = in.readByte();
        richi = in.readByte();
        furo = in.readByte();
        horaPoint = in.readShort();
        for (int i = 0; i < yaku.length; i++)
            yaku[i] = in.readInt();
        date = new Date(in.readLong());
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeByte(rank);
        out.writeShort(score);
        out.writeByte(gameCnt);
        out.writeByte(hora);
        out.writeByte(hoju);
        out.writeByte(richi);
        out.writeByte(furo);
        out.writeShort(horaPoint);
        // The yaku array length comes from Hora.Yaku.max(), so each record holds that many ints
        // (40).
        for (int i = 0; i < yaku.length; i++)
            out.writeInt(yaku[i]);
        out.writeLong(date.getTime());
    }

    /**
     * Collect single game data.
     *
     * @param result End Kyoku result code
     * @param table  Table context
     * @param seat   Player's position in Table
     */
    public void update(int result, Table table, int seat) {
        final Player player = table.getPlayer(seat);
        gameCnt++;
        // Result codes up to 2 are treated as wins: the winning seat gets hora, points and yaku
        // counts, and a deal-in is counted only for code 2 when this seat was the turn player.
        if (result <= 2) {
            if (table.getHoraPlayer() == seat) {
                hora++;
                horaPoint += player.getHora().getHoraPnt();
                for (int i = 0; i < player.getHora().getYakuCnt(); i++)
                    yaku[player.getHora().getYakuName(i).code()]++;
            } else if (result == 2 && table.getTurnPl() == seat)
                hoju++;
        }
        // richi and furo are counted for every game, whatever the result.
        if (player.getRichi() > 0)
            richi++;
        if (player.isExposed())
            furo++;
    }

    public void endMatch(int rank, int score) {
        this.rank = rank;
        this.score = score;
        date = new Date();
    }

}
