package com.obtatix.premium;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keep the best score of the career among last 10, 30 or 100 matches.
 * @see CareerStats
 */
class StatsBest {
    private Ratio balance = new Ratio();
    private Ratio top = new Ratio();
    private Ratio hora = new Ratio();
    private Ratio hoju = new Ratio();

    StatsBest() {  }
    /**
     * The read order must match write().
     */
    StatsBest(DataInputStream in) throws IOException {
        balance.read(in);
        top.read(in);
        hora.read(in);
        hoju.read(in);
    }

    void write(DataOutputStream out) throws IOException {
        balance.write(out);
        top.write(out);
        hora.write(out);
        hoju.write(out);
    }

    /**
     * Update the best record.
     * @param cs Stats of last 10, 30 or 100 match.
     */
    void update(CareerStats cs) {
        // Balance and top are per match, while hora and hoju are per game. For hoju the lowest
        // ratio is kept as the best.
        balance.updateMax(cs.score, cs.matchCnt());
        top.updateMax(cs.rank[0], cs.matchCnt());
        hora.updateMax(cs.hora, cs.gameCnt);
        hoju.updateMin(cs.hoju, cs.gameCnt);
    }

    Ratio getBalance() { return balance; }
    Ratio getTop() { return top; }
    Ratio getHora() { return hora; }
    Ratio getHoju() { return hoju; }
}
