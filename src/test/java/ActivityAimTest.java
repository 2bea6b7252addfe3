import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Activity 9: the aimed shot a script opens: a crosshair, fire once ready, the target hit. */
public class ActivityAimTest {

    @Test
    public void theCrosshairFiresOnceReadyAndMoves() {
        ActivityPlay.newGame();
        // Scene scripts open it (switchScreen(9)) deep in their missions.
        Game.call("switchScreen", 9);
        Game.waitFor("the crosshair", () -> ActivityPlay.activity() == 9 && Game.getInt("cameraMode") == 1);
        int[] cross = (int[]) Game.get("scrollPos");
        // The pedestrian south of the start is put where the crosshair aims (18 px below it).
        Object target = ActivityPlay.ofTemplateAt(11, 492, 540);
        ActivityPlay.call(target, "setPosition", cross[0] >> 16, (cross[1] >> 16) + 18);
        int health = ActivityPlay.getInt(target, "health");
        Game.hold(Game.FIRE, 100);
        assertTrue("not ready yet", Game.getInt("aimTime") > 0);
        assertEquals("no shot before 1.5 s", health, ActivityPlay.getInt(target, "health"));
        Game.waitFor("ready", () -> Game.getInt("aimTime") >= 1500);
        Game.hold(Game.FIRE, 100);
        assertEquals("hit with the weapon's damage", health - 10, ActivityPlay.getInt(target, "health"));
        int x = cross[0];
        Game.hold(Game.RIGHT, 300);
        assertTrue("the crosshair moves with the keys", cross[0] > x);
        Game.call("switchScreen", -1);           // the script closes it
        assertEquals(0, ActivityPlay.getInt(ActivityPlay.player(), "flags") & 0x4000);
    }
}
