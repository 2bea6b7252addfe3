import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking: held directions, the camera and the view, bodies and walls in the way. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayWalkTest {

    @BeforeClass
    public static void play() {
        Play.newGame();
    }

    @Test
    public void a_heldDirectionWalksAt60AndTheViewFollows() {
        Object player = Play.player();
        double x0 = Play.pos(player, 0);
        double y0 = Play.pos(player, 1);
        // modeTime counts the game's milliseconds in the walking mode (2)
        double[] walk = new double[3];
        Play.holdUntil(Game.DOWN, () -> {
            int ms = Play.getInt(player, "modeTime");
            if (2 == Play.getInt(player, "mode") && ms >= 1000) {
                walk[0] = ms;
                walk[1] = Play.pos(player, 1);
                walk[2] = Play.getInt(player, "speed");
                return true;
            }
            return false;
        });
        assertEquals("walking speed 60.0", 60 * Play.ONE, walk[2], 0);
        // speed * ms >> 10 a step: 58.6 px in 1000 ms
        assertEquals("60 px a 1024 ms", 58.6, (walk[1] - y0) * 1000 / walk[0], 6);
        assertEquals(x0, Play.pos(player, 0), 0.001);
        Game.sleep(300);
        assertEquals("stops when released", 0, Play.getInt(player, "mode"));
        assertEquals("the camera follows", Play.getInt(player, "posY"), Game.getInt("cameraOffsetY"));
        int floor = Play.pixel(60, 40);
        assertNotEquals("the player is drawn at the centre of the view", floor, Play.pixel(120, 160));
        assertEquals("the map around it", floor, Play.pixel(200, 40));
        Play.holdUntil(Game.UP, () -> Play.pos(player, 1) <= y0);
    }

    @Test
    public void b_aCarBlocksUntilThePushSlipsPastIt() {
        Object player = Play.player();
        Object car = Play.ofTemplateAt(23, 22, 20);  // parked two cells east of the start
        double carX = Play.pos(car, 0);
        Play.keyDown(Game.RIGHT);
        Game.waitFor("at its side", () -> Play.pos(player, 0) >= carX - 8 - 6);
        Game.sleep(200);                             // pushing, for less than the 400 ms that slip past
        double x = Play.pos(player, 0);
        assertTrue("held at the car's side (x " + (carX - 8) + "): " + x, x < carX - 8 && x > carX - 8 - 7);
        Game.waitFor("slipped past", () -> Play.pos(player, 0) > carX + 14);
        Play.keyUp(Game.RIGHT);
        assertEquals("past it; the heavier car was pushed a little", carX, Play.pos(car, 0), 8);
    }

    @Test
    public void c_aWallCellBlocks() {
        Object player = Play.player();
        // The map's west border (cells of type 1) is 20 cells away: the walk there is put short by
        // placing the player two cells from it with the game's own setPosition.
        Game.call("setSpritePosition", 0, 60, Play.getInt(player, "posY"));
        Game.hold(Game.LEFT, 1000);
        assertEquals("against the wall cell (x < 24) with its 5 px radius", 29, Play.pos(player, 0), 1);
    }
}
