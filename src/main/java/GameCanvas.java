import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // angles are radians in 16.16 fixed point; this is pi
    private static final int SINE_PI = 205888;

    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Display display;
    public static long lastTickTime;
    public static Painter painter;
    public static boolean paused;
    public static boolean busy;
    public static boolean dirty;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean[] clearedFlags = new boolean[20];
    public static int[] glyphWidths = new int[8];
    public static int clearedCount = 0;
    public static boolean running = true;
	public static int frameDelay = 10;
    public static boolean loading;
    public static boolean ended = false;
	public static int[] bounds = new int[5];
	public static int[] playerStats = new int[5];
	public static int[] upgradeLevels = new int[3];
	public static int[] timers = new int[3];
	public static int[] counterC = new int[3];
	public static int[] counterD = new int[3];
    public static Random random = new Random();
    // n! in 16.16 fixed point, used as the divisors of the series in polynomial()
	public static int[] levelThresholds = {
            65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776
    };
	public static int[] counters2 = new int[3];
    // quarter-wave sine table in 16.16 fixed point
    public static int[] sinTable;
    /**
     * Assigns sinTable as a side effect and sets sinSegments to 32, the table length minus one.
     * The 33 entries cover 0 to pi/2 inclusive, so both ends are exact. Static access through a
     * null cast does not dereference anything. Any initializer that reads sinTable must come after
     * this line.
     */
    public static int sinSegments = (((GameCanvas)null).sinTable = new int[] { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 }).length - 1;
	public static int frameCounter;
	public static int cosValue;
    public static int[][] levelGrid;
    public static SpriteImage[][] imageSets;
    public static String[] labels;
    public static byte[] blob;
    public static SpriteImage[] entityPool;
    public static short[] opStarts;
    public static short[] ops;
    public static short[] opArgs;
    public static String[] stringTable;
    public static String[][] menuItems;
    public static int[] hitCounts;
    public static int currentIndex;
    public static boolean loaded;
    public static SpriteImage[] sounds;
    public static int[] lineHeights;
    public static short[][][] tileLayers;
	public static short[][][] mapTiles;
    public static int[] levelCounts;
    public static int lastKey;
    public static Object[] args = new Object[4];
	public static short[][][] tileClip;
    public static boolean autoSave = true;
    public static String[] labels2;
    public static String[] soundTypes;
    public static Player[] players;
    public static int[] soundPriorities;
    public static boolean[] soundLoaded;
    public static int selectedIndex = -1;
    public static boolean soundOn2 = true;
    public static String playerName;
    public static boolean profileFlag;
    public static int cashAmount;
    public static int playerLevel;
    public static int healthValue;
    public static int ammoValue;
    public static int missionIndex;
    public static int cash;
    public static int frame;
    public static int[] energyThresholds = {
			131072, 655360, 1310720, 1966080, 2621440
	};
    public static int[][] gangs;
    public static int[] gangPower;
    public static int[] currentValues;
    public static boolean[] gangActive;
    public static int[] rates = new int[6];
    public static boolean gangsDirty;
    public static int[][] flagTable;
    public static int[] scratch;
    public static boolean[] doneFlags;
    public static int[][] bodyGrid;
    public static Gangster menuScreen = null;
    public static boolean gameOver;
    public static boolean menuOpen;
    public static Gangster actor = null;
    public static Gangster enemyA = null;
    public static int selectedRow = 0;
    public static Gangster enemyB = null;
    public static Gangster menuSave = null;
    public static Gangster bossActor = null;
    public static Gangster menuHelp = null;
    public static Gangster bossSprite = null;
    public static Gangster coin = null;
    public static int corpseCount;
    public static Gangster bossTarget = null;
    public static Gangster hintPanel = null;
    public static Gangster dialogPanel2 = null;
    public static boolean marked = false;
    public static Gangster infoPanel = null;
    public static Gangster coinSprite = null;
    public static Gangster menuStats = null;
    public static Gangster ballSprite = null;
    public static Gangster bestSlide = null;
    public static boolean bossDefeated = false;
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
    public static int pathStep;
    public static Gangster bonusObj = null;
    public static Gangster activeUnit = null;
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
    public static int battleRound;
    public static Gangster bait = null;
    public static Gangster keySprite = null;
    public static int turnCount = 0;
    public static Gangster iconSprite = null;
    public static Gangster ally = null;
    public static Gangster cutsceneScreen = null;
    public static Gangster endScreen = null;
    public static Gangster cursorObj = null;
    public static Gangster buttonPanel = null;
    public static Gangster gate = null;
    public static Gangster exitTarget = null;
    public static Gangster gateB = null;
    public static String[] descriptions;
    public static int[][] levelSpawns;
    public static int tier;
    public static int cursorCol;
    public static byte[] saveBuffer;
    public static int lastIndex;
    public static boolean dirty2;
    public static int[] timers2 = new int[16];
    public static int[] cooldowns = new int[32];
    public static byte[] saveBuffer2;
    public static boolean soundEnabled;
    public static int pendingIndex2;
    public static int pendingParam;
    /**
     * The angle arrays below use the same units as SINE_PI: 51472 is pi/4, 102944 is pi/2, 308832
     * is 3pi/2 and 360304 is 7pi/4.
     */
    public static int[] angleStops = {205888, 102944};
    public static boolean[][] passableA = {{
            false, true, false, false, false, true, false, true
    }, {
            false, false, true, false, true, true, false, false
    }};
    public static int[] angleOffsets = {0, 102944};
    public static boolean[][] passableB = {{
            true, false, false, false, true, false, true, false
    }, {
            false, false, true, false, true, true, false, false
    }};
    public static int[] angleSpans = {205888, 308832};
    public static boolean[][] passableC = {{
            false, true, false, false, false, true, false, true
    }, {
            false, false, false, true, false, false, true, true
    }};
    public static int[] angleBase = {0, 308832};
    public static boolean[][] passableD = {{
            true, false, false, false, true, false, true, false
    }, {
            false, false, false, true, false, false, true, true
    }};
    public static int[] angleCuts = {0, 51472};
    /**
     * These rows are the same array objects as passableB's rows, not copies, so changing a cell
     * changes both tables. The same holds for every table below that is built from passableA
     * through passableD.
     */
    public static boolean[][] passableE = {((GameCanvas) null).passableB[0], ((GameCanvas) null).passableB[1]};
    public static int[] angleRanges = {0, 360304};
    public static boolean[][] passableF = {((GameCanvas) null).passableD[0], ((GameCanvas) null).passableD[1]};
    public static int[] angleLimits = {205888, 154416};
    public static boolean[][] passableG = {((GameCanvas) null).passableA[0], ((GameCanvas) null).passableA[1]};
    public static int[] angleMarks = {205888, 257360};
    public static boolean[][] passableH = {((GameCanvas) null).passableC[0], ((GameCanvas) null).passableC[1]};
    public static int[] angleGaps = {51472, 102944};
    public static boolean[][] passableI = {((GameCanvas) null).passableB[0], ((GameCanvas) null).passableB[1]};
    public static int[] angleSteps = {154416, 102944};
    public static boolean[][] passableJ = {((GameCanvas) null).passableA[0], ((GameCanvas) null).passableA[1]};
    public static int[] angleEnds = {360304, 308832};
    public static boolean[][] passableM = {((GameCanvas) null).passableD[0], ((GameCanvas) null).passableD[1]};
    public static int[] angleExtents = {257360, 308832};
    public static boolean[][] passableN = {((GameCanvas) null).passableC[0], ((GameCanvas) null).passableC[1]};

    public static int cullRangeLarge = Math.max(240, 320);
    public static int cullRangeSmall = Math.max(240, 320);
    public static int animFrame;
	public static int turnCounter;
	public static boolean aggressive;
	public static int terrainType;
	public static int[][] cardinalOffsets = { {
				0, -1
		}, {
				1, 0
		}, {
				0, 1
		}, {
				-1, 0
		}
	};
	/**
	 * Each entry is the cardinalOffsets entry at the same index with its two components swapped.
	 */
	public static int[][] directionOffsets = { {
			-1, 0
		}, {
			0, 1
		}, {
			1, 0
		}, {
			0, -1
		}
	};
    public static int offsetX;
    public static int offsetY;
	public static int[] restoredIds;
	public static int[][] links;
	public static int hoverIndex;
    public static int flags;
    public static int pendingIndex;
    public static boolean busy2 = false;
    public static int choice;
    public static int gameState = -1;
    public static int currentScreen = 0;
    public static boolean inputBlocked = false;
    public static boolean dialogOpen = false;
    public static int elapsed;
    public static int[] menuOptionIds = {
            670, 666, 48, 49, 33, 44, 45, 999, 31
    };
    public static int[] levels;
    public static int levelIndex;
	public static int menuTop;
	public static int menuBottom;
    public static int chosenItem;
    public static int currentItemIndex;
    public static String message;
    public static String subtitleText;
    public static Vector lines;
    public static int fontIndex;
    public static int firstLine;
    public static int lineCount;
    public static int menuSelection;
    public static int focusedMenuIndex;
    public static int endLine;
    public static int linesPerPage;
    public static int[] menuItemsNormal = {
            36, 38, 40, 59
    };
    public static int[] menuItemsExtended = {
            36, 38, 40, 42, 59
    };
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
    public static int[] touchDelta = new int[2];
    public static int[] touchOrigin = new int[2];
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
    public static int[] tileSizes = {
			30, 39, 39
	};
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
    public static int[][] frameTable2;
	public static Gangster[] sprites;
    public static int[][][] animationFrames;
    public static int[] drawOrder;
    public static Gangster player;
    public static int activeMode;
    public static int cameraMode;
    public static int focusIndex;
    public static int fadeStep;
    public static String screenText;
    public static boolean ready;
    public static int[] labelIds = {
			462, 463
	};
    public static int currentZone;
	public static int heistTitleId;
	public static int pendingScreen = -1;
    public static int pendingArg = -1;
    public static boolean actionBlocked;
    /**
     * Static initializers run in textual order, so labelIds must stay declared above this line.
     * Otherwise it is still null here and class initialization fails.
     */
    public static boolean[] checkboxes = new boolean[((GameCanvas)null).labelIds.length];
    public static boolean canLink;
    public static boolean hostageMode;
    public static int scoreTotal;
    public static int maxDistance;
    public static int startIndex;
    public static int cashTotal;
    public static int[][][] animationFrames2;
    public static int[][] blockGrid;
    public static int currentPart;
    public static int mapWidth;
    public static int mapHeight;
    public static int waypointTimer;
    public static boolean finished;
	public static int missionTimer;
    public static int healthPercent;
    public static int chargeTarget;
    public static int chargeLevel;
    public static boolean chargeSuccess;
    public static boolean active = true;
    public static int actionCounter;
    public static int[] itemLabelIds = {
			1090, 1098, 1112, 1103, 1096
	};
    public static int[] availableItems;
    public static int selectedItem = 0;
    public static int cursorIndex = 0;
    public static int[] scrollPos = new int[3];
    public static int animFrame2 = 0;
	public static int moveStartX;
	public static int moveStartY;
	public static int moveStartZ;
    public static int moveSpeed;
	public static Vector messageQueue = new Vector();
    public static Object[] currentMessage;
    public static Vector currentMessageArgs;
    public static int listCursor;
    public static int dialogTop;
    public static int dialogPage;
    public static Vector messages = new Vector();
    public static int msgTimer;
    public static boolean inMenu;
    public static boolean inShop;
    public static int screenState;
    public static int[] shopMenu = {
            52, 53, 54, 55
    };
    public static int[] shopIcons = {
            970, 1125, 969, 971
    };
    public static boolean forceRefresh;
    public static int[] softKeys = {
			32, 50, 33, 44, 34
	};
    public static boolean isSellView;
    public static Object[] pendingCmds = null;
    public static int cmdDelay = 0;
    public static boolean pendingPress;
    public static int selectedDialog = -1;
    public static int hudX;
    public static int hudY;
    public static boolean redrawAll = true;
    public static boolean inputEnabled = true;
    public static int animTick;
    public static int bonusValue;
    public static int[][] businessList;
    public static Gangster currentActor;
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
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int centerX = 240 / 2;
    public static int centerY = 320 / 2;
    public static int tickDelay;
    public static int tickRate;
    public static boolean[] visited;
    public static int[][][] connections;
    public static boolean[] locked;
    public static boolean[] loaded2;
	public static int[][] spriteGrid;
    public static int[][] enemyTable;
    public static boolean timerArmed;
    public static long deadline;
    public static int lastTick;
    public static long endingDeadline;
    public static int[][] beams = new int[0x80][5];
    public static int queueHead;
    public static boolean hintShown = false;
    public static int barFill = 0;
    public static int barTimer;
    public static int[] defaultItems = {
			19, 14, 21, 15, 17, -1, -1, -1
	};
    public static int[] musicTrackIds = {
			431, 433, 436
	};
    public static boolean dirtyScreen;
    public static int[] levelParams = new int[11];
    public static boolean[] enabledKeys = new boolean[11];
    public static Vector itemsLeft;
    public static Vector itemsRight;
    public static int frameTime;
    public static int animTick2;
    public static String bodyText = "";
    public static boolean awaitingAction = false;
	public static boolean isWaitingInput;
    public static int pendingNextScreen = -1;
    public static boolean actionPending = false;
    public static int[] itemIds = {
			475, 476, 477, 478, 479, 480, 481, 482
	};
    public static boolean hudVisible = false;
    public static boolean loadingDone = false;
    public static int bank = 0;
    public static boolean gameLinkEnabled = false;
    public static String[] localeCodes = {
			"en", "fr", "it", "de", "es"
	};
    public static boolean demoEnabled = false;
    public static String buyUrl = null;
    // read by Gangster; declared nowhere else
    public static boolean relativeSteering;
    public static boolean fastMode;
    public static boolean animateAlways;
    public static int theftCount;
    // gear speeds per vehicle row (Gangster reads column 5 as the top speed)
    public static int[][] gearTables;


    /**
     * Returns a value in [0, bound), or 0 when bound is zero or negative. Draws from the top
     * partial block of the 31-bit range are rejected so every remainder is equally likely. The sum
     * j - i + (bound - 1) overflows to negative exactly for those draws.
     */
    public static final int randomInt(int bound) {
        int i;
        if(bound <= 0) {
            i = 0;
        } else {
            int j;
            do {
                int k = random.nextInt();
				// Masking clears the sign bit, so j is never negative, even when nextInt returns
				// Integer.MIN_VALUE.
				j = k & 0x7fffffff;
                i = j % bound;
            } while(j - i + (bound - 1) < 0);
        }
        return i;
    }


    /**
     * Parabolic profile in 16.16: accel * r1 - accel * r1^2 / dtSec, with accel = 4 * uPix /
     * dtSec. It is 0 at r1 = 0 and at r1 = dtSec, and peaks at uPix when r1 = dtSec / 2. Example:
     * dtSec 65536 and uPix 655360 give 655360 at r1 32768. dtSec must be nonzero, because long
     * division by zero throws ArithmeticException.
     */
    public static final int scaledDelta(int r1, int dtSec, int uPix) {
        int accel = 4 * divFixed(uPix, dtSec);
        int decel = -divFixed(accel, dtSec);
		return mulFixed(mulFixed(decel, r1) + accel, r1);
    }

    public static final int sign(int value) {
        if (value > 0) return 1;
		if (value < 0) return -1;
		return 0;
    }

    private static int floorDivide(int dividend, int divisor) {
        return (dividend - floorMod(dividend, divisor)) / divisor;
    }

    /**
     * For a positive divisor the result is in [0, divisor), unlike %: floorMod(-3, 5) is 2. The
     * angle helpers always pass a positive divisor.
     */
    public static final int floorMod(int dividend, int divisor) {
        int tempModulo = dividend % divisor;
        if (tempModulo < 0) {
            tempModulo += divisor;
        }
        return tempModulo;
    }

    /**
     * Linear interpolation with no clamping, so a currentTime outside the range extrapolates.
     * Returns startPos when the two times match, which also avoids a division by zero. The long
     * product keeps the span times the elapsed time from overflowing, and the quotient truncates
     * toward zero.
     */
    public static final int lerp(int startPos, int endPos, int startTime, int endTime, int currentTime) {
        int result = startPos;
        if (startPos != endPos && startTime != endTime) {
            result += (int) (((long) (endPos - startPos) * (currentTime - startTime)) / (long) (endTime - startTime));
        }
        return result;
    }

    private static int toFixed(int splitInt) {
        long tempVal = ((long) splitInt) << 16;
        if (tempVal > Integer.MAX_VALUE || tempVal < Integer.MIN_VALUE) {
            return 0;
        }
        return (int) tempVal;
    }

    /**
     * Out-of-range values become 0 rather than the nearest int, so every caller sees an overflow
     * as zero.
     */
    private static int clampToInt(long result) {
        if (result > Integer.MAX_VALUE || result < Integer.MIN_VALUE) {
            return  0;
        }
        return (int) result;
    }

    /**
     * 16.16 product, rounded to nearest by adding half a unit before the arithmetic shift, so
     * exact halves round up. Example: mulFixed(98304, 131072) is 196608, that is 1.5 * 2.0 = 3.0.
     * A result outside the int range comes back as 0.
     */
    public static final int mulFixed(int op1, int op2) {
        return clampToInt((((long) op1 * (long) op2) + (1 << 15)) >> 16);
    }

    /**
     * Truncates toward zero: divFixed(65536, 196608) is 21845, just under one third. A zero op2
     * throws ArithmeticException.
     */
    private static int divFixed(int op1, int op2) {
        return clampToInt (((long) op1 << 16) / (long) op2);
    }

	public static final int distance(int[] a, int[] b) {
        return approxLength(a[0] - b[0], a[1] - b[1]);
    }

	/**
	 * Octagonal estimate of sqrt(dX^2 + dY^2): max + min * 5/16, built from shifts. It is exact on
	 * the axes, about 7% low on the diagonal and up to about 5% high in between. Example in 16.16:
	 * the 3-4-5 triangle (196608, 262144) gives 323584, about 4.94.
	 */
	public static final int approxLength(int dX, int dY) {
        if (dX < 0) {
            dX = -dX;
        }
        if (dY < 0) {
            dY = -dY;
        }
        int minDxDy = dX;
        if (dY < minDxDy) {
            minDxDy = dY;
        }
        return dX + dY - (minDxDy >> 1) - (minDxDy >> 2) + (minDxDy >> 4);
	}

	/**
	 * Sorts the three magnitudes so that dX <= dY <= dZ, then estimates the length as max + mid *
	 * 11/32 + min / 4. Example in 16.16: (65536, 131072, 196608) gives 258048, about 3.94, against
	 * the exact 3.74.
	 */
	public static final int approxLength3(int dX, int dY, int dZ) {
        if (dX < 0) {
            dX = -dX;
        }
        if (dY < 0) {
            dY = -dY;
        }
        if (dZ < 0) {
            dZ = -dZ;
        }
        if (dY < dX) {
            int xy = dX;
            dX = dY;
            dY = xy;
        }
        if (dZ < dY) {
            int yz = dY;
            dY = dZ;
            dZ = yz;
        }
        if (dY < dX) {
            int xy = dX;
            dX = dY;
            dY = xy;
        }
        return dZ + ((dY >> 5) * 11) + (dX >> 2);
    }

    // series 1 + x + x^2/2! + ... + x^8/8! in 16.16 fixed point
	public static final int polynomial(int normalizedX) {
        int squaredNx = mulFixed(normalizedX, normalizedX);
        int cubedNx = mulFixed(squaredNx, normalizedX);
        int fourthNx = mulFixed(squaredNx, squaredNx);
        int fifthNx = mulFixed(fourthNx, normalizedX);
        int sixthNx = mulFixed(fourthNx, squaredNx);
        int seventhNx = mulFixed(sixthNx, normalizedX);
        int eighthNx = mulFixed(fourthNx, fourthNx);
        // The first two terms are added directly because their divisors are 1, so polynomial(0) is
        // exactly 65536.
        return 65536 + normalizedX
				+ divFixed(squaredNx, levelThresholds[2]) + divFixed(cubedNx, levelThresholds[3])
				+ divFixed(fourthNx, levelThresholds[4]) + divFixed(fifthNx, levelThresholds[5])
				+ divFixed(sixthNx, levelThresholds[6]) + divFixed(seventhNx, levelThresholds[7])
				+ divFixed(eighthNx, levelThresholds[8]);
    }

    private static int[] newPair(int a, int cashedCostKey) {
        int[] pair = new int[2];
        pair[0] = a;
        pair[1] = cashedCostKey;
        return pair;
    }

	public static final void zeroVec(int[] v) {
        v[0] = 0;
        v[1] = 0;
		v[2] = 0;
    }

	public static final void copyVec(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
		dst[2] = src[2];
    }

	public static final void addVec(int[] dst, int[] a, int[] b) {
        dst[0] = a[0] + b[0];
        dst[1] = a[1] + b[1];
		dst[2] = a[2] + b[2];
    }

    public static final void subVec2(int[] dst, int[] a, int[] b) {
        dst[0] = a[0] - b[0];
        dst[1] = a[1] - b[1];
    }

	public static final void subVec(int[] dst, int[] a, int[] b) {
        dst[0] = a[0] - b[0];
        dst[1] = a[1] - b[1];
		dst[2] = a[2] - b[2];
    }

    /**
     * Maps (x, y) to (-y, x). temp holds src[0], so dst may be the same array as src.
     */
    public static final void rotate90(int[] dst, int[] src) {
        int temp = src[0];
        dst[0] = -src[1];
        dst[1] = temp;
    }

    /**
     * Each product rounds on its own before the sum.
     */
    public static final int dotProduct2(int[] v1, int[] v2) {
        return mulFixed(v1[0], v2[0]) + mulFixed(v1[1], v2[1]);
    }

	/**
	 * v gets (r cos, r sin), matching the x and y order that atan2Fixed(v[0], v[1]) expects.
	 */
	public static final void setFromPolar(int[] v, int angleUnit, int r) {
        computeSinCos(angleUnit, r);
        v[0] = frameCounter;
        v[1] = cosValue;
    }

    public static final int lengthOf(int[] v) {
        return approxLength(v[0], v[1]);
    }

	/**
	 * t, t0 and t1 go to lerp as startTime, endTime and currentTime, in that order.
	 */
	public static final void lerpVec2(int[] c, int[] a, int[] b, int t, int t0, int t1) {
        for (int i = 0; i < 2; i++) {
            c[i] = lerp(a[i], b[i], t, t0, t1);
        }
    }

	public static final void lerpVec3(int[] c, int[] a, int[] b, int t, int t0, int t1) {
		for (int i = 0; i < 3; i++) {
            c[i] = lerp(a[i], b[i], t, t0, t1);
        }
    }

    /**
     * Sine of an angle in 16.16 radians, giving a 16.16 result in [-65536, 65536]. It folds the
     * angle into [0, pi/2] using sin(x - pi) = -sin(x) and sin(pi - x) = sin(x), then interpolates
     * inside one of the 32 table segments. Example: sinOf(34314), about pi/6, gives 32758, about
     * 0.4999.
     */
    public static final int sinOf(int angleUnit) {
        angleUnit = floorMod(angleUnit, SINE_PI * 2);
        int sign = 1;
        if (angleUnit > SINE_PI) {
            angleUnit = angleUnit - SINE_PI;
            sign = -1;
        }
		if (angleUnit > SINE_PI / 2) {
            angleUnit = (SINE_PI - angleUnit);
        }
        int lastUnitSegmentEnd = 0;
        int unitSegmentEnd = 0;
        for (int i = 0; i < sinSegments; ++i) {
            // Multiplies before dividing so each segment end keeps its fraction; 102944 * 32 still
            // fits an int.
            unitSegmentEnd = SINE_PI / 2 * (i + 1) / sinSegments;
            if (angleUnit >= lastUnitSegmentEnd && angleUnit <= unitSegmentEnd) {
                return lerp(sinTable[i], sinTable[i+1], lastUnitSegmentEnd, unitSegmentEnd, angleUnit) * sign;
            }
            lastUnitSegmentEnd = unitSegmentEnd;
        }
        // Not reached for a folded angle, since the last segment ends exactly at SINE_PI / 2.
        return 0;
    }

    /**
     * Uses cos(x) = sin(x + pi/2).
     */
    public static final int cosOf(int angleUnit) {
        return sinOf(SINE_PI / 2 + angleUnit);
    }

	/**
	 * Returns the angle of the vector (d1, d2), with d1 as the x part and d2 as the y part, like
	 * atan2(d2, d1). The range is -SINE_PI to SINE_PI. Callers must check for Integer.MIN_VALUE,
	 * which marks a zero vector. Example: atan2Fixed(65536, 65536) gives about 51472, which is
	 * pi/4.
	 */
	public static final int atan2Fixed(int d1, int d2) {
        if (d1 == 0 && d2 == 0) {
            return Integer.MIN_VALUE; // undefined direction
        }
		// The sign flips fold every quadrant onto the first. The search finds theta = atan(|d1| /
		// |d2|), and the result is base + sign * theta.
		int sign = -1;
        int base = SINE_PI / 2;
        if (d1 < 0) {
            sign = 1;
            d1 = -d1;
        }
        if (d2 < 0) {
            sign = -sign;
            base = -base;
            d2 = -d2;
        }
        // Ax tracks d2 * sin(t) - d1 * cos(t) at each segment boundary, reading cos(t) from the
        // table in reverse. It starts at -|d1| and ends at +|d2|, so for moderate inputs a sign
        // change is always found between them.
        int Ax = mulFixed(d2, sinTable[0]) - mulFixed(d1, sinTable[sinSegments]);
        for (int i = 0; i < sinSegments; ++i) {
            int Ax1 = mulFixed(d2, sinTable[i+1]) - mulFixed(d1, sinTable[sinSegments - 1 - i]);
            if ((Ax <= 0) && (Ax1 >= 0)) {
                // Interpolates linearly between the two boundary angles to the point where Ax
                // reaches zero.
                return lerp(base + sign * (SINE_PI / 2) * i / sinSegments, base + sign * (SINE_PI / 2) * (i + 1) / sinSegments, Ax, Ax1, 0);
            }
            Ax = Ax1;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Result is in [0, 2 * SINE_PI).
     */
    public static final int normalizeAngle(int angle) {
        return floorMod(angle, SINE_PI * 2);
    }

	/**
	 * Signed shortest turn from ba to a, in (-SINE_PI, SINE_PI]. Example: angleDiff(0, 308832),
	 * that is 0 against 3pi/2, gives 102944, a quarter turn.
	 */
	public static final int angleDiff(int a, int ba) {
        int diff = a - ba;
        diff = floorMod(diff, SINE_PI * 2);
        if (diff > SINE_PI) {
            diff -= SINE_PI * 2;
        }
        return diff;
    }

    /**
     * Quantizes an angle to one of mask sectors, rounding to the nearest one; adding SINE_PI
     * before dividing by 2 * SINE_PI adds half a sector. Example: wrapAngle(102944, 4, ...) is 1,
     * and an angle just under 2pi wraps to 0 through % mask. t * mask must fit an int.
     */
    public static final int wrapAngle(int t, int mask, boolean center) {
        while (t < 0) {
            t += SINE_PI * 2;
        }
        return ((t * mask + SINE_PI) / (SINE_PI * 2)) % mask;
    }

    /**
     * Writes length * cos(angle) to frameCounter and length * sin(angle) to cosValue. The results
     * pass through these shared statics, so read them before the next call.
     */
    public static final void computeSinCos(int angleUnit, int length) {
        int t = angleUnit;
        frameCounter = mulFixed(length, sinOf(SINE_PI / 2 + t));
        cosValue = mulFixed(length, sinOf(t));
    }

	/**
	 * Arrays are [x, y, radius]. The test uses strict <, so circles that only touch do not
	 * overlap. The distance comes from approxLength, so results near the boundary carry its error.
	 */
	public static final boolean circlesOverlap(int[] r1, int[] r2) {
        if (approxLength(r1[0] - r2[0], r1[1] - r2[1]) < r1[2] + r2[2]) {
            return true;
        }

		return false;
    }

	/**
	 * r1 is an edge rectangle [left, top, right, bottom]. r2 is [x, y, half-size] and is tested as
	 * the square around that center. Edges that only touch do not count.
	 */
	public static final boolean rectsOverlap(int[] r1, int[] r2) {
        if (Math.max(r1[0], r2[0] - r2[2]) < Math.min(r1[2], r2[0] + r2[2]) &&
				Math.max(r1[1], r2[1] - r2[2]) < Math.min(r1[3], r2[1] + r2[2])) {
            return true;
        }

		return false;
    }

	/**
	 * Both arrays are [left, top, right, bottom]. The shared band must be strictly positive on
	 * both axes, so a shared edge does not count.
	 */
	public static final boolean rectsIntersect(int[] rect1, int[] rect2) {
        int xBand = Math.max(rect1[0], rect2[0]);
		int yBand = Math.max(rect1[1], rect2[1]);
		int wBand = Math.min(rect1[2], rect2[2]);
		int hBand = Math.min(rect1[3], rect2[3]);

		if (xBand < wBand && yBand < hBand) {
			return true;
		}
		return false;
	}

    /**
     * True once the open activity has been entered (cameraMode is no longer 0), so leaving its
     * object on foot or boarding a car does not close it.
     */
    public static final boolean isScreenPinned() {
        return cameraMode != 0;
    }

    /**
     * Called by Gangster.die for the player on foot, before the death popup. The respawn itself
     * runs in updateFrame after 4000 ms in mode 3, so there is nothing left to do here.
     */
    public static final void playerDied() {
    }

    private static int channelRed(int color) {
        return (color >> 16) & 0xFF;
    }

    private static int channelGreen(int color) {
        return (color >> 8) & 0xFF;
    }

}
