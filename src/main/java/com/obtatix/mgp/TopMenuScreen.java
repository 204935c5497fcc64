package com.obtatix.mgp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;

class TopMenuScreen extends GameScreen {

    private GameBitmap gameBitmap;
    private Bitmap title;
    private Bitmap premium;
    private Bitmap drill;
    private Bitmap register;
    private Bitmap registered;

    private TopMenu context;

    /**
     * Button chosen by the last DOWN (0 premium, 1 drill, 2 register), or -1 when no press is
     * pending.
     */
    private int sel;

    private static final int POS_X = 100;
    private static final int POS_Y = 440;
    private static final int SIZE_X = 240;
    private static final int SIZE_Y = 130;
    /**
     * Distance between the left edges of the buttons, so they start at x 100, 480 and 860 and the
     * row ends at 1100, with 140-pixel gaps between them.
     */
    private static final int SPACE = 380;

    TopMenuScreen(TopMenu context) {
        super(context);

        this.context = context;
        gameBitmap = new GameBitmap(context);
        // The title is 683 wide and is drawn at x 258, so it spans 258 to 941.
        title = gameBitmap.loadBitmap(R.drawable.topmenu, 683, 350, Bitmap.Config.ARGB_8888);
        premium = gameBitmap.loadBitmap(R.drawable.buttonpremium, SIZE_X, SIZE_Y, Bitmap.Config.ARGB_8888);
        drill = gameBitmap.loadBitmap(R.drawable.buttondrill, SIZE_X, SIZE_Y, Bitmap.Config.ARGB_8888);
        register = gameBitmap.loadBitmap(R.drawable.buttonregister, SIZE_X, SIZE_Y, Bitmap.Config.ARGB_8888);
        registered = gameBitmap.loadBitmap(R.drawable.buttonregister2, SIZE_X, SIZE_Y, Bitmap.Config.ARGB_8888);
        sel = -1;
    }

    @Override
    public void dispose() {
        gameBitmap.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    void refresh() {
        doDraw();
    }

    protected void update(Bitmap buffer) {

        Resources r = context.getResources();
        Canvas c = new Canvas(buffer);
        Paint p = new Paint();

        // Clears the whole buffer first, because the images and text are drawn over whatever it
        // already held.
        c.drawRGB(255, 255, 255);

        c.drawBitmap(title, 258, 0, p);
        c.drawBitmap(premium, POS_X, POS_Y, p);
        c.drawBitmap(drill, POS_X + SPACE, POS_Y, p);
        c.drawBitmap(context.isRegistered() ? registered:register, POS_X + SPACE*2, POS_Y, p);

        p.setColor(Color.BLACK);
        p.setTextSize(30);
        p.setAntiAlias(true);
        c.drawText(r.getString(R.string.copyright), 430, 710, p);

        super.update(buffer);
    }

    // Index of the button under (x, y), or -1 if none
    private int getPos(int x, int y) {
        // For example, x=500 gives 400 % 380 = 20, inside button 1, while x=400 gives 300, which
        // falls in the gap. Edges count as inside.
        if (x < POS_X || x > POS_X + SPACE * 2 + SIZE_X || (x - POS_X) % SPACE > SIZE_X
                || y < POS_Y || y > POS_Y + SIZE_Y)
            return -1;
        else
            return (x - POS_X)/SPACE;
    }

    @Override
    public boolean onTouch(TouchListner.Event e, int x, int y) {
        // Skips events that the base class reports as handled, and always returns true, so every
        // touch counts as consumed.
        if (!super.onTouch(e, x, y)) {

            switch (e) {

            case DOWN:
                sel = getPos(x, y);
                break;

            case MOVE:
                // Sliding onto another button or into a gap cancels the press, and coming back to
                // the first button does not restore it.
                if (sel != getPos(x, y))
                    sel = -1;
                break;

            case UP:
                // sel is not cleared after an action fires, but the next DOWN overwrites it.
                if (sel >= 0)
                    switch (sel) {

                    case 0:
                        context.goPremium();
                        break;

                    case 1:
                        context.goDrill();
                        break;

                    default:
                        // Tapping the register button when already registered does nothing.
                        if (!context.isRegistered())
                            context.register();
                        break;
                    }
                break;

            default:
            }
        }

        return true;
    }
}
