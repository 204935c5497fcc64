package com.obtatix.premium;

import android.graphics.Bitmap;

import com.obtatix.android.GameBitmap;
import com.obtatix.mgp.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * User character.
 */
class UserCharacter extends Character {
    private int level;

    /**
     * Create new user character with default level.
     * @param game Game data
     */
    UserCharacter(final Premium game) {
        super(game, Save.getMaxChar());
        // Set after the super call so the user character is unlocked no matter what the base
        // constructor set.
        isUnlocked = true;
    }

    /**
     * Create new user character from Input Stream.
     * @param game Game data
     * @param in Input stream to read
     * @throws IOException when read error occurred
     */
    UserCharacter(final Premium game, final DataInputStream in)
            throws IOException {
        super(game, Save.getMaxChar(), in);
        // Must mirror write(): the base fields come first, then one byte for the level.
        level = in.readByte();
    }

    /**
     * Write user character to Output Stream.
     * @param out Stream to write data
     * @throws IOException when write error occurred
     */
    @Override
    void write(final DataOutputStream out) throws IOException {
        super.write(out);
        // writeByte keeps only the low 8 bits and readByte sign-extends, so a level round-trips
        // only within 0..127.
        out.writeByte(level);
    }

    /**
     * Get user character name corresponding to level.
     * @return User character name
     */
    @Override
    public String toString() {
        // The level is a direct index, so it must stay below the length of user_name.
        return game.getResources().getStringArray(R.array.user_name)[level];
    }

    /**
     * This is an user character.
     * @return Always true
     */
    @Override
    boolean isUser() { return true; }

    /**
     * This is dummy method. Faces of the user character won't be loaded.
     * @param gameBitmap (ignored)
     * @param cnt (ignored)
     */
    @Override
    void loadFace(final GameBitmap gameBitmap, final int cnt) { }

    /**
     * Get the character image for the current level.
     * @param n (ignored)
     * @return Character face image
     */
    @Override
    Bitmap getFace(final int n) {
        // Uses the level, not n, so the face follows level changes.
        return game.getPremiumBitmap().getUser(level);
    }

    /**
     * Whether the user character is female, as set in the config.
     * @return True if female, false if male
     */
    @Override
    boolean isFemale() {
        return game.getConfig().isFemale();
    }

    /**
     * Get the current user level.
     * @return User level
     */
    int getLevel() {
        return level;
    }

    /**
     * Add or subtract user level.
     * @param cnt Number of steps to add or subtract
     */
    void levelUp(final int cnt) {
        // cnt may be negative and nothing clamps here, so callers keep the level within the name
        // array and stored byte range.
        level += cnt;
    }

}
