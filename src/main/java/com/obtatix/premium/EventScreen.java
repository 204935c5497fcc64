/*
 * Shows one event page: a new character's introduction, or the user's level-up, chosen in the
 * constructor from the save's isLevelUp. update draws the background for that case, a scaled face,
 * the name and a message split into lines on "/". onResume queues an UP touch through
 * game.offerTouch. An UP touch goes to the next event if the save still has one, otherwise to the
 * member screen when isStart is set, or to the menu.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obtatix.android.GameActivity;
import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mgp.R;

class EventScreen extends GameScreen {
    private final Premium game;
    private final GameBitmap gameBitmap;

    private Bitmap backGround;

    /**
     * Null means a level-up event and non-null means a new character; the constructor, update and
     * onTouch all branch on this.
     */
    private Character newFace;
    private final boolean isStart;

    EventScreen(Premium g, boolean isStart) {
        super(g);
        game = g;
        this.isStart = isStart;
        gameBitmap = new GameBitmap(g);
        if (!g.getSave().isLevelUp()) {
            newFace = g.getSave().getNewCharacter();
            // Only the first face is loaded, because update draws only getFace(0).
            newFace.loadFace(gameBitmap, 1);
        }
        backGround = gameBitmap.loadBitmap(
                (newFace == null ? R.drawable.levelup : R.drawable.newface), GameActivity.VIEW_WIDTH, GameActivity.VIEW_HEIGHT, Bitmap.Config.RGB_565);
    }

    @Override
    public void dispose() {
        gameBitmap.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.offerTouch(TouchListner.Event.UP, 0, 0, 2000);
    }

    @Override
    public synchronized void update(Bitmap buffer) {
        final Canvas c = new Canvas(buffer);
        Character m;
        if (newFace != null) {
            m = newFace;
        } else {
            // In the level-up case the user's own face and name are shown.
            m = game.getSave().getUser();
        }

        final Paint paint = new Paint();

        c.drawBitmap(backGround, 0, 0, paint);

        // The 100x100 face image is scaled up into a 150x150 box at (256, 141).
        final Rect face = new Rect(256, 141, 256 + 150, 141 + 150);
        c.drawBitmap(m.getFace(0), new Rect(0, 0, 100, 100), face, paint);
        game.getPremiumBitmap().drawName(c, m.toString(), 400 / 2 + 43, 430 - 90, 45, true);

        paint.setColor(Color.BLACK);
        paint.setTypeface(game.getPremiumBitmap().getKanji());
        paint.setAntiAlias(true);
        paint.setTextSize(35);
        // Lines are split on "/" and each is drawn 40 pixels below the one before it, starting at
        // y 400: "A/B" draws A at 400 and B at 440. Level-up text is indexed by level - 1, so
        // level 1 uses the first entry.
        final String[] s = (newFace != null
                ? game.getResources().getStringArray(R.array.introduction)[newFace.getId()]
                : game.getResources().getStringArray(R.array.levelup)[game.getSave().getUser().getLevel() - 1])
                .split("/");
        for (int i = 0; i < s.length; i++) {
            c.drawText(s[i], 112, i * 40 + 400, paint);
        }

        super.update(buffer);
    }

    @Override
    public boolean onTouch(TouchListner.Event event, int x, int y) {
        if (!super.onTouch(event, x, y)) {
            switch (event) {
                case UP:
                    // Pending events are checked first, so chained events appear one after
                    // another; passing isStart on keeps the final screen the same.
                    if (game.getSave().isEvent()) {
                        game.eventScreen(isStart);
                    } else if (isStart) {
                        game.memberScreen();
                    } else {
                        game.menuScreen();
                    }
                    break;
            }
        }
        // Every touch is reported as handled.
        return true;
    }
}
