/*
 * Draws a three-tab statistics screen onto a bitmap buffer and turns touches into tab, sub-tab and
 * button changes. update repaints everything on each call from the page, subPage and isPushed
 * fields and the saved data, then calls the base class. onTouch changes those fields and calls
 * doDraw to repaint. Page 0 shows career stats, and page 1 shows the stats from save.getStats100
 * for 10, 30 or 100 together with a best record. Page 2 lists per-yaku counts. The apply button is
 * drawn and hit-tested only while save.isShodan() is true, and releasing it opens an email
 * chooser.
 */
package com.obtatix.premium;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.Hora;
import com.obtatix.mgp.R;

class StatsScreen extends GameScreen {
	private final Premium game;
	private final PremiumBitmap premiumBitmap;
	private final Save save;

	private static final int TAB_X = 40;
	private static final int TAB_Y = 45;
	private static final int TAB_W = 126;
	private static final int TAB_H = 80;
	private static final int MAX_PAGE = 3;
	/**
	 * Sub-tab values: subPage indexes this array, and the value is shown on the sub-tab and passed
	 * to save.getStats100.
	 */
	private static final int[] recent = new int[] {10, 30, 100};
	/**
	 * Sub-tabs start 16 px right of the tab column, at x = 40 + 126 + 16 = 182.
	 */
	private static final int SUB_X = TAB_X + TAB_W + 16;
	private static final int SUB_Y = TAB_Y;
	private static final int SUB_W = 158;
	/**
	 * Used only for the touch test, so sub-tabs react from y 45 to 114 while they are drawn down
	 * to y 119.
	 */
	private static final int SUB_H = TAB_H - 10;
	private static final int APP_X = 670;
	private static final int APP_Y = 30;
	private static final int APP_W = 196;
	private static final int APP_H = 83;
	private static final int LEFT_MARGIN = 270;
	private static final int TOP_MARGIN = 180;
	private static final int LINE_SPACE = 40;
	private static final int COLUMN_SPACE = 122;
	private static final int COLUMN_SIZE = 340;
	
	private static final String EMAIL = "contact@mail.example";

	/**
	 * page is 0 to 2, set from the tab touched. subPage is 0 to 2 and is kept when the page
	 * changes, so returning to page 1 shows the same sub-tab.
	 */
	private int page;
	private int subPage;
	/**
	 * True from a DOWN inside the apply button until UP, or until a MOVE leaves the button. It
	 * selects the darker gradient.
	 */
	private boolean isPushed;

