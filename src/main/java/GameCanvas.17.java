import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static MIDlet midlet;
    public static long lastTickTime;
    public static boolean paused;
    public static boolean busy;
    public static boolean dirty;
    public static boolean[] clearedFlags = new boolean[20];
    public static boolean running = true;
    public static int[] upgradeLevels = new int[3];
    public static int[] timers = new int[3];
    // Factorials 0! to 8! as 16.16 fixed point values (the last one overflows)
    public static int[] levelThresholds = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
    public static int[] counters2 = new int[3];
    public static String[] stringTable;
    public static int[] hitCounts;
    public static short[][][] tileLayers;
    public static int[] levelCounts;
    public static String[] labels2;
    public static boolean[] soundLoaded;
    public static int playerLevel;
    public static int healthValue;
    public static int[][] gangs;
    public static int[] gangPower;
    public static int[] rates = new int[6];
    public static int[] scratch;
    public static Gangster menuScreen = null;
    public static Gangster actor = null;
    public static Gangster enemyA = null;
    public static Gangster bossActor = null;
    public static Gangster menuHelp = null;
    public static Gangster bossSprite = null;
    public static Gangster escortActor = null;
    public static int tier;
    public static byte[] saveBuffer;
    public static boolean[][] passableE = {solidMap[0], solidMap[1]};
    public static boolean[][] passableF = {waterMap[0], waterMap[1]};
    public static boolean[][] passableG = {blockMap[0], blockMap[1]};
    /**
     * Math.max(240, 320) is 320; dist is derived from this below.
     */
    public static int cullRangeLarge = Math.max(240, 320);
    public static int cullRangeSmall = Math.max(240, 320);
    public static int animFrame;
    public static int turnCounter;
    public static boolean aggressive;
    /**
     * Each direction is the previous one turned a quarter turn.
     */
    public static int[][] directionOffsets = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    public static int offsetX;
    public static int offsetY;
    public static int[][] links;
    public static int choice;
    public static int[] levels;
    public static int levelIndex;
    public static StringBuffer inputBuffer;
    /**
     * actorList holds collision shapes and actorList2 the actor at the same index; an actor may be
     * null.
     */
    public static Vector actorList = new Vector<>();
    public static Vector actorList2 = new Vector<>();
    public static int[] contactOffset = new int[2];
    public static Gangster contactActor;
    public static Gangster blockingActor;
    public static int[] bestSlide2 = new int[2];
    public static Track[] effectDefs;
    public static RenderState[] effects;
    public static short tileWidth;
    public static short tileHeight;
    public static short mapCols;
    public static short mapHeight2;
    public static byte[] tileTypes;
    public static byte[] tileFlags;
    public static Gangster[] sprites;
    public static Gangster player;
    public static int activeMode;
    public static int cameraMode;
    public static int focusIndex;
    public static int fadeStep;
    public static String screenText;
    public static int scoreTotal;
    public static int maxDistance;
    public static int startIndex;
    public static int cashTotal;
    public static int[][][] animationFrames2;
    public static int[][] blockGrid;
    public static int currentPart;
    public static int waypointTimer;
    public static boolean finished;
    public static int missionTimer;
    public static int healthPercent;
    public static int chargeTarget;
    public static int chargeLevel;
    public static boolean chargeSuccess;
    public static boolean active = true;
    public static int actionCounter;
    public static int[] scrollPos = new int[3];
    public static int animFrame2 = 0;
    public static int moveStartX;
    public static int moveStartY;
    public static int moveStartZ;
    public static int moveSpeed;
    public static boolean inMenu;
    public static boolean inShop;
    public static Object[] pendingCmds = null;
    public static int cmdDelay = 0;
    public static boolean pendingPress;
    public static int animTick;
    public static Gangster currentActor;
    public static boolean updateFlag;
    public static boolean inputLocked2;
    public static int barHeight;
    public static boolean hasTarget;
    public static int targetX;
    public static int targetY;
    public static int scrollOffset;
    public static int savedX;
    public static int savedY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int centerX = 120;
    public static int centerY = 160;
    public static int tickDelay;
    public static int tickRate;
    public static int[][] spriteGrid;
    public static int[][] enemyTable;
    public static boolean timerArmed;
    public static long deadline;
    public static int lastTick;
    public static long endingDeadline;
    public static boolean hintShown = false;
    public static int barFill = 0;
    public static int barTimer;
    public static boolean dirtyScreen;

    // Sets the text of the current screen; null clears it.
    private static void setMessage(String text) {
        screenText = text;
    }

    // An object nearby may open its screen only while no screen has been entered.
    private static boolean isBigObjectOk() {
        return 0 == cameraMode;
    }

    /**
     * Puts one rain drop {x, y, length, colour, width} at a random place on the 240x320 screen, or
     * just above it when atTop is set. x and y are 16.16 pixels; the length is baseLength plus up
     * to lengthSpread more.
     */
    private static void spawnWave(int[] drop, int colour, int width, int baseLength, int lengthSpread, boolean atTop) {
        int length = baseLength + randomInt(lengthSpread);
        drop[0] = randomInt(240) << 16;
        drop[1] = atTop ? -length : randomInt(320) << 16;
        drop[2] = length;
        drop[3] = colour;
        drop[4] = width;
    }

    // Stops the rain; the next one starts 30000 to 60000 later.
    private static void endBossPhase() {
        timerArmed = false;
        deadline = lastTickTime + 30000L + randomInt(30000);
    }

    /**
     * Advances one frame by elapsedTime. The per-1000 rates below treat it as milliseconds. Screen
     * handling runs first and can skip the main gameplay logic for the frame.
     */
    private static void updateFrame(int elapsedTime) {
        int dt = elapsedTime;
        boolean skipLogic;

        // Count down the popup of the running script command
        if (inShop) {
            switch (levels[levelIndex]) {
            case 53:
            case 54:
                // pendingCmds is only cleared once the countdown drops below zero.
                if (cmdDelay > 0) {
                    cmdDelay -= dt;
                    if (0 > cmdDelay) {
                        pendingCmds = null;
                    }
                }
                break;
            default:
                break;
            }
        }

        // Process game logic if not paused
        if (inMenu || updateMessages(elapsedTime)) {
            skipLogic = true;
        } else {

            // Time spent in the current screen
            if (cameraMode > 0) {
                fadeStep += dt;
            }

            // Process current screen state
            boolean screenActive;
            switch (activeMode) {
            case 0:
                if (!hasMessage()) {
                    setMessage((String) null);
                    updateMessages(0);
                }
                screenActive = false;
                break;

            case 1:
                if (cameraMode == 0) {
                    if (null == currentActor) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 2:
                if (cameraMode == 0) {
                    // 2621440 is 40.0 in 16.16. The same distance opens screens 2 and 7 further
                    // down.
                    if (player.distanceTo(sprites[focusIndex]) >= 2621440) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 3:
                if (cameraMode == 0) {
                    if (null == currentActor || (currentActor.stats[7] == 6 && !player.isIdle())) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 4:
                if (cameraMode == 0) {
                    if (null == currentActor && !player.isIdle()) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 5:
                scoreTotal -= dt;
                // With gear 5 or more and speed of at least 10.0 (655360), maxDistance is held at
                // 10000 and cannot run out.
                if (Gangster.gear >= 5 && Gangster.selected.speed >= 655360) {
                    maxDistance = 10000;
                } else {
                    maxDistance -= dt;
                }
                if (maxDistance <= 0) {
                    finishHeist(false);
                } else if (scoreTotal <= 0) {
                    finishHeist(true);
                }
                screenActive = false;
                break;

            case 6:
                // fadeStep only grows while cameraMode is above zero, so the 30000 limit counts
                // time spent on this screen.
                if (fadeStep >= 30000) {
                    finished = true;
                }

                if (finished) {
                    // missionTimer is not reset here. The wrap-up runs on the first frame past
                    // 2000, and setScreen(-1) then leaves the screen.
                    if ((missionTimer += dt) > 2000) {
                        if (-1 != startIndex) {
                            String title = stringTable[460];
                            String body = stringTable[459];
                            addMessage(title, body, -1);
                        }

                        if (-1 != focusIndex) {
                            sprites[focusIndex].setMode(1);

                            int focusCopy = focusIndex;
                            switch (tier) {
                            case 2:
                                switch (findActiveQuest()) {
                                case 35:
                                    if (focusCopy == 63) {
                                        completeQuest(35);
                                    }
                                    break;
                                default:
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                        }

                        if (-1 != startIndex) {
                            Gangster startActor = sprites[startIndex];
                            startActor.flags |= 0x10;
                            Gangster.selected = startActor;
                            player.commandMoveNow();
                        }

                        addGangPower(5, 327680);
                        setScreen(-1);
                    }
                } else {

                    // Drop the current piece one step every two seconds
                    int[] piece = blockGrid[currentPart];
                    if ((waypointTimer += dt) > 2000) {
                        waypointTimer = 0;

                        if (!tryMovePiece(piece, 0, 1)) {
                            // A piece that cannot move down adds its frame value to cashTotal and
                            // the next piece is placed. If none fits, the round is finished.
                            cashTotal += animationFrames2[piece[2]][piece[3]][1];
                            if (!placeNextPiece()) {
                                finished = true;
                            }
                        }
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 7:
                switch (cameraMode) {
                case 0:
                    if (player.distanceTo(sprites[focusIndex]) >= 2621440 || sprites[focusIndex].mode != 1) {
                        setScreen(-1);
                    }
                    break;

                case 1:
                    if (chargeLevel > 0) {
                        chargeLevel -= dt;

                        if (0 >= chargeLevel) {
                            chargeTarget = -1;
                            // When chargeLevel reaches zero, chargeSuccess is a coin flip on
                            // randomInt(2) being 0.
                            chargeSuccess = randomInt(2) == 0;
                        }
                    }

                    if (fadeStep > 5000
                            || healthPercent == 100) {
                        if (0 < healthPercent) {
                            addScore(healthPercent);
                        }

                        sprites[focusIndex].setMode(2);
                        addGangPower(5, 65536);
                        broadcastToSprites(player);

                        // A healthPercent of 0 gives -1, which picks applyMode(3) instead of
                        // applyMode(2).
                        int idx = (healthPercent > 0) ? focusIndex : -1;
                        switch (tier) {
                        case 0:
                            switch (findActiveQuest()) {
                            case 1:
                                if (idx != -1) {
                                    applyMode(2);
                                    setTimer(2, 1500);
                                } else {
                                    applyMode(3);
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }

                        // Screen 7 only auto-opens while choice is below zero, and choice counts
                        // down by dt. This sets a 60000 cooldown.
                        choice = 60000;
                        setScreen(-1);
                    }

                    actionCounter += dt;
                    break;
                default:
                    break;
                }
                screenActive = (cameraMode != 0);
                break;

            case 8:
                if (cameraMode == 0) {
                    if (null == currentActor) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 9:
                switch (cameraMode) {
                case 0:
                    cameraMode = 1;
                    enterScreen();
                    break;

                case 1:
                    // 9830400 is 150.0 in 16.16 and >> 10 divides by 1024. dt 16 gives 153600,
                    // about 2.3 pixels. The product overflows int once dt exceeds 218.
                    int dx = dt * 9830400 >> 10;
                    int newX = scrollPos[0];
                    int newY = scrollPos[1];

                    // Flags 3 and 1 move along x, 0 and 2 along y. Diagonal input moves the full
                    // step on both axes. The whole step is dropped if its integer position fails
                    // isPointInView.
                    if (clearedFlags[3]) {
                        newX -= dx;
                    }
                    if (clearedFlags[1]) {
                        newX += dx;
                    }
                    if (clearedFlags[0]) {
                        newY -= dx;
                    }
                    if (clearedFlags[2]) {
                        newY += dx;
                    }

                    if (isPointInView(newX >> 16, newY >> 16)) {
                        scrollPos[0] = newX;
                        scrollPos[1] = newY;
                    }

                    animFrame2 += dt;
                    if (3 != player.mode) {
                        subVec2(upgradeLevels, scrollPos, player.upgradeLevels);
                        player.setHeadingFromDelta(upgradeLevels[0], upgradeLevels[1]);

                        if (isTickLimitReached() && clearedFlags[4]) {
                            player.setMode(6);

                            // The hit test looks 18 pixels below the scroll position.
                            Object obj = player.queryObjects(scrollPos[0] >> 16, (scrollPos[1] >> 16) + 18, 0, 3);
                            if (null != obj && obj instanceof Gangster) {
                                Gangster gangster;
                                (gangster = (Gangster) obj).playEffect();
                                gangster.attackTarget(links[Gangster.currentRoute][2], player);
                            } else {
                                spawnEffect(5, scrollPos, null);
                            }

                            animFrame2 = 0;
                        }
                    }
                    break;
                default:
                    break;
                }
                screenActive = false;
                break;

            case 10:
                if (fadeStep >= moveSpeed) {
                    // Flag 0x4000 blocks the interaction search below, so it is cleared before
                    // leaving.
                    player.flags &= ~0x4000;
                    setScreen(-1);
                    enterMode(moveStartX, moveStartY, moveStartZ);
                }
                screenActive = false;
                break;

            default:
                screenActive = false;
                break;
            }

            if (screenActive || pendingPress) {
                skipLogic = true;
            } else {
                if (!hintShown) {
                    skipLogic = false;
                } else {
                    if (barFill < 160) {
                        // Math.max keeps the bar moving by at least 1 when dt * 35 / 1000 rounds
                        // to 0; dt 20 gives 0, so 1 is added.
                        barFill += Math.max(dt * 35 / 1000, 1);
                    } else if (barFill > 160) {
                        barFill = 160;
                    }

                    if (barFill == 160) {
                        barTimer -= dt;
                    }
                    // barTimer only counts down once barFill is full at 160. Going below zero
                    // switches to screen 10. While the hint shows, game logic stays skipped.
                    if (0 > barTimer) {
                        changeScreen(10, false);
                    }

                    skipLogic = hintShown;
                }
            }
        }

        // Main gameplay logic
        dirtyScreen = skipLogic;
        if (!skipLogic) {
            choice -= dt;
            animTick -= dt;
            // Steps through 0 to 3, moving on every 3000 of lastTickTime.
            animFrame = (int) (lastTickTime / 3000L) % 4;

            int viewCenterX = cameraOffsetX;
            int viewCenterY = cameraOffsetY;

            // Check one far-away object per frame; other kinds are skipped without using up the turn
            for (int pending = 1; pending != 0; pending--) {
                Gangster obj = sprites[turnCounter % sprites.length];
                respawn:
                switch (0 == (obj.flags & 0x10000) ? obj.kind : -1) {
                case 2:
                    break;

                case 3:
                case 5:
                case 6:
                    if (Math.abs(obj.posX - viewCenterX) > cullRangeSmall
                            || Math.abs(obj.posY - viewCenterY) > cullRangeSmall) {

                        int dist = 3 * cullRangeSmall >> 2;
                        obj.setEnabled(false);

                        // Place it again on a suitable tile around the view
                        if (aggressive && !checkGangCondition(obj.gang, obj.kind)) {

                            int baseCol = viewCenterX / tileWidth;
                            int baseRow = viewCenterY / tileHeight;

                            int w = dist / tileWidth;
                            int size = (w * 4) << 1;

                            // offsetX and offsetY are read right after computeProbeOffset, so that
                            // call must set them for index i2 % (size + 1) and return false when
                            // the search is over. Starting at a random index spreads placements.
                            // Worked: cullRangeSmall 320 gives dist 240; with 16-pixel tiles w is
                            // 15 and size is 120.
                            for (int i2 = randomInt(size); computeProbeOffset(i2 % (size + 1), w); i2++) {

                                // Calculate tile coordinates
                                int col = baseCol + offsetX;
                                int row = baseRow + offsetY;

                                // Check if the tile coordinates are within the map
                                if (col >= 0 && row >= 0 && col < mapCols && row < mapHeight2) {
                                    switch (tileTypes[row * mapCols + col]) {
                                    case 9:
                                    case 36:
                                        // Kind 5 only accepts tile 9 or 36 where tileFlags is 4 to
                                        // 8. Kinds 3 and 6 take any such tile.
                                        if (obj.kind == 5) {
                                            byte area = tileFlags[row * mapCols + col];
                                            if (area < 4 || area >= 9) {
                                                break;
                                            }
                                        }
                                        obj.resetTo(col * tileWidth + (tileWidth >> 1), row * tileHeight + (tileHeight >> 1));
                                        // Breaking out of the labelled switch ends the tile search
                                        // but still reaches turnCounter++, so the next frame
                                        // checks the next object.
                                        break respawn;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 4:
                    if (Math.abs(obj.posX - viewCenterX) > cullRangeSmall
                            || Math.abs(obj.posY - viewCenterY) > cullRangeSmall) {
                        obj.setEnabled(false);
                    }
                    break;

                case 10:
                case 11:
                case 12:
                    if (Math.abs(obj.posX - viewCenterX) > cullRangeLarge
                            || Math.abs(obj.posY - viewCenterY) > cullRangeLarge) {

                        int dist = 3 * cullRangeLarge >> 2;
                        obj.setEnabled(false);

                        // Place it again on a matching tile around the view
                        if (aggressive && !checkGangCondition(obj.gang, obj.kind)) {

                            int baseCol = viewCenterX / tileWidth;
                            int baseRow = viewCenterY / tileHeight;

                            int w = dist / tileWidth;
                            int size = (w * 4) << 1;

                            for (int i2 = randomInt(size); computeProbeOffset(i2 % (size + 1), w); i2++) {

                                // Calculate tile coordinates
                                int col = baseCol + offsetX;
                                int row = baseRow + offsetY;

                                // Check if the tile coordinates are within the map
                                if (col >= 0 && row >= 0 && col < mapCols && row < mapHeight2) {
                                    int tile = tileTypes[row * mapCols + col] - 10;
                                    switch (tile) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Tile types 10 to 13 only take an object when their
                                        // offset matches turnCounter % 4. A failed placeAt
                                        // keeps the search going.
                                        if (turnCounter % 4 != tile
                                                || !obj.placeAt(col * tileWidth + (tileWidth >> 1), row * tileHeight + (tileHeight >> 1))) {
                                            break;
                                        }
                                        break respawn;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;

                default:
                    // Unhandled kinds, and flagged objects mapped to -1, add one back to pending
                    // so they do not use up this frame's check.
                    pending++;
                    break;
                }
                turnCounter++;
            }

            // Deduct energy
            for (int i = 0; i < gangs.length; i++) {
                // -3276 is about -0.05 in 16.16 and >> 10 divides by 1024. dt 1000 gives -3200 per
                // gang, since the shift rounds toward negative infinity.
                addGangPower(i, (dt * -3276) >> 10);
            }

            updateScene(dt);

            // Update sprites
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].advance(dt);
            }

            Gangster.updateSpecials();

            // Copy actor state into the collision shapes
            int time = divFixed(65536, mulFixed(elapsedTime << 16, 65));
            int count = actorList.size();
            // count comes from actorList, so actorList2 needs at least as many entries. For a null
            // actor this loop leaves the shape's active flag unchanged.
            for (int i = 0; i < count; i++) {
                Gangster obj = (Gangster) actorList2.elementAt(i);
                if (null != obj) {
                    // The active flag written here through userData is read from actorList in the
                    // pair loop, so userData must be the same array as actorList at this index.
                    int[][] data = (int[][]) obj.userData;

                    // Deactivate if actor is disabled
                    boolean isEnabled = obj.isEnabled();
                    data[10][7] = isEnabled ? 1 : 0;

                    if (isEnabled) {
                        data[1][0] = obj.prevVector[0];
                        data[1][1] = obj.prevVector[1];
                        data[0][0] = obj.upgradeLevels[0];
                        data[0][1] = obj.upgradeLevels[1];

                        setResolution(data, obj.upgradeLevels[3]);
                    }
                }
            }

            // Detect and resolve collisions between active actors
            for (int i = 0; i < count; i++) {
                contactActor = (Gangster) actorList2.elementAt(i);
                int[][] shapeA = (int[][]) actorList.elementAt(i);

                if (0 != shapeA[10][7]) {

                    // j starts at i + 1, so each pair is tested once and the two impulses below
                    // push in opposite directions.
                    for (int j = i + 1; j < count; j++) {
                        blockingActor = (Gangster) actorList2.elementAt(j);
                        int[][] shapeB = (int[][]) actorList.elementAt(j);

                        if (0 != shapeB[10][7]) {

                            boolean collision;
                            if (null != contactActor) {
                                collision = contactActor.canPass(blockingActor);
                            } else if (null != blockingActor) {
                                collision = blockingActor.canPass(contactActor);
                            } else {
                                // Two shapes with no actors always pass this check.
                                collision = true;
                            }

                            if (collision) {
                                boolean result;
                                // The pair is only tested when at least one side has [10][5] zero
                                // or negative.
                                if (shapeA[10][5] <= 0 || shapeB[10][5] <= 0) {

                                    // Branch on both shape types
                                    int typeA = shapeA[10][0];
                                    int typeB = shapeB[10][0];
                                    if (0 == typeA && 0 == typeB) {
                                        result = slideAlongX(shapeA, shapeB);
                                    } else if (1 == typeA && 1 == typeB) {
                                        if (overlapRange(spanX(shapeA), spanX(shapeB)) == 0) {
                                            result = false;
                                        } else if (overlapRange(spanY(shapeA), spanY(shapeB)) == 0) {
                                            result = false;
                                        } else {
                                            // bestSlide2 is scratch space for the normal, so it
                                            // keeps the last circle pair's normal after the loop.
                                            int[] normal = bestSlide2;
                                            normal[0] = shapeA[0][0] - shapeB[0][0];
                                            normal[1] = shapeA[0][1] - shapeB[0][1];
                                            int length = approxLength(normal[0], normal[1]);
                                            // Circles overlap only when their [10][8] radii add up
                                            // to more than the centre distance. For example, radii
                                            // 10 and 6 at distance 12 give depth 4.
                                            int depth = shapeA[10][8] + shapeB[10][8] - length;
                                            if (depth <= 0) {
                                                result = false;
                                            } else {
                                                normal[0] = divFixed(normal[0], length);
                                                normal[1] = divFixed(normal[1], length);
                                                applyContact(shapeA, shapeB, normal, depth);
                                                result = true;
                                            }
                                        }
                                    } else if (0 == typeA && 1 == typeB) {
                                        result = slideAlongY(shapeA, shapeB);
                                    } else if (1 == typeA && 0 == typeB) {
                                        result = slideAlongY(shapeB, shapeA);
                                    } else if (0 == typeA && 2 == typeB) {
                                        result = sweepSlide(shapeA, shapeB);
                                    } else if (2 == typeA && 0 == typeB) {
                                        result = sweepSlide(shapeB, shapeA);
                                    } else if (1 == typeA && 2 == typeB) {
                                        result = sweepSlideTiles(shapeA, shapeB);
                                    } else if (2 == typeA && 1 == typeB) {
                                        result = sweepSlideTiles(shapeB, shapeA);
                                    } else {
                                        result = false;
                                    }
                                } else {
                                    result = false;
                                }

                                // Resolve collision
                                if (result) {
                                    // contactOffset is read for every shape pairing, so each
                                    // collide helper must leave its push vector there whenever it
                                    // returns true.
                                    int impulse_x = mulFixed(time, contactOffset[0]);
                                    int impulse_y = mulFixed(time, contactOffset[1]);

                                    if (null != contactActor) {
                                        contactActor.onEvent(blockingActor, impulse_x, impulse_y);
                                    }
                                    if (null != blockingActor) {
                                        blockingActor.onEvent(contactActor, -impulse_x, -impulse_y);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Write the resolved positions back to the actors
            for (int i = 0; i < count; i++) {
                Gangster obj = (Gangster) actorList2.elementAt(i);
                if (null != obj) {
                    int[][] data = (int[][]) obj.userData;
                    if (0 != data[10][7]) {
                        obj.setPositionRaw(data[0][0], data[0][1]);
                    }
                }
            }

            // Update effects, releasing those that are done
            for (int i = 0; i < 64; i++) {
                RenderState effect = effects[i];
                if (null != effect.track && !effect.track.advance(effect, dt)) {
                    if (i != -1) {
                        effects[i].reset();
                    }
                }
            }

            // Slide the bar in or out
            if (inputLocked2) {
                if (updateFlag) {
                    if (barHeight < 27) {
                        // Moves at least 1 per frame even when the rate rounds to 0. The bar stops
                        // at 27 when opening. When closing it clears inputLocked2 once it reaches 0.
                        barHeight += Math.max((25 * dt) / 1000, 1);
                    }

                    // Clamp maximum
                    if (barHeight > 27) {
                        barHeight = 27;
                    }
                } else {
                    if (barHeight > 0) {
                        barHeight -= Math.max((25 * dt) / 1000, 1);
                    }

                    // Hide once fully closed
                    if (barHeight <= 0) {
                        barHeight = 0;
                        inputLocked2 = false;
                    }
                }
            }

            // Update camera shake
            if (tickDelay > 0) {
                // centerX and centerY jitter around 120 and 160 while tickDelay runs. They snap
                // back on the frame it reaches zero.
                tickDelay = Math.max(0, tickDelay - dt);
                if (tickDelay > 0) {

                    // Random small jitter
                    centerX = 120 + randomInt(tickRate) - tickRate / 2;
                    centerY = 160 + randomInt(tickRate) - tickRate / 2;
                } else {

                    // Stop shaking
                    centerX = 120;
                    centerY = 160;
                }
            }

            // Follow the controlled actor, or ease toward the camera target
            if (!hasTarget) {
                Gangster followed;
                followed = getPlayerTarget();
                savedX = followed.posX << 16;
                savedY = followed.posY << 16;
            } else {
                updateCamera();
                int dx2 = targetX - savedX;
                int dy3 = targetY - savedY;
                int len = approxLength(dx2, dy3);

                // If the remaining distance is shorter than this frame's step, the camera snaps to
                // the target instead of overshooting. dt9 is dt / 1000 in 16.16; dt 50 gives 3276.
                if (0 != len && len >= (scrollOffset * dt) / 1000) {
                    int dt9 = toFixed(0) + divFixed(toFixed(dt), toFixed(1000));
                    int time2 = mulFixed(scrollOffset, dt9);
                    savedX += mulFixed(divFixed(dx2, len), time2);
                    savedY += mulFixed(divFixed(dy3, len), time2);
                } else {
                    savedX = targetX;
                    savedY = targetY;
                }
            }

            // Keeps the view centre at least centerX and centerY from the map edges. On a map
            // narrower than twice centerX, Math.max wins and the view centres on centerX.
            cameraOffsetX = Math.max(centerX, Math.min(mapCols * tileWidth - centerX, savedX >> 16));
            cameraOffsetY = Math.max(centerY, Math.min(mapHeight2 * tileHeight - centerY, savedY >> 16));

            // Spawn the timed waves once the deadline has passed
            lastTick = elapsedTime;
            if (timerArmed) {
                // timerArmed flips on the first frame past deadline, so the waves spawn only once.
                // The boss phase ends 30000 after deadline.
                if (lastTickTime > deadline + 30000L) {
                    endBossPhase();
                }
            } else if (lastTickTime > deadline) {
                for (int i = 0; i < enemyTable.length; i++) {
                    spawnWave(enemyTable[i], -1, 3, 262144, 131072, false);
                }
                for (int i = 0; i < spriteGrid.length; i++) {
                    spawnWave(spriteGrid[i], -1, 3, 458752, 196608, false);
                }

                timerArmed = true;
                endingDeadline = lastTickTime + randomInt(30000);
            }

            // Open a screen for a nearby object when nothing else is going on
            if (activeMode == -1 && null == Gangster.selected) {
                for (int i = 0; i < sprites.length; i++) {
                    Gangster obj = sprites[i];
                    // Needs bit 0x8 set with bits 0x1 and 0x2 clear.
                    if (8 == (obj.flags & 0xb) && player.distanceTo(obj) < 2621440) {
                        setScreen(2);
                        focusIndex = i;
                        break;
                    }
                    // Only the first matching sprite opens a screen, because the loop breaks.
                    if (obj.kind == 3
                            && obj.mode == 1
                            && player.distanceTo(obj) < 2621440
                            && choice < 0
                            && 9 != player.mode
                            && active) {
                        setScreen(7);
                        focusIndex = i;
                        playSound(167);
                        break;
                    }
                }
            }

            // Find the closest object the player can interact with
            Gangster ent = currentActor;
            currentActor = null;
            // currentActor stays null for the whole frame while the player has flag 0x4000.
            if (0 == (player.flags & 0x4000)) {
                int dis = Integer.MAX_VALUE;
                for (int i = 0; i < sprites.length; i++) {
                    Gangster obj = sprites[i];
                    int d = obj.distanceTo(player);
                    // dis >= d lets a later sprite at the same distance take over.
                    if (obj.stats[7] > 0
                            && obj.distanceTo(player) < obj.stats[4]
                            && obj.isEnabled()
                            && dis >= d) {

                        if (isDriveObject(obj)) {

                            // Player must face within 51472 (about 0.785 rad in 16.16) of the object's angle
                            int cmp0 = player.upgradeLevels[3];
                            int cmp1 = obj.upgradeLevels[3] - 51472;
                            int cmp2 = obj.upgradeLevels[3] + 51472;
                            if (angleDiff(cmp0, cmp1) >= 0 && angleDiff(cmp0, cmp2) <= 0) {
                                currentActor = obj;
                                dis = d;
                            }
                        } else {
                            currentActor = obj;
                            dis = d;
                        }
                    }
                }

                // Open the screen that belongs to the object
                if (null != currentActor && isBigObjectOk()) {
                    switch (currentActor.stats[7]) {
                    default:
                        break;
                    case 1:
                    case 2:
                        if (!currentActor.isWaiting()) {
                            setScreen(1);
                            focusIndex = currentActor.slot;
                        }
                        break;

                    case 4:
                        setScreen(3);
                        break;

                    case 5:
                        setScreen(4);
                        break;

                    case 9:
                        setScreen(8);
                        focusIndex = currentActor.slot;
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        setScreen(3);
                        break;

                    case 15:
                        if (ent != currentActor
                                && player.isIdle()) {
                            retargetObjects(Gangster.selected, null);

                            if (getGangLevel(5) != 0) {
                                if (5 == activeMode) {
                                    queuePopup(stringTable[464]);
                                } else if (playerLevel < 50) {
                                    queuePopup(stringTable[153]);
                                } else {
                                    subtractScore(50);
                                    gangPower[5] = 0;
                                }
                            }
                        }
                        break;

                    case 16:
                        setScreen(1);
                        focusIndex = currentActor.slot;
                        break;
                    }
                }
            }

            // Controlled actor has stayed in mode 3 for over four seconds
            Gangster b;
            // After more than 4000 in mode 3, 100 score is removed, gang 5's power is zeroed and
            // health is reset to stats[2]. With an actor of type 37, the game enters at that
            // actor's position. Otherwise it changes to screen 9.
            if (((b = getPlayerTarget()).mode == 3 && b.timer3 > 4000)) {
                Gangster ent2 = findObjectByKind(37);

                subtractScore(100);
                int gangnum = 5;
                addGangPower(gangnum, -gangPower[gangnum]);
                b.health = b.stats[2];

                if (ent2 != null) {
                    enterMode(tier, ent2.posX, ent2.posY);
                    return;
                }

                changeScreen(9, true);
            }
        }
    }

}
