import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The timed quest 40 (level 2): boarding car 68 brings out the two cars to stop; coming near them
 * starts the 58 s countdown (HUD and timer 3). When it runs out the mission fails and, 2 s on
 * (timer 4), the level reloads and the quest starts again.
 */
public class MissionTimedTest {

    @Test
    public void theCountdownShowsRunsOutFailsAndTheQuestStartsAgainOnAReload() {
        MissionPlay.newGame(false);
        // Quests 0-39 played (a long way): quit and continue puts the player in level 2.
        int[][] quests = (int[][]) Game.get("bodyGrid");
        for (int q = 0; q < 40; q++) {
            quests[q][0] = 4;
        }
        quests[40][0] = 2;
        MissionPlay.quitToMenu();
        MissionPlay.menuItem(48);
        MissionPlay.enterPlay();
        assertEquals(2, Game.getInt("tier"));
        assertTrue("car 68 marked", MissionPlay.flag(68, 4));
        assertFalse("its briefing is held back while the level loads", MissionPlay.shown(84));

        // Boarding 68 reaches handleKeyPress: 69 and 70 come out.
        assertTrue(MissionPlay.goTo(68, 20, 150));
        Game.press('1');
        assertTrue(MissionPlay.flag(68, 256) && MissionPlay.flag(69, 4) && MissionPlay.flag(70, 4));
        assertEquals(-1, Game.getInt("missionTimeLeft") >= 0 ? 0 : -1);
        assertTrue(MissionPlay.driveTo(70, 150, 200));
        Game.waitFor("the countdown", () -> Game.getInt("missionTimeLeft") > 0, 3000);
        int shown = Game.getInt("missionTimeLeft");
        int timer = MissionPlay.timers()[3];
        assertTrue(shown > 50000 && shown <= 58000 && timer > 50000 && timer <= 58000);
        Game.sleep(1000);
        assertTrue("both count down", Game.getInt("missionTimeLeft") < shown && MissionPlay.timers()[3] < timer);

        // 56 s later (skipped): the time runs out.
        MissionPlay.timers()[3] = 1500;
        Game.set("missionTimeLeft", 1500);
        Game.call("addScore", 40);                               // $40 picked up on the way
        int money = MissionPlay.money();
        Game.waitFor("the failure", () -> MissionPlay.popup(MissionPlay.text(154)), 4000);
        assertEquals(money - 40, MissionPlay.money());
        assertTrue("timer 4 runs", MissionPlay.timers()[4] > 1000);
        Game.waitFor("the reload", () -> (Boolean) Game.get("awaitingAction"), 8000);
        MissionPlay.enterPlay();
        assertEquals(2, MissionPlay.quest(40));
        assertTrue("68 marked again", MissionPlay.flag(68, 4));
        assertFalse(MissionPlay.flag(68, 256));
        assertTrue("no countdown", Game.getInt("missionTimeLeft") < 0 && MissionPlay.timers()[3] == 0);
        assertTrue("the restart in play shows the briefing", MissionPlay.shown(84));
    }
}
