/*
 * Drives the full edition from the language screen to the main menu, chooses item 999 there,
 * accepts the online warning and checks that the platform received exactly one URL: the JAD's
 * GameUrl entry for the chosen language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** More games (GameLinkEnabled: TRUE): the same warning, then platformRequest with GameUrl-<language>. */
public class BuyMoreGamesTest {

    @Test
    public void getMoreGamesWarnsThenRequestsTheLanguagesUrl() {
        Game.start("game.jad");
        // Installed before the menu opens, so the recorder sees every platformRequest the game
        // makes.
        BuyTest.Platform platform = BuyTest.Platform.install();
        BuyTest.toMainMenu();
        int[] menu = (int[]) Game.get("levels");
        assertEquals("GET MORE GAMES", 999, menu[4]);
        // Four presses down from the first item reach index 4, the item checked above.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        assertEquals(TrialMessages.warningTexts[Game.getInt("bank")], Game.get("subtitleText"));
        Game.press(Game.FIRE); // yes
        SaveTest.waitForMenu(4);
        String url = MIDletBridge.getAppProperty("GameUrl-" + ((String[]) Game.get("localeCodes"))[Game.getInt("bank")]);
        assertNotNull(url);
        assertEquals(Collections.singletonList(url), platform.urls);
    }
}
