import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that also runs as a Runnable and receives media player events. Game-wide state is kept in
 * static fields, which the static handleEvent reads and writes directly.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static GameCanvas instance;
    public static boolean paused;
    public static boolean busy;
    /**
     * Sound and music start on and vibration starts off; volume starts at 10.
     */
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static int frameDelay = 10;
    public static boolean loading;
    /**
     * Holds three entries, so only indexes 0 to 2 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] upgradeLevels = new int[3];
    /**
     * keyStates, scores and savedState stay null until assigned, so reading them earlier throws
     * NullPointerException.
     */
    public static int[] sinTable;
    public static int sinSegments;
    public static int frameCounter;
    public static int[] hitCounts;
    /**
     * Holds six entries, so only indexes 0 to 5 are valid.
     */
    public static int[] rates = new int[6];
    public static int[] scratch;
    public static boolean gameOver;
    /**
     * These named sprites start null. handleEvent reads slot or posX from hero, partner, climber,
     * rallyPoint, ballSprite, ally2, healer, leader, bullet, courier, buttonPanel and exitMarker
     * with no null check. Each must be assigned before a scene that uses it runs, or a
     * NullPointerException follows.
     */
    public static Gangster actor = null;
    public static Gangster enemyA = null;
    public static Gangster enemyB = null;
    public static Gangster bossActor = null;
    public static Gangster menuStats = null;
    public static Gangster bestSlide = null;
    public static Gangster ally2 = null;
    public static Gangster healer = null;
    public static Gangster bullet = null;
    public static Gangster attackerUnit = null;
    public static Gangster dialogPanel = null;
    public static Gangster cameraUnit = null;
    public static Gangster bannerSprite = null;
    public static Gangster activeUnit = null;
    /**
     * In handleEvent this is set to true only at the end of thread 2 of quest 70 in phase 1.
     */
    public static boolean finalPhaseReady = false;
    public static Gangster escortActor = null;
    public static Gangster guardActor = null;
    public static Gangster rivalActor = null;
    public static Gangster victimActor = null;
    public static Gangster driverActor = null;
    public static Gangster witnessActor = null;
    public static Gangster thugActor = null;
    public static Gangster buttonPanel = null;
    public static Gangster exitTarget = null;
    /**
     * Picks the outer branch in handleEvent. Phases 0 to 3 are scripted inline, 4 goes to
     * handleEventPhase4 and 5 does nothing.
     */
    public static int tier;
    public static boolean[][] passableN = {questFlagSets[0], questFlagSets[1]};
    /**
     * Most scenes clear this while they run and set it again at their last mark. The quest 41 and
     * quest 43 scenes in phase 0 end with it still false.
     */
    public static boolean aggressive;
    public static String message;
    public static long startTime;
    /**
     * Indexed by sprite slot. handleEvent indexes it directly with slots up to 79, so a shorter
     * array throws ArrayIndexOutOfBoundsException. The loop in quest 48 thread 4 also reads every
     * element, so no element may be null there.
     */
    public static Gangster[] sprites;

    // Runs one step of a scripted scene: the phase and the active quest pick the scene,
    // option picks the script thread and step is the thread's time mark.
    private static void handleEvent(int option, int step)
    {
        // Only the listed step marks act. Any other step value passes through every inner switch
        // with no effect, so a scene advances only when its thread reaches those exact values. A
        // thread normally ends by calling stopThread with its own option number.
        switch (tier)
        {
        case 0:
            // The active quest is looked up on every call, so each step runs against whichever
            // quest is active at that moment.
            switch (findActiveQuest())
            {
            case 0:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        // The restoreState(false) at the 8000 mark undoes this restoreState(true);
                        // most scenes below keep the same pairing.
                        restoreState(true);
                        aggressive = false;
                        focusSpriteAt(65, 200);
                        setActorAnimation(65, 7864320);
                        break;
                    case 8000:
                        aggressive = true;
                        resetScroll();
                        applyMode(186);
                        // Only thread 0 sets gameOver, and neither thread of quest 0 calls
                        // completeQuest.
                        gameOver = true;
                        restoreState(false);
                        stopThread(0);
                        break;
                    }
                }
                // This is a separate if rather than an else. option cannot be both 0 and 1, so
                // only one block runs.
                if (option == 1)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        focusSpriteAt(45, 0);
                        break;
                    case 1000:
                        focusSpriteAt(83, 150);
                        setSpriteVisible(83, true);
                        setSpriteDirection(83, 0);
                        setActorAnimation(83, 983040);
                        break;
                    case 5000:
                        applyMode(182);
                        applyMode(183);
                        break;
                    case 6000:
                        addSpriteFlags(83, 4);
                        resetScroll();
                        restoreState(false);
                        stopThread(1);
                        break;
                    }
                }
                break;
            // These quests have no scene in phase 0, so every option and step is ignored.
            case 1:
            case 4:
            case 5:
            case 7:
            case 10:
            case 11:
            case 13:
            case 18:
            case 24:
            case 25:
            case 42:
            case 44:
            case 45:
            case 46:
            case 51:
            case 52:
            case 56:
            case 57:
            case 61:
            case 62:
            case 64:
            case 72:
                break;
            case 2:
                if (option == 3)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        activateActor(actor.slot);
                        break;
                    case 1000:
                        focusSpriteAt(26, 200);
                        break;
                    case 2000:
                        applyMode(5);
                        attachSprite(26, actor.slot, 15);
                        break;
                    }
                }
                break;
            case 3:
                if (option == 0)
                {
                    switch (step)
                    {
                    // Setup happens before restoreState(true), which waits until the 500 mark.
                    case 0:
                        setSpriteVisible(26, true);
                        setSpritePosition(26, 307, 1605);
                        updatePlayer();
                        // enemyA must be non-null when this mark runs.
                        removeSpriteFlags(enemyA.slot, 4);
                        break;
                    case 500:
                        restoreState(true);
                        addSpriteFlags(26, 4);
                        break;
                    case 2000:
                        applyMode(6);
                        break;
                    case 3000:
                        // Thread 0 starts thread 1 and then stops itself. Quest 3 is completed
                        // only at the end of thread 1.
                        startThread(1, 500);
                        stopThread(0);
                        break;
                    }
                }
                if (option == 1)
                {
                    switch (step)
                    {
                    case 0:
                        setSpriteVisible(38, true);
                        setSpriteVisible(37, true);
                        focusSpriteAt(38, 200);
                        break;
                    case 2500:
                        resetScroll();
                        break;
                    case 3000:
                        applyMode(7);
                        aggressive = true;
                        break;
                    case 3500:
                        removeSpriteFlags(26, 4);
                        removeSpriteFlags(enemyA.slot, 256);
                        addSpriteFlags(38, 4);
                        addSpriteFlags(37, 4);
                        // The load step and the active group are both set to 4 here. Quest 30 in
                        // phase 3 makes the same pairing with 6.
                        setLimitPercent(3, 11);
                        setLoadStep(4, 2);
                        Gangster.hasRouteTo(4);
                        restoreState(false);
                        setSpriteVisible(1, true);
                        attachSprite(26, 1, 15);
                        stopThread(1);
                        completeQuest(3);
                        break;
                    }
                }
                break;
            // Threads 0 and 2 both attach sprite 54 to enemyB and then hide it. Thread 1 clears
            // flag 4 from sprite 54.
            case 6:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        applyMode(15);
                        break;
                    case 500:
                        attachSprite(54, enemyB.slot, 15);
                        break;
                    case 1000:
                        setSpriteVisible(54, false);
                        stopThread(0);
                        break;
                    }
                    break;
                case 1:
                    switch (step)
                    {
                    case 0:
                        applyMode(14);
                        removeSpriteFlags(54, 4);
                        break;
                    case 500:
                        addSpriteFlags(84, 2048);
                        stopThread(1);
                        break;
                    }
                    break;
                case 2:
                    switch (step)
                    {
                    case 0:
                        applyMode(15);
                        break;
                    case 500:
                        attachSprite(54, enemyB.slot, 15);
                        break;
                    case 1500:
                        setSpriteVisible(54, false);
                        // The quest completes only if findPlayer returns a sprite. Otherwise
                        // enemyB gets flag 4 and quest 6 stays open.
                        if (findPlayer() != null)
                        {
                            completeQuest(6);
                        }
                        else
                        {
                            addSpriteFlags(enemyB.slot, 4);
                        }
                        stopThread(2);
                        break;
                    }
                    break;
                }
                break;
            case 12:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        activateActor(85);
                        restoreState(true);
                        focusSpriteAt(61, 80);
                        break;
                    case 2000:
                        applyMode(40);
                        removeSpriteFlags(26, 4);
                        break;
                    case 4000:
                        resetScroll();
                        restoreState(false);
                        completeQuest(12);
                        stopThread(0);
                        break;
                    }
                }
                break;
            case 17:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        break;
                    case 1000:
                        placeSprite(15, 1810, 626);
                        setSpriteDirection(15, 16);
                        break;
                    case 2000:
                        removeSpriteFlags(26, 4);
                        applyMode(43);
                        break;
                    case 3000:
                        attachSprite(26, 39, 15);
                        attachSprite(15, 39, 15);
                        break;
                    case 5000:
                        attachSprite(26, 39, 15);
                        attachSprite(15, 39, 15);
                        setSpriteVisible(26, false);
                        setSpriteVisible(15, false);
                        break;
                    case 7000:
                        // In every scene that calls both, applyResult(true) comes before
                        // completeQuest.
                        showVictoryMessage(true);
                        completeQuest(17);
                        restoreState(false);
                        stopThread(0);
                        break;
                    }
                }
                break;
            case 41:
                if (option == 3)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        focusSpriteAt(62, 200);
                        aggressive = false;
                        break;
                    case 3000:
                        setSpriteVisible(63, true);
                        setSpriteDirection(63, 15);
                        sprites[63].setupAs(2);
                        focusSpriteAt(63, 200);
                        setActorAnimation(63, 7864320);
                        // 4352 = 4096 | 256; both of these flags are also used on their own in
                        // this method.
                        addSpriteFlags(68, 4352);
                        // Thread 3 ends with controls still off, and this branch never turns them
                        // back on. Quest 43 below does the same.
                        stopThread(3);
                        break;
                    }
                }
                break;
            case 43:
                if (option == 3)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        // Sprites 69, 70, 72 and 71 get the same setup: shown, rotated 270,
                        // animated, direction 15 and setupAs(2). Only 69 also gets flag 256.
                        setSpriteVisible(69, true);
                        rotateSprite(69, 270);
                        setActorAnimation(69, 7864320);
                        setSpriteDirection(69, 15);
                        addSpriteFlags(69, 256);
                        sprites[69].setupAs(2);
                        setSpriteVisible(70, true);
                        rotateSprite(70, 270);
                        setActorAnimation(70, 7864320);
                        setSpriteDirection(70, 15);
                        sprites[70].setupAs(2);
                        setSpriteVisible(72, true);
                        rotateSprite(72, 270);
                        setActorAnimation(72, 7864320);
                        setSpriteDirection(72, 15);
                        sprites[72].setupAs(2);
                        setSpriteVisible(71, true);
                        rotateSprite(71, 270);
                        setActorAnimation(71, 7864320);
                        setSpriteDirection(71, 15);
                        sprites[71].setupAs(2);
                        aggressive = false;
                        break;
                    case 1000:
                        focusSpriteAt(69, 200);
                        stopThread(3);
                        break;
                    }
                }
                break;
            case 55:
                switch (option)
                {
                case 1:
                    switch (step)
                    {
                    case 0:
                        applyMode(112);
                        break;
                    case 1000:
                        showVictoryMessage(true);
                        completeQuest(55);
                        stopThread(1);
                        break;
                    }
                    break;
                }
                break;
            case 58:
                switch (option)
                {
                case 1:
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        break;
                    case 1000:
                        focusSpriteAt(79, 300);
                        break;
                    case 4000:
                        applyMode(118);
                        break;
                    case 5000:
                        setActorAnimation(78, 4587520);
                        break;
                    case 5500:
                        setActorAnimation(79, 4587520);
                        break;
                    case 10000:
                        addSpriteFlags(79, 8192);
                        // 8196 = 8192 | 4, so sprite 78 gets flag 4 in addition to the 8192 that
                        // sprite 79 gets.
                        addSpriteFlags(78, 8196);
                        restoreState(false);
                        resetScroll();
                        break;
                    case 11000:
                        applyMode(115);
                        stopThread(1);
                        break;
                    }
                    break;
                }
                break;
            case 59:
                switch (option)
                {
                case 2:
                    switch (step)
                    {
                    // There is no 0 mark, so this thread first acts at 1000.
                    case 1000:
                        // 16388 = 16384 | 4.
                        addSpriteFlags(79, 16388);
                        setSpriteActive(79, true);
                        setLimitPercent(5, 12);
                        // Sprites 35 and 36 go 20 to either side of sprite 79 at the same height.
                        // For example, 79 at (500, 300) puts them at (480, 300) and (520, 300).
                        placeSprite(35, sprites[79].posX - 20, sprites[79].posY);
                        placeSprite(36, sprites[79].posX + 20, sprites[79].posY);
                        break;
                    case 2000:
                        applyMode(119);
                        stopThread(2);
                        break;
                    }
                    break;
                }
                break;
            case 60:
                switch (option)
                {
                case 1:
                    switch (step)
                    {
                    case 0:
                        applyMode(121);
                        break;
                    case 1000:
                        showVictoryMessage(true);
                        completeQuest(60);
                        stopThread(1);
                        break;
                    }
                    break;
                }
                break;
            case 63:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        applyMode(134);
                        removeSpriteFlags(81, 2048);
                        break;
                    case 500:
                        attachSprite(26, 60, 15);
                        attachSprite(54, 60, 15);
                        break;
                    case 1500:
                        setLoadStep(15, 2);
                        setSpriteVisible(26, false);
                        setSpriteVisible(54, false);
                        completeQuest(63);
                        stopThread(0);
                        break;
                    }
                    break;
                }
                break;
            case 73:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        applyMode(149);
                        removeSpriteFlags(66, 2048);
                        break;
                    case 500:
                        attachSprite(15, menuStats.slot, 15);
                        break;
                    case 1500:
                        // Thread 0 queues thread 1 and then stops itself.
                        startThread(1, 500);
                        stopThread(0);
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        // Phase 1 scenes.
        case 1:
            switch (findActiveQuest())
            {
            // These quests have no scene in phase 1, so every option and step is ignored.
            case 26:
            case 27:
            case 54:
            case 69:
            case 71:
                break;
            case 53:
                switch (option)
                {
                case 1:
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        focusSpriteAt(46, 200);
                        break;
                    case 2000:
                        applyMode(109);
                        break;
                    case 3000:
                        attachSprite(41, 44, 15);
                        attachSprite(40, 44, 15);
                        attachSprite(42, 45, 15);
                        attachSprite(43, 45, 15);
                        break;
                    case 4000:
                        setSpriteActive(41, false);
                        setSpriteActive(40, false);
                        setSpriteActive(42, false);
                        setSpriteActive(43, false);
                        setSpriteVisible(41, false);
                        setSpriteVisible(40, false);
                        setSpriteVisible(42, false);
                        setSpriteVisible(43, false);
                        break;
                    // The braces give the local player variable its own scope inside this case.
                    case 5000:
                        {
                            setLimitPercent(1, 50);
                            // 73732 = 65536 | 8192 | 4. The mask does not include 4096, so the
                            // removals below clear a separate bit and the adds and removes can be
                            // reordered.
                            addSpriteFlags(44, 73732);
                            addSpriteFlags(45, 73732);
                            removeSpriteFlags(44, 4096);
                            removeSpriteFlags(45, 4096);
                            setSpriteState(44, 300);
                            setSpriteState(45, 300);
                            Gangster player;
                            // If no player sprite is found, both sprites are linked to slot 0
                            // instead. The same fallback recurs in later scenes.
                            if ((player = findPlayer()) != null)
                            {
                                linkActors(44, player.slot);
                                linkActors(45, player.slot);
                            }
                            else
                            {
                                linkActors(44, 0);
                                linkActors(45, 0);
                            }
                            restoreState(false);
                            resetScroll();
                            stopThread(1);
                            break;
                        }
                    }
                    break;
                }
                break;
            case 70:
                switch (option)
                {
                case 1:
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        setLimitPercent(1, 50);
                        // activeUnit must be non-null. Thread 3 of this quest also attaches sprites to
                        // activeUnit.slot.
                        activateActor(activeUnit.slot);
                        focusSpriteAt(52, 100);
                        break;
                    case 2000:
                        sprites[49].setupAs(1);
                        sprites[48].setupAs(1);
                        sprites[39].setupAs(1);
                        setActorValue(49, 6);
                        setActorValue(48, 15);
                        setActorValue(39, 6);
                        setSpriteVisible(49, true);
                        setSpriteVisible(48, true);
                        setSpriteVisible(39, true);
                        break;
                    case 4000:
                        setSpriteState(6, 300);
                        linkActors(49, 6);
                        applyMode(140);
                        break;
                    case 5000:
                        applyMode(139);
                        setActorValue(48, 6);
                        restoreState(false);
                        addSpriteFlags(49, 4);
                        addSpriteFlags(48, 4);
                        addSpriteFlags(39, 4);
                        resetScroll();
                        updatePlayer();
                        // Sprites 63 to 68, shown here, are the ones thread 3 later attaches to
                        // activeUnit and hides.
                        sprites[63].setupAs(0);
                        sprites[64].setupAs(0);
                        sprites[65].setupAs(0);
                        sprites[68].setupAs(0);
                        sprites[66].setupAs(0);
                        sprites[67].setupAs(0);
                        setActorValue(63, 8);
                        setActorValue(64, 8);
                        setActorValue(65, 8);
                        setActorValue(68, 8);
                        setActorValue(66, 8);
                        setActorValue(67, 8);
                        setSpriteVisible(63, true);
                        setSpriteVisible(64, true);
                        setSpriteVisible(65, true);
                        setSpriteVisible(68, true);
                        setSpriteVisible(66, true);
                        setSpriteVisible(67, true);
                        stopThread(1);
                        break;
                    }
                    break;
                case 2:
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        focusSpriteAt(69, 120);
                        break;
                    case 3000:
                        setSpriteDirection(58, 7);
                        setSpriteVisible(58, true);
                        setActorAnimation(58, 7864320);
                        setSpriteDirection(59, 7);
                        setSpriteVisible(59, true);
                        setActorAnimation(59, 7864320);
                        break;
                    case 7000:
                        placeSprite(50, 2328, 259);
                        placeSprite(51, 2364, 256);
                        placeSprite(53, 2395, 259);
                        placeSprite(54, 2424, 259);
                        placeSprite(55, 2452, 258);
                        placeSprite(56, 2481, 256);
                        sprites[50].setupAs(1);
                        getSprite(51).setupAs(1);
                        getSprite(53).setupAs(1);
                        getSprite(54).setupAs(1);
                        getSprite(55).setupAs(1);
                        getSprite(56).setupAs(1);
                        setActorValue(50, 6);
                        setActorValue(51, 6);
                        setActorValue(53, 6);
                        setActorValue(54, 6);
                        setActorValue(55, 6);
                        setActorValue(56, 6);
                        break;
                    case 8000:
                        addSpriteFlags(50, 4);
                        addSpriteFlags(51, 4);
                        addSpriteFlags(53, 4);
                        addSpriteFlags(54, 4);
                        addSpriteFlags(55, 4);
                        addSpriteFlags(56, 4);
                        restoreState(false);
                        resetScroll();
                        finalPhaseReady = true;
                        stopThread(2);
                        break;
                    }
                    break;
                case 3:
                    switch (step)
                    {
                    case 1000:
                        attachSprite(63, activeUnit.slot, 15);
                        attachSprite(64, activeUnit.slot, 15);
                        attachSprite(65, activeUnit.slot, 15);
                        attachSprite(68, activeUnit.slot, 15);
                        attachSprite(66, activeUnit.slot, 15);
                        attachSprite(67, activeUnit.slot, 15);
                        break;
                    case 2000:
                        setSpriteVisible(63, false);
                        setSpriteVisible(64, false);
                        setSpriteVisible(65, false);
                        setSpriteVisible(68, false);
                        setSpriteVisible(66, false);
                        setSpriteVisible(67, false);
                        stopThread(3);
                        break;
                    }
                    break;
                }
                break;
            case 75:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        focusSpriteAt(27, 100);
                        removeSpriteFlags(74, 2048);
                        break;
                    case 1000:
                        setSpriteVisible(77, true);
                        break;
                    case 2000:
                        attachSprite(77, 76, 15);
                        break;
                    case 4000:
                        setSpriteVisible(77, false);
                        break;
                    case 7000:
                        setSpriteVisible(77, true);
                        attachSprite(77, escortActor.slot, 15);
                        break;
                    case 9000:
                        applyMode(150);
                        setSpriteVisible(77, false);
                        restoreState(false);
                        addSpriteFlags(escortActor.slot, 256);
                        resetScroll();
                        completeQuest(75);
                        stopThread(0);
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        // Phase 2 scenes.
        case 2:
            switch (findActiveQuest())
            {
            case 33:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        applyMode(75);
                        completeQuest(33);
                        stopThread(0);
                        break;
                    }
                }
                break;
            // Quests 34, 35, 37, 38, 40, 47, 49 and 50 have no scene in phase 2, so their events
            // are ignored.
            case 34:
                break;
            case 35:
                break;
            case 36:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        focusSpriteAt(63, 0);
                        break;
                    case 1000:
                        setSpriteVisible(49, true);
                        setSpriteDirection(49, 8);
                        setActorAnimation(49, 7864320);
                        setSpriteVisible(50, true);
                        setSpriteDirection(50, 8);
                        setActorAnimation(50, 7864320);
                        break;
                    case 3000:
                        setSpriteVisible(51, true);
                        setSpriteVisible(52, true);
                        setActorAnimation(51, 7864320);
                        setActorAnimation(52, 7864320);
                        break;
                    case 9000:
                        restoreState(false);
                        showVictoryMessage(true);
                        break;
                    case 10000:
                        resetScroll();
                        completeQuest(36);
                        stopThread(0);
                        break;
                    }
                }
                break;
            case 37:
                break;
            case 38:
                break;
            case 39:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        aggressive = false;
                        setSpriteVisible(56, true);
                        setSpriteDirection(56, 8);
                        rotateSprite(56, 90);
                        setSpriteVisible(58, true);
                        rotateSprite(58, 90);
                        getSprite(58).setupAs(2);
                        setSpriteVisible(60, true);
                        rotateSprite(60, 90);
                        getSprite(60).setupAs(2);
                        setSpriteVisible(59, true);
                        rotateSprite(59, 90);
                        getSprite(59).setupAs(2);
                        break;
                    case 1000:
                        focusSpriteAt(56, 0);
                        focusSpriteAt(56, 200);
                        setActorAnimation(56, 4587520);
                        setActorAnimation(58, 4587520);
                        setActorAnimation(60, 4587520);
                        setActorAnimation(59, 4587520);
                        addSpriteFlags(58, 256);
                        stopThread(0);
                        break;
                    }
                }
                break;
            case 40:
                break;
            case 47:
                break;
            case 48:
                // Threads 0 to 3 share one template: place sprite 82 or 83, set it up, link it to
                // slot 0, attach it at 7000 and hide it at 10000. Threads 0 and 2 use 82, and
                // threads 1 and 3 use 83. Thread 4 schedules them.
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        placeSprite(82, 1043, 993);
                        getSprite(82).setupAs(2);
                        setActorValue(82, 5);
                        linkActors(82, 0);
                        break;
                    case 2000:
                        break;
                    case 7000:
                        // The sprite is attached only while flag 2 is not set on it, but it is
                        // hidden at 10000 either way.
                        if (!hasSpriteFlags(82, 2))
                        {
                            attachSprite(82, 84, 15);
                        }
                        break;
                    case 10000:
                        setSpriteVisible(82, false);
                        stopThread(0);
                        break;
                    }
                    break;
                case 1:
                    switch (step)
                    {
                    case 0:
                        placeSprite(83, 1067, 992);
                        getSprite(83).setupAs(2);
                        setActorValue(83, 5);
                        linkActors(83, 0);
                        break;
                    case 2000:
                        break;
                    case 7000:
                        if (!hasSpriteFlags(83, 2))
                        {
                            attachSprite(83, 85, 15);
                        }
                        break;
                    case 10000:
                        setSpriteVisible(83, false);
                        stopThread(1);
                        break;
                    }
                    break;
                case 2:
                    switch (step)
                    {
                    case 0:
                        placeSprite(82, 926, 1017);
                        getSprite(82).setupAs(2);
                        setActorValue(82, 5);
                        linkActors(82, 0);
                        break;
                    case 2000:
                        break;
                    case 7000:
                        if (!hasSpriteFlags(82, 2))
                        {
                            attachSprite(82, 85, 15);
                        }
                        break;
                    case 10000:
                        setSpriteVisible(82, false);
                        stopThread(2);
                        break;
                    }
                    break;
                case 3:
                    switch (step)
                    {
                    case 0:
                        placeSprite(83, 1186, 1017);
                        getSprite(83).setupAs(2);
                        setActorValue(83, 5);
                        linkActors(83, 0);
                        break;
                    case 2000:
                        break;
                    case 7000:
                        if (!hasSpriteFlags(83, 2))
                        {
                            attachSprite(83, 84, 15);
                        }
                        break;
                    case 10000:
                        setSpriteVisible(83, false);
                        stopThread(3);
                        break;
                    }
                    break;
                case 4:
                    switch (step)
                    {
                    case 1000:
                        setLimitPercent(2, 50);
                        // setSpritesEnabled(false) is undone by setSpritesEnabled(true) at the 52000
                        // mark.
                        setSpritesEnabled(false);
                        // This disables every sprite whose kind is 3, 4, 5, 6, 10, 11 or 12.
                        // Nothing in this thread re-enables those sprites one by one.
                        for (int i = 0; i < sprites.length; i++)
                        {
                            Gangster sprite;
                            if ((sprite = sprites[i]).kind == 12 || sprite.kind == 11 || sprite.kind == 10
                                    || sprite.kind == 6 || sprite.kind == 3 || sprite.kind == 5 || sprite.kind == 4)
                            {
                                sprite.setEnabled(false);
                            }
                        }
                        // buttonPanel must be non-null here and again at the 52000 mark.
                        setSpritePosition(buttonPanel.slot, 1079, 1206);
                        rotateSprite(buttonPanel.slot, 0);
                        updatePlayer();
                        triggerActorEvent(12);
                        focusSpriteAt(72, 100);
                        applyMode(98);
                        break;
                    case 2000:
                        // The screen opened here is closed with switchScreen(-1) at the 47000 mark.
                        switchScreen(9);
                        // Starts alternate between threads using sprite 82 and threads using
                        // sprite 83, in the order 0, 1, 2, 3, 0, 3, 2, 1. Each thread re-places
                        // and later hides its sprite, so two threads sharing a sprite running at
                        // once would move the sprite the other is still using.
                        startThread(0, 1000);
                        break;
                    case 6000:
                        startThread(1, 1000);
                        break;
                    case 13000:
                        startThread(2, 1000);
                        break;
                    case 17000:
                        startThread(3, 1000);
                        break;
                    case 24000:
                        startThread(0, 1000);
                        break;
                    case 28000:
                        startThread(3, 1000);
                        break;
                    case 35000:
                        startThread(2, 1000);
                        break;
                    case 39000:
                        startThread(1, 1000);
                        break;
                    case 47000:
                        switchScreen(-1);
                        restoreState(true);
                        setSpriteVisible(86, true);
                        setSpriteVisible(87, true);
                        getSprite(86).setupAs(2);
                        getSprite(87).setupAs(2);
                        setActorAnimation(86, 7864320);
                        setActorAnimation(87, 7864320);
                        break;
                    case 50000:
                        // Sprites 82 and 83 are reused after the helper threads finish and are
                        // hidden again at the 54000 mark.
                        placeSprite(82, 1038, 1174);
                        getSprite(82).setupAs(2);
                        setActorValue(82, 5);
                        placeSprite(83, 1117, 1149);
                        getSprite(83).setupAs(2);
                        setActorValue(83, 5);
                        break;
                    case 51000:
                        focusSpriteAt(0, 100);
                        break;
                    case 52000:
                        addSpriteFlags(86, 12288);
                        addSpriteFlags(87, 12288);
                        restoreState(false);
                        setSpritesEnabled(true);
                        resetScroll();
                        addSpriteFlags(buttonPanel.slot, 4);
                        applyMode(100);
                        break;
                    case 54000:
                        {
                            // The player is looked up once. If none is found, sprites 86 and 87
                            // link to slot 0.
                            Gangster player = findPlayer();
                            setSpriteVisible(82, false);
                            setSpriteVisible(83, false);
                            if (player == null)
                            {
                                linkActors(86, 0);
                                linkActors(87, 0);
                            }
                            else
                            {
                                linkActors(86, player.slot);
                                linkActors(87, player.slot);
                            }
                            stopThread(4);
                            break;
                        }
                    }
                    break;
                }
                break;
            case 49:
                break;
            case 50:
                break;
            case 65:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        removeSpriteFlags(42, 2048);
                        applyMode(135);
                        break;
                    case 500:
                        attachSprite(40, exitTarget.slot, 15);
                        attachSprite(41, exitTarget.slot, 15);
                        break;
                    case 1500:
                        setSpriteVisible(40, false);
                        setSpriteVisible(41, false);
                        setLoadStep(8, 2);
                        triggerActorEvent(8);
                        completeQuest(65);
                        stopThread(0);
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        // Phase 3 scenes.
        case 3:
            switch (findActiveQuest())
            {
            case 8:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        applyMode(20);
                        break;
                    case 1000:
                        setSpriteVisible(30, false);
                        updatePlayer();
                        // Sprite 0 is placed 15 above ballSprite. For example, ballSprite at y =
                        // 200 puts it at y = 185.
                        setSpritePosition(0, bestSlide.posX, bestSlide.posY - 15);
                        break;
                    case 2000:
                        attachSprite(0, 30, 15);
                        break;
                    case 3000:
                        // Sprite 0 is hidden at 3000, then shown again at 4000 and attached to
                        // ballSprite.
                        setSpriteVisible(0, false);
                        break;
                    case 4000:
                        setSpriteVisible(0, true);
                        attachSprite(0, bestSlide.slot, 15);
                        break;
                    case 5000:
                        setSpriteActive(0, true);
                        applyMode(21);
                        restoreState(false);
                        setSpriteVisible(30, true);
                        addSpriteFlags(bestSlide.slot, 4);
                        stopThread(0);
                        break;
                    }
                }
                break;
            // Threads 0 to 3 follow one template. Place sprite 47 by ally2 with controls off, show
            // the sprites of one group, attach 47 to that group's target, and at 12000 return it
            // to ally2 with controls back on. A change to one thread usually belongs in all four.
            case 9:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        applyMode(23);
                        // Sprite 47 starts 20 above ally2. Thread 1 places it 25 to the left
                        // instead.
                        setSpritePosition(47, ally2.posX, ally2.posY - 20);
                        updatePlayer();
                        aggressive = false;
                        setSpriteVisible(47, true);
                        // Only thread 0 disables sprite 47 during setup.
                        setSpriteActive(47, false);
                        break;
                    case 1000:
                        setSpriteVisible(33, true);
                        setSpriteVisible(34, true);
                        attachSprite(47, 32, 15);
                        break;
                    case 2000:
                        {
                            // Thread 0 uses 30 here, while threads 1 to 3 use 50.
                            setLimitPercent(3, 30);
                            Gangster player;
                            if ((player = findPlayer()) == null)
                            {
                                linkActors(33, 0);
                                linkActors(34, 0);
                            }
                            else
                            {
                                linkActors(33, player.slot);
                                linkActors(34, player.slot);
                            }
                            setSpriteVisible(47, false);
                            // 10000 matches the gap from this 2000 mark to the 12000 mark. Threads
                            // 1 to 3 keep the same gap.
                            setCursorIndex(10000);
                            break;
                        }
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, ally2.slot, 15);
                        aggressive = true;
                        stopThread(0);
                        // If sprite 47 is not within 180 of ally2, the failure branch runs. It
                        // disables 47, clears 260 = 256 | 4 from ally2 and passes event 9 to
                        // processStageEvent.
                        if (!isSpriteNear(47, ally2.slot, 180))
                        {
                            applyMode(28);
                            setSpriteActive(47, false);
                            removeSpriteFlags(ally2.slot, 260);
                            processStageEvent(9, true);
                        }
                        break;
                    }
                    break;
                case 1:
                    switch (step)
                    {
                    case 0:
                        applyMode(23);
                        setSpritePosition(47, ally2.posX - 25, ally2.posY);
                        updatePlayer();
                        aggressive = false;
                        setSpriteVisible(47, true);
                        break;
                    case 1000:
                        setSpriteVisible(36, true);
                        setSpriteVisible(37, true);
                        setSpriteVisible(38, true);
                        attachSprite(47, 35, 15);
                        break;
                    case 2000:
                        setSpriteVisible(47, false);
                        setLimitPercent(3, 50);
                        setCursorIndex(10000);
                        break;
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, ally2.slot, 15);
                        stopThread(1);
                        aggressive = true;
                        if (!isSpriteNear(47, ally2.slot, 180))
                        {
                            applyMode(28);
                            setSpriteActive(47, false);
                            removeSpriteFlags(ally2.slot, 260);
                            processStageEvent(9, true);
                        }
                        break;
                    }
                    break;
                case 2:
                    switch (step)
                    {
                    case 0:
                        applyMode(23);
                        setSpritePosition(47, ally2.posX, ally2.posY - 20);
                        updatePlayer();
                        aggressive = false;
                        setSpriteVisible(47, true);
                        break;
                    case 1000:
                        setSpriteVisible(39, true);
                        setSpriteVisible(40, true);
                        attachSprite(47, 41, 15);
                        break;
                    case 2000:
                        {
                            Gangster player;
                            if ((player = findPlayer()) == null)
                            {
                                linkActors(39, 0);
                                linkActors(40, 0);
                            }
                            else
                            {
                                linkActors(39, player.slot);
                                linkActors(40, player.slot);
                            }
                            setSpriteVisible(47, false);
                            setLimitPercent(3, 50);
                            setCursorIndex(10000);
                            break;
                        }
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, ally2.slot, 15);
                        stopThread(2);
                        aggressive = true;
                        if (!isSpriteNear(47, ally2.slot, 180))
                        {
                            applyMode(28);
                            setSpriteActive(47, false);
                            removeSpriteFlags(ally2.slot, 260);
                            processStageEvent(9, true);
                        }
                        break;
                    }
                    break;
                case 3:
                    switch (step)
                    {
                    case 0:
                        applyMode(23);
                        setSpritePosition(47, ally2.posX, ally2.posY - 20);
                        updatePlayer();
                        aggressive = false;
                        setSpriteVisible(47, true);
                        break;
                    case 1000:
                        setSpriteVisible(43, true);
                        setSpriteVisible(44, true);
                        setSpriteVisible(45, true);
                        attachSprite(47, 42, 15);
                        break;
                    case 2000:
                        setSpriteVisible(47, false);
                        setLimitPercent(3, 50);
                        setCursorIndex(10000);
                        break;
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, ally2.slot, 15);
                        stopThread(3);
                        aggressive = true;
                        if (!isSpriteNear(47, ally2.slot, 180))
                        {
                            applyMode(28);
                            setSpriteActive(47, false);
                            removeSpriteFlags(ally2.slot, 260);
                            processStageEvent(9, true);
                        }
                        break;
                    }
                    break;
                case 4:
                    switch (step)
                    {
                    case 0:
                        // Flag 4096 is cleared from sprites 32, 35, 41 and 42, the same targets
                        // that threads 0 to 3 attach sprite 47 to.
                        removeSpriteFlags(32, 4096);
                        removeSpriteFlags(35, 4096);
                        removeSpriteFlags(41, 4096);
                        removeSpriteFlags(42, 4096);
                        break;
                    case 1000:
                        applyMode(25);
                        // Again a 10000 span, matching the gap from this mark to the 11000 mark.
                        setCursorIndex(10000);
                        break;
                    case 11000:
                        restoreState(true);
                        focusSpriteAt(32, 0);
                        break;
                    case 12000:
                        setSpriteState(32, 1000);
                        break;
                    case 14000:
                        focusSpriteAt(41, 0);
                        break;
                    case 15000:
                        setSpriteState(41, 1000);
                        break;
                    case 17000:
                        applyMode(26);
                        removeSpriteFlags(47, 4);
                        restoreState(false);
                        resetScroll();
                        break;
                    case 18000:
                        setLimitPercent(5, 30);
                        addSpriteFlags(29, 2048);
                        addSpriteFlags(28, 2048);
                        showVictoryMessage(true);
                        // This is the same 260 = 256 | 4 mask the failure branch clears.
                        removeSpriteFlags(ally2.slot, 260);
                        completeQuest(9);
                        stopThread(4);
                        break;
                    }
                    break;
                }
                break;
            // Thread 0 stops at 1500 with restoreState(true) still in effect; this branch has no
            // matching restoreState(false).
            case 14:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        restoreState(true);
                        break;
                    case 1500:
                        setSpriteVisible(16, true);
                        focusSpriteAt(16, 150);
                        attachSprite(16, healer.slot, 15);
                        stopThread(0);
                        break;
                    }
                }
                break;
            // These quests have no scene in phase 3, so their events are ignored.
            case 15:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                break;
            case 30:
                switch (option)
                {
                case 1:
                    switch (step)
                    {
                    case 0:
                        removeSpriteFlags(77, 256);
                        restoreState(true);
                        // dialogPanel must be non-null when this mark runs.
                        activateActor(dialogPanel.slot);
                        removeSpriteFlags(dialogPanel.slot, 256);
                        focusSpriteAt(88, 0);
                        break;
                    case 1000:
                        setSpriteVisible(87, true);
                        setSpriteVisible(86, true);
                        addSpriteFlags(87, 8192);
                        addSpriteFlags(86, 8192);
                        setActorAnimation(87, 7864320);
                        setActorAnimation(86, 7864320);
                        setSpriteState(87, 500);
                        setSpriteState(86, 500);
                        break;
                    case 4000:
                        resetScroll();
                        applyMode(68);
                        break;
                    case 5000:
                        updatePlayer();
                        // The load step and the active group are set to the same value, as quest 3
                        // does with 4.
                        setLoadStep(6, 4);
                        Gangster.hasRouteTo(6);
                        restoreState(false);
                        completeQuest(30);
                        stopThread(1);
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        case 4:
            // All phase 4 scenes are handled by handleEventPhase4 with the same option and step.
            handleEventPhase4(option, step);
            break;
        // Phase 5 has no scenes, so every event is ignored.
        case 5:
            break;
        }
    }
}
