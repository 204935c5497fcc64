package com.obtatix.mahjong;

/**
 * Event callback: call backs to handle mahjong events.
 */
public interface MahjongEvent {
    /**
     * All callbacks return void; the game takes no result from them.
     */
    void newGame(boolean isReplay);
    void action(int player, int act);
    void startTurn(int player);
    void startDiscard(int disc, boolean toChan);
    void discarding(int player, int pos);
    void endGame(int result);
    void endMatch(int rank);

}
