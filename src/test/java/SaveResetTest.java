import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reset progress in the options removes the saved game: no Continue, now or after a restart. */
public class SaveResetTest {

    @Test
    public void resetProgressRemovesTheSavedGame() {
        Game.start("game.jad");
        SaveTest.toMainMenu();
        Game.press(Game.FIRE); // New game
        Game.waitForScreen(7);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE); // named "Player"
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        SaveTest.waitForPlay();
        Game.press(Game.CLEAR); // back to the main menu
        SaveTest.waitForMenu(4);
        int[] menu = (int[]) Game.get("levels");
        assertEquals("Continue", 48, menu[0]);
        Game.press(Game.DOWN); // from New game to Options
        Game.press(Game.FIRE);
        SaveTest.waitForMenu(6);
        int[] options = (int[]) Game.get("levels");
        assertEquals("Reset progress last", 59, options[options.length - 1]);
        for (int i = 1; i < options.length; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT); // yes
        SaveTest.waitForMenu(4);
        assertEquals("no Continue", 49, ((int[]) Game.get("levels"))[0]);
        Game.press(Game.CLEAR); // quit?
        Game.waitForScreen(8);
        Game.press(Game.FIRE);

        Game.restart();
        SaveTest.toMainMenu();
        assertEquals("no Continue after a restart", 49, ((int[]) Game.get("levels"))[0]);
    }
}
