/*
 * A rectangular touch target that tracks a press from DOWN to UP and draws one of two bitmaps for
 * its released and pressed look. GameScreen passes it touches in buffer coordinates. A press that
 * starts inside is captured, and the matching UP completes it, flips isSelected and calls
 * stateChanged, which notifies the pushed listener. GameToggleButton builds on isSelected and
 * stateChanged.
 */
package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.obtatix.android.TouchListner.Event;
import com.obtatix.android.TouchListner.GameTouchListner;

public class GameButton implements GameTouchListner {
        /**
         * Set when a DOWN lands on this button; the MOVE and UP events that follow belong to it
         * until UP.
         */
        private boolean isCatched;
        /**
         * Index 0 is the released image and index 1 the pressed one; the bitmap constructors size
         * the button from index 0.
         */
        private Bitmap bitmap[];
        protected boolean isPushed;
        private OnPushedListner listner;
        protected int w;
        protected int h;
        protected int x;
        protected int y;
        /**
         * Flipped on every completed press, so plain buttons alternate it as well.
         */
        protected volatile boolean isSelected;
        protected boolean isDisabled;
        
        public interface OnPushedListner {
            void onPushed(GameButton button);
        }
        
        public void setOnPushedListner(OnPushedListner listner) {
            this.listner = listner;
        }
        
        public GameButton(int w,int h) {
            this.w = w;
            this.h = h;
        }
        public GameButton(int x,int y,int w,int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public void setPosition(int x,int y) {
            this.x = x;
            this.y = y;
        }
        
        public GameButton(Bitmap[] bitmap) {
            this.bitmap = bitmap;
            this.w = bitmap[0].getWidth();
            this.h = bitmap[0].getHeight();
        }
        
        public GameButton(Bitmap[] bitmap,int x,int y) {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
            this.w = bitmap[0].getWidth();
            this.h = bitmap[0].getHeight();
        }

        public void reset() {
            isCatched = false;
            isPushed = false;
            isSelected = false;
        }
        
        public void setEnabled(boolean on) {
            this.isDisabled = !on;
        }

        public boolean isPushed() {
            return this.isPushed;
        }
        
        public Rect getRect() {
            return new Rect(x,y,x+w,y+h);
        }
        
        @Override
        public boolean onTouch(Event event,int x,int y) {
                // The hit area extends 5 pixels past each edge; for example, a button at x=100
                // with w=50 accepts x from 95 to 154.
                boolean isInside = (x >= (this.x - 5) && x < (this.x + w + 5) && y >= (this.y - 5) && y < (this.y + h + 5));

                switch(event) {
                case DOWN:
                    if(isInside && !isDisabled) {
                        isCatched = true;
                        isPushed = true;
                        return true;
                    } 
                    return false;
                case UP:
                    // An UP anywhere completes a captured press, even outside the button, and the
                    // listener still fires.
                    if(isCatched) {
                        isCatched = false;
                        isPushed = false;
                        this.isSelected = !this.isSelected;
                        stateChanged();
                        return true;
                    } else  {
                        return false;
                    }
                // While captured, MOVE is consumed so that no other button gets it, but the state
                // does not change.
                default:
                    if(isCatched) {
                        return true;
                    }
                    return false;
                }
            }

        protected void stateChanged() {
            if(listner != null) {
                listner.onPushed(this);
            }
        }
        
        public void doDraw(Canvas c) {
            draw(c,isPushed);
        }
        
        protected void draw(Canvas c,boolean isPush) {
            // Needs an array of at least two bitmaps; buttons built with the constructors that
            // take no bitmaps need draw or doDraw overridden.
            c.drawBitmap(bitmap[isPush ?  1 : 0], x, y, null);
        }
}
