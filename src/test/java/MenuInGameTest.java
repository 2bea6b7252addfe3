/*
 * Runs one game through tests taken in name order that share its state: the class setup reaches
 * the main menu, and each test starts where the previous one stopped. Helpers read GameCanvas
 * statics to pick menu items by id, to wait until a game has loaded, and to tell whether play is
 * running by watching the choice clock fall.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Between the menu and play: the loading screen, the in-game text panel and the in-game menu (opened with
 * clear: 32, 50, 33, 44, 34).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuInGameTest {

    @BeforeClass
    public static void toMainMenu() {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
    }

    /** Main menu New game (confirming the overwrite when a game exists), the look, the name, page 71, loading. */
    static void newGame() {
        menuItem(49);
        // An infoWidth of 65 marks the overwrite question; left soft accepts it. With no saved
        // game, screen 7 comes at once.
        if (Game.getInt("infoWidth") == 65) {
            Game.waitForScreen(8);
            Game.press(Game.LEFT_SOFT);
        }
        Game.waitForScreen(7);
        // The first fire takes the look and the second the name; page 71 then follows on screen 8,
        // and its fire starts loading.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.FIRE);
        waitForLoaded();
    }

    static void waitForLoaded() {
        // Screen 9 with awaitingAction set means loading has finished and the game waits for a
        // key.
        Game.waitFor("the loaded game", () -> Game.screen() == 9 && Boolean.TRUE.equals(Game.get("awaitingAction")));
    }

    /** The play clock: choice counts down by the frame time on every frame the game logic runs. */
    static boolean playRuns() {
        int before = Game.getInt("choice");
        Game.sleep(300);
        // Any fall within 300 ms counts as running; an unchanged or larger value returns false.
        return Game.getInt("choice") < before;
    }

    /** Chooses the item of the main or the in-game menu. */
    static void menuItem(int item) {
        // Going to the top first makes the search below start at index 0; item must be in the open
        // menu's levels.
        while (Game.getInt("levelIndex") > 0) {
            Game.press(Game.UP);
        }
        while (((int[]) Game.get("levels"))[Game.getInt("levelIndex")] != item) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_loadingShowsProgressAndItsTextFireOrLeftSoftPlaysClearReturns() {
        newGame();
        assertEquals(1000, Game.getInt("frameTime"));
        assertEquals("the story text after New game", 414, Game.getInt("loadingTextId"));
        assertEquals("the area", text(467), Game.get("bodyText"));
        // Clear on the loading screen returns to the main menu and must leave input unblocked.
        Game.press(Game.CLEAR);
        Game.waitForScreen(4);
        assertEquals(false, Game.get("inputBlocked"));

        menuItem(48); // Continue
        waitForLoaded();
        // Continue shows one of three tips instead of the story text.
        assertTrue("a tip", Arrays.asList(431, 433, 436).contains(Game.getInt("loadingTextId")));
        assertEquals("the loading title", true, Game.get("isWaitingInput"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(false, Game.get("inputBlocked"));
        assertTrue(playRuns());
    }

    @Test
    public void b_theTextPanelPagesFireOrLeftSoftCloseItClearGoesToTheMainMenu() {
        // Test a left the game in play: clear opens the in-game menu, item 34 asks to leave, and
        // left soft on screen 8 answers yes.
        Game.press(Game.CLEAR);
        menuItem(34); // leave for the main menu, yes
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
        newGame();
        // This fire starts play and opens the help panel, whose joined lines must equal string 4
        // with its newlines made spaces.
        Game.press(Game.FIRE);
        assertEquals("the help text after loading", true, Game.get("pendingPress"));
        assertEquals(wrap(text(4)), String.join(" ", lines()));
        assertTrue("play waits while the text shows", !playRuns());
        Game.press(Game.FIRE);
        assertEquals(false, Game.get("pendingPress"));
        assertTrue(playRuns());

        Game.press(Game.CLEAR);
        menuItem(44); // the in-game menu's help: the help text in the panel
        assertEquals(true, Game.get("pendingPress"));
        assertEquals(wrap(text(60)), String.join(" ", lines()));
        int page = Game.getInt("linesPerPage");
        assertTrue("longer than a page", lines().size() > page);
        // Down moves firstLine by a whole page, from 0 to linesPerPage, and up moves it back to 0.
        Game.press(Game.DOWN);
        assertEquals(page, Game.getInt("firstLine"));
        Game.press(Game.UP);
        assertEquals(0, Game.getInt("firstLine"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(false, Game.get("pendingPress"));

        Game.press(Game.CLEAR);
        menuItem(44);
        // Clear with the panel open goes to the main menu rather than back to play.
        Game.press(Game.CLEAR);
        Game.waitForScreen(4);
    }

    @Test
    public void c_clearOpensTheInGameMenuWhichStopsPlayAndLeadsToItsItems() {
        menuItem(48); // Continue
        waitForLoaded();
        Game.press(Game.FIRE);
        Game.press(Game.CLEAR);
        assertEquals(true, Game.get("inMenu"));
        assertArrayEquals(new int[] {32, 50, 33, 44, 34}, (int[]) Game.get("levels"));
        assertTrue("play stands still", !playRuns());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(false, Game.get("inMenu"));
        assertTrue(playRuns());
        // The first clear opens the menu and the second closes it.
        Game.press(Game.CLEAR);
        Game.press(Game.CLEAR);
        assertEquals("clear closes it too", false, Game.get("inMenu"));
        Game.press(Game.CLEAR);
        menuItem(32);
        assertEquals(false, Game.get("inMenu"));
        assertTrue(playRuns());

        Game.press(Game.CLEAR);
        menuItem(34);
        assertEquals("leave for the main menu?", 66, Game.getInt("infoWidth"));
        assertEquals(8, Game.screen());
        Game.press(Game.RIGHT_SOFT); // no: play goes on
        assertEquals(9, Game.screen());
        assertTrue(playRuns());

        Game.press(Game.CLEAR);
        // Item 33 leads to screen 6, and right soft there returns to the main menu.
        menuItem(33);
        Game.waitForScreen(6);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        menuItem(48); // Continue
        waitForLoaded();
        Game.press(Game.FIRE);
        Game.press(Game.CLEAR);
        menuItem(34);
        // This time the question is answered yes, so the main menu follows with inMenu cleared.
        Game.press(Game.LEFT_SOFT); // yes
        Game.waitForScreen(4);
        assertEquals(false, Game.get("inMenu"));
    }

    private static String text(int id) {
        // Expected texts come from the game's own stringTable, so they match what it shows.
        return ((String[]) Game.get("stringTable"))[id];
    }

    private static String wrap(String text) {
        // Newlines become spaces, so a source text can be compared with the panel's lines joined
        // by spaces.
        return text.replace('\n', ' ');
    }

    @SuppressWarnings("unchecked")
    private static Vector<String> lines() {
        // The Vector the panel draws from, read anew on each call, so its size reflects the
        // current text.
        return (Vector<String>) Game.get("lines");
    }
}
