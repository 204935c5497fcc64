/*
 * Contract between screens and their host: switching screens, finding the current one, reaching
 * audio and requesting a redraw.
 */
package com.obtatix.android;

public interface Game {
    
    public abstract GameScreen getStartScreen();
    public abstract void setScreen(GameScreen screen);
    public abstract GameScreen getCurrentScreen();
    public abstract GameAudio getAudio();
    public abstract void doDraw();
}
