/*
 * Holds one seat's hand, calls, discards and richi state, and reports which actions are open to
 * it. The hand is a count per tile code; getHand orders it with the fresh draw last, and those
 * positions drive discard, ankan, canKan and canRichi. deal, draw, discard, expose and ankan
 * change state, while actTurn and actDisc return bitmasks of options. Check supplies waits, Hora
 * judges wins, and Mentsu splits test whether a kan in richi keeps the hand's shape.
 */
package com.obtatix.mahjong;

import java.util.Set;

public class Player implements Cloneable {
	/**
	 * Count of each held tile, indexed by tile code.
	 */
	private int[] tile;
	private boolean[] safe;
	/**
	 * Called melds: tile code in the low bits, 0x40 for triplets, 0x80 added for kans, discarder
	 * offset or chi position from bit 8, plus 0x400/0x800 flags.
	 */
	private int[] meld = new int[4];
	/**
	 * Discards: tile code in bits 0-5, 0x80 richi declaration, 0x100 taken (set by removeDisc),
	 * 0x200 set by discard.
	 */
	private int[] disc = new int[24];

	private final int myPos;
	private Hora hora;

	private int meldCount;
	private int discCount;
	private int kanCnt;

	/**
	 * Code of the tile just drawn, 0 when there is no fresh draw.
	 */
	private int draw;

	/**
	 * Bits set by richi(): 1 declared, 2 on the first turn, 4 ippatsu live until quench.
	 */
	private int richi;
	private boolean isFuriten;
	private boolean isExposed;
	private int ura;

	private final Table table;

	/**
	 * Seat made liable by checkPao or a fourth kan, -1 if none.
	 */
	private int pao;
	/**
	 * Seat whose discard was taken for an open kan; discard and closed kan reset it to -1.
	 */
	private int kanFrom;

	Player(Table t, int n) {
		hora = new Hora(t, this);
		tile = new int[56];
		safe = new boolean[56];
		table = t;
		myPos = n;
		kanFrom = -1;
		pao = -1;
	}

