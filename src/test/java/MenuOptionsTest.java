import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options (main menu item 33, screen 6): the toggles, their labels, back, reset progress, and the saved settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuOptionsTest {

    @BeforeClass
    public static void start() {
        Game.start("game.jad");
        toMainMenu();
    }

    /** Language, sound on (left soft), splashes. */
    static void toMainMenu() {
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
    }

    static void toOptions() {
        for (int i = 0; i < 8; i++) {
            Game.press(Game.UP);
        }
        for (int i = 0; ((int[]) Game.get("levels"))[i] != 33; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForScreen(6);
    }

    @Test
    public void a_eachLabelShowsItsStateChoosingTogglesItBackReturns() {
        toOptions();
        // sound on, vibration on, 40 on, gore off (listed: the JAD has Gore: on); no game, so no reset
        assertArrayEquals(new int[] {36, 38, 40, 43}, (int[]) Game.get("levels"));
        Game.press(Game.FIRE);
        assertEquals(false, Game.get("soundEnabled"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(false, Game.get("vibrationOn"));
        Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
        assertEquals(false, Game.get("musicOn"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(true, Game.get("goreOn"));
        assertArrayEquals("every label shows the other state", new int[] {37, 39, 41, 42}, (int[]) Game.get("levels"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE); // vibration on again (the code vibrates 1000 ms when it is on)
        assertEquals(true, Game.get("vibrationOn"));
        assertArrayEquals(new int[] {37, 38, 41, 42}, (int[]) Game.get("levels"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        toOptions();
        Game.press(Game.CLEAR);
        Game.waitForScreen(4);
    }

    @Test
    public void b_theSavedSettingsAreReadBackWhenTheGameStartsAgain() {
        Game.press(Game.CLEAR);
        Game.waitForScreen(8);
        Game.press(Game.FIRE); // quit: the game saves and ends
        Game.restart();
        toMainMenu(); // sound is asked again (not saved): on
        toOptions();
        assertArrayEquals("sound on, vibration on, 40 off, gore on", new int[] {36, 38, 41, 42}, (int[]) Game.get("levels"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
    }

    @Test
    public void c_resetProgressIsOfferedWithAGameAndAsksFirst() {
        Game.press(Game.UP);
        Game.press(Game.FIRE); // New game
        Game.waitForScreen(7);
        Game.press(Game.FIRE); // on to the name, "Player"
        Game.press(Game.FIRE); // the name is taken: a game exists now
        Game.waitForScreen(8);
        Game.press(Game.CLEAR); // back to the name, the look, the main menu
        Game.waitForScreen(7);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        toOptions();
        assertArrayEquals(new int[] {36, 38, 41, 42, 59}, (int[]) Game.get("levels"));
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        assertEquals("erase the progress?", 64, Game.getInt("infoWidth"));
        Game.press(Game.RIGHT_SOFT); // no
        Game.waitForScreen(6);
        assertEquals(true, Game.get("hasSavedGame"));
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT); // yes
        Game.waitForScreen(4);
        assertEquals(false, Game.get("hasSavedGame"));
        assertEquals("no Continue", 49, ((int[]) Game.get("levels"))[0]);
    }
}
