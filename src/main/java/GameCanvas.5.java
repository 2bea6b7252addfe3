import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Most game state lives in static fields that every method reads and writes directly, and instance
 * holds the canvas object itself.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static GameCanvas instance;

    public static boolean busy;
    public static boolean dirty;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static boolean loading;
    /**
     * timers and counters2 each hold exactly three entries, so valid indexes are 0 to 2.
     */
    public static int[] timers = new int[3];
    public static int[] counters2 = new int[3];
    public static int[] levelCounts;
    public static int lastKey;
    /**
     * Starts at -1, which is below any array index.
     */
    public static int selectedIndex = -1;
    public static int frame;
    public static int[] gangPower;
    public static int[] scratch;
    /**
     * Every Gangster reference starts as null. Code that reads a slot from one of them needs it
     * set first.
     */
    public static Gangster bossActor = null;
    public static Gangster bossSprite = null;
    public static Gangster bullet = null;
    public static Gangster bulletSprite = null;
    public static Gangster bannerSprite = null;
    public static Gangster bonusObj = null;
    public static Gangster activeUnit = null;
    public static Gangster escortActor = null;
    public static Gangster guardActor = null;
    public static Gangster rivalActor = null;
    public static Gangster victimActor = null;
    public static Gangster witnessActor = null;
    public static Gangster bait = null;
    public static Gangster keySprite = null;
    /**
     * The two rows are the same array objects as LEVEL_PAIR[0] and LEVEL_PAIR[1], not copies, so a
     * write through flags2 also changes LEVEL_PAIR.
     */
    public static boolean[][] passableN = { LEVEL_PAIR[0], LEVEL_PAIR[1] };
    public static boolean aggressive;
    public static long startTime;
    public static Gangster[] sprites;
    public static boolean active = true;

    // Runs the scripted scene step of the active quest for the given part and time mark.
    private static void handleEventPhase4(final int p, final int n) {
        // The quest comes from findActiveQuest rather than a parameter, so the same (p, n) pair
        // means a different step under each quest. A mark with no case does nothing, so a step
        // runs only when n equals its listed mark exactly. Quests 29, 68, 80, 81, 83 and 84, and
        // any quest not listed, have no scripted steps here.
        switch (findActiveQuest()) {
            case 28: {
                switch (p) {
                    // Each part ends by calling stopThread with its own number, and a quest's last
                    // part calls completeQuest just before that. A part that opens with
                    // restoreState(true) closes with restoreState(false) at its final mark, so a
                    // new mark added after the closing one would run outside that state.
                    case 0: {
                        switch (n) {
                            case 0: {
                                applyMode(64);
                                return;
                            }
                            case 500: {
                                // victimActor must be non-null by this mark, because its slot is
                                // read directly.
                                attachSprite(38, GameCanvas.victimActor.slot, 15);
                                return;
                            }
                            case 1000: {
                                setSpriteVisible(38, false);
                                setSpriteVisible(43, true);
                                addSpriteFlags(43, 12288);
                                addSpriteFlags(39, 4096);
                                addSpriteFlags(41, 2048);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (n) {
                            case 0: {
                                restoreState(true);
                                focusSpriteAt(45, 200);
                                setSpriteVisible(39, true);
                                attachSprite(39, 44, 15);
                                return;
                            }
                            case 4000: {
                                applyMode(65);
                                return;
                            }
                            case 5000: {
                                attachSprite(39, 43, 15);
                                return;
                            }
                            case 7000: {
                                setSpriteVisible(39, false);
                                restoreState(false);
                                resetScroll();
                                completeQuest(28);
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 29: {
                return;
            }
            case 67: {
                switch (p) {
                    case 0: {
                        switch (n) {
                            case 0: {
                                removeSpriteFlags(61, 2048);
                                applyMode(136);
                                return;
                            }
                            case 500: {
                                // witnessActor must be non-null by this mark, because both attach
                                // calls read its slot.
                                attachSprite(46, GameCanvas.witnessActor.slot, 15);
                                attachSprite(49, GameCanvas.witnessActor.slot, 15);
                                return;
                            }
                            case 1500: {
                                setSpriteVisible(46, false);
                                setSpriteVisible(49, false);
                                // The load step is set for 9 before hasRouteTo(9) is called
                                // with the same number. The two numbers must match.
                                setLoadStep(9, 2);
                                Gangster.hasRouteTo(9);
                                completeQuest(67);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 68: {
                return;
            }
            case 79: {
                switch (p) {
                    case 0: {
                        switch (n) {
                            case 0: {
                                restoreState(true);
                                setSpriteVisible(50, true);
                                setSpriteVisible(51, true);
                                setActorAnimation(50, 3276800);
                                setActorAnimation(51, 3276800);
                                return;
                            }
                            case 1000: {
                                focusSpriteAt(55, 100);
                                return;
                            }
                            case 5000: {
                                setSpriteVisible(56, true);
                                setSpriteVisible(57, true);
                                setSpriteVisible(55, true);
                                setSpriteVisible(54, true);
                                setSpriteVisible(52, true);
                                setSpriteVisible(53, true);
                                addSpriteFlags(56, 4);
                                addSpriteFlags(57, 4);
                                addSpriteFlags(55, 4);
                                addSpriteFlags(54, 4);
                                addSpriteFlags(52, 4);
                                addSpriteFlags(53, 4);
                                // Sprites 56 and 57 are linked to 0, and the other four are each
                                // linked to one of 46, 49, 47 and 48. Those are the same four
                                // actors that get chained at the 6000 mark.
                                linkActors(56, 0);
                                linkActors(57, 0);
                                linkActors(55, 46);
                                linkActors(54, 49);
                                linkActors(52, 47);
                                linkActors(53, 48);
                                addSpriteFlags(50, 8192);
                                addSpriteFlags(51, 8192);
                                return;
                            }
                            case 6000: {
                                resetScroll();
                                applyMode(155);
                                setLimitPercent(4, 80);
                                restoreState(false);
                                setActorValue(46, 8);
                                setActorValue(49, 8);
                                setActorValue(47, 8);
                                setActorValue(48, 8);
                                removeSpriteFlags(46, 4096);
                                removeSpriteFlags(49, 4096);
                                removeSpriteFlags(47, 4096);
                                removeSpriteFlags(48, 4096);
                                // Each call attaches an actor to the one attached just before it,
                                // starting from 0. This gives the order 0, 46, 49, 47, 48.
                                // Changing one argument breaks the order for every actor after it.
                                attachActor(46, 0);
                                attachActor(49, 46);
                                attachActor(47, 49);
                                attachActor(48, 47);
                                setSpritesEnabled(false);
                                setSpriteVisible(29, false);
                                setSpriteVisible(30, false);
                                setSpriteVisible(28, false);
                                setSpriteVisible(27, false);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (n) {
                            case 2000: {
                                applyMode(156);
                                return;
                            }
                            case 3000: {
                                completeQuest(79);
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 80:
            case 81: {
                return;
            }
            case 82: {
                switch (p) {
                    case 0: {
                        switch (n) {
                            case 0: {
                                restoreState(true);
                                // aggressive stays false for the whole scene and is set back to
                                // true only at the end of part 4. If part 4 never reaches its 7000
                                // mark, the flag stays false.
                                GameCanvas.aggressive = false;
                                return;
                            }
                            case 1000: {
                                setSpriteVisible(74, true);
                                setSpriteVisible(76, true);
                                setSpriteVisible(75, true);
                                setActorValue(74, 4);
                                setActorValue(76, 4);
                                setActorValue(75, 4);
                                // Flag 256 added to sprite 0 here is removed again at the 65000
                                // mark of this part.
                                addSpriteFlags(0, 256);
                                focusSpriteAt(44, 150);
                                setSpritePosition(59, 508, 307);
                                return;
                            }
                            case 3000: {
                                applyMode(159);
                                setSpritePosition(0, 514, 475);
                                Gangster.hasRouteTo(12);
                                return;
                            }
                            case 5000: {
                                restoreState(false);
                                switchScreen(9);
                                setLimitPercent(4, 80);
                                // The first arguments 1, 2 and 4 given to startThread match the
                                // part numbers handled below, and there is no part 3. Part 4 is
                                // started only at the 75000 mark, just before part 0 finishes.
                                startThread(1, 1000);
                                return;
                            }
                            case 10000: {
                                startThread(2, 1000);
                                return;
                            }
                            case 65000: {
                                removeSpriteFlags(0, 256);
                                return;
                            }
                            case 75000: {
                                // This replaces the value 9 set at the 5000 mark.
                                switchScreen(-1);
                                startThread(4, 1000);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (n) {
                            case 2000: {
                                placeSprite(68, 339, 307);
                                // sprites[68] must already exist, because setupAs is called on it
                                // without a null check. The same holds for every sprites[...] call
                                // in this method.
                                sprites[68].setupAs(4);
                                setActorValue(68, 4);
                                setLimitPercent(4, 80);
                                attachSprite(68, 70, 15);
                                return;
                            }
                            case 6000: {
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (n) {
                            case 2000: {
                                placeSprite(69, 679, 307);
                                sprites[69].setupAs(4);
                                setActorValue(69, 4);
                                setLimitPercent(4, 80);
                                attachSprite(69, 64, 15);
                                return;
                            }
                            case 6000: {
                                stopThread(2);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 4: {
                        switch (n) {
                            case 0: {
                                restoreState(true);
                                focusSpriteAt(39, 100);
                                setSpriteDirection(39, 17);
                                setSpriteVisible(39, true);
                                setSpritePosition(39, 430, 175);
                                attachSprite(39, 59, 15);
                                setSpriteVisible(91, true);
                                rotateSprite(91, 180);
                                return;
                            }
                            case 2000: {
                                applyMode(161);
                                return;
                            }
                            case 3000: {
                                setSpriteVisible(65, true);
                                setSpriteVisible(71, true);
                                setActorAnimation(65, 7864320);
                                setActorAnimation(71, 7864320);
                                setSpriteVisible(39, false);
                                setSpritePosition(0, 456, 666);
                                return;
                            }
                            case 5000: {
                                focusSpriteAt(0, 100);
                                return;
                            }
                            case 7000: {
                                applyMode(160);
                                resetScroll();
                                restoreState(false);
                                GameCanvas.aggressive = true;
                                completeQuest(82);
                                stopThread(4);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 83:
            case 84: {
                return;
            }
            case 85: {
                switch (p) {
                    // Quest 85 has no part 0, so its scripting begins at part 1. Part 2 runs
                    // without a restoreState pair.
                    case 1: {
                        switch (n) {
                            case 0: {
                                restoreState(true);
                                removeSpriteFlags(0, 256);
                                setSpriteVisible(72, false);
                                setSpriteVisible(73, false);
                                setSpriteVisible(82, true);
                                setSpriteVisible(83, true);
                                setActorAnimation(82, 7864320);
                                setActorAnimation(83, 7864320);
                                return;
                            }
                            case 1000: {
                                focusSpriteAt(82, 0);
                                focusSpriteAt(82, 100);
                                return;
                            }
                            case 8000: {
                                updatePlayer();
                                applyMode(163);
                                focusSpriteAt(0, 100);
                                return;
                            }
                            case 9000: {
                                // Six sprites are placed, set up and given value 5, using the same
                                // slots that quest 79 shows and links.
                                placeSprite(56, 2359, 1959);
                                placeSprite(57, 2400, 1999);
                                placeSprite(55, 2356, 2029);
                                placeSprite(54, 2400, 2071);
                                placeSprite(52, 2352, 2095);
                                placeSprite(53, 2388, 2121);
                                sprites[56].setupAs(4);
                                sprites[57].setupAs(4);
                                sprites[55].setupAs(4);
                                sprites[54].setupAs(4);
                                sprites[52].setupAs(4);
                                sprites[53].setupAs(4);
                                setActorValue(56, 5);
                                setActorValue(57, 5);
                                setActorValue(55, 5);
                                setActorValue(54, 5);
                                setActorValue(52, 5);
                                setActorValue(53, 5);
                                resetScroll();
                                restoreState(false);
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (n) {
                            case 0: {
                                setSpriteVisible(90, true);
                                setActorAnimation(90, 7864320);
                                return;
                            }
                            case 6000: {
                                placeSprite(74, 2400, 1999);
                                placeSprite(76, 2356, 2029);
                                placeSprite(75, 2400, 2071);
                                sprites[74].setupAs(4);
                                sprites[76].setupAs(4);
                                sprites[75].setupAs(4);
                                setActorValue(74, 5);
                                setActorValue(76, 5);
                                setActorValue(75, 5);
                                stopThread(2);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 3: {
                        switch (n) {
                            case 0: {
                                restoreState(true);
                                placeSprite(39, 2280, 1701);
                                setSpriteDirection(39, 17);
                                setSpriteVisible(94, true);
                                setSpriteDirection(94, 3);
                                rotateSprite(94, 135);
                                return;
                            }
                            case 1000: {
                                focusSpriteAt(39, 150);
                                return;
                            }
                            case 3000: {
                                applyMode(164);
                                return;
                            }
                            case 4000: {
                                attachSprite(39, 94, 15);
                                return;
                            }
                            case 5000: {
                                focusSpriteAt(94, 150);
                                setSpriteVisible(39, false);
                                setActorAnimation(94, 7864320);
                                return;
                            }
                            case 12000: {
                                applyMode(165);
                                return;
                            }
                            case 13000: {
                                setSpriteState(94, 1000);
                                return;
                            }
                            case 15000: {
                                applyMode(166);
                                return;
                            }
                            case 16000: {
                                resetScroll();
                                restoreState(false);
                                // This is the only applyResult(true) in this file. updateSprites
                                // always passes false.
                                showVictoryMessage(true);
                                completeQuest(85);
                                stopThread(3);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    // Re-applies the scene setup of every quest that is started but not yet finished.
    private static void updateSprites() {
        // Each check stands alone and they run in ascending quest order, so every quest in
        // progress gets its setup, and applyResult(false) may run several times in one call. Most
        // quests mark sprites 34 and 35 with flag 2048, while quests 28, 29, 66, 67 and 78 to 84
        // mark 32 and 33 instead. Only quest 0 also calls setMuted(false), clears active, disables
        // sprites and sets the vehicle state to false.
        if (isQuestStarted(0) && !isQuestFinished(0)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
            setMuted(false);
            GameCanvas.active = false;
            setSpritesEnabled(false);
            setVehicleState(false);
        }
        if (isQuestStarted(1) && !isQuestFinished(1)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(2) && !isQuestFinished(2)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(3) && !isQuestFinished(3)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(4) && !isQuestFinished(4)) {
            showVictoryMessage(false);
            processStageEvent(4, true);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(6) && !isQuestFinished(6)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(7) && !isQuestFinished(7)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
            final Gangster player;
            // Quest 7 fails both when no player is found and when the player's slot lacks flag
            // 256. The null test has to come first, because player.slot is read only in the else
            // branch.
            if ((player = findPlayer()) == null) {
                showVictoryMessage(false);
                processStageEvent(7, true);
            } else if (!hasSpriteFlags(player.slot, 256)) {
                showVictoryMessage(false);
                processStageEvent(7, true);
            }
        }
        if (isQuestStarted(8) && !isQuestFinished(8)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(9) && !isQuestFinished(9)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(11) && !isQuestFinished(11)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(12) && !isQuestFinished(12)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(17) && !isQuestFinished(17)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(23) && !isQuestFinished(23)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(24) && !isQuestFinished(24)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(25) && !isQuestFinished(25)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(28) && !isQuestFinished(28)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(29) && !isQuestFinished(29)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        // A started quest 32 is completed at once and quest 33 is activated in its place. No check
        // for quest 33 appears in this method, so its setup is not applied in the same pass. The
        // same holds for 46 leading to 47 and for 64 leading to 65.
        if (isQuestStarted(32) && !isQuestFinished(32)) {
            completeQuest(32);
            activateQuest(33);
        }
        if (isQuestStarted(41) && !isQuestFinished(41)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(42) && !isQuestFinished(42)) {
            showVictoryMessage(false);
            processStageEvent(42, true);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(43) && !isQuestFinished(43)) {
            showVictoryMessage(false);
            processStageEvent(43, true);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(44) && !isQuestFinished(44)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(46) && !isQuestFinished(46)) {
            completeQuest(46);
            activateQuest(47);
        }
        if (isQuestStarted(50) && !isQuestFinished(50)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(51) && !isQuestFinished(51)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(52) && !isQuestFinished(52)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(54) && !isQuestFinished(54)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(55) && !isQuestFinished(55)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(56) && !isQuestFinished(56)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        // After the same failed result, this quest and quest 73 pass false to processStageEvent,
        // while quests 4, 42 and 43 pass true.
        if (isQuestStarted(58) && !isQuestFinished(58)) {
            showVictoryMessage(false);
            processStageEvent(58, false);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(60) && !isQuestFinished(60)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(61) && !isQuestFinished(61)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(62) && !isQuestFinished(62)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(63) && !isQuestFinished(63)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(64) && !isQuestFinished(64)) {
            completeQuest(64);
            activateQuest(65);
        }
        if (isQuestStarted(66) && !isQuestFinished(66)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(67) && !isQuestFinished(67)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(71) && !isQuestFinished(71)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(72) && !isQuestFinished(72)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(73) && !isQuestFinished(73)) {
            showVictoryMessage(false);
            processStageEvent(73, false);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(74) && !isQuestFinished(74)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(75) && !isQuestFinished(75)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(78) && !isQuestFinished(78)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(79) && !isQuestFinished(79)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(80) && !isQuestFinished(80)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(81) && !isQuestFinished(81)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(82) && !isQuestFinished(82)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(83) && !isQuestFinished(83)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(84) && !isQuestFinished(84)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
    }

}
