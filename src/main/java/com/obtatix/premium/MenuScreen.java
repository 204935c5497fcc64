package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obtatix.android.GameActivity;
import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mgp.R;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MenuScreen extends GameScreen {

    /**
     * Handle of the repeating redraw, kept so onPause can cancel it; stays null when no delay was
     * active at resume.
     */
    private Future<?> timerTask;
    private final Premium game;
    private final GameBitmap gameBitmap;
    /**
     * Single-thread scheduler owned by this screen; dispose shuts it down, so nothing may be
     * scheduled on it after dispose.
     */
    private final ScheduledThreadPoolExecutor timer;
    private volatile Bitmap title;
    /**
     * Set by a DOWN in the top-left 100-pixel square and cleared on every UP.
     */
    private boolean isTouched;

    MenuScreen(Premium game) {
        super(game);
        this.game = game;
        gameBitmap = new GameBitmap(game);
        title = gameBitmap.loadBitmap(R.drawable.title, GameActivity.VIEW_WIDTH, GameActivity.VIEW_HEIGHT, Bitmap.Config.RGB_565);

        GameButton statsButton =
                new PremiumButton(game.getResources().getString(R.string.stats), 532, 500, 1);
        statsButton.setOnPushedListner(
                new GameButton.OnPushedListner() {
                    @Override
                    public void onPushed(GameButton b) {
                        game.statsScreen();
                    }
                });
        addButton(statsButton);

        GameButton ruleButton =
                new PremiumButton(game.getResources().getString(R.string.rule), 782, 500, 1);
        ruleButton.setOnPushedListner(
                new GameButton.OnPushedListner() {
                    @Override
                    public void onPushed(GameButton b) {
                        game.ruleScreen();
                    }
                });
        addButton(ruleButton);

        timer = new ScheduledThreadPoolExecutor(1);
    }

    @Override
    public void dispose() {
        gameBitmap.dispose();
        // shutdown stops the periodic redraw and rejects new tasks, since periodic tasks are not
        // kept after shutdown by default.
        timer.shutdown();
    }

    @Override
    public void onResume() {
        // isResume comes from GameScreen; the start button and opening music are set up only while
        // it is false, so the button is not added twice.
        if (!isResume) {
            // The label is R.string.reumue_match when the save has a match in play, otherwise
            // R.string.start.
            GameButton nextButton = new PremiumButton(
                    game.getResources().getString(game.getSave().isInPlay() ? R.string.reumue_match : R.string.start),
                    282,
                    500,
                    1);
            nextButton.setOnPushedListner(
                    new GameButton.OnPushedListner() {
                        @Override
                        public void onPushed(GameButton b) {
                            // title is cleared before dispose, under the lock that update draws
                            // it in, so that update stops drawing the bitmap before it is released.
                            synchronized (gameBitmap) {
                                title = null;
                                gameBitmap.dispose();
                            }
                            // Order matters: a match in play resumes even when a delay is pending;
                            // otherwise a positive delay goes to register before the event or
                            // member screens are considered.
                            if (game.getSave().isInPlay()) {
                                game.startGame();
                            } else if (game.getDelay() > 0) {
                                game.register();
                            } else if (game.getSave().isEvent()) {
                                game.eventScreen(true);
                            } else {
                                game.memberScreen();
                            }
                        }
                    });
            addButton(nextButton);

            game.getSound().playMusic(PremiumSound.MUSIC.OPENING);
            game.offerTouch(nextButton, 2000);
        }
        super.onResume();
        // Checked on every resume, so the timer runs only when a delay exists at that moment; the
        // first redraw comes after 1 ms.
        if (game.getDelay() > 0) {
            // Redraw every second to update the remaining time.
            timerTask =
                    timer.scheduleAtFixedRate(
                            new Runnable() {
                                @Override
                                public void run() {
                                    doDraw();
                                }
                            },
                            1,
                            1000,
                            TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timerTask != null) {
            // cancel(true) stops the periodic task and may interrupt a redraw in progress; the
            // next resume schedules a new one.
            timerTask.cancel(true);
        }
    }

    @Override
    public synchronized void update(Bitmap buffer) {
        Canvas c = new Canvas(buffer);
        // Once the start handler clears title, nothing is drawn to the buffer, not even the
        // buttons.
        if (title != null) {
            Paint p = new Paint();
            // The start handler releases title under this lock while it holds the buttons, so the
            // screen's own lock cannot serve.
            synchronized (gameBitmap) {
                // Checked again inside the lock because the handler may clear title between the
                // outer check and taking the lock.
                if (title != null) {
                    c.drawBitmap(title, 0, 0, p);
                }
            }

            p.setAntiAlias(true);
            p.setTextSize(25);
            c.drawText(game.getResources().getString(R.string.copyright), 455, 706, p);
            if (game.isDebug()) {
                p.setTextSize(20);
                c.drawText("Ver " + game.getVersionName(), 1110, 711, p);
                c.drawText("Subscription:" + game.isRestricted(), 30, 711, p);
            }
            int delay = game.getDelay();
            if (delay > 0) {
                p.setColor(Color.RED);
                p.setTextSize(30);
                // delay is split into minutes and seconds: 125 gives 2 and 5, shown as 2m05s
                // padded to three minute digits after the credit text.
                c.drawText(
                        game.getResources().getString(R.string.credit)
                                + String.format("%3dm%02ds", delay / 60, delay % 60),
                        370,
                        645,
                        p);
            }
            super.update(buffer);
        }
    }

    @Override
    public boolean onTouch(TouchListner.Event type, int x, int y) {
        if (super.onTouch(type, x, y)) {
            return true;
        }
        // Touching the top-left corner and releasing at the top-right corner toggles debug mode.
        switch (type) {
            case DOWN:
                if (x < 100 && y < 100) {
                    isTouched = true;
                }
                break;
            case UP:
                // The release must land right of x 1100 within the top 100 pixels; any other UP
                // just clears the flag.
                if (isTouched && x > 1100 && y < 100) {
                    game.toggleDebugMode();
                    doDraw();
                }
                isTouched = false;
                break;
            case MOVE:
                break;
            default:
                break;
        }
        // All events count as handled, whether or not they toggled debug mode.
        return true;
    }
}
