/*
 * Base for one game screen. It owns a list of buttons, draws them into the shared buffer on the
 * render thread and routes touches to them on the main thread, so the list is guarded by its own
 * monitor. isValid gates touch handling: onResume sets it, and onPause or disable clears it;
 * setScreen calls disable before the switch.
 */
package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obtatix.android.TouchListner.Event;
import com.obtatix.android.TouchListner.GameTouchListner;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class GameScreen implements GameTouchListner {

    protected volatile boolean isValid;
    protected volatile boolean isResume;
    protected final Game game;
    private List<GameButton> buttons = new LinkedList<GameButton>();

    public GameScreen(GameActivity game) {
        this.game = game;	
    }
    
    protected void onResume() {
        isValid = true;
        isResume = true;
        // The first frame of a resumed screen is requested at once.
        doDraw();
    }
    
    protected void onPause() {
        isValid = false;
    }
    
    public void disable() {
        isValid = false;
    }
    
    protected void addButton(GameButton button) {
        synchronized(buttons) {
            this.buttons.add(button);
        }
    }
    
    protected void removeButton(GameButton button) {
        synchronized(buttons) {
            this.buttons.remove(button);
        }    
    }
    
    protected void clearButtons() {
        synchronized(buttons) {
            this.buttons.clear();    
        }
    }
    
    /**
     * Called from GameView's render thread with the off-screen buffer; buttons are drawn in
     * insertion order, so later ones paint over earlier ones.
     */
    protected void update(Bitmap bitmap) {
        synchronized(buttons) {
            Canvas canvas = new Canvas(bitmap);
            for(GameButton button : buttons) {
                button.doDraw(canvas);
            }
        }
    }
    
    @Override
    public boolean onTouch(Event event,int x,int y) {
        // Buttons are tried in insertion order, and the first to consume the event ends the search
        // and requests a redraw.
        if(isValid) {
            synchronized(buttons) {
                Iterator<GameButton> iterator = buttons.iterator();
                while(iterator.hasNext()) {
                    GameButton button = iterator.next();
                    if(button.onTouch(event,x,y)) {
                        doDraw();
                        return true;
                    }
                }
            }
            return false;
        }
        // While the screen is invalid, every touch is reported as consumed and ignored.
        return true;
    }
    
    public abstract void dispose();
    
    protected void doDraw() {
        this.game.doDraw(); 
    }
}
