import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Shooting: * picks a weapon with ammo, # the next target, fire shoots the target auto-aim picks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayShootTest {
    private static Object near;
    private static Object far;

    @BeforeClass
    public static void play() {
        Play.newGame();
        near = Play.ofTemplateAt(12, 17, 21);            // two pedestrians west of the start
        far = Play.ofTemplateAt(12, 16, 20);
    }

    @Test
    public void a_starPicksTheNextWeaponWithAmmo() {
        assertEquals("fists", 0, Play.gangster("currentWeapon"));
        Game.press('*');
        assertEquals("no other weapon has ammo", 0, Play.gangster("currentWeapon"));
        int[] ammo = (int[]) Game.get("scratch");
        ammo[4] = 12;                                    // a box of pistol rounds, as the gun shop sells
        Game.press('*');
        Game.waitFor("the pistol", () -> Play.gangster("currentWeapon").equals(4));
    }

    @Test
    public void b_hashCyclesTargetsAndFireKillsTheOneAimedAt() {
        Object player = Play.player();
        Play.holdUntil(Game.LEFT, () -> 205888 == ((int[]) Play.get(player, "pose"))[3]);   // face west
        // Auto-aim takes the nearest; # steps to the next one in reach, round the list.
        Game.press('#');
        Game.waitFor("the farther one", () -> far == Play.get(player, "targetUnit"));
        Game.press('#');
        Game.waitFor("the nearer one", () -> near == Play.get(player, "targetUnit"));
        Game.press('#');
        Game.waitFor("the farther one again", () -> far == Play.get(player, "targetUnit"));
        int[] ammo = (int[]) Game.get("scratch");
        int kills = Game.getInt("healthValue");
        Play.holdUntil(Game.FIRE, () -> 0 == Play.getInt(far, "health"));
        assertEquals("one round", 11, ammo[4]);
        assertEquals("dead", 3, Play.getInt(far, "mode"));
        assertEquals("a kill counted", kills + 1, Game.getInt("healthValue"));
        assertEquals("the other one is untouched", 30, Play.getInt(near, "health"));
        Object blood = ((Object[]) Game.get("effectDefs"))[9];
        for (Object effect : (Object[]) Game.get("effects")) {
            assertTrue("no blood without the gore option", blood != Play.get(effect, "track"));
        }
    }

    @Test
    public void c_grenadesBlowUpWhereTheyLand() {
        Object player = Play.player();
        Object bystander = Play.ofTemplateAt(11, 20, 22);    // a pedestrian two cells south of the start
        int[] ammo = (int[]) Game.get("scratch");
        ammo[15] = 1;                                    // a grenade, as the gun shop sells
        Game.press('*');
        Game.waitFor("grenades, the next weapon with ammo", () -> Play.gangster("currentWeapon").equals(15));
        Play.holdUntil(Game.DOWN, () -> 102944 == ((int[]) Play.get(player, "pose"))[3]);   // face south
        // Nothing to aim at: the grenade lands 80 px ahead, within 50 px of the pedestrian.
        Play.holdUntil(Game.FIRE, () -> ammo[15] == 0);
        Game.waitFor("the blast", () -> Play.getInt(bystander, "health") < 30);
        assertEquals("the thrower is not hurt", 100, Play.getInt(player, "health"));
    }
}
