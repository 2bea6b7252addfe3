import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game from its JAD in MicroEmulator, headless, in this JVM (one game per JVM: the
 * build forks a JVM per test class), presses keys through the emulator's display as a user's
 * keypad does, and reads GameCanvas's static state from the class the emulator loaded.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private static Class<?> canvas;

    private Game() {
    }

    /** Starts the edition whose JAD the build wrote (system property game.jad or game.trialJad). */
    public static void start(String jadProperty) {
        String jad = new File(System.getProperty(jadProperty)).getAbsolutePath();
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "file://" + jad});
        waitFor("the game canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("JJMIDlet")
                && canvas() != null && get("instance") != null);
    }

    /**
     * Once the game has ended (quit or destroyed), starts it again in this JVM from the same JAD, as
     * a user starts it again; the record stores stay (--rms memory keeps them in the JVM).
     */
    public static void restart() {
        waitForEnd();
        canvas = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the game canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("JJMIDlet")
                && canvas() != null && get("instance") != null);
    }

    /** Waits until the game has ended: its loop thread (JJMIDlet.threads) has finished, quit included. */
    public static void waitForEnd() {
        waitFor("the game to end", () -> {
            try {
                Field threads = Class.forName("JJMIDlet", false, canvas.getClassLoader()).getDeclaredField("threads");
                threads.setAccessible(true);
                for (Object thread : (java.util.Vector<?>) threads.get(null)) {
                    if (((Thread) thread).isAlive()) {
                        return false;
                    }
                }
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Class<?> canvas() {
        if (canvas == null) {
            try {
                canvas = Class.forName("GameCanvas", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return canvas;
    }

    /** A static field of GameCanvas. */
    public static Object get(String name) {
        try {
            Field f = canvas().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Sets a static field of GameCanvas. */
    public static void set(String name, Object value) {
        try {
            Field f = canvas().getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The active screen (gameState) once no change is pending. */
    public static int screen() {
        return getInt("gameState");
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(120);
    }

    /** Holds a key down for ms milliseconds (held directions walk and drive), then releases it. */
    public static void hold(int keyCode, long ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(120);
    }

    /** Calls a static method of GameCanvas (int and boolean arguments as Integer and Boolean). */
    public static Object call(String name, Object... args) {
        for (java.lang.reflect.Method m : canvas().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    // a method handle: repeated Method.invoke would define an accessor class in
                    // the emulator's class loader, which cannot load it
                    m.setAccessible(true);
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen && getInt("currentScreen") == 0);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
