import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The players of the sound entries (Manager.createPlayer, on {@link SilentMixer}): those not to be
 * released after play are made at load and kept; the others are made when played and released at
 * their end.
 */
public class SoundPlayersTest {

    static Object clip(Object player) throws Exception {
        Field clip = player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return clip.get(player);
    }

    @Test
    public void keptPlayersAreMadeAtLoadAndTheOthersAreReleasedAtTheirEnd() throws Exception {
        SilentMixer.on = true;
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8); // the data is loaded
        Object[] players = (Object[]) Game.get("players");
        boolean[] releasedAfterPlay = (boolean[]) Game.get("soundLoaded");
        for (int i = 0; i < players.length; i++) {
            assertEquals("sound " + i, !releasedAfterPlay[i], players[i] != null);
        }
        Game.press(Game.LEFT_SOFT); // sound on
        SaveTest.waitForMenu(4);
        Game.press(Game.FIRE); // New game
        Game.waitForScreen(7);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        SaveTest.waitForPlay();
        assertTrue(releasedAfterPlay[2]);
        Object music = players[0];

        // Shots, as a weapon plays them in a fight (a long way in play). MicroEmulator's players
        // report state 0, never REALIZED, so prepareSound's check fails for the new player and only
        // the second shot starts it.
        Game.call("playSound", 2);
        Object shot = players[2];
        assertNotNull("made when played", shot);
        Game.call("playSound", 2);
        SilentMixer.Recorder clip = SilentMixer.of(clip(shot));
        assertTrue("started", clip.running);
        SilentMixer.end(clip(shot));
        assertNull("released at its end", players[2]);
        assertEquals("close", clip.calls.get(clip.calls.size() - 1));
        assertEquals("the music player is kept", music, players[0]);
    }
}
