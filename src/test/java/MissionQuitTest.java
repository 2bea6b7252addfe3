import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quitting to the menu mid-mission rolls the quests back to their checkpoint and the level to the
 * checkpoint's; Continue loads that level and starts the checkpoint quest again.
 */
public class MissionQuitTest {

    @Test
    public void quitRollsBackToTheCheckpointAndContinueStartsItInItsLevel() {
        MissionPlay.newGame(false);
        // Quests 0-26 played and quest 27 (level 1, no checkpoint) under way: a long way.
        int[][] quests = (int[][]) Game.get("bodyGrid");
        for (int q = 0; q < 27; q++) {
            quests[q][0] = 4;
        }
        quests[27][0] = 2;
        MissionPlay.quitToMenu();
        assertEquals(1, MissionPlay.quest(27));
        assertEquals("quest 26, the checkpoint", 2, MissionPlay.quest(26));
        assertEquals(4, MissionPlay.quest(25));
        assertEquals("its level", 1, Game.getInt("tier"));

        MissionPlay.menuItem(48);
        MissionPlay.enterPlay();
        assertEquals(1, Game.getInt("lastIndex"));
        assertEquals(2, MissionPlay.quest(26));
        assertTrue("quest 26 set up again (on foot: marker on 15)", MissionPlay.flag(15, 2048));
        assertFalse("its message waits for play", MissionPlay.shown(55));
    }
}
