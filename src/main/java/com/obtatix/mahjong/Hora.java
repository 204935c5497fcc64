/*
 * Decides whether a hand wins and scores it. judge adds the winning tile and tests yakuman
 * patterns first; otherwise it picks the set split with the most fan, breaking ties by fu, then
 * adds situational yaku and dora. All results live in fields that each judge call resets (fan, fu,
 * yakuList, isYM, isPin, bCnt), and calScore must run afterwards to turn them into horaPnt and
 * move points in the table's balance array. Sets are handled as a sorted five-int array: four set
 * codes, then the pair tile.
 */
package com.obtatix.mahjong;

import java.util.LinkedList;
import java.util.List;

public class Hora {
	
	Hora(Table table, Player player) {
		this.table = table;
		this.player = player;
	}
	
	public int getFan() {
		return fan;
	}
	
	public int getFu() {
		return fu;
	}
	
	public int getYakuCnt() {
		return yakuList.size();
	}
	
	public Yaku getYakuName(int i) {
		return yakuList.get(i).name;
	}
	
	public int getYakuFan(int i) {
		return yakuList.get(i).fan;
	}

	public boolean isYM() {
		return isYM;
	}
	
	public int getHoraPnt() {
		return horaPnt;
	}
	
	public int getMangan() {
		return mangan;
	}

