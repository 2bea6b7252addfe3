import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static long currentTime;
    public static boolean paused;
    public static boolean visible;
    public static boolean displayOptionEnabled = true;
    public static boolean started;
    public static int[] keyStates = new int[8];
    public static int frameCounter = 0;
    public static boolean extraOptionAvailable;
    public static boolean extraOptionEnabled = false;
    public static int[] targetPoint = new int[3];
    public static int[] hitPoint = new int[3];
    public static int[] tempPoint = new int[3];
    public static SpriteImage[][] animations;
    public static String[] names;
    public static byte[] resourceData;
    public static SpriteImage[] sprites;
    public static String[] texts;
    public static int[] fontIds;
    public static int[] fontHeights;
    public static int[] fontAscents;
    public static Object[] sounds = new Object[4];
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static String statusText;
    public static boolean statusVisible;
    public static int statusX;
    public static int statusY;
    public static int statusTimer;
    public static int scrollX;
    public static int scrollY;
    public static int[] rangeSteps = {131072, 655360, 1310720, 1966080, 2621440};
    public static int[][] levelData;
    public static int[][] slotDefinitions;
    public static int[] ammo;
    public static boolean[] weaponUnlocked;
    public static int selectedSlot = 0;
    public static Gangster playerUnit = null;
    public static Gangster selectedUnit = null;
    public static Gangster targetUnit = null;
    public static Gangster leaderUnit = null;
    public static Gangster followUnit = null;
    public static Gangster bossUnit = null;
    public static Gangster lastUnit = null;
    public static String[] messages;
    public static int levelIndex;
    public static int lastLevel;
    public static byte[] levelStates;
    public static int pendingLevel;
    public static boolean levelLoaded;
    public static byte[] savedLevelData;
    public static boolean hasSavedLevel;
    // Passability of the diagonal tiles 18..29, indexed by movement axis and sub-position
    public static boolean[][] passTile21 = {{false, true, false, false, false, true, false, true},
            {false, false, true, false, true, true, false, false}};
    public static boolean[][] passTile20 = {{true, false, false, false, true, false, true, false},
            {false, false, true, false, true, true, false, false}};
    public static boolean[][] passTile19 = {{false, true, false, false, false, true, false, true},
            {false, false, false, true, false, false, true, true}};
    public static boolean[][] passTile18 = {{true, false, false, false, true, false, true, false},
            {false, false, false, true, false, false, true, true}};
    /**
     * These rows are the same array objects as the earlier tables, not copies, so editing a row of
     * passTile18..21 also changes every later table built from it.
     */
    public static boolean[][] passTile22 = {passTile20[0], passTile20[1]};
    public static boolean[][] passTile23 = {passTile18[0], passTile18[1]};
    public static boolean[][] passTile24 = {passTile21[0], passTile21[1]};
    public static boolean[][] passTile25 = {passTile19[0], passTile19[1]};
    public static boolean[][] passTile26 = {passTile20[0], passTile20[1]};
    public static boolean[][] passTile27 = {passTile21[0], passTile21[1]};
    public static boolean[][] passTile28 = {passTile18[0], passTile18[1]};
    public static boolean[][] passTile29 = {passTile19[0], passTile19[1]};
    public static int moveDirection;
    public static int tileKind;
    /**
     * Directions are 0 up, 1 right, 2 down and 3 left in screen coordinates. Each sideVectors
     * entry is perpendicular to the matching direction.
     */
    public static int[][] directionVectors = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    public static int[][] sideVectors = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    public static int probeX;
    public static int probeY;
    public static int[] weaponCounters;
    public static int[][] weapons;
    public static int trackedId;
    public static int trackedCount;
    public static int trackedType;
    public static boolean missionActive = false;
    public static int missionId;
    public static int[] menuItems;
    public static int menuCursor;
    public static int menuFirst;
    public static int menuEnd;
    public static int menuSelected;
    public static int menuSelectedFirst;
    public static String infoTitle;
    public static String infoText;
    public static Vector textLines;
    public static int textFont;
    public static int lineCount;
    public static int lineCursor;
    public static int firstLine;
    public static int endLine;
    public static int linesPerPage;
    public static int[] menuItemsBasic = {36, 38, 40, 59};
    public static int[] menuItemsExtended = {36, 38, 40, 42, 59};
    public static int infoImage;
    public static int infoBackState;
    public static int infoNextState;
    public static short tileShift;
    public static short blockWidth;
    public static short blockHeight;
    public static Gangster[] units;
    public static boolean simpleMode;
    public static int pendingAction;
    public static boolean[] eventFlags;
    public static boolean alternateMusic;
    public static boolean restrictedMode = false;

    public static boolean isPassable(int x, int y, int part) {
        if (part >= 0 && part <= 19) {
            // This stores the tile kind in the static tileKind as a side effect. Tiles 10..17 are
            // open, tiles 18..29 use the tables, and any other tile is open.
            switch (tileKind = tileAt(x, y) - 10) {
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
                        if (moveDirection != 3 && moveDirection != 1) {
                            switch (tileKind) {
                                case 8:
                                    return passTile18[moveDirection >> 1][part];
                                case 9:
                                    return passTile19[moveDirection >> 1][part];
                                case 10:
                                    return passTile20[moveDirection >> 1][part];
                                case 11:
                                    return passTile21[moveDirection >> 1][part];
                                case 12:
                                    return passTile22[moveDirection >> 1][part];
                                case 13:
                                    return passTile23[moveDirection >> 1][part];
                                case 14:
                                    return passTile24[moveDirection >> 1][part];
                                case 15:
                                    return passTile25[moveDirection >> 1][part];
                                case 16:
                                    return passTile26[moveDirection >> 1][part];
                                case 17:
                                    return passTile27[moveDirection >> 1][part];
                                case 18:
                                    return passTile28[moveDirection >> 1][part];
                                case 19:
                                    return passTile29[moveDirection >> 1][part];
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
        switch ((tile = tileAt(x, y)) - 10) {
            case 0:
            case 1:
                // Tiles 10 and 11 align vertically and tiles 12 and 13 align horizontally, toward
                // a neighbour one block away with the same tile.
                if (tile == tileAt(x, y - blockHeight)) {
                    stepY = -1;
                    break;
                }
                if (tile == tileAt(x, y + blockHeight)) {
                    stepY = 1;
                }
                break;
            case 2:
            case 3:
                if (tile == tileAt(x - blockWidth, y)) {
                    stepX = -1;
                    break;
                }
                if (tile == tileAt(x + blockWidth, y)) {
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
            out[0] = (blockX + 1) * blockWidth;
        } else if (stepX < 0) {
            out[0] = blockX * blockWidth;
        }
        if (stepY > 0) {
            out[1] = (blockY + 1) * blockHeight;
        } else if (stepY < 0) {
            out[1] = blockY * blockHeight;
        }
        return true;
    }

    public static boolean isFreeSpot(Gangster unit, int x, int y) {
        for (int index = 0; index < units.length; index++) {
            Gangster other = units[index];
            if (unit != other && other.isActive()) {
                switch (other.type) {
                    case 2:
                        // Type 2 units block using the moving unit's sizes[5]. Types 8, 9, 10 and
                        // 12 block using their own sizes[4]. Both tests use a square box, not a
                        // circle.
                        if (Math.abs(x - other.position[0]) < unit.sizes[5] && Math.abs(y - other.position[1]) < unit.sizes[5]) {
                            return false;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        if (Math.abs(x - other.position[0]) < other.sizes[4] && Math.abs(y - other.position[1]) < other.sizes[4]) {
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
        if ((tile = tileAt(x, y)) != 9 && tile != 36) {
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
        probeX = distance * directionVectors[direction][0];
        probeY = distance * directionVectors[direction][1];
        int ring;
        // The ring gives side offsets 0, +1, -1, +2, -2 and so on. For example, distance 2 and
        // step 5 give direction 1 and ring 2, so the offset is (2, 0) + 1 * (0, 1) = (2, 1).
        int sideOffset = ((ring = step / 4 + 1) % 2 == 0 ? 1 : -1) * (ring / 2);
        probeX += sideOffset * sideVectors[direction][0];
        probeY += sideOffset * sideVectors[direction][1];
        return true;
    }

    /**
     * The record layout must match the data exactly: int, int, short, short, int, byte, int.
     * Column 0 is the slot, 1 the type, 2 the hit value passed to takeHit, 3 the capacity limit, 4
     * the range and 6 the sound id.
     */
    private static void loadWeapons(DataInputStream stream) throws IOException {
        weapons = new int[stream.readShort()][7];
        for (int index = 0; index < weapons.length; index++) {
            weapons[index][0] = stream.readInt();
            weapons[index][1] = stream.readInt();
            weapons[index][2] = stream.readShort();
            weapons[index][3] = stream.readShort();
            weapons[index][4] = stream.readInt();
            weapons[index][5] = stream.readByte();
            weapons[index][6] = stream.readInt();
        }
        new StringBuffer().append("Weapons loaded: ").append(weapons.length).toString();
    }

    public static void explode(int radius, int power, int[] center, boolean showEffect) {
        if (showEffect) {
            spawnEffect(12, center, null);
            shakeScreen(1000, 15);
        }
        for (int index = 0; index < units.length; index++) {
            Gangster unit = units[index];
            int distance;
            // Units with either of the two low flag bits set are skipped. Damage falls off
            // linearly with distance: for example, radius 3276800 and distance 1638400 give 100 -
            // 50 = 50.
            if (0 == (unit.flags & 3) && (distance = unit.distanceToPoint(center)) < 3276800) {
                unit.damage(100 - distance * 100 / radius);
            }
        }
        updateUnits();
        playSound(1);
    }

    private static void impactAt(Gangster shooter, int weapon, int[] point) {
        // A bullet weapon that misses makes no effect or sound, and it skips afterShot.
        if (!isBulletWeapon(weapon)) {
            if (weapon == 15) {
                explode(3276800, 100, point, true);
            } else {
                spawnEffect(5, point, null);
                playSound(weapons[weapon][6]);
            }
            afterShot(shooter);
        }
    }

    public static int[] fireWeapon(int weapon, Gangster shooter, Gangster target) {
        // A bullet weapon drops a target beyond its range, and large targets get a fixed extra
        // reach. The shot then goes down the facing-line path below.
        if (isBulletWeapon(weapon) && null != target) {
            int range = weapons[weapon][4];
            if (target.isLarge()) {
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
            impact = targetPoint;
            int range = weapons[weapon][4];
            int angle = shooter.position[3];
            // 102944 is a quarter turn in 16.16 fixed point
            impact[0] = shooter.position[0] + mulFixed(range, sin(angle + 102944));
            impact[1] = shooter.position[1] + mulFixed(range, sin(angle));
            impact[2] = 0;
            // When the line is blocked, hitPoint holds where it stopped, and that point becomes
            // the impact.
            if (traceLine(shooter.position, impact, hitPoint)) {
                impact = hitPoint;
            }
            impactAt(shooter, weapon, impact);
        } else if (traceLine(shooter.position, target.position, hitPoint)) {
            impact = hitPoint;
            impactAt(shooter, weapon, impact);
        } else {
            boolean hit = target.takeHit(weapons[weapon][2], shooter);
            impact = target.position;
            if (hit) {
                if (isBulletWeapon(weapon)) {
                    target.killByBullet();
                } else {
                    // Weapon 15 adds a blast around a target only when the target is not large. A
                    // large target just takes the hit.
                    if (weapon == 15 && !target.isLarge()) {
                        explode(3276800, 100, target.position, true);
                    }
                    target.killByExplosion();
                }
            }
            afterShot(shooter);
            playSound(weapons[weapon][6]);
        }
        return impact;
    }

    // Collects reachable enemies in front of the shooter by descending score and picks one by index
    public static Gangster findTarget(int weapon, Gangster shooter, int index) {
        int[] origin = shooter.position;
        Vector found = new Vector();
        // Each pass adds the highest-scoring unit not yet found, so the list ends up in descending
        // score order. Units scoring 0 or less are never included.
        while (true) {
            int bestScore = 0;
            Gangster best = null;
            for (int n = 0; n < units.length; n++) {
                Gangster candidate;
                int score;
                if ((candidate = units[n]).team != shooter.team && shooter.distanceTo(candidate) <= weapons[weapon][4] + (candidate.isLarge() && isBulletWeapon(weapon) ? 983040 : 0)
                        && !found.contains(candidate) && (score = candidate.targetScore(shooter)) > bestScore && isOnScreen(candidate.position[0] >> 16, candidate.position[1] >> 16)
                        && Math.abs(angleDiff(angleTo(candidate.position[0] - origin[0], candidate.position[1] - origin[1]), origin[3])) <= 51472) {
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
        if (value > weapons[weapon][3]) {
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
        for (int index = 0; index < weapons.length; index++) {
            if (slot == weapons[index][0]) {
                return weapons[index][1];
            }
        }
        return -1;
    }

    private static boolean isTypeUnlocked(int type) {
        for (int index = 0; index < weapons.length; index++) {
            int slot;
            // Entries with a negative slot are skipped because the slot indexes weaponUnlocked and
            // ammo.
            if ((slot = weapons[index][0]) >= 0 && type == weapons[index][1] && weaponUnlocked[slot]) {
                return true;
            }
        }
        return false;
    }

    private static int findWeaponWithAmmo(int type) {
        for (int index = 0; index < weapons.length; index++) {
            int slot;
            if ((slot = weapons[index][0]) >= 0 && type == weapons[index][1] && ammo[slot] > 0) {
                return index;
            }
        }
        return -1;
    }

    private static int weaponIndexForSlot(int slot) {
        for (int index = 0; index < weapons.length; index++) {
            if (slot == weapons[index][0]) {
                return index;
            }
        }
        return -1;
    }

    private static void resetTracking() {
        trackedId = -1;
        trackedCount = 0;
        trackedType = -1;
    }

    private static void resetGame() {
        missionActive = false;
        missionId = -1;
        pendingAction = -1;
        statusText = texts[101];
        statusX = 0;
        statusY = 0;
        statusVisible = false;
        scrollX = 0;
        scrollY = 0;
        resetMap();
        resetObjects();
        resetEffects();
        for (int slot = 0; slot < slotDefinitions.length; slot++) {
            ammo[slot] = slot == 0 ? 1 : 0;
            // Slots 0, 4, 19 and 20 start unlocked, along with any slot whose definition has 1 in
            // its first field. Only slot 0 starts with ammo.
            weaponUnlocked[slot] = slot == 0 || slot == 4 || slot == 19 || slot == 20 || slotDefinitions[slot][0] == 1;
        }
        pendingLevel = -1;
        lastLevel = -1;
        levelIndex = 0;
        (levelStates = new byte[6])[levelIndex] = 1;
        levelLoaded = false;
        savedLevelData = null;
        hasSavedLevel = false;
        resetTracking();
        for (int index = 0; index < eventFlags.length; index++) {
            eventFlags[index] = false;
        }
        resetCamera();
        // This is sized from weapons, so loadWeapons must already have run. texts,
        // slotDefinitions, ammo, weaponUnlocked and eventFlags must also already exist.
        weaponCounters = new int[weapons.length];
    }

    private static boolean isMissionInactive() {
        if (!missionActive) {
            return true;
        }
        return false;
    }

    private static void setMenu(int[] items) {
        menuItems = items;
        menuCursor = 0;
        menuFirst = 0;
        menuEnd = 0;
    }

    private static void drawMenu(Painter painter, int x, int y, int width, int height) {
        if (null == menuItems) {
            return;
        }
        int rowHeight = fontHeights[3] - 3;
        int visibleRows;
        // The list shows as many rows as fit, at most the item count, and the block is centred
        // vertically in the area.
        int listHeight = (visibleRows = Math.min(height / rowHeight, menuItems.length)) * rowHeight;
        menuEnd = Math.min(menuFirst + visibleRows, menuItems.length);
        for (int item = menuFirst; item < menuEnd; item++) {
            String label = menuLabel(menuItems[item]);
            int rowY = y + (height - listHeight) / 2 + (item - menuFirst) * rowHeight;
            int selected = menuCursor == item ? 1 : 0;
            int font;
            int labelWidth = textWidth(font = selected != 0 ? 4 : 3, label);
            int centerX = x + (width >> 1);
            int centerY = rowY + (rowHeight >> 1);
            drawString(painter, label, font, centerX, centerY, 3);
            if (selected != 0 && !simpleMode) {
                drawImage(painter, 1093, centerX - (labelWidth >> 1), centerY);
                drawImage(painter, 1092, centerX + (labelWidth >> 1), centerY);
            }
        }
        // The arrows appear only when items are hidden above or below the window.
        if (menuFirst > 0) {
            drawImage(painter, 974, x + width, y + (imageHeight(974) >> 1));
        }
        if (menuEnd < menuItems.length) {
            drawImage(painter, 976, x + width, y + height - (imageHeight(976) >> 1));
        }
    }

    private static void drawSoftkeys(Painter painter, String left, String right, boolean blink) {
        int font = 3;
        if (blink) {
            // The font alternates every 400 ms to make the labels blink.
            font = currentTime / 400L % 2L == 0L ? 4 : 3;
        }
        if (null != left) {
            // The coordinates assume the same 240x320 layout that drawFrame uses.
            drawString(painter, left, font, 7, 309, 6);
        }
        if (null != right) {
            drawString(painter, right, font, 234, 309, 10);
        }
    }

    private static int handleMenuKey(int key) {
        if (null == menuItems) {
            return -1;
        }
        if (0 == menuItems.length) {
            return -1;
        }
        // menuEnd is computed only by drawMenu, so keys are ignored until the menu has been drawn
        // once.
        if (0 == menuEnd) {
            return -1;
        }
        // Key 0 moves up, 2 moves down, 4 or 7 selects and 8 or 9 returns 35 as back. Any other
        // key returns -1.
        if (key == 2) {
            menuCursor++;
        } else if (key == 0) {
            menuCursor--;
        } else {
            if (key == 4 || key == 7) {
                menuSelectedFirst = menuFirst;
                return menuSelected = menuItems[menuCursor];
            }
            if (key == 8 || key == 9) {
                return 35;
            }
        }
        // The cursor is clamped at both ends rather than wrapping.
        if (menuCursor < 0) {
            menuCursor = 0;
        } else if (menuCursor > menuItems.length - 1) {
            menuCursor = menuItems.length - 1;
        }
        if (menuCursor < menuFirst) {
            menuFirst = menuCursor;
        }
        // This keeps the visible window size (menuEnd - menuFirst) and slides it so the cursor
        // becomes its last row.
        if (menuCursor >= menuEnd) {
            menuFirst = menuCursor - (menuEnd - menuFirst - 1);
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

    private static void drawFrame(Painter painter) {
        short sideHeight = imageHeight(982);
        int sideX = imageWidth(982) >> 1;
        int sideEnd = 320 + (sideHeight >> 1);
        // Tiling starts half a tile above the top and runs past 320, so partial tiles cover both
        // edges. Each side is mirrored about x = 120.
        for (int sideY = -sideHeight >> 1; sideY <= sideEnd; sideY += sideHeight) {
            drawImage(painter, 982, sideX, sideY);
            drawImage(painter, 982, 240 - sideX, sideY);
        }
        short dividerHeight = imageHeight(981);
        int barTop = 320 - imageHeight(983);
        int dividerEnd = -dividerHeight >> 1;
        drawImage(painter, 980, 120, barTop - (imageHeight(980) >> 1));
        // Dividers are stacked upward from just above the bottom piece until they pass the top
        // edge.
        for (int dividerY = barTop - (imageHeight(980) + (dividerHeight >> 1)); dividerY >= dividerEnd; dividerY -= dividerHeight) {
            drawImage(painter, 981, 120, dividerY);
        }
        short barWidth = imageWidth(983);
        int topY = 0 + (imageHeight(1080) >> 1);
        int barEnd = 240 + (barWidth >> 1);
        int bottomY = 320 - (imageHeight(983) >> 1);
        for (int barX = barWidth >> 1; barX < barEnd; barX += barWidth) {
            drawImage(painter, 983, barX, topY);
            drawImage(painter, 983, barX, bottomY);
        }
        int buttonY = bottomY - (imageHeight(983) >> 2);
        drawImage(painter, 989, 120 - (imageWidth(989) >> 1), buttonY);
        drawImage(painter, 990, 120 + (imageWidth(989) >> 1), buttonY);
        drawImage(painter, 1080, 120, 0);
    }

    private static void layoutInfoText() {
        // The text area is shorter when a title is shown.
        setText(infoText, 1, 190, null == infoTitle ? 199 : 180);
    }

    private static void clearInfoText() {
        textLines = null;
        infoText = null;
    }

    private static void setText(String text, int font, int width, int height) {
        lineCursor = 0;
        textLines = wrapText(text, 1, width);
        textFont = 1;
        lineCount = textLines.size();
        firstLine = 0;
        // endLine is capped at lineCount, so a short text gives a window smaller than a page.
        endLine = Math.min(lineCount, firstLine + height / fontHeights[1]);
        linesPerPage = height / fontHeights[1];
    }

    private static void drawTextLines(Painter painter, int x, int y) {
        int font = textFont;
        int lineHeight = fontHeights[font];
        for (int line = firstLine; line < Math.min(endLine, lineCount); line++) {
            drawString(painter, (String) textLines.elementAt(line), textFont, x, y + (line - firstLine) * lineHeight, 20);
        }
    }

    // Scrolls the text by one line or by one page; returns whether it moved
    private static boolean scrollText(int key, boolean byLine) {
        switch (key) {
            case 0:
                if (byLine) {
                    if (lineCursor > 0) {
                        if (--lineCursor < firstLine) {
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
                    if (lineCursor < lineCount - 1) {
                        if (++lineCursor >= endLine) {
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
        if (extraOptionAvailable) {
            items = menuItemsExtended;
        } else {
            items = menuItemsBasic;
        }
        // Item 59 is left out in simple or restricted mode, and also when no mission is active.
        if (simpleMode || isMissionInactive() || restrictedMode) {
            items = removeItem(items, 59);
        }
        setMenu(items);
        menuItems = refreshMenuLabels(menuItems);
    }

    private static void handleOptionsKey(int key) {
        switch (handleMenuKey(key)) {
            case 35:
                setState(4, false);
                return;
            // Each toggle accepts either id of its pair (36/37, 38/39, 40/41, 42/43) and rebuilds
            // the labels afterwards.
            case 36:
            case 37:
                setSound(soundEnabled = !soundEnabled);
                if (soundEnabled) {
                    if (!alternateMusic) {
                        playSound(0);
                    } else {
                        playSound(7);
                    }
                }
                menuItems = refreshMenuLabels(menuItems);
                return;
            case 38:
            case 39:
                vibrationEnabled = !vibrationEnabled;
                vibrate(1000);
                saveSettings();
                menuItems = refreshMenuLabels(menuItems);
                return;
            case 40:
            case 41:
                displayOptionEnabled = !displayOptionEnabled;
                saveSettings();
                menuItems = refreshMenuLabels(menuItems);
                return;
            case 42:
            case 43:
                extraOptionEnabled = !extraOptionEnabled;
                saveSettings();
                menuItems = refreshMenuLabels(menuItems);
                return;
            case 59:
                infoTitle = texts[59];
                infoImage = 64;
                infoBackState = 8;
                infoNextState = 9;
                setState(8, false);
                break;
            default:
                break;
        }
    }
}
