import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A sharp turn at speed drifts the car and leaves skid marks on the road. */
public class PlayCarSkidTest {
    private static final int NORTH = 308832;
    private static final int SKID = 0x303030;            // the colour the code gives skid marks

    @Test
    public void aSharpTurnAtTopSpeedLeavesSkidMarks() {
        Play.newGame();
        Object player = Play.player();
        Object car = Play.ofTemplateAt(23, 22, 20);      // parked two cells east of the start, facing east
        Play.holdUntil(Game.RIGHT, () -> Play.gangster("selected") == car);
        Game.press('1');
        Game.waitFor("in the car", () -> Play.getInt(player, "mode") == 8);
        Play.closeMessages();
        // North is a quarter turn off: a gear up, and the car turns while the key is held.
        Play.holdUntil(Game.UP, () -> ((int[]) Play.get(car, "pose"))[3] == NORTH);
        for (int i = 0; i < 3; i++) {
            Game.hold(Game.UP, 120);                     // the nose's way: a gear up each time
        }
        assertEquals("top gear", 5, Play.gangster("gear"));
        Game.waitFor("at speed", () -> Play.getInt(car, "speed") >= 120 * Play.ONE);
        assertEquals("no marks driving straight", 0, skidMarks());
        Game.hold(Game.RIGHT, 500);                      // away from the garage door to the west
        assertTrue("skid marks", skidMarks() > 0);
    }

    private static int skidMarks() {
        int marks = 0;
        for (int[] trail : (int[][]) Game.get("beams")) {
            if (SKID == trail[0]) {
                marks++;
            }
        }
        return marks;
    }
}
