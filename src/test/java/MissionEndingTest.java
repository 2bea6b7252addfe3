import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The ending: quest 85's scenes (threads 1, 2, 3); the last mark of thread 3 passes and completes
 * it; the closing bars and text, then the stats screen (10) and page 91 to play on.
 */
public class MissionEndingTest {

    @Test
    public void theLastMarkEndsTheGameWithTheStatsScreenAndPage91() {
        MissionPlay.newGame(false);
        // Quests 0-78 played and 79 (level 4) started: a long way.
        int[][] quests = (int[][]) Game.get("bodyGrid");
        for (int q = 0; q < 79; q++) {
            quests[q][0] = 4;
        }
        quests[79][0] = 2;
        MissionPlay.quitToMenu();
        MissionPlay.menuItem(48);
        MissionPlay.enterPlay();
        assertEquals(4, Game.getInt("tier"));
        // In a car, quests 79-82 played and 83 under way; 83 ends as its script does, and 84, which
        // no script in the code ends, is completed the same way.
        assertTrue(MissionPlay.goTo(95, 20, 150));
        Game.press('1');
        for (int q = 79; q < 83; q++) {
            quests[q][0] = 4;
        }
        quests[83][0] = 2;
        Game.call("completeQuest", 83);
        assertEquals(2, MissionPlay.quest(84));
        Game.call("completeQuest", 84);
        assertEquals(2, MissionPlay.quest(85));
        assertEquals(1000, MissionPlay.threadPeriod(1));
        Game.waitFor("thread 1 ends at 9000", () -> {
            MissionPlay.closeMessages();
            return MissionPlay.threadPeriod(1) == 0;
        }, 40000);
        assertTrue(MissionPlay.shown(163));

        // The nine of quest 85 die (shot, a long way): 6 start thread 2, 9 thread 3.
        for (int s : new int[] {52, 53, 54, 55, 56, 57, 74, 75, 76}) {
            MissionPlay.call(MissionPlay.sprite(s), "takeDamage", 1000);
        }
        assertEquals(1000, MissionPlay.threadPeriod(2));
        assertEquals(1000, MissionPlay.threadPeriod(3));
        MissionPlay.waitQuest(85, 4, 50000);
        assertTrue(MissionPlay.shown(166));
        assertTrue(MissionPlay.popup(MissionPlay.text(155)));
        assertTrue("the closing bars", (Boolean) Game.get("hintShown"));
        Game.waitForScreen(10);
        assertEquals(160, Game.getInt("barFill"));
        assertEquals(new Vector<Object>(java.util.Arrays.asList(MissionPlay.text(94), MissionPlay.text(95), MissionPlay.text(93))),
                Game.get("itemsLeft"));
        assertArrayEquals(new Object[] {"" + Game.getInt("cash"), "" + MissionPlay.money(), "" + Game.getInt("frame")},
                ((Vector<?>) Game.get("itemsRight")).toArray());
        Game.sleep(300);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        assertEquals(91, Game.getInt("infoWidth"));
        Game.press(Game.FIRE);                                  // play on
        MissionPlay.enterPlay();
        assertEquals(4, MissionPlay.quest(85));
        assertEquals(false, Game.get("hintShown"));
    }
}
