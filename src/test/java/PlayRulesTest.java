import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules walking, driving and shooting rest on, in the game's own code on level 0: collision
 * resolution between bodies and against wall cells, following a route, and weapon targeting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
    private static final int ONE = Play.ONE;
    private static final int PI = 205888;

    @BeforeClass
    public static void play() {
        Play.newGame();
    }

    // The rules below work on shared scratch arrays that the game's own frames use too, so the
    // game is held paused (as when the phone hides it) while a test calls them.
    @Before
    public void pause() {
        Game.set("paused", true);
        Game.sleep(500);
    }

    @After
    public void resume() {
        Game.set("paused", false);
    }

    /** A box body (its half extents) or, with halfHeight 0, a circle of radius halfWidth, at (x, y) px. */
    private static int[][] body(int x, int y, int halfWidth, int halfHeight, int mass) {
        int[][] body = (int[][]) Game.call("createBody", 0, 0, 2 * halfWidth * ONE, 2 * halfHeight * ONE, 0, false, mass * ONE, 0, 0);
        if (0 == halfHeight) {
            body[10][0] = 1;
            body[10][8] = halfWidth * ONE;
        }
        Game.call("copyPosition", body, new int[] {x * ONE, y * ONE});
        return body;
    }

    @Test
    public void a_overlappingBodiesArePushedApartByTheirInverseMasses() {
        int[][] box = body(100, 100, 10, 5, 1);
        int[][] circle = body(114, 101, 5, 0, 1);       // 1 px into the box's right side
        assertTrue((Boolean) Game.call("collideBoxCircle", box, circle));
        assertEquals("apart along x: 15 px", 15.0, (circle[0][0] - box[0][0]) / (double) ONE, 0.01);
        assertEquals("half each for equal masses", 99.5, box[0][0] / (double) ONE, 0.01);
        assertEquals("not along y", 101.0, circle[0][1] / (double) ONE, 0.01);

        int[][] light = body(0, 0, 4, 4, 1);
        int[][] heavy = body(6, 0, 4, 4, 3);            // 2 px overlap
        assertTrue((Boolean) Game.call("collideBoxes", light, heavy));
        assertEquals("the lighter takes 3/4", -1.5, light[0][0] / (double) ONE, 0.01);
        assertEquals("the heavier 1/4", 6.5, heavy[0][0] / (double) ONE, 0.01);
        assertFalse("touching is not overlapping", (Boolean) Game.call("collideBoxes", body(0, 0, 4, 4, 1), body(8, 0, 4, 4, 1)));
    }

    @Test
    public void b_aFastBodyStopsAtAWallCellInsteadOfPassingIt() {
        int[][] world = null;
        for (Object shape : (Vector<?>) Game.get("collisionBodies")) {
            if (null != shape && 2 == ((int[][]) shape)[10][0]) {
                world = (int[][]) shape;
            }
        }
        // A car-sized box moving 100 px west in one step, from x 90 to x -10, across the west
        // border (its cells of type 1 end at x 24): it is stopped at the border's side.
        int[][] car = body(90, 300, 8, 5, 6);
        car[0][0] = -10 * ONE;
        assertTrue((Boolean) Game.call("sweepBoxTiles", car, world));
        assertEquals("stopped clear of the wall", 32, car[0][0] / (double) ONE, 0.2);
    }

    @Test
    public void c_aRouteIsFollowedLegByLeg() {
        int[][] route = {{0, 0, 0, 0, 0}, {30 * ONE, 40 * ONE, 0, 0, 0}, {30 * ONE, 100 * ONE, 0, 0, 0}};
        Game.call("computeSegmentDistances", (Object) route);
        int first = (Integer) Game.call("approxLength", 30 * ONE, 40 * ONE);
        assertEquals("distance along the route", first, route[1][3]);
        assertEquals(first + 60 * ONE, route[2][3]);
        int[] at = new int[2];
        Game.call("moveAlongPath", at, route, first / 2);
        assertEquals("halfway along the first leg", 15.0, at[0] / (double) ONE, 0.01);
        assertEquals(20.0, at[1] / (double) ONE, 0.01);
        Game.call("moveAlongPath", at, route, first + 30 * ONE);
        assertEquals("halfway down the second", 70.0, at[1] / (double) ONE, 0.01);
        assertEquals("heading of the second leg: south", PI / 2, Game.call("pathHeadingAt", route, first + ONE, 0));
        assertEquals("past the end", Integer.MIN_VALUE, Game.call("pathHeadingAt", route, first + 61 * ONE, 0));
    }

    @Test
    public void d_autoAimTakesTargetsInReachAndInFrontNearestFirst() {
        Object player = Play.player();
        Object near = Play.ofTemplateAt(12, 17, 21);     // 72 px west, 24 px south
        Object far = Play.ofTemplateAt(12, 16, 20);      // 96 px west
        Play.call(player, "setHeading", PI);             // facing west
        assertSame("nearest first", near, Game.call("findTarget", 4, player, 0));
        assertSame(far, Game.call("findTarget", 4, player, 1));
        assertSame("round the list", near, Game.call("findTarget", 4, player, 2));
        assertNull("out of the fists' reach", Game.call("findTarget", 0, player, 0));
        Play.call(player, "setHeading", PI / 2);         // facing south: both are over 45 degrees off
        assertNull(Game.call("findTarget", 4, player, 0));
        Play.call(player, "setHeading", 0);              // east: the parked car, within reach of a car
        assertSame(Play.ofTemplateAt(23, 22, 20), Game.call("findTarget", 4, player, 0));
    }

    @Test
    public void e_aBlastHurtsLessFartherOut() {
        Object car = Play.ofTemplateAt(23, 26, 20);      // parked, 100 health
        int[] center = {(Play.getInt(car, "posX") + 30) * ONE, Play.getInt(car, "posY") * ONE, 0};
        Game.call("explode", 50 * ONE, 100, center, false);
        assertEquals("30 px of 50: 100 - 60 damage", 60, Play.getInt(car, "health"));
        center[0] += 25 * ONE;
        Game.call("explode", 50 * ONE, 100, center, false);
        assertEquals("55 px: out of the blast", 60, Play.getInt(car, "health"));
    }

    @Test
    public void f_aShotStopsAtAWallCellOnTheWay() {
        Object player = Play.player();
        Object far = Play.ofTemplateAt(12, 16, 20);
        Play.call(player, "setHeading", PI);
        byte[] types = (byte[]) Game.get("tileTypes");
        int cell = 20 * Game.getInt("mapCols") + 18;     // between the player and the target
        byte was = types[cell];
        types[cell] = 1;
        try {
            int[] hit = (int[]) Game.call("fireWeapon", 4, player, far);
            assertEquals("the shot ends in the wall cell", 18, (hit[0] / ONE) / 24);
            assertEquals("the target is unhurt", 30, Play.getInt(far, "health"));
        } finally {
            types[cell] = was;
        }
        Game.call("fireWeapon", 4, player, far);
        assertEquals("with the wall gone it is hit", 0, Play.getInt(far, "health"));
    }
}
