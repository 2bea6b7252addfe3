import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * All state below is static, so every GameCanvas instance shares the same flags, timers and
 * counters. As a Runnable and PlayerListener, the class must also supply run and playerUpdate.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Starts true, so music is on until something turns it off.
     */
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean running = true;
    /**
     * Both arrays are fixed at three slots, so only indexes 0 to 2 are valid.
     */
    public static int[] timers = new int[3];
    public static int[] counters2 = new int[3];
    /**
     * Stays null until assigned; indexing it before then throws NullPointerException.
     */
    public static int[] levelCounts;
    public static int lastKey;
    /**
     * Starts at -1, which is never a valid array index, so it has to be set before it is used as
     * one.
     */
    public static int selectedIndex = -1;
    public static int frame;
    /**
     * Null until assigned, like levelCounts.
     */
    public static int[] scratch;
    /**
     * Null until a unit is assigned, so readers must handle the null case.
     */
    public static Gangster attackerUnit = null;
    /**
     * The two rows are references to flagTable's own rows, not copies, so writing flags2[0][k]
     * also changes flagTable[0][k]. Static initializers run in textual order, so flagTable must
     * already hold its rows when this line runs or the indexing throws.
     */
    public static boolean[][] passableN = {GameCanvas.flagTable[0], GameCanvas.flagTable[1]};
    public static long startTime;
    /**
     * Starts true. The quest 0 branch in both initStageFlagsA and initStageFlagsB sets it to
     * false.
     */
    public static boolean active = true;

    // Applies the first set of sprite flags for each quest that is started but not yet finished.
    private static void initStageFlagsA() {
        // Each block acts only when its quest is started but not finished, and the quests run in
        // ascending id order. An id with no block here, such as 5 or 10, gets nothing from this
        // method. Several quests can be open at once, so the same sprite can receive flag 2048
        // more than once in one pass.
        int i = 0;
        // Besides the sprite flags, quest 0 calls setVehicleState, setMuted and setSpritesEnabled
        // with false and clears active. initStageFlagsB repeats these exact calls for quest 0, so
        // calling both methods makes them run twice.
        if (isQuestStarted(0)) {
            int i2 = 0;
            if (!isQuestFinished(0)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                setVehicleState(false);
                setMuted(false);
                active = false;
                setSpritesEnabled(false);
            }
        }
        int i3 = 1;
        if (isQuestStarted(1)) {
            int i4 = 1;
            if (!isQuestFinished(1)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i5 = 2;
        if (isQuestStarted(2)) {
            int i6 = 2;
            if (!isQuestFinished(2)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i7 = 3;
        if (isQuestStarted(3)) {
            int i8 = 3;
            if (!isQuestFinished(3)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i9 = 4;
        if (isQuestStarted(4)) {
            int i10 = 4;
            if (!isQuestFinished(4)) {
                // Quests 4, 42 and 43 share this order: applyResult(false) first, then
                // processStageEvent with true, then the sprite flags. Quest 58 follows the same
                // order but passes false.
                showVictoryMessage(false);
                processStageEvent(4, true);
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i11 = 6;
        if (isQuestStarted(6)) {
            int i12 = 6;
            if (!isQuestFinished(6)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i13 = 7;
        if (isQuestStarted(7)) {
            int i14 = 7;
            if (!isQuestFinished(7)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                // Quest 7 also re-checks the unit returned by findPlayer. A missing player and a
                // player whose slot lacks flag 256 both lead to applyResult(false) followed by
                // processStageEvent(7, true).
                Gangster player = findPlayer();
                if (player == null) {
                    showVictoryMessage(false);
                    processStageEvent(7, true);
                } else if (!hasSpriteFlags(player.slot, 256)) {
                    showVictoryMessage(false);
                    processStageEvent(7, true);
                }
            }
        }
        int i15 = 8;
        if (isQuestStarted(8)) {
            int i16 = 8;
            if (!isQuestFinished(8)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i17 = 9;
        if (isQuestStarted(9)) {
            int i18 = 9;
            if (!isQuestFinished(9)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i19 = 11;
        if (isQuestStarted(11)) {
            int i20 = 11;
            if (!isQuestFinished(11)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i21 = 12;
        if (isQuestStarted(12)) {
            int i22 = 12;
            if (!isQuestFinished(12)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i23 = 13;
        if (isQuestStarted(13)) {
            int i24 = 13;
            if (!isQuestFinished(13)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i25 = 14;
        if (isQuestStarted(14)) {
            int i26 = 14;
            if (!isQuestFinished(14)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i27 = 15;
        if (isQuestStarted(15)) {
            int i28 = 15;
            if (!isQuestFinished(15)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i29 = 16;
        if (isQuestStarted(16)) {
            int i30 = 16;
            if (!isQuestFinished(16)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i31 = 17;
        if (isQuestStarted(17)) {
            int i32 = 17;
            if (!isQuestFinished(17)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i33 = 18;
        if (isQuestStarted(18)) {
            int i34 = 18;
            if (!isQuestFinished(18)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i35 = 19;
        if (isQuestStarted(19)) {
            int i36 = 19;
            if (!isQuestFinished(19)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i37 = 20;
        if (isQuestStarted(20)) {
            int i38 = 20;
            if (!isQuestFinished(20)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i39 = 21;
        if (isQuestStarted(21)) {
            int i40 = 21;
            if (!isQuestFinished(21)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i41 = 22;
        if (isQuestStarted(22)) {
            int i42 = 22;
            if (!isQuestFinished(22)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i43 = 23;
        if (isQuestStarted(23)) {
            int i44 = 23;
            if (!isQuestFinished(23)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i45 = 24;
        if (isQuestStarted(24)) {
            int i46 = 24;
            if (!isQuestFinished(24)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i47 = 25;
        if (isQuestStarted(25)) {
            int i48 = 25;
            if (!isQuestFinished(25)) {
                // Quest 26 has no block later in this method, so activating it adds no flags in
                // this pass. initStageFlagsB tests both 25 and 26, so the result of calling both
                // depends on their order if completeQuest makes isQuestFinished(25) true.
                completeQuest(25);
                activateQuest(26);
            }
        }
        // Quests 27 to 29 flag only sprites 29 and 31, not 32 and 28.
        int i49 = 27;
        if (isQuestStarted(27)) {
            int i50 = 27;
            if (!isQuestFinished(27)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i51 = 28;
        if (isQuestStarted(28)) {
            int i52 = 28;
            if (!isQuestFinished(28)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i53 = 29;
        if (isQuestStarted(29)) {
            int i54 = 29;
            if (!isQuestFinished(29)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        // From here, quests 32, 33, 35, 37, 39, 46, 47, 64 and 65 flag all four sprites: 32, 28,
        // 29 and 31.
        int i55 = 32;
        if (isQuestStarted(32)) {
            int i56 = 32;
            if (!isQuestFinished(32)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i57 = 33;
        if (isQuestStarted(33)) {
            int i58 = 33;
            if (!isQuestFinished(33)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i59 = 35;
        if (isQuestStarted(35)) {
            int i60 = 35;
            if (!isQuestFinished(35)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i61 = 37;
        if (isQuestStarted(37)) {
            int i62 = 37;
            if (!isQuestFinished(37)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i63 = 39;
        if (isQuestStarted(39)) {
            int i64 = 39;
            if (!isQuestFinished(39)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i65 = 41;
        if (isQuestStarted(41)) {
            int i66 = 41;
            if (!isQuestFinished(41)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i67 = 42;
        if (isQuestStarted(42)) {
            int i68 = 42;
            if (!isQuestFinished(42)) {
                showVictoryMessage(false);
                processStageEvent(42, true);
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i69 = 43;
        if (isQuestStarted(43)) {
            int i70 = 43;
            if (!isQuestFinished(43)) {
                showVictoryMessage(false);
                processStageEvent(43, true);
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i71 = 44;
        if (isQuestStarted(44)) {
            int i72 = 44;
            if (!isQuestFinished(44)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i73 = 46;
        if (isQuestStarted(46)) {
            int i74 = 46;
            if (!isQuestFinished(46)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i75 = 47;
        if (isQuestStarted(47)) {
            int i76 = 47;
            if (!isQuestFinished(47)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i77 = 50;
        if (isQuestStarted(50)) {
            int i78 = 50;
            if (!isQuestFinished(50)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i79 = 51;
        if (isQuestStarted(51)) {
            int i80 = 51;
            if (!isQuestFinished(51)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i81 = 52;
        if (isQuestStarted(52)) {
            int i82 = 52;
            if (!isQuestFinished(52)) {
                // Quest 53 has no block here, so its activation has no effect in this pass.
                // initStageFlagsB tests both 52 and 53.
                completeQuest(52);
                activateQuest(53);
            }
        }
        int i83 = 54;
        if (isQuestStarted(54)) {
            int i84 = 54;
            if (!isQuestFinished(54)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i85 = 55;
        if (isQuestStarted(55)) {
            int i86 = 55;
            if (!isQuestFinished(55)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i87 = 56;
        if (isQuestStarted(56)) {
            int i88 = 56;
            if (!isQuestFinished(56)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i89 = 58;
        if (isQuestStarted(58)) {
            int i90 = 58;
            if (!isQuestFinished(58)) {
                showVictoryMessage(false);
                // The only stage event in this method called with false. Quests 4, 7, 42 and 43
                // pass true.
                processStageEvent(58, false);
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i91 = 60;
        if (isQuestStarted(60)) {
            int i92 = 60;
            if (!isQuestFinished(60)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i93 = 61;
        if (isQuestStarted(61)) {
            int i94 = 61;
            if (!isQuestFinished(61)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i95 = 62;
        if (isQuestStarted(62)) {
            int i96 = 62;
            if (!isQuestFinished(62)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i97 = 63;
        if (isQuestStarted(63)) {
            int i98 = 63;
            if (!isQuestFinished(63)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i99 = 64;
        if (isQuestStarted(64)) {
            int i100 = 64;
            if (!isQuestFinished(64)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i101 = 65;
        if (isQuestStarted(65)) {
            int i102 = 65;
            if (!isQuestFinished(65)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i103 = 68;
        if (isQuestStarted(68)) {
            int i104 = 68;
            if (!isQuestFinished(68)) {
                // As with 25 and 52, the follow-up quest 69 is not tested later here.
                // initStageFlagsB tests both 68 and 69.
                completeQuest(68);
                activateQuest(69);
            }
        }
        int i105 = 71;
        if (isQuestStarted(71)) {
            int i106 = 71;
            if (!isQuestFinished(71)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i107 = 72;
        if (isQuestStarted(72)) {
            int i108 = 72;
            if (!isQuestFinished(72)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i109 = 74;
        if (isQuestStarted(74)) {
            int i110 = 74;
            if (!isQuestFinished(74)) {
                // Quest 75 is not tested later in this method. initStageFlagsB tests both 74 and
                // 75.
                completeQuest(74);
                activateQuest(75);
            }
        }
        // Quests 78 to 84 flag only sprites 29 and 31. initStageFlagsB completes 78 and activates
        // 79, so the order of the two calls decides whether these blocks still fire, if completion
        // makes isQuestFinished true.
        int i111 = 78;
        if (isQuestStarted(78)) {
            int i112 = 78;
            if (!isQuestFinished(78)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i113 = 79;
        if (isQuestStarted(79)) {
            int i114 = 79;
            if (!isQuestFinished(79)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i115 = 80;
        if (isQuestStarted(80)) {
            int i116 = 80;
            if (!isQuestFinished(80)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i117 = 81;
        if (isQuestStarted(81)) {
            int i118 = 81;
            if (!isQuestFinished(81)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i119 = 82;
        if (isQuestStarted(82)) {
            int i120 = 82;
            if (!isQuestFinished(82)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i121 = 83;
        if (isQuestStarted(83)) {
            int i122 = 83;
            if (!isQuestFinished(83)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        int i123 = 84;
        if (isQuestStarted(84)) {
            int i124 = 84;
            if (!isQuestFinished(84)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
    }

    // Applies the second set of sprite flags for each quest that is started but not yet finished.
    private static void initStageFlagsB() {
        // The quest set here differs from initStageFlagsA: for example 4, 12 to 18 and 42 are
        // absent, while 26, 36, 38, 40, 48, 49, 53, 57, 69, 70 and 75 to 77 appear. Blocks still
        // run in ascending id order and act only when a quest is started but not finished. The
        // sprites used are 30, 29, 27 and 28.
        int i = 0;
        if (isQuestStarted(0)) {
            int i2 = 0;
            if (!isQuestFinished(0)) {
                // Apart from its four sprite flags, the quest 0 block makes the same state calls
                // as in initStageFlagsA, in the same order.
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
                setVehicleState(false);
                setMuted(false);
                active = false;
                setSpritesEnabled(false);
            }
        }
        int i3 = 1;
        if (isQuestStarted(1)) {
            int i4 = 1;
            if (!isQuestFinished(1)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i5 = 2;
        if (isQuestStarted(2)) {
            int i6 = 2;
            if (!isQuestFinished(2)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i7 = 6;
        if (isQuestStarted(6)) {
            int i8 = 6;
            if (!isQuestFinished(6)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i9 = 7;
        if (isQuestStarted(7)) {
            int i10 = 7;
            if (!isQuestFinished(7)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i11 = 8;
        if (isQuestStarted(8)) {
            int i12 = 8;
            if (!isQuestFinished(8)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i13 = 9;
        if (isQuestStarted(9)) {
            int i14 = 9;
            if (!isQuestFinished(9)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i15 = 11;
        if (isQuestStarted(11)) {
            int i16 = 11;
            if (!isQuestFinished(11)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i17 = 19;
        if (isQuestStarted(19)) {
            int i18 = 19;
            if (!isQuestFinished(19)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i19 = 23;
        if (isQuestStarted(23)) {
            int i20 = 23;
            if (!isQuestFinished(23)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i21 = 24;
        if (isQuestStarted(24)) {
            int i22 = 24;
            if (!isQuestFinished(24)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        // Quests 25 and 26 flag only sprites 30 and 29. In initStageFlagsA, quest 25 is completed
        // and 26 activated instead, so the outcome depends on which method runs first.
        int i23 = 25;
        if (isQuestStarted(25)) {
            int i24 = 25;
            if (!isQuestFinished(25)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i25 = 26;
        if (isQuestStarted(26)) {
            int i26 = 26;
            if (!isQuestFinished(26)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i27 = 27;
        if (isQuestStarted(27)) {
            int i28 = 27;
            if (!isQuestFinished(27)) {
                // Quest 28 has no block later in this method, so activating it adds no flags in
                // this pass. initStageFlagsA tests 27 and 28 with sprites 29 and 31.
                completeQuest(27);
                activateQuest(28);
            }
        }
        int i29 = 32;
        if (isQuestStarted(32)) {
            int i30 = 32;
            if (!isQuestFinished(32)) {
                // Quests 32 to 40 and 46 to 49 flag only sprites 27 and 28. Quests 41, 44 and 50
                // below use all four.
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i31 = 33;
        if (isQuestStarted(33)) {
            int i32 = 33;
            if (!isQuestFinished(33)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i33 = 35;
        if (isQuestStarted(35)) {
            int i34 = 35;
            if (!isQuestFinished(35)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i35 = 36;
        if (isQuestStarted(36)) {
            int i36 = 36;
            if (!isQuestFinished(36)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i37 = 37;
        if (isQuestStarted(37)) {
            int i38 = 37;
            if (!isQuestFinished(37)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i39 = 38;
        if (isQuestStarted(38)) {
            int i40 = 38;
            if (!isQuestFinished(38)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i41 = 39;
        if (isQuestStarted(39)) {
            int i42 = 39;
            if (!isQuestFinished(39)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i43 = 40;
        if (isQuestStarted(40)) {
            int i44 = 40;
            if (!isQuestFinished(40)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i45 = 41;
        if (isQuestStarted(41)) {
            int i46 = 41;
            if (!isQuestFinished(41)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i47 = 44;
        if (isQuestStarted(44)) {
            int i48 = 44;
            if (!isQuestFinished(44)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i49 = 46;
        if (isQuestStarted(46)) {
            int i50 = 46;
            if (!isQuestFinished(46)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i51 = 47;
        if (isQuestStarted(47)) {
            int i52 = 47;
            if (!isQuestFinished(47)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i53 = 48;
        if (isQuestStarted(48)) {
            int i54 = 48;
            if (!isQuestFinished(48)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i55 = 49;
        if (isQuestStarted(49)) {
            int i56 = 49;
            if (!isQuestFinished(49)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i57 = 50;
        if (isQuestStarted(50)) {
            int i58 = 50;
            if (!isQuestFinished(50)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i59 = 52;
        if (isQuestStarted(52)) {
            int i60 = 52;
            if (!isQuestFinished(52)) {
                // Quests 52 and 53 flag only 30 and 29. initStageFlagsA completes 52 and activates
                // 53 rather than flagging them.
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i61 = 53;
        if (isQuestStarted(53)) {
            int i62 = 53;
            if (!isQuestFinished(53)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i63 = 54;
        if (isQuestStarted(54)) {
            int i64 = 54;
            if (!isQuestFinished(54)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i65 = 56;
        if (isQuestStarted(56)) {
            int i66 = 56;
            if (!isQuestFinished(56)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i67 = 57;
        if (isQuestStarted(57)) {
            int i68 = 57;
            if (!isQuestFinished(57)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i69 = 61;
        if (isQuestStarted(61)) {
            int i70 = 61;
            if (!isQuestFinished(61)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i71 = 64;
        if (isQuestStarted(64)) {
            int i72 = 64;
            if (!isQuestFinished(64)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i73 = 65;
        if (isQuestStarted(65)) {
            int i74 = 65;
            if (!isQuestFinished(65)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i75 = 66;
        if (isQuestStarted(66)) {
            int i76 = 66;
            if (!isQuestFinished(66)) {
                // Quest 67 is not tested anywhere in this method, so this activation has no effect
                // in the same pass.
                completeQuest(66);
                activateQuest(67);
            }
        }
        int i77 = 68;
        if (isQuestStarted(68)) {
            int i78 = 68;
            if (!isQuestFinished(68)) {
                // Quests 68 to 70 and 74 to 77 flag only sprites 30 and 29.
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i79 = 69;
        if (isQuestStarted(69)) {
            int i80 = 69;
            if (!isQuestFinished(69)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i81 = 70;
        if (isQuestStarted(70)) {
            int i82 = 70;
            if (!isQuestFinished(70)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i83 = 71;
        if (isQuestStarted(71)) {
            int i84 = 71;
            if (!isQuestFinished(71)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        int i85 = 74;
        if (isQuestStarted(74)) {
            int i86 = 74;
            if (!isQuestFinished(74)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i87 = 75;
        if (isQuestStarted(75)) {
            int i88 = 75;
            if (!isQuestFinished(75)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i89 = 76;
        if (isQuestStarted(76)) {
            int i90 = 76;
            if (!isQuestFinished(76)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i91 = 77;
        if (isQuestStarted(77)) {
            int i92 = 77;
            if (!isQuestFinished(77)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        int i93 = 78;
        if (isQuestStarted(78)) {
            int i94 = 78;
            if (!isQuestFinished(78)) {
                // This is the last block, so nothing later in this pass sees quest 79 as
                // activated. initStageFlagsA tests both 78 and 79.
                completeQuest(78);
                activateQuest(79);
            }
        }
    }
}
