/*
 * Chooses actions for one computer-controlled mahjong seat: turn decides what to do on its own
 * turn and discard decides whether to call another player's discard, and both report the choice
 * through postAct as seat, action code and argument. Each decision starts with init, which
 * snapshots the player, counts unseen tiles and builds the dora and honor bonus tables that later
 * scoring reads. Discards are scored from three sources: eval/etnp for discards that leave a
 * waiting hand, eval2/eishan for draws that would reach such a hand, and evaluate with the
 * evalBlock family for meld-building odds per suit block; getRisk subtracts danger from opponents
 * in richi. Scoring changes hand counts, tilesLeft and discarded in place and restores them, and
 * it stores results in shared fields, so calls must follow init in the order turn uses.
 */
package com.obtatix.mahjong;

import java.util.Random;
import java.util.Set;

public class AI implements MahjongUser {
	protected final Table table;
	protected final PostAct postAct;
	/**
	 * Clamped to 0..200 by the constructor; 0 turns off the random inflation in mistake.
	 */
	private final int handicap;
	protected final int myPos;
	private final AICharacter aiChar;
	private final Random random = new Random();
	private Player player;
	/**
	 * Per tile, the block-based value of the hand after discarding one copy; filled by evaluate,
	 * and left 0 for tiles whose removal breaks an existing meld.
	 */
	private int[] meldVal;
	/**
	 * Per discard candidate, the closed and richi values from etnp; filled by eval.
	 */
	private int[] menzenTileVal;
	private int[] richiTileVal;
	/**
	 * Outputs of the last etnp call; eishan calls etnp again, so they must be read right after the
	 * call, as eval does.
	 */
	private int menzenVal;
	private int richiVal;
	/**
	 * Per tile, the gain from draws that would reach a waiting hand after discarding that tile;
	 * all zero when fewer than 4 draws remain.
	 */
	private int[] improveVal;
	private int[] risk;
	/**
	 * Unseen tile counts by tile code, with this player's own hand subtracted in init; scoring
	 * decrements and restores entries while simulating draws.
	 */
	private int[] tilesLeft;
	private int tilesLeftSum;
	/**
	 * Number of draws odds assumes, set in init to drawLeft/8 + 1.
	 */
	private int drawCycles;
	/**
	 * Tiles this player has discarded; eval2 and eishan set entries temporarily to model the
	 * discard under test.
	 */
	private boolean[] discarded;
	/**
	 * Safe-tile flags of the richi player getRisk is currently handling, read by probability.
	 */
	private boolean[] safe;
	/**
	 * odds results for n below 20; an entry of 0 counts as not yet computed.
	 */
	private int[] oddsCache;
	/**
	 * Dora and honor bonuses for a triplet, a sequence starting at the tile, and a pair; their
	 * totals index factor.
	 */
	private int[] triVal;
	private int[] seqVal;
	private int[] headVal;
	/**
	 * Multiplier for a block's bonus total, indexed 0 to 16; value() multiplies it by 10000, so a
	 * bonus of 3 scores 80000 against 10000 for none.
	 */
	private static final int[] factor = {
		1, 2, 4, 8,
		16, 16, 24, 24,
		32, 32, 48, 48,
		48, 64, 64, 64,
		64
	};
	/**
	 * Set by evalBlock for tiles that led to a positive result, so evalBlockPlus skips them when
	 * looking for extra improving draws.
	 */
	private boolean[] tileUsed;
	
	public AI( Table table, PostAct postAct, int myPos, int handicap, int character ) {
		this.table = table;
		this.postAct = postAct;
		if(handicap > 200) {
			handicap = 200;
		} else if(handicap < 0) {
			handicap = 0;
		}
		this.handicap = handicap;
		this.myPos = myPos;
		aiChar = AICharacter.getAICharacter(character);
	}
	
	public void turn( int actFlag, int replayAct ) {
		if( replayAct != -1 ) { // 棋牌谱模式
			// The replay value packs the seat in the low two bits, the action in the next four
			// bits and the argument above them.
			postAct.postAct(replayAct % 4, replayAct / 4 % 16, replayAct / 64 );
		} else {
			init();
			// Flags are tested in order, so flag 4 wins over 0x20 and both win over normal play;
			// each posts a fixed action code with argument 0.
			if( ( actFlag & 4 ) != 0 ) {
				postAct.postAct( myPos, 2, 0 );
				return;
			} else if( ( actFlag & 0x20 ) != 0 ) {
				postAct.postAct( myPos, 5, 0 );
				return;
			} else if( player.getRichi() == 0 ) {
				int[] hand = player.hand();
				
				// getRisk must run before the loops read risk, and eval2 needs eval's best value
				// as its baseline.
				getRisk();
				int tmax = eval( 0 );
				eval2(tmax,0);
				
				// A positive tmax means some discard leaves a valued waiting hand; each tile is
				// scored closed plus improvement and with richi, and a tie keeps the earlier
				// choice, so richi (action 3) is chosen only when strictly better.
				if( tmax > 0 ) {
					boolean f = false;
					int max = Integer.MIN_VALUE;
					
					int disc = 0;
					for( int i = 1; i < 56; i++ ) {
						if( hand[i] > 0 ) {
							int v = menzenTileVal[i] + improveVal[i] - risk[i];
							if( max < v ) {
								f = false;
								max = v;
								disc = i;
							}
							v = richiTileVal[i] - risk[i];
							if( max < v ) {
								f = true;
								max = v;
								disc = i;
							}
						}
					}
					int n = search(disc);
					
					postAct.postAct(myPos, f ? 3 : 1, n);
					return;
				}
				// No waiting discard has value, so meldVal decides, with the same improvement and
				// risk terms.
				evaluate( player.hand() );
				int max = Integer.MIN_VALUE;
				int disc = 0;
				for( int i = 1; i < 56; i++ ) {
					if(hand[i] > 0) {
						if( max < improveVal[i] + meldVal[i] - risk[i] ) {
							max = improveVal[i] + meldVal[i] - risk[i];
							disc = i;
						}
					}
				}
				postDiscard(actFlag, disc);
			} else if( ( actFlag & 0x10 ) != 0 ) {
				int sel = 0;
				// The loop stops only at an index canKan accepts, so this branch needs at least
				// one.
				while( !player.canKan( sel ) ) {
					sel++;
				}
				postAct.postAct( myPos, 4, sel );
			} else {
				postAct.postAct( myPos, 1, player.getHandCnt() - 1 );
			}
		}
	}
	
