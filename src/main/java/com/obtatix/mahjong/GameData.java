/*
 * Holds per-match counters and four point totals, deep-copies them, and stores them as a fixed
 * binary record whose field order read and write must share.
 */
package com.obtatix.mahjong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GameData implements Cloneable {
	int maxGame, gameCnt, bonusCnt, anteCnt;
	int[] point = new int[4];
	byte yakitori;

	@Override
	protected GameData clone() {
		try {
			GameData gd = (GameData) super.clone();
			// Without this, the copy and the original would share one point array.
			gd.point = point.clone();
			return gd;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	void read(DataInputStream in) throws IOException {
		// Each field is a signed short, so counts beyond -32768 to 32767 change in a write-read
		// round trip.
		gameCnt = in.readShort();
		anteCnt = in.readShort();
		bonusCnt = in.readShort();
		maxGame = in.readShort();
		yakitori = in.readByte();
		for (int i = 0; i < 4; i++)
			point[i] = in.readShort();
	}

	void write(DataOutputStream out) throws IOException {
		out.writeShort(gameCnt);
		out.writeShort(anteCnt);
		out.writeShort(bonusCnt);
		out.writeShort(maxGame);
		out.writeByte(yakitori);
		for (int i = 0; i < 4; i++)
			out.writeShort(point[i]);
	}
}
