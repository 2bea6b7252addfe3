import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that also runs as a Runnable and listens to media players. All of the state shown here
 * is static and shared by every instance, with instance and midlet as the entry points.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static MIDlet midlet;
    public static GameCanvas instance;
    public static boolean busy;
    public static boolean dirty;
    public static boolean musicOn = true;
    public static int[] timers = new int[3];
    public static int frameCounter;
    public static short[][][] mapTiles;
    public static int[] levelCounts;
    public static short[][][] tileClip;
    public static int frame;
    public static int[] gangPower;
    public static int[] scratch;
    public static boolean menuOpen;
    public static Gangster enemyB = null;
    public static Gangster bossActor = null;
    public static Gangster menuHelp = null;
    public static Gangster bossSprite = null;
    public static Gangster hintPanel = null;
    public static Gangster infoPanel = null;
    public static Gangster ally2 = null;
    public static Gangster healer = null;
    public static Gangster attackerUnit = null;
    public static Gangster bulletSprite = null;
    public static Gangster focus = null;
    public static Gangster bannerSprite = null;
    public static Gangster bonusObj = null;
    public static Gangster activeUnit = null;
    public static Gangster escortActor = null;
    public static Gangster guardActor = null;
    public static Gangster rivalActor = null;
    public static Gangster witnessActor = null;
    public static Gangster thugActor = null;
    public static Gangster keySprite = null;
    public static Gangster ally = null;
    public static Gangster cursorObj = null;
    public static Gangster buttonPanel = null;
    public static Gangster exitTarget = null;
    public static Gangster gateB = null;
    public static int tier;
    public static int[] timers2 = new int[16];
    /**
     * flags2 holds passableA's own row arrays, not copies, so a write through flags2[0] or
     * flags2[1] changes passableA as well. passableA and both of its rows must exist before this
     * initializer runs, or class setup fails.
     */
    public static boolean[][] passableG = new boolean[][]{passableA[0], passableA[1]};
    public static int flags;
    public static String message;
    public static StringBuffer inputBuffer;
    public static long startTime;
    public static short tileHeight;
    public static Gangster[] sprites;
    public static Gangster player;
    public static int cameraMode;
    public static int focusIndex;
    public static int cashTotal;
    public static Gangster currentActor;


    /**
     * Routes a key press first by tier, then by the quest findActiveQuest reports. Most quests
     * pair with handleKeyRelease: the press clears bit 4 on the key's sprite and shows helper
     * sprites or gives them 2048, and the release sets bit 4 back and undoes the rest. A key the
     * active quest does not name changes no sprite, but it still reaches updateQuestState.
     */
    public static void handleKeyPress(int key) {
        int keyCode;
        switch (tier) {
            case 0:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 0:
                        // Quest 0 acts on a press only while menuOpen is set. Clearing it at the
                        // end means further presses do nothing until the flag is set again.
                        if (menuOpen) {
                            timers2[0] = 0;
                            applyMode(177);
                            addSpriteFlags(0, 256);
                            menuOpen = false;
                        }
                        break;
                    case 3:
                        int code3 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code3, 4);
                            addSpriteFlags(64, 2048);
                        }
                        break;
                    case 6:
                        int code4 = keyCode;
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(code4, 4);
                            // 65792 is 0x10100, meaning 256 and 0x10000 are set in one call.
                            addSpriteFlags(code4, 65792);
                            completeQuest(6);
                        }
                        // This runs for any key while quest 6 is active, matched or not.
                        enemyB = findPlayer();
                        break;
                    case 7:
                        int code5 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code5, 4);
                            setSpriteVisible(52, true);
                            addSpriteFlags(52, 2048);
                            setSpriteVisible(51, true);
                            addSpriteFlags(51, 2048);
                        }
                        break;
                    case 11:
                        if (85 == keyCode) {
                            addSpriteFlags(85, 256);
                            setLimitPercent(3, 50);
                            setLimitPercent(5, 50);
                            completeQuest(11);
                        }
                        break;
                    case 12:
                        // bossActor, menuHelp and the other Gangster fields read through .slot
                        // start out null. Each must be assigned before its quest becomes active,
                        // or this handler throws NullPointerException.
                        if (bossActor.slot == keyCode) {
                            removeSpriteFlags(bossActor.slot, 4);
                            addSpriteFlags(26, 4);
                        }
                        break;
                    case 13:
                        if (menuHelp.slot == keyCode) {
                            setSpriteVisible(52, true);
                            addSpriteFlags(52, 2048);
                            setSpriteVisible(51, true);
                            addSpriteFlags(51, 2048);
                            removeSpriteFlags(menuHelp.slot, 4);
                        }
                        break;
                    case 17:
                        if (bossSprite.slot == keyCode) {
                            removeSpriteFlags(bossSprite.slot, 4);
                            addSpriteFlags(26, 4);
                        }
                        break;
                    case 25:
                        int code10 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code10, 4);
                            setSpriteVisible(49, true);
                            addSpriteFlags(49, 2048);
                            setSpriteVisible(50, true);
                            addSpriteFlags(50, 2048);
                        }
                        break;
                    case 46:
                        int code19 = keyCode;
                        if (keyCode == hintPanel.slot) {
                            removeSpriteFlags(hintPanel.slot, 4);
                        }
                        break;
                    case 57:
                        int code8 = keyCode;
                        // Quest 57 completes only when key 31 is pressed while sprite 31 still has
                        // bit 4.
                        if (keyCode == 31 && hasSpriteFlags(31, 4)) {
                            completeQuest(57);
                        }
                        break;
                    case 59:
                        int code13 = keyCode;
                        if (keyCode == 79) {
                            removeSpriteFlags(79, 4);
                            addSpriteFlags(79, 256);
                            setLimitPercent(5, 70);
                            completeQuest(59);
                        }
                        break;
                    case 60:
                        int code12 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code12, 4);
                            addSpriteFlags(66, 2048);
                        }
                        break;
                    case 62:
                        int code6 = keyCode;
                        // Requiring bit 4 on sprite 60 makes a repeated press do nothing, since
                        // this block swaps that bit for 256.
                        if (keyCode == 60 && hasSpriteFlags(60, 4)) {
                            removeSpriteFlags(60, 4);
                            addSpriteFlags(60, 256);
                            completeQuest(62);
                        }
                        break;
                    case 63:
                        int code20 = keyCode;
                        if (keyCode == infoPanel.slot) {
                            removeSpriteFlags(infoPanel.slot, 4);
                            addSpriteFlags(81, 2048);
                        }
                        break;
                    case 64:
                        int code1 = keyCode;
                        if (keyCode == 60) {
                            removeSpriteFlags(60, 4);
                        }
                        break;
                    case 73:
                        int code18 = keyCode;
                        if (60 == code18 && hasSpriteFlags(60, 4)) {
                            // 4100 is 4 | 4096, so this one call strips both bits from sprite 60.
                            // It then gets 256, which also lets the check below pass during the
                            // same press of key 60.
                            removeSpriteFlags(60, 4100);
                            addSpriteFlags(66, 2048);
                            addSpriteFlags(60, 256);
                        }
                        // This comes after the block above, so pressing key 60 reaches it too once
                        // 256 has just been added. Swapping the two blocks would change what that
                        // press does.
                        if (hasSpriteFlags(code18, 256)) {
                            removeSpriteFlags(code18, 4);
                            addSpriteFlags(66, 2048);
                        }
                        // 260 is 256 | 4. Quest 73 completes only if sprite 58 also carries 256.
                        if (hasSpriteFlags(code18, 260) && hasSpriteFlags(58, 256)) {
                            completeQuest(73);
                        }
                        break;
                    case 74:
                        int code14 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code14, 4);
                            addSpriteFlags(49, 2048);
                            addSpriteFlags(50, 2048);
                            setSpriteVisible(50, true);
                            setSpriteVisible(49, true);
                        }
                        break;
                }
                // This runs after every press in the tier, whether or not the key matched the
                // active quest. A press passes true and a release passes false.
                updateQuestState(true);
                break;
            case 1:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 27:
                        int code17 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code17, 4);
                            setSpriteVisible(29, true);
                            addSpriteFlags(29, 2048);
                            setSpriteVisible(31, true);
                            addSpriteFlags(31, 2048);
                        }
                        break;
                    case 69:
                        int code11 = keyCode;
                        if (keyCode == bonusObj.slot) {
                            removeSpriteFlags(bonusObj.slot, 4);
                            if (hasSpriteFlags(47, 2048)) {
                                attachActor(6, bonusObj.slot);
                                // This break leaves the quest switch. When sprite 47 has 2048, the
                                // key's sprite is attached to 6 and sprite 6 does not get bit 4.
                                // Exactly one of the two happens.
                                break;
                            }
                            addSpriteFlags(6, 4);
                        }
                        break;
                    case 70:
                        int code9 = keyCode;
                        if (keyCode == activeUnit.slot) {
                            removeSpriteFlags(activeUnit.slot, 4);
                        }
                        break;
                    case 75:
                        if (escortActor.slot == keyCode && hasSpriteFlags(escortActor.slot, 256)) {
                            removeSpriteFlags(escortActor.slot, 4);
                            addSpriteFlags(74, 2048);
                        }
                        break;
                    case 76:
                        if (guardActor.slot == keyCode && hasSpriteFlags(guardActor.slot, 256)) {
                            removeSpriteFlags(guardActor.slot, 4);
                        }
                        break;
                    case 77:
                        if (rivalActor.slot == keyCode && hasSpriteFlags(rivalActor.slot, 256)) {
                            removeSpriteFlags(rivalActor.slot, 4);
                            addSpriteFlags(78, 4);
                        }
                        break;
                    case 78:
                        int code16 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code16, 4);
                            setSpriteVisible(29, true);
                            addSpriteFlags(29, 2048);
                            setSpriteVisible(31, true);
                            addSpriteFlags(31, 2048);
                        }
                        break;
                }
                updateQuestState(true);
                break;
            case 2:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 34:
                        int code15 = keyCode;
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            removeSpriteFlags(43, 4);
                            addSpriteFlags(42, 2048);
                        }
                        break;
                    case 35:
                        int code10 = keyCode;
                        if (keyCode == ally.slot && hasSpriteFlags(ally.slot, 256)) {
                            removeSpriteFlags(ally.slot, 4);
                            // Sprite 63 is shown only if it already carries 2048. The release
                            // hides it unconditionally.
                            if (hasSpriteFlags(63, 2048)) {
                                setSpriteVisible(63, true);
                            }
                        }
                        break;
                    case 36:
                        int code5 = keyCode;
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            removeSpriteFlags(43, 4);
                            addSpriteFlags(42, 2048);
                            setSpriteVisible(63, true);
                        }
                        break;
                    case 37:
                        int code3 = keyCode;
                        if (keyCode == 9) {
                            completeQuest(37);
                        }
                        break;
                    case 38:
                        int code12 = keyCode;
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(code12, 4);
                        }
                        break;
                    case 40:
                        int code6 = keyCode;
                        // The press acts only while sprite 68 still has bit 4. It swaps that bit
                        // for 256, so the whole setup of sprites 69 to 71 runs once.
                        if (keyCode == 68 && hasSpriteFlags(68, 4)) {
                            removeSpriteFlags(68, 4);
                            applyMode(85);
                            setSpriteVisible(71, true);
                            setSpriteDirection(71, 8);
                            setSpriteVisible(70, true);
                            setSpriteVisible(69, true);
                            rotateSprite(70, 180);
                            rotateSprite(69, 180);
                            rotateSprite(71, 180);
                            addSpriteFlags(70, 4);
                            addSpriteFlags(69, 4);
                            addSpriteFlags(71, 4096);
                            addSpriteFlags(68, 256);
                        }
                        break;
                    case 47:
                        int code21 = keyCode;
                        if (keyCode == cursorObj.slot) {
                            removeSpriteFlags(cursorObj.slot, 4);
                        }
                        break;
                    case 48:
                        int code13 = keyCode;
                        // The bit 4 check means the actor links and quest 48's completion happen
                        // on the first matching press only.
                        if (keyCode == buttonPanel.slot && hasSpriteFlags(buttonPanel.slot, 4)) {
                            removeSpriteFlags(buttonPanel.slot, 4);
                            linkActors(86, buttonPanel.slot);
                            linkActors(87, buttonPanel.slot);
                            setSpriteVisible(82, false);
                            setSpriteVisible(83, false);
                            completeQuest(48);
                        }
                        break;
                    case 65:
                        int code8 = keyCode;
                        if (keyCode == exitTarget.slot) {
                            removeSpriteFlags(exitTarget.slot, 4);
                        }
                        break;
                    case 66:
                        int code4 = keyCode;
                        if (keyCode == gateB.slot) {
                            removeSpriteFlags(gateB.slot, 4);
                        }
                        break;
                }
                updateQuestState(true);
                break;
            case 3:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 8:
                        int code14 = keyCode;
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(code14, 4);
                            // Quest 8 completes only if sprite 58 lacks 2048. Bit 4 is removed
                            // from the key's sprite either way.
                            if (!hasSpriteFlags(58, 2048)) {
                                completeQuest(8);
                                break;
                            }
                        }
                        break;
                    case 9:
                        int code9 = keyCode;
                        if (keyCode == ally2.slot) {
                            removeSpriteFlags(code9, 4);
                        }
                        break;
                    case 14:
                        if (healer.slot == keyCode) {
                            removeSpriteFlags(healer.slot, 4);
                            addSpriteFlags(74, 2048);
                        }
                        break;
                    case 16:
                        int code13 = keyCode;
                        if (attackerUnit.slot == code13) {
                            setSpriteVisible(28, true);
                            addSpriteFlags(28, 2048);
                            setSpriteVisible(29, true);
                            addSpriteFlags(29, 2048);
                            removeSpriteFlags(code13, 4);
                        }
                        break;
                    case 21:
                        int code6 = keyCode;
                        if (keyCode == 53) {
                            addSpriteFlags(53, 256);
                            resetActor(61);
                            resetActor(60);
                            resetActor(59);
                            completeQuest(21);
                        }
                        break;
                    case 22:
                        int code15 = keyCode;
                        if (keyCode == bulletSprite.slot) {
                            removeSpriteFlags(code15, 4);
                            addSpriteFlags(89, 2048);
                        }
                        break;
                }
                updateQuestState(true);
                break;
            case 4:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 28:
                        int code9 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code9, 4);
                        }
                        break;
                    case 29:
                        int code8 = keyCode;
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(code8, 4);
                        }
                        break;
                    case 67:
                        int code6 = keyCode;
                        if (keyCode == witnessActor.slot) {
                            removeSpriteFlags(witnessActor.slot, 4);
                        }
                        break;
                    case 68:
                        int code16 = keyCode;
                        if (keyCode == thugActor.slot) {
                            removeSpriteFlags(thugActor.slot, 4);
                        }
                        break;
                    case 80:
                        int code13 = keyCode;
                        // Sprite 59 must still have bit 4, so the load step and mode change for
                        // quest 80 happen once.
                        if (keyCode == 59 && hasSpriteFlags(59, 4)) {
                            removeSpriteFlags(59, 4);
                            addSpriteFlags(59, 256);
                            setLoadStep(12, 10);
                            Gangster.hasRouteTo(12);
                            applyMode(157);
                            completeQuest(80);
                        }
                        break;
                    case 81:
                        int code21 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(code21, 4);
                            addSpriteFlags(44, 2048);
                        }
                        break;
                    case 83:
                        int code10 = keyCode;
                        if (keyCode == 91 && hasSpriteFlags(91, 4)) {
                            removeSpriteFlags(91, 4);
                            completeQuest(83);
                        }
                        break;
                }
                updateQuestState(true);
                break;
            case 5:
                // Tier 5 ignores which key was pressed and always switches to screen 4. The
                // release handler does nothing in this tier.
                keyCode = 4;
                setScreen(4);
                break;
        }

    }

    /**
     * This is the release side of handleKeyPress. Each case undoes what the matching press did, so
     * press and release stay balanced for that quest. Quests that end on the press, such as 6, 11,
     * 21, 48 and 80, have no release case.
     */
    public static void handleKeyRelease(int key) {
        int keyCode;
        switch (tier) {
            case 0:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 0:
                        // In quest 0 the release ignores the key and only checks sprite 45.
                        // Because 256 is cleared right after startThread(1, 1000), the call fires
                        // once for each time 256 is set.
                        if (hasSpriteFlags(45, 256)) {
                            startThread(1, 1000);
                            removeSpriteFlags(45, 256);
                        }
                        break;
                    case 3:
                        int code8 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(64, 2048);
                            addSpriteFlags(code8, 4);
                        }
                        break;
                    case 7:
                        int code16 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(52, false);
                            removeSpriteFlags(52, 2048);
                            setSpriteVisible(51, false);
                            removeSpriteFlags(51, 2048);
                            addSpriteFlags(code16, 4);
                            applyMode(27);
                        }
                        break;
                    case 12:
                        // Bit 2 on bossActor's sprite blocks the whole release. applyMode(37)
                        // follows only when isSpriteNear(slot, 26, 60) is false.
                        if (bossActor.slot == keyCode && !hasSpriteFlags(bossActor.slot, 2)) {
                            addSpriteFlags(bossActor.slot, 4);
                            removeSpriteFlags(26, 4);
                            if (!isSpriteNear(bossActor.slot, 26, 60)) {
                                applyMode(37);
                            }
                        }
                        break;
                    case 13:
                        if (menuHelp.slot == keyCode) {
                            setSpriteVisible(52, false);
                            removeSpriteFlags(52, 2048);
                            setSpriteVisible(51, false);
                            removeSpriteFlags(51, 2048);
                            addSpriteFlags(menuHelp.slot, 4);
                            applyMode(37);
                        }
                        break;
                    case 17:
                        if (bossSprite.slot == keyCode) {
                            removeSpriteFlags(26, 4);
                            addSpriteFlags(bossSprite.slot, 4);
                        }
                        break;
                    case 25:
                        int code15 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(49, false);
                            removeSpriteFlags(49, 2048);
                            setSpriteVisible(50, false);
                            removeSpriteFlags(50, 2048);
                            addSpriteFlags(code15, 4);
                            applyMode(18);
                        }
                        break;
                    case 46:
                        int code6 = keyCode;
                        if (keyCode == hintPanel.slot) {
                            addSpriteFlags(hintPanel.slot, 4);
                        }
                        break;
                    case 60:
                        int code19 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(code19, 4);
                            removeSpriteFlags(66, 2048);
                        }
                        break;
                    case 63:
                        int code9 = keyCode;
                        if (keyCode == infoPanel.slot) {
                            removeSpriteFlags(81, 2048);
                            addSpriteFlags(infoPanel.slot, 4);
                        }
                        break;
                    case 64:
                        int code3 = keyCode;
                        if (keyCode == 60) {
                            addSpriteFlags(60, 4);
                        }
                        break;
                    case 73:
                        int code12 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(66, 2048);
                            addSpriteFlags(code12, 4);
                        }
                        break;
                    case 74:
                        int code17 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(code17, 4);
                            removeSpriteFlags(49, 2048);
                            removeSpriteFlags(50, 2048);
                            setSpriteVisible(50, false);
                            setSpriteVisible(49, false);
                        }
                        break;
                }
                updateQuestState(false);
                break;
            case 1:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 27:
                        int code16 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(29, false);
                            removeSpriteFlags(29, 2048);
                            setSpriteVisible(31, false);
                            removeSpriteFlags(31, 2048);
                            addSpriteFlags(code16, 4);
                        }
                        break;
                    case 69:
                        int code11 = keyCode;
                        if (keyCode == bonusObj.slot) {
                            addSpriteFlags(bonusObj.slot, 4);
                            int actorIndex1 = bonusObj.slot;
                            // The release resets the sprite with setupAs(0) and direction 6 before
                            // bit 4 goes back on it and comes off sprite 6. This reverses the
                            // press, which cleared 4 here and set it on sprite 6.
                            sprites[actorIndex1].setupAs(0);
                            setSpriteDirection(bonusObj.slot, 6);
                            removeSpriteFlags(6, 4);
                        }
                        break;
                    case 70:
                        int code6 = keyCode;
                        if (keyCode == activeUnit.slot) {
                            int actorIndex = activeUnit.slot;
                            sprites[actorIndex].setupAs(0);
                            setSpriteDirection(activeUnit.slot, 6);
                        }
                        break;
                    case 75:
                        if (escortActor.slot == keyCode && hasSpriteFlags(escortActor.slot, 256)) {
                            addSpriteFlags(escortActor.slot, 4);
                            removeSpriteFlags(74, 2048);
                        }
                        break;
                    case 76:
                        if (guardActor.slot == keyCode && hasSpriteFlags(guardActor.slot, 256)) {
                            addSpriteFlags(guardActor.slot, 4);
                        }
                        break;
                    case 77:
                        if (rivalActor.slot == keyCode && hasSpriteFlags(rivalActor.slot, 256)) {
                            addSpriteFlags(rivalActor.slot, 4);
                            removeSpriteFlags(78, 4);
                        }
                        break;
                    case 78:
                        int code10 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(29, false);
                            removeSpriteFlags(29, 2048);
                            setSpriteVisible(31, false);
                            removeSpriteFlags(31, 2048);
                            addSpriteFlags(code10, 4);
                        }
                        break;
                }
                updateQuestState(false);
                break;
            case 2:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 34:
                        int code15 = keyCode;
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            addSpriteFlags(43, 4);
                            removeSpriteFlags(42, 2048);
                        }
                        break;
                    case 35:
                        int code10 = keyCode;
                        if (keyCode == ally.slot && hasSpriteFlags(ally.slot, 256)) {
                            addSpriteFlags(ally.slot, 4);
                            setSpriteVisible(63, false);
                        }
                        break;
                    case 36:
                        int code5 = keyCode;
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            addSpriteFlags(43, 4);
                            removeSpriteFlags(42, 2048);
                            setSpriteVisible(63, false);
                        }
                        break;
                    case 38:
                        int code3 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(code3, 4);
                        }
                        break;
                    case 47:
                        int code17 = keyCode;
                        if (keyCode == cursorObj.slot) {
                            addSpriteFlags(cursorObj.slot, 4);
                        }
                        break;
                    case 65:
                        int code11 = keyCode;
                        if (keyCode == exitTarget.slot) {
                            addSpriteFlags(exitTarget.slot, 4);
                        }
                        break;
                    case 66:
                        int code4 = keyCode;
                        if (keyCode == gateB.slot) {
                            addSpriteFlags(gateB.slot, 4);
                        }
                        break;
                }
                updateQuestState(false);
                break;
            case 3:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 8:
                        int code6 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(code6, 4);
                        }
                        break;
                    case 9:
                        int code3 = keyCode;
                        if (keyCode == ally2.slot) {
                            addSpriteFlags(code3, 4);
                        }
                        break;
                    case 14:
                        if (healer.slot == keyCode) {
                            removeSpriteFlags(74, 2048);
                            addSpriteFlags(healer.slot, 4);
                            applyMode(37);
                        }
                        break;
                    case 16:
                        int code12 = keyCode;
                        if (attackerUnit.slot == code12) {
                            setSpriteVisible(28, false);
                            removeSpriteFlags(28, 2048);
                            setSpriteVisible(29, false);
                            removeSpriteFlags(29, 2048);
                            addSpriteFlags(code12, 4);
                        }
                        break;
                    case 22:
                        int code18 = keyCode;
                        if (keyCode == bulletSprite.slot) {
                            addSpriteFlags(code18, 4);
                            removeSpriteFlags(89, 2048);
                        }
                        break;
                }
                updateQuestState(false);
                break;
            case 4:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 28:
                        int code6 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(code6, 4);
                        }
                        break;
                    case 29:
                        int code15 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(code15, 4);
                        }
                        break;
                    case 67:
                        int code4 = keyCode;
                        if (keyCode == witnessActor.slot) {
                            addSpriteFlags(witnessActor.slot, 4);
                        }
                        break;
                    case 68:
                        int code13 = keyCode;
                        if (keyCode == thugActor.slot) {
                            addSpriteFlags(thugActor.slot, 4);
                        }
                        break;
                    case 81:
                        int code16 = keyCode;
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(44, 2048);
                            addSpriteFlags(code16, 4);
                        }
                        break;
                }
                updateQuestState(false);
                break;
            case 5:
                break;
        }

    }

    /**
     * Makes widget the active object. If bit 0x10 is set on the player target, the held unit is
     * first dropped and disabled, the player is placed one tileHeight below the widget, and the
     * banked cash is paid out.
     */
    public static void showWidget(Gangster widget) {
        if (0 != (getPlayerTarget().flags & 0x10)) {
            // This is read before dropSelected, so the unit disabled below is the one that was
            // held when the method was entered.
            Gangster selectedUnit = Gangster.selected;
            player.dropSelected();
            selectedUnit.setEnabled(false);
            // The Y offset is tileHeight. For example, with tileHeight 16 and a widget at y 100,
            // the player lands at y 116.
            player.setPosition(widget.posX, widget.posY + tileHeight);
            // Only a positive total is added. The total is zeroed either way, so a zero or
            // negative balance is dropped.
            if (cashTotal > 0) {
                addScore(cashTotal);
            }
            cashTotal = 0;
            // XOR toggles the bit rather than clearing it, so this block must run only once per
            // drop.
            GameCanvas.flags ^= 0x10;
        }
        currentActor = widget;
        // This runs on every call, with or without the drop above.
        onStateChanged();
    }

    /**
     * Opens screen 1 on widget. activeObject is set first because focusIndex is read from its
     * slot, and focusIndex and cameraMode are both set before enterScreen so it sees the widget's
     * slot and camera mode 1.
     */
    public static void openWidget(Gangster widget) {
        currentActor = widget;
        setScreen(1);
        focusIndex = currentActor.slot;
        cameraMode = 1;
        enterScreen();
    }

    /**
     * Moves Gangster.selected onto the widget using raw position units and brings it to rest.
     * reset and targetSpeed are zeroed and the shared Gangster.speedLevel goes back to 1.
     */
    private static void resetWidget(Gangster widget) {
        // 0x1E0000 is 30 << 16, which is 1966080 raw units added to Y. Unlike setPosition in
        // showWidget, this offset does not depend on tileHeight.
        Gangster.selected.setPositionRaw(widget.upgradeLevels[0], widget.upgradeLevels[1] + 0x1E0000);
        Gangster.selected.setHeading(102944);
        Gangster.selected.speed = 0;
        Gangster.selected.targetSpeed = 0;
        Gangster.gear = 1;
    }

    /**
     * Runs after the quest handling of every vehicle entry (true, handleKeyPress) and exit (false,
     * handleKeyRelease) in tiers 0 to 4. The code gives no sign of further work here.
     */
    private static void updateQuestState(boolean entered) {
    }

}
