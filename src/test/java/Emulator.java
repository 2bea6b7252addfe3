import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts MicroEmulator in this process, headless, with the 240x320 device the game draws for. */
public final class Emulator {

    private Emulator() {
    }

    /** The device alone (its launcher runs): images and fonts work as they will for the game. */
    public static synchronized void startDevice() {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320"});
        }
    }
}
