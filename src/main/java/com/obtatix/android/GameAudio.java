/*
 * Plays short sounds from a SoundPool and one background music track from a MediaPlayer, both
 * loaded from assets. Music is prepared asynchronously and starts when it is ready only if the
 * activity is resumed, and onPause and onResume follow the activity lifecycle. currentMusic
 * doubles as the flag for active music: it is set when preparation is requested and cleared on
 * stop or completion. waitMusic blocks on this object's monitor until completion or cancelWait
 * notifies it.
 */
package com.obtatix.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;

import java.io.IOException;

public class GameAudio implements OnCompletionListener,OnPreparedListener {
    
    private final AssetManager asset;
    private final SoundPool soundPool;
    private MediaPlayer player;
    private volatile String currentMusic;
    private volatile boolean isAlive;
    private volatile boolean isCanceled;
    
    public GameAudio(Context context) {
        this.asset = context.getAssets();
        // Up to 5 sounds can play at once, all on the music stream.
        this.soundPool = new SoundPool(5,AudioManager.STREAM_MUSIC,0);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
    }

    /**
     * Returns the SoundPool id, or 0 if the asset could not be opened; SoundPool loads in the
     * background, so a new id may not play at once.
     */
    public int loadSound(String asset) {
        AssetFileDescriptor afd;
        int id = 0;
        try {
            afd = this.asset.openFd(asset);
            id = soundPool.load(afd,1);
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return id;
    }
    
    public void unloadSound(int id) {
        soundPool.unload(id);
    }

    public void playSound(int id,float volume) {
        // Plays with priority 0, no looping and normal rate, using one volume for both channels.
        soundPool.play(id,volume,volume,0,0,1.0f);
    }
    
    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        // Preparation can finish after onPause, so playback starts only while resumed; otherwise
        // onResume starts it.
        if(isAlive) {
            player.start();
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // Clearing currentMusic and notifying releases a thread blocked in waitMusic.
        currentMusic = null;
        notify();
    }

    public void playMusic(String asset,float volume) {
        // Requesting the track that is already active does nothing, so the music keeps playing
        // across repeated calls.
        if(this.currentMusic == null || !asset.equals(this.currentMusic)) {
            if(currentMusic != null) {
                stopMusic();
            }
            player.setVolume(volume, volume);
            // reset returns the player to its idle state so that a new data source can be set.
            player.reset();
            AssetFileDescriptor afd;
            try {
                afd = this.asset.openFd(asset);
                player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                afd.close();
                // If setting the source throws, currentMusic stays null and no music counts as
                // active.
                player.prepareAsync();
                currentMusic = asset;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void stopMusic() {
        if(currentMusic != null) {
            player.stop();
        }
        currentMusic = null;
    }



    public synchronized void onPause() {
        isAlive = false;
        if(currentMusic != null) {
            player.pause();
        }
    }

    public synchronized void onResume() {
        isAlive = true;
        if(currentMusic != null) {
            player.start();
        }
    }

    public synchronized void onDestroy() {
        stopMusic();
        player.release();
        soundPool.release();
    }
    
    public synchronized boolean isPlaying() {
        return currentMusic != null;
    }
    
    /**
     * Returns at once if no music is active; otherwise it waits until the track completes or
     * cancelWait is called.
     */
    public synchronized void waitMusic() {
        isCanceled = false;
        while(!isCanceled && currentMusic != null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * The waiting thread returns even if the music is still playing.
     */
    public synchronized void cancelWait() {
        isCanceled = true;
        notify();
    }
    
    public synchronized void setVolume(float volume) {
        player.setVolume(volume, volume);
    }
}
