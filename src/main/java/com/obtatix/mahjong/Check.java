package com.obtatix.mahjong;

import java.util.HashSet;
import java.util.Set;

class Check {
	private static final int[] kokushiTiles = {1, 9, 17, 25, 33, 41, 49, 50, 51, 52, 53, 54, 55};
	private boolean isKokushi;
	private final Set<Integer> waitFor = new HashSet<>();

	// hand holds the count of each tile type, indexed by tile number (suits at 1-9, 17-25,
	// 33-41, honors at 49-55)
	Check(int[] hand) {
		// checkN may leave partial waits behind when it fails, so they are cleared before seven
		// pairs is tried. Once the normal check succeeds, seven pairs and kokushi are never
		// checked.
		if (!checkN(hand)) {
			waitFor.clear();
			if (!check7(hand)) {
				checkKokushi(hand);
			}
		}
	}

	Set<Integer> getWaitFor() {
		return waitFor;
	}

	boolean isKokushi() {
		return isKokushi;
	}

	/**
	 * The hand must be exactly six pairs and one single. A second single, or any count of three or
	 * more, rejects it.
	 */
	private boolean check7(int[] hand) {
		boolean found = false;
		int wait = 0, cnt = 0;
		for (int x = 1; x < 56; x++) {
			switch (hand[x]) {
				case 0:
					break;
				case 1:
					if (wait == 0) wait = x;
					else return found;
					break;
				case 2:
					cnt++;
					break;
				default:
					return found;
			}
		}
		// the hand should contain 6 pairs and one single, with the single as winning tile
		if (cnt == 6) {
			waitFor.add(wait);
			found = true;
		}
		return found;
	}

	private void checkKokushi(int[] hand) {
		// pair should only occur once
		boolean pairFound = false;
		int wait = 0;
		for (int i = 0; i < kokushiTiles.length; i++) {
			switch (hand[kokushiTiles[i]]) {
			case 0:
				if (wait == 0) wait = kokushiTiles[i];
				else return;
				break;
			case 1:
				break;
			case 2:
				if (!pairFound) pairFound = true;
				else return;
				break;
			// there should only be at most two tiles of any kind
			default:
				return;
			}
		}
		// A missing kind needs a pair beside it, or a tile outside the thirteen is left over.
		if (wait != 0 && !pairFound) return;
		// When no kind is missing, every one of the thirteen kinds is recorded as a wait.
		if (wait != 0) waitFor.add(wait);
		else for (int x : kokushiTiles) waitFor.add(x);
		isKokushi = true;
	}

	// checks a normal hand of sets and a head, block by block
	private boolean checkN(int[] hand) {
		boolean headFound = false;
		int partialCount = 0, pairCount = 0;
		int[][] block = Tools.makeBlock(hand);
		// The loop stops at the first zero in block[0]. A count divisible by three must form
		// complete sets. A remainder of one is the single unfinished block and cannot coexist with
		// a pair block. A remainder of two may occur at most twice.
		for (int i = 0; block[0][i] != 0; i++) {
			switch (block[2][i] % 3) {
				case 0:
					if (!justMnt(hand, block[0][i], block[2][i] / 3)) return false;
					break;
				case 1:
					if (partialCount != 0 || pairCount != 0
							|| !addMnt(hand, block[0][i], block[1][i], block[2][i], false))
						return false;
					partialCount++;
					break;
				case 2:
					if (partialCount != 0 || ++pairCount > 2) return false;
					if (pairCount == 1) {
						// the specific head will affect Mentsu check
						headFound = headMnt(hand, block[0][i], (block[2][i] + 1) / 3);
						if (!addMnt(hand, block[0][i], block[1][i], block[2][i], true)
								&& !headFound) return false;
					} else {
						boolean headFound1 = headMnt(hand, block[0][i], (block[2][i] + 1) / 3);
						if (!headFound1) waitFor.clear();
						if (!headFound || !addMnt(hand, block[0][i], block[1][i], block[2][i], true)) {
							if (!headFound1) return false;
						}
					}
					break;
			}
		}
		return !waitFor.isEmpty();
	}

