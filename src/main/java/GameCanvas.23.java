import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /** MIDlet used for app properties and platform requests. */
    public static MIDlet midlet;

    /** Canvas instance repainted by repaintCanvas(). */
    public static GameCanvas instance;

    public static boolean musicOn = true;

    public static boolean[] clearedFlags = new boolean[20];

    public static int clearedCount = 0;

    public static boolean ended = false;

    /** Text strings looked up by getText(). */
    public static String[] stringTable;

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

    /** One value per entry of gangs. */
    public static int[] gangPower;

    public static int[][] flagTable;

    /** One value per entry of flagTable. */
    public static int[] scratch;

    /** One flag per entry of flagTable. */
    public static boolean[] doneFlags;

    public static int[][] bodyGrid;

    public static Gangster cutsceneScreen = null;

    public static Gangster endScreen = null;

    public static Gangster cursorObj = null;

    public static Gangster buttonPanel = null;

    public static int[][] levelSpawns;

    public static int tier;

    public static int cursorCol;

    public static byte[] saveBuffer;

    public static byte[] saveBuffer2;

    public static boolean soundEnabled;

    /** Cardinal direction offsets (dx, dy) for grid adjacency. */
    public static int[][] cardinalOffsets;

    public static int[] restoredIds;

    public static int hoverIndex;

    public static int pendingIndex;

    static {
        cardinalOffsets = new int[4][];
        // The order is up, right, down, left, with y growing downward.
        cardinalOffsets[0] = new int[] { 0, -1 };
        cardinalOffsets[1] = new int[] { 1, 0 };
        cardinalOffsets[2] = new int[] { 0, 1 };
        cardinalOffsets[3] = new int[] { -1, 0 };
    }

    public static boolean busy2 = false;

    public static String message;

    public static int fontIndex;

    /** Text id passed to the screen opened by changeScreen(8, ...). */
    public static int infoWidth;

    /** Text id passed to the screen opened by changeScreen(8, ...). */
    public static int infoHeight;

    public static int infoGap;

    public static boolean[] visited;

    /** Index selecting the text variant in TextTable. */
    public static int bank = 0;

    /** Set when the "GameLinkEnabled" app property is TRUE. */
    public static boolean gameLinkEnabled = false;

    /** Set when the "Demo" app property is TRUE. */
    public static boolean demoEnabled = false;

    /** URL from the "BuyGameURL" app property. */
    public static String buyUrl = null;

    private static void clearFlags() {
        for (int i = 0; i < clearedFlags.length; i++) {
            clearedFlags[i] = false;
        }
        clearedCount = 0;
    }

    /** Repaints the canvas and waits for the paint to finish. */
    private static void repaintCanvas() {
        instance.repaint();
        // serviceRepaints blocks until the paint finishes, so state changed after this call can't
        // show up in that frame.
        instance.serviceRepaints();
    }

    /** Save current game state to RMS. */
    private static void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Field order here is the save record layout, starting with a constant first byte, so
            // a loader must read the same fields in the same order.
            dos.writeByte(29);
            dos.writeBoolean(soundOn2);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(ended);
            dos.writeBoolean(busy2);
            // writeUTF throws on a null playerName, and the catch below drops the whole save
            // without a trace.
            dos.writeUTF(playerName);
            dos.writeInt(cashAmount);
            dos.writeInt(playerLevel);
            dos.writeBoolean(profileFlag);
            dos.writeInt(cash);
            dos.writeInt(frame);
            dos.writeInt(healthValue);
            dos.writeInt(ammoValue);
            dos.writeInt(missionIndex);

            for (int i = 0; i < gangs.length; i++) {
                // writeByte keeps only the low 8 bits, so each value survives only within a byte's
                // range. gangPower must have at least gangs.length entries.
                dos.writeByte(gangPower[i]);
            }
            for (int i = 0; i < bodyGrid.length; i++) {
                // Only column 0 of each bodyGrid row is stored.
                dos.writeByte(bodyGrid[i][0]);
            }
            for (int i = 0; i < flagTable.length; i++) {
                dos.writeByte(scratch[i]);
                dos.writeBoolean(doneFlags[i]);
            }

            dos.writeByte(tier);
            dos.writeByte(cursorCol);
            dos.writeBoolean(soundEnabled);
            // saveBuffer is written with no length prefix, so a reader must already know its size.
            dos.write(saveBuffer);

            // A null buffer is saved as length 0, so a reader always finds a length field here.
            if (saveBuffer2 == null) saveBuffer2 = new byte[0];
            // writeShort keeps only the low 16 bits of the length.
            dos.writeShort(saveBuffer2.length);
            dos.write(saveBuffer2);

            dos.writeInt(hoverIndex);
            dos.writeInt(pendingIndex);

            dos.writeShort(visited.length);
            for (int i = 0; i < visited.length; i++) {
                dos.writeBoolean(visited[i]);
            }

            int[] ids = restoredIds;
            dos.writeShort(ids.length);
            for (int i = 0; i < ids.length; i++) {
                dos.writeInt(ids[i]);
            }

            byte[] saveData = baos.toByteArray();

            // Deleting first leaves the store with only this one record. The delete fails when no
            // store exists yet, which is ignored.
            try { RecordStore.deleteRecordStore("saintsrow2"); } catch (Exception _e) {}
            RecordStore rs = RecordStore.openRecordStore("saintsrow2", true);
            rs.addRecord(saveData, 0, saveData.length);
            rs.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    /** Get text string by index — uses the string table or TextTable. */
    private static String getText(int id) {
        // Ids inside the string table always win. Only other ids reach the special cases below.
        if (id >= 0 && id < stringTable.length) {
            return stringTable[id];
        }
        if (id == 1200) {
            return TrialMessages.warningTexts[bank];
        }
        if (id == 999) {
            return TrialMessages.moreGamesLabels[bank];
        }
        // Remaining ids index rows from 666, so 669 reads row 3. An id below 666 outside the
        // string table throws ArrayIndexOutOfBoundsException.
        return TrialMessages.trialButtonLabels[id - 666][bank];
    }

    /** Read app properties (GameLinkEnabled, Demo). */
    public static void readAppProperties() {
        String glEnabled = midlet.getAppProperty("GameLinkEnabled");
        // The match ignores case. The flag is only ever set here, never cleared.
        if (glEnabled != null && glEnabled.toUpperCase().equals("TRUE")) {
            gameLinkEnabled = true;
        }
        String demo = midlet.getAppProperty("Demo");
        if (demo != null && demo.toUpperCase().equals("TRUE")) {
            demoEnabled = true;
        }
    }

    /** Open URL using platformRequest. */
    private static boolean openPlatformUrl(String url) {
        int status = 0;
        try {
            // Any exception from platformRequest is reported as false.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops the timer and switches to screen 8 with text ids 669 and 667. */
    public static void resetGameState() {
        CountdownTimer.stop();
        message = "";
        // These fields are set before changeScreen so screen 8 finds them when it opens.
        infoWidth = 669;
        infoHeight = 667;
        infoGap = 11;
        changeScreen(8, false);
    }

    /** Starts the buy flow with the "BuyGameURL" app property. */
    private static void openBuyPage() {
        String url = midlet.getAppProperty("BuyGameURL");
        startBuyFlow(url);
    }

    /** Stores the buy URL and switches to screen 8 with text id 1200. */
    private static void startBuyFlow(String url) {
        buyUrl = url;
        message = "";
        infoWidth = 1200;
        infoHeight = 5;
        infoGap = 10;
        changeScreen(8, false);
    }

    /** Throws any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape undeclared. The return type allows
        // writing "throw rethrow(e)".
        throw (T) thrown;
    }
}
