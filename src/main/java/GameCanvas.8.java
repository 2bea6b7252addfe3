import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

// Main game canvas: static game state and the scripted event dispatcher.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * All game state is static, so dispatchEvent and any other code read and write it without a
     * GameCanvas reference.
     */
    public static GameCanvas instance;
    public static boolean paused;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static boolean ended = false;
    public static int[] upgradeLevels = new int[3];
    // Factorials 0! to 8! in 16.16 fixed point; the last entry overflows.
    public static int[] levelThresholds = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
    public static int[] counters2 = new int[3];
    public static int[] sinTable;
    public static int selectedIndex = -1;
    public static int cashAmount;
    public static int[] gangPower;
    public static int[] rates = new int[6];
    public static int[] scratch;
    public static boolean menuOpen;
    /**
     * Each Gangster field below takes the findPlayer() result for one event code and is
     * overwritten every time that event fires. Several have no fallback sprite, so they stay null
     * when findPlayer() returns null: menuHelp, hintPanel, ballSprite, guardActor, rivalActor,
     * ally, cutsceneScreen, cursorObj, buttonPanel, gate, bullet, bait and keySprite.
     */
    public static Gangster enemyA = null;
    public static int selectedRow = 0;
    public static Gangster enemyB = null;
    public static Gangster menuSave = null;
    public static Gangster bossActor = null;
    public static Gangster menuHelp = null;
    public static Gangster bossSprite = null;
    public static int corpseCount;
    public static Gangster hintPanel = null;
    public static Gangster dialogPanel2 = null;
    public static boolean marked = false;
    public static Gangster infoPanel = null;
    public static Gangster coinSprite = null;
    public static Gangster menuStats = null;
    public static Gangster ballSprite = null;
    public static Gangster bestSlide = null;
    public static boolean bossDefeated = false;
    /**
     * Event 9 in phase 3 resets this to 0.
     */
    public static int introTimer = 0;
    public static Gangster ally2 = null;
    public static boolean allyLost = false;
    public static Gangster healer = null;
    public static Gangster bullet = null;
    public static Gangster attackerUnit = null;
    public static Gangster bulletSprite = null;
    public static Gangster dialogPanel = null;
    public static Gangster cameraUnit = null;
    public static Gangster bannerSprite = null;
    /**
     * Event 53 in phase 1 resets this to 0.
     */
    public static int pathStep;
    public static Gangster bonusObj = null;
    public static Gangster activeUnit = null;
    /**
     * Event 70 in phase 1 writes these five flags back to the same values they are declared with
     * here: true, true, true, true, false.
     */
    public static boolean phase1Ready = true;
    public static boolean phase2Ready = true;
    public static boolean phase3Ready = true;
    public static boolean phase4Ready = true;
    public static boolean finalPhaseReady = false;
    public static Gangster escortActor = null;
    public static Gangster guardActor = null;
    public static Gangster rivalActor = null;
    public static Gangster victimActor = null;
    public static Gangster driverActor = null;
    public static Gangster witnessActor = null;
    public static Gangster thugActor = null;
    /**
     * Event 79 in phase 4 resets this to 0.
     */
    public static int battleRound;
    public static Gangster bait = null;
    public static Gangster keySprite = null;
    /**
     * Event 85 in phase 4 resets this to 0 before it checks sprite 81.
     */
    public static int turnCount = 0;
    public static Gangster ally = null;
    public static Gangster cutsceneScreen = null;
    public static Gangster endScreen = null;
    public static Gangster cursorObj = null;
    public static Gangster buttonPanel = null;
    public static Gangster gate = null;
    public static Gangster exitTarget = null;
    public static Gangster gateB = null;
    /**
     * Selects which set of event codes dispatchEvent reacts to. Phases 0 to 4 each have their own
     * codes, and phase 5 reacts to none.
     */
    public static int tier;
    public static int[] timers2 = new int[16];
    /**
     * Holds the same row arrays as flagTable, not copies, so a write through passableN also changes
     * flagTable. flagTable must already be assigned when this static initializer runs.
     */
    public static boolean[][] passableN = {GameCanvas.flagTable[0], GameCanvas.flagTable[1]};
    public static long startTime;
    /**
     * The fallbacks in dispatchEvent index this array directly, up to sprites[87], so it needs at
     * least 88 entries before any event is dispatched.
     */
    public static Gangster[] sprites;
    public static boolean active = true;
    public static boolean inShop;
    /**
     * Has no initializer. Event 0 in phase 0 writes index 187, so this must hold an array of at
     * least 188 entries before that event runs.
     */
    public static boolean[] visited;

    // Runs the scripted reaction to an event code for the current phase.
    private static void dispatchEvent(int i) {
        // Codes a phase does not list fall to its default branch and change nothing. Phases 0 and
        // 3 skip an event once isQuestFinished(code) is true. Phases 1, 2 and 4, plus case 32 in
        // phase 3, skip it once questFinished(code) is true. A few cases do some work outside
        // that guard; each one is noted where it happens.
        switch (tier) {
            case 0:
                switch (i) {
                    case 0:
                        if (isQuestFinished(0)) {
                            break;
                        }
                        // Unlocks entry 169 and the run 177 to 187. Entries 170 to 176 are left as
                        // they are.
                        visited[169] = false;
                        visited[177] = false;
                        visited[178] = false;
                        visited[179] = false;
                        visited[180] = false;
                        visited[181] = false;
                        visited[182] = false;
                        visited[183] = false;
                        visited[184] = false;
                        visited[185] = false;
                        visited[186] = false;
                        visited[187] = false;
                        setTimer(0, 3000);
                        inShop = true;
                        // These three branches exclude each other. A nonzero gang level 5 wins,
                        // and findPlayer() is consulted only when that level is 0. menuOpen is
                        // cleared in the first two branches only. The middle branch leaves the
                        // muted state untouched.
                        if (getGangLevel(5) != 0) {
                            setMuted(true);
                            menuOpen = false;
                            setSpriteVisible(82, true);
                            // The first branch removes flag 2048 from sprite 45, and the second
                            // adds it. The third branch leaves sprite 45's flags unchanged.
                            removeSpriteFlags(45, 2048);
                            addSpriteFlags(82, 256);
                        } else if (findPlayer() != null) {
                            menuOpen = false;
                            addSpriteFlags(45, 2048);
                        } else {
                            setMuted(false);
                        }
                        // Runs after every branch: sprites are disabled, active goes false, and
                        // sprites 46, 47 and 49 to 52 are hidden. Sprite 48 is not in this list.
                        setSpritesEnabled(false);
                        active = false;
                        setSpriteVisible(46, false);
                        setSpriteVisible(47, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(50, false);
                        setSpriteVisible(51, false);
                        setSpriteVisible(52, false);
                        break;

                    case 1:
                        if (!isQuestFinished(1)) {
                            inShop = true;
                            // Zeroes the timers2 entry with the same index as the timer armed
                            // next. Events 41, 44, 51, 56, 61 and phase 3's event 19 do the same.
                            timers2[0] = 0;
                            setTimer(0, 3000);
                            setSpriteVisible(46, false);
                            setSpriteVisible(47, false);
                            setSpriteVisible(49, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpriteVisible(52, false);
                        }
                        // Runs even when quest 1 is finished, so this event always reverses the
                        // active = false left by event 0.
                        active = true;
                        break;

                    case 2:
                        if (isQuestFinished(2)) {
                            break;
                        }
                        timers2[1] = 0;
                        inShop = true;
                        setTimer(1, 5000);
                        break;

                    case 3:
                        if (isQuestFinished(3)) {
                            break;
                        }
                        setSpriteVisible(64, true);
                        addSpriteFlags(64, 2048);
                        enemyA = findPlayer();
                        // The null test must stay first. The || short-circuits, so enemyA.slot is
                        // read only for a non-null player; swapping the operands would throw a
                        // NullPointerException. A missing player and a player without bit 65536
                        // both take this branch.
                        if (enemyA == null || !hasSpriteFlags(enemyA.slot, 65536)) {
                            showVictoryMessage(false);
                            setTimer(1, 2000);
                        }
                        break;

                    case 4:
                        if (isQuestFinished(4)) {
                            break;
                        }
                        setSpriteVisible(1, true);
                        break;

                    case 5:
                        if (isQuestFinished(5)) {
                            break;
                        }
                        showNumberedMessage(100);
                        setTimer(1, 2000);
                        selectedRow = 0;
                        break;

                    case 6:
                        if (!isQuestFinished(6)) {
                            setTimer(4, 5000);
                            inShop = true;
                        }
                        // The enemyB lookup and both computeThreshold calls run even when quest 6
                        // is finished; only the timer and inShop are skipped. enemyB is never
                        // null afterwards, because sprites[60] stands in.
                        enemyB = findPlayer();
                        if (enemyB == null) {
                            enemyB = sprites[60];
                        }
                        computeThreshold(5, 5);
                        computeThreshold(3, 5);
                        break;

                    case 7:
                        if (isQuestFinished(7)) {
                            break;
                        }
                        // Pattern shared by many cases below. If findPlayer() returns null, a
                        // fixed sprite stands in and processStageEvent(code, true) runs. If it
                        // returns a sprite whose slot lacks flag 256, processStageEvent(code,
                        // true) also runs. Only a sprite carrying flag 256 reaches the success
                        // steps.
                        menuSave = findPlayer();
                        if (menuSave == null) {
                            processStageEvent(7, true);
                            menuSave = sprites[60];
                            break;
                        }
                        if (hasSpriteFlags(menuSave.slot, 256)) {
                            applyMode(17);
                            applyMode(16);
                            addSpriteFlags(52, 2048);
                            addSpriteFlags(51, 2048);
                            break;
                        }
                        processStageEvent(7, true);
                        break;

                    case 10:
                        if (isQuestFinished(10)) {
                            break;
                        }
                        inShop = true;
                        setTimer(1, 5000);
                        setSpriteVisible(26, true);
                        // Events 10 and 12 both put sprite 26 at 3059, 1357.
                        setSpritePosition(26, 3059, 1357);
                        break;

                    case 11:
                        if (isQuestFinished(11)) {
                            break;
                        }
                        setSpriteVisible(85, true);
                        setSpriteDirection(85, 9);
                        // 4100 is 4096 + 4, so both bits are set in one call. Likewise 4108 is
                        // 4096 + 8 + 4, 12288 is 8192 + 4096, 8196 is 8192 + 4, 2304 is 2048 +
                        // 256, 4356 is 4096 + 256 + 4, 16396 is 16384 + 8 + 4 and 65540 is 65536 +
                        // 4.
                        addSpriteFlags(85, 4100);
                        applyMode(30);
                        break;

                    case 12:
                        if (isQuestFinished(12)) {
                            break;
                        }
                        applyMode(31);
                        setSpriteVisible(26, true);
                        setSpritePosition(26, 3059, 1357);
                        addSpriteFlags(26, 4);
                        setSpriteVisible(51, false);
                        setSpriteVisible(52, false);
                        setSpriteVisible(50, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(47, false);
                        setSpriteVisible(46, false);
                        // A found sprite with flag 256 ends the event here. sprites[85] stands in
                        // only when no player is found. Event 11 is the one that makes sprite 85
                        // visible.
                        bossActor = findPlayer();
                        if (bossActor != null) {
                            if (hasSpriteFlags(bossActor.slot, 256)) {
                                break;
                            }
                            processStageEvent(12, true);
                            break;
                        }
                        processStageEvent(12, true);
                        bossActor = sprites[85];
                        break;

                    case 13:
                        if (isQuestFinished(13)) {
                            break;
                        }
                        setSpriteVisible(51, true);
                        setSpriteVisible(52, true);
                        addSpriteFlags(51, 2048);
                        addSpriteFlags(52, 2048);
                        setSpriteVisible(50, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(47, false);
                        setSpriteVisible(46, false);
                        applyMode(32);
                        menuHelp = findPlayer();
                        if (menuHelp == null || !hasSpriteFlags(menuHelp.slot, 256)) {
                            processStageEvent(13, true);
                        }
                        break;

                    case 17:
                        if (isQuestFinished(17)) {
                            break;
                        }
                        applyMode(36);
                        setSpriteVisible(51, false);
                        setSpriteVisible(52, false);
                        setSpriteVisible(50, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(47, false);
                        setSpriteVisible(46, false);
                        bossSprite = findPlayer();
                        // Unlike most cases, a found sprite that lacks flag 256 is also replaced,
                        // by sprites[29]. So after a failure bossSprite never holds the
                        // findPlayer() result.
                        if (bossSprite == null || !hasSpriteFlags(bossSprite.slot, 256)) {
                            bossSprite = sprites[29];
                            processStageEvent(17, true);
                            break;
                        }
                        // Sprite 26 gets no position here. It keeps wherever it was last put, for
                        // example by events 10 or 12.
                        setSpriteVisible(26, true);
                        addSpriteFlags(59, 2048);
                        setTimer(2, 2000);
                        break;

                    case 18:
                        if (isQuestFinished(18)) {
                            break;
                        }
                        setTimer(1, 5000);
                        break;

                    case 24:
                        if (isQuestFinished(24)) {
                            break;
                        }
                        setTimer(1, 5000);
                        inShop = true;
                        break;

                    case 25:
                        if (isQuestFinished(25)) {
                            break;
                        }
                        applyMode(54);
                        addSpriteFlags(49, 2048);
                        addSpriteFlags(50, 2048);
                        break;

                    case 41:
                        if (isQuestFinished(41)) {
                            break;
                        }
                        // Clears timers2 entries 0 to 2 but arms only timer 0.
                        timers2[0] = 0;
                        timers2[1] = 0;
                        timers2[2] = 0;
                        setTimer(0, 3000);
                        setSpriteVisible(67, true);
                        addSpriteFlags(67, 8192);
                        setSpriteVisible(68, true);
                        setSpriteVisible(26, true);
                        addSpriteFlags(26, 4108);
                        // Event 44 puts sprite 26 at this same spot, 1821, 364.
                        setSpritePosition(26, 1821, 364);
                        break;

                    case 42:
                        if (isQuestFinished(42)) {
                            break;
                        }
                        // Tests the fixed sprite 63 instead of a findPlayer() result, and flag 4
                        // rather than 256 decides the outcome.
                        if (hasSpriteFlags(63, 4)) {
                            applyMode(87);
                            break;
                        }
                        processStageEvent(42, true);
                        break;

                    case 43:
                        if (isQuestFinished(43)) {
                            break;
                        }
                        applyMode(88);
                        addSpriteFlags(68, 2048);
                        // Restarts at 0 every time event 43 fires while quest 43 is unfinished.
                        corpseCount = 0;
                        break;

                    case 44:
                        if (isQuestFinished(44)) {
                            break;
                        }
                        setSpriteVisible(26, true);
                        setSpritePosition(26, 1821, 364);
                        addSpriteFlags(26, 4096);
                        inShop = true;
                        timers2[0] = 0;
                        setTimer(0, 5000);
                        break;

                    case 45:
                        if (isQuestFinished(45)) {
                            break;
                        }
                        applyMode(95);
                        addSpriteFlags(28, 2048);
                        break;

                    case 46:
                        if (isQuestFinished(46)) {
                            break;
                        }
                        applyMode(96);
                        setLimitPercent(2, -100);
                        addSpriteFlags(47, 2048);
                        addSpriteFlags(46, 2048);
                        hintPanel = findPlayer();
                        if (hintPanel == null) {
                            processStageEvent(46, true);
                        }
                        break;

                    case 51:
                        if (isQuestFinished(51)) {
                            break;
                        }
                        setSpriteVisible(15, true);
                        inShop = true;
                        timers2[0] = 0;
                        setTimer(0, 5000);
                        break;

                    case 52:
                        if (isQuestFinished(52)) {
                            break;
                        }
                        applyMode(104);
                        addSpriteFlags(49, 2048);
                        addSpriteFlags(50, 2048);
                        break;

                    case 55:
                        if (isQuestFinished(55)) {
                            break;
                        }
                        addSpriteFlags(66, 2048);
                        setSpriteVisible(15, true);
                        applyMode(107);
                        break;

                    case 56:
                        if (isQuestFinished(56)) {
                            break;
                        }
                        setSpriteDirection(31, 6);
                        rotateSprite(31, 90);
                        setSpriteVisible(31, true);
                        setSpriteVisible(15, true);
                        addSpriteFlags(31, 12288);
                        inShop = true;
                        timers2[2] = 0;
                        setTimer(2, 5000);
                        break;

                    case 57:
                        if (isQuestFinished(57)) {
                            break;
                        }
                        applyMode(114);
                        addSpriteFlags(31, 4);
                        removeSpriteFlags(31, 8192);
                        break;

                    case 58:
                        if (isQuestFinished(58)) {
                            break;
                        }
                        setSpriteVisible(79, true);
                        setSpriteVisible(78, true);
                        setSpriteDirection(79, 5);
                        setSpriteState(78, 200);
                        rotateSprite(79, 90);
                        rotateSprite(78, 90);
                        startThread(1, 500);
                        break;

                    case 59:
                        if (isQuestFinished(59)) {
                            break;
                        }
                        startThread(2, 1000);
                        break;

                    case 60:
                        if (isQuestFinished(60)) {
                            break;
                        }
                        addSpriteFlags(66, 2048);
                        setSpriteVisible(15, true);
                        applyMode(120);
                        applyMode(116);
                        // Cleared before the player check, so every branch below leaves
                        // marked false.
                        marked = false;
                        dialogPanel2 = findPlayer();
                        if (dialogPanel2 == null) {
                            dialogPanel2 = sprites[79];
                            processStageEvent(60, true);
                            break;
                        }
                        if (!hasSpriteFlags(dialogPanel2.slot, 256)) {
                            processStageEvent(60, true);
                        }
                        break;

                    case 61:
                        if (isQuestFinished(61)) {
                            break;
                        }
                        setSpriteVisible(15, true);
                        inShop = true;
                        timers2[0] = 0;
                        setTimer(0, 5000);
                        break;

                    case 62:
                        if (isQuestFinished(62)) {
                            break;
                        }
                        applyMode(124);
                        placeSprite(60, 3065, 1185);
                        setSpriteDirection(60, 6);
                        addSpriteFlags(60, 4);
                        break;

                    case 63:
                        if (isQuestFinished(63)) {
                            break;
                        }
                        infoPanel = findPlayer();
                        if (infoPanel == null) {
                            processStageEvent(63, true);
                            infoPanel = sprites[60];
                            break;
                        }
                        if (hasSpriteFlags(infoPanel.slot, 256)) {
                            placeSprite(26, 1336, 990);
                            placeSprite(54, 1275, 988);
                            setSpriteDirection(26, 13);
                            setSpriteDirection(54, 13);
                            addSpriteFlags(26, 4096);
                            addSpriteFlags(54, 4096);
                            applyMode(133);
                            applyMode(125);
                            addSpriteFlags(81, 2048);
                            break;
                        }
                        processStageEvent(63, true);
                        break;

                    case 64:
                        if (isQuestFinished(64)) {
                            break;
                        }
                        coinSprite = findPlayer();
                        if (coinSprite == null) {
                            processStageEvent(64, true);
                            coinSprite = sprites[60];
                            break;
                        }
                        if (hasSpriteFlags(coinSprite.slot, 256)) {
                            applyMode(126);
                            addSpriteFlags(47, 2048);
                            addSpriteFlags(46, 2048);
                            break;
                        }
                        processStageEvent(64, true);
                        break;

                    case 72:
                        if (isQuestFinished(72)) {
                            break;
                        }
                        setTimer(2, 4000);
                        setSpriteVisible(15, true);
                        addSpriteFlags(15, 12);
                        break;

                    case 73:
                        if (isQuestFinished(73)) {
                            break;
                        }
                        setSpriteVisible(15, true);
                        menuStats = findPlayer();
                        // On failure this case does not call processStageEvent. It moves sprite 60
                        // to 1671, 274, shows it, hides sprite 85, and points menuStats at
                        // sprites[60] even if a player was found.
                        if (menuStats == null || !hasSpriteFlags(menuStats.slot, 256)) {
                            applyMode(144);
                            placeSprite(60, 1671, 274);
                            setSpriteVisible(60, true);
                            setSpriteVisible(85, false);
                            setSpriteDirection(60, 5);
                            rotateSprite(60, 180);
                            addSpriteFlags(60, 4100);
                            menuStats = sprites[60];
                            break;
                        }
                        addSpriteFlags(66, 2048);
                        break;

                    case 74:
                        if (isQuestFinished(74)) {
                            break;
                        }
                        applyMode(145);
                        addSpriteFlags(49, 2048);
                        addSpriteFlags(50, 2048);
                        // Sprites are disabled before the player check, so both outcomes leave
                        // them disabled. Event 75 in phase 1 enables them again.
                        setSpritesEnabled(false);
                        ballSprite = findPlayer();
                        if (ballSprite == null || !hasSpriteFlags(ballSprite.slot, 256)) {
                            processStageEvent(74, true);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                switch (i) {
                    case 26:
                        // markDone(3) below runs even when quest 26 is finished.
                        if (!questFinished(26)) {
                            cameraUnit = findPlayer();
                            // The success path needs a player with typeCode 16 or 17 and timer2
                            // exactly 3. A null player short-circuits into the other branch before
                            // any field is read.
                            if (cameraUnit == null || (cameraUnit.typeCode != 16 && cameraUnit.typeCode != 17) || cameraUnit.timer2 != 3) {
                                addSpriteFlags(15, 2048);
                                applyMode(55);
                            } else {
                                setTimer(1, 2000);
                            }
                        }
                        markDone(3);
                        break;

                    case 27:
                        if (questFinished(27)) {
                            break;
                        }
                        bannerSprite = findPlayer();
                        if (bannerSprite == null) {
                            processStageEvent(27, true);
                            bannerSprite = getSprite(44);
                            break;
                        }
                        if (hasSpriteFlags(bannerSprite.slot, 256)) {
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(31, 2048);
                            break;
                        }
                        processStageEvent(27, true);
                        break;

                    case 53:
                        if (questFinished(53)) {
                            break;
                        }
                        applyMode(105);
                        addSpriteFlags(46, 2048);
                        setSpriteVisible(46, true);
                        // Sprites 40 to 43 get setupAs(1) before they are made visible.
                        getSprite(41).setupAs(1);
                        getSprite(40).setupAs(1);
                        getSprite(42).setupAs(1);
                        getSprite(43).setupAs(1);
                        setSpriteVisible(41, true);
                        setSpriteVisible(40, true);
                        setSpriteVisible(42, true);
                        setSpriteVisible(43, true);
                        setSpriteDirection(44, 7);
                        setSpriteDirection(45, 7);
                        setSpriteVisible(44, true);
                        setSpriteVisible(45, true);
                        addSpriteFlags(44, 4096);
                        addSpriteFlags(45, 4096);
                        setSpriteVisible(34, false);
                        pathStep = 0;
                        setTimer(2, 2000);
                        break;

                    case 54:
                        if (questFinished(54)) {
                            break;
                        }
                        applyMode(106);
                        addSpriteFlags(32, 2048);
                        addSpriteFlags(28, 2048);
                        break;

                    case 69:
                        if (questFinished(69)) {
                            break;
                        }
                        bonusObj = findPlayer();
                        if (bonusObj == null) {
                            processStageEvent(69, true);
                            bonusObj = getSprite(44);
                            break;
                        }
                        if (hasSpriteFlags(bonusObj.slot, 256)) {
                            setSpriteDirection(6, 6);
                            rotateSprite(6, 270);
                            setSpriteVisible(6, true);
                            getSprite(6).setupAs(0);
                            // Direction 6 is set again after setupAs(0), so the sprite ends with
                            // direction 6 whatever setupAs does to it.
                            setSpriteDirection(6, 6);
                            addSpriteFlags(6, 8196);
                            setTimer(0, 2000);
                            break;
                        }
                        processStageEvent(69, true);
                        break;

                    case 70:
                        if (questFinished(70)) {
                            break;
                        }
                        activeUnit = findPlayer();
                        if (activeUnit == null) {
                            processStageEvent(70, true);
                            activeUnit = getSprite(44);
                            break;
                        }
                        if (hasSpriteFlags(activeUnit.slot, 256)) {
                            startThread(1, 1000);
                            // These are the same values the fields are declared with, so this
                            // success path restarts that flag sequence from its initial state.
                            phase1Ready = true;
                            phase2Ready = true;
                            phase3Ready = true;
                            phase4Ready = true;
                            finalPhaseReady = false;
                            // Clears the input lock. Event 40 in phase 2 is what sets it.
                            setInputLocked(false);
                            break;
                        }
                        processStageEvent(70, true);
                        break;

                    case 71:
                        if (questFinished(71)) {
                            break;
                        }
                        applyMode(142);
                        addSpriteFlags(32, 2048);
                        addSpriteFlags(28, 2048);
                        break;

                    case 75:
                        if (questFinished(75)) {
                            break;
                        }
                        addSpriteFlags(74, 2048);
                        setSpritesEnabled(true);
                        escortActor = findPlayer();
                        // A found sprite with flag 256 needs nothing more, because sprites were
                        // already re-enabled above. In every other outcome processStageEvent(75,
                        // true) runs.
                        if (escortActor != null) {
                            if (hasSpriteFlags(escortActor.slot, 256)) {
                                break;
                            }
                            processStageEvent(75, true);
                        } else {
                            escortActor = getSprite(44);
                            processStageEvent(75, true);
                        }
                        break;

                    case 76:
                        if (questFinished(76)) {
                            break;
                        }
                        guardActor = findPlayer();
                        // There is no fallback sprite here, so guardActor stays null when no
                        // player is found.
                        if (guardActor == null || !hasSpriteFlags(guardActor.slot, 256)) {
                            processStageEvent(76, true);
                            break;
                        }
                        setLimitPercent(5, 70);
                        addSpriteFlags(34, 2048);
                        applyMode(146);
                        break;

                    case 77:
                        if (questFinished(77)) {
                            break;
                        }
                        applyMode(147);
                        setSpriteDirection(78, 7);
                        setSpriteVisible(78, true);
                        // 4587520 is 70 << 16.
                        setActorAnimation(78, 4587520);
                        setSpriteState(78, 200);
                        addSpriteFlags(78, 4);
                        rivalActor = findPlayer();
                        if (rivalActor == null || !hasSpriteFlags(rivalActor.slot, 256)) {
                            processStageEvent(77, true);
                        }
                        break;

                    case 78:
                        if (questFinished(78)) {
                            break;
                        }
                        applyMode(152);
                        addSpriteFlags(29, 2048);
                        addSpriteFlags(31, 2048);
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (i) {
                    case 33:
                        if (questFinished(33)) {
                            break;
                        }
                        setTimer(1, 2500);
                        setSpriteVisible(40, true);
                        addSpriteFlags(40, 4096);
                        getSprite(40).setupAs(0);
                        setSpriteVisible(41, true);
                        addSpriteFlags(41, 4096);
                        getSprite(41).setupAs(0);
                        // Unlike events 34 and 65, which add only 2048 to sprite 42, this adds
                        // 2048 and 256 together.
                        addSpriteFlags(42, 2304);
                        break;

                    case 34:
                        if (questFinished(34)) {
                            break;
                        }
                        applyMode(71);
                        setSpriteVisible(40, true);
                        addSpriteFlags(40, 4096);
                        getSprite(40).setupAs(0);
                        setSpriteVisible(41, true);
                        addSpriteFlags(41, 4096);
                        getSprite(41).setupAs(0);
                        // Sprite 43 gets bits 4096 and 4 here, then 256 in a separate call below.
                        addSpriteFlags(43, 4100);
                        setSpriteVisible(43, true);
                        addSpriteFlags(43, 256);
                        break;

                    case 35:
                        if (questFinished(35)) {
                            break;
                        }
                        applyMode(72);
                        setSpriteVisible(32, false);
                        setSpriteVisible(33, false);
                        setSpriteVisible(35, false);
                        setSpriteVisible(34, false);
                        setSpriteVisible(44, true);
                        addSpriteFlags(44, 4);
                        getSprite(44).setupAs(2);
                        setSpriteVisible(45, true);
                        addSpriteFlags(45, 4);
                        getSprite(45).setupAs(2);
                        setTimer(0, 1000);
                        ally = findPlayer();
                        if (ally == null || !hasSpriteFlags(ally.slot, 256)) {
                            processStageEvent(35, true);
                        }
                        break;

                    case 36:
                        if (questFinished(36)) {
                            break;
                        }
                        cutsceneScreen = findPlayer();
                        if (cutsceneScreen == null) {
                            processStageEvent(36, true);
                            break;
                        }
                        if (hasSpriteFlags(cutsceneScreen.slot, 256)) {
                            applyMode(74);
                            addSpriteFlags(42, 2048);
                            break;
                        }
                        processStageEvent(36, true);
                        break;

                    case 37:
                        if (questFinished(37)) {
                            break;
                        }
                        applyMode(78);
                        setSpriteDirection(19, 13);
                        setSpriteVisible(19, true);
                        setSpriteDirection(9, 6);
                        setSpriteVisible(9, true);
                        addSpriteFlags(9, 12288);
                        rotateSprite(9, 90);
                        placeSprite(40, 2319, 515);
                        getSprite(40).setupAs(0);
                        setSpriteVisible(40, true);
                        addSpriteFlags(40, 4096);
                        addSpriteFlags(19, 16396);
                        break;

                    case 38:
                        if (questFinished(38)) {
                            break;
                        }
                        endScreen = findPlayer();
                        if (endScreen == null) {
                            processStageEvent(38, true);
                            endScreen = getSprite(9);
                            break;
                        }
                        if (hasSpriteFlags(endScreen.slot, 256)) {
                            applyMode(79);
                            setSpriteVisible(53, true);
                            addSpriteFlags(53, 2048);
                            break;
                        }
                        processStageEvent(38, true);
                        break;

                    case 39:
                        if (questFinished(39)) {
                            break;
                        }
                        applyMode(81);
                        setSpriteVisible(61, true);
                        setSpriteVisible(68, false);
                        addSpriteFlags(61, 2048);
                        break;

                    case 40:
                        if (questFinished(40)) {
                            break;
                        }
                        // Locks input. Event 70 in phase 1, event 31 in phase 3 and event 29 in
                        // phase 4 unlock it.
                        setInputLocked(true);
                        resetScroll();
                        applyMode(84);
                        applyMode(82);
                        setSpriteVisible(68, true);
                        rotateSprite(68, 180);
                        setSpriteVisible(64, false);
                        setSpriteVisible(66, false);
                        addSpriteFlags(68, 4);
                        removeSpriteFlags(34, 2048);
                        removeSpriteFlags(35, 2048);
                        break;

                    case 47:
                        if (questFinished(47)) {
                            break;
                        }
                        addSpriteFlags(73, 2048);
                        applyMode(97);
                        cursorObj = findPlayer();
                        if (cursorObj == null) {
                            processStageEvent(47, true);
                        } else {
                            // Marks the found sprite with bit 65536, the bit that event 3 in phase
                            // 0 requires on the player's slot.
                            addSpriteFlags(cursorObj.slot, 65536);
                        }
                        break;

                    case 48:
                        if (questFinished(48)) {
                            break;
                        }
                        buttonPanel = findPlayer();
                        if (buttonPanel == null) {
                            processStageEvent(48, true);
                        } else {
                            // There is no flag 256 test here. Any found player starts thread 4.
                            startThread(4, 1000);
                        }
                        break;

                    case 49:
                        if (questFinished(49)) {
                            break;
                        }
                        gate = findPlayer();
                        // There is no fallback sprite and no flag test. Any found player gets the
                        // full placement below, and gate stays null otherwise.
                        if (gate == null) {
                            processStageEvent(49, true);
                            break;
                        }
                        addSpriteFlags(25, 2048);
                        placeSprite(82, 2419, 2227);
                        placeSprite(83, 2455, 2382);
                        placeSprite(19, 2577, 2263);
                        getSprite(82).setupAs(0);
                        getSprite(83).setupAs(0);
                        getSprite(19).setupAs(0);
                        setActorValue(82, 15);
                        setActorValue(83, 15);
                        setActorValue(19, 15);
                        addSpriteFlags(82, 4096);
                        addSpriteFlags(83, 4096);
                        addSpriteFlags(19, 4096);
                        break;

                    case 50:
                        if (questFinished(50)) {
                            break;
                        }
                        applyMode(102);
                        addSpriteFlags(34, 2048);
                        addSpriteFlags(35, 2048);
                        break;

                    case 65:
                        if (questFinished(65)) {
                            break;
                        }
                        exitTarget = findPlayer();
                        if (exitTarget == null) {
                            processStageEvent(65, true);
                            exitTarget = getSprite(56);
                            break;
                        }
                        if (hasSpriteFlags(exitTarget.slot, 256)) {
                            setTimer(1, 1500);
                            setSpriteVisible(40, true);
                            addSpriteFlags(40, 4096);
                            getSprite(40).setupAs(0);
                            setSpriteVisible(41, true);
                            addSpriteFlags(41, 4096);
                            getSprite(41).setupAs(0);
                            addSpriteFlags(42, 2048);
                            break;
                        }
                        processStageEvent(65, true);
                        break;

                    case 66:
                        if (questFinished(66)) {
                            break;
                        }
                        gateB = findPlayer();
                        if (gateB == null) {
                            processStageEvent(66, true);
                            gateB = getSprite(56);
                            break;
                        }
                        if (hasSpriteFlags(gateB.slot, 256)) {
                            applyMode(128);
                            addSpriteFlags(33, 2048);
                            addSpriteFlags(32, 2048);
                            break;
                        }
                        processStageEvent(66, true);
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                switch (i) {
                    case 8:
                        if (isQuestFinished(8)) {
                            break;
                        }
                        bestSlide = findPlayer();
                        if (bestSlide != null) {
                            // Reset only when a player is found. When findPlayer() returns null,
                            // bossDefeated keeps its previous value.
                            bossDefeated = false;
                            if (!hasSpriteFlags(bestSlide.slot, 256)) {
                                processStageEvent(8, true);
                                break;
                            }
                            setTimer(1, 2000);
                            addSpriteFlags(58, 2048);
                            break;
                        }
                        processStageEvent(8, true);
                        bestSlide = sprites[77];
                        break;

                    case 9:
                        if (isQuestFinished(9)) {
                            break;
                        }
                        introTimer = 0;
                        allyLost = false;
                        ally2 = findPlayer();
                        if (ally2 != null) {
                            if (!hasSpriteFlags(ally2.slot, 256)) {
                                processStageEvent(9, true);
                                break;
                            }
                            setSpriteVisible(28, false);
                            setSpriteVisible(29, false);
                            setSpriteVisible(32, true);
                            setSpriteVisible(41, true);
                            addSpriteFlags(32, 4);
                            addSpriteFlags(41, 4);
                            setSpriteActive(47, false);
                            addSpriteFlags(47, 4);
                            applyMode(22);
                            break;
                        }
                        processStageEvent(9, true);
                        ally2 = sprites[77];
                        break;

                    case 14:
                        if (isQuestFinished(14)) {
                            break;
                        }
                        healer = findPlayer();
                        if (healer != null) {
                            if (hasSpriteFlags(healer.slot, 256)) {
                                setSpriteDirection(16, 16);
                                setSpriteVisible(74, true);
                                addSpriteFlags(74, 2048);
                                setTimer(2, 2000);
                                break;
                            }
                            // This case never calls processStageEvent. Both failure paths only arm
                            // timer 0 for 1500, and healer falls back to sprites[1] only when
                            // no player is found.
                            setTimer(0, 1500);
                            break;
                        }
                        setTimer(0, 1500);
                        healer = sprites[1];
                        break;

                    case 15:
                        if (isQuestFinished(15)) {
                            break;
                        }
                        applyMode(34);
                        setTimer(0, 1500);
                        bullet = findPlayer();
                        if (bullet == null) {
                            processStageEvent(15, true);
                        }
                        // Runs whether or not a player was found.
                        setSpritesEnabled(false);
                        break;

                    case 16:
                        if (isQuestFinished(16)) {
                            break;
                        }
                        attackerUnit = findPlayer();
                        if (attackerUnit != null) {
                            if (hasSpriteFlags(attackerUnit.slot, 256)) {
                                applyMode(35);
                                setSpriteVisible(28, true);
                                setSpriteVisible(29, true);
                                addSpriteFlags(29, 2048);
                                addSpriteFlags(28, 2048);
                                break;
                            }
                            processStageEvent(16, true);
                            break;
                        }
                        processStageEvent(16, true);
                        attackerUnit = sprites[1];
                        break;

                    case 19:
                        if (isQuestFinished(19)) {
                            break;
                        }
                        removeSpriteFlags(49, 256);
                        setSpriteVisible(49, true);
                        inShop = true;
                        timers2[3] = 0;
                        setTimer(3, 3000);
                        break;

                    case 20:
                        if (!isQuestFinished(20)) {
                            setSpritePosition(49, 2764, 2041);
                            setSpriteVisible(49, true);
                            addSpriteFlags(49, 4108);
                            applyMode(46);
                        }
                        // Runs even when quest 20 is finished.
                        markTableDone(6);
                        break;

                    case 21:
                        if (isQuestFinished(21)) {
                            break;
                        }
                        setSpriteVisible(51, true);
                        setSpriteVisible(52, true);
                        rotateSprite(51, 270);
                        setSpriteVisible(59, true);
                        setSpriteVisible(60, true);
                        setSpriteVisible(61, true);
                        addSpriteFlags(54, 2048);
                        applyMode(49);
                        placeSprite(33, 721, 2230);
                        placeSprite(34, 771, 2229);
                        // Each of the nine actors is placed first and then given setupAs(3). Event
                        // 31 reuses most of the same slots at other coordinates.
                        sprites[33].setupAs(3);
                        sprites[34].setupAs(3);
                        placeSprite(40, 465, 1911);
                        placeSprite(39, 760, 1803);
                        sprites[40].setupAs(3);
                        sprites[39].setupAs(3);
                        placeSprite(43, 808, 1765);
                        placeSprite(45, 774, 2068);
                        placeSprite(44, 706, 2037);
                        sprites[43].setupAs(3);
                        sprites[45].setupAs(3);
                        sprites[44].setupAs(3);
                        placeSprite(36, 714, 2101);
                        placeSprite(37, 528, 1911);
                        placeSprite(38, 808, 1857);
                        sprites[36].setupAs(3);
                        sprites[37].setupAs(3);
                        sprites[38].setupAs(3);
                        break;

                    case 22:
                        if (isQuestFinished(22)) {
                            break;
                        }
                        bulletSprite = findPlayer();
                        if (bulletSprite != null) {
                            if (!hasSpriteFlags(bulletSprite.slot, 256)) {
                                processStageEvent(22, true);
                                break;
                            }
                            applyMode(50);
                            addSpriteFlags(89, 2048);
                            break;
                        }
                        bulletSprite = sprites[53];
                        processStageEvent(22, true);
                        break;

                    case 23:
                        if (isQuestFinished(23)) {
                            break;
                        }
                        applyMode(52);
                        setSpriteVisible(28, true);
                        setSpriteVisible(29, true);
                        addSpriteFlags(29, 2048);
                        addSpriteFlags(28, 2048);
                        break;

                    case 30:
                        if (isQuestFinished(30)) {
                            break;
                        }
                        dialogPanel = findPlayer();
                        // With no player, the fallback sprites[87] is stored and control falls
                        // through to the processStageEvent call below. A player without flag 256
                        // reaches that call too.
                        if (dialogPanel == null) {
                            dialogPanel = sprites[87];
                        } else if (hasSpriteFlags(dialogPanel.slot, 256)) {
                            setSpriteVisible(77, true);
                            rotateSprite(77, 90);
                            addSpriteFlags(77, 4356);
                            // Events 30 and 31 both set limit 3 to 50.
                            setLimitPercent(3, 50);
                            setTimer(0, 1500);
                            rotateSprite(dialogPanel.slot, 90);
                            addSpriteFlags(dialogPanel.slot, 65536);
                            break;
                        }
                        processStageEvent(30, true);
                        break;

                    case 31:
                        if (isQuestFinished(31)) {
                            break;
                        }
                        setSpriteVisible(76, true);
                        addSpriteFlags(76, 4);
                        sprites[76].setupAs(3);
                        placeSprite(33, 457, 1351);
                        placeSprite(34, 529, 1356);
                        sprites[33].setupAs(3);
                        sprites[34].setupAs(3);
                        setActorValue(33, 4);
                        setActorValue(34, 4);
                        linkActors(33, 0);
                        linkActors(34, 0);
                        placeSprite(43, 576, 1449);
                        placeSprite(45, 483, 1491);
                        placeSprite(44, 601, 1516);
                        sprites[43].setupAs(3);
                        sprites[45].setupAs(3);
                        sprites[44].setupAs(3);
                        setActorValue(43, 4);
                        setActorValue(45, 4);
                        setActorValue(44, 4);
                        placeSprite(36, 763, 1503);
                        placeSprite(37, 868, 1525);
                        placeSprite(38, 844, 1572);
                        sprites[36].setupAs(3);
                        sprites[37].setupAs(3);
                        sprites[38].setupAs(3);
                        setActorValue(36, 4);
                        setActorValue(37, 4);
                        setActorValue(38, 4);
                        setInputLocked(false);
                        applyMode(60);
                        setLimitPercent(3, 50);
                        break;

                    case 32:
                        // The only case in phase 3 guarded by questFinished rather than
                        // isQuestFinished.
                        if (questFinished(32)) {
                            break;
                        }
                        applyMode(69);
                        setSpriteVisible(28, true);
                        setSpriteVisible(29, true);
                        addSpriteFlags(29, 2048);
                        addSpriteFlags(28, 2048);
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (i) {
                    case 28:
                        if (questFinished(28)) {
                            break;
                        }
                        victimActor = findPlayer();
                        if (victimActor != null) {
                            if (hasSpriteFlags(victimActor.slot, 256)) {
                                setSpriteVisible(38, true);
                                addSpriteFlags(38, 4096);
                                addSpriteFlags(42, 2048);
                                setTimer(1, 2000);
                                break;
                            }
                            processStageEvent(28, true);
                            break;
                        }
                        victimActor = getSprite(43);
                        processStageEvent(28, true);
                        break;

                    case 29:
                        if (questFinished(29)) {
                            break;
                        }
                        driverActor = findPlayer();
                        if (driverActor != null) {
                            if (hasSpriteFlags(driverActor.slot, 256)) {
                                setInputLocked(false);
                                setTimer(1, 2000);
                                addSpriteFlags(43, 4);
                                break;
                            }
                            processStageEvent(29, true);
                            break;
                        }
                        driverActor = getSprite(43);
                        processStageEvent(29, true);
                        break;

                    case 67:
                        if (questFinished(67)) {
                            break;
                        }
                        witnessActor = findPlayer();
                        if (witnessActor == null) {
                            processStageEvent(67, true);
                            witnessActor = getSprite(43);
                            break;
                        }
                        if (hasSpriteFlags(witnessActor.slot, 256)) {
                            setTimer(1, 1500);
                            placeSprite(46, 1675, 2890);
                            addSpriteFlags(46, 4096);
                            getSprite(46).setupAs(0);
                            placeSprite(49, 1728, 2889);
                            addSpriteFlags(49, 4096);
                            getSprite(49).setupAs(0);
                            addSpriteFlags(61, 2048);
                            break;
                        }
                        processStageEvent(67, true);
                        break;

                    case 68:
                        if (questFinished(68)) {
                            break;
                        }
                        thugActor = findPlayer();
                        if (thugActor == null) {
                            processStageEvent(68, true);
                            thugActor = getSprite(43);
                            break;
                        }
                        if (hasSpriteFlags(thugActor.slot, 256)) {
                            applyMode(130);
                            addSpriteFlags(30, 2048);
                            addSpriteFlags(29, 2048);
                            break;
                        }
                        processStageEvent(68, true);
                        break;

                    case 79:
                        if (questFinished(79)) {
                            break;
                        }
                        battleRound = 0;
                        setSpriteVisible(58, true);
                        addSpriteFlags(58, 2048);
                        setSpriteVisible(46, true);
                        setSpriteVisible(49, true);
                        setSpriteVisible(47, true);
                        setSpriteVisible(48, true);
                        setPendingAction(true);
                        // Timer 1 is cleared before it is armed again for 3000.
                        clearTimer(1);
                        setTimer(1, 3000);
                        break;

                    case 80:
                        if (questFinished(80)) {
                            break;
                        }
                        applyMode(154);
                        setSpriteDirection(59, 3);
                        setSpriteVisible(59, true);
                        addSpriteFlags(59, 65540);
                        break;

                    case 81:
                        if (questFinished(81)) {
                            break;
                        }
                        applyMode(158);
                        addSpriteFlags(44, 2048);
                        bait = findPlayer();
                        if (bait == null || !hasSpriteFlags(bait.slot, 256)) {
                            processStageEvent(81, true);
                        }
                        break;

                    case 82:
                        if (questFinished(82)) {
                            break;
                        }
                        startThread(0, 1000);
                        break;

                    case 83:
                        if (questFinished(83)) {
                            break;
                        }
                        addSpriteFlags(91, 4);
                        break;

                    case 84:
                        // Runs before the finished check, so sprite 0 gains flag 256 every
                        // time event 84 or 85 arrives in phase 4.
                        addSpriteFlags(0, 256);
                        if (questFinished(84)) {
                            break;
                        }
                        // Event 85 consumes this flag. It removes 2048 from sprite 81 if present,
                        // and otherwise calls processStageEvent(85, true). Here it is set only
                        // when quest 84 is not finished.
                        addSpriteFlags(81, 2048);
                        setSpriteDirection(72, 10);
                        setSpriteDirection(73, 10);
                        setSpriteVisible(72, true);
                        setSpriteVisible(73, true);
                        setSpriteVisible(28, false);
                        linkActors(72, 0);
                        linkActors(73, 0);
                        addSpriteFlags(72, 4096);
                        addSpriteFlags(73, 4096);
                        placeSprite(46, 2448, 1963);
                        placeSprite(49, 2478, 1987);
                        placeSprite(47, 2442, 2118);
                        placeSprite(48, 2478, 2100);
                        getSprite(46).setupAs(0);
                        getSprite(49).setupAs(0);
                        getSprite(47).setupAs(0);
                        getSprite(48).setupAs(0);
                        setActorValue(46, 10);
                        setActorValue(49, 10);
                        setActorValue(47, 10);
                        setActorValue(48, 10);
                        applyMode(162);
                        keySprite = findPlayer();
                        // There is no flag 256 test and no fallback sprite. Any found player
                        // counts as success, and keySprite stays null otherwise.
                        if (keySprite == null) {
                            processStageEvent(84, true);
                        }
                        break;

                    case 85:
                        addSpriteFlags(0, 256);
                        if (questFinished(85)) {
                            break;
                        }
                        setSpriteDirection(82, 10);
                        setSpriteDirection(83, 10);
                        setSpriteDirection(90, 10);
                        startThread(1, 1000);
                        turnCount = 0;
                        if (!hasSpriteFlags(81, 2048)) {
                            processStageEvent(85, true);
                            break;
                        }
                        removeSpriteFlags(81, 2048);
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                // Nothing follows the outer switch, so this return acts like a break: phase 5
                // ignores every event code.
                return;

            default:
                break;
        }
    }
}
