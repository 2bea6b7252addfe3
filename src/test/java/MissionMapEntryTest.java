import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Entering a level replays its quests (setupScene) with messages, rewards, camera and threads held
 * back; the exits to the level a quest in progress needs show their markers, and a quest that
 * means "go to this level" completes on arrival and starts the next.
 */
public class MissionMapEntryTest {

    @Test
    public void theReplayIsSilentTheExitIsMarkedAndArrivalCompletesTheTransfer() {
        MissionPlay.newGame(false);
        // Quests 0-24 played and quest 25 (go to level 1) started: a long way.
        int[][] quests = (int[][]) Game.get("bodyGrid");
        for (int q = 0; q < 25; q++) {
            quests[q][0] = 4;
        }
        quests[25][0] = 2;
        MissionPlay.quitToMenu();
        int money = MissionPlay.money();
        MissionPlay.menuItem(48);
        MissionPlay.enterPlay();
        assertEquals(0, Game.getInt("tier"));
        assertEquals("rewards of replayed quests are not paid again", money, MissionPlay.money());
        boolean[] shown = (boolean[]) Game.get("visited");
        for (int n = 0; n < shown.length; n++) {
            assertFalse("message " + n + " held back", shown[n]);
        }
        assertFalse("no camera move", (Boolean) Game.get("hasTarget"));
        for (int id = 0; id < 16; id++) {
            assertEquals("thread " + id, 0, MissionPlay.threadPeriod(id));
        }
        // The exits to level 1 (49, 50) are marked; those to levels 2 and 3 are not.
        assertTrue(MissionPlay.flag(49, 2048) && MissionPlay.flag(50, 2048));
        for (int exit : new int[] {46, 47, 51, 52}) {
            assertFalse("exit " + exit, MissionPlay.flag(exit, 2048));
        }

        // Through exit 49 (walking west into it opens its activity; left soft goes).
        assertTrue(MissionPlay.goTo(49, 10, 200));
        for (int i = 0; i < 10 && Game.getInt("activeMode") != 3; i++) {
            Game.hold(Game.LEFT, 200);
        }
        Game.press(Game.LEFT_SOFT);
        MissionPlay.enterPlay();
        assertEquals(1, Game.getInt("tier"));
        assertEquals(4, MissionPlay.quest(25));
        assertEquals(2, MissionPlay.quest(26));
    }
}
