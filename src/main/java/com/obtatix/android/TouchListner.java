/*
 * Turns Android touch events into DOWN, MOVE or UP with coordinates scaled into buffer space and
 * hands them to the current screen.
 */
package com.obtatix.android;

import android.view.MotionEvent;
import android.view.View;

public class TouchListner implements View.OnTouchListener {

    public enum Event {
        UP,
        MOVE,
        DOWN
    }
    
    public interface GameTouchListner {
        boolean onTouch(Event event,int x,int y);
    }

    private final Game game;
    private final float scale_x;
    private final float scale_y;
    
    public TouchListner(Game game,float scale_x,float scale_y) {
        this.game = game;
        this.scale_x = scale_x;
        this.scale_y = scale_y;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final Event type;
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            type = Event.DOWN;
            break;
        case MotionEvent.ACTION_MOVE:
            type = Event.MOVE;
            break;
        case MotionEvent.ACTION_UP:
            type = Event.UP;
            break;
        // Other actions, such as extra pointers or cancel, are reported as consumed and dropped.
        default:
            return true;
        }

        // The first pointer's coordinates are scaled and truncated; for example, x=640 with a
        // scale of 0.625 becomes 400.
        return this.game.getCurrentScreen().onTouch(type, (int)(event.getX() * scale_x),(int)(event.getY() * scale_y));
    }
}