    /**
     * Returns true only if fan exceeds bCnt, the fan that cannot make a hand qualify on its own.
     * counts is left unchanged because the winning tile is added to a clone. Yakuman cases return
     * early and skip riichi, dora and the other situational yaku.
     */
    boolean judge(int[] counts, int tile, boolean isKokushi, boolean isRon, boolean ai) {
        int[] mnt;
        int[] hand;
		this.isRon = isRon;
		// add winning tile to tiles on hand
		hand = counts.clone();
		hand[tile]++;
		// clear yaku
		yakuList.clear();
		bCnt = 0;
		fan = 0;
		isYM = false;
		// blessings are not checked for ai
		if (!ai) {
			// Awarded only on a first-turn self-draw that is not a rinshan draw; the dealer seat
			// gets YTENH and other seats get YCHIH.
			if (table.is1st() && !isRon && !table.isRin()) {
				addYM(player.getPos() == table.getDealer() ? Yaku.YTENH : Yaku.YCHIH, 4);
			}
        }
		// kokushi
		if (isKokushi) {
			addYM(Yaku.YKOKU, 4);
			return true;
		}
		// standard hands
		Mentsu mentsu = new Mentsu(hand);
		// The triplet-first split is the baseline; null means there is no four-sets-and-pair
		// split, so the seven-pairs branch runs instead.
		int[] hmnt = mentsu.decomposeKoutsuFirst(hand);
		if (hmnt != null) {
			mnt = addMeld(hmnt);
			// mnt is sorted ascending, so a bound on mnt[0] or mnt[1] also holds for every later
			// set; for example, mnt[0] > 112 puts all four sets above 112.
			if (mnt[0] > 112 && mnt[4] > 48)
				addYM(Yaku.YTSUI, 4);
			if (mnt[1] == 117)
				addYM(Yaku.YDAI3, 4);
			else if (mnt[0] == 113 && mnt[3] == 116)
				addYM(Yaku.YDAI4, 4);
			else if (mnt[4] >= 49 && mnt[4] <= 52 &&
			((mnt[0] >= 113 && mnt[2] <= 116) || (mnt[1] >= 113 && mnt[3] <= 116)))
				addYM(Yaku.YSHO4, 4);
			else if (chinro(mnt))
				addYM(Yaku.YCHIR, 4);
			else if (ryuiso(mnt))
				addYM(Yaku.YRYUI, 4);
			else if (player.getMeldCnt() == 0) {
				// churen reads the winning tile's suit, so it is only called for a closed hand
				// whose winning tile is below 48.
				if (tile < 48 && churen(hand, tile))
					addYM(Yaku.YCHUR, 4);
			}
			// four kan
			if (player.getKanCnt() == 4)
				addYM(Yaku.Y4KAN, 4);
			// concealed 4 koutsu
			if (!player.isExposed() && mnt[0] > 64) {
				// On ron, four concealed triplets count only when the winning tile is the pair
				// tile.
				if (mnt[4] == tile || !isRon)
					addYM(Yaku.Y4ANK, 4);
			}
			// at least 1 yakuman found
			if (isYM) return true;
			else {
                // non yakuman
                judgeA(mnt, tile, isRon);
                // judgeA must run before CalFu because it sets isPin, which CalFu reads to skip fu
                // counting.
                CalFu(hmnt, tile, isRon);
                //// alternative combinations
                for (int i = 0; i < 2; i++) {
                	int[] cand;	// candidate
                	if (i == 0)
	                	cand = mentsu.decomposeShuntsuFirst(hand);
                	else
	                	cand = mentsu.decomposeShuntsuJanFirst(hand);
                	// A candidate is rescored only if its second set or its pair differs from the
                	// current best; otherwise it would give the same result.
                	if (hmnt[1] != cand[1] || hmnt[4] != cand[4]) {
	                	int maxfan = fan;
	                	int maxfu = fu;
	                	fan = 0;
	                	yakuList.clear();
	                	mnt = addMeld(cand);
	                	judgeA(mnt, tile, isRon);
	                	// A candidate replaces the best when it has more fan, or equal fan and
	                	// more fu; fu is computed only when fan did not drop.
	                	if (fan >= maxfan) {
	                		CalFu(cand, tile, isRon);
	                		// if more points is up or same points but more fu is up
	                		if (fan > maxfan || fu > maxfu)
	                			hmnt = cand;
	                	}
	                	// If the candidate was rejected, the best split is rescored so that fan,
	                	// fu, isPin and yakuList all describe hmnt again.
	                	if (hmnt != cand) {
	                		fan = 0;
	                		yakuList.clear();
	                		mnt = addMeld(hmnt);
	                		judgeA(mnt, tile, isRon);
	                		CalFu(hmnt, tile, isRon);
	                	}
                	}
                }
    			// After the loop, mnt always comes from the split held in hmnt, so judgeB sees the
    			// same sets that the chosen fu was computed from.
    			judgeB(mnt);
			}
		}
		// seven pairs
		else {
			// chitoi sets fu itself; CalFu is not called on this path.
			chitoi(hand);
			if (isYM) return true;
		}
		if (player.getRichi() != 0) {
			// richi, double richi, ippatsu
			if ((player.getRichi() & 2) != 0)
				addYaku(Yaku.YWRIC, 2);
			else
				addYaku(Yaku.YRICH, 1);
			// Bit 2 of the riichi state selects double riichi and bit 4 adds ippatsu; ippatsu also
			// raises bCnt, so it cannot qualify a hand on its own.
			if ((player.getRichi() & 4) != 0){
				addYaku(Yaku.YIPPA, 1);
				bCnt++;
			}
		}
		// rinshan or chankan, haitei or houtei
		if (table.isRin())
			addYaku(isRon ? Yaku.YCHAN : Yaku.YRINS, 1);
		else if (table.getDrawLeft() == 0)
			addYaku(isRon ? Yaku.YHOTE : Yaku.YHAIT, 1);
		// fully concealed self-draw
		if (!player.isExposed() && !isRon)
			addYaku(Yaku.YMENZ, 1);
		// dora
		int dc = calDora(hand);
		// Dora raise bCnt by the same amount, so they never count toward the minimum.
		if (dc > 0) {
			addYaku(Yaku.YDORA, dc);
			bCnt += dc;
		}
		// two fan minimum
		if (table.is2Fan()) bCnt++;
		// Example: riichi (1) plus two dora gives fan 3 against bCnt 2, which wins; under the
		// two-fan rule bCnt becomes 3 and the same hand fails.
		return fan > bCnt;
	}
	
	/**
	 * The first yakuman wipes all ordinary yaku and fan; each later yakuman adds to the total.
	 */
	private void addYM(Yaku y, int f) {
		if (!isYM) {
			isYM = true;
			fan = 0;
			yakuList.clear();
		}
		addYaku(y, f);
	}

	/**
	 * Open hands get one fan less for these yaku.
	 */
	private void addYS(Yaku y, int f) {
		addYaku(y, player.isExposed() ? f-1 : f);
	}

	private void addYaku(Yaku y, int f) {
		fan += f;
		yakuList.add(new YakuData(y, f));
	}