	/**
	 * Scans down from the last hand index and returns the highest index holding disc; if nothing
	 * matches above index 0 it returns 0.
	 */
	private int search(int disc) {
		int i = player.getHandCnt() - 1;
		while(i>0) {
			if(player.getHand(i) == disc) break;
			i--;
		}
		return i;
	}
	
	protected void postDiscard( int actFlag, int disc ) {
		int n = search(disc);
		// Declares a kan (action 4) instead of discarding only when the table allows it, the
		// player can kan at that index, no richi is on the table, and the tile is not a suit tile
		// for which isAnkan holds.
		if(!table.canKan() || !player.canKan(n) || player.isAnkan(disc) && disc <= 48 || table.getRichiCnt() != 0) {
			postAct.postAct( myPos, 1, n );
		} else {
			postAct.postAct( myPos, 4, n );
		}
	}
	
	public void discard( int actFlag, int disc, int replayAct ) {
		if( replayAct != -1 ) { // 棋牌谱模式
			postAct.postAct( myPos, replayAct / 4 % 16, replayAct / 64 );
		} else if( ( actFlag & 0x40 )!=0 ) {
			postAct.postAct( myPos, 6, 0 );
		} else {
			if( !evalFuro( actFlag, disc ) ) {
				postAct.postAct( myPos, 0, 0 );
			}
		}
	}
	
	/**
	 * With handicap h above 0, multiplies x by a random factor from 25/25 up to (24+h)/25; for h =
	 * 50 and a draw of 25 the value doubles.
	 */
	private int mistake( int x ) {
		return ( handicap > 0 ? ( 25 + random.nextInt(handicap) ) * x / 25 : x );
	}
	
	/**
	 * Expected bonus of block s..e after depth more draws that each complete a new meld. A draw
	 * counts only if chkMnt still finds cnt+1 melds with n+1-3(cnt+1) spare tiles; sub-results are
	 * weighted by remaining copies, averaged and scaled by odds of num/depth copies. At depth 0 it
	 * returns value() for the current shape.
	 */
	private int evalBlock( int[] hand, int s, int e, int n, int cnt, int depth ) {
		if( depth > 0 ) {
			int result = 0;
			int num = 0;
			boolean f = false;
			for( int i = s; i <= e; i++ ) {
				if( tilesLeft[i] > 0 ) {
					hand[i]++;
					if( chkMnt( hand, s, n + 1 - (cnt+1) * 3, cnt + 1 ) ) {
						tilesLeft[i]--;
						int val = evalBlock( hand, s, e, n + 1, cnt + 1, depth - 1 );
						tilesLeft[i]++;
						if( val > 0 ) {
							num += tilesLeft[i];
							result += tilesLeft[i] * val;
							if(discarded[i]) {
								f = true;
							}
							tileUsed[i] = true;
						}
					}
					hand[i]--;
				}
			}
			if( num > 0 ) {
				// Computed in long so the product of odds and the summed value fits before the
				// division; odds is in units of 1/10000.
				result = (int) ( (long) odds( num / depth ) * result / num / 10000 );
			}
			// A last completing tile this player already discarded halves the result.
			if(f && depth == 1 ) {
				result /= 2;
			}
			return result;
		} else {
			return value( hand, s, e, n, cnt );
		}
	}
	
	/**
	 * Best value of the block using one of its pairs as the head: the pair is removed, the rest
	 * must still hold cnt melds, and evalBlockPlus's result is multiplied by factor[headVal] of
	 * that pair.
	 */
	private int evalBlockHead( int[] hand, int s, int e, int n, int cnt, int depth ) {
		if( n < 2 ) {
			return 0;
		}
		
		int max = 0;
		for( int i = s; i <= e; i++ ) {
			if( hand[i] >= 2 ) {
				hand[i] -= 2;
				if( chkMnt( hand, s, n - 2 - cnt * 3, cnt ) ) {
					int v = evalBlockPlus(hand, s, e, n - 2, cnt, depth) * factor[headVal[i]];
					if(v>max) max = v;
				}
				hand[i] += 2;
			}
		}
		return max;
	}
	
	/**
	 * Adds to evalBlock's base the gain from one extra draw that does not itself complete a meld.
	 * Tiles not flagged in tileUsed are tried singly; positive gains are kept sorted high to low
	 * with their copy counts, then taken in order while the odds-weighted average keeps rising.
	 */
	private int evalBlockPlus( int[] hand, int s, int e, int n, int cnt, int depth ) {
		if( n <= 0 ) {
			return 0;
		}
		if( depth > 0 ) {
			// Reset here so evalBlock records only the tiles that help the base case.
			tileUsed = new boolean[56];
			int base = evalBlock(hand, s, e, n, cnt, depth);
			int[] v = new int[9];
			int[] c = new int[9];
			int p = 0;
			for(int i=s;i<=e;i++) {
				if(!tileUsed[i] && tilesLeft[i] > 0) {
					hand[i]++;
					tilesLeft[i]--;
					int val = evalBlock(hand, s, e, n+1, cnt, depth) - base;
					tilesLeft[i]++;
					if(val > 0) {
						p++;
						int j = p-1;
						while(j>0 && v[j-1] < val) {
							v[j] = v[j-1];
							c[j] = c[j-1];
							j--;
						}
						v[j] = val;
						c[j] = tilesLeft[i];
					}
					hand[i]--;
				}
			}
			int num = 0;
			int z,result = 0;
			int x = 0;
			// Example with odds(3)=874 and odds(7)=1957: gains 30000 (3 copies) and 10000 (4
			// copies) give 874*90000/3/10000=2622, then 1957*130000/7/10000=3634, so both are
			// taken.
			for(int i=0;i<p;i++) {
				x += v[i] * c[i];
				num += c[i];
				z = (int) ((long) odds(num)*x/num/10000);
				if(z > result) {
					result = z;
				} else {
					break;
				}
			}
			result += base;
			return result;
		}
		return value( hand, s, e, n, cnt);
	}
	
