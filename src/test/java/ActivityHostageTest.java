import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Activity 5: a carjacked car with its owner inside must be kept fast for 30 seconds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityHostageTest {

    @BeforeClass
    public static void play() {
        ActivityPlay.newGame();
        ActivityPlay.tutorialOver();             // heat is kept still in the tutorial
        // The heat a carjack brings puts an officer out of the chasing police car, who strikes the
        // car until it is wrecked: a car kept slow for ten seconds (here it ends at a wall) can be
        // wrecked before the drive's own rules end it. The code's invulnerability switch stops that.
        ActivityPlay.invulnerable(true);
    }

    /** Key 1 by occupied cars in traffic until the code's coin toss starts the drive. */
    private static void carjack() {
        Object car = null;
        for (Object s : (Object[]) Game.get("sprites")) {
            car = ActivityPlay.getInt(s, "kind") == 10 ? s : car;
        }
        for (int tries = 0; tries < 12 && ActivityPlay.activity() != 5; tries++) {
            if (ActivityPlay.getInt(ActivityPlay.player(), "mode") == 8) {
                Game.press('1');                 // the driver ran (or the last drive): out
                Game.waitFor("on foot", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") != 8);
            }
            // Waiting for traffic is long: the population code's own call (placeAt) puts the car
            // on the road south of the start with its driver, and setPosition the player beside it.
            // The car at hand is the first in the list within reach: a place by the last drive's
            // car is passed over.
            boolean placed = false;
            for (int x = 132; !placed && x < 650; x += 48) {
                placed = (Boolean) ActivityPlay.call(car, "placeAt", x, 732);
                if (placed) {
                    ActivityPlay.call(ActivityPlay.player(), "setPosition", ActivityPlay.getInt(car, "posX"),
                            ActivityPlay.getInt(car, "posY") - 24);
                    Game.sleep(150);
                    placed = ActivityPlay.car() == car;
                }
            }
            Game.press('1');
            Game.sleep(300);
            ActivityPlay.readMessages();
        }
        assertEquals("the drive", 5, ActivityPlay.activity());
        assertEquals("in the car", 8, ActivityPlay.getInt(ActivityPlay.player(), "mode"));
    }

    /** The direction key the car's nose points (quarter 0 east, 1 south, 2 west, 3 north), or the opposite. */
    private static int key(boolean ahead) {
        int heading = ((int[]) ActivityPlay.get(ActivityPlay.car(), "pose"))[3];
        int quarter = ((heading + 51472) / 102944 + (ahead ? 0 : 2)) % 4;
        return new int[] {Game.RIGHT, Game.DOWN, Game.LEFT, Game.UP}[quarter];
    }

    /** The owner let out beside the car: a person from the spare pool (kind 4) running off. */
    private static boolean ownerOut() {
        Object car = ActivityPlay.car();
        for (Object s : (Object[]) Game.get("sprites")) {
            if (ActivityPlay.getInt(s, "kind") == 4 && (ActivityPlay.getInt(s, "flags") & 1) == 0
                    && ActivityPlay.getInt(s, "mode") == 2
                    && Math.abs(ActivityPlay.getInt(s, "posX") - ActivityPlay.getInt(car, "posX")) < 48
                    && Math.abs(ActivityPlay.getInt(s, "posY") - ActivityPlay.getInt(car, "posY")) < 48) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_slowForTenSecondsFails() {
        carjack();
        assertTrue("heat 3.0", ((int[]) Game.get("gangPower"))[5] > 190000);
        int cash = ActivityPlay.money();
        for (int i = 0; i < 8 && ActivityPlay.gangsterInt("gear") < 5; i++) {
            Game.hold(key(true), 60);            // the way the nose points: shift up
        }
        Game.waitFor("fast", () -> ActivityPlay.getInt(ActivityPlay.car(), "speed") >= 655360);
        assertEquals("fast in top gear: the clock is held", 10000, Game.getInt("maxDistance"));
        for (int i = 0; i < 6; i++) {
            Game.hold(key(false), 60);           // shift down: the reverse gear and its U-turn, all slow
        }
        Game.waitFor("slow for 10 seconds", () -> ActivityPlay.activity() == -1, 15000);
        assertTrue("not 30 seconds", Game.getInt("scoreTotal") > 0);
        assertTrue("the owner let out", ownerOut());
        assertEquals("no pay", cash, ActivityPlay.money());
    }

    @Test
    public void b_fastForThirtySecondsPaysAndLetsTheOwnerGo() {
        carjack();
        int cash = ActivityPlay.money();
        for (int i = 0; i < 8 && ActivityPlay.gangsterInt("gear") < 5; i++) {
            Game.hold(key(true), 60);
        }
        // North off the road, then clockwise round a block north of the shops, away from the
        // police: a key is held until the nose points straight that way and the car has passed
        // that side's mark, then the next key a quarter to the right (a key more than a quarter
        // off the nose would shift down).
        int[] keys = {Game.UP, Game.RIGHT, Game.DOWN, Game.LEFT};
        int[] angles = {308832, 0, 102944, 205888};
        int[] marks = {-260, 660, 330, -460};    // y < 260, x > 660, y > 330, x < 460
        int turn = 0;
        ActivityPlay.keyDown(keys[0]);
        for (int i = 0; i < 1200 && ActivityPlay.activity() == 5; i++) {
            Game.sleep(50);
            Object car = ActivityPlay.car();
            int heading = ((int[]) ActivityPlay.get(car, "pose"))[3];
            int off = Math.abs(((heading - angles[turn % 4]) % 411776 + 617664) % 411776 - 205888);
            int at = ActivityPlay.getInt(car, turn % 2 == 0 ? "posY" : "posX");
            if (off < 1000 && (marks[turn % 4] < 0 ? at < -marks[turn % 4] : at > marks[turn % 4])) {
                ActivityPlay.keyUp(keys[turn % 4]);
                turn++;
                ActivityPlay.keyDown(keys[turn % 4]);
            }
        }
        ActivityPlay.keyUp(keys[turn % 4]);
        assertEquals(-1, ActivityPlay.activity());
        assertTrue("30 seconds", Game.getInt("scoreTotal") <= 0);
        assertTrue("paid $20", ((java.util.Vector<?>) Game.get("messages")).contains("$20")
                && ActivityPlay.money() >= cash + 20);
        assertTrue("the owner let out", ownerOut());
    }
}
