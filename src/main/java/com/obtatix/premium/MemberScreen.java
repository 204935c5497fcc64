/*
 * Shows a grid of character slots where the player picks opponents, then starts the match or
 * returns to the menu. The constructor takes the active characters from the save, loads their
 * faces plus the placeholder and indicator bitmaps through one GameBitmap, and registers the two
 * buttons. update paints each slot from the characters array. onTouch maps a DOWN to a slot index
 * and toggles that character's selection, which the next update shows through the indicator.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mgp.R;

class MemberScreen extends GameScreen {

    /**
     * Slots sit five per row, each WIDTH by HEIGHT pixels, starting at (16, 15).
     */
    private static final int X_SIZE = 5;
    private static final int WIDTH = 234;
    private static final int HEIGHT = 116;
    private final Premium game;
    private Character[] characters;
    private Bitmap question;
    private Bitmap[] indicator;
    private final GameBitmap gameBitmap;
    private GameButton nextButton;

    MemberScreen(Premium game) {
        super(game);
        this.game = game;

        // The array from the save is kept as is, and toggles later act on its elements.
        characters = game.getSave().getActiveCharacter();

        gameBitmap = new GameBitmap(game);
        question = gameBitmap.loadBitmap(R.drawable.question, 53, 100, Bitmap.Config.ARGB_4444);
        for (Character c : characters) {
            c.loadFace(gameBitmap, 1);
        }
        indicator = new Bitmap[2];
        for (int i = 0; i < indicator.length; i++) {
            // The two indicator drawables have consecutive resource ids.
            indicator[i] =
                    gameBitmap.loadBitmap(
                            R.drawable.indicator1 + i, 80, 25, Bitmap.Config.ARGB_8888);
        }

        nextButton =
                new PremiumButton(
                        game.getResources().getString(R.string.start_match),
                        1045,
                        615,
                        1);
        nextButton.setOnPushedListner(
                new GameButton.OnPushedListner() {

                    @Override
                    public void onPushed(GameButton b) {
                        game.startGame();
                    }
                });
        addButton(nextButton);
        GameButton backButton =
                new PremiumButton(
                        game.getResources().getString(R.string.back),
                        890,
                        615,
                        1);
        backButton.setOnPushedListner(
                new GameButton.OnPushedListner() {

                    @Override
                    public void onPushed(GameButton b) {
                        game.menuScreen();
                    }
                });
        addButton(backButton);
    }

    @Override
    public void dispose() {
        // Releases gameBitmap, through which question, indicator and the faces were loaded.
        gameBitmap.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        game.offerTouch(nextButton, 2000);
    }

    /**
     * Slot i sits in column i % 5 and row i / 5; for i = 7 this gives x = 2 * 234 + 16 = 484 and y
     * = 1 * 116 + 15 = 131.
     */
    private static int getX(int i) {
        return i % X_SIZE * WIDTH + 16;
    }

    private static int getY(int i) {
        return i / X_SIZE * HEIGHT + 15;
    }

    @Override
    public synchronized void update(Bitmap buffer) {
        Canvas c = new Canvas(buffer);
        c.drawRGB(255, 255, 255);
        Paint p = new Paint();
        p.setAntiAlias(true);

        // Save.getMaxChar() + 1 slots are drawn regardless of how many characters are active, so
        // unfilled slots still appear with the question bitmap.
        for (int i = 0; i < Save.getMaxChar() + 1; i++) {
            p.setColor(0xfff0f0e0);
            // The box is 4 pixels smaller than the slot in each direction, leaving a gap between
            // neighbours.
            c.drawRoundRect(
                    new RectF(
                            getX(i),
                            getY(i),
                            getX(i) + WIDTH - 4,
                            getY(i) + HEIGHT - 4),
                    5,
                    5,
                    p);
            if (i < characters.length) {
                Character m = characters[i];
                // The user's own slot has no indicator, matching onTouch, which never toggles it;
                // other slots show indicator 1 when selected and 0 otherwise.
                if (!m.isUser()) {
                    c.drawBitmap(
                            indicator[m.isSelected() ? 1 : 0],
                            getX(i) + 120,
                            getY(i) + 8,
                            p);
                }
                c.drawBitmap(m.getFace(0), getX(i) + 4, getY(i) + 4, p);

                game.getPremiumBitmap()
                        .drawNumberL(
                                c,
                                m.getCareerStats().rating,
                                getX(i) + 221,
                                getY(i) + 70,
                                false);
                game.getPremiumBitmap()
                        .drawName(c, m.toString(), getX(i) + 104, getY(i) + 102, 30, false);
            } else {
                c.drawBitmap(question, getX(i) + 90, getY(i) + 8, p);
            }
        }

        p.setTypeface(game.getPremiumBitmap().getKanji());
        p.setTextSize(30);
        p.setColor(Color.BLACK);
        c.drawText(game.getResources().getString(R.string.selection), 510, 665, p);
        // The base update runs after the slots, so the buttons are drawn on top.
        super.update(buffer);
    }

    @Override
    public boolean onTouch(TouchListner.Event type, int x, int y) {
        // Buttons get the event first; when one takes it, slot handling is skipped.
        if (super.onTouch(type, x, y)) {
            return true;
        }

        switch (type) {
            case DOWN:
                // Touches left of or above the grid, or past its fifth column, are ignored.
                if (x < 16 || y < 15 || x >= 16 + WIDTH * X_SIZE) {
                    return true;
                }
                int n = x - 16;
                // For example, x = 500 and y = 140 gives 484 / 234 = 2 and 125 / 116 = 1, so n = 2
                // + 5 = 7.
                n = n / WIDTH + (y - 15) / HEIGHT * X_SIZE;
                // Slots past the array and the user's own slot never toggle. The gap between drawn
                // boxes belongs to the slot on its left or above.
                if (n >= characters.length || characters[n].isUser()) {
                    return true;
                }
                characters[n].toggleSelected();
                doDraw();
                break;
            default:
                break;
        }
        // Every event is reported as handled, whether or not it hit a slot.
        return true;
    }
}
