import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Activity 7: mugging a walking pedestrian fills a bar with the key on the lit side. */
public class ActivityMuggingTest {

    @Test
    public void aFullBarPaysItsPercentTheVictimFleesHeatRisesAndTheCooldownHolds() {
        ActivityPlay.newGame();
        ActivityPlay.tutorialOver();             // no mugging and no heat in the tutorial
        Object west = ActivityPlay.ofTemplateAt(12, 252, 492);   // on the sidewalk to the west
        Object north = ActivityPlay.ofTemplateAt(12, 252, 324);  // on the sidewalk up north
        follow(west, () -> ActivityPlay.activity() == 7);
        Object victim = ActivityPlay.sprite(Game.getInt("focusIndex"));  // the one that came by first
        Object other = victim == north ? west : north;
        Game.press(Game.LEFT_SOFT);
        ActivityPlay.readMessages();             // the first visit's help
        assertEquals(30, Game.getInt("healthPercent"));
        for (int i = 0; i < 20 && Game.getInt("healthPercent") < 100; i++) {
            Game.waitFor("the next press", () -> Game.getInt("chargeTarget") == -1);
            // +10: LEFT (key 3) while chargeSuccess, else RIGHT (key 1); the other one -10
            Game.press((Boolean) Game.get("chargeSuccess") ? Game.LEFT : Game.RIGHT);
        }
        Game.waitFor("the end", () -> ActivityPlay.activity() == -1);
        assertEquals("$ = the final percentage", 100, ActivityPlay.money());
        assertEquals("the victim flees", 2, ActivityPlay.getInt(victim, "mode"));
        int[] power = (int[]) Game.get("gangPower");
        assertTrue("police heat about 1.0", power[5] > 60000 && power[5] <= 65536);
        // The other walker, on the other sidewalk out of earshot: beside him while he walks
        // no mugging opens as long as the cooldown runs; once it is over, one opens.
        int[] beside = {0};
        follow(other, () -> {
            assertEquals(-1, ActivityPlay.activity());
            return beside(other) && ++beside[0] == 5;
        });
        assertTrue("the cooldown runs", Game.getInt("choice") > 0);
        Game.set("choice", 1000);                // the minute's wait is long: its last second
        follow(other, () -> ActivityPlay.activity() == 7);
    }

    private static boolean beside(Object other) {
        Object me = ActivityPlay.player();
        int dx = ActivityPlay.getInt(other, "posX") - ActivityPlay.getInt(me, "posX");
        int dy = ActivityPlay.getInt(other, "posY") - ActivityPlay.getInt(me, "posY");
        return Math.max(Math.abs(dx), Math.abs(dy)) < 30 && ActivityPlay.getInt(other, "mode") == 1;
    }

    /** Walks up to the walker, and keeps up with him, until the condition holds. */
    private static void follow(Object other, Game.Condition until) {
        Object me = ActivityPlay.player();
        for (int i = 0; !until.holds(); i++) {
            if (i == 150) {
                throw new AssertionError("never beside the walker");
            }
            int dx = ActivityPlay.getInt(other, "posX") - ActivityPlay.getInt(me, "posX");
            int dy = ActivityPlay.getInt(other, "posY") - ActivityPlay.getInt(me, "posY");
            Game.hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Game.LEFT : Game.RIGHT) : (dy < 0 ? Game.UP : Game.DOWN), 100);
        }
    }
}
