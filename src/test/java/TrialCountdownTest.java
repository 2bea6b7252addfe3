import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.Test;

/**
 * The countdown as its Timer counts it, once a second from 3:00: a minute is borrowed when the
 * seconds go below zero, and the 180th second shows 0:00 and asks for TRIAL OVER (page 669).
 */
public class TrialCountdownTest {

    @Test
    public void aMinuteIsBorrowedBelowZeroSecondsAndTheLastSecondEndsTheTrial() throws Exception {
        Constructor<CountdownTimer> made = CountdownTimer.class.getDeclaredConstructor(int.class);
        made.setAccessible(true);
        CountdownTimer task = made.newInstance(3); // as start() schedules it
        CountdownTimer.running = true;
        assertEquals("3:00", CountdownTimer.formatTime());
        String[] shown = new String[181];
        for (int second = 1; second <= 180; second++) {
            task.run();
            shown[second] = CountdownTimer.formatTime();
        }
        assertEquals("2:59", shown[1]);
        assertEquals("2:00", shown[60]);
        assertEquals("1:59", shown[61]);
        assertEquals("0:59", shown[121]);
        assertEquals("0:01", shown[179]);
        assertEquals("0:00", shown[180]);
        assertEquals("TRIAL OVER requested", 8, GameCanvas.currentScreen);
        assertEquals(669, GameCanvas.infoWidth);
        assertEquals("the countdown stopped", false, CountdownTimer.running);
    }
}
