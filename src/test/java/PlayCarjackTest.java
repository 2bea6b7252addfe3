import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Key 1 by a car in traffic (occupied): the car is taken, the driver thrown out or a hostage drive begins;
 * a police car's officer is put out (PlayCarjackPoliceTest).
 */
public class PlayCarjackTest {

    @Test
    public void keyOneByACarInTrafficTakesIt() {
        Object player = newGameByTheRoadsEnd();
        Game.waitFor("a car in traffic beside the player", () -> isTraffic(Play.gangster("selected")));
        Object car = Play.gangster("selected");
        int kind = Play.getInt(car, "kind");
        assertTrue("occupied", Play.getInt(car, "mode") != 0);
        Game.press('1');
        Game.waitFor("in the car", () -> Play.getInt(player, "mode") == 8);
        assertEquals("driven", 9, Play.getInt(car, "kind"));
        assertEquals("a theft", 1, Game.getInt("theftCount"));
        if (10 == kind) {                                // a plain car, not a police car
            boolean hostageDrive = 5 == Game.getInt("activeMode");
            boolean driverOut = false;
            for (Object s : Play.sprites()) {
                driverOut |= 4 == Play.getInt(s, "kind") && Play.enabled(s);
            }
            assertTrue("the driver thrown out (" + driverOut + ") or the hostage drive (" + hostageDrive + ")",
                    driverOut != hostageDrive);
        }
    }

    /** A new game, the player walked to the end of the road, where its cars stop; returns the player. */
    static Object newGameByTheRoadsEnd() {
        Play.newGame();
        Object player = Play.player();
        // The road runs east along rows 29-30 south of the start, its lane on y 720, and
        // its cars stop where it ends at column 27 (x 672).
        Play.holdUntil(Game.DOWN, () -> Play.pos(player, 1) >= 700);
        Play.holdUntil(Game.RIGHT, () -> Play.pos(player, 0) >= 650);
        return player;
    }

    static boolean isTraffic(Object actor) {
        int kind = null == actor ? 0 : Play.getInt(actor, "kind");
        return (10 == kind || 11 == kind || 12 == kind) && Play.enabled(actor);
    }
}
