/*
 * Writes a distinct value into each saved scalar and array from the main menu. It then lets the
 * emulator's destroyApp trigger a save, restarts the game and compares every field with what was
 * written. Next it raises the stored record's first byte and restarts again, expecting the
 * new-game defaults instead of the saved data. The order matters: values are set before the save,
 * and the record is edited only after the game has ended and before the next start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The save record's layout: every field saveGame writes is read back into the same field on the
 * next start, and a record whose first byte is another layout's is ignored.
 */
public class SaveLayoutTest {

    @Test
    public void everySavedFieldComesBackAndAnotherLayoutIsIgnored() throws Exception {
        Game.start("game.jad");
        SaveTest.toMainMenu();
        // A distinct value in every saved field, as a long game with changed settings leaves them.
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("vibrationOn", false);
        saved.put("musicOn", false);
        saved.put("goreOn", true);
        saved.put("hasSavedGame", true);
        saved.put("playerName", "Zed");
        // Consecutive values 11 to 19, so a field read back into a neighbour's slot shows up as
        // the wrong number.
        int value = 11;
        for (String name : new String[] {"cashAmount", "playerLevel", "cash", "frame", "healthValue", "ammoValue",
            "missionIndex", "hoverIndex", "garageCarPalette"}) {
            saved.put(name, value++);
        }
        saved.put("tier", 4);
        saved.put("cursorCol", 3);
        saved.put("profileFlag", true);
        saved.put("tutorialChosen", true);
        saved.put("saveBuffer", new byte[] {1, 2, 3, 4, 5, 6});
        saved.put("sceneSnapshot", new byte[] {7, 8, 9});
        for (Map.Entry<String, Object> field : saved.entrySet()) {
            Game.set(field.getKey(), field.getValue());
        }
        int[] gangPower = (int[]) Game.get("gangPower");
        int[] scratch = (int[]) Game.get("scratch");
        int[][] bodyGrid = (int[][]) Game.get("bodyGrid");
        boolean[] doneFlags = (boolean[]) Game.get("doneFlags");
        boolean[] visited = (boolean[]) Game.get("visited");
        int[] restoredIds = (int[]) Game.get("restoredIds");
        // Each array gets its own pattern by index, so a swapped or shifted array fails its
        // comparison.
        for (int i = 0; i < gangPower.length; i++) {
            gangPower[i] = 30 + i;
        }
        for (int i = 0; i < bodyGrid.length; i++) {
            bodyGrid[i][0] = i % 7 + 1;
        }
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = i % 5 + 2;
            // doneFlags is filled in the scratch loop, so it must be at least as long as scratch.
            doneFlags[i] = i % 2 == 1;
        }
        for (int i = 0; i < visited.length; i++) {
            visited[i] = i % 3 == 0;
        }
        for (int i = 0; i < restoredIds.length; i++) {
            restoredIds[i] = 100 + i;
        }
        // Only column 0 of each bodyGrid row is compared; it is copied here as the expected
        // values.
        int[] bodyStates = column(bodyGrid);
        MIDletBridge.getMIDletAccess().destroyApp(true); // the phone ends the game: it saves

        Game.restart();
        SaveTest.toMainMenu();
        for (Map.Entry<String, Object> field : saved.entrySet()) {
            Object back = Game.get(field.getKey());
            // byte arrays are compared by content, because equals on arrays compares identity.
            if (back instanceof byte[]) {
                assertArrayEquals(field.getKey(), (byte[]) field.getValue(), (byte[]) back);
            } else {
                assertEquals(field.getKey(), field.getValue(), back);
            }
        }
        assertArrayEquals(gangPower, (int[]) Game.get("gangPower"));
        assertArrayEquals(bodyStates, column((int[][]) Game.get("bodyGrid")));
        assertArrayEquals(scratch, (int[]) Game.get("scratch"));
        assertArrayEquals(doneFlags, (boolean[]) Game.get("doneFlags"));
        assertArrayEquals(visited, (boolean[]) Game.get("visited"));
        assertArrayEquals(restoredIds, (int[]) Game.get("restoredIds"));

        MIDletBridge.getMIDletAccess().destroyApp(true);
        // The app must have ended before the record store is opened directly.
        Game.waitForEnd();
        String[] stores = RecordStore.listRecordStores();
        assertEquals("the game keeps one record store", 1, stores.length);
        RecordStore store = RecordStore.openRecordStore(stores[0], false);
        // The game's save is record 1 of its only store.
        byte[] record = store.getRecord(1);
        record[0]++; // another layout
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Game.restart();
        SaveTest.toMainMenu();
        assertEquals("no Continue: New game first", 49, ((int[]) Game.get("levels"))[0]);
        assertEquals("the new game's name", "Player", Game.get("playerName"));
        assertEquals(0, Game.getInt("playerLevel"));
    }

    /**
     * Collects element 0 of each row: for example, {{3, 9}, {5, 1}} gives {3, 5}.
     */
    private static int[] column(int[][] rows) {
        int[] column = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            column[i] = rows[i][0];
        }
        return column;
    }
}