	/**
	 * Builds the four-set array from the player's open melds and from the concealed sets taken off
	 * the end of mnt, insertion-sorted ascending, with the pair copied to index 4. Open meld codes
	 * above 128 are folded into the 64..127 range by keeping the low six bits and setting 0x40;
	 * for example, 0x93 becomes 0x53.
	 */
	private int[] addMeld(int[] mnt) {
		int[] meld = new int[5];
		for (int i = 0; i < 4; i++) {
			int j;
			// one meld at a time
			int x;
			if (i >= player.getMeldCnt()) {
				x = mnt[3 - i];
			} else {
				x = player.getMeld(i) & 0xff;
				if (x > 128) x = (x & 0x3f) | 0x40;
			}
			// inserting insertion sort
			for (j = 3; x < meld[j]; j--); 	// search for insertion point
			// Each insertion shifts the entries below the insertion point down one place and drops
			// meld[0], which is always a leftover zero.
			do {							// swap in and shift over
				int y = meld[j];
				meld[j] = x;
				x = y;
			} while (--j >= 0);
		}
		meld[4] = mnt[4];
		return meld;
    }

	private void chitoi(int[] hand) {
		int i, j;
		// find the pairs
		int[] t = new int[7];
		// Collects the seven pair tiles in ascending order.
		for (i = j = 0; i < 56; i++)
			if (hand[i] == 2) t[j++] = i;
		// all honours
		if (t[0] > 48) addYM(Yaku.YTSUI, 4);
		if (!isYM) {
	        // chii toi
	        addYaku(Yaku.YCHIT, 2);
	        fu = 25;
	        // Bits 0x30 group the tiles. Because t is sorted, if the first and last pairs share
	        // those bits then all seven pairs do, and the else branch scores a one-group flush.
	        if (((t[0] ^ t[6]) & 0x30) != 0) {
	            for (i = 0; i < 7; i++)
	                if (t[i] > 48 || (t[i]&7) == 1) break;
	            if (i == 7) {
	                // all simples
	                addYaku(Yaku.YTANY, 1);
	                return;
	            }
	            // one suit plus honours
	            for (i = 1; ((t[0] ^ t[i]) & 0x30) == 0; i++);
	            if (t[i] > 48) addYaku(Yaku.YHONI, 3);
	            // Honroutou needs every pair below 48 to pass the terminal test of low three bits
	            // equal to 1.
	            for (i = 0; t[i] < 48; i++)
	                if ((t[i]&7) != 1){return;}
	            // honroutou
	            addYaku(Yaku.YHONR, 2);
	        } else {
				// same suit
	            for (i = 0; i < 7; i++)
	                if ((t[i]&7) == 1) break;
	            if (i == 7) addYaku(Yaku.YTANY, 1);
	        	addYaku(Yaku.YCHIN, 6);
	        }
		}
	}

	/**
	 * True when all sets lie in 64..112, the pair is at most 48, and all five values have low
	 * three bits equal to 1.
	 */
	private boolean chinro(int[] mnt) {
		boolean result = false;
		if (mnt[0] >= 64 && mnt[3] <= 112 && mnt[4] <= 48) {
		        for (int i = 0; i < 5; i++)
		            if ((mnt[i]&7) != 1) {return result;}
		            result = true;
		        }
		return result;
	}

	/**
	 * Merge-walks the sorted sets against the sorted table m; a set not found in m ends the walk
	 * with false. Once all four sets match, the pair is looked up in the low six bits of m from
	 * index 1.
	 */
	private boolean ryuiso(int[] mnt) {
		boolean result = false;
		// sets allowed in all green; from index 1 on, the low bits also give the pair tiles
		int[] m = {0x12, 0x52, 0x53, 0x54, 0x56, 0x58, 0x76, 0x7f};
		for (int i = 0, j = 0; ; ) {
			if (m[j] < mnt[i]) {
				j++;
				continue;
			}
			if (m[j] ==  mnt[i]) {
				if (++i < 4) continue;
	 			for (j = 1; (m[j]&0x3f) < mnt[4]; j++);
	 			if ((m[j]&0x3f) == mnt[4])
					result = true;
				return result;
				}
	 		break;
	 	}
		return result;
	}

	/**
	 * Needs at least three of the suit's tiles at offsets 1 and 9, then counts upward from offset
	 * 1 until it reaches an empty slot. Landing on offset 10 means offsets 1 to 9 are all held;
	 * for example, with suit 0x10 and every tile from 0x11 to 0x19 held, the count stops at 0x1a,
	 * whose low nibble is 10.
	 */
	private boolean churen(int[] hand, int tile) {
		boolean result = false;
		int i;
		i = (tile & 0x30) | 1;
		if (hand[i] < 3) return result;
		if (hand[i+8] < 3) return result;
		do 	i++;
		while (hand[i] > 0);
		if ((i & 0xf) == 10) 
			result = true;
		return result;
	}

