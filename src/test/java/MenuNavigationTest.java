import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu (screen 4): the cursor, choosing an item, the clear key, and which items it lists. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuNavigationTest {

    /**
     * Runs once for the class: FIRE on screen 2, then left soft on question page 8, which reaches
     * the main menu.
     */
    @BeforeClass
    public static void toMainMenu() {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
    }

    @Test
    public void a_upDownMoveFireOrLeftSoftChoosesClearAsksToQuit() {
        // New game, Options, Help, About, More games, Exit
        Game.press(Game.DOWN);
        // Two downs from the top item reach index 2, Help, in the list above.
        Game.press(Game.DOWN);
        assertEquals("on Help", 2, Game.getInt("levelIndex"));
        // Left soft chooses like FIRE: it opens Help as text page 5.
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(5);
        assertEquals("the help page", text(44), Game.get("message"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        assertEquals("the cursor is back on Help", 2, Game.getInt("levelIndex"));
        // One up puts the cursor on Options, index 1, which FIRE opens as screen 6.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForScreen(6);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        // On the main menu, clear opens the quit question on page 8. Right soft answers no and
        // leaves the menu for test b.
        Game.press(Game.CLEAR);
        Game.waitForScreen(8);
        assertEquals("quit?", 63, Game.getInt("infoWidth"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
    }

    @Test
    public void b_theCursorStopsAtBothEnds() {
        // Eight presses is more than the six items, so the cursor has to stop at 0 and not wrap.
        for (int i = 0; i < 8; i++) {
            Game.press(Game.UP);
        }
        assertEquals(0, Game.getInt("levelIndex"));
        for (int i = 0; i < 8; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals("on Exit, the last item", 5, Game.getInt("levelIndex"));
        assertEquals("all six items fit, so the window does not move", 0, Game.getInt("menuTop"));
        // The window runs from 0 to 6, the item count, so every item is in view.
        assertEquals(6, Game.getInt("menuBottom"));
    }

    @Test
    public void c_continueIsListedOnceAGameExistsAndNewGameThenAsksFirst() {
        for (int i = 0; i < 8; i++) {
            Game.press(Game.UP);
        }
        // With no game yet, index 0 is New game.
        Game.press(Game.FIRE); // New game
        Game.waitForScreen(7);
        Game.press(Game.FIRE); // on to the name, "Player"
        Game.press(Game.FIRE); // the name is taken: a game exists now
        Game.waitForScreen(8);
        Game.press(Game.CLEAR); // back to the name
        Game.waitForScreen(7);
        Game.press(Game.RIGHT_SOFT); // back to the look
        Game.press(Game.RIGHT_SOFT); // back to the main menu
        Game.waitForScreen(4);
        // Once a game exists, Continue (48) comes first and every other item moves down one place.
        // That is why New game is now index 1.
        assertArrayEquals("Continue, New game, Options, Help, About, More games, Exit",
                new int[] {48, 49, 33, 44, 45, 999, 31}, (int[]) Game.get("levels"));
        assertEquals("the cursor stays on New game", 1, Game.getInt("levelIndex"));
        // With a game present, New game asks on page 8 before it goes on.
        Game.press(Game.FIRE); // New game again
        Game.waitForScreen(8);
        assertEquals("overwrite the game?", 65, Game.getInt("infoWidth"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
    }

    /**
     * Looks up a string of the game's string table by index.
     */
    private static String text(int id) {
        return ((String[]) Game.get("stringTable"))[id];
    }
}
