import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // ------------------------------------------------------------------ //
    // Static state
    // ------------------------------------------------------------------ //

    public static GameCanvas instance;

    public static boolean  busy;
    public static boolean  dirty;
    public static boolean  musicOn        = true;
    public static boolean  soundOn;
    public static boolean  running        = true;
    public static boolean  loading;
    public static int      animFrame;
    public static long     startTime;
    public static int      turnCount      = 0;
    public static boolean  aggressive;
    public static int      terrainType;

    // Timers / counters
    public static int[] timers       = new int[3];
    /**
     * Entries 2 and 3 are zeroed by the navigation handler for quest 40 of phase 2.
     */
    public static int[] timers2      = new int[16];
    public static int[] rates    = new int[6];
    public static int[] levelCounts;
    public static int   lastKey;
    public static int   battleRound;
    public static int   tier;
    public static int   selectedRow    = 0;
    public static int   corpseCount;
    public static int   introTimer   = 0;
    public static int   pathStep;

    public static String[] soundTypes;
    public static int[]    scratch;

    // Offset pairs, picked by animation frame in lookupOffset()
    public static int[] angleStops = { 205888, 102944 };
    /**
     * The pairs below are all multiples of 51472, matching the static offsets in lookupOffset. For
     * example, angleStops is {4 × 51472, 2 × 51472}.
     */
    public static int[] angleOffsets = { 0,      102944 };
    public static int[] angleSpans = { 205888, 308832 };
    public static int[] angleBase = { 0,      308832 };
    public static int[] angleCuts = { 0,       51472 };
    public static int[] angleRanges = { 0,      360304 };
    public static int[] angleLimits = { 205888, 154416 };
    public static int[] angleMarks = { 205888, 257360 };
    public static int[] angleGaps = {  51472, 102944 };
    public static int[] angleSteps = { 154416, 102944 };
    public static int[] angleEnds = { 360304, 308832 };
    public static int[] angleExtents = { 257360, 308832 };

    // Typed actor refs
    public static Gangster actor           = null;
    public static Gangster enemyA         = null;
    public static Gangster enemyB         = null;
    public static Gangster menuSave       = null;
    public static Gangster bossActor   = null;
    public static Gangster menuHelp       = null;
    public static Gangster bossSprite     = null;
    public static Gangster hintPanel      = null;
    public static Gangster dialogPanel2   = null;
    public static Gangster menuStats     = null;
    public static Gangster ballSprite      = null;
    public static Gangster bestSlide     = null;
    public static Gangster ally2          = null;
    public static Gangster healer         = null;
    public static Gangster bullet    = null;
    public static Gangster attackerUnit  = null;
    public static Gangster bulletSprite           = null;
    public static Gangster dialogPanel  = null;
    public static Gangster bannerSprite    = null;
    public static Gangster bonusObj       = null;
    public static Gangster activeUnit         = null;
    public static Gangster escortActor   = null;
    public static Gangster guardActor   = null;
    public static Gangster rivalActor    = null;
    public static Gangster victimActor     = null;
    public static Gangster driverActor      = null;
    public static Gangster witnessActor     = null;
    public static Gangster thugActor           = null;
    public static Gangster bait    = null;
    public static Gangster keySprite      = null;
    public static Gangster ally           = null;
    public static Gangster cutsceneScreen = null;
    public static Gangster endScreen      = null;
    public static Gangster cursorObj      = null;
    public static Gangster buttonPanel    = null;
    public static Gangster exitTarget          = null;
    public static Gangster gateB          = null;

    /**
     * broadcastToSprites reads every entry without a null check, so no slot may be null when it
     * runs.
     */
    public static Gangster[] sprites;

    // 2-D flag table built from the first two rows of passableA
    public static boolean[][] passableG = new boolean[][] { ((GameCanvas)null).passableA[0], ((GameCanvas)null).passableA[1] };

    // ------------------------------------------------------------------ //
    // Methods
    // ------------------------------------------------------------------ //

    public static void handleStageEvent(int result, int slot) {
        switch (tier) {
        case 0:
            switch (findActiveQuest()) {
            case 0:
            case 1:
                return;
            case 2:
                // actor must be set before this point, because its slot is read whenever quest 2 is
                // active.
                if (result == 26 && slot == actor.slot) {
                    resetScroll();

                    setSpriteVisible(26, false);
                    restoreState(false);

                    stopThread(3);
                    addSpriteFlags(actor.slot, 65536);
                    completeQuest(2);
                }
                break;
            default:
                break;
            }
            return;

        case 3:
            switch (findActiveQuest()) {
            case 8:
                return;

            case 9:
                if (result == 47 && slot == ally2.slot) {
                    setSpriteVisible(47, false);
                    setSpriteActive(47, false);

                    // introTimer is shared state and never reset here. The first matching event
                    // only applies mode 24, and the second and every later one start thread 4.
                    if (++introTimer < 2) {
                        applyMode(24);
                        return;
                    }

                    startThread(4, 1000);
                }
                return;

            case 14:
                // healer must be non-null while quest 14 is active.
                if (16 == result && healer.slot == slot) {
                    applyMode(41);
                    setTimer(1, 500);
                }
                return;

            default:
                return;
            }

        case 5:
            return;

        default:
            break;
        }
    }

    /**
     * In most quests an effectiveLevel of 0 is accepted as well as the quest's own target slot, so
     * 0 always ends that quest's step through processStageEvent.
     */
    public static void handleNavigation(int effectiveLevel) {
        switch (tier) {
        case 0:
            switch (findActiveQuest()) {
            case 0:
                if (effectiveLevel == 0) {
                    failMission();
                }
                // This check is separate from the one for 0, so both can run in the same call only
                // if neither returns first.
                if (effectiveLevel == 83) {
                    setTimer(5, 1000);
                    removeSpriteFlags(83, 4);
                    setSpriteVisible(65, true);
                }
                break;

            case 1:
            case 2:
            case 18:
            case 24:
            case 25:
            case 44:
            case 45:
            case 51:
            case 52:
            case 55:
                break;

            case 3:
                // Goes on only when effectiveLevel is enemyA's slot or 0; any other value leaves
                // the quest alone.
                if (enemyA.slot != effectiveLevel && 0 != effectiveLevel) {
                    break;
                }
                if (enemyA != null) {
                    removeSpriteFlags(enemyA.slot, 4);
                }
                showVictoryMessage(false);
                setTimer(1, 2000);
                break;

            case 4:
                // Sprites 37 and 38 form a pair. Touching one clears its flag 4, and the quest
                // completes only if the other one already carries flag 2. The same pattern is used
                // for 44/45, 46/48 and 69/70 below.
                if (37 == effectiveLevel || 38 == effectiveLevel) {
                    removeSpriteFlags(effectiveLevel, 4);

                    int i;
                    // i names the other sprite of the pair: 38 when 37 was hit, otherwise 37.
                    if (hasSpriteFlags(i = 37 == effectiveLevel ? 38 : 37, 2)) {
                        completeQuest(4);
                    }
                }

                if (0 == effectiveLevel) {
                    processStageEvent(4, true);
                }
                break;

            case 5:
                if (0 == effectiveLevel) {
                    processStageEvent(5, true);
                }
                break;

            case 6:
                if (effectiveLevel == enemyB.slot || effectiveLevel == 0
                        || effectiveLevel == 54) {
                    processStageEvent(6, true);
                }
                break;

            case 7:
                if (effectiveLevel == menuSave.slot
                        || effectiveLevel == 0 || effectiveLevel == 54) {
                    // processStageEvent runs before menuSave's flag 4 is cleared, so it still sees
                    // the flag set.
                    processStageEvent(7, true);
                    removeSpriteFlags(menuSave.slot, 4);
                }
                break;

            case 10:
                if (effectiveLevel == 85 || effectiveLevel == 0) {
                    processStageEvent(10, true);
                }
                break;

            case 11:
                if (effectiveLevel == 85 || effectiveLevel == 0) {
                    processStageEvent(11, true);
                }
                break;

            case 12:
                if (effectiveLevel == 85 || effectiveLevel == 0) {
                    processStageEvent(12, true);
                }
                break;

            case 13:
                if (effectiveLevel == menuHelp.slot || effectiveLevel == 0) {
                    processStageEvent(13, true);
                }
                break;

            case 17:
                if (effectiveLevel == bossSprite.slot || effectiveLevel == 0) {
                    processStageEvent(17, true);
                }
                break;

            case 41:
                if (effectiveLevel == 0) {
                    processStageEvent(41, true);
                }
                break;

            case 42:
                if (63 == effectiveLevel) {
                    setTimer(0, 1500);
                }
                if (effectiveLevel == 0) {
                    processStageEvent(42, true);
                }
                break;

            case 43:
                new StringBuffer().append("deth ")
                        .append(effectiveLevel).append(" ").append(75).toString();
                // Hits on 74 to 77 each add to corpseCount. Slot 75 also sets flag 256 on slot 0,
                // which quest 82 of phase 4 checks later.
                switch (effectiveLevel) {
                case 0:
                    processStageEvent(43, true);
                    break;
                case 63:
                    // Mode 92 is applied before flag 2048 on sprite 68 and before aggressive is set.
                    applyMode(92);
                    addSpriteFlags(68, 2048);
                    aggressive = true;
                    break;
                case 74:
                    removeSpriteFlags(74, 4);
                    corpseCount++;
                    break;
                case 75:
                    removeSpriteFlags(75, 4);
                    addSpriteFlags(0, 256);
                    corpseCount++;
                    break;
                case 76:
                    removeSpriteFlags(76, 4);
                    corpseCount++;
                    break;
                case 77:
                    removeSpriteFlags(77, 4);
                    corpseCount++;
                    break;
                default:
                    break;
                }
                break;

            case 46:
                if (effectiveLevel == hintPanel.slot || effectiveLevel == 0) {
                    processStageEvent(46, true);
                }
                break;

            case 56:
                if (effectiveLevel == 31) {
                    processStageEvent(56, true);
                }
                break;

            case 57:
                if (effectiveLevel == 31 || effectiveLevel == 0) {
                    processStageEvent(57, true);
                }
                break;

            case 58:
                if (effectiveLevel == 78) {
                    removeSpriteFlags(78, 4);
                    // Touching 78 clears its own flag 4 and flag 8192 on 79 before the quest
                    // completes.
                    removeSpriteFlags(79, 8192);
                    completeQuest(58);
                }
                // This also runs after the completion above, so 79, 0 or 31 still fire the stage
                // event in the same call.
                if (effectiveLevel == 79 || effectiveLevel == 0 || effectiveLevel == 31) {
                    processStageEvent(58, true);
                }
                break;

            case 59:
                if (effectiveLevel == 79 || effectiveLevel == 0 || effectiveLevel == 31) {
                    processStageEvent(59, true);
                }
                break;

            case 60:
                if (effectiveLevel == dialogPanel2.slot || effectiveLevel == 0) {
                    processStageEvent(60, true);
                }
                break;

            case 61:
                if (effectiveLevel == 60) {
                    processStageEvent(61, true);
                }
                break;

            case 62:
                if (effectiveLevel == 60) {
                    processStageEvent(62, true);
                }
                break;

            case 63:
                if (effectiveLevel == 60 || effectiveLevel == 0) {
                    processStageEvent(63, true);
                }
                break;

            case 64:
                if (effectiveLevel == 60 || effectiveLevel == 0) {
                    processStageEvent(64, true);
                }
                break;

            case 72:
                if (effectiveLevel == 0) {
                    processStageEvent(72, true);
                }
                break;

            case 73:
                if (effectiveLevel == menuStats.slot || effectiveLevel == 0) {
                    processStageEvent(73, true);
                }
                break;

            case 74:
                if (effectiveLevel == ballSprite.slot || effectiveLevel == 0) {
                    processStageEvent(74, true);
                }
                break;

            default:
                break;
            }
            return;

        case 1:
            switch (findActiveQuest()) {
            case 26:
                if (effectiveLevel == 0) {
                    processStageEvent(26, true);
                }
                break;

            case 27:
                if (effectiveLevel == 0 || effectiveLevel == bannerSprite.slot) {
                    processStageEvent(27, true);
                    setTimer(6, 3000);
                }
                break;

            case 53:
                switch (effectiveLevel) {
                case 44:
                case 45:
                    removeSpriteFlags(effectiveLevel, 4);

                    // pathStep counts every hit on 44 or 45, even the same sprite twice, and is
                    // not reset here. Only the exact count 2 places sprite 41, so later hits do
                    // nothing more.
                    if (++pathStep == 2) {
                        applyMode(110);
                        // Sprite 41 appears 20 units below the sprite just touched (posY + 20), so
                        // its position depends on which of the pair came second.
                        setSpritePosition(41, sprites[effectiveLevel].posX,
                                sprites[effectiveLevel].posY + 20);
                        addSpriteFlags(41, 4);
                        setSpriteVisible(41, true);
                    }
                    break;
                default:
                    break;
                }

                // Touching the revealed sprite 41 clears its flag, applies mode 111 and completes
                // quest 53.
                if (effectiveLevel == 41) {
                    removeSpriteFlags(41, 4);
                    applyMode(111);
                    completeQuest(53);
                }
                break;

            case 54:
            case 71:
                break;

            case 69:
                if (effectiveLevel == bonusObj.slot || effectiveLevel == 0
                        || effectiveLevel == 6) {
                    processStageEvent(69, true);
                }
                break;

            case 70:
                // Flag 4 is cleared on whatever slot was passed, including 0, before the target
                // check.
                removeSpriteFlags(effectiveLevel, 4);

                if (effectiveLevel == activeUnit.slot || effectiveLevel == 0) {
                    processStageEvent(70, true);
                }
                break;

            case 75:
                if (effectiveLevel == escortActor.slot || effectiveLevel == 0) {
                    processStageEvent(75, true);
                }
                break;

            case 76:
                if (effectiveLevel == guardActor.slot || effectiveLevel == 0) {
                    processStageEvent(76, true);
                }
                break;

            case 77:
                if (effectiveLevel == rivalActor.slot || effectiveLevel == 0) {
                    processStageEvent(77, true);
                }

                if (effectiveLevel == 78) {
                    // rivalActor is overwritten here with the current player, so later checks
                    // against rivalActor.slot use that new value. The quest completes only if a
                    // player exists and carries flag 256; otherwise the stage event fires as for a
                    // normal hit.
                    if ((rivalActor = findPlayer()) != null
                            && hasSpriteFlags(rivalActor.slot, 256)) {
                        showVictoryMessage(true);
                        completeQuest(77);
                    } else {
                        processStageEvent(77, true);
                    }
                }
                break;

            default:
                break;
            }
            return;

        case 2:
            switch (findActiveQuest()) {
            case 33:
                return;

            case 34:
                if (effectiveLevel == 0 || effectiveLevel == 43) {
                    processStageEvent(34, true);
                }
                return;

            case 35:
                if (44 == effectiveLevel || 45 == effectiveLevel) {
                    removeSpriteFlags(effectiveLevel, 4);

                    int i;
                    if (hasSpriteFlags(i = 44 == effectiveLevel ? 45 : 44, 2)) {
                        // Once 44 and 45 are both handled, sprites 46 and 48 are shown, set up as
                        // kind 2 and given flag 4, which opens the second pair below.
                        setSpriteVisible(46, true);
                        sprites[46].setupAs(2);
                        addSpriteFlags(46, 4);

                        setSpriteVisible(48, true);
                        sprites[48].setupAs(2);
                        addSpriteFlags(48, 4);
                    }
                }

                if (46 == effectiveLevel || 48 == effectiveLevel) {
                    removeSpriteFlags(effectiveLevel, 4);

                    int i;
                    if (hasSpriteFlags(i = 46 == effectiveLevel ? 48 : 46, 2)) {
                        // aggressive is set before the modes are applied. Sprite 63 becomes visible
                        // only when the player is ally, but it gets flag 2048 either way.
                        aggressive = true;

                        if (findPlayer() == ally) {
                            setSpriteVisible(63, true);
                        }

                        addSpriteFlags(63, 2048);

                        // Mode 77 is applied before mode 73.
                        applyMode(77);
                        applyMode(73);
                    }
                }

                if (effectiveLevel == 0 || effectiveLevel == ally.slot) {
                    processStageEvent(35, true);
                }
                return;

            case 36:
                if (effectiveLevel == 0 || effectiveLevel == cutsceneScreen.slot) {
                    processStageEvent(36, true);
                }
                return;

            case 37:
                return;

            case 38:
                if (endScreen.slot == effectiveLevel || effectiveLevel == 0) {
                    processStageEvent(38, true);
                }
                return;

            case 39:
                if (effectiveLevel == 64) {
                    setTimer(1, 5000);
                }

                if (effectiveLevel == 58) {
                    removeSpriteFlags(64, 4096);
                    linkActors(64, 60);
                }

                if (effectiveLevel == 0) {
                    processStageEvent(39, true);
                }
                return;

            case 40:
                if (70 == effectiveLevel || 69 == effectiveLevel) {
                    removeSpriteFlags(effectiveLevel, 4);

                    int i;
                    if (hasSpriteFlags(i = 70 == effectiveLevel ? 69 : 70, 2)) {
                        Gangster a;

                        // When a player is present, its slot is activated before the timers and
                        // cursor are reset.
                        if ((a = findPlayer()) != null) {
                            activateActor(a.slot);
                        }

                        timers2[3] = 0;
                        focusSpriteAt(71, 200);
                        removeSpriteFlags(68, 256);
                        restoreState(true);

                        setCursorIndex(-1);
                        setTimer(2, 5000);
                    }
                }

                // 0 or 68 takes the losing path: a false result and a 2000 ms wait on timer 4, not
                // the stage event.
                if (effectiveLevel == 0 || effectiveLevel == 68) {
                    removeSpriteFlags(68, 4);
                    timers2[2] = 0;
                    setCursorIndex(-1);
                    setTimer(4, 2000);
                    showVictoryMessage(false);
                }
                return;

            case 47:
                if (effectiveLevel == 0 || effectiveLevel == cursorObj.slot) {
                    processStageEvent(47, true);
                }
                return;

            case 48:
                if (effectiveLevel == 0 || effectiveLevel == buttonPanel.slot) {
                    processStageEvent(48, true);
                }
                return;

            case 49:
                if (effectiveLevel == 92) {
                    showVictoryMessage(true);
                    completeQuest(49);
                }

                if (effectiveLevel == 0) {
                    processStageEvent(49, true);
                }
                return;

            case 50:
                return;

            case 65:
                if (effectiveLevel == exitTarget.slot || effectiveLevel == 0) {
                    processStageEvent(65, true);
                }
                return;

            case 66:
                if (effectiveLevel == gateB.slot || effectiveLevel == 0) {
                    processStageEvent(66, true);
                }
                break;

            default:
                break;
            }
            break;

        case 3:
            switch (findActiveQuest()) {
            case 8:
                if (effectiveLevel == 47 || effectiveLevel == bestSlide.slot
                        || effectiveLevel == 0) {
                    // 260 is 256 | 4, so one call clears both flags on the ball sprite.
                    removeSpriteFlags(bestSlide.slot, 260);
                    processStageEvent(8, true);
                }
                break;

            case 9:
                if (effectiveLevel == 47 || effectiveLevel == ally2.slot
                        || effectiveLevel == 0) {
                    // The same 256 | 4 mask as above, applied to ally2.
                    removeSpriteFlags(ally2.slot, 260);
                    processStageEvent(9, true);
                }
                break;

            case 14:
                if (effectiveLevel == healer.slot || effectiveLevel == 0) {
                    processStageEvent(14, true);
                }
                break;

            case 15:
                if (effectiveLevel == bullet.slot || effectiveLevel == 0) {
                    processStageEvent(15, true);
                }
                break;

            case 16:
                if (effectiveLevel == attackerUnit.slot || effectiveLevel == 0) {
                    processStageEvent(16, true);
                }
                break;

            case 19:
            case 23:
                break;

            case 20:
                if (effectiveLevel == 0) {
                    showVictoryMessage(false);
                    setTimer(1, 3000);
                }
                break;

            case 21:
                if (effectiveLevel == 53 || effectiveLevel == 0) {
                    showVictoryMessage(false);
                    processStageEvent(21, true);
                }
                break;

            case 22:
                if (effectiveLevel == bulletSprite.slot || effectiveLevel == 0) {
                    processStageEvent(22, true);
                }
                break;

            case 30:
                // Only a 2000 ms wait on timer 1 is started here; no stage event fires directly.
                if (effectiveLevel == 0
                        || effectiveLevel == dialogPanel.slot) {
                    setTimer(1, 2000);
                }
                break;

            case 31:
                // The quest is completed before the positive result is applied; quest 49 above
                // uses the opposite order.
                if (effectiveLevel == 76) {
                    completeQuest(31);
                    showVictoryMessage(true);
                }

                if (effectiveLevel == 0) {
                    processStageEvent(31, true);
                }
                break;

            default:
                break;
            }
            return;

        case 4:
            switch (findActiveQuest()) {
            case 28:
                if (effectiveLevel == 0 || effectiveLevel == victimActor.slot) {
                    processStageEvent(28, true);
                }
                break;

            case 29:
                if (effectiveLevel == 0 || effectiveLevel == driverActor.slot) {
                    removeSpriteFlags(43, 4);
                    processStageEvent(29, true);
                }
                break;

            case 67:
                if (effectiveLevel == witnessActor.slot || effectiveLevel == 0) {
                    processStageEvent(67, true);
                }
                break;

            case 68:
                if (effectiveLevel == thugActor.slot || effectiveLevel == 0) {
                    processStageEvent(68, true);
                }
                break;

            case 79:
                switch (effectiveLevel) {
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    removeSpriteFlags(effectiveLevel, 4);

                    // battleRound counts hits on slots 52 to 57. Only the exact value 6 ends the
                    // battle, so hits after that do not reset the actors again. Actors are reset
                    // in the order 48, 47, 49, 46.
                    if (++battleRound == 6) {
                        aggressive = true;
                        startThread(1, 1000);
                        resetActor(48);
                        resetActor(47);
                        resetActor(49);
                        resetActor(46);
                    }
                    break;
                default:
                    break;
                }
                if (effectiveLevel == 0) {
                    processStageEvent(79, true);
                }
                break;

            case 80:
                if (effectiveLevel == 0 || effectiveLevel == 59) {
                    processStageEvent(80, true);
                }
                break;

            case 81:
                // bait may be null here; an effectiveLevel of 0 still ends the step in that
                // case.
                if (effectiveLevel == 0 || (null != bait && effectiveLevel == bait.slot))
                    processStageEvent(81, true);
                break;

            case 82:
                if (effectiveLevel == 0) {
                    // The screen is cleared with -1 before the stage event is processed.
                    setScreen(-1);
                    processStageEvent(82, true);
                }

                // Flag 256 on slot 0 is set by the corpse hit on 75 in phase 0. Stopping the
                // thread before starting it again restarts its 1000 ms delay instead of leaving
                // the old one running.
                if (hasSpriteFlags(0, 256) && effectiveLevel == 69) {
                    stopThread(2);
                    startThread(2, 1000);
                }

                if (hasSpriteFlags(0, 256) && effectiveLevel == 68) {
                    stopThread(1);
                    startThread(1, 1000);
                }
                break;

            case 83:
                if (effectiveLevel == 0 || effectiveLevel == 91) {
                    processStageEvent(83, true);
                }
                break;

            case 84:
                if (effectiveLevel == 0) {
                    processStageEvent(84, true);
                }
                break;

            case 85:
                // After this the switch below still runs. Level 0 is not in its list, so 0 only
                // fires the stage event.
                if (effectiveLevel == 0) {
                    processStageEvent(85, true);
                }

                switch (effectiveLevel) {
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 74:
                case 75:
                case 76:
                    removeSpriteFlags(effectiveLevel, 4);

                    // turnCount counts hits on the nine listed slots. Thread 2 starts at exactly 6
                    // and thread 3 at exactly 9; any other count starts nothing.
                    if (++turnCount == 6) {
                        startThread(2, 1000);
                    }
                    if (turnCount == 9) {
                        startThread(3, 1000);
                    }
                    return;
                default:
                    return;
                }

            default:
                break;
            }
            return;

        case 5:
            return;

        default:
            break;
        }
    }

    /**
     * Only quest 5 of phase 0 does anything. Each call adds to selectedRow, and reaching exactly 4
     * gives a positive result and completes quest 5; later calls go past 4 without firing again.
     */
    private static void tickCounters() {
        switch (tier) {
        case 0:
            switch (findActiveQuest()) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                if (++selectedRow == 4) {
                    showVictoryMessage(true);
                    completeQuest(5);
                }
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Passes one sprite to every sprite whose kind reacts to it. Kind 3 may chase, kinds 5 and 7
     * consider it as a target, kind 6 reacts, and other kinds ignore it. The loop does not skip
     * the passed sprite itself.
     */
    public static void broadcastToSprites(Gangster sprite) {
        for (int i = 0; i < sprites.length; ++i) {
            Gangster obj = sprites[i];
            switch (obj.kind) {
            case 3:
                obj.maybeChase(sprite);
                break;
            case 5:
            case 7:
                obj.considerTarget(sprite);
                break;
            case 6:
                obj.reactTo(sprite);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Maps the tile at (col, row) to an offset and also stores the tile type minus 10 in
     * terrainType as a side effect. Every result is a multiple of 51472: 0, 51472, 102944 and so
     * on up to 360304 (7 × 51472).
     */
    public static int lookupOffset(int col, int row) {
        terrainType = getTileType2(col, row) - 10;
        // Types 0 to 7 give a fixed offset, 8 to 19 pick one of two offsets by animation frame,
        // and anything else returns Integer.MIN_VALUE, which callers must treat as "no offset".
        // Tile type 10 gives 0, tile type 11 gives 205888 (4 × 51472).
        switch (terrainType) {
        case 12: {
            // animFrame >> 1 indexes a two-entry array, so animFrame must stay in 0..3. Frames 0
            // and 1 take entry 0, frames 2 and 3 take entry 1, and frame 4 or more would throw
            // ArrayIndexOutOfBoundsException.
            return angleCuts[animFrame >> 1];
        }
        case 13: {
            return angleRanges[animFrame >> 1];
        }
        case 14: {
            return angleLimits[animFrame >> 1];
        }
        case 15: {
            return angleMarks[animFrame >> 1];
        }
        case 16: {
            return angleGaps[animFrame >> 1];
        }
        case 17: {
            return angleSteps[animFrame >> 1];
        }
        case 18: {
            return angleEnds[animFrame >> 1];
        }
        case 19: {
            return angleExtents[animFrame >> 1];
        }
        case 8: {
            return angleBase[animFrame >> 1];
        }
        case 9: {
            return angleSpans[animFrame >> 1];
        }
        case 10: {
            return angleOffsets[animFrame >> 1];
        }
        case 11: {
            return angleStops[animFrame >> 1];
        }
        case 0: {
            return 0;
        }
        case 1: {
            return 205888;
        }
        case 2: {
            return 102944;
        }
        case 3: {
            return 308832;
        }
        case 4: {
            return 51472;
        }
        case 5: {
            return 154416;
        }
        case 6: {
            return 360304;
        }
        case 7: {
            return 257360;
        }
        default: {
            return Integer.MIN_VALUE;
        }
        }
    }
}
