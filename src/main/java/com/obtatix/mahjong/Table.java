package com.obtatix.mahjong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The table of a match. It deals each game from a shuffled wall, asks the users for their acts,
 * scores the game and moves the deal on until the match ends, all on a thread of its own.
 * Points are kept in hundreds.
 */
public class Table implements PostAct {
	private static final int NEXT = 1;
	private static final int REPLAY = 2;
	/**
	 * Dead wall: replacement tiles, then the dora and the ura indicators.
	 */
	private static final int RINSHAN = 122;
	private static final int DORA = 126;
	private static final int URA = 131;
	/**
	 * Point changes that fixMatch gives to the four places.
	 */
	private static final int[] FIX = { 150, 50, -50, -150 };

	private final Rule rule;
	private final Random random = new Random();
	private final MahjongUser[] user = new MahjongUser[4];
	private final MatchStats[] stats = new MatchStats[4];
	private MahjongEvent event = new MahjongEventAdapter();

	// The game in play is dealt from start and wall; next holds the state after it has ended.
	private GameData data = new GameData();
	private GameData start;
	private GameData next;
	private final int[] wall = new int[136];
	private int chicha;
	private int dice;
	private boolean isEnded;
	private boolean isOver;
	private boolean isDobon;

	private volatile Player[] player = new Player[4];
	private int turnPl;
	private int[] balance = new int[4];
	private boolean[] open = new boolean[4];
	private int horaPlayer = -1;
	private int wallPos;
	private int drawLeft;
	private int kanCnt;
	private int doraCnt;
	private int richiCnt;
	private int discCnt;
	private boolean isCalled;
	private boolean isRin;

	// Answers are packed as seat + act * 4 + param * 64, and recorded for a replay.
	private final int[] answer = new int[4];
	private final int[] askIndex = new int[4];
	private int waiting;
	private int asked;
	private int askCnt;
	private final List<Integer> record = new ArrayList<>();
	private volatile boolean isReplay;
	private volatile boolean isReplayValid;
	private int command;
	private boolean isPaused;

	/**
	 * Thrown out of a replay when the next game or another replay is asked for.
	 */
	private static class Abort extends RuntimeException {
	}

	public Table(Rule rule) {
		this.rule = rule;
		data.maxGame = rule.is1Game() ? 1 : rule.isTonpu() ? 4 : 8;
		for (int i = 0; i < 4; i++) {
			data.point[i] = rule.getPoint();
			stats[i] = new MatchStats();
		}
		chicha = random.nextInt(4);
		shuffle();
	}

	public void setMahjongEvent(MahjongEvent event) {
		this.event = event;
	}

	public void addUser(MahjongUser user, int seat) {
		this.user[seat] = user;
	}

