import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quests 1 to 4 played from a new game: the mugging, the hand-over scene (thread 3 of quest 2,
 * stepped at its period), the drive to the marked destination and the two targets; each completion
 * activates the next quest.
 */
public class MissionPlayThroughTest {

    @Test
    public void muggingHandOverDriveAndTwoTargetsEachActivateTheNextQuest() {
        MissionPlay.newGame(false);
        assertEquals(2, MissionPlay.quest(1));

        // Quest 1: the won mugging arms timer 2; when it runs out the quest is passed.
        MissionPlay.mug();
        Game.waitFor("the story message", () -> MissionPlay.messageText() != null);
        assertEquals("Message 2", MissionPlay.messageText());
        MissionPlay.closeMessages();
        Game.waitFor("quest 1 passed", () -> MissionPlay.quest(1) == 4, 5000);
        assertTrue(MissionPlay.popup(MissionPlay.text(155)));
        assertEquals(2, MissionPlay.quest(2));

        // Quest 2: 5 s on, the contact (26) comes to the player's car in thread 3 (period 1000).
        assertTrue(MissionPlay.goTo(86, 20, 150));
        Game.press('1');
        Object car = MissionPlay.selected();
        Game.waitFor("thread 3", () -> MissionPlay.threadPeriod(3) > 0, 12000);
        MissionPlay.closeMessages();                            // message 4, shown as it starts
        assertEquals(1000, MissionPlay.threadPeriod(3));
        assertTrue("mark 0: the letterbox", (Boolean) Game.get("letterboxActive"));
        assertFalse("no camera before mark 1000", (Boolean) Game.get("hasTarget"));
        Game.waitFor("mark 1000", () -> (Boolean) Game.get("hasTarget"));
        int t = MissionPlay.threadTime(3);
        assertTrue("the camera moves at mark 1000: " + t, t >= 1000 && t < 1400);
        assertSame(MissionPlay.sprite(26), Game.get("focusActor"));
        assertFalse(MissionPlay.shown(5));
        Game.waitFor("mark 2000", () -> MissionPlay.messageText() != null);
        t = MissionPlay.threadTime(3);
        assertEquals("Message 5", MissionPlay.messageText());
        assertTrue("message 5 at mark 2000: " + t, t >= 2000 && t < 2400);
        // 26 walks to the car; its arrival reaches onWalkArrived and ends quest 2.
        MissionPlay.waitQuest(2, 4, 20000);
        assertTrue("the car carries the token", (MissionPlay.getInt(car, "flags") & 65536) != 0);
        assertEquals(0, MissionPlay.threadPeriod(3));
        assertEquals(2, MissionPlay.quest(3));
        assertTrue("the destination", MissionPlay.flag(64, 2048));

        // Quest 3: driving the marked car to 64 plays threads 0 and 1, which end the quest.
        assertEquals("in the car", 8, MissionPlay.getInt(Game.get("player"), "mode"));
        assertTrue(MissionPlay.driveTo(64, 30, 200));
        MissionPlay.waitQuest(3, 4, 20000);
        assertTrue(MissionPlay.shown(6) && MissionPlay.shown(7));
        assertEquals(2, MissionPlay.quest(4));
        assertTrue("the targets", MissionPlay.flag(37, 4) && MissionPlay.flag(38, 4));
        int[][] links = (int[][]) Game.get("links");
        assertTrue("weapon 4 given", ((int[]) Game.get("scratch"))[links[4][0]] > 0);

        // Quest 4: the deaths of 37 and 38 reach onActorDied with their slots. (Shooting them
        // is the player's job elsewhere; here they are hit hard once each.)
        int money = MissionPlay.money();
        MissionPlay.call(MissionPlay.sprite(37), "takeDamage", 1000);
        assertEquals(2, MissionPlay.quest(4));
        MissionPlay.call(MissionPlay.sprite(38), "takeDamage", 1000);
        assertEquals(4, MissionPlay.quest(4));
        assertEquals(2, MissionPlay.quest(5));
        assertEquals("quest 5 starts with $100", money + 100, MissionPlay.money());
    }
}
