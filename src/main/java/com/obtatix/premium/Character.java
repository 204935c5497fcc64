/*
 * Represents one opponent character by its resource index id, with its CareerStats, selected,
 * unlocked and pending-unlock flags, and up to three face bitmaps. Name, base rating and sex are
 * looked up by id in resource arrays or a static table. write stores the stats and then one flag
 * byte, and the stream constructor reads them back in that order. compareTo sorts by career rating
 * from high to low. To unlock, bookUnlock first marks the character as pending, and unlock then
 * marks it unlocked and selected and clears the pending flag.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;

import com.obtatix.android.GameBitmap;
import com.obtatix.mgp.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Character implements Comparable<Character> {
    protected final Premium game;
    private final int id;
    private CareerStats stats;
    private boolean isSelected;
    protected boolean isUnlocked;
    private boolean toUnlock;
    /**
     * loadFace fills only the first cnt entries, so the others stay null until loaded.
     */
    private Bitmap[] face = new Bitmap[3];

    private static final boolean[] isFemale = {
        false, false, false, true, true,
        false, true, true, false, false,
        false, true, false, false, true,
        false, false, true, false, true,
        false, false, true, false, true,
        false
    };

    Character(Premium g, int id) {
        game = g;
        this.id = id;
        // A new character starts from its base rating in R.array.rating at index id.
        stats = new CareerStats(g.getResources().getIntArray(R.array.rating)[id]);
    }

    Character(Premium g, int id, DataInputStream in) throws IOException {
        game = g;
        this.id = id;
        stats = new CareerStats(in);
        // Flag bits: 1 is selected, 2 is unlocked and 4 is pending unlock; write must use the same
        // bits.
        int f = in.readByte();
        isSelected = (f & 1) != 0;
        isUnlocked = (f & 2) != 0;
        toUnlock = (f & 4) != 0;
    }

    void write(DataOutputStream out) throws IOException {
        stats.write(out);
        int f = 0;
        if (isSelected) {
            f |= 1;
        }
        if (isUnlocked) {
            f |= 2;
        }
        if (toUnlock) {
            f |= 4;
        }
        out.writeByte(f);
    }

    @Override
    public int compareTo(Character another) {
        // A higher rating sorts first: for ratings 1800 and 1600 this returns -200, so the 1800
        // character comes before the other one.
        return another.stats.rating - stats.rating;
    }

    @Override
    public String toString() {
        return game.getResources().getStringArray(R.array.char_name)[id];
    }

    int getId() {
        return id;
    }

    boolean isUser() {
        return false;
    }

    void unlock() {
        isUnlocked = true;
        isSelected = true;
        toUnlock = false;
    }

    boolean isUnlocked() {
        return isUnlocked;
    }

    void bookUnlock() {
        toUnlock = true;
    }

    boolean aboutToUnlock() {
        return toUnlock;
    }

    boolean isSelected() {
        return isSelected;
    }

    void toggleSelected() {
        isSelected = !isSelected;
    }

    CareerStats getCareerStats() {
        return stats;
    }

    void loadFace(GameBitmap gameBitmap, int cnt) {
        // face drawables are laid out three per character, starting at this resource id
        for (int i = 0; i < cnt; i++) {
            // cnt must not exceed 3, the length of face.
            face[i] = gameBitmap.loadBitmap(R.drawable.face01a + id * 3 + i, 100, 100, Bitmap.Config.ARGB_8888);
        }
    }

    Bitmap getFace(int n) {
        return face[n];
    }

    boolean isFemale() {
        return isFemale[id];
    }

    int getHandicap() {
        final int rating = game.getResources().getIntArray(R.array.rating)[id];
        // Uses the base rating from resources, not the career rating: a base of 1800 gives (2000 -
        // 1800) / 5 = 40, and any base of 2000 or more gives 0.
        return rating >= 2000 ? 0 : (2000 - rating) / 5;
    }
}