	public void start() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				play();
			}
		}, "Table");
		thread.setDaemon(true);
		thread.start();
	}

	private void play() {
		for (;;) {
			if (!isEnded) {
				playGame();
				while (takeCommand() == REPLAY) {
					isReplay = true;
					isReplayValid = true;
					try {
						playGame();
					} catch (Abort e) {
						synchronized (this) {
							waiting = 0;
						}
					}
					isReplay = false;
				}
			}
			if (isOver)
				break;
			synchronized (this) {
				data = next.clone();
				shuffle();
				isEnded = false;
			}
		}
		finish();
	}

	/**
	 * Whether t numbers a tile: 1-9, 17-25 and 33-41 for the suits, 49-55 for the honours.
	 */
	private static boolean isTile(int t) {
		return t > 48 || (t & 15) >= 1 && (t & 15) <= 9;
	}

	/**
	 * A new wall and dice for the next game, dealt from the current data.
	 */
	private synchronized void shuffle() {
		int n = 0;
		for (int t = 1; t < 56; t++)
			if (isTile(t))
				for (int i = 0; i < 4; i++)
					wall[n++] = t;
		for (int i = wall.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = wall[i];
			wall[i] = wall[j];
			wall[j] = t;
		}
		dice = random.nextInt(36);
		start = data.clone();
		record.clear();
		command = 0;
	}

	private void deal() {
		data = start.clone();
		balance = new int[4];
		open = new boolean[4];
		horaPlayer = -1;
		Player[] p = new Player[4];
		for (int i = 0; i < 4; i++)
			p[i] = new Player(this, i);
		turnPl = getDealer();
		for (int i = 0; i < 52; i++)
			p[(turnPl + i) % 4].deal(wall[i]);
		player = p;
		wallPos = 52;
		drawLeft = 70;
		kanCnt = 0;
		doraCnt = 1;
		richiCnt = 0;
		discCnt = 0;
		isCalled = false;
		isRin = false;
		askCnt = 0;
	}

	private void playGame() {
		deal();
		hold();
		event.newGame(isReplay);
		endGame(playTurns());
	}

	/**
	 * Plays turns until the game ends and returns the result: 1 tsumo, 2 ron, 3 exhausted wall,
	 * 4 nine terminals.
	 */
	private int playTurns() {
		boolean toDraw = true;
		for (;;) {
			Player p = player[turnPl];
			if (toDraw) {
				p.draw(isRin ? wall[RINSHAN + kanCnt - 1] : wall[wallPos++]);
				drawLeft--;
			}
			hold();
			event.startTurn(turnPl);
			int[] flag = new int[4];
			flag[turnPl] = p.actTurn();
			if (rule.is13puta() && (flag[turnPl] & 4) == 0 && p.getHora().jShisan(p.hand()))
				flag[turnPl] |= 4;
			ask(1 << turnPl, flag, 0, true);
			int act = answer[turnPl] / 4 % 16;
			int param = answer[turnPl] / 64;
			switch (act) {
			case 2:
				event.action(turnPl, 2);
				return win(1 << turnPl);
			case 5:
				event.action(turnPl, 5);
				open[turnPl] = true;
				return 4;
			case 4: {
				event.action(turnPl, 4);
				int t = p.getHand(param);
				if (p.ankan(param)) {
					// An added kan may be robbed.
					isRin = true;
					event.startDiscard(t, true);
					int ron = claim(t, true);
					if (ron != 0)
						return win(ron);
				}
				kan();
				toDraw = true;
				break;
			}
			default: {
				boolean toRichi = act == 3;
				if (toRichi)
					event.action(turnPl, 3);
				event.discarding(turnPl, param);
				int t = p.discard(param, toRichi);
				isRin = false;
				for (int i = 1; i < 4; i++)
					player[(turnPl + i) % 4].addSafe(t);
				event.startDiscard(t, false);
				int ron = claim(t, false);
				if (ron != 0)
					return win(ron);
				if (toRichi) {
					p.richi();
					data.point[turnPl] -= 10;
					data.anteCnt++;
					richiCnt++;
				}
				discCnt++;
				int called = call(t);
				if (called == 0) {
					if (drawLeft == 0)
						return 3;
					turnPl = (turnPl + 1) % 4;
				}
				toDraw = called == 0 || called == 8;
				break;
			}
			}
		}
	}

	/**
	 * Asks the other seats about a discard and returns the seats that win on it as a bit mask.
	 */
	private int claim(int tile, boolean isChan) {
		int[] flag = new int[4];
		int mask = 0;
		for (int i = 1; i < 4; i++) {
			int s = (turnPl + i) % 4;
			flag[s] = player[s].actDisc(turnPl, tile, isChan);
			if (flag[s] != 0)
				mask |= 1 << s;
		}
		hold();
		ask(mask, flag, tile, false);
		int ron = 0;
		for (int i = 1; i < 4; i++) {
			int s = (turnPl + i) % 4;
			if ((mask >> s & 1) != 0 && answer[s] / 4 % 16 == 6) {
				ron |= 1 << s;
				if (!rule.isWron())
					break;
			}
		}
		return ron;
	}

	/**
	 * Makes the pon, kan or chi that was asked for, pon and kan before chi, and returns its act,
	 * or 0 when there was none.
	 */
	private int call(int tile) {
		int seat = -1;
		for (int i = 1; i < 4; i++) {
			int s = (turnPl + i) % 4;
			int act = answer[s] / 4 % 16;
			if ((asked >> s & 1) != 0 && (act == 7 || act == 8 || act == 9 && seat < 0))
				seat = s;
		}
		if (seat < 0)
			return 0;
		int act = answer[seat] / 4 % 16;
		event.action(seat, act);
		player[seat].expose(act, tile, answer[seat] / 64, player[turnPl].removeDisc());
		turnPl = seat;
		if (act == 8) {
			kan();
		} else {
			isCalled = true;
			quench();
		}
		return act;
	}

	/**
	 * After a kan: the first go-around and every ippatsu end, a kan dora shows when the rule has
	 * it, and the next draw comes from the dead wall.
	 */
	private void kan() {
		kanCnt++;
		if (rule.isKandora())
			doraCnt++;
		isCalled = true;
		quench();
		isRin = true;
	}

	private void quench() {
		for (Player p : player)
			p.quench();
	}

	/**
	 * Scores the winners, given as a bit mask, in turn order from the turn player; the first one
	 * also takes the richi sticks and the bonus.
	 */
	private int win(int mask) {
		boolean isFirst = true;
		for (int i = 0; i < 4; i++) {
			int s = (turnPl + i) % 4;
			if ((mask >> s & 1) == 0)
				continue;
			if (s != turnPl)
				event.action(s, 6);
			player[s].getHora().calScore(isFirst ? data.anteCnt : 0, isFirst ? data.bonusCnt : 0);
			if (isFirst)
				horaPlayer = s;
			isFirst = false;
			open[s] = true;
		}
		data.anteCnt = 0;
		return (mask >> turnPl & 1) != 0 ? 1 : 2;
	}

	/**
	 * Settles the game. Outside a replay it also keeps the stats, works out the next game and
	 * whether the match is over.
	 */
	private void endGame(int result) {
		int dealer = getDealer();
		if (result == 3) {
			int ready = 0;
			for (int i = 0; i < 4; i++)
				if (open[i] = player[i].isCheck())
					ready++;
			if (rule.isNoten() && ready > 0 && ready < 4)
				for (int i = 0; i < 4; i++)
					balance[i] = open[i] ? 30 / ready : -30 / (4 - ready);
		}
		for (int i = 0; i < 4; i++)
			data.point[i] += balance[i];
		if (!isReplay) {
			synchronized (this) {
				for (int i = 0; i < 4; i++)
					stats[i].update(result, this, i);
				boolean isKept = result == 4 || open[dealer];
				next = data.clone();
				next.bonusCnt = result <= 2 && !isKept ? 0 : next.bonusCnt + 1;
				if (!isKept)
					next.gameCnt++;
				int top = Integer.MIN_VALUE;
				isDobon = false;
				for (int p : next.point) {
					if (p > top)
						top = p;
					if (p < 0 && rule.isDobon())
						isDobon = true;
				}
				isOver = isDobon || next.gameCnt >= next.maxGame && top >= rule.getThreshold()
						&& (rule.isSudden() || !isKept && next.gameCnt % 4 == 0);
				isEnded = true;
			}
		}
		event.endGame(result);
	}

	/**
	 * Ranks the seats by points, a tie going to the seat nearer the first dealer, scores them in
	 * thousands with the uma and tells the event.
	 */
	private void finish() {
		data = next;
		int[] rank = new int[4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				if (data.point[j] > data.point[i]
						|| data.point[j] == data.point[i] && (j + 4 - chicha) % 4 < (i + 4 - chicha) % 4)
					rank[i]++;
		for (int i = 0; i < 4; i++) {
			int score = (data.point[i] - 300) / 10 + rule.getUma(rank[i]);
			if (rank[i] == 0)
				score += (300 - rule.getPoint()) * 4 / 10;
			stats[i].endMatch(rank[i], score);
		}
		event.endMatch(rank[0]);
	}

	/**
	 * Ends the match at once with seat 0 at the given place.
	 */
	public void fixMatch(int rank) {
		for (int i = 0, place = 0; i < 4; i++) {
			if (i > 0 && place == rank)
				place++;
			data.point[i] = rule.getPoint() + FIX[i == 0 ? rank : place++];
		}
		next = data;
		finish();
	}

	/**
	 * Hands the seats their questions and waits until every one has answered.
	 */
	private void ask(int mask, int[] flag, int tile, boolean isTurn) {
		int[] replayAct = { -1, -1, -1, -1 };
		synchronized (this) {
			waiting = asked = mask;
			for (int s = 0; s < 4; s++) {
				if ((mask >> s & 1) == 0)
					continue;
				answer[s] = 0;
				askIndex[s] = askCnt++;
				if (!isReplay)
					record.add(-1);
				else if (isReplayValid && askIndex[s] < record.size())
					replayAct[s] = record.get(askIndex[s]);
			}
		}
		for (int i = 0; i < 4; i++) {
			int s = (turnPl + i) % 4;
			if ((mask >> s & 1) == 0)
				continue;
			if (isTurn)
				user[s].turn(flag[s], replayAct[s]);
			else
				user[s].discard(flag[s], tile, replayAct[s]);
		}
		synchronized (this) {
			while (waiting != 0) {
				checkAbort();
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public synchronized void postAct(int seat, int act, int param) {
		if ((waiting >> seat & 1) == 0)
			return;
		answer[seat] = seat + act * 4 + param * 64;
		waiting &= ~(1 << seat);
		if (!isReplay)
			record.set(askIndex[seat], answer[seat]);
		else if (askIndex[seat] >= record.size() || record.get(askIndex[seat]) != answer[seat])
			isReplayValid = false;
		notifyAll();
	}

	/**
	 * Holds the table thread while the game is paused, and leaves a replay when asked to.
	 */
	private synchronized void hold() {
		waitResume();
		checkAbort();
	}

	private synchronized void waitResume() {
		while (isPaused) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	private void checkAbort() {
		if (isReplay && command != 0)
			throw new Abort();
	}

	private synchronized int takeCommand() {
		while (command == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		int c = command;
		command = 0;
		return c;
	}

	public void delay(int ms) {
		if (ms > 0) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
		waitResume();
	}

	public synchronized void pauseGame() {
		isPaused = true;
	}

	public synchronized void resumeGame() {
		isPaused = false;
		notifyAll();
	}

	/**
	 * Goes on to the next game, or ends the match when it is over.
	 */
	public synchronized void nextGame() {
		command = NEXT;
		notifyAll();
	}

	/**
	 * Plays the game just shown again from its deal, handing each user its recorded answer while
	 * all answers so far matched. It changes no points, stats or saved table.
	 */
	public synchronized void startReplay() {
		command = REPLAY;
		notifyAll();
	}

	public boolean isReplayValid() {
		return isReplayValid;
	}

	/**
	 * Writes the match as it stood at the deal of the game in play, or after the game that ended.
	 */
	public synchronized void write(DataOutputStream out) throws IOException {
		out.writeBoolean(isEnded);
		out.writeBoolean(isOver);
		(isEnded ? next : start).write(out);
		out.writeByte(chicha);
		out.writeByte(dice);
		for (int t : wall)
			out.writeByte(t);
		for (MatchStats s : stats)
			s.write(out);
	}

	public synchronized void read(DataInputStream in) throws IOException {
		isEnded = in.readBoolean();
		isOver = in.readBoolean();
		data = new GameData();
		data.read(in);
		chicha = in.readByte();
		dice = in.readByte();
		for (int i = 0; i < wall.length; i++)
			wall[i] = in.readByte();
		for (int i = 0; i < stats.length; i++)
			stats[i] = new MatchStats(in);
		next = data;
		start = data.clone();
	}

	public Rule getRule() {
		return rule;
	}

	public Player getPlayer(int seat) {
		return player[seat];
	}

	public int getTurnPl() {
		return turnPl;
	}

	public int getDealer() {
		return (chicha + data.gameCnt) % 4;
	}

	public int getChicha() {
		return chicha;
	}

	public int getGameCnt() {
		return data.gameCnt;
	}

	/**
	 * Both dice in one value, die1 * 6 + die2, each die 0 to 5 for the faces 1 to 6.
	 */
	public int getDice() {
		return dice;
	}

	/**
	 * The seat where the wall is broken, counting the dice sum from the dealer.
	 */
	public int getWareme() {
		return (getDealer() + dice / 6 + dice % 6 + 1) % 4;
	}

	public int getDrawLeft() {
		return drawLeft;
	}

	public int getDoraCnt() {
		return doraCnt;
	}

	public int getDoraInd(int i) {
		return wall[DORA + i];
	}

	public int getUraCnt() {
		return !rule.isUradora() ? 0 : rule.isKanura() ? doraCnt : 1;
	}

	public int getUraInd(int i) {
		return wall[URA + i];
	}

	/**
	 * The tile an indicator points at: the next of its suit, 9 to 1, north to east, red to white.
	 */
	public static int getDora(int ind) {
		if (ind == 9 || ind == 25 || ind == 41)
			return ind - 8;
		if (ind == 52)
			return 49;
		if (ind == 55)
			return 53;
		return ind + 1;
	}

	public boolean isDora(int tile) {
		for (int i = 0; i < doraCnt; i++)
			if (getDora(getDoraInd(i)) == tile)
				return true;
		return false;
	}

	/**
	 * Tiles not yet seen: 4 of each less every discard, meld and shown indicator.
	 */
	public int[] getTileLeft2() {
		int[] cnt = new int[56];
		for (int t = 1; t < 56; t++)
			if (isTile(t))
				cnt[t] = 4;
		for (Player p : player)
			p.count(cnt);
		for (int i = 0; i < doraCnt; i++)
			if (cnt[getDoraInd(i)] > 0)
				cnt[getDoraInd(i)]--;
		return cnt;
	}

	public int getPoint(int seat) {
		return data.point[seat];
	}

	public int[] getBalance() {
		return balance;
	}

	public int getBalance(int seat) {
		return balance[seat];
	}

	public int getBonusCnt() {
		return data.bonusCnt;
	}

	public int getAnteCnt() {
		return data.anteCnt;
	}

	public int getRichiCnt() {
		return richiCnt;
	}

	public int getHoraPlayer() {
		return horaPlayer;
	}

	/**
	 * True in the first go-around while nobody has called.
	 */
	public boolean is1st() {
		return !isCalled && discCnt < 4;
	}

	public boolean isRin() {
		return isRin;
	}

	public boolean canKan() {
		return kanCnt < 4 && drawLeft > 0;
	}

	/**
	 * Non-zero when the wall is empty, so the discard may only be won on.
	 */
	public int pinch() {
		return drawLeft == 0 ? 1 : 0;
	}

	public boolean is2Fan() {
		return rule.is2fan() || rule.isNanba() && data.bonusCnt >= 5;
	}

	/**
	 * Whether the hand is shown at the end of the game: a winner, or a ready hand at a draw.
	 */
	public boolean beOpen(int seat) {
		return open[seat];
	}

	public boolean isDobon() {
		return isDobon;
	}

	public boolean isOver() {
		return isOver;
	}

	public MatchStats getStats(int seat) {
		return stats[seat];
	}
}
