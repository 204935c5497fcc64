package com.obtatix.mahjong;

/**
 * Event callback: call backs to handle mahjong events.
 */
public interface MahjongEvent {
    /**
     * All callbacks return void; the game takes no result from them.
     */
    void newGame(boolean isRepeat);
    void action(int pos, int act);
    void startTurn(int pl);
    void startDiscard(int pos, boolean isChan);
    void discarding(int pos, int plPos);
    void endGame(int act);
    void endMatch(int rank);

}
