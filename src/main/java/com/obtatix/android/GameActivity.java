/*
 * Runs the game in a full-screen activity that renders a fixed 1200x720 RGB_565 buffer through a
 * GameView and passes scaled touches to whichever GameScreen is current. onCreate builds the
 * buffer, the audio, the start screen and the view. The lifecycle callbacks then resume and pause
 * the screen, the view's render thread, the audio and a background auto loop. Screen switches are
 * posted to the main-thread handler, so the old screen is paused and the view has finished a frame
 * before the new screen takes over and the old one is disposed. An optional auto mode replays
 * queued touches after a delay through a DelayQueue that the background loop drains.
 */
package com.obtatix.android;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obtatix.android.TouchListner.Event;
import com.obtatix.mgp.R;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class GameActivity extends Activity implements Game {

    private GameScreen currentScreen;
    protected GameAudio audio;
    protected Handler handler;
    private GameView view;
    private FrameLayout frameLayout;
    
    public static final String TAG = "Obtatix";
    /**
     * Logical resolution of the off-screen buffer; screens draw and receive touches in these
     * coordinates whatever the display size.
     */
    public static final int VIEW_WIDTH  = 1200;
    public static final int VIEW_HEIGHT = 720;


    /**
     * True while configView is shown over the game; onKeyUp toggles it with the menu key.
     */
    private boolean isConfig;
    private View configView;
    private int versionCode;
    private String versionName;
    private boolean isDebuggable;
    protected boolean isDebug;
    
    /**
     * Factors that map display pixels to buffer pixels; for example, a 1920-wide display gives
     * 1200/1920 = 0.625.
     */
    protected float scale_x;
    protected float scale_y;

    private DisplayMetrics metrics = new DisplayMetrics();

    
    public boolean isDebug() {
        return isDebug;
    }
    
    public boolean isRelease() {
        return !isDebuggable;
    }
    
    protected void setConfigView(View view) {
        this.configView = view;
    }
    
    public int getVersionCode() {
        return versionCode;
    }
    public String getVersionName() {
        return versionName;
    }

    public float getDisplayDensity() {
        return metrics.density;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the application flags, so isRelease reflects how the package was built;
        // isDebug is not set here.
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        handler = new Handler();

        // Fills metrics so that getDisplayDensity can report the display density.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // If the lookup fails, versionCode stays 0 and versionName stays null.
        try {
            PackageInfo pf = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = pf.versionCode;
            versionName = pf.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }


        // The volume keys adjust the music stream, which is the stream GameAudio plays sounds and
        // music on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features must be requested before setContentView is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        buffer = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.RGB_565);
        // Audio is created before getStartScreen, so getAudio already returns it while the start
        // screen is constructed.
        audio = new GameAudio(this);
        currentScreen = getStartScreen();

        view = new GameView(this,buffer);
        
        // Uses the full display size; for example, a 1280x800 display gives 1200/1280 = 0.9375 and
        // 720/800 = 0.9.
        scale_x =  VIEW_WIDTH  / (float)getWindowManager().getDefaultDisplay().getWidth();
        scale_y =  VIEW_HEIGHT / (float)getWindowManager().getDefaultDisplay().getHeight();
        
        view.setOnTouchListener(new TouchListner(this,scale_x,scale_y));

        // The layout must contain a FrameLayout with id premium, which holds both the game view
        // and the config view.
        setContentView(R.layout.main);
        frameLayout = (FrameLayout)findViewById(R.id.premium);
        frameLayout.addView(view);

    }

    @Override
    public void setScreen(final GameScreen screen) {
        // Pending auto touches are dropped, and the current screen stops taking touches at once,
        // although the swap itself runs later on the handler.
        autoQueue.clear();
        currentScreen.disable();
        // Runs on the main thread, which also delivers touches and the auto-mode runnables, so no
        // touch can interleave with the swap.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                GameScreen old = currentScreen;
                old.onPause();
                // Waits until the render thread has drawn a frame and gone idle, so it is not
                // inside the old screen's update when currentScreen changes.
                view.waitDraw();
                currentScreen = screen;
                screen.onResume();
                // The old screen is disposed only after the new one has resumed.
                old.dispose();
            }
        });
    }

    @Override
    public GameScreen getCurrentScreen() {
        return currentScreen;
    }
    
    /**
     * Touches scheduled by offerTouch, ordered by due time; a Robot with a null event is only a
     * wake-up marker from onPause.
     */
    private DelayQueue<Robot> autoQueue = new DelayQueue<Robot>();
    private volatile boolean isRunning;

    protected boolean isAuto;
    
    private static class GameTouchEvent {
        private Event event;
        private int x;
        private int y;
        GameTouchEvent(Event event,int x,int y) {
            this.event = event;
            this.x = x;
            this.y = y;
        }
    }
    /**
     * Delayed entry whose due time is fixed at creation; for example, a delay of 300 ms offered at
     * t=1000 becomes available at t=1300.
     */
    private static class Robot implements Delayed {
        private final long time;
        private final GameTouchEvent event;
        private Robot(GameTouchEvent event, int delay) {
            this.time = System.currentTimeMillis() + delay;
            this.event = event;
        }
        @Override
        public int compareTo(Delayed another) {
            // Orders entries by absolute due time, earliest first.
            return (int)(time - ((Robot)another).time);
        }
        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(time - System.currentTimeMillis(),TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Runs on the executor thread started in onResume. take blocks until the earliest Robot is
     * due, and the touch is then posted to the main thread so screens see it there. The loop ends
     * only once take returns after isRunning is cleared, which is why onPause offers a null-event
     * Robot.
     */
    private void autoLoop() {
        while(isRunning) {
            try {
                final Robot robot = autoQueue.take();
                if(robot.event != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentScreen.onTouch(robot.event.event,robot.event.x,robot.event.y);
                        }
                    });
                }
            } catch (InterruptedException e) {
                // An interrupt simply leads to isRunning being checked again.
                continue;
            }
        }
    }
    
    /**
     * Turning auto mode off discards any touches already queued.
     */
    public void setAutoMode(boolean on) {
        this.isAuto = on;
        if(!on) {
            autoQueue.clear();
        }
    }
    public boolean isAutoMode() {
        return isAuto;
    }
    /**
     * Ignored unless auto mode is on. The delay is in milliseconds, and the touch goes to whatever
     * screen is current when it fires.
     */
    public void offerTouch(Event event, int x, int y,int delay) {
        if(isAuto) {
            autoQueue.offer(new Robot(new GameTouchEvent(event, x, y),delay));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen resumes first, then the render thread starts and draws it, then the audio
        // resumes.
        currentScreen.onResume();
        view.OnResume();
        audio.onResume();
        // Each resume starts a fresh thread for the auto loop. onPause stops it, and the executor
        // is shut down so that its thread ends with the loop.
        ExecutorService autoExecutor = Executors.newSingleThreadExecutor();
        autoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                isRunning = true;
                autoLoop();
            }
        });
        autoExecutor.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentScreen.onPause();
        view.OnPause();
        audio.onPause();
        // Stops the auto loop: the flag is cleared, pending touches are dropped, and a null-event
        // Robot that is due at once wakes take so the loop sees the flag and exits.
        isRunning = false;
        autoQueue.clear();
        autoQueue.offer(new Robot(null,0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        audio.onDestroy();
        currentScreen.dispose();
        buffer.recycle();
        // A nonzero global GameBitmap count after the screen is disposed means some bitmaps made
        // through GameBitmap were neither disposed nor recycled, and it is logged as an error.
        if((GameBitmap.bitmapCnt() != 0) && Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG,"Bitmap Memory Leak " + GameBitmap.bitmapCnt());
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public GameAudio getAudio() {
        return audio;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
       // The menu key adds or removes configView as a top-left overlay and consumes the key; other
       // keys, or a missing config view, fall through to the default handling.
       if(configView != null && keyCode == KeyEvent.KEYCODE_MENU) {
           if(isConfig) {
               frameLayout.removeView(configView);
               isConfig = false;
           } else {
               FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
               frameLayout.addView(configView, params);
               isConfig = true;
           }
       } else {
           return super.onKeyUp(keyCode, event);
       }
       return true;
    }


    /**
     * Off-screen frame shared with GameView, recycled in onDestroy.
     */
    private Bitmap buffer;
    @Override
    public void doDraw() {
        this.view.doDraw();
    }
    
    public abstract GameScreen getStartScreen();
}
