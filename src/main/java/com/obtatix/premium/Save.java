package com.obtatix.premium;

import android.content.Context;
import android.util.Log;

import com.obtatix.mahjong.AI;
import com.obtatix.mahjong.MatchStats;
import com.obtatix.mahjong.Rule;
import com.obtatix.mahjong.Table;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Save data of Premium.
 */
class Save {
    /**
     * File name to save data.
     */
    private static final String filename = "premium.sav";
    /**
     * File name to save unfinished table.
     * @see #writeTable
     */
    private static final String tablename = "table.sav";
    /**
     * Format version written as the first byte of the save file. A file whose first byte differs
     * is ignored, and fresh default data is created instead.
     */
    private static final short SAVE_VERSION = 1;

    private Premium context;
    private boolean isExited;

    // saved data
    private int[] member = new int[4];
    private Rule rule;
    private Rule currentRule;
    private boolean isInPlay;

    private StatsBest best10;
    private StatsBest best30;
    private StatsBest best100;
    private MatchStats[] stats100 = new MatchStats[100];
    private int statsCnt;

    private Character[] character;

    private Table table;

    private static final String intact = "Intact";
    private static final int LEVEL_SHODAN = 5;
    private static final int MAX_CHAR = 26;

    /**
     * Number of selectable characters. Their ids index the character array and are also stored in
     * member.
     */
    static int getMaxChar() { return MAX_CHAR; };

    /**
     * Get character data to use.
     * @return An array of used character data.
     */
    Character[] getActiveCharacter() {
        // The list holds the unlocked characters plus the user, in the natural order of Character.
        List<Character> list = new LinkedList<>();
        for (Character c : character) if (c.isUnlocked) list.add(c);
        list.add(user);
        Collections.sort(list);
        return list.toArray(new Character[list.size()]);
    }

    Rule getRule() {
        return rule;
    }