	/**
	 * For each tile in hand, scores the hand left after discarding one copy. ev[0][b][j] is block
	 * b's value when it supplies j melds and ev[1][b][j] the same with the head; they are computed
	 * once for the full hand, and only the block holding the removed tile is recomputed, then
	 * restored from vs.
	 */
	private void evaluate( int[] hand ) {
		meldVal = new int[56];
		int max = 0;
		
		int[][][] ev = new int[2][4][5];
		int i,j,k;
		for(i=0;i<4;i++) {
			// Zero melds from a block is a neutral factor of 10000 in the products below.
			ev[0][i][0] = 10000;
		}
		
		for( i = 0; i < 4; i++ ) {
			int s = i * 16 + 1;
			int e = i * 16 + 9;
			if( e > 55 ) e = 55;
			int n = 0;
			for( j = s; j <= e; j++ ) {
				n += hand[j];
			}
			int cnt = cntMnt( hand, s, n );
			
			for( j = 1; j <= 4; j++ ) {
				// A block of n tiles is asked for at most (n+3)/3 melds, or (n+1)/3 with a head,
				// so 4 tiles allow 2 and 1; the loop stops at the first zero value.
				if( j > ( n + 3 ) / 3 ) break;
				if( ( ev[0][i][j] = evalBlockPlus( hand, s, e, n, cnt, j - cnt ) ) == 0 ) break;
			}
			for( j = 0; j <= 4; j++ ) {
				if( j > ( n + 1 ) / 3 ) break;
				if( ( ev[1][i][j] = evalBlockHead( hand, s, e, n, cnt, j - cnt ) ) == 0 ) break;
			}
		}
		int[][] vs = new int[2][5];
		for( int z = 1; z < 56; z++ ) {
			if( hand[z] <= 0 ) continue;
			int t = z / 16;
			int s = t * 16 + 1;
			int e = t * 16 + 9;
			if( e > 55 ) e = 55;
			int n = 0;
			for( j = s; j <= e; j++ ) {
				n += hand[j];
			}
			int cnt = cntMnt( hand, s, n );
			
			hand[z]--;
			n--;
			// A discard that lowers the block's current meld count is skipped and keeps meldVal 0.
			if( !chkMnt( hand, s, n - cnt * 3, cnt ) ) {
				hand[z]++;
				continue;
			}
			for(i=0;i<5;i++) {
				vs[0][i] = ev[0][t][i];
				vs[1][i] = ev[1][t][i];
				if(i!=0) {
					ev[0][t][i] = 0;
				}
				ev[1][t][i] = 0;
			}
			

			for( j = 1; j <= 4; j++ ) {
				if( j > ( n + 3 ) / 3 ) break;
				if( ( ev[0][t][j] = evalBlockPlus( hand, s, e, n, cnt, j - cnt ) ) == 0 ) break;
			}
			
			for( j = 0; j <= 4; j++ ) {
				if( j > ( n + 1 ) / 3 ) break;
				if( ( ev[1][t][j] = evalBlockHead( hand, s, e, n, cnt, j - cnt ) ) == 0 ) break;
			}
			int sum = 0;
			// mnt melds are still needed; every split over the four blocks is summed, using the
			// best of the headless product and the four products where one block carries the head.
			// The headless product has twice the divisor, so four values of 10000 give 1e16/2e12 =
			// 5000.
			int mnt = 4 - player.getMeldCnt();
			for( i = 0; i <= mnt; i++ ) {
				for(j=0;j<=mnt-i;j++) {
					for(k=0;k<=mnt-i-j;k++) {
						long v = (long) ev[0][0][i] * ev[0][1][j] * ev[0][2][k] * ev[0][3][mnt-i-j-k] / 2000000000000L;
						long v2 = (long) ev[1][0][i] * ev[0][1][j] * ev[0][2][k] * ev[0][3][mnt-i-j-k] / 1000000000000L;
						if(v2 > v) v = v2;
						v2 = (long) ev[0][0][i] * ev[1][1][j] * ev[0][2][k] * ev[0][3][mnt-i-j-k] / 1000000000000L;
						if(v2 > v) v = v2;
						v2 = (long) ev[0][0][i] * ev[0][1][j] * ev[1][2][k] * ev[0][3][mnt-i-j-k] / 1000000000000L;
						if(v2 > v) v = v2;
						v2 = (long) ev[0][0][i] * ev[0][1][j] * ev[0][2][k] * ev[1][3][mnt-i-j-k] / 1000000000000L;
						if(v2 > v) v = v2;
						if(v > 0) sum += v;
					}
				}
			}
			// Noise is applied per candidate, so handicap can change which discard wins.
			sum = mistake( sum );
			meldVal[z] = sum;
			if(sum >= max) max = sum;

			for(i=0;i<5;i++) {
				ev[0][t][i] = vs[0][i];
				ev[1][t][i] = vs[1][i];
			}
			hand[z]++;
		}
	}
	
	/**
	 * Maps fan to a point weight: 1, 2 and 3 fan give 1, 2 and 4, then 8 for 4-5, 12 for 6-7, 16
	 * for 8-10 and 24 from 11 up.
	 */
	private int getPoint(int fan) {
		int point;
		if( fan < 4 ) {
			point = 1 << (fan-1);
		} else if( fan < 6) {
			point = 8;
		} else if( fan < 8 ) {
			point = 12;
		} else if( fan < 11 ) {
			point = 16;
		} else {
			point = 24;
		}
		return point;
	}
	
	/**
	 * Runs etnp on the hand minus one copy of each tile other than disc, storing both values per
	 * tile and returning the largest; evalFuro passes the called tile as disc so it is not
	 * discarded, and 0 excludes nothing.
	 */
	private int eval( int disc ) {
		int tmax = 0;
		menzenTileVal = new int[56];
		richiTileVal = new int[56];
		int[] hand = player.hand();
		for( int i = 1; i < 56; i++ ) {
			if( i != disc && hand[i] > 0 ) {
				hand[i]--;
				etnp(hand);
				menzenTileVal[i] = menzenVal;
				richiTileVal[i] = richiVal;
				if(menzenVal > tmax) {
					tmax = menzenVal;
				}
				if(richiVal > tmax) {
					tmax = richiVal;
				}
				hand[i]++;
			}
		}
		return tmax;
	}
	
