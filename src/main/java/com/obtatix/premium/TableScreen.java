/*
 * Drives the on-screen mahjong table for the local player at seat 0. The Table calls back through
 * the MahjongEvent and MahjongUser methods, and each callback updates the phase field and the
 * visible buttons. updateTable then rebuilds a sorted set of Tile sprites, which update paints.
 * Touches and button presses become table.postAct(0, act, param) calls; handlers post only while
 * phase is TURN or DISCARD and drop it to IDLE first, so a decision is posted once. A one-thread
 * timer flips isBlink every 275 ms, and updateTable and the tile-drawing part of update both lock
 * this, so painting never sees a half-built tileSet.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.GameToggleButton;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.AI;
import com.obtatix.mahjong.Hora;
import com.obtatix.mahjong.MahjongEvent;
import com.obtatix.mahjong.MahjongUser;
import com.obtatix.mahjong.Player;
import com.obtatix.mahjong.PostAct;
import com.obtatix.mahjong.Table;
import com.obtatix.mgp.R;

import java.util.Formatter;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TableScreen extends GameScreen implements MahjongEvent, MahjongUser {
	/**
	 * Pauses in milliseconds passed to table.delay: DELAY after ordinary steps, ACTION_DELAY while
	 * a call balloon stays on screen.
	 */
	private static final int DELAY = 120;
	private static final int ACTION_DELAY = 900;
	/**
	 * Spacing of the action buttons: turn buttons are laid out leftwards from ACTION_X, pass sits
	 * one step left of ron and play one step right.
	 */
	private static final int ACTION_INTERVAL = 110;
	/**
	 * Seat 0 hand geometry shared by getSelectedHand and updateTable: tile j starts at HAND_POS_X
	 * + j * HAND_SIZE_X, which matches the 26 + 49 pixel step updateTable uses.
	 */
	private static final int HAND_POS_X = 8;
	private static final int HAND_POS_Y = 605;
	private static final int HAND_SIZE_X = 75;
	private static final int ACTION_X = 690;
	private static final int ACTION_Y = 470;
	/**
	 * Top-left corner of each seat's info window, indexed by seat; by the coordinates seat 0 is at
	 * the bottom, 1 right, 2 top and 3 left.
	 */
	private static final int pos[][] =
	{
			{ 410, 480 }, { 760, 270 }, { 410, 60 }, { 60, 270 }
	};

	private final Premium game;
	private final Save save;
	private final PremiumBitmap premiumBitmap;
	private final PremiumSound sound;

	private final TileBitmap tileBitmap;
	private final HelpScreen helpScreen;
	private final PremiumToggleButton pointButton;
	private final PremiumToggleButton helpButton;
	private final PremiumToggleButton directButton;
	private final PremiumToggleButton teachButton;
	private final PremiumToggleButton openButton;
	private final PremiumButton replayButton;
	private final PremiumButton tsumoButton;
	private final PremiumToggleButton richiButton;
	private final PremiumToggleButton kanButton;
	private final PremiumButton taopaiButton;
	private final PremiumButton ronButton;
	private final PremiumButton passButton;
	private final PremiumButton nextButton;
	private final PremiumButton endButton;
	private final PremiumButton finishButton;
	private final PremiumButton playButton;

	/**
	 * Hint or recorded move packed as action * 4 | param * 64; setReplayAct and doPlay decode it
	 * the same way.
	 */
	private int replayAct;
	private int replayTile;
	/**
	 * Bit set of the choices the table offers seat 0. Bits 0x4, 0x8, 0x10 and 0x20 show the tsumo,
	 * richi, kan and taopai buttons in turn, 0x40 shows ron and pass, and 0x80 to 0x1000 gate the
	 * meld gestures in discardUI.
	 */
	private int actFlag;
	/**
	 * Seat 0 hand size cached by updateTable; all the bit masks and touch code work on indexes 0
	 * to handCnt - 1.
	 */
	private int handCnt;
	private TreeSet<Tile> tileSet;
	/**
	 * Hand index pressed since DOWN, or -1; an UP acts only when it lands on this same index.
	 */
	private int selTile;
	/**
	 * upTile, offTile and replayTile are bit masks over hand indexes (bit i is hand tile i) handed
	 * to Tile.setUpTile: raised tiles, tiles that can't be chosen, and tiles marked by a hint.
	 */
	private int upTile;
	private int offTile;
	/**
	 * Chi shape chosen in discardUI and sent as the postAct parameter: 0 uses disc-2 and disc-1, 1
	 * uses disc-1 and disc+1, 2 uses disc+1 and disc+2.
	 */
	private int sel;
	/**
	 * Tile value most recently thrown, set by startDiscard and discarding.
	 */
	private int disc;
	/**
	 * Hand slot shown face up as the tile being thrown, -1 when none.
	 */
	private int discarding;
	/**
	 * Copied from startDiscard; when set, startDiscard plays no sound and no pause, and
	 * updateTable flickers the stacked meld tile equal to disc instead of the newest discard.
	 */
	private boolean toChan;
	/**
	 * Meld act (7, 8 or 9) that the current discardUI selection would post, 0 when the selection
	 * forms none.
	 */
	private int act;
	/**
	 * actAct and actPlayer are the act and seat whose balloon drawAction shows while isAction is
	 * set.
	 */
	private int actAct;
	private int actPlayer;
	/**
	 * Outcome passed to endGame, 0 while play goes on; values up to 2 come with a winning Hora,
	 * and 3 and up index the nogame_name strings.
	 */
	private int result;
	private int drawLeft;
	private boolean isReplay;
	private boolean isFuriten;
	private boolean isAction;
	/**
	 * Set while a press that began on the table area is held; in RESULT it hides the panel and its
	 * release toggles isBalance, in DISCARD a release inside the area passes.
	 */
	private boolean isHoCatched;
	private boolean isBalance;
	/**
	 * Ratings returned by save.updateMatch, subtracted in drawRating to show each seat's change.
	 */
	private int[] oldRating;
	/**
	 * Written by the timer thread and read while painting, hence volatile; toBlink enables the
	 * flicker and isBlink is its current hidden state for blinkTile.
	 */
	private volatile boolean isBlink;
	private volatile boolean toBlink;
	private Tile blinkTile;
	/**
	 * Time of the last startTurn; discarding waits out the rest of 150 ms from it.
	 */
	private long turnStart;
	private Table table;
	private AI autoAI;
	private AI teacher;
	private Future<?> timerTask;
	private final Random rand = new Random();
	/**
	 * Screen phase: touches are routed by it, and the action buttons post only while it is TURN or
	 * DISCARD.
	 */
	private enum Phase
	{
		INIT,
		IDLE,
		TURN,
		DISCARD,
		RESULT,
		PREMATCH,
		POSTMATCH,
		RATING,
	};
	private Phase phase = Phase.INIT;
	/**
	 * Single thread used only for the blink task, shut down in dispose.
	 */
	private final ScheduledThreadPoolExecutor timer;

	/**
	 * Builds every button once; they are attached and detached later through addButton and
	 * removeButton. Toggle listeners only redraw or rerun hints, while push listeners call the do*
	 * handlers.
	 */
	public TableScreen(Premium game) {
		super(game);
		this.game = game;
		save = game.getSave();
		premiumBitmap = game.getPremiumBitmap();
		sound = game.getSound();
		discarding = -1;

		tileBitmap = new TileBitmap(game);
		// Tile sprites draw from this shared static bitmap set, so it must be set before
		// updateTable builds any Tile.
		Tile.setTileBitmap(tileBitmap);
		helpScreen = new HelpScreen(game);

		pointButton = new PremiumToggleButton(game.getResources().getString(R.string.point), 1071, 5,
			0);

		helpButton = new PremiumToggleButton(game.getResources().getString(R.string.help), 1071, 95,
			0);

		directButton = new PremiumToggleButton(game.getResources().getString(R.string.direct), 1071,
			185, 2);

		// direct only changes how update draws through Tile.setUpTile, so a redraw is enough.
		directButton.setOnStateChangedListner(new GameToggleButton.OnStateChangedListner() {
			@Override
			public void onStateChanged(GameToggleButton button) {
				doDraw();
			}
		});

		teachButton = new PremiumToggleButton(game.getResources().getString(R.string.teach), 1072,
			275, 2);

		teachButton.setOnStateChangedListner(new GameToggleButton.OnStateChangedListner() {
			@Override
			public void onStateChanged(GameToggleButton button) {
				doTeach();
			}
		});

		openButton = new PremiumToggleButton(game.getResources().getString(R.string.open), 1072,
			365, 2);

		// open changes which hidden tiles updateTable reveals, so the tiles are rebuilt before the
		// redraw.
		openButton.setOnStateChangedListner(new GameToggleButton.OnStateChangedListner() {
			@Override
			public void onStateChanged(GameToggleButton button) {
				updateTable();
				doDraw();
			}
		});

		replayButton = new PremiumButton(game.getResources().getString(R.string.replay), 1072, 545,
			1);

		replayButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doReplay();
			}
		});

		tsumoButton = new PremiumButton(tileBitmap.getAction(0));

		tsumoButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doTsumo();
			}
		});

		richiButton = new PremiumToggleButton(tileBitmap.getAction(1));

		richiButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doRichi();
			}
		});

		kanButton = new PremiumToggleButton(tileBitmap.getAction(2));

		kanButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doKan(true);
			}
		});

		taopaiButton = new PremiumButton(tileBitmap.getAction(3));

		taopaiButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doTaopai();
			}
		});

		ronButton = new PremiumButton(tileBitmap.getAction(4), ACTION_X, ACTION_Y);

		ronButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doRon();
			}
		});

		passButton =
				new PremiumButton(tileBitmap.getAction(5), ACTION_X - ACTION_INTERVAL,
					ACTION_Y);

		passButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doPass();
			}
		});

		nextButton = new PremiumButton(game.getResources().getString(R.string.next_game), 1072, 635,
			1);

		nextButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doNext();
			}
		});

		// nextButton, endButton and finishButton share one spot; endGame adds next or end, and
		// finish appears only on entering RATING.
		endButton = new PremiumButton(game.getResources().getString(R.string.checkout), 1072, 635,
			1);

		endButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doEnd();
			}
		});

		finishButton = new PremiumButton(game.getResources().getString(R.string.advance), 1072, 635,
			1);

		finishButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doFinish();
			}
		});

		playButton = new PremiumButton(tileBitmap.getPlay(), ACTION_X + ACTION_INTERVAL, ACTION_Y);

		playButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				doPlay();
			}
		});

		timer = new ScheduledThreadPoolExecutor(1);
	}

	private void doNext() {
		table.nextGame();
	}

	private void doFinish() {
		if (save.isEvent()) {
			game.eventScreen(false);
		} else {
			game.menuScreen();
		}
	}

	private void doEnd() {
		clearButtons();
		table.nextGame();
	}

	private void doReplay() {
		table.startReplay();
	}

	/**
	 * Plays the recorded move. With replayAct = 9 * 4 | 1 * 64 = 100, (100 / 4) % 16 = 9 and 100 /
	 * 64 = 1, so it posts act 9 with parameter 1.
	 */
	private void doPlay() {
		if (phase == Phase.TURN || phase == Phase.DISCARD) {
			phase = Phase.IDLE;
			table.postAct(0, (replayAct / 4) % 16, replayAct / 64);
		}
	}

	/**
	 * Turning teach on asks teacher about the pending decision; its answer comes back through
	 * setReplayAct. Turning it off clears the hint marks and fingers of that decision.
	 */
	private void doTeach() {
		if (teachButton.isSelected()) {
			switch (phase) {
			case TURN:
				teacher.turn(actFlag, -1);
				break;
			case DISCARD:
				teacher.discard(actFlag, disc, -1);
				break;
			default:
				break;
			}
		} else {
			switch (phase) {
			case TURN:
				richiButton.reset();
				kanButton.reset();
				taopaiButton.reset();
				tsumoButton.reset();
				offTile = 0;
				replayTile = 0;
				doDraw();
				break;
			case DISCARD:
				ronButton.setFinger(null);
				passButton.setFinger(null);
				replayTile = 0;
				doDraw();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onResume() {
		timerTask =
				timer.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						blink();
					}
				}, 1000, 275, TimeUnit.MILLISECONDS);
		if (table == null) {
			table = save.getNewTable(this);
			autoAI = new AI(table, table, 0, 0, 0);
			teacher =
					new AI(table, new PostAct() {
						@Override
						public void postAct(int p, int a, int c) {
							setReplayAct((a * 4) | (c * 64));
						}
					}, 0, 0, 2);
			table.start();
		} else {
			table.resumeGame();
		}
		for (int i = 1; i < 4; i++) {
			tileBitmap.loadFace(getMember(i));
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		timerTask.cancel(true);
		table.pauseGame();
	}

	@Override
	public void dispose() {
		tileBitmap.dispose();
		timer.shutdown();
	}

	@Override
	public void update(Bitmap buffer) {
		if (!isValid) {
			return;
		}
		Canvas c = new Canvas(buffer);
		if (helpButton.isSelected()) {
			helpScreen.draw(c, tileBitmap, table.getRule());
		} else {
			Paint paint = new Paint();
			c.drawBitmap(tileBitmap.getMat(), 0, 0, paint);
			switch (phase) {
			case INIT:
				break;
			case PREMATCH:
				drawPoint(c);
				break;
			case POSTMATCH:
				drawMatch(c);
				break;
			case RATING:
				drawRating(c);
				break;
			default:
				// Locked together with updateTable so tileSet, blinkTile and drawLeft come from
				// the same rebuild.
				synchronized (this) {
					drawLeft(c);
					if (null != tileSet) {
						Tile.setUpTile(upTile, offTile, replayTile, directButton.isSelected());
						for (Tile tile : tileSet) {
							// In the hidden half of the flicker, blinkTile is simply not painted.
							if (!isBlink || tile != blinkTile) {
								tile.draw(c);
							}
						}
					}
					if (!isReplay) {
						paint = new Paint();
						paint.setAntiAlias(true);
						// Furiten wins; otherwise the 2-fan warning shows, if enabled in config,
						// only while at least 66 draws are left.
						if (isFuriten) {
							c.drawBitmap(tileBitmap.getWarning(0), 1072 + 18, 635, paint);
						} else if (game.getConfig().isWarning() && table.is2Fan()
								&& table.getDrawLeft() >= 66) {
							c.drawBitmap(tileBitmap.getWarning(1), 1072 + 18, 635, paint);
						}
					}
					if (isAction) {
						drawAction(c);
					} else if (phase == Phase.RESULT && !isHoCatched) {
						if (isBalance) {
							drawBalance(c);
						} else {
							drawResult(c);
						}
					}
					break;
				}
			}
			// paint is whichever Paint was assigned last above; here it only supplies the color.
			paint.setColor(0xff505050);
			c.drawRect(new Rect(1072 - 2, 0, buffer.getWidth(), buffer.getHeight()), paint);
			super.update(buffer);
			if (pointButton.isSelected()) {
				drawPoint(c);
			}
		}
	}

	/**
	 * Runs on the timer thread every 275 ms and does nothing unless toBlink is set.
	 */
	private void blink() {
		if (toBlink) {
			isBlink = !isBlink;
			doDraw();
		}
	}

	/**
	 * Shows the draws left: above 12 as one marker per two draws around the wall frame plus the
	 * number, at 12 or fewer as single tile images.
	 */
	private void drawLeft(Canvas c) {
		int pos_x = 222;
		int pos_y = 130;
		c.drawBitmap(tileBitmap.getLeftFrame(), pos_x, pos_y, null);
		if (drawLeft > 12) {
			Paint paint = new Paint();
			paint.setARGB(0xff, 227, 161, 81);
			int wpos = table.getWareme();
			// Each marker covers two draws with 12 markers per side, and the offset of 12 starts
			// half a side in: i = 0 gives j = 6 on side wpos % 4, i = 12 gives j = 0 on the next
			// side.
			for (int i = 0; i < drawLeft; i += 2) {
				int j = ((i + 12) % 24) / 2;
				switch ((((i + 12) / 24) + wpos) % 4) {
				case 0:
					j *= 3;
					c.drawRect(pos_x + 12 + j, pos_y + 49, pos_x + 12 + 3 + j, pos_y + 54, paint);
					break;
				case 1:
					j *= 3;
					c.drawRect(pos_x + 50, pos_y + 45 - j, pos_x + 50 + 5, pos_y + 48 - j, paint);
					break;
				case 2:
					j *= 3;
					c.drawRect(pos_x + 46 - j, pos_y + 6, pos_x + 46 + 3 - j, pos_y + 6 + 5, paint);
					break;
				case 3:
					j *= 3;
					c.drawRect(pos_x + 6, pos_y + 12 + j, pos_x + 6 + 5, pos_y + 12 + j + 3, paint);
					break;
				}
			}
			paint.setColor(0xffc0c0c0);
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTextSize(24);
			paint.setAntiAlias(true);
			Formatter f = new Formatter();
			c.drawText(f.format("%2d", drawLeft).toString(), pos_x + 16, pos_y + 38, paint);
			f.close();
		} else {
			// Two rows: even counts on the lower row, odd ones 8 pixels up, with 9 pixels per
			// column.
			for (int i = 0; i < drawLeft; i++) {
				c.drawBitmap(tileBitmap.getLeftTile(), pos_x + 4 + (i / 2) * 9, pos_y + 31 - (i % 2) * 8,
					null);
			}
		}
	}

	private void drawAction(Canvas c) {
		final int balloonPos[][] =
		{
				{ 35, -104 }, { -134, 22 }, { 35, 124 }, { 190, 22 }
		};
		final int voicePos[][] =
		{
				{ 35, -104 }, { -134, 22 }, { 35, 124 + 20 }, { 190 + 20, 22 }
		};
		// Maps act codes 2 to 9 through voice[actAct - 2], so act 2 uses image 0 and act 9 image
		// 5; actAct must lie in 2 to 9.
		final int voice[] =
		{
				0, 1, 3, 4, 6, 2, 3, 5,
		};
		premiumBitmap.drawWindow(c, pos[actPlayer][0] + 66, pos[actPlayer][1], 124, 124);
		c.drawBitmap(getMember(actPlayer).getFace(0), pos[actPlayer][0] + 78, pos[actPlayer][1] + 12,
			new Paint());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		c.drawBitmap(tileBitmap.getBalloon(actPlayer), pos[actPlayer][0] + balloonPos[actPlayer][0],
			pos[actPlayer][1] + balloonPos[actPlayer][1], paint);
		c.drawBitmap(tileBitmap.getVoice(voice[actAct - 2]), pos[actPlayer][0]
				+ voicePos[actPlayer][0], pos[actPlayer][1] + voicePos[actPlayer][1], paint);
	}

	private Character getMember(int pos) {
		return save.getMember(pos);
	}

	private void darken(Canvas c) {
		Paint paint = new Paint();
		paint.setColor(0x60000000);
		c.drawRect(c.getClipBounds(), paint);
	}

	/**
	 * Board shown before the first hand and from the point toggle: each seat's career rating and
	 * its table points times 100.
	 */
	final private void drawPoint(Canvas c) {
		darken(c);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		for (int i = 0; i < 4; i++) {
			premiumBitmap.drawWindow(c, pos[i][0], pos[i][1], 240 + 10, 124);
			c.drawBitmap(getMember(i).getFace(0), pos[i][0] + 12, pos[i][1] + 12, null);
			premiumBitmap.drawName(c, getMember(i).toString(), pos[i][0] + 120, pos[i][1] + 42, 30, false);
			premiumBitmap.drawNumberL(c, getMember(i).getCareerStats().rating, pos[i][0] + 240 - 1,
				pos[i][1] + 80, false);
			premiumBitmap.drawNumber(c, table.getPoint(i) * 100, pos[i][0] + 240 - 1, pos[i][1] + 110,
				false);
		}
	}

	private void drawBalance(Canvas c) {
		for (int i = 0; i < 4; i++) {
			premiumBitmap.drawWindow(c, pos[i][0], pos[i][1], 240 + 10, 124);
			// Face 1 for a gain, 2 for a loss, 0 when the balance is zero.
			c.drawBitmap(
				getMember(i).getFace(
					table.getBalance(i) > 0 ? 1 : table.getBalance(i) < 0 ? 2 : 0), pos[i][0] + 12,
				pos[i][1] + 12, null);
			premiumBitmap.drawName(c, getMember(i).toString(), pos[i][0] + 120, pos[i][1] + 42, 30, false);
			premiumBitmap.drawNumber(c, table.getBalance(i) * 100, pos[i][0] + 240 - 1, pos[i][1] + 80,
				true);
			premiumBitmap.drawNumber(c, table.getPoint(i) * 100, pos[i][0] + 240 - 1, pos[i][1] + 110,
				false);
		}
	}

	private void drawMatch(Canvas c) {
		for (int i = 0; i < 4; i++) {
			premiumBitmap.drawWindow(c, pos[i][0], pos[i][1], 240 + 10, 124);
			// Face 1 for rank 0, otherwise 0 for a non-negative score and 2 for a negative one.
			c.drawBitmap(getMember(i).getFace(
				table.getStats(i).rank == 0 ? 1 : table.getStats(i).score >= 0 ? 0 : 2),
				pos[i][0] + 12, pos[i][1] + 12, null);
			premiumBitmap.drawName(c, getMember(i).toString(), pos[i][0] + 120, pos[i][1] + 42, 30, false);
			premiumBitmap.drawNumber(c, table.getPoint(i) * 100, pos[i][0] + 240 - 1, pos[i][1] + 80,
				false);
			premiumBitmap.drawNumber(c, table.getStats(i).score, pos[i][0] + 240 - 1, pos[i][1] + 110,
				true);
		}
	}

	private void drawRating(Canvas c) {
		for (int i = 0; i < 4; i++) {
			premiumBitmap.drawWindow(c, pos[i][0], pos[i][1], 240 + 10, 124);
			c.drawBitmap(getMember(i).getFace(
				table.getStats(i).rank == 0 ? 1 : table.getStats(i).score >= 0 ? 0 : 2),
				pos[i][0] + 12, pos[i][1] + 12, null);
			premiumBitmap.drawName(c, getMember(i).toString(), pos[i][0] + 120, pos[i][1] + 42, 30, false);
			// Change made by save.updateMatch, from the ratings kept in endMatch.
			premiumBitmap.drawNumberL(c, getMember(i).getCareerStats().rating - oldRating[i],
				pos[i][0] + 240 - 1, pos[i][1] + 80, true);
			premiumBitmap.drawNumberL(c, getMember(i).getCareerStats().rating, pos[i][0] + 240 - 1,
				pos[i][1] + 110, false);
		}
	}

	/**
	 * Draws the outcome panel from the winner's Hora or, for results from 3 on, a single name.
	 */
	final private void drawResult(Canvas c) {
		final int topx = 405;
		final int topy = 268;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(premiumBitmap.getKanji());
		paint.setTextSize(30);
		if (result >= 3) {
			paint.setTextSize(40);
			String s =
					game.getResources().getStringArray(R.array.nogame_name)[result - 3];
			// Centers the name near x 540: a 4-character name gives topx1 = 440 and a plate from
			// 415 to 625.
			int topx1 = 540 - s.length() * 25;
			premiumBitmap.drawPlate(c, topx1 - 25, 288, 50 + s.length() * 40, 60);
			c.drawText(s, topx1, 332, paint);
		} else {
			String yaku[] = game.getResources().getStringArray(R.array.yaku_name);
			Hora hora = table.getPlayer(table.getHoraPlayer()).getHora();
			// The plate grows 38 pixels per yaku line and moves up 17: 3 yaku give topy1 = 217 and
			// a height of 216.
			int topy1 = topy - hora.getYakuCnt() * 17;
			premiumBitmap.drawPlate(c, topx, topy1, 265 + 5, 102 + hora.getYakuCnt() * 38);
			// Yakuman or 5 fan and up show a limit name in place of fu, with getMangan taken as
			// 1-based.
			if (hora.isYM() || hora.getFan() >= 5) {
				c.drawText(game.getResources().getStringArray(R.array.mangan_name)[hora.getMangan() - 1],
					topx + 150, topy1 + 38, paint);
			} else {
				premiumBitmap.drawNumber(c, hora.getFu(), topx + 122, topy1 + 38, false);
				c.drawText(game.getResources().getString(R.string.fu), topx + 122, topy1 + 38, paint);
			}
			if (!hora.isYM()) {
				// With 5 fan or more, the fan figure moves left into the slot fu would use.
				premiumBitmap.drawNumber(c, hora.getFan(), topx + (hora.getFan() < 5 ? 218 : 102),
					topy1 + 38, false);
				c.drawText(game.getResources().getString(R.string.fan),
					topx + (hora.getFan() < 5 ? 222 : 106), topy1 + 38, paint);
			}
			premiumBitmap.drawNumber(c, hora.getHoraPnt() * 100, topx + 218, topy1 + 76, false);
			c.drawText(game.getResources().getString(R.string.ten), topx + 222, topy1 + 76, paint);
			// Yaku lines start 86 pixels below the first line, one per 38 pixels; per-yaku fan is
			// left out for yakuman.
			for (int j = 0; j < hora.getYakuCnt(); j++) {
				c.drawText(
					yaku[hora.getYakuName(j).code()],
					topx + 12,
					topy1 + 38 + 86 + j * 38, paint);
				if (!hora.isYM()) {
					premiumBitmap.drawNumber(c, hora.getYakuFan(j), topx + 218, topy1 + 38 + 86 + j * 38,
						false);
					c.drawText(game.getResources().getString(R.string.fan), topx + 222, topy1 + 38 + 86 + j
							* 38, paint);
				}
			}
		}
	}

	@Override
	public void newGame(boolean isReplay) {
		this.isReplay = isReplay;
		sound.stopMusic();
		if (phase == Phase.INIT) {
			phase = Phase.PREMATCH;
			doDraw();
			// t ends up near 1800 ms, less any time passing between the two clock reads.
			long t = System.currentTimeMillis() + 1500 + 300;
			t -= System.currentTimeMillis();
			if (t > 0) {
				table.delay((int) t);
			}
		}
		teachButton.setSelected(false);
		if (!isReplay) {
			save.writeTable(true);
			clearButtons();
			addButton(pointButton);
			addButton(helpButton);
			addButton(directButton);
			openButton.setSelected(false);
		} else {
			addButton(playButton);
		}
		initUI();
		result = 0;
		updateTable();
		doDraw();
		sound.playSound(PremiumSound.SOUND.FURO);
	}

	@Override
	public void action(int player, int act) {
		if (player == 0) {
			initUI();
		}
		actAct = act;
		PremiumSound.VOICE v = null;
		switch (act) {
		case 9:
			v = PremiumSound.VOICE.CHI;
			break;
		case 7:
			v = PremiumSound.VOICE.PON;
			break;
		case 4:
		case 8:
			v = PremiumSound.VOICE.KAN;
			break;
		case 3:
			v = PremiumSound.VOICE.RICHI;
			break;
		case 2:
			v = PremiumSound.VOICE.TSUMO;
			sound.stopMusic();
			break;
		case 6:
			v = PremiumSound.VOICE.RON;
			sound.stopMusic();
			break;
		case 5:
			v = PremiumSound.VOICE.TAOPAI;
			break;
		}
		if (null != v) {
			sound.playVoice(v, save.getMember(player).isFemale());
		}
		if (player != 0 || game.isAutoMode()) {
			isAction = true;
			actPlayer = player;
			doDraw();
		}
		if (game.isAutoMode() || player != 0 || act == 2 || act == 3
				|| act == 6) {
			table.delay(ACTION_DELAY);
		} else {
			table.delay(DELAY);
		}
		isAction = false;
		// Furo sound for act 4 and acts 7 and up.
		if (act == 4 || act >= 7) {
			sound.playSound(PremiumSound.SOUND.FURO);
		}
	}

	@Override
	public void startTurn(int player) {

		initUI();
		updateTable();
		isFuriten = !isReplay && table.getPlayer(0).isFuriten();
		doDraw();
		turnStart = System.currentTimeMillis();
	}

	@Override
	public void startDiscard(int disc, boolean toChan) {
		this.disc = disc;
		this.toChan = toChan;
		initUI();
		updateTable();
		doDraw();
		// toChan skips the tap sound and the pause.
		if (!toChan) {
			sound.playSound(table.isDora(disc) ? PremiumSound.SOUND.DORA : PremiumSound.SOUND.TAPAI);
			table.delay(DELAY);
		}
	}

	@Override
	public void discarding(int player, int pos) {
		if (player != 0) {
			System.gc();
		}
		// Waits out what is left of 150 ms since startTurn; once that has passed, the argument is
		// zero or negative.
		table.delay((int) (150 + turnStart - System.currentTimeMillis()));
		final int handCnt = table.getPlayer(player).getHandCnt();
		discarding = pos == handCnt - 1 || openButton.isSelected() ? pos : rand.nextInt(handCnt - 1);
		disc = table.getPlayer(player).getHand(pos);
		updateTable();
		doDraw();
		table.delay(DELAY);
		discarding = -1;
	}

	@Override
	public void endGame(int result) {
		this.result = result;
		removeButton(playButton);
		initUI();
		isFuriten = false;
		isBalance = false;
		sound.stopMusic();
		if (!isReplay) {
			save.writeTable(false);
		}
		updateTable();
		doDraw();
		if (result <= 2) {
			toBlink = true;
			if (!isReplay) {
				// Seat 0 winning plays YAKUMAN or HORA; another winner plays TSUMO for result 1,
				// else HOJU when seat 0 was the turn player and RON otherwise.
				sound.playMusic(table.getHoraPlayer() == 0 ? (table.getPlayer(0).getHora().isYM() ? PremiumSound.MUSIC.YAKUMAN
						: PremiumSound.MUSIC.HORA) : (result == 1 ? PremiumSound.MUSIC.TSUMO
						: table.getTurnPl() == 0 ? PremiumSound.MUSIC.HOJU : PremiumSound.MUSIC.RON));
			}
		} else {
			if (!isReplay) {
				sound.playMusic(PremiumSound.MUSIC.PINCH);
			}
		}
		game.offerTouch(TouchListner.Event.UP, 0, 0, 1500);
		sound.waitMusic();
		toBlink = false;
		isBlink = false;
		if (!isReplay && table.isDobon()) {
			sound.playMusic(PremiumSound.MUSIC.DOBON);
			sound.waitMusic();
		}
		if (!isReplay) {
			addButton(teachButton);
			addButton(openButton);
			addButton(replayButton);
			// Exactly one of endButton and nextButton is added, chosen by table.isOver.
			addButton(table.isOver() ? endButton : nextButton);
			game.offerTouch(TouchListner.Event.DOWN, 0, 0, 1500);
			game.offerTouch(TouchListner.Event.UP, 0, 0, 2000);
			game.offerTouch(nextButton, 4000);
		}
		phase = Phase.RESULT;
		updateTable();
		doDraw();
	}

	@Override
	public void endMatch(int place) {
		phase = Phase.POSTMATCH;
		sound.stopMusic();
		oldRating = save.updateMatch(table);
		sound.playMusic(place == 0 ? PremiumSound.MUSIC.WIN : PremiumSound.MUSIC.LOSE);
		doDraw();
		game.offerTouch(TouchListner.Event.DOWN, 0, 0, 1500);
		game.consumeCredit();
	}

	@Override
	public void turn(int actFlag, int replayAct) {
		if (!isReplay && game.isAutoMode()) {
			autoAI.turn(actFlag, -1);
		} else {
			if (table.getPlayer(0).getRichi() > 0 && actFlag == 0) {
				table.postAct(0, 1, this.handCnt - 1);
			} else {
				phase = Phase.TURN;
				this.actFlag = actFlag;
				this.replayAct = replayAct;
				richiButton.reset();
				kanButton.reset();
				if (actFlag != 0) {
					int pos = ACTION_X;
					if ((actFlag & 0x4) != 0) {
						tsumoButton.reset();
						tsumoButton.setPosition(pos, ACTION_Y);
						addButton(tsumoButton);
						pos -= ACTION_INTERVAL;
					}
					if ((actFlag & 0x8) != 0) {
						richiButton.setPosition(pos, ACTION_Y);
						addButton(richiButton);
						pos -= ACTION_INTERVAL;
					}
					if ((actFlag & 0x10) != 0) {
						kanButton.setPosition(pos, ACTION_Y);
						addButton(kanButton);
						pos -= ACTION_INTERVAL;
					}
					if ((actFlag & 0x20) != 0) {
						taopaiButton.reset();
						taopaiButton.setPosition(pos, ACTION_Y);
						addButton(taopaiButton);
					}
				}
				// A requested teach hint takes the place of the recorded one.
				if (teachButton.isSelected()) {
					teacher.turn(actFlag, -1);
				} else if (replayAct >= 0) {
					setReplayAct(replayAct);
				}
			}
			doDraw();
		}
	}

	@Override
	public void discard(int actFlag, int disc, int replayAct) {
		if (!isReplay && game.isAutoMode()) {
			autoAI.discard(actFlag, disc, -1);
		} else {
			if (actFlag != 0) {
				phase = Phase.DISCARD;
				this.actFlag = actFlag;
				this.replayAct = replayAct;
				toBlink = true;
				if ((actFlag & 0x40) != 0) {
					ronButton.reset();
					passButton.reset();
					addButton(ronButton);
					addButton(passButton);
				}
				if (teachButton.isSelected()) {
					teacher.discard(actFlag, disc, -1);
				} else if (replayAct >= 0) {
					setReplayAct(replayAct);
				}
			}
			doDraw();
		}
	}

	// replayAct packs the action in bits 2-5 and its parameter from bit 6 up
	private void setReplayAct(int replayAct) {
		// Example: replayAct 100 gives param 1 and action 9, which marks disc-1 and disc+1.
		int param = replayAct / 64;
		switch ((replayAct / 4) % 16) {
		// Kan marks every hand tile equal to the one at param.
		case 4: {
			kanButton.setSelected(true);
			doKan(false);
			int t = table.getPlayer(0).getHand(param);
			for (int i = 0; i < handCnt; i++) {
				if (t == table.getPlayer(0).getHand(i)) {
					replayTile |= 1 << i;
				}
			}
			break;
		}
		// Richi falls through to case 1, so the suggested richi discard is marked too.
		case 3:
			richiButton.setSelected(true);
			doRichi();
		case 1:
			replayTile = 1 << param;
			break;
		case 2:
			tsumoButton.setFinger(tileBitmap.getFinger());
			break;
		case 6:
			ronButton.setFinger(tileBitmap.getFinger());
			break;
		case 7:
			setReplayTile(disc);
			break;
		// Marks the index after the first copy of disc, since shifting the one-bit mask left moves
		// it up by one.
		case 8:
			setReplayTile(disc);
			replayTile <<= 1;
			break;
		case 5:
			taopaiButton.setFinger(tileBitmap.getFinger());
			break;
		case 9:
			switch (param) {
			case 0:
				setReplayTile(disc - 2);
				break;
			case 1:
				setReplayTile(disc - 1);
				setReplayTile(disc + 1);
				break;
			case 2:
				setReplayTile(disc + 2);
				break;
			}
			break;
		// Pass (0) and any other code point at the pass button, which exists only when ron is
		// offered.
		default:
			if ((actFlag & 0x40) != 0) {
				passButton.setFinger(tileBitmap.getFinger());
			}
			break;
		}
	}

	/**
	 * Marks the first hand index holding t; the scan stops only on a match, so t must be in seat
	 * 0's hand.
	 */
	private void setReplayTile(int t) {
		int n = 0;
		while (table.getPlayer(0).getHand(n) != t) {
			n++;
		}
		replayTile |= 1 << n;
	}

	@Override
	public boolean onTouch(TouchListner.Event event, int x, int y) {
		if (helpButton.isSelected()) {
			if (helpScreen.onTouch(event, x, y)) {
				helpButton.setSelected(false);
				doDraw();
			}
		} else if (pointButton.isSelected()) {
			if (event == TouchListner.Event.DOWN) {
				pointButton.setSelected(false);
				doDraw();
			}
		} else if (!super.onTouch(event, x, y)) {
			if (null != phase) {
				switch (phase) {
				case IDLE:
					if (event == TouchListner.Event.DOWN && result > 0) {
						sound.cancelWait();
					}
					break;
				case TURN:
					turnUI(x, y, event);
					break;
				case DISCARD:
					discardUI(x, y, event);
					break;
				case RESULT:
					switch (event) {
					case UP:
						if (isHoCatched) {
							isHoCatched = false;
							// Each press and release on the table area toggles between result and
							// balance.
							isBalance = isBalance ? false : true;
							doDraw();
						}
						break;
					case DOWN:
						if (isInsideHo(x, y)) {
							isHoCatched = true;
							doDraw();
						}
						break;
					}
					break;
				// The first DOWN after the match result moves to the rating view and adds
				// finishButton.
				case POSTMATCH:
					if (event == TouchListner.Event.DOWN) {
						addButton(finishButton);
						game.offerTouch(finishButton, 2000);
						phase = Phase.RATING;
						doDraw();
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Maps a touch to a seat 0 hand index or -1; touches at x 1 to 7 are shifted into tile 0. With
	 * a drawn tile, the last tile gets a wider strip covering its gap: handCnt 14 and x from 983
	 * to 1077 give 13. Otherwise the index is (x - 8) / 75, so x 400 gives 5, for y from 585 to
	 * 718.
	 */
	private int getSelectedHand(int x, int y) {
		if (x < HAND_POS_X) {
			x += 7;
		}
		return table.getPlayer(0).isTsumo()
				&& x >= HAND_POS_X + (handCnt - 1) * HAND_SIZE_X && x < HAND_POS_X + handCnt * HAND_SIZE_X
				+ 12 + 8 && y >= HAND_POS_Y - 20 && y < HAND_POS_Y + 114 ? handCnt - 1 : x >= HAND_POS_X
				&& x < HAND_POS_X + handCnt * HAND_SIZE_X && y >= HAND_POS_Y - 20 && y < HAND_POS_Y + 114 ? (x - HAND_POS_X)
				/ HAND_SIZE_X
				: -1;
	}

	/**
	 * The table area: left of the sidebar and above y 545.
	 */
	private boolean isInsideHo(int x, int y) {
		return x < 1072 - 2 && y < 549 - 4;
	}

	/**
	 * Back to IDLE with no selection, masks, pending act or flicker; newGame, startTurn,
	 * startDiscard, endGame and action for seat 0 call it first.
	 */
	private void initUI() {
		removeButton(kanButton);
		removeButton(ronButton);
		removeButton(tsumoButton);
		removeButton(richiButton);
		removeButton(taopaiButton);
		removeButton(passButton);
		if (isReplay && !table.isReplayValid()) {
			removeButton(playButton);
		}
		phase = Phase.IDLE;
		selTile = -1;
		upTile = 0;
		offTile = 0;
		replayTile = 0;
		act = 0;
		discarding = -1;
		isAction = false;
		isBlink = false;
		toBlink = false;
		isHoCatched = false;
	}

	/**
	 * DOWN picks the tile under the finger, MOVE off it drops the pick, and UP on the same tile
	 * posts. The highlight is then rebuilt from selTile and the toggle state, redrawing only when
	 * it changed.
	 */
	private void turnUI(int x, int y, TouchListner.Event event) {
		Player player = table.getPlayer(0);
		final int oldUpTile = upTile;
		int selectedHand = getSelectedHand(x, y);
		switch (event) {
		case UP:
			// Release on the tile pressed: richi or kan only if allowed for that tile, otherwise a
			// plain discard, in richi only of the drawn tile.
			if (selTile == selectedHand && selTile >= 0) {
				if (richiButton.isSelected()) {
					if (player.canRichi(selTile)) {
						phase = Phase.IDLE;
						table.postAct(0, 3, selTile);
						return;
					}
				} else if (kanButton.isSelected()) {
					if (player.canKan(selTile)) {
						phase = Phase.IDLE;
						table.postAct(0, 4, selTile);
						return;
					}
				} else if (selTile == handCnt - 1 || player.getRichi() == 0) {
					phase = Phase.IDLE;
					table.postAct(0, 1, selTile);
					return;
				}
			}
			selTile = -1;
			break;
		case MOVE:
			if (selTile != selectedHand) {
				selTile = -1;
			}
			break;
		case DOWN:
			if (selectedHand >= 0) {
				selTile = selectedHand;
			}
			break;
		}
		upTile = 0;
		if (selTile >= 0) {
			if (richiButton.isSelected()) {
				if (player.canRichi(selTile)) {
					upTile = 1 << selTile;
				}
			} else if (kanButton.isSelected()) {
				if (player.canKan(selTile)) {
					// Kan raises every copy of the tile; copies at indexes 2, 3 and 4 give upTile
					// 0x1C.
					int t = player.getHand(selTile);
					for (int i = 0; i < handCnt; i++) {
						if (t == player.getHand(i)) {
							upTile |= 1 << i;
						}
					}
				}
			} else if (selectedHand == handCnt - 1 || player.getRichi() == 0) {
				upTile = 1 << selTile;
			}
		}
		if (oldUpTile != upTile) {
			doDraw();
		}
	}

	/**
	 * Meld gestures on another seat's discard. Pressing a hand tile raises the tiles of the meld
	 * it can form and records act; releasing on the same tile posts act with sel. When ron is not
	 * offered, a press and release on the table area passes.
	 */
	private void discardUI(int x, int y, TouchListner.Event event) {
		Player p = table.getPlayer(0);
		int selectedHand = getSelectedHand(x, y);
		switch (event) {
		case UP:
			if (selTile == selectedHand && act != 0) {
				table.postAct(0, act, sel);
				return;
			} else if (isHoCatched && isInsideHo(x, y)) {
				table.postAct(0, 0, 0);
				return;
			} else {
				isHoCatched = false;
				selTile = -1;
			}
			break;
		case MOVE:
			if (act != 0) {
				// Once a shape is chosen, sliding to another tile keeps it only if it fits that
				// shape (for sel 1 only disc-1 or disc+1); act 7 keeps only a copy of disc while
				// 0x100 is clear.
				if (!(selTile == selectedHand)) {
					selTile = selectedHand;
					int tile = p.getHand(selectedHand);
					switch (act) {
					case 9:
						switch (sel) {
						case 0:
							if ((actFlag & 0x800) != 0) {
								if (tile != disc - 2) {
									selTile = -1;
								}
							} else {
								if (tile != disc - 2 && tile != disc - 1) {
									selTile = -1;
								}
							}
							break;
						case 2:
							if ((actFlag & 0x800) != 0) {
								if (tile != disc + 2) {
									selTile = -1;
								}
							} else {
								if (tile != disc + 2 && tile != disc + 1) {
									selTile = -1;
								}
							}
							break;
						default:
							if (tile != disc - 1 && tile != disc + 1) {
								selTile = -1;
							}
							break;
						}
						break;
					case 7:
						if ((actFlag & 0x100) != 0 || tile != disc) {
							selTile = -1;
						}
						break;
					default:
						selTile = -1;
						break;
					}
				}
			}
			if (!isInsideHo(x, y)) {
				isHoCatched = false;
			}
			break;
		case DOWN:
			if (selectedHand >= 0) {
				selTile = selectedHand;
			} else if (isInsideHo(x, y) && (actFlag & 0x40) == 0) {
				isHoCatched = true;
			}
			break;
		}
		final int oldUpTile = upTile;
		upTile = 0;
		act = 0;
		if (selTile >= 0) {
			int tile = p.getHand(selTile);
			// sel here is a local holding the first copy of disc. With 0x100, touching the second
			// copy picks act 8 and raises three tiles; otherwise two rise, moved up one when the
			// third copy is touched. Copies at 4, 5, 6: touching 5 gives 0x70, touching 6 gives
			// 0x60.
			if (tile == disc) {
				if ((actFlag & 0x80) != 0) {
					int sel = 0;
					while (p.getHand(sel) != tile) {
						sel++;
					}
					if ((actFlag & 0x100) != 0 && (selTile == sel + 1)) {
						act = 8;
						upTile = 7 << sel;
					} else {
						if (sel + 2 == selTile) {
							sel++;
						}
						act = 7;
						upTile = 3 << sel;
					}
				}
			} else if ((actFlag & 0x200) != 0) {
				// The touched tile's distance from disc and the allowed shapes (0x400 for sel 0,
				// 0x800 for sel 1, 0x1000 for sel 2) pick the partner tile. With disc 5, touching
				// 4 with only 0x400 raises 4 and 3 with sel 0.
				switch (tile - disc) {
				case -2:
					if ((actFlag & 0x400) != 0) {
						upTile = 1 << selTile;
						up(tile + 1);
						sel = 0;
					}
					break;
				case -1:
					if ((actFlag & 0x800) != 0) {
						upTile = 1 << selTile;
						up(tile + 2);
						sel = 1;
					} else if ((actFlag & 0x400) != 0) {
						upTile = 1 << selTile;
						up(tile - 1);
						sel = 0;
					}
					break;
				case 1:
					if ((actFlag & 0x800) != 0) {
						upTile = 1 << selTile;
						up(tile - 2);
						sel = 1;
					} else if ((actFlag & 0x1000) != 0) {
						upTile = 1 << selTile;
						up(tile + 1);
						sel = 2;
					}
					break;
				case 2:
					if ((actFlag & 0x1000) != 0) {
						upTile = 1 << selTile;
						up(tile - 1);
						sel = 2;
					}
					break;
				}
				if (upTile != 0) {
					act = 9;
				}
			}
		}
		if (oldUpTile != upTile) {
			doDraw();
		}
	}

	/**
	 * Adds the first hand index holding t to upTile; t must be in the hand.
	 */
	private void up(int t) {
		int i = 0;
		while (table.getPlayer(0).getHand(i) != t) {
			i++;
		}
		upTile |= 1 << i;
	}

	private void doTsumo() {
		if (phase == Phase.TURN) {
			phase = Phase.IDLE;
			table.postAct(0, 2, 0);
		}
	}

	private void doTaopai() {
		if (phase == Phase.TURN) {
			phase = Phase.IDLE;
			table.postAct(0, 5, 0);
		}
	}

	/**
	 * Selecting richi clears kan and greys out every tile canRichi rejects; deselecting only
	 * clears the masks.
	 */
	private void doRichi() {
		offTile = 0;
		replayTile = 0;
		if (richiButton.isSelected()) {
			kanButton.setSelected(false);
			offTile = 0;
			Player p = table.getPlayer(0);
			for (int i = 0; i < handCnt; i++) {
				if (!p.canRichi(i)) {
					offTile |= 1 << i;
				}
			}
		}
	}

	/**
	 * Greys out tiles canKan rejects. When pushed and every kan-able tile has the same value, it
	 * posts the kan at once with the first such index; with two different values the player taps
	 * one in turnUI.
	 */
	private void doKan(boolean isExec) {
		offTile = 0;
		replayTile = 0;
		if (kanButton.isSelected()) {
			richiButton.setSelected(false);
			boolean isChoice = false;
			int sel = 0;
			int tile = 0;
			Player p = table.getPlayer(0);
			for (int i = 0; i < handCnt; i++) {
				if (p.canKan(i)) {
					if (tile == 0) {
						tile = p.getHand(i);
						sel = i;
					} else {
						if (tile != p.getHand(i)) {
							isChoice = true;
						}
					}
				} else {
					offTile |= 1 << i;
				}
			}
			if (isExec && !isChoice) {
				if (phase == Phase.TURN) {
					phase = Phase.IDLE;
					table.postAct(0, 4, sel);
				}
			}
		}
	}

	/**
	 * Like the other action handlers, it posts only in its phase and leaves that phase first, so
	 * repeated presses post once.
	 */
	private void doRon() {
		if (phase == Phase.DISCARD) {
			phase = Phase.IDLE;
			table.postAct(0, 6, 0);
		}
	}

	private void doPass() {
		if (phase == Phase.DISCARD) {
			phase = Phase.IDLE;
			table.postAct(0, 0, 0);
		}
	}

	/**
	 * Rebuilds the whole Tile set from table state under the lock and picks blinkTile on the way.
	 * The tables are indexed by seat: pos* is where a row starts, mov* the step per tile, and
	 * offRich and movRich the extra shift for a sideways tile.
	 */
	final private void updateTable() {
		final int posHand[][] =
		{
				{ HAND_POS_X, HAND_POS_Y }, { 1020 - 35, 532 },
				{ 905 - 35, 0 }, { 15, 18 }
		};
		final int movHand[][] =
		{
				{ 49, 0 }, { 0, -49 + 14 }, { -49, 0 }, { 0, 35 }
		};
		final int posDisc[][] =
		{
				{ 381, 424 }, { 725, 400 }, { 645, 185 }, { 275, 213 }
		};
		final int movDisc[][] =
		{
				{ 0, 47 }, { 69, 0 }, { 0, -47 }, { -69, 0 }
		};
		final int posMark[][] =
		{
				{ 237, 546 }, { 875, 537 }, { 767, 111 }, { 138, 102 }
		};
		final int posDice1[][] =
		{
				{ 316, 559 }, { 909, 481 }, { 707, 104 }, { 138, 147 }
		};
		final int posDice2[][] =
		{
				{ 344, 559 }, { 909, 502 }, { 735, 104 }, { 138, 168 }
		};
		final int posBone[][] =
		{
				{ 453, 406 }, { 680, 280 }, { 453, 264 }, { 379, 280 }
		};
		final int offRich[][] =
		{
				{ 0, 10 }, { 20, -11 }, { -20, 0 }, { 0, 0 }
		};
		final int movRich[][] =
		{
				{ 20, 0 }, { 0, -12 }, { -20, 0 }, { 0, 12 }
		};
		final int posMeld[][] =
		{
				{ 900, 643 }, { 985, 82 }, { 239, 0 }, { 15, 468 }
		};
		final int offMeld[][] =
		{
				{ -167, 0 }, { 0, 117 }, { 167, 0 }, { 0, -117 }
		};
		synchronized (this) {
			handCnt = table.getPlayer(0).getHandCnt();
			Tile.resetUpTile();
			tileSet = new TreeSet<Tile>();
			int x, y;
			// Dora indicators sit at x 415 + 49 i. Below each one the ura indicator shows in
			// RESULT with open on, or for a win by a richi player within getUraCnt; otherwise a
			// back shows.
			for (int i = 0; i < table.getDoraCnt(); i++) {
				Tile tile =
						new Tile(Tile.TILE_N, table.getDoraInd(i), 415 + movHand[0][0] * i, 282, false);
				tileSet.add(tile);
				if (phase == Phase.RESULT && openButton.isSelected() || (result == 1 || result == 2)
						&& table.getPlayer(table.getHoraPlayer()).getRichi() != 0
						&& i < table.getUraCnt()) {
					tileSet.add(new Tile(Tile.TILE_N, table.getUraInd(i), 415 + movHand[0][0] * i, 282
							+ movDisc[0][1], false));
				} else {
					tileSet.add(new Tile(Tile.TILE_W, 0, 415 + movHand[0][0] * i, 356, false));
				}
			}
			// Slots not yet revealed, up to 5, show a blank front and back.
			for (int i = table.getDoraCnt(); i < 5; i++) {
				tileSet.add(new Tile(Tile.TILE_N, 0, 415 + movHand[0][0] * i, 282, false));
				tileSet.add(new Tile(Tile.TILE_W, 0, 415 + movHand[0][0] * i, 356, false));
			}
			final int chicha = table.getChicha();
			tileSet.add(new Tile(Tile.MARK, table.getGameCnt() / 4 % 4 + chicha * 4, posMark[chicha][0],
				posMark[chicha][1], false));
			final int dealer = table.getDealer();
			// getDice holds two faces as a base-6 pair, so 20 gives faces 3 and 2.
			tileSet.add(new Tile(Tile.DICE, table.getDice() / 6, posDice1[dealer][0], posDice1[dealer][1],
				false));
			tileSet.add(new Tile(Tile.DICE, table.getDice() % 6, posDice2[dealer][0], posDice2[dealer][1],
				false));
			int pos = 224;
			// Up to 10 sticks each, 14 pixels apart.
			for (int i = 0; i < 10; i++) {
				if (i < table.getBonusCnt()) {
					tileSet.add(new Tile(Tile.BONE, 3, pos, 477, false));
				}
				pos += 14;
			}
			pos = 730;
			for (int i = 0; i < 10; i++) {
				if (i < table.getAnteCnt()) {
					tileSet.add(new Tile(Tile.BONE, 2, pos, 157, false));
				}
				pos += 14;
			}
			for (int i = 0; i < 4; i++) {
				Player player = table.getPlayer(i);
				x = posHand[i][0];
				y = posHand[i][1];
				for (int j = 0; j < player.getHandCnt(); j++) {
					final Tile t;
					// Seat 0 steps 26 + 49 = 75 pixels per tile, the HAND_SIZE_X used by
					// getSelectedHand.
					if (i == 0) {
						t =
								new Tile(result > 0 && table.beOpen(i) ? Tile.TILE_H
										: Tile.TILE_V, player.getHand(j), x, y, false);
						x += 26;
					} else if (openButton.isSelected() || result > 0 && table.beOpen(i)) {
						t = new Tile(i, player.getHand(j), x, y, false);
					} else if (discarding == j && i == table.getTurnPl()) {
						t = new Tile(i, disc, x, y, false);
						blinkTile = t;
					} else if (player.getRichi() != 0) {
						t = new Tile(i, 0, x, y, false);
					} else {
						t = new Tile(Tile.TILE_B, i, x, y, false);
					}
					tileSet.add(t);
					x += movHand[i][0];
					y += movHand[i][1];
					// Gap before the drawn tile: 10 pixels for seat 0, one fifth of the step for
					// others (7 for seat 3).
					if (j == player.getHandCnt() - 2 && player.isTsumo()) {
						if (i == 0) {
							x += 10;
						} else {
							x += movHand[i][0] / 5;
							y += movHand[i][1] / 5;
						}
					}
					// On result 1 the winner's last hand tile flickers.
					if (result == 1 && i == table.getHoraPlayer()
							&& j == player.getHandCnt() - 1) {
						blinkTile = t;
					}
				}
				for (int j = 0; j < player.getMeldCnt(); j++) {
					// Meld word: bits 0-5 tile, 6-7 meld type, 8-9 which of three places is
					// sideways. Bits 0x400 and 0x800 set the last Tile argument of the sideways
					// and stacked tiles, the one discards fill from notRed.
					int m = player.getMeld(j);
					x = posMeld[i][0] + offMeld[i][0] * j;
					y = posMeld[i][1] + offMeld[i][1] * j;
					for (int k = 0; k < 3; k++) {
						boolean flag;
						if (k == ((m >> 8) & 3)) {
							flag = true;
						} else {
							flag = false;
						}
						final int metyp = (m >> 6) & 3;
						int z = m & 0x3f;
						// Type 0 puts the called tile first and the other two in order: base 3
						// with place 1 gives 4 sideways, then 3 and 5.
						if (metyp == 0) {
							if (k == 0) {
								flag = true;
							} else {
								flag = false;
							}
							if (flag) {
								z += 2 - ((m >> 8) & 3);
							} else {
								z += k;
								if (k <= 2 - ((m >> 8) & 3)) {
									--z;
								}
							}
						} else if (metyp == 2) {
							if (k == 1) {
								flag = true;
							} else {
								flag = false;
							}
							if (!flag) {
								z = 0;
							}
						}
						if (flag) {
							tileSet.add(new Tile((i + 1) % 4, z, x + offRich[i][0], y + offRich[i][1], (m
								& 0x400) == 0));
							// Types 2 and 3 stack a second tile beside the sideways one; when
							// toChan is set and it equals disc, it flickers.
							if (metyp > 1) {
								Tile tt =
										new Tile((i + 1) % 4, z, x + offRich[i][0] + movHand[(i + 1) % 4][0], y
												+ offRich[i][1] + movHand[(i + 1) % 4][1], (m & 0x800) == 0);
								tileSet.add(tt);
								if (result != 1 && toChan && z == disc) {
									blinkTile = tt;
								}
							}
							x += movRich[i][0];
							y += movRich[i][1];
						} else {
							tileSet.add(new Tile(i, z, x, y, false));
						}
						x += movHand[i][0];
						y += movHand[i][1];
					}
				}
				x = posDisc[i][0];
				y = posDisc[i][1];
				boolean f = false;
				for (int j = 0, k = 0; j < player.getDiscCnt(); j++) {
					final int z = player.getDisc(j);
					// 0x80 makes a discard sideways; the flag carries to the next discard without
					// 0x100, since those are skipped.
					if ((z & 0x80) != 0) {
						f = true;
					}
					if ((z & 0x100) == 0) {
						final Tile tt;
						final boolean notRed = (z & 0x200) == 0;
						if (f) {
							tt = new Tile((i + 1) % 4, z & 0x7f, x + offRich[i][0], y + offRich[i][1], notRed);
							f = false;
							x += movRich[i][0];
							y += movRich[i][1];
						} else {
							tt = new Tile(i, z & 0x7f, x, y, notRed);
						}
						tileSet.add(tt);
						// Each shown discard of the turn player replaces blinkTile, so the newest
						// flickers, unless result is 1 or toChan is set.
						if (result == 1 || toChan || table.getTurnPl() != i) {
						} else {
							blinkTile = tt;
						}
						k++;
						// Six discards per row; the third row keeps growing past 12.
						if (k == 6) {
							x = posDisc[i][0] + movDisc[i][0];
							y = posDisc[i][1] + movDisc[i][1];
						} else if (k == 12) {
							x = posDisc[i][0] + movDisc[i][0] * 2;
							y = posDisc[i][1] + movDisc[i][1] * 2;
						} else {
							x += movHand[i][0];
							y += movHand[i][1];
						}
					}
				}
				if (player.getRichi() != 0) {
					tileSet.add(new Tile(Tile.BONE, i % 2, posBone[i][0], posBone[i][1], false));
				}
			}
			// Cached here so drawLeft in update reads the value from the same locked rebuild.
			drawLeft = table.getDrawLeft();
		}
	}
}
