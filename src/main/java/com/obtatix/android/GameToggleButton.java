/*
 * A button whose pressed image also shows while it is selected. After each completed press, its
 * listener is told once the base pushed listener has run. setSelected changes the state without
 * notifying either listener.
 */
package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class GameToggleButton  extends GameButton {
    public interface OnStateChangedListner {
        void onStateChanged(GameToggleButton button);
    }

    private OnStateChangedListner listner;

    
    public void setOnStateChangedListner(OnStateChangedListner listner) {
        this.listner = listner;
    }
    
    public GameToggleButton(int w, int h) {
        super(w, h);
    }

    public GameToggleButton(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public GameToggleButton(Bitmap[] bitmap) {
        super(bitmap);
    }

    public GameToggleButton(Bitmap[] bitmap, int x, int y) {
        super(bitmap, x, y);
    }

    public boolean isSelected() {
        return isSelected;
    }
    
    public void setSelected(boolean selected) {
        isSelected = selected;
        // Deselecting also clears isPushed, so the released image is drawn even during a press
        // that is in progress.
        if(!selected) {
            this.isPushed = false;
        }
    }

    @Override
    protected void stateChanged() {
       super.stateChanged();
        if(listner != null) {
            listner.onStateChanged(this);
        }
    }

    @Override
    public void doDraw(Canvas c) {
        draw(c,isPushed || isSelected);
    }
}
