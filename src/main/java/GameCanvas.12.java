import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static long lastTickTime;
    public static boolean paused;
    public static boolean busy;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static int[] glyphWidths = new int[8];
    public static int clearedCount = 0;
    public static boolean loading;
    public static boolean ended = false;
    public static int[] upgradeLevels = new int[3];
    public static int[] timers = new int[3];
    public static int[] counterC = new int[3];
    public static SpriteImage[][] imageSets;
    public static String[] labels;
    public static byte[] blob;
    public static SpriteImage[] entityPool;
    public static String[] stringTable;
    public static int[] hitCounts;
    public static int[] lineHeights;
    public static int[] levelCounts;
    public static Object[] args = new Object[4];
    public static boolean autoSave = true;
    public static boolean soundOn2 = true;
    public static String playerName;
    public static boolean profileFlag;
    public static int cashAmount;
    public static int playerLevel;
    public static int healthValue;
    public static int cash;
    public static int frame;
    public static int[] energyThresholds = {131072, 655360, 1310720, 1966080, 2621440};
    public static int[][] gangs;
    public static int[][] flagTable;
    public static int[] scratch;
    public static boolean[] doneFlags;
    public static int selectedRow = 0;
    public static Gangster enemyB = null;
    public static Gangster menuSave = null;
    public static Gangster bossActor = null;
    public static Gangster menuHelp = null;
    public static Gangster bossSprite = null;
    public static Gangster coin = null;
    public static Gangster bossTarget = null;
    public static String[] descriptions;
    public static int tier;
    public static int cursorCol;
    public static byte[] saveBuffer;
    public static int lastIndex;
    public static boolean dirty2;
    public static byte[] saveBuffer2;
    public static boolean soundEnabled;
    // Passability of the diagonal tiles 18..29, indexed by movement axis and sub-position
    public static boolean[][] passableA = {{false, true, false, false, false, true, false, true},
            {false, false, true, false, true, true, false, false}};
    public static boolean[][] passableB = {{true, false, false, false, true, false, true, false},
            {false, false, true, false, true, true, false, false}};
    public static boolean[][] passableC = {{false, true, false, false, false, true, false, true},
            {false, false, false, true, false, false, true, true}};
    public static boolean[][] passableD = {{true, false, false, false, true, false, true, false},
            {false, false, false, true, false, false, true, true}};
    /**
     * These rows are the same array objects as the earlier tables, not copies, so editing a row of
     * passTile18..21 also changes every later table built from it.
     */
    public static boolean[][] passableE = {passableB[0], passableB[1]};
    public static boolean[][] passableF = {passableD[0], passableD[1]};
    public static boolean[][] passableG = {passableA[0], passableA[1]};
    public static boolean[][] passableH = {passableC[0], passableC[1]};
    public static boolean[][] passableI = {passableB[0], passableB[1]};
    public static boolean[][] passableJ = {passableA[0], passableA[1]};
    public static boolean[][] passableM = {passableD[0], passableD[1]};
    public static boolean[][] passableN = {passableC[0], passableC[1]};
    public static int animFrame;
    public static int terrainType;
    /**
     * Directions are 0 up, 1 right, 2 down and 3 left in screen coordinates. Each sideVectors
     * entry is perpendicular to the matching direction.
     */
    public static int[][] cardinalOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    public static int[][] directionOffsets = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    public static int offsetX;
    public static int offsetY;
    public static int[] restoredIds;
    public static int[][] links;
    public static int hoverIndex;
    public static int flags;
    public static int pendingIndex;
    public static boolean busy2 = false;
    public static int choice;
    public static int[] levels;
    public static int levelIndex;
    public static int menuTop;
    public static int menuBottom;
    public static int chosenItem;
    public static int currentItemIndex;
    public static String message;
    public static String subtitleText;
    public static Vector lines;
    public static int fontIndex;
    public static int lineCount;
    public static int menuSelection;
    public static int firstLine;
    public static int endLine;
    public static int linesPerPage;
    public static int[] menuItemsNormal = {36, 38, 40, 59};
    public static int[] menuItemsExtended = {36, 38, 40, 42, 59};
    public static int infoWidth;
    public static int infoHeight;
    public static int infoGap;
    public static short tileShift;
    public static short tileWidth;
    public static short tileHeight;
    public static Gangster[] sprites;
    public static boolean ready;
    public static int currentZone;
    public static int tickDelay;
    public static int tickRate;
    public static boolean[] visited;
    public static boolean timerArmed;
    public static boolean demoEnabled = false;

    public static boolean isPassable(int x, int y, int part) {
        if (part >= 0 && part <= 19) {
            // This stores the tile kind in the static tileKind as a side effect. Tiles 10..17 are
            // open, tiles 18..29 use the tables, and any other tile is open.
            switch (terrainType = getTileType2(x, y) - 10) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    return true;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    {
                        int edgePart;
                        switch (part) {
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                                edgePart = 1;
                                break;
                            default:
                                edgePart = 0;
                                break;
                        }
                        // Parts 8..19 of a diagonal tile are always passable, so only parts 0..7
                        // reach the tables.
                        if (edgePart != 0) {
                            return true;
                        }
                        // Only directions 0 and 2 are vertical, and they map to table rows 0 and 1
                        // through moveDirection >> 1. Horizontal moves into the low parts of a
                        // diagonal tile are always blocked.
                        if (animFrame != 3 && animFrame != 1) {
                            switch (terrainType) {
                                case 8:
                                    return passableD[animFrame >> 1][part];
                                case 9:
                                    return passableC[animFrame >> 1][part];
                                case 10:
                                    return passableB[animFrame >> 1][part];
                                case 11:
                                    return passableA[animFrame >> 1][part];
                                case 12:
                                    return passableE[animFrame >> 1][part];
                                case 13:
                                    return passableF[animFrame >> 1][part];
                                case 14:
                                    return passableG[animFrame >> 1][part];
                                case 15:
                                    return passableH[animFrame >> 1][part];
                                case 16:
                                    return passableI[animFrame >> 1][part];
                                case 17:
                                    return passableJ[animFrame >> 1][part];
                                case 18:
                                    return passableM[animFrame >> 1][part];
                                case 19:
                                    return passableN[animFrame >> 1][part];
                                default:
                                    return true;
                            }
                        }
                        return false;
                    }
                default:
                    break;
            }
            return true;
        }
        return true;
    }

    // Snaps a point on a passage tile (10..13) to the edge of its 3-tile block
    public static boolean alignToPassage(int x, int y, int[] out) {
        int stepX = 0;
        int stepY = 0;
        int tile;
        switch ((tile = getTileType2(x, y)) - 10) {
            case 0:
            case 1:
                // Tiles 10 and 11 align vertically and tiles 12 and 13 align horizontally, toward
                // a neighbour one block away with the same tile.
                if (tile == getTileType2(x, y - tileHeight)) {
                    stepY = -1;
                    break;
                }
                if (tile == getTileType2(x, y + tileHeight)) {
                    stepY = 1;
                }
                break;
            case 2:
            case 3:
                if (tile == getTileType2(x - tileWidth, y)) {
                    stepX = -1;
                    break;
                }
                if (tile == getTileType2(x + tileWidth, y)) {
                    stepX = 1;
                }
                break;
            default:
                return false;
        }
        // If neither neighbour matches, the point is returned unchanged but the method still
        // reports true.
        out[0] = x;
        out[1] = y;
        // Blocks are three tiles wide. For example, with tileShift 4, x = 100 is tile 6 and block
        // 2, so a positive step snaps to 3 * blockWidth.
        int blockX = (x >> tileShift) / 3;
        int blockY = (y >> tileShift) / 3;
        if (stepX > 0) {
            out[0] = (blockX + 1) * tileWidth;
        } else if (stepX < 0) {
            out[0] = blockX * tileWidth;
        }
        if (stepY > 0) {
            out[1] = (blockY + 1) * tileHeight;
        } else if (stepY < 0) {
            out[1] = blockY * tileHeight;
        }
        return true;
    }

    public static boolean isFreeSpot(Gangster unit, int x, int y) {
        for (int index = 0; index < sprites.length; index++) {
            Gangster other = sprites[index];
            if (unit != other && other.isEnabled()) {
                switch (other.kind) {
                    case 2:
                        // Type 2 units block using the moving unit's sizes[5]. Types 8, 9, 10 and
                        // 12 block using their own sizes[4]. Both tests use a square box, not a
                        // circle.
                        if (Math.abs(x - other.upgradeLevels[0]) < unit.stats[5] && Math.abs(y - other.upgradeLevels[1]) < unit.stats[5]) {
                            return false;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        if (Math.abs(x - other.upgradeLevels[0]) < other.stats[4] && Math.abs(y - other.upgradeLevels[1]) < other.stats[4]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    public static boolean isHazardTile(int x, int y) {
        int tile;
        // Only tiles 9 and 36 count as hazards.
        if ((tile = getTileType2(x, y)) != 9 && tile != 36) {
            return false;
        }
        return true;
    }

    // Sets probeX/probeY to the offset of the given search step around a point
    private static boolean computeProbeOffset(int step, int distance) {
        // Precedence makes this (distance * 4) << 1, so a distance has distance * 8 steps. For
        // distance 2 that is steps 0..15, or four rings of four directions.
        if (step >= distance * 4 << 1) {
            return false;
        }
        int direction = step % 4;
        offsetX = distance * cardinalOffsets[direction][0];
        offsetY = distance * cardinalOffsets[direction][1];
        int ring;
        // The ring gives side offsets 0, +1, -1, +2, -2 and so on. For example, distance 2 and
        // step 5 give direction 1 and ring 2, so the offset is (2, 0) + 1 * (0, 1) = (2, 1).
        int sideOffset = ((ring = step / 4 + 1) % 2 == 0 ? 1 : -1) * (ring / 2);
        offsetX += sideOffset * directionOffsets[direction][0];
        offsetY += sideOffset * directionOffsets[direction][1];
        return true;
    }

    /**
     * The record layout must match the data exactly: int, int, short, short, int, byte, int.
     * Column 0 is the slot, 1 the type, 2 the hit value passed to takeHit, 3 the capacity limit, 4
     * the range and 6 the sound id.
     */
    private static void loadWeapons(DataInputStream stream) throws IOException {
        links = new int[stream.readShort()][7];
        for (int index = 0; index < links.length; index++) {
            links[index][0] = stream.readInt();
            links[index][1] = stream.readInt();
            links[index][2] = stream.readShort();
            links[index][3] = stream.readShort();
            links[index][4] = stream.readInt();
            links[index][5] = stream.readByte();
            links[index][6] = stream.readInt();
        }
        new StringBuffer().append("Weapons loaded: ").append(links.length).toString();
    }

    public static void explode(int radius, int power, int[] center, boolean showEffect) {
        if (showEffect) {
            spawnEffect(12, center, null);
            shakeScreen(1000, 15);
        }
        for (int index = 0; index < sprites.length; index++) {
            Gangster unit = sprites[index];
            int distance;
            // Units with either of the two low flag bits set are skipped. Damage falls off
            // linearly with distance: for example, radius 3276800 and distance 1638400 give 100 -
            // 50 = 50.
            if (0 == (unit.flags & 3) && (distance = unit.distanceToPoint(center)) < 3276800) {
                unit.takeDamage(100 - distance * 100 / radius);
            }
        }
        tickCounters();
        playSound(1);
    }

    // Shakes the view for duration ms, jittering the centre by up to amplitude pixels
    public static void shakeScreen(int duration, int amplitude) {
        tickDelay = duration;
        tickRate = amplitude;
    }

    private static void impactAt(Gangster shooter, int weapon, int[] point) {
        // A bullet weapon that misses makes no effect or sound, and it skips afterShot.
        if (!isBulletWeapon(weapon)) {
            if (weapon == 15) {
                explode(3276800, 100, point, true);
            } else {
                spawnEffect(5, point, null);
                playSound(links[weapon][6]);
            }
            broadcastToSprites(shooter);
        }
    }

    public static int[] fireWeapon(int weapon, Gangster shooter, Gangster target) {
        // A bullet weapon drops a target beyond its range, and large targets get a fixed extra
        // reach. The shot then goes down the facing-line path below.
        if (isBulletWeapon(weapon) && null != target) {
            int range = links[weapon][4];
            if (target.isBuilding()) {
                range += 983040;
            }
            if (shooter.distanceTo(target) > range) {
                target = null;
            }
        }
        int[] impact;
        if (null == target) {
            // targetPoint and hitPoint are shared statics. The returned array is overwritten by
            // the next shot, so callers must copy it before keeping it.
            impact = upgradeLevels;
            int range = links[weapon][4];
            int angle = shooter.upgradeLevels[3];
            // 102944 is a quarter turn in 16.16 fixed point
            impact[0] = shooter.upgradeLevels[0] + mulFixed(range, sinOf(angle + 102944));
            impact[1] = shooter.upgradeLevels[1] + mulFixed(range, sinOf(angle));
            impact[2] = 0;
            // When the line is blocked, hitPoint holds where it stopped, and that point becomes
            // the impact.
            if (isPathClear(shooter.upgradeLevels, impact, timers)) {
                impact = timers;
            }
            impactAt(shooter, weapon, impact);
        } else if (isPathClear(shooter.upgradeLevels, target.upgradeLevels, timers)) {
            impact = timers;
            impactAt(shooter, weapon, impact);
        } else {
            boolean hit = target.attackTarget(links[weapon][2], shooter);
            impact = target.upgradeLevels;
            if (hit) {
                if (isBulletWeapon(weapon)) {
                    target.playSoundEffect();
                } else {
                    // Weapon 15 adds a blast around a target only when the target is not large. A
                    // large target just takes the hit.
                    if (weapon == 15 && !target.isBuilding()) {
                        explode(3276800, 100, target.upgradeLevels, true);
                    }
                    target.playEffect();
                }
            }
            broadcastToSprites(shooter);
            playSound(links[weapon][6]);
        }
        return impact;
    }

    // Collects reachable enemies in front of the shooter by descending score and picks one by index
    public static Gangster findTarget(int weapon, Gangster shooter, int index) {
        int[] origin = shooter.upgradeLevels;
        Vector found = new Vector();
        // Each pass adds the highest-scoring unit not yet found, so the list ends up in descending
        // score order. Units scoring 0 or less are never included.
        while (true) {
            int bestScore = 0;
            Gangster best = null;
            for (int n = 0; n < sprites.length; n++) {
                Gangster candidate;
                int score;
                if ((candidate = sprites[n]).gang != shooter.gang && shooter.distanceTo(candidate) <= links[weapon][4] + (candidate.isBuilding() && isBulletWeapon(weapon) ? 983040 : 0)
                        && !found.contains(candidate) && (score = candidate.getTargetDistance(shooter)) > bestScore && isPointInView(candidate.upgradeLevels[0] >> 16, candidate.upgradeLevels[1] >> 16)
                        && Math.abs(angleDiff(atan2Fixed(candidate.upgradeLevels[0] - origin[0], candidate.upgradeLevels[1] - origin[1]), origin[3])) <= 51472) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best == null) {
                break;
            }
            found.addElement(best);
        }
        if (0 != found.size()) {
            // The index wraps around the list, so repeated calls with a growing index cycle
            // through the targets. A negative index gives a negative remainder.
            return (Gangster) found.elementAt(index % found.size());
        }
        return null;
    }

    public static boolean exceedsCapacity(int weapon, int value) {
        if (value > links[weapon][3]) {
            return true;
        }
        return false;
    }

    public static boolean isBulletWeapon(int weapon) {
        if (weapon != 0 && weapon != 1 && weapon != 2 && weapon != 16) {
            return false;
        }
        return true;
    }

    private static int weaponTypeForSlot(int slot) {
        // The first entry with a matching slot wins. The result is -1 when no entry matches.
        for (int index = 0; index < links.length; index++) {
            if (slot == links[index][0]) {
                return links[index][1];
            }
        }
        return -1;
    }

    private static boolean isTypeUnlocked(int type) {
        for (int index = 0; index < links.length; index++) {
            int slot;
            // Entries with a negative slot are skipped because the slot indexes weaponUnlocked and
            // ammo.
            if ((slot = links[index][0]) >= 0 && type == links[index][1] && doneFlags[slot]) {
                return true;
            }
        }
        return false;
    }

    private static int findWeaponWithAmmo(int type) {
        for (int index = 0; index < links.length; index++) {
            int slot;
            if ((slot = links[index][0]) >= 0 && type == links[index][1] && scratch[slot] > 0) {
                return index;
            }
        }
        return -1;
    }

    private static int weaponIndexForSlot(int slot) {
        for (int index = 0; index < links.length; index++) {
            if (slot == links[index][0]) {
                return index;
            }
        }
        return -1;
    }

    private static void resetTracking() {
        hoverIndex = -1;
        flags = 0;
        pendingIndex = -1;
    }

    private static void resetGame() {
        busy2 = false;
        choice = -1;
        currentZone = -1;
        playerName = stringTable[101];
        cashAmount = 0;
        playerLevel = 0;
        profileFlag = false;
        cash = 0;
        frame = 0;
        resetCounters();
        resetGangs();
        resetQuests();
        for (int slot = 0; slot < flagTable.length; slot++) {
            scratch[slot] = slot == 0 ? 1 : 0;
            // Slots 0, 4, 19 and 20 start unlocked, along with any slot whose definition has 1 in
            // its first field. Only slot 0 starts with ammo.
            doneFlags[slot] = slot == 0 || slot == 4 || slot == 19 || slot == 20 || flagTable[slot][0] == 1;
        }
        lastIndex = -1;
        cursorCol = -1;
        tier = 0;
        (saveBuffer = new byte[6])[tier] = 1;
        dirty2 = false;
        saveBuffer2 = null;
        soundEnabled = false;
        resetTracking();
        for (int index = 0; index < visited.length; index++) {
            visited[index] = false;
        }
        resetScroll();
        // This is sized from weapons, so loadWeapons must already have run. texts,
        // slotDefinitions, ammo, weaponUnlocked and eventFlags must also already exist.
        restoredIds = new int[links.length];
    }

    private static boolean isMissionInactive() {
        if (!busy2) {
            return true;
        }
        return false;
    }

    private static void setMenu(int[] items) {
        levels = items;
        levelIndex = 0;
        menuTop = 0;
        menuBottom = 0;
    }

    private static void drawMenu(Painter painter, int x, int y, int width, int height) {
        if (null == levels) {
            return;
        }
        int rowHeight = lineHeights[3] - 3;
        int visibleRows;
        // The list shows as many rows as fit, at most the item count, and the block is centred
        // vertically in the area.
        int listHeight = (visibleRows = Math.min(height / rowHeight, levels.length)) * rowHeight;
        menuBottom = Math.min(menuTop + visibleRows, levels.length);
        for (int item = menuTop; item < menuBottom; item++) {
            String label = getText(levels[item]);
            int rowY = y + (height - listHeight) / 2 + (item - menuTop) * rowHeight;
            int selected = levelIndex == item ? 1 : 0;
            int font;
            int labelWidth = measureText(font = selected != 0 ? 4 : 3, label);
            int centerX = x + (width >> 1);
            int centerY = rowY + (rowHeight >> 1);
            drawText(painter, label, font, centerX, centerY, 3);
            if (selected != 0 && !ready) {
                drawFrame(painter, 1093, centerX - (labelWidth >> 1), centerY);
                drawFrame(painter, 1092, centerX + (labelWidth >> 1), centerY);
            }
        }
        // The arrows appear only when items are hidden above or below the window.
        if (menuTop > 0) {
            drawFrame(painter, 974, x + width, y + (getOpHeight(974) >> 1));
        }
        if (menuBottom < levels.length) {
            drawFrame(painter, 976, x + width, y + height - (getOpHeight(976) >> 1));
        }
    }

    private static void drawSoftkeys(Painter painter, String left, String right, boolean blink) {
        int font = 3;
        if (blink) {
            // The font alternates every 400 ms to make the labels blink.
            font = lastTickTime / 400L % 2L == 0L ? 4 : 3;
        }
        if (null != left) {
            // The coordinates assume the same 240x320 layout that drawMenuFrame uses.
            drawText(painter, left, font, 7, 309, 6);
        }
        if (null != right) {
            drawText(painter, right, font, 234, 309, 10);
        }
    }

    private static int handleMenuKey(int key) {
        if (null == levels) {
            return -1;
        }
        if (0 == levels.length) {
            return -1;
        }
        // menuEnd is computed only by drawMenu, so keys are ignored until the menu has been drawn
        // once.
        if (0 == menuBottom) {
            return -1;
        }
        // Key 0 moves up, 2 moves down, 4 or 7 selects and 8 or 9 returns 35 as back. Any other
        // key returns -1.
        if (key == 2) {
            levelIndex++;
        } else if (key == 0) {
            levelIndex--;
        } else {
            if (key == 4 || key == 7) {
                currentItemIndex = menuTop;
                return chosenItem = levels[levelIndex];
            }
            if (key == 8 || key == 9) {
                return 35;
            }
        }
        // The cursor is clamped at both ends rather than wrapping.
        if (levelIndex < 0) {
            levelIndex = 0;
        } else if (levelIndex > levels.length - 1) {
            levelIndex = levels.length - 1;
        }
        if (levelIndex < menuTop) {
            menuTop = levelIndex;
        }
        // This keeps the visible window size (menuEnd - menuFirst) and slides it so the cursor
        // becomes its last row.
        if (levelIndex >= menuBottom) {
            menuTop = levelIndex - (menuBottom - menuTop - 1);
        }
        return -1;
    }

    /**
     * This removes every occurrence of the item and returns a new array, leaving the input
     * unchanged.
     */
    private static int[] removeItem(int[] items, int item) {
        int count = 0;
        for (int index = 0; index < items.length; index++) {
            if (item != items[index]) {
                count++;
            }
        }
        int[] result = new int[count];
        int next = 0;
        for (int index = 0; index < items.length; index++) {
            if (item != items[index]) {
                result[next++] = items[index];
            }
        }
        return result;
    }

    private static void drawMenuFrame(Painter painter) {
        short sideHeight = getOpHeight(982);
        int sideX = getOpWidth(982) >> 1;
        int sideEnd = 320 + (sideHeight >> 1);
        // Tiling starts half a tile above the top and runs past 320, so partial tiles cover both
        // edges. Each side is mirrored about x = 120.
        for (int sideY = -sideHeight >> 1; sideY <= sideEnd; sideY += sideHeight) {
            drawFrame(painter, 982, sideX, sideY);
            drawFrame(painter, 982, 240 - sideX, sideY);
        }
        short dividerHeight = getOpHeight(981);
        int barTop = 320 - getOpHeight(983);
        int dividerEnd = -dividerHeight >> 1;
        drawFrame(painter, 980, 120, barTop - (getOpHeight(980) >> 1));
        // Dividers are stacked upward from just above the bottom piece until they pass the top
        // edge.
        for (int dividerY = barTop - (getOpHeight(980) + (dividerHeight >> 1)); dividerY >= dividerEnd; dividerY -= dividerHeight) {
            drawFrame(painter, 981, 120, dividerY);
        }
        short barWidth = getOpWidth(983);
        int topY = 0 + (getOpHeight(1080) >> 1);
        int barEnd = 240 + (barWidth >> 1);
        int bottomY = 320 - (getOpHeight(983) >> 1);
        for (int barX = barWidth >> 1; barX < barEnd; barX += barWidth) {
            drawFrame(painter, 983, barX, topY);
            drawFrame(painter, 983, barX, bottomY);
        }
        int buttonY = bottomY - (getOpHeight(983) >> 2);
        drawFrame(painter, 989, 120 - (getOpWidth(989) >> 1), buttonY);
        drawFrame(painter, 990, 120 + (getOpWidth(989) >> 1), buttonY);
        drawFrame(painter, 1080, 120, 0);
    }

    private static void layoutInfoText() {
        // The text area is shorter when a title is shown.
        setText(subtitleText, 1, 190, null == message ? 199 : 180);
    }

    private static void clearInfoText() {
        lines = null;
        subtitleText = null;
    }

    private static void setText(String text, int font, int width, int height) {
        menuSelection = 0;
        lines = wrapText(text, 1, width);
        fontIndex = 1;
        lineCount = lines.size();
        firstLine = 0;
        // endLine is capped at lineCount, so a short text gives a window smaller than a page.
        endLine = Math.min(lineCount, firstLine + height / lineHeights[1]);
        linesPerPage = height / lineHeights[1];
    }

    private static void drawTextLines(Painter painter, int x, int y) {
        int font = fontIndex;
        int lineHeight = lineHeights[font];
        for (int line = firstLine; line < Math.min(endLine, lineCount); line++) {
            drawText(painter, (String) lines.elementAt(line), fontIndex, x, y + (line - firstLine) * lineHeight, 20);
        }
    }

    // Scrolls the text by one line or by one page; returns whether it moved
    private static boolean scrollText(int key, boolean byLine) {
        switch (key) {
            case 0:
                if (byLine) {
                    if (menuSelection > 0) {
                        if (--menuSelection < firstLine) {
                            firstLine--;
                            endLine--;
                        }
                        return true;
                    }
                    break;
                }
                // Paging moves the window by a whole page. By-line scrolling instead moves
                // lineCursor and shifts the window by one line only when the cursor leaves it.
                if (firstLine > 0) {
                    endLine = (firstLine -= linesPerPage) + linesPerPage;
                    return true;
                }
                break;
            case 2:
                if (byLine) {
                    if (menuSelection < lineCount - 1) {
                        if (++menuSelection >= endLine) {
                            firstLine++;
                            endLine++;
                        }
                        return true;
                    }
                    break;
                }
                // Paging down is allowed only while lines remain past the current page.
                if (firstLine < lineCount - linesPerPage) {
                    endLine = (firstLine += linesPerPage) + linesPerPage;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void buildOptionsMenu() {
        int[] items;
        if (loading) {
            items = menuItemsExtended;
        } else {
            items = menuItemsNormal;
        }
        // Item 59 is left out in simple or restricted mode, and also when no mission is active.
        if (ready || isMissionInactive() || demoEnabled) {
            items = removeItem(items, 59);
        }
        setMenu(items);
        levels = remapKeyCodes(levels);
    }

    private static void handleOptionsKey(int key) {
        switch (handleMenuKey(key)) {
            case 35:
                changeScreen(4, false);
                return;
            // Each toggle accepts either id of its pair (36/37, 38/39, 40/41, 42/43) and rebuilds
            // the labels afterwards.
            case 36:
            case 37:
                stopSounds(autoSave = !autoSave);
                if (autoSave) {
                    if (!timerArmed) {
                        playSound(0);
                    } else {
                        playSound(7);
                    }
                }
                levels = remapKeyCodes(levels);
                return;
            case 38:
            case 39:
                soundOn2 = !soundOn2;
                vibrate(1000);
                saveGame();
                levels = remapKeyCodes(levels);
                return;
            case 40:
            case 41:
                musicOn = !musicOn;
                saveGame();
                levels = remapKeyCodes(levels);
                return;
            case 42:
            case 43:
                ended = !ended;
                saveGame();
                levels = remapKeyCodes(levels);
                return;
            case 59:
                message = stringTable[59];
                infoWidth = 64;
                infoHeight = 8;
                infoGap = 9;
                changeScreen(8, false);
                break;
            default:
                break;
        }
    }
}
