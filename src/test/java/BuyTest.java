import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * Buying from the trial: GET THE GAME shows the online warning; no goes back, yes hands the JAD's
 * BuyGameURL to platformRequest, and the game ends when the platform asks it to.
 */
public class BuyTest {

    /**
     * The phone's side of platformRequest, in front of the emulator's: it records each URL, passes
     * it on, and answers whether the MIDlet must end first.
     */
    static final class Platform implements MicroEmulator {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final List<String> urls = new Vector<>();
        volatile boolean mustEnd;

        static Platform install() {
            Platform platform = new Platform();
            MIDletBridge.setMicroEmulator(platform);
            return platform;
        }

        public boolean platformRequest(String url) {
            urls.add(url);
            emulator.platformRequest(url);
            return mustEnd;
        }

        public RecordStoreManager getRecordStoreManager() {
            return emulator.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return emulator.getLauncher();
        }

        public String getAppProperty(String key) {
            return emulator.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return emulator.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            emulator.notifyDestroyed(context);
        }

        public void destroyMIDletContext(MIDletContext context) {
            emulator.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return emulator.checkPermission(permission);
        }
    }

    /** Language, sound off, splashes: the main menu. */
    static void toMainMenu() {
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.RIGHT_SOFT);
        SaveTest.waitForMenu(4);
    }

    @Test
    public void getTheGameWarnsThenRequestsTheBuyUrl() {
        Game.start("game.trialJad");
        Platform platform = Platform.install();
        String buyUrl = MIDletBridge.getAppProperty("BuyGameURL");
        assertNotNull(buyUrl);
        toMainMenu();
        Game.press(Game.FIRE); // GET THE GAME
        Game.waitForScreen(8);
        assertEquals(TrialMessages.warningTexts[Game.getInt("bank")], Game.get("subtitleText"));
        Game.press(Game.RIGHT_SOFT); // no
        SaveTest.waitForMenu(4);
        assertTrue(platform.urls.isEmpty());

        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.FIRE); // yes; the platform lets the game run on
        SaveTest.waitForMenu(4);
        assertEquals(buyUrl, platform.urls.get(0));

        platform.mustEnd = true;
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.FIRE); // yes; now the platform needs the game to end
        Game.waitForEnd();
        assertEquals(2, platform.urls.size());
    }
}
