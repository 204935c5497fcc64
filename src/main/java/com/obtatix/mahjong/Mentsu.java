/*
 * Splits a closed hand, given as counts indexed by tile code, into melds and one pair. The
 * constructor groups the hand into blocks of adjacent nonzero counts, and each decompose method
 * walks those blocks. It hands each block to a recursive matcher that tries groups in a fixed
 * order and backtracks by undoing its changes to the hand. The three decompose methods differ only
 * in that order, so calling all three can give different splits of one hand.
 */
package com.obtatix.mahjong;

class Mentsu {
	/**
	 * Lowest tile code of each block, parallel to tileCount.
	 */
	private final int[] minTile = new int[14];
	/**
	 * Total tiles in each block; a 0 entry ends the list, so it has one slot more than minTile.
	 */
	private final int[] tileCount = new int[15];
	// slots 0-3 hold the melds (0x40 marks a triplet), slot 4 holds the pair
	private int[] meldBuf;
	/**
	 * Next free meld slot in meldBuf; matchers bump it as recursion unwinds, so deeper groups are
	 * stored first.
	 */
	private int meldCount;

	Mentsu(int[] hand) {
		int i = 0;
		int x = 1;
		do {
			if (hand[x] != 0) {
				minTile[i] = x;
				tileCount[i] = hand[x];
				// A suited run ends at the first zero count, so adjacent codes form one block;
				// e.g. counts 2,1,1 at codes 1-3 with 0 at code 4 give minTile 1 and tileCount 4.
				while (hand[++x] != 0)
					tileCount[i] += hand[x];
				i++;
			}
		} while (++x <= 41);

		// Codes 49-55 never join a sequence, so each nonzero code is its own block.
		x = 49;
		do {
			if (hand[x] != 0) {
				minTile[i] = x;
				tileCount[i] = hand[x];
				i++;
			}
		} while (++x <= 55);
		tileCount[i] = 0;
	}

	/**
	 * Prefers triplet, then pair, then sequence; returns null when a block cannot be split,
	 * otherwise meldBuf with unused slots left 0. The hand is changed during matching but restored
	 * before return.
	 */
	int[] decomposeKoutsuFirst(int[] hand) {
		meldBuf = new int[5];
		meldCount = 0;

		int i = 0;
		while (tileCount[i] != 0) {
			// A block of 3k tiles holds k melds, 3k+2 holds k melds plus the pair, 3k+1 never
			// splits; e.g. 5 tiles give (5+1)/3 = 2 groups, one being the pair.
			switch (tileCount[i] % 3) {
			case 0:
				if (!matchKoutsuShuntsu(hand, minTile[i], tileCount[i] / 3))
					return null;
				break;
			case 1:
				return null;
			case 2:
				// A second block needing a pair means two pairs, which is rejected.
				if (meldBuf[4] != 0
						|| !matchKoutsuJanShuntsu(hand, minTile[i],
								(tileCount[i] + 1) / 3))
					return null;
			}
			i++;
		}
		return meldBuf;
	}

	/**
	 * Same walk, but the pair block tries pair, sequence, triplet and other blocks try sequence
	 * before triplet.
	 */
	int[] decomposeShuntsuFirst(int[] hand) {
		meldBuf = new int[5];
		meldCount = 0;

		int i = 0;
		while (tileCount[i] != 0) {
			switch (tileCount[i] % 3) {
			case 0:
				if (!matchShuntsuKoutsu(hand, minTile[i], tileCount[i] / 3))
					return null;
				break;
			case 1:
				return null;
			case 2:
				if (meldBuf[4] != 0
						|| !matchJanShuntsuKoutsu(hand, minTile[i],
						(tileCount[i] + 1) / 3))
					return null;
			}
			i++;
		}
		return meldBuf;
	}

	/**
	 * Same walk, trying sequence, then triplet, then pair.
	 */
	int[] decomposeShuntsuJanFirst(int[] hand) {
		meldBuf = new int[5];
		meldCount = 0;

		int i = 0;
		while (tileCount[i] != 0) {
			switch (tileCount[i] % 3) {
			case 0:
				if (!matchShuntsuKoutsu(hand, minTile[i], tileCount[i] / 3))
					return null;
				break;
			case 1:
				return null;
			case 2:
				if (meldBuf[4] != 0
						|| !matchShuntsuKoutsuJan(hand, minTile[i],
						(tileCount[i] + 1) / 3))
					return null;
			}
			i++;
		}
		return meldBuf;
	}

