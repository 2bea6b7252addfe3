import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Keys are buffered rather than acted on in the event callbacks. keyPressed records each press in
 * counters and clearedFlags, and handleKeys later replays the queue in press order on the game
 * thread, then empties it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static MIDlet midlet;
   public static GameCanvas instance;
   public static long lastTickTime;
   public static boolean busy;
   public static boolean dirty;
   public static boolean musicOn = true;
   /**
    * Held state per mapped key code, set on press and cleared on release. Only key codes below 20
    * are tracked here.
    */
   public static boolean[] clearedFlags = new boolean[20];
   /**
    * Queue of key codes pressed since the last handleKeys pass. clearedCount is its length, so at
    * most 8 presses are kept per pass and later ones are dropped.
    */
   public static int[] glyphWidths = new int[8];
   public static int clearedCount = 0;
   public static boolean running = true;
   public static boolean loading;
   public static int[] bounds = new int[5];
   public static int[] playerStats = new int[5];
   public static int[][] levelGrid;
   public static String[] labels;
   public static String[] stringTable;
   public static String[][] menuItems;
   public static int[] hitCounts;
   public static int currentIndex;
   public static boolean loaded;
   public static int[] lineHeights;
   public static int[] levelCounts;
   public static String playerName;
   public static boolean profileFlag;
   public static int playerLevel;
   public static int healthValue;
   public static int ammoValue;
   public static int missionIndex;
   public static int[] energyThresholds = {131072, 655360, 1310720, 1966080, 2621440};
   public static int[][] gangs;
   public static int[] rates = new int[6];
   public static boolean gangsDirty;
   public static int[][] flagTable;
   public static int[] scratch;
   public static int[][] bodyGrid;
   public static boolean gameOver;
   public static int selectedRow = 0;
   public static Gangster bossActor = null;
   public static Gangster bossTarget = null;
   public static Gangster hintPanel = null;
   public static Gangster dialogPanel2 = null;
   public static Gangster infoPanel = null;
   public static Gangster attackerUnit = null;
   public static Gangster dialogPanel = null;
   public static Gangster ally = null;
   public static Gangster cutsceneScreen = null;
   public static Gangster buttonPanel = null;
   public static int tier;
   public static boolean[][] passableA = {flagSets[0], flagSets[1]};
   public static int[][] links;
   public static boolean busy2 = false;
   public static int gameState = -1;
   public static boolean inputBlocked = false;
   public static boolean dialogOpen = false;
   public static int elapsed;
   public static String message;
   public static String subtitleText;
   public static int lineCount;
   public static int menuSelection;
   public static int focusedMenuIndex;
   public static boolean editing;
   public static boolean caseToggle;
   public static StringBuffer inputBuffer;
   public static int lastKeyCode;
   public static long startTime;
   public static int inputCursor;
   public static char currentChar;
   public static int infoWidth;
   public static int infoHeight;
   public static int infoGap;
   public static RenderState[] effects;
   public static short mapOriginX;
   public static Gangster[] sprites;
   public static int activeMode;
   public static int cameraMode;
   public static int focusIndex;
   public static int[] labelIds = {462, 463};
   public static int currentZone;
   public static boolean actionBlocked;
   /**
    * One entry per requirement in labelIds, so this array must stay the same length as labelIds.
    */
   public static boolean[] checkboxes = new boolean[labelIds.length];
   public static boolean canLink;
   public static int[][][] animationFrames2;
   public static int[][] blockGrid;
   public static int currentPart;
   public static boolean finished;
   public static int healthPercent;
   public static int chargeTarget;
   public static int chargeLevel;
   public static boolean chargeSuccess;
   public static int[] availableItems;
   public static int selectedItem = 0;
   public static int cursorIndex = 0;
   public static Vector currentMessageArgs;
   public static int listCursor;
   public static int dialogTop;
   public static int dialogPage;
   public static boolean pendingPress;
   public static Gangster currentActor;
   public static boolean inputLocked2;
   public static boolean[] enabledKeys = new boolean[11];
   public static boolean awaitingAction = false;
   public static boolean actionPending = false;
   public static int bank = 0;
   /**
    * Indexed by bank, so bank must stay within 0..4.
    */
   public static String[] localeCodes = {"en", "fr", "it", "de", "es"};

   /**
    * Losing the display pauses the game, and regaining it resumes.
    */
   public final void hideNotify() {
      setPaused(true);
   }

   public final void showNotify() {
      setPaused(false);
   }

   public final void keyPressed(int keyCode) {
      // mapKeyCode returns -1 for keys the game does not use. Those keys are ignored.
      int key = mapKeyCode(keyCode);
      if(-1 == key) {
         return;
      }
      if(key < clearedFlags.length) {
         clearedFlags[key] = true;
      }
      // Presses after the queue is full are discarded, not overwritten.
      if(clearedCount < glyphWidths.length) {
         glyphWidths[clearedCount++] = key;
      }
   }

   public final void keyReleased(int keyCode) {
      int key = mapKeyCode(keyCode);
      if(-1 == key) {
         return;
      }
      clearedFlags[key] = false;
   }

   // Dispatches every key queued since the last frame to the current screen.
   private static void handleKeys() {
      // Overlays take priority over the screen. While dialogOpen or inputBlocked is set, keys never
      // reach the gameState handlers.
      for(int i = 0; i < clearedCount; i++) {
         int key = glyphWidths[i];
         if(dialogOpen) {
            if(7 == key || 9 == key || 4 == key) {
               dialogOpen = false;
               clearFlags();
            }
         } else if(inputBlocked) {
            boolean dismissed = false;
            if(awaitingAction) {
               switch(key) {
               case 4:
               case 7:
                  dismissed = true;
                  break;
               case 9:
                  changeScreen(4, false);
                  dismissed = true;
                  break;
               default:
                  break;
               }
               if(dismissed) {
                  awaitingAction = false;
                  actionPending = false;
                  clearFlags();
               }
            }
            if(dismissed) {
               inputBlocked = false;
            }
         } else {
            switch(gameState) {
            case 2:
               if(null != menuItems) {
                  switch(key) {
                  case 0:
                     // Adding length before the modulo keeps the index non-negative. For example,
                     // with 3 items, moving up from 0 gives (0 - 1 + 3) % 3 = 2.
                     currentIndex = (currentIndex - 1 + menuItems.length) % menuItems.length;
                     break;
                  case 2:
                     currentIndex = (currentIndex + 1) % menuItems.length;
                     break;
                  case 4:
                     loaded = true;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 3:
               // Only once elapsed has reached at least 3000 does a key push it a further 3000
               // ahead.
               if(elapsed / 3000 != 0) {
                  elapsed += 3000;
               }
               if(9 == key) {
                  stopGame();
               }
               break;
            case 4:
               // handleMenuKey returns the id of the chosen entry, and the cases below are those
               // ids.
               switch(handleMenuKey(key)) {
               case 35:
                  if(key != 9) {
                     break;
                  }
                  // key 9 on this entry opens the same help screen as entry 31
               case 31:
                  message = stringTable[31];
                  // infoHeight and infoGap become the next state for the info screen (gameState
                  // 8). Confirm passes infoHeight and back passes infoGap, so here confirm gives 8
                  // and back gives 9.
                  infoWidth = 63;
                  infoHeight = 8;
                  infoGap = 9;
                  changeScreen(8, false);
                  break;
               case 33:
                  changeScreen(6, false);
                  break;
               case 44:
                  message = stringTable[44];
                  subtitleText = stringTable[60];
                  changeScreen(5, false);
                  break;
               case 45:
                  message = stringTable[45];
                  subtitleText = stringTable[61];
                  changeScreen(5, false);
                  break;
               case 48:
                  resetLevel();
                  // Before play starts, every enabled key except 6 and 7 is switched off.
                  for(int k = 0; k < enabledKeys.length; k++) {
                     if(k != 6 && k != 7) {
                        enabledKeys[k] = false;
                     }
                  }
                  changeScreen(9, true);
                  actionPending = true;
                  break;
               case 49:
                  if(isMissionInactive()) {
                     changeScreen(7, false);
                     break;
                  }
                  message = stringTable[49];
                  infoWidth = 65;
                  infoHeight = 8;
                  infoGap = 9;
                  changeScreen(8, false);
                  break;
               case 666:
                  message = "";
                  infoWidth = 668;
                  infoHeight = 28;
                  infoGap = 10;
                  changeScreen(8, false);
                  break;
               case 670:
                  openBuyPage();
                  break;
               case 999:
                  // The property name depends on the locale. With bank 0, the key looked up is
                  // "GameUrl-en".
                  String propertyName = new StringBuffer().append("GameUrl-").append(localeCodes[bank]).toString();
                  startBuyFlow(midlet.getAppProperty(propertyName));
                  break;
               default:
                  break;
               }
               break;
            case 5:
               // scrollText returns true when it used the key. Only keys it leaves unused can
               // close the screen.
               if(!scrollText(key, false) && (key == 8 || key == 9)) {
                  changeScreen(4, false);
               }
               break;
            case 6:
               handleOptionsKey(key);
               break;
            case 7:
               // In editing mode, keys 1 and 3 flip caseToggle, which later decides profileFlag.
               // Keys 4 and 7 return to text entry.
               if(editing) {
                  switch(key) {
                  case 1:
                  case 3:
                     caseToggle = !caseToggle;
                     break;
                  case 4:
                  case 7:
                     editing = false;
                     break;
                  case 8:
                  case 9:
                     changeScreen(4, false);
                     break;
                  default:
                     break;
                  }
                  break;
               }
               int result;
               switch(key) {
               case 3:
               case 9:
                  // Back on an empty name switches to editing mode instead of deleting. Otherwise
                  // it first cancels the pending character, and only a second press removes a
                  // committed one.
                  if(isInputEmpty()) {
                     result = 10;
                     break;
                  }
                  if('\0' != currentChar) {
                     currentChar = '\0';
                     result = -1;
                     break;
                  }
                  if(inputBuffer.length() > 0) {
                     inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                  }
                  result = -1;
                  break;
               case 4:
               case 7:
                  // The pending character is committed first, so a name typed without a pause
                  // still includes its last letter.
                  appendPendingChar();
                  if(!isInputEmpty()) {
                     result = 5;
                     break;
                  }
                  result = -1;
                  break;
               case 8:
                  result = 10;
                  break;
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 19:
                  // digit keys cycle through the letters of their key table
                  String letters = stringTable[key - 10 + 74];
                  // Pressing the same key again while a character is pending replaces it with the
                  // next letter, wrapping at the end. A character not in the table restarts at the
                  // first letter.
                  if(key == lastKeyCode && '\0' != currentChar && 1 < letters.length()) {
                     int position = letters.indexOf(currentChar);
                     currentChar = letters.charAt(-1 == position ? 0 : (position + 1) % letters.length());
                  } else {
                     appendPendingChar();
                     // inputCursor acts as the length limit. Once the buffer has reached it, a new
                     // key commits the pending character but starts no new one.
                     if(inputBuffer.length() < inputCursor) {
                        currentChar = letters.charAt(0);
                     }
                  }
                  lastKeyCode = key;
                  // Records when the current character was chosen.
                  startTime = lastTickTime;
                  result = -1;
                  break;
               default:
                  result = -1;
                  break;
               }
               switch(result) {
               case 5:
                  resetGame();
                  // The flag is the inverse of caseToggle. Palette 11 is built for image 8 or 6, the
                  // one setupTables uses for this flag, and dropped for the other.
                  profileFlag = !caseToggle;
                  playerName = new String(inputBuffer);
                  busy2 = true;
                  clearPaletteImage(profileFlag ? 6 : 8, 11);
                  loadPaletteImage(!profileFlag ? 6 : 8, 11);
                  message = stringTable[56];
                  infoWidth = 71;
                  infoHeight = 8;
                  infoGap = 9;
                  changeScreen(8, false);
                  break;
               case 10:
                  editing = true;
                  break;
               default:
                  break;
               }
               break;
            case 8:
               switch(key) {
               case 4:
               case 7:
                  handleInputState(infoHeight);
                  break;
               case 8:
                  handleInputState(infoGap);
                  break;
               case 9:
                  handleInputState(10);
                  break;
               default:
                  break;
               }
               break;
            case 9:
               boolean handled;
               if(pendingPress) {
                  switch(key) {
                  case 4:
                  case 7:
                     handled = confirmInput(false);
                     break;
                  case 9:
                     changeScreen(4, false);
                     handled = true;
                     break;
                  default:
                     scrollText(key, false);
                     handled = false;
                     break;
                  }
               } else {
                  handled = false;
               }
               // handleSpecialKey runs only when the locked-input handling did not already consume
               // the key.
               if(handled || handleSpecialKey(key)) {
                  break;
               }
               // While a titled message is open, it takes every key. dialogTop stays within
               // 0..size - dialogPage. Confirm pages forward and closes on the last page, and key
               // 8 closes it only while more lines remain.
               if(hasMessageTitle() && null != currentMessageArgs) {
                  switch(key) {
                  case 0:
                     if(dialogTop > 0) {
                        dialogTop--;
                     }
                     break;
                  case 2:
                     if(dialogTop + dialogPage < currentMessageArgs.size()) {
                        dialogTop++;
                     }
                     break;
                  case 4:
                  case 7:
                     if(dialogTop + dialogPage < currentMessageArgs.size()) {
                        dialogTop++;
                        break;
                     }
                     resetMenuState();
                     listCursor = 0;
                     clearFlags();
                     break;
                  case 8:
                     if(dialogTop + dialogPage < currentMessageArgs.size()) {
                        resetMenuState();
                        listCursor = 0;
                        clearFlags();
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }
               // With inputLocked2 set, mode handling is skipped and the key goes straight to the
               // player.
               if(!inputLocked2) {
                  boolean consumed;
                  modeKeys: {
                     if(activeMode == -1) {
                        consumed = false;
                        break modeKeys;
                     }
                     // Key 7 enters camera mode 1 from modes other than 0 and 5. A mode only
                     // receives keys while cameraMode is not 0.
                     if(key == 7 && cameraMode == 0 && activeMode != 0 && activeMode != 5) {
                        cameraMode = 1;
                        enterScreen();
                        consumed = true;
                        break modeKeys;
                     }
                     if(cameraMode == 0) {
                        consumed = false;
                        break modeKeys;
                     }
                     modeSwitch:
                     switch(activeMode) {
                     case 1:
                        // shop
                        if(lineCount > 0 && scrollText(key, true)) {
                           consumed = true;
                           break;
                        }
                        // After a failed link attempt, every key is swallowed until key 4 clears
                        // the blocked state.
                        if(actionBlocked) {
                           if(key == 4) {
                              actionBlocked = false;
                           }
                           consumed = true;
                           break;
                        }
                        switch(key) {
                        case 1:
                           // The cursor moves only in zone 0 and stays within
                           // 0..availableItems.length - 1. Moving it resets menuSelection.
                           if(0 == currentZone && cursorIndex < availableItems.length - 1) {
                              cursorIndex++;
                              menuSelection = 0;
                           }
                           consumed = true;
                           break;
                        case 3:
                           if(0 == currentZone && cursorIndex > 0) {
                              cursorIndex--;
                              menuSelection = 0;
                           }
                           consumed = true;
                           break;
                        case 4:
                           if(-1 != focusedMenuIndex) {
                              int item = focusedMenuIndex;
                              // Column 1 is the price, column 0 the kind and column 2 the
                              // quantity. An item is bought only if money covers the price.
                              if(flagTable[item][1] <= playerLevel && isFlagAvailable(item)) {
                                 int kind = flagTable[item][0];
                                 boolean bought = true;
                                 switch(item) {
                                 case 19:
                                    Gangster.selected.flags |= 0x200;
                                    break;
                                 case 20:
                                    Gangster.selected.flags |= 0x400;
                                    break;
                                 case 21:
                                 case 22:
                                 case 23:
                                    // Items 21, 22 and 23 set variant 3, 4 and 5.
                                    Gangster.selected.timer2 = item + 3 - 21;
                                    if(tier == 1 && findActiveQuest() == 26) {
                                       Gangster target;
                                       if((target = Gangster.selected) != null) {
                                          if(target.typeCode != 17 && target.typeCode != 16) {
                                             applyMode(63);
                                          } else {
                                             addSpriteFlags(target.slot, 65792);
                                             removeSpriteFlags(15, 2048);
                                             applyMode(62);
                                             completeQuest(26);
                                          }
                                       }
                                    }
                                    break;
                                 default:
                                    if(0 == kind) {
                                       moveSlot(findWeaponWithAmmo(weaponTypeForSlot(focusedMenuIndex)), weaponIndexForSlot(focusedMenuIndex));
                                    }
                                    // If addItemInternal fails, the purchase is not charged. Items 19..23
                                    // are always charged.
                                    if(!addItemInternal(focusedMenuIndex, flagTable[focusedMenuIndex][2], false)) {
                                       bought = false;
                                    }
                                    break;
                                 }
                                 if(bought) {
                                    subtractScore(flagTable[focusedMenuIndex][1]);
                                 }
                              }
                           }
                           consumed = true;
                           break;
                        case 7:
                           if(!canLink) {
                              consumed = true;
                              break;
                           }
                           // every requirement in labelIds must be met before an item can be used on someone
                           boolean allMet = true;
                           Gangster candidate = null;
                           for(int k = 0; k < labelIds.length; k++) {
                              checkboxes[k] = false;
                              switch(labelIds[k]) {
                              case 462:
                                 for(int j = 0; j < sprites.length; j++) {
                                    Gangster other = sprites[j];
                                    // A candidate must be type 5 or 9, alive, in state 0 or the
                                    // player itself, have flag 0x10 clear, and be within 7864320
                                    // of the focused sprite.
                                    if((5 == other.kind || 9 == other.kind) && other.isAlive()
                                          && (0 == other.mode || getPlayerTarget() == other)
                                          && 0 == (other.flags & 0x10)
                                          && other.distanceTo(sprites[focusIndex]) <= 7864320) {
                                       candidate = other;
                                       checkboxes[k] = true;
                                       break;
                                    }
                                 }
                                 break;
                              case 463:
                                 for(int j = 0; j < links.length; j++) {
                                    // This requirement is met by any unlocked action whose item is
                                    // held at least once.
                                    if(!isBulletWeapon(j) && scratch[links[j][0]] > 0) {
                                       checkboxes[k] = true;
                                       break;
                                    }
                                 }
                                 break;
                              default:
                                 break;
                              }
                              if(!checkboxes[k]) {
                                 allMet = false;
                              }
                           }
                           if(!allMet) {
                              candidate = null;
                           }
                           // A blocked attempt leaves actionBlocked set, which shows the blocked
                           // state and holds keys as described above.
                           actionBlocked = null == candidate;
                           if(actionBlocked) {
                              consumed = true;
                              break;
                           }
                           // An object in state 3 is reset before it is used or left.
                           if(3 == currentActor.stats[7]) {
                              resetWidget(currentActor);
                           }
                           startDriveMinigame(focusIndex, candidate.slot);
                           consumed = true;
                           break;
                        case 8:
                           if(3 == currentActor.stats[7]) {
                              resetWidget(currentActor);
                           }
                           int objectState = currentActor.stats[7];
                           // The one-time reward for mission 5 is guarded by flag 2048 on sprite
                           // 27. That flag is cleared before the item is given, so the reward
                           // cannot repeat.
                           if(tier == 0 && findActiveQuest() == 5 && objectState == 1 && hasSpriteFlags(27, 2048)) {
                              removeSpriteFlags(27, 2048);
                              addItemInternal(17, 1, false);
                              applyMode(11);
                           }
                           setScreen(-1);
                           consumed = true;
                           break;
                        default:
                           consumed = false;
                           break;
                        }
                        break;
                     case 6:
                        // falling block puzzle
                        if(handleCommonKey(key)) {
                           consumed = true;
                           break;
                        }
                        if(!finished) {
                           switch(key) {
                           case 0:
                              int[] block = blockGrid[currentPart];
                              int oldRotation = block[3];
                              int oldX = block[0];
                              int oldY = block[1];
                              block[3]++;
                              // The rotation index wraps over the frame count of the block's
                              // shape.
                              block[3] %= animationFrames2[block[2]].length;
                              // try the rotation in place, then shifted left, then right; undo it if all collide
                              if(collidesWithPieces(block)) {
                                 block[0] = oldX - 1;
                                 if(collidesWithPieces(block)) {
                                    block[0] = oldX + 1;
                                    if(collidesWithPieces(block)) {
                                       block[3] = oldRotation;
                                       block[0] = oldX;
                                       block[1] = oldY;
                                    }
                                 }
                              }
                              consumed = true;
                              // Each handled key leaves the mode switch directly, skipping the
                              // unconsumed result below.
                              break modeSwitch;
                           case 1:
                              tryMovePiece(blockGrid[currentPart], 1, 0);
                              consumed = true;
                              break modeSwitch;
                           case 2:
                              tryMovePiece(blockGrid[currentPart], 0, 1);
                              consumed = true;
                              break modeSwitch;
                           case 3:
                              tryMovePiece(blockGrid[currentPart], -1, 0);
                              consumed = true;
                              break modeSwitch;
                           case 4:
                              consumed = true;
                              break modeSwitch;
                           default:
                              break;
                           }
                        }
                        // Keys not handled here, and every key once the puzzle is finished, fall
                        // through to the player.
                        consumed = false;
                        break;
                     case 7:
                        if(handleCommonKey(key)) {
                           consumed = true;
                           break;
                        }
                        // A press is accepted only while chargeTarget is -1. Storing the key in
                        // chargeTarget blocks further presses until it is reset.
                        if(chargeTarget == -1 && (key == 1 || key == 3)) {
                           // This reads as chargeSuccess ^ (key == 1). With chargeSuccess set, key
                           // 3 adds 10, and without it, key 1 adds 10. The other key subtracts 10.
                           if(chargeSuccess ^ key == 1) {
                              healthPercent += 10;
                           } else {
                              healthPercent -= 10;
                           }
                           chargeTarget = key;
                           chargeLevel = 200;
                           consumed = true;
                           break;
                        }
                        consumed = false;
                        break;
                     case 8:
                        // item selection
                        if(lineCount > 0 && scrollText(key, true)) {
                           consumed = true;
                           break;
                        }
                        switch(key) {
                        case 1:
                           if(cursorIndex < availableItems.length - 1) {
                              cursorIndex++;
                              menuSelection = 0;
                              // selectedItem follows the cursor, so it only changes when the
                              // cursor actually moves.
                              selectedItem = availableItems[cursorIndex];
                           }
                           consumed = true;
                           break modeSwitch;
                        case 3:
                           if(cursorIndex > 0) {
                              cursorIndex--;
                              menuSelection = 0;
                              selectedItem = availableItems[cursorIndex];
                           }
                           consumed = true;
                           break modeSwitch;
                        case 4:
                        case 7:
                           // On an empty list, confirm is not consumed and reaches the player.
                           if(0 != availableItems.length) {
                              moveSlot(findWeaponWithAmmo(selectedItem), weaponIndexForSlot(focusedMenuIndex));
                              if(!tryUseItem(selectedItem)) {
                                 showFailure();
                              }
                              consumed = true;
                              break modeSwitch;
                           }
                           break;
                        case 8:
                           setScreen(-1);
                           consumed = true;
                           break modeSwitch;
                        default:
                           break;
                        }
                        consumed = false;
                        break;
                     default:
                        consumed = false;
                        break;
                     }
                  }
                  if(consumed) {
                     break;
                  }
               }
               // Any key no mode consumed goes to the player.
               getPlayerTarget().handleAction(key);
               break;
            case 10:
               if(4 != key && 7 != key) {
                  break;
               }
               message = stringTable[91];
               infoWidth = 91;
               infoHeight = 8;
               infoGap = 9;
               changeScreen(8, false);
               break;
            default:
               break;
            }
         }
      }
      // The queue is emptied only after every key has been dispatched, so a key pressed during
      // dispatch in the same pass can be lost.
      clearedCount = 0;
   }

   // Continue: drops what the last visit to the game left open, the queued messages and the text
   // panel.
   private static void resetLevel() {
      clearMessages();
      pendingPress = false;
   }

   // Opens or closes the in-game text panel; true, so the key that did it goes no further.
   private static boolean confirmInput(boolean open) {
      pendingPress = open;
      return true;
   }

   // The in-game menu: key 9 opens it, and while it is open it takes every key; back (8 or 9)
   // closes it.
   private static boolean handleSpecialKey(int key) {
      if(!inMenu) {
         return 9 == key && setSoundOn(true);
      }
      if(35 == handleMenuKey(key)) {
         setSoundOn(false);
      }
      return true;
   }

   // The next titled message starts at its first line.
   private static void resetMenuState() {
      dialogTop = 0;
   }

   // Keys shared by the timed activities 6 and 7: key 8 leaves the activity.
   private static boolean handleCommonKey(int key) {
      if(8 == key) {
         setScreen(-1);
         return true;
      }
      return false;
   }

   // Makes the weapon of this type that holds ammo the current one; false when there is none.
   private static boolean tryUseItem(int type) {
      int weapon = findWeaponWithAmmo(type);
      if(-1 == weapon) {
         return false;
      }
      Gangster.currentRoute = weapon;
      return true;
   }

   // Popup for an item that could not be taken.
   private static void showFailure() {
      queuePopup(stringTable[456]);
   }
}
