import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sound, music and vibration: the answer to the sound question and the sound option decide whether
 * the music (sound 0) plays in the menus; it stops while the game is paused and comes back once
 * the resume prompt is closed; vibration follows its option. The test JVM has no audio device, so
 * the players open their clips on {@link SilentMixer}.
 */
public class SoundTest {

    /** What was done with the clip of sound slot i's player. */
    static SilentMixer.Recorder clipOf(int slot) throws Exception {
        Object player = ((Object[]) Game.get("players"))[slot];
        Field clip = player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return SilentMixer.of(clip.get(player));
    }

    static void waitForMusic(boolean playing) throws Exception {
        SilentMixer.Recorder music = clipOf(0);
        Game.waitFor(playing ? "the music" : "no music", () -> music.running == playing);
        Game.sleep(500);
        List<String> calls = new Vector<>(music.calls);  // a copy: the game's thread adds to it
        assertEquals(calls.subList(Math.max(0, calls.size() - 3), calls.size()).toString(), playing, music.running);
    }

    @Test
    public void soundAnswerAndOptionDecideTheMusicWhichStopsOnPauseAndVibrationFollowsItsOption() throws Exception {
        SilentMixer.on = true;
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.RIGHT_SOFT); // no sound
        SaveTest.waitForMenu(4);
        Game.sleep(500);
        assertEquals("the music was never started", Arrays.asList("open"), clipOf(0).calls);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // Options
        SaveTest.waitForMenu(6);
        Game.press(Game.FIRE); // sound on
        waitForMusic(true);

        MIDletBridge.getMIDletAccess().pauseApp(); // a call comes in
        waitForMusic(false);
        MIDletBridge.getMIDletAccess().startApp(); // back: the resume prompt waits for a key
        Game.waitFor("the resume prompt", () -> Game.get("paused").equals(false));
        Game.sleep(500);
        assertFalse(clipOf(0).running);
        Game.press(Game.FIRE);
        waitForMusic(true);

        Game.press(Game.FIRE); // sound off
        waitForMusic(false);

        Device device = DeviceFactory.getDevice();
        List<Integer> vibrations = new Vector<>();
        Field current = DeviceFactory.class.getDeclaredField("device");
        current.setAccessible(true);
        current.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            Game.press(Game.DOWN);
            Game.press(Game.FIRE); // vibration off: no vibration
            Game.waitFor("vibration off", () -> Game.get("vibrationOn").equals(false));
            Game.press(Game.FIRE); // vibration on: it vibrates once to show it
            Game.waitFor("vibration on", () -> Game.get("vibrationOn").equals(true));
            Game.sleep(200);
        } finally {
            current.set(null, device);
        }
        assertEquals(Arrays.asList(1000), vibrations);
    }
}