	StatsScreen(Premium game) {
		super(game);
		this.game = game;
		this.premiumBitmap = game.getPremiumBitmap();
		this.save = game.getSave();
		
		GameButton back = new PremiumButton(
				game.getResources().getString(R.string.back), Premium.BACK_BUTTON_X, Premium.BACK_BUTTON_Y, 
				1);
		addButton(back);
		back.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				StatsScreen.this.isValid = false;
				StatsScreen.this.game.menuScreen();
			}
		});
	}

	@Override
	public void dispose() {
	}

	@Override
	public void update(Bitmap buffer) {
		Resources resources = game.getResources();
		Canvas c = new Canvas(buffer);
		c.drawRGB(0xff, 0xe0, 0xc0);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		
		// Tabs
		for (int i = 0; i < MAX_PAGE; i++) {
			// The array must hold at least MAX_PAGE labels.
			String[] s = resources.getStringArray(R.array.stats_page);
			// Tab i is drawn at y = 45 + 80i + 1 with height 78, leaving a 2 px gap; for example
			// tab 2 spans y 206 to 284. The last argument highlights the current page.
			PremiumButton.drawTextButton(
					c, s[i], 
					TAB_X, TAB_Y + i * TAB_H + 1, TAB_W, TAB_H - 2, 
					2, false, (i == page));
		}

		// Name
		paint.setTypeface(premiumBitmap.getKanji());
		c.drawRoundRect(new RectF(870, 30, 1160, 113), 3, 3, paint);
		UserCharacter user = save.getUser();
		game.getPremiumBitmap().drawName(
				c, resources.getString(R.string.title) + user.toString(), 
				900, 85, 35, false);

		// Apply
		final int[] col = new int[] {
				Color.rgb(179, 106, 35),
				Color.rgb(200, 154, 61),
				Color.rgb(225, 173, 69), 
				Color.rgb(201, 117, 37), 
		};
		if (save.isShodan()) {
			// The gradient spans only the top half of the button, and CLAMP repeats the end colour
			// below it. Pressed uses colours 0 to 1, idle uses 2 to 3.
			Shader shader = new LinearGradient(
					0, APP_Y, 0, APP_Y + APP_H / 2, 
					col[isPushed ? 0 : 2], col[isPushed ? 1 : 3], 
					Shader.TileMode.CLAMP);
			paint.setShader(shader);
			c.drawRoundRect(new RectF(APP_X, APP_Y, APP_X + APP_W, APP_Y + APP_H), 3, 3, paint);
			// The shader is cleared so later fills use the plain paint colour.
			paint.setShader(null);
			paint.setTextSize(35);
			c.drawText(resources.getString(R.string.scroll), 700, 85, paint);
		}

		// Sub Tabs
		if (page == 1) {
			paint.setTypeface(premiumBitmap.getKanji());
			paint.setTextSize(35);
			// Sub-tab i spans x from 182 + 158i to 182 + 158(i + 1) - 2; for example i = 1 covers
			// 340 to 496. The selected one is white and the others are gray.
			for (int i = 0; i < recent.length; i++) {
				paint.setColor(i == subPage ? Color.WHITE : Color.GRAY);
				c.drawRoundRect(
						new RectF(
								SUB_X + i * SUB_W, 
								SUB_Y, 
								SUB_X + (i + 1) * SUB_W - 2, 
								119), 
								3, 3, paint);
				paint.setColor(Color.BLACK);
				// The label is right-aligned 138 px into the tab, with the number placed at 68 px.
				// Alignment is reset to LEFT after the loop because the content below assumes it.
				paint.setTextAlign(Paint.Align.RIGHT);
				c.drawText(resources.getString(R.string.match), SUB_X + i * SUB_W + 138, 92, paint);
				premiumBitmap.drawNumber(c, recent[i], SUB_X + i * SUB_W + 68, 92, false);
			}
			paint.setTextAlign(Paint.Align.LEFT);
		}

		// Background
		paint.setColor(Color.WHITE);
		c.drawRoundRect(new RectF(SUB_X, 116, 1160, 685), 3, 3, paint);
		
		// Content
		paint.setTypeface(premiumBitmap.getKanji());
		paint.setTextSize(35);
		paint.setColor(Color.BLACK);
		// Career stats are the default and are also what page 2 uses.
		CareerStats s = save.getUser().getCareerStats();
		switch (page) {
		case 1:
			// There is no break here: page 1 swaps in the recent stats and falls through to the
			// shared page 0 layout.
			s = save.getStats100(recent[subPage]);
		case 0:
			int x = LEFT_MARGIN;
			int y = TOP_MARGIN;
			c.drawText(resources.getString(R.string.match_count), x, y, paint);
			premiumBitmap.drawNumber(c, s.matchCnt(), 610, y, false);
			// The separator sits half a line below the first row (y 200), and each later row
			// advances 40 px through the y += inside drawText.
			y += LINE_SPACE / 2;
			paint.setColor(Color.GRAY);
			// The line spans both columns, from x 270 to 270 + 122 + 680 = 1072.
			c.drawLine(LEFT_MARGIN, y, LEFT_MARGIN + COLUMN_SPACE + COLUMN_SIZE * 2, y, paint);
			paint.setColor(Color.BLACK);
			c.drawText(resources.getString(R.string.balance), x, y += LINE_SPACE, paint);
			premiumBitmap.drawAverageNumber(c, s.score, s.matchCnt(), 610, y, true);
			// Each label i uses rank[i] averaged over matchCnt, so rank must have at least as many
			// entries as match_result.
			String[] sa = resources.getStringArray(R.array.match_result);
			for (int i = 0; i < sa.length; i++) {
				String s1 = sa[i];
				c.drawText(s1, x, y += LINE_SPACE, paint);
				premiumBitmap.drawAverage(c, s.rank[i], s.matchCnt(), 610, y);
			}
			c.drawText(resources.getString(R.string.top_streak), x, y += LINE_SPACE, paint);
			premiumBitmap.drawNumber(c, s.maxTopStreak, 610, y, false);
			
			// The right column starts at x = 270 + 122 + 340 = 732 with values at 1072. Its y
			// restarts at 200, so its first row (240) lines up with the balance row.
			x = LEFT_MARGIN + COLUMN_SPACE + COLUMN_SIZE;
			y = TOP_MARGIN + LINE_SPACE / 2;
			if (page == 0) {
				c.drawText(resources.getString(R.string.rating), x, TOP_MARGIN, paint);
				premiumBitmap.drawNumberL(c, s.rating, x + COLUMN_SIZE, TOP_MARGIN, false);
			}
			c.drawText(resources.getString(R.string.hora), x, y += LINE_SPACE, paint);
			premiumBitmap.drawAverage(c, s.hora, s.gameCnt, x + COLUMN_SIZE, y);
			c.drawText(resources.getString(R.string.hoju), x, y += LINE_SPACE, paint);
			premiumBitmap.drawAverage(c, s.hoju, s.gameCnt, x + COLUMN_SIZE, y);
			c.drawText(resources.getString(R.string.hora_hoju), x, y += LINE_SPACE, paint);
			// This row draws hoju relative to hora rather than to gameCnt.
			premiumBitmap.drawAverage(c, s.hoju, s.hora, x + COLUMN_SIZE, y);
			c.drawText(resources.getString(R.string.richi), x, y += LINE_SPACE, paint);
			premiumBitmap.drawAverage(c, s.richi, s.gameCnt, x + COLUMN_SIZE, y);
			c.drawText(resources.getString(R.string.furo), x, y += LINE_SPACE, paint);
			premiumBitmap.drawAverage(c, s.furo, s.gameCnt, x + COLUMN_SIZE, y);
			c.drawText(resources.getString(R.string.horapoint), x, y += LINE_SPACE, paint);
			// The guard skips the value when hora is zero, avoiding division by zero. Integer
			// division truncates; for example horaPoint 57 and hora 4 give 5700 / 4 = 1425.
			if (s.hora != 0) {
				premiumBitmap.drawNumber(
						c, s.horaPoint * 100 / s.hora, 
						x + COLUMN_SIZE, y, false);
			}
			
			if (page == 1) {
				// getBest takes the sub-tab index and can return null, in which case the block is
				// skipped.
				StatsBest best = save.getBest(subPage);
				if (best != null) {
					x = LEFT_MARGIN;
					// Starts two lines below the last right-column row. horapoint is at y 440, so
					// this heading is at 520, the separator at 540, and the two rows at 580 and
					// 620, inside the background that ends at 685.
					c.drawText(resources.getString(R.string.stats_best), x, y += LINE_SPACE * 2, paint);
					paint.setColor(Color.GRAY);
					c.drawLine(LEFT_MARGIN, y += LINE_SPACE / 2, LEFT_MARGIN + COLUMN_SPACE + COLUMN_SIZE * 2, y, paint);
					paint.setColor(Color.BLACK);
					c.drawText(resources.getString(R.string.balance), x, y += LINE_SPACE, paint);
					premiumBitmap.drawAverageNumber(
							c, best.getBalance().numerator, best.getBalance().denominator,  
							610, y, true);
					c.drawText(resources.getString(R.string.hora), x + COLUMN_SPACE + COLUMN_SIZE, y, paint);
					premiumBitmap.drawAverage(
							c, best.getHora().numerator, best.getHora().denominator, 
							LEFT_MARGIN + COLUMN_SPACE + COLUMN_SIZE * 2, y);
					// The first match_result label heads the top-rate row.
					String s1 = resources.getStringArray(R.array.match_result)[0];
					c.drawText(s1, x, y += LINE_SPACE, paint);
					premiumBitmap.drawAverage(
							c, best.getTop().numerator, best.getTop().denominator, 
							610, y);
					c.drawText(resources.getString(R.string.hoju), x + COLUMN_SPACE + COLUMN_SIZE, y, paint);
					premiumBitmap.drawAverage(
							c, best.getHoju().numerator, best.getHoju().denominator, 
							LEFT_MARGIN + COLUMN_SPACE + COLUMN_SIZE * 2, y);
				}
			}
			break;
		case 2:
			sa = resources.getStringArray(R.array.yaku_name);
			// Non-yakuman entries go in columns of 14 rows, 36 px apart, each shown as a rate of
			// hora. For example i = 15 lands in column 1, row 1, at x 537 and y 216.
			for (int i = 0; i < Hora.Yaku.yakuman(); i++) {
				c.drawText(
						sa[i], 
						225 + (i / 14) * 312, 
						TOP_MARGIN + ((i % 14) * 36), 
						paint);
				premiumBitmap.drawAverage(c, s.yaku[i], s.hora, 
						565 + (i / 14) * 312 - 70, 
						TOP_MARGIN + (i % 14) * 36 - 1);
			}
			// yakuman are listed after one blank row
			for (int i = Hora.Yaku.yakuman(); i < Hora.Yaku.max(); i++) {
				c.drawText(
						sa[i], 
						225 + ((i + 1) / 14) * 312, 
						TOP_MARGIN + (((i + 1) % 14) * 36), 
						paint);
				// Yakuman use index i + 1 to leave the blank row, and are shown as raw counts
				// rather than rates.
				premiumBitmap.drawNumber(c, s.yaku[i], 565 + ((i + 1) / 14) * 312 - 70, 
								TOP_MARGIN + 36 * (((i + 1) % 14)) - 1, false);
			}
			break;
		default:
			break;
		}

		super.update(buffer);
	}

	/**
	 * Half-open test for the apply button, covering x 670 to 865 and y 30 to 112.
	 */
	private boolean isInside(int x, int y) {
		return (x >= APP_X && x < APP_X + APP_W && y >= APP_Y && y < APP_Y + APP_H);
	}
	
	@Override
	public boolean onTouch(TouchListner.Event event, int x, int y) {
		// The base class handles the touch first, for example the back button. This screen acts
		// only when the base class does not consume it, and the event is reported as handled
		// either way.
		if (!super.onTouch(event, x, y)) {
			switch (event) {
			case UP:
				// apply fires only on release after a press that began on the button and did not
				// slide off. The redraw comes first so the button shows as released.
				if (isPushed) {
					isPushed = false;
					doDraw();
					apply();
				}
				break;
			case MOVE:
				if (isPushed && !isInside(x, y)) {
					isPushed = false;
					doDraw();
				}
				break;
			case DOWN:
				if (x >= TAB_X && x < TAB_X + TAB_W &&
					y >= TAB_Y && y < TAB_Y + TAB_H * MAX_PAGE) {
					// Maps y to a tab; for example y = 130 gives (130 - 45) / 80 = 1. The range
					// check keeps page between 0 and 2.
					page = ((y - TAB_Y) / TAB_H);
					doDraw();
				} else
				if (page == 1 && 
					x >= SUB_X && x < SUB_X + SUB_W * recent.length &&
					y >= SUB_Y && y < SUB_Y + SUB_H) {
					// For example x = 400 gives (400 - 182) / 158 = 1.
					subPage = ((x - SUB_X) / SUB_W);
					doDraw();
				} else if (save.isShodan() && isInside(x, y)) {
					isPushed = true;
					doDraw();
				}
				break;
			default:
				break;
			}
		}
		
		return true;
	}

	private void apply() {
		Resources resources = game.getResources();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{EMAIL});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.apply));
		emailIntent.putExtra(
				android.content.Intent.EXTRA_TEXT, 
				resources.getString(R.string.comment));
		// message/rfc822 is the MIME type for email, so the chooser is limited to apps that handle
		// it.
		emailIntent.setType("message/rfc822");
		
		game.startActivity(Intent.createChooser(
				emailIntent, 
				resources.getString(R.string.email)));
	}
}
