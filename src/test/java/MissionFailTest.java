import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mission failed: a wrong vehicle when quest 3 starts and the player's death in quest 4 show the
 * failure, take back the money earned in the mission and roll the quests back to the checkpoint
 * (quest 2), which starts again; the story messages the failure clears show again on the retry.
 */
public class MissionFailTest {

    @Test
    public void wrongVehicleAndDeathRollBackToTheCheckpointWhichStartsAgain() {
        MissionPlay.newGame(false);
        MissionPlay.mug();
        MissionPlay.waitQuest(1, 4, 10000);

        // On foot when the contact reaches the car: quest 3 wants the player in it.
        assertTrue(MissionPlay.goTo(86, 20, 150));
        Game.press('1');
        Game.waitFor("thread 3", () -> MissionPlay.threadPeriod(3) > 0, 12000);
        MissionPlay.closeMessages();
        Game.press('1');                                        // out of the car
        assertEquals(0, MissionPlay.getInt(Game.get("player"), "mode"));
        MissionPlay.waitQuest(2, 4, 20000);
        assertTrue(MissionPlay.popup(MissionPlay.text(154)));
        assertEquals(2, MissionPlay.quest(3));
        Game.waitFor("the roll back", () -> MissionPlay.quest(2) == 2, 4000);
        assertEquals(1, MissionPlay.quest(3));
        assertFalse("no destination", MissionPlay.flag(64, 2048));
        assertTrue("quest 2 waits again", MissionPlay.timers()[1] > 4000);
        assertTrue(MissionPlay.shown(4));
        Game.waitFor("the end of the wait", () -> MissionPlay.timers()[1] < 500, 8000);
        Game.waitFor("the next wait (on foot)", () -> MissionPlay.timers()[1] > 4000, 2000);
        assertEquals("message 4 is shown once", null, MissionPlay.messageText());

        // Again, in the car: quests 2 and 3 end and quest 4's targets kill the player.
        assertTrue(MissionPlay.goTo(86, 20, 150));
        Game.press('1');
        MissionPlay.waitQuest(2, 4, 30000);
        assertEquals("in the car", 8, MissionPlay.getInt(Game.get("player"), "mode"));
        assertTrue(MissionPlay.driveTo(64, 30, 200));
        MissionPlay.waitQuest(4, 2, 20000);
        Game.call("addScore", 50);                               // $50 picked up in the mission
        int money = MissionPlay.money();
        Game.waitFor("the player's death", () -> MissionPlay.quest(4) != 2, 40000);
        assertEquals("the mission's $50 taken back", money - 50, MissionPlay.money());
        assertTrue(MissionPlay.popup(MissionPlay.text(154)));
        assertEquals(2, MissionPlay.quest(2));
        assertEquals(1, MissionPlay.quest(3));
        assertEquals(1, MissionPlay.quest(4));
        for (int n = 4; n <= 7; n++) {
            assertFalse("message " + n + " may show again", MissionPlay.shown(n));
        }
        // The respawn reloads the map; quest 2's wait ends with its message again.
        Game.waitFor("the reload", () -> (Boolean) Game.get("awaitingAction"), 15000);
        MissionPlay.enterPlay();
        Game.waitFor("message 4 again", () -> "Message 4".equals(MissionPlay.messageText()), 10000);
    }
}
