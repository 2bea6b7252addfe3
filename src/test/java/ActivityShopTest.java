import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Activity 1: the gun shop on foot and the garage by car, paid with the player's money. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityShopTest {

    @BeforeClass
    public static void play() {
        ActivityPlay.newGame();
    }

    @Test
    public void a_gunShopSellsAmmoOnlyForEnoughMoney() {
        ActivityPlay.walk(Game.UP, () -> ActivityPlay.activity() == 1);   // the gun shop, 3 cells up
        Game.press(Game.LEFT_SOFT);
        assertEquals("entered", 1, Game.getInt("cameraMode"));
        Game.press(Game.RIGHT);                  // the pistol's page
        Game.waitFor("pistol ammo in focus", () -> Game.getInt("focusedMenuIndex") == 4);
        int[] items = (int[]) Game.get("scratch");
        Game.press(Game.FIRE);
        assertEquals("$300 refused with $0", 0, items[4]);
        Game.call("addScore", 299);              // cash a user earns in play
        Game.press(Game.FIRE);
        assertEquals("refused with $299", 0, items[4]);
        assertEquals(299, ActivityPlay.money());
        Game.call("addScore", 1);
        Game.press(Game.FIRE);
        assertEquals("a box of 12 for $300", 12, items[4]);
        assertEquals(0, ActivityPlay.money());
        Game.press(Game.RIGHT_SOFT);             // leave
        assertEquals(0, Game.getInt("cameraMode"));
    }

    @Test
    public void b_garageFitsTopGearAndArmourToTheCar() {
        ActivityPlay.tutorialOver();             // the garage is shut in the tutorial
        ActivityPlay.walkTo(Game.DOWN, 492);     // back to the start, beside the parked car
        ActivityPlay.walkTo(Game.RIGHT, 515);
        Object garage = ActivityPlay.ofTemplateAt(41, 732, 804);
        Object door = ActivityPlay.ofTemplateAt(25, 852, 852);
        Game.press('1');
        Game.waitFor("in the car", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") == 8);
        ActivityPlay.readMessages();
        Game.press('1');
        Game.waitFor("out again, the garage's bay and the garage door's are walls", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") == 0
                && bayCell(garage) == 1 && bayCell(door) == 1);
        Game.press('1');
        Game.waitFor("in the car", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") == 8);
        ActivityPlay.readMessages();
        Object car = ActivityPlay.car();
        // Driving across the map is long: the car is put in the garage's bay (above the garage
        // object) with the game's own setPosition.
        ActivityPlay.call(car, "setPosition", ActivityPlay.getInt(garage, "posX"), ActivityPlay.getInt(garage, "posY") - 60);
        Game.waitFor("the garage's list", () -> ActivityPlay.activity() == 1 && Game.getInt("cameraMode") == 1
                && Game.getInt("currentZone") == 2);
        Game.call("addScore", 900);
        Game.waitFor("the engine in focus", () -> Game.getInt("focusedMenuIndex") == 19);
        Game.press(Game.FIRE);
        assertTrue("top gear fitted", (ActivityPlay.getInt(car, "flags") & 0x200) != 0);
        assertEquals(400, ActivityPlay.money());
        Game.waitFor("armour in focus", () -> Game.getInt("focusedMenuIndex") == 20);
        Game.press(Game.FIRE);
        assertTrue("armour fitted", (ActivityPlay.getInt(car, "flags") & 0x400) != 0);
        assertEquals(0, ActivityPlay.money());
        Game.press(Game.RIGHT_SOFT);             // out of the garage, facing down
        assertEquals(-1, ActivityPlay.activity());
        for (int i = 0; i < 6; i++) {
            Game.hold(Game.DOWN, 60);            // shift up
        }
        assertEquals("the sixth gear", 6, ActivityPlay.gangsterInt("gear"));
    }

    /** The type of the map cell just above a garage widget, the bottom row of its bay. */
    private static int bayCell(Object widget) {
        return (Integer) Game.call("tileTypeAt", ActivityPlay.getInt(widget, "posX"), ActivityPlay.getInt(widget, "posY") - 24);
    }

    @Test
    public void c_aCarThatSlidesIntoTheGarageDrivesOffAgain() {
        Object car = ActivityPlay.car();
        Object garage = ActivityPlay.ofTemplateAt(41, 732, 804);
        // Put by the north wall, between the two garages' bays, still facing down in the sixth gear:
        // a turn at speed slides it.
        ActivityPlay.call(car, "setPosition", 804, 100);
        Game.waitFor("at speed", () -> ActivityPlay.getInt(car, "speed") >= 150 * 65536);
        ActivityPlay.keyDown(Game.LEFT);
        Game.waitFor("sliding", () -> (Boolean) ActivityPlay.get(car, "slipping"));
        ActivityPlay.keyUp(Game.LEFT);
        ActivityPlay.call(car, "setPosition", ActivityPlay.getInt(garage, "posX"), ActivityPlay.getInt(garage, "posY") - 60);
        Game.waitFor("the garage's list", () -> ActivityPlay.activity() == 1 && Game.getInt("cameraMode") == 1);
        assertTrue("entered sliding", (Boolean) ActivityPlay.get(car, "slipping"));
        Game.press(Game.RIGHT_SOFT);             // out of the garage, at rest
        Game.hold(Game.DOWN, 60);                // shift up
        int from = ActivityPlay.getInt(car, "posY");
        Game.waitFor("driving off", () -> ActivityPlay.getInt(car, "speed") > 0 && ActivityPlay.getInt(car, "posY") > from);
    }
}
