package com.obtatix.mahjong;

/**
 * Interface for user interface implementation
 */
public interface MahjongUser {

	/**
	 * Callbacks into the user interface; neither returns a value to the game.
	 */
	void turn(int actFlag, int replayAct);

	void discard(int actFlag, int disc, int replayAct);
}
