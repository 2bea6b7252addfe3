/*
 * Creates a game that has something to save. It then checks that both the Exit item and clear on
 * the main menu open quit page 63, and that right soft and clear both answer no. FIRE answers yes,
 * which stops the loop and ends the MIDlet; after a restart the menu offers Continue (48).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit (main menu item 31, or clear): page 63 asks; no returns to the menu, yes saves and ends the MIDlet. */
public class MenuQuitTest {

    static void toMainMenu() {
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
    }

    @Test
    public void noReturnsYesSavesAndEndsTheMidlet() throws Exception {
        Game.start("game.jad");
        toMainMenu();
        Game.press(Game.FIRE); // New game: taking the name makes a game to save
        Game.waitForScreen(7);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.CLEAR);
        Game.waitForScreen(7);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);

        // Eight downs stop on the last item, Exit.
        for (int i = 0; i < 8; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE); // Exit
        Game.waitForScreen(8);
        assertEquals("quit?", 63, Game.getInt("infoWidth"));
        Game.press(Game.RIGHT_SOFT); // no
        Game.waitForScreen(4);
        Game.press(Game.CLEAR);
        Game.waitForScreen(8);
        Game.press(Game.CLEAR); // clear is no too
        Game.waitForScreen(4);
        Game.press(Game.CLEAR);
        Game.waitForScreen(8);
        // The MIDlet is kept before yes, so the wait below can see the bridge's current MIDlet
        // change.
        Object midlet = Game.get("midlet");
        Game.press(Game.FIRE); // yes

        Game.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(Game.get("stopRequested") == Boolean.TRUE);
        // threads is a static field of the MIDlet class, read by reflection. The game loop's
        // thread is its last element, and it must end.
        java.lang.reflect.Field field = midlet.getClass().getDeclaredField("threads");
        field.setAccessible(true);
        Vector<?> threads = (Vector<?>) field.get(null);
        Game.waitFor("the game loop to end", () -> !((Thread) threads.lastElement()).isAlive());

        // Starts again and reaches the menu the same way; Continue first means the game was saved
        // on quit.
        Game.restart();
        toMainMenu();
        assertEquals("the saved game is offered", 48, ((int[]) Game.get("levels"))[0]);
    }
}
