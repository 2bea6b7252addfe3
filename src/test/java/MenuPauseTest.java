import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Pause and resume: hiding the game or the host pausing the MIDlet stops play; on return "resume?" asks. */
public class MenuPauseTest {

    /** The play clock: choice counts down by the frame time on every frame the game logic runs. */
    static int clock() {
        return Game.getInt("choice");
    }

    static void assertStopped(String what) {
        Game.sleep(150); // a frame begun before the pause ends first
        int before = clock();
        Game.sleep(400);
        assertEquals(what + ": play stands still", before, clock());
    }

    static void assertRunning() {
        int before = clock();
        Game.sleep(400);
        assertTrue("play runs", clock() < before);
    }

    @Test
    public void pausingOrHidingStopsPlayAndFireLeftSoftOrClearResume() throws Exception {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
        Game.press(Game.FIRE); // New game, the look, the name, the question
        Game.waitForScreen(7);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.FIRE);
        Game.waitFor("the loaded game", () -> Game.screen() == 9 && Boolean.TRUE.equals(Game.get("awaitingAction")));
        Game.press(Game.FIRE); // play
        Game.press(Game.FIRE); // close the help text
        assertRunning();

        MIDletBridge.getMIDletAccess().pauseApp(); // the host pauses the MIDlet
        assertStopped("paused");
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("resume?", true, Game.get("dialogOpen"));
        assertStopped("asking");
        Game.press(Game.FIRE);
        assertEquals(false, Game.get("dialogOpen"));
        assertRunning();

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call")); // another screen hides the game (hideNotify)
        assertStopped("hidden");
        display.setCurrent(canvas);
        assertEquals("resume?", true, Game.get("dialogOpen"));
        Game.press(Game.LEFT_SOFT);
        assertRunning();

        display.setCurrent(new Form("call"));
        Game.sleep(300);
        display.setCurrent(canvas);
        Game.sleep(300);
        Game.press(Game.CLEAR);
        assertEquals(false, Game.get("dialogOpen"));
        assertEquals("clear only closed the question", false, Game.get("inMenu"));
        assertRunning();
    }
}
