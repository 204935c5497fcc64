/*
 * Callback receiving a seat position, an action type and a tile.
 */
package com.obtatix.mahjong;

public interface PostAct {
	void postAct(int pos, int type, int t);
}
