package com.obtatix.mahjong;

/**
 * Interface for user interface implementation
 */
public interface MahjongUser {

	/**
	 * Callbacks into the user interface; neither returns a value to the game.
	 */
	void turn(int tile, int drawLeft);

	void discard(int plPos, int tl, int n);
}