	// tries each tile that could complete the block and records the ones that do
	private boolean addMnt(int[] hand, int min, int max, int cnt, boolean flag) {
		// This is the number of groups expected after one tile is added. cnt 4 gives 2, a set and
		// a head. cnt 5 with flag gives 2, two sets.
		int mc = (cnt + 2) / 3;
		// whether a current waiting tile has been found
		boolean found = false;
		if (min > 48) {
			if (hand[min] < 4) {
				hand[min]++;
				found = (flag) ? justMnt(hand, min, mc) : headMnt(hand, min, mc);
				if (found) waitFor.add(min);
				hand[min]--;
			}
		} else {
			// The low four bits give the rank within a suit, so the tile below a 1 is never tried.
			// The hand[...] < 4 tests skip kinds whose four copies are all held.
			if ((min & 15) > 1) {
				if (hand[min - 1] < 4) {
					hand[min - 1]++;
					if (flag ? justMnt(hand, min - 1, mc) : headMnt(hand, min - 1, mc)) {
						waitFor.add(min - 1);
						found = true;
					}
					hand[min - 1]--;
				}
			}
			// try adding tiles for wait
			int x = min;
			do {
				if (hand[x] < 4) {
					hand[x]++;
					if (flag ? justMnt(hand, min, mc) : headMnt(hand, min, mc)) {
						waitFor.add(x);
						found = true;
					}
					hand[x]--;
				}
			} while (++x <= max);
			// x is now max + 1, and it is tried only while it is still rank 9 or lower.
			if ((x & 15) <= 9) {
				if (hand[x] < 4) {
					hand[x]++;
					if (flag ? justMnt(hand, min, mc) : headMnt(hand, min, mc)) {
						waitFor.add(x);
						found = true;
					}
					hand[x]--;
				}
			}
		}
		return found;
	}

	// this static method is recursive
	// checks whether mc sets can be made starting at x, without a head
	private static boolean justMnt(int[] hand, int x, int mc) {
		// hand is changed during the search but restored before each return.
		if(--mc < 0) return true;
		while (hand[x] == 0) x++;
		// take a triplet first, otherwise a run
		if (hand[x] >= 3) {
			hand[x] -= 3;
			boolean result = justMnt(hand, x, mc);
			hand[x] += 3;
			return result;
		}
		// Runs only exist below 48. The unused indices between suits stay zero, so a run never
		// crosses suits.
		if ((x < 48) && (hand[x] != 0) && (hand[x + 1] != 0) && (hand[x + 2] != 0)) {
			hand[x]--;
			hand[x + 1]--;
			hand[x + 2]--;
			boolean result = justMnt(hand, x, mc);
			hand[x]++;
			hand[x + 1]++;
			hand[x + 2]++;
			return result;
		}
		return false;
	}

	// this static method is recursive
	// checks whether the tiles starting at x make sets plus one head
	private static boolean headMnt(int[] hand, int x, int mc) {
		if(--mc < 0) return true;
		while (hand[x] == 0) x++;
		if(hand[x] >= 3) {
			hand[x] -= 3;
			if (headMnt(hand, x, mc)) {
				hand[x] += 3;
				return true;
			}
			// The triplet failed as a set, so two of the three are kept as the head and the rest
			// must form sets.
			hand[x]++;
			boolean result = justMnt(hand, x, mc);
			hand[x] += 2;
			return result;
		}
		if((hand[x] == 2) && justMnt(hand, x+1, mc)) return true;
		if((x < 48) && (hand[x + 1] != 0) && (hand[x + 2] != 0)) {
			hand[x]--;
			hand[x + 1]--;
			hand[x + 2]--;
			boolean result = headMnt(hand, x, mc);
			hand[x]++;
			hand[x + 1]++;
			hand[x + 2]++;
			return result;
		}
		return false;
	}
}
