import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Activity 6: robbing a store is a falling-block board of loot on a 30-second clock; with a getaway
 * car the loot is paid at the garage door. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityRobberyTest {

    @BeforeClass
    public static void play() {
        ActivityPlay.newGame();
    }

    private static int[] piece() {
        return ((int[][]) Game.get("blockGrid"))[Game.getInt("currentPart")];
    }

    private static int value(int[] piece) {
        return ((int[][][]) Game.get("robberyItems"))[piece[2]][piece[3]][1];
    }

    private static int forms(int[] piece) {
        return ((int[][][]) Game.get("robberyItems"))[piece[2]].length;
    }

    @Test
    public void a_robberyLoadsLootClosesTheStoreAndRaisesHeat() {
        ActivityPlay.tutorialOver();             // heat is kept still in the tutorial
        Object store = ActivityPlay.ofTemplateAt(43, 420, 564);
        ActivityPlay.walkTo(Game.LEFT, 420);     // the store to rob, three cells west and down
        ActivityPlay.walk(Game.DOWN, () -> ActivityPlay.activity() == 1);
        Game.press(Game.LEFT_SOFT);
        assertEquals("the board", 6, ActivityPlay.activity());
        ActivityPlay.readMessages();             // the first visit's help
        int[] first = piece();
        assertEquals("the first piece is of group 4", 4, first[2]);
        int x = first[0];
        Game.press(Game.RIGHT);
        assertEquals(x + 1, first[0]);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(x - 1, first[0]);
        int y = first[1];                        // (it also drops a row every 2 s)
        Game.press(Game.DOWN);
        assertEquals(y + 1, first[1]);

        int[] cash = {0};
        int[] part = {0};
        boolean[] rotated = {false};
        boolean[] byClock = {false};
        Game.waitFor("the round's end", () -> {
            if (ActivityPlay.activity() != 6) {
                return true;
            }
            int now;
            int total;
            do {
                now = Game.getInt("currentPart");
                total = Game.getInt("cashTotal");
            } while (now != Game.getInt("currentPart"));
            if (now != part[0]) {              // a piece landed: its value is added
                cash[0] += value(((int[][]) Game.get("blockGrid"))[part[0]]);
                part[0] = now;
                if (!rotated[0] && forms(piece()) > 1 && !(Boolean) Game.get("finished")) {
                    int[] next = piece();
                    int form = next[3];
                    Game.press(Game.DOWN);   // clear of the top,
                    Game.press(Game.UP);     // then a quarter turn: the next form
                    Game.waitFor("turned", () -> next[3] == (form + 1) % forms(next), 2000);
                    rotated[0] = true;
                }
            }
            assertEquals("the loot total", cash[0], total);
            boolean finished = (Boolean) Game.get("finished");
            if (rotated[0] && part[0] >= 2 && !finished && Game.getInt("fadeStep") < 29000) {
                Game.set("fadeStep", 29000);     // the half minute is long: its last second
            }
            byClock[0] |= finished && Game.getInt("fadeStep") >= 30000;
            if (!finished) {
                Game.press(Game.DOWN);           // down to land sooner
            }
            return false;
        }, 40000);
        assertTrue("the clock ends the round, the falling piece not counted", byClock[0]);
        assertTrue("a quarter turn", rotated[0]);
        assertTrue(cash[0] >= 300);
        assertEquals("the store shuts", 1, ActivityPlay.getInt(store, "mode"));
        assertEquals("no getaway car: nothing paid", 0, ActivityPlay.money());
        assertEquals("police heat 5.0 (level 1)", 1, Game.call("getGangLevel", 5));
    }

    @Test
    public void b_boardRules() {
        // The board alone, with no activity open: a 6x9 grid, pieces stop at its sides and on
        // pieces already down, and a new piece enters at column 1 as high as it fits.
        int[][] grid = new int[10][4];
        grid[0][2] = 4;                          // 2x2: cells (1..2, 3..4) of its 5x5 form
        grid[1][2] = 0;                          // one cell: (2, 4)
        Game.set("blockGrid", grid);
        Game.set("currentPart", -1);
        assertTrue((Boolean) Game.call("placeNextPiece"));
        assertArrayEquals(new int[] {1, -3}, grid[0]);
        assertTrue(move(grid[0], -1, 0));
        assertTrue(move(grid[0], -1, 0));
        assertFalse("the left side", move(grid[0], -1, 0));
        for (int i = 0; i < 4; i++) {
            assertTrue(move(grid[0], 1, 0));
        }
        assertFalse("the right side", move(grid[0], 1, 0));
        assertEquals(3, grid[0][0]);
        for (int i = 0; i < 7; i++) {
            assertTrue(move(grid[0], 0, 1));
        }
        assertFalse("the bottom", move(grid[0], 0, 1));
        assertEquals(4, grid[0][1]);              // rows 7 and 8

        assertTrue((Boolean) Game.call("placeNextPiece"));
        assertArrayEquals(new int[] {1, -4}, grid[1]);
        assertTrue(move(grid[1], 1, 0));          // column 4, above the 2x2 (columns 4 and 5)
        for (int i = 0; i < 6; i++) {
            assertTrue(move(grid[1], 0, 1));
        }
        assertFalse("lands on the piece below", move(grid[1], 0, 1));
        assertFalse("blocked sideways by it too", move(grid[1], 1, 1));

        Game.set("currentPart", 9);
        assertFalse("ten pieces a round", (Boolean) Game.call("placeNextPiece"));
    }

    @Test
    public void c_aGetawayCarTakesTheLootToTheGarage() {
        ActivityPlay.walkTo(Game.UP, 492);       // back to the car parked at the start
        ActivityPlay.walkTo(Game.RIGHT, 515);
        Game.press('1');
        Game.waitFor("in the car", () -> ActivityPlay.getInt(ActivityPlay.player(), "mode") == 8);
        ActivityPlay.readMessages();
        Object car = ActivityPlay.car();
        // Parking at the gun shop (three cells north of the start) takes steering: the game's
        // setPosition puts the car there, nose north.
        ActivityPlay.call(car, "setPosition", 492, 420);
        ActivityPlay.call(car, "setHeading", 308832);
        Game.waitFor("the gun shop's offer", () -> ActivityPlay.activity() == 1);
        Game.press(Game.LEFT_SOFT);
        Game.call("addScore", 300);              // cash a user earns in play
        Game.press(Game.RIGHT);
        Game.waitFor("pistol ammo in focus", () -> Game.getInt("focusedMenuIndex") == 4);
        Game.press(Game.FIRE);                   // a gun with ammo, which the robbery asks for
        assertEquals(0, ActivityPlay.money());
        Game.press(Game.LEFT_SOFT);              // rob the shop, the car near
        assertEquals("the board", 6, ActivityPlay.activity());
        assertEquals("the getaway car", ActivityPlay.getInt(car, "slot"), Game.getInt("startIndex"));
        ActivityPlay.readMessages();
        Game.waitFor("the round's end", () -> {
            if (ActivityPlay.activity() != 6) {
                return true;
            }
            if (Game.getInt("currentPart") >= 1 && Game.getInt("fadeStep") < 29000) {
                Game.set("fadeStep", 29000);     // the half minute is long: its last second
            }
            if (!(Boolean) Game.get("finished")) {
                Game.press(Game.DOWN);
            }
            return false;
        }, 40000);
        int loot = Game.getInt("cashTotal");
        assertTrue(loot > 0);
        assertTrue("loaded", (ActivityPlay.getInt(car, "flags") & 0x10) != 0);
        assertEquals("driving it", 8, ActivityPlay.getInt(ActivityPlay.player(), "mode"));
        ActivityPlay.readMessages();
        // The garage door is in the map's far corner: the game's setPosition puts the car two
        // cells below it, nose north; on into its bay until it pays. The message that sends the
        // car there can come a moment after the board, and holds the car until it is read.
        ActivityPlay.call(car, "setPosition", 852, 900);
        ActivityPlay.call(car, "setHeading", 308832);
        ActivityPlay.walk(Game.UP, () -> {
            ActivityPlay.readMessages();
            return ActivityPlay.money() > 0;
        });
        assertEquals("the loot paid at the garage", loot, ActivityPlay.money());
        Game.waitFor("the garage inside (map 5)", () -> Game.getInt("tier") == 5);
    }

    private static boolean move(int[] piece, int dx, int dy) {
        return (Boolean) Game.call("tryMovePiece", piece, dx, dy);
    }

    private static void assertArrayEquals(int[] xy, int[] piece) {
        assertEquals(xy[0], piece[0]);
        assertEquals(xy[1], piece[1]);
    }
}
