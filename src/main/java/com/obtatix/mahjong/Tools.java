/*
 * Decides whether a hand, given as tile counts indexed by kind, is one tile from complete, for the
 * usual shape and for seven pairs. makeBlock splits the counts into blocks of connected indices.
 * isTemp then judges each block by its size modulo three, using the counting searches
 * cntMnt/cntJnt, the yes/no searches chkMnt/chkJnt, and amentsu for one-tile additions. Every
 * search edits the shared counts array in place and undoes each edit before returning.
 */
package com.obtatix.mahjong;

class Tools {

	// 牌の種類配列を連続する牌の種類ごとに分解する
	static int[][] makeBlock(final int[] hai) {
		// Block rows hold each block's first index, last non-zero index and tile total; unused
		// columns stay 0, which isTemp reads as the end of the list.
		int i = 0;
        int j = 1;
		final int[][] block = new int[3][15];
		do {
			if (hai[j] != 0) {
				block[0][i] = block[1][i] = j;
				block[2][i] = hai[j];
				// One zero is bridged, two in a row end the block: counts 1,1,0,1,0,0 at indices
				// 1..6 give block 1..4, total 3.
				for (;;) {
					j++;
					if (hai[j] == 0) {
						j++;
						if (hai[j] == 0) break;
					}
					block[2][i] += hai[j];
					block[1][i] = j;
				}
				i++;
			}
		} while (++j <= 41);

		// Indices 49 to 55 never join neighbours; each non-zero count is its own block.
		for (j = 49; j <= 55; j++) {
			if (hai[j] != 0) {
				block[0][i] = block[1][i] = j;
				block[2][i++] = hai[j];
			}
		}
		return block;
	}

