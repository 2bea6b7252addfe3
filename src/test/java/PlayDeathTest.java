import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Dying: the popup, then after 4 s $100 paid, the police heat gone, play again at the respawn point. */
public class PlayDeathTest {

    @Test
    public void deathCostsA100AndHeatThenPlayGoesOnAtTheRespawnPoint() {
        Play.newGame();
        Object player = Play.player();
        Game.set("playerLevel", 250);                    // cash earned in play
        Game.call("addGangPower", 5, 3 * Play.ONE);      // police heat, as a stolen police car raises it
        assertTrue("heat", (Integer) Game.call("getGangLevel", 5) > 0);
        // Gangs wear the health down over a long fight; the game's own damage takes it to 0 here.
        Play.call(player, "takeDamage", 1000);
        assertEquals("dead", 3, Play.getInt(player, "mode"));
        String dead = ((String[]) Game.get("stringTable"))[152];
        Game.waitFor("the popup", () -> ((Vector<?>) Game.get("messages")).contains(dead));
        long died = Play.now();
        Game.waitFor("the reload", () -> (Boolean) Game.get("inputBlocked"));
        assertTrue("after 4 s: " + (Play.now() - died), Play.now() - died >= 3900);
        assertEquals("$100 paid", 150, Game.getInt("playerLevel"));
        assertEquals("no heat", 0, ((int[]) Game.get("gangPower"))[5]);
        Game.waitFor("loaded", () -> (Boolean) Game.get("awaitingAction"));
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> !(Boolean) Game.get("inputBlocked"));
        Object again = Play.player();
        Object respawn = Play.ofTemplate(37);
        assertEquals("at the respawn point", Play.getInt(respawn, "posX"), Play.getInt(again, "posX"));
        assertEquals(Play.getInt(respawn, "posY"), Play.getInt(again, "posY"));
        assertEquals("full health", 100, Play.getInt(again, "health"));
        assertEquals(0, Play.getInt(again, "mode"));
    }
}
