import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The full edition, started from game.jad as a user starts it, reaches the main menu. */
public class StartTest {

    @Test
    public void languageLoadingSoundQuestionAndSplashesLeadToTheMainMenu() {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        assertEquals("the sound question", 68, Game.getInt("infoWidth"));
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(3);
        Game.waitForScreen(4);
        assertArrayEquals("New game, Options, Help, About, More games, Exit",
                new int[] {49, 33, 44, 45, 999, 31}, (int[]) Game.get("levels"));
    }
}
