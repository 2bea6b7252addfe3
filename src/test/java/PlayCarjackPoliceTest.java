import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key 1 by the police car in traffic: its officer is put out, strikes the car, and it is driven off past him. */
public class PlayCarjackPoliceTest {

    @Test
    public void aCarjackedPoliceCarPutsOutItsOfficerAndDrivesOffPastHim() {
        Object player = PlayCarjackTest.newGameByTheRoadsEnd();
        // The police car, first on the road, stops at its end beside the player.
        Game.waitFor("the police car beside the player", () -> PlayCarjackTest.isTraffic(Play.gangster("selected"))
                && 12 == Play.getInt(Play.gangster("selected"), "kind"));
        Object car = Play.gangster("selected");
        Game.press('1');
        Game.waitFor("in the car", () -> Play.getInt(player, "mode") == 8);
        boolean officerOut = false;
        for (Object s : Play.sprites()) {
            officerOut |= 6 == Play.getInt(s, "kind") && Play.enabled(s) && Math.abs(Play.pos(s, 0) - Play.pos(car, 0)) < 48;
        }
        assertTrue("the officer put out", officerOut);
        // He strikes the car; it turns north, off the road, and shifts up away from him.
        Game.waitFor("the officer's first blow", () -> Play.getInt(car, "health") < 150);
        Play.holdUntil(Game.UP, () -> ((int[]) Play.get(car, "pose"))[3] == 308832);
        Game.hold(Game.UP, 120);
        double y = Play.pos(car, 1);
        Game.waitFor("driven off", () -> Play.pos(car, 1) < y - 60);
        Game.sleep(500);
        assertEquals("still in the car", 8, Play.getInt(player, "mode"));
        assertTrue("alive", Play.getInt(player, "health") > 0);
    }
}
