import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The trial edition (Demo: TRUE in game-trial.jad) offers the trial and the purchase instead of a new game. */
public class TrialStartTest {

    @Test
    public void trialMainMenuOffersTrialAndPurchase() {
        Game.start("game.trialJad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
        assertArrayEquals("GET THE GAME, START TRIAL, Options, Help, About, More games, Exit",
                new int[] {670, 666, 33, 44, 45, 999, 31}, (int[]) Game.get("levels"));
    }
}
