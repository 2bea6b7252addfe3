import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All fields and helpers here are static, so one set of game state is shared by the whole process.
 * The instance itself only fills the Canvas, Runnable and PlayerListener roles.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public static MIDlet midlet;
    public static boolean dirty;
    /**
     * Starts true, so the run loop is live from the first frame until something clears it.
     */
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    public static boolean loading;
    public static boolean ended = false;
    public static int[] timers = new int[3];
    public static int[] counters2 = new int[3];
    public static String[] stringTable;
    public static int currentIndex;
    public static int[] levelCounts;
    public static boolean[] soundLoaded;
    public static boolean profileFlag;
    /**
     * Each entry is a whole number shifted left by 16, so these are 2, 10, 20, 30 and 40 in 16.16
     * fixed point. computeThreshold takes midpoints between neighbouring entries, so changing one
     * value moves two caps.
     */
    public static int[] energyThresholds = {131072, 655360, 1310720, 1966080, 2621440};
    public static int[] gangPower;
    public static int[] currentValues;
    public static boolean[] gangActive;
    /**
     * This array holds one cap per gang index. Its six slots bound the gang indices that
     * computeThreshold, setLimitPercent and restoreState can use.
     */
    public static int[] rates = new int[6];
    public static boolean gangsDirty;
    public static int[] scratch;
    public static int[][] bodyGrid;

    /**
     * Each of these references starts as null. processStageEvent tests each one before reading its
     * slot, so any of them may still be null when an event arrives.
     */
    public static Gangster enemyB = null;
    public static Gangster menuSave = null;
    public static Gangster bossActor = null;
    public static Gangster bossSprite = null;
    public static Gangster hintPanel = null;
    public static Gangster dialogPanel2 = null;
    public static Gangster infoPanel = null;
    public static Gangster coinSprite = null;
    public static Gangster menuStats = null;
    public static Gangster ballSprite = null;
    public static Gangster ally2 = null;
    public static Gangster healer = null;
    public static Gangster bullet = null;
    public static Gangster attackerUnit = null;
    public static Gangster bulletSprite = null;
    public static Gangster dialogPanel = null;
    public static Gangster bannerSprite = null;
    public static Gangster bonusObj = null;
    public static Gangster activeUnit = null;
    public static Gangster escortActor = null;
    public static Gangster guardActor = null;
    public static Gangster rivalActor = null;
    public static Gangster victimActor = null;
    public static Gangster driverActor = null;
    public static Gangster witnessActor = null;
    public static Gangster thugActor = null;
    public static Gangster bait = null;
    public static Gangster endScreen = null;
    public static Gangster cursorObj = null;
    public static Gangster buttonPanel = null;
    public static Gangster exitTarget = null;
    public static Gangster gateB = null;

    public static int tier;
    public static boolean dirty2;
    /**
     * flags2 holds the same two arrays as flagSets[0] and flagSets[1], not copies, so a write
     * through either name is seen through the other.
     */
    public static boolean[][] passableN = {passableC[0], passableC[1]};
    public static boolean aggressive;
    /**
     * Each step is a quarter turn from the previous one, and the last wraps back to the first.
     * Moving the index by one modulo 4 therefore always turns in the same direction.
     */
    public static int[][] directionOffsets = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};

    public static Gangster[] sprites;
    public static Gangster player;
    public static boolean inShop;
    public static int[][] sceneData;
    public static boolean updateFlag;
    public static boolean inputLocked2;
    public static int barHeight;
    public static boolean hasTarget;
    public static int targetX;
    public static int targetY;
    public static int scrollOffset;
    public static Gangster focusActor;
    public static int savedX;
    public static int savedY;
    public static boolean[] visited;

    /**
     * Applies the stage-specific effects of event i when flag is true. It then always resets quest
     * rows back to the nearest anchor row and activates that row.
     */
    private static void processStageEvent(int i, boolean flag)
    {
        if(flag)
        {
            // Each phase has its own set of event ids, and an id not listed for the current phase
            // does nothing in this switch. The Gangster fields used below may be null, so each one
            // is tested before its slot is read. Sprite 0 only starts a move or enters a mode
            // while hasSpriteFlags(0, 2) is false.
            switch(tier)
            {
                default:
                    break;

                case 0:
                    switch(i)
                    {
                        default:
                            break;

                        case 0:
                            failMission();
                            break;

                        case 3:
                            setSpriteVisible(26, false);
                            removeSpriteFlags(64, 2048);
                            break;

                        case 4:
                            showVictoryMessage(false);
                            setSpriteVisible(26, false);
                            removeSpriteFlags(37, 4);
                            removeSpriteFlags(38, 4);
                            visited[4] = false;
                            visited[5] = false;
                            visited[6] = false;
                            visited[7] = false;
                            break;

                        case 5:
                            showVictoryMessage(false);
                            removeSpriteFlags(27, 2304);
                            break;

                        case 6:
                            showVictoryMessage(false);
                            // Events 6 and 7 here and 8 and 9 in phase 3 clear the same five
                            // loaded entries: 13, 20, 21, 25 and 26. Keep the four lists in step
                            // when one changes.
                            visited[13] = false;
                            visited[20] = false;
                            visited[21] = false;
                            visited[25] = false;
                            visited[26] = false;
                            if(enemyB != null)
                                removeSpriteFlags(enemyB.slot, 4);
                            setSpritesEnabled(true);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 3000);
                            break;

                        case 7:
                            showVictoryMessage(false);
                            visited[13] = false;
                            visited[20] = false;
                            visited[21] = false;
                            visited[25] = false;
                            visited[26] = false;
                            if(menuSave != null)
                                removeSpriteFlags(menuSave.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 3000);
                            break;

                        case 10:
                            showVictoryMessage(false);
                            break;

                        case 11:
                            showVictoryMessage(false);
                            // Both calls pass -100, which subtracts each gang's full cap from
                            // gangs 3 and 5 and marks both active.
                            setLimitPercent(3, -100);
                            setLimitPercent(5, -100);
                            removeSpriteFlags(85, 4100);
                            break;

                        case 12:
                            showVictoryMessage(false);
                            if(!hasSpriteFlags(0, 2))
                                enterMode(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 13:
                            removeSpriteFlags(52, 2048);
                            removeSpriteFlags(51, 2048);
                            showVictoryMessage(false);
                            if(!hasSpriteFlags(0, 2))
                                enterMode(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 17:
                            showVictoryMessage(false);
                            removeSpriteFlags(59, 2048);
                            if(bossSprite != null)
                                removeSpriteFlags(bossSprite.slot, 4);
                            break;

                        case 41:
                            showVictoryMessage(false);
                            break;

                        case 42:
                            if(!hasSpriteFlags(0, 2))
                                enterMode(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 43:
                            showVictoryMessage(false);
                            setPendingAction(false);
                            aggressive = true;
                            removeSpriteFlags(75, 4);
                            removeSpriteFlags(74, 4);
                            removeSpriteFlags(77, 4);
                            removeSpriteFlags(76, 4);
                            break;

                        case 45:
                            removeSpriteFlags(28, 2048);
                            break;

                        case 46:
                            showVictoryMessage(false);
                            removeSpriteFlags(47, 2048);
                            removeSpriteFlags(46, 2048);
                            if(hintPanel != null)
                                removeSpriteFlags(hintPanel.slot, 4);
                            break;

                        case 51:
                            showVictoryMessage(false);
                            break;

                        case 55:
                            showVictoryMessage(false);
                            break;

                        case 56:
                            showVictoryMessage(false);
                            break;

                        case 57:
                            showVictoryMessage(false);
                            removeSpriteFlags(31, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 3000);
                            break;

                        case 58:
                            showVictoryMessage(false);
                            removeSpriteFlags(78, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 3000);
                            break;

                        case 59:
                            showVictoryMessage(false);
                            removeSpriteFlags(79, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 3000);
                            break;

                        case 60:
                            if(dialogPanel2 != null)
                                removeSpriteFlags(dialogPanel2.slot, 4);
                            removeSpriteFlags(66, 2048);
                            showVictoryMessage(false);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 3000);
                            break;

                        case 61:
                            showVictoryMessage(false);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, sprites[0].posX, sprites[0].posY, 3000);
                            break;

                        case 62:
                            showVictoryMessage(false);
                            removeSpriteFlags(60, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, sprites[0].posX, sprites[0].posY, 3000);
                            break;

                        case 63:
                            showVictoryMessage(false);
                            removeSpriteFlags(81, 2048);
                            if(infoPanel != null)
                                removeSpriteFlags(infoPanel.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                enterMode(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 64:
                            showVictoryMessage(false);
                            if(coinSprite != null)
                                removeSpriteFlags(coinSprite.slot, 260);
                            // Unlike its neighbours, this case enters mode 0 without first
                            // checking flag 2 on sprite 0.
                            enterMode(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 72:
                            showVictoryMessage(false);
                            break;

                        case 73:
                            showVictoryMessage(false);
                            if(menuStats != null)
                                removeSpriteFlags(menuStats.slot, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, sprites[0].posX, sprites[0].posY, 3000);
                            break;

                        case 74:
                            showVictoryMessage(false);
                            setSpritesEnabled(true);
                            removeSpriteFlags(49, 2048);
                            removeSpriteFlags(50, 2048);
                            if(ballSprite != null)
                                removeSpriteFlags(ballSprite.slot, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, sprites[0].posX, sprites[0].posY, 3000);
                            break;
                    }
                    break;

                case 1:
                    switch(i)
                    {
                        default:
                            break;

                        case 26:
                            showVictoryMessage(false);
                            removeSpriteFlags(15, 2048);
                            break;

                        case 27:
                            showVictoryMessage(false);
                            removeSpriteFlags(29, 2048);
                            removeSpriteFlags(31, 2048);
                            if(bannerSprite != null)
                                removeSpriteFlags(bannerSprite.slot, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 53:
                            showVictoryMessage(false);
                            break;

                        case 69:
                            showVictoryMessage(false);
                            removeSpriteFlags(47, 2048);
                            removeSpriteFlags(6, 4);
                            if(bonusObj != null)
                                removeSpriteFlags(bonusObj.slot, 260);
                            addSpriteFlags(32, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 70:
                            showVictoryMessage(false);
                            removeSpriteFlags(49, 4);
                            removeSpriteFlags(48, 4);
                            removeSpriteFlags(39, 4);
                            removeSpriteFlags(50, 4);
                            removeSpriteFlags(51, 4);
                            removeSpriteFlags(53, 4);
                            removeSpriteFlags(54, 4);
                            removeSpriteFlags(55, 4);
                            removeSpriteFlags(56, 4);
                            removeSpriteFlags(57, 4);
                            removeSpriteFlags(47, 2048);
                            removeSpriteFlags(6, 4);
                            aggressive = true;
                            addSpriteFlags(28, 2048);
                            addSpriteFlags(32, 2048);
                            break;

                        case 75:
                            showVictoryMessage(false);
                            removeSpriteFlags(74, 2048);
                            if(escortActor != null)
                                removeSpriteFlags(escortActor.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 76:
                            showVictoryMessage(false);
                            removeSpriteFlags(34, 2048);
                            if(guardActor != null)
                                removeSpriteFlags(guardActor.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 77:
                            showVictoryMessage(false);
                            if(rivalActor != null)
                                removeSpriteFlags(rivalActor.slot, 260);
                            removeSpriteFlags(78, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;
                    }
                    break;

                case 2:
                    switch(i)
                    {
                        default:
                            break;

                        case 33:
                            showVictoryMessage(false);
                            removeSpriteFlags(42, 2304);
                            break;

                        case 34:
                            showVictoryMessage(false);
                            removeSpriteFlags(43, 4100);
                            if(!hasSpriteFlags(0, 2))
                                enterMode(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 35:
                            showVictoryMessage(false);
                            aggressive = true;
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            removeSpriteFlags(44, 4);
                            removeSpriteFlags(45, 4);
                            if(!hasSpriteFlags(0, 2))
                                enterMode(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 36:
                            showVictoryMessage(false);
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            removeSpriteFlags(44, 4);
                            removeSpriteFlags(45, 4);
                            removeSpriteFlags(43, 4);
                            if(!hasSpriteFlags(0, 2))
                                enterMode(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 37:
                            setPendingAction(false);
                            // Unlike most events in this switch, no applyResult call is made here,
                            // only the pending action is cleared and flags removed.
                            removeSpriteFlags(19, 16396);
                            break;

                        case 38:
                            showVictoryMessage(false);
                            // This test reads endScreen's flags before the removal below, whose
                            // value 260 is 256 + 4, so it sees them as they were on entry. The
                            // null test comes first because endScreen's slot is read in the same
                            // condition.
                            if(!hasSpriteFlags(0, 2) && endScreen != null && hasSpriteFlags(endScreen.slot, 256))
                                beginMoveTo(2, sprites[0].posX, sprites[0].posY, 3000);
                            removeSpriteFlags(53, 2048);
                            if(endScreen != null)
                                removeSpriteFlags(endScreen.slot, 260);
                            break;

                        case 39:
                            setSpriteVisible(56, false);
                            setSpriteVisible(58, false);
                            setSpriteVisible(60, false);
                            setSpriteVisible(59, false);
                            showVictoryMessage(false);
                            break;

                        case 40:
                            aggressive = true;
                            removeSpriteFlags(68, 4);
                            removeSpriteFlags(70, 4);
                            removeSpriteFlags(69, 4);
                            if(!hasSpriteFlags(0, 2))
                                enterMode(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 47:
                            showVictoryMessage(false);
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            removeSpriteFlags(73, 2048);
                            if(cursorObj != null)
                                removeSpriteFlags(cursorObj.slot, 4);
                            break;

                        case 48:
                            // The screen is set to -1 and the scroll cleared before the result is
                            // applied. The scroll reset is skipped while dirty3 is set.
                            setScreen(-1);
                            resetScroll();
                            showVictoryMessage(false);
                            aggressive = true;
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            if(buttonPanel != null)
                                removeSpriteFlags(buttonPanel.slot, 4);
                            break;

                        case 49:
                            showVictoryMessage(false);
                            aggressive = true;
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            removeSpriteFlags(92, 4);
                            break;

                        case 50:
                            showVictoryMessage(false);
                            break;

                        case 65:
                            showVictoryMessage(false);
                            removeSpriteFlags(42, 2048);
                            setSpriteVisible(40, false);
                            setSpriteVisible(41, false);
                            if(exitTarget != null)
                                removeSpriteFlags(exitTarget.slot, 260);
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            break;

                        case 66:
                            showVictoryMessage(false);
                            removeSpriteFlags(33, 2048);
                            removeSpriteFlags(32, 2048);
                            if(gateB != null)
                                removeSpriteFlags(gateB.slot, 260);
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            break;
                    }
                    break;

                case 3:
                    switch(i)
                    {
                        default:
                            break;

                        case 8:
                            showVictoryMessage(false);
                            visited[13] = false;
                            visited[20] = false;
                            visited[21] = false;
                            visited[25] = false;
                            visited[26] = false;
                            removeSpriteFlags(58, 2048);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 9:
                            showVictoryMessage(false);
                            setSpriteVisible(28, true);
                            setSpriteVisible(29, true);
                            setSpriteVisible(47, false);
                            removeSpriteFlags(32, 4);
                            removeSpriteFlags(41, 4);
                            removeSpriteFlags(47, 4);
                            if(ally2 != null)
                                removeSpriteFlags(ally2.slot, 4);
                            aggressive = true;
                            visited[13] = false;
                            visited[20] = false;
                            visited[21] = false;
                            visited[25] = false;
                            visited[26] = false;
                            setCursorIndex(-1);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            setSpritesEnabled(true);
                            break;

                        case 14:
                            showVictoryMessage(false);
                            if(healer != null)
                                removeSpriteFlags(healer.slot, 4);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 15:
                            showVictoryMessage(false);
                            setSpritesEnabled(true);
                            if(bullet != null)
                                removeSpriteFlags(bullet.slot, 4);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 16:
                            showVictoryMessage(false);
                            if(attackerUnit != null)
                                removeSpriteFlags(attackerUnit.slot, 4);
                            setSpriteVisible(28, true);
                            setSpriteVisible(29, true);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 19:
                            removeSpriteFlags(49, 268);
                            showVictoryMessage(false);
                            break;

                        case 21:
                            removeSpriteFlags(54, 2048);
                            removeSpriteFlags(53, 4100);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(3, sprites[89].posX, sprites[89].posY, 3000);
                            break;

                        case 22:
                            showVictoryMessage(false);
                            if(bulletSprite != null)
                                removeSpriteFlags(bulletSprite.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(3, sprites[89].posX, sprites[89].posY, 3000);
                            break;

                        case 30:
                            showVictoryMessage(false);
                            removeSpriteFlags(77, 4356);
                            setSpriteVisible(77, false);
                            aggressive = true;
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            if(dialogPanel != null)
                                removeSpriteFlags(dialogPanel.slot, 256);
                            break;

                        case 31:
                            showVictoryMessage(false);
                            removeSpriteFlags(77, 4356);
                            aggressive = true;
                            break;
                    }
                    break;

                case 4:
                    switch(i)
                    {
                        default:
                            break;

                        case 28:
                            showVictoryMessage(false);
                            removeSpriteFlags(43, 4);
                            removeSpriteFlags(41, 2048);
                            removeSpriteFlags(42, 2048);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 29:
                            showVictoryMessage(false);
                            setSpriteVisible(43, false);
                            aggressive = true;
                            applyMode(67);
                            addSpriteFlags(30, 2048);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(27, 2048);
                            addSpriteFlags(28, 2048);
                            if(driverActor != null)
                                removeSpriteFlags(driverActor.slot, 256);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 67:
                            showVictoryMessage(false);
                            if(witnessActor != null)
                                removeSpriteFlags(witnessActor.slot, 260);
                            addSpriteFlags(30, 2048);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(27, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 68:
                            showVictoryMessage(false);
                            if(thugActor != null)
                                removeSpriteFlags(thugActor.slot, 260);
                            addSpriteFlags(30, 2048);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(27, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 79:
                            showVictoryMessage(false);
                            setSpriteVisible(46, false);
                            setSpriteVisible(49, false);
                            setSpriteVisible(47, false);
                            setSpriteVisible(48, false);
                            setSpriteVisible(56, false);
                            setSpriteVisible(57, false);
                            setSpriteVisible(55, false);
                            setSpriteVisible(54, false);
                            setSpriteVisible(52, false);
                            setSpriteVisible(53, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpriteVisible(29, true);
                            setSpriteVisible(30, true);
                            setSpriteVisible(28, true);
                            setSpriteVisible(27, true);
                            // These indices require loaded to have at least 158 entries.
                            visited[155] = false;
                            visited[156] = false;
                            visited[157] = false;
                            removeSpriteFlags(58, 2048);
                            removeSpriteFlags(59, 4);
                            removeSpriteFlags(56, 4);
                            removeSpriteFlags(57, 4);
                            removeSpriteFlags(55, 4);
                            removeSpriteFlags(54, 4);
                            removeSpriteFlags(52, 4);
                            removeSpriteFlags(53, 4);
                            setSpritesEnabled(true);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(4, sprites[0].posX, sprites[0].posY, 2500);
                            break;

                        case 80:
                            showVictoryMessage(false);
                            visited[155] = false;
                            visited[156] = false;
                            visited[157] = false;
                            removeSpriteFlags(58, 2048);
                            removeSpriteFlags(59, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(4, sprites[0].posX, sprites[0].posY, 2500);
                            break;

                        case 81:
                            showVictoryMessage(false);
                            setSpritesEnabled(true);
                            removeSpriteFlags(44, 2048);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(4, sprites[0].posX, sprites[0].posY, 2500);
                            break;

                        case 82:
                            showVictoryMessage(false);
                            setSpriteVisible(68, false);
                            setSpriteVisible(69, false);
                            setSpriteVisible(74, false);
                            setSpriteVisible(76, false);
                            setSpriteVisible(75, false);
                            setSpritesEnabled(true);
                            setSpriteVisible(65, false);
                            setSpriteVisible(71, false);
                            removeSpriteFlags(44, 2048);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(4, sprites[0].posX, sprites[0].posY, 2500);
                            break;

                        case 83:
                            showVictoryMessage(false);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(4, sprites[0].posX, sprites[0].posY, 2500);
                            break;

                        case 84:
                            showVictoryMessage(false);
                            setSpriteVisible(28, true);
                            aggressive = true;
                            removeSpriteFlags(81, 2048);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(4, sprites[0].posX, sprites[0].posY, 2500);
                            break;

                        case 85:
                            showVictoryMessage(false);
                            setSpriteVisible(28, true);
                            aggressive = true;
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(4, sprites[0].posX, sprites[0].posY, 2500);
                            break;
                    }
                    break;

            }
        }
        // walk back from the given entry to the nearest one whose third column is set
        int j;
        // The row where the walk stops is reset too, and then it is activated. If no row from i
        // down to 0 has a non-zero third column, the loop ends with j at -1 and activateQuest
        // receives -1. A negative i skips the loop and is passed through unchanged. i must be
        // below bodyGrid.length.
        for(j = i; j >= 0; j--)
        {
            resetQuest(j);
            if(0 != bodyGrid[j][2])
                break;
        }

        // This runs on every call: when flag is false, and also for a phase or event id that the
        // switch above does not handle.
        activateQuest(j);
    }

    /**
     * A set dirty3 makes this whole method do nothing. The same guard sits in focusSpriteAt,
     * resetScroll, applyMode, showNumberedMessage and setLimitPercent. setPendingAction and
     * setMuted always write.
     */
    private static void restoreState(boolean flag)
    {
        if(dirty2)
        {
            return;
        } else
        {
            if(flag)
            {
                barHeight = 0;
                updateFlag = true;
                inputLocked2 = true;

                // Gangster.selected is retargeted only while the player is idle. The player is
                // always retargeted.
                retargetObjects(player, null);
                if(player.isIdle())
                    retargetObjects(Gangster.selected, null);

                // This snapshot is what a later restoreState(false) reads back, so a false call
                // depends on an earlier true call. currentValues must be at least as long as
                // gangPower. The restore loop indexes gangActive and the six-slot counters3 with
                // the same index as currentValues.
                System.arraycopy(gangPower, 0, currentValues, 0, gangPower.length);
                for(int j = 0; j < gangActive.length; j++)
                    gangActive[j] = false;

                resetGangs();
            } else
            {
                updateFlag = false;
                for(int i = 0; i < currentValues.length; i++)
                    if(!gangActive[i])
                        gangPower[i] = Math.min(rates[i], currentValues[i]);

                return;
            }
        }
    }

    private static void focusSpriteAt(int i, int j)
    {
        if(dirty2)
            return;
        hasTarget = true;
        // i is not range-checked here, so it must be a valid index into sprites.
        focusActor = sprites[i];
        // The whole-unit offset is shifted into 16.16 fixed point, so j = 3 gives 196608.
        scrollOffset = j << 16;
        updateCamera();
        // The camera position is saved only after updateCamera has run, so savedX and savedY hold
        // the updated position. They are written only for a zero offset.
        if(0 == j)
        {
            savedX = targetX;
            savedY = targetY;
        }
    }

    private static void resetScroll()
    {
        if(dirty2)
            return;
        else
            clearScroll();
    }

    /**
     * Sets the camera target to the focused sprite's position in 16.16 fixed point, the same form
     * as savedX and savedY.
     */
    private static void updateCamera()
    {
        targetX = focusActor.posX << 16;
        targetY = focusActor.posY << 16;
    }

    /**
     * Ends the scripted camera move, so the camera follows the controlled actor again.
     */
    private static void clearScroll()
    {
        hasTarget = false;
    }

    /**
     * Shows script message i once: visited[i] marks it as shown until a script clears it. Row i of
     * sceneData holds the speaker's text id, the portrait frame (-1 none) and the message text id.
     */
    private static void selectMode(int i)
    {
        if(visited[i])
            return;
        visited[i] = true;
        int[] row = sceneData[i];
        addMessage(stringTable[row[0]], stringTable[row[2]], row[1]);
    }

    private static void applyMode(int i)
    {
        if(dirty2)
        {
            return;
        } else
        {
            selectMode(i);
            return;
        }
    }

    private static void setPendingAction(boolean flag)
    {
        inShop = flag;
    }

    private static void showNumberedMessage(int i)
    {
        if(dirty2)
            return;
        // Negative amounts are subtracted with no popup. Zero and positive amounts are added and
        // announced as stringTable[160] followed by the number. For Integer.MIN_VALUE, -i is still
        // negative.
        if(i < 0)
        {
            subtractScore(-i);
            return;
        } else
        {
            addToTotal(i);
            queuePopup((new StringBuffer()).append(stringTable[160]).append(i).toString());
            return;
        }
    }

    private static void computeThreshold(int i, int j)
    {
        // The level argument is one-based. After the decrement, only 1 to 5 pick a threshold.
        // Zero, negatives and anything above 5 leave counters3[i] exactly as it was.
        j--;
        if(j >= 0 && j < energyThresholds.length)
            if(j == energyThresholds.length - 1)
                rates[i] = 3276800;
            else
                rates[i] = energyThresholds[j + 1] + energyThresholds[j] >> 1;
    }

    private static void setLimitPercent(int i, int j)
    {
        if(dirty2)
        {
            return;
        } else
        {
            // With j = -100 the change is exactly minus the cap: a cap of 655360 adds -655360. The
            // largest cap, 3276800, times 100 still fits in an int. Integer division truncates
            // toward zero, so 33 percent of 131072 gives 43253.
            addGangPower(i, rates[i] * j / 100);
            // Marking the gang active stops a later restoreState(false) from overwriting the power
            // that was just adjusted.
            gangActive[i] = true;
            return;
        }
    }

    private static void setMuted(boolean flag)
    {
        // Passing true clears gangsDirty and passing false sets it.
        gangsDirty = !flag;
    }

}