	@Override
	public Player clone() {
		try {
			Player player = (Player) super.clone();
			player.tile = tile.clone();
			player.meld = meld.clone();
			player.disc = disc.clone();
			player.safe = safe.clone();
			// Hora is built around its player, so the copy gets its own Hora.
			player.hora = new Hora(table, player);
			return player;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public int getPos() {
		return myPos;
	}

	public Hora getHora() {
		return hora;
	}

	public boolean isTsumo() {
		return draw != 0;
	}

	public int getHandCnt() {
		int cnt = 0;
		for (int i = 0; i < 56; i++)
			cnt += tile[i];
		return cnt;
	}

	/**
	 * Returns the tile at sorted position n with the draw moved last: i == draw skips one copy.
	 * E.g. tile[3]=1, tile[5]=2, draw=5: n=0 gives 3, n=1 gives 5, n=2 falls through and returns
	 * the drawn 5.
	 */
	public int getHand(int n) {
		for (int i = 1; i < 56; i++) {
			if (i == draw)
				n++;
			if ((n -= tile[i]) < 0)
				return i;
		}
		return draw;
	}

	public int getDiscCnt() {
		return discCount;
	}

	public int getDisc(int n) {
		return disc[n];
	}

	public int getMeldCnt() {
		return meldCount;
	}

	public int getMeld(int n) {
		return meld[n];
	}

	public int getRichi() {
		return richi;
	}

	public boolean isCheck() {
		return !new Check(hand()).getWaitFor().isEmpty();
	}

	public boolean canRichi(int n) {
		int[] h = hand();
		h[getHand(n)]--;
		return !new Check(h).getWaitFor().isEmpty();
	}

	public boolean canKan(int n) {
		// Kan is only possible right after a draw
		if (draw == 0)
			return false;

		int num = tile[getHand(n)];

		if (richi == 0) {
			if (num == 4)
				return true;
			if (num != 1)
				return false;
			// A single tile matching a pon (0x40 plus code, bits above 0xFF masked off) allows an
			// added kan.
			for (int i = 0; i < meldCount; i++)
				if ((meld[i] & 0xFF) == getHand(n) + 0x40)
					return true;
		} else {
			// If Player is in richi, he can make an ankan that does not
			// affect waiting
			if (num != 4 || getHand(n) != draw)
				return false;

			// honor tiles cannot be part of a sequence
			if (draw >= 48)
				return true;

			// Waits with none of the tile and with three of it must be equal and non-empty.
			int[] h = hand();
			h[draw] = 0;
			Set<Integer> waitBefore = new Check(h).getWaitFor();
			if (waitBefore.isEmpty())
				return false;

			h[draw] = 3;
			Set<Integer> waitAfter = new Check(h).getWaitFor();
			if (waitBefore.size() != waitAfter.size())
				return false;

			// For each wait, every split of the completed hand must use the kan tile as a triplet.
			for (int x : waitBefore) {
				if (!waitAfter.contains(x))
					return false;
				h[x]++;
				Mentsu mentsu = new Mentsu(h);
				if (isNotTripplet(mentsu.decomposeKoutsuFirst(h), draw)
						|| isNotTripplet(mentsu.decomposeShuntsuFirst(h), draw)
						|| isNotTripplet(mentsu.decomposeShuntsuJanFirst(h), draw))
					return false;
				h[x]--;
			}
			return true;
		}
		return false;
	}

	/**
	 * Whether the drawn tile is used as the pair or within a sequence in the
	 * given decomposition rather than as a triplet.
	 */
	private boolean isNotTripplet(int[] mnt, int draw) {
		// Triplet entries carry 0x40 and exceed every tile code, so only the pair or a sequence
		// covering draw matches; only 4 - meldCount slots hold closed melds.
		if (mnt[4] == draw)
			return true;
		for (int i = 0; i < 4 - meldCount; i++)
			if (mnt[i] <= draw && draw <= mnt[i] + 2)
				return true;
		return false;
	}

	public boolean isFuriten() {
		return isFuriten;
	}

	private boolean checkFuriten() {
		Set<Integer> waitFor = new Check(hand()).getWaitFor();
		for (int i = 0; i < discCount; i++)
			if (waitFor.contains(disc[i] & 0x3F))
				return true;
		return false;
	}

	/**
	 * Whether the Player has called an open meld.
	 */
	public boolean isExposed() {
		return isExposed;
	}

	public int getUra() {
		return ura;
	}

	/**
	 * Subtracts visible tiles from a per-code count: untaken discards (taken ones count in the
	 * claimer's meld), kans zero the code, pons subtract 3, chis one of three codes.
	 */
	void count(int[] cnt) {
		for (int i = 0; i < discCount; i++) {
			if ((disc[i] & 0x100) != 0)
				continue;
			cnt[disc[i] & 0x3F]--;
		}
		for (int i = 0; i < meldCount; i++) {
			int t = meld[i] & 0xFF;
			if (t > 128)
				cnt[t & 0x3F] = 0;
			else if (t > 64)
				cnt[t & 0x3F] -= 3;
			else {
				cnt[t & 0x3F]--;
				cnt[(t & 0x3F) + 1]--;
				cnt[(t & 0x3F) + 2]--;
			}
		}
	}

	int[] hand() {
		return tile.clone();
	}

	int getKanCnt() {
		return kanCnt;
	}

	int getPao() {
		return pao;
	}

	int getKanFrom() {
		return kanFrom;
	}

	int[] getMeldTile() {
		int[] h = new int[56];
		for (int i = 0; i < meldCount; i++) {
			int t = meld[i] & 0xFF;
			if (t > 128)
				h[t & 0x3F] += 4;
			else if (t > 64)
				h[t & 0x3F] += 3;
			else {
				h[t]++;
				h[t + 1]++;
				h[t + 2]++;
			}
		}
		return h;
	}

	public int getMeldDoraCnt() {
		int[] h = getMeldTile();
		int d = 0;
		// For each indicator, adds how many meld tiles equal the code Table.getDora maps it to.
		for (int i = 0; i < table.getDoraCnt(); i++)
			d += h[Table.getDora(table.getDoraInd(i))];
		return d;
	}

	boolean isAnkan(int t) {
		return tile[t] == 4;
	}

	void deal(int t) {
		tile[t]++;
	}

	/**
	 * An own draw lifts furiten, except in richi.
	 */
	void draw(int t) {
		tile[draw = t]++;
		if (richi == 0)
			isFuriten = false;
	}

	/**
	 * pos indexes the order before tile[t]--; 0x200 is set unless the discard is the drawn tile at
	 * the last position (then pos equals the new count), and also with no draw or 69 draws left.
	 */
	int discard(int pos, boolean toRichi) {
		int t = getHand(pos);
		// Outside richi, safe marks last only until this player's next discard.
		if (richi == 0)
			safe = new boolean[56];
		quench();
		tile[t]--;
		if (toRichi)
			t |= 0x80;
		if (draw == 0 || pos < getHandCnt() || table.getDrawLeft() == 69)
			t |= 0x200;
		disc[discCount++] = t;
		draw = 0;
		kanFrom = -1;

		if (checkFuriten())
			isFuriten = true;
		// Strips 0x80 and 0x200, returning the tile code.
		return t & 0x7F;
	}

	void addSafe(int t) {
		safe[t & 0x3F] = true;
	}

	boolean[] getSafe() {
		boolean[] s = safe.clone();
		for (int i = 0; i < discCount; i++)
			s[disc[i] & 0x3F] = true;
		return s;
	}

	boolean removeDisc() {
		disc[discCount - 1] |= 0x100;
		return (disc[discCount - 1] & 0x200) != 0;
	}

	void richi() {
		richi = 1;
		if (table.is1st())
			richi |= 2;
		if (table.getRule().isIppatsu())
			richi |= 4;
	}

	void quench() {
		richi &= ~4;
	}

	/**
	 * Returns true for an added kan onto a pon, false for a closed kan; isIndirect means the tile
	 * is not at the last (drawn) position.
	 */
	boolean ankan(int pos) {
		boolean s = true;
		int t = getHand(pos);
		boolean isIndirect = pos < getHandCnt() - 1;

		kanCnt++;
		if (tile[t] == 1) {
			tile[t] = 0;
			int i = 0;
			while ((meld[i] & 0x3F) != t)
				i++;
			meld[i] |= 0x80;
			if (isIndirect)
				meld[i] |= 0x800;
			draw = 0;
			s = true;
		} else {
			tile[t] = 0;
			// A closed kan gets 0x800 when it is the drawn tile, the opposite sense from the
			// added-kan flag.
			if (draw == t)
				t |= 0x800;
			meld[meldCount++] = t | 0x80;
			draw = 0;
			kanFrom = -1;
			s = false;
		}
		return s;
	}

	void expose(int type, int tileNum, int from, boolean isIndirect) {
		isFuriten = false;
		isExposed = true;

		// Discarder offset: for myPos 2, turn player 1 gives 0, player 0 gives 1, player 3 gives
		// 2.
		int p = (myPos + 3 - table.getTurnPl()) % 4;
		int flag = isIndirect ? 1024 : 0;

		switch (type) {
		case 8:
			kanFrom = table.getTurnPl();
			if (++kanCnt == 4 && table.getRule().isPao())
				pao = kanFrom;
			tile[tileNum] = 0;
			meld[meldCount++] = p << 8 | 0xC0 | tileNum | flag;
			break;
		case 7:
			// A pon removes only the two held copies; the claimed tile never entered tile[].
			tile[tileNum] -= 2;
			meld[meldCount++] = p << 8 | 0x40 | tileNum | flag;
			checkPao(tileNum);
			break;
		default: // CHI
			// Adds the claimed tile, then shifts to the sequence start: claimed 5 with from 1
			// gives 4-5-6, from 0 gives 3-4-5.
			tile[tileNum]++;
			tileNum += from - 2;
			tile[tileNum + 0]--;
			tile[tileNum + 1]--;
			tile[tileNum + 2]--;
			meld[meldCount++] = from << 8 | tileNum | flag;
		}
	}

	/**
	 * Makes the current turn player liable (pao) when this pon completes all
	 * winds or all dragons.
	 */
	private void checkPao(int x) {
		if (!table.getRule().isPao())
			return;

		int cnt = 0;
		// The new pon is already in meld, so four wind pons or three dragon pons make the
		// discarder liable.
		if (x >= 49 && x <= 52) {
			for (int i = 0; i < meldCount; i++) {
				int y = (meld[i] & 0x3F);
				if (y >= 49 && y <= 52)
					cnt++;
			}
			if (cnt == 4)
				pao = table.getTurnPl();
			return;
		}
		if (x >= 53 && x <= 55) {
			for (int i = 0; i < meldCount; i++) {
				int y = meld[i] & 0x3F;
				if (y >= 53 && y <= 55)
					cnt++;
			}
			if (cnt == 3)
				pao = table.getTurnPl();
		}
	}

	/**
	 * Returns bits after an own draw: 4 win, 0x10 kan, 8 richi, 0x20 nine kinds on the first turn;
	 * 0 with no fresh draw.
	 */
	int actTurn() {
		int r = 0;
		if (draw == 0)
			return r;

		int[] hand = hand();
		// Check and Hora get the hand without the drawn tile, which is passed separately.
		hand[draw]--;
		Check check = new Check(hand);
		Set<Integer> waitFor = check.getWaitFor();

		if (waitFor.contains(draw) && 
				(hora.judge(hand, draw, check.isKokushi(), false, false) ||
				hora.jShisan(tile)))
			r |= 4;

		if (table.canKan()) {
			for (int i = 0; i < getHandCnt(); i++)
				if (canKan(i)) {
					r |= 0x10;
					break;
				}
		}
		if (richi == 0 && !isExposed && table.getDrawLeft() >= 4) {
			if (table.getPoint(myPos) >= 10 || !table.getRule().isDobon()) {
				for (int i = 0; i < getHandCnt(); i++)
					if (canRichi(i)) {
						r |= 8;
						break;
					}
			}
			if (table.is1st()) {
				// Counts distinct kinds held among codes with (i & 7) == 1 or above 48.
				int cnt = 0;
				for (int i = 0; i < 56; i++)
					if ((i & 7) == 1 || i > 48) {
						if (tile[i] == 0)
							continue;
						if (++cnt >= 9) {
							r |= 0x20;
							break;
						}
					}
			}
		}
		return r;
	}

	/**
	 * Returns bits for another player's discard d: 64 ron, 0x80 pon, 0x100 kan, and 0x200 plus
	 * 0x400, 0x800 or 0x1000 for chi with d as high, middle or low tile.
	 */
	int actDisc(int p, int d, boolean isChan) {
		int r = 0;
		if (p == myPos)
			return r;
		d &= 0x3F;

		int[] hand = hand();
		Check check = new Check(hand);
		Set<Integer> waitFor = check.getWaitFor();

		if (!isFuriten && waitFor.contains(d)) {
			// Passing a winning tile sets furiten whether or not judge accepts it.
			isFuriten = true;
			if (hora.judge(hand, d, check.isKokushi(), true, false))
				r |= 64;
		}
		// Robbing a kan, richi or nonzero table.pinch() leave ron as the only option.
		if (isChan || richi != 0 || table.pinch() != 0)
			return r;
		if (tile[d] >= 2) {
			r |= 0x80;
			if (table.canKan() && tile[d] == 3)
				r |= 0x100;
		}
		// Chi only from the preceding seat and for codes below 48.
		if ((p + 1) % 4 == myPos && d < 48) {
			if (d > 2 && tile[d - 1] > 0 && tile[d - 2] > 0)
				r |= 0x600;
			if (tile[d - 1] > 0 && tile[d + 1] > 0)
				r |= 0xA00;
			if (tile[d + 1] > 0 && tile[d + 2] > 0)
				r |= 0x1200;
		}
		return r;
	}

	int getFanpai(int t) {
		int i = t >= 53 ? 1 : 0;
		// Dragons score one; round wind and seat wind relative to the dealer each add one, e.g. t
		// 49, gameCnt 2, myPos equal to dealer gives 2.
		if (t == 49 + table.getGameCnt() / 4 % 4)
			i++;
		if (t == 49 + (myPos + 4 - table.getDealer()) % 4)
			i++;
		return i;
	}
}
