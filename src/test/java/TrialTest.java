import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The trial edition: START TRIAL leads through its page and the name screen into play with the
 * three-minute countdown, which the in-game menu pauses and whose end shows TRIAL OVER.
 */
public class TrialTest {

    /** CountdownTimer, the class the emulator loaded (its members are public). */
    static Class<?> countdown() {
        try {
            return Class.forName("CountdownTimer", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object countdown(String field) throws Exception {
        return countdown().getField(field).get(null);
    }

    /** The m:ss the game draws at the top. */
    static String shown() {
        try {
            return (String) countdown().getMethod("formatTime").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void startTrialPlaysWithTheCountdownUntilTrialOver() throws Exception {
        Game.start("game.trialJad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.RIGHT_SOFT); // no sound
        SaveTest.waitForMenu(4);
        Game.press(Game.DOWN); // START TRIAL
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        assertEquals("START TRIAL", Game.get("subtitleText"));
        Game.press(Game.FIRE);
        Game.waitForScreen(7);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE); // named "Player"
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        SaveTest.waitForPlay();
        Game.waitFor("counting down from 3:00", () -> shown().matches("2:5[0-9]"));
        Game.press(Game.FIRE); // into play
        Game.press(Game.FIRE); // the help text closed

        Game.press(Game.CLEAR); // the in-game menu pauses the countdown
        Game.waitFor("the in-game menu", () -> Game.get("inMenu").equals(true));
        Game.sleep(100); // the menu is open; the countdown pauses right after
        assertEquals(false, countdown("running"));
        String paused = shown();
        Game.sleep(2100);
        assertEquals("paused", paused, shown());
        // The player has played on until two seconds are left (nearly three minutes).
        countdown().getField("ticksLeft").setInt(null, 2);
        countdown().getField("minutes").setInt(null, 0);
        countdown().getField("seconds").setInt(null, 2);
        Game.press(Game.RIGHT_SOFT); // back to play: the countdown goes on

        Game.waitFor("TRIAL OVER", () -> Game.screen() == 8 && Game.getInt("infoWidth") == 669);
        assertEquals("TRIAL OVER", Game.get("subtitleText"));
        assertEquals("0:00", shown());
        assertNull("the countdown has stopped", countdown("timer"));
        Game.sleep(200);
        Game.press(Game.FIRE); // GET IT: the online warning
        Game.waitFor("the warning", () -> Game.getInt("infoWidth") == 1200 && Game.getInt("currentScreen") == 0);
        Game.press(Game.RIGHT_SOFT); // no
        Game.waitForScreen(4);
    }
}
