import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Display display;

    public static boolean busy;
    public static boolean dirty;
    public static boolean musicOn = true;
    public static boolean soundOn;

    public static int clearedCount = 0;
    public static boolean running = true;
    public static boolean loading;

    public static boolean ended = false;
    public static int[] bounds = new int[5];
    public static int[] upgradeLevels = new int[3];
    public static int[] timers = new int[3];
    public static int[] counterC = new int[3];
    public static int[] counterD = new int[3];
    public static Random random = new Random();
    public static int[] levelThresholds = new int[]{65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440,
            -1652555776};

    public static int[] counters2 = new int[3];
    public static int[][] levelGrid;
    public static short[] opArgs;
    public static String[] stringTable;
    public static int[] hitCounts;
    public static int currentIndex;
    public static SpriteImage[] sounds;
    public static int[] lineHeights;
    public static short[][][] mapTiles;
    public static int[] levelCounts;
    public static int lastKey;
    public static boolean autoSave = true;
    public static String[] labels2;
    public static String[] soundTypes;
    public static Player[] players;
    public static int[] soundPriorities;
    public static boolean[] soundLoaded;
    public static int selectedIndex = -1;
    public static boolean soundOn2 = true;
    public static boolean profileFlag;

    public static int playerLevel;
    public static int healthValue;
    public static int ammoValue;
    public static int missionIndex;
    public static int frame;

    public static int[] energyThresholds = new int[]{131072, 655360, 1310720, 1966080, 2621440};
    public static int[][] gangs;
    public static int[] gangPower;
    public static int[] currentValues;
    public static boolean[] gangActive;
    public static int[] rates = new int[6];
    public static boolean gangsDirty;
    public static int[][] flagTable;
    public static int[] scratch;
    public static boolean[] doneFlags;
    public static int[][] bodyGrid;
    public static Gangster menuScreen = null;
    public static int tier;
    public static boolean aggressive;
    public static short tileShift;
    public static short mapCols;
    public static short mapHeight2;
    public static byte[] tileFlags;
    public static Gangster[] sprites;
    public static Gangster player;

    private static void loadSounds(DataInputStream dis) {
        try {
            short s = dis.readShort();
            labels2 = new String[s];
            soundTypes = new String[s];
            players = new Player[s];
            soundPriorities = new int[s];
            soundLoaded = new boolean[s];
            for (int i = 0; i < players.length; ++i) {
                new StringBuffer("Loading sound: ").append(i).toString();
                labels2[i] = dis.readUTF();
                soundTypes[i] = dis.readUTF();
                soundPriorities[i] = dis.readInt();
                soundLoaded[i] = dis.readBoolean();
                // sounds that are not released after playing are created up front
                if (!soundLoaded[i]) {
                    prepareSound(i);
                }
            }

        } catch (Exception e) {
        }
        stopSounds(true);
    }

    private static boolean prepareSound(int i) {
        if (null != players[i]) {
            return true;
        }
        // Slots with an empty file name or type never get a player and always report false.
        if (labels2[i].length() == 0 || soundTypes[i].length() == 0) {
            return false;
        }

        try {
            Player p = Manager.createPlayer(((Object) instance).getClass().getResourceAsStream("/" + labels2[i]),
                    soundTypes[i]);
            p.addPlayerListener(instance);
            p.realize();
            VolumeControl vc = (VolumeControl) p.getControl("javax.microedition.media.control.VolumeControl");
            if (null != vc) {
                vc.setLevel(100);
            }
            players[i] = p;
            // Player.REALIZED is 200, so this accepts realized or later states. The player stays
            // in its slot even when this check fails.
            if (p.getState() >= 200) {
                return true;
            }

        } catch (Exception e) {
        }
        return false;
    }

    private static void releaseSound(int i) {
        if (null == players[i]) {
            return;
        }

        try {
            // Close failures are ignored; the slot is emptied regardless.
            players[i].close();
        } catch (Exception ex) {
        }
        players[i] = null;
        new StringBuffer("Sound_Release: ").append(i).toString();
    }

    private static void stopSounds(boolean flag) {
        try {
            for (int i = 0; i < players.length; ++i) {
                Player player = players[i];
                if (null != player && !flag) {
                    player.stop();
                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }
                }
            }

        } catch (Exception exception) {
        }
    }

    static void playSound(int index) {
        // selectedIndex doubles as a busy flag: a call made while it is not -1 is dropped. It is
        // cleared at the end whatever happens, since every throwable is caught.
        if (selectedIndex != -1) {
            return;
        }
        selectedIndex = index;

        index = selectedIndex;

        // A sound starts only when nothing is playing or its priority is strictly higher than the
        // playing one's, so equal priority never interrupts.
        if (autoSave && index >= 0 && index < players.length
                && (-1 == findPlayingSound() || soundPriorities[index] > soundPriorities[findPlayingSound()])) {

            try {
                int cnt = 0;
                Player p;
                // keep at most a few players alive besides the one about to play
                for (int i = 0; i < players.length; ++i) {
                    // cnt counts occupied slots in index order, so the first three stay and every
                    // later one except the target is closed. Example: slots 0, 2, 5 and 7 are
                    // filled and index is 2, so slot 7 is released.
                    if (null != players[i] && ++cnt >= 4 && i != index) {
                        releaseSound(i);
                    }
                }
                if (prepareSound(index)) {
                    Player p2 = players[index];

                    for (int i = 0; i < players.length; ++i) {
                        p = players[i];
                        if (null != p && p != p2) {
                            if (p.getState() == Player.STARTED) {
                                p.stop();
                            }
                            if (p.getState() == Player.PREFETCHED) {
                                p.deallocate();
                            }
                        }
                    }

                    p2.setLoopCount(1);
                    p2.prefetch();
                    p2.setMediaTime(0L);
                    p2.start();
                }
            } catch (Throwable ex) {
            }
        }
        selectedIndex = -1;
    }

    private static void stopAllSounds() {
        selectedIndex = -1;

        try {
            for (int i = 0; i < players.length; ++i) {
                Player p = players[i];
                if (null != p) {
                    if (p.getState() == Player.STARTED) {
                        p.stop();
                    }
                    if (p.getState() == Player.PREFETCHED) {
                        p.deallocate();
                    }
                }
            }

        } catch (MediaException ex) {
        }
    }

    private static int findPlayingSound() {
        // Scans downward, so with several started players the highest index wins, and playSound
        // compares priorities against that one.
        for (int i = players.length - 1; i >= 0; --i) {
            Player player = players[i];
            if (null != player && player.getState() == Player.STARTED) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isFirstSoundPlaying(int i) {
        Player p = players[0];
        if (null == p) {
            return false;
        }
        if (p.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player player, String s, Object obj) {
        if ("endOfMedia" == s) {
            try {
                player.stop();
            } catch (MediaException mediaexception) {
            }
        }
        // Only sounds flagged to be released after playing are closed here; the others keep their
        // player for reuse. A later "stopped" event for a closed player matches no slot, because
        // the slot was already nulled.
        if ("endOfMedia" == s || "stopped" == s) {
            for (int j = 0; j < soundLoaded.length; j++) {
                if (soundLoaded[j] && players[j] == player) {
                    releaseSound(j);
                    return;
                }
            }
        }
    }

    public static void vibrate(int duration) {
        if (soundOn2) {
            display.vibrate(duration);
        }
    }

    private static void resetCounters() {
        healthValue = 0;
        ammoValue = 0;
        missionIndex = 0;
    }

    public static void addScore(int ammo) {
        queuePopup("$" + ammo);
        addToTotal(ammo);
    }

    private static void addToTotal(int i) {
        playerLevel += i;
        // playerLevel takes changes of either sign; ammoValue only accumulates gains.
        if (i > 0) {
            ammoValue += i;
        }
    }

    private static void subtractScore(int i) {
        reduceTotal(i);
        queuePopup("-$" + i);
    }

    private static void reduceTotal(int i) {
        // The subtraction is stored first and then clamped, so playerLevel never goes below 0.
        playerLevel = Math.max(playerLevel -= i, 0);
    }

    private static void loadGangs(DataInputStream dis) throws IOException {
        // Record layout is int, short, short, byte, int. Column 3 is the starting power restored
        // by resetGangs.
        gangPower = new int[(gangs = new int[dis.readShort()][5]).length];
        currentValues = new int[gangs.length];
        gangActive = new boolean[gangs.length];
        for (int i = 0; i < gangs.length; ++i) {
            gangs[i][0] = dis.readInt();
            gangs[i][1] = dis.readShort();
            gangs[i][2] = dis.readShort();
            gangs[i][3] = dis.readByte();
            gangs[i][4] = dis.readInt();
        }

        new StringBuffer("Gangs loaded: ").append(gangs.length).toString();
    }

    private static void resetGangs() {
        for (int i = 0; i < gangs.length; ++i) {
            gangPower[i] = gangs[i][3];
        }

        gangsDirty = false;
    }

    public static boolean addGangPower(int gang, int offset) {
        if (gang == -1 || gangsDirty) {
            return false;
        }

        // The result is clamped to 0..counters3[gang]. The method returns true even when the value
        // ends unchanged.
        int newValue = Math.max(0, Math.min(rates[gang], gangPower[gang] + offset));

        gangPower[gang] = newValue;

        return true;
    }

    // gang area (0..4) under a fixed-point map position, or -1
    public static int getTileType(int x, int y) {
        // Each area cell spans three tiles. Example: tileShift 4 and x 100 give 100>>4 = 6, which
        // is column 2.
        int col = (x >> tileShift) / 3;
        int row = (y >> tileShift) / 3;

        if (col < 0 || row < 0 || col >= mapCols || row >= mapHeight2) {
            return -1;
        }

        byte b = tileFlags[row * mapCols + col];
        // Flag values 4..8 map to gang 0..4; any other value means no gang.
        if (b >= 4 && b < 9) {
            return b - 4;
        } else {
            return -1;
        }
    }

    public static int getGangLevel(int gang) {
        if (gang == -1) {
            return 0;
        }
        for (int level = 0; level < energyThresholds.length; ++level) {
            // The thresholds ascend, so the level is how many of them the power has reached, 0..5.
            // Example: 700000 passes 131072 and 655360 but not 1310720, giving level 2.
            if (gangPower[gang] < energyThresholds[level]) {
                return level;
            }
        }

        return energyThresholds.length;
    }

    private static boolean checkGangCondition(int nowArea, int nowOpen) {
        // Only area 5 is evaluated; every other area yields false.
        switch (nowArea) {
            case 5:
                int cur = 0;
                int tCur = 0;
                for (int s2 = 0; s2 < sprites.length; s2++) {
                    Gangster lq;
                    if ((lq = sprites[s2]).kind == nowOpen) {
                        if (lq.isEnabled()) {
                            cur++;
                        }
                        tCur++;
                    }
                }
                int m = 1;
                if (nowOpen != 6) {
                    // The required enabled count grows with the gang's share of its cap. Example:
                    // 4 sprites of the kind with power at half of counters3[5] give m = 1 + 4/2 =
                    // 3. Kind 6 always needs just one.
                    m += tCur * gangPower[nowArea] / rates[nowArea];
                }
                if (cur >= m) {
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    public static void onGangChange(int before, int now) {
        // This fires only when leaving area 0. 163840 is 2.5 × 65536. Leaving to no area (-1)
        // instead credits gang 5 with 65536*6/5 = 78643.
        if (before != now && before == 0) {
            int p = 163840;
            if (now == -1) {
                now = 5;
                p = 65536 * 6 / 5;
            }
            addGangPower(now, p);
        }
    }

    private static void loadItems(DataInputStream dis) throws IOException {
        scratch = new int[(flagTable = new int[dis.readShort()][7]).length];
        doneFlags = new boolean[flagTable.length];
        for (int i = 0; i < flagTable.length; ++i) {
            flagTable[i][0] = dis.readInt();
            flagTable[i][1] = dis.readInt();
            flagTable[i][2] = dis.readInt();
            flagTable[i][3] = dis.readInt();
            flagTable[i][4] = dis.readInt();
            flagTable[i][5] = dis.readInt();
            flagTable[i][6] = dis.readShort();
        }

        new StringBuffer("Items loaded: ").append(flagTable.length).toString();
    }

    public static void resetItems() {
        for (int s = 0; s < flagTable.length; s++) {
            // Only items with column 0 equal to 0 are cleared; the others keep their count across
            // a reset.
            if (flagTable[s][0] == 0) {
                scratch[s] = 0;
            }
        }
        // Item 0 is set to 1 on every reset, whatever its column 0.
        scratch[0] = 1;

    }

    public static boolean addItem(int item, int count) {
        return addItemInternal(item, count, false);
    }

    private static boolean addItemInternal(int item, int count, boolean silent) {
        // stringTable is indexed before the zero check, so a bad column 4 throws even for count 0.
        new StringBuffer("Inc Item ").append(item).append("(").append(stringTable[flagTable[item][4]]).append(") ")
                .append(count).toString();

        if (0 == count) {
            return false;
        }

        int before = scratch[item];
        scratch[item] += count;
        scratch[item] = Math.max(scratch[item], 0);
        // The count is clamped to 0..column 3. Example: cap 10, holding 9, count 3 stores 10, yet
        // the message still reads "+3".
        scratch[item] = Math.min(scratch[item], flagTable[item][3]);

        // Items whose column 4 is 102 return right after the store, with no message, even when
        // nothing changed.
        if (flagTable[item][4] == 102) {
            return true;
        }

        int delta = Math.max(0, scratch[item] - before);
        // Only a gain that adds nothing is refused. A loss always reports, even when the count was
        // already 0.
        if (delta <= 0 && count > 0) {
            return false;
        }

        if (!silent) {
            mergeMessage(stringTable[flagTable[item][4]] + " " + (count > 0 ? "+" : "") + count);
        }
        return true;
    }

    private static boolean canUseItem(int id) {
        if (-1 == id) {
            return false;
        }
        // Items with column 0 equal to 1 cannot be used while health is at or above stats[2].
        if (1 == flagTable[id][0] && player.health >= player.stats[2]) {
            return false;
        }
        if (id != -1 && scratch[id] > 0) {
            return true;
        }
        return false;
    }

    private static void loadQuests(DataInputStream dis) throws IOException {
        // Column 0 holds the status (1 not started, 2 active, 4 finished). It is set by
        // resetQuests, not read here. isQuestStarted accepts anything above 1.
        bodyGrid = new int[dis.readShort()][7];
        for (int s = 0; s < bodyGrid.length; s++) {
            bodyGrid[s][1] = dis.readInt();
            bodyGrid[s][2] = dis.readBoolean() ? 1 : 0;
            bodyGrid[s][3] = dis.readShort();
            bodyGrid[s][4] = dis.readInt();
            bodyGrid[s][5] = dis.readInt();
            bodyGrid[s][6] = dis.readInt();
        }

        new StringBuffer("Quests loaded: ").append(bodyGrid.length).toString();
    }

    private static void resetQuests() {
        for (int s = 0; s < bodyGrid.length; s++) {
            bodyGrid[s][0] = 1;
        }

    }

    // rolls back to the last checkpoint quest before the most advanced started one
    private static void advanceQuests() {
        // Finds the highest quest whose status is above 1.
        int s = bodyGrid.length - 1;
        for (; s >= 0 && !isQuestStarted(s); s--) {
        }
        // Once the last quest is finished, nothing is rolled back.
        if (!isQuestFinished(bodyGrid.length - 1)) {
            // Walks down resetting each quest to 1 and stops at the first one with a nonzero
            // checkpoint flag in column 2. That quest is reopened as active and supplies phase.
            // Requires such a quest at or below the highest started one; otherwise s reaches -1.
            for (; s >= 0; s--) {
                resetQuest(s);
                if (0 != bodyGrid[s][2]) {
                    break;
                }
            }

            tier = bodyGrid[s][6];
            bodyGrid[s][0] = 2;
        }
    }

    private static boolean activateQuest(int index) {
        // Only quests not yet started can be activated, so dispatchEvent runs once per activation.
        if (bodyGrid[index][0] >= 2) {
            return false;
        }
        new StringBuffer("Quest Activated: ").append(stringTable[bodyGrid[index][4]]).append(" #").append(index)
                .toString();

        bodyGrid[index][0] = 2;
        dispatchEvent(index);
        return true;
    }

    private static boolean resetQuest(int index) {
        if (!isQuestStarted(index)) {
            return false;
        }
        new StringBuffer("Quest Reseted: ").append(stringTable[bodyGrid[index][4]]).append("#").append(index)
                .toString();

        bodyGrid[index][0] = 1;
        return true;
    }

    private static boolean isQuestStarted(int index) {
        return 1 < bodyGrid[index][0];
    }

    private static boolean isQuestFinished(int index) {
        return 4 == bodyGrid[index][0];
    }

    private static int findActiveQuest() {
        for (int i = 0; i < bodyGrid.length; i++) {
            if (bodyGrid[i][0] == 2) {
                return i;
            }
        }

        return -1;
    }

    private static void failMission() {
        showVictoryMessage(false);
        setLimitPercent(5, -100);
        boolean z = true;
        aggressive = true;
        setSpritesEnabled(true);
    }
}