	/**
	 * Adds pattern yaku from the sorted sets and sets isPin. If mnt[0] is at least 64, every set
	 * is, and toitoi applies; otherwise the sequence yaku are checked, and the tail that checks
	 * sanshoku doukou and sanankou is reached only when mnt[1] is at least 48.
	 */
	private void judgeA(int[] mnt, int tile, boolean isRon) {
		int i;
		isPin = false;
		if (mnt[0] >= 64) {
			if (mnt[4] >= 48 || (mnt[4]&7) == 1) {
				// honroutou: only terminal or honour triplets
				for (i = 0; ; i++) {
					if (i >= 4 || mnt[i] > 112) {
						addYaku(Yaku.YHONR, 2);
						break;
					}
					if ((mnt[i]&7) != 1) break;
				}
			}
			addYaku(Yaku.YTOIT, 2);
		} else {
			if (mnt[4] >= 48 || (mnt[4]&7) == 1) {
				boolean honor;
				if (mnt[4] > 48)
					honor = true;
				else
					honor = false;
				// every set must hold a terminal or an honour
				for (i = 0; i < 4; i++)
					if (mnt[i] > 112) {
						honor = true; break;
					}
					else if ((mnt[i] & 7) == 1 || ((mnt[i]&0x47) == 7))
						continue;
					else break;
				// The check passes when all four sets passed, or when the loop stopped at a set
				// above 112, since every later set is then above 112 too.
				if (i == 4 || mnt[i] > 112) {
					if (honor) {
						addYS(Yaku.YHONC, 2);
					}
					else {
						addYS(Yaku.YJUNC, 3);
					}
				}
			}
			if (mnt[3] >= 48 || player.isExposed())
				{}
			else {
				// Pinfu needs a pair worth no fanpai and, on self-draw, the tsumopin rule. The
				// wait counts only when the winning tile starts a sequence with low nibble below 7
				// or ends one with low nibble above 3.
				if (player.getFanpai(mnt[4]) == 0 && (isRon || table.getRule().isTsumopin()))
					for (i = 0; i < 4; i++)
						// two-sided wait on a sequence
						if ((mnt[i] == tile && (tile&0x0f) < 7) || 
								(mnt[i]+2 == tile && (tile&0x0f) > 3)) {
						addYaku(Yaku.YPINH, 1);
						isPin = true;
						break;
					}
				// Two pairs of identical sets give ryanpeikou; the return skips the sanshoku,
				// ittsu and iipeikou checks.
				if (mnt[0] == mnt[1] && mnt[2] == mnt[3] && mnt[1] != mnt[2]){
					addYaku(Yaku.YRYAN, 3);
					return;
				}
			}
			// Sets 16 apart are the same set in neighbouring groups (sanshoku); sets 3 apart
			// within one group form ittsu.
			if (mnt[2] >= 48){}
			else if (mnt[0]+16 == mnt[1] && (mnt[1]+16 == mnt[2] || mnt[1]+16 == mnt[3])
				|| mnt[2]+16 == mnt[3] && (mnt[0]+16 == mnt[2] || mnt[1]+16 == mnt[2])) {
				addYS(Yaku.YSANS, 2);
			}
			else if (mnt[0]+3 == mnt[1] && (mnt[1]+3 == mnt[2] || mnt[1]+3 == mnt[3])
					|| mnt[2]+3 == mnt[3] && (mnt[0]+3 == mnt[2] || mnt[1]+3 == mnt[2])) {
				addYS(Yaku.YITTS, 2);
			}
			if (mnt[1] >= 48){}
			else {
				if (!player.isExposed() && (mnt[0] == mnt[1] || mnt[1] == mnt[2] || mnt[2] == mnt[3])){
					addYaku(Yaku.YIPEK, 1);
				}
				return;
			}
		}
		if (mnt[0] < 80 && mnt[0]+16 == mnt[1] && (mnt[1]+16 == mnt[2] || mnt[1]+16 == mnt[3])
			|| 	mnt[3] < 112 && mnt[2]+16 == mnt[3] && (mnt[0]+16 == mnt[2] || mnt[1]+16 == mnt[2])) 
			addYaku(Yaku.YDOPO, 2);
		// hasHonor starts true only if no set is at or below 48; in that case one open meld (bit
		// 0x40) is tolerated, but a second open meld, or any open meld when hasHonor starts false,
		// returns without sanankou.
		boolean hasHonor;
		if (mnt[0] > 48)
			hasHonor = true;
		else
			hasHonor = false;
		boolean hasChi = false;
		for (i = 0; i < player.getMeldCnt(); i++) {
			// check open meld
			if ((player.getMeld(i)&0x40) != 0) {
				if (!hasHonor) return;
				else hasHonor = false;
			}
			if ((player.getMeld(i)&0xff) == mnt[0] && mnt[0] < 48)
				hasChi = true;
		}
		// On ron with no tolerance left, sanankou is kept only if the tile is the pair or lies
		// within mnt[0]..mnt[0]+2 of a lowest set that is not an open meld.
		if (isRon && !hasHonor && tile != mnt[4] && (hasChi || tile < mnt[0] || tile > mnt[0]+2))
			return;
		addYaku(Yaku.Y3ANK, 2);
	}

