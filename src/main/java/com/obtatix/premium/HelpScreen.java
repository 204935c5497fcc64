/*
 * Draws a three-page help screen with a tab column and a back button, and turns touches into page
 * changes. draw paints the tabs and back button from the current page and isCatched state, then
 * fills the content area: page 0 hands off to RuleScreen.drawRule, page 1 lists yaku names with
 * their fan, and any other page draws example tile layouts. onTouch changes page and isCatched on
 * DOWN and asks game to redraw. A release after pressing back resets the page to 0 and reports
 * true.
 */
package com.obtatix.premium;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.Hora;
import com.obtatix.mahjong.Rule;
import com.obtatix.mgp.R;

class HelpScreen {

    private final Premium game;

    /**
     * Set when a DOWN lands on the back button; it draws that button as pressed and makes the next
     * UP report true.
     */
    private boolean isCatched;
    /**
     * Index of the shown page, 0 to MAX_PAGE - 1; only onTouch changes it, from the tab hit test
     * or the reset on UP.
     */
    private int page;

    /**
     * Tabs stack downward from (TAB_X, TAB_Y), each TAB_H tall, so the tab column spans y 40 to
     * 280; the back button shares TAB_X and TAB_W.
     */
    static final private int TAB_X = 40, TAB_Y = 40, TAB_W = 126, TAB_H = 80, MAX_PAGE = 3;
    // Fan per yaku; a negative value is drawn with a red asterisk (explained by help_2).
    private static final int[] fan =
            new int[] { 1, 1, 1, -2, -2, 2, -6, -3, 2, 2, 2, 2, 2, 2, -2, -3, 3, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1 };

    HelpScreen(Premium game) {
        this.game = game;
    }

