/*
 * Three ordered tests on one new game check how actors far from the view are brought near it. A
 * traffic car is placed on a road cell (type 10) about 10 cells from the view and drives east. A
 * pedestrian is placed on a sidewalk cell (type 9) on that ring. With "aggressive" false, a far
 * car is only disabled, and it returns to a road once the flag is true again. The helpers map
 * pixel positions to map cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Traffic and pedestrians far from the view are moved onto roads and sidewalks 10 cells from it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTrafficTest {
    /**
     * Pixels per map cell; positions and camera offsets divided by it give cells.
     */
    private static final int CELL = 24;

    @BeforeClass
    public static void play() {
        Play.newGame();
    }

    @Test
    public void a_farCarsComeOntoTheRoadOnTheRingAroundTheView() {
        // The level's traffic cars start disabled in its far corner.
        Game.waitFor("a car in traffic", () -> car() != null);
        Object car = car();
        int viewRow = Game.getInt("cameraOffsetY") / CELL;
        // Allows one cell either way, since the camera offset is rounded down to a cell.
        assertEquals("on the ring's south side, on the road", viewRow + 10, Play.getInt(car, "posY") / CELL, 1);
        assertEquals("a road cell", 10, tile(car));
        // pose[3] holds the heading; 0 is east.
        assertEquals("heading east as the road runs", 0, ((int[]) Play.get(car, "pose"))[3]);
        assertEquals("driving", 2, Play.getInt(car, "mode"));
        double x = Play.pos(car, 0);
        Game.waitFor("moving along the road", () -> Play.pos(car, 0) > x + 10);
        // Speed is 16.16, so the cap is 50.0.
        assertTrue(Play.getInt(car, "speed") <= 50 * Play.ONE);
    }

    @Test
    public void b_aFarPedestrianComesOntoASidewalk() {
        Object walker = lastPedestrian();                // placed far away in the level
        Game.waitFor("on a sidewalk", () -> Play.enabled(walker) && 9 == tile(walker));
        int col = Play.getInt(walker, "posX") / CELL - Game.getInt("cameraOffsetX") / CELL;
        int row = Play.getInt(walker, "posY") / CELL - Game.getInt("cameraOffsetY") / CELL;
        // 9 rather than 10 leaves one cell of slack for the rounding of both positions.
        assertTrue("on the ring 10 cells out: " + col + "," + row, Math.abs(col) >= 9 || Math.abs(row) >= 9);
    }

    @Test
    public void c_withTheAmbientSwitchOffAFarCarIsOnlyPutAway() {
        Object car = car();
        Game.set("aggressive", false);                   // as mission scripts switch it
        // Far away, as after a long walk from it.
        Play.call(car, "setPosition", 2 * CELL, 2 * CELL);
        Game.waitFor("put away", () -> !Play.enabled(car));
        // Two seconds without the car reappearing shows it was only put away.
        Game.sleep(2000);
        assertFalse("not brought back", Play.enabled(car));
        Game.set("aggressive", true);
        Game.waitFor("brought back to the road", () -> Play.enabled(car) && 10 == tile(car));
    }

    private static int tile(Object actor) {
        byte[] types = (byte[]) Game.get("tileTypes");
        int cols = Game.getInt("mapCols");
        // Row-major index: for example, position (50, 100) is column 2 and row 4, so the index is
        // 4 * cols + 2.
        return types[Play.getInt(actor, "posY") / CELL * cols + Play.getInt(actor, "posX") / CELL];
    }

    private static Object lastPedestrian() {
        Object[] sprites = Play.sprites();
        // No lower bound: with no kind-3 sprite the scan ends in ArrayIndexOutOfBoundsException.
        for (int i = sprites.length - 1; ; i--) {
            if (3 == Play.getInt(sprites[i], "kind")) {
                return sprites[i];
            }
        }
    }

    /** An enabled traffic car (kind 10). */
    private static Object car() {
        // Returns the first match in sprite order, or null, which the callers' waitFor keeps
        // polling on.
        for (Object s : Play.sprites()) {
            if (10 == Play.getInt(s, "kind") && Play.enabled(s)) {
                return s;
            }
        }
        return null;
    }
}
