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
    public static boolean busy;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static int[] bounds = new int[5];
    public static int[] upgradeLevels = new int[3];
    public static int[] timers = new int[3];
    public static int[] counterC = new int[3];
    public static int[] sinTable;
    public static int frameCounter;
    public static int selectedIndex = -1;
    public static int cashAmount;
    public static int[] gangPower;
    public static int[] rates = new int[6];
    public static int[] scratch;
    public static int[][] bodyGrid;
    public static boolean gameOver;
    public static boolean menuOpen;
    public static Gangster actor = null;
    public static int tier;
    public static byte[] saveBuffer;
    /**
     * Read near the end of setupScene before it is overwritten with tier, so during setup
     * it still names the scene being left. It starts at 0, so the first setup sees scene 0 as the
     * previous scene.
     */
    public static int lastIndex;
    /**
     * True only while setupScene runs. It is cleared only on a normal return, so an exception
     * thrown partway through setup leaves it set.
     */
    public static boolean dirty2;
    /**
     * Both timer arrays are zeroed at the start of every scene setup, so no count carries over
     * from the scene being left.
     */
    public static int[] timers2 = new int[16];
    public static int[] cooldowns = new int[32];
    public static boolean soundEnabled;
    // Qualified access avoids an illegal forward reference to the field declared elsewhere in the class
    public static boolean[][] passableN = {GameCanvas.areaFlags[0], GameCanvas.areaFlags[1]};
    public static boolean aggressive;
    /**
     * Scene 5 setup treats -1 as nothing saved. The field starts at 0, not -1, so until -1 is
     * stored, entering scene 5 passes 0 to findObjectByKind.
     */
    public static int hoverIndex;
    /**
     * Scene 5 setup re-applies this value and pendingIndex to the saved object.
     */
    public static int flags;
    public static int pendingIndex;
    public static long startTime;
    public static Gangster[] sprites;
    public static Gangster player;
    /**
     * Switched off by scene 0's event 0 baseline and by scene 3 while its event 0 is in progress.
     * This method never switches it back on.
     */
    public static boolean active = true;
    /**
     * Eleven entries. Index 1 decides where things land when leaving scene 5.
     */
    public static boolean[] enabledKeys = new boolean[11];

    // Rebuilds the object states of the current scene from the progress of its events
    private static void setupScene() {
        // Raised for the whole rebuild and lowered only as the last step, after lastIndex has
        // been updated.
        dirty2 = true;
        for (int index = 0; index < timers2.length; index++) {
            timers2[index] = 0;
        }
        for (int index = 0; index < cooldowns.length; index++) {
            cooldowns[index] = 0;
        }
        // First pass: a fixed baseline per scene and event index. Each case runs whenever
        // bodyGrid has more entries than that index. Nothing in this pass checks whether the
        // event has been triggered or completed. Cases whose index is at or past bodyGrid.length
        // never run.
        for (int eventIndex = 0; eventIndex < bodyGrid.length; eventIndex++) {
            switch (tier) {
                case 0:
                    // Every inner case, including default, must end in continue, which moves to
                    // the next event index. An inner case ending without it would fall into the
                    // next inner case. An inner switch ending normally would fall through into the
                    // next scene's case of the outer switch.
                    switch (eventIndex) {
                        case 0:
                            gameOver = false;
                            menuOpen = true;
                            setSpriteVisible(82, false);
                            active = false;
                            setSpriteVisible(83, false);
                            setSpriteVisible(65, false);
                            continue;
                        case 1:
                            setSpriteVisible(40, true);
                            setSpriteVisible(41, true);
                            continue;
                        case 2:
                            setSpriteDirection(26, 13);
                            addSpriteFlags(26, 4096);
                            setSpriteVisible(38, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(26, false);
                            setSpriteVisible(40, true);
                            setSpriteVisible(41, true);
                            continue;
                        case 3:
                            setSpriteDirection(26, 13);
                            setSpriteVisible(26, false);
                            setSpriteVisible(1, false);
                            setSpriteVisible(38, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(55, true);
                            setSpriteVisible(64, false);
                            setSpriteDirection(37, 16);
                            setSpriteDirection(38, 16);
                            // setFrame indexes objects directly, so the scene's object array needs
                            // a non-null entry at each index used this way, or the call throws.
                            sprites[37].setMode(3);
                            sprites[38].setMode(3);
                            computeThreshold(5, 12);
                            computeThreshold(3, 12);
                            continue;
                        case 4:
                            setSpriteDirection(26, 13);
                            setSpriteVisible(38, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(55, true);
                            setSpriteVisible(39, true);
                            setSpriteDirection(37, 16);
                            setSpriteDirection(38, 16);
                            sprites[37].setMode(3);
                            sprites[38].setMode(3);
                            continue;
                        case 6:
                            setSpriteDirection(54, 16);
                            setSpriteVisible(54, false);
                            continue;
                        case 10:
                            setSpriteDirection(26, 13);
                            setSpriteVisible(26, false);
                            continue;
                        case 11:
                            setSpriteVisible(85, false);
                            setSpriteVisible(60, false);
                            continue;
                        case 12:
                            setSpriteDirection(26, 13);
                            continue;
                        case 17:
                            setSpriteDirection(26, 13);
                            continue;
                        case 41:
                            rotateSprite(67, 180);
                            setSpriteVisible(75, false);
                            setSpriteVisible(74, false);
                            setSpriteVisible(77, false);
                            setSpriteVisible(76, false);
                            setSpriteVisible(63, false);
                            setSpriteVisible(69, false);
                            setSpriteVisible(70, false);
                            setSpriteVisible(72, false);
                            setSpriteVisible(71, false);
                            continue;
                        case 51:
                            setSpriteDirection(15, 13);
                            addSpriteFlags(15, 4096);
                            setSpriteVisible(15, false);
                            continue;
                        case 58:
                            setSpriteVisible(79, false);
                            setSpriteVisible(78, false);
                            continue;
                        default:
                            continue;
                    }
                case 1:
                    switch (eventIndex) {
                        case 53:
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            setSpriteVisible(41, false);
                            setSpriteVisible(40, false);
                            setSpriteVisible(42, false);
                            setSpriteVisible(43, false);
                            setSpriteVisible(46, false);
                            continue;
                        case 69:
                            setSpriteVisible(6, false);
                            continue;
                        case 70:
                            setSpriteVisible(63, false);
                            setSpriteVisible(64, false);
                            setSpriteVisible(65, false);
                            setSpriteVisible(68, false);
                            setSpriteVisible(66, false);
                            setSpriteVisible(67, false);
                            setSpriteVisible(49, false);
                            setSpriteVisible(48, false);
                            setSpriteVisible(39, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpriteVisible(53, false);
                            setSpriteVisible(54, false);
                            setSpriteVisible(55, false);
                            setSpriteVisible(56, false);
                            setSpriteVisible(57, false);
                            setSpriteVisible(58, false);
                            setSpriteVisible(59, false);
                            continue;
                        case 75:
                            setSpriteVisible(77, false);
                            setSpriteDirection(77, 13);
                            continue;
                        case 77:
                            setSpriteVisible(78, false);
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    switch (eventIndex) {
                        case 33:
                            setSpriteVisible(49, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpriteVisible(52, false);
                            setSpriteVisible(41, false);
                            setSpriteVisible(40, false);
                            continue;
                        case 34:
                            setSpriteVisible(43, false);
                            continue;
                        case 35:
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            setSpriteVisible(46, false);
                            setSpriteVisible(48, false);
                            setSpriteVisible(63, false);
                            continue;
                        case 37:
                            setSpriteVisible(19, false);
                            setSpriteVisible(9, false);
                            addSpriteFlags(19, 4096);
                            continue;
                        case 38:
                            setSpriteVisible(53, false);
                            setSpriteVisible(54, false);
                            setSpriteVisible(55, false);
                            continue;
                        case 39:
                            setSpriteVisible(56, false);
                            setSpriteVisible(58, false);
                            setSpriteVisible(60, false);
                            setSpriteVisible(59, false);
                            setSpriteVisible(64, false);
                            continue;
                        case 40:
                            setSpriteVisible(71, false);
                            setSpriteVisible(70, false);
                            setSpriteVisible(69, false);
                            continue;
                        case 47:
                            // This change depends on a different event. It applies only while
                            // event 44 is triggered but not yet completed.
                            if (isQuestStarted(44) && !isQuestFinished(44)) {
                                addSpriteFlags(34, 2048);
                                addSpriteFlags(35, 2048);
                            }
                            continue;
                        case 48:
                            setSpriteVisible(82, false);
                            setSpriteVisible(83, false);
                            setSpriteVisible(86, false);
                            setSpriteVisible(87, false);
                            continue;
                        case 49:
                            setSpriteVisible(92, false);
                            continue;
                        default:
                            continue;
                    }
                case 3:
                    switch (eventIndex) {
                        case 8:
                            setSpriteDirection(47, 16);
                            setSpriteVisible(47, false);
                            addSpriteFlags(47, 4096);
                            continue;
                        case 9:
                            setSpriteDirection(32, 9);
                            setSpriteVisible(32, false);
                            addSpriteFlags(32, 12288);
                            sprites[33].setMode(3);
                            sprites[34].setMode(3);
                            setSpriteVisible(33, false);
                            setSpriteVisible(34, false);
                            setSpriteDirection(35, 9);
                            setSpriteVisible(35, false);
                            addSpriteFlags(35, 12288);
                            sprites[36].setMode(3);
                            sprites[37].setMode(3);
                            sprites[38].setMode(3);
                            setSpriteVisible(36, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(38, false);
                            setSpriteDirection(41, 9);
                            setSpriteVisible(41, false);
                            addSpriteFlags(41, 12288);
                            sprites[39].setMode(3);
                            sprites[40].setMode(3);
                            setSpriteVisible(39, false);
                            setSpriteVisible(40, false);
                            setSpriteDirection(42, 9);
                            setSpriteVisible(42, false);
                            addSpriteFlags(42, 12288);
                            sprites[43].setMode(3);
                            sprites[44].setMode(3);
                            sprites[45].setMode(3);
                            setSpriteVisible(43, false);
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            continue;
                        case 14:
                            setSpriteVisible(16, false);
                            setSpriteVisible(74, false);
                            continue;
                        case 19:
                            setSpriteVisible(49, false);
                            addSpriteFlags(49, 4096);
                            setSpriteDirection(49, 13);
                            continue;
                        case 21:
                            setSpriteDirection(51, 6);
                            setSpriteDirection(52, 6);
                            setSpriteDirection(53, 9);
                            setSpriteVisible(51, false);
                            setSpriteVisible(52, false);
                            setSpriteVisible(53, false);
                            sprites[59].setMode(0);
                            sprites[60].setMode(0);
                            sprites[61].setMode(0);
                            setSpriteVisible(59, false);
                            setSpriteVisible(60, false);
                            setSpriteVisible(61, false);
                            continue;
                        case 30:
                            setSpriteVisible(77, false);
                            setSpriteVisible(87, false);
                            setSpriteVisible(86, false);
                            setSpriteDirection(77, 9);
                            setSpriteDirection(87, 9);
                            setSpriteDirection(86, 9);
                            continue;
                        case 31:
                            setSpriteVisible(76, false);
                            continue;
                        default:
                            continue;
                    }
                case 4:
                    switch (eventIndex) {
                        case 28:
                            setSpriteVisible(38, false);
                            setSpriteVisible(39, false);
                            setSpriteVisible(43, false);
                            setSpriteDirection(38, 13);
                            setSpriteDirection(39, 16);
                            setSpriteDirection(43, 9);
                            continue;
                        case 79:
                            sprites[46].setMode(0);
                            sprites[49].setMode(0);
                            sprites[47].setMode(0);
                            sprites[48].setMode(0);
                            setSpriteVisible(46, false);
                            setSpriteVisible(49, false);
                            setSpriteVisible(47, false);
                            setSpriteVisible(48, false);
                            addSpriteFlags(46, 4096);
                            addSpriteFlags(49, 4096);
                            addSpriteFlags(47, 4096);
                            addSpriteFlags(48, 4096);
                            sprites[56].setMode(4);
                            sprites[57].setMode(4);
                            sprites[55].setMode(4);
                            sprites[54].setMode(4);
                            sprites[52].setMode(4);
                            sprites[53].setMode(4);
                            setSpriteVisible(56, false);
                            setSpriteVisible(57, false);
                            setSpriteVisible(55, false);
                            setSpriteVisible(54, false);
                            setSpriteVisible(52, false);
                            setSpriteVisible(53, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpriteDirection(50, 10);
                            setSpriteDirection(51, 10);
                            continue;
                        case 80:
                            setSpriteVisible(59, false);
                            continue;
                        case 82:
                            setSpriteVisible(68, false);
                            setSpriteVisible(69, false);
                            setSpriteVisible(74, false);
                            setSpriteVisible(76, false);
                            setSpriteVisible(75, false);
                            sprites[74].setMode(4);
                            sprites[76].setMode(4);
                            sprites[75].setMode(4);
                            setSpriteVisible(65, false);
                            setSpriteVisible(71, false);
                            setSpriteDirection(65, 10);
                            setSpriteDirection(71, 10);
                            setSpriteVisible(91, false);
                            continue;
                        case 83:
                            setSpriteVisible(91, false);
                            continue;
                        case 84:
                            setSpriteVisible(72, false);
                            setSpriteVisible(73, false);
                            continue;
                        case 85:
                            setSpriteVisible(82, false);
                            setSpriteVisible(83, false);
                            setSpriteVisible(90, false);
                            setSpriteVisible(94, false);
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
        for (int eventIndex = 0; eventIndex < bodyGrid.length; eventIndex++) {
            if (isQuestStarted(eventIndex)) {
                dispatchEvent(eventIndex);
            }
            if (isQuestFinished(eventIndex)) {
                runPhase(eventIndex);
            }
        }
        // After the replay, a hidden player is also routed through setVehicleState(false), so
        // whatever that call adjusts matches the player's hidden state.
        if (!player.isEnabled()) {
            setVehicleState(false);
        }
        // Third pass, per scene: events that are triggered but not yet completed get what they
        // need to resume mid-way. That can be extra object flags, a dialog restarted with controls
        // off, or an immediate hand-off to the next event.
        switch (tier) {
            case 0:
                // On the first visit to scene 0, event 0 starts if the tutorial has been seen,
                // otherwise event 1 starts. This runs after the replay loop, so this call never
                // applies the new event's triggered effects.
                if (!isQuestFinished(0) && !isQuestStarted(0)) {
                    if (soundEnabled) {
                        activateQuest(0);
                    } else {
                        activateQuest(1);
                    }
                }
                if (isQuestStarted(7) && !isQuestFinished(7)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(8) && !isQuestFinished(8)) {
                    // With no selection, or a selected object lacking flag 256, event 8's dialog
                    // restarts with controls off. Only a selected object carrying that flag leads
                    // to flag 2048 on objects 51 and 52 instead. The null test must stay ahead of
                    // selected.id.
                    Gangster selected;
                    if ((selected = findPlayer()) == null) {
                        showVictoryMessage(false);
                        processStageEvent(8, false);
                    } else if (!hasSpriteFlags(selected.slot, 256)) {
                        showVictoryMessage(false);
                        processStageEvent(8, false);
                    } else {
                        addSpriteFlags(52, 2048);
                        addSpriteFlags(51, 2048);
                    }
                }
                if (isQuestStarted(9) && !isQuestFinished(9)) {
                    showVictoryMessage(false);
                    // Every dialog restarted in this method is preceded by
                    // showVictoryMessage(false). Keep the two calls together when adding a case.
                    processStageEvent(9, false);
                }
                if (isQuestStarted(13) && !isQuestFinished(13)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(14) && !isQuestFinished(14)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(15) && !isQuestFinished(15)) {
                    showVictoryMessage(false);
                    processStageEvent(15, false);
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                // Events such as 16 act as pass-through steps. If setup finds one in progress, it
                // is completed at once and its successor triggered, so a rebuild never resumes
                // inside it. The successor's triggered effects are not replayed in this call,
                // because the replay loop has already run.
                if (isQuestStarted(16) && !isQuestFinished(16)) {
                    completeQuest(16);
                    activateQuest(17);
                }
                if (isQuestStarted(18) && !isQuestFinished(18)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(19) && !isQuestFinished(19)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(20) && !isQuestFinished(20)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(21) && !isQuestFinished(21)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(22) && !isQuestFinished(22)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(23) && !isQuestFinished(23)) {
                    completeQuest(23);
                    activateQuest(24);
                }
                if (isQuestStarted(25) && !isQuestFinished(25)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(26) && !isQuestFinished(26)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(27) && !isQuestFinished(27)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(30) && !isQuestFinished(30)) {
                    showVictoryMessage(false);
                    processStageEvent(30, false);
                }
                if (isQuestStarted(31) && !isQuestFinished(31)) {
                    showVictoryMessage(false);
                    processStageEvent(31, false);
                }
                if (isQuestStarted(32) && !isQuestFinished(32)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(33) && !isQuestFinished(33)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(35) && !isQuestFinished(35)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(36) && !isQuestFinished(36)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(37) && !isQuestFinished(37)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(38) && !isQuestFinished(38)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(39) && !isQuestFinished(39)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(40) && !isQuestFinished(40)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(46) && !isQuestFinished(46)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(47) && !isQuestFinished(47)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(48) && !isQuestFinished(48)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(49) && !isQuestFinished(49)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(50) && !isQuestFinished(50)) {
                    completeQuest(50);
                    activateQuest(51);
                }
                if (isQuestStarted(52) && !isQuestFinished(52)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(53) && !isQuestFinished(53)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(54) && !isQuestFinished(54)) {
                    completeQuest(54);
                    activateQuest(55);
                }
                if (isQuestStarted(64) && !isQuestFinished(64)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(65) && !isQuestFinished(65)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(66) && !isQuestFinished(66)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(68) && !isQuestFinished(68)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(69) && !isQuestFinished(69)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(70) && !isQuestFinished(70)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(71) && !isQuestFinished(71)) {
                    completeQuest(71);
                    activateQuest(72);
                }
                if (isQuestStarted(74) && !isQuestFinished(74)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(75) && !isQuestFinished(75)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(76) && !isQuestFinished(76)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(77) && !isQuestFinished(77)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(78) && !isQuestFinished(78)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(79) && !isQuestFinished(79)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(80) && !isQuestFinished(80)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(81) && !isQuestFinished(81)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(82) && !isQuestFinished(82)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(83) && !isQuestFinished(83)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(84) && !isQuestFinished(84)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                break;
            case 1:
                // Scenes 1, 2 and 4 keep their in-progress handling in separate methods. Only
                // scenes 0, 3 and 5 are handled inline.
                initStageFlagsA();
                break;
            case 2:
                updateSprites();
                break;
            case 3:
                // While scene 3's event 0 is in progress, the player, inventory, hints and HUD are
                // all hidden together.
                if (isQuestStarted(0) && !isQuestFinished(0)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                    setVehicleState(false);
                    setMuted(false);
                    active = false;
                    setSpritesEnabled(false);
                }
                if (isQuestStarted(1) && !isQuestFinished(1)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(2) && !isQuestFinished(2)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(3) && !isQuestFinished(3)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(4) && !isQuestFinished(4)) {
                    showVictoryMessage(false);
                    processStageEvent(4, true);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(6) && !isQuestFinished(6)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(7) && !isQuestFinished(7)) {
                    completeQuest(7);
                    activateQuest(8);
                }
                if (isQuestStarted(10) && !isQuestFinished(10)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(11) && !isQuestFinished(11)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(12) && !isQuestFinished(12)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(13) && !isQuestFinished(13)) {
                    completeQuest(13);
                    activateQuest(14);
                }
                if (isQuestStarted(16) && !isQuestFinished(16)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(17) && !isQuestFinished(17)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(18) && !isQuestFinished(18)) {
                    completeQuest(18);
                    activateQuest(19);
                }
                if (isQuestStarted(23) && !isQuestFinished(23)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(24) && !isQuestFinished(24)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(25) && !isQuestFinished(25)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(26) && !isQuestFinished(26)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(27) && !isQuestFinished(27)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(28) && !isQuestFinished(28)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(29) && !isQuestFinished(29)) {
                    completeQuest(29);
                    activateQuest(30);
                }
                if (isQuestStarted(33) && !isQuestFinished(33)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(35) && !isQuestFinished(35)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(36) && !isQuestFinished(36)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(37) && !isQuestFinished(37)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(38) && !isQuestFinished(38)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(39) && !isQuestFinished(39)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(40) && !isQuestFinished(40)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(41) && !isQuestFinished(41)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(42) && !isQuestFinished(42)) {
                    showVictoryMessage(false);
                    processStageEvent(42, true);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(43) && !isQuestFinished(43)) {
                    showVictoryMessage(false);
                    processStageEvent(43, true);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(44) && !isQuestFinished(44)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(50) && !isQuestFinished(50)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(51) && !isQuestFinished(51)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(54) && !isQuestFinished(54)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(56) && !isQuestFinished(56)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(58) && !isQuestFinished(58)) {
                    showVictoryMessage(false);
                    processStageEvent(58, false);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(60) && !isQuestFinished(60)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(61) && !isQuestFinished(61)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(62) && !isQuestFinished(62)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(63) && !isQuestFinished(63)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(71) && !isQuestFinished(71)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(72) && !isQuestFinished(72)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(73) && !isQuestFinished(72)) {
                    showVictoryMessage(false);
                    processStageEvent(73, false);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                break;
            case 4:
                initStageFlagsB();
                break;
            case 5:
                // Scene 5 always starts with aggressive off and objects 3 to 8 hidden, whatever
                // the event state.
                aggressive = false;
                setSpriteVisible(8, false);
                setSpriteVisible(7, false);
                setSpriteVisible(3, false);
                setSpriteVisible(4, false);
                setSpriteVisible(5, false);
                setSpriteVisible(6, false);
                // Restores the object carried in from the scene before. Its animation is set
                // first, then it is moved to (216, 129), given the saved flags and made visible
                // last.
                if (-1 != hoverIndex) {
                    Gangster saved;
                    setSpriteDirection((saved = findObjectByKind(hoverIndex)).slot, pendingIndex);
                    setSpritePosition(saved.slot, 216, 129);
                    addSpriteFlags(saved.slot, flags);
                    setSpriteVisible(saved.slot, true);
                }
                if (isQuestStarted(4) && !isQuestFinished(4)) {
                    showVictoryMessage(false);
                    processStageEvent(4, true);
                }
                if (isQuestStarted(8) && !isQuestFinished(8)) {
                    showVictoryMessage(false);
                    processStageEvent(8, true);
                }
                if (isQuestStarted(9) && !isQuestFinished(9)) {
                    showVictoryMessage(false);
                    processStageEvent(9, true);
                }
                if (isQuestStarted(31) && !isQuestFinished(31)) {
                    showVictoryMessage(false);
                    processStageEvent(31, false);
                }
                if (isQuestStarted(38) && !isQuestFinished(38)) {
                    showVictoryMessage(false);
                    processStageEvent(38, true);
                }
                if (isQuestStarted(42) && !isQuestFinished(42)) {
                    showVictoryMessage(false);
                    processStageEvent(42, true);
                }
                if (isQuestStarted(43) && !isQuestFinished(43)) {
                    showVictoryMessage(false);
                    processStageEvent(43, true);
                }
                if (isQuestStarted(40) && !isQuestFinished(40)) {
                    showVictoryMessage(false);
                    processStageEvent(40, true);
                }
                if (isQuestStarted(58) && !isQuestFinished(58)) {
                    showVictoryMessage(false);
                    processStageEvent(58, false);
                }
                break;
            default:
                break;
        }
        // lastIndex still names the scene being left here, because it is overwritten only
        // below. Coming back from scene 5 with enabledKeys[1] set, the marker goes to object 25
        // and is shown, and the player stays where earlier steps put it. Otherwise the player is
        // moved to object 24.
        switch (lastIndex) {
            case 5:
                {
                    if (enabledKeys[1]) {
                        Gangster target;
                        // A missing object 25 only skips positioning the marker. showMarker still
                        // runs either way.
                        if ((target = findObjectByKind(25)) != null) {
                            Gangster.selected.setPosition(target.posX, target.posY);
                            Gangster.selected.setHeading(102944);
                        }
                        showMarker();
                        break;
                    }
                    Gangster target;
                    // When object 24 is missing, the player keeps the position from earlier steps.
                    if ((target = findObjectByKind(24)) != null) {
                        player.setPosition(target.posX, target.posY);
                    }
                    break;
                }
            default:
                break;
        }
        // Must stay after the switch on lastIndex. If moved earlier, that switch would see the
        // current scene instead of the one being left.
        lastIndex = tier;
        dirty2 = false;
    }

    // Shows the marker object that setupScene has just placed on coming back from scene 5.
    private static void showMarker() {
        Gangster.selected.setEnabled(true);
    }
}
