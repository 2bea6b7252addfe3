import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Gangs and the police: power and heat from kills, the hunt, the pay-off, decay; the level rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityGangTest {

    @BeforeClass
    public static void play() {
        ActivityPlay.newGame();
        ActivityPlay.tutorialOver();             // power and heat are kept still in the tutorial
        Game.call("addItem", 4, 24);             // pistol rounds, as bought at the gun shop
        Game.press('*');                         // the pistol
        assertEquals(4, ActivityPlay.gangsterInt("currentWeapon"));
    }

    private static int power(int gang) {
        return ((int[]) Game.get("gangPower"))[gang];
    }

    private static int level(int gang) {
        return (Integer) Game.call("getGangLevel", gang);
    }

    private static Object ofKind(int kind) {
        for (Object s : (Object[]) Game.get("sprites")) {
            if (ActivityPlay.getInt(s, "kind") == kind) {
                return s;
            }
        }
        throw new AssertionError("no actor of kind " + kind);
    }

    @Test
    public void a_killingCiviliansBringsThePoliceAndPayingClearsIt() {
        for (int i = 0; i < 40 && Game.getInt("healthValue") < 2; i++) {
            Game.hold(Game.LEFT, i % 8 == 7 ? 400 : 20);   // face (and go on) west, toward walkers
            Game.hold(Game.FIRE, 100);
        }
        assertEquals("two civilians shot", 2, Game.getInt("healthValue"));
        assertTrue("heat 2.4 less decay", power(5) > 131072);
        assertEquals(1, level(5));

        // Waiting for a police car to come by is long: the population code's own call (placeAt)
        // puts one on the road south of the start.
        Object copCar = ofKind(12);
        boolean placed = false;
        for (int x = 132; !placed && x < 650; x += 48) {
            placed = (Boolean) ActivityPlay.call(copCar, "placeAt", x, 732);
        }
        Game.waitFor("the police car hunts", () -> ActivityPlay.getInt(copCar, "aiState") == 1
                && ActivityPlay.get(copCar, "targetUnit") == ActivityPlay.player());
        // The officer is far off: setPosition brings the player within his sight.
        Object cop = ActivityPlay.ofTemplateAt(18, 348, 636);
        ActivityPlay.call(ActivityPlay.player(), "setPosition", ActivityPlay.getInt(cop, "posX") + 80,
                ActivityPlay.getInt(cop, "posY"));
        Game.waitFor("the officer gives chase", () -> ActivityPlay.getInt(cop, "aiState") == 1);
        assertSame(ActivityPlay.player(), ActivityPlay.get(cop, "targetUnit"));

        // The pay-off takes cars only: setPosition takes the player back to the car parked at the
        // start, and the car short of the pay-off.
        Object car = ActivityPlay.ofTemplateAt(23, 540, 492);
        ActivityPlay.call(ActivityPlay.player(), "setPosition", 490, 492);
        ActivityPlay.walkTo(Game.RIGHT, 515);
        Game.press('1');
        Game.waitFor("in the car", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") == 8);
        ActivityPlay.readMessages();
        Object payOff = ActivityPlay.ofTemplateAt(28, 564, 564);
        String needMoney = ((String[]) Game.get("stringTable"))[153];
        assertTrue("told $50 is needed", driveThrough(car, payOff).contains(needMoney));   // with $0
        assertEquals("nothing cleared", 1, level(5));
        Game.call("addScore", 80);
        driveThrough(car, payOff);
        assertEquals(0, power(5));
        assertEquals(30, ActivityPlay.money());
    }

    /** Drives the car through the place; returns the popups seen on the way. */
    private static java.util.Set<Object> driveThrough(Object car, Object place) {
        java.util.Set<Object> popups = new java.util.HashSet<>();
        int x = ActivityPlay.getInt(place, "posX");
        ActivityPlay.call(car, "setPosition", x - 40, ActivityPlay.getInt(place, "posY"));
        ActivityPlay.call(car, "setHeading", 0);
        Game.sleep(200);
        Game.hold(Game.RIGHT, 60);               // shift up
        ActivityPlay.walk(Game.RIGHT, () -> {
            popups.addAll((java.util.Vector<?>) Game.get("messages"));
            return ActivityPlay.getInt(car, "posX") > x + 30;
        });
        Game.hold(Game.LEFT, 60);                // and down again
        Game.hold(Game.LEFT, 60);
        return popups;
    }

    @Test
    public void b_killingAMemberMakesHisGangHostileAndBetterArmedAndPowerDecays() {
        Game.press('1');                         // out of the car
        Game.waitFor("on foot", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") != 8);
        Object member = ActivityPlay.ofTemplateAt(19, 732, 468);
        Object other = ActivityPlay.ofTemplateAt(19, 732, 516);
        // Away from the police: setPosition puts the player in the gang's territory.
        ActivityPlay.call(ActivityPlay.player(), "setPosition", ActivityPlay.getInt(member, "posX") - 40,
                ActivityPlay.getInt(member, "posY"));
        Game.sleep(200);
        assertEquals("the HUD's territory: gang 1", 1, Game.call("gangAreaAt",
                ActivityPlay.getInt(ActivityPlay.player(), "posX"), ActivityPlay.getInt(ActivityPlay.player(), "posY")));
        assertEquals(0, level(1));
        ActivityPlay.walkTo(Game.RIGHT, ActivityPlay.getInt(member, "posX") - 12);
        for (int i = 0; i < 40 && ActivityPlay.getInt(member, "health") > 0; i++) {
            Game.hold(Game.FIRE, 100);
        }
        assertEquals("dead", 0, ActivityPlay.getInt(member, "health"));
        assertEquals("a member killed: 2.5", 1, level(1));
        Game.waitFor("his friend attacks", () -> ActivityPlay.getInt(other, "aiState") == 1);
        assertSame(ActivityPlay.player(), ActivityPlay.get(other, "targetUnit"));
        Game.waitFor("with level 1's weapon", () -> ActivityPlay.getInt(other, "weaponIndex") == 0);
        // Four more kills' worth (the map has two members): level 2 arms him better.
        Game.call("addGangPower", 1, 655360);
        assertEquals(2, level(1));
        Game.waitFor("with level 2's weapon", () -> ActivityPlay.getInt(other, "weaponIndex") == 2);
        // The store's modeTime counts the game's milliseconds (it stays in mode 0).
        Object store = ActivityPlay.ofTemplateAt(26, 420, 420);
        int before = power(1);
        int t0 = ActivityPlay.getInt(store, "modeTime");
        Game.sleep(1000);
        int decay = before - power(1);
        int ms = ActivityPlay.getInt(store, "modeTime") - t0;
        assertEquals("decays 0.05 (3276 >> 10 a ms) a second", ms * 3276 / 1024, decay, 700);
    }

    @Test
    public void c_levelThresholdsAndCap() {
        Game.press(Game.CLEAR);                  // the game menu: power holds still
        Game.waitFor("paused", () -> (Boolean) Game.get("inMenu"));
        int[] power = (int[]) Game.get("gangPower");
        int[] steps = {0, 131071, 131072, 655359, 655360, 1310720, 1966080, 2621439, 2621440};
        int[] levels = {0, 0, 1, 1, 2, 3, 4, 4, 5};
        for (int i = 0; i < steps.length; i++) {
            power[2] = steps[i];
            assertEquals("power " + steps[i], levels[i], level(2));
        }
        power[2] = 0;
        Game.call("addGangPower", 2, 10000000);
        assertEquals("capped at 50.0", 3276800, power[2]);
        Game.call("addGangPower", 2, -20000000);
        assertEquals(0, power[2]);
        Game.press(Game.CLEAR);
    }
}