	/**
	 * Places mc groups, one of them the pair, from code x upward. The lowest remaining tile must
	 * start some group, so only groups starting at x are tried; each try is undone, and a group is
	 * recorded only after the rest succeeds.
	 */
	private boolean matchKoutsuJanShuntsu(int[] hand, int x, int mc) {
		if (--mc < 0)
			return true;

		while (hand[x] == 0)
			x++;

		if (hand[x] >= 3) {
			hand[x] -= 3;
			boolean b = matchKoutsuJanShuntsu(hand, x, mc);
			hand[x] += 3;
			if (b) {
				meldBuf[meldCount++] = x | 0x40;
				return true;
			}
		}
		if (hand[x] >= 2) {
			hand[x] -= 2;
			// Once the pair is taken, the rest goes to the pair-free matcher.
			boolean b = matchKoutsuShuntsu(hand, x, mc);
			hand[x] += 2;
			if (b) {
				meldBuf[4] = x;
				return true;
			}
		}
		// Codes 48 and up never start a sequence.
		if (x < 48 && hand[x + 1] != 0 && hand[x + 2] != 0) {
			hand[x]--;
			hand[x + 1]--;
			hand[x + 2]--;
			boolean b = matchKoutsuJanShuntsu(hand, x, mc);
			hand[x]++;
			hand[x + 1]++;
			hand[x + 2]++;
			if (b) {
				meldBuf[meldCount++] = x;
				return true;
			}
		}
		return false;
	}

	private boolean matchJanShuntsuKoutsu(int[] hand, int x, int mc) {
		if (--mc < 0)
			return true;

		while (hand[x] == 0)
			x++;

		if (hand[x] >= 2) {
			hand[x] -= 2;
			boolean b = matchShuntsuKoutsu(hand, x, mc);
			hand[x] += 2;
			if (b) {
				meldBuf[4] = x;
				return true;
			}
		}
		if (x < 48 && hand[x + 1] != 0 && hand[x + 2] != 0) {
			hand[x]--;
			hand[x + 1]--;
			hand[x + 2]--;
			boolean b = matchJanShuntsuKoutsu(hand, x, mc);
			hand[x]++;
			hand[x + 1]++;
			hand[x + 2]++;
			if (b) {
				meldBuf[meldCount++] = x;
				return true;
			}
		}
		if (hand[x] >= 3) {
			hand[x] -= 3;
			boolean b = matchJanShuntsuKoutsu(hand, x, mc);
			hand[x] += 3;
			if (b) {
				meldBuf[meldCount++] = x | 0x40;
				return true;
			}
		}
		return false;
	}

	private boolean matchShuntsuKoutsuJan(int[] hand, int x, int mc) {
		if (--mc < 0)
			return true;

		while (hand[x] == 0)
			x++;

		if (x < 48 && hand[x + 1] != 0 && hand[x + 2] != 0) {
			hand[x]--;
			hand[x + 1]--;
			hand[x + 2]--;
			boolean b = matchShuntsuKoutsuJan(hand, x, mc);
			hand[x]++;
			hand[x + 1]++;
			hand[x + 2]++;
			if (b) {
				meldBuf[meldCount++] = x;
				return true;
			}
		}
		if (hand[x] >= 3) {
			hand[x] -= 3;
			boolean b = matchShuntsuKoutsuJan(hand, x, mc);
			hand[x] += 3;
			if (b) {
				meldBuf[meldCount++] = x | 0x40;
				return true;
			}
		}
		if (hand[x] >= 2) {
			hand[x] -= 2;
			boolean b = matchShuntsuKoutsu(hand, x, mc);
			hand[x] += 2;
			if (b) {
				meldBuf[4] = x;
				return true;
			}
		}
		return false;
	}

	/**
	 * Pair-free matcher: if a triplet of x fits but the rest then fails, it returns false without
	 * trying a sequence from x.
	 */
	private boolean matchKoutsuShuntsu(int[] hand, int x, int mc) {
		if (--mc < 0)
			return true;

		while (hand[x] == 0)
			x++;

		if (hand[x] >= 3) {
			hand[x] -= 3;
			boolean b = matchKoutsuShuntsu(hand, x, mc);
			hand[x] += 3;
			if (b) {
				meldBuf[meldCount++] = x | 0x40;
				return true;
			}
			return false;
		}
		if (x < 48 && hand[x + 1] != 0 && hand[x + 2] != 0) {
			hand[x]--;
			hand[x + 1]--;
			hand[x + 2]--;
			boolean b = matchKoutsuShuntsu(hand, x, mc);
			hand[x]++;
			hand[x + 1]++;
			hand[x + 2]++;
			if (b) {
				meldBuf[meldCount++] = x;
				return true;
			}
		}
		return false;
	}

	private boolean matchShuntsuKoutsu(int[] hand, int x, int mc) {
		if (--mc < 0)
			return true;

		while (hand[x] == 0)
			x++;

		if (x < 48 && hand[x + 1] != 0 && hand[x + 2] != 0) {
			hand[x]--;
			hand[x + 1]--;
			hand[x + 2]--;
			boolean b = matchShuntsuKoutsu(hand, x, mc);
			hand[x]++;
			hand[x + 1]++;
			hand[x + 2]++;
			if (b) {
				meldBuf[meldCount++] = x;
				return true;
			}
		}
		if (hand[x] >= 3) {
			hand[x] -= 3;
			boolean b = matchShuntsuKoutsu(hand, x, mc);
			hand[x] += 3;
			if (b) {
				meldBuf[meldCount++] = x | 0x40;
				return true;
			}
		}
		return false;
	}
}