    /**
     * Read data.
     * @param context Game context.
     */
    Save(Premium context) {
        this.context = context;
        synchronized (this) {
            boolean noData = true;
            DataInputStream in = null;
            try {
                in = new DataInputStream(context.openFileInput(filename));
                // Every read below must follow the order and widths used in write(). Any change to
                // one side has to be made on the other.
                if (SAVE_VERSION == in.readByte()) {
                    context.getConfig().read(in);
                    // Stored as a single byte, which is enough because updateMatch never lets it
                    // exceed 100.
                    statsCnt = in.readByte();
                    isInPlay = in.readBoolean();
                    rule = new Rule(in);
                    currentRule = new Rule(in);
                    // Character ids are stored as single bytes, so each must stay within byte
                    // range.
                    for (int i = 0; i < member.length; ++i) member[i] = in.readByte();
                    user = new UserCharacter(context, in);
                    character = new Character[MAX_CHAR];
                    for (int i = 0; i < character.length; ++i) {
                        character[i] = new Character(context, i, in);
                    }
                    for (int i = 0; i < statsCnt; ++i) stats100[i] = new MatchStats(in);
                    best10 = new StatsBest(in);
                    best30 = new StatsBest(in);
                    best100 = new StatsBest(in);
                    // The unfinished table is read from its own file. It uses currentRule, so
                    // currentRule must be read first. If loading fails, isInPlay is cleared.
                    if (isInPlay) readTable();
                    // A missing end marker is only logged, and the data already read is still
                    // used.
                    if (!intact.equals(in.readUTF()))
                        if (Log.isLoggable("Obtatix", Log.ERROR))
                            Log.e("Obtatix", "Save file is corrupted.");
                    // Set only after a full read. A version mismatch or a read error leaves it
                    // true and triggers the default setup below.
                    noData = false;
                }
                in.close();
            } catch(FileNotFoundException fnfe) {
            } catch(IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                } catch(IOException ioe) { }
            }
            if (noData) {
                // A read that failed midway may have set these already.
                statsCnt = 0;
                isInPlay = false;
                context.getConfig().init();
                rule = new Rule();
                currentRule = new Rule();
                character = new Character[MAX_CHAR];
                for (int i = 0; i < character.length; ++i) {
                    character[i] = new Character(context, i);
                }
                // The user must exist before addNewMember, which reads the user's rating.
                user = new UserCharacter(context);
                // A new save starts with three characters booked for unlock. With statsCnt at
                // zero, the last-10 stats are empty.
                for (int i = 0; i < 3; ++i) addNewMember();
                best10 = new StatsBest();
                best30 = new StatsBest();
                best100 = new StatsBest();
            }
        }
    }

    /**
     * Write data.
     * @param isExit whether the game exits.
     */
    synchronized void write(boolean isExit) {
        DataOutputStream out = null;
        try {
            // The whole file is replaced on every save.
            out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            out.writeByte(SAVE_VERSION);
            context.getConfig().write(out);
            out.writeByte(statsCnt);
            out.writeBoolean(isInPlay);
            rule.write(out);
            currentRule.write(out);
            for (int i : member) out.writeByte(i);
            user.write(out);
            for (Character c : character) c.write(out);
            for (int i = 0; i < statsCnt; ++i) stats100[i].write(out);
            best10.write(out);
            best30.write(out);
            best100.write(out);
            if (isInPlay) writeTable(false);
            out.writeUTF(intact);
            // Set after the table is written, so the exit save still includes the table. Later
            // writeTable calls are then skipped until resume.
            isExited = isExit;
        } catch(IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try { if (out != null) out.close(); } catch(IOException ioe) { }
        }
    }

    private void readTable() {
        DataInputStream in = null;
        boolean noData = true;
        try {
            in = new DataInputStream(context.openFileInput(tablename));
            table = new Table(currentRule);
            table.read(in);
            noData = false;
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (in != null) in.close(); } catch(IOException ex) { }
        }
        if (noData) {
            isInPlay = false;
        }
    }

    /**
     * Write table data.
     * @param isCheated Whether current game is cheated.
     */
    synchronized void writeTable(boolean isCheated) {
        // After a save on exit, table writes are skipped so the file stays as it was at exit.
        if (isExited) return;
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(context.openFileOutput(tablename, Context.MODE_PRIVATE));
            table.write(out);
        } catch(IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try { if (out != null) out.close(); } catch(IOException ioe) { }
        }
    }

    /**
     * Create new table.
     * @param tableScreen The screen to draw game table.
     * @return The table.
     */
    Table getNewTable(TableScreen tableScreen) {
        // A match in progress is resumed. Only when none exists is a new one set up and saved at
        // once.
        if (!isInPlay) {
            synchronized (this) {
                selectMember();
                // The rule is cloned so that later edits to the configured rule do not affect the
                // running match.
                currentRule = rule.clone();
                currentRule.set1Game(context.getConfig().isShortGame());
                table = new Table(currentRule);
                isInPlay = true;
                write(false);
            }
        }
        // The event listener and the players are attached on both paths, whether resumed or new.
        table.setMahjongEvent(tableScreen);
        table.addUser(tableScreen, 0);
        // Seat 0 is the screen's user. Seats 1 to 3 are AIs built from the stored member ids.
        for (int i = 1; i < 4; ++i)
            table.addUser(new AI(table, table, i, getMember(i).getHandicap(), member[i]), i);
        return table;
    }
    
    /**
     * Lets the table be written again once the game resumes after a save on exit.
     */
    synchronized void resume() {
        isExited = false;
    }

    /**
     * Select member that appear in table.
     */
    private void selectMember() {
        // Selected characters fill seats 1 to 3 first, and any other unlocked ones fill the rest.
        // If fewer than three are available, the remaining seats keep their previous ids.
        List<Character> list = new LinkedList<>();
        for (Character c : character) if (c.isUnlocked && !c.isUser()) list.add(c);
        Collections.shuffle(list);
        int cnt = 1;
        for (Character c : list) {
            if (c.isSelected()) {
                member[cnt] = c.getId();
                ++cnt;
                if (cnt >= 4) break;
            }
        }
        if (cnt < 4) {
            for (Character c : list) {
                if (c.isSelected()) continue;
                member[cnt] = c.getId();
                ++cnt;
                if (cnt >= 4) break;
            }
        }
        member[0] = user.getId();
    }

    /**
     * Get whether the user is at shodan.
     * @return True if the user is at shodan.
     */
    boolean isShodan() {
        return user.getLevel() >= LEVEL_SHODAN;
    }

    boolean isInPlay() { return isInPlay; }

    int getGameCnt() {
        // Once the table is over, the count is one lower. For example, over with getGameCnt 8
        // returns 7.
        return table.isOver() ? table.getGameCnt() - 1 : table.getGameCnt();
    }

    UserCharacter getUser() { return user; }

    /**
     * Get the table data of specified member.
     * @param pos Position of the member(0 is user, 1 to 3 is AI).
     * @return The character data.
     */
    Character getMember(int pos) {
        return pos == 0 ? user : character[member[pos]];
    }

    /**
     * Get stats of last {@code n} match.
     * @param n Number of match.
     * @return The stats.
     */
    CareerStats getStats100(int n) {
        CareerStats sum = new CareerStats(1000);
        // Index 0 holds the newest match, and n is clamped to the number stored.
        if (n > statsCnt) n = statsCnt;
        for (int i = 0; i < n; ++i) sum.addMatch(stats100[i]);
        return sum;
    }

    /**
     * Get best record among last {@code i}(100:30:10) match.
     * @param i Index of match cnt.(0 is 10, 1 is 30, else 100)
     * @return Best record.
     */
    StatsBest getBest(int i) {
        switch(i) {
            // Returns null until enough matches have been played for that window.
            case 0: if (statsCnt >= 10) return best10; break;
            case 1: if (statsCnt >= 30) return best30; break;
            default: if (statsCnt >= 100) return best100; break;
        }
        return null;
    }

    /**
     * Finish the table and update the rating.
     * @param table Table to update.
     * @return Old ratings.
     */
    synchronized int[] updateMatch(Table table) {
        // This runs before the first-place check below, so winCnt already includes this match.
        for (int i = 0; i < 4; ++i) getMember(i).getCareerStats().addMatch(table.getStats(i));
        // The oldest entry at index 99 drops out, and the newest goes to index 0.
        for (int i = 99; i > 0; --i) stats100[i] = stats100[i-1];
        if (statsCnt < 100) ++statsCnt;
        stats100[0] = table.getStats(0);
        if (statsCnt >= 10) {
            best10.update(getStats100(10));
            if (statsCnt >= 30) {
                best30.update(getStats100(30));
                if (statsCnt >= 100) best100.update(getStats100(100));
            }
        }
        int oldRatings[] = new int[4];
        int sumRate = 0;
        // Each rating moves by half of (score minus (4*own - sum)/300). For example, ratings
        // 1800,1500,1500,1500 give a sum of 6300. The first player has 4*1800-6300=900, and
        // 900/300=3. A score of 30 gives (30-3)/2=13. Ratings are floored at 100.
        for (int i = 0; i < 4; ++i) sumRate += oldRatings[i] = getMember(i).getCareerStats().rating;
        for (int i = 0; i < 4; ++i) {
            getMember(i).getCareerStats().rating +=
                ((table.getStats(i).score - (oldRatings[i] * 4 - sumRate) / 300) / 2);
            if (getMember(i).getCareerStats().rating <= 100)
                getMember(i).getCareerStats().rating = 100;
        }
        if ((table.getStats(0).rank == 0) && (getActiveCount() < MAX_CHAR)) {
            int winCnt = user.getCareerStats().rank[0];
            // A new character is booked at the 1st, 3rd, 6th, 11th, 16th and so on first-place
            // finish.
            if ((winCnt == 3) || (winCnt % 5 == 1)) {
                addNewMember();
            }
        }
        isInPlay = false;
        write(false);
        return oldRatings;
    }

    /**
     * Add new possible character.
     */
    private void addNewMember() {
        // The threshold is the user's rating plus 200 for each first place beyond three in the
        // last 10 matches. The first shuffled locked, unbooked character rated below it is booked.
        int rating = user.getCareerStats().rating;
        List<Character> list = new LinkedList<>();
        for (Character c : character)
            if (!c.isUnlocked && !c.aboutToUnlock()) list.add(c);
        Collections.shuffle(list);
        CareerStats cs = getStats100(10);
        if (cs.rank[0] > 3) rating += 200 * (cs.rank[0] - 3);
        Random random = new Random();
        do {
            for (Character c : list) {
                if (c.getCareerStats().rating < rating) {
                    c.bookUnlock();
                    return;
                }
            }
            // Each failed pass raises the threshold by 100 and continues with 70% chance, so no
            // character may be booked at all.
            rating += 100;
        } while (random.nextInt(10) < 7);
    }

    /**
     * Get whether an event is detected at the start of the game:
     * a level up of the user or a character about to be unlocked.
     * @return True if an event is detected.
     */
    boolean isEvent() {
        // This only detects events. isLevelUp and getNewCharacter apply them.
        if (checkLevelUp() > 0) return true;
        for (Character c : character) {
            if (c.aboutToUnlock()) return true;
        }
        return false;
    }

    /**
     * Rating needed to leave level L is levelTbl[L-1], for example 1400 from level 2. No level-up
     * happens at level 5 or above.
     */
    static final int[] levelTbl = { 1000, 1400, 1800, 2000, 2200, 2400 };
    private int checkLevelUp() {
        int level = 0;
        if (user.getLevel() == 0) {
            // After exactly 10 matches, a new user jumps two levels with a rating of at least
            // 1000, and otherwise one level.
            if (user.getCareerStats().matchCnt() == 10) {
                level = (user.getCareerStats().rating >= 1000) ? 2 : 1;
            }
        } else if ((user.getLevel() < levelTbl.length - 1) &&
                   (user.getCareerStats().rating >= levelTbl[user.getLevel() - 1])) {
            level = 1;
        }
        return level;
    }

    boolean isLevelUp() {
        int level = checkLevelUp();
        if (level == 0) return false;
        user.levelUp(level);
        return true;
    }

    /**
     * Unlocks only the first booked character per call. Returns null when none is booked.
     */
    Character getNewCharacter() {
        for (Character c : character) {
            if (c.aboutToUnlock()) {
                c.unlock();
                return c;
            }
        }
        return null;
    }

    private UserCharacter user;

    int getActiveCount() {
        int cnt = 0;
        for (Character c : character) if (c.isUnlocked) ++cnt;
        return cnt;
    }
}