	// 面子を数える(全牌を面子・面子候補にできる場合のみの探索)
	static int cntMnt(final int[] hai, int x, final int n) {
		int mc = 0;
        // n counts tiles from x onward not yet used or skipped; i is what remains after the set
        // being sought, and the scan stops once i goes negative.
        int i = n - 3;
        if (i < 0) {
            return 0;
        }
		for (;;) {
			switch (hai[x]) {
				case 4:
					// Leaving one of four removes three as a triplet and rescans the same index.
					hai[x] = 1;
					mc = cntMnt(hai, x, i);
					hai[x] = 4;
					return mc + 1;

				case 3:
					mc = cntMnt(hai, x + 1, i);
					// A run is tried only when the triplet branch fell short of i/3 sets.
					if (mc < i / 3 && x < 48) {
						if (hai[x + 1] == 2 && hai[x + 2] >= 2) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							final int mcn = cntMnt(hai, x, i);
							if (mcn > mc) mc = mcn;
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
						}
					}
					return mc + 1;

				case 0:
					break;

				default:
					if (x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							final int mcn = cntMnt(hai, x, i);
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
							// If the run fell short and x+1 holds three, that triplet is counted
							// instead, x's tiles are charged, and the scan resumes at x+2.
							if (mcn < i / 3 && hai[x + 1] == 3) {
								final int mcn2 = cntMnt(hai, x + 2, i - hai[x]);
								if (mcn2 > mcn) return mcn2 + 1;
							}
							return mcn + 1;
						}
					}
					break;
			}
			// A kind that starts no set is skipped and its count charged to i.
			x++;
			i -= hai[x - 1];
			if (i < 0) return mc;
		}
	}

	// 雀頭・面子を数える（全牌を雀頭・面子・面子候補にできる場合のみの探索）
	static int cntJnt(final int[] hai, int x, final int n) {
		int mc = 0;
        // A pair counts as one unit costing two tiles; once it is taken the rest goes to cntMnt,
        // so at most one pair is counted.
        int i = n - 2;
        if (i < 0) return 0;
		for (;;) {
			switch (hai[x]) {
				case 4:
					hai[x] = 1;
					mc = cntJnt(hai, x, i - 1);
					hai[x] = 4;
					if (mc < i / 3 && x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							// Alternative: two tiles of x as the pair plus a run through x, x+1,
							// x+2, counting both.
							hai[x] = 1;
							hai[x + 1]--;
							hai[x + 2]--;
							final int mcn = cntMnt(hai, x, i - 3) + 1;
							hai[x] = 4;
							hai[x + 1]++;
							hai[x + 2]++;
							if (mcn > mc) mc = mcn;
						}
					}
					return mc + 1;

				case 3:
					mc = cntJnt(hai, x + 1, i - 1);
					if (mc < i / 3 && x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							final int mcn = cntJnt(hai, x, i - 1);
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
							if (mcn > mc) mc = mcn;
						}
					}
					return mc + 1;

				case 2:
					mc = cntMnt(hai, x + 1, i);
					if (mc < i / 3 && x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							final int mcn = cntJnt(hai, x, i - 1);
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
							if (mcn > mc) mc = mcn;
						}
					}
					return mc + 1;

				case 1:
					if (x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							// A single at x starts a run, so x is passed over and only x+1 and x+2
							// are decremented.
							hai[x + 1]--;
							hai[x + 2]--;
							mc = cntJnt(hai, x + 1, i - 1);
							hai[x + 1]++;
							hai[x + 2]++;
							return mc + 1;
						}
					}
					break;

				case 0:
					break;
			}

			i -= hai[x++];
			if (i < 0) return mc;
		}
	}


	// 面子探索
	static boolean chkMnt(final int[] hai, int x, int n, int mc) {
		// Asks whether mc sets fit from x onward while skipping at most n tiles; decrementing mc
		// first pays for this level's set before any branch recurses.
		mc--;
        if (mc < 0) return true;

		boolean res;
		for (;;) {
			switch (hai[x]) {
				case 4:
					hai[x] = 1;
					res = chkMnt(hai, x, n, mc);
					hai[x] = 4;
					return res;

				case 3:
					res = chkMnt(hai, x + 1, n, mc);
					if (res) return true;
					if (x < 48) {
						if (hai[x + 1] == 2 && hai[x + 2] >= 2) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							res = chkMnt(hai, x, n, mc);
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
							return res;
						}
					}
					return false;

				case 0:
					break;

				default:
					if (x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							res = chkMnt(hai, x, n, mc);
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
							if (res) return true;
							n -= hai[x];
							if (n < 0) return false;
							// After x's tiles are skipped, a triplet at x+1 fills this level's set
							// and the search resumes at x+2.
							return hai[x + 1] == 3 && chkMnt(hai, x + 2, n, mc);
						}
					}
					break;
			}

			x++;
			n -= hai[x - 1];
			if (n < 0) return false;
		}
	}

	// 雀頭＋面子探索
	static boolean chkJnt(final int[] hai, int x, int n, int mc) {
		mc--;
        // Same contract as chkMnt, but one of the mc units must be a pair; after the pair the rest
        // goes to chkMnt.
        if (mc < 0) return true;

		boolean res;
		for (;;) {
			switch (hai[x]) {
				case 4:
					hai[x] = 1;
					res = chkJnt(hai, x, n, mc);
					hai[x] = 4;
					if (res) return true;
					if (x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x] = 1;
							hai[x + 1]--;
							hai[x + 2]--;
							res = chkMnt(hai, x, n, mc - 1);
							hai[x] = 4;
							hai[x + 1]++;
							hai[x + 2]++;
						}
					}
					return res;

				case 3:
					if (chkJnt(hai, x + 1, n, mc)) return true;
					// Leaving one of three takes two tiles as the pair.
					hai[x] = 1;
					res = chkMnt(hai, x, n, mc);
					hai[x] = 3;
					if (res) return true;
					if (x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							res = chkJnt(hai, x, n, mc);
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
							return res;
						}
					}
					return false;

				case 2:
					if (chkMnt(hai, x + 1, n, mc)) return true;
					if (x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x]--;
							hai[x + 1]--;
							hai[x + 2]--;
							res = chkJnt(hai, x, n, mc);
							hai[x]++;
							hai[x + 1]++;
							hai[x + 2]++;
							return res;
						}
					}
					return false;

				case 1:
					if (x < 48) {
						if (hai[x + 1] > 0 && hai[x + 2] > 0) {
							hai[x + 1]--;
							hai[x + 2]--;
							res = chkJnt(hai, x + 1, n, mc);
							hai[x + 1]++;
							hai[x + 2]++;
							if (res) return true;
						}
					}
					break;

				case 0:
					break;
			}

			x++;
			n -= hai[x - 1];
			if (n < 0) return false;
		}
	}

	// テンパイ判定
	static boolean isTemp(final int[] hai) {
		boolean isMnt = false;
        boolean isJnt = false;
        boolean hasAmentatsu=false;
        boolean hasKutsu=false;
        // Each flag allows one kind of defect across all blocks: a block one set short, the pair,
        // an added tile, a remainder-1 block of n sets plus a spare.
        final int[][] block = makeBlock(hai);
		for (int i = 0; block[0][i] > 0; i++) {
			final int n = block[2][i] / 3;
			switch (block[2][i] % 3) {
				case 0:
					final int mc = cntMnt(hai, block[0][i], block[2][i]);
					// More than one set short cannot be mended; four sets found end the check as
					// true, ignoring later blocks.
					if (mc + 1 < n) return false;
					if (mc == 4) return true;
					if (mc < n) {
						if (isMnt) return false;
						isMnt = true;
						if (!isJnt && chkJnt(hai, block[0][i], 1, n))  {
							isJnt = true;
						} else if (!hasAmentatsu && amentsu(hai, block[0][i], block[1][i], 1, n, false)) {
							hasAmentatsu =true;
						} else {
							return false;
						}
					}
					break;

				case 1:
					// E.g. counts 1,1,1,1 at adjacent indices: n = 1, chkMnt takes the run and
					// skips the last tile, so isMnt and hasKutsu are set.
					if (isMnt || !chkMnt(hai, block[0][i], 1, n)) {
						if (!hasAmentatsu && !isJnt && (hasKutsu && chkMnt(hai, block[0][i], 1, n) || amentsu(hai, block[0][i], block[1][i], 0, n + 1, true))) {
							isJnt = true;
                            hasAmentatsu =true;
                        } else {
							return false;
						}
					} else {
						if (n == 4) return true;
						hasKutsu = true;
						isMnt = true;
					}
					break;

				case 2:
					final int mc1 = cntMnt(hai, block[0][i], block[2][i]);
					if (mc1 + 1 < n) return false;
					if (mc1 == 4) return true;
					// Exactly n sets: first try pair plus n sets, then n+1 sets after adding one
					// tile.
					if (mc1 == n && !isJnt && (chkJnt(hai, block[0][i], 0, n + 1))) {
						isJnt = true;
					} else if (mc1 == n && !hasAmentatsu && (amentsu(hai, block[0][i], block[1][i], 0, n + 1, false))) {
                        hasAmentatsu =true;
					} else if (isMnt || hasAmentatsu || isJnt || !(amentsu(hai, block[0][i], block[1][i], 1, n + 1, true))) {
						return false;
					} else {
						isMnt = isJnt = hasAmentatsu =true;
					}
					break;
			}
		}
		return true;
	}


	// 暗刻・順子用 テンパイ判定
	private static boolean amentsu(final int[] hai, final int min, final int max, final int n, final int mc, final boolean isJnt) {
		boolean res = false;
		// Adds one tile at a candidate index, checks, removes it, and stops at the first success;
		// kinds already at four are skipped.
		if (min > 48) {
			if (hai[min] >= 4) {
				res = false;
			} else {
				hai[min]++;
				res = isJnt ? chkJnt(hai, min, n, mc) : chkMnt(hai, min, n, mc);
				hai[min]--;
			}
		} else {
			int x = min;
			// The index below min is tried only when its low four bits exceed 1.
			if (((x & 15) > 1) && (hai[x - 1] < 4)) {
				hai[x - 1]++;
				res = isJnt ? chkJnt(hai, x - 1, n, mc) : chkMnt(hai, x - 1, n, mc);
				hai[x - 1]--;
				if (res) return true;
			}

			do {
				if (hai[x] < 4) {
					hai[x]++;
					res = isJnt ? chkJnt(hai, min, n, mc) : chkMnt(hai, min, n, mc);
					hai[x]--;
					if (res) return true;
				}
			} while (++x <= max);

			// x is now max + 1, tried only when its low four bits are at most 9.
			if (((x & 15) <= 9) && (hai[x] < 4)) {
				hai[x]++;
				res = isJnt ? chkJnt(hai, min, n, mc) : chkMnt(hai, min, n, mc);
				hai[x]--;
			}
		}
		return res;
	}

	// 七対子専用 テンパイ判定（刻子は余り牌としても数える）
	static boolean isTemp7(final int[] hai) {
		// Singles and triplets are leftovers: at most two, only one triplet, and any four fails; a
		// triplet plus two singles fails at the third.
		boolean isPwa = false;
		int tamacnt = 0;
		for (int i = 1; i < 56; i++)
			switch (hai[i]) {
				case 1:
                    if (++tamacnt > 2) return false;
					break;

				case 3:
                    if (isPwa) return false;
					isPwa = true;
                    if (++tamacnt > 2) return false;
					break;

				case 4:
					return false;
			}
		return true;
	}

}
