import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Pickups: the dead drop cash; walking over it takes it with a popup; what is left vanishes after 10 s. */
public class PlayPickupTest {

    @Test
    public void theDeadDropCashThatIsTakenOnFootOrGoneAfter10s() {
        Play.newGame();
        Object player = Play.player();
        Object near = Play.ofTemplateAt(12, 17, 21);     // two pedestrians west of the start
        Object far = Play.ofTemplateAt(12, 16, 20);
        int[] ammo = (int[]) Game.get("scratch");
        ammo[4] = 12;                                    // pistol rounds, as the gun shop sells
        Game.press('*');
        Game.waitFor("the pistol", () -> Play.gangster("currentWeapon").equals(4));
        Play.holdUntil(Game.LEFT, () -> 205888 == ((int[]) Play.get(player, "pose"))[3]);   // face west
        // The nearer one first; the other runs west from the shot and is hit next.
        Play.holdUntil(Game.FIRE, () -> Play.getInt(near, "health") == 0 && Play.getInt(far, "health") == 0);
        Object cashFar = pickupAt(far);
        Object cashNear = pickupAt(near);            // 24 px south of the way west
        long dropped = Play.now() - Play.getInt(cashNear, "modeTime");   // its age counts from the drop

        int money = Game.getInt("playerLevel");
        Play.holdUntil(Game.LEFT, () -> !Play.enabled(cashFar));
        assertEquals("$15 taken", money + 15, Game.getInt("playerLevel"));
        assertTrue("with its popup", ((Vector<?>) Game.get("messages")).contains("$15"));
        assertTrue(Play.enabled(cashNear));
        Game.waitFor("gone after 10 s", () -> !Play.enabled(cashNear));
        assertTrue("not before: " + (Play.now() - dropped), Play.now() - dropped >= 10000);
        assertEquals(money + 15, Game.getInt("playerLevel"));
    }

    /** The enabled pickup (kind 13) lying where the actor died. */
    private static Object pickupAt(Object dead) {
        for (Object s : Play.sprites()) {
            if (13 == Play.getInt(s, "kind") && Play.enabled(s) && Play.getInt(s, "posX") == Play.getInt(dead, "posX")
                    && Play.getInt(s, "posY") == Play.getInt(dead, "posY")) {
                return s;
            }
        }
        throw new AssertionError("no pickup where it died");
    }
}