	/**
	 * Values the hand as waiting: for each waiting tile with copies left, judge decides whether it
	 * wins and its fan sets the points, summed per copy, and each total becomes odds of drawing
	 * one of those copies times the average points. Richi needs a concealed hand,
	 * table.getPoint(myPos) of at least 10 and at least 8 draws left; rf is the extra fan credited
	 * to richi.
	 */
	private int etnp( int[] hand ) {
		boolean canRichi;
		if( player.isExposed() || table.getPoint(myPos) < 10 || table.getDrawLeft() < 8 ) {
			canRichi = false;
		} else {
			canRichi = true;
		}
		
		int v = 0;
		int rv = 0;
		int rf;
		if(table.is1st()) {
			rf = 2;
		} else {
			rf = 1;
		}
		
		Set<Integer> waitFor = new Check(hand).getWaitFor();
		if(!waitFor.isEmpty()) {
			int sr = 0;
			int st = 0;
			int nr = 0;
			int nt = 0;
			int rsr = 0;
			int rst = 0;
			int rnr = 0;
			int rnt = 0;
			boolean f = false;// a waiting tile is among own discards
			for( int t : waitFor ) {
				if(discarded[t]) {
					f = true;
				}
				if(tilesLeft[t] > 0) {
					Hora judge = player.getHora();
					if(judge.judge(hand, t, false, true, true)) {
						nr += tilesLeft[t];
						sr += tilesLeft[t] * getPoint(judge.getFan());
					}
					if( canRichi ) {
						rnr += tilesLeft[t];
						rsr += tilesLeft[t] * getPoint(judge.getFan() + rf);
					}
					if(judge.judge(hand, t, false, false, true)) {
						nt += tilesLeft[t];
						st += tilesLeft[t] * getPoint(judge.getFan());
					}
					if( canRichi ) {
						rnt += tilesLeft[t];
						rst += tilesLeft[t] * getPoint(judge.getFan() + rf);
					}
				}
			}
			
			// Example: 3 copies worth 2 points and 2 worth 4 give nr=5, sr=14 and v=odds(5)*14/5.
			if(!f && nr > 0) {
				v = odds( nr ) * sr / nr;
			}
			if(!f && rnr > 0) {
				rv = odds( rnr ) * rsr / rnr;
			}
			
			if(nt > 0) {
				v += odds( nt ) * st / nt;
			}
			if(rnt > 0) {
				rv += odds( rnt ) * rst / rnt;
			}
			
			// Under 8 draws left the closed value gains 15000, and under 4 the whole value, bonus
			// included, is doubled.
			if( table.getDrawLeft() < 8 ) {
				v += 15000;
				if( table.getDrawLeft() < 4 ) {
					v <<= 1;
				}
			}
		}
		// aiChar.richi() scales the richi value in tenths, so 10 leaves it unchanged.
		rv = aiChar.richi() * rv / 10;
		menzenVal = mistake( v );
		richiVal = mistake( rv );
		
		return ( menzenVal > richiVal ? menzenVal : richiVal );
	}
	
	/**
	 * Marks each candidate discard as discarded while eishan runs, so waits on it are treated like
	 * own discards, then restores the flag.
	 */
	private int eval2( int tmax, int disc ) {
		improveVal = new int[56];
		int imax = 0;
		
		if( table.getDrawLeft() >= 4 ) {
			int[] hand = player.hand();
			for( int i = 1; i < 56; i++ ) {
				if( i != disc && hand[i] > 0 ) {
					hand[i]--;
					boolean f = discarded[i];
					discarded[i] = true;
					improveVal[i] = eishan(hand,i,tmax);
					if(improveVal[i] > imax) {
						imax = improveVal[i];
					}
					discarded[i] = f;
					hand[i]++;
				}
			}
		}
		return imax;
	}
	
	/**
	 * Expected gain over tmax from one more draw: each tile not already a wait is added, and if
	 * the hand then passes isTemp (or isTemp7 with no melds) every discard is tried with etnp,
	 * keeping the best positive gain. Gains are weighted by remaining copies and scaled by odds of
	 * drawing any of them.
	 */
	private int eishan(int[] hand, int disc, int tmax) {
		int sum = 0;
		int num = 0;
		Set<Integer> waitFor = new Check(hand).getWaitFor();
		for( int i = 1; i < 56; i++ ) {
			if( i != disc && tilesLeft[i] > 0 && !waitFor.contains(i)) {
				hand[i]++;
				if( isTemp( hand )  || player.getMeldCnt() == 0 && isTemp7( hand ) ) {
					tilesLeft[i]--;
					int val = 0;
					for( int j = 1; j < 56; j++ ) {
						if( i != j && hand[j] > 0 ) {
							hand[j]--;
							boolean f = discarded[j];
							discarded[j] = true;
							int val1 = etnp( hand ) - tmax;
							if( val1 > val ) {
								val = val1;
							}
							hand[j]++;
							discarded[j] = f;
						}
					}
					
					tilesLeft[i]++;
					if( val > 0 ) {
						num += tilesLeft[i];
						sum += tilesLeft[i] * val;
					}
				}
				hand[i]--;
			}
		}
		if(num > 0) {
			sum = (int) ((long) sum * odds(num) / num / 10000L);
		}
		return sum;
	}
	
