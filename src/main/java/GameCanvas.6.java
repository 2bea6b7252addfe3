import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * All game state is held in static fields, so every use of this class reads and writes the same
 * values.
 */
public final class GameCanvas extends Canvas implements Runnable,
		PlayerListener {
	public static GameCanvas instance;

	public static boolean paused;

	public static boolean busy;

	public static boolean musicOn = true;

	public static boolean soundOn;

	public static boolean running = true;

	/** Fatoriais de 0 a 8 em ponto fixo 16.16 (o ultimo estoura o int). */
	public static int[] levelThresholds = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};

	public static int[] counters2 = new int[3];

	public static int[] sinTable;

	public static int frameCounter;

	public static int[] rates = new int[6];

	public static int[] scratch;

	public static boolean marked = false;

	public static Gangster infoPanel = null;

	public static Gangster coinSprite = null;

	public static Gangster bullet = null;

	public static Gangster attackerUnit = null;

	public static Gangster dialogPanel = null;

	public static Gangster iconSprite = null;

	public static Gangster ally = null;

	public static Gangster cutsceneScreen = null;

	public static Gangster endScreen = null;

	public static Gangster cursorObj = null;

	public static Gangster gate = null;

	public static Gangster exitTarget = null;

	public static String[] descriptions;

	public static int[][] levelSpawns;

	/**
	 * These are the same boolean arrays as flagSets[0] and flagSets[1], taken when the class
	 * initializes, so a change to an element through either name is seen through the other.
	 */
	public static boolean[][] passableN = {flagSets[0], flagSets[1]};

	public static boolean aggressive;

	public static String message;

	public static long startTime;

	/** Personagens controlados pela logica do jogo. */
	public static Gangster[] sprites;

	/**
	 * Atualiza a logica da cena atual de acordo com o estado lido.
	 * 
	 * @param area Nao utilizado.
	 */
	private static void updateScene(int area) {
		int i;

		// A state with no case here leaves the scene unchanged on this call.
		switch (findActiveQuest()) {
		case 33: {
			iconSprite = findPlayer();
			if (hasSpriteFlags(42, 2048) && hasSpriteFlags(42, 256)) {
				if (iconSprite != null) {
					if (isSpriteNear(iconSprite.slot, 42, 35)) {
						activateActor(iconSprite.slot);
						// 2304 is 2048 | 256, so this clears both flags tested above, and the test
						// fails on later calls until they are set again.
						removeSpriteFlags(42, 2304);
						if (!isThreadActive(0)) {
							startThread(0, 1000);
							break;
						}
					}
				} else if (isSpriteNear(0, 42, 35)) {
					removeSpriteFlags(42, 2304);
					if (!isThreadActive(0)) {
						startThread(0, 1000);
					}
				}
			}
			break;
		}

		case 34: {
			if (isSpriteNear(43, 42, 35)) {
				activateActor(43);
				applyMode(76);
				removeSpriteFlags(42, 2048);
				addSpriteFlags(43, 256);
				attachSprite(41, 43, 15);
				attachSprite(40, 43, 15);
				completeQuest(34);
			}
			break;
		}

		case 35: {
			if (ally != null) {
				if (hasSpriteFlags(ally.slot, 256)) {
					if (isSpriteNear(ally.slot, 44, 400)) {
						aggressive = false;
						setLimitPercent(2, 30);
					} else {
						aggressive = true;
						setLimitPercent(2, -100);
					}
				}
			}
			break;
		}

		case 36: {
			if (hasSpriteFlags(42, 2048)) {
				if (cutsceneScreen != null) {
					if (isSpriteNear(cutsceneScreen.slot, 42, 35)) {
						activateActor(cutsceneScreen.slot);
						removeSpriteFlags(42, 2048);
						if (!isThreadActive(0)) {
							startThread(0, 1000);
						}
					}
				}
			}
			break;
		}
		case 37: {
			break;
		}

		case 38: {
			if (endScreen != null) {
				// The three checks run in order within one call, and each one sets flag 2048 on
				// the next sprite. A later step can therefore fire in the same update if its
				// sprite is already near.
				if (isSpriteNear(53, endScreen.slot, 35)) {
					if (hasSpriteFlags(53, 2048)) {
						activateActor(endScreen.slot);
						removeSpriteFlags(53, 2048);
						setLimitPercent(5, 30);
						setSpriteVisible(54, true);
						addSpriteFlags(54, 2048);
					}
				}
			}

			if (endScreen != null) {
				if (isSpriteNear(54, endScreen.slot, 35)) {
					if (hasSpriteFlags(54, 2048)) {
						activateActor(endScreen.slot);
						removeSpriteFlags(54, 2048);
						setLimitPercent(5, 50);
						setSpriteVisible(55, true);
						addSpriteFlags(55, 2048);
					}
				}
			}

			if (endScreen != null) {
				if (isSpriteNear(55, endScreen.slot, 35)) {
					if (hasSpriteFlags(55, 2048)) {
						activateActor(endScreen.slot);
						removeSpriteFlags(55, 2048);
						setLimitPercent(5, -100);

						showVictoryMessage(true);

						completeQuest(38);
					}
				}
			}
			break;
		}
		case 39: {

			if (hasSpriteFlags(58, 256)) {
				if (isSpriteNear(58, 62, 35)) {
					setSpriteVisible(66, true);
					setSpriteDirection(66, 6);
					setActorAnimation(66, 7864320);
					addSpriteFlags(66, 256);
					focusSpriteAt(66, 200);
					removeSpriteFlags(58, 256);
				}
			}

			if (isSpriteNear(0, 61, 35)) {
				if (hasSpriteFlags(61, 2048)) {
					Gangster player;
					if ((player = findPlayer()) != null) {
						activateActor(player.slot);
					}
					applyMode(83);
					removeSpriteFlags(61, 2048);
					if (!isThreadActive(0)) {
						startThread(0, 1000);
					}
				}
			}

			if (hasSpriteFlags(66, 256)) {
				if (isSpriteNear(47, 66, 50)) {
					// This fires only when sprite 66's stepCount is 0, even if the distance test
					// has already passed.
					if (sprites[66].mode == 0) {
						removeSpriteFlags(66, 256);
						setSpriteVisible(64, true);
						addSpriteFlags(64, 4096);
						setSpriteDirection(64, 13);
						setSpriteState(64, 59);
						setSpriteVisible(67, true);
						setTimer(0, 1000);
					}
				}
			}

			if (hasSpriteFlags(60, 256)) {
				if (isSpriteNear(58, 67, 35)) {
					linkActors(64, 58);
					removeSpriteFlags(60, 256);
				}
			}

			if (hasSpriteFlags(58, 2)) {
				if (isSpriteNear(60, 64, 15)) {
					setSpriteState(64, 60);
				}
			}
			break;
		}

		case 40: {
			if (hasSpriteFlags(68, 256)) {
				if (isSpriteNear(0, 70, 200)) {
					setActorAnimation(70, 7864320);
					setActorAnimation(69, 7864320);
					setActorAnimation(71, 7864320);
					removeSpriteFlags(68, 256);
					setCursorIndex(58000);
					setTimer(3, 58000);
					aggressive = false;
				}
			}

			if (isSpriteNear(71, 33, 35)) {
				setSpriteVisible(71, false);
			}
			break;
		}

		case 47: {
			if (cursorObj != null) {
				if (isSpriteNear(cursorObj.slot, 73, 35)) {
					if (hasSpriteFlags(73, 2048)) {
						activateActor(cursorObj.slot);
						completeQuest(47);
					}
				}
			}

			if (cursorObj != null) {
				if (isSpriteNear(cursorObj.slot, 73, 400)) {
					aggressive = false;
				}
			}
			// This runs after the cursorObj test, so when sprite 0 is not within 400 of sprite 73,
			// aggressive ends up true even if cursorObj is near.
			if (!isSpriteNear(0, 73, 400)) {
				aggressive = true;
			}

			i = 2;
			if (getGangLevel(i) >= 1) {
				processStageEvent(47, true);
			}
			break;
		}

		case 48: {
			break;
		}

		case 49: {
			if (isSpriteNear(0, 25, 400)) {
				aggressive = false;
			} else {
				aggressive = true;
			}

			if (isSpriteNear(0, 25, 35)) {
				if (hasSpriteFlags(25, 2048)) {
					if (gate != null) {
						activateActor(gate.slot);
					}
					removeSpriteFlags(25, 2048);
					removeSpriteFlags(86, 4096);
					removeSpriteFlags(87, 4096);
					setSpriteState(86, 170);
					setSpriteState(87, 170);
					if (isSpriteNear(82, 86, 180)) {
						linkActors(82, 86);
						// Pairs are linked both ways, and only when they are already within 180 of
						// each other.
						linkActors(86, 82);
					}

					if (isSpriteNear(83, 87, 180)) {
						linkActors(83, 87);
						linkActors(87, 83);
					}

					setTimer(1, 4000);
				}
			}
			break;
		}
		case 50: {
			break;
		}

		case 65: {
			if (exitTarget != null) {
				if (isSpriteNear(exitTarget.slot, 42, 35)) {
					activateActor(exitTarget.slot);
					startThread(0, 500);
				}
			}
			break;
		}
		}
	}

	/**
	 * Carrega os textos e, para cada um, sua lista de valores inteiros.
	 * 
	 * @param dis Input Stream inicializado.
	 */
	private static void loadStrings(DataInputStream dis) throws IOException {
		int index = 0;

		// Counts are signed shorts, so there are at most 32767 texts. A negative count here or in
		// the per-entry count below makes the allocation throw NegativeArraySizeException.
		descriptions = new String[dis.readShort()];
		levelSpawns = new int[descriptions.length][];

		for (index = 0; index < descriptions.length; index++) {
			descriptions[index] = dis.readUTF();
			// Each entry gives a count of pairs, so twice that many ints follow. For example, a
			// count of 3 reads 6 ints.
			levelSpawns[index] = new int[dis.readShort() << 1];

			for (int i = 0; i < levelSpawns[index].length; i++) {
				levelSpawns[index][i] = dis.readInt();
			}
		}
	}

}
