import java.lang.reflect.Method;

/**
 * For the Activity*Test classes: starts a new game from the main menu as a user does (New game,
 * name screen, FIRE, page 71, loading, help panel) and reads and moves the game's actors.
 */
final class ActivityPlay {
    private ActivityPlay() {
    }

    /** From the start to play with the tutorial: MissionPlay's new game. */
    static void newGame() {
        MissionPlay.newGame(true);
    }

    /**
     * A new game starts in the tutorial (quest 0), whose scene keeps gang power and heat still
     * (setGangPowerEnabled(false)), mugging off (active) and garages shut (setSpritesEnabled(false)). Playing
     * it through is long: this makes the calls the scripts make when it is over.
     */
    static void tutorialOver() {
        Game.call("setGangPowerEnabled", true);
        Game.call("setSpritesEnabled", true);
        Game.set("active", true);
    }

    /** Walks (or drives) with the direction held in short steps until the condition holds. */
    static void walk(int key, Game.Condition until) {
        for (int i = 0; i < 60 && !until.holds(); i++) {
            Game.hold(key, 100);
        }
        if (!until.holds()) {
            throw new AssertionError("never got there");
        }
    }

    /** Walks along one axis to the pixel coordinate (x with LEFT/RIGHT, y with UP/DOWN). */
    static void walkTo(int key, int to) {
        String axis = key == Game.LEFT || key == Game.RIGHT ? "posX" : "posY";
        int sign = key == Game.LEFT || key == Game.UP ? -1 : 1;
        walk(key, () -> sign * (getInt(player(), axis) - to) >= 0);
    }

    /** Presses a key and keeps it down (a held direction steers a car). */
    static void keyDown(int keyCode) {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void keyUp(int keyCode) {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Confirms the titled messages (a contact speaking) that hold play, as a user reads them. */
    static void readMessages() {
        for (int i = 0; i < 20; i++) {
            Object[] message = (Object[]) Game.get("currentMessage");
            if (message == null || message[0] == null) {
                return;
            }
            Game.press(Game.FIRE);
        }
    }

    /** The car the player drives or stands at (Gangster.selected). */
    static Object car() {
        try {
            return player().getClass().getField("selected").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object sprite(int index) {
        return ((Object[]) Game.get("sprites"))[index];
    }

    static Object player() {
        return Game.get("player");
    }

    /** The object of a template nearest (x, y), within 48 px (people walk off their places). */
    static Object ofTemplateAt(int typeCode, int x, int y) {
        Object found = null;
        int best = 48;
        for (Object s : (Object[]) Game.get("sprites")) {
            int d = Math.max(Math.abs(getInt(s, "posX") - x), Math.abs(getInt(s, "posY") - y));
            if (getInt(s, "typeCode") == typeCode && d <= best) {
                found = s;
                best = d;
            }
        }
        if (found == null) {
            throw new AssertionError("no object of template " + typeCode + " at " + x + "," + y);
        }
        return found;
    }

    static Object get(Object actor, String field) {
        try {
            return actor.getClass().getField(field).get(actor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object actor, String field) {
        return ((Number) get(actor, field)).intValue();
    }

    /** Calls a public method of an actor (Gangster). */
    static Object call(Object actor, String name, Object... args) {
        for (Method m : actor.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).bindTo(actor).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A static field of Gangster. */
    static int gangsterInt(String field) {
        try {
            return ((Number) player().getClass().getField(field).get(null)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gangster.invulnerable: no damage to the player, on foot or driving. */
    static void invulnerable(boolean on) {
        try {
            player().getClass().getField("invulnerable").setBoolean(null, on);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int money() {
        return Game.getInt("playerLevel");
    }

    static int activity() {
        return Game.getInt("activeMode");
    }
}
