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
    public static boolean busy;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean[] clearedFlags = new boolean[20];
    public static int clearedCount = 0;
    public static boolean running = true;
    public static boolean loading;
    public static boolean ended = false;
    public static int[] upgradeLevels = new int[3];
    public static String[] stringTable;
    public static int[] hitCounts;
    public static boolean loaded;
    public static int[] lineHeights;
    public static int[] levelCounts;
    public static int selectedIndex = -1;
    public static int cashAmount;
    public static int playerLevel;
    public static int healthValue;
    public static int ammoValue;
    public static int missionIndex;
    public static int cash;
    public static int frame;
    public static int[][] gangs;
    public static int[] gangPower;
    public static int[] rates = new int[6];
    public static int[] scratch;
    public static int[][] bodyGrid;
    public static Gangster menuScreen = null;
    public static Gangster bossSprite = null;
    public static boolean marked = false;
    public static Gangster infoPanel = null;
    public static Gangster coinSprite = null;
    public static Gangster menuStats = null;
    public static Gangster ballSprite = null;
    public static Gangster bestSlide = null;
    public static Gangster bullet = null;
    public static Gangster attackerUnit = null;
    public static Gangster bulletSprite = null;
    public static Gangster dialogPanel = null;
    public static Gangster cameraUnit = null;
    public static Gangster bannerSprite = null;
    public static Gangster bonusObj = null;
    public static Gangster activeUnit = null;
    public static int[][] levelSpawns;
    public static int tier;
    public static int cursorCol;
    public static boolean dirty2;
    public static int[] timers2 = new int[16];
    public static int[] cooldowns = new int[32];
    public static byte[] saveBuffer2;
    public static int pendingIndex2;
    public static int pendingParam;
    public static boolean[][] passableM = {layerMasks[0], layerMasks[1]};
    public static boolean[][] passableN = {tileMasks[0], tileMasks[1]};
    public static boolean aggressive;
    public static int gameState = -1;
    public static int currentScreen = 0;
    public static boolean inputBlocked = false;
    public static int[] menuOptionIds = {670, 666, 48, 49, 33, 44, 45, 999, 31};
    public static int[] levels;
    public static int levelIndex;
    public static int menuTop;
    public static int chosenItem;
    public static int currentItemIndex;
    public static String message;
    public static String subtitleText;
    public static boolean editing;
    public static boolean caseToggle;
    public static StringBuffer inputBuffer;
    public static int inputCursor;
    public static char currentChar;
    public static int infoWidth;
    public static Vector actorList = new Vector();
    public static Vector actorList2 = new Vector();
    public static short[] cellValues;
    public static short[] collisionMap;
    public static short[] frameTable;
    public static byte[] tileTypes;
    public static byte[] tileFlags;
    public static Gangster[] sprites;
    public static int[][][] animationFrames;
    public static int[] drawOrder;
    public static Gangster player;
    public static boolean ready;
    public static int selectedDialog = -1;
    public static int animTick;
    public static int bonusValue;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int centerX = 120;
    public static int centerY = 160;
    public static int tickDelay;
    public static int[] defaultItems = {19, 14, 21, 15, 17, -1, -1, -1};
    public static int[] musicTrackIds = {431, 433, 436};
    public static int[] levelParams = new int[11];
    public static boolean[] enabledKeys = new boolean[11];
    public static Vector itemsLeft;
    public static Vector itemsRight;
    public static int frameTime;
    public static int animTick2;
    public static String bodyText = "";
    public static boolean awaitingAction = false;
    public static boolean isWaitingInput;
    public static int pendingNextScreen = -1;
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
        for (int i1 = 0; i1 < enabledKeys.length; i1++) {
            enabledKeys[i1] = false;
        }
    }

    private static void setMenuValue(int i1, int i2) {
        levelParams[i1] = i2;
        enabledKeys[i1] = true;
    }

    private static void drawFrame(Painter painter) {
        painter.setColor(7360138);
        painter.fillRect(0, 0, 240, 320);
        painter.setColor(5585770);
        painter.drawRect(7, 52, 226, 234);
        painter.setColor(0);
        painter.fillRect(0, 0, 240, 33);
        painter.fillRect(0, 295, 240, 25);
        drawFrame(painter, 988, 120, 22);
        drawFrame(painter, 991, 120, 305);
    }

    private static void updateTimeStep(int time) {
        if (time < frameTime) return;
        frameTime = time;
        if (1000 <= frameTime && 1 != gameState) {
            awaitingAction = true;
            if (-1 != pendingNextScreen) {
                selectedDialog = pendingNextScreen;
                setText(stringTable[selectedDialog], 1, 198, 192);
                confirmInput(true);
            }
        }
        repaintCanvas();
    }

    private static void changeScreen(int screen, boolean enter) {
        currentScreen = screen;
        inputBlocked = enter;
        if (enter) {
            frameTime = 0;
            isWaitingInput = true;
            pendingNextScreen = -1;
            animTick2 = musicTrackIds[randomInt(musicTrackIds.length)];
            bodyText = stringTable[467 + tier];
        }

        if (demoEnabled && screen == 9) {
            CountdownTimer.start();
        }
    }

    private static void leaveScreen(int screen, boolean repaint) {
        int previous = gameState;
        gameState = 0;
        if (repaint) repaintCanvas();
        int state = previous;
        switch (previous) {
            case 3:
                releaseImage(24);
                releaseImage(2);
                break;
            case 4:
                setMenu((int[]) null);
                break;
            case 5:
                clearInfoText();
                break;
            case 6:
                setMenu((int[]) null);
                break;
            case 7:
                releaseImage(31);
                inputBuffer = null;
                running = true;
                break;
            case 8:
                clearInfoText();
                break;
            case 9:
                setScreen(-1);
                if (-1 != pendingIndex2) clearPaletteImage(pendingIndex2, pendingParam);

                int[] spawns = levelSpawns[cursorCol];
                for (int i = 0; i < spawns.length; i += 2) {
                    int sid = spawns[i];
                    int tid = spawns[i + 1];
                    if (-1 != tid) clearPaletteImage(sid, tid);
                    else releaseImage(sid);
                }

                if (9 != currentScreen) advanceQuests();

                if (player.isIdle()) {
                    setMenuValue(1, Gangster.selected.typeCode);
                    setMenuValue(2, Gangster.selected.timer2);
                    setMenuValue(3, Gangster.selected.stats[3]);
                    setMenuValue(8, Gangster.selected.health);
                    setMenuValue(9, Gangster.selected.flags);
                    setMenuValue(10, Gangster.selected.tag);
                }

                setMenuValue(7, player.health);
                setMenuValue(6, Gangster.currentRoute);

                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    saveBuffer2 = buffer.toByteArray();
                } catch (Exception e) {}

                ready = false;
                setScreen(-1);
                actorList.removeAllElements();
                actorList2.removeAllElements();

                animationFrames = null;
                player = null;
                sprites = null;
                drawOrder = null;
                cellValues = null;
                tileTypes = null;
                tileFlags = null;
                collisionMap = null;
                frameTable = null;

                releaseLevel();
                tickDelay = 0;

                resetLevel();
                for (int i = 0; i < defaultItems.length; i++) {
                    if (-1 != defaultItems[i]) releaseImage(defaultItems[i]);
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
        clearFlags();
        switch (nextScreen) {
            case 3:
                retainImage(24);
                retainImage(2);
                break;
            case 4:
                retainImage(26);
                retainImage(10);
                int[] items = menuOptionIds;
                if (isMissionInactive()) items = removeItem(items, 48);
                if (demoEnabled) items = removeItem(removeItem(items, 49), 48);
                else items = removeItem(removeItem(items, 666), 670);
                if (!gameLinkEnabled) items = removeItem(items, 999);
                setMenu(items);

                for (int i = 0; i < levels.length; i++) {
                    if (chosenItem == levels[i]) {
                        levelIndex = i;
                        menuTop = currentItemIndex;
                    }
                }
                break;
            case 5:
                layoutInfoText();
                break;
            case 6:
                buildOptionsMenu();
                break;
            case 7:
                retainImage(31);
                if (infoWidth != 71) {
                    editing = true;
                    caseToggle = true;
                }

                inputBuffer = new StringBuffer();
                inputBuffer.append(stringTable[101]);
                currentChar = '\u0000';
                inputCursor = 6;
                running = false;
                break;
            case 8:
                subtitleText = getText(infoWidth);
                layoutInfoText();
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
        gameState = screen;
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
        sprite.timer2 = dir;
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
        aggressive = yes;
    }

    private static void setTimer(int id, int value) {
        if (timers2[id] > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Error: Timer ");
            buffer.append(id);
            buffer.append(" is already set");
            String msg = buffer.toString();
        } else {
            timers2[id] = value;
        }
    }

    private static void clearTimer(int id) {
        timers2[id] = 0;
    }

    private static void setCursorIndex(int index) {
        int value = index;
        animTick = index;
        bonusValue = value;
    }

    // Each thread uses two slots: a step counter and its type.
    private static void startThread(int id, int threadType) {
        if (dirty2) return;
        int slot = id << 1;
        if (cooldowns[slot + 1] > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Error: Thread ");
            buffer.append(id);
            buffer.append(" is already active");
            String msg = buffer.toString();
        } else {
            cooldowns[slot] = 0;
            cooldowns[slot + 1] = threadType;
            if (threadType > 0) stepThread(id, 0);
        }
    }

    private static void stopThread(int id) {
        if (dirty2) return;
        int slot = id << 1;
        cooldowns[slot] = 0;
        cooldowns[slot + 1] = 0;
    }

    private static boolean isThreadActive(int id) {
        return cooldowns[(id << 1) + 1] > 0;
    }

    // Adds dt to the step counter; the type is the period, and each multiple of it the counter
    // reaches runs the scene script with that mark. dt 0 on a fresh counter runs mark 0.
    private static void stepThread(int id, int dt) {
        int slot = id << 1;
        int period = cooldowns[slot + 1];
        int before = cooldowns[slot];
        cooldowns[slot] = before + dt;
        int mark = 0 == dt ? before : (before / period + 1) * period;
        if (0 == mark % period && mark <= before + dt) {
            handleEvent(id, mark);
        }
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
            frame += missionIndex;
        } else {
            queuePopup(stringTable[154]);
            vibrate(500);

            subtractScore(ammoValue);
        }

        resetCounters();
    }
}
