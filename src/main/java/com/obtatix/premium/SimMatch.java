/*
 * Gives a screen with four buttons, each of which runs one match. Pressing a button builds a new
 * table with a default Rule, sets an end-of-match handler that passes the table to the save data,
 * and calls fixMatch with the button's index. Drawing clears the screen to white, writes a title,
 * and then lets the base screen draw the buttons.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.MahjongEventAdapter;
import com.obtatix.mahjong.Rule;
import com.obtatix.mahjong.Table;
import com.obtatix.mgp.R;

public class SimMatch extends GameScreen {
    private final Premium game;
    private Table table;

    SimMatch(final Premium game) {
        super(game);
        this.game = game;
        for (int x = 0; x < 4; ++x) {
            // Labels come from the sim_match string array. Buttons are spaced 200 apart on one
            // row, so x = 3 is placed at 700, 300.
            GameButton b = new PremiumButton(game.getResources().getStringArray(R.array.sim_match)[x],
                    100 + 200 * x, 300, 1);
            this.addButton(b);
            // The loop variable changes on each pass, so a final copy is captured by the listener.
            final int index = x;
            b.setOnPushedListner(new GameButton.OnPushedListner() {
                @Override
                public void onPushed(GameButton button) { makeMatch(index); }
            });
        }
    }

    private void makeMatch(int x) {
        table = new Table(new Rule());
        table.setMahjongEvent(new MahjongEventAdapter() {
            @Override
            public void endMatch(int rank) {
                // updateMatch records stats and ratings for all four seats and rewrites the save
                // file.
                game.getSave().updateMatch(table);
            }
        });
        table.fixMatch(x);
    }

    @Override
    public void update(Bitmap buffer) {
        Canvas c = new Canvas(buffer);
        c.drawRGB(0xFF, 0xFF, 0xFF);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(35);
        paint.setColor(0xFF000000);
        c.drawText("Sim Match", 70, 220, paint);
        // Called last so the buttons are painted over the white background and title.
        super.update(buffer);
    }

    @Override
    public void dispose() {}

    @Override
    public boolean onTouch(TouchListner.Event event, int x, int y) {
        // The base result is ignored, and true is always returned.
        if (super.onTouch(event, x, y)) {}
        return true;
    }

}
