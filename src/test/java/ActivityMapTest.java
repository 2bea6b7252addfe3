import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Activity 3: an exit, faced, leads to the next map's matching arrival point, and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityMapTest {

    @BeforeClass
    public static void play() {
        ActivityPlay.newGame();
    }

    /** Arrival point (template 21) of the loaded map with this tag. */
    private static Object arrival(int tag) {
        for (Object s : (Object[]) Game.get("sprites")) {
            if (ActivityPlay.getInt(s, "typeCode") == 21 && ActivityPlay.getInt(s, "tag") == tag) {
                return s;
            }
        }
        throw new AssertionError("no arrival " + tag);
    }

    /** Walks (or drives) toward the exit until its offer opens, takes it and loads the map. */
    private static void takeExit(int key, int map) {
        ActivityPlay.walk(key, () -> ActivityPlay.activity() == 3);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the loading screen", () -> (Boolean) Game.get("inputBlocked"));
        String[] texts = (String[]) Game.get("stringTable");
        assertEquals("the map's name", texts[467 + map], Game.get("bodyText"));
        assertTrue("a tip", Arrays.asList(431, 433, 436).contains(Game.getInt("loadingTextId")));
        Game.waitFor("loaded", () -> (Boolean) Game.get("awaitingAction"));
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> !(Boolean) Game.get("inputBlocked"));
        assertEquals("map number", map, Game.getInt("tier"));
    }

    private static void assertAt(Object place, Object actor) {
        assertEquals(ActivityPlay.getInt(place, "posX"), ActivityPlay.getInt(actor, "posX"));
        assertEquals(ActivityPlay.getInt(place, "posY"), ActivityPlay.getInt(actor, "posY"));
    }

    @Test
    public void a_onFootToTheNextMapAndBack() {
        Object exit = ActivityPlay.ofTemplateAt(34, 924, 300);
        // The east edge is 18 cells away: the game's setPosition puts the player 2 cells short.
        ActivityPlay.call(ActivityPlay.player(), "setPosition", ActivityPlay.getInt(exit, "posX") - 48,
                ActivityPlay.getInt(exit, "posY"));
        takeExit(Game.RIGHT, 1);
        assertAt(arrival(0), ActivityPlay.player());
        takeExit(Game.LEFT, 0);
        assertAt(arrival(1), ActivityPlay.player());
    }

    @Test
    public void b_byCarTheCarComesAlong() {
        Object car = ActivityPlay.ofTemplateAt(23, 540, 492);   // parked at the start
        Object exit = ActivityPlay.ofTemplateAt(34, 924, 300);
        // The parked car is far off: setPosition puts the player beside it, and then the car two
        // cells short of the exit, heading east.
        ActivityPlay.call(ActivityPlay.player(), "setPosition", ActivityPlay.getInt(car, "posX") - 25,
                ActivityPlay.getInt(car, "posY"));
        Game.sleep(200);
        Game.press('1');
        Game.waitFor("in the car", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") == 8);
        ActivityPlay.readMessages();
        assertSame(car, ActivityPlay.car());
        ActivityPlay.call(car, "setPosition", ActivityPlay.getInt(exit, "posX") - 48, ActivityPlay.getInt(exit, "posY"));
        ActivityPlay.call(car, "setHeading", 0);
        takeExit(Game.RIGHT, 1);
        assertEquals("still driving", 8, ActivityPlay.getInt(ActivityPlay.player(), "mode"));
        Object carNow = ActivityPlay.car();
        assertEquals("the same kind of car", 23, ActivityPlay.getInt(carNow, "typeCode"));
        assertAt(arrival(0), carNow);
    }
}
