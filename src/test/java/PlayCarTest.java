import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cars: key 1 gets in and out, held directions shift and steer, a crash damages the car hit; the arrow
 * behind the car shifts down to the reverse gear, and the U-turn that arms turns it round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayCarTest {

    private static Object car;

    @BeforeClass
    public static void play() {
        Play.newGame();
        car = Play.ofTemplateAt(23, 22, 20);             // parked two cells east of the start
    }

    @Test
    public void a_keyOneGetsInGearsDriveCrashSteerAndKeyOneGetsOut() {
        Object player = Play.player();
        Object ahead = Play.ofTemplateAt(23, 26, 20);    // parked four cells further east
        Play.holdUntil(Game.RIGHT, () -> Play.gangster("selected") == car);
        Game.press('1');
        Game.waitFor("in the car", () -> Play.getInt(player, "mode") == 8);
        Play.closeMessages();
        assertEquals("driven", 9, Play.getInt(car, "kind"));
        assertEquals(1, Play.gangster("gear"));

        Game.hold(Game.RIGHT, 120);                      // the car faces east: shift up
        assertEquals(2, Play.gangster("gear"));
        Game.waitFor("the crash into the car ahead", () -> Play.getInt(ahead, "health") < 100);
        int hit = 100 - Play.getInt(ahead, "health");
        assertTrue("damage is the impact speed, over 40: " + hit, hit >= 40 && hit <= 70);
        assertEquals("the player rides along", Play.pos(car, 0), Play.pos(player, 0), 2);
        assertEquals("the camera follows the car", Play.pos(car, 0), Game.getInt("cameraOffsetX"), 2);

        double y0 = Play.pos(car, 1);
        // South is a quarter turn from the nose: one gear up, and the car turns while it is held.
        Play.holdUntil(Game.DOWN, () -> ((int[]) Play.get(car, "pose"))[3] == 102944);
        assertEquals(3, Play.gangster("gear"));
        Game.waitFor("driving south", () -> Play.pos(car, 1) > y0 + 40);

        Game.press('1');
        Game.waitFor("out of the car", () -> Play.getInt(player, "mode") == 0);
        assertTrue(Play.enabled(player));
        assertEquals("a parked car again", 8, Play.getInt(car, "kind"));
        double gap = Math.max(Math.abs(Play.pos(player, 0) - Play.pos(car, 0)), Math.abs(Play.pos(player, 1) - Play.pos(car, 1)));
        assertTrue("set down beside the car, clear of it: " + gap, gap > 10);
    }

    @Test
    public void b_aLockedCarRefusesWithAPopup() {
        Object player = Play.player();
        Game.waitFor("the car stops", () -> Play.getInt(car, "speed") == 0);
        assertSame("still beside the car", car, Play.gangster("selected"));
        // Mission scripts lock cars with flag 0x2000; this car is locked the same way.
        int flags = Play.getInt(car, "flags");
        Game.call("addSpriteFlags", Play.getInt(car, "slot"), 0x2000);
        Game.press('1');
        Game.waitFor("the popup", () -> ((java.util.Vector<?>) Game.get("messages")).contains(((String[]) Game.get("stringTable"))[157]));
        assertEquals("still on foot", 0, Play.getInt(player, "mode"));
        assertEquals(8, Play.getInt(car, "kind"));
        Game.call("removeSpriteFlags", Play.getInt(car, "slot"), 0x2000);
        assertEquals(flags, Play.getInt(car, "flags"));
    }

    @Test
    public void c_theArrowBehindACarAgainstAWallReversesItAndTurnsItRound() {
        Object player = Play.player();
        Game.press('1');
        Game.waitFor("in the car", () -> Play.getInt(player, "mode") == 8);
        Play.call(car, "setPosition", 300, 880);         // facing south, near the south wall
        Game.hold(Game.DOWN, 120);                       // shift up
        Game.waitFor("the nose against the wall", () -> Play.pos(car, 1) >= 927);
        Game.hold(Game.UP, 120);                         // the arrow behind: shift down
        Game.hold(Game.UP, 120);
        assertEquals("the reverse gear", 0, Play.gangster("gear"));
        Game.waitFor("reversing away from the wall", () -> Play.pos(car, 1) < 917);
        Game.waitFor("turned round to face north", () -> ((int[]) Play.get(car, "pose"))[3] == 308832);
        assertEquals(2, Play.gangster("gear"));
        double y = Play.pos(car, 1);
        Game.waitFor("driving north", () -> Play.pos(car, 1) < y - 40);
    }
}