	/**
	 * Rebuilds all per-decision state; turn and evalFuro call it first because every scoring
	 * method reads these fields.
	 */
	private void init() {
		player = table.getPlayer( myPos ).clone();
		
		tilesLeft = table.getTileLeft2();
		
		tilesLeftSum = 0;
		for(int i=1;i<56;i++) {
			tilesLeftSum += tilesLeft[i];
		}
	
		for( int i = 0; i < player.getHandCnt(); i++ ) {
			tilesLeft[player.getHand(i)]--;
			tilesLeftSum--;
		}
		// Example: 40 draws left gives 6 cycles, 7 left gives 1.
		drawCycles = table.getDrawLeft()/8 + 1;
		oddsCache = new int[20];

		
		discarded = new boolean[56];
		for(int i=0;i<player.getDiscCnt();i++) {
			// Only the low six bits of a discard entry are used as the tile code.
			discarded[player.getDisc(i) & 63] = true;
		}
		
		triVal = new int[56];
		seqVal = new int[56];
		headVal = new int[56];
		int t;
		// Each dora adds 3 to its triplet bonus, 2 to its pair bonus and, for suit tiles, 1 to
		// each sequence holding it, stored at the sequence's lowest tile.
		for(int i=0;i<table.getDoraCnt();i++) {
			t = Table.getDora(table.getDoraInd(i));
			triVal[t] += 3;
			headVal[t] += 2;
			if(t < 48) {
				seqVal[t] ++;
				if( (t&15) > 1 ) {
					seqVal[t-1] ++;
				}
				if( (t&15) > 2 ) {
					seqVal[t-2] ++;
				}
			}
			
		}
		
		// Honor triplets also gain the player's getFanpai value for that tile.
		for( int i = 49; i < 56; i++ ) {
			triVal[i] += player.getFanpai(i);
		}
	}
	
	/**
	 * Returns, in units of 1/10000, the chance of drawing at least one of n wanted tiles in
	 * drawCycles independent draws from tilesLeftSum tiles. Example: 100 unseen, 2 cycles, n=4
	 * gives 9600, then 9216, so 784; n=0 yields 0, which the cache treats as unset.
	 */
	private int odds(int n) {
		if(n >= oddsCache.length || oddsCache[n] <= 0) {
			int x = 10000;
			
			for( int i = 0; i < drawCycles; i++ ) {
				x = x * (tilesLeftSum - n) / tilesLeftSum;
			}
		
			x = 10000 - x;
			
			if(n < oddsCache.length) {
				oddsCache[n] = x;
			}
			
			return x;
		} else {
			return oddsCache[n];
		}
	}

	/**
	 * Turns the best bonus total for mt melds with w spare tiles into factor[x]*10000; honor
	 * blocks (s above 48) form only triplets.
	 */
	private int value( int[] hand, int s, int e, int mc, int mt ) {
		int w = mc - mt * 3;
		int x = ( s > 48 ? getTriplet(hand,s,w,mt) : getValue(hand,s,w,mt) );
		return factor[x] * 10000;
	}
	
	/**
	 * Finds mc triplets scanning up from x, spending the spare budget w on tiles without three
	 * copies; returns the summed triVal bonus, or 0 once the budget runs out.
	 */
	private int getTriplet(int[] hand, int x, int w, int mc) {
		int i = mc - 1;
		if( i < 0 ) {
			return 0;
		}
		while(true) {
			while(hand[x] == 0) {
				x++;
			}
			if(hand[x] >= 3) {
				break;
			}
			w -= hand[x];
			if( w < 0 ) {
				return 0;
			}
			x++;
		}
		hand[x] -= 3;
		int vn = getTriplet(hand,x,w,i) + triVal[x];
		hand[x] += 3;
		return vn;
	}
	
