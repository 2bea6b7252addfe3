/*
 * Checks the game's fixed-point helpers by calling them by name inside the running game, after one
 * start shared by every test. Each result is compared either with an exact 16.16 value worked out
 * by hand or with java.lang.Math within a tolerance. Multiplication, division, lerp, sine and
 * cosine, atan2, angle differences, sector rounding, the octagonal length and polar vectors are
 * covered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fixed-point rules play rests on (GameCanvas): 16.16 numbers, angles in 16.16 radians with y
 * pointing down (a quarter turn, 102944, is south), the table sine, atan2, angle differences, the
 * sector quantising that picks a sprite's direction row, and the octagonal length.
 */
public class PlayMathTest {
    /**
     * 1.0 in 16.16; dividing a raw result by it gives the real value.
     */
    private static final double ONE = 65536.0;
    /**
     * Pi times 65536 is about 205887.4, rounded up to 205888.
     */
    private static final int PI = 205888;

    /**
     * The helpers run inside the game, so it must be started before any call.
     */
    @BeforeClass
    public static void start() {
        Game.start("game.jad");
    }

    /**
     * Unboxes the helper's Integer; any other return type throws ClassCastException.
     */
    private static int call(String name, Object... args) {
        return (Integer) Game.call(name, args);
    }

    @Test
    public void products_quotientsAndTheRoundingTheyUse() {
        // 98304 is 1.5 and 131072 is 2.0, so the product 3.0 is 196608.
        assertEquals("1.5 * 2.0", 196608, call("mulFixed", 98304, 131072));
        // 1 * 32768 is half of one raw unit after the 16-bit shift; getting 1 back shows it rounds
        // up rather than truncating.
        assertEquals("half a unit rounds up", 1, call("mulFixed", 1, 32768));
        assertEquals("-1.5 * 2.0", -196608, call("mulFixed", -98304, 131072));
        // 65536 / 196608 is 21845.33, which truncates to 21845.
        assertEquals("1 / 3 truncates", 21845, call("divFixed", 65536, 196608));
        assertEquals("floorMod stays positive", 2, call("floorMod", -3, 5));
        // Maps 5 in [0, 10] onto [100, 200], giving 150; at 15 it goes past 200 to 250.
        assertEquals("lerp halfway", 150, call("lerp", 100, 200, 0, 10, 5));
        assertEquals("lerp extrapolates", 250, call("lerp", 100, 200, 0, 10, 15));
    }

    @Test
    public void sineAndCosineFollowTheCircleEverywhere() {
        // Three full turns, negatives included, exercise the table's wrap-around at each 5 degree
        // step.
        for (int deg = -360; deg <= 720; deg += 5) {
            double a = Math.toRadians(deg);
            int angle = (int) Math.round(a * ONE);
            assertEquals("sin " + deg, Math.sin(a), call("sinOf", angle) / ONE, 0.002);
            assertEquals("cos " + deg, Math.cos(a), call("cosOf", angle) / ONE, 0.002);
        }
    }

    @Test
    public void atan2GivesBackTheAngleInEveryQuadrant() {
        assertEquals("east", 0, call("atan2Fixed", 65536, 0));
        assertEquals("south (y down)", PI / 2, call("atan2Fixed", 0, 65536));
        assertEquals("north", -PI / 2, call("atan2Fixed", 0, -65536));
        assertEquals("west", PI, Math.abs(call("atan2Fixed", -65536, 0)));
        // A zero vector has no angle, so Integer.MIN_VALUE marks it.
        assertEquals("no direction", Integer.MIN_VALUE, call("atan2Fixed", 0, 0));
        for (int deg = -175; deg <= 180; deg += 5) {
            double a = Math.toRadians(deg);
            int x = (int) Math.round(Math.cos(a) * 100 * ONE);
            int y = (int) Math.round(Math.sin(a) * 100 * ONE);
            // Comparing through angleDiff accepts 180 degrees coming back as either +pi or -pi.
            int back = call("angleDiff", call("atan2Fixed", x, y), (int) Math.round(a * ONE));
            assertEquals("atan2 at " + deg, 0, back / ONE, 0.01);
        }
    }

    @Test
    public void angleDifferencesTakeTheShortWayRound() {
        // 0 - 3pi/2 is -3pi/2, and adding 2pi gives the short way, +pi/2.
        assertEquals("0 against 3/2 pi: a quarter turn", PI / 2, call("angleDiff", 0, 3 * PI / 2));
        assertEquals("back again", -PI / 2, call("angleDiff", 3 * PI / 2, 0));
        // -1000 - (1000 + 2pi) is -2000 - 2pi, which wraps to -2000.
        assertEquals("across zero", -2000, call("angleDiff", -1000, 1000 + 2 * PI));
        // The range is (-pi, pi], so exactly half a turn stays +pi.
        assertEquals("half a turn is +pi", PI, call("angleDiff", PI, 0));
        assertEquals("normalised into [0, 2 pi)", 3 * PI / 2, call("normalizeAngle", -PI / 2));
        // A step of 12345 across four turns each way checks the range holds far from zero.
        for (int a = -4 * PI; a <= 4 * PI; a += 12345) {
            int d = call("angleDiff", a, 1000);
            assertTrue(d > -PI && d <= PI);
        }
    }

    @Test
    public void sectorsRoundToTheNearestDirection() {
        // With 8 sectors each covers pi/4, and a sector's middle is its boundary, so pi/2 + pi/8
        // splits 2 from 3, and 2pi - 10 rounds to 8, which wraps to 0.
        assertEquals(0, call("wrapAngle", 0, 8, false));
        assertEquals("south-east", 1, call("wrapAngle", PI / 4, 8, false));
        assertEquals("south", 2, call("wrapAngle", PI / 2, 8, false));
        assertEquals("just short of a sector's middle", 2, call("wrapAngle", PI / 2 + PI / 8 - 10, 8, false));
        assertEquals("just past it", 3, call("wrapAngle", PI / 2 + PI / 8 + 10, 8, false));
        assertEquals("just under a full turn wraps to 0", 0, call("wrapAngle", 2 * PI - 10, 8, false));
        assertEquals("negative angles", 6, call("wrapAngle", -PI / 2, 8, false));
    }

    @Test
    public void lengthsAndPolarVectors() {
        // On an axis the octagonal length is exact: 5 units.
        assertEquals("exact on the axes", 5 * 65536, call("approxLength", 0, -5 * 65536));
        for (int deg = 0; deg < 360; deg += 7) {
            double a = Math.toRadians(deg);
            int x = (int) (Math.cos(a) * 1000 * ONE);
            int y = (int) (Math.sin(a) * 1000 * ONE);
            double ratio = call("approxLength", x, y) / (1000 * ONE);
            assertTrue("within 8% at " + deg + ": " + ratio, ratio > 0.92 && ratio < 1.06);
        }
        // setFromPolar puts r cos into v[0] and r sin into v[1]; at pi/2 and radius 10 that is (0,
        // 10).
        int[] v = new int[3];
        Game.call("setFromPolar", v, PI / 2, 10 * 65536);
        assertEquals("r sin", 10, v[1] / ONE, 0.01);
        assertEquals("r cos", 0, v[0] / ONE, 0.01);
    }
}
