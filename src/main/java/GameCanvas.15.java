import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Game canvas: activity screens, their drawing and the queue of on-screen messages.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static boolean paused;
    public static boolean busy;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static int frameDelay = 10;
    public static boolean loading;
    public static boolean ended = false;
    public static int[] bounds = new int[5];
    public static int[] upgradeLevels = new int[3];
    public static int[][] levelGrid;
    public static String[] stringTable;
    public static boolean loaded;
    public static int[] lineHeights;
    public static int[] levelCounts;
    public static short[][][] tileClip;
    public static int playerLevel;
    public static int healthValue;
    public static boolean[] gangActive;
    public static int[][] flagTable;
    public static int[] scratch;
    public static Gangster enemyB = null;
    public static Gangster menuSave = null;
    public static Gangster bossActor = null;
    public static Gangster menuHelp = null;
    public static boolean marked = false;
    public static Gangster infoPanel = null;
    public static Gangster coinSprite = null;
    public static Gangster menuStats = null;
    public static Gangster guardActor = null;
    public static Gangster rivalActor = null;
    public static Gangster victimActor = null;
    public static Gangster witnessActor = null;
    public static Gangster thugActor = null;
    public static int tier;
    public static int cursorCol;
    public static boolean[][] passableB = {{true, false, false, false, true, false, true, false},
            {false, false, true, false, true, true, false, false}};
    public static boolean[][] passableC = {GameCanvas.passableA[0], GameCanvas.passableA[1]};
    public static int[][] directionOffsets = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    public static int[][] links;
    public static String message;
    public static int lineCount;
    public static int menuSelection;
    public static int focusedMenuIndex;
    public static int firstLine;
    public static int endLine;
    public static Vector actorList = new Vector<>();
    public static byte lastAreaType;
    public static Gangster[] sprites;
    public static Gangster player;
    public static int activeMode;
    public static int cameraMode;
    public static int focusIndex;
    public static int fadeStep;
    public static String screenText;
    public static boolean ready;
    public static int currentZone;
    public static int heistTitleId;
    public static int pendingScreen = -1;
    public static int pendingArg = -1;
    public static boolean actionBlocked;
    public static boolean canLink;
    public static int scoreTotal;
    public static int maxDistance;
    public static int[][] blockGrid;
    public static int healthPercent;
    public static int chargeTarget;
    public static int chargeLevel;
    public static boolean chargeSuccess;
    public static int actionCounter;
    public static int[] itemLabelIds = {1090, 1098, 1112, 1103, 1096};
    public static int[] availableItems;
    public static int cursorIndex = 0;
    public static int[] scrollPos = new int[3];
    public static int animFrame2 = 0;
    public static Vector messageQueue = new Vector<>();
    public static Object[] currentMessage;
    public static Vector currentMessageArgs;
    public static int listCursor;
    public static int dialogTop;
    public static Vector messages = new Vector<>();
    public static int msgTimer;
    public static boolean inMenu;
    public static boolean inShop;
    public static int[] softKeys = {32, 50, 33, 44, 34};
    public static boolean inputEnabled = true;
    public static Gangster currentActor;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int centerX = 120;
    public static int centerY = 160;
    public static boolean dirtyScreen;
    public static boolean demoEnabled = false;

    // Draws the overlay of the current activity.
    private static void _draw(Painter g) {
        switch (activeMode) {
            case 1:
                if (cameraMode == 0) {
                    drawSoftkeys(g, stringTable[20], null, false);
                    return;
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawFrame(g, 988, 120, 12);
                    g.setColor(7294602);
                    g.drawRect(10, 25, 221, 280);
                    drawText(g, stringTable[heistTitleId], 4, 14, 34, 6);
                    if (0 == currentZone) {
                        drawItemNames(g);
                        g.setColor(7294602);
                        g.fillRect(13, 64, 215, 198);
                        drawItemList(g, true);
                    } else {
                        g.setColor(7294602);
                        g.fillRect(13, 49, 215, 200);
                        int l = lineHeights[1];
                        // Number of rows that fit in 186 pixels. With a font height of 15 that is
                        // 12 rows after firstLine.
                        endLine = firstLine + 186 / l;
                        int i = 0;
                        for (int j = 0; j < flagTable.length; j++) {
                            if (flagTable[j][0] == currentZone && isFlagAvailable(j)) {
                                // lineCount still holds the previous paint's count here, so a
                                // one-item list always keeps its selection on that item.
                                if (1 == lineCount) {
                                    menuSelection = 0;
                                }
                                if (i >= firstLine && i < endLine) {
                                    int ey2 = 58 + (i - firstLine) * l;
                                    if (i == menuSelection) {
                                        g.setColor(12497920);
                                        g.fillRect(14, ey2, 205, l);
                                        // focusedMenuIndex is the flagTable index of the highlighted
                                        // row. It is only updated while that row is visible, and
                                        // it is read below for the description.
                                        focusedMenuIndex = j;
                                    }
                                    drawText(g, stringTable[flagTable[j][4]], 1, 17, ey2, 20);
                                    drawText(g, "$" + flagTable[j][1], 1, 216, ey2, 24);
                                }
                                i++;
                            }
                        }
                        // The count is rebuilt on every paint from items of this category whose
                        // flag is available.
                        lineCount = i;
                        endLine = Math.min(endLine, lineCount);
                        drawFrame(g, 1110, 224, 149);
                        // Scroll bar thumb, only when the list does not fit.
                        int extra = lineCount - (endLine - firstLine);
                        if (extra > 0) {
                            // Thumb offset within 188 pixels. For example, 20 items with 12
                            // visible give extra 8, and firstLine 4 puts the thumb at 55 + 94 =
                            // 149. The division only runs when extra is positive.
                            drawFrame(g, 1108, 224, 55 + 188 * firstLine / extra);
                        }
                    }
                    g.setColor(4670283);
                    g.fillRect(13, 251, 215, 37);
                    g.setColor(7294602);
                    g.fillRect(15, 254, 28, 30);
                    // -1 means no item has been selected since enterScreen.
                    if (-1 != focusedMenuIndex && isFlagAvailable(focusedMenuIndex)) {
                        drawFrame(g, flagTable[focusedMenuIndex][6], 29, 269);
                        drawTextLines(g, wrapText(stringTable[flagTable[focusedMenuIndex][5]], 1, 180), 1, 136, 269, 3);
                    }
                    drawText(g, stringTable[450], 2, 118, 296, 6);
                    drawText(g, "$" + playerLevel, 2, 226, 296, 10);
                    if (actionBlocked) {
                        drawHeistPanel(g);
                        return;
                    } else {
                        drawSoftkeys(g, canLink ? stringTable[22] : null, stringTable[21], false);
                        return;
                    }
                }
            case 2:
                drawSoftkeys(g, stringTable[23], null, false);
                return;
            case 3:
                drawSoftkeys(g, stringTable[20], null, true);
                String str = null;
                if (!messages.isEmpty()) {
                    str = (String) messages.elementAt(0);
                }
                if (null != str) {
                    // Any popup other than this phase's own text keeps the state hint hidden.
                    if (stringTable[467 + tier] != str) {
                        return;
                    }
                    // When the head popup is exactly this phase's own text, every queued message
                    // and popup is cleared and the state hint is drawn instead.
                    clearMessages();
                }
                int tIdx = getStateFromObject();
                // -1 means there is no state to hint, and an empty hint text draws nothing.
                if (-1 != tIdx) {
                    String str2 = stringTable[tIdx + 467];
                    if (str2.length() > 0) {
                        drawTextLines(g, wrapText(formatMessage(stringTable[156], str2), 1, 180), 1, 120, 135, 3);
                    }
                }
                return;
            case 4:
                drawSoftkeys(g, stringTable[21], null, false);
                return;
            case 5:
                // The sub-timer bar is only shown below 10000, measured against a maximum of
                // 10000. The main bar is scaled against 30000.
                if (maxDistance < 10000) {
                    drawFrame(g, 1119, 93, 90);
                    drawProgressBar(g, 1120, 1121, 130, 90, maxDistance, 10000);
                }
                drawFrame(g, 1119, 4, 5);
                drawProgressBar(g, 1120, 1121, 43, 5, scoreTotal, 30000);
                return;
            case 6:
                drawDriveHud(g);
                return;
            case 7:
                if (cameraMode == 0) {
                    drawSoftkeys(g, stringTable[22], null, true);
                    return;
                } else {
                    g.setColor(7294602);
                    g.fillRect(40, 41, 160, 29);
                    g.setColor(0);
                    g.drawRect(40, 41, 160, 29);
                    switch (chargeTarget) {
                        case 1:
                            g.setColor(12497920);
                            g.fillRect(180, 45, 17, 21);
                            break;
                        case 3:
                            g.setColor(12497920);
                            g.fillRect(43, 45, 17, 21);
                            break;
                    }
                    // Vertical swing of the active side, in pixels.
                    int a = mulFixed(sinOf(mulFixed(divFixed(actionCounter << 16, 65536000), mulFixed(262144, 205888))), 131072) >> 16;
                    drawFrame(g, chargeSuccess ? 997 : 996, 51, 55 + (chargeSuccess ? a : 0));
                    drawFrame(g, chargeSuccess ? 996 : 997, 188, 55 + (chargeSuccess ? 0 : a));
                    drawFrame(g, 1119, 64, 50);
                    // The bar is 108 pixels wide for 5000 units of fadeStep, so 2500 fills 54.
                    int e = (108 * fadeStep) / 5000;
                    g.setColor(16645122);
                    g.fillRect(70, 48, e, 5);
                    g.setColor(1774692);
                    g.fillRect(e + 70, 48, 108 - e, 5);
                    drawFrame(g, 1095, 64, 60);
                    // healthPercent runs against 100 and is clamped at 0, so healthPercent 50 gives
                    // 54 pixels.
                    int e2 = Math.max((108 * healthPercent) / 100, 0);
                    g.setColor(8234968);
                    g.fillRect(70, 58, e2, 5);
                    g.setColor(1774692);
                    g.fillRect(e2 + 70, 58, 108 - e2, 5);
                    drawHud(g);
                    return;
                }
            case 8:
                if (cameraMode == 0) {
                    drawSoftkeys(g, stringTable[25], null, false);
                    return;
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawFrame(g, 988, 120, 12);
                    g.setColor(7294602);
                    g.drawRect(10, 25, 221, 280);
                    drawText(g, stringTable[heistTitleId], 4, 14, 34, 6);
                    drawItemNames(g);
                    g.setColor(7294602);
                    g.fillRect(13, 64, 215, 198);
                    drawItemList(g, false);
                    g.setColor(4670283);
                    g.fillRect(13, 265, 215, 37);
                    g.setColor(7294602);
                    g.fillRect(15, 268, 28, 30);
                    // With nothing unlocked, a notice replaces the description and the confirm key
                    // text is left out, so focusedMenuIndex is only read when the list has entries.
                    if (0 == availableItems.length) {
                        drawText(g, stringTable[456], 1, 120, 165, 3);
                    } else {
                        int i2 = flagTable[focusedMenuIndex][6];
                        drawFrame(g, i2, 29, 283);
                        drawTextLines(g, wrapText(stringTable[flagTable[focusedMenuIndex][5]], 1, 180), 1, 136, 283, 3);
                    }
                    drawSoftkeys(g, 0 == availableItems.length ? null : stringTable[26], stringTable[30], false);
                    return;
                }
            case 9:
                int actorOffX = cameraOffsetX - centerX;
                int actorOffY = cameraOffsetY - centerY;
                int playerAnimId = isTickLimitReached() ? 50 : 49;
                short[] sprFrames = tileClip[playerAnimId][0];
                // The animation runs one full cycle every 1500 ticks of animFrame2. For example,
                // with 4 frames and a tick of 750 it shows frame 2. scrollPos is 16.16 fixed point,
                // so it is shifted down before the map offset is subtracted.
                drawFrame(g, sprFrames[((animFrame2 * sprFrames.length) / 1500) % sprFrames.length], (scrollPos[0] >> 16) - actorOffX, (scrollPos[1] >> 16) - actorOffY);
                return;
            default:
                return;
        }
    }

    // Sets up the activity that has just become current.
    private static void enterScreen() {
        clearMessages();
        switch (activeMode) {
            case 1:
                ready = true;
                menuSelection = 0;
                firstLine = 0;
                lineCount = 0;
                focusedMenuIndex = -1;
                cursorIndex = 0;
                actionBlocked = false;
                switch (currentActor.stats[7]) {
                    case 1:
                        currentZone = 1;
                        heistTitleId = 451;
                        break;
                    case 2:
                        currentZone = 0;
                        heistTitleId = 452;
                        int tmp = 0;
                        // First pass counts and second pass fills, so availableItems is sized
                        // exactly. It holds itemLabelIds indices in ascending order.
                        for (int i = 0; i < itemLabelIds.length; i++) {
                            if (isTypeUnlocked(i)) {
                                tmp++;
                            }
                        }
                        availableItems = new int[tmp];
                        int n = 0;
                        for (int i2 = 0; i2 < itemLabelIds.length; i2++) {
                            if (isTypeUnlocked(i2)) {
                                availableItems[n] = i2;
                                n++;
                            }
                        }
                        break;
                    case 3:
                        currentZone = 2;
                        heistTitleId = 453;
                        break;
                    case 16:
                        startDriveMinigame(focusIndex, -1);
                        break;
                }
                // The pending screen opens only when this object's stats[7] matches the trigger.
                // The trigger is then cleared so it fires once, while pendingScreen keeps its
                // value.
                if (currentActor.stats[7] == pendingArg && -1 != pendingScreen) {
                    selectMode(pendingScreen);
                    pendingArg = -1;
                }
                canLink = false;
                // canLink is true if any sprite of kind 15 has flag bit 1 clear. The loop returns
                // on the first match.
                for (int i3 = 0; i3 < sprites.length; i3++) {
                    if (15 == sprites[i3].kind && 0 == (sprites[i3].flags & 1)) {
                        canLink = true;
                        return;
                    }
                }
                return;
            case 2:
                switch (tier) {
                    case 0:
                        int p = focusIndex;
                        switch (findActiveQuest()) {
                            case 6:
                                if (54 == p) {
                                    applyMode(13);
                                    // Thread 1 starts when enemyB is not within 60 of sprite 54 or
                                    // is a vehicle type. Otherwise thread 0 starts together with
                                    // the flag changes.
                                    if (!isSpriteNear(enemyB.slot, 54, 60) || isVehicleType(enemyB)) {
                                        startThread(1, 500);
                                    } else {
                                        startThread(0, 500);
                                        removeSpriteFlags(84, 2048);
                                        removeSpriteFlags(54, 12);
                                        addSpriteFlags(enemyB.slot, 4);
                                    }
                                }
                                break;
                            case 10:
                                if (26 == p) {
                                    applyMode(39);
                                    removeSpriteFlags(26, 12);
                                    completeQuest(10);
                                }
                                break;
                            case 24:
                                if (p == 26) {
                                    applyMode(61);
                                    completeQuest(24);
                                }
                                break;
                            case 41:
                                if (p == 26) {
                                    removeSpriteFlags(26, 12);
                                    // The check keeps a repeated visit from starting thread 3 a
                                    // second time.
                                    if (!isThreadActive(3)) {
                                        startThread(3, 1000);
                                    }
                                }
                                break;
                            case 44:
                                if (p == 26) {
                                    applyMode(99);
                                    removeSpriteFlags(26, 12);
                                    completeQuest(44);
                                }
                                break;
                            case 51:
                                if (p == 15) {
                                    applyMode(108);
                                    removeSpriteFlags(15, 4);
                                    completeQuest(51);
                                }
                                break;
                            case 56:
                                if (p == 15) {
                                    applyMode(117);
                                    removeSpriteFlags(15, 12);
                                    completeQuest(56);
                                }
                                break;
                            case 61:
                                if (p == 15) {
                                    applyMode(132);
                                    removeSpriteFlags(15, 12);
                                    completeQuest(61);
                                }
                                break;
                            case 72:
                                if (15 == p) {
                                    applyMode(148);
                                    removeSpriteFlags(15, 12);
                                    completeQuest(72);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (findActiveQuest() == 37 && focusIndex == 19) {
                            removeSpriteFlags(19, 12);
                            applyMode(80);
                            addSpriteFlags(9, 260);
                            removeSpriteFlags(9, 8192);
                            inShop = true;
                        }
                        break;
                    case 3:
                        int p2 = focusIndex;
                        switch (findActiveQuest()) {
                            case 19:
                                if (p2 == 49) {
                                    applyMode(45);
                                    addSpriteFlags(p2, 256);
                                    removeSpriteFlags(p2, 12);
                                    applyMode(46);
                                }
                                break;
                            case 20:
                                if (p2 == 49) {
                                    applyMode(47);
                                    markTableDone(5);
                                    int idx = links[5][0];
                                    int oldCount = scratch[idx];
                                    // The item counts as new only if its count was 0 before the
                                    // add. The message needs both new and a successful add, but
                                    // slot 5 is released whenever the item was new.
                                    boolean isNew = 0 == oldCount;
                                    boolean added = addItemInternal(idx, 35, isNew);
                                    if (isNew && added) {
                                        mergeMessage(stringTable[455]);
                                    }
                                    if (isNew) {
                                        releaseSlot(5);
                                    }
                                    completeQuest(20);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // This activity does all its work on entry, then ends straight away with no
                // teardown for mode 2.
                setScreen(-1);
                return;
            case 3:
                onStateChanged();
                return;
            case 4:
                // phase must be copied before cursorCol is reset to -1.
                tier = cursorCol;
                cursorCol = -1;
                setScreen(-1);
                changeScreen(9, true);
                return;
            case 7:
                healthPercent = 30;
                chargeTarget = -1;
                chargeLevel = 0;
                // Picks which side starts flipped with a 50/50 draw.
                chargeSuccess = 0 == randomInt(2);
                actionCounter = 0;
                selectMode(168);
                return;
            case 8:
                ready = true;
                initItemSlots();
                selectMode(189);
                return;
            case 9:
                // Starts the actor at screen point (120,160) expressed in map coordinates and
                // stored as 16.16. While the map offset is unchanged, the first draw in _draw
                // therefore lands at x = startX - (cameraOffsetX - centerX) = 120.
                int startX = ((cameraOffsetX - centerX) + 120) << 16;
                int startY = ((cameraOffsetY - centerY) + 160) << 16;
                scrollPos[0] = startX;
                scrollPos[1] = startY;
                player.setMode(6);
                // Bit 16384 is set here and cleared again by setScreen's "&= -16385" when this
                // activity ends, since -16385 is ~16384. The two must change together.
                player.flags |= 16384;
                player.speed = 0;
                animFrame2 = 0;
                // Player input stays off until setScreen leaves mode 9 and turns it back on.
                inputEnabled = false;
                break;
            default:
                break;
        }
    }

    public static void setScreen(int mode) {
        // The old activity is torn down before the new mode is stored. Mode 6 drops the drive grid
        // and image 1, and mode 9 restores the player unless it is in mode 3.
        if (activeMode != -1) {
            switch (activeMode) {
                case 6:
                    blockGrid = null;
                    releaseImage(1);
                    break;
                case 9:
                    if (3 != player.mode) {
                        player.setMode(0);
                    }
                    player.flags &= -16385;
                    inputEnabled = true;
                    break;
                default:
                    break;
            }
        }
        activeMode = mode;
        cameraMode = 0;
        focusIndex = -1;
        // Every switch, including to -1, resets the step, target, timer, text and ready flag.
        fadeStep = 0;
        screenText = null;
        ready = false;
        new StringBuffer().append("Activity_SetCurrent: ").append(mode).toString();
    }

    private static void clearMessages() {
        currentMessage = null;
        currentMessageArgs = null;
        listCursor = 0;
        dialogTop = 0;
        messageQueue.removeAllElements();
        messages.removeAllElements();
        msgTimer = 0;
    }

    // Queue entry: {title, duration, text, wrapped lines}.
    private static void insertMessage(int imp, String title, String str, int i) {
        // Slot 3 is left null here and filled with the wrapped lines by drawMessageList the first
        // time the message is drawn.
        Object[] msg = new Object[4];
        msg[0] = title;
        msg[2] = str;
        msg[1] = new Integer(i);
        messageQueue.insertElementAt(msg, imp);
    }

    private static void appendMessage(String str) {
        insertMessage(messageQueue.size(), null, str, -1);
    }

    // Inserts after the titled messages already waiting at the front of the queue.
    private static void addMessage(String title, String str, int i) {
        int imp = 0;
        // Titled messages stay ahead of untitled ones, so the new message goes right after the
        // titled run at the front.
        while (imp < messageQueue.size() && null != ((Object[]) messageQueue.elementAt(imp))[0]) {
            imp++;
        }
        insertMessage(imp, title, str, i);
        // The queue is non-empty after the insert, so lastElement cannot throw. If a message is
        // already showing and an untitled one waits at the end, listCursor is zeroed so the next
        // updateMessages moves on at once.
        if (null != currentMessage && null == ((Object[]) messageQueue.lastElement())[0]) {
            listCursor = 0;
        }
    }

    // A queued message with the same wording gets the numbers added up instead of a second entry.
    private static void mergeMessage(String str) {
        for (int i = 0; i < messageQueue.size(); i++) {
            Object[] msg = (Object[]) messageQueue.elementAt(i);
            String s1 = (String) msg[2];
            // Texts are compared with their first number replaced by "%1". "Cash +5" and "Cash +3"
            // therefore match, and the stored entry becomes the template filled with 8.
            if (formatNumber(str).equals(formatNumber(s1))) {
                String n1 = extractNumber(s1);
                String n2 = extractNumber(str);
                // Two identical texts without a number also match. The new one is then dropped and
                // the stored entry left unchanged.
                if (null != n1 && null != n2) {
                    msg[2] = formatMessage(formatNumber(s1), new Integer(Integer.parseInt(n1) + Integer.parseInt(n2)));
                }
                return;
            }
        }
        appendMessage(str);
    }

    private static boolean hasMessage() {
        return currentMessage != null;
    }

    private static boolean hasMessageTitle() {
        if (currentMessage == null) {
            return false;
        }
        return null != currentMessage[0];
    }

    public static void queuePopup(String str) {
        messages.insertElementAt(str, messages.size());
        // Every new popup restarts the timer at 1000, including for the popup already on screen.
        msgTimer = 1000;
    }

    // Advances the message timers; returns true while a titled message waits to be dismissed.
    private static boolean updateMessages(int time) {
        if (0 == listCursor) {
            currentMessage = null;
            currentMessageArgs = null;
            dialogTop = 0;
            if (!messageQueue.isEmpty()) {
                currentMessage = (Object[]) messageQueue.firstElement();
                messageQueue.removeElementAt(0);
                // A titled message gets Integer.MAX_VALUE, so the countdown below never reaches it
                // and it stays until listCursor is reset elsewhere. Untitled messages last 2000.
                listCursor = hasMessageTitle() ? Integer.MAX_VALUE : 2000;
            }
        }
        // While a titled message is up, the popup timer below does not advance either.
        if (listCursor == Integer.MAX_VALUE) {
            return true;
        }
        listCursor = Math.max(0, listCursor - time);
        // The decrement happens inside the condition, so msgTimer only counts down when it is
        // positive and game logic was not skipped (dirtyScreen). On expiry the head popup is
        // dropped and the next one, if any, gets a fresh 1000.
        if (msgTimer > 0 && !dirtyScreen && (msgTimer = msgTimer - time) <= 0) {
            messages.removeElementAt(0);
            if (!messages.isEmpty()) {
                msgTimer = 1000;
            }
        }
        return false;
    }

    private static Vector drawMessageList(Painter g, Object[] msg) {
        // Text is wrapped once to width 234 and cached in the entry. The box is one font height
        // per line plus 4 pixels.
        Vector list = (Vector) msg[3];
        if (null == list) {
            list = wrapText((String) msg[2], 1, 234);
            msg[3] = list;
        }
        int listh = lineHeights[1];
        int size = list.size();
        int listh2 = listh * size;
        g.setColor(7294602);
        g.fillRect(0, 0, 240, listh2 + 4);
        g.setColor(5059936);
        g.drawRect(0, 0, 240, listh2 + 4);
        for (int i = 0; i < size; i++) {
            drawText(g, (String) list.elementAt(i), 1, 3, (listh * i) + 2, 20);
        }
        return list;
    }

    // First run of digits in the text, with a minus sign just before it, or null.
    private static String extractNumber(String s1) {
        // Skips non-digits up to the first digit, then stops at the first non-digit after it.
        // "Paid -25 of 40" gives "-25", and "none" gives null.
        int beg = -1;
        int end = 0;
        while (true) {
            if (end < s1.length()) {
                char c = s1.charAt(end);
                if (!Character.isDigit(c)) {
                    if (beg == -1) {
                        end++;
                    } else {
                        break;
                    }
                } else {
                    if (beg == -1) {
                        beg = end;
                    }
                    end++;
                }
            } else {
                break;
            }
        }
        // A minus sign only counts when it sits directly before the digits and is not the first
        // character of the text.
        if (beg > 0) {
            char c2 = s1.charAt(beg - 1);
            if ('-' == c2) {
                beg--;
            }
        }
        if (beg == -1) {
            return null;
        }
        return s1.substring(beg, end);
    }

    // The text with its number replaced by the "%1" placeholder.
    private static String formatNumber(String s1) {
        String returning = s1;
        String number = extractNumber(s1);
        if (null == number) {
            return returning;
        }
        // indexOf finds the first occurrence, which is the run extractNumber returned, because
        // that run is the first digit run in the text. "Paid 40 now" becomes "Paid %1 now".
        return new StringBuffer().append(s1.substring(0, s1.indexOf(number))).append("%1").append(s1.substring(s1.indexOf(number) + number.length())).toString();
    }

    private static boolean setSoundOn(boolean on) {
        // Turning the menu on while game logic is skipped (dirtyScreen) is refused and returns
        // false with nothing changed.
        // Otherwise it returns true.
        if (on && dirtyScreen) {
            return false;
        }
        inMenu = on;
        // Entering sets the menu soft keys, stops all sounds and pauses a running countdown when
        // demoEnabled is set. Leaving undoes each of these.
        if (on) {
            setMenu(softKeys);
            stopAllSounds();
            if (demoEnabled && CountdownTimer.wasStarted) {
                CountdownTimer.pause();
            }
        } else {
            setMenu((int[]) null);
            clearFlags();
            if (demoEnabled && CountdownTimer.wasStarted) {
                CountdownTimer.start();
            }
        }
        return true;
    }

    // Draws the back frame, then the bar frame clipped to value / max of its width.
    private static void drawProgressBar(Painter g, int back, int bar, int x, int y, int value, int max) {
        drawFrame(g, back, x, y);
        g.setClip(x + opArgs[bar << 2], y + opArgs[(bar << 2) + 1], getOpWidth(bar) * value / max, getOpHeight(bar));
        drawFrame(g, bar, x, y);
        g.setClip(0, 0, 240, 320);
    }

    // Right soft key label of the timed activities (6 and 7), whose key 8 leaves them.
    private static void drawHud(Painter g) {
        drawSoftkeys(g, null, stringTable[21], false);
    }
}
