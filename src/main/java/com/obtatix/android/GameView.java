/*
 * Renders the shared buffer to the screen on its own thread. Each pass asks the current screen to
 * update the buffer and then scales the buffer onto the surface with bitmap filtering. Between
 * passes the thread sleeps until doDraw sets toUpdate. OnResume starts the thread and OnPause
 * stops and joins it, while waitDraw lets the main thread wait through a latch until a frame is
 * done and the thread is idle.
 */
package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;

public class GameView extends SurfaceView implements SurfaceHolder.Callback,Runnable {

    private Bitmap buffer;
    private SurfaceHolder holder;
    private Thread thread;
    private volatile boolean isRunning;
    private volatile boolean toUpdate;
    private final Game game;
    /**
     * Counted down each time the render thread is about to sleep; waitDraw replaces it to wait for
     * the next idle point.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public GameView(GameActivity context, Bitmap bitmap) {
        super(context);
        this.game = context;
        this.buffer = bitmap;
        holder = getHolder();
        holder.addCallback(this);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int fmt, int width, int height) {
        // A change in surface size or format requests a redraw onto the new surface.
        doDraw();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void OnResume() {
        thread = new Thread(this);
        isRunning = true;
        thread.start();
    }

    public void OnPause() {
        if(isRunning) {
            isRunning = false;
            // Wakes the thread so that it sees isRunning is false and exits; join then returns.
            doDraw();
            // Keeps retrying join after an interrupt until the render thread has ended.
            while(true) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public synchronized void doDraw() {
        toUpdate = true;
        notifyAll();
    }
    
    public void waitDraw() {
        // With no running render thread, no frame is requested and only the existing latch is
        // awaited.
        if(isRunning) {
            synchronized(this) {
                latch = new CountDownLatch(1);
                toUpdate = true;
                notifyAll();
            }
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {
        while(isRunning) {
            if(holder.getSurface().isValid() && !buffer.isRecycled()) {
                // Cleared before drawing, so a request made during this frame causes another pass.
                toUpdate = false;
                game.getCurrentScreen().update(buffer);
                draw();
            } 
            synchronized(this) {
                // Sleeps only while no update is pending; after a wake-up, the outer loop checks
                // isRunning and draws again.
                while(!toUpdate) {
                    latch.countDown();
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                    break;
                }
            }
        }
    }

    private void draw() {
        Rect rect = new Rect();
        Paint filter = new Paint();

        filter.setFilterBitmap(true);

        Canvas canvas = null;

        try {
            // lockCanvas returns null while the surface is unavailable, and the frame is then
            // skipped.
            canvas = holder.lockCanvas(null);
            if(canvas != null) {
                canvas.getClipBounds(rect);
                // Stretches the whole 1200x720 buffer over the clip bounds; on a 1920x1080
                // surface, each buffer pixel covers 1.6 by 1.5 screen pixels.
                canvas.drawBitmap(buffer, null, rect, filter);
            }
        } finally {
            if(canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