	/**
	 * x is the pair's group, or the first set's group when the pair is in group 0x30; the flush
	 * loop stops at the first set in another group unless that set is above 112.
	 */
	private void judgeB(int[] mnt) {
		int i, j;
		boolean hasHonor = false;
		int x = mnt[4] & 0x30;
		i = 0;
		if (x == 0x30) {
			hasHonor = true;
			x = mnt[0] & 0x30;
			i = 1;
		}
		// one suit, with or without honours
		for (; ; i++) {
			if (mnt[i] > 112)
				hasHonor = true;
			else if ((mnt[i]&0x30) != x)
				break;
			else if (i < 3)
				continue;
			if (hasHonor){
				addYS(Yaku.YHONI, 3);
			} else {
				addYS(Yaku.YCHIN, 6);
			}
			break;
		}
		if (mnt[4] < 48 && (mnt[4]&7) != 1) {
			for (i = 0; i < 4; i++)
				if (mnt[i] > 112 || (mnt[i]&0x47) == 7 || (mnt[i]&7) == 1)
					break;
			if (i == 4) {
				// tanyao
				addYaku(Yaku.YTANY, 1);
				// kuitan
				if (player.isExposed())
					if (!table.getRule().isKuitan())
						bCnt++;
			}
		}
		if (mnt[2] >= 117 && mnt[4] >= 53)
			addYaku(Yaku.YSHO3, 2);
		if (player.getKanCnt() == 3)
			addYaku(Yaku.Y3KAN, 2);
		// Fanpai is summed from getFanpai over each set's low six bits.
		for (i = j = 0; i < 4; i++)
			j += player.getFanpai(mnt[i]&0x3f);
		if (j != 0)
			addYaku(Yaku.YFANP, j);
	}

	/**
	 * Counting starts at 10 (15 for a closed ron) and the total is rounded by (fu+4)/5*10; for
	 * example, 16 becomes 40 and 15 becomes 30.
	 */
	private void CalFu(int[] hmnt, int tile, boolean isRon) {
        int i;
		fu = isRon && !player.isExposed() ? 15 : 10;
		if (isPin || fan >= 5) {} // no fu counting
		else {
			// The concealed sets are the first 4-meldCnt entries of hmnt; a value above 64 adds 4
			// in group 0x30 or with low three bits 1, and 2 otherwise.
			for (i = 0; i < (4-player.getMeldCnt()); i++)
				// concealed triplet
				if (hmnt[i] > 64) 
					fu += (hmnt[i]&0x30) == 0x30 || (hmnt[i]&7) == 1 ? 4 : 2;
			for (i = 0; i < player.getMeldCnt(); i++) {
				int x = player.getMeld(i)&0xff;
				// Open meld codes above 192 weigh 4, those above 128 weigh 8, and others weigh 1,
				// doubled in group 0x30 or with low three bits 1.
				if (x > 64) {
					// open meld
					x = (x > 192 ? 4 : (x > 128 ? 8 : 1)) * (
						(x&0x30) == 0x30 || (x&7) == 1 ? 2 : 1);
					fu += x;
				}
			}
            if (hmnt[4] == tile) {
                fu++;
            }
            else {
                // winning tile completes no concealed sequence
                boolean flg = true;
                // Only the middle wait and the low-nibble-7 and low-nibble-1 edge waits add 1;
                // other matches just clear flg.
                for (i = 0; i < (4-player.getMeldCnt()); i++){
                    if (hmnt[i] == tile) {
                        flg = false;
                        if ((hmnt[i]&0x0f) != 7) continue;
                        fu++;
                        break;
                    }
                    if (hmnt[i]+1 == tile) {
                    	fu++;
                    	flg = false;
                    	break;
                    }
                    else if (hmnt[i]+2 == tile) {
                    	flg = false;
                    	if ((hmnt[i]&0x0f) != 1) continue;
                    	fu++;
                    	break;
                    }
                }
                // On ron with no concealed set taking the tile, the triplet it completes is scored
                // lower: 1 less, or 2 less in group 48 and up or with low three bits 1.
                if (isRon && flg){
                    fu--;
                    if (tile > 48 || (tile&7) == 1) fu--;
                }
            }
            if (!isRon) 
                fu++;		// tsumo
            fu += player.getFanpai(hmnt[4]);
            // A total of exactly 10 is raised to 15 so that it rounds to 30 rather than 20.
            if (fu == 10)
            	fu = 15;
        }
        fu = (fu+4)/5 * 10;
    }

