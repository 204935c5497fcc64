package com.obtatix.mahjong;

/**
 * Empty bodies for every MahjongEvent callback, so a listener can extend this and override only
 * the events it needs.
 */
public class MahjongEventAdapter implements MahjongEvent {

    @Override
    public void newGame(boolean isReplay) {
        // do nothing
    }

    @Override
    public void action(int player, int act) {
        // do nothing
    }

    @Override
    public void startTurn(int player) {
        // do nothing
    }

    @Override
    public void startDiscard(int disc, boolean toChan) {
        // do nothing
    }

    @Override
    public void discarding(int player, int pos) {
        // do nothing
    }

    @Override
    public void endGame(int result) {
        // do nothing
    }

    @Override
    public void endMatch(int place) {
        // do nothing
    }
}
