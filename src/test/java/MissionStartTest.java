import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game starts its first quest when level 0 is set up: quest 0 (the tutorial) when page 71
 * is answered yes, quest 1 when it is answered no; the quest's timer then counts down in play.
 */
public class MissionStartTest {

    @Test
    public void theTutorialStartsQuestZeroAndNoTutorialStartsQuestOne() {
        MissionPlay.newGame(true);
        assertEquals(2, MissionPlay.quest(0));
        assertEquals(1, MissionPlay.quest(1));
        assertFalse("no mugging in the tutorial", (Boolean) Game.get("active"));
        assertTrue("the exits are shut (hidden)", MissionPlay.flag(49, 1) && MissionPlay.flag(51, 1));
        int t = MissionPlay.timers()[0];
        assertTrue(t > 0 && t <= 3000);
        Game.waitFor("timer 0 counts down", () -> MissionPlay.timers()[0] < t);

        // Quit, New game over the saved one (page 65), no tutorial.
        MissionPlay.quitToMenu();
        MissionPlay.menuItem(49);
        Game.waitForScreen(8);
        assertEquals(65, Game.getInt("infoWidth"));
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(7);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.RIGHT_SOFT);                            // page 71: no tutorial
        MissionPlay.enterPlay();
        assertEquals(1, MissionPlay.quest(0));
        assertEquals(2, MissionPlay.quest(1));
        assertTrue((Boolean) Game.get("active"));
        int t1 = MissionPlay.timers()[0];
        assertTrue(t1 > 0 && t1 <= 3000);
        Game.waitFor("timer 0 counts down", () -> MissionPlay.timers()[0] < t1);
    }
}
