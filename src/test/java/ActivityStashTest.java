import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Activity 8: the stash swaps the carried weapon of a type with a stored one. */
public class ActivityStashTest {

    @Test
    public void theStashSwapsTheCarriedPistolForTheStoredRevolver() {
        ActivityPlay.newGame();
        // Missions unlock more weapons (unlockWeapon) and pay for them; both take long to reach.
        Game.call("unlockWeapon", 3);
        Game.call("addScore", 550);
        int[] carried = (int[]) Game.get("scratch");
        int[] stored = (int[]) Game.get("restoredIds");

        ActivityPlay.walk(Game.UP, () -> ActivityPlay.activity() == 1);   // the gun shop
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.waitFor("pistol ammo in focus", () -> Game.getInt("focusedMenuIndex") == 4);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.waitFor("revolver ammo in focus", () -> Game.getInt("focusedMenuIndex") == 3);
        Game.press(Game.FIRE);                   // the pistol, same type, goes to the stash
        assertArrayEquals("carried revolver, pistol", new int[] {12, 0}, new int[] {carried[3], carried[4]});
        assertArrayEquals("stored", new int[] {0, 12}, new int[] {stored[3], stored[4]});
        Game.press(Game.RIGHT_SOFT);

        ActivityPlay.walk(Game.RIGHT, () -> ActivityPlay.activity() == 8);   // the stash, 3 cells east
        Game.press(Game.LEFT_SOFT);
        ActivityPlay.readMessages();             // the first visit's help
        Game.waitFor("the stored pistol in focus", () -> Game.getInt("focusedMenuIndex") == 4);
        Game.press(Game.FIRE);
        assertArrayEquals("carried revolver, pistol", new int[] {0, 12}, new int[] {carried[3], carried[4]});
        assertArrayEquals("stored", new int[] {12, 0}, new int[] {stored[3], stored[4]});
        assertEquals("the pistol in hand", 4, ActivityPlay.gangsterInt("currentWeapon"));
    }
}
