import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static long lastTickTime;
    public static boolean paused;
    public static boolean started;
    public static boolean soundOn = true;
    public static boolean vibrationOn;
    public static boolean[] keyDown = new boolean[20];
    public static int frameCount = 0;
    public static boolean commandsEnabled = true;
    public static boolean fullRepaint;
    public static boolean repaintPending = false;
    public static int[] colorSet = new int[3];
    public static String[] stringTable;
    public static int[] lineHeights;
    public static boolean imagesReady;
    public static int[] scratch;
    public static int[] indexBuffer;
    public static int pendingSelection = -1;
    public static int inputState;
    public static int playerLevel;
    public static int healthValue;
    public static int ammoValue;
    public static int frameReward;
    public static int cash;
    public static int frame;
    public static int[][] levelTable;
    public static int[] pathPoints;
    public static int[] counters = new int[6];
    public static int[] extraValues;
    public static int[][] bodyGrid;
    public static Gangster ballSprite = null;
    public static Gangster bossSprite = null;
    public static boolean spritesReady = false;
    public static Gangster bannerSprite = null;
    public static Gangster subBannerSprite = null;
    public static Gangster arrowSprite = null;
    public static Gangster iconSprite = null;
    public static Gangster smallIconSprite = null;
    public static Gangster bullet = null;
    public static Gangster markerSprite = null;
    public static Gangster cursorSprite = null;
    public static Gangster shadowSprite = null;
    public static Gangster effectSprite = null;
    public static Gangster hintSprite = null;
    public static Gangster pickupSprite = null;
    public static Gangster targetSprite = null;
    public static int[][] levelSpawns;
    public static int missionIndex;
    public static int currentLevel;
    public static boolean threadsFrozen;
    public static int[] timers = new int[16];
    public static int[] scriptThreads = new int[32];
    public static byte[] saveData;
    public static int paletteImageId;
    public static int paletteId;
    public static boolean[][] layerMaskRows = {layerMasks[0], layerMasks[1]};
    public static boolean[][] tileMaskRows = {tileMasks[0], tileMasks[1]};
    public static boolean inputLocked;
    public static int currentScreen = -1;
    public static int requestedScreen = 0;
    public static boolean freshEntry = false;
    public static int[] menuOptionIds = {670, 666, 48, 49, 33, 44, 45, 999, 31};
    public static int[] levels;
    public static int levelIndex;
    public static int menuTop;
    public static int chosenItem;
    public static int currentItemIndex;
    public static String titleText;
    public static String subtitleText;
    public static boolean capitalize;
    public static boolean capitalizeNext;
    public static StringBuffer inputBuffer;
    public static int inputCursor;
    public static char pendingChar;
    public static int infoWidth;
    public static Vector actorList = new Vector();
    public static Vector playerList = new Vector();
    public static short[] cellValues;
    public static short[] collisionMap;
    public static short[] frameTable;
    public static byte[] tileTypes;
    public static byte[] areaFlags;
    public static Gangster[] sprites;
    public static int[][][] animationFrames;
    public static int[] levelObjects;
    public static Gangster player;
    public static boolean levelLoaded;
    public static int selectedIndex = -1;
    public static int cursorIndex;
    public static int shownCursorIndex;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int centerX = 120;
    public static int centerY = 160;
    public static int bonusTimer;
    public static int[] defaultItems = {19, 14, 21, 15, 17, -1, -1, -1};
    public static int[] tipIds = {431, 433, 436};
    public static int[] savedValues = new int[11];
    public static boolean[] savedValueSet = new boolean[11];
    public static Vector itemsLeft;
    public static Vector itemsRight;
    public static int tick;
    public static int tipId;
    public static String bodyText = "";
    public static boolean awaitingAction = false;
    public static boolean isWaitingInput;
    public static int gameState = -1;
    public static boolean gameLinkEnabled = false;
    public static boolean demoEnabled = false;

    // The visible area is 240x320, centred on the camera offset.
    public static boolean isPointInView(int i1, int i2) {
        int i3 = cameraOffsetX - centerX;
        int i4 = cameraOffsetY - centerY;
        if (i1 < i3 || i1 >= i3 + 240 || i2 < i4 || i2 >= i4 + 320) {
            return false;
        }
        return true;
    }

    private static void clearMenuDirty() {
        for (int i1 = 0; i1 < savedValueSet.length; i1++) {
            savedValueSet[i1] = false;
        }
    }

    private static void setMenuValue(int i1, int i2) {
        savedValues[i1] = i2;
        savedValueSet[i1] = true;
    }

    private static void drawFrame(Painter painter) {
        painter.setColor(7360138);
        painter.fillRect(0, 0, 240, 320);
        painter.setColor(5585770);
        painter.drawRect(7, 52, 226, 234);
        painter.setColor(0);
        painter.fillRect(0, 0, 240, 33);
        painter.fillRect(0, 295, 240, 25);
        drawText(painter, 988, 120, 22);
        drawText(painter, 991, 120, 305);
    }

    private static void updateTimeStep(int time) {
        if (time < tick) return;
        tick = time;
        if (1000 <= tick && 1 != currentScreen) {
            awaitingAction = true;
            if (-1 != gameState) {
                selectedIndex = gameState;
                layoutText(stringTable[selectedIndex], 1, 198, 192);
                setDialogOpen(true);
            }
        }
        repaintCanvas();
    }

    private static void changeScreen(int screen, boolean enter) {
        requestedScreen = screen;
        freshEntry = enter;
        if (enter) {
            tick = 0;
            isWaitingInput = true;
            gameState = -1;
            tipId = tipIds[random(tipIds.length)];
            bodyText = stringTable[467 + missionIndex];
        }

        if (demoEnabled && screen == 9) {
            CountdownTimer.begin();
        }
    }

    private static void leaveScreen(int screen, boolean repaint) {
        int previous = currentScreen;
        currentScreen = 0;
        if (repaint) repaintCanvas();
        int state = previous;
        switch (previous) {
            case 3:
                freeImage(24);
                freeImage(2);
                break;
            case 4:
                setMenuItems((int[]) null);
                break;
            case 5:
                clearText();
                break;
            case 6:
                setMenuItems((int[]) null);
                break;
            case 7:
                freeImage(31);
                inputBuffer = null;
                commandsEnabled = true;
                break;
            case 8:
                clearText();
                break;
            case 9:
                setScreen(-1);
                if (-1 != paletteImageId) clearPaletteImage(paletteImageId, paletteId);

                int[] spawns = levelSpawns[currentLevel];
                for (int i = 0; i < spawns.length; i += 2) {
                    int sid = spawns[i];
                    int tid = spawns[i + 1];
                    if (-1 != tid) clearPaletteImage(sid, tid);
                    else freeImage(sid);
                }

                if (9 != requestedScreen) advanceQuests();

                if (player.isIdle()) {
                    setMenuValue(1, Gangster.selected.typeCode);
                    setMenuValue(2, Gangster.selected.timer);
                    setMenuValue(3, Gangster.selected.stats[3]);
                    setMenuValue(8, Gangster.selected.health);
                    setMenuValue(9, Gangster.selected.flags);
                    setMenuValue(10, Gangster.selected.targetIndex);
                }

                setMenuValue(7, player.health);
                setMenuValue(6, Gangster.currentRoute);

                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    saveData = buffer.toByteArray();
                } catch (Exception e) {}

                levelLoaded = false;
                setScreen(-1);
                actorList.removeAllElements();
                playerList.removeAllElements();

                animationFrames = null;
                player = null;
                sprites = null;
                levelObjects = null;
                cellValues = null;
                tileTypes = null;
                areaFlags = null;
                collisionMap = null;
                frameTable = null;

                releaseLevel();
                bonusTimer = 0;

                resetLevelState();
                for (int i = 0; i < defaultItems.length; i++) {
                    if (-1 != defaultItems[i]) freeImage(defaultItems[i]);
                }
                break;
            case 10:
                itemsRight = null;
                itemsLeft = null;
                break;
            default:
                break;
        }

        int nextScreen = screen;
        resetScreenState();
        switch (nextScreen) {
            case 3:
                getImage(24);
                getImage(2);
                break;
            case 4:
                getImage(26);
                getImage(10);
                int[] items = menuOptionIds;
                if (hasNoSavedGame()) items = removeValue(items, 48);
                if (demoEnabled) items = removeValue(removeValue(items, 49), 48);
                else items = removeValue(removeValue(items, 666), 670);
                if (!gameLinkEnabled) items = removeValue(items, 999);
                setMenuItems(items);

                for (int i = 0; i < levels.length; i++) {
                    if (chosenItem == levels[i]) {
                        levelIndex = i;
                        menuTop = currentItemIndex;
                    }
                }
                break;
            case 5:
                showSubtitle();
                break;
            case 6:
                rebuildMenu();
                break;
            case 7:
                getImage(31);
                if (infoWidth != 71) {
                    capitalize = true;
                    capitalizeNext = true;
                }

                inputBuffer = new StringBuffer();
                inputBuffer.append(stringTable[101]);
                pendingChar = '\u0000';
                inputCursor = 6;
                commandsEnabled = false;
                break;
            case 8:
                subtitleText = getText(infoWidth);
                showSubtitle();
                break;
            case 9:
                loadLevel();
                break;
            case 10:
                itemsLeft = new Vector();
                itemsRight = new Vector();

                itemsLeft.addElement(stringTable[94]);
                itemsLeft.addElement(stringTable[95]);
                itemsLeft.addElement(stringTable[93]);

                itemsRight.addElement(Integer.toString(cash));
                itemsRight.addElement(Integer.toString(playerLevel));
                itemsRight.addElement(Integer.toString(frame));
                break;
            default:
                break;
        }

        lastTickTime = System.currentTimeMillis();
        currentScreen = screen;
    }

    private static void setSpritesEnabled(boolean enabled) {
        for (int sid = 0; sid < sprites.length; sid++) {
            if (sprites[sid].typeCode == 25 || sprites[sid].typeCode == 41) {
                Gangster.setPausedState(!enabled);
                sprites[sid].setBlocked(enabled);
            }
            if (15 == sprites[sid].kind) {
                sprites[sid].setEnabled(enabled);
            }
        }
    }

    private static void setSpriteVisible(int id, boolean visible) {
        sprites[id].setEnabled(visible);
    }

    private static void addSpriteFlags(int id, int flags) {
        sprites[id].flags |= flags;
    }

    private static void removeSpriteFlags(int id, int flags) {
        sprites[id].flags &= ~flags;
    }

    private static boolean hasSpriteFlags(int id, int flags) {
        return 0 != (sprites[id].flags & flags);
    }

    private static Gangster getSprite(int id) {
        return sprites[id];
    }

    private static void setSpritePosition(int id, int x, int y) {
        sprites[id].setPosition(x, y);
    }

    private static boolean isSpriteNear(int id1, int id2, int i5) {
        int distance = sprites[id1].distanceTo(sprites[id2]);
        return distance < (i5 << 16);
    }

    private static void setSpriteDirection(int id, int dir) {
        Gangster sprite = sprites[id];
        if (!isPaletteLoaded(Gangster.getSoundIndex(sprite.typeCode), dir)) return;
        sprite.timer = dir;
    }

    private static void rotateSprite(int id, int degrees) {
        // degrees to 16.16 fixed-point radians (205888 ~ PI * 65536)
        sprites[id].setHeading(degrees * 205888 / 180);
    }

    private static void attachSprite(int child, int parent, int pix) {
        sprites[child].linkWith(sprites[parent], 15 << 16);
    }

    private static void setSpriteActive(int id, boolean active) {
        sprites[id].endPath(active);
    }

    private static void setSpriteState(int id, int state) {
        sprites[id].takeDamage(state);
    }

    private static void placeSprite(int id, int x, int y) {
        sprites[id].setPosition(x, y);
        sprites[id].refreshBody();
    }

    private static void setInputLocked(boolean yes) {
        inputLocked = yes;
    }

    private static void setTimer(int id, int value) {
        if (timers[id] > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Error: Timer ");
            buffer.append(id);
            buffer.append(" is already set");
            String msg = buffer.toString();
        } else {
            timers[id] = value;
        }
    }

    private static void clearTimer(int id) {
        timers[id] = 0;
    }

    private static void setCursorIndex(int index) {
        int value = index;
        cursorIndex = index;
        shownCursorIndex = value;
    }

    // Each thread uses two slots: a step counter and its type.
    private static void startThread(int id, int threadType) {
        if (threadsFrozen) return;
        int slot = id << 1;
        if (scriptThreads[slot + 1] > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Error: Thread ");
            buffer.append(id);
            buffer.append(" is already active");
            String msg = buffer.toString();
        } else {
            scriptThreads[slot] = 0;
            scriptThreads[slot + 1] = threadType;
            if (threadType > 0) stepThread(id, 0);
        }
    }

    private static void stopThread(int id) {
        if (threadsFrozen) return;
        int slot = id << 1;
        scriptThreads[slot] = 0;
        scriptThreads[slot + 1] = 0;
    }

    private static boolean isThreadActive(int id) {
        return scriptThreads[(id << 1) + 1] > 0;
    }

    private static boolean questFinished(int id) {
        return isQuestFinished(id);
    }

    private static void completeQuest(int id) {
        if (bodyGrid[id][0] < 4) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Quest Completed: ");
            buffer.append(stringTable[bodyGrid[id][4]]);
            buffer.append("#");
            buffer.append(id);
            String msg = buffer.toString();
            bodyGrid[id][0] = 4;
            runPhase(id);
        }
    }

    private static void showVictoryMessage(boolean show) {
        if (show) {
            queuePopup(stringTable[155]);
            vibrate(500);

            cash += healthValue;
            frame += frameReward;
        } else {
            queuePopup(stringTable[154]);
            vibrate(500);

            subtractScore(ammoValue);
        }

        resetCounters();
    }
}
