import java.lang.reflect.Method;

/** For the Mission*Test classes: a new game as a user starts it, and reading quests and actors. */
final class MissionPlay {
    private MissionPlay() {
    }

    /** From the start to play: language, sound question, New game, a name, page 71, loading. */
    static void newGame(boolean tutorial) {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
        Game.press(Game.FIRE);              // New game (item 49)
        Game.waitForScreen(7);
        Game.press(Game.FIRE);              // the look, then the name box
        Game.press('2');                    // "A"
        Game.sleep(1300);
        Game.press(Game.FIRE);              // submit: page 71, the tutorial question
        Game.waitForScreen(8);
        Game.press(tutorial ? Game.FIRE : Game.RIGHT_SOFT);
        enterPlay();
    }

    /** From the loading screen of a level into play: the loading overlay and the help panel. */
    static void enterPlay() {
        Game.waitForScreen(9);
        Game.waitFor("the level loaded", () -> (Boolean) Game.get("awaitingAction"));
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> !(Boolean) Game.get("inputBlocked"));
        for (int i = 0; i < 10 && (Boolean) Game.get("pendingPress"); i++) {
            Game.press(Game.FIRE);
        }
        Game.sleep(300);
    }

    /** In play: clear opens the in-game menu, Quit (item 34) asks on page 66, FIRE says yes. */
    static void quitToMenu() {
        Game.press(Game.CLEAR);
        Game.waitFor("the in-game menu", () -> (Boolean) Game.get("inMenu"));
        menuItem(34);
        Game.waitForScreen(8);
        Game.press(Game.FIRE);
        Game.waitForScreen(4);
        Game.sleep(200);
    }

    /** Chooses an item of the main or the in-game menu. */
    static void menuItem(int item) {
        while (Game.getInt("levelIndex") > 0) {
            Game.press(Game.UP);
        }
        while (((int[]) Game.get("levels"))[Game.getInt("levelIndex")] != item) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /**
     * Quest 1 as a user plays it: toward the nearest walker with cash (kind 3, walking) until the
     * mugging opens (activity 7), left soft to start, then the key on the unlit side until the bar is full.
     */
    static void mug() {
        Object me = Game.get("player");
        for (int attempt = 0; attempt < 4 && !shown(2); attempt++) {
            for (int i = 0; i < 80 && Game.getInt("activeMode") != 7; i++) {
                Object walker = null;
                int best = Integer.MAX_VALUE;
                for (Object s : (Object[]) Game.get("sprites")) {
                    int d = Math.abs(getInt(s, "posX") - getInt(me, "posX")) + Math.abs(getInt(s, "posY") - getInt(me, "posY"));
                    if (getInt(s, "kind") == 3 && getInt(s, "mode") == 1 && d < best) {
                        walker = s;
                        best = d;
                    }
                }
                int dx = walker == null ? -1 : getInt(walker, "posX") - getInt(me, "posX");
                int dy = walker == null ? 0 : getInt(walker, "posY") - getInt(me, "posY");
                Game.hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Game.LEFT : Game.RIGHT) : (dy < 0 ? Game.UP : Game.DOWN), 120);
            }
            Game.press(Game.LEFT_SOFT);
            closeMessages();
            // The walker may have walked off before the start: then the activity has closed.
            while (Game.getInt("activeMode") == 7 && Game.getInt("healthPercent") < 100) {
                Game.waitFor("the next press", () -> Game.getInt("chargeTarget") == -1 || Game.getInt("activeMode") != 7);
                Game.press((Boolean) Game.get("chargeSuccess") ? Game.LEFT : Game.RIGHT);
            }
            Game.waitFor("the end of the mugging", () -> Game.getInt("activeMode") == -1);
            Game.waitFor("its message", () -> shown(2) || shown(3) || Game.getInt("activeMode") == -1);
        }
        if (!shown(2)) {
            throw new AssertionError("no mugging won");
        }
    }

    /** Waits until quest q has the status, closing the story messages on the way. */
    static void waitQuest(int q, int status, long ms) {
        Game.waitFor("quest " + q + " status " + status, () -> {
            closeMessages();
            return quest(q) == status;
        }, ms);
    }

    /** Whether a popup with this text is queued or on screen. */
    static boolean popup(String text) {
        return ((java.util.Vector<?>) Game.get("messages")).contains(text);
    }

    static String text(int id) {
        return ((String[]) Game.get("stringTable"))[id];
    }

    /** Status of quest q: 1 not started, 2 active, 4 finished. */
    static int quest(int q) {
        return ((int[][]) Game.get("bodyGrid"))[q][0];
    }

    static int[] timers() {
        return (int[]) Game.get("scriptTimers");
    }

    /** The elapsed time of scene thread id (its period is threadPeriod). */
    static int threadTime(int id) {
        return ((int[]) Game.get("cooldowns"))[2 * id];
    }

    static int threadPeriod(int id) {
        return ((int[]) Game.get("cooldowns"))[2 * id + 1];
    }

    /** Whether script message n has been shown. */
    static boolean shown(int n) {
        return ((boolean[]) Game.get("visited"))[n];
    }

    /** The text of the titled message on screen, or null. */
    static String messageText() {
        Object[] m = (Object[]) Game.get("currentMessage");
        return m == null || m[0] == null ? null : (String) m[2];
    }

    /** Closes the titled messages on screen with FIRE, as a user does. */
    static void closeMessages() {
        for (int i = 0; i < 20 && messageText() != null; i++) {
            Game.press(Game.FIRE);
        }
    }

    static Object sprite(int index) {
        return ((Object[]) Game.get("sprites"))[index];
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

    static boolean flag(int sprite, int flags) {
        return (getInt(sprite(sprite), "flags") & flags) != 0;
    }

    /** Calls a public method of an actor (Gangster). */
    static Object call(Object actor, String name, Object... args) {
        for (Method m : actor.getClass().getMethods()) {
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

    /** Walks (or drives) the player toward sprite target until within px, with held arrows. */
    static boolean goTo(int target, int px, int steps) {
        Object me = Game.get("player");
        for (int i = 0; i < steps; i++) {
            closeMessages();
            Object mover = getInt(me, "mode") == 8 ? selected() : me;   // mode 8: in a car
            int dx = getInt(sprite(target), "posX") - getInt(mover, "posX");
            int dy = getInt(sprite(target), "posY") - getInt(mover, "posY");
            if (Math.max(Math.abs(dx), Math.abs(dy)) < px) {
                return true;
            }
            Game.hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Game.LEFT : Game.RIGHT) : (dy < 0 ? Game.UP : Game.DOWN), 120);
        }
        System.out.println("goTo " + target + " failed: at " + getInt(me, "posX") + "," + getInt(me, "posY") + " target "
                + getInt(sprite(target), "posX") + "," + getInt(sprite(target), "posY") + " mode " + getInt(me, "mode"));
        return false;
    }

    /**
     * Drives the player's car toward sprite target until within px: each step holds the arrow of
     * the axis nearest the target among those within a quarter turn of the heading (a press there
     * shifts up and the held arrow steers), and above gear 2 presses the arrow behind the car
     * (which shifts down).
     */
    static boolean driveTo(int target, int px, int steps) {
        final int[] keys = {Game.RIGHT, Game.DOWN, Game.LEFT, Game.UP};
        for (int i = 0; i < steps; i++) {
            closeMessages();
            Object car = selected();
            int dx = getInt(sprite(target), "posX") - getInt(car, "posX");
            int dy = getInt(sprite(target), "posY") - getInt(car, "posY");
            if (Math.max(Math.abs(dx), Math.abs(dy)) < px) {
                return true;
            }
            double heading = ((int[]) get(car, "pose"))[3] / 65536.0;
            double bearing = Math.atan2(dy, dx);
            int best = -1;
            for (int k = 0; k < 4; k++) {
                double axis = k * Math.PI / 2;
                if (Math.abs(turn(axis - heading)) <= Math.PI / 2 + 0.01
                        && (best < 0 || Math.abs(turn(axis - bearing)) < Math.abs(turn(best * Math.PI / 2 - bearing)))) {
                    best = k;
                }
            }
            Game.hold(keys[best], 200);
            if (gangsterInt("gear") > 2) {
                int behind = (int) Math.round(turn(heading + Math.PI) / (Math.PI / 2));
                Game.press(keys[(behind + 4) % 4]);
            }
        }
        System.out.println("driveTo " + target + " failed at " + getInt(selected(), "posX") + "," + getInt(selected(), "posY"));
        return false;
    }

    private static double turn(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a < -Math.PI) a += 2 * Math.PI;
        return a;
    }

    static int gangsterInt(String field) {
        try {
            return ((Number) Game.get("player").getClass().getField(field).get(null)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The vehicle the player drives (Gangster.selected). */
    static Object selected() {
        try {
            return Game.get("player").getClass().getField("selected").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int money() {
        return Game.getInt("playerLevel");
    }

    static String dump() {
        StringBuilder sb = new StringBuilder("quests ");
        int[][] q = (int[][]) Game.get("bodyGrid");
        for (int i = 0; i < 12; i++) sb.append(q[i][0]);
        sb.append(" tier ").append(Game.getInt("tier")).append(" timers ").append(java.util.Arrays.toString(timers()));
        sb.append(" threads ").append(java.util.Arrays.toString((int[]) Game.get("cooldowns")));
        sb.append(" mode ").append(Game.getInt("activeMode")).append(" msg ").append(messageText());
        return sb.toString();
    }
}