	/**
	 * Largest bonus total over ways to form mc melds scanning up from x, trying a triplet or
	 * sequence at the current tile and at up to two following tiles before spending their copies
	 * from w; a negative budget returns the best found so far.
	 */
	private int getValue( int[] hand, int x, int w, int mc ) {
		int i = mc - 1;
		if( i < 0 ) {
			return 0;
		}
		int v = 0;
		while(true) {
			while( hand[x] == 0 ) {
				x++;
			}
			if( hand[x] >= 3 ) {
				return triplet(hand,x,w,i);
			}
			if(hand[x+1] > 0 && hand[x+2] > 0) {
				break;
			}
			w -= hand[x];
			if(w < 0) {
				return v;
			}
			x++;
		}
		v = sequence(hand,x,w,i);
		w -= hand[x];
		x++;
		if(w < 0) {
			return v;
		}
		if( hand[x] >= 3 ) {
			int vn = triplet(hand,x,w,i);
			if(vn > v) {
				v = vn;
			}
		} else {
			
			if(hand[x+2] > 0) {
				int vn = sequence(hand,x,w,i);
				if(vn > v) {
					v = vn;
				}
				w -= hand[x];
				x++;
				if( w < 0 ) {
					return v;
				}
				if( hand[x] >= 3 ) {
					vn = triplet(hand,x,w,i);
					if(vn > v) {
						v = vn;
					}
				} else if( hand[x+2] > 0) {
					vn = sequence(hand,x,w,i);
					if(vn > v) {
						v = vn;
					}
				}
			} else {
				w -= hand[x];
				x++;
				if( w >= 0 && hand[x] >= 3 ) {
					hand[x] -= 3;
					int vn = getValue( hand, x, w, i ) + triVal[x];
					if(vn > v) {
						v = vn;
					}
					hand[x] += 3;
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Takes a triplet at x and recurses with triVal added; if a sequence can also start at x,
	 * keeps the larger result.
	 */
	private int triplet( int[] hand, int x, int w, int mc ) {
		int v;
		hand[x] -= 3;
		v = getValue( hand, x, w, mc ) + triVal[x];
		hand[x] += 3;
		if(hand[x+1] > 0 && hand[x+2] > 0) {
			int vn = sequence(hand,x,w,mc);
			if(vn > v) {
				v = vn;
			}
		}
		return v;
	}

	private int sequence( int[] hand, int x, int w, int mc ) {
		hand[x]--;
		hand[x+1]--;
		hand[x+2]--;
		int vn = getValue( hand, x, w, mc) + seqVal[x];
		hand[x]++;
		hand[x+1]++;
		hand[x+2]++;
		return vn;
	}
	
	/**
	 * Counts the most melds findable from x within a budget of max tiles; each meld costs 3 and
	 * each skipped tile its copies. Four copies count as a triplet plus a single, and three copies
	 * try the sequence only when the next ranks hold 2 and at least 2. Example: ranks 1,1,1,2,3
	 * with max 5 return 1.
	 */
	private static int cntMnt( int[] hand, int x, int max ) {
		max -= 3;
		if( max < 0 ) {
			return 0;
		}
		while(true) {
			switch(hand[x]) {
			default:
				// Sequences are only tried below 48, so honors form triplets only.
				if( x < 48 && hand[x+1] > 0 && hand[x+2] > 0 ) {
					hand[x]--;
					hand[x+1]--;
					hand[x+2]--;
					int sc = cntMnt( hand, x, max );
					hand[x]++;
					hand[x+1]++;
					hand[x+2]++;
					// If the sequence route leaves melds short and the next rank is a triplet,
					// skipping x to take that triplet is also tried.
					if( sc < max / 3 && hand[x+1] == 3 ) {
						int kc = cntMnt( hand, x+2, max - hand[x] );
						if(kc > sc) return kc + 1;
					}
					return sc + 1;
				}
				break;
			case 3: {
				int kc = cntMnt( hand, x + 1, max );
				if(kc < max / 3 && x < 48 && hand[x+1] == 2 && hand[x+2] >= 2) {
					hand[x]--;
					hand[x+1]--;
					hand[x+2]--;
					int sc = cntMnt( hand, x, max );
					if(sc > kc) {
						kc = sc;
					}
					hand[x]++;
					hand[x+1]++;
					hand[x+2]++;
				}
				return kc + 1;
			}
			case 4: {
				int c = hand[x];
				hand[x] = 1;
				int kc = cntMnt( hand, x, max ) + 1;
				hand[x] = c;
				return kc;
			}
			case 0:
			}
			
			x++;
			max -= hand[x-1];
			if( max < 0 ) {
				return 0;
			}
		}
	}
	
	/**
	 * Checks the hand block by block, using Tools.makeBlock's rows as first tile, last tile and
	 * tile count. Each block's size modulo 3 sets what it must supply; at most one block may be a
	 * meld short, one may hold the pair and one may need an extra tile, and a second need of a
	 * kind returns false. A block where cntMnt finds four melds returns true at once.
	 */
	private static boolean isTemp( int[] hand ) {
		int[][] block = Tools.makeBlock(hand);
		boolean isJnt = false;
		boolean hasAmentatsu = false;
		boolean isMnt = false;
		boolean hasKutsu = false;
		int mc,im;
		for( int i = 0; block[0][i] > 0; i++ ) {
			im = block[2][i] / 3;
			switch( block[2][i] % 3 ) {
			case 0:
				mc = cntMnt( hand, block[0][i], block[2][i] );
				if( mc + 1 < im ) {
					return false;
				}
				if( mc == 4 ) {
					return true;
				}
				if( mc < im ) {
					if( isMnt ) {
						return false;
					}
					isMnt = true;
					if( !isJnt && chkJnt( hand, block[0][i], 1, im ) ) {
						isJnt = true;
					} else if( !hasAmentatsu && amentsu( hand, block[0][i], block[1][i], 1, im, false ) ) {
						hasAmentatsu = true;
					} else {
						return false;
					}
				}
				break;
			case 1:
				if( !isMnt && chkMnt(hand,block[0][i],1,im) ) {
					if( im == 4 ) {
						return true;
					}
					isMnt = true;
					hasKutsu = true;
				} else if( !hasAmentatsu && !isJnt && ( hasKutsu && chkMnt(hand,block[0][i],1,im) || amentsu( hand, block[0][i], block[1][i], 0, im + 1, true ) ) ) {
					hasAmentatsu = true;
					isJnt = true;
				} else {
					return false;
				}
				break;
			case 2:
				mc = cntMnt( hand, block[0][i], block[2][i] );
				if( mc + 1 < im ) {
					return false;
				}
				if( mc == 4 ) {
					return true;
				}
				if( mc == im && !isJnt && chkJnt( hand, block[0][i], 0, im + 1 ) ) {
					isJnt = true;
				} else if( mc == im && !hasAmentatsu && amentsu( hand, block[0][i], block[1][i], 0, im + 1, false ) ) {
					hasAmentatsu = true;
				} else if( !isMnt && !hasAmentatsu && !isJnt && amentsu( hand, block[0][i], block[1][i], 1, im + 1, true ) ) {
					isJnt = true;
					isMnt = true;
					hasAmentatsu = true;
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Tests whether one added tile lets chkJnt (jnt true) or chkMnt succeed: honors try only the
	 * block's first tile, suit blocks try each tile from min to max, then the rank below min and
	 * above max within the suit. Tiles at four copies are skipped.
	 */
	static boolean amentsu(int[] hand, int min, int max, int n, int mc, boolean jnt) {
		boolean r = false;
		if( min > 48 ) {
			if(hand[min] >= 4) {
				return false;
			}
			hand[min]++;
			if(jnt) {
				r = chkJnt(hand,min,n,mc);
			} else {
				r = chkMnt(hand,min,n,mc);
			}
			hand[min]--;
			return r;
		}
		for(int x = min;x<=max;x++) {
			if( hand[x] < 4 ) {
				hand[x]++;
				if(jnt) {
					r = chkJnt(hand,min,n,mc);
				} else {
					r = chkMnt(hand,min,n,mc);
				}
				hand[x]--;
				if( r ) {
					return r;
				}
			}
		}
		if((min&15) > 1 && hand[min-1] < 4) {
			hand[min-1]++;
			if(jnt) {
				r = chkJnt(hand,min-1,n,mc);
			} else {
				r = chkMnt(hand,min-1,n,mc);
			}
			hand[min-1]--;
			if(r) {
				return r;
			}
		}
		if(((max+1)&15) <= 9 && hand[max+1] < 4) {
			hand[max+1]++;
			if(jnt) {
				r = chkJnt(hand,min,n,mc);
			} else {
				r = chkMnt(hand,min,n,mc);
			}
			hand[max+1]--;
			return r;
		}
		return r;
	}
	
	/**
	 * True when mc melds can be formed scanning up from x while skipping at most n tiles. Example:
	 * ranks 1,2,3,5 with n=1, mc=1 take 1-2-3 and return true without reaching 5.
	 */
	private static boolean chkMnt( int[] hand, int x, int n, int mc ) {
		int i = mc - 1;
		if( i < 0 ) {
			return true;
		}
		boolean r;
		while(true) {
			switch(hand[x]) {
			default:
				if( x < 48 && hand[x + 1] > 0 && hand[x+2]>0) {
					hand[x]--;
					hand[x+1]--;
					hand[x+2]--;
					r = chkMnt( hand, x, n, i );
					hand[x]++;
					hand[x+1]++;
					hand[x+2]++;
					if( !r ) {
						n -= hand[x];
						if(n < 0) {
							return false;
						}
						// If the sequence route fails, x's copies are skipped and success needs
						// x+1 to hold a triplet that completes the rest.
						if( hand[x + 1] != 3 || !chkMnt( hand, x+2, n, i ) ) {
							return false;
						}
					}
					return true;
				}
				break;
			case 4:
				hand[x] = 1;
				r = chkMnt( hand, x, n, i );
				hand[x] = 4;
				return r;
			case 3:
				if( chkMnt( hand, x + 1, n, i ) ) {
					return true;
				}

				hand[x]--;
				if( x < 48 && hand[x + 1] == 2 && hand[x + 2] >= 2) {
					hand[x + 1]--;
					hand[x + 2]--;
					r = chkMnt( hand, x, n, i );
					hand[x + 1]++;
					hand[x + 2]++;
				} else {
					r = false;
				}
				hand[x]++;
				return r;
			case 0:
			}
			x++;
			n -= hand[x-1];
			if(n < 0) {
				return false;
			}
		}
	}
	
	/**
	 * Like chkMnt, but one of the mc units is a pair: count 2 takes the pair and finishes with
	 * chkMnt, and four copies also try a sequence plus a pair, counting two units.
	 */
	private static boolean chkJnt( int[] hand, int x, int n, int mc ) {
		int i = mc - 1;
		if( i < 0 ) {
			return true;
		}
		boolean r;
		while(true) {
			switch(hand[x]) {
			case 0:
			default:
				break;
			case 1:
				if( x<48 && hand[x + 1] > 0 && hand[x + 2] > 0 ) {
					hand[x + 1]--;
					hand[x + 2]--;
					r = chkJnt( hand, x + 1, n, i );
					hand[x + 1]++;
					hand[x + 2]++;
					if(r) {
						return r;
					}
					n--;
					if( n < 0 ) {
						return false;
					}
					if( hand[x + 1] == 2 && chkMnt( hand, x + 2, n, i ) ) {
						return true;
					} else if( hand[x + 1] == 3 && chkJnt( hand, x + 2, n, i ) ) {
						return true;
					} else {
						return false;
					}
				}
				break;
			case 2:
				if( chkMnt( hand, x + 1, n, i ) ) {
					return true;
				}
				if( x < 48 && hand[x + 1] > 0 && hand[x + 2] > 0 ) {
					hand[x]--;
					hand[x + 1]--;
					hand[x + 2]--;
					r = chkJnt( hand, x, n, i );
					hand[x]++;
					hand[x + 1]++;
					hand[x + 2]++;
					return r;
				}
				return false;
			case 3:
				if( chkJnt( hand, x + 1, n, i ) ) {
					return true;
				}
				if( x < 48 && hand[x + 1] > 0 && hand[x + 2] > 0 ) {
					hand[x]--;
					hand[x + 1]--;
					hand[x + 2]--;
					r = chkJnt( hand, x, n, i );
					hand[x]++;
					hand[x + 1]++;
					hand[x + 2]++;
					return r;
				}
				return false;
			case 4:
				hand[x]=1;
				r = chkJnt(hand,x,n,i);
				hand[x]=4;
				if(!r && x < 48 && hand[x + 1] > 0 && hand[x + 2] > 0 ) {
					hand[x]=1;
					hand[x + 1]--;
					hand[x + 2]--;
					r = chkMnt( hand, x, n, i-1 );
					hand[x]=4;
					hand[x + 1]++;
					hand[x + 2]++;
					return r;
				}
				return r;
			}
			
			x++;
			n -= hand[x-1];
			if(n<0) {
				return false;
			}
		}
	}
	
	/**
	 * Accepts a pair-based shape with no four-copy tile, at most one triplet and at most two tiles
	 * outside pairs, a triplet's third tile counting as one. Example: six pairs plus two singles
	 * pass; a third single fails.
	 */
	private static boolean isTemp7(int[] hand){
		boolean f = false;
		int cnt = 0;
		for(int i=1;i<56;i++) {
			switch(hand[i]) {
			// Falls through so each new single is checked against the limit.
			case 1: cnt++;
			case 0:
				if(cnt > 2) {
					return false;
				}
				break;
			case 3:
				if(f) return false;
				f = true;
				// the third tile of the only triplet counts as a single
				if(++cnt > 2) return false;
				break;
			case 4: return false;
			}
		}
		return true;
	}
	/**
	 * Compares the current waiting value tv and improvement iv, both scaled by (44 - furo())/40,
	 * with the best hand after each allowed call: bits 10 to 12 allow the three options posted as
	 * action 9, and 0x80 the one posted as action 7. Each option runs on a fresh clone and must
	 * leave a pair; a later option wins only by beating the updated tv and iv.
	 */
	private boolean evalFuro( int actFlag, int disc ) {
		init();
		
		int[] hand = player.hand();
		int tv = etnp( hand );
		tv = ( 44 - aiChar.furo() ) * tv / 40;
		int iv = eishan( hand, 0, tv );
		iv = ( 44 - aiChar.furo() ) * iv / 40;
		// Example: 24 draws left and furo() 4 give 32*2*40=2560, doubled to 5120 while the hand is
		// concealed.
		int th = (table.getDrawLeft() + 8) * 2 * (44 - aiChar.furo());
		if(!player.isExposed()) {
			th *= 2;
		}
		int act = 0;
		int chi = 0;
	
		int tmax, imax;
		for (int i = 0; i < 3; i++) {
			if ((actFlag & (1 << (i + 10))) != 0) {
				player = table.getPlayer(myPos).clone();
				player.expose(9,disc,i,false);
				
				if(checkJanto(player.hand())) {
				
					tmax = eval( disc );
					imax = eval2( tmax, disc );
					// Without a current waiting value, the call is taken if its waiting value
					// beats iv, or its improvement beats both th and iv.
					if( tv > 0 ? tmax > tv : tmax > iv || imax > th && imax > iv ) {
						act = 9;
						chi = i;
						tv = tmax;
						if(iv < imax) {
							iv = imax;
						}
					}
				}
			}
		}
		
		if ((actFlag & 0x80) != 0) {
			player = table.getPlayer(myPos).clone();
			player.expose(7, disc, 0, false);
			if(checkJanto(player.hand())) {
			
				tmax = eval( disc );
				imax = eval2( tmax, disc );
				// Here the no-waiting test compares the sum of waiting and improvement values with
				// iv plus th.
				if( tv > 0 ? tmax > tv : tmax + imax > iv + th ) {
					act = 7;
				}
			}
		} 
		// Restores the real hand before searchFuro looks up disc.
		player = table.getPlayer(myPos).clone();
		if (act != 0) {
			if (act == 7) {
				postAct.postAct(myPos, act, searchFuro( disc ));
			} else {
				postAct.postAct(myPos, act, chi);
			}
		} else if (tv == 0 && (actFlag & 0x80) != 0 && (actFlag & 0x100) == 0 && player.getFanpai(disc) > 0 && (aiChar.furo() >= 4 || table.getTileLeft2()[disc] == 0 || table.getDrawLeft() < 35 || getFan( hand ))) {
			postAct.postAct( myPos, 7, searchFuro( disc ));
		} else if (player.isExposed() && tv > 0 && disc >= 49 && (actFlag & 0x100) != 0) {
			postAct.postAct( myPos, 8, searchFuro( disc ) );
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the first index holding disc; disc must be in hand, as the loop has no other stop.
	 */
	private int searchFuro(int disc) {
		int n = 0;
		while(player.getHand(n) != disc) n++;
		return n;
	}
	
	private static boolean checkJanto(int[] hand) {
		for(int i=1;i<56;i++) {
			if(hand[i] >=2) return true;
		}
		return false;
	}
	
	/**
	 * Starts from a character bias of +1 or -1, adds copies of each dora and returns true at 2,
	 * then adds getFanpai for each honor held at least twice and returns true at 3.
	 */
	private boolean getFan(int[] hand) {
		int dora = 0;
		if(aiChar.furo() >= 2) {
			dora++;
		} else if(aiChar.furo() <= -2) {
			dora--;
		} 
		for(int i = 0; i<table.getDoraCnt();i++) {
			dora += hand[Table.getDora(table.getDoraInd(i))];
			if(dora >=2) {
				return true;
			}
		}
		for(int i=49;i<56;i++) {
			if(hand[i]>=2) {
				dora += player.getFanpai(i);
				if(dora >= 3) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Sums, over opponents with getRichi above 0, each tile's probability weight divided by the
	 * weights' total and scaled by b; a non-positive base leaves risk all zero. Example: defense 0
	 * and a dealer opponent give b=75000, so weight 20 of total 400 adds 3750.
	 */
	private void getRisk() {
		int[] hand = player.hand();
		risk = new int[56];
		int[] tileLeft = table.getTileLeft2();
		int[] r;
		int sum,x,i;
		int base = (5+aiChar.defense()) * 10000;
		if(base <= 0) {
			return;
		}
		int b=base;
		Player p;
		for( int j = 0; j < 4; j++ ) {
			if(j==myPos) continue;
			p = table.getPlayer(j);
			if( p.getRichi() <= 0 ) {
				continue;
			}
			safe = p.getSafe();
			sum = 0;
			r = new int[56];
			for(i=1;i<56;i++) {
				if(tileLeft[i] > 0) {
					x = probability( hand, i );
					r[i] = x;
					sum += x;
				}
			}
			b = base;
			// Each of bits 4 and 2 in this player's own getRichi value halves the weight.
			if( ( player.getRichi() & 4 ) != 0 ) {
				b >>= 1;
			} 
			if( ( player.getRichi() & 2 ) != 0 ) {
				b >>= 1;
			}
			if(j==table.getDealer()) {
				b = b * 3 / 2;
			} else if(myPos == table.getDealer()) {
				b = b * 2 / 3;
			}
			for(i=1;i<56;i++) {
				risk[i] += r[i] * b / sum;
			}
		}
	}
	
	/**
	 * Weight that t completes the opponent's wait, from how many unseen tiles could form each
	 * waiting shape; safe tiles score 0. Honors are doubled, and suit tiles add a neighbour on
	 * each side and shapes from below and above, dropped when the tile three ranks away is safe.
	 * Example: rank 5, nothing safe or held, 3 unseen each: 6+6+9+18+18 = 57.
	 */
	private int probability(int[] hand, int t) {
		int value;
		if(safe[t]) {
			value = 0;
		} else {
			value = 2 * (hand[t]+1) * tilesLeft[t];
			
			if(tilesLeft[t]>=2 ) {
				value += (hand[t]+1) * tilesLeft[t]*(tilesLeft[t]-1);
			}
			if(t >= 48) {
				value *= 2;
			} else {
				int n = t&15;
				if(n >= 2 && n<=8) {
					value += tilesLeft[t-1] * tilesLeft[t+1] * (hand[t]+1);
				}
				if(n>=3 && !safe[t-3]) {
					// At rank 3 the lower shape needs ranks 1 and 2 and is not doubled; rank 7
					// mirrors this above.
					if(n>3) {
						value += 2*(hand[t] + hand[t-3]+1) * tilesLeft[t-2] * tilesLeft[t-1];
					} else {
						value += (hand[t]+1) * tilesLeft[t-2] * tilesLeft[t-1];
					}
				}
				if(n<=7 && !safe[t+3]) {
					if(n<7) {
						value += 2*(hand[t] + hand[t+3]+1) * tilesLeft[t+2] * tilesLeft[t+1];
					} else {
						value += (hand[t]+1) * tilesLeft[t+2] * tilesLeft[t+1];
					}
				}
			}
		}
		return value;
	}
}