	/**
	 * Adds the hand's counts into the array from getMeldTile, then sums the count at each dora;
	 * ura-dora count only after riichi.
	 */
	private int calDora(int[] hand) {
		int i, d = 0;
		int[] tileCounts = player.getMeldTile();
		for (i = 0; i < 56; i++)
			tileCounts[i] += hand[i];
		for (i = 0; i < table.getDoraCnt(); i++)
			d += tileCounts[Table.getDora(table.getDoraInd(i))];
        if (player.getRichi() != 0) {
            for (i = 0; i < table.getUraCnt(); i++)
                d += tileCounts[Table.getDora(table.getUraInd(i))];
        }
		return d;
	}

    /**
     * First-turn check for Y13PU: scanning from index 1, it fails on any count above 2, a second
     * pair, or a tile below 48 with a tile held at +1 or +2, and succeeds with exactly one pair.
     * It resets isYM so that addYM starts a fresh list, and resets isRon so that calScore pays the
     * win as a self-draw.
     */
    boolean jShisan(int[] tile) {
		boolean result = false;
		// first turn only
		if (!table.is1st() || table.isRin()) return result;
		int j = 0;
		for (int i = 1; i < 56; i++) {
			// a triplet or more, a second pair, or adjacent tiles
			if (tile[i] > 2 
			|| tile[i] == 2 && ++j >= 2
			|| (i < 48 && tile[i] != 0
				&& (tile[i+1] != 0 || tile[i+2] != 0)))
				return result;
		}
		// exactly one pair
		if (j == 1) {
			isYM = false;
			isRon = false;
			addYM(Yaku.Y13PU, 1);
			result = true;
		}
		return result;
	}

