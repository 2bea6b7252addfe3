import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * For the Play*Test classes: a new game from the main menu as a user starts it, the actors'
 * fields (Gangster), keys held until something happens, and the picture the game last painted.
 */
final class Play {
    /** 1.0 in the game's 16.16 fixed point. */
    static final int ONE = 65536;

    private Play() {
    }

    /** Language, sound question, New game, the look and the default name, page 71, loading, help. */
    static void newGame() {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
        Game.press(Game.FIRE);              // New game
        Game.waitForScreen(7);
        Game.press(Game.FIRE);              // the look; the name box holds the default name
        Game.press(Game.FIRE);              // submit: page 71
        Game.waitFor("page 71", () -> Game.screen() == 8 && Game.getInt("infoWidth") == 71);
        Game.press(Game.RIGHT_SOFT);        // no tutorial
        Game.waitFor("the level loaded", () -> Game.screen() == 9 && (Boolean) Game.get("awaitingAction"));
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> !(Boolean) Game.get("inputBlocked"));
        for (int i = 0; i < 10 && (Boolean) Game.get("pendingPress"); i++) {
            Game.press(Game.FIRE);          // the help panel
        }
        closeMessages();
    }

    /** Pages through titled messages (a mission's talk) until none is up. */
    static void closeMessages() {
        for (int i = 0; i < 20; i++) {
            Object[] message = (Object[]) Game.get("currentMessage");
            if (null == message || null == message[0]) {
                return;
            }
            Game.press(Game.FIRE);
        }
    }

    /** The game's clock: the time of the last frame (lastTickTime). */
    static long now() {
        return ((Number) Game.get("lastTickTime")).longValue();
    }

    static Object player() {
        return Game.get("player");
    }

    static Object[] sprites() {
        return (Object[]) Game.get("sprites");
    }

    /** The first actor made from the template (typeCode), from index from on. */
    static Object ofTemplate(int typeCode, int from) {
        Object[] sprites = sprites();
        for (int i = from; i < sprites.length; i++) {
            if (getInt(sprites[i], "typeCode") == typeCode) {
                return sprites[i];
            }
        }
        throw new AssertionError("no object of template " + typeCode);
    }

    static Object ofTemplate(int typeCode) {
        return ofTemplate(typeCode, 0);
    }

    /** The first actor made from the template standing at the centre of cell (col, row). */
    static Object ofTemplateAt(int typeCode, int col, int row) {
        for (Object s : sprites()) {
            if (getInt(s, "typeCode") == typeCode && getInt(s, "posX") == col * 24 + 12
                    && getInt(s, "posY") == row * 24 + 12) {
                return s;
            }
        }
        throw new AssertionError("no object of template " + typeCode + " in cell " + col + "," + row);
    }

    static Object get(Object actor, String field) {
        try {
            Field f = actor.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(actor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object actor, String field) {
        return ((Number) get(actor, field)).intValue();
    }

    /** x (0) or y (1) in pixels of the actor's 16.16 position. */
    static double pos(Object actor, int axis) {
        return ((int[]) get(actor, "pose"))[axis] / (double) ONE;
    }

    /** Calls a public method of an actor (Gangster); int arguments as Integer. */
    static Object call(Object actor, String name, Object... args) {
        for (java.lang.reflect.Method m : actor.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(actor, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static boolean enabled(Object actor) {
        return (getInt(actor, "flags") & 1) == 0;
    }

    /** A static field of Gangster (the selected car, the gear, the weapon). */
    static Object gangster(String field) {
        try {
            Field f = player().getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a key until the condition holds (or 20 s pass), then releases it. */
    static void holdUntil(int keyCode, Game.Condition condition) {
        keyDown(keyCode);
        try {
            Game.waitFor("a held key's effect", condition);
        } finally {
            keyUp(keyCode);
        }
    }

    static void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Game.sleep(100);
    }

    /** The colour at (x, y) of the picture the game last painted on the phone's display. */
    static int pixel(int x, int y) {
        try {
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            Field context = display.getClass().getDeclaredField("context");
            context.setAccessible(true);
            DisplayComponent component = ((EmulatorContext) context.get(display)).getDisplayComponent();
            J2SEMutableImage image = (J2SEMutableImage) ((NoUiDisplayComponent) component).getDisplayImage();
            return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
