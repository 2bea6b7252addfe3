import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Save and continue: quitting writes the record, the next start reads it and offers Continue. */
public class SaveTest {

    /** Language, sound on, splashes; then the menu has been drawn and takes keys. */
    static void toMainMenu() {
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        waitForMenu(4);
    }

    /** A menu screen takes keys once it has been drawn (after the splashes it may take a while). */
    static void waitForMenu(int screen) {
        Game.waitFor("screen " + screen, () -> Game.screen() == screen && Game.getInt("currentScreen") == 0, 60000);
        Game.sleep(200);
    }

    /** Play once its map has loaded (on a busy machine that can take longer than Game's usual wait). */
    static void waitForPlay() {
        Game.waitFor("the loaded game", () -> Game.screen() == 9 && Boolean.TRUE.equals(Game.get("awaitingAction")), 60000);
    }

    @Test
    public void quitSavesAndContinueTakesThePlayerBackToTheSavedGame() {
        Game.start("game.jad");
        toMainMenu();
        Game.press(Game.FIRE); // New game
        Game.waitForScreen(7);
        Game.press(Game.RIGHT); // the other look
        Game.press(Game.FIRE); // on to the name, "Player"
        Game.press(Game.CLEAR);
        Game.press(Game.CLEAR);
        Game.press(Game.FIRE); // "Play"
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        waitForPlay();
        Game.press(Game.CLEAR); // back to the main menu
        waitForMenu(4);
        // The player has reached the third area and earned 1234 (a long way in play).
        Game.set("tier", 2);
        Game.set("playerLevel", 1234);
        Game.press(Game.CLEAR); // quit?
        Game.waitForScreen(8);
        Game.press(Game.FIRE); // yes: the game saves and ends

        Game.restart();
        toMainMenu();
        assertEquals("Continue is offered first", 48, ((int[]) Game.get("levels"))[0]);
        Game.press(Game.FIRE);
        waitForPlay();
        assertEquals("the saved area is loaded", 2, Game.getInt("lastIndex"));
        assertEquals("Play", Game.get("playerName"));
        assertEquals(1234, Game.getInt("playerLevel"));
        assertEquals("the chosen look", true, Game.get("profileFlag"));
    }
}
