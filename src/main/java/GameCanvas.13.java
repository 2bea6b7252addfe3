import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static MIDlet midlet;

	public static GameCanvas instance;

	public static boolean paused;

	public static boolean dirty;

	public static boolean musicOn = true;

	public static boolean soundOn;

	public static boolean running = true;

	public static int frameDelay = 10;

	public static boolean ended = false;

	public static int[] timers = new int[3];

	public static int[] counterC = new int[3];

	public static SpriteImage[] entityPool;

	public static short[] opStarts;

	public static String[][] menuItems;

	public static int[] lineHeights;

	public static int[] levelCounts;

	public static boolean autoSave = true;

	public static String[] labels2;

	public static boolean soundOn2 = true;

	public static int[] scratch;

	public static int[][] bodyGrid;

	public static Gangster menuScreen = null;

	public static Gangster actor = null;

	public static Gangster enemyA = null;

	public static boolean soundEnabled;

	/**
	 * Both rows are the same arrays as in passableTable, not copies. passableTable must already be
	 * set when this initializer runs.
	 */
	public static boolean[][] passableE = {GameCanvas.passableTable[0], GameCanvas.passableTable[1]};

	public static int gameState = -1;

	public static StringBuffer inputBuffer;

	public static int inputCursor;

	public static char currentChar;

	public static int infoWidth;

	public static Vector actorList = new Vector();

	public static Vector actorList2 = new Vector();

	public static int[] contactOffset = new int[2];

	public static int[] tileCenter = new int[2];

	public static int[] savedPosition = new int[2];

	public static Gangster contactActor;

	public static Gangster blockingActor;

	public static int[] bestSlide2 = new int[2];

	public static int[] axisOverlaps = new int[2];

	public static int[] slideDelta = new int[2];

	public static int[] slideOffset = new int[2];

	public static int[][] scratchBody = null;

	public static Track[] effectDefs;

	public static RenderState[] effects;

	public static short mapOriginX;

	public static short lastCheckpoint;

	public static short tileShift;

	public static short tileWidth;

	public static short tileHeight;

	public static short gridWidth;

	public static short gridHeight;

	public static short[] cellValues;

	public static short animFrames;

	public static short overlayRow;

	public static short hitboxCount;

	public static short hotspotCount;

	public static short overlayW;

	public static short overlayH;

	public static short[] collisionMap;

	public static int frameCount;

	public static short[] frameTable;

	public static short mapCols;

	public static short mapHeight2;

	public static int originX;

	public static int originY;

	public static byte[] tileTypes;

	public static byte[] tileFlags;

	public static byte lastAreaType;

	public static Gangster[] sprites;

	public static int animTick2;

	public static boolean isWaitingInput;

	public static int pendingNextScreen = -1;

	public static boolean actionPending = false;

	public static String buyUrl = null;

	/**
	 * Each toggle has a pair of codes, and either code is replaced by the one matching the current
	 * setting: 0x25 becomes 0x24 while autoSave is true. The array is changed in place and
	 * returned.
	 */
	private static int[] remapKeyCodes(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			switch (keys[i]) {
				case 0x24:
				case 0x25:
					keys[i] = autoSave ? 0x24 : 0x25;
					break;

				case 0x26:
				case 0x27:
					keys[i] = soundOn2 ? 0x26 : 0x27;
					break;

				case 0x28:
				case 0x29:
					keys[i] = musicOn ? 0x28 : 0x29;
					break;

				case 0x2a:
				case 0x2b:
					keys[i] = ended ? 0x2a : 0x2b;
					break;

				default:
					break;
			}
		}
		return keys;
	}

	private static boolean isInputEmpty() {
		if (inputBuffer.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the buffer is full or no character is pending. Only the first character
	 * keeps its case. The pending character is cleared so it is appended once.
	 */
	private static boolean appendPendingChar() {
		if (inputBuffer.length() >= inputCursor || '\0' == currentChar) return false;
		if (0 == inputBuffer.length()) {
			inputBuffer.append(currentChar);
		} else {
			inputBuffer.append(Character.toLowerCase(currentChar));
		}
		currentChar = '\0';
		return true;
	}

	private static void handleInputState(int key) {
		switch (infoWidth) {
			case 63:
				if (key == 8) {
					stopGame();
				} else {
					changeScreen(4, false);
				}
				break;

			case 64:
				if (key == 8) {
					resetGame();
					changeScreen(4, false);
				} else {
					changeScreen(6, false);
				}
				break;

			case 65:
				if (key == 8) {
					changeScreen(7, false);
				} else {
					changeScreen(4, false);
				}
				break;

			case 66:
				clearInfoText();
				gameState = 9;
				if (key == 8) changeScreen(4, false);
				break;

			case 68:
				if (key == 10) {
					stopGame();
				} else {
					// autoSave is assigned first, and stopSounds receives the same value.
					stopSounds(autoSave = key == 8);
					changeScreen(3, false);
				}
				break;

			case 71:
				if (key == 10) {
					changeScreen(7, false);
				} else {
					soundEnabled = key == 8;
					changeScreen(9, true);
					isWaitingInput = false;
					animTick2 = 414;
					actionPending = true;
					pendingNextScreen = 4;
				}
				break;

			case 91:
				if (key == 8) {
					changeScreen(9, true);
				} else {
					changeScreen(4, false);
				}
				break;

			case 668:
				if (key == 28) {
					changeScreen(7, false);
				} else if (key == 10) {
					changeScreen(4, false);
				}
				break;

			case 669:
				if (key == 667) {
					openBuyPage();
				} else if (key == 11) {
					changeScreen(4, false);
				}
				break;

			case 1200:
				if (key == 5) {
					if (openPlatformUrl(buyUrl)) {
						stopGame();
					} else {
						changeScreen(4, false);
					}
				} else if (key == 10) {
					changeScreen(4, false);
				}
				break;

			default:
				break;
		}
	}

	private static int[][] createBody(int x, int y, int width, int height, int angle, boolean immovable, int mass,
	                                  int elasticity, int friction) {
		// The type must be 0 before setResolution and setSpread, which both switch on it. The axis
		// pairs must exist before setResolution fills them.
		final int[][] state = newBodyState(0, 0, immovable, mass, elasticity, friction);
		state[10][0] = 0;
		state[7] = newPair(0, 0);
		state[8] = newPair(0, 0);
		state[9] = newPair(0, 0);
		setResolution(state, 0);
		setSpread(state, width / 2, height / 2);
		return state;
	}

	// Projects an oriented box onto the given axis and returns its [min, max] range.
	private static int[] computeSpan(int[][] arr, int[] axis) {
		// The box's half-width along the axis is |axis·u|*hx + |axis·v|*hy. The span is written
		// into the body's own [2], so a second call on the same body overwrites the span returned
		// by the first.
		final int i1 = mulFixed(arr[9][0], Math.abs(dotProduct2(axis, arr[7]))) + mulFixed(arr[9][1],
		                                                                         Math.abs(dotProduct2(axis, arr[8])));
		final int j1 = dotProduct2(arr[0], axis);
		arr[2][0] = j1 - i1;
		arr[2][1] = j1 + i1;
		return arr[2];
	}

	private static int[] spanX(int[][] arr) {
		final int l = arr[10][8];
		arr[2][0] = arr[0][0] - l;
		arr[2][1] = arr[0][0] + l;
		return arr[2];
	}

	private static int[] spanY(int[][] arr) {
		final int l = arr[10][8];
		arr[2][0] = arr[0][1] - l;
		arr[2][1] = arr[0][1] + l;
		return arr[2];
	}

	/**
	 * Body layout: [0] position, [1] previous position, [2] span scratch, [7] and [8] box axes,
	 * [9] box half extents. [10] holds type (-1 unset), rotation, elasticity, mass, inverse mass,
	 * immovable flag, friction, 1 and circle radius. Values are 16.16 fixed point, so 65536 is
	 * 1.0.
	 */
	private static int[][] newBodyState(int x, int y, boolean immovable, int mass, int elasticity, int friction) {
		final int[][] state = new int[11][];
		state[2] = new int[2];
		state[0] = newPair(x, y);
		state[1] = newPair(x, y);
		state[4] = newPair(0, 0);
		state[3] = newPair(0, 0);
		state[5] = newPair(0, 0);
		state[6] = newPair(0, 0);
		state[10] = new int[9];
		state[10][0] = -1;
		state[10][3] = mass;
		state[10][4] = divFixed(65536, mass);
		state[10][5] = immovable ? 1 : 0;
		state[10][2] = elasticity;
		state[10][6] = friction;
		state[10][7] = 1;
		return state;
	}

	private static void setSpread(int[][] arr, int half1, int half2) {
		switch (arr[10][0]) {
			case 0:
				arr[9][0] = half1;
				arr[9][1] = half2;
				break;

			case 1:
				arr[10][8] = half1;
				break;

			default:
				break;
		}
	}

	private static void copyPosition(int[][] arr, int[] pos) {
		arr[0][0] = pos[0];
		arr[0][1] = pos[1];
		arr[1][0] = pos[0];
		arr[1][1] = pos[1];
	}

	private static void setResolution(int[][] arr, int rot) {
		switch (arr[10][0]) {
			case 0:
				arr[10][1] = rot;
				final int sin = sinOf(rot);
				// 102944 is pi/2 in 16.16 fixed point
				final int cos = sinOf(rot + 102944);
				// Two perpendicular axes: [7] is (cos, sin) and [8] is (-sin, cos).
				arr[7][0] = cos;
				arr[7][1] = sin;
				arr[8][0] = -sin;
				arr[8][1] = cos;
				break;

			default:
				arr[10][1] = rot;
				break;
		}
	}

	// Shape types: 0 is a box, 1 a circle, 2 an immovable world body.
	public static void addShape(Gangster actor, int shapeType) {
		int[][] arr = null;
		switch (shapeType) {
			case 0: {
				// 393216 is 6.0 and 45875 about 0.7 in 16.16. The box is 10 by 10, stored as half
				// extents of 5.
				arr = createBody(0, 0, toFixed(10), toFixed(10), 0, false, 393216,
				                 0, 45875);
				break;
			}

			case 1: {
				final int radius = toFixed(10);
				final int[][] circle = newBodyState(0, 0, false, 0x10000, 0, 45875);
				circle[10][0] = 1;
				circle[10][8] = radius;
				arr = circle;
				break;
			}

			case 2: {
				// Mass 655360000 is 10000.0, so its inverse mass is near zero and a collision
				// pushes the other body almost entirely.
				final int[][] world = newBodyState(0, 0, true, 655360000, 0, 45875);
				world[10][0] = 2;
				arr = world;
				break;
			}

			default:
				break;
		}
		// Both vectors grow together, so index i of actorList2 is the actor and index i of
		// actorList its body. An unknown shapeType still adds an entry, with a null body.
		actorList2.addElement(actor);
		actorList.addElement(arr);
		if (null != actor) {
			actor.userData = arr;
		}
	}

	/**
	 * Only [10][3] changes here; applyContact reads the inverse mass in [10][4], which keeps the
	 * value set at construction.
	 */
	public static void setShapeOffset(Gangster actor, int mass, int halfWidth, int halfHeight) {
		final int[][] arr = (int[][]) actor.userData;
		arr[10][3] = mass;
		setSpread(arr, halfWidth, halfHeight);
	}

	// Separating-axis test between two oriented boxes; pushes them apart on overlap.
	private static boolean slideAlongX(int[][] state, int[][] other) {
		int[] depthAndNormal = bestSlide2;
		depthAndNormal[0] = 0;
		depthAndNormal[1] = 0;
		int bestDepth = 0x7fffffff;
		for (int i = 0; i < 2; i++) {
			final int[] testAxis = state[i + 7];
			int depthA;
			// A zero overlap on any of the four axes proves separation, so the test stops there.
			if ((depthA = overlapRange(computeSpan(state, testAxis), computeSpan(other, testAxis))) == 0) {
				return false;
			}
			final int[] localAxis = other[i + 7];
			int depthB;
			if ((depthB = overlapRange(computeSpan(state, localAxis), computeSpan(other, localAxis)))
					== 0) {
				return false;
			}
			final int absA = Math.abs(depthA);
			final int absB = Math.abs(depthB);
			// bestDepth starts at the largest int, so the first axis pair always sets a normal.
			// The normal is the axis array itself, not a copy.
			if (absA < Math.abs(bestDepth) || absB < Math.abs(bestDepth)) {
				final boolean useA = absA < absB;
				depthAndNormal = useA ? testAxis : localAxis;
				bestDepth = useA ? depthA : depthB;
			}
		}
		applyContact(state, other, depthAndNormal, bestDepth);
		return true;
	}

	// Collision between an oriented box and a circle; pushes them apart on overlap.
	private static boolean slideAlongY(int[][] state, int[][] other) {
		final int[] depthAndNormal = bestSlide2;
		depthAndNormal[0] = 0;
		depthAndNormal[1] = 0;
		final int[] overlapAxis = axisOverlaps;
		int bestDepth = 0x7fffffff;
		for (int i = 0; i < 2; i++) {
			final int[] testAxis = state[i + 7];
			final int[] aSpan = computeSpan(state, testAxis);
			final int center = dotProduct2(other[0], testAxis);
			final int otherRadius = other[10][8];
			other[2][0] = center - otherRadius;
			other[2][1] = center + otherRadius;
			int depth;
			if ((depth = overlapRange(aSpan, other[2])) == 0) {
				return false;
			}
			if (Math.abs(depth) < Math.abs(bestDepth)) {
				depthAndNormal[0] = testAxis[0];
				depthAndNormal[1] = testAxis[1];
				bestDepth = depth;
			}
			overlapAxis[i] = depth;
		}
		final int radius = other[10][8];
		if (Math.abs(overlapAxis[0]) < radius && Math.abs(overlapAxis[1]) < radius) {
			// The circle's centre lies near a corner: push away from the nearest corner point.
			final int[] corner = slideDelta;
			final int[] toCircle = slideOffset;
			toCircle[0] = other[0][0] - state[0][0];
			toCircle[1] = other[0][1] - state[0][1];
			corner[0] = state[0][0];
			corner[1] = state[0][1];
			for (int j = 0; j < 2; j++) {
				final int[] axis = state[j + 7];
				final int s;
				if (dotProduct2(toCircle, axis) >= 0) {
					s = state[9][j];
				} else {
					s = -state[9][j];
				}
				corner[0] += mulFixed(axis[0], s);
				corner[1] += mulFixed(axis[1], s);
			}
			depthAndNormal[0] = corner[0] - other[0][0];
			depthAndNormal[1] = corner[1] - other[0][1];
			final int distance = approxLength(depthAndNormal[0], depthAndNormal[1]);
			// No contact when the corner lies at or beyond the radius, even though both axes
			// overlapped.
			if ((bestDepth = radius - distance) <= 0) {
				return false;
			}
			depthAndNormal[0] = divFixed(depthAndNormal[0], distance);
			depthAndNormal[1] = divFixed(depthAndNormal[1], distance);
		}
		applyContact(state, other, depthAndNormal, bestDepth);
		return true;
	}

	// Steps through the movement in sub-tile increments so fast bodies don't pass through walls.
	private static boolean sweepSlide(int[][] state, int[][] other) {
		final int dx = state[0][0] - state[1][0];
		final int dy = state[0][1] - state[1][1];
		// Steps are the largest move in whole pixels divided by a quarter tile. With tileWidth 16,
		// a 20-pixel move gives 5 samples at 0, 4, 8, 12 and 16 pixels. Sampling starts at the old
		// position and stops short of the new one, which is checked only if no sample hit.
		final int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 16) / (tileWidth / 4);
		if (steps > 1) {
			savedPosition[0] = state[0][0];
			savedPosition[1] = state[0][1];
			for (int k = 0; k < steps; k++) {
				state[0][0] = state[1][0] + (dx * k / steps);
				state[0][1] = state[1][1] + (dy * k / steps);
				// On the first hit the body stays at that sample, as pushed by the collision; the
				// later samples and the final position are dropped.
				if (slideOnTiles(state, other)) {
					return true;
				}
			}
			state[0][0] = savedPosition[0];
			state[0][1] = savedPosition[1];
		}
		return slideOnTiles(state, other);
	}

	private static boolean slideOnTiles(int[][] state, int[][] other) {
		// Built once and shared by every later call. Its mass, elasticity and friction come from
		// the first other body, and its size from the tile size at that moment.
		if (null == scratchBody) {
			scratchBody = createBody(0, 0, tileWidth << 16, tileHeight << 16, 0, true, other[10][3],
			                         other[10][2], other[10][6]);
		}
		// 92681 is sqrt(2) in 16.16 fixed point: half diagonal of the box
		final int radius = mulFixed(92681, Math.max(state[9][0], state[9][1]));
		// Pixel to cell is (p >> 16) / 3 >> tileShift. With tileWidth 16, tileShift is 2, so pixel
		// 96 gives 96 / 3 = 32, then cell 8.
		final int minX = (state[0][0] - radius >> 16) / 3 >> tileShift;
		final int minY = (state[0][1] - radius >> 16) / 3 >> tileShift;
		final int maxX = (state[0][0] + radius >> 16) / 3 >> tileShift;
		final int maxY = (state[0][1] + radius >> 16) / 3 >> tileShift;
		boolean result = false;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				// Cells where isWalkable returns true are the ones the box is pushed out of.
				if (isWalkable(x, y)) {
					tileCenter[0] = (x * tileWidth + (tileWidth >> 1)) << 16;
					tileCenter[1] = (y * tileHeight + (tileHeight >> 1)) << 16;
					copyPosition(scratchBody, tileCenter);
					result |= slideAlongX(state, scratchBody);
				}
			}
		}
		return result;
	}

	private static boolean sweepSlideTiles(int[][] state, int[][] other) {
		final int[] pos = state[0];
		final int[] oldPos = state[1];
		final int dx = pos[0] - oldPos[0];
		final int dy = pos[1] - oldPos[1];
		final int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 16) / (tileWidth / 4);
		if (steps > 1) {
			savedPosition[0] = pos[0];
			savedPosition[1] = pos[1];
			for (int k = 0; k < steps; k++) {
				pos[0] = oldPos[0] + (dx * k / steps);
				pos[1] = oldPos[1] + (dy * k / steps);
				if (slideOnTileGrid(state, other)) {
					return true;
				}
			}
			pos[0] = savedPosition[0];
			pos[1] = savedPosition[1];
		}
		return slideOnTileGrid(state, other);
	}

	private static boolean slideOnTileGrid(int[][] state, int[][] other) {
		if (null == scratchBody) {
			scratchBody = createBody(0, 0, tileWidth << 16, tileHeight << 16, 0, true, other[10][3],
			                         other[10][2], other[10][6]);
		}
		final int radius = state[10][8];
		final int minX = (state[0][0] - radius >> 16) / 3 >> tileShift;
		final int minY = (state[0][1] - radius >> 16) / 3 >> tileShift;
		final int maxX = (state[0][0] + radius >> 16) / 3 >> tileShift;
		final int maxY = (state[0][1] + radius >> 16) / 3 >> tileShift;
		boolean result = false;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				// Levels of kind 2 take solidity from tileTypes; all other kinds use isWalkable.
				if (2 == (null == contactActor ? blockingActor : contactActor).kind) {
					final boolean solid;
					if (x >= 0 && y >= 0 && x < mapCols && y < mapHeight2) {
						// lastAreaType is overwritten for every in-map cell scanned, so afterwards
						// it holds the last cell visited, not necessarily the one that caused a
						// push.
						switch (lastAreaType = tileTypes[y * mapCols + x]) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 34:
							case 35:
								solid = true;
								break;

							default:
								solid = false;
								break;
						}
					} else {
						// outside the map counts as a wall
						lastAreaType = 2;
						solid = true;
					}
					if (!solid) {
						continue;
					}
				} else if (!isWalkable(x, y)) {
					continue;
				}
				tileCenter[0] = (x * tileWidth + (tileWidth >> 1)) << 16;
				tileCenter[1] = (y * tileHeight + (tileHeight >> 1)) << 16;
				copyPosition(scratchBody, tileCenter);
				// The tile is passed as the box and the moving circle as the other body; the tile
				// is immovable, so only the circle moves.
				result |= slideAlongY(scratchBody, state);
			}
		}
		return result;
	}

	/**
	 * Returns the signed overlap of span b against span a, or 0 when they are apart or only touch.
	 * The smaller push wins: a=[0,10], b=[8,20] gives sub1=20, sub2=-2, so -2.
	 */
	private static int overlapRange(int[] a, int[] b) {
		final int sub1 = b[1] - a[0];
		final int sub2 = b[0] - a[1];
		if (sub1 < 0) {
			return 0;
		}
		if (sub2 > 0) {
			return 0;
		}
		return Math.abs(sub1) < Math.abs(sub2) ? sub1 : sub2;
	}

	/**
	 * Splits the push by inverse mass ([10][4]). An immovable body is not moved, but its inverse
	 * mass still counts in the total. With equal inverse masses each body moves half the depth, in
	 * opposite directions.
	 */
	private static void applyContact(int[][] state, int[][] other, int[] normal, int depth) {
		contactOffset[0] = mulFixed(normal[0], depth);
		contactOffset[1] = mulFixed(normal[1], depth);
		final int totalMass = state[10][4] + other[10][4];
		final int[] contact = contactOffset;
		final int sWeight = divFixed(state[10][4], totalMass);
		if (0 == state[10][5]) {
			state[0][0] += mulFixed(contact[0], sWeight);
			state[0][1] += mulFixed(contact[1], sWeight);
		}
		final int oWeight = divFixed(other[10][4], totalMass);
		if (0 == other[10][5]) {
			other[0][0] += mulFixed(contact[0], -oWeight);
			other[0][1] += mulFixed(contact[1], -oWeight);
		}
	}

	private static void loadEffects(DataInputStream stream) throws IOException {
		effects = new RenderState[64];
		for (int i = 0; i < 64; i++) {
			effects[i] = new RenderState();
		}
		effectDefs = new Track[stream.readShort()];
		for (int i = 0; i < effectDefs.length; i++) {
			effectDefs[i] = new Track();
			effectDefs[i].read(stream);
		}
		new StringBuffer().append("Effects loaded: ").append(effectDefs.length).toString();
	}

	public static final int spawnEffect(int effectId, int[] position, Object owner) {
		// Effect 9 spawns only while ended is set.
		if (!ended && 9 == effectId) {
			return -1;
		}
		// The pool has a fixed 64 slots, matching loadEffects, and a slot is free while its track
		// is null. Returns the slot index, or -1 when all slots are busy.
		for (int i1 = 0; i1 < 64; i1++) {
			final RenderState emitter;
			if (null == (emitter = effects[i1]).track) {
				emitter.track = effectDefs[effectId];
				emitter.track.apply(emitter, position, owner);
				return i1;
			}
		}
		return -1;
	}

	public static final int spawnEffectAt(int effectId, int x, int y, int z, Object owner) {
		// timers is reused as the position buffer, so its three entries are overwritten.
		// Coordinates are converted to 16.16.
		timers[0] = x << 16;
		timers[1] = y << 16;
		timers[2] = z << 16;
		return spawnEffect(effectId, timers, null);
	}

	public static Object findActorAt(int x, int y, int what, int mask) {
		for (int i = 0; i < sprites.length; i++) {
			final Gangster q;
			if ((q = sprites[i]).hasFlags(what, mask) && q.isWithinRange(x, y)) {
				return q;
			}
		}
		// what may hold no bit but 0x40, and mask must not demand 0x40. Then a walkable cell
		// counts as a hit and the canvas itself is returned, hence the Object return type.
		if ((0x40 & what) == what && (0x40 & mask) == 0
				&& isWalkable((x >> tileShift) / 3, (y >> tileShift) / 3)) {
			return instance;
		}
		return null;
	}

	public static Object findOtherActorAt(Gangster actor, int what, int mask) {
		for (int i = 0; i < sprites.length; i++) {
			final Gangster q;
			if ((q = sprites[i]) != actor && q.hasFlags(what, mask) && q.collidesWith(actor)) {
				return q;
			}
		}
		if ((0x40 & what) == what && (0x40 & mask) == 0
				&& isWalkable((actor.posX >> tileShift) / 3, (actor.posY >> tileShift) / 3)) {
			return instance;
		}
		return null;
	}

	private static void loadLevel(DataInputStream stream) throws IOException {
		Thread.yield();
		// Fields are read in file order. Every read, including the discarded ones, must stay to
		// keep the stream aligned.
		stream.readShort();
		mapOriginX = stream.readShort();
		lastCheckpoint = stream.readShort();
		tileWidth = stream.readShort();
		tileHeight = stream.readShort();
		gridWidth = stream.readShort();
		gridHeight = stream.readShort();
		final short width = tileWidth;
		int shift = 0;
		for (int tile = 1; tile < width; tile <<= 1) {
			shift++;
		}
		// tileShift is ceil(log2(tileWidth)) minus 2: 16 gives 4 - 2 = 2, and 24 gives 5 - 2 = 3.
		tileShift = (short) (shift - 2);
		frameCount = stream.readUnsignedShort();
		animFrames = stream.readShort();
		overlayRow = stream.readShort();
		hitboxCount = stream.readShort();
		hotspotCount = stream.readShort();
		overlayW = stream.readShort();
		overlayH = stream.readShort();
		// Three shorts per frame.
		frameTable = new short[frameCount * 3];
		for (int y = 0; y < frameTable.length; y++) {
			frameTable[y] = stream.readShort();
		}
		cellValues = new short[gridWidth * gridHeight];
		for (int y = 0; y < cellValues.length; y++) {
			cellValues[y] = stream.readShort();
		}
		collisionMap = new short[overlayW * overlayH];
		for (int y = 0; y < collisionMap.length; y++) {
			collisionMap[y] = stream.readShort();
		}
		// Both origins are scaled by 16 on load.
		originX = stream.readInt() << 4;
		originY = stream.readInt() << 4;
		int areaLayerCount;
		if (0 < (areaLayerCount = stream.readByte())) {
			stream.readShort();
			stream.readShort();
			mapCols = stream.readShort();
			mapHeight2 = stream.readShort();
			// tileFlags is allocated with the first layer, so the second layer fills a buffer
			// sized by the first layer's dimensions. The second layer's own four shorts are
			// skipped.
			tileTypes = new byte[mapCols * mapHeight2];
			tileFlags = new byte[mapCols * mapHeight2];
			stream.readFully(tileTypes);
		}
		if (1 < areaLayerCount) {
			stream.readShort();
			stream.readShort();
			stream.readShort();
			stream.readShort();
			stream.readFully(tileFlags);
		}
		// Each load appends one more immovable world body with no actor.
		addShape(null, 2);
	}

}
