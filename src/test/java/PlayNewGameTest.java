/*
 * Two tests share one game session, and the name order runs them in sequence. The first test
 * starts the game, reaches new-game screen 7 with no game begun, accepts the default name and
 * leaves the loading overlay with CLEAR. The second test relies on that begun game, so New game
 * first shows page 65. It then picks the other look, types a name by multi-tap and plays until the
 * help panel closes. Progress is observed through game fields such as screen, infoWidth,
 * inputBlocked and awaitingAction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game: the look and the name on screen 7, page 71, the loading overlay with the area's story
 * text, play with the help panel; with a game begun, page 65 asks first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayNewGameTest {

    /**
     * Runs first and is the only test that starts the game; the next test continues in this
     * session.
     */
    @Test
    public void a_clearOnTheLoadingOverlayLeavesTheLevelForTheMenu() {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
        Game.press(Game.FIRE);                       // New game (no game yet: straight to screen 7)
        Game.waitForScreen(7);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);                       // the default name
        // infoWidth tells the info pages apart: 71 here, 65 in the next test.
        Game.waitFor("page 71", () -> Game.screen() == 8 && Game.getInt("infoWidth") == 71);
        Game.press(Game.FIRE);
        Game.waitFor("the loading overlay", () -> Game.screen() == 9 && (Boolean) Game.get("inputBlocked"));
        // The overlay's body text is entry 467 of the game's string table.
        assertEquals("the area's story text", ((String[]) Game.get("stringTable"))[467], Game.get("bodyText"));
        Game.waitFor("loaded", () -> (Boolean) Game.get("awaitingAction"));
        Game.press(Game.CLEAR);
        Game.waitForScreen(4);
        // Leaving for the menu frees the level, so sprites is null.
        assertNull("the level is let go", Game.get("sprites"));
    }

    @Test
    public void b_lookAndTypedNameStartPlayAfterPages65And71() {
        // Screen 4 is still up from the previous test, whose game counts as begun.
        Game.press(Game.FIRE);                       // New game, over the game begun
        Game.waitFor("page 65", () -> Game.screen() == 8 && Game.getInt("infoWidth") == 65);
        Game.press(Game.FIRE);
        Game.waitForScreen(7);
        assertTrue("the look is chosen first", (Boolean) Game.get("editing"));
        Game.press(Game.RIGHT);                      // the other look
        Game.press(Game.FIRE);                       // to the name box
        assertEquals("Player", Game.get("inputBuffer").toString());
        // Removes the six letters of "Player" one press at a time, waiting until the length falls
        // so two presses are not read as one.
        for (int i = 5; i >= 0; i--) {
            int left = i;
            Game.press(Game.CLEAR);                  // delete the default name
            Game.waitFor("a letter deleted", () -> Game.get("inputBuffer").toString().length() == left);
        }
        Game.press(Game.FIRE);
        Game.sleep(300);
        // After 300 ms the screen is still 7, so FIRE with an empty buffer did nothing.
        assertEquals("an empty name is not submitted", 7, Game.screen());
        // Multi-tap: key 5 gives J; key 6 steps through M, N and O, and switching keys commits the
        // pending letter.
        typeAndWait('5', 'J');
        typeAndWait('6', 'M');                       // J committed
        typeAndWait('6', 'N');
        typeAndWait('6', 'O');
        // O is still pending, so only J is in the buffer.
        assertEquals("J", Game.get("inputBuffer").toString());
        Game.waitFor("O committed after 1 s", () -> Game.get("inputBuffer").toString().length() > 1);
        assertEquals("only the first letter keeps its case", "Jo", Game.get("inputBuffer").toString());
        // Once nothing is pending, currentChar is reset to '\0'.
        assertEquals('\0', Game.get("currentChar"));
        Game.press(Game.FIRE);
        Game.waitFor("page 71", () -> Game.screen() == 8 && Game.getInt("infoWidth") == 71);
        Game.press(Game.FIRE);
        Game.waitFor("the loading overlay", () -> Game.screen() == 9 && (Boolean) Game.get("inputBlocked"));
        Game.waitFor("loaded", () -> (Boolean) Game.get("awaitingAction"));
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> !(Boolean) Game.get("inputBlocked"));
        assertTrue("the help panel is up", (Boolean) Game.get("pendingPress"));
        assertEquals("Jo", Game.get("playerName"));
        // RIGHT on the look screen chose template 1.
        assertEquals("the second look's template", 1, Play.getInt(Play.player(), "typeCode"));
        // At most ten presses, so a panel that never closes fails the next assertion instead of
        // looping forever.
        for (int i = 0; i < 10 && (Boolean) Game.get("pendingPress"); i++) {
            Game.press(Game.FIRE);
        }
        assertTrue("the help panel closes", !(Boolean) Game.get("pendingPress"));
        assertEquals(9, Game.screen());
    }

    /**
     * Waits for the pending letter each time, because the next key press cycles or commits it.
     */
    private static void typeAndWait(char key, char letter) {
        Game.press(key);
        Game.waitFor("the letter " + letter, () -> Game.get("currentChar").equals(letter));
    }
}
