import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static and shared. counterC, counterD and upgradeLevels serve as scratch by
 * several methods, so a result left in one must be read before the next call that uses the same
 * array.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static Display display;
    public static long lastTickTime;
    public static boolean busy;
    public static boolean dirty;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static boolean loading;
    public static boolean ended = false;
    public static int[] upgradeLevels = new int[3];
    public static int[] counterC = new int[3];
    public static int[] counterD = new int[3];
    public static String[] stringTable;
    public static int[] hitCounts;
    public static int[] lineHeights;
    public static short[][][] tileLayers;
    public static short[][][] mapTiles;
    public static int[] levelCounts;
    public static Object[] args = new Object[4];
    public static Player[] players;
    public static boolean[] soundLoaded;
    public static String playerName;
    public static boolean profileFlag;
    public static int playerLevel;
    public static int healthValue;
    public static int missionIndex;
    public static int frame;
    public static int[] energyThresholds = {131072, 655360, 1310720, 1966080, 2621440};
    public static boolean[] gangActive;
    public static int[] rates = new int[6];
    public static int[][] flagTable;
    public static int[] scratch;
    public static boolean[] doneFlags;
    public static Gangster menuScreen = null;
    public static Gangster actor = null;
    public static Gangster bossActor = null;
    public static Gangster bossTarget = null;
    public static Gangster bullet = null;
    public static Gangster bulletSprite = null;
    public static Gangster cameraUnit = null;
    public static Gangster bannerSprite = null;
    public static Gangster guardActor = null;
    public static Gangster rivalActor = null;
    public static Gangster victimActor = null;
    public static int tier;
    public static int cursorCol;
    public static byte[] saveBuffer;
    public static boolean[][] passableA = {{false, true, false, false, false, true, false, true},
            {false, false, true, false, true, true, false, false}};
    public static boolean[][] passableN = {GameCanvas.baseFlagSets[0], GameCanvas.baseFlagSets[1]};
    /**
     * Four unit offsets, one per axis direction.
     */
    public static int[][] directionOffsets = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    public static int[] restoredIds;
    public static int[][] links;
    public static Vector lines;
    public static int lineCount;
    public static int menuSelection;
    public static int focusedMenuIndex;
    public static int firstLine;
    public static int endLine;
    public static StringBuffer inputBuffer;
    public static char currentChar;
    public static Track[] effectDefs;
    public static RenderState[] effects;
    public static short mapOriginX;
    public static short lastCheckpoint;
    public static short tileShift;
    public static short gridWidth;
    public static short[] cellValues;
    public static short mapCols;
    public static short mapHeight2;
    public static int originX;
    public static int originY;
    public static byte[] tileTypes;
    public static byte lastAreaType;
    public static int[][] frameTable2;
    public static Gangster[] sprites;
    public static int[][][] animationFrames;
    public static int[] drawOrder;
    public static Gangster player;
    public static int cameraMode;
    public static int focusIndex;
    public static int fadeStep;
    public static boolean ready;
    public static int[] labelIds = {462, 463};
    public static int currentZone;
    public static int heistTitleId;
    /**
     * One checkbox per label.
     */
    public static boolean[] checkboxes = new boolean[labelIds.length];
    public static boolean hostageMode;
    public static int scoreTotal;
    public static int maxDistance;
    public static int startIndex;
    public static int cashTotal;
    public static int[][][] animationFrames2;
    public static int[][] blockGrid;
    public static int currentPart;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean finished;
    public static int missionTimer;
    public static int[] itemLabelIds = {1090, 1098, 1112, 1103, 1096};
    public static int[] availableItems;
    public static int selectedItem = 0;
    public static int cursorIndex = 0;
    public static int animFrame2 = 0;
    public static Gangster currentActor;

    private static void drawTileGrid(Painter painter, short x, short y, short cellWidth, short cellHeight, short cols, short rows, short[] tiles) {
        // Zero cell sizes would divide by zero in the clip arithmetic below.
        if(0 == cellWidth || 0 == cellHeight) {
            return;
        } 
        short left = (short)(x - (cellWidth >> 1));
        short top = (short)(y - (cellHeight >> 1));
        Painter painter1 = painter;
        // Clip coordinates pick the first visible cell; a clip left of the grid gives a negative
        // quotient, which the max clamps to 0.
        int firstCol = Math.max(0, (painter.graphics.getClipX() - left) / cellWidth);
        Painter painter2 = painter;
        int firstRow = Math.max(0, (painter.graphics.getClipY() - top) / cellHeight);
        Painter painter3 = painter;
        // Rounds the clip width up to whole cells and adds one for a partly visible cell at the
        // edge: cellWidth 16 and clipWidth 40 give 3 + 1 = 4 columns.
        int endCol = Math.min(cols, firstCol + (painter.graphics.getClipWidth() + (cellWidth - 1)) / cellWidth + 1);
        Painter painter4 = painter;
        int endRow = Math.min(rows, firstRow + (painter.graphics.getClipHeight() + (cellHeight - 1)) / cellHeight + 1);
        // This equals x, so (x, y) is the center of the top-left cell and tiles are drawn at cell
        // centers.
        short centerX = (short)(left + (cellWidth >> 1));
        short centerY = (short)(top + (cellHeight >> 1));
        for(int row = firstRow; row < endRow; row++) {
            int index = row * cols + firstCol;
            int drawX = centerX + cellWidth * firstCol;
            int drawY = centerY + cellHeight * row;
            int col = firstCol;
            while(col < endCol) {
                short tile;
                // A tile value of -1 marks an empty cell.
                if((tile = tiles[index]) != -1) {
                    drawOps(painter, tile, drawX, drawY, 0);
                }
                col++;
                index++;
                drawX += cellWidth;
            }
        }
    }

    private static int getTileType2(int x, int y) {
        // Each tile-type cell spans three tiles: with tileShift 4, x = 100 gives 100 >> 4 = 6 and
        // 6 / 3 = 2. Outside the map the type is 1.
        int col = (x >> tileShift) / 3;
        int row = (y >> tileShift) / 3;
        if(col >= 0 && row >= 0 && col < mapCols && row < mapHeight2) {
            return tileTypes[row * mapCols + col];
        }
        return 1;
    }

    public static void setTileType(int x, int y, int type) {
        int col = (x >> tileShift) / 3;
        int row = (y >> tileShift) / 3;
        if(col >= 0 && row >= 0 && col < mapCols && row < mapHeight2) {
            tileTypes[row * mapCols + col] = (byte)type;
        }
    }

    public static void setCellValue(int x, int y, int value) {
        // The subtraction binds tighter than >>, so the offset from the grid origin is shifted.
        // There is no bounds check; callers must pass points inside the grid.
        int col = (x - mapOriginX >> tileShift) / 3;
        int row = (y - lastCheckpoint >> tileShift) / 3;
        cellValues[row * gridWidth + col] = (short)value;
    }

    /**
     * Samples the line from 'from' to 'to' in steps no longer than the smaller of originX and
     * originY, rounded up: a distance of 100 with a minimum of 32 gives 4 samples. The start point
     * is never tested and the last sample is 'to'. Returns true at the first sample inside a map
     * cell of type 1, 3 or 4 and copies that sample into hit when hit is given; equal points give
     * zero steps and false. originX and originY must be positive.
     */
    private static boolean isPathClear(int[] from, int[] to, int[] hit) {
        int dist = approxLength(from[0] - to[0], from[1] - to[1]);
        int min = Math.min(originX, originY);
        int steps = (dist + min - 1) / min;
        for(int step = 1; step <= steps; step++) {
            lerpVec3(counterC, from, to, 0, steps, step);
            if(isWalkable(floorDivide(counterC[0], originX), floorDivide(counterC[1], originY))) {
                if(2 != lastAreaType) {
                    if(null != hit) {
                        copyVec(hit, counterC);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isWalkable(int col, int row) {
        if(col >= 0 && row >= 0 && col < mapCols && row < mapHeight2) {
            // The tile type is stored in lastAreaType as a side effect; isPathClear reads it right
            // after this call, so the two must stay in this order.
            switch (lastAreaType = tileTypes[row * mapCols + col]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    return true;
                default:
                    return false;
            }
        }
        // Cells outside the map report type 2 and count as walkable, which isPathClear then
        // rejects through the type 2 check.
        lastAreaType = 2;
        return true;
    }

    private static int[][] readPathSegments(DataInputStream stream) throws IOException {
        // The count is a signed byte, so files must keep it within 0..127. Coordinates are stored
        // as 16.16 fixed point; slot 3 receives the cumulative distance and slot 4 an unsigned
        // byte.
        int[][] segments = new int[stream.readByte()][5];
        for(int i = 0; i < segments.length; i++) {
            segments[i][0] = stream.readShort() << 16;
            segments[i][1] = stream.readShort() << 16;
            segments[i][4] = stream.readUnsignedByte();
        }
        computeSegmentDistances(segments);
        return segments;
    }

    /**
     * Slot 3 of each point becomes the distance from the first point; the first point keeps its
     * own value, 0 for a fresh array. Legs of length 5 and 6 give 0, 5 and 11.
     */
    public static void computeSegmentDistances(int[][] segments) {
        int total = 0;
        for(int i = 1; i < segments.length; i++) {
            subVec(counterD, segments[i], segments[i - 1]);
            total += lengthOf(counterD);
            segments[i][3] = total;
        }
    }

    /**
     * Interpolates on the first leg whose end lies at or beyond distance. A distance past the end,
     * or a route of fewer than two points, leaves target untouched.
     */
    public static void moveAlongPath(int[] target, int[][] segments, int distance) {
        for(int i = 1; i < segments.length; i++) {
            if(distance <= segments[i][3]) {
                lerpVec2(target, segments[i - 1], segments[i], segments[i - 1][3], segments[i][3], distance);
                return;
            }
        }
    }

    /**
     * Returns the angle of the leg containing distance, or Integer.MIN_VALUE past the end. The
     * third parameter is ignored.
     */
    public static int pathPositionAt(int[][] segments, int distance, int unused) {
        for(int i = 1; i < segments.length; i++) {
            if(distance <= segments[i][3]) {
                subVec(counterC, segments[i], segments[i - 1]);
                int[] counterRef;
                return atan2Fixed((counterRef = counterC)[0], counterRef[1]);
            }
        }
        return Integer.MIN_VALUE;
    }

    public static int pathLength(int[][] segments) {
        // Requires at least one point.
        return segments[segments.length - 1][3];
    }

    private static void readObjectTemplates(DataInputStream stream) throws IOException {
        frameTable2 = new int[stream.readShort()][8];
        for(int i = 0; i < frameTable2.length; i++) {
            frameTable2[i][0] = stream.readInt();
            frameTable2[i][1] = stream.readInt();
            frameTable2[i][2] = stream.readShort();
            frameTable2[i][3] = stream.readInt();
            frameTable2[i][4] = stream.readInt();
            frameTable2[i][5] = stream.readInt();
            frameTable2[i][6] = stream.readInt();
            frameTable2[i][7] = stream.readInt();
        }
    }

    private static void readObjects(DataInputStream stream) throws IOException {
        drawOrder = new int[(sprites = new Gangster[stream.readUnsignedByte()]).length];
        for(int i = 0; i < sprites.length; i++) {
            int typeIndex;
            // With profileFlag set, template 0 is replaced by template 1.
            if((typeIndex = stream.readUnsignedByte()) == 0 && profileFlag) {
                typeIndex = 1;
            } 
            Gangster[] spriteArray = sprites;
            int id = frameTable2[typeIndex][0];
            Gangster gangster = new Gangster(id);
            spriteArray[i] = gangster;
            Gangster gangster1 = gangster;
            gangster.slot = i;
            gangster1.typeCode = typeIndex;
            // stats references the template row itself rather than a copy, so a write through one
            // object's stats changes every object built from the same template.
            gangster1.stats = frameTable2[typeIndex];
            gangster1.posX = stream.readShort();
            gangster1.posY = stream.readShort();
            gangster1.tag = stream.readShort();
            gangster1.pathId = stream.readByte();
            drawOrder[i] = i;
        }
        // The first object record always becomes the player.
        player = sprites[0];
        new StringBuffer().append("Objects loaded: ").append(sprites.length).toString();
        // Routes follow the objects in the same stream, so this read order must match the file.
        animationFrames = new int[stream.readShort()][][];
        for(int i = 0; i < animationFrames.length; i++) {
            animationFrames[i] = readPathSegments(stream);
        }
        new StringBuffer().append("Routes loaded: ").append(animationFrames.length).toString();
        // Bodies are refreshed only after every object and route exists and the selection is
        // cleared.
        Gangster.clearSelection();
        for(int i = 0; i < sprites.length; i++) {
            sprites[i].refreshBody();
        }
    }

    public static Gangster findObjectByType(int type) {
        for(int i = 0; i < sprites.length; i++) {
            Gangster gangster;
            // Returns the first object of this kind that is not enabled, or null when all are in
            // use.
            if((gangster = sprites[i]).kind == type && !gangster.isEnabled()) {
                return gangster;
            }
        }
        return null;
    }

    public static Gangster getPlayerTarget() {
        if(player.isIdle()) {
            return Gangster.selected;
        }
        return player;
    }

    private static Gangster findObjectByKind(int typeCode) {
        for(int i = 0; i < sprites.length; i++) {
            // Matches typeCode, the template index, not kind.
            if(sprites[i].typeCode == typeCode) {
                return sprites[i];
            }
        }
        return null;
    }

    public static void retargetObjects(Gangster oldTarget, Gangster newTarget) {
        for(int i = 0; i < sprites.length; i++) {
            Gangster gangster = sprites[i];
            boolean flag = false;
            switch (gangster.kind) {
                case 1:
                case 5:
                case 6:
                case 7:
                    // Only kinds 1, 5, 6, 7, 11 and 12 in clock2 1 are switched to the new
                    // target.
                    flag = gangster.clock2 == 1;
                    break;
                case 11:
                case 12:
                    flag = gangster.clock2 == 1;
                    break;
            }
            if(flag && gangster.targetUnit == oldTarget) {
                gangster.targetUnit = newTarget;
            }
        }
    }

    public static int[][] getRoute(int index) {
        if(index >= 0 && index < animationFrames.length) {
            return animationFrames[index];
        }
        return null;
    }

    private static boolean isFlagAvailable(int index) {
        // An entry is never available until its doneFlags bit is set.
        if(!doneFlags[index]) {
            return false;
        }
        switch(index) {
            case 19:
                if(0 == (Gangster.selected.flags & 0x200)) {
                    return true;
                } else {
                    return false;
                }
            case 20:
                if(0 == (Gangster.selected.flags & 0x400)) {
                    return true;
                } else {
                    return false;
                }
            case 21:
            case 22:
            case 23:
                // Indices 21 to 23 map to bits 3 to 5.
                int bit = (index + 3) - 21;
                if(Gangster.selected.canSee(bit) && Gangster.selected.timer2 != bit) {
                    return true;
                } else {
                    return false;
                }
            default:
                return true;
        }
    }

    private static void drawHeistPanel(Painter painter) {
        painter.setColor(7360139);
        painter.fillRect(5, 48, 231, 206);
        painter.setColor(0);
        painter.drawRect(5, 48, 231, 206);
        drawText(painter, formatMessage(stringTable[461], stringTable[heistTitleId]), 1, 120, 60, 3);
        for (int i = 0; i < labelIds.length; i++) {
            int y = i * 17;
            drawText(painter, stringTable[labelIds[i]], 1, 16, y + 85, 6);
            drawFrame(painter, 985, 216, y + 85);
            drawFrame(painter, checkboxes[i] ? 986 : 987, 216, y + 85);
        }
        drawText(painter, stringTable[5], 4, 122, 241, 3);
    }

    private static void onStateChanged() {
        // currentActor must be non-null here. The heading is set before phase is recomputed, and
        // cursorCol keeps the previous phase.
        if( isDriveObject(currentActor) && player.isIdle() ) {
            Gangster.selected.setHeading(currentActor.stats[3]);
        }
        cursorCol = tier;
        tier = getStateFromObject();
        setMenuValue(0, currentActor.tag);
        setScreen(-1);
        changeScreen(9, true);
    }
    
    private static boolean isDriveObject(Gangster gangster) {
        switch (gangster.stats[7]) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                return false;
        }
    }

    private static int getStateFromObject() {
        if (null == currentActor) {
            return -1;
        }
        // stats[7] values 10 to 14 map to states 0 to 4; values 4, 6 and 7 map to 5.
        switch (currentActor.stats[7]) {
            case 4:
            case 6:
            case 7:
                return 5;
            case 10:
                return 0;
            case 11:
                return 1;
            case 12:
                return 2;
            case 13:
                return 3;
            case 14:
                return 4;
            default:
                return -1;
        }
    }

    public static void startRobbery(boolean hostage, int scoreValue) {
        setScreen(5);
        cameraMode = 1;
        hostageMode = hostage;
        scoreTotal = scoreValue;
        maxDistance = 10000;
        if(!hostageMode) {
            queuePopup(stringTable[464]);
        }
        addGangPower(5, 196608);
        selectMode(176);
    }

    public static void finishHeist(boolean success) {
        setScreen(-1);
        new StringBuffer().append("ActivityMiniHostageDrive_Finish: ").append(success).toString();
        if(!hostageMode) {
            queuePopup(stringTable[success ? 465 : 466]);
            if(success) {
                addScore(20);
            } 
            // upgradeLevels receives the spawn coordinates.
            if(Gangster.selected.findFreeSpot(upgradeLevels, 0)) {
                Gangster.selected.spawnUnit(upgradeLevels[0], upgradeLevels[1]);
                return;
            }
        } else {
            boolean outcome = success;
            // In hostage mode only phase 3, stage 15 has an effect; every other case returns
            // without change.
            switch (tier) {
                case 0:
                    return;
                case 3:
                    boolean stageOutcome = outcome;
                    switch (findActiveQuest()) {
                        case 8:
                            return;
                        case 9:
                            return;
                        case 14:
                            return;
                        case 15:
                            boolean finalOutcome = stageOutcome;
                            if(stageOutcome) {
                                showNumberedMessage(50);
                                applyMode(42);
                                setLimitPercent(5, -100);
                                selectActor(bullet.slot, -1);
                                completeQuest(15);
                                return;
                            }
                            int index = 16;
                            // On failure, sprite 16 becomes kind 3 at the spawn point and follows
                            // the player, but only while the player is idle and a spawn point is
                            // found.
                            if(player.isIdle() && Gangster.selected.findFreeSpot(upgradeLevels, 0)) {
                                Gangster gangster;
                                (gangster = sprites[16]).kind = 3;
                                gangster.setPosition(upgradeLevels[0], upgradeLevels[1]);
                                gangster.setEnabled(true);
                                gangster.startFollow(player);
                            }
                            processStageEvent(15, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    return;
                default:
                    break;
            }
        } 
    }

    private static void readRobberyItems(DataInputStream stream) throws IOException {
        short count;
        animationFrames2 = new int[count = stream.readShort()][][];
        for(int i = 0; i < count; i++) {
            int groupValue = stream.readInt();
            short itemCount = stream.readShort();
            // Item layout: frame id, the group value repeated for each item, then five shape rows.
            animationFrames2[i] = new int[itemCount][7];
            for(int j = 0; j < itemCount; j++) {
                animationFrames2[i][j][0] = stream.readShort();
                animationFrames2[i][j][1] = groupValue;
                for(int k = 0; k < 5; k++) {
                    animationFrames2[i][j][k + 2] = stream.readInt();
                }
            }
        }
        new StringBuffer().append("Robbery items loaded: ").append(count).toString();
        // The drive board is 6 cells wide and 9 high.
        mapWidth = 6;
        mapHeight = 9;
    }

    private static void startDriveMinigame(int startX, int startY) {
        setScreen(6);
        focusIndex = startX;
        cameraMode = 1;
        startIndex = startY;
        finished = false;
        cashTotal = 0;
        currentPart = -1;
        missionTimer = 0;
        blockGrid = new int[10][4];
        // The first piece must be of type 4 or 5; every later piece must be of another type.
        int i = 0;
        while(i < blockGrid.length) {
            // Every group index is a valid type, and rerolling continues until the rule below
            // holds.
            blockGrid[i][2] = randomInt(animationFrames2.length);
            switch(blockGrid[i][2]) {
                case 4:
                case 5:
                    if(i != 0) {
                        continue;
                    }
                    break;
                default:
                    if(i != 0) {
                        break;
                    }
                    continue;
            }
            i++;
        }
        placeNextPiece();
        ready = true;
        retainImage(1);
        selectMode(188);
    }

    private static void drawDriveHud(Painter painter) {
        if(cameraMode == 0) {
            return;
        }
        painter.setColor(0);
        painter.fillRect(0, 0, 240, 320);
        drawFrame(painter, 1291, 0, 0);
        drawText(painter, new StringBuffer().append("$").append(cashTotal).toString(), 4, 122, 16, 3);
        int[] block = blockGrid[currentPart];
        if(finished) {
            drawText(painter, stringTable[458], 3, 122, 36, 3);
        } else {
            int bonus = animationFrames2[block[2]][block[3]][1];
            drawText(painter, new StringBuffer().append("+").append(bonus).toString(), 3, 122, 36, 3);
        }
        if(!finished) {
            painter.setColor(32768);
            // The bar shrinks with fadeStep: 0 gives 151 pixels, 15000 gives 75, 30000 gives 0.
            painter.fillRect(46, 301, 151 * (30000 - fadeStep) / 30000, 10);
            drawText(painter, stringTable[457], 3, 121, 301, 33);
        } 
        painter.translate(53, 54);
        // The loop is inclusive, so the falling piece is drawn too, on 23-pixel cells offset by
        // (53, 54).
        for(int i = 0; i <= currentPart; i++) {
            int[] placed = blockGrid[i];
            Painter painter1 = painter;
            int[] shape = animationFrames2[placed[2]][placed[3]];
            if(-1 != shape[0]) {
                drawFrame(painter1, shape[0], placed[0] * 23, placed[1] * 23);
            } 
        } 
        painter.translate(-53, -54);
        drawHud(painter);
    }

    /**
     * On collision the move is undone, so the piece is unchanged whenever false is returned.
     */
    private static boolean tryMovePiece(int[] piece, int dx, int dy) {
        piece[0] += dx;
        piece[1] += dy;
        if(collidesWithPieces(piece)) {
            piece[0] -= dx;
            piece[1] -= dy;
            return false;
        }
        return true;
    }

    /**
     * Only pieces placed before currentPart are tested, so the moving piece, which sits at
     * blockGrid[currentPart], never collides with itself. A cell above the top edge also counts as
     * a collision.
     */
    private static boolean collidesWithPieces(int[] piece) {
        int[] shape = animationFrames2[piece[2]][piece[3]];
        for(int i = 0; i < 5; i++) {
            for(int j = 0; j < 5; j++) {
                if(isPieceCell(shape, i, j)) {
                    int cellX = i + piece[0];
                    int cellY = j + piece[1];
                    if(cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight) {
                        return true;
                    }
                    for(int k = 0; k < currentPart; k++) {
                        int[] other = blockGrid[k];
                        if(isPieceCell(animationFrames2[other[2]][other[3]], cellX - other[0], cellY - other[1])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Each shape row holds five 4-bit cells, leftmost cell in the highest nibble.
    private static boolean isPieceCell(int[] shape, int x, int y) {
        if(x >= 0 && y >= 0 && x < 5 && y < 5) {
            // Example: x = 0 tests mask 0xf0000 and x = 4 tests 0xf. Shape rows start at index 2
            // because index 0 holds the frame id and index 1 the group value.
            if(0 != (shape[y + 2] & 0xf << 4 * (5 - x - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns the next piece at column mapWidth / 2 - 2, which is 1 on the 6-wide board. Rows from
     * -4 down to 0 are tried, and at each row every form in order; the first fit wins, so a shape
     * with empty top rows can start above the board. If nothing fits, currentPart is restored and
     * false is returned; false is also returned after all ten pieces.
     */
    private static boolean placeNextPiece() {
        if(currentPart + 1 == blockGrid.length) {
            return false;
        }
        currentPart++;
        int[] piece;
        (piece = blockGrid[currentPart])[0] = mapWidth / 2 - 2;
        for(int y = 1; y <= 5; y++) {
            piece[1] = y - 5;
            for(int form = 0; form < animationFrames2[piece[2]].length; form++) {
                piece[3] = form;
                if(!collidesWithPieces(piece)) {
                    return true;
                }
            }
        }
        currentPart--;
        return false;
    }
    private static void initItemSlots() {
        menuSelection = 0;
        firstLine = 0;
        lineCount = 0;
        cursorIndex = 0;
        // Only stats[7] value 9 rebuilds the list; other values leave availableItems as it was.
        switch (currentActor.stats[7]) {
            case 9:
                currentZone = 0;
                heistTitleId = 454;
                int count = 0;
                for (int i = 0; i < itemLabelIds.length; i++) {
                    if (hasAvailableItem(i)) {
                        count++;
                    }
                }
                // A counting pass sizes the array and a second pass fills it in the same order.
                availableItems = new int[count];
                int n = 0;
                for (int i = 0; i < itemLabelIds.length; i++) {
                    if (hasAvailableItem(i)) {
                        availableItems[n] = i;
                        n++;
                    }
                }
                // selectedItem is -1 when no item is available.
                selectedItem = availableItems.length > 0 ? availableItems[0] : -1;
                break;
        }
    }

    private static void drawItemList(Painter painter, boolean useSelected) {
        if (0 == availableItems.length) {
            return;
        }
        int lineHeight = lineHeights[1];
        // Visible rows are 184 / lineHeight, so lineHeights[1] must be nonzero.
        endLine = firstLine + 184 / lineHeight; 
        int drawn = 0;
        for (int i = 0; i < flagTable.length; i++) {
            boolean match;
            if (useSelected) {
                int entry = i;
                match = flagTable[entry][0] == currentZone && weaponTypeForSlot(entry) == availableItems[cursorIndex] && doneFlags[entry];
            } else {
                int entry = i;
                match = flagTable[entry][0] == currentZone && weaponTypeForSlot(entry) == selectedItem && restoredIds[weaponIndexForSlot(entry)] > 0;
            }
            if(match && drawn >= firstLine && drawn < endLine) {
                int y = 73 + (drawn - firstLine) * lineHeight;
                if(drawn == menuSelection) {
                    painter.setColor(12497920);
                    painter.fillRect(14, y, 205, lineHeight);
                    
                    // The focused entry and lineCount are set while drawing, so input that reads
                    // them sees the last painted frame.
                    focusedMenuIndex = i;
                } 
                drawText(painter, stringTable[flagTable[i][4]], 1, 17, y, 20);
                if (useSelected) {
                    drawText(painter, new StringBuffer().append("$").append(flagTable[i][1]).toString(), 1, 216, y, 24);
                } 
                drawn++;
            } 
        } 
        lineCount = drawn;
        endLine = Math.min(endLine, lineCount);
        drawFrame(painter, 1110, 224, 163);
        int range;
        // The range > 0 check keeps the scroll thumb from dividing by zero.
        if((range = lineCount - (endLine - firstLine)) > 0) {
            drawFrame(painter, 1108, 224, 70 + 186 * firstLine / range);
        } 
    }

    private static void drawItemNames(Painter painter) {
        for(int i = 0; i < availableItems.length; i++) {
            drawFrame(painter, cursorIndex == i ? 1123 : 1124, 33 + i * 41, 54);
            drawFrame(painter, itemLabelIds[availableItems[i]], 33 + i * 41, 54);
        } 
    }

    private static boolean hasAvailableItem(int item) {
        for (int i = 0; i < restoredIds.length; i++) {
            int itemSlot;
            // An item counts only when its slot index is non-negative and its stock is positive.
            if ((itemSlot = links[i][0]) >= 0 && item == links[i][1] && restoredIds[i] > 0) {
                return true;
            } 
        } 
        return false;
    }

    /**
     * Moves the value held in scratch back into restoredIds for this slot and zeroes scratch. A
     * negative slot means none.
     */
    private static void releaseSlot(int slot) {
        if (slot < 0) {
            return;
        }
        int index = links[slot][0];
        restoredIds[slot] = scratch[index];
        scratch[index] = 0;
    }

    private static void moveSlot(int slot, int target) {
        releaseSlot(slot);
        int targetSlot = target;
        if (target >= 0) {
            int index = links[targetSlot][0];
            scratch[index] = restoredIds[targetSlot];
            restoredIds[targetSlot] = 0;
        } 
        // The current route follows the moved slot, and menu value 6 is updated to match.
        if (slot == Gangster.currentRoute) {
            Gangster.currentRoute = target;
            setMenuValue(6, Gangster.currentRoute);
        } 
    }

    private static boolean isTickLimitReached() {
        if(animFrame2 >= 1500) {
            return true;
        }
        return false;
    }

}
