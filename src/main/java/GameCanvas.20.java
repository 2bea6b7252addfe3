import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the main loop on its own thread. All game state lives in static fields, and the
 * constructor stores itself in instance, so only one canvas is expected at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Display display;
    public static long lastTickTime;
    public static Painter painter;
    public static boolean paused;
    public static boolean busy;
    public static boolean dirty;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static int frameDelay = 10;
    public static boolean loading;
    public static boolean ended = false;
    public static int[] bounds = new int[5];
    public static int[] upgradeLevels = new int[3];
    public static int[][] levelGrid;
    public static SpriteImage[][] imageSets;
    public static SpriteImage[] entityPool;
    public static String[] stringTable;
    public static int[] hitCounts;
    public static boolean loaded;
    public static int[] lineHeights;
    public static int[] levelCounts;
    public static short[][][] tileClip;
    public static boolean autoSave = true;
    public static boolean soundOn2 = true;
    public static String playerName;
    public static boolean profileFlag;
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
    public static int[][] flagTable;
    public static int[] scratch;
    public static boolean[] doneFlags;
    public static int[][] bodyGrid;
    public static Gangster menuScreen = null;
    public static Gangster actor = null;
    public static Gangster enemyA = null;
    public static Gangster enemyB = null;
    public static Gangster menuSave = null;
    public static Gangster bossActor = null;
    public static Gangster menuHelp = null;
    public static Gangster bossSprite = null;
    public static Gangster coin = null;
    public static Gangster bossTarget = null;
    public static Gangster hintPanel = null;
    public static Gangster dialogPanel2 = null;
    public static Gangster infoPanel = null;
    public static Gangster coinSprite = null;
    public static Gangster menuStats = null;
    public static Gangster ballSprite = null;
    public static Gangster bestSlide = null;
    public static Gangster ally2 = null;
    public static Gangster healer = null;
    public static int tier;
    public static int cursorCol;
    public static byte[] saveBuffer;
    public static byte[] saveBuffer2;
    public static boolean soundEnabled;
    public static int[] restoredIds;
    public static int[][] links;
    public static int hoverIndex;
    public static int pendingIndex;
    public static boolean busy2 = false;
    public static int gameState = -1;
    public static int currentScreen = 0;
    public static boolean inputBlocked = false;
    public static boolean dialogOpen = false;
    public static int elapsed;
    public static String message;
    public static boolean editing;
    public static long startTime;
    public static int infoWidth;
    public static int infoHeight;
    public static int infoGap;
    public static Vector actorList = new Vector<>();
    public static short mapOriginX;
    public static byte[] tileFlags;
    public static Gangster[] sprites;
    public static Gangster player;
    public static int activeMode;
    public static int cameraMode;
    public static int fadeStep;
    public static int[][][] animationFrames2;
    public static int moveStartX;
    public static int moveStartY;
    public static int moveStartZ;
    public static int moveSpeed;
    public static int[][] sceneData;
    public static boolean[] visited;
    public static int[][] spriteGrid;
    public static int[][] enemyTable;
    public static int[][] gearTables;

    /**
     * Resets to 4 every area flag whose value is timerId + 4. For example, timerId 3 resets each
     * entry that holds 7.
     */
    private static void refreshTimers(final int timerId, final int extra) {
        for (int i = 0; i < GameCanvas.tileFlags.length; ++i) {
            if (timerId == GameCanvas.tileFlags[i] - 4) {
                GameCanvas.tileFlags[i] = 4;
            }
        }
    }
    
    private static void selectActor(final int index, final int extra) {
        // An index of -1 retargets to null instead of a sprite.
        retargetObjects((index == -1) ? null : GameCanvas.sprites[index], null);
    }
    
    private static void switchScreen(final int screen) {
        setScreen(screen);
    }
    
    private static void updatePlayer() {
        if (GameCanvas.player.isIdle()) {
            GameCanvas.player.dropSelected();
        }
    }
    
    /**
     * Acts only on actors of type 25 or 41. Unblocking always applies, but blocking is skipped
     * while Gangster.paused is set.
     */
    private static void setVehicleState(final boolean blocked) {
        for (int i = 0; i < GameCanvas.sprites.length; ++i) {
            final Gangster actor = GameCanvas.sprites[i];
            if (actor.typeCode == 25 || actor.typeCode == 41) {
                if (!blocked || !Gangster.paused) {
                    actor.setBlocked(blocked);
                }
            }
        }
    }
    
    private static Gangster findPlayer() {
        // Gives Gangster.selected only while the player is idle, otherwise null.
        return GameCanvas.player.isIdle() ? Gangster.selected : null;
    }
    
    private static boolean isVehicleType(final Gangster actor) {
        return actor.typeCode == 38 || actor.typeCode == 39;
    }
    
    private static void setLoadStep(final int index, final int multiplier) {
        final int itemId = GameCanvas.links[index][0];
        // Column 0 holds the item id and column 5 the base quantity. For example, a base of 3 with
        // multiplier 2 adds 6.
        final int quantity = GameCanvas.links[index][5] * multiplier;
        addItemInternal(itemId, quantity, false);
    }
    
    private static void markDone(final int index) {
        // Offsets the index by 18, so index 0 marks doneFlags[18].
        GameCanvas.doneFlags[index + 21 - 3] = true;
    }
    
    // Remembers the current phase in cursorCol before switching to the new one.
    private static void enterMode(final int newPhase, final int value, final int value2) {
        setMenuValue(4, value);
        setMenuValue(5, value2);
        // This must run before phase is overwritten, or the previous phase is lost.
        GameCanvas.cursorCol = GameCanvas.tier;
        GameCanvas.tier = newPhase;
        changeScreen(9, true);
    }
    
    /**
     * Stores the start position and speed of the move, resets fadeStep, and sets bit 0x4000 on the
     * player before switching to screen 10 with camera mode 1.
     */
    private static void beginMoveTo(final int startX, final int startY, final int startZ, final int speed) {
        GameCanvas.fadeStep = 0;
        GameCanvas.moveSpeed = speed;
        GameCanvas.moveStartX = startX;
        GameCanvas.moveStartY = startY;
        GameCanvas.moveStartZ = startZ;
        final Gangster actor = GameCanvas.player;
        actor.flags |= 0x4000;
        setScreen(10);
        GameCanvas.cameraMode = 1;
    }
    
    private static void markTableDone(final int index) {
        GameCanvas.doneFlags[GameCanvas.links[index][0]] = true;
    }
    
    private static void triggerActorEvent(final int id) {
        Gangster.hasRouteTo(id);
    }
    
    private static void setActorValue(final int index, final int actionIndex) {
        GameCanvas.sprites[index].actionIndex = actionIndex;
    }
    
    private static void linkActors(final int index, final int otherIndex) {
        final Gangster actor = GameCanvas.sprites[index];
        // Kinds 1, 5, 6 and 7 start a chase and then fall into default and return. Kinds 8, 11 and
        // 12 become type 11 and follow the other actor. Every other kind is left unchanged.
        switch (actor.kind) {
            case 1:
            case 5:
            case 6:
            case 7: {
                actor.startChase(GameCanvas.sprites[otherIndex]);
            }
            default: {
                return;
            }
            case 8:
            case 11:
            case 12: {
                actor.setType(11);
                actor.followUnit(GameCanvas.sprites[otherIndex], 0);
            }
        }
    }
    
    private static void attachActor(final int index, final int otherIndex) {
        final Gangster actor = GameCanvas.sprites[index];
        // Kinds 5 and 7 take the other actor's targetIndex and become its companions, then fall
        // into default and return. Kinds 8, 11 and 12 become type 11 and trail it.
        switch (actor.kind) {
            case 5:
            case 7: {
                actor.setupAs(GameCanvas.sprites[otherIndex].tag);
                actor.setCompanion(GameCanvas.sprites[otherIndex]);
            }
            default: {
                return;
            }
            case 8:
            case 11:
            case 12: {
                actor.setType(11);
                actor.startTrailing(GameCanvas.sprites[otherIndex]);
            }
        }
    }
    
    private static void resetActor(final int index) {
        final Gangster actor = GameCanvas.sprites[index];
        switch (actor.kind) {
            case 5:
            case 7: {
                actor.setCompanion(null);
                break;
            }
            // Kind 11 stops trailing and takes its type back from stats[0].
            case 11: {
                actor.stopTrailing();
                actor.setType(actor.stats[0]);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    private static void setActorAnimation(final int index, final int speed) {
        final Gangster actor = GameCanvas.sprites[index];
        // Mode, target speed and flag 0x2000 are applied only when followRoute succeeds.
        if (actor.followRoute()) {
            actor.setMode(2);
            actor.targetSpeed = speed;
            actor.flags |= 0x2000;
        }
    }
    
    private static void activateActor(final int index) {
        // While activeMode is 5, the heist is finished with false before the actor is activated.
        if (5 == GameCanvas.activeMode) {
            finishHeist(false);
        }
        final Gangster actor = GameCanvas.sprites[index];
        Gangster.gear = 1;
        actor.setMode(1);
    }
    
    /**
     * Builds palette variants from retained base images, then releases each base image once its
     * variants exist. The updateTimeStep values move the progress from 500 to 950.
     */
    private static void setupTables() {
        retainImage(3);
        retainImage(0);
        retainImage(6);
        retainImage(8);
        updateTimeStep(500);
        // The first palette source is image 8 in fullscreen and image 6 otherwise.
        final int n = GameCanvas.profileFlag ? 8 : 6;
        final int n2 = 11;
        final int n3 = n;
        final int n4 = n2;
        loadPaletteImage(n3, n4);
        loadPaletteImage(6, 12);
        loadPaletteImage(6, 13);
        loadPaletteImage(8, 12);
        updateTimeStep(550);
        releaseImage(6);
        releaseImage(8);
        retainImage(5);
        retainImage(7);
        retainImage(4);
        retainImage(12);
        retainImage(11);
        updateTimeStep(600);
        retainImage(13);
        retainImage(16);
        retainImage(18);
        retainImage(25);
        retainImage(27);
        retainImage(31);
        retainImage(29);
        retainImage(33);
        updateTimeStep(650);
        for (int i = 1; i < 4; ++i) {
            loadPaletteImage(18, i);
        }
        releaseImage(18);
        updateTimeStep(700);
        for (int j = 1; j < 4; ++j) {
            loadPaletteImage(5, j);
        }
        releaseImage(5);
        updateTimeStep(800);
        for (int k = 1; k < 4; ++k) {
            loadPaletteImage(7, k);
        }
        releaseImage(7);
        updateTimeStep(900);
        for (int l = 1; l < 4; ++l) {
            loadPaletteImage(13, l);
        }
        releaseImage(13);
        updateTimeStep(950);
        // Row 0 starts as a copy of the pool. Slots 18, 5, 7 and 13 are then replaced with their
        // row 1 entries, because those base images were released above.
        for (int n5 = 0; n5 < GameCanvas.imageSets[0].length; ++n5) {
            GameCanvas.imageSets[0][n5] = GameCanvas.entityPool[n5];
        }
        GameCanvas.imageSets[0][18] = GameCanvas.imageSets[1][18];
        GameCanvas.imageSets[0][5] = GameCanvas.imageSets[1][5];
        GameCanvas.imageSets[0][7] = GameCanvas.imageSets[1][7];
        GameCanvas.imageSets[0][13] = GameCanvas.imageSets[1][13];
    }
    
    public GameCanvas(final MIDlet midlet) {
        this.setFullScreenMode(true);
        // The painter always uses a fixed 240 by 320 surface.
        GameCanvas.painter = new Painter(240, 320);
        GameCanvas.instance = this;
        GameCanvas.midlet = midlet;
        (GameCanvas.display = Display.getDisplay(midlet)).setCurrent(this);
    }

    /**
     * Reads the number of script flags and allocates flagsLocked with it. resetGame clears the
     * flags, and the save record stores them.
     */
    private static void loadAreas(final DataInputStream dataInputStream) throws IOException {
        GameCanvas.visited = new boolean[dataInputStream.readShort()];
    }

    /**
     * Reads the gear tables: a short count, then seven ints per table, the speeds of gears 0 to
     * 6. A vehicle template's column 6 picks its table.
     */
    private static void loadBodies(final DataInputStream dataInputStream) throws IOException {
        GameCanvas.gearTables = new int[dataInputStream.readShort()][7];
        for (int i = 0; i < GameCanvas.gearTables.length; ++i) {
            for (int j = 0; j < 7; ++j) {
                GameCanvas.gearTables[i][j] = dataInputStream.readInt();
            }
        }
    }

    /**
     * Reads the script messages: a short count, then per message three shorts, the speaker's
     * text id, the portrait frame (-1 for none) and the message text id.
     */
    private static void loadCounters(final DataInputStream dataInputStream) throws IOException {
        GameCanvas.sceneData = new int[dataInputStream.readShort()][3];
        for (int i = 0; i < GameCanvas.sceneData.length; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameCanvas.sceneData[i][j] = dataInputStream.readShort();
            }
        }
    }

    /**
     * Reads every section of /bin.all in one fixed sequence. The stream has no section markers, so
     * the call order must follow the file layout. Any Throwable is passed to rethrow.
     */
    public static void loadGameData() {
        try {
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/bin.all"));
            readPalettes(dataInputStream);
            readSprites(dataInputStream);
            readStringTable(dataInputStream);
            GameCanvas.loading = false;
            final String appProperty = GameCanvas.midlet.getAppProperty("Gore");
            // The Gore property turns dirty2 on when it is "on" in any letter case. Without it,
            // cheatEnabled is cleared when the save is loaded.
            if (null != appProperty && appProperty.toLowerCase().equals("on")) {
                GameCanvas.loading = true;
            }
            String appProperty2 = GameCanvas.midlet.getAppProperty("MIDlet-Version");
            if (null == appProperty2) {
                // A missing MIDlet-Version falls back to "1.0" before it is formatted into string
                // 61.
                appProperty2 = "1.0";
            }
            GameCanvas.stringTable[61] = formatMessage(GameCanvas.stringTable[61], appProperty2);
            leaveScreen(1, true);
            readOps(dataInputStream);
            allocatePaletteCache();
            updateTimeStep(100);
            final DataInputStream dataInputStream2 = dataInputStream;
            final DataInputStream dataInputStream3 = dataInputStream;
            // Three nested levels, each prefixed by a short count. For example, counts 2, then 3
            // and 4 give two clips of three and four short arrays.
            final short[][][] clipData = new short[dataInputStream2.readShort()][][];
            for (int n = 0; n < clipData.length; ++n) {
                final int n2 = n;
                final DataInputStream dataInputStream4 = dataInputStream3;
                final short[][] array = new short[dataInputStream3.readShort()][];
                for (int n3 = 0; n3 < array.length; ++n3) {
                    final int n4 = n3;
                    final DataInputStream dataInputStream5 = dataInputStream4;
                    final short[] array2 = new short[dataInputStream4.readShort()];
                    for (int i = 0; i < array2.length; ++i) {
                        array2[i] = dataInputStream5.readShort();
                    }
                    array[n4] = array2;
                }
                clipData[n2] = array;
            }
            GameCanvas.tileClip = clipData;
            new StringBuffer().append(GameCanvas.tileClip.length).append(" clips loaded").toString();
            loadSounds(dataInputStream);
            updateTimeStep(200);
            loadItems(dataInputStream);
            loadQuests(dataInputStream);
            loadGangs(dataInputStream);
            loadEffects(dataInputStream);
            readObjectTemplates(dataInputStream);
            loadWeapons(dataInputStream);
            loadAreas(dataInputStream);
            loadBodies(dataInputStream);
            readRobberyItems(dataInputStream);
            loadCounters(dataInputStream);
            loadStrings(dataInputStream);
            dataInputStream.close();
            updateTimeStep(300);
            // These tables are allocated before resetGame2 runs.
            GameCanvas.spriteGrid = new int[40][5];
            GameCanvas.enemyTable = new int[60][5];
            resetGame();
            // Restore settings and progress from the record store; 29 marks a valid save.
            try {
                final RecordStore open = RecordStore.openRecordStore("saintsrow2", true);
                byte[] array3 = null;
                try {
                    // A missing record leaves array3 null, so the state set by resetGame2 stays in
                    // place.
                    array3 = open.getRecord(1);
                }
                catch (Exception ex2) {}
                open.closeRecordStore();
                if (null != array3) {
                    final DataInputStream dataInputStream6 = new DataInputStream(new ByteArrayInputStream(array3));
                    // The record has no field tags, so every read below depends on this exact
                    // order. A different first byte skips the whole record.
                    if (29 == dataInputStream6.readByte()) {
                        GameCanvas.soundOn2 = dataInputStream6.readBoolean();
                        GameCanvas.musicOn = dataInputStream6.readBoolean();
                        GameCanvas.ended = dataInputStream6.readBoolean();
                        if (!GameCanvas.loading) {
                            GameCanvas.ended = false;
                        }
                        final DataInputStream dataInputStream7 = dataInputStream6;
                        GameCanvas.busy2 = dataInputStream6.readBoolean();
                        final DataInputStream dataInputStream8 = dataInputStream7;
                        GameCanvas.playerName = dataInputStream7.readUTF();
                        GameCanvas.cashAmount = dataInputStream8.readInt();
                        GameCanvas.playerLevel = dataInputStream8.readInt();
                        GameCanvas.profileFlag = dataInputStream8.readBoolean();
                        GameCanvas.cash = dataInputStream8.readInt();
                        GameCanvas.frame = dataInputStream8.readInt();
                        GameCanvas.healthValue = dataInputStream8.readInt();
                        GameCanvas.ammoValue = dataInputStream8.readInt();
                        GameCanvas.missionIndex = dataInputStream8.readInt();
                        final DataInputStream dataInputStream9 = dataInputStream7;
                        // Reads one byte per gang into gangPower, counted by gangs.length.
                        for (int j = 0; j < GameCanvas.gangs.length; ++j) {
                            GameCanvas.gangPower[j] = dataInputStream9.readByte();
                        }
                        final DataInputStream dataInputStream10 = dataInputStream7;
                        for (int k = 0; k < GameCanvas.bodyGrid.length; ++k) {
                            GameCanvas.bodyGrid[k][0] = dataInputStream10.readByte();
                        }
                        final DataInputStream dataInputStream11 = dataInputStream7;
                        // Each flagTable entry stores a byte followed by a boolean.
                        for (int l = 0; l < GameCanvas.flagTable.length; ++l) {
                            GameCanvas.scratch[l] = dataInputStream11.readByte();
                            GameCanvas.doneFlags[l] = dataInputStream11.readBoolean();
                        }
                        final DataInputStream dataInputStream12 = dataInputStream7;
                        GameCanvas.tier = dataInputStream7.readByte();
                        GameCanvas.cursorCol = dataInputStream12.readByte();
                        GameCanvas.soundEnabled = dataInputStream12.readBoolean();
                        // readFully fills saveBuffer to its current length, so the buffer has to
                        // be allocated before this point.
                        dataInputStream12.readFully(GameCanvas.saveBuffer);
                        // A short length prefix comes first. A length of 0 is stored as null.
                        GameCanvas.saveBuffer2 = new byte[dataInputStream12.readShort()];
                        dataInputStream12.readFully(GameCanvas.saveBuffer2);
                        if (GameCanvas.saveBuffer2.length == 0) {
                            GameCanvas.saveBuffer2 = null;
                        }
                        final DataInputStream dataInputStream13 = dataInputStream7;
                        GameCanvas.hoverIndex = dataInputStream7.readInt();
                        GameCanvas.pendingIndex = dataInputStream13.readInt();
                        final DataInputStream dataInputStream14 = dataInputStream7;
                        // Reads no more entries than flagsLocked holds.
                        for (int min = Math.min(dataInputStream7.readShort(), GameCanvas.visited.length), n5 = 0; n5 < min; ++n5) {
                            GameCanvas.visited[n5] = dataInputStream14.readBoolean();
                        }
                        final DataInputStream dataInputStream16 = dataInputStream7;
                        final int[] restoredIds = new int[dataInputStream7.readShort()];
                        for (int n6 = 0; n6 < restoredIds.length; ++n6) {
                            restoredIds[n6] = dataInputStream16.readInt();
                        }
                        GameCanvas.restoredIds = restoredIds;
                    }
                    dataInputStream6.close();
                }
            }
            catch (Exception value) {
                value.toString();
                resetGame();
            }
            GameCanvas.lastTickTime = System.currentTimeMillis();
            updateTimeStep(400);
            setupTables();
            updateTimeStep(1000);
            GameCanvas.autoSave = false;
            GameCanvas.message = null;
            GameCanvas.infoWidth = 68;
            GameCanvas.infoHeight = 8;
            GameCanvas.infoGap = 9;
            changeScreen(8, false);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    public static void setPaused(final boolean pause) {
        // Once stopping has begun, pause requests are ignored.
        if (GameCanvas.dirty) {
            return;
        }
        GameCanvas.paused = pause;
        // Pausing after state 2 also stops all sounds and opens the dialog.
        if (pause && GameCanvas.gameState > 2) {
            stopAllSounds();
            GameCanvas.dialogOpen = true;
        }
    }
    
    public final void startLoop() {
        // Runs the loop on the caller's thread rather than starting a new one.
        this.run();
    }
    
    public static void stopGame() {
        GameCanvas.paused = false;
        // Setting busy3 ends the run loop. Clearing paused keeps that loop from sleeping, so it
        // reaches the exit without delay.
        GameCanvas.dirty = true;
        saveGame();
    }
    
    public final void run() {
        // Registers this thread with JJMIDlet.threads.
        JJMIDlet.threads.addElement(Thread.currentThread());
        try {
            while (!GameCanvas.dirty) {
                // paused2 holds the last state already acted on, so each pause or resume
                // transition is handled once.
                if (GameCanvas.paused != GameCanvas.busy) {
                    if (GameCanvas.paused) {
                        stopSounds(false);
                        clearFlags();
                    }
                    else {
                        stopSounds(true);
                        // Resetting the tick time keeps the time spent paused from counting as one
                        // long frame.
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                    }
                    GameCanvas.busy = GameCanvas.paused;
                }
                if (GameCanvas.paused) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception ex) {}
                    // Kept current while paused so resuming does not see a large gap.
                    GameCanvas.lastTickTime = System.currentTimeMillis();
                }
                else {
                    int elapsed = 0;
                    long currentTimeMillis;
                    // Wait until at least frameDelay ms have passed since the last tick.
                    do {
                        Thread.yield();
                    } while ((elapsed = (int)((currentTimeMillis = System.currentTimeMillis()) - GameCanvas.lastTickTime)) < GameCanvas.frameDelay);
                    // Caps a frame at 100 ms. For example, a 350 ms stall advances the game by
                    // only 100.
                    if (elapsed > 100) {
                        elapsed = 100;
                    }
                    GameCanvas.lastTickTime = currentTimeMillis;
                    final int n = elapsed;
                    // A pending screen change takes this tick instead of the state update, and it
                    // is cleared once handled.
                    if (0 != GameCanvas.currentScreen) {
                        leaveScreen(GameCanvas.currentScreen, GameCanvas.inputBlocked);
                        GameCanvas.currentScreen = 0;
                    }
                    else if (!GameCanvas.inputBlocked && !GameCanvas.dialogOpen) {
                        switch (GameCanvas.gameState) {
                            case 3: {
                                GameCanvas.elapsed += n;
                                if (!isFirstSoundPlaying(0)) {
                                    playSound(0);
                                    break;
                                }
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:
                            case 8: {
                                if (GameCanvas.autoSave && !isFirstSoundPlaying(0)) {
                                    playSound(0);
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                // Outside editing, a pending character is appended only once 1000
                                // ms have passed since startTime.
                                if (!GameCanvas.editing && (int)(GameCanvas.lastTickTime - GameCanvas.startTime) >= 1000) {
                                    appendPendingChar();
                                }
                                if (!isFirstSoundPlaying(0)) {
                                    playSound(0);
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                // Only state 9 passes the frame time on for a game update. State 3
                                // adds it to elapsed.
                                updateFrame(n);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // Keys and repaint run on every unpaused tick, even while input is blocked or
                    // a dialog is open.
                    handleKeys();
                    repaintCanvas();
                }
            }
            saveGame();
            JJMIDlet.quit(false);
        }
        catch (NullPointerException ex2) {
            return;
        }
    }
}
