/*
 * Draws the rules of the saved Rule as a grid of cards and changes one rule when a touch is
 * pressed and released on the same card. The drawing in drawRule and the hit test in getItem share
 * the layout constants, so a change to one must match the other. Each item index maps to a rule in
 * three places that must agree: the rule_item strings, the value text in getValue and the switch
 * in change. The back button saves the rule and returns to the menu; in debug mode a second button
 * starts a simulated match.
 */
package com.obtatix.premium;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.Rule;
import com.obtatix.mgp.R;

/**
 * Rule screen. It lists the rules for the next match, one item of rule_item a line in two
 * columns, and a touch on an item changes it. The list keeps to the right of x 200, clear of the
 * help tabs, so HelpScreen draws it through drawRule as well.
 */
class RuleScreen extends GameScreen {
	private static final int LIST_X = 200;
	private static final int LIST_Y = 40;
	private static final int ITEM_W = 480;
	private static final int ITEM_H = 56;
	private static final int ROWS = 11;
	private static final int COLUMN_SPACE = 500;

	private final Premium game;
	private final Rule rule;
	private final int itemCnt;
	private int sel = -1;

	RuleScreen(Premium game) {
		super(game);
		this.game = game;
		// The save's own Rule object: change() edits it in place, and the back button writes it
		// out.
		rule = game.getSave().getRule();
		// Bounds getItem, so touches below the last item of a short second column hit nothing.
		itemCnt = game.getResources().getStringArray(R.array.rule_item).length;

		GameButton back = new PremiumButton(game.getResources().getString(R.string.back),
				Premium.BACK_BUTTON_X, Premium.BACK_BUTTON_Y, 1);
		back.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				RuleScreen.this.game.getSave().write(false);
				RuleScreen.this.game.menuScreen();
			}
		});
		addButton(back);
		// The simulated match is reached from here in debug mode only.
		if (game.isDebug()) {
			GameButton sim = new PremiumButton(game.getResources().getString(R.string.fix_match),
					Premium.BACK_BUTTON_X, Premium.BACK_BUTTON_Y - Premium.BUTTON_INTERVAL, 2);
			sim.setOnPushedListner(new GameButton.OnPushedListner() {
				@Override
				public void onPushed(GameButton button) {
					RuleScreen.this.game.simMatch();
				}
			});
			addButton(sim);
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void update(Bitmap buffer) {
		Canvas c = new Canvas(buffer);
		c.drawRGB(0xff, 0xff, 0xff);
		drawRule(c, game, rule, sel, false);
		super.update(buffer);
	}

	/**
	 * Draws the rule list with item sel marked (-1 marks none). A fixed list is plain text; the
	 * rule screen's own list draws every item on a card to touch.
	 */
	static void drawRule(Canvas c, Premium game, Rule rule, int sel, boolean isFixed) {
		Resources res = game.getResources();
		String[] item = res.getStringArray(R.array.rule_item);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTypeface(game.getPremiumBitmap().getKanji());
		p.setTextSize(30);
		for (int i = 0; i < item.length; i++) {
			// Fills a column of ROWS items before moving right; item 11, for example, lands at x
			// 700, y 40, the top of the second column.
			int x = LIST_X + i / ROWS * COLUMN_SPACE;
			int y = LIST_Y + i % ROWS * ITEM_H;
			if (i == sel || !isFixed) {
				p.setColor(i == sel ? 0xffffd25f : 0xfff0f0e0);
				// The card stops 6 pixels short of the next row, and getItem treats that gap as
				// outside every card.
				c.drawRoundRect(new RectF(x, y, x + ITEM_W, y + ITEM_H - 6), 5, 5, p);
			}
			p.setColor(Color.BLACK);
			p.setTextAlign(Paint.Align.LEFT);
			// The label sits left-aligned and the value right-aligned on one baseline 38 pixels
			// below the card top.
			c.drawText(item[i], x + 12, y + 38, p);
			p.setTextAlign(Paint.Align.RIGHT);
			c.drawText(getValue(res, rule, i), x + ITEM_W - 12, y + 38, p);
		}
	}

	private static String getValue(Resources res, Rule rule, int i) {
		switch (i) {
		case 0:
			// Points are kept in hundreds, so a stored 250 shows as 25000.
			return String.valueOf(rule.getPoint() * 100);
		case 1:
			// A threshold of 0 shows as the no string instead of a number.
			return rule.getThreshold() == 0 ? res.getString(R.string.no)
					: String.valueOf(rule.getThreshold() * 100);
		case 2:
			return rule.getUma(1) + "-" + rule.getUma(0);
		default:
			// Entry k holds item k + 3, in the same order as cases 3 to 20 of change; an index
			// past the array's end throws ArrayIndexOutOfBoundsException.
			final boolean[] flag = {
					rule.isIppatsu(), rule.isUradora(), rule.isKandora(), rule.isKanura(),
					rule.isKuitan(), rule.isDobon(), rule.isNoten(), rule.isPao(),
					rule.isTsumopin(), rule.isNanba(), rule.isWron(), rule.isTonpu(),
					rule.isWyakuman(), rule.isWareme(), rule.is2fan(), rule.isFuro(),
					rule.is13puta(), rule.isSudden(),
			};
			return res.getString(flag[i - 3] ? R.string.yes : R.string.no);
		}
	}

	private void change(int i) {
		switch (i) {
		case 0: rule.changePoint(); break;
		case 1: rule.changeThreshold(); break;
		case 2: rule.changeUma(); break;
		case 3: rule.changeIppatsu(); break;
		case 4: rule.changeUradora(); break;
		case 5: rule.changeKandora(); break;
		case 6: rule.changeKanura(); break;
		case 7: rule.changeKuitan(); break;
		case 8: rule.changeDobon(); break;
		case 9: rule.changeNoten(); break;
		case 10: rule.changePao(); break;
		case 11: rule.changeTsumopin(); break;
		case 12: rule.changeNanba(); break;
		case 13: rule.changeWron(); break;
		case 14: rule.changeTonpu(); break;
		case 15: rule.changeWyakuman(); break;
		case 16: rule.changeWareme(); break;
		case 17: rule.change2fan(); break;
		case 18: rule.changeFuro(); break;
		case 19: rule.change13puta(); break;
		// Item 20, the last flag, falls to the default here.
		default: rule.changeSudden(); break;
		}
	}

	/**
	 * The item under (x, y), or -1 outside the cards.
	 */
	private int getItem(int x, int y) {
		// Worked example: a touch at (730, 100) gives 530 % 500 = 30 and 60 % 56 = 4, both inside
		// the card, so the item is 1 * 11 + 60 / 56 = 12; x from 680 to 699 falls in the gap
		// between columns.
		if (x < LIST_X || y < LIST_Y || (x - LIST_X) % COLUMN_SPACE >= ITEM_W
				|| (y - LIST_Y) % ITEM_H >= ITEM_H - 6 || (y - LIST_Y) / ITEM_H >= ROWS)
			return -1;
		int i = (x - LIST_X) / COLUMN_SPACE * ROWS + (y - LIST_Y) / ITEM_H;
		return i < itemCnt ? i : -1;
	}

	@Override
	public boolean onTouch(TouchListner.Event event, int x, int y) {
		// Buttons take the touch first; the list sees only touches they leave.
		if (!super.onTouch(event, x, y)) {
			int i = getItem(x, y);
			switch (event) {
			case DOWN:
				// A press outside every card sets sel to -1, so nothing is marked.
				sel = i;
				doDraw();
				break;
			case MOVE:
				// Sliding off the item cancels it.
				if (sel >= 0 && sel != i) {
					sel = -1;
					doDraw();
				}
				break;
			case UP:
				// Changes the rule only when the release lands on the card that was pressed.
				if (sel >= 0 && sel == i) {
					change(sel);
				}
				sel = -1;
				doDraw();
				break;
			}
		}
		return true;
	}
}
