import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;

/**
 * GameCanvas is the drawing surface, a Runnable and a media PlayerListener at once. Almost all
 * game state sits in static fields, so scene and event code reach it without passing an instance
 * around.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static GameCanvas instance;
    public static Display display;
    public static boolean paused;
    public static boolean started;
    public static boolean soundEnabled = true;
    public static boolean vibrating;
    public static boolean vibrationEnabled = true;
    public static int[] keyStates = new int[5];
    public static int[] softKeyIds = new int[3];
    public static int[] softKeyX = new int[3];
    public static int[] softKeyY = new int[3];
    public static int[] sceneData;
    public static int menuIndex;
    public static int selectedIndex = -1;
    public static int frameCount;
    public static int[] palette;
    public static int[] viewBounds = new int[6];
    public static int[] soundIds;
    public static int[][] eventData;
    public static boolean introPending;
    public static boolean introDone;
    public static Gangster heldItem = null;
    public static int currentScene;
    public static byte[] resourceData;
    /**
     * Read near the end of setupScene before it is overwritten with currentScene, so during setup
     * it still names the scene being left. It starts at 0, so the first setup sees scene 0 as the
     * previous scene.
     */
    public static int previousScene;
    /**
     * True only while setupScene runs. It is cleared only on a normal return, so an exception
     * thrown partway through setup leaves it set.
     */
    public static boolean sceneSetupRunning;
    /**
     * Both timer arrays are zeroed at the start of every scene setup, so no count carries over
     * from the scene being left.
     */
    public static int[] eventTimers = new int[16];
    public static int[] objectTimers = new int[32];
    public static boolean tutorialSeen;
    // Qualified access avoids an illegal forward reference to the field declared elsewhere in the class
    public static boolean[][] activeAreaFlags = {GameCanvas.areaFlags[0], GameCanvas.areaFlags[1]};
    public static boolean courseActive;
    /**
     * Scene 5 setup treats -1 as nothing saved. The field starts at 0, not -1, so until -1 is
     * stored, entering scene 5 passes 0 to getObject.
     */
    public static int savedObjectIndex;
    /**
     * Scene 5 setup re-applies this value and savedObjectAnimation to the saved object.
     */
    public static int savedObjectFlags;
    public static int savedObjectAnimation;
    public static long startTime;
    public static Gangster[] objects;
    public static Gangster player;
    /**
     * Switched off by scene 0's event 0 baseline and by scene 3 while its event 0 is in progress.
     * This method never switches it back on.
     */
    public static boolean hintsEnabled = true;
    /**
     * Eleven entries. Index 1 decides where things land when leaving scene 5.
     */
    public static boolean[] progressFlags = new boolean[11];

    // Rebuilds the object states of the current scene from the progress of its events
    private static void setupScene() {
        // Raised for the whole rebuild and lowered only as the last step, after previousScene has
        // been updated.
        sceneSetupRunning = true;
        for (int index = 0; index < eventTimers.length; index++) {
            eventTimers[index] = 0;
        }
        for (int index = 0; index < objectTimers.length; index++) {
            objectTimers[index] = 0;
        }
        // First pass: a fixed baseline per scene and event index. Each case runs whenever
        // eventData has more entries than that index. Nothing in this pass checks whether the
        // event has been triggered or completed. Cases whose index is at or past eventData.length
        // never run.
        for (int eventIndex = 0; eventIndex < eventData.length; eventIndex++) {
            switch (currentScene) {
                case 0:
                    // Every inner case, including default, must end in continue, which moves to
                    // the next event index. An inner case ending without it would fall into the
                    // next inner case. An inner switch ending normally would fall through into the
                    // next scene's case of the outer switch.
                    switch (eventIndex) {
                        case 0:
                            introPending = false;
                            introDone = true;
                            setObjectVisible(82, false);
                            hintsEnabled = false;
                            setObjectVisible(83, false);
                            setObjectVisible(65, false);
                            continue;
                        case 1:
                            setObjectVisible(40, true);
                            setObjectVisible(41, true);
                            continue;
                        case 2:
                            setObjectAnimation(26, 13);
                            addObjectFlags(26, 4096);
                            setObjectVisible(38, false);
                            setObjectVisible(37, false);
                            setObjectVisible(26, false);
                            setObjectVisible(40, true);
                            setObjectVisible(41, true);
                            continue;
                        case 3:
                            setObjectAnimation(26, 13);
                            setObjectVisible(26, false);
                            setObjectVisible(1, false);
                            setObjectVisible(38, false);
                            setObjectVisible(37, false);
                            setObjectVisible(55, true);
                            setObjectVisible(64, false);
                            setObjectAnimation(37, 16);
                            setObjectAnimation(38, 16);
                            // setFrame indexes objects directly, so the scene's object array needs
                            // a non-null entry at each index used this way, or the call throws.
                            objects[37].setFrame(3);
                            objects[38].setFrame(3);
                            setCounter(5, 12);
                            setCounter(3, 12);
                            continue;
                        case 4:
                            setObjectAnimation(26, 13);
                            setObjectVisible(38, false);
                            setObjectVisible(37, false);
                            setObjectVisible(55, true);
                            setObjectVisible(39, true);
                            setObjectAnimation(37, 16);
                            setObjectAnimation(38, 16);
                            objects[37].setFrame(3);
                            objects[38].setFrame(3);
                            continue;
                        case 6:
                            setObjectAnimation(54, 16);
                            setObjectVisible(54, false);
                            continue;
                        case 10:
                            setObjectAnimation(26, 13);
                            setObjectVisible(26, false);
                            continue;
                        case 11:
                            setObjectVisible(85, false);
                            setObjectVisible(60, false);
                            continue;
                        case 12:
                            setObjectAnimation(26, 13);
                            continue;
                        case 17:
                            setObjectAnimation(26, 13);
                            continue;
                        case 41:
                            setObjectDirection(67, 180);
                            setObjectVisible(75, false);
                            setObjectVisible(74, false);
                            setObjectVisible(77, false);
                            setObjectVisible(76, false);
                            setObjectVisible(63, false);
                            setObjectVisible(69, false);
                            setObjectVisible(70, false);
                            setObjectVisible(72, false);
                            setObjectVisible(71, false);
                            continue;
                        case 51:
                            setObjectAnimation(15, 13);
                            addObjectFlags(15, 4096);
                            setObjectVisible(15, false);
                            continue;
                        case 58:
                            setObjectVisible(79, false);
                            setObjectVisible(78, false);
                            continue;
                        default:
                            continue;
                    }
                case 1:
                    switch (eventIndex) {
                        case 53:
                            setObjectVisible(44, false);
                            setObjectVisible(45, false);
                            setObjectVisible(41, false);
                            setObjectVisible(40, false);
                            setObjectVisible(42, false);
                            setObjectVisible(43, false);
                            setObjectVisible(46, false);
                            continue;
                        case 69:
                            setObjectVisible(6, false);
                            continue;
                        case 70:
                            setObjectVisible(63, false);
                            setObjectVisible(64, false);
                            setObjectVisible(65, false);
                            setObjectVisible(68, false);
                            setObjectVisible(66, false);
                            setObjectVisible(67, false);
                            setObjectVisible(49, false);
                            setObjectVisible(48, false);
                            setObjectVisible(39, false);
                            setObjectVisible(50, false);
                            setObjectVisible(51, false);
                            setObjectVisible(53, false);
                            setObjectVisible(54, false);
                            setObjectVisible(55, false);
                            setObjectVisible(56, false);
                            setObjectVisible(57, false);
                            setObjectVisible(58, false);
                            setObjectVisible(59, false);
                            continue;
                        case 75:
                            setObjectVisible(77, false);
                            setObjectAnimation(77, 13);
                            continue;
                        case 77:
                            setObjectVisible(78, false);
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    switch (eventIndex) {
                        case 33:
                            setObjectVisible(49, false);
                            setObjectVisible(50, false);
                            setObjectVisible(51, false);
                            setObjectVisible(52, false);
                            setObjectVisible(41, false);
                            setObjectVisible(40, false);
                            continue;
                        case 34:
                            setObjectVisible(43, false);
                            continue;
                        case 35:
                            setObjectVisible(44, false);
                            setObjectVisible(45, false);
                            setObjectVisible(46, false);
                            setObjectVisible(48, false);
                            setObjectVisible(63, false);
                            continue;
                        case 37:
                            setObjectVisible(19, false);
                            setObjectVisible(9, false);
                            addObjectFlags(19, 4096);
                            continue;
                        case 38:
                            setObjectVisible(53, false);
                            setObjectVisible(54, false);
                            setObjectVisible(55, false);
                            continue;
                        case 39:
                            setObjectVisible(56, false);
                            setObjectVisible(58, false);
                            setObjectVisible(60, false);
                            setObjectVisible(59, false);
                            setObjectVisible(64, false);
                            continue;
                        case 40:
                            setObjectVisible(71, false);
                            setObjectVisible(70, false);
                            setObjectVisible(69, false);
                            continue;
                        case 47:
                            // This change depends on a different event. It applies only while
                            // event 44 is triggered but not yet completed.
                            if (isEventTriggered(44) && !isEventCompleted(44)) {
                                addObjectFlags(34, 2048);
                                addObjectFlags(35, 2048);
                            }
                            continue;
                        case 48:
                            setObjectVisible(82, false);
                            setObjectVisible(83, false);
                            setObjectVisible(86, false);
                            setObjectVisible(87, false);
                            continue;
                        case 49:
                            setObjectVisible(92, false);
                            continue;
                        default:
                            continue;
                    }
                case 3:
                    switch (eventIndex) {
                        case 8:
                            setObjectAnimation(47, 16);
                            setObjectVisible(47, false);
                            addObjectFlags(47, 4096);
                            continue;
                        case 9:
                            setObjectAnimation(32, 9);
                            setObjectVisible(32, false);
                            addObjectFlags(32, 12288);
                            objects[33].setFrame(3);
                            objects[34].setFrame(3);
                            setObjectVisible(33, false);
                            setObjectVisible(34, false);
                            setObjectAnimation(35, 9);
                            setObjectVisible(35, false);
                            addObjectFlags(35, 12288);
                            objects[36].setFrame(3);
                            objects[37].setFrame(3);
                            objects[38].setFrame(3);
                            setObjectVisible(36, false);
                            setObjectVisible(37, false);
                            setObjectVisible(38, false);
                            setObjectAnimation(41, 9);
                            setObjectVisible(41, false);
                            addObjectFlags(41, 12288);
                            objects[39].setFrame(3);
                            objects[40].setFrame(3);
                            setObjectVisible(39, false);
                            setObjectVisible(40, false);
                            setObjectAnimation(42, 9);
                            setObjectVisible(42, false);
                            addObjectFlags(42, 12288);
                            objects[43].setFrame(3);
                            objects[44].setFrame(3);
                            objects[45].setFrame(3);
                            setObjectVisible(43, false);
                            setObjectVisible(44, false);
                            setObjectVisible(45, false);
                            continue;
                        case 14:
                            setObjectVisible(16, false);
                            setObjectVisible(74, false);
                            continue;
                        case 19:
                            setObjectVisible(49, false);
                            addObjectFlags(49, 4096);
                            setObjectAnimation(49, 13);
                            continue;
                        case 21:
                            setObjectAnimation(51, 6);
                            setObjectAnimation(52, 6);
                            setObjectAnimation(53, 9);
                            setObjectVisible(51, false);
                            setObjectVisible(52, false);
                            setObjectVisible(53, false);
                            objects[59].setFrame(0);
                            objects[60].setFrame(0);
                            objects[61].setFrame(0);
                            setObjectVisible(59, false);
                            setObjectVisible(60, false);
                            setObjectVisible(61, false);
                            continue;
                        case 30:
                            setObjectVisible(77, false);
                            setObjectVisible(87, false);
                            setObjectVisible(86, false);
                            setObjectAnimation(77, 9);
                            setObjectAnimation(87, 9);
                            setObjectAnimation(86, 9);
                            continue;
                        case 31:
                            setObjectVisible(76, false);
                            continue;
                        default:
                            continue;
                    }
                case 4:
                    switch (eventIndex) {
                        case 28:
                            setObjectVisible(38, false);
                            setObjectVisible(39, false);
                            setObjectVisible(43, false);
                            setObjectAnimation(38, 13);
                            setObjectAnimation(39, 16);
                            setObjectAnimation(43, 9);
                            continue;
                        case 79:
                            objects[46].setFrame(0);
                            objects[49].setFrame(0);
                            objects[47].setFrame(0);
                            objects[48].setFrame(0);
                            setObjectVisible(46, false);
                            setObjectVisible(49, false);
                            setObjectVisible(47, false);
                            setObjectVisible(48, false);
                            addObjectFlags(46, 4096);
                            addObjectFlags(49, 4096);
                            addObjectFlags(47, 4096);
                            addObjectFlags(48, 4096);
                            objects[56].setFrame(4);
                            objects[57].setFrame(4);
                            objects[55].setFrame(4);
                            objects[54].setFrame(4);
                            objects[52].setFrame(4);
                            objects[53].setFrame(4);
                            setObjectVisible(56, false);
                            setObjectVisible(57, false);
                            setObjectVisible(55, false);
                            setObjectVisible(54, false);
                            setObjectVisible(52, false);
                            setObjectVisible(53, false);
                            setObjectVisible(50, false);
                            setObjectVisible(51, false);
                            setObjectAnimation(50, 10);
                            setObjectAnimation(51, 10);
                            continue;
                        case 80:
                            setObjectVisible(59, false);
                            continue;
                        case 82:
                            setObjectVisible(68, false);
                            setObjectVisible(69, false);
                            setObjectVisible(74, false);
                            setObjectVisible(76, false);
                            setObjectVisible(75, false);
                            objects[74].setFrame(4);
                            objects[76].setFrame(4);
                            objects[75].setFrame(4);
                            setObjectVisible(65, false);
                            setObjectVisible(71, false);
                            setObjectAnimation(65, 10);
                            setObjectAnimation(71, 10);
                            setObjectVisible(91, false);
                            continue;
                        case 83:
                            setObjectVisible(91, false);
                            continue;
                        case 84:
                            setObjectVisible(72, false);
                            setObjectVisible(73, false);
                            continue;
                        case 85:
                            setObjectVisible(82, false);
                            setObjectVisible(83, false);
                            setObjectVisible(90, false);
                            setObjectVisible(94, false);
                            continue;
                        default:
                            continue;
                    }
                // Scenes other than 0 to 4 make no baseline changes in this pass.
                default:
                    break;
            }
        }
        // Second pass: replays every event's recorded state in index order. An event's triggered
        // effects run before its completed effects, so where both touch the same object the
        // completed effect wins. Where events overlap, a higher index overrides a lower one.
        for (int eventIndex = 0; eventIndex < eventData.length; eventIndex++) {
            if (isEventTriggered(eventIndex)) {
                applyTriggeredEvent(eventIndex);
            }
            if (isEventCompleted(eventIndex)) {
                applyCompletedEvent(eventIndex);
            }
        }
        // After the replay, a hidden player is also routed through setPlayerVisible(false), so
        // whatever that call adjusts matches the player's hidden state.
        if (!player.isVisible()) {
            setPlayerVisible(false);
        }
        // Third pass, per scene: events that are triggered but not yet completed get what they
        // need to resume mid-way. That can be extra object flags, a dialog restarted with controls
        // off, or an immediate hand-off to the next event.
        switch (currentScene) {
            case 0:
                // On the first visit to scene 0, event 0 starts if the tutorial has been seen,
                // otherwise event 1 starts. This runs after the replay loop, so this call never
                // applies the new event's triggered effects.
                if (!isEventCompleted(0) && !isEventTriggered(0)) {
                    if (tutorialSeen) {
                        triggerEvent(0);
                    } else {
                        triggerEvent(1);
                    }
                }
                if (isEventTriggered(7) && !isEventCompleted(7)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(8) && !isEventCompleted(8)) {
                    // With no selection, or a selected object lacking flag 256, event 8's dialog
                    // restarts with controls off. Only a selected object carrying that flag leads
                    // to flag 2048 on objects 51 and 52 instead. The null test must stay ahead of
                    // selected.id.
                    Gangster selected;
                    if ((selected = getSelectedObject()) == null) {
                        setControlsEnabled(false);
                        startDialog(8, false);
                    } else if (!hasObjectFlags(selected.id, 256)) {
                        setControlsEnabled(false);
                        startDialog(8, false);
                    } else {
                        addObjectFlags(52, 2048);
                        addObjectFlags(51, 2048);
                    }
                }
                if (isEventTriggered(9) && !isEventCompleted(9)) {
                    setControlsEnabled(false);
                    // Every dialog restarted in this method is preceded by
                    // setControlsEnabled(false). Keep the two calls together when adding a case.
                    startDialog(9, false);
                }
                if (isEventTriggered(13) && !isEventCompleted(13)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(14) && !isEventCompleted(14)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(15) && !isEventCompleted(15)) {
                    setControlsEnabled(false);
                    startDialog(15, false);
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                // Events such as 16 act as pass-through steps. If setup finds one in progress, it
                // is completed at once and its successor triggered, so a rebuild never resumes
                // inside it. The successor's triggered effects are not replayed in this call,
                // because the replay loop has already run.
                if (isEventTriggered(16) && !isEventCompleted(16)) {
                    completeEvent(16);
                    triggerEvent(17);
                }
                if (isEventTriggered(18) && !isEventCompleted(18)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(19) && !isEventCompleted(19)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(20) && !isEventCompleted(20)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(21) && !isEventCompleted(21)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(22) && !isEventCompleted(22)) {
                    addObjectFlags(52, 2048);
                    addObjectFlags(51, 2048);
                }
                if (isEventTriggered(23) && !isEventCompleted(23)) {
                    completeEvent(23);
                    triggerEvent(24);
                }
                if (isEventTriggered(25) && !isEventCompleted(25)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(26) && !isEventCompleted(26)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(27) && !isEventCompleted(27)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(30) && !isEventCompleted(30)) {
                    setControlsEnabled(false);
                    startDialog(30, false);
                }
                if (isEventTriggered(31) && !isEventCompleted(31)) {
                    setControlsEnabled(false);
                    startDialog(31, false);
                }
                if (isEventTriggered(32) && !isEventCompleted(32)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(33) && !isEventCompleted(33)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(35) && !isEventCompleted(35)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(36) && !isEventCompleted(36)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(37) && !isEventCompleted(37)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(38) && !isEventCompleted(38)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(39) && !isEventCompleted(39)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(40) && !isEventCompleted(40)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(46) && !isEventCompleted(46)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(47) && !isEventCompleted(47)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(48) && !isEventCompleted(48)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(49) && !isEventCompleted(49)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(50) && !isEventCompleted(50)) {
                    completeEvent(50);
                    triggerEvent(51);
                }
                if (isEventTriggered(52) && !isEventCompleted(52)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(53) && !isEventCompleted(53)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(54) && !isEventCompleted(54)) {
                    completeEvent(54);
                    triggerEvent(55);
                }
                if (isEventTriggered(64) && !isEventCompleted(64)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(65) && !isEventCompleted(65)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(66) && !isEventCompleted(66)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                }
                if (isEventTriggered(68) && !isEventCompleted(68)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(69) && !isEventCompleted(69)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(70) && !isEventCompleted(70)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(71) && !isEventCompleted(71)) {
                    completeEvent(71);
                    triggerEvent(72);
                }
                if (isEventTriggered(74) && !isEventCompleted(74)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(75) && !isEventCompleted(75)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(76) && !isEventCompleted(76)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(77) && !isEventCompleted(77)) {
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(78) && !isEventCompleted(78)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(79) && !isEventCompleted(79)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(80) && !isEventCompleted(80)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(81) && !isEventCompleted(81)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(82) && !isEventCompleted(82)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(83) && !isEventCompleted(83)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                if (isEventTriggered(84) && !isEventCompleted(84)) {
                    addObjectFlags(47, 2048);
                    addObjectFlags(46, 2048);
                    addObjectFlags(49, 2048);
                    addObjectFlags(50, 2048);
                }
                break;
            case 1:
                // Scenes 1, 2 and 4 keep their in-progress handling in separate methods. Only
                // scenes 0, 3 and 5 are handled inline.
                setupSceneOne();
                break;
            case 2:
                setupSceneTwo();
                break;
            case 3:
                // While scene 3's event 0 is in progress, the player, inventory, hints and HUD are
                // all hidden together.
                if (isEventTriggered(0) && !isEventCompleted(0)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                    setPlayerVisible(false);
                    setInventoryVisible(false);
                    hintsEnabled = false;
                    setHudVisible(false);
                }
                if (isEventTriggered(1) && !isEventCompleted(1)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(2) && !isEventCompleted(2)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(3) && !isEventCompleted(3)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(4) && !isEventCompleted(4)) {
                    setControlsEnabled(false);
                    startDialog(4, true);
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(6) && !isEventCompleted(6)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(7) && !isEventCompleted(7)) {
                    completeEvent(7);
                    triggerEvent(8);
                }
                if (isEventTriggered(10) && !isEventCompleted(10)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(11) && !isEventCompleted(11)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(12) && !isEventCompleted(12)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(13) && !isEventCompleted(13)) {
                    completeEvent(13);
                    triggerEvent(14);
                }
                if (isEventTriggered(16) && !isEventCompleted(16)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(17) && !isEventCompleted(17)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(18) && !isEventCompleted(18)) {
                    completeEvent(18);
                    triggerEvent(19);
                }
                if (isEventTriggered(23) && !isEventCompleted(23)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(24) && !isEventCompleted(24)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(25) && !isEventCompleted(25)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(26) && !isEventCompleted(26)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(27) && !isEventCompleted(27)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(28) && !isEventCompleted(28)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(29) && !isEventCompleted(29)) {
                    completeEvent(29);
                    triggerEvent(30);
                }
                if (isEventTriggered(33) && !isEventCompleted(33)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(35) && !isEventCompleted(35)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(36) && !isEventCompleted(36)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(37) && !isEventCompleted(37)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(38) && !isEventCompleted(38)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(39) && !isEventCompleted(39)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(40) && !isEventCompleted(40)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(41) && !isEventCompleted(41)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(42) && !isEventCompleted(42)) {
                    setControlsEnabled(false);
                    startDialog(42, true);
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(43) && !isEventCompleted(43)) {
                    setControlsEnabled(false);
                    startDialog(43, true);
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(44) && !isEventCompleted(44)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(50) && !isEventCompleted(50)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(51) && !isEventCompleted(51)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(54) && !isEventCompleted(54)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(56) && !isEventCompleted(56)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(58) && !isEventCompleted(58)) {
                    setControlsEnabled(false);
                    startDialog(58, false);
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(60) && !isEventCompleted(60)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(61) && !isEventCompleted(61)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(62) && !isEventCompleted(62)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(63) && !isEventCompleted(63)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(71) && !isEventCompleted(71)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(72) && !isEventCompleted(72)) {
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                if (isEventTriggered(73) && !isEventCompleted(72)) {
                    setControlsEnabled(false);
                    startDialog(73, false);
                    addObjectFlags(29, 2048);
                    addObjectFlags(28, 2048);
                }
                break;
            case 4:
                setupSceneFour();
                break;
            case 5:
                // Scene 5 always starts with courseActive off and objects 3 to 8 hidden, whatever
                // the event state.
                courseActive = false;
                setObjectVisible(8, false);
                setObjectVisible(7, false);
                setObjectVisible(3, false);
                setObjectVisible(4, false);
                setObjectVisible(5, false);
                setObjectVisible(6, false);
                // Restores the object carried in from the scene before. Its animation is set
                // first, then it is moved to (216, 129), given the saved flags and made visible
                // last.
                if (-1 != savedObjectIndex) {
                    Gangster saved;
                    setObjectAnimation((saved = getObject(savedObjectIndex)).id, savedObjectAnimation);
                    setObjectPosition(saved.id, 216, 129);
                    addObjectFlags(saved.id, savedObjectFlags);
                    setObjectVisible(saved.id, true);
                }
                if (isEventTriggered(4) && !isEventCompleted(4)) {
                    setControlsEnabled(false);
                    startDialog(4, true);
                }
                if (isEventTriggered(8) && !isEventCompleted(8)) {
                    setControlsEnabled(false);
                    startDialog(8, true);
                }
                if (isEventTriggered(9) && !isEventCompleted(9)) {
                    setControlsEnabled(false);
                    startDialog(9, true);
                }
                if (isEventTriggered(31) && !isEventCompleted(31)) {
                    setControlsEnabled(false);
                    startDialog(31, false);
                }
                if (isEventTriggered(38) && !isEventCompleted(38)) {
                    setControlsEnabled(false);
                    startDialog(38, true);
                }
                if (isEventTriggered(42) && !isEventCompleted(42)) {
                    setControlsEnabled(false);
                    startDialog(42, true);
                }
                if (isEventTriggered(43) && !isEventCompleted(43)) {
                    setControlsEnabled(false);
                    startDialog(43, true);
                }
                if (isEventTriggered(40) && !isEventCompleted(40)) {
                    setControlsEnabled(false);
                    startDialog(40, true);
                }
                if (isEventTriggered(58) && !isEventCompleted(58)) {
                    setControlsEnabled(false);
                    startDialog(58, false);
                }
                break;
            default:
                break;
        }
        // previousScene still names the scene being left here, because it is overwritten only
        // below. Coming back from scene 5 with progressFlags[1] set, the marker goes to object 25
        // and is shown, and the player stays where earlier steps put it. Otherwise the player is
        // moved to object 24.
        switch (previousScene) {
            case 5:
                {
                    if (progressFlags[1]) {
                        Gangster target;
                        // A missing object 25 only skips positioning the marker. showMarker still
                        // runs either way.
                        if ((target = getObject(25)) != null) {
                            Gangster.marker.setPosition(target.x, target.y);
                            Gangster.marker.setFlags(102944);
                        }
                        showMarker();
                        break;
                    }
                    Gangster target;
                    // When object 24 is missing, the player keeps the position from earlier steps.
                    if ((target = getObject(24)) != null) {
                        player.setPosition(target.x, target.y);
                    }
                    break;
                }
            default:
                break;
        }
        // Must stay after the switch on previousScene. If moved earlier, that switch would see the
        // current scene instead of the one being left.
        previousScene = currentScene;
        sceneSetupRunning = false;
    }
}