    void draw(Canvas c, TileBitmap tile, Rule rule) {
        Resources res = game.getResources();

        c.drawRGB(255, 255, 255);

        // Each tab is drawn 2 pixels shorter than TAB_H, leaving a gap, and the tab whose index
        // equals page is drawn as selected.
        for (int i = 0; i < MAX_PAGE; i++) {
            PremiumButton.drawTextButton(
                    c,
                    res.getStringArray(R.array.help_button)[i],
                    TAB_X,
                    TAB_Y + i * TAB_H,
                    TAB_W,
                    TAB_H - 2,
                    2,
                    false,
                    i == page);
        }
        PremiumButton.drawTextButton(c, res.getString(R.string.back), TAB_X, Premium.BACK_BUTTON_Y, TAB_W, TAB_H - 2, 1, false, isCatched);

        Paint p = new Paint();
        p.setAntiAlias(true);
        switch (page) {
        case 0:
            // Page 0 shows the current rule through RuleScreen.drawRule instead of a layout of its
            // own.
            RuleScreen.drawRule(c, game, rule, -1, true);
            break;
        case 1:
            p.setTextSize(35);
            p.setTypeface(game.getPremiumBitmap().getKanji());
            c.drawText(res.getString(R.string.help_yaku), 272, 85, p);
            c.drawText(res.getString(R.string.help_yakuman), 932, 85, p);
            // Normal yaku fill columns of 14 rows: column i / 14 shifts x by 330 and row i % 14
            // shifts y by 39, so i = 15 lands at x 602, y 163. fan must hold at least
            // Hora.Yaku.yakuman() entries.
            for (int i = 0; i < Hora.Yaku.yakuman(); i++) {
                p.setTypeface(game.getPremiumBitmap().getKanji());
                c.drawText(res.getStringArray(R.array.yaku_name)[i], 272 + i / 14 * 330, 124 + i % 14 * 39, p);
                c.drawText(res.getString(R.string.fan), 502 + i / 14 * 330, 124 + i % 14 * 39, p);
                p.setTypeface(game.getPremiumBitmap().getNumber());
                // The number is drawn as an absolute value; the sign only decides whether a red
                // asterisk follows it.
                c.drawText(Math.abs(fan[i]) + "", 478 + i / 14 * 330, 124 + i % 14 * 39, p);
                if (fan[i] < 0) {
                    p.setColor(Color.RED);
                    c.drawText("*", 540 + i / 14 * 330, 124 + i % 14 * 39, p);
                    // Color goes back to black so the following names and numbers are not drawn
                    // red.
                    p.setColor(Color.BLACK);
                }
            }
            // Legend asterisk, matching the ones beside negative fan values.
            p.setColor(Color.RED);
            c.drawText("*", 676, 670, p);
            p.setColor(Color.BLACK);
            p.setTypeface(game.getPremiumBitmap().getKanji());
            c.drawText(res.getString(R.string.help_2), 696, 670, p);
            // Entries from Hora.Yaku.yakuman() up to Hora.Yaku.max() go one per row in a single
            // column at x 932, with no fan value.
            for (int i = Hora.Yaku.yakuman(); i < Hora.Yaku.max(); i++) {
                // The final entry is grayed when the saved rule's is13puta() is false; because it
                // comes last, the gray set here touches no other entry.
                if (!game.getSave().getRule().is13puta() && i == Hora.Yaku.max() - 1) {
                    p.setColor(Color.GRAY);
                }
                c.drawText(res.getStringArray(R.array.yaku_name)[i], 932, 124 + (i - Hora.Yaku.yakuman()) * 39, p);
            }
            break;
        default:
            // The gray lines split the area into a left and a right column, each with three bands
            // at y 80 to 283, 283 to 503 and 503 to 704.
            p.setColor(Color.GRAY);
            c.drawLine(195, 283, 1184, 283, p);
            c.drawLine(195, 503, 1184, 503, p);
            c.drawLine(615, 80, 615, 704, p);
            p.setColor(Color.BLACK);
            p.setTypeface(game.getPremiumBitmap().getKanji());
            p.setTextSize(28);
            c.drawText(res.getString(R.string.help_1), 195, 44, p);
            // All labels from here on are blue. The left column shows the discard, pon and kan
            // examples top to bottom, and the right column shows three chi examples under one
            // label.
            p.setColor(Color.BLUE);
            c.drawText(res.getString(R.string.help_discard), 525, 110, p);
            // Hand tiles use Tile.TILE_V on a 74-pixel step; a tile drawn 60 pixels higher than
            // its neighbours, with the finger bitmap below, marks one tile in the row.
            c.drawBitmap(tile.getTile(Tile.TILE_V, 22), 195, 140, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 23), 269, 80, null);
            c.drawBitmap(tile.getFinger(), 283, 195, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 24), 269 + 74, 140, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 22), 269 + 169, 140, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 24), 269 + 243, 140, null);
            c.drawText(res.getString(R.string.help_pon), 525, 330, p);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 27), 195, 300, null);
            c.drawBitmap(tile.getFinger(), 209, 415, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 27), 195 + 74, 300, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 27), 269 + 74, 360, null);
            c.drawBitmap(tile.getTile(0, 27), 269 + 169, 405, null);
            c.drawBitmap(tile.getTile(1, 27), 269 + 218, 416, null);
            c.drawBitmap(tile.getTile(0, 27), 269 + 287, 405, null);
            c.drawText(res.getString(R.string.help_kan), 525, 550, p);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 27), 195, 520, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 27), 195 + 74, 520, null);
            c.drawBitmap(tile.getFinger(), 283, 635, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 27), 269 + 74, 520, null);
            c.drawBitmap(tile.getTile(0, 27), 269 + 169, 625, null);
            c.drawBitmap(tile.getTile(1, 27), 269 + 218, 602, null);
            c.drawBitmap(tile.getTile(1, 27), 269 + 218, 636, null);
            c.drawBitmap(tile.getTile(0, 27), 269 + 287, 625, null);
            c.drawText(res.getString(R.string.help_chi), 1125, 110, p);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 9), 625, 80, null);
            c.drawBitmap(tile.getFinger(), 639, 195, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 10), 625 + 74, 80, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 11), 625 + 74 + 74, 140, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 12), 625 + 74 + 148, 140, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 13), 625 + 74 + 222, 140, null);
            c.drawBitmap(tile.getTile(1, 11), 625 + 74 + 317, 196, null);
            c.drawBitmap(tile.getTile(0, 9), 625 + 74 + 386, 185, null);
            c.drawBitmap(tile.getTile(0, 10), 625 + 74 + 435, 185, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 9), 625, 360, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 10), 625 + 74, 300, null);
            c.drawBitmap(tile.getFinger(), 713, 415, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 11), 625 + 74 + 74, 360, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 12), 625 + 74 + 148, 300, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 13), 625 + 74 + 222, 360, null);
            c.drawBitmap(tile.getTile(1, 11), 625 + 74 + 317, 416, null);
            c.drawBitmap(tile.getTile(0, 10), 625 + 74 + 386, 405, null);
            c.drawBitmap(tile.getTile(0, 12), 625 + 74 + 435, 405, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 9), 625, 580, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 10), 625 + 74, 580, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 11), 625 + 74 + 74, 580, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 12), 625 + 74 + 148, 520, null);
            c.drawBitmap(tile.getTile(Tile.TILE_V, 13), 625 + 74 + 222, 520, null);
            c.drawBitmap(tile.getFinger(), 935, 635, null);
            c.drawBitmap(tile.getTile(1, 11), 625 + 74 + 317, 636, null);
            c.drawBitmap(tile.getTile(0, 12), 625 + 74 + 386, 625, null);
            c.drawBitmap(tile.getTile(0, 13), 625 + 74 + 435, 625, null);
            break;
        }
    }

    boolean onTouch(TouchListner.Event t, int x, int y) {
        switch (t) {
        case DOWN:
            // Tab hit test: y from 40 up to 280 picks page (y - TAB_Y) / TAB_H, so y = 200 gives
            // 160 / 80 = page 2; the 2-pixel gap under a drawn tab counts toward that tab.
            if (x >= TAB_X && x < TAB_X + TAB_W && y >= TAB_Y && y < TAB_Y + TAB_H * MAX_PAGE) {
                page = (y - TAB_Y) / TAB_H;
                game.doDraw();
            } else if (x >= TAB_X && x < TAB_X + TAB_W && y >= Premium.BACK_BUTTON_Y && y < Premium.BACK_BUTTON_Y + TAB_H) {
                // The back hit box is TAB_H tall, 2 pixels taller than drawn; the press is only
                // recorded here and acted on at UP.
                isCatched = true;
                game.doDraw();
            }
            break;
        case UP:
            // Any UP after a back press counts, even one off the button; page returns to 0 so the
            // next showing starts on the first tab.
            if (isCatched) {
                isCatched = false;
                page = 0;
                return true;
            }
            break;
        default:
            break;
        }
        // DOWN, other events, and an UP with no prior back press all return false.
        return false;
    }
}
