import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * A Canvas that also runs as a Runnable and receives media Player events through PlayerListener.
 * The quest scripting state lives in static fields, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean paused;
    public static boolean musicOn = true;
    public static int[] timers = new int[3];
    public static int[] counters2 = new int[3];
    public static int[] rates = new int[6];
    public static int[][] flagTable;
    public static int[] scratch;
    /**
     * These sprite references start null. runPhase reads a sprite's slot only after checking that
     * the reference is not null.
     */
    public static Gangster dialogPanel2 = null;
    public static Gangster bulletSprite = null;
    public static Gangster bossSprite2 = null;
    public static Gangster rivalActor = null;
    public static Gangster timerSprite2 = null;
    public static Gangster messageSprite = null;
    public static Gangster hudSprite = null;
    public static Gangster endScreen = null;
    /**
     * runPhase uses this as the level selector. Levels 0 to 4 have scripted steps, while 5 and any
     * other value run nothing.
     */
    public static int tier;
    /**
     * This array has sixteen slots, and runPhase only ever zeroes indexes 0 to 4.
     */
    public static int[] timers2 = new int[16];
    /**
     * runPhase only ever sets this to true and never clears it.
     */
    public static boolean aggressive;
    public static boolean active = true;
    /**
     * runPhase only ever clears this, at steps 37 and 43.
     */
    public static boolean inShop;

    // Runs the scripted actions for the given step of the current level.
    private static void runPhase(int phase) {
        // The outer switch reads the static GameCanvas.tier as the level and each inner switch
        // reads the parameter phase as the step.
        // Every step number handled here appears under one level only, so a step does nothing
        // unless the static tier holds its level.
        switch (GameCanvas.tier) {
            case 0:
                switch (phase) {
                    case 0:
                        activateQuest(1);
                        // setSpritesEnabled is only ever called with true in runPhase, here and at
                        // steps 5, 15, 74, 79, 81 and 82.
                        setSpritesEnabled(true);
                        setMuted(true);
                        aggressive = true;
                        // active starts as true; runPhase sets it only here, by step 0 of level
                        // 0.
                        active = true;
                        removeSpriteFlags(45, 0x800);
                        removeSpriteFlags(82, 0x800);
                        break;
                    case 1:
                        setSpriteVisible(46, true);
                        setSpriteVisible(47, true);
                        setSpriteVisible(49, true);
                        setSpriteVisible(50, true);
                        setSpriteVisible(51, true);
                        setSpriteVisible(52, true);
                        activateQuest(2);
                        // Timer slot 0 is restarted together with the new quest. Steps 44, 45, 51
                        // and 61 do the same.
                        timers2[0] = 0;
                        break;
                    case 2:
                        activateQuest(3);
                        break;
                    case 3:
                        removeSpriteFlags(64, 0x800);
                        setSpriteVisible(26, false);
                        activateQuest(4);
                        break;
                    case 4:
                        activateQuest(5);
                        break;
                    case 5:
                        setSpritesEnabled(true);
                        activateQuest(6);
                        // 0x900 is 0x800 | 0x100, so both bits go to removeSpriteFlags in one
                        // call.
                        removeSpriteFlags(27, 0x900);
                        break;
                    case 6:
                        activateQuest(7);
                        setSpriteVisible(54, false);
                        break;
                    // This step calls no activateQuest, so the quest set by step 6 stays current.
                    // Step 7 only removes flag 0x800 from sprites 52 and 51, as steps 13, 18, 25,
                    // 46, 52 and 64 do for their own pairs.
                    case 7:
                        removeSpriteFlags(52, 0x800);
                        removeSpriteFlags(51, 0x800);
                        break;
                    case 10:
                        // 0xc is 0x8 | 0x4. Step 12 later passes only 0x4 for the same sprite 26.
                        removeSpriteFlags(26, 0xc);
                        activateQuest(11);
                        break;
                    case 11:
                        activateQuest(12);
                        // 0x1004 is 0x1000 | 0x4.
                        removeSpriteFlags(85, 0x1004);
                        break;
                    case 12:
                        removeSpriteFlags(26, 0x4);
                        activateQuest(13);
                        break;
                    case 13:
                        removeSpriteFlags(52, 0x800);
                        removeSpriteFlags(51, 0x800);
                        break;
                    case 17:
                        // Steps 17 and 9 pass 100, step 36 passes 150, and the later quest steps
                        // pass 200 or 250.
                        showNumberedMessage(100);
                        activateQuest(18);
                        setSpriteVisible(51, true);
                        setSpriteVisible(52, true);
                        setSpriteVisible(50, true);
                        setSpriteVisible(49, true);
                        setSpriteVisible(49, true);
                        setSpriteVisible(47, true);
                        setSpriteVisible(46, true);
                        // Step 16 in level 3 also calls markTableDone(2), so either level can mark
                        // this entry.
                        markTableDone(2);
                        break;
                    case 18:
                        removeSpriteFlags(51, 0x800);
                        removeSpriteFlags(52, 0x800);
                        break;
                    case 24:
                        removeSpriteFlags(26, 0xc);
                        activateQuest(25);
                        break;
                    case 25:
                        removeSpriteFlags(49, 0x800);
                        removeSpriteFlags(50, 0x800);
                        break;
                    case 41:
                        activateQuest(42);
                        break;
                    case 42:
                        activateQuest(43);
                        break;
                    case 43:
                        // inShop is cleared before quest 44 is activated, just as step 37
                        // clears it before quest 38.
                        inShop = false;
                        aggressive = true;
                        activateQuest(44);
                        showNumberedMessage(250);
                        // Each markTableDone index appears once in runPhase except 2, which steps
                        // 17 and 16 both use.
                        markTableDone(8);
                        break;
                    case 44:
                        activateQuest(45);
                        timers2[0] = 0;
                        break;
                    case 45:
                        setSpriteVisible(26, false);
                        removeSpriteFlags(28, 0x800);
                        activateQuest(46);
                        timers2[0] = 0;
                        break;
                    case 46:
                        removeSpriteFlags(47, 0x800);
                        removeSpriteFlags(46, 0x800);
                        break;
                    case 51:
                        removeSpriteFlags(15, 0xc);
                        activateQuest(52);
                        timers2[0] = 0;
                        break;
                    case 52:
                        removeSpriteFlags(49, 0x800);
                        removeSpriteFlags(50, 0x800);
                        break;
                    case 55:
                        showNumberedMessage(200);
                        activateQuest(56);
                        markTableDone(13);
                        markTableDone(14);
                        break;
                    case 56:
                        removeSpriteFlags(15, 0xc);
                        activateQuest(57);
                        // Only timer slot 2 is cleared here, not slot 0 as in the neighbouring
                        // steps.
                        timers2[2] = 0;
                        break;
                    case 57:
                        removeSpriteFlags(31, 0x1004);
                        activateQuest(58);
                        break;
                    case 58:
                        activateQuest(59);
                        break;
                    case 59:
                        activateQuest(60);
                        break;
                    case 60:
                        showNumberedMessage(200);
                        removeSpriteFlags(66, 0x800);
                        activateQuest(61);
                        // The slot is read only when dialogPanel2 is set, so this step still
                        // activates quest 61 when there is no timer sprite.
                        if (dialogPanel2 != null) {
                            removeSpriteFlags(dialogPanel2.slot, 0x4);
                        }
                        break;
                    case 61:
                        removeSpriteFlags(15, 0xc);
                        activateQuest(62);
                        timers2[0] = 0;
                        break;
                    case 62:
                        activateQuest(63);
                        break;
                    case 63:
                        activateQuest(64);
                        removeSpriteFlags(81, 0x800);
                        break;
                    case 64:
                        removeSpriteFlags(47, 0x800);
                        removeSpriteFlags(46, 0x800);
                        break;
                    case 72:
                        removeSpriteFlags(15, 0xc);
                        activateQuest(73);
                        break;
                    case 73:
                        removeSpriteFlags(15, 0xc);
                        removeSpriteFlags(66, 0x800);
                        activateQuest(74);
                        break;
                    case 74:
                        removeSpriteFlags(49, 0x800);
                        removeSpriteFlags(50, 0x800);
                        setSpritesEnabled(true);
                        break;
                    // Step numbers with no case here fall through without changing any state.
                    default:
                        break;
                }
                break;
            case 1:
                switch (phase) {
                    case 26:
                        removeSpriteFlags(15, 0x800);
                        activateQuest(27);
                        break;
                    case 27:
                        removeSpriteFlags(29, 0x800);
                        removeSpriteFlags(31, 0x800);
                        break;
                    case 53:
                        activateQuest(54);
                        setSpriteVisible(34, true);
                        break;
                    case 54:
                        removeSpriteFlags(32, 0x800);
                        removeSpriteFlags(28, 0x800);
                        break;
                    case 69:
                        activateQuest(70);
                        markTableDone(9);
                        break;
                    case 70:
                        activateQuest(71);
                        aggressive = true;
                        markTableDone(10);
                        break;
                    case 71:
                        removeSpriteFlags(32, 0x800);
                        removeSpriteFlags(28, 0x800);
                        break;
                    case 75:
                        activateQuest(76);
                        break;
                    case 76:
                        activateQuest(77);
                        break;
                    case 77:
                        showNumberedMessage(200);
                        activateQuest(78);
                        removeSpriteFlags(78, 0x4);
                        // The first argument matches the enclosing level. Steps 49, 31 and 85 pass
                        // 2, 3 and 4 inside levels 2, 3 and 4.
                        refreshTimers(1, 0);
                        markTableDone(11);
                        // Step 77 passes 5 here, and step 49 in level 2 passes 4.
                        markDone(5);
                        // This is guarded like dialogPanel2 in level 0, so a null rivalActor
                        // skips only this flag removal.
                        if (rivalActor != null) {
                            // 0x104 is 0x100 | 0x4.
                            removeSpriteFlags(rivalActor.slot, 0x104);
                        }
                        break;
                    case 78:
                        removeSpriteFlags(29, 0x800);
                        removeSpriteFlags(31, 0x800);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case 33:
                        activateQuest(34);
                        removeSpriteFlags(42, 0x900);
                        break;
                    case 34:
                        activateQuest(35);
                        removeSpriteFlags(43, 0x1004);
                        break;
                    case 35:
                        activateQuest(36);
                        removeSpriteFlags(63, 0x800);
                        aggressive = true;
                        removeSpriteFlags(44, 0x4);
                        removeSpriteFlags(45, 0x4);
                        setSpriteVisible(63, false);
                        break;
                    case 36:
                        activateQuest(37);
                        markTableDone(3);
                        showNumberedMessage(150);
                        removeSpriteFlags(43, 0x4);
                        setSpriteVisible(32, true);
                        setSpriteVisible(33, true);
                        setSpriteVisible(35, true);
                        setSpriteVisible(34, true);
                        break;
                    case 37:
                        inShop = false;
                        activateQuest(38);
                        // 0x400c is 0x4000 | 0x8 | 0x4.
                        removeSpriteFlags(19, 0x400c);
                        removeSpriteFlags(9, 0x1004);
                        break;
                    case 38:
                        showNumberedMessage(200);
                        activateQuest(39);
                        markTableDone(7);
                        removeSpriteFlags(53, 0x800);
                        // A null endScreen skips only this removal, and quest 39 is still
                        // activated.
                        if (endScreen != null) {
                            removeSpriteFlags(endScreen.slot, 0x104);
                        }
                        break;
                    case 39:
                        setSpriteVisible(56, false);
                        setSpriteVisible(58, false);
                        setSpriteVisible(60, false);
                        setSpriteVisible(59, false);
                        activateQuest(40);
                        break;
                    case 40:
                        aggressive = true;
                        setSpriteVisible(71, false);
                        showNumberedMessage(200);
                        activateQuest(41);
                        // Step 40 clears timer slots 1 to 4 together and leaves slot 0 as it is.
                        timers2[1] = 0;
                        timers2[2] = 0;
                        timers2[3] = 0;
                        timers2[4] = 0;
                        break;
                    case 47:
                        removeSpriteFlags(73, 0x800);
                        activateQuest(48);
                        break;
                    case 48:
                        activateQuest(49);
                        aggressive = true;
                        break;
                    case 49:
                        showNumberedMessage(250);
                        markTableDone(12);
                        markDone(4);
                        removeSpriteFlags(92, 0x4);
                        activateQuest(50);
                        refreshTimers(2, 0);
                        aggressive = true;
                        break;
                    case 50:
                        removeSpriteFlags(34, 0x800);
                        removeSpriteFlags(35, 0x800);
                        break;
                    case 65:
                        activateQuest(66);
                        break;
                    case 66:
                        removeSpriteFlags(33, 0x800);
                        removeSpriteFlags(32, 0x800);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (phase) {
                    case 8:
                        removeSpriteFlags(58, 0x800);
                        activateQuest(9);
                        break;
                    case 9:
                        setSpriteVisible(28, true);
                        setSpriteVisible(29, true);
                        activateQuest(10);
                        showNumberedMessage(100);
                        aggressive = true;
                        setSpriteVisible(32, false);
                        setSpriteVisible(35, false);
                        setSpriteVisible(41, false);
                        setSpriteVisible(42, false);
                        break;
                    case 14:
                        removeSpriteFlags(74, 0x800);
                        activateQuest(15);
                        break;
                    case 15:
                        activateQuest(16);
                        setSpritesEnabled(true);
                        break;
                    case 16:
                        removeSpriteFlags(29, 0x800);
                        removeSpriteFlags(28, 0x800);
                        markTableDone(2);
                        break;
                    case 19:
                        // 0x10c is 0x100 | 0x8 | 0x4. Step 20 then passes 0xc for sprite 49,
                        // leaving out the 0x100 bit.
                        removeSpriteFlags(49, 0x10c);
                        activateQuest(20);
                        break;
                    case 20:
                        activateQuest(21);
                        removeSpriteFlags(49, 0xc);
                        break;
                    case 21:
                        removeSpriteFlags(53, 0x1004);
                        activateQuest(22);
                        aggressive = true;
                        break;
                    case 22:
                        showNumberedMessage(200);
                        // A null bulletSprite skips only the 0x100 removal, and quest 23 is still
                        // activated.
                        if (bulletSprite != null) {
                            removeSpriteFlags(bulletSprite.slot, 0x100);
                        }
                        activateQuest(23);
                        break;
                    case 23:
                        removeSpriteFlags(29, 0x800);
                        removeSpriteFlags(28, 0x800);
                        break;
                    case 30:
                        activateQuest(31);
                        removeSpriteFlags(77, 0x1004);
                        break;
                    case 31:
                        removeSpriteFlags(76, 0x4);
                        aggressive = true;
                        showNumberedMessage(250);
                        activateQuest(32);
                        refreshTimers(3, 0);
                        markTableDone(1);
                        break;
                    case 32:
                        removeSpriteFlags(29, 0x800);
                        removeSpriteFlags(28, 0x800);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (phase) {
                    case 28:
                        activateQuest(29);
                        removeSpriteFlags(42, 0x800);
                        break;
                    // Step 29 is an explicit no-op, which behaves the same as an unlisted step.
                    case 29:
                        break;
                    case 67:
                        activateQuest(68);
                        break;
                    case 68:
                        removeSpriteFlags(30, 0x800);
                        removeSpriteFlags(29, 0x800);
                        break;
                    case 79:
                        activateQuest(80);
                        setSpriteVisible(29, true);
                        setSpriteVisible(30, true);
                        setSpriteVisible(28, true);
                        setSpriteVisible(27, true);
                        setSpritesEnabled(true);
                        markTableDone(15);
                        break;
                    case 80:
                        activateQuest(81);
                        break;
                    case 81:
                        activateQuest(82);
                        setSpritesEnabled(true);
                        removeSpriteFlags(44, 0x800);
                        break;
                    case 82:
                        activateQuest(83);
                        setSpriteVisible(68, false);
                        setSpriteVisible(69, false);
                        setSpriteVisible(74, false);
                        setSpriteVisible(76, false);
                        setSpriteVisible(75, false);
                        setSpritesEnabled(true);
                        setSpriteVisible(65, false);
                        setSpriteVisible(71, false);
                        removeSpriteFlags(44, 0x800);
                        break;
                    case 83:
                        activateQuest(84);
                        break;
                    case 84:
                        activateQuest(85);
                        break;
                    case 85:
                        setSpriteVisible(28, true);
                        aggressive = true;
                        refreshTimers(4, 0);
                        // Step 85 activates no further quest and ends the level 4 script with
                        // freePendingCombo(true).
                        freePendingCombo(true);
                        break;
                    default:
                        break;
                }
                break;
            // Level 5 has no scripted steps, so every step number is ignored here.
            case 5:
                break;
            default:
                break;
        }
    }
}