	/**
	 * Turns fan and fu into a base pnt and a mangan level from 0 to 5, then pays it out. Below
	 * five fan, pnt = fu*4/10 << fan; for example, 30 fu and 3 fan give 12<<3 = 96, and pnt is
	 * capped at 200. Yakuman give fan*200, capped at 800 unless the double-yakuman rule is on.
	 */
	void calScore(int ante, int bonus) {
		int pnt;
		int[] balance = table.getBalance();
		// score limits
		if (isYM) {
			mangan = 5;
			pnt = fan > 4 && !table.getRule().isWyakuman() ? 800 : fan * 200;
		} else if (fan >= 13) {
			mangan = 5;
			pnt = 800;
		} else if (fan >= 11) {
			mangan = 4;
			pnt = 600;
		} else if (fan >= 8) {
			mangan = 3;
			pnt = 400;
		} else if (fan >= 6) {
			mangan = 2;
			pnt = 300;
		} else if (fan >= 5) {
			mangan = 1;
			pnt = 200;
		} else {
			mangan = 0;
			if (fu == 20 && player.isExposed() && table.getRule().isFuro())
				fu = 30;
			pnt = (fu * 4 / 10) << fan;
			if (pnt > 200) {
				mangan = 1;
				pnt = 200;
			}
		}
		// The paying seat is getKanFrom, or the turn player on ron; a negative value means
		// self-draw.
		int ron = player.getKanFrom();
		if (isRon) ron = table.getTurnPl();
		if (ron >= 0) {
			// Ron
			horaPnt = round(player.getPos() == table.getDealer() ? 6*pnt : 4*pnt);
			if (table.getRule().isWareme() &&
					(player.getPos() == table.getWareme() || 
					table.getTurnPl() == table.getWareme()))
				horaPnt *= 2;
			if (player.getPao() < 0) {
				balance[ron] -= horaPnt + 3*bonus;
			} else {
				// Under pao, the discarder pays half plus all the bonus, and the pao seat pays the
				// other half.
				balance[ron] -= horaPnt/2 + 3*bonus;
				balance[player.getPao()] -= horaPnt/2;
			}
		} else {
			// Tsumo
			if (player.getPos() == table.getDealer()) {
				// pnt is doubled in place here, so the loop below charges each payer round of the
				// doubled value; for example, 96 becomes 192, which is 20 each and 60 in total.
				horaPnt = 3 * round(pnt *= 2);
			} else {
				// For a non-dealer win, the dealer pays round(2*pnt) and the other two pay
				// round(pnt).
				horaPnt = round(2*pnt) + 2*round(pnt);
			}
			if (table.getRule().isWareme()){
				if (player.getPos() == table.getWareme())
					horaPnt *= 2;
				else if (table.getDealer() == table.getWareme())
					horaPnt += round(2*pnt);
				else
					horaPnt += round(pnt);
			}
			if (player.getPao() < 0) {
				// Under wareme the seat at the break pays double, and all pay double to it.
				boolean isBreak = table.getRule().isWareme() && player.getPos() == table.getWareme();
				for (int i = 0; i < 4; i++) {
					if (i != player.getPos())
						balance[i] -= round(i == table.getDealer() ? 2*pnt : pnt)
								* (isBreak || table.getRule().isWareme() && i == table.getWareme() ? 2 : 1) + bonus;
				}
			} else {
				// Under pao, the pao seat covers the whole self-draw plus all the bonus.
				balance[player.getPao()] -= horaPnt + 3*bonus;
			}
		}
		// balance, Riichi Sticks, honba sticks
		balance[player.getPos()] += horaPnt + 3*bonus + 10*ante;
	}

	/**
	 * Divides by ten, rounding up: 31 gives 4 and 30 gives 3.
	 */
	private static int round(int x) {
		return (x+9)/10;
	}

	private final Table table;
	private final Player player;
	private final List<YakuData> yakuList = new LinkedList<>();
    private int fu;
    private int fan;
	private boolean isYM;
    /**
     * Fan that cannot qualify a hand on its own: ippatsu, dora, the two-fan rule, and open tanyao
     * without kuitan.
     */
    private int bCnt;
	/**
	 * Limit level set by calScore, from 0 (no limit) up to 5.
	 */
	private int mangan;
	private int horaPnt;
	/**
	 * Set by judgeA and read by CalFu.
	 */
	private boolean isPin;
	private boolean isRon;

    /**
     * Each code equals the constant's declaration order; codes from yakuman() (YTENH) upward are
     * yakuman, and max() sizes per-yaku arrays such as MatchStats.yaku.
     */
    public enum Yaku {
        YPINH(0), YTANY(1), YIPEK(2), YSANS(3), YITTS(4), YCHIT(5), YCHIN(6), YHONI(7),
        YHONR(8), YTOIT(9), YDOPO(10), Y3ANK(11), YSHO3(12), Y3KAN(13), YHONC(14), YJUNC(15),
        YRYAN(16), YFANP(17), YRICH(18), YWRIC(19), YIPPA(20), YMENZ(21), YDORA(22), YHAIT(23),
        YHOTE(24), YRINS(25), YCHAN(26), YTENH(27), YCHIH(28), YCHUR(29), YTSUI(30), YDAI3(31),
        YDAI4(32), YSHO4(33), YCHIR(34), YRYUI(35), Y4KAN(36), Y4ANK(37), YKOKU(38), Y13PU(39);

        public static int max() {
            return 40;
        }

        public static int yakuman() {
            return YTENH.code;
        }

        Yaku(int c) {
            code = c;
        }

        public int code() {
            return code;
        }

        private final int code;
    }
    
    public static class YakuData {
    	
    	private YakuData(Yaku name, int fan) {
			this.name = name;
			this.fan = fan;
		}
    	
    	public final Yaku name;
    	public final int fan;
    }

}
