import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // angles are radians in 16.16 fixed point; this is pi
    private static final int SINE_PI = 205888;

    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Display display;
    public static long lastTickTime;
    public static Painter painter;
    public static boolean paused;
    public static boolean pauseApplied;
    public static boolean stopRequested;
    public static boolean musicOn = true;
    public static boolean soundOn;
    public static boolean[] clearedFlags = new boolean[20];
    public static int[] glyphWidths = new int[8];
    public static int clearedCount = 0;
    public static boolean running = true;
	public static int frameDelay = 10;
    public static boolean goreAllowed;
    public static boolean goreOn = false;
	public static int[] bounds = new int[5];
	public static int[] playerStats = new int[5];
	public static int[] scratchPosition = new int[3];
	public static int[] scratchPoint = new int[3];
	public static int[] scratchVecA = new int[3];
	public static int[] scratchVecB = new int[3];
    public static Random random = new Random();
    // n! in 16.16 fixed point, used as the divisors of the series in polynomial(). 8! does not
    // fit in an int (the last entry wrapped), so polynomial() divides by 7! and then by 8.
	public static int[] factorials = {
            65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776
    };
	public static int[] originVector = new int[3];
    // quarter-wave sine table in 16.16 fixed point
    public static int[] sinTable;
    /**
     * Assigns sinTable as a side effect and sets sinSegments to 32, the table length minus one.
     * The 33 entries cover 0 to pi/2 inclusive, so both ends are exact. Any initializer that reads
     * sinTable must come after this line.
     */
    public static int sinSegments = (sinTable = new int[] { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 }).length - 1;
	public static int polarX;
	public static int polarY;
    public static int[][] levelGrid;
    public static SpriteImage[][] imageSets;
    public static String[] imageFiles;
    public static byte[] blob;
    public static SpriteImage[] entityPool;
    public static short[] opStarts;
    public static short[] ops;
    public static short[] opArgs;
    public static String[] stringTable;
    public static String[][] menuItems;
    public static int[] hitCounts;
    public static int currentIndex;
    public static boolean languageChosen;
    public static SpriteImage[] sounds;
    public static int[] lineHeights;
    public static short[][][] tileLayers;
	public static short[][][] mapTiles;
    public static int[] levelCounts;
    public static int lastKey;
    public static Object[] args = new Object[4];
	public static short[][][] tileClip;
    public static boolean soundEnabled = true;
    public static String[] soundFiles;
    public static String[] soundTypes;
    public static Player[] players;
    public static int[] soundPriorities;
    public static boolean[] soundLoaded;
    public static int selectedIndex = -1;
    public static boolean vibrationOn = true;
    public static String playerName;
    public static boolean profileFlag;
    public static int cashAmount;
    public static int playerLevel;
    public static int healthValue;
    public static int ammoValue;
    public static int missionIndex;
    public static int cash;
    public static int frame;
    public static int[] gangLevelThresholds = {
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
    public static Gangster quest2Car = null;
    public static Gangster quest3Car = null;
    public static int selectedRow = 0;
    public static Gangster quest6Car = null;
    public static Gangster quest7Car = null;
    public static Gangster quest12Car = null;
    public static Gangster quest13Car = null;
    public static Gangster quest17Car = null;
    public static Gangster coin = null;
    public static int corpseCount;
    public static Gangster bossTarget = null;
    public static Gangster quest46Car = null;
    public static Gangster quest60Car = null;
    public static boolean marked = false;
    public static Gangster quest63Car = null;
    public static Gangster quest64Car = null;
    public static Gangster quest73Car = null;
    public static Gangster quest74Car = null;
    public static Gangster quest8Car = null;
    public static boolean bossDefeated = false;
    public static int introTimer = 0;
    public static Gangster quest9Car = null;
    public static boolean allyLost = false;
    public static Gangster quest14Car = null;
    public static Gangster quest15Car = null;
    public static Gangster quest16Car = null;
    public static Gangster quest22Car = null;
    public static Gangster quest30Car = null;
    public static Gangster quest26Car = null;
    public static Gangster quest27Car = null;
    public static int pathStep;
    public static Gangster quest69Car = null;
    public static Gangster quest70Car = null;
    public static boolean phase1Ready = true;
    public static boolean phase2Ready = true;
    public static boolean phase3Ready = true;
    public static boolean phase4Ready = true;
    public static boolean finalPhaseReady = false;
    public static Gangster quest75Car = null;
    public static Gangster quest76Car = null;
    public static Gangster quest77Car = null;
    public static Gangster quest28Car = null;
    public static Gangster quest29Car = null;
    public static Gangster quest67Car = null;
    public static Gangster quest68Car = null;
    public static int battleRound;
    public static Gangster quest81Car = null;
    public static Gangster quest84Car = null;
    public static int turnCount = 0;
    public static Gangster quest33Car = null;
    public static Gangster quest35Car = null;
    public static Gangster quest36Car = null;
    public static Gangster quest38Car = null;
    public static Gangster quest47Car = null;
    public static Gangster quest48Car = null;
    public static Gangster quest49Car = null;
    public static Gangster quest65Car = null;
    public static Gangster quest66Car = null;
    public static String[] descriptions;
    public static int[][] levelSpawns;
    public static int tier;
    public static int cursorCol;
    public static byte[] saveBuffer;
    public static int lastIndex;
    public static boolean sceneRebuilding;
    public static int[] scriptTimers = new int[16];
    public static int[] cooldowns = new int[32];
    public static byte[] sceneSnapshot;
    public static boolean tutorialChosen;
    public static int carPaletteImage;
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
    public static boolean[][] passableE = {passableB[0], passableB[1]};
    public static int[] angleRanges = {0, 360304};
    public static boolean[][] passableF = {passableD[0], passableD[1]};
    public static int[] angleLimits = {205888, 154416};
    public static boolean[][] passableG = {passableA[0], passableA[1]};
    public static int[] angleMarks = {205888, 257360};
    public static boolean[][] passableH = {passableC[0], passableC[1]};
    public static int[] angleGaps = {51472, 102944};
    public static boolean[][] passableI = {passableB[0], passableB[1]};
    public static int[] angleSteps = {154416, 102944};
    public static boolean[][] passableJ = {passableA[0], passableA[1]};
    public static int[] angleEnds = {360304, 308832};
    public static boolean[][] passableM = {passableD[0], passableD[1]};
    public static int[] angleExtents = {257360, 308832};
    public static boolean[][] passableN = {passableC[0], passableC[1]};

    public static int cullRangeLarge = Math.max(240, 320);
    public static int cullRangeSmall = Math.max(240, 320);
    public static int trafficPhase;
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
    public static int garageCarPalette;
    public static boolean hasSavedGame = false;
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
    public static Vector collisionBodies = new Vector();
    public static Vector collisionActors = new Vector();
    public static int[] contactOffset = new int[2];
    public static int[] tileCenter = new int[2];
    public static int[] savedPosition = new int[2];
    public static Gangster contactActor;
    public static Gangster blockingActor;
    public static int[] contactNormal = new int[2];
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
	public static short mapOriginY;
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
	public static int decorationCount;
	public static short[] decorations;
	public static short mapCols;
	public static short mapRows;
	public static int originX;
	public static int originY;
    public static byte[] tileTypes;
	public static byte[] tileFlags;
	public static byte lastAreaType;
    public static int[][] objectTemplates;
	public static Gangster[] sprites;
    public static int[][][] routes;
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
    public static boolean[] checkboxes = new boolean[labelIds.length];
    public static boolean canLink;
    public static boolean hostageMode;
    public static int scoreTotal;
    public static int maxDistance;
    public static int startIndex;
    public static int cashTotal;
    public static int[][][] robberyItems;
    public static int[][] blockGrid;
    public static int currentPart;
    public static int boardCols;
    public static int boardRows;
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
    public static int aimTime = 0;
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
    public static int missionTimeLeft;
    public static int missionTimeTotal;
    public static int[][] businessList;
    public static Gangster currentActor;
    public static int[][] sceneData;
    public static boolean updateFlag;
    public static boolean letterboxActive;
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
	public static int[][] longRainDrops;
    public static int[][] shortRainDrops;
    public static boolean raining;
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
    public static boolean[] levelParamSet = new boolean[11];
    public static Vector itemsLeft;
    public static Vector itemsRight;
    public static int frameTime;
    public static int loadingTextId;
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
    public static Gangster focus = null;
    public static Gangster bossSprite2 = null;
    public static Gangster timerSprite2 = null;
    public static Gangster messageSprite = null;
    public static Gangster hudSprite = null;

    static {
        cardinalOffsets = new int[4][];
        // The order is up, right, down, left, with y growing downward.
        cardinalOffsets[0] = new int[] { 0, -1 };
        cardinalOffsets[1] = new int[] { 1, 0 };
        cardinalOffsets[2] = new int[] { 0, 1 };
        cardinalOffsets[3] = new int[] { -1, 0 };
    }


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
     * Parabolic profile in 16.16: accel * elapsed - accel * elapsed^2 / dtSec, with accel = 4 * uPix /
     * dtSec. It is 0 at elapsed = 0 and at elapsed = dtSec, and peaks at uPix when elapsed = dtSec / 2. Example:
     * dtSec 65536 and uPix 655360 give 655360 at elapsed 32768. dtSec must be nonzero, because long
     * division by zero throws ArithmeticException.
     */
    public static final int scaledDelta(int elapsed, int dtSec, int uPix) {
        int accel = 4 * divFixed(uPix, dtSec);
        int decel = -divFixed(accel, dtSec);
		return mulFixed(mulFixed(decel, elapsed) + accel, elapsed);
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
				+ divFixed(squaredNx, factorials[2]) + divFixed(cubedNx, factorials[3])
				+ divFixed(fourthNx, factorials[4]) + divFixed(fifthNx, factorials[5])
				+ divFixed(sixthNx, factorials[6]) + divFixed(seventhNx, factorials[7])
				+ divFixed(eighthNx, factorials[7]) / 8;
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
        v[0] = polarX;
        v[1] = polarY;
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
	 * Returns the angle of the vector (dx, dy), with dx as the x part and dy as the y part, like
	 * atan2(dy, dx). The range is -SINE_PI to SINE_PI. Callers must check for Integer.MIN_VALUE,
	 * which marks a zero vector. Example: atan2Fixed(65536, 65536) gives about 51472, which is
	 * pi/4.
	 */
	public static final int atan2Fixed(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return Integer.MIN_VALUE; // undefined direction
        }
		// The sign flips fold every quadrant onto the first. The search finds theta = atan(|dx| /
		// |dy|), and the result is base + sign * theta.
		int sign = -1;
        int base = SINE_PI / 2;
        if (dx < 0) {
            sign = 1;
            dx = -dx;
        }
        if (dy < 0) {
            sign = -sign;
            base = -base;
            dy = -dy;
        }
        // Ax tracks dy * sin(t) - dx * cos(t) at each segment boundary, reading cos(t) from the
        // table in reverse. It starts at -|dx| and ends at +|dy|, so for moderate inputs a sign
        // change is always found between them.
        int Ax = mulFixed(dy, sinTable[0]) - mulFixed(dx, sinTable[sinSegments]);
        for (int i = 0; i < sinSegments; ++i) {
            int Ax1 = mulFixed(dy, sinTable[i+1]) - mulFixed(dx, sinTable[sinSegments - 1 - i]);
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
    public static final int wrapAngle(int t, int sectorCount, boolean center) {
        while (t < 0) {
            t += SINE_PI * 2;
        }
        return ((t * sectorCount + SINE_PI) / (SINE_PI * 2)) % sectorCount;
    }

    /**
     * Writes length * cos(angle) to polarX and length * sin(angle) to polarY. The results
     * pass through these shared statics, so read them before the next call.
     */
    public static final void computeSinCos(int angleUnit, int length) {
        int t = angleUnit;
        polarX = mulFixed(length, sinOf(SINE_PI / 2 + t));
        polarY = mulFixed(length, sinOf(t));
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
	 * edgeRect is an edge rectangle [left, top, right, bottom]. square is [x, y, half-size] and is tested as
	 * the square around that center. Edges that only touch do not count.
	 */
	public static final boolean rectsOverlap(int[] edgeRect, int[] square) {
        if (Math.max(edgeRect[0], square[0] - square[2]) < Math.min(edgeRect[2], square[0] + square[2]) &&
				Math.max(edgeRect[1], square[1] - square[2]) < Math.min(edgeRect[3], square[1] + square[2])) {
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
                            scriptTimers[0] = 0;
                            showScriptMessage(177);
                            addSpriteFlags(0, 256);
                            menuOpen = false;
                        }
                        break;
                    case 3:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
                            addSpriteFlags(64, 2048);
                        }
                        break;
                    case 6:
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(keyCode, 4);
                            // 65792 is 0x10100, meaning 256 and 0x10000 are set in one call.
                            addSpriteFlags(keyCode, 65792);
                            completeQuest(6);
                        }
                        // This runs for any key while quest 6 is active, matched or not.
                        quest6Car = findDrivenCar();
                        break;
                    case 7:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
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
                        // quest12Car, quest13Car and the other Gangster fields read through .slot
                        // start out null. Each must be assigned before its quest becomes active,
                        // or this handler throws NullPointerException.
                        if (quest12Car.slot == keyCode) {
                            removeSpriteFlags(quest12Car.slot, 4);
                            addSpriteFlags(26, 4);
                        }
                        break;
                    case 13:
                        if (quest13Car.slot == keyCode) {
                            setSpriteVisible(52, true);
                            addSpriteFlags(52, 2048);
                            setSpriteVisible(51, true);
                            addSpriteFlags(51, 2048);
                            removeSpriteFlags(quest13Car.slot, 4);
                        }
                        break;
                    case 17:
                        if (quest17Car.slot == keyCode) {
                            removeSpriteFlags(quest17Car.slot, 4);
                            addSpriteFlags(26, 4);
                        }
                        break;
                    case 25:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
                            setSpriteVisible(49, true);
                            addSpriteFlags(49, 2048);
                            setSpriteVisible(50, true);
                            addSpriteFlags(50, 2048);
                        }
                        break;
                    case 46:
                        if (keyCode == quest46Car.slot) {
                            removeSpriteFlags(quest46Car.slot, 4);
                        }
                        break;
                    case 57:
                        // Quest 57 completes only when key 31 is pressed while sprite 31 still has
                        // bit 4.
                        if (keyCode == 31 && hasSpriteFlags(31, 4)) {
                            completeQuest(57);
                        }
                        break;
                    case 59:
                        if (keyCode == 79) {
                            removeSpriteFlags(79, 4);
                            addSpriteFlags(79, 256);
                            setLimitPercent(5, 70);
                            completeQuest(59);
                        }
                        break;
                    case 60:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
                            addSpriteFlags(66, 2048);
                        }
                        break;
                    case 62:
                        // Requiring bit 4 on sprite 60 makes a repeated press do nothing, since
                        // this block swaps that bit for 256.
                        if (keyCode == 60 && hasSpriteFlags(60, 4)) {
                            removeSpriteFlags(60, 4);
                            addSpriteFlags(60, 256);
                            completeQuest(62);
                        }
                        break;
                    case 63:
                        if (keyCode == quest63Car.slot) {
                            removeSpriteFlags(quest63Car.slot, 4);
                            addSpriteFlags(81, 2048);
                        }
                        break;
                    case 64:
                        if (keyCode == 60) {
                            removeSpriteFlags(60, 4);
                        }
                        break;
                    case 73:
                        if (60 == keyCode && hasSpriteFlags(60, 4)) {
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
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
                            addSpriteFlags(66, 2048);
                        }
                        // 260 is 256 | 4. Quest 73 completes only if sprite 58 also carries 256.
                        if (hasSpriteFlags(keyCode, 260) && hasSpriteFlags(58, 256)) {
                            completeQuest(73);
                        }
                        break;
                    case 74:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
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
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
                            setSpriteVisible(29, true);
                            addSpriteFlags(29, 2048);
                            setSpriteVisible(31, true);
                            addSpriteFlags(31, 2048);
                        }
                        break;
                    case 69:
                        if (keyCode == quest69Car.slot) {
                            removeSpriteFlags(quest69Car.slot, 4);
                            if (hasSpriteFlags(47, 2048)) {
                                attachActor(6, quest69Car.slot);
                                // This break leaves the quest switch. When sprite 47 has 2048, the
                                // key's sprite is attached to 6 and sprite 6 does not get bit 4.
                                // Exactly one of the two happens.
                                break;
                            }
                            addSpriteFlags(6, 4);
                        }
                        break;
                    case 70:
                        if (keyCode == quest70Car.slot) {
                            removeSpriteFlags(quest70Car.slot, 4);
                        }
                        break;
                    case 75:
                        if (quest75Car.slot == keyCode && hasSpriteFlags(quest75Car.slot, 256)) {
                            removeSpriteFlags(quest75Car.slot, 4);
                            addSpriteFlags(74, 2048);
                        }
                        break;
                    case 76:
                        if (quest76Car.slot == keyCode && hasSpriteFlags(quest76Car.slot, 256)) {
                            removeSpriteFlags(quest76Car.slot, 4);
                        }
                        break;
                    case 77:
                        if (quest77Car.slot == keyCode && hasSpriteFlags(quest77Car.slot, 256)) {
                            removeSpriteFlags(quest77Car.slot, 4);
                            addSpriteFlags(78, 4);
                        }
                        break;
                    case 78:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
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
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            removeSpriteFlags(43, 4);
                            addSpriteFlags(42, 2048);
                        }
                        break;
                    case 35:
                        if (keyCode == quest35Car.slot && hasSpriteFlags(quest35Car.slot, 256)) {
                            removeSpriteFlags(quest35Car.slot, 4);
                            // Sprite 63 is shown only if it already carries 2048. The release
                            // hides it unconditionally.
                            if (hasSpriteFlags(63, 2048)) {
                                setSpriteVisible(63, true);
                            }
                        }
                        break;
                    case 36:
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            removeSpriteFlags(43, 4);
                            addSpriteFlags(42, 2048);
                            setSpriteVisible(63, true);
                        }
                        break;
                    case 37:
                        if (keyCode == 9) {
                            completeQuest(37);
                        }
                        break;
                    case 38:
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 40:
                        // The press acts only while sprite 68 still has bit 4. It swaps that bit
                        // for 256, so the whole setup of sprites 69 to 71 runs once.
                        if (keyCode == 68 && hasSpriteFlags(68, 4)) {
                            removeSpriteFlags(68, 4);
                            showScriptMessage(85);
                            setSpriteVisible(71, true);
                            setSpritePalette(71, 8);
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
                        if (keyCode == quest47Car.slot) {
                            removeSpriteFlags(quest47Car.slot, 4);
                        }
                        break;
                    case 48:
                        // The bit 4 check means the actor links and quest 48's completion happen
                        // on the first matching press only.
                        if (keyCode == quest48Car.slot && hasSpriteFlags(quest48Car.slot, 4)) {
                            removeSpriteFlags(quest48Car.slot, 4);
                            linkActors(86, quest48Car.slot);
                            linkActors(87, quest48Car.slot);
                            setSpriteVisible(82, false);
                            setSpriteVisible(83, false);
                            completeQuest(48);
                        }
                        break;
                    case 65:
                        if (keyCode == quest65Car.slot) {
                            removeSpriteFlags(quest65Car.slot, 4);
                        }
                        break;
                    case 66:
                        if (keyCode == quest66Car.slot) {
                            removeSpriteFlags(quest66Car.slot, 4);
                        }
                        break;
                }
                updateQuestState(true);
                break;
            case 3:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 8:
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(keyCode, 4);
                            // Quest 8 completes only if sprite 58 lacks 2048. Bit 4 is removed
                            // from the key's sprite either way.
                            if (!hasSpriteFlags(58, 2048)) {
                                completeQuest(8);
                                break;
                            }
                        }
                        break;
                    case 9:
                        if (keyCode == quest9Car.slot) {
                            removeSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 14:
                        if (quest14Car.slot == keyCode) {
                            removeSpriteFlags(quest14Car.slot, 4);
                            addSpriteFlags(74, 2048);
                        }
                        break;
                    case 16:
                        if (quest16Car.slot == keyCode) {
                            setSpriteVisible(28, true);
                            addSpriteFlags(28, 2048);
                            setSpriteVisible(29, true);
                            addSpriteFlags(29, 2048);
                            removeSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 21:
                        if (keyCode == 53) {
                            addSpriteFlags(53, 256);
                            resetActor(61);
                            resetActor(60);
                            resetActor(59);
                            completeQuest(21);
                        }
                        break;
                    case 22:
                        if (keyCode == quest22Car.slot) {
                            removeSpriteFlags(keyCode, 4);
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
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 29:
                        if (hasSpriteFlags(keyCode, 4)) {
                            removeSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 67:
                        if (keyCode == quest67Car.slot) {
                            removeSpriteFlags(quest67Car.slot, 4);
                        }
                        break;
                    case 68:
                        if (keyCode == quest68Car.slot) {
                            removeSpriteFlags(quest68Car.slot, 4);
                        }
                        break;
                    case 80:
                        // Sprite 59 must still have bit 4, so the load step and mode change for
                        // quest 80 happen once.
                        if (keyCode == 59 && hasSpriteFlags(59, 4)) {
                            removeSpriteFlags(59, 4);
                            addSpriteFlags(59, 256);
                            giveAmmo(12, 10);
                            Gangster.trySelectWeapon(12);
                            showScriptMessage(157);
                            completeQuest(80);
                        }
                        break;
                    case 81:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(keyCode, 4);
                            addSpriteFlags(44, 2048);
                        }
                        break;
                    case 83:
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
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(64, 2048);
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 7:
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(52, false);
                            removeSpriteFlags(52, 2048);
                            setSpriteVisible(51, false);
                            removeSpriteFlags(51, 2048);
                            addSpriteFlags(keyCode, 4);
                            showScriptMessage(27);
                        }
                        break;
                    case 12:
                        // Bit 2 on quest12Car's sprite blocks the whole release. showScriptMessage(37)
                        // follows only when isSpriteNear(slot, 26, 60) is false.
                        if (quest12Car.slot == keyCode && !hasSpriteFlags(quest12Car.slot, 2)) {
                            addSpriteFlags(quest12Car.slot, 4);
                            removeSpriteFlags(26, 4);
                            if (!isSpriteNear(quest12Car.slot, 26, 60)) {
                                showScriptMessage(37);
                            }
                        }
                        break;
                    case 13:
                        if (quest13Car.slot == keyCode) {
                            setSpriteVisible(52, false);
                            removeSpriteFlags(52, 2048);
                            setSpriteVisible(51, false);
                            removeSpriteFlags(51, 2048);
                            addSpriteFlags(quest13Car.slot, 4);
                            showScriptMessage(37);
                        }
                        break;
                    case 17:
                        if (quest17Car.slot == keyCode) {
                            removeSpriteFlags(26, 4);
                            addSpriteFlags(quest17Car.slot, 4);
                        }
                        break;
                    case 25:
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(49, false);
                            removeSpriteFlags(49, 2048);
                            setSpriteVisible(50, false);
                            removeSpriteFlags(50, 2048);
                            addSpriteFlags(keyCode, 4);
                            showScriptMessage(18);
                        }
                        break;
                    case 46:
                        if (keyCode == quest46Car.slot) {
                            addSpriteFlags(quest46Car.slot, 4);
                        }
                        break;
                    case 60:
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(keyCode, 4);
                            removeSpriteFlags(66, 2048);
                        }
                        break;
                    case 63:
                        if (keyCode == quest63Car.slot) {
                            removeSpriteFlags(81, 2048);
                            addSpriteFlags(quest63Car.slot, 4);
                        }
                        break;
                    case 64:
                        if (keyCode == 60) {
                            addSpriteFlags(60, 4);
                        }
                        break;
                    case 73:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(66, 2048);
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 74:
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(keyCode, 4);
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
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(29, false);
                            removeSpriteFlags(29, 2048);
                            setSpriteVisible(31, false);
                            removeSpriteFlags(31, 2048);
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 69:
                        if (keyCode == quest69Car.slot) {
                            addSpriteFlags(quest69Car.slot, 4);
                            // The release resets the sprite with setupAs(0) and palette 6 before
                            // bit 4 goes back on it and comes off sprite 6. This reverses the
                            // press, which cleared 4 here and set it on sprite 6.
                            sprites[quest69Car.slot].setupAs(0);
                            setSpritePalette(quest69Car.slot, 6);
                            removeSpriteFlags(6, 4);
                        }
                        break;
                    case 70:
                        if (keyCode == quest70Car.slot) {
                            sprites[quest70Car.slot].setupAs(0);
                            setSpritePalette(quest70Car.slot, 6);
                        }
                        break;
                    case 75:
                        if (quest75Car.slot == keyCode && hasSpriteFlags(quest75Car.slot, 256)) {
                            addSpriteFlags(quest75Car.slot, 4);
                            removeSpriteFlags(74, 2048);
                        }
                        break;
                    case 76:
                        if (quest76Car.slot == keyCode && hasSpriteFlags(quest76Car.slot, 256)) {
                            addSpriteFlags(quest76Car.slot, 4);
                        }
                        break;
                    case 77:
                        if (quest77Car.slot == keyCode && hasSpriteFlags(quest77Car.slot, 256)) {
                            addSpriteFlags(quest77Car.slot, 4);
                            removeSpriteFlags(78, 4);
                        }
                        break;
                    case 78:
                        if (hasSpriteFlags(keyCode, 256)) {
                            setSpriteVisible(29, false);
                            removeSpriteFlags(29, 2048);
                            setSpriteVisible(31, false);
                            removeSpriteFlags(31, 2048);
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                }
                updateQuestState(false);
                break;
            case 2:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 34:
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            addSpriteFlags(43, 4);
                            removeSpriteFlags(42, 2048);
                        }
                        break;
                    case 35:
                        if (keyCode == quest35Car.slot && hasSpriteFlags(quest35Car.slot, 256)) {
                            addSpriteFlags(quest35Car.slot, 4);
                            setSpriteVisible(63, false);
                        }
                        break;
                    case 36:
                        if (keyCode == 43 && hasSpriteFlags(43, 256)) {
                            addSpriteFlags(43, 4);
                            removeSpriteFlags(42, 2048);
                            setSpriteVisible(63, false);
                        }
                        break;
                    case 38:
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 47:
                        if (keyCode == quest47Car.slot) {
                            addSpriteFlags(quest47Car.slot, 4);
                        }
                        break;
                    case 65:
                        if (keyCode == quest65Car.slot) {
                            addSpriteFlags(quest65Car.slot, 4);
                        }
                        break;
                    case 66:
                        if (keyCode == quest66Car.slot) {
                            addSpriteFlags(quest66Car.slot, 4);
                        }
                        break;
                }
                updateQuestState(false);
                break;
            case 3:
                keyCode = key;
                switch (findActiveQuest()) {
                    case 8:
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 9:
                        if (keyCode == quest9Car.slot) {
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 14:
                        if (quest14Car.slot == keyCode) {
                            removeSpriteFlags(74, 2048);
                            addSpriteFlags(quest14Car.slot, 4);
                            showScriptMessage(37);
                        }
                        break;
                    case 16:
                        if (quest16Car.slot == keyCode) {
                            setSpriteVisible(28, false);
                            removeSpriteFlags(28, 2048);
                            setSpriteVisible(29, false);
                            removeSpriteFlags(29, 2048);
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 22:
                        if (keyCode == quest22Car.slot) {
                            addSpriteFlags(keyCode, 4);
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
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 29:
                        if (hasSpriteFlags(keyCode, 256)) {
                            addSpriteFlags(keyCode, 4);
                        }
                        break;
                    case 67:
                        if (keyCode == quest67Car.slot) {
                            addSpriteFlags(quest67Car.slot, 4);
                        }
                        break;
                    case 68:
                        if (keyCode == quest68Car.slot) {
                            addSpriteFlags(quest68Car.slot, 4);
                        }
                        break;
                    case 81:
                        if (hasSpriteFlags(keyCode, 256)) {
                            removeSpriteFlags(44, 2048);
                            addSpriteFlags(keyCode, 4);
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
     * speed, targetSpeed and the drift state are cleared and the shared Gangster.gear goes back to 1.
     */
    private static void resetWidget(Gangster widget) {
        // 0x1E0000 is 30 << 16, which is 1966080 raw units added to Y. Unlike setPosition in
        // showWidget, this offset does not depend on tileHeight.
        Gangster.selected.setPositionRaw(widget.pose[0], widget.pose[1] + 0x1E0000);
        Gangster.selected.setHeading(102944);
        Gangster.selected.speed = 0;
        Gangster.selected.targetSpeed = 0;
        Gangster.selected.slipping = false;
        Gangster.selected.driftAngle = 0;
        Gangster.selected.counterSteer = 0;
        Gangster.gear = 1;
    }

    /**
     * Runs after the quest handling of every vehicle entry (true, handleKeyPress) and exit (false,
     * handleKeyRelease) in tiers 0 to 4. The code gives no sign of further work here.
     */
    private static void updateQuestState(boolean entered) {
    }

    // ------------------------------------------------------------------ //
    // Methods
    // ------------------------------------------------------------------ //

    public static void onWalkArrived(int result, int slot) {
        switch (tier) {
        case 0:
            switch (findActiveQuest()) {
            case 0:
            case 1:
                return;
            case 2:
                // quest2Car must be set before this point, because its slot is read whenever quest 2 is
                // active.
                if (result == 26 && slot == quest2Car.slot) {
                    resetScroll();

                    setSpriteVisible(26, false);
                    setCutscene(false);

                    stopThread(3);
                    addSpriteFlags(quest2Car.slot, 65536);
                    completeQuest(2);
                }
                break;
            default:
                break;
            }
            return;

        case 3:
            switch (findActiveQuest()) {
            case 8:
                return;

            case 9:
                if (result == 47 && slot == quest9Car.slot) {
                    setSpriteVisible(47, false);
                    endSpritePath(47, false);

                    // introTimer is shared state and never reset here. The first matching event
                    // only applies mode 24, and the second and every later one start thread 4.
                    if (++introTimer < 2) {
                        showScriptMessage(24);
                        return;
                    }

                    startThread(4, 1000);
                }
                return;

            case 14:
                // quest14Car must be non-null while quest 14 is active.
                if (16 == result && quest14Car.slot == slot) {
                    showScriptMessage(41);
                    setTimer(1, 500);
                }
                return;

            default:
                return;
            }

        case 5:
            return;

        default:
            break;
        }
    }

    /**
     * In most quests an deadSlot of 0 is accepted as well as the quest's own target slot, so
     * 0 always ends that quest's step through processStageEvent.
     */
    public static void onActorDied(int deadSlot) {
        switch (tier) {
        case 0:
            switch (findActiveQuest()) {
            case 0:
                if (deadSlot == 0) {
                    failMission();
                }
                // This check is separate from the one for 0, so both can run in the same call only
                // if neither returns first.
                if (deadSlot == 83) {
                    setTimer(5, 1000);
                    removeSpriteFlags(83, 4);
                    setSpriteVisible(65, true);
                }
                break;

            case 1:
            case 2:
            case 18:
            case 24:
            case 25:
            case 44:
            case 45:
            case 51:
            case 52:
            case 55:
                break;

            case 3:
                // Goes on only when deadSlot is quest3Car's slot or 0; any other value leaves
                // the quest alone.
                if (0 != deadSlot && (null == quest3Car || quest3Car.slot != deadSlot)) {
                    break;
                }
                if (quest3Car != null) {
                    removeSpriteFlags(quest3Car.slot, 4);
                }
                showVictoryMessage(false);
                setTimer(1, 2000);
                break;

            case 4:
                // Sprites 37 and 38 form a pair. Touching one clears its flag 4, and the quest
                // completes only if the other one already carries flag 2. The same pattern is used
                // for 44/45, 46/48 and 69/70 below.
                if (37 == deadSlot || 38 == deadSlot) {
                    removeSpriteFlags(deadSlot, 4);

                    int i;
                    // i names the other sprite of the pair: 38 when 37 was hit, otherwise 37.
                    if (hasSpriteFlags(i = 37 == deadSlot ? 38 : 37, 2)) {
                        completeQuest(4);
                    }
                }

                if (0 == deadSlot) {
                    processStageEvent(4, true);
                }
                break;

            case 5:
                if (0 == deadSlot) {
                    processStageEvent(5, true);
                }
                break;

            case 6:
                if (deadSlot == quest6Car.slot || deadSlot == 0
                        || deadSlot == 54) {
                    processStageEvent(6, true);
                }
                break;

            case 7:
                if (deadSlot == quest7Car.slot
                        || deadSlot == 0 || deadSlot == 54) {
                    // processStageEvent runs before quest7Car's flag 4 is cleared, so it still sees
                    // the flag set.
                    processStageEvent(7, true);
                    removeSpriteFlags(quest7Car.slot, 4);
                }
                break;

            case 10:
                if (deadSlot == 85 || deadSlot == 0) {
                    processStageEvent(10, true);
                }
                break;

            case 11:
                if (deadSlot == 85 || deadSlot == 0) {
                    processStageEvent(11, true);
                }
                break;

            case 12:
                if (deadSlot == 85 || deadSlot == 0) {
                    processStageEvent(12, true);
                }
                break;

            case 13:
                if (deadSlot == quest13Car.slot || deadSlot == 0) {
                    processStageEvent(13, true);
                }
                break;

            case 17:
                if (deadSlot == quest17Car.slot || deadSlot == 0) {
                    processStageEvent(17, true);
                }
                break;

            case 41:
                if (deadSlot == 0) {
                    processStageEvent(41, true);
                }
                break;

            case 42:
                if (63 == deadSlot) {
                    setTimer(0, 1500);
                }
                if (deadSlot == 0) {
                    processStageEvent(42, true);
                }
                break;

            case 43:
                new StringBuffer().append("deth ")
                        .append(deadSlot).append(" ").append(75).toString();
                // Hits on 74 to 77 each add to corpseCount. Slot 75 also sets flag 256 on slot 0,
                // which quest 82 of phase 4 checks later.
                switch (deadSlot) {
                case 0:
                    processStageEvent(43, true);
                    break;
                case 63:
                    // Mode 92 is applied before flag 2048 on sprite 68 and before aggressive is set.
                    showScriptMessage(92);
                    addSpriteFlags(68, 2048);
                    aggressive = true;
                    break;
                case 74:
                    removeSpriteFlags(74, 4);
                    corpseCount++;
                    break;
                case 75:
                    removeSpriteFlags(75, 4);
                    addSpriteFlags(0, 256);
                    corpseCount++;
                    break;
                case 76:
                    removeSpriteFlags(76, 4);
                    corpseCount++;
                    break;
                case 77:
                    removeSpriteFlags(77, 4);
                    corpseCount++;
                    break;
                default:
                    break;
                }
                break;

            case 46:
                if (deadSlot == quest46Car.slot || deadSlot == 0) {
                    processStageEvent(46, true);
                }
                break;

            case 56:
                if (deadSlot == 31) {
                    processStageEvent(56, true);
                }
                break;

            case 57:
                if (deadSlot == 31 || deadSlot == 0) {
                    processStageEvent(57, true);
                }
                break;

            case 58:
                if (deadSlot == 78) {
                    removeSpriteFlags(78, 4);
                    // Touching 78 clears its own flag 4 and flag 8192 on 79 before the quest
                    // completes.
                    removeSpriteFlags(79, 8192);
                    completeQuest(58);
                }
                // This also runs after the completion above, so 79, 0 or 31 still fire the stage
                // event in the same call.
                if (deadSlot == 79 || deadSlot == 0 || deadSlot == 31) {
                    processStageEvent(58, true);
                }
                break;

            case 59:
                if (deadSlot == 79 || deadSlot == 0 || deadSlot == 31) {
                    processStageEvent(59, true);
                }
                break;

            case 60:
                if (deadSlot == quest60Car.slot || deadSlot == 0) {
                    processStageEvent(60, true);
                }
                break;

            case 61:
                if (deadSlot == 60) {
                    processStageEvent(61, true);
                }
                break;

            case 62:
                if (deadSlot == 60) {
                    processStageEvent(62, true);
                }
                break;

            case 63:
                if (deadSlot == 60 || deadSlot == 0) {
                    processStageEvent(63, true);
                }
                break;

            case 64:
                if (deadSlot == 60 || deadSlot == 0) {
                    processStageEvent(64, true);
                }
                break;

            case 72:
                if (deadSlot == 0) {
                    processStageEvent(72, true);
                }
                break;

            case 73:
                if (deadSlot == quest73Car.slot || deadSlot == 0) {
                    processStageEvent(73, true);
                }
                break;

            case 74:
                if (deadSlot == quest74Car.slot || deadSlot == 0) {
                    processStageEvent(74, true);
                }
                break;

            default:
                break;
            }
            return;

        case 1:
            switch (findActiveQuest()) {
            case 26:
                if (deadSlot == 0) {
                    processStageEvent(26, true);
                }
                break;

            case 27:
                if (deadSlot == 0 || deadSlot == quest27Car.slot) {
                    processStageEvent(27, true);
                    setTimer(6, 3000);
                }
                break;

            case 53:
                switch (deadSlot) {
                case 44:
                case 45:
                    removeSpriteFlags(deadSlot, 4);

                    // pathStep counts every hit on 44 or 45, even the same sprite twice, and is
                    // not reset here. Only the exact count 2 places sprite 41, so later hits do
                    // nothing more.
                    if (++pathStep == 2) {
                        showScriptMessage(110);
                        // Sprite 41 appears 20 units below the sprite just touched (posY + 20), so
                        // its position depends on which of the pair came second.
                        setSpritePosition(41, sprites[deadSlot].posX,
                                sprites[deadSlot].posY + 20);
                        addSpriteFlags(41, 4);
                        setSpriteVisible(41, true);
                    }
                    break;
                default:
                    break;
                }

                // Touching the revealed sprite 41 clears its flag, applies mode 111 and completes
                // quest 53.
                if (deadSlot == 41) {
                    removeSpriteFlags(41, 4);
                    showScriptMessage(111);
                    completeQuest(53);
                }
                break;

            case 54:
            case 71:
                break;

            case 69:
                if (deadSlot == quest69Car.slot || deadSlot == 0
                        || deadSlot == 6) {
                    processStageEvent(69, true);
                }
                break;

            case 70:
                // Flag 4 is cleared on whatever slot was passed, including 0, before the target
                // check.
                removeSpriteFlags(deadSlot, 4);

                if (deadSlot == quest70Car.slot || deadSlot == 0) {
                    processStageEvent(70, true);
                }
                break;

            case 75:
                if (deadSlot == quest75Car.slot || deadSlot == 0) {
                    processStageEvent(75, true);
                }
                break;

            case 76:
                if (deadSlot == quest76Car.slot || deadSlot == 0) {
                    processStageEvent(76, true);
                }
                break;

            case 77:
                if (deadSlot == quest77Car.slot || deadSlot == 0) {
                    processStageEvent(77, true);
                }

                if (deadSlot == 78) {
                    // quest77Car is overwritten here with the current player, so later checks
                    // against quest77Car.slot use that new value. The quest completes only if a
                    // player exists and carries flag 256; otherwise the stage event fires as for a
                    // normal hit.
                    if ((quest77Car = findDrivenCar()) != null
                            && hasSpriteFlags(quest77Car.slot, 256)) {
                        showVictoryMessage(true);
                        completeQuest(77);
                    } else {
                        processStageEvent(77, true);
                    }
                }
                break;

            default:
                break;
            }
            return;

        case 2:
            switch (findActiveQuest()) {
            case 33:
                return;

            case 34:
                if (deadSlot == 0 || deadSlot == 43) {
                    processStageEvent(34, true);
                }
                return;

            case 35:
                if (44 == deadSlot || 45 == deadSlot) {
                    removeSpriteFlags(deadSlot, 4);

                    int i;
                    if (hasSpriteFlags(i = 44 == deadSlot ? 45 : 44, 2)) {
                        // Once 44 and 45 are both handled, sprites 46 and 48 are shown, set up as
                        // kind 2 and given flag 4, which opens the second pair below.
                        setSpriteVisible(46, true);
                        sprites[46].setupAs(2);
                        addSpriteFlags(46, 4);

                        setSpriteVisible(48, true);
                        sprites[48].setupAs(2);
                        addSpriteFlags(48, 4);
                    }
                }

                if (46 == deadSlot || 48 == deadSlot) {
                    removeSpriteFlags(deadSlot, 4);

                    int i;
                    if (hasSpriteFlags(i = 46 == deadSlot ? 48 : 46, 2)) {
                        // aggressive is set before the modes are applied. Sprite 63 becomes visible
                        // only when the player drives quest35Car, but it gets flag 2048 either way.
                        aggressive = true;

                        if (findDrivenCar() == quest35Car) {
                            setSpriteVisible(63, true);
                        }

                        addSpriteFlags(63, 2048);

                        // Mode 77 is applied before mode 73.
                        showScriptMessage(77);
                        showScriptMessage(73);
                    }
                }

                if (deadSlot == 0 || deadSlot == quest35Car.slot) {
                    processStageEvent(35, true);
                }
                return;

            case 36:
                if (deadSlot == 0 || deadSlot == quest36Car.slot) {
                    processStageEvent(36, true);
                }
                return;

            case 37:
                return;

            case 38:
                if (quest38Car.slot == deadSlot || deadSlot == 0) {
                    processStageEvent(38, true);
                }
                return;

            case 39:
                if (deadSlot == 64) {
                    setTimer(1, 5000);
                }

                if (deadSlot == 58) {
                    removeSpriteFlags(64, 4096);
                    linkActors(64, 60);
                }

                if (deadSlot == 0) {
                    processStageEvent(39, true);
                }
                return;

            case 40:
                if (70 == deadSlot || 69 == deadSlot) {
                    removeSpriteFlags(deadSlot, 4);

                    int i;
                    if (hasSpriteFlags(i = 70 == deadSlot ? 69 : 70, 2)) {
                        Gangster a;

                        // When a player is present, its slot is activated before the timers and
                        // cursor are reset.
                        if ((a = findDrivenCar()) != null) {
                            activateActor(a.slot);
                        }

                        scriptTimers[3] = 0;
                        focusSpriteAt(71, 200);
                        removeSpriteFlags(68, 256);
                        setCutscene(true);

                        setMissionTimer(-1);
                        setTimer(2, 5000);
                    }
                }

                // 0 or 68 takes the losing path: a false result and a 2000 ms wait on timer 4, not
                // the stage event.
                if (deadSlot == 0 || deadSlot == 68) {
                    removeSpriteFlags(68, 4);
                    scriptTimers[2] = 0;
                    setMissionTimer(-1);
                    setTimer(4, 2000);
                    showVictoryMessage(false);
                }
                return;

            case 47:
                if (deadSlot == 0 || deadSlot == quest47Car.slot) {
                    processStageEvent(47, true);
                }
                return;

            case 48:
                if (deadSlot == 0 || deadSlot == quest48Car.slot) {
                    processStageEvent(48, true);
                }
                return;

            case 49:
                if (deadSlot == 92) {
                    showVictoryMessage(true);
                    completeQuest(49);
                }

                if (deadSlot == 0) {
                    processStageEvent(49, true);
                }
                return;

            case 50:
                return;

            case 65:
                if (deadSlot == quest65Car.slot || deadSlot == 0) {
                    processStageEvent(65, true);
                }
                return;

            case 66:
                if (deadSlot == quest66Car.slot || deadSlot == 0) {
                    processStageEvent(66, true);
                }
                break;

            default:
                break;
            }
            break;

        case 3:
            switch (findActiveQuest()) {
            case 8:
                if (deadSlot == 47 || deadSlot == quest8Car.slot
                        || deadSlot == 0) {
                    // 260 is 256 | 4, so one call clears both flags on the ball sprite.
                    removeSpriteFlags(quest8Car.slot, 260);
                    processStageEvent(8, true);
                }
                break;

            case 9:
                if (deadSlot == 47 || deadSlot == quest9Car.slot
                        || deadSlot == 0) {
                    // The same 256 | 4 mask as above, applied to quest9Car.
                    removeSpriteFlags(quest9Car.slot, 260);
                    processStageEvent(9, true);
                }
                break;

            case 14:
                if (deadSlot == quest14Car.slot || deadSlot == 0) {
                    processStageEvent(14, true);
                }
                break;

            case 15:
                if (deadSlot == quest15Car.slot || deadSlot == 0) {
                    processStageEvent(15, true);
                }
                break;

            case 16:
                if (deadSlot == quest16Car.slot || deadSlot == 0) {
                    processStageEvent(16, true);
                }
                break;

            case 19:
            case 23:
                break;

            case 20:
                if (deadSlot == 0) {
                    showVictoryMessage(false);
                    setTimer(1, 3000);
                }
                break;

            case 21:
                if (deadSlot == 53 || deadSlot == 0) {
                    showVictoryMessage(false);
                    processStageEvent(21, true);
                }
                break;

            case 22:
                if (deadSlot == quest22Car.slot || deadSlot == 0) {
                    processStageEvent(22, true);
                }
                break;

            case 30:
                // Only a 2000 ms wait on timer 1 is started here; no stage event fires directly.
                if (deadSlot == 0
                        || deadSlot == quest30Car.slot) {
                    setTimer(1, 2000);
                }
                break;

            case 31:
                // The quest is completed before the positive result is applied; quest 49 above
                // uses the opposite order.
                if (deadSlot == 76) {
                    completeQuest(31);
                    showVictoryMessage(true);
                }

                if (deadSlot == 0) {
                    processStageEvent(31, true);
                }
                break;

            default:
                break;
            }
            return;

        case 4:
            switch (findActiveQuest()) {
            case 28:
                if (deadSlot == 0 || deadSlot == quest28Car.slot) {
                    processStageEvent(28, true);
                }
                break;

            case 29:
                if (deadSlot == 0 || deadSlot == quest29Car.slot) {
                    removeSpriteFlags(43, 4);
                    processStageEvent(29, true);
                }
                break;

            case 67:
                if (deadSlot == quest67Car.slot || deadSlot == 0) {
                    processStageEvent(67, true);
                }
                break;

            case 68:
                if (deadSlot == quest68Car.slot || deadSlot == 0) {
                    processStageEvent(68, true);
                }
                break;

            case 79:
                switch (deadSlot) {
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    removeSpriteFlags(deadSlot, 4);

                    // battleRound counts hits on slots 52 to 57. Only the exact value 6 ends the
                    // battle, so hits after that do not reset the actors again. Actors are reset
                    // in the order 48, 47, 49, 46.
                    if (++battleRound == 6) {
                        aggressive = true;
                        startThread(1, 1000);
                        resetActor(48);
                        resetActor(47);
                        resetActor(49);
                        resetActor(46);
                    }
                    break;
                default:
                    break;
                }
                if (deadSlot == 0) {
                    processStageEvent(79, true);
                }
                break;

            case 80:
                if (deadSlot == 0 || deadSlot == 59) {
                    processStageEvent(80, true);
                }
                break;

            case 81:
                // quest81Car may be null here; an deadSlot of 0 still ends the step in that
                // case.
                if (deadSlot == 0 || (null != quest81Car && deadSlot == quest81Car.slot))
                    processStageEvent(81, true);
                break;

            case 82:
                if (deadSlot == 0) {
                    // The screen is cleared with -1 before the stage event is processed.
                    setScreen(-1);
                    processStageEvent(82, true);
                }

                // Flag 256 on slot 0 is set by the corpse hit on 75 in phase 0. Stopping the
                // thread before starting it again restarts its 1000 ms delay instead of leaving
                // the old one running.
                if (hasSpriteFlags(0, 256) && deadSlot == 69) {
                    stopThread(2);
                    startThread(2, 1000);
                }

                if (hasSpriteFlags(0, 256) && deadSlot == 68) {
                    stopThread(1);
                    startThread(1, 1000);
                }
                break;

            case 83:
                if (deadSlot == 0 || deadSlot == 91) {
                    processStageEvent(83, true);
                }
                break;

            case 84:
                if (deadSlot == 0) {
                    processStageEvent(84, true);
                }
                break;

            case 85:
                // After this the switch below still runs. Level 0 is not in its list, so 0 only
                // fires the stage event.
                if (deadSlot == 0) {
                    processStageEvent(85, true);
                }

                switch (deadSlot) {
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 74:
                case 75:
                case 76:
                    removeSpriteFlags(deadSlot, 4);

                    // turnCount counts hits on the nine listed slots. Thread 2 starts at exactly 6
                    // and thread 3 at exactly 9; any other count starts nothing.
                    if (++turnCount == 6) {
                        startThread(2, 1000);
                    }
                    if (turnCount == 9) {
                        startThread(3, 1000);
                    }
                    return;
                default:
                    return;
                }

            default:
                break;
            }
            return;

        case 5:
            return;

        default:
            break;
        }
    }

    /**
     * Only quest 5 of phase 0 does anything. Each call adds to selectedRow, and reaching exactly 4
     * gives a positive result and completes quest 5; later calls go past 4 without firing again.
     */
    private static void tickCounters() {
        switch (tier) {
        case 0:
            switch (findActiveQuest()) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                if (++selectedRow == 4) {
                    showVictoryMessage(true);
                    completeQuest(5);
                }
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Passes one sprite to every sprite whose kind reacts to it. Kind 3 may chase, kinds 5 and 7
     * consider it as a target, kind 6 reacts, and other kinds ignore it. The loop does not skip
     * the passed sprite itself.
     */
    public static void broadcastToSprites(Gangster sprite) {
        for (int i = 0; i < sprites.length; ++i) {
            Gangster obj = sprites[i];
            switch (obj.kind) {
            case 3:
                obj.fleeIfNear(sprite);
                break;
            case 5:
            case 7:
                obj.considerTarget(sprite);
                break;
            case 6:
                obj.reactTo(sprite);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Maps the tile at (col, row) to an offset and also stores the tile type minus 10 in
     * terrainType as a side effect. Every result is a multiple of 51472: 0, 51472, 102944 and so
     * on up to 360304 (7 × 51472).
     */
    public static int roadHeadingAt(int col, int row) {
        terrainType = tileTypeAt(col, row) - 10;
        // Types 0 to 7 give a fixed offset, 8 to 19 pick one of two offsets by animation frame,
        // and anything else returns Integer.MIN_VALUE, which callers must treat as "no offset".
        // Tile type 10 gives 0, tile type 11 gives 205888 (4 × 51472).
        switch (terrainType) {
        case 12: {
            // trafficPhase >> 1 indexes a two-entry array, so trafficPhase must stay in 0..3. Frames 0
            // and 1 take entry 0, frames 2 and 3 take entry 1, and frame 4 or more would throw
            // ArrayIndexOutOfBoundsException.
            return angleCuts[trafficPhase >> 1];
        }
        case 13: {
            return angleRanges[trafficPhase >> 1];
        }
        case 14: {
            return angleLimits[trafficPhase >> 1];
        }
        case 15: {
            return angleMarks[trafficPhase >> 1];
        }
        case 16: {
            return angleGaps[trafficPhase >> 1];
        }
        case 17: {
            return angleSteps[trafficPhase >> 1];
        }
        case 18: {
            return angleEnds[trafficPhase >> 1];
        }
        case 19: {
            return angleExtents[trafficPhase >> 1];
        }
        case 8: {
            return angleBase[trafficPhase >> 1];
        }
        case 9: {
            return angleSpans[trafficPhase >> 1];
        }
        case 10: {
            return angleOffsets[trafficPhase >> 1];
        }
        case 11: {
            return angleStops[trafficPhase >> 1];
        }
        case 0: {
            return 0;
        }
        case 1: {
            return 205888;
        }
        case 2: {
            return 102944;
        }
        case 3: {
            return 308832;
        }
        case 4: {
            return 51472;
        }
        case 5: {
            return 154416;
        }
        case 6: {
            return 360304;
        }
        case 7: {
            return 257360;
        }
        default: {
            return Integer.MIN_VALUE;
        }
        }
    }

    public static boolean isPassable(int x, int y, int part) {
        if (part >= 0 && part <= 19) {
            // This stores the tile kind in the static tileKind as a side effect. Tiles 10..17 are
            // open, tiles 18..29 use the tables, and any other tile is open.
            switch (terrainType = tileTypeAt(x, y) - 10) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    return true;
                case 8:
                case 9:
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
                    {
                        int edgePart;
                        switch (part) {
                            case 8:
                            case 9:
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
                                edgePart = 1;
                                break;
                            default:
                                edgePart = 0;
                                break;
                        }
                        // Parts 8..19 of a diagonal tile are always passable, so only parts 0..7
                        // reach the tables.
                        if (edgePart != 0) {
                            return true;
                        }
                        // Only directions 0 and 2 are vertical, and they map to table rows 0 and 1
                        // through moveDirection >> 1. Horizontal moves into the low parts of a
                        // diagonal tile are always blocked.
                        if (trafficPhase != 3 && trafficPhase != 1) {
                            switch (terrainType) {
                                case 8:
                                    return passableD[trafficPhase >> 1][part];
                                case 9:
                                    return passableC[trafficPhase >> 1][part];
                                case 10:
                                    return passableB[trafficPhase >> 1][part];
                                case 11:
                                    return passableA[trafficPhase >> 1][part];
                                case 12:
                                    return passableE[trafficPhase >> 1][part];
                                case 13:
                                    return passableF[trafficPhase >> 1][part];
                                case 14:
                                    return passableG[trafficPhase >> 1][part];
                                case 15:
                                    return passableH[trafficPhase >> 1][part];
                                case 16:
                                    return passableI[trafficPhase >> 1][part];
                                case 17:
                                    return passableJ[trafficPhase >> 1][part];
                                case 18:
                                    return passableM[trafficPhase >> 1][part];
                                case 19:
                                    return passableN[trafficPhase >> 1][part];
                                default:
                                    return true;
                            }
                        }
                        return false;
                    }
                default:
                    break;
            }
            return true;
        }
        return true;
    }

    // Snaps a point on a passage tile (10..13) to the edge of its 3-tile block
    public static boolean alignToPassage(int x, int y, int[] out) {
        int stepX = 0;
        int stepY = 0;
        int tile;
        switch ((tile = tileTypeAt(x, y)) - 10) {
            case 0:
            case 1:
                // Tiles 10 and 11 align vertically and tiles 12 and 13 align horizontally, toward
                // a neighbour one block away with the same tile.
                if (tile == tileTypeAt(x, y - tileHeight)) {
                    stepY = -1;
                    break;
                }
                if (tile == tileTypeAt(x, y + tileHeight)) {
                    stepY = 1;
                }
                break;
            case 2:
            case 3:
                if (tile == tileTypeAt(x - tileWidth, y)) {
                    stepX = -1;
                    break;
                }
                if (tile == tileTypeAt(x + tileWidth, y)) {
                    stepX = 1;
                }
                break;
            default:
                return false;
        }
        // If neither neighbour matches, the point is returned unchanged but the method still
        // reports true.
        out[0] = x;
        out[1] = y;
        // Blocks are three tiles wide. For example, with tileShift 4, x = 100 is tile 6 and block
        // 2, so a positive step snaps to 3 * blockWidth.
        int blockX = (x >> tileShift) / 3;
        int blockY = (y >> tileShift) / 3;
        if (stepX > 0) {
            out[0] = (blockX + 1) * tileWidth;
        } else if (stepX < 0) {
            out[0] = blockX * tileWidth;
        }
        if (stepY > 0) {
            out[1] = (blockY + 1) * tileHeight;
        } else if (stepY < 0) {
            out[1] = blockY * tileHeight;
        }
        return true;
    }

    public static boolean isFreeSpot(Gangster unit, int x, int y) {
        for (int index = 0; index < sprites.length; index++) {
            Gangster other = sprites[index];
            if (unit != other && other.isEnabled()) {
                switch (other.kind) {
                    case 2:
                        // Type 2 units block using the moving unit's sizes[5]. Types 8, 9, 10 and
                        // 12 block using their own sizes[4]. Both tests use a square box, not a
                        // circle.
                        if (Math.abs(x - other.pose[0]) < unit.stats[5] && Math.abs(y - other.pose[1]) < unit.stats[5]) {
                            return false;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        if (Math.abs(x - other.pose[0]) < other.stats[4] && Math.abs(y - other.pose[1]) < other.stats[4]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    public static boolean isSidewalkTile(int x, int y) {
        int tile;
        // Only tiles 9 and 36 are sidewalk.
        if ((tile = tileTypeAt(x, y)) != 9 && tile != 36) {
            return false;
        }
        return true;
    }

    // Sets probeX/probeY to the offset of the given search step around a point
    private static boolean computeProbeOffset(int step, int distance) {
        // Precedence makes this (distance * 4) << 1, so a distance has distance * 8 steps. For
        // distance 2 that is steps 0..15, or four rings of four directions.
        if (step >= distance * 4 << 1) {
            return false;
        }
        int direction = step % 4;
        offsetX = distance * cardinalOffsets[direction][0];
        offsetY = distance * cardinalOffsets[direction][1];
        int ring;
        // The ring gives side offsets 0, +1, -1, +2, -2 and so on. For example, distance 2 and
        // step 5 give direction 1 and ring 2, so the offset is (2, 0) + 1 * (0, 1) = (2, 1).
        int sideOffset = ((ring = step / 4 + 1) % 2 == 0 ? 1 : -1) * (ring / 2);
        offsetX += sideOffset * directionOffsets[direction][0];
        offsetY += sideOffset * directionOffsets[direction][1];
        return true;
    }

    /**
     * The record layout must match the data exactly: int, int, short, short, int, byte, int.
     * Column 0 is the slot, 1 the type, 2 the hit value passed to takeHit, 3 the capacity limit, 4
     * the range and 6 the sound id.
     */
    private static void loadWeapons(DataInputStream stream) throws IOException {
        links = new int[stream.readShort()][7];
        for (int index = 0; index < links.length; index++) {
            links[index][0] = stream.readInt();
            links[index][1] = stream.readInt();
            links[index][2] = stream.readShort();
            links[index][3] = stream.readShort();
            links[index][4] = stream.readInt();
            links[index][5] = stream.readByte();
            links[index][6] = stream.readInt();
        }
        new StringBuffer().append("Weapons loaded: ").append(links.length).toString();
    }

    public static void explode(int radius, int power, int[] center, boolean showEffect) {
        if (showEffect) {
            spawnEffect(12, center, null);
            shakeScreen(1000, 15);
        }
        for (int index = 0; index < sprites.length; index++) {
            Gangster unit = sprites[index];
            int distance;
            // Units with either of the two low flag bits set are skipped. Damage falls off
            // linearly with distance: for example, radius 3276800 and distance 1638400 give 100 -
            // 50 = 50.
            if (0 == (unit.flags & 3) && (distance = unit.distanceToPoint(center)) < 3276800) {
                unit.takeDamage(100 - distance * 100 / radius);
            }
        }
        tickCounters();
        playSound(1);
    }

    // Shakes the view for duration ms, jittering the centre by up to amplitude pixels
    public static void shakeScreen(int duration, int amplitude) {
        tickDelay = duration;
        tickRate = amplitude;
    }

    private static void impactAt(Gangster shooter, int weapon, int[] point) {
        // A melee weapon that misses makes no effect or sound, and it skips afterShot.
        if (!isMeleeWeapon(weapon)) {
            if (weapon == 15) {
                explode(3276800, 100, point, true);
            } else {
                spawnEffect(5, point, null);
                playSound(links[weapon][6]);
            }
            broadcastToSprites(shooter);
        }
    }

    public static int[] fireWeapon(int weapon, Gangster shooter, Gangster target) {
        // A melee weapon drops a target beyond its range, and large targets get a fixed extra
        // reach. The shot then goes down the facing-line path below.
        if (isMeleeWeapon(weapon) && null != target) {
            int range = links[weapon][4];
            if (target.isVehicle()) {
                range += 983040;
            }
            if (shooter.distanceTo(target) > range) {
                target = null;
            }
        }
        int[] impact;
        if (null == target) {
            // targetPoint and hitPoint are shared statics. The returned array is overwritten by
            // the next shot, so callers must copy it before keeping it.
            impact = scratchPosition;
            int range = links[weapon][4];
            int angle = shooter.pose[3];
            // 102944 is a quarter turn in 16.16 fixed point
            impact[0] = shooter.pose[0] + mulFixed(range, sinOf(angle + 102944));
            impact[1] = shooter.pose[1] + mulFixed(range, sinOf(angle));
            impact[2] = 0;
            // When the line is blocked, hitPoint holds where it stopped, and that point becomes
            // the impact.
            if (isLineBlocked(shooter.pose, impact, scratchPoint)) {
                impact = scratchPoint;
            }
            impactAt(shooter, weapon, impact);
        } else if (isLineBlocked(shooter.pose, target.pose, scratchPoint)) {
            impact = scratchPoint;
            impactAt(shooter, weapon, impact);
        } else {
            boolean hit = target.receiveAttack(links[weapon][2], shooter);
            impact = target.pose;
            if (hit) {
                if (isMeleeWeapon(weapon)) {
                    target.spawnBloodEffect();
                } else {
                    // Weapon 15 adds a blast around a target only when the target is not large. A
                    // large target just takes the hit.
                    if (weapon == 15 && !target.isVehicle()) {
                        explode(3276800, 100, target.pose, true);
                    }
                    target.playEffect();
                }
            }
            broadcastToSprites(shooter);
            playSound(links[weapon][6]);
        }
        return impact;
    }

    // Collects reachable enemies in front of the shooter by descending score and picks one by index
    public static Gangster findTarget(int weapon, Gangster shooter, int index) {
        int[] origin = shooter.pose;
        Vector found = new Vector();
        // Each pass adds the highest-scoring unit not yet found, so the list ends up in descending
        // score order. Units scoring 0 or less are never included.
        while (true) {
            int bestScore = 0;
            Gangster best = null;
            for (int n = 0; n < sprites.length; n++) {
                Gangster candidate;
                int score;
                if ((candidate = sprites[n]).gang != shooter.gang && shooter.distanceTo(candidate) <= links[weapon][4] + (candidate.isVehicle() && isMeleeWeapon(weapon) ? 983040 : 0)
                        && !found.contains(candidate) && (score = candidate.targetScore(shooter)) > bestScore && isPointInView(candidate.pose[0] >> 16, candidate.pose[1] >> 16)
                        && Math.abs(angleDiff(atan2Fixed(candidate.pose[0] - origin[0], candidate.pose[1] - origin[1]), origin[3])) <= 51472) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best == null) {
                break;
            }
            found.addElement(best);
        }
        if (0 != found.size()) {
            // The index wraps around the list, so repeated calls with a growing index cycle
            // through the targets. A negative index gives a negative remainder.
            return (Gangster) found.elementAt(index % found.size());
        }
        return null;
    }

    public static boolean exceedsCapacity(int weapon, int value) {
        if (value > links[weapon][3]) {
            return true;
        }
        return false;
    }

    public static boolean isMeleeWeapon(int weapon) {
        if (weapon != 0 && weapon != 1 && weapon != 2 && weapon != 16) {
            return false;
        }
        return true;
    }

    private static int weaponTypeForSlot(int slot) {
        // The first entry with a matching slot wins. The result is -1 when no entry matches.
        for (int index = 0; index < links.length; index++) {
            if (slot == links[index][0]) {
                return links[index][1];
            }
        }
        return -1;
    }

    private static boolean isTypeUnlocked(int type) {
        for (int index = 0; index < links.length; index++) {
            int slot;
            // Entries with a negative slot are skipped because the slot indexes weaponUnlocked and
            // ammo.
            if ((slot = links[index][0]) >= 0 && type == links[index][1] && doneFlags[slot]) {
                return true;
            }
        }
        return false;
    }

    private static int findWeaponWithAmmo(int type) {
        for (int index = 0; index < links.length; index++) {
            int slot;
            if ((slot = links[index][0]) >= 0 && type == links[index][1] && scratch[slot] > 0) {
                return index;
            }
        }
        return -1;
    }

    private static int weaponIndexForSlot(int slot) {
        for (int index = 0; index < links.length; index++) {
            if (slot == links[index][0]) {
                return index;
            }
        }
        return -1;
    }

    private static void resetTracking() {
        hoverIndex = -1;
        flags = 0;
        garageCarPalette = -1;
    }

    private static void resetGame() {
        hasSavedGame = false;
        choice = -1;
        currentZone = -1;
        playerName = stringTable[101];
        cashAmount = 0;
        playerLevel = 0;
        profileFlag = false;
        cash = 0;
        frame = 0;
        resetCounters();
        resetGangs();
        resetQuests();
        for (int slot = 0; slot < flagTable.length; slot++) {
            scratch[slot] = slot == 0 ? 1 : 0;
            // Slots 0, 4, 19 and 20 start unlocked, along with any slot whose definition has 1 in
            // its first field. Only slot 0 starts with ammo.
            doneFlags[slot] = slot == 0 || slot == 4 || slot == 19 || slot == 20 || flagTable[slot][0] == 1;
        }
        lastIndex = -1;
        cursorCol = -1;
        tier = 0;
        (saveBuffer = new byte[6])[tier] = 1;
        sceneRebuilding = false;
        sceneSnapshot = null;
        tutorialChosen = false;
        resetTracking();
        for (int index = 0; index < visited.length; index++) {
            visited[index] = false;
        }
        resetScroll();
        // This is sized from weapons, so loadWeapons must already have run. texts,
        // slotDefinitions, ammo, weaponUnlocked and eventFlags must also already exist.
        restoredIds = new int[links.length];
    }

    private static boolean isMissionInactive() {
        if (!hasSavedGame) {
            return true;
        }
        return false;
    }

    private static void setMenu(int[] items) {
        levels = items;
        levelIndex = 0;
        menuTop = 0;
        menuBottom = 0;
    }

    private static void drawMenu(Painter painter, int x, int y, int width, int height) {
        if (null == levels) {
            return;
        }
        int rowHeight = lineHeights[3] - 3;
        int visibleRows;
        // The list shows as many rows as fit, at most the item count, and the block is centred
        // vertically in the area.
        int listHeight = (visibleRows = Math.min(height / rowHeight, levels.length)) * rowHeight;
        menuBottom = Math.min(menuTop + visibleRows, levels.length);
        for (int item = menuTop; item < menuBottom; item++) {
            String label = getText(levels[item]);
            int rowY = y + (height - listHeight) / 2 + (item - menuTop) * rowHeight;
            int selected = levelIndex == item ? 1 : 0;
            int font;
            int labelWidth = measureText(font = selected != 0 ? 4 : 3, label);
            int centerX = x + (width >> 1);
            int centerY = rowY + (rowHeight >> 1);
            drawText(painter, label, font, centerX, centerY, 3);
            if (selected != 0 && !ready) {
                drawFrame(painter, 1093, centerX - (labelWidth >> 1), centerY);
                drawFrame(painter, 1092, centerX + (labelWidth >> 1), centerY);
            }
        }
        // The arrows appear only when items are hidden above or below the window.
        if (menuTop > 0) {
            drawFrame(painter, 974, x + width, y + (getOpHeight(974) >> 1));
        }
        if (menuBottom < levels.length) {
            drawFrame(painter, 976, x + width, y + height - (getOpHeight(976) >> 1));
        }
    }

    private static void drawSoftkeys(Painter painter, String left, String right, boolean blink) {
        int font = 3;
        if (blink) {
            // The font alternates every 400 ms to make the labels blink.
            font = lastTickTime / 400L % 2L == 0L ? 4 : 3;
        }
        if (null != left) {
            // The coordinates assume the same 240x320 layout that drawMenuFrame uses.
            drawText(painter, left, font, 7, 309, 6);
        }
        if (null != right) {
            drawText(painter, right, font, 234, 309, 10);
        }
    }

    private static int handleMenuKey(int key) {
        if (null == levels) {
            return -1;
        }
        if (0 == levels.length) {
            return -1;
        }
        // menuEnd is computed only by drawMenu, so keys are ignored until the menu has been drawn
        // once.
        if (0 == menuBottom) {
            return -1;
        }
        // Key 0 moves up, 2 moves down, 4 or 7 selects and 8 or 9 returns 35 as back. Any other
        // key returns -1.
        if (key == 2) {
            levelIndex++;
        } else if (key == 0) {
            levelIndex--;
        } else {
            if (key == 4 || key == 7) {
                currentItemIndex = menuTop;
                return chosenItem = levels[levelIndex];
            }
            if (key == 8 || key == 9) {
                return 35;
            }
        }
        // The cursor is clamped at both ends rather than wrapping.
        if (levelIndex < 0) {
            levelIndex = 0;
        } else if (levelIndex > levels.length - 1) {
            levelIndex = levels.length - 1;
        }
        if (levelIndex < menuTop) {
            menuTop = levelIndex;
        }
        // This keeps the visible window size (menuEnd - menuFirst) and slides it so the cursor
        // becomes its last row.
        if (levelIndex >= menuBottom) {
            menuTop = levelIndex - (menuBottom - menuTop - 1);
        }
        return -1;
    }

    /**
     * This removes every occurrence of the item and returns a new array, leaving the input
     * unchanged.
     */
    private static int[] removeItem(int[] items, int item) {
        int count = 0;
        for (int index = 0; index < items.length; index++) {
            if (item != items[index]) {
                count++;
            }
        }
        int[] result = new int[count];
        int next = 0;
        for (int index = 0; index < items.length; index++) {
            if (item != items[index]) {
                result[next++] = items[index];
            }
        }
        return result;
    }

    private static void drawMenuFrame(Painter painter) {
        short sideHeight = getOpHeight(982);
        int sideX = getOpWidth(982) >> 1;
        int sideEnd = 320 + (sideHeight >> 1);
        // Tiling starts half a tile above the top and runs past 320, so partial tiles cover both
        // edges. Each side is mirrored about x = 120.
        for (int sideY = -sideHeight >> 1; sideY <= sideEnd; sideY += sideHeight) {
            drawFrame(painter, 982, sideX, sideY);
            drawFrame(painter, 982, 240 - sideX, sideY);
        }
        short dividerHeight = getOpHeight(981);
        int barTop = 320 - getOpHeight(983);
        int dividerEnd = -dividerHeight >> 1;
        drawFrame(painter, 980, 120, barTop - (getOpHeight(980) >> 1));
        // Dividers are stacked upward from just above the bottom piece until they pass the top
        // edge.
        for (int dividerY = barTop - (getOpHeight(980) + (dividerHeight >> 1)); dividerY >= dividerEnd; dividerY -= dividerHeight) {
            drawFrame(painter, 981, 120, dividerY);
        }
        short barWidth = getOpWidth(983);
        int topY = 0 + (getOpHeight(1080) >> 1);
        int barEnd = 240 + (barWidth >> 1);
        int bottomY = 320 - (getOpHeight(983) >> 1);
        for (int barX = barWidth >> 1; barX < barEnd; barX += barWidth) {
            drawFrame(painter, 983, barX, topY);
            drawFrame(painter, 983, barX, bottomY);
        }
        int buttonY = bottomY - (getOpHeight(983) >> 2);
        drawFrame(painter, 989, 120 - (getOpWidth(989) >> 1), buttonY);
        drawFrame(painter, 990, 120 + (getOpWidth(989) >> 1), buttonY);
        drawFrame(painter, 1080, 120, 0);
    }

    private static void layoutInfoText() {
        // The text area is shorter when a title is shown.
        setText(subtitleText, 1, 190, null == message ? 199 : 180);
    }

    private static void clearInfoText() {
        lines = null;
        subtitleText = null;
    }

    private static void setText(String text, int font, int width, int height) {
        menuSelection = 0;
        lines = wrapText(text, 1, width);
        fontIndex = 1;
        lineCount = lines.size();
        firstLine = 0;
        // endLine is capped at lineCount, so a short text gives a window smaller than a page.
        endLine = Math.min(lineCount, firstLine + height / lineHeights[1]);
        linesPerPage = height / lineHeights[1];
    }

    private static void drawTextLines(Painter painter, int x, int y) {
        int lineHeight = lineHeights[fontIndex];
        for (int line = firstLine; line < Math.min(endLine, lineCount); line++) {
            drawText(painter, (String) lines.elementAt(line), fontIndex, x, y + (line - firstLine) * lineHeight, 20);
        }
    }

    // Scrolls the text by one line or by one page; returns whether it moved
    private static boolean scrollText(int key, boolean byLine) {
        switch (key) {
            case 0:
                if (byLine) {
                    if (menuSelection > 0) {
                        if (--menuSelection < firstLine) {
                            firstLine--;
                            endLine--;
                        }
                        return true;
                    }
                    break;
                }
                // Paging moves the window by a whole page. By-line scrolling instead moves
                // lineCursor and shifts the window by one line only when the cursor leaves it.
                if (firstLine > 0) {
                    endLine = (firstLine -= linesPerPage) + linesPerPage;
                    return true;
                }
                break;
            case 2:
                if (byLine) {
                    if (menuSelection < lineCount - 1) {
                        if (++menuSelection >= endLine) {
                            firstLine++;
                            endLine++;
                        }
                        return true;
                    }
                    break;
                }
                // Paging down is allowed only while lines remain past the current page.
                if (firstLine < lineCount - linesPerPage) {
                    endLine = (firstLine += linesPerPage) + linesPerPage;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void buildOptionsMenu() {
        int[] items;
        if (goreAllowed) {
            items = menuItemsExtended;
        } else {
            items = menuItemsNormal;
        }
        // Item 59 is left out in simple or restricted mode, and also when no mission is active.
        if (ready || isMissionInactive() || demoEnabled) {
            items = removeItem(items, 59);
        }
        setMenu(items);
        levels = remapKeyCodes(levels);
    }

    private static void handleOptionsKey(int key) {
        switch (handleMenuKey(key)) {
            case 35:
                changeScreen(4, false);
                return;
            // Each toggle accepts either id of its pair (36/37, 38/39, 40/41, 42/43) and rebuilds
            // the labels afterwards.
            case 36:
            case 37:
                stopSounds(soundEnabled = !soundEnabled);
                if (soundEnabled) {
                    if (!raining) {
                        playSound(0);
                    } else {
                        playSound(7);
                    }
                }
                levels = remapKeyCodes(levels);
                return;
            case 38:
            case 39:
                vibrationOn = !vibrationOn;
                vibrate(1000);
                saveGame();
                levels = remapKeyCodes(levels);
                return;
            case 40:
            case 41:
                musicOn = !musicOn;
                saveGame();
                levels = remapKeyCodes(levels);
                return;
            case 42:
            case 43:
                goreOn = !goreOn;
                saveGame();
                levels = remapKeyCodes(levels);
                return;
            case 59:
                message = stringTable[59];
                infoWidth = 64;
                infoHeight = 8;
                infoGap = 9;
                changeScreen(8, false);
                break;
            default:
                break;
        }
    }

	/**
	 * Each toggle has a pair of codes, and either code is replaced by the one matching the current
	 * setting: 0x25 becomes 0x24 while soundEnabled is true. The array is changed in place and
	 * returned.
	 */
	private static int[] remapKeyCodes(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			switch (keys[i]) {
				case 0x24:
				case 0x25:
					keys[i] = soundEnabled ? 0x24 : 0x25;
					break;

				case 0x26:
				case 0x27:
					keys[i] = vibrationOn ? 0x26 : 0x27;
					break;

				case 0x28:
				case 0x29:
					keys[i] = musicOn ? 0x28 : 0x29;
					break;

				case 0x2a:
				case 0x2b:
					keys[i] = goreOn ? 0x2a : 0x2b;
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
					// soundEnabled is assigned first, and stopSounds receives the same value.
					stopSounds(soundEnabled = key == 8);
					changeScreen(3, false);
				}
				break;

			case 71:
				if (key == 10) {
					changeScreen(7, false);
				} else {
					tutorialChosen = key == 8;
					changeScreen(9, true);
					isWaitingInput = false;
					loadingTextId = 414;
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
		// The type must be 0 before setBodyRotation and setSpread, which both switch on it. The axis
		// pairs must exist before setBodyRotation fills them.
		final int[][] state = newBodyState(0, 0, immovable, mass, elasticity, friction);
		state[10][0] = 0;
		state[7] = newPair(0, 0);
		state[8] = newPair(0, 0);
		state[9] = newPair(0, 0);
		setBodyRotation(state, 0);
		setSpread(state, width / 2, height / 2);
		return state;
	}

	// Projects an oriented box onto the given axis and returns its [min, max] range.
	private static int[] computeSpan(int[][] arr, int[] axis) {
		// The box's half-width along the axis is |axis·u|*hx + |axis·v|*hy. The span is written
		// into the body's own [2], so a second call on the same body overwrites the span returned
		// by the first.
		final int halfExtent = mulFixed(arr[9][0], Math.abs(dotProduct2(axis, arr[7]))) + mulFixed(arr[9][1],
		                                                                         Math.abs(dotProduct2(axis, arr[8])));
		final int center = dotProduct2(arr[0], axis);
		arr[2][0] = center - halfExtent;
		arr[2][1] = center + halfExtent;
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

	private static void setSpread(int[][] arr, int halfWidth, int halfHeight) {
		switch (arr[10][0]) {
			case 0:
				arr[9][0] = halfWidth;
				arr[9][1] = halfHeight;
				break;

			case 1:
				arr[10][8] = halfWidth;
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

	private static void setBodyRotation(int[][] arr, int rot) {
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
		// Both vectors grow together, so index i of collisionActors is the actor and index i of
		// collisionBodies its body. An unknown shapeType still adds an entry, with a null body.
		collisionActors.addElement(actor);
		collisionBodies.addElement(arr);
		if (null != actor) {
			actor.userData = arr;
		}
	}

	/**
	 * Only [10][3] changes here; applyContact reads the inverse mass in [10][4], which keeps the
	 * value set at construction.
	 */
	public static void setBodyMassAndSize(Gangster actor, int mass, int halfWidth, int halfHeight) {
		final int[][] arr = (int[][]) actor.userData;
		arr[10][3] = mass;
		setSpread(arr, halfWidth, halfHeight);
	}

	// Separating-axis test between two oriented boxes; pushes them apart on overlap.
	private static boolean collideBoxes(int[][] state, int[][] other) {
		int[] depthAndNormal = contactNormal;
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
	private static boolean collideBoxCircle(int[][] state, int[][] other) {
		final int[] depthAndNormal = contactNormal;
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
	private static boolean sweepBoxTiles(int[][] state, int[][] other) {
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
				if (collideBoxTiles(state, other)) {
					return true;
				}
			}
			state[0][0] = savedPosition[0];
			state[0][1] = savedPosition[1];
		}
		return collideBoxTiles(state, other);
	}

	private static boolean collideBoxTiles(int[][] state, int[][] other) {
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
				// Cells where isSolidCell returns true are the ones the box is pushed out of.
				if (isSolidCell(x, y)) {
					tileCenter[0] = (x * tileWidth + (tileWidth >> 1)) << 16;
					tileCenter[1] = (y * tileHeight + (tileHeight >> 1)) << 16;
					copyPosition(scratchBody, tileCenter);
					result |= collideBoxes(state, scratchBody);
				}
			}
		}
		return result;
	}

	private static boolean sweepCircleTiles(int[][] state, int[][] other) {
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
				if (collideCircleTiles(state, other)) {
					return true;
				}
			}
			pos[0] = savedPosition[0];
			pos[1] = savedPosition[1];
		}
		return collideCircleTiles(state, other);
	}

	private static boolean collideCircleTiles(int[][] state, int[][] other) {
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
				// Levels of kind 2 take solidity from tileTypes; all other kinds use isSolidCell.
				if (2 == (null == contactActor ? blockingActor : contactActor).kind) {
					final boolean solid;
					if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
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
				} else if (!isSolidCell(x, y)) {
					continue;
				}
				tileCenter[0] = (x * tileWidth + (tileWidth >> 1)) << 16;
				tileCenter[1] = (y * tileHeight + (tileHeight >> 1)) << 16;
				copyPosition(scratchBody, tileCenter);
				// The tile is passed as the box and the moving circle as the other body; the tile
				// is immovable, so only the circle moves.
				result |= collideBoxCircle(scratchBody, state);
			}
		}
		return result;
	}

	/**
	 * Returns the signed overlap of span b against span a, or 0 when they are apart or only touch.
	 * The smaller push wins: a=[0,10], b=[8,20] gives positivePush=20, negativePush=-2, so -2.
	 */
	private static int overlapRange(int[] a, int[] b) {
		final int positivePush = b[1] - a[0];
		final int negativePush = b[0] - a[1];
		if (positivePush < 0) {
			return 0;
		}
		if (negativePush > 0) {
			return 0;
		}
		return Math.abs(positivePush) < Math.abs(negativePush) ? positivePush : negativePush;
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
		// Effect 9 spawns only while goreOn is set.
		if (!goreOn && 9 == effectId) {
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
		// scratchPoint is reused as the position buffer, so its three entries are overwritten.
		// Coordinates are converted to 16.16.
		scratchPoint[0] = x << 16;
		scratchPoint[1] = y << 16;
		scratchPoint[2] = z << 16;
		return spawnEffect(effectId, scratchPoint, owner);
	}

	public static Object findActorAt(int x, int y, int requiredFlags, int excludedFlags) {
		for (int i = 0; i < sprites.length; i++) {
			final Gangster q;
			if ((q = sprites[i]).hasFlags(requiredFlags, excludedFlags) && q.isWithinRange(x, y)) {
				return q;
			}
		}
		// requiredFlags may hold no bit but 0x40, and excludedFlags must not demand 0x40. Then a walkable cell
		// counts as a hit and the canvas itself is returned, hence the Object return type.
		if ((0x40 & requiredFlags) == requiredFlags && (0x40 & excludedFlags) == 0
				&& isSolidCell((x >> tileShift) / 3, (y >> tileShift) / 3)) {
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
				&& isSolidCell((actor.posX >> tileShift) / 3, (actor.posY >> tileShift) / 3)) {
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
		mapOriginY = stream.readShort();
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
		decorationCount = stream.readUnsignedShort();
		animFrames = stream.readShort();
		overlayRow = stream.readShort();
		hitboxCount = stream.readShort();
		hotspotCount = stream.readShort();
		overlayW = stream.readShort();
		overlayH = stream.readShort();
		// Three shorts per frame.
		decorations = new short[decorationCount * 3];
		for (int y = 0; y < decorations.length; y++) {
			decorations[y] = stream.readShort();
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
			mapRows = stream.readShort();
			// tileFlags is allocated with the first layer, so the second layer fills a buffer
			// sized by the first layer's dimensions. The second layer's own four shorts are
			// skipped.
			tileTypes = new byte[mapCols * mapRows];
			tileFlags = new byte[mapCols * mapRows];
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

    private static void drawTileGrid(Painter painter, short x, short y, short cellWidth, short cellHeight, short cols, short rows, short[] tiles) {
        // Zero cell sizes would divide by zero in the clip arithmetic below.
        if(0 == cellWidth || 0 == cellHeight) {
            return;
        } 
        short left = (short)(x - (cellWidth >> 1));
        short top = (short)(y - (cellHeight >> 1));
        // Clip coordinates pick the first visible cell; a clip left of the grid gives a negative
        // quotient, which the max clamps to 0.
        int firstCol = Math.max(0, (painter.graphics.getClipX() - left) / cellWidth);
        int firstRow = Math.max(0, (painter.graphics.getClipY() - top) / cellHeight);
        // Rounds the clip width up to whole cells and adds one for a partly visible cell at the
        // edge: cellWidth 16 and clipWidth 40 give 3 + 1 = 4 columns.
        int endCol = Math.min(cols, firstCol + (painter.graphics.getClipWidth() + (cellWidth - 1)) / cellWidth + 1);
        int endRow = Math.min(rows, firstRow + (painter.graphics.getClipHeight() + (cellHeight - 1)) / cellHeight + 1);
        // This equals x, so (x, y) is the center of the top-left cell and tiles are drawn at cell
        // centers.
        short centerX = (short)(left + (cellWidth >> 1));
        short centerY = (short)(top + (cellHeight >> 1));
        for(int row = firstRow; row < endRow; row++) {
            int index = row * cols + firstCol;
            int drawX = centerX + cellWidth * firstCol;
            int drawY = centerY + cellHeight * row;
            int col = firstCol;
            while(col < endCol) {
                short tile;
                // A tile value of -1 marks an empty cell.
                if((tile = tiles[index]) != -1) {
                    drawOps(painter, tile, drawX, drawY, 0);
                }
                col++;
                index++;
                drawX += cellWidth;
            }
        }
    }

    private static int tileTypeAt(int x, int y) {
        // Each tile-type cell spans three tiles: with tileShift 4, x = 100 gives 100 >> 4 = 6 and
        // 6 / 3 = 2. Outside the map the type is 1.
        int col = (x >> tileShift) / 3;
        int row = (y >> tileShift) / 3;
        if(col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            return tileTypes[row * mapCols + col];
        }
        return 1;
    }

    public static void setTileType(int x, int y, int type) {
        int col = (x >> tileShift) / 3;
        int row = (y >> tileShift) / 3;
        if(col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            tileTypes[row * mapCols + col] = (byte)type;
        }
    }

    public static void setCellValue(int x, int y, int value) {
        // The subtraction binds tighter than >>, so the offset from the grid origin is shifted.
        // There is no bounds check; callers must pass points inside the grid.
        int col = (x - mapOriginX >> tileShift) / 3;
        int row = (y - mapOriginY >> tileShift) / 3;
        cellValues[row * gridWidth + col] = (short)value;
    }

    /**
     * Samples the line from 'from' to 'to' in steps no longer than the smaller of originX and
     * originY, rounded up: a distance of 100 with a minimum of 32 gives 4 samples. The start point
     * is never tested and the last sample is 'to'. Returns true at the first sample inside a map
     * cell of type 1, 3 or 4 and copies that sample into hit when hit is given; equal points give
     * zero steps and false. originX and originY must be positive.
     */
    private static boolean isLineBlocked(int[] from, int[] to, int[] hit) {
        int dist = approxLength(from[0] - to[0], from[1] - to[1]);
        int min = Math.min(originX, originY);
        int steps = (dist + min - 1) / min;
        for(int step = 1; step <= steps; step++) {
            lerpVec3(scratchVecA, from, to, 0, steps, step);
            if(isSolidCell(floorDivide(scratchVecA[0], originX), floorDivide(scratchVecA[1], originY))) {
                if(2 != lastAreaType) {
                    if(null != hit) {
                        copyVec(hit, scratchVecA);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSolidCell(int col, int row) {
        if(col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            // The tile type is stored in lastAreaType as a side effect; isLineBlocked reads it right
            // after this call, so the two must stay in this order.
            switch (lastAreaType = tileTypes[row * mapCols + col]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    return true;
                default:
                    return false;
            }
        }
        // Cells outside the map report type 2 and count as walkable, which isLineBlocked then
        // rejects through the type 2 check.
        lastAreaType = 2;
        return true;
    }

    private static int[][] readPathSegments(DataInputStream stream) throws IOException {
        // The count is a signed byte, so files must keep it within 0..127. Coordinates are stored
        // as 16.16 fixed point; slot 3 receives the cumulative distance and slot 4 an unsigned
        // byte.
        int[][] segments = new int[stream.readByte()][5];
        for(int i = 0; i < segments.length; i++) {
            segments[i][0] = stream.readShort() << 16;
            segments[i][1] = stream.readShort() << 16;
            segments[i][4] = stream.readUnsignedByte();
        }
        computeSegmentDistances(segments);
        return segments;
    }

    /**
     * Slot 3 of each point becomes the distance from the first point; the first point keeps its
     * own value, 0 for a fresh array. Legs of length 5 and 6 give 0, 5 and 11.
     */
    public static void computeSegmentDistances(int[][] segments) {
        int total = 0;
        for(int i = 1; i < segments.length; i++) {
            subVec(scratchVecB, segments[i], segments[i - 1]);
            total += lengthOf(scratchVecB);
            segments[i][3] = total;
        }
    }

    /**
     * Interpolates on the first leg whose end lies at or beyond distance. A distance past the end,
     * or a route of fewer than two points, leaves target untouched.
     */
    public static void moveAlongPath(int[] target, int[][] segments, int distance) {
        for(int i = 1; i < segments.length; i++) {
            if(distance <= segments[i][3]) {
                lerpVec2(target, segments[i - 1], segments[i], segments[i - 1][3], segments[i][3], distance);
                return;
            }
        }
    }

    /**
     * Returns the angle of the leg containing distance, or Integer.MIN_VALUE past the end. The
     * third parameter is ignored.
     */
    public static int pathHeadingAt(int[][] segments, int distance, int unused) {
        for(int i = 1; i < segments.length; i++) {
            if(distance <= segments[i][3]) {
                subVec(scratchVecA, segments[i], segments[i - 1]);
                int[] counterRef;
                return atan2Fixed((counterRef = scratchVecA)[0], counterRef[1]);
            }
        }
        return Integer.MIN_VALUE;
    }

    public static int pathLength(int[][] segments) {
        // Requires at least one point.
        return segments[segments.length - 1][3];
    }

    private static void readObjectTemplates(DataInputStream stream) throws IOException {
        objectTemplates = new int[stream.readShort()][8];
        for(int i = 0; i < objectTemplates.length; i++) {
            objectTemplates[i][0] = stream.readInt();
            objectTemplates[i][1] = stream.readInt();
            objectTemplates[i][2] = stream.readShort();
            objectTemplates[i][3] = stream.readInt();
            objectTemplates[i][4] = stream.readInt();
            objectTemplates[i][5] = stream.readInt();
            objectTemplates[i][6] = stream.readInt();
            objectTemplates[i][7] = stream.readInt();
        }
    }

    private static void readObjects(DataInputStream stream) throws IOException {
        drawOrder = new int[(sprites = new Gangster[stream.readUnsignedByte()]).length];
        for(int i = 0; i < sprites.length; i++) {
            int typeIndex;
            // With profileFlag set, template 0 is replaced by template 1.
            if((typeIndex = stream.readUnsignedByte()) == 0 && profileFlag) {
                typeIndex = 1;
            } 
            int id = objectTemplates[typeIndex][0];
            Gangster gangster = new Gangster(id);
            sprites[i] = gangster;
            gangster.slot = i;
            gangster.typeCode = typeIndex;
            // stats references the template row itself rather than a copy, so a write through one
            // object's stats changes every object built from the same template.
            gangster.stats = objectTemplates[typeIndex];
            gangster.posX = stream.readShort();
            gangster.posY = stream.readShort();
            gangster.tag = stream.readShort();
            gangster.pathId = stream.readByte();
            drawOrder[i] = i;
        }
        // The first object record always becomes the player.
        player = sprites[0];
        new StringBuffer().append("Objects loaded: ").append(sprites.length).toString();
        // Routes follow the objects in the same stream, so this read order must match the file.
        routes = new int[stream.readShort()][][];
        for(int i = 0; i < routes.length; i++) {
            routes[i] = readPathSegments(stream);
        }
        new StringBuffer().append("Routes loaded: ").append(routes.length).toString();
        // Bodies are refreshed only after every object and route exists and the selection is
        // cleared.
        Gangster.clearSelection();
        for(int i = 0; i < sprites.length; i++) {
            sprites[i].refreshBody();
        }
    }

    public static Gangster findFreeObjectOfKind(int type) {
        for(int i = 0; i < sprites.length; i++) {
            Gangster gangster;
            // Returns the first object of this kind that is not enabled, or null when all are in
            // use.
            if((gangster = sprites[i]).kind == type && !gangster.isEnabled()) {
                return gangster;
            }
        }
        return null;
    }

    public static Gangster getPlayerTarget() {
        if(player.isDriving()) {
            return Gangster.selected;
        }
        return player;
    }

    private static Gangster findObjectByTemplate(int typeCode) {
        for(int i = 0; i < sprites.length; i++) {
            // Matches typeCode, the template index, not kind.
            if(sprites[i].typeCode == typeCode) {
                return sprites[i];
            }
        }
        return null;
    }

    public static void retargetObjects(Gangster oldTarget, Gangster newTarget) {
        for(int i = 0; i < sprites.length; i++) {
            Gangster gangster = sprites[i];
            boolean flag = false;
            switch (gangster.kind) {
                case 1:
                case 5:
                case 6:
                case 7:
                    // Only kinds 1, 5, 6, 7, 11 and 12 in aiState 1 are switched to the new
                    // target.
                    flag = gangster.aiState == 1;
                    break;
                case 11:
                case 12:
                    flag = gangster.aiState == 1;
                    break;
            }
            if(flag && gangster.targetUnit == oldTarget) {
                gangster.targetUnit = newTarget;
            }
        }
    }

    public static int[][] getRoute(int index) {
        if(index >= 0 && index < routes.length) {
            return routes[index];
        }
        return null;
    }

    private static boolean isFlagAvailable(int index) {
        // An entry is never available until its doneFlags bit is set.
        if(!doneFlags[index]) {
            return false;
        }
        switch(index) {
            case 19:
                if(0 == (Gangster.selected.flags & 0x200)) {
                    return true;
                } else {
                    return false;
                }
            case 20:
                if(0 == (Gangster.selected.flags & 0x400)) {
                    return true;
                } else {
                    return false;
                }
            case 21:
            case 22:
            case 23:
                // Indices 21 to 23 map to bits 3 to 5.
                int bit = (index + 3) - 21;
                if(Gangster.selected.hasPaletteVariant(bit) && Gangster.selected.paletteVariant != bit) {
                    return true;
                } else {
                    return false;
                }
            default:
                return true;
        }
    }

    private static void drawHeistPanel(Painter painter) {
        painter.setColor(7360139);
        painter.fillRect(5, 48, 231, 206);
        painter.setColor(0);
        painter.drawRect(5, 48, 231, 206);
        drawText(painter, formatMessage(stringTable[461], stringTable[heistTitleId]), 1, 120, 60, 3);
        for (int i = 0; i < labelIds.length; i++) {
            int y = i * 17;
            drawText(painter, stringTable[labelIds[i]], 1, 16, y + 85, 6);
            drawFrame(painter, 985, 216, y + 85);
            drawFrame(painter, checkboxes[i] ? 986 : 987, 216, y + 85);
        }
        drawText(painter, stringTable[5], 4, 122, 241, 3);
    }

    private static void onStateChanged() {
        // currentActor must be non-null here. The heading is set before phase is recomputed, and
        // cursorCol keeps the previous phase.
        if( isDriveObject(currentActor) && player.isDriving() ) {
            Gangster.selected.setHeading(currentActor.stats[3]);
        }
        cursorCol = tier;
        tier = getStateFromObject();
        setLevelParam(0, currentActor.tag);
        setScreen(-1);
        changeScreen(9, true);
    }
    
    private static boolean isDriveObject(Gangster gangster) {
        switch (gangster.stats[7]) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                return false;
        }
    }

    private static int getStateFromObject() {
        if (null == currentActor) {
            return -1;
        }
        // stats[7] values 10 to 14 map to states 0 to 4; values 4, 6 and 7 map to 5.
        switch (currentActor.stats[7]) {
            case 4:
            case 6:
            case 7:
                return 5;
            case 10:
                return 0;
            case 11:
                return 1;
            case 12:
                return 2;
            case 13:
                return 3;
            case 14:
                return 4;
            default:
                return -1;
        }
    }

    public static void startHostageDrive(boolean hostage, int scoreValue) {
        setScreen(5);
        cameraMode = 1;
        hostageMode = hostage;
        scoreTotal = scoreValue;
        maxDistance = 10000;
        if(!hostageMode) {
            queuePopup(stringTable[464]);
        }
        addGangPower(5, 196608);
        showMessageOnce(176);
    }

    public static void finishHostageDrive(boolean success) {
        setScreen(-1);
        new StringBuffer().append("ActivityMiniHostageDrive_Finish: ").append(success).toString();
        if(!hostageMode) {
            queuePopup(stringTable[success ? 465 : 466]);
            if(success) {
                addScore(20);
            } 
            // scratchPosition receives the spawn coordinates.
            if(Gangster.selected.findFreeSpot(scratchPosition, 0)) {
                Gangster.selected.spawnUnit(scratchPosition[0], scratchPosition[1]);
                return;
            }
        } else {
            boolean outcome = success;
            // In hostage mode only phase 3, stage 15 has an effect; every other case returns
            // without change.
            switch (tier) {
                case 0:
                    return;
                case 3:
                    boolean stageOutcome = outcome;
                    switch (findActiveQuest()) {
                        case 8:
                            return;
                        case 9:
                            return;
                        case 14:
                            return;
                        case 15:
                            if(stageOutcome) {
                                awardCash(50);
                                showScriptMessage(42);
                                setLimitPercent(5, -100);
                                selectActor(quest15Car.slot, -1);
                                completeQuest(15);
                                return;
                            }
                            // On failure, sprite 16 becomes kind 3 at the spawn point and flees
                            // from the player, but only while the player is driving and a spawn point is
                            // found.
                            if(player.isDriving() && Gangster.selected.findFreeSpot(scratchPosition, 0)) {
                                Gangster gangster;
                                (gangster = sprites[16]).kind = 3;
                                gangster.setPosition(scratchPosition[0], scratchPosition[1]);
                                gangster.setEnabled(true);
                                gangster.fleeFrom(player);
                            }
                            processStageEvent(15, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    return;
                default:
                    break;
            }
        } 
    }

    private static void readRobberyItems(DataInputStream stream) throws IOException {
        short count;
        robberyItems = new int[count = stream.readShort()][][];
        for(int i = 0; i < count; i++) {
            int groupValue = stream.readInt();
            short itemCount = stream.readShort();
            // Item layout: frame id, the group value repeated for each item, then five shape rows.
            robberyItems[i] = new int[itemCount][7];
            for(int j = 0; j < itemCount; j++) {
                robberyItems[i][j][0] = stream.readShort();
                robberyItems[i][j][1] = groupValue;
                for(int k = 0; k < 5; k++) {
                    robberyItems[i][j][k + 2] = stream.readInt();
                }
            }
        }
        new StringBuffer().append("Robbery items loaded: ").append(count).toString();
        // The drive board is 6 cells wide and 9 high.
        boardCols = 6;
        boardRows = 9;
    }

    private static void startRobberyBoard(int startX, int startY) {
        setScreen(6);
        focusIndex = startX;
        cameraMode = 1;
        startIndex = startY;
        finished = false;
        cashTotal = 0;
        currentPart = -1;
        missionTimer = 0;
        blockGrid = new int[10][4];
        // The first piece must be of type 4 or 5; every later piece must be of another type.
        int i = 0;
        while(i < blockGrid.length) {
            // Every group index is a valid type, and rerolling continues until the rule below
            // holds.
            blockGrid[i][2] = randomInt(robberyItems.length);
            switch(blockGrid[i][2]) {
                case 4:
                case 5:
                    if(i != 0) {
                        continue;
                    }
                    break;
                default:
                    if(i != 0) {
                        break;
                    }
                    continue;
            }
            i++;
        }
        placeNextPiece();
        ready = true;
        retainImage(1);
        showMessageOnce(188);
    }

    private static void drawRobberyBoard(Painter painter) {
        if(cameraMode == 0) {
            return;
        }
        painter.setColor(0);
        painter.fillRect(0, 0, 240, 320);
        drawFrame(painter, 1291, 0, 0);
        drawText(painter, new StringBuffer().append("$").append(cashTotal).toString(), 4, 122, 16, 3);
        int[] block = blockGrid[currentPart];
        if(finished) {
            drawText(painter, stringTable[458], 3, 122, 36, 3);
        } else {
            int bonus = robberyItems[block[2]][block[3]][1];
            drawText(painter, new StringBuffer().append("+").append(bonus).toString(), 3, 122, 36, 3);
        }
        if(!finished) {
            painter.setColor(32768);
            // The bar shrinks with fadeStep: 0 gives 151 pixels, 15000 gives 75, 30000 gives 0.
            painter.fillRect(46, 301, 151 * (30000 - fadeStep) / 30000, 10);
            drawText(painter, stringTable[457], 3, 121, 301, 33);
        } 
        painter.translate(53, 54);
        // The loop is inclusive, so the falling piece is drawn too, on 23-pixel cells offset by
        // (53, 54).
        for(int i = 0; i <= currentPart; i++) {
            int[] placed = blockGrid[i];
            int[] shape = robberyItems[placed[2]][placed[3]];
            if(-1 != shape[0]) {
                drawFrame(painter, shape[0], placed[0] * 23, placed[1] * 23);
            } 
        } 
        painter.translate(-53, -54);
        drawHud(painter);
    }

    /**
     * On collision the move is undone, so the piece is unchanged whenever false is returned.
     */
    private static boolean tryMovePiece(int[] piece, int dx, int dy) {
        piece[0] += dx;
        piece[1] += dy;
        if(collidesWithPieces(piece)) {
            piece[0] -= dx;
            piece[1] -= dy;
            return false;
        }
        return true;
    }

    /**
     * Only pieces placed before currentPart are tested, so the moving piece, which sits at
     * blockGrid[currentPart], never collides with itself. A cell above the top edge also counts as
     * a collision.
     */
    private static boolean collidesWithPieces(int[] piece) {
        int[] shape = robberyItems[piece[2]][piece[3]];
        for(int i = 0; i < 5; i++) {
            for(int j = 0; j < 5; j++) {
                if(isPieceCell(shape, i, j)) {
                    int cellX = i + piece[0];
                    int cellY = j + piece[1];
                    if(cellX < 0 || cellY < 0 || cellX >= boardCols || cellY >= boardRows) {
                        return true;
                    }
                    for(int k = 0; k < currentPart; k++) {
                        int[] other = blockGrid[k];
                        if(isPieceCell(robberyItems[other[2]][other[3]], cellX - other[0], cellY - other[1])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Each shape row holds five 4-bit cells, leftmost cell in the highest nibble.
    private static boolean isPieceCell(int[] shape, int x, int y) {
        if(x >= 0 && y >= 0 && x < 5 && y < 5) {
            // Example: x = 0 tests mask 0xf0000 and x = 4 tests 0xf. Shape rows start at index 2
            // because index 0 holds the frame id and index 1 the group value.
            if(0 != (shape[y + 2] & 0xf << 4 * (5 - x - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns the next piece at column boardCols / 2 - 2, which is 1 on the 6-wide board. Rows from
     * -4 down to 0 are tried, and at each row every form in order; the first fit wins, so a shape
     * with empty top rows can start above the board. If nothing fits, currentPart is restored and
     * false is returned; false is also returned after all ten pieces.
     */
    private static boolean placeNextPiece() {
        if(currentPart + 1 == blockGrid.length) {
            return false;
        }
        currentPart++;
        int[] piece;
        (piece = blockGrid[currentPart])[0] = boardCols / 2 - 2;
        for(int y = 1; y <= 5; y++) {
            piece[1] = y - 5;
            for(int form = 0; form < robberyItems[piece[2]].length; form++) {
                piece[3] = form;
                if(!collidesWithPieces(piece)) {
                    return true;
                }
            }
        }
        currentPart--;
        return false;
    }
    private static void initItemSlots() {
        menuSelection = 0;
        firstLine = 0;
        lineCount = 0;
        cursorIndex = 0;
        // Only stats[7] value 9 rebuilds the list; other values leave availableItems as it was.
        switch (currentActor.stats[7]) {
            case 9:
                currentZone = 0;
                heistTitleId = 454;
                int count = 0;
                for (int i = 0; i < itemLabelIds.length; i++) {
                    if (hasAvailableItem(i)) {
                        count++;
                    }
                }
                // A counting pass sizes the array and a second pass fills it in the same order.
                availableItems = new int[count];
                int n = 0;
                for (int i = 0; i < itemLabelIds.length; i++) {
                    if (hasAvailableItem(i)) {
                        availableItems[n] = i;
                        n++;
                    }
                }
                // selectedItem is -1 when no item is available.
                selectedItem = availableItems.length > 0 ? availableItems[0] : -1;
                break;
        }
    }

    private static void drawItemList(Painter painter, boolean useSelected) {
        if (0 == availableItems.length) {
            return;
        }
        int lineHeight = lineHeights[1];
        // Visible rows are 184 / lineHeight, so lineHeights[1] must be nonzero.
        endLine = firstLine + 184 / lineHeight; 
        int drawn = 0;
        for (int i = 0; i < flagTable.length; i++) {
            boolean match;
            if (useSelected) {
                int entry = i;
                match = flagTable[entry][0] == currentZone && weaponTypeForSlot(entry) == availableItems[cursorIndex] && doneFlags[entry];
            } else {
                int entry = i;
                match = flagTable[entry][0] == currentZone && weaponTypeForSlot(entry) == selectedItem && restoredIds[weaponIndexForSlot(entry)] > 0;
            }
            if(match && drawn >= firstLine && drawn < endLine) {
                int y = 73 + (drawn - firstLine) * lineHeight;
                if(drawn == menuSelection) {
                    painter.setColor(12497920);
                    painter.fillRect(14, y, 205, lineHeight);
                    
                    // The focused entry and lineCount are set while drawing, so input that reads
                    // them sees the last painted frame.
                    focusedMenuIndex = i;
                } 
                drawText(painter, stringTable[flagTable[i][4]], 1, 17, y, 20);
                if (useSelected) {
                    drawText(painter, new StringBuffer().append("$").append(flagTable[i][1]).toString(), 1, 216, y, 24);
                } 
            } 
            if (match) {
                drawn++;
            }
        } 
        lineCount = drawn;
        endLine = Math.min(endLine, lineCount);
        drawFrame(painter, 1110, 224, 163);
        int range;
        // The range > 0 check keeps the scroll thumb from dividing by zero.
        if((range = lineCount - (endLine - firstLine)) > 0) {
            drawFrame(painter, 1108, 224, 70 + 186 * firstLine / range);
        } 
    }

    private static void drawItemNames(Painter painter) {
        for(int i = 0; i < availableItems.length; i++) {
            drawFrame(painter, cursorIndex == i ? 1123 : 1124, 33 + i * 41, 54);
            drawFrame(painter, itemLabelIds[availableItems[i]], 33 + i * 41, 54);
        } 
    }

    private static boolean hasAvailableItem(int item) {
        for (int i = 0; i < restoredIds.length; i++) {
            int itemSlot;
            // An item counts only when its slot index is non-negative and its stock is positive.
            if ((itemSlot = links[i][0]) >= 0 && item == links[i][1] && restoredIds[i] > 0) {
                return true;
            } 
        } 
        return false;
    }

    /**
     * Moves the value held in scratch back into restoredIds for this slot and zeroes scratch. A
     * negative slot means none.
     */
    private static void releaseSlot(int slot) {
        if (slot < 0) {
            return;
        }
        int index = links[slot][0];
        restoredIds[slot] = scratch[index];
        scratch[index] = 0;
    }

    private static void moveSlot(int slot, int target) {
        releaseSlot(slot);
        int targetSlot = target;
        if (target >= 0) {
            int index = links[targetSlot][0];
            scratch[index] = restoredIds[targetSlot];
            restoredIds[targetSlot] = 0;
        } 
        // The current route follows the moved slot, and menu value 6 is updated to match.
        if (slot == Gangster.currentWeapon) {
            Gangster.currentWeapon = target;
            setLevelParam(6, Gangster.currentWeapon);
        } 
    }

    private static boolean isTickLimitReached() {
        if(aimTime >= 1500) {
            return true;
        }
        return false;
    }

    // Draws the overlay of the current activity.
    private static void _draw(Painter g) {
        switch (activeMode) {
            case 1:
                if (cameraMode == 0) {
                    drawSoftkeys(g, stringTable[20], null, false);
                    return;
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawFrame(g, 988, 120, 12);
                    g.setColor(7294602);
                    g.drawRect(10, 25, 221, 280);
                    drawText(g, stringTable[heistTitleId], 4, 14, 34, 6);
                    if (0 == currentZone) {
                        drawItemNames(g);
                        g.setColor(7294602);
                        g.fillRect(13, 64, 215, 198);
                        drawItemList(g, true);
                    } else {
                        g.setColor(7294602);
                        g.fillRect(13, 49, 215, 200);
                        int l = lineHeights[1];
                        // Number of rows that fit in 186 pixels. With a font height of 15 that is
                        // 12 rows after firstLine.
                        endLine = firstLine + 186 / l;
                        int i = 0;
                        for (int j = 0; j < flagTable.length; j++) {
                            if (flagTable[j][0] == currentZone && isFlagAvailable(j)) {
                                // lineCount still holds the previous paint's count here, so a
                                // one-item list always keeps its selection on that item.
                                if (1 == lineCount) {
                                    menuSelection = 0;
                                }
                                if (i >= firstLine && i < endLine) {
                                    int rowY = 58 + (i - firstLine) * l;
                                    if (i == menuSelection) {
                                        g.setColor(12497920);
                                        g.fillRect(14, rowY, 205, l);
                                        // focusedMenuIndex is the flagTable index of the highlighted
                                        // row. It is only updated while that row is visible, and
                                        // it is read below for the description.
                                        focusedMenuIndex = j;
                                    }
                                    drawText(g, stringTable[flagTable[j][4]], 1, 17, rowY, 20);
                                    drawText(g, "$" + flagTable[j][1], 1, 216, rowY, 24);
                                }
                                i++;
                            }
                        }
                        // The count is rebuilt on every paint from items of this category whose
                        // flag is available.
                        lineCount = i;
                        endLine = Math.min(endLine, lineCount);
                        drawFrame(g, 1110, 224, 149);
                        // Scroll bar thumb, only when the list does not fit.
                        int extra = lineCount - (endLine - firstLine);
                        if (extra > 0) {
                            // Thumb offset within 188 pixels. For example, 20 items with 12
                            // visible give extra 8, and firstLine 4 puts the thumb at 55 + 94 =
                            // 149. The division only runs when extra is positive.
                            drawFrame(g, 1108, 224, 55 + 188 * firstLine / extra);
                        }
                    }
                    g.setColor(4670283);
                    g.fillRect(13, 251, 215, 37);
                    g.setColor(7294602);
                    g.fillRect(15, 254, 28, 30);
                    // -1 means no item has been selected since enterScreen.
                    if (-1 != focusedMenuIndex && isFlagAvailable(focusedMenuIndex)) {
                        drawFrame(g, flagTable[focusedMenuIndex][6], 29, 269);
                        drawTextLines(g, wrapText(stringTable[flagTable[focusedMenuIndex][5]], 1, 180), 1, 136, 269, 3);
                    }
                    drawText(g, stringTable[450], 2, 118, 296, 6);
                    drawText(g, "$" + playerLevel, 2, 226, 296, 10);
                    if (actionBlocked) {
                        drawHeistPanel(g);
                        return;
                    } else {
                        drawSoftkeys(g, canLink ? stringTable[22] : null, stringTable[21], false);
                        return;
                    }
                }
            case 2:
                drawSoftkeys(g, stringTable[23], null, false);
                return;
            case 3:
                drawSoftkeys(g, stringTable[20], null, true);
                String str = null;
                if (!messages.isEmpty()) {
                    str = (String) messages.elementAt(0);
                }
                if (null != str) {
                    // Any popup other than this phase's own text keeps the state hint hidden.
                    if (stringTable[467 + tier] != str) {
                        return;
                    }
                    // When the head popup is exactly this phase's own text, every queued message
                    // and popup is cleared and the state hint is drawn instead.
                    clearMessages();
                }
                int tIdx = getStateFromObject();
                // -1 means there is no state to hint, and an empty hint text draws nothing.
                if (-1 != tIdx) {
                    String hintText = stringTable[tIdx + 467];
                    if (hintText.length() > 0) {
                        drawTextLines(g, wrapText(formatMessage(stringTable[156], hintText), 1, 180), 1, 120, 135, 3);
                    }
                }
                return;
            case 4:
                drawSoftkeys(g, stringTable[21], null, false);
                return;
            case 5:
                // The sub-timer bar is only shown below 10000, measured against a maximum of
                // 10000. The main bar is scaled against 30000.
                if (maxDistance < 10000) {
                    drawFrame(g, 1119, 93, 90);
                    drawProgressBar(g, 1120, 1121, 130, 90, maxDistance, 10000);
                }
                drawFrame(g, 1119, 4, 5);
                drawProgressBar(g, 1120, 1121, 43, 5, scoreTotal, 30000);
                return;
            case 6:
                drawRobberyBoard(g);
                return;
            case 7:
                if (cameraMode == 0) {
                    drawSoftkeys(g, stringTable[22], null, true);
                    return;
                } else {
                    g.setColor(7294602);
                    g.fillRect(40, 41, 160, 29);
                    g.setColor(0);
                    g.drawRect(40, 41, 160, 29);
                    switch (chargeTarget) {
                        case 1:
                            g.setColor(12497920);
                            g.fillRect(180, 45, 17, 21);
                            break;
                        case 3:
                            g.setColor(12497920);
                            g.fillRect(43, 45, 17, 21);
                            break;
                    }
                    // Vertical swing of the active side, in pixels.
                    int a = mulFixed(sinOf(mulFixed(divFixed(actionCounter << 16, 65536000), mulFixed(262144, SINE_PI))), 131072) >> 16;
                    drawFrame(g, chargeSuccess ? 997 : 996, 51, 55 + (chargeSuccess ? a : 0));
                    drawFrame(g, chargeSuccess ? 996 : 997, 188, 55 + (chargeSuccess ? 0 : a));
                    drawFrame(g, 1119, 64, 50);
                    // The bar is 108 pixels wide for 5000 units of fadeStep, so 2500 fills 54.
                    int e = (108 * fadeStep) / 5000;
                    g.setColor(16645122);
                    g.fillRect(70, 48, e, 5);
                    g.setColor(1774692);
                    g.fillRect(e + 70, 48, 108 - e, 5);
                    drawFrame(g, 1095, 64, 60);
                    // healthPercent runs against 100 and is clamped at 0, so healthPercent 50 gives
                    // 54 pixels.
                    int healthBarWidth = Math.max((108 * healthPercent) / 100, 0);
                    g.setColor(8234968);
                    g.fillRect(70, 58, healthBarWidth, 5);
                    g.setColor(1774692);
                    g.fillRect(healthBarWidth + 70, 58, 108 - healthBarWidth, 5);
                    drawHud(g);
                    return;
                }
            case 8:
                if (cameraMode == 0) {
                    drawSoftkeys(g, stringTable[25], null, false);
                    return;
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawFrame(g, 988, 120, 12);
                    g.setColor(7294602);
                    g.drawRect(10, 25, 221, 280);
                    drawText(g, stringTable[heistTitleId], 4, 14, 34, 6);
                    drawItemNames(g);
                    g.setColor(7294602);
                    g.fillRect(13, 64, 215, 198);
                    drawItemList(g, false);
                    g.setColor(4670283);
                    g.fillRect(13, 265, 215, 37);
                    g.setColor(7294602);
                    g.fillRect(15, 268, 28, 30);
                    // With nothing unlocked, a notice replaces the description and the confirm key
                    // text is left out, so focusedMenuIndex is only read when the list has entries.
                    if (0 == availableItems.length) {
                        drawText(g, stringTable[456], 1, 120, 165, 3);
                    } else {
                        drawFrame(g, flagTable[focusedMenuIndex][6], 29, 283);
                        drawTextLines(g, wrapText(stringTable[flagTable[focusedMenuIndex][5]], 1, 180), 1, 136, 283, 3);
                    }
                    drawSoftkeys(g, 0 == availableItems.length ? null : stringTable[26], stringTable[30], false);
                    return;
                }
            case 9:
                int actorOffX = cameraOffsetX - centerX;
                int actorOffY = cameraOffsetY - centerY;
                int playerAnimId = isTickLimitReached() ? 50 : 49;
                short[] sprFrames = tileClip[playerAnimId][0];
                // The animation runs one full cycle every 1500 ticks of aimTime. For example,
                // with 4 frames and a tick of 750 it shows frame 2. scrollPos is 16.16 fixed point,
                // so it is shifted down before the map offset is subtracted.
                drawFrame(g, sprFrames[((aimTime * sprFrames.length) / 1500) % sprFrames.length], (scrollPos[0] >> 16) - actorOffX, (scrollPos[1] >> 16) - actorOffY);
                return;
            default:
                return;
        }
    }

    // Sets up the activity that has just become current.
    private static void enterScreen() {
        clearMessages();
        switch (activeMode) {
            case 1:
                ready = true;
                menuSelection = 0;
                firstLine = 0;
                lineCount = 0;
                focusedMenuIndex = -1;
                cursorIndex = 0;
                actionBlocked = false;
                switch (currentActor.stats[7]) {
                    case 1:
                        currentZone = 1;
                        heistTitleId = 451;
                        break;
                    case 2:
                        currentZone = 0;
                        heistTitleId = 452;
                        int tmp = 0;
                        // First pass counts and second pass fills, so availableItems is sized
                        // exactly. It holds itemLabelIds indices in ascending order.
                        for (int i = 0; i < itemLabelIds.length; i++) {
                            if (isTypeUnlocked(i)) {
                                tmp++;
                            }
                        }
                        availableItems = new int[tmp];
                        int n = 0;
                        for (int i2 = 0; i2 < itemLabelIds.length; i2++) {
                            if (isTypeUnlocked(i2)) {
                                availableItems[n] = i2;
                                n++;
                            }
                        }
                        break;
                    case 3:
                        currentZone = 2;
                        heistTitleId = 453;
                        break;
                    case 16:
                        startRobberyBoard(focusIndex, -1);
                        break;
                }
                // The pending screen opens only when this object's stats[7] matches the trigger.
                // The trigger is then cleared so it fires once, while pendingScreen keeps its
                // value.
                if (currentActor.stats[7] == pendingArg && -1 != pendingScreen) {
                    showMessageOnce(pendingScreen);
                    pendingArg = -1;
                }
                canLink = false;
                // canLink is true if any sprite of kind 15 has flag bit 1 clear. The loop returns
                // on the first match.
                for (int i3 = 0; i3 < sprites.length; i3++) {
                    if (15 == sprites[i3].kind && 0 == (sprites[i3].flags & 1)) {
                        canLink = true;
                        return;
                    }
                }
                return;
            case 2:
                switch (tier) {
                    case 0:
                        int p = focusIndex;
                        switch (findActiveQuest()) {
                            case 6:
                                if (54 == p) {
                                    showScriptMessage(13);
                                    // Thread 1 starts when quest6Car is not within 60 of sprite 54 or
                                    // is a vehicle type. Otherwise thread 0 starts together with
                                    // the flag changes.
                                    if (!isSpriteNear(quest6Car.slot, 54, 60) || isVehicleType(quest6Car)) {
                                        startThread(1, 500);
                                    } else {
                                        startThread(0, 500);
                                        removeSpriteFlags(84, 2048);
                                        removeSpriteFlags(54, 12);
                                        addSpriteFlags(quest6Car.slot, 4);
                                    }
                                }
                                break;
                            case 10:
                                if (26 == p) {
                                    showScriptMessage(39);
                                    removeSpriteFlags(26, 12);
                                    completeQuest(10);
                                }
                                break;
                            case 24:
                                if (p == 26) {
                                    showScriptMessage(61);
                                    completeQuest(24);
                                }
                                break;
                            case 41:
                                if (p == 26) {
                                    removeSpriteFlags(26, 12);
                                    // The check keeps a repeated visit from starting thread 3 a
                                    // second time.
                                    if (!isThreadActive(3)) {
                                        startThread(3, 1000);
                                    }
                                }
                                break;
                            case 44:
                                if (p == 26) {
                                    showScriptMessage(99);
                                    removeSpriteFlags(26, 12);
                                    completeQuest(44);
                                }
                                break;
                            case 51:
                                if (p == 15) {
                                    showScriptMessage(108);
                                    removeSpriteFlags(15, 4);
                                    completeQuest(51);
                                }
                                break;
                            case 56:
                                if (p == 15) {
                                    showScriptMessage(117);
                                    removeSpriteFlags(15, 12);
                                    completeQuest(56);
                                }
                                break;
                            case 61:
                                if (p == 15) {
                                    showScriptMessage(132);
                                    removeSpriteFlags(15, 12);
                                    completeQuest(61);
                                }
                                break;
                            case 72:
                                if (15 == p) {
                                    showScriptMessage(148);
                                    removeSpriteFlags(15, 12);
                                    completeQuest(72);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (findActiveQuest() == 37 && focusIndex == 19) {
                            removeSpriteFlags(19, 12);
                            showScriptMessage(80);
                            addSpriteFlags(9, 260);
                            removeSpriteFlags(9, 8192);
                            inShop = true;
                        }
                        break;
                    case 3:
                        int p2 = focusIndex;
                        switch (findActiveQuest()) {
                            case 19:
                                if (p2 == 49) {
                                    showScriptMessage(45);
                                    addSpriteFlags(p2, 256);
                                    removeSpriteFlags(p2, 12);
                                    showScriptMessage(46);
                                }
                                break;
                            case 20:
                                if (p2 == 49) {
                                    showScriptMessage(47);
                                    unlockWeapon(5);
                                    int idx = links[5][0];
                                    int oldCount = scratch[idx];
                                    // The item counts as new only if its count was 0 before the
                                    // add. The message needs both new and a successful add, but
                                    // slot 5 is released whenever the item was new.
                                    boolean isNew = 0 == oldCount;
                                    boolean added = addItemInternal(idx, 35, isNew);
                                    if (isNew && added) {
                                        mergeMessage(stringTable[455]);
                                    }
                                    if (isNew) {
                                        releaseSlot(5);
                                    }
                                    completeQuest(20);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // This activity does all its work on entry, then ends straight away with no
                // teardown for mode 2.
                setScreen(-1);
                return;
            case 3:
                onStateChanged();
                return;
            case 4:
                // phase must be copied before cursorCol is reset to -1.
                tier = cursorCol;
                cursorCol = -1;
                setScreen(-1);
                changeScreen(9, true);
                return;
            case 7:
                healthPercent = 30;
                chargeTarget = -1;
                chargeLevel = 0;
                // Picks which side starts flipped with a 50/50 draw.
                chargeSuccess = 0 == randomInt(2);
                actionCounter = 0;
                showMessageOnce(168);
                return;
            case 8:
                ready = true;
                initItemSlots();
                showMessageOnce(189);
                return;
            case 9:
                // Starts the actor at screen point (120,160) expressed in map coordinates and
                // stored as 16.16. While the map offset is unchanged, the first draw in _draw
                // therefore lands at x = startX - (cameraOffsetX - centerX) = 120.
                int startX = ((cameraOffsetX - centerX) + 120) << 16;
                int startY = ((cameraOffsetY - centerY) + 160) << 16;
                scrollPos[0] = startX;
                scrollPos[1] = startY;
                player.setMode(6);
                // Bit 16384 is set here and cleared again by setScreen's "&= -16385" when this
                // activity ends, since -16385 is ~16384. The two must change together.
                player.flags |= 16384;
                player.speed = 0;
                aimTime = 0;
                // Player input stays off until setScreen leaves mode 9 and turns it back on.
                inputEnabled = false;
                break;
            default:
                break;
        }
    }

    public static void setScreen(int mode) {
        // The old activity is torn down before the new mode is stored. Mode 6 drops the drive grid
        // and image 1, and mode 9 restores the player unless it is in mode 3.
        if (activeMode != -1) {
            switch (activeMode) {
                case 6:
                    blockGrid = null;
                    releaseImage(1);
                    break;
                case 9:
                    if (3 != player.mode) {
                        player.setMode(0);
                    }
                    player.flags &= -16385;
                    inputEnabled = true;
                    break;
                default:
                    break;
            }
        }
        activeMode = mode;
        cameraMode = 0;
        focusIndex = -1;
        // Every switch, including to -1, resets the step, target, timer, text and ready flag.
        fadeStep = 0;
        screenText = null;
        ready = false;
        new StringBuffer().append("Activity_SetCurrent: ").append(mode).toString();
    }

    private static void clearMessages() {
        currentMessage = null;
        currentMessageArgs = null;
        listCursor = 0;
        dialogTop = 0;
        messageQueue.removeAllElements();
        messages.removeAllElements();
        msgTimer = 0;
    }

    // Queue entry: {title, duration, text, wrapped lines}.
    private static void insertMessage(int imp, String title, String str, int i) {
        // Slot 3 is left null here and filled with the wrapped lines by drawMessageList the first
        // time the message is drawn.
        Object[] msg = new Object[4];
        msg[0] = title;
        msg[2] = str;
        msg[1] = new Integer(i);
        messageQueue.insertElementAt(msg, imp);
    }

    private static void appendMessage(String str) {
        insertMessage(messageQueue.size(), null, str, -1);
    }

    // Inserts after the titled messages already waiting at the front of the queue.
    private static void addMessage(String title, String str, int i) {
        int imp = 0;
        // Titled messages stay ahead of untitled ones, so the new message goes right after the
        // titled run at the front.
        while (imp < messageQueue.size() && null != ((Object[]) messageQueue.elementAt(imp))[0]) {
            imp++;
        }
        insertMessage(imp, title, str, i);
        // The queue is non-empty after the insert, so lastElement cannot throw. If a message is
        // already showing and an untitled one waits at the end, listCursor is zeroed so the next
        // updateMessages moves on at once.
        if (null != currentMessage && null == ((Object[]) messageQueue.lastElement())[0]) {
            listCursor = 0;
        }
    }

    // A queued message with the same wording gets the numbers added up instead of a second entry.
    private static void mergeMessage(String str) {
        for (int i = 0; i < messageQueue.size(); i++) {
            Object[] msg = (Object[]) messageQueue.elementAt(i);
            String queuedText = (String) msg[2];
            // Texts are compared with their first number replaced by "%1". "Cash +5" and "Cash +3"
            // therefore match, and the stored entry becomes the template filled with 8.
            if (formatNumber(str).equals(formatNumber(queuedText))) {
                String queuedNumber = extractNumber(queuedText);
                String newNumber = extractNumber(str);
                // Two identical texts without a number also match. The new one is then dropped and
                // the stored entry left unchanged.
                if (null != queuedNumber && null != newNumber) {
                    msg[2] = formatMessage(formatNumber(queuedText), new Integer(Integer.parseInt(queuedNumber) + Integer.parseInt(newNumber)));
                }
                return;
            }
        }
        appendMessage(str);
    }

    private static boolean hasMessage() {
        return currentMessage != null;
    }

    private static boolean hasMessageTitle() {
        if (currentMessage == null) {
            return false;
        }
        return null != currentMessage[0];
    }

    public static void queuePopup(String str) {
        messages.insertElementAt(str, messages.size());
        // Every new popup restarts the timer at 1000, including for the popup already on screen.
        msgTimer = 1000;
    }

    // Advances the message timers; returns true while a titled message waits to be dismissed.
    private static boolean updateMessages(int time) {
        if (0 == listCursor) {
            currentMessage = null;
            currentMessageArgs = null;
            dialogTop = 0;
            if (!messageQueue.isEmpty()) {
                currentMessage = (Object[]) messageQueue.firstElement();
                messageQueue.removeElementAt(0);
                // A titled message gets Integer.MAX_VALUE, so the countdown below never reaches it
                // and it stays until listCursor is reset elsewhere. Untitled messages last 2000.
                listCursor = hasMessageTitle() ? Integer.MAX_VALUE : 2000;
            }
        }
        // While a titled message is up, the popup timer below does not advance either.
        if (listCursor == Integer.MAX_VALUE) {
            return true;
        }
        listCursor = Math.max(0, listCursor - time);
        // The decrement happens inside the condition, so msgTimer only counts down when it is
        // positive and game logic was not skipped (dirtyScreen). On expiry the head popup is
        // dropped and the next one, if any, gets a fresh 1000.
        if (msgTimer > 0 && !dirtyScreen && (msgTimer = msgTimer - time) <= 0) {
            messages.removeElementAt(0);
            if (!messages.isEmpty()) {
                msgTimer = 1000;
            }
        }
        return false;
    }

    private static Vector drawMessageList(Painter g, Object[] msg) {
        // Text is wrapped once to width 234 and cached in the entry. The box is one font height
        // per line plus 4 pixels.
        Vector list = (Vector) msg[3];
        if (null == list) {
            list = wrapText((String) msg[2], 1, 234);
            msg[3] = list;
        }
        int listh = lineHeights[1];
        int size = list.size();
        int textHeight = listh * size;
        g.setColor(7294602);
        g.fillRect(0, 0, 240, textHeight + 4);
        g.setColor(5059936);
        g.drawRect(0, 0, 240, textHeight + 4);
        for (int i = 0; i < size; i++) {
            drawText(g, (String) list.elementAt(i), 1, 3, (listh * i) + 2, 20);
        }
        return list;
    }

    // First run of digits in the text, with a minus sign just before it, or null.
    private static String extractNumber(String source) {
        // Skips non-digits up to the first digit, then stops at the first non-digit after it.
        // "Paid -25 of 40" gives "-25", and "none" gives null.
        int beg = -1;
        int end = 0;
        while (true) {
            if (end < source.length()) {
                char c = source.charAt(end);
                if (!Character.isDigit(c)) {
                    if (beg == -1) {
                        end++;
                    } else {
                        break;
                    }
                } else {
                    if (beg == -1) {
                        beg = end;
                    }
                    end++;
                }
            } else {
                break;
            }
        }
        // A minus sign only counts when it sits directly before the digits and is not the first
        // character of the text.
        if (beg > 0) {
            char prevChar = source.charAt(beg - 1);
            if ('-' == prevChar) {
                beg--;
            }
        }
        if (beg == -1) {
            return null;
        }
        return source.substring(beg, end);
    }

    // The text with its number replaced by the "%1" placeholder.
    private static String formatNumber(String source) {
        String number = extractNumber(source);
        if (null == number) {
            return source;
        }
        // indexOf finds the first occurrence, which is the run extractNumber returned, because
        // that run is the first digit run in the text. "Paid 40 now" becomes "Paid %1 now".
        return new StringBuffer().append(source.substring(0, source.indexOf(number))).append("%1").append(source.substring(source.indexOf(number) + number.length())).toString();
    }

    private static boolean setSoundOn(boolean on) {
        // Turning the menu on while game logic is skipped (dirtyScreen) is refused and returns
        // false with nothing changed.
        // Otherwise it returns true.
        if (on && dirtyScreen) {
            return false;
        }
        inMenu = on;
        // Entering sets the menu soft keys, stops all sounds and pauses a running countdown when
        // demoEnabled is set. Leaving undoes each of these.
        if (on) {
            setMenu(softKeys);
            stopAllSounds();
            if (demoEnabled && CountdownTimer.wasStarted) {
                CountdownTimer.pause();
            }
        } else {
            setMenu(null);
            clearFlags();
            if (demoEnabled && CountdownTimer.wasStarted) {
                CountdownTimer.start();
            }
        }
        return true;
    }

    // Draws the back frame, then the bar frame clipped to value / max of its width.
    private static void drawProgressBar(Painter g, int back, int bar, int x, int y, int value, int max) {
        drawFrame(g, back, x, y);
        g.setClip(x + opArgs[bar << 2], y + opArgs[(bar << 2) + 1], getOpWidth(bar) * value / max, getOpHeight(bar));
        drawFrame(g, bar, x, y);
        g.setClip(0, 0, 240, 320);
    }

    // Right soft key label of the timed activities (6 and 7), whose key 8 leaves them.
    private static void drawHud(Painter g) {
        drawSoftkeys(g, null, stringTable[21], false);
    }

  // Adds the trail segment(s) from the entity's previous to its current position.
  public static void addTrail(Gangster entity, int stamp) {
    int prevSin = sinOf(entity.prevVector[3]);
    int prevAngle;
    // Adding 102944 (π/2 in 16.16 fixed point) to the angle turns the sine into a cosine. At angle
    // 0, cos is 65536, so the base point sits 12 px behind pos.
    int prevCos = sinOf((prevAngle = entity.prevVector[3]) + 102944);
    int curSin = sinOf(entity.pose[3]);
    int curAngle;
    int curCos = sinOf((curAngle = entity.pose[3]) + 102944);
    int prevX = entity.prevVector[0] + prevCos * -12;
    int prevY = entity.prevVector[1] + prevSin * -12;
    int curX = entity.pose[0] + curCos * -12;
    int curY = entity.pose[1] + curSin * -12;
    // Types 38 and 39 leave a single centre segment; every other type leaves two segments, 8 px to
    // either side, and so uses two ring slots.
    if (entity.typeCode != 38 && entity.typeCode != 39) {
      // two parallel segments offset sideways
      int prevOffX = prevSin * 8;
      int prevOffY = prevCos * 8;
      int curOffX = curSin * 8;
      int curOffY = curCos * 8;
      beams[queueHead][0] = stamp;
      // Coordinates are kept in 16.16 fixed point and only shifted down to whole pixels when
      // stored.
      beams[queueHead][1] = prevX - prevOffX >> 16;
      beams[queueHead][2] = prevY + prevOffY >> 16;
      beams[queueHead][3] = curX - curOffX >> 16;
      beams[queueHead][4] = curY + curOffY >> 16;
      // The ring holds 128 slots, so the oldest segment is overwritten once it wraps.
      if (++queueHead == 128) {
        queueHead = 0;
      }
      beams[queueHead][0] = stamp;
      beams[queueHead][1] = prevX + prevOffX >> 16;
      beams[queueHead][2] = prevY - prevOffY >> 16;
      beams[queueHead][3] = curX + curOffX >> 16;
      beams[queueHead][4] = curY - curOffY >> 16;
      if (++queueHead == 128) {
        queueHead = 0;
      }
    } else {
      beams[queueHead][0] = stamp;
      beams[queueHead][1] = prevX >> 16;
      beams[queueHead][2] = prevY >> 16;
      beams[queueHead][3] = curX >> 16;
      beams[queueHead][4] = curY >> 16;
      if (++queueHead == 128) {
        queueHead = 0;
        return;
      }
    }
  }

  private static boolean freePendingCombo(boolean v) {
    // This resets the story text scroll and sets barTimer to 3000; it always returns true.
    hintShown = v;
    barHeight = 0;
    barTimer = 3000;
    return true;
  }

  // Lets the memory of the level just dropped be reclaimed before the next one is loaded.
  private static void releaseLevel() {
    System.gc();
  }

  private static void loadLevel() {
    dirtyScreen = false;
    ready = false;
    activeMode = -1;
    cameraMode = 0;
    for (int T = 0; T < 64; T++) {
      // This expects effects to hold at least 64 entries.
      effects[T].reset();
    }
    updateFlag = false;
    touchDelta[0] = 0;
    touchDelta[1] = 0;
    touchOrigin[0] = 0;
    touchOrigin[1] = 0;
    resetGangs();
    for (int T = 0; T < beams.length; T++) {
      for (int K = 0; K < 5; K++) {
        // A stamp of -1 marks a slot as empty, so no old trail is carried into the new level.
        beams[T][K] = -1;
      }
    }
    for (int T = 0; T < rates.length; T++) {
      // Each range starts at 3276800, which is 50 px in 16.16 fixed point.
      rates[T] = 3276800;
    }
    releaseLevel();
    Thread.yield();
    setLoadProgress(100);
    retainImage(26);
    carPaletteImage = -1;
    int paletteType = -1;
    if (-1 != hoverIndex && 5 == tier) {
      paletteType = hoverIndex;
      pendingParam = garageCarPalette;
    }
    // A saved companion takes precedence over the level-5 wave object because it is checked
    // second.
    if (levelParamSet[1]) {
      paletteType = levelParams[1];
      pendingParam = levelParams[2];
    }
    int paletteSprite;
    if (-1 != paletteType && !isPaletteLoaded(paletteSprite = Gangster.paletteSpriteOf(paletteType), pendingParam)) {
      loadPaletteImage(paletteSprite, pendingParam);
      carPaletteImage = paletteSprite;
    }
    int[] O = levelSpawns[tier];
    // levelSpawns entries come in pairs; a second value of -1 loads the whole group instead of one
    // table.
    for (int T = 0; T < O.length; T += 2) {
      int J = O[T];
      int K = O[T + 1];
      if (-1 != K) {
        loadPaletteImage(J, K);
      } else {
        retainImage(J);
      }
    }
    setLoadProgress(300);
    try {
      DataInputStream levelStream;
      loadLevel(levelStream = new DataInputStream(instance.getClass().getResourceAsStream(descriptions[tier])));
      Thread.yield();
      readObjects(levelStream);
      levelStream.close();
      if (null != sceneSnapshot) {
        new DataInputStream(new ByteArrayInputStream(sceneSnapshot));
      }
    } catch (Exception exception) {}
    setLoadProgress(700);
    if (-1 != defaultItems[tier]) {
      retainImage(defaultItems[tier]);
    }
    Thread.yield();
    setLoadProgress(800);
    currentActor = null;
    targetX = 0;
    resetScroll();
    setLoadProgress(900);
    if (levelParamSet[0]) {
      for (int T = 0; T < sprites.length; T++) {
        Gangster J;
        // The player moves to the first kind-21 object in the saved zone.
        if ((J = sprites[T]).kind == 21 && J.tag == levelParams[0]) {
          player.setPositionRaw(J.pose[0], J.pose[1]);
          break;
        }
      }
    }
    // This runs after the zone move, so an exact saved position overrides it.
    if (levelParamSet[4]) {
      player.setPosition(levelParams[4], levelParams[5]);
    }
    if (levelParamSet[1]) {
      // The companion is rebuilt from the saved type, timer, props and reserved values, in that
      // order, after resetTo().
      Gangster.selected = findObjectByTemplate(44);
      if (null != Gangster.selected) {
        Gangster.selected.typeCode = levelParams[1];
        Gangster.selected.stats = objectTemplates[Gangster.selected.typeCode];
        Gangster.selected.kind = Gangster.selected.stats[0];
        Gangster.selected.posX = player.posX;
        Gangster.selected.posY = player.posY;
        Gangster.selected.resetTo(Gangster.selected.posX, Gangster.selected.posY);
        Gangster.selected.paletteVariant = levelParams[2];
        Gangster.selected.setHeading(levelParams[3]);
        Gangster.selected.setEnabled(true);
        Gangster.selected.flags = levelParams[9];
        Gangster.selected.tag = levelParams[10];
        player.enterVehicle(true);
      }
    }
    if (levelParamSet[7]) {
      player.health = levelParams[7];
    }
    // Saved companion health only applies if the companion was actually spawned above.
    if (levelParamSet[8] && null != Gangster.selected) {
      Gangster.selected.health = levelParams[8];
    }
    setLoadProgress(950);
    // turn edge objects toward the nearest map border
    for (int T = 0; T < sprites.length; T++) {
      Gangster J;
      if (isDriveObject(J = sprites[T])) {
        Gangster J1 = J;
        int mapWidth = mapCols * tileWidth << 16;
        int mapHeight = mapRows * tileHeight << 16;
        // Strict comparisons mean that on a tie the border checked first (top, then bottom, right,
        // left) keeps the facing.
        int h = Integer.MAX_VALUE;
        if (J1.pose[1] < h) {
          h = J1.pose[1];
          // 308832, 102944, 0 and 205888 are 3π/2, π/2, 0 and π in 16.16 fixed point.
          J1.pose[3] = 308832;
        }
        if (mapHeight - J1.pose[1] < h) {
          h = mapHeight - J1.pose[1];
          J1.pose[3] = 102944;
        }
        if (mapWidth - J1.pose[0] < h) {
          h = mapWidth - J1.pose[0];
          J1.pose[3] = 0;
        }
        if (J1.pose[0] < h) {
          J1.pose[3] = 205888;
        }
      }
    }
    updateFrame(10);
    Thread.yield();
    aggressive = true;
    setupScene();
    Thread.yield();
    saveGame();
    updateFrame(10);
    clearLevelParams();
    setLoadProgress(1000);
    String J;
    // An empty story string for the level means no story text is queued.
    if ((J = stringTable[467 + tier]).length() > 0) {
      queuePopup(J);
    }
    freePendingCombo(false);
  }

    // Sets the text of the current screen; null clears it.
    private static void setMessage(String text) {
        screenText = text;
    }

    // An object nearby may open its screen only while no screen has been entered.
    private static boolean isBigObjectOk() {
        return 0 == cameraMode;
    }

    /**
     * Puts one rain drop {x, y, length, colour, width} at a random place on the 240x320 screen, or
     * just above it when atTop is set. x and y are 16.16 pixels; the length is baseLength plus up
     * to lengthSpread more.
     */
    private static void spawnRainDrop(int[] drop, int colour, int width, int baseLength, int lengthSpread, boolean atTop) {
        int length = baseLength + randomInt(lengthSpread);
        drop[0] = randomInt(240) << 16;
        drop[1] = atTop ? -length : randomInt(320) << 16;
        drop[2] = length;
        drop[3] = colour;
        drop[4] = width;
    }

    // Stops the rain; the next one starts 30000 to 60000 later.
    private static void stopRain() {
        raining = false;
        deadline = lastTickTime + 30000L + randomInt(30000);
    }

    /**
     * Advances one frame by elapsedTime. The per-1000 rates below treat it as milliseconds. Screen
     * handling runs first and can skip the main gameplay logic for the frame.
     */
    private static void updateFrame(int elapsedTime) {
        int dt = elapsedTime;
        boolean skipLogic;

        // Count down the popup of menu entries 53 and 54 while the sell view is up
        if (isSellView) {
            switch (levels[levelIndex]) {
            case 53:
            case 54:
                // pendingCmds is only cleared once the countdown drops below zero.
                if (cmdDelay > 0) {
                    cmdDelay -= dt;
                    if (0 > cmdDelay) {
                        pendingCmds = null;
                    }
                }
                break;
            default:
                break;
            }
        }

        // Process game logic if not paused
        if (inMenu || updateMessages(elapsedTime)) {
            skipLogic = true;
        } else {

            // Time spent in the current screen
            if (cameraMode > 0) {
                fadeStep += dt;
            }

            // Process current screen state
            boolean screenActive;
            switch (activeMode) {
            case 0:
                if (!hasMessage()) {
                    setMessage(null);
                    updateMessages(0);
                }
                screenActive = false;
                break;

            case 1:
                if (cameraMode == 0) {
                    if (null == currentActor) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 2:
                if (cameraMode == 0) {
                    // 2621440 is 40.0 in 16.16. The same distance opens screens 2 and 7 further
                    // down.
                    if (player.distanceTo(sprites[focusIndex]) >= 2621440) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 3:
                if (cameraMode == 0) {
                    if (null == currentActor || (currentActor.stats[7] == 6 && !player.isDriving())) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 4:
                if (cameraMode == 0) {
                    if (null == currentActor && !player.isDriving()) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 5:
                scoreTotal -= dt;
                // With gear 5 or more and speed of at least 10.0 (655360), maxDistance is held at
                // 10000 and cannot run out.
                if (Gangster.gear >= 5 && Gangster.selected.speed >= 655360) {
                    maxDistance = 10000;
                } else {
                    maxDistance -= dt;
                }
                if (maxDistance <= 0) {
                    finishHostageDrive(false);
                } else if (scoreTotal <= 0) {
                    finishHostageDrive(true);
                }
                screenActive = false;
                break;

            case 6:
                // fadeStep only grows while cameraMode is above zero, so the 30000 limit counts
                // time spent on this screen.
                if (fadeStep >= 30000) {
                    finished = true;
                }

                if (finished) {
                    // missionTimer is not reset here. The wrap-up runs on the first frame past
                    // 2000, and setScreen(-1) then leaves the screen.
                    if ((missionTimer += dt) > 2000) {
                        if (-1 != startIndex) {
                            String title = stringTable[460];
                            String body = stringTable[459];
                            addMessage(title, body, -1);
                        }

                        if (-1 != focusIndex) {
                            sprites[focusIndex].setMode(1);

                            int focusCopy = focusIndex;
                            switch (tier) {
                            case 2:
                                switch (findActiveQuest()) {
                                case 35:
                                    if (focusCopy == 63) {
                                        completeQuest(35);
                                    }
                                    break;
                                default:
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                        }

                        if (-1 != startIndex) {
                            Gangster startActor = sprites[startIndex];
                            startActor.flags |= 0x10;
                            Gangster.selected = startActor;
                            player.enterVehicleChecked();
                        }

                        addGangPower(5, 327680);
                        setScreen(-1);
                    }
                } else {

                    // Drop the current piece one step every two seconds
                    int[] piece = blockGrid[currentPart];
                    if ((waypointTimer += dt) > 2000) {
                        waypointTimer = 0;

                        if (!tryMovePiece(piece, 0, 1)) {
                            // A piece that cannot move down adds its frame value to cashTotal and
                            // the next piece is placed. If none fits, the round is finished.
                            cashTotal += robberyItems[piece[2]][piece[3]][1];
                            if (!placeNextPiece()) {
                                finished = true;
                            }
                        }
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 7:
                switch (cameraMode) {
                case 0:
                    if (player.distanceTo(sprites[focusIndex]) >= 2621440 || sprites[focusIndex].mode != 1) {
                        setScreen(-1);
                    }
                    break;

                case 1:
                    if (chargeLevel > 0) {
                        chargeLevel -= dt;

                        if (0 >= chargeLevel) {
                            chargeTarget = -1;
                            // When chargeLevel reaches zero, chargeSuccess is a coin flip on
                            // randomInt(2) being 0.
                            chargeSuccess = randomInt(2) == 0;
                        }
                    }

                    if (fadeStep > 5000
                            || healthPercent == 100) {
                        if (0 < healthPercent) {
                            addScore(healthPercent);
                        }

                        sprites[focusIndex].setMode(2);
                        addGangPower(5, 65536);
                        broadcastToSprites(player);

                        // A healthPercent of 0 gives -1, which picks showScriptMessage(3) instead of
                        // showScriptMessage(2).
                        int idx = (healthPercent > 0) ? focusIndex : -1;
                        switch (tier) {
                        case 0:
                            switch (findActiveQuest()) {
                            case 1:
                                if (idx != -1) {
                                    showScriptMessage(2);
                                    setTimer(2, 1500);
                                } else {
                                    showScriptMessage(3);
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }

                        // Screen 7 only auto-opens while choice is below zero, and choice counts
                        // down by dt. This sets a 60000 cooldown.
                        choice = 60000;
                        setScreen(-1);
                    }

                    actionCounter += dt;
                    break;
                default:
                    break;
                }
                screenActive = (cameraMode != 0);
                break;

            case 8:
                if (cameraMode == 0) {
                    if (null == currentActor) {
                        setScreen(-1);
                    }
                }
                screenActive = (cameraMode != 0);
                break;

            case 9:
                switch (cameraMode) {
                case 0:
                    cameraMode = 1;
                    enterScreen();
                    break;

                case 1:
                    // 9830400 is 150.0 in 16.16 and >> 10 divides by 1024. dt 16 gives 153600,
                    // about 2.3 pixels. The product overflows int once dt exceeds 218.
                    int dx = dt * 9830400 >> 10;
                    int newX = scrollPos[0];
                    int newY = scrollPos[1];

                    // Flags 3 and 1 move along x, 0 and 2 along y. Diagonal input moves the full
                    // step on both axes. The whole step is dropped if its integer position fails
                    // isPointInView.
                    if (clearedFlags[3]) {
                        newX -= dx;
                    }
                    if (clearedFlags[1]) {
                        newX += dx;
                    }
                    if (clearedFlags[0]) {
                        newY -= dx;
                    }
                    if (clearedFlags[2]) {
                        newY += dx;
                    }

                    if (isPointInView(newX >> 16, newY >> 16)) {
                        scrollPos[0] = newX;
                        scrollPos[1] = newY;
                    }

                    aimTime += dt;
                    if (3 != player.mode) {
                        subVec2(scratchPosition, scrollPos, player.pose);
                        player.setHeadingFromDelta(scratchPosition[0], scratchPosition[1]);

                        if (isTickLimitReached() && clearedFlags[4]) {
                            player.setMode(6);

                            // The hit test looks 18 pixels below the scroll position.
                            Object obj = player.queryObjects(scrollPos[0] >> 16, (scrollPos[1] >> 16) + 18, 0, 3);
                            if (null != obj && obj instanceof Gangster) {
                                Gangster gangster;
                                (gangster = (Gangster) obj).playEffect();
                                gangster.receiveAttack(links[Gangster.currentWeapon][2], player);
                            } else {
                                spawnEffect(5, scrollPos, null);
                            }

                            aimTime = 0;
                        }
                    }
                    break;
                default:
                    break;
                }
                screenActive = false;
                break;

            case 10:
                if (fadeStep >= moveSpeed) {
                    // Flag 0x4000 blocks the interaction search below, so it is cleared before
                    // leaving.
                    player.flags &= ~0x4000;
                    setScreen(-1);
                    enterLevel(moveStartX, moveStartY, moveStartZ);
                }
                screenActive = false;
                break;

            default:
                screenActive = false;
                break;
            }

            if (screenActive || pendingPress) {
                skipLogic = true;
            } else {
                if (!hintShown) {
                    skipLogic = false;
                } else {
                    if (barFill < 160) {
                        // Math.max keeps the bar moving by at least 1 when dt * 35 / 1000 rounds
                        // to 0; dt 20 gives 0, so 1 is added.
                        barFill += Math.max(dt * 35 / 1000, 1);
                    } else if (barFill > 160) {
                        barFill = 160;
                    }

                    if (barFill == 160) {
                        barTimer -= dt;
                    }
                    // barTimer only counts down once barFill is full at 160. Going below zero
                    // switches to screen 10. While the hint shows, game logic stays skipped.
                    if (0 > barTimer) {
                        changeScreen(10, false);
                    }

                    skipLogic = hintShown;
                }
            }
        }

        // Main gameplay logic
        dirtyScreen = skipLogic;
        if (!skipLogic) {
            choice -= dt;
            missionTimeLeft -= dt;
            // Steps through 0 to 3, moving on every 3000 of lastTickTime.
            trafficPhase = (int) (lastTickTime / 3000L) % 4;

            int viewCenterX = cameraOffsetX;
            int viewCenterY = cameraOffsetY;

            // Check one far-away object per frame; other kinds are skipped without using up the turn
            for (int pending = 1; pending != 0; pending--) {
                Gangster obj = sprites[turnCounter % sprites.length];
                respawn:
                switch (0 == (obj.flags & 0x10000) ? obj.kind : -1) {
                case 2:
                    break;

                case 3:
                case 5:
                case 6:
                    if (Math.abs(obj.posX - viewCenterX) > cullRangeSmall
                            || Math.abs(obj.posY - viewCenterY) > cullRangeSmall) {

                        int dist = 3 * cullRangeSmall >> 2;
                        obj.setEnabled(false);

                        // Place it again on a suitable tile around the view
                        if (aggressive && !checkGangCondition(obj.gang, obj.kind)) {

                            int baseCol = viewCenterX / tileWidth;
                            int baseRow = viewCenterY / tileHeight;

                            int w = dist / tileWidth;
                            int size = (w * 4) << 1;

                            // offsetX and offsetY are read right after computeProbeOffset, so that
                            // call must set them for index i2 % (size + 1) and return false when
                            // the search is over. Starting at a random index spreads placements.
                            // Worked: cullRangeSmall 320 gives dist 240; with 16-pixel tiles w is
                            // 15 and size is 120.
                            for (int i2 = randomInt(size); computeProbeOffset(i2 % (size + 1), w); i2++) {

                                // Calculate tile coordinates
                                int col = baseCol + offsetX;
                                int row = baseRow + offsetY;

                                // Check if the tile coordinates are within the map
                                if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
                                    switch (tileTypes[row * mapCols + col]) {
                                    case 9:
                                    case 36:
                                        // Kind 5 only accepts tile 9 or 36 where tileFlags is 4 to
                                        // 8. Kinds 3 and 6 take any such tile.
                                        if (obj.kind == 5) {
                                            byte area = tileFlags[row * mapCols + col];
                                            if (area < 4 || area >= 9) {
                                                break;
                                            }
                                        }
                                        obj.resetTo(col * tileWidth + (tileWidth >> 1), row * tileHeight + (tileHeight >> 1));
                                        // Breaking out of the labelled switch ends the tile search
                                        // but still reaches turnCounter++, so the next frame
                                        // checks the next object.
                                        break respawn;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 4:
                    if (Math.abs(obj.posX - viewCenterX) > cullRangeSmall
                            || Math.abs(obj.posY - viewCenterY) > cullRangeSmall) {
                        obj.setEnabled(false);
                    }
                    break;

                case 10:
                case 11:
                case 12:
                    if (Math.abs(obj.posX - viewCenterX) > cullRangeLarge
                            || Math.abs(obj.posY - viewCenterY) > cullRangeLarge) {

                        int dist = 3 * cullRangeLarge >> 2;
                        obj.setEnabled(false);

                        // Place it again on a matching tile around the view
                        if (aggressive && !checkGangCondition(obj.gang, obj.kind)) {

                            int baseCol = viewCenterX / tileWidth;
                            int baseRow = viewCenterY / tileHeight;

                            int w = dist / tileWidth;
                            int size = (w * 4) << 1;

                            for (int i2 = randomInt(size); computeProbeOffset(i2 % (size + 1), w); i2++) {

                                // Calculate tile coordinates
                                int col = baseCol + offsetX;
                                int row = baseRow + offsetY;

                                // Check if the tile coordinates are within the map
                                if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
                                    int tile = tileTypes[row * mapCols + col] - 10;
                                    switch (tile) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Tile types 10 to 13 only take an object when their
                                        // offset matches turnCounter % 4. A failed placeAt
                                        // keeps the search going.
                                        if (turnCounter % 4 != tile
                                                || !obj.placeAt(col * tileWidth + (tileWidth >> 1), row * tileHeight + (tileHeight >> 1))) {
                                            break;
                                        }
                                        break respawn;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;

                default:
                    // Unhandled kinds, and flagged objects mapped to -1, add one back to pending
                    // so they do not use up this frame's check.
                    pending++;
                    break;
                }
                turnCounter++;
            }

            // Deduct energy
            for (int i = 0; i < gangs.length; i++) {
                // -3276 is about -0.05 in 16.16 and >> 10 divides by 1024. dt 1000 gives -3200 per
                // gang, since the shift rounds toward negative infinity.
                addGangPower(i, (dt * -3276) >> 10);
            }

            updateScene(dt);
            tickScripts(dt);

            // Update sprites
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].advance(dt);
            }

            Gangster.applyRunOverDamage();

            // Copy actor state into the collision shapes
            int time = divFixed(65536, mulFixed(elapsedTime << 16, 65));
            int count = collisionBodies.size();
            // count comes from collisionBodies, so collisionActors needs at least as many entries. For a null
            // actor this loop leaves the shape's active flag unchanged.
            for (int i = 0; i < count; i++) {
                Gangster obj = (Gangster) collisionActors.elementAt(i);
                if (null != obj) {
                    // The active flag written here through userData is read from collisionBodies in the
                    // pair loop, so userData must be the same array as collisionBodies at this index.
                    int[][] data = (int[][]) obj.userData;

                    // Deactivate if actor is disabled
                    boolean isEnabled = obj.isEnabled();
                    data[10][7] = isEnabled ? 1 : 0;

                    if (isEnabled) {
                        data[1][0] = obj.prevVector[0];
                        data[1][1] = obj.prevVector[1];
                        data[0][0] = obj.pose[0];
                        data[0][1] = obj.pose[1];

                        setBodyRotation(data, obj.pose[3]);
                    }
                }
            }

            // Detect and resolve collisions between active actors
            for (int i = 0; i < count; i++) {
                contactActor = (Gangster) collisionActors.elementAt(i);
                int[][] shapeA = (int[][]) collisionBodies.elementAt(i);

                if (0 != shapeA[10][7]) {

                    // j starts at i + 1, so each pair is tested once and the two impulses below
                    // push in opposite directions.
                    for (int j = i + 1; j < count; j++) {
                        blockingActor = (Gangster) collisionActors.elementAt(j);
                        int[][] shapeB = (int[][]) collisionBodies.elementAt(j);

                        if (0 != shapeB[10][7]) {

                            boolean collision;
                            if (null != contactActor) {
                                collision = contactActor.canCollideWith(blockingActor);
                            } else if (null != blockingActor) {
                                collision = blockingActor.canCollideWith(contactActor);
                            } else {
                                // Two shapes with no actors always pass this check.
                                collision = true;
                            }

                            if (collision) {
                                boolean result;
                                // The pair is only tested when at least one side has [10][5] zero
                                // or negative.
                                if (shapeA[10][5] <= 0 || shapeB[10][5] <= 0) {

                                    // Branch on both shape types
                                    int typeA = shapeA[10][0];
                                    int typeB = shapeB[10][0];
                                    if (0 == typeA && 0 == typeB) {
                                        result = collideBoxes(shapeA, shapeB);
                                    } else if (1 == typeA && 1 == typeB) {
                                        if (overlapRange(spanX(shapeA), spanX(shapeB)) == 0) {
                                            result = false;
                                        } else if (overlapRange(spanY(shapeA), spanY(shapeB)) == 0) {
                                            result = false;
                                        } else {
                                            // contactNormal is scratch space for the normal, so it
                                            // keeps the last circle pair's normal after the loop.
                                            int[] normal = contactNormal;
                                            normal[0] = shapeA[0][0] - shapeB[0][0];
                                            normal[1] = shapeA[0][1] - shapeB[0][1];
                                            int length = approxLength(normal[0], normal[1]);
                                            // Circles overlap only when their [10][8] radii add up
                                            // to more than the centre distance. For example, radii
                                            // 10 and 6 at distance 12 give depth 4.
                                            int depth = shapeA[10][8] + shapeB[10][8] - length;
                                            if (depth <= 0) {
                                                result = false;
                                            } else {
                                                normal[0] = divFixed(normal[0], length);
                                                normal[1] = divFixed(normal[1], length);
                                                applyContact(shapeA, shapeB, normal, depth);
                                                result = true;
                                            }
                                        }
                                    } else if (0 == typeA && 1 == typeB) {
                                        result = collideBoxCircle(shapeA, shapeB);
                                    } else if (1 == typeA && 0 == typeB) {
                                        result = collideBoxCircle(shapeB, shapeA);
                                    } else if (0 == typeA && 2 == typeB) {
                                        result = sweepBoxTiles(shapeA, shapeB);
                                    } else if (2 == typeA && 0 == typeB) {
                                        result = sweepBoxTiles(shapeB, shapeA);
                                    } else if (1 == typeA && 2 == typeB) {
                                        result = sweepCircleTiles(shapeA, shapeB);
                                    } else if (2 == typeA && 1 == typeB) {
                                        result = sweepCircleTiles(shapeB, shapeA);
                                    } else {
                                        result = false;
                                    }
                                } else {
                                    result = false;
                                }

                                // Resolve collision
                                if (result) {
                                    // contactOffset is read for every shape pairing, so each
                                    // collide helper must leave its push vector there whenever it
                                    // returns true.
                                    int impulse_x = mulFixed(time, contactOffset[0]);
                                    int impulse_y = mulFixed(time, contactOffset[1]);

                                    if (null != contactActor) {
                                        contactActor.onEvent(blockingActor, impulse_x, impulse_y);
                                    }
                                    if (null != blockingActor) {
                                        blockingActor.onEvent(contactActor, -impulse_x, -impulse_y);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Write the resolved positions back to the actors
            for (int i = 0; i < count; i++) {
                Gangster obj = (Gangster) collisionActors.elementAt(i);
                if (null != obj) {
                    int[][] data = (int[][]) obj.userData;
                    if (0 != data[10][7]) {
                        obj.setPositionRaw(data[0][0], data[0][1]);
                    }
                }
            }

            // Update effects, releasing those that are done
            for (int i = 0; i < 64; i++) {
                RenderState effect = effects[i];
                if (null != effect.track && !effect.track.advance(effect, dt)) {
                    if (i != -1) {
                        effects[i].reset();
                    }
                }
            }

            // Slide the bar in or out
            if (letterboxActive) {
                if (updateFlag) {
                    if (barHeight < 27) {
                        // Moves at least 1 per frame even when the rate rounds to 0. The bar stops
                        // at 27 when opening. When closing it clears letterboxActive once it reaches 0.
                        barHeight += Math.max((25 * dt) / 1000, 1);
                    }

                    // Clamp maximum
                    if (barHeight > 27) {
                        barHeight = 27;
                    }
                } else {
                    if (barHeight > 0) {
                        barHeight -= Math.max((25 * dt) / 1000, 1);
                    }

                    // Hide once fully closed
                    if (barHeight <= 0) {
                        barHeight = 0;
                        letterboxActive = false;
                    }
                }
            }

            // Update camera shake
            if (tickDelay > 0) {
                // centerX and centerY jitter around 120 and 160 while tickDelay runs. They snap
                // back on the frame it reaches zero.
                tickDelay = Math.max(0, tickDelay - dt);
                if (tickDelay > 0) {

                    // Random small jitter
                    centerX = 120 + randomInt(tickRate) - tickRate / 2;
                    centerY = 160 + randomInt(tickRate) - tickRate / 2;
                } else {

                    // Stop shaking
                    centerX = 120;
                    centerY = 160;
                }
            }

            // Follow the controlled actor, or ease toward the camera target
            if (!hasTarget) {
                Gangster followed;
                followed = getPlayerTarget();
                savedX = followed.posX << 16;
                savedY = followed.posY << 16;
            } else {
                updateCamera();
                int toTargetX = targetX - savedX;
                int toTargetY = targetY - savedY;
                int len = approxLength(toTargetX, toTargetY);

                // If the remaining distance is shorter than this frame's step, the camera snaps to
                // the target instead of overshooting. dtSeconds is dt / 1000 in 16.16; dt 50 gives 3276.
                if (0 != len && len >= (scrollOffset * dt) / 1000) {
                    int dtSeconds = toFixed(0) + divFixed(toFixed(dt), toFixed(1000));
                    int stepLength = mulFixed(scrollOffset, dtSeconds);
                    savedX += mulFixed(divFixed(toTargetX, len), stepLength);
                    savedY += mulFixed(divFixed(toTargetY, len), stepLength);
                } else {
                    savedX = targetX;
                    savedY = targetY;
                }
            }

            // Keeps the view centre at least centerX and centerY from the map edges. On a map
            // narrower than twice centerX, Math.max wins and the view centres on centerX.
            cameraOffsetX = Math.max(centerX, Math.min(mapCols * tileWidth - centerX, savedX >> 16));
            cameraOffsetY = Math.max(centerY, Math.min(mapRows * tileHeight - centerY, savedY >> 16));

            // Start the rain once the deadline has passed
            lastTick = elapsedTime;
            if (raining) {
                // raining flips on the first frame past deadline, so the drops spawn only once.
                // The rain stops 30000 after deadline.
                if (lastTickTime > deadline + 30000L) {
                    stopRain();
                }
            } else if (lastTickTime > deadline) {
                for (int i = 0; i < shortRainDrops.length; i++) {
                    spawnRainDrop(shortRainDrops[i], -1, 3, 262144, 131072, false);
                }
                for (int i = 0; i < longRainDrops.length; i++) {
                    spawnRainDrop(longRainDrops[i], -1, 3, 458752, 196608, false);
                }

                raining = true;
                endingDeadline = lastTickTime + randomInt(30000);
            }

            // Open a screen for a nearby object when nothing else is going on
            if (activeMode == -1 && null == Gangster.selected) {
                for (int i = 0; i < sprites.length; i++) {
                    Gangster obj = sprites[i];
                    // Needs bit 0x8 set with bits 0x1 and 0x2 clear.
                    if (8 == (obj.flags & 0xb) && player.distanceTo(obj) < 2621440) {
                        setScreen(2);
                        focusIndex = i;
                        break;
                    }
                    // Only the first matching sprite opens a screen, because the loop breaks.
                    if (obj.kind == 3
                            && obj.mode == 1
                            && player.distanceTo(obj) < 2621440
                            && choice < 0
                            && 9 != player.mode
                            && active) {
                        setScreen(7);
                        focusIndex = i;
                        playSound(167);
                        break;
                    }
                }
            }

            // Find the closest object the player can interact with
            Gangster ent = currentActor;
            currentActor = null;
            // currentActor stays null for the whole frame while the player has flag 0x4000.
            if (0 == (player.flags & 0x4000)) {
                int dis = Integer.MAX_VALUE;
                for (int i = 0; i < sprites.length; i++) {
                    Gangster obj = sprites[i];
                    int d = obj.distanceTo(player);
                    // dis >= d lets a later sprite at the same distance take over.
                    if (obj.stats[7] > 0
                            && obj.distanceTo(player) < obj.stats[4]
                            && obj.isEnabled()
                            && dis >= d) {

                        if (isDriveObject(obj)) {

                            // Player must face within 51472 (about 0.785 rad in 16.16) of the object's angle
                            int playerHeading = player.pose[3];
                            int minHeading = obj.pose[3] - 51472;
                            int maxHeading = obj.pose[3] + 51472;
                            if (angleDiff(playerHeading, minHeading) >= 0 && angleDiff(playerHeading, maxHeading) <= 0) {
                                currentActor = obj;
                                dis = d;
                            }
                        } else {
                            currentActor = obj;
                            dis = d;
                        }
                    }
                }

                // Open the screen that belongs to the object
                if (null != currentActor && isBigObjectOk()) {
                    switch (currentActor.stats[7]) {
                    default:
                        break;
                    case 1:
                    case 2:
                        if (!currentActor.isWaiting()) {
                            setScreen(1);
                            focusIndex = currentActor.slot;
                        }
                        break;

                    case 4:
                        setScreen(3);
                        break;

                    case 5:
                        setScreen(4);
                        break;

                    case 9:
                        setScreen(8);
                        focusIndex = currentActor.slot;
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        setScreen(3);
                        break;

                    case 15:
                        if (ent != currentActor
                                && player.isDriving()) {
                            retargetObjects(Gangster.selected, null);

                            if (getGangLevel(5) != 0) {
                                if (5 == activeMode) {
                                    queuePopup(stringTable[464]);
                                } else if (playerLevel < 50) {
                                    queuePopup(stringTable[153]);
                                } else {
                                    subtractScore(50);
                                    gangPower[5] = 0;
                                }
                            }
                        }
                        break;

                    case 16:
                        setScreen(1);
                        focusIndex = currentActor.slot;
                        break;
                    }
                }
            }

            // Controlled actor has stayed in mode 3 for over four seconds
            Gangster b;
            // After more than 4000 in mode 3, 100 score is removed, gang 5's power is zeroed and
            // health is reset to stats[2]. With an actor of type 37, the game enters at that
            // actor's position. Otherwise it changes to screen 9.
            if (((b = getPlayerTarget()).mode == 3 && b.modeTime > 4000)) {
                Gangster respawnPoint = findObjectByTemplate(37);

                subtractScore(100);
                int gangnum = 5;
                addGangPower(gangnum, -gangPower[gangnum]);
                b.health = b.stats[2];

                if (respawnPoint != null) {
                    enterLevel(tier, respawnPoint.posX, respawnPoint.posY);
                    return;
                }

                changeScreen(9, true);
            }
        }
    }

    // The visible area is 240x320, centred on the camera offset.
    public static boolean isPointInView(int x, int y) {
        int viewLeft = cameraOffsetX - centerX;
        int viewTop = cameraOffsetY - centerY;
        if (x < viewLeft || x >= viewLeft + 240 || y < viewTop || y >= viewTop + 320) {
            return false;
        }
        return true;
    }

    private static void clearLevelParams() {
        for (int i1 = 0; i1 < levelParamSet.length; i1++) {
            levelParamSet[i1] = false;
        }
    }

    private static void setLevelParam(int index, int value) {
        levelParams[index] = value;
        levelParamSet[index] = true;
    }

    private static void drawFrame(Painter painter) {
        painter.setColor(7360138);
        painter.fillRect(0, 0, 240, 320);
        painter.setColor(5585770);
        painter.drawRect(7, 52, 226, 234);
        painter.setColor(0);
        painter.fillRect(0, 0, 240, 33);
        painter.fillRect(0, 295, 240, 25);
        drawFrame(painter, 988, 120, 22);
        drawFrame(painter, 991, 120, 305);
    }

    private static void setLoadProgress(int time) {
        if (time < frameTime) return;
        frameTime = time;
        if (1000 <= frameTime && 1 != gameState) {
            awaitingAction = true;
            if (-1 != pendingNextScreen) {
                selectedDialog = pendingNextScreen;
                setText(stringTable[selectedDialog], 1, 198, 192);
                confirmInput(true);
            }
        }
        repaintCanvas();
    }

    private static void changeScreen(int screen, boolean enter) {
        currentScreen = screen;
        inputBlocked = enter;
        if (enter) {
            frameTime = 0;
            isWaitingInput = true;
            pendingNextScreen = -1;
            loadingTextId = musicTrackIds[randomInt(musicTrackIds.length)];
            bodyText = stringTable[467 + tier];
        }

        if (demoEnabled && screen == 9) {
            CountdownTimer.start();
        }
    }

    private static void leaveScreen(int screen, boolean repaint) {
        int previous = gameState;
        gameState = 0;
        if (repaint) repaintCanvas();
        switch (previous) {
            case 3:
                releaseImage(24);
                releaseImage(2);
                break;
            case 4:
                setMenu(null);
                break;
            case 5:
                clearInfoText();
                break;
            case 6:
                setMenu(null);
                break;
            case 7:
                releaseImage(31);
                inputBuffer = null;
                running = true;
                break;
            case 8:
                clearInfoText();
                break;
            case 9:
                setScreen(-1);
                if (-1 != carPaletteImage) clearPaletteImage(carPaletteImage, pendingParam);

                int[] spawns = levelSpawns[lastIndex];
                for (int i = 0; i < spawns.length; i += 2) {
                    int sid = spawns[i];
                    int tid = spawns[i + 1];
                    if (-1 != tid) clearPaletteImage(sid, tid);
                    else releaseImage(sid);
                }

                if (9 != currentScreen) rollBackQuests();

                if (player.isDriving()) {
                    setLevelParam(1, Gangster.selected.typeCode);
                    setLevelParam(2, Gangster.selected.paletteVariant);
                    setLevelParam(3, Gangster.selected.stats[3]);
                    setLevelParam(8, Gangster.selected.health);
                    setLevelParam(9, Gangster.selected.flags);
                    setLevelParam(10, Gangster.selected.tag);
                }

                setLevelParam(7, player.health);
                setLevelParam(6, Gangster.currentWeapon);

                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    sceneSnapshot = buffer.toByteArray();
                } catch (Exception e) {}

                ready = false;
                setScreen(-1);
                collisionBodies.removeAllElements();
                collisionActors.removeAllElements();

                routes = null;
                player = null;
                sprites = null;
                drawOrder = null;
                cellValues = null;
                tileTypes = null;
                tileFlags = null;
                collisionMap = null;
                decorations = null;

                releaseLevel();
                tickDelay = 0;

                resetLevel();
                for (int i = 0; i < defaultItems.length; i++) {
                    if (-1 != defaultItems[i]) releaseImage(defaultItems[i]);
                }
                break;
            case 10:
                itemsRight = null;
                itemsLeft = null;
                break;
            default:
                break;
        }

        int nextScreen = screen;
        clearFlags();
        switch (nextScreen) {
            case 3:
                retainImage(24);
                retainImage(2);
                break;
            case 4:
                retainImage(26);
                retainImage(10);
                int[] items = menuOptionIds;
                if (isMissionInactive()) items = removeItem(items, 48);
                if (demoEnabled) items = removeItem(removeItem(items, 49), 48);
                else items = removeItem(removeItem(items, 666), 670);
                if (!gameLinkEnabled) items = removeItem(items, 999);
                setMenu(items);

                for (int i = 0; i < levels.length; i++) {
                    if (chosenItem == levels[i]) {
                        levelIndex = i;
                        menuTop = currentItemIndex;
                    }
                }
                break;
            case 5:
                layoutInfoText();
                break;
            case 6:
                buildOptionsMenu();
                break;
            case 7:
                retainImage(31);
                if (infoWidth != 71) {
                    editing = true;
                    caseToggle = true;
                }

                inputBuffer = new StringBuffer();
                inputBuffer.append(stringTable[101]);
                currentChar = '\u0000';
                inputCursor = 6;
                running = false;
                break;
            case 8:
                subtitleText = getText(infoWidth);
                layoutInfoText();
                break;
            case 9:
                loadLevel();
                break;
            case 10:
                itemsLeft = new Vector();
                itemsRight = new Vector();

                itemsLeft.addElement(stringTable[94]);
                itemsLeft.addElement(stringTable[95]);
                itemsLeft.addElement(stringTable[93]);

                itemsRight.addElement(Integer.toString(cash));
                itemsRight.addElement(Integer.toString(playerLevel));
                itemsRight.addElement(Integer.toString(frame));
                break;
            default:
                break;
        }

        lastTickTime = System.currentTimeMillis();
        gameState = screen;
    }

    private static void setSpritesEnabled(boolean enabled) {
        for (int sid = 0; sid < sprites.length; sid++) {
            if (sprites[sid].typeCode == 25 || sprites[sid].typeCode == 41) {
                Gangster.setPausedState(!enabled);
                sprites[sid].setBlocked(enabled);
            }
            if (15 == sprites[sid].kind) {
                sprites[sid].setEnabled(enabled);
            }
        }
    }

    private static void setSpriteVisible(int id, boolean visible) {
        sprites[id].setEnabled(visible);
    }

    private static void addSpriteFlags(int id, int flags) {
        sprites[id].flags |= flags;
    }

    private static void removeSpriteFlags(int id, int flags) {
        sprites[id].flags &= ~flags;
    }

    private static boolean hasSpriteFlags(int id, int flags) {
        return 0 != (sprites[id].flags & flags);
    }

    private static Gangster getSprite(int id) {
        return sprites[id];
    }

    private static void setSpritePosition(int id, int x, int y) {
        sprites[id].setPosition(x, y);
    }

    private static boolean isSpriteNear(int id1, int id2, int rangePx) {
        int distance = sprites[id1].distanceTo(sprites[id2]);
        return distance < (rangePx << 16);
    }

    private static void setSpritePalette(int id, int palette) {
        Gangster sprite = sprites[id];
        if (!isPaletteLoaded(Gangster.paletteSpriteOf(sprite.typeCode), palette)) return;
        sprite.paletteVariant = palette;
    }

    private static void rotateSprite(int id, int degrees) {
        // degrees to 16.16 fixed-point radians (SINE_PI is pi * 65536)
        sprites[id].setHeading(degrees * SINE_PI / 180);
    }

    private static void attachSprite(int child, int parent, int pix) {
        sprites[child].linkWith(sprites[parent], 15 << 16);
    }

    private static void endSpritePath(int id, boolean active) {
        sprites[id].endPath(active);
    }

    private static void damageSprite(int id, int state) {
        sprites[id].takeDamage(state);
    }

    private static void placeSprite(int id, int x, int y) {
        sprites[id].setPosition(x, y);
        sprites[id].refreshBody();
    }

    private static void setInputLocked(boolean yes) {
        aggressive = yes;
    }

    private static void setTimer(int id, int value) {
        if (scriptTimers[id] > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Error: Timer ");
            buffer.append(id);
            buffer.append(" is already set");
            String msg = buffer.toString();
        } else {
            scriptTimers[id] = value;
        }
    }

    private static void clearTimer(int id) {
        scriptTimers[id] = 0;
    }

    // Runs what a script timer leads to once it has run out. As in the other script handlers, the
    // phase and the active quest pick the script; timers with no case here only end.
    private static void onTimerEnd(int id) {
        switch (tier) {
        case 0:
            switch (findActiveQuest()) {
            case 0:
                // Armed when sprite 83 is destroyed and 65 shown; thread 0 follows 65.
                if (id == 5) startThread(0, 1000);
                break;
            case 1:
                // Armed after a won mugging.
                if (id == 2) {
                    showVictoryMessage(true);
                    completeQuest(1);
                }
                break;
            case 2:
                // The contact (26) comes to the player's car in thread 3; on foot the wait starts
                // again.
                if (id == 1) {
                    showScriptMessage(4);
                    if ((quest2Car = findDrivenCar()) == null) {
                        setTimer(1, 5000);
                        break;
                    }
                    setSpriteVisible(26, true);
                    startThread(3, 1000);
                }
                break;
            case 3:
                // Armed together with the failure message.
                if (id == 1) processStageEvent(3, true);
                break;
            }
            break;
        case 2:
            if (findActiveQuest() == 40) {
                switch (id) {
                case 2:
                    // Both cars are down and the camera is on 71.
                    resetScroll();
                    setCutscene(false);
                    showVictoryMessage(true);
                    completeQuest(40);
                    break;
                case 3:
                    // The countdown ran out: the same failure as the player's death.
                    showVictoryMessage(false);
                    setTimer(4, 2000);
                    break;
                case 4:
                    processStageEvent(40, true);
                    break;
                }
            }
            break;
        case 3:
            // Armed when the player dies, after or before the failure message.
            switch (findActiveQuest()) {
            case 20:
                if (id == 1) processStageEvent(20, true);
                break;
            case 30:
                if (id == 1) processStageEvent(30, true);
                break;
            }
            break;
        }
    }

    private static void setMissionTimer(int time) {
        missionTimeLeft = time;
        missionTimeTotal = time;
    }

    // Each thread uses two slots: a step counter and its type.
    private static void startThread(int id, int threadType) {
        if (sceneRebuilding) return;
        int slot = id << 1;
        if (cooldowns[slot + 1] > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Error: Thread ");
            buffer.append(id);
            buffer.append(" is already active");
            String msg = buffer.toString();
        } else {
            cooldowns[slot] = 0;
            cooldowns[slot + 1] = threadType;
            if (threadType > 0) stepThread(id, 0);
        }
    }

    private static void stopThread(int id) {
        if (sceneRebuilding) return;
        int slot = id << 1;
        cooldowns[slot] = 0;
        cooldowns[slot + 1] = 0;
    }

    private static boolean isThreadActive(int id) {
        return cooldowns[(id << 1) + 1] > 0;
    }

    // Adds dt to the step counter; the type is the period, and each multiple of it the counter
    // reaches runs the scene script with that mark. dt 0 on a fresh counter runs mark 0.
    private static void stepThread(int id, int dt) {
        int slot = id << 1;
        int period = cooldowns[slot + 1];
        int before = cooldowns[slot];
        cooldowns[slot] = before + dt;
        int mark = 0 == dt ? before : (before / period + 1) * period;
        if (0 == mark % period && mark <= before + dt) {
            handleEvent(id, mark);
        }
    }

    // Once per frame of play: counts the script timers down, running onTimerEnd for each one that
    // runs out, and steps every active scene thread by dt.
    private static void tickScripts(int dt) {
        for (int id = 0; id < scriptTimers.length; id++) {
            if (scriptTimers[id] > 0 && (scriptTimers[id] -= dt) <= 0) {
                scriptTimers[id] = 0;
                onTimerEnd(id);
            }
        }
        for (int id = 0; id < cooldowns.length >> 1; id++) {
            if (isThreadActive(id)) stepThread(id, dt);
        }
    }

    private static boolean questFinished(int id) {
        return isQuestFinished(id);
    }

    private static void completeQuest(int id) {
        if (bodyGrid[id][0] < 4) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Quest Completed: ");
            buffer.append(stringTable[bodyGrid[id][4]]);
            buffer.append("#");
            buffer.append(id);
            String msg = buffer.toString();
            bodyGrid[id][0] = 4;
            runPhase(id);
        }
    }

    private static void showVictoryMessage(boolean show) {
        if (show) {
            queuePopup(stringTable[155]);
            vibrate(500);

            cash += healthValue;
            frame += missionIndex;
        } else {
            queuePopup(stringTable[154]);
            vibrate(500);

            subtractScore(ammoValue);
        }

        resetCounters();
    }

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
                            if(quest6Car != null)
                                removeSpriteFlags(quest6Car.slot, 4);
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
                            if(quest7Car != null)
                                removeSpriteFlags(quest7Car.slot, 260);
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
                                enterLevel(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 13:
                            removeSpriteFlags(52, 2048);
                            removeSpriteFlags(51, 2048);
                            showVictoryMessage(false);
                            if(!hasSpriteFlags(0, 2))
                                enterLevel(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 17:
                            showVictoryMessage(false);
                            removeSpriteFlags(59, 2048);
                            if(quest17Car != null)
                                removeSpriteFlags(quest17Car.slot, 4);
                            break;

                        case 41:
                            showVictoryMessage(false);
                            break;

                        case 42:
                            if(!hasSpriteFlags(0, 2))
                                enterLevel(0, sprites[0].posX, sprites[0].posY);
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
                            if(quest46Car != null)
                                removeSpriteFlags(quest46Car.slot, 4);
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
                            if(quest60Car != null)
                                removeSpriteFlags(quest60Car.slot, 4);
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
                            if(quest63Car != null)
                                removeSpriteFlags(quest63Car.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                enterLevel(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 64:
                            showVictoryMessage(false);
                            if(quest64Car != null)
                                removeSpriteFlags(quest64Car.slot, 260);
                            // Unlike its neighbours, this case enters mode 0 without first
                            // checking flag 2 on sprite 0.
                            enterLevel(0, sprites[0].posX, sprites[0].posY);
                            break;

                        case 72:
                            showVictoryMessage(false);
                            break;

                        case 73:
                            showVictoryMessage(false);
                            if(quest73Car != null)
                                removeSpriteFlags(quest73Car.slot, 4);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, sprites[0].posX, sprites[0].posY, 3000);
                            break;

                        case 74:
                            showVictoryMessage(false);
                            setSpritesEnabled(true);
                            removeSpriteFlags(49, 2048);
                            removeSpriteFlags(50, 2048);
                            if(quest74Car != null)
                                removeSpriteFlags(quest74Car.slot, 4);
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
                            if(quest27Car != null)
                                removeSpriteFlags(quest27Car.slot, 4);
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
                            if(quest69Car != null)
                                removeSpriteFlags(quest69Car.slot, 260);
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
                            if(quest75Car != null)
                                removeSpriteFlags(quest75Car.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 76:
                            showVictoryMessage(false);
                            removeSpriteFlags(34, 2048);
                            if(quest76Car != null)
                                removeSpriteFlags(quest76Car.slot, 260);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 77:
                            showVictoryMessage(false);
                            if(quest77Car != null)
                                removeSpriteFlags(quest77Car.slot, 260);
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
                                enterLevel(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 35:
                            showVictoryMessage(false);
                            aggressive = true;
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            removeSpriteFlags(44, 4);
                            removeSpriteFlags(45, 4);
                            if(!hasSpriteFlags(0, 2))
                                enterLevel(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 36:
                            showVictoryMessage(false);
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            removeSpriteFlags(44, 4);
                            removeSpriteFlags(45, 4);
                            removeSpriteFlags(43, 4);
                            if(!hasSpriteFlags(0, 2))
                                enterLevel(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 37:
                            setPendingAction(false);
                            // Unlike most events in this switch, no applyResult call is made here,
                            // only the pending action is cleared and flags removed.
                            removeSpriteFlags(19, 16396);
                            break;

                        case 38:
                            showVictoryMessage(false);
                            // This test reads quest38Car's flags before the removal below, whose
                            // value 260 is 256 + 4, so it sees them as they were on entry. The
                            // null test comes first because quest38Car's slot is read in the same
                            // condition.
                            if(!hasSpriteFlags(0, 2) && quest38Car != null && hasSpriteFlags(quest38Car.slot, 256))
                                beginMoveTo(2, sprites[0].posX, sprites[0].posY, 3000);
                            removeSpriteFlags(53, 2048);
                            if(quest38Car != null)
                                removeSpriteFlags(quest38Car.slot, 260);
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
                                enterLevel(2, sprites[0].posX, sprites[0].posY);
                            break;

                        case 47:
                            showVictoryMessage(false);
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            removeSpriteFlags(73, 2048);
                            if(quest47Car != null)
                                removeSpriteFlags(quest47Car.slot, 4);
                            break;

                        case 48:
                            // The screen is set to -1 and the scroll cleared before the result is
                            // applied. The scroll reset is skipped while sceneRebuilding is set.
                            setScreen(-1);
                            resetScroll();
                            showVictoryMessage(false);
                            aggressive = true;
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            if(quest48Car != null)
                                removeSpriteFlags(quest48Car.slot, 4);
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
                            if(quest65Car != null)
                                removeSpriteFlags(quest65Car.slot, 260);
                            addSpriteFlags(34, 2048);
                            addSpriteFlags(35, 2048);
                            break;

                        case 66:
                            showVictoryMessage(false);
                            removeSpriteFlags(33, 2048);
                            removeSpriteFlags(32, 2048);
                            if(quest66Car != null)
                                removeSpriteFlags(quest66Car.slot, 260);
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
                            if(quest9Car != null)
                                removeSpriteFlags(quest9Car.slot, 4);
                            aggressive = true;
                            visited[13] = false;
                            visited[20] = false;
                            visited[21] = false;
                            visited[25] = false;
                            visited[26] = false;
                            setMissionTimer(-1);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            setSpritesEnabled(true);
                            break;

                        case 14:
                            showVictoryMessage(false);
                            if(quest14Car != null)
                                removeSpriteFlags(quest14Car.slot, 4);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 15:
                            showVictoryMessage(false);
                            setSpritesEnabled(true);
                            if(quest15Car != null)
                                removeSpriteFlags(quest15Car.slot, 4);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 16:
                            showVictoryMessage(false);
                            if(quest16Car != null)
                                removeSpriteFlags(quest16Car.slot, 4);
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
                            if(quest22Car != null)
                                removeSpriteFlags(quest22Car.slot, 260);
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
                            if(quest30Car != null)
                                removeSpriteFlags(quest30Car.slot, 256);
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
                            showScriptMessage(67);
                            addSpriteFlags(30, 2048);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(27, 2048);
                            addSpriteFlags(28, 2048);
                            if(quest29Car != null)
                                removeSpriteFlags(quest29Car.slot, 256);
                            if(!hasSpriteFlags(0, 2))
                                beginMoveTo(0, 2955, 159, 2500);
                            break;

                        case 67:
                            showVictoryMessage(false);
                            if(quest67Car != null)
                                removeSpriteFlags(quest67Car.slot, 260);
                            addSpriteFlags(30, 2048);
                            addSpriteFlags(29, 2048);
                            addSpriteFlags(27, 2048);
                            addSpriteFlags(28, 2048);
                            break;

                        case 68:
                            showVictoryMessage(false);
                            if(quest68Car != null)
                                removeSpriteFlags(quest68Car.slot, 260);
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
     * A set sceneRebuilding makes this whole method do nothing. The same guard sits in focusSpriteAt,
     * resetScroll, showScriptMessage, awardCash and setLimitPercent. setPendingAction and
     * setGangPowerEnabled always write.
     */
    private static void setCutscene(boolean flag)
    {
        if(sceneRebuilding)
        {
            return;
        } else
        {
            if(flag)
            {
                barHeight = 0;
                updateFlag = true;
                letterboxActive = true;

                // Gangster.selected is retargeted only while the player is driving. The player is
                // always retargeted.
                retargetObjects(player, null);
                if(player.isDriving())
                    retargetObjects(Gangster.selected, null);

                // This snapshot is what a later setCutscene(false) reads back, so a false call
                // depends on an earlier true call. currentValues must be at least as long as
                // gangPower. The restore loop indexes gangActive and the six-slot rates with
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
        if(sceneRebuilding)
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
        if(sceneRebuilding)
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
    private static void showMessageOnce(int i)
    {
        if(visited[i])
            return;
        visited[i] = true;
        int[] row = sceneData[i];
        addMessage(stringTable[row[0]], stringTable[row[2]], row[1]);
    }

    private static void showScriptMessage(int i)
    {
        if(sceneRebuilding)
        {
            return;
        } else
        {
            showMessageOnce(i);
            return;
        }
    }

    private static void setPendingAction(boolean flag)
    {
        inShop = flag;
    }

    private static void awardCash(int i)
    {
        if(sceneRebuilding)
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
        // Zero, negatives and anything above 5 leave rates[i] exactly as it was.
        j--;
        if(j >= 0 && j < gangLevelThresholds.length)
            if(j == gangLevelThresholds.length - 1)
                rates[i] = 3276800;
            else
                rates[i] = gangLevelThresholds[j + 1] + gangLevelThresholds[j] >> 1;
    }

    private static void setLimitPercent(int i, int j)
    {
        if(sceneRebuilding)
        {
            return;
        } else
        {
            // With j = -100 the change is exactly minus the cap: a cap of 655360 adds -655360. The
            // largest cap, 3276800, times 100 still fits in an int. Integer division truncates
            // toward zero, so 33 percent of 131072 gives 43253.
            addGangPower(i, rates[i] * j / 100);
            // Marking the gang active stops a later setCutscene(false) from overwriting the power
            // that was just adjusted.
            gangActive[i] = true;
            return;
        }
    }

    private static void setGangPowerEnabled(boolean flag)
    {
        // Passing true clears gangsDirty and passing false sets it.
        gangsDirty = !flag;
    }

    // Each channel goes from fromColor at low to toColor at high; middle picks the point between.
    private static int blendColor(int fromColor, int toColor, int low, int high, int middle) {
        int r = lerp(channelRed(fromColor), channelRed(toColor), low, high, middle);
        int g = lerp(channelGreen(fromColor), channelGreen(toColor), low, high, middle);
        int blueResult = lerp(fromColor & 255, toColor & 255, low, high, middle);
        return ((r & 255) << 16) | ((g & 255) << 8) | (blueResult & 255);
    }

    private static void readPalettes(DataInputStream ds) throws IOException {
        levelGrid = new int[ds.readShort()][];
        for (int i = 0; i < levelGrid.length; i++) {
            // The size is in bytes, at three bytes per colour.
            int size = ds.readInt();
            levelGrid[i] = new int[size / 3];
            for (int j = 0; j < size / 3; j++) {
                int r = ds.readUnsignedByte(), g = ds.readUnsignedByte(), b = ds.readUnsignedByte();
                levelGrid[i][j] = r << 16 | g << 8 | b;
            }
        }
        // debug message, its output is stripped
        ("" + levelGrid.length + " palettes loaded").toString();
    }

    /**
     * Needs levelGrid and entityPool, so readPalettes and readOps must run first.
     */
    private static void allocatePaletteCache() {
        imageSets = new SpriteImage[levelGrid.length][];
        for (int i = 0; i < imageSets.length; i++) {
            imageSets[i] = new SpriteImage[entityPool.length];
        }
    }

    /**
     * Palette 0 is never built here. If the base image is unloaded, any palette variant already
     * cached serves as the source.
     */
    private static void loadPaletteImage(int index, int p) {
        if (null != imageSets[p][index]) return;
        if (p == 0) return;
        SpriteImage src = entityPool[index];
        if (null == src) {
            for (int i = 0; i < imageSets.length; i++) {
                if (null != imageSets[i][index]) {
                    src = imageSets[i][index];
                    break;
                }
            }
        }
        imageSets[p][index] = src.loadWithPalette(levelGrid[p]);
    }

    private static void clearPaletteImage(int index, int p) {
        imageSets[p][index] = null;
    }

    public static final void applyPalette(int spriteIndex, int p) {
        if (spriteIndex < 0) return;
        // The pool entry takes the palette variant as it is, so an unbuilt variant leaves a null
        // slot and drawing that image then fails.
        entityPool[spriteIndex] = imageSets[p][spriteIndex];
    }

    public static final boolean isPaletteLoaded(int spriteIndex, int p) {
        return null != imageSets[p][spriteIndex];
    }

    private static void readOps(DataInputStream ds) throws IOException {
        short size = ds.readShort();
        // opStarts[0] stays 0, and opStarts[i] marks where frame i-1's ops end. Frame f therefore
        // spans ops[opStarts[f]..opStarts[f+1]).
        opStarts = new short[size + 1];
        // Four shorts per frame: x, y, width, height.
        opArgs = new short[(size << 2)];
        int index = 0;
        for (int i = 1; i <= size; ++i) {
            opArgs[index++] = ds.readShort();
            opArgs[index++] = ds.readShort();
            opArgs[index++] = ds.readShort();
            opArgs[index++] = ds.readShort();
            opStarts[i] = ds.readShort();
        }

        short s = opStarts[opStarts.length - 1];
        ops = new short[s];
        for (int i = 0; i < s; ++i) {
            ops[i] = ds.readShort();
        }

        // The reference counts and the image pool are fixed at 35 entries, so image indices must
        // stay below 35.
        blob = new byte[35];
        entityPool = new SpriteImage[35];
        String[] names = new String[ds.readShort()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ds.readUTF();
        }
        imageFiles = names;
    }

    private static void retainImage(int imageIndex) {
        // The first retain loads the image. A failed load leaves the slot null but the count still
        // rises.
        if (blob[imageIndex]++ == 0) {
            try {
                // debug message, its output is stripped
                ("Loading image: " + imageFiles[imageIndex]).toString();
                entityPool[imageIndex] = SpriteImage.load(imageFiles[imageIndex]);
            } catch (Exception e) {
            }
        }
    }

    private static void releaseImage(int imageIndex) {
        // A release at zero is ignored, so the count never goes negative.
        if (blob[imageIndex] == 0) {
            return;
        }

        if (--blob[imageIndex] == 0) {
            // debug message, its output is stripped
            ("Unloading image: " + imageFiles[imageIndex]).toString();
            entityPool[imageIndex] = null;
        }
    }

    private static short getOpWidth(int index) {
        return opArgs[(index << 2) + 2];
    }

    private static short getOpHeight(int index) {
        return opArgs[(index << 2) + 3];
    }

    public static final int findFrameIndex(int frame) {
        short index = opStarts[frame];
        short end = opStarts[frame + 1];
        while (index != end) {
            // Opcodes carry their tag in the low byte. This walk follows only 0, 4 and the
            // argument-skipping ones. Any other opcode, including the drawing ones, ends the
            // search with -1.
            switch (ops[index++] & 255) {
            case 0:
                return ops[index - 1] >> 8;
                
            case 4:
                return findFrameIndex(ops[index]);
            
            // Opcode 3 has two arguments and falls through to the shared break. Opcodes 1 and 2
            // have none.
            case 3:
                index += 2;
            case 2:
            case 1:
                break;
            
            case 5:
                index += 3;
                break;
            
            default:
                return -1;
            }
        }
        return -1;
    }

    public static final boolean drawFrame(Painter g, int opIndex, int x, int y) {
        return drawOps(g, opIndex, x, y, 0);
    }

    private static boolean drawOps(Painter g, int opIndex, int x, int y, int flags) {
        int ox = opArgs[opIndex << 2];
        int oy = opArgs[(opIndex << 2) + 1];
        int ow = getOpWidth(opIndex);
        int oh = getOpHeight(opIndex);
        // Bits 1 and 2 mirror horizontally and vertically. A box starting at 2 with width 10
        // covers 2..11, and mirrored it covers -11..-2.
        if (0 != (flags & 1)) {
            ox = -(ox + ow - 1);
        }

        if (0 != (flags & 2)) {
            oy = -(oy + oh - 1);
        }

        // bounds is a shared static array, which any nested drawOps call made through opcode 4
        // overwrites with the child frame's box, so opcode 0 draws with the locals ox, oy, ow, oh.
        bounds[0] = ox += x;
        bounds[1] = oy += y;
        bounds[2] = ox + ow;
        bounds[3] = oy + oh;
        playerStats[0] = g.graphics.getClipX();
        playerStats[1] = g.graphics.getClipY();
        playerStats[2] = playerStats[0] + g.graphics.getClipWidth();
        playerStats[3] = playerStats[1] + g.graphics.getClipHeight();
        int l = Math.max(bounds[0], playerStats[0]);
        int t = Math.max(bounds[1], playerStats[1]);
        int r = Math.min(bounds[2], playerStats[2]);
        int b = Math.min(bounds[3], playerStats[3]);
        // A frame entirely outside the clip draws nothing but still counts as success.
        if (l < r && t < b) {
            int ddx = 0;
            int ddy = 0;
            short index = opStarts[opIndex];
            short end = opStarts[opIndex + 1];
            while(index != end) {
                switch (ops[index++] & 255) {
                case 6:
                    // A colour is split over two shorts: the high one supplies bits 16 and up, the
                    // low one the lower 16 bits.
                    g.setColor((ops[index++] << 16) | (ops[index++] & 65535));
                    break;

                case 10:
                    g.drawLine(x + ddx, y + ddy, x + ddx + (0 == (flags & 1) ? ops[index++] : (-ops[index++])), y + ddy + (0 == (flags & 2) ? ops[index++] : (-ops[index++])));
                    break;

                case 11:
                case 12:
                case 13:
                case 14:
                    short w = ops[index++];
                    short height = ops[index++];
                    l = x + ddx + (0 == (flags & 1) ? 0 : -w);
                    t = y + ddy + (0 == (flags & 2) ? 0 : -height);
                    // The opcode is three shorts back, before the width and height just read.
                    switch (ops[index - 3] & 255) {
                    case 11:
                        g.fillRect(l, t, w, height);
                        break;

                    case 12:
                        g.drawRect(l, t, w, height);
                        break;

                    case 13:
                        g.graphics.fillArc(l, t, w, height, 0, 360);
                        break;

                    case 14:
                        g.graphics.drawArc(l, t, w, height, 0, 360);
                        break;
                    }
                    break;
                    
                // The image index sits in the opcode's high byte. An unloaded image aborts the
                // whole draw with false, and that result propagates up through every opcode 4
                // caller.
                case 0:
                    SpriteImage image = entityPool[ops[index - 1] >> 8];
                    if (null == image) {
                        return false;
                    }
                    g.drawRegion(image, ops[index++], ops[index++], ow, oh, ox, oy, 0 != (flags & 1), 0 != (flags & 2));
                    break;

                case 1:
                    // flags is local, so flips affect only the rest of this frame and the children
                    // it draws.
                    flags ^= 1;
                    break;

                case 2:
                    flags ^= 2;
                    break;
                    
                case 3:
                    // Offsets replace rather than accumulate, and they are negated when the
                    // matching mirror bit is set.
                    ddx = (0 != (flags & 1)) ? (-ops[index++]) : ops[index++];
                    ddy = (0 != (flags & 2)) ? (-ops[index++]) : ops[index++];
                    break;
                    
                // Bit 4, set by opcode 5, skips the child frame but still consumes its index
                // argument so the stream stays aligned.
                case 4:
                    if (0 == (flags & 4)) {
                        if (!drawOps(g, ops[index++], x + ddx, y + ddy, flags)) {
                            return false;
                        }
                    } else {
                      ++index;
                    }
                    break;

                // Opcode 5 is a blink gate. The children that follow are shown only while
                // (lastTickTime / interval) % modulus equals the seed. For example, interval 100,
                // modulus 3 and seed 0 show them for ticks 0-99 and 300-399, and hide them for
                // 100-299. An interval or modulus of zero throws ArithmeticException.
                case 5:
                    long seed = ops[index++];
                    int interval = ops[index++];
                    long one = lastTickTime / interval;
                    int modulus = ops[index++];
                    if (seed == one % modulus) {
                        flags &= (~4);
                        break;
                    }
                    flags |= 4;
                    break;
                }
            }
            return true;
        }
        return true;
    }

    private static int mapKeyCode(int keyCode) {
        // While active, keypad 2, 6, 8, 4 and 5 become directions 0-3 and fire 4, taking
        // precedence over the digit codes below.
        if (running) {
            switch (keyCode) {
            case 50:
                return 0;
                
            case 54:
                return 1;
                
            case 56:
                return 2;
                
            case 52:
                return 3;
                
            case 53:
                return 4;

            default:
                break;
            }
        }

        switch (keyCode) {
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            // Digits map to 10-19. For example, '7' (55) gives 17.
            return keyCode + 10 - 48;

        case 42:
            return 5;
            
        case 35:
            return 6;
            
        case -6:
            return 7;
            
        case -7:
            return 8;
            
        case -8:
            return 9;
            
        case -10:
            return -1;
        }

        try {
            // UP, RIGHT, DOWN, LEFT and FIRE map to the same 0-4 as the keypad. getGameAction
            // rejects invalid codes with IllegalArgumentException, which falls through to -1.
            switch (instance.getGameAction(keyCode)) {
            case 1:
                return 0;
                
            case 5:
                return 1;
                
            case 6:
                return 2;
                
            case 2:
                return 3;
                
            case 8:
                return 4;
            }
        } catch (IllegalArgumentException e) {
        }

        // debug message, its output is stripped
        ("Unknown key: " + keyCode).toString();
        return -1;
    }

    private static void readStringTable(DataInputStream stream) throws IOException {
        hitCounts = new int[(menuItems = new String[stream.readShort()][]).length];
        for (int i = 0; i < menuItems.length; i++) {
            stream.readInt();
            String[] items = new String[stream.readShort()];
            for (int j = 0; j < items.length; j++) {
                byte[] bytes = new byte[stream.readShort()];
                stream.readFully(bytes);
                // Strings are length-prefixed ISO-8859-1 bytes, one char per byte, which matches
                // the 256-entry glyph tables.
                items[j] = new String(bytes, "ISO-8859-1");
            }
            menuItems[i] = items;
            hitCounts[i] = stream.readShort();
        }

        // Shows screen 2 and polls keys every 100 ms until languageChosen is set. The loop blocks the
        // calling thread until then.
        if (!languageChosen) {
            leaveScreen(2, false);
            while (!languageChosen) {
                handleKeys();
                repaintCanvas();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }

        // hitCounts picks the glyph table used for the chosen set. Only that set is kept, and the
        // rest are dropped.
        lastKey = hitCounts[currentIndex];
        bank = currentIndex;
        stringTable = menuItems[currentIndex];
        menuItems = null;
    }

    private static void readSprites(DataInputStream ds) {
        try {
            lastKey = 0;
            SpriteImage[] sources = new SpriteImage[ds.readShort()];
            short[][][] widths = new short[sources.length][][];
            short[][][] offsets = new short[sources.length][][];
            int[] transformIndices = new int[sources.length];
            for (int i = 0; i < sources.length; i++) {
                sources[i] = SpriteImage.load("/" + ds.readUTF() + ".png");

                short count = ds.readShort();
                widths[i] = new short[count][];
                offsets[i] = new short[count][];
                transformIndices[i] = 0;
                for (int j = 0; j < count; j++) {
                    ds.readInt();
                    widths[i][j] = new short[256];
                    offsets[i][j] = new short[256];
                    // Each glyph table carries its own spacing, but only the last table's value is
                    // kept per source.
                    transformIndices[i] = ds.readShort();
                    for (int c = 0; c < widths[i][j].length; c++) {
                        offsets[i][j][c] = ds.readShort();
                        widths[i][j][c] = ds.readShort();
                        // Stored widths exclude the spacing. A glyph 8 wide with spacing 1 is
                        // stored as 7.
                        widths[i][j][c] -= transformIndices[i];
                    }
                }
            }

            sounds = new SpriteImage[ds.readShort()];
            lineHeights = new int[sounds.length];
            tileLayers = new short[sounds.length][][];
            mapTiles = new short[sounds.length][][];
            levelCounts = new int[sounds.length];
            for (int i = 0; i < sounds.length; i++) {
                int sourceIndex = ds.readInt(), paletteIndex = ds.readInt();
                // A palette index of -1 uses the source image unrecoloured. Font height is the
                // source image height.
                if (paletteIndex == -1) {
                    sounds[i] = sources[sourceIndex];
                } else {
                    sounds[i] = sources[sourceIndex].loadWithPalette(levelGrid[paletteIndex]);
                }
                lineHeights[i] = sources[sourceIndex].image.getHeight();
                tileLayers[i] = widths[sourceIndex];
                mapTiles[i] = offsets[sourceIndex];
                levelCounts[i] = transformIndices[sourceIndex];
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static int measureText(int font, String str) {
        int tw = 0;
        char[] arr = str.toCharArray();
        int len = arr.length;
        short[] cw = tileLayers[font][lastKey];
        for (int i = 0; i < len; i++) {
            // Only the low byte of each char is used. Spacing is added once per string: widths 5
            // and 6 with spacing 1 give 12.
            tw += cw[arr[i] & 255];
        }
        return tw + levelCounts[font];
    }

    private static Vector wrapText(String str, int font, int maxWidth) {
        short[] cw = tileLayers[font][lastKey];
        Vector v = new Vector();
        int start = 0;
        int lineBreak = 0;
        boolean r = false;
        int tw = 0;
        int len = str.length();
        int i = 0;
        // Running to len inclusive treats the end as a newline so the last line is emitted. An
        // empty string yields one empty line.
        while (i <= len) {
            int ch = 10;
            if (i < len) {
                ch = str.charAt(i);
            }

            if (ch == 32) {
                lineBreak = i;
            }

            if (ch == 10) {
                r = true;
            } else {
                tw += cw[ch & 255];
                // A glyph at the line's start stays on it, even one wider than maxWidth.
                if (tw > maxWidth && i > start) {
                    r = true;
                }
            }

            if (r) {
                // With no space since the line start, or on a newline, the break falls at the
                // current char, splitting mid-word.
                if (lineBreak == start || ch == 10) {
                    lineBreak = i;
                }

                if (lineBreak != start) {
                    i = lineBreak;
                }

                // The separating space or newline is consumed rather than starting the next line.
                if (ch == 10 || ch == 32) {
                    i++;
                }

                v.addElement(str.substring(start, lineBreak).trim());
                start = i;
                r = false;
                lineBreak = i;
                tw = 0;
            } else {
                i++;
            }
        }
        return v;
    }

    private static void drawText(Painter g, String str, int font, int x, int y, int anchor) {
        int tw = measureText(font, str);
        int th = lineHeights[font];
        // Anchor bits follow Graphics: 1 centres horizontally, 8 right-aligns, 2 centres
        // vertically, 32 bottom-aligns.
        if ((anchor & 1) != 0) {
            x -= tw / 2;
        }

        if ((anchor & 8) != 0) {
            x -= tw;
        }

        if ((anchor & 2) != 0) {
            y -= th / 2;
        }

        if ((anchor & 32) != 0) {
            y -= th;
        }

        int cx = g.graphics.getClipX();
        int cy = g.graphics.getClipY();
        int cw = g.graphics.getClipWidth();
        int ch = g.graphics.getClipHeight();
        int l = Math.max(cx, x);
        int t = Math.max(cy, y);
        int w = Math.min(cx + cw, x + tw) - l;
        int h = Math.min(cy + ch, y + th) - t;
        char[] arr = str.toCharArray();
        int len = str.length();

        // These are the offsets into the text where the clipped visible area starts. visibleHeight is the
        // visible height.
        int aTy = t - y;
        int aTx = l - x;

        int visibleHeight = Math.min(0 + lineHeights[font], 0 + (aTy + h)) - Math.max(0, aTy);
        aTy = Math.max(0, aTy);
        if (visibleHeight > 0) {
            SpriteImage src = sounds[font];
            short[] sw = tileLayers[font][lastKey];
            short[] txy = mapTiles[font][lastKey];
            int dx = levelCounts[font];
            int dxOffset = 0;
            for (int i = 0; i < len; i++) {
                int cOffset = (arr[i + 0]) & 255;
                int s = txy[cOffset];
                int glyphWidth = (sw[cOffset]);
                int visibleStart = Math.max(dxOffset, aTx);
                int visibleEnd = Math.min(dxOffset + glyphWidth, aTx + w);
                int ow = visibleEnd - visibleStart;
                if (ow > 0) {
                    // Only the visible slice of each glyph is drawn, and its width gets the
                    // spacing added back.
                    g.drawRegion(src, s + (visibleStart - dxOffset), aTy, ow + dx, visibleHeight, l, t, false, false);
                    l += ow;
                }
                dxOffset += sw[cOffset];
            }
        }

        // Restores the clip saved on entry.
        g.setClip(cx, cy, cw, ch);
    }

    private static void drawTextLines(Painter g, Vector v, int font, int x, int y, int anchor) {
        int h = lineHeights[font];
        int th = h * v.size();
        // Vertical anchors apply to the whole block. With 3 lines of height 10 centred on y, the
        // lines sit at y-10, y and y+10.
        if ((anchor & 2) != 0) {
            y -= th / 2;
            y += h / 2;
        }

        if ((anchor & 32) != 0) {
            y -= th;
            y += h;
        }

        for (int i = 0; i < v.size(); i++) {
            drawText(g, (String) v.elementAt(i), font, x, y + i * h, anchor);
        }
    }

    // only the first argument (%1) is substituted
    private static String formatMessage(String str, Object param) {
        args[0] = param;
        Object params[] = args;
        String result = new String(str);
        if (null != params) {
            for (int i = 0; i >= 0; i--) {
                String tag = "%" + (i + 1);
                int s = result.indexOf(tag);
                if (s >= 0) {
                    String before = result.substring(0, s);
                    String after = result.substring(s + tag.length());
                    // Only the first occurrence of the tag is replaced, and a null parameter
                    // becomes "null".
                    String paramString = null == params[i] ? "null" : params[i].toString();
                    result = before + paramString + after;
                }
            }
        }
        return result;
    }

    /**
     * Resets to 4 every area flag whose value is timerId + 4. For example, timerId 3 resets each
     * entry that holds 7.
     */
    private static void releaseGangAreas(final int timerId, final int extra) {
        for (int i = 0; i < GameCanvas.tileFlags.length; ++i) {
            if (timerId == GameCanvas.tileFlags[i] - 4) {
                GameCanvas.tileFlags[i] = 4;
            }
        }
    }
    
    private static void selectActor(final int index, final int extra) {
        // An index of -1 retargets to null instead of a sprite.
        retargetObjects((index == -1) ? null : GameCanvas.sprites[index], null);
    }
    
    private static void switchScreen(final int screen) {
        setScreen(screen);
    }
    
    private static void exitVehicleIfDriving() {
        if (GameCanvas.player.isDriving()) {
            GameCanvas.player.dropSelected();
        }
    }
    
    /**
     * Acts only on actors of type 25 or 41. Unblocking always applies, but blocking is skipped
     * while Gangster.paused is set.
     */
    private static void setGarageCellsBlocked(final boolean blocked) {
        for (int i = 0; i < GameCanvas.sprites.length; ++i) {
            final Gangster actor = GameCanvas.sprites[i];
            if (actor.typeCode == 25 || actor.typeCode == 41) {
                if (!blocked || !Gangster.paused) {
                    actor.setBlocked(blocked);
                }
            }
        }
    }
    
    private static Gangster findDrivenCar() {
        // Gives Gangster.selected only while the player is driving, otherwise null.
        return GameCanvas.player.isDriving() ? Gangster.selected : null;
    }
    
    private static boolean isVehicleType(final Gangster actor) {
        return actor.typeCode == 38 || actor.typeCode == 39;
    }
    
    private static void giveAmmo(final int index, final int multiplier) {
        final int itemId = GameCanvas.links[index][0];
        // Column 0 holds the item id and column 5 the base quantity. For example, a base of 3 with
        // multiplier 2 adds 6.
        final int quantity = GameCanvas.links[index][5] * multiplier;
        addItemInternal(itemId, quantity, false);
    }
    
    private static void markDone(final int index) {
        // Offsets the index by 18, so index 0 marks doneFlags[18].
        GameCanvas.doneFlags[index + 21 - 3] = true;
    }
    
    // Remembers the current phase in cursorCol before switching to the new one.
    private static void enterLevel(final int newPhase, final int x, final int y) {
        setLevelParam(4, x);
        setLevelParam(5, y);
        // This must run before phase is overwritten, or the previous phase is lost.
        GameCanvas.cursorCol = GameCanvas.tier;
        GameCanvas.tier = newPhase;
        changeScreen(9, true);
    }
    
    /**
     * Stores the start position and speed of the move, resets fadeStep, and sets bit 0x4000 on the
     * player before switching to screen 10 with camera mode 1.
     */
    private static void beginMoveTo(final int startX, final int startY, final int startZ, final int speed) {
        GameCanvas.fadeStep = 0;
        GameCanvas.moveSpeed = speed;
        GameCanvas.moveStartX = startX;
        GameCanvas.moveStartY = startY;
        GameCanvas.moveStartZ = startZ;
        final Gangster actor = GameCanvas.player;
        actor.flags |= 0x4000;
        setScreen(10);
        GameCanvas.cameraMode = 1;
    }
    
    private static void unlockWeapon(final int index) {
        GameCanvas.doneFlags[GameCanvas.links[index][0]] = true;
    }
    
    private static void selectWeapon(final int id) {
        Gangster.trySelectWeapon(id);
    }
    
    private static void setActorWeapon(final int index, final int weaponIndex) {
        GameCanvas.sprites[index].weaponIndex = weaponIndex;
    }
    
    private static void linkActors(final int index, final int otherIndex) {
        final Gangster actor = GameCanvas.sprites[index];
        // Kinds 1, 5, 6 and 7 start a chase and then fall into default and return. Kinds 8, 11 and
        // 12 become type 11 and follow the other actor. Every other kind is left unchanged.
        switch (actor.kind) {
            case 1:
            case 5:
            case 6:
            case 7: {
                actor.startChase(GameCanvas.sprites[otherIndex]);
            }
            default: {
                return;
            }
            case 8:
            case 11:
            case 12: {
                actor.setType(11);
                actor.followUnit(GameCanvas.sprites[otherIndex], 0);
            }
        }
    }
    
    private static void attachActor(final int index, final int otherIndex) {
        final Gangster actor = GameCanvas.sprites[index];
        // Kinds 5 and 7 take the other actor's targetIndex and become its companions, then fall
        // into default and return. Kinds 8, 11 and 12 become type 11 and trail it.
        switch (actor.kind) {
            case 5:
            case 7: {
                actor.setupAs(GameCanvas.sprites[otherIndex].tag);
                actor.setCompanion(GameCanvas.sprites[otherIndex]);
            }
            default: {
                return;
            }
            case 8:
            case 11:
            case 12: {
                actor.setType(11);
                actor.startTrailing(GameCanvas.sprites[otherIndex]);
            }
        }
    }
    
    private static void resetActor(final int index) {
        final Gangster actor = GameCanvas.sprites[index];
        switch (actor.kind) {
            case 5:
            case 7: {
                actor.setCompanion(null);
                break;
            }
            // Kind 11 stops trailing and takes its type back from stats[0].
            case 11: {
                actor.stopTrailing();
                actor.setType(actor.stats[0]);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    private static void startActorRoute(final int index, final int speed) {
        final Gangster actor = GameCanvas.sprites[index];
        // Mode, target speed and flag 0x2000 are applied only when followRoute succeeds.
        if (actor.followRoute()) {
            actor.setMode(2);
            actor.targetSpeed = speed;
            actor.flags |= 0x2000;
        }
    }
    
    private static void activateActor(final int index) {
        // While activeMode is 5, the heist is finished with false before the actor is activated.
        if (5 == GameCanvas.activeMode) {
            finishHostageDrive(false);
        }
        final Gangster actor = GameCanvas.sprites[index];
        Gangster.gear = 1;
        actor.setMode(1);
    }
    
    /**
     * Builds palette variants from retained base images, then releases each base image once its
     * variants exist. The setLoadProgress values move the progress from 500 to 950.
     */
    private static void setupTables() {
        retainImage(3);
        retainImage(0);
        retainImage(6);
        retainImage(8);
        setLoadProgress(500);
        // The first palette source is image 8 in fullscreen and image 6 otherwise.
        final int n = GameCanvas.profileFlag ? 8 : 6;
        loadPaletteImage(n, 11);
        loadPaletteImage(6, 12);
        loadPaletteImage(6, 13);
        loadPaletteImage(8, 12);
        setLoadProgress(550);
        releaseImage(6);
        releaseImage(8);
        retainImage(5);
        retainImage(7);
        retainImage(4);
        retainImage(12);
        retainImage(11);
        setLoadProgress(600);
        retainImage(13);
        retainImage(16);
        retainImage(18);
        retainImage(25);
        retainImage(27);
        retainImage(31);
        retainImage(29);
        retainImage(33);
        setLoadProgress(650);
        for (int i = 1; i < 4; ++i) {
            loadPaletteImage(18, i);
        }
        releaseImage(18);
        setLoadProgress(700);
        for (int j = 1; j < 4; ++j) {
            loadPaletteImage(5, j);
        }
        releaseImage(5);
        setLoadProgress(800);
        for (int k = 1; k < 4; ++k) {
            loadPaletteImage(7, k);
        }
        releaseImage(7);
        setLoadProgress(900);
        for (int l = 1; l < 4; ++l) {
            loadPaletteImage(13, l);
        }
        releaseImage(13);
        setLoadProgress(950);
        // Row 0 starts as a copy of the pool. Slots 18, 5, 7 and 13 are then replaced with their
        // row 1 entries, because those base images were released above.
        for (int n5 = 0; n5 < GameCanvas.imageSets[0].length; ++n5) {
            GameCanvas.imageSets[0][n5] = GameCanvas.entityPool[n5];
        }
        GameCanvas.imageSets[0][18] = GameCanvas.imageSets[1][18];
        GameCanvas.imageSets[0][5] = GameCanvas.imageSets[1][5];
        GameCanvas.imageSets[0][7] = GameCanvas.imageSets[1][7];
        GameCanvas.imageSets[0][13] = GameCanvas.imageSets[1][13];
    }
    
    public GameCanvas(final MIDlet midlet) {
        this.setFullScreenMode(true);
        // The painter always uses a fixed 240 by 320 surface.
        GameCanvas.painter = new Painter(240, 320);
        GameCanvas.instance = this;
        GameCanvas.midlet = midlet;
        (GameCanvas.display = Display.getDisplay(midlet)).setCurrent(this);
    }

    /**
     * Reads the number of script flags and allocates flagsLocked with it. resetGame clears the
     * flags, and the save record stores them.
     */
    private static void loadAreas(final DataInputStream dataInputStream) throws IOException {
        GameCanvas.visited = new boolean[dataInputStream.readShort()];
    }

    /**
     * Reads the gear tables: a short count, then seven ints per table, the speeds of gears 0 to
     * 6. A vehicle template's column 6 picks its table.
     */
    private static void loadGearTables(final DataInputStream dataInputStream) throws IOException {
        GameCanvas.gearTables = new int[dataInputStream.readShort()][7];
        for (int i = 0; i < GameCanvas.gearTables.length; ++i) {
            for (int j = 0; j < 7; ++j) {
                GameCanvas.gearTables[i][j] = dataInputStream.readInt();
            }
        }
    }

    /**
     * Reads the script messages: a short count, then per message three shorts, the speaker's
     * text id, the portrait frame (-1 for none) and the message text id.
     */
    private static void loadSceneMessages(final DataInputStream dataInputStream) throws IOException {
        GameCanvas.sceneData = new int[dataInputStream.readShort()][3];
        for (int i = 0; i < GameCanvas.sceneData.length; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameCanvas.sceneData[i][j] = dataInputStream.readShort();
            }
        }
    }

    /**
     * Reads every section of /bin.all in one fixed sequence. The stream has no section markers, so
     * the call order must follow the file layout. Any Throwable is passed to rethrow.
     */
    public static void loadGameData() {
        try {
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/bin.all"));
            readPalettes(dataInputStream);
            readSprites(dataInputStream);
            readStringTable(dataInputStream);
            GameCanvas.goreAllowed = false;
            final String goreProperty = GameCanvas.midlet.getAppProperty("Gore");
            // The Gore property turns goreAllowed on when it is "on" in any letter case. Without it,
            // goreOn is cleared when the save is loaded.
            if (null != goreProperty && goreProperty.toLowerCase().equals("on")) {
                GameCanvas.goreAllowed = true;
            }
            String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
            if (null == version) {
                // A missing MIDlet-Version falls back to "1.0" before it is formatted into string
                // 61.
                version = "1.0";
            }
            GameCanvas.stringTable[61] = formatMessage(GameCanvas.stringTable[61], version);
            leaveScreen(1, true);
            readOps(dataInputStream);
            allocatePaletteCache();
            setLoadProgress(100);
            // Three nested levels, each prefixed by a short count. For example, counts 2, then 3
            // and 4 give two clips of three and four short arrays.
            final short[][][] clipData = new short[dataInputStream.readShort()][][];
            for (int n = 0; n < clipData.length; ++n) {
                final short[][] clip = new short[dataInputStream.readShort()][];
                for (int n3 = 0; n3 < clip.length; ++n3) {
                    final short[] sequence = new short[dataInputStream.readShort()];
                    for (int i = 0; i < sequence.length; ++i) {
                        sequence[i] = dataInputStream.readShort();
                    }
                    clip[n3] = sequence;
                }
                clipData[n] = clip;
            }
            GameCanvas.tileClip = clipData;
            new StringBuffer().append(GameCanvas.tileClip.length).append(" clips loaded").toString();
            loadSounds(dataInputStream);
            setLoadProgress(200);
            loadItems(dataInputStream);
            loadQuests(dataInputStream);
            loadGangs(dataInputStream);
            loadEffects(dataInputStream);
            readObjectTemplates(dataInputStream);
            loadWeapons(dataInputStream);
            loadAreas(dataInputStream);
            loadGearTables(dataInputStream);
            readRobberyItems(dataInputStream);
            loadSceneMessages(dataInputStream);
            loadStrings(dataInputStream);
            dataInputStream.close();
            setLoadProgress(300);
            // These tables are allocated before resetGame runs.
            GameCanvas.longRainDrops = new int[40][5];
            GameCanvas.shortRainDrops = new int[60][5];
            resetGame();
            // Restore settings and progress from the record store; 29 marks a valid save.
            try {
                final RecordStore open = RecordStore.openRecordStore("saintsrow2", true);
                byte[] record = null;
                try {
                    // A missing record leaves record null, so the state set by resetGame stays in
                    // place.
                    record = open.getRecord(1);
                }
                catch (Exception ex2) {}
                open.closeRecordStore();
                if (null != record) {
                    final DataInputStream save = new DataInputStream(new ByteArrayInputStream(record));
                    // The record has no field tags, so every read below depends on this exact
                    // order. A different first byte skips the whole record.
                    if (29 == save.readByte()) {
                        GameCanvas.vibrationOn = save.readBoolean();
                        GameCanvas.musicOn = save.readBoolean();
                        GameCanvas.goreOn = save.readBoolean();
                        if (!GameCanvas.goreAllowed) {
                            GameCanvas.goreOn = false;
                        }
                        GameCanvas.hasSavedGame = save.readBoolean();
                        GameCanvas.playerName = save.readUTF();
                        GameCanvas.cashAmount = save.readInt();
                        GameCanvas.playerLevel = save.readInt();
                        GameCanvas.profileFlag = save.readBoolean();
                        GameCanvas.cash = save.readInt();
                        GameCanvas.frame = save.readInt();
                        GameCanvas.healthValue = save.readInt();
                        GameCanvas.ammoValue = save.readInt();
                        GameCanvas.missionIndex = save.readInt();
                        // Reads one byte per gang into gangPower, counted by gangs.length.
                        for (int j = 0; j < GameCanvas.gangs.length; ++j) {
                            GameCanvas.gangPower[j] = save.readByte();
                        }
                        for (int k = 0; k < GameCanvas.bodyGrid.length; ++k) {
                            GameCanvas.bodyGrid[k][0] = save.readByte();
                        }
                        // Each flagTable entry stores a byte followed by a boolean.
                        for (int l = 0; l < GameCanvas.flagTable.length; ++l) {
                            GameCanvas.scratch[l] = save.readByte();
                            GameCanvas.doneFlags[l] = save.readBoolean();
                        }
                        GameCanvas.tier = save.readByte();
                        GameCanvas.cursorCol = save.readByte();
                        GameCanvas.tutorialChosen = save.readBoolean();
                        // readFully fills saveBuffer to its current length, so the buffer has to
                        // be allocated before this point.
                        save.readFully(GameCanvas.saveBuffer);
                        // A short length prefix comes first. A length of 0 is stored as null.
                        GameCanvas.sceneSnapshot = new byte[save.readShort()];
                        save.readFully(GameCanvas.sceneSnapshot);
                        if (GameCanvas.sceneSnapshot.length == 0) {
                            GameCanvas.sceneSnapshot = null;
                        }
                        GameCanvas.hoverIndex = save.readInt();
                        GameCanvas.garageCarPalette = save.readInt();
                        // Reads no more entries than flagsLocked holds.
                        for (int min = Math.min(save.readShort(), GameCanvas.visited.length), n5 = 0; n5 < min; ++n5) {
                            GameCanvas.visited[n5] = save.readBoolean();
                        }
                        final int[] restoredIds = new int[save.readShort()];
                        for (int n6 = 0; n6 < restoredIds.length; ++n6) {
                            restoredIds[n6] = save.readInt();
                        }
                        GameCanvas.restoredIds = restoredIds;
                    }
                    save.close();
                }
            }
            catch (Exception value) {
                value.toString();
                resetGame();
            }
            GameCanvas.lastTickTime = System.currentTimeMillis();
            setLoadProgress(400);
            setupTables();
            setLoadProgress(1000);
            GameCanvas.soundEnabled = false;
            GameCanvas.message = null;
            GameCanvas.infoWidth = 68;
            GameCanvas.infoHeight = 8;
            GameCanvas.infoGap = 9;
            changeScreen(8, false);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    public static void setPaused(final boolean pause) {
        // Once stopping has begun, pause requests are ignored.
        if (GameCanvas.stopRequested) {
            return;
        }
        GameCanvas.paused = pause;
        // Pausing after state 2 also stops all sounds and opens the dialog.
        if (pause && GameCanvas.gameState > 2) {
            stopAllSounds();
            GameCanvas.dialogOpen = true;
        }
    }
    
    public final void startLoop() {
        // Runs the loop on the caller's thread rather than starting a new one.
        this.run();
    }
    
    public static void stopGame() {
        GameCanvas.paused = false;
        // Setting stopRequested ends the run loop. Clearing paused keeps that loop from sleeping, so it
        // reaches the exit without delay.
        GameCanvas.stopRequested = true;
        saveGame();
    }
    
    public final void run() {
        // Registers this thread with JJMIDlet.threads.
        JJMIDlet.threads.addElement(Thread.currentThread());
        try {
            while (!GameCanvas.stopRequested) {
                // pauseApplied holds the last state already acted on, so each pause or resume
                // transition is handled once.
                if (GameCanvas.paused != GameCanvas.pauseApplied) {
                    if (GameCanvas.paused) {
                        stopSounds(false);
                        clearFlags();
                    }
                    else {
                        stopSounds(true);
                        // Resetting the tick time keeps the time spent paused from counting as one
                        // long frame.
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                    }
                    GameCanvas.pauseApplied = GameCanvas.paused;
                }
                if (GameCanvas.paused) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception ex) {}
                    // Kept current while paused so resuming does not see a large gap.
                    GameCanvas.lastTickTime = System.currentTimeMillis();
                }
                else {
                    int elapsed = 0;
                    long currentTimeMillis;
                    // Wait until at least frameDelay ms have passed since the last tick.
                    do {
                        Thread.yield();
                    } while ((elapsed = (int)((currentTimeMillis = System.currentTimeMillis()) - GameCanvas.lastTickTime)) < GameCanvas.frameDelay);
                    // Caps a frame at 100 ms. For example, a 350 ms stall advances the game by
                    // only 100.
                    if (elapsed > 100) {
                        elapsed = 100;
                    }
                    GameCanvas.lastTickTime = currentTimeMillis;
                    final int n = elapsed;
                    // A pending screen change takes this tick instead of the state update, and it
                    // is cleared once handled.
                    if (0 != GameCanvas.currentScreen) {
                        leaveScreen(GameCanvas.currentScreen, GameCanvas.inputBlocked);
                        GameCanvas.currentScreen = 0;
                    }
                    else if (!GameCanvas.inputBlocked && !GameCanvas.dialogOpen) {
                        switch (GameCanvas.gameState) {
                            case 3: {
                                GameCanvas.elapsed += n;
                                if (!isFirstSoundPlaying(0)) {
                                    playSound(0);
                                    break;
                                }
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:
                            case 8: {
                                if (GameCanvas.soundEnabled && !isFirstSoundPlaying(0)) {
                                    playSound(0);
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                // Outside editing, a pending character is appended only once 1000
                                // ms have passed since startTime.
                                if (!GameCanvas.editing && (int)(GameCanvas.lastTickTime - GameCanvas.startTime) >= 1000) {
                                    appendPendingChar();
                                }
                                if (!isFirstSoundPlaying(0)) {
                                    playSound(0);
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                // Only state 9 passes the frame time on for a game update. State 3
                                // adds it to elapsed.
                                updateFrame(n);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // Keys and repaint run on every unpaused tick, even while input is blocked or
                    // a dialog is open.
                    handleKeys();
                    repaintCanvas();
                }
            }
            saveGame();
            JJMIDlet.quit(false);
        }
        catch (NullPointerException ex2) {
            return;
        }
    }

	public final void paint(Graphics graphics) 
	{
		// Every screen is laid out for a fixed 240 by 320 area.
		graphics.setClip(0, 0, 240, 320);
		
		if (null != painter)
		{
			// The painter holds this Graphics only during the paint; it is set back to null at the
			// end.
			painter.graphics = graphics;
			Painter painter_on = painter;
			
			// The play screen skips this black fill.
			if (gameState != 9)
			{
				painter_on.setColor(0);
				painter_on.fillRect(0, 0, 240, 320);
			}
			
			switch (gameState)
			{
				/* Loading */
				case 0:
				case 1:
				{
					painter_on.setColor(0);
					painter_on.fillRect(0, 0, 240, 320);
					drawText(painter_on, stringTable[2], 0, 120, 160, 3);
					
					/* Progress bar */
					int barY = 160 + lineHeights[0];
					painter_on.setColor(16777215);
					painter_on.drawRect(60, barY, 119, 6);
					// frameTime runs from 0 to 1000. Example: 500 fills 58 of the 116 pixels.
					painter_on.fillRect(62, barY + 2, 116 * frameTime / 1000, 3);
					break;
				}
				
				/* Plain menu list */
				case 2:
				{
					if (null != menuItems && null != menuItems[0])
					{
						int clipX = painter_on.graphics.getClipX();
						int clipY = painter_on.graphics.getClipY();
						int clipWidth = painter_on.graphics.getClipWidth();
						int clipHeight = painter_on.graphics.getClipHeight();
						painter_on.setColor(0);
						painter_on.fillRect(clipX, clipY, clipWidth, clipHeight);
						
						int rowHeight = lineHeights[0] + 4;
						// Centres the list vertically in the clip. Example: 3 rows of 14 in a
						// height of 320 start at 139.
						int top = clipHeight / 2 - menuItems.length * rowHeight / 2;
						for (int i = 0; i < menuItems.length; i++)
						{
							/* Highlight the selected entry */
							if (i == currentIndex)
							{
								painter_on.setColor(16777215);
								painter_on.fillRect(clipX + (clipWidth - 80) / 2, clipY + top + i * rowHeight, 80, rowHeight);
							}
							lastKey = hitCounts[i];
							drawText(painter_on, menuItems[i][1], 0, clipX + clipWidth / 2, clipY + top + i * rowHeight + rowHeight / 2, 3);
						}
					}
					break;
				}
				
				/* Intro */
				case 3:
				{
					// Each intro image lasts 3000 of elapsed. From 9000 on, the first paint
					// after that switches to the main menu.
					switch (elapsed / 3000)
					{
						case 0:
							painter_on.setColor(0);
							painter_on.fillRect(0, 0, 240, 320);
							drawFrame(painter_on, 1372, 120, 160);
							break;
						
						case 1:
							painter_on.setColor(0);
							painter_on.fillRect(0, 0, 240, 320);
							drawFrame(painter_on, 1373, 120, 160);
							break;
						
						case 2:
							painter_on.setColor(0);
							painter_on.fillRect(0, 0, 240, 320);
							drawFrame(painter_on, 1374, 120, 160);
							break;
						
						default:
							changeScreen(4, false);
							break;
					}
					break;
				}
				
				/* Main menu */
				case 4:
				{
					drawMenuFrame(painter_on);
					drawMenu(painter_on, 25, 36, 190, 273);
					drawSoftkeys(painter_on, stringTable[15], null, false);
					break;
				}
				
				/* Message */
				case 5:
				{
					drawMenuFrame(painter_on);
					drawTextLines(painter_on, 26, message == null ? 81 : 100);
					
					/* Lines are more than one screen? */
					if (endLine - firstLine != lineCount)
					{
						int scroll_x = 229;
						int scroll_y = 100;
						int scroll_w = 4;
						int scroll_h = 160;
						
						painter_on.setColor(blendColor(0, 16777215, 0, 255, 128));
						painter_on.fillRect(scroll_x, scroll_y, scroll_w, scroll_h);
						
						// Page of the first visible line, and a page count rounded up. Example: 25
						// lines at 10 per page gives 3 pages. firstLine 10 is page 1, with the
						// thumb at y 153 and 53 high.
						int page = firstLine / linesPerPage;
						int pages = (lineCount - 1) / linesPerPage + 1;
						painter_on.setColor(16777215);
						painter_on.fillRect(scroll_x, scroll_y + page * scroll_h / pages, scroll_w, scroll_h / pages);
					}
					drawSoftkeys(painter_on, null, stringTable[10], false);
					break;
				}
				
				/* Sub menu */
				case 6:
				{
					drawMenuFrame(painter_on);
					drawMenu(painter_on, 25, 36, 190, 273);
					drawSoftkeys(painter_on, stringTable[59 == levels[levelIndex] ? 15 : 24], stringTable[10], false);
					break;
				}
				
				/* Option toggle or text input */
				case 7:
				{
					drawMenuFrame(painter_on);
					drawText(painter_on, stringTable[46], 4, 120, 87, 3);
					
					if (editing)
					{
						painter_on.setColor(12563456);
						painter_on.fillRect(60, 99, 121, 11);
						// The arrows sit just outside the 121-pixel bar, right of x 181 and left
						// of x 60.
						drawFrame(painter_on, 999, 181 + getOpWidth(999), 104);
						drawFrame(painter_on, 1001, 60 - getOpWidth(1001), 104);
						drawText(painter_on, stringTable[caseToggle ? 448 : 449], 1, 120, 104, 3);
						drawFrame(painter_on, caseToggle ? 1284 : 1285, 120, 196);
					}
					else
					{
						painter_on.setColor(12563456);
						painter_on.fillRect(60, 212, 121, 11);
						drawText(painter_on, stringTable[47], 1, 120, 217, 3);
						
						/* Box for the text input */
						painter_on.setColor(4866895);
						painter_on.fillRect(28, 225, 185, 15);
						painter_on.setColor(0);
						painter_on.drawRect(28, 225, 185, 15);
						
						String text = inputBuffer.toString();
						int text_w = measureText(2, text);
						int font = 2;
						String cursor = "";
						
						/* Pending character, blinking cursor or full input */
						if ('\0' != currentChar)
						{
							cursor = String.valueOf(currentChar);
						}
						else if (inputBuffer.length() < inputCursor)
						{
							if (lastTickTime % 1000L < 500L)
							{
								cursor = "_";
							}
						}
						else
						{
							font = 1;
						}
						drawText(painter_on, text, font, 120, 232, 3);
						// The cursor is placed at the right edge of the centred text.
						drawText(painter_on, cursor, font, 120 + text_w / 2, 232, 6);
					}
					
					drawTextLines(painter_on, wrapText(editing ? stringTable[57] : stringTable[58], 1, 178), 1, 124, 278, 3);
					// The left label is hidden while the input is not valid.
					drawSoftkeys(painter_on, isInputEmpty() ? null : stringTable[5], stringTable[10], false);
					break;
				}
				
				/* Text page */
				case 8:
				{
					// Background 68 is plain black, 91 is the menu background, and any other value
					// uses the login screen.
					if (infoWidth == 68)
					{
						painter_on.setColor(0);
						painter_on.fillRect(0, 0, 240, 320);
					}
					else if (infoWidth == 91)
					{
						drawFrame(painter_on);
					}
					else
					{
						drawMenuFrame(painter_on);
					}
					
					int lineHeight = lineHeights[1];
					// Without a title the block moves up 4 pixels. Lines start half the total
					// height above centreY.
					int centerY = 190 - (message == null ? 4 : 0);
					for (int i = firstLine; i < endLine; i++)
					{
						drawText(painter_on, (String) lines.elementAt(i), 1, 120, centerY - lineCount * lineHeight / 2 + (i - firstLine) * lineHeight, 17);
					}
					drawSoftkeys(painter_on, infoHeight != -1 ? getText(infoHeight) : null, infoGap != -1 ? getText(infoGap) : null, false);
					break;
				}
				
				/* Play the game */
				case 9:
				{
					if (!inMenu)
					{
						if (ready)
						{
							_draw(painter_on);
						}
						else
						{
							/* Move around the map */
							painter_on.translate(centerX - cameraOffsetX - painter_on.graphics.getTranslateX(), 
									centerY - cameraOffsetY - painter_on.graphics.getTranslateY());
							
							drawTileGrid(painter_on, mapOriginX, mapOriginY, tileWidth, tileHeight, gridWidth, gridHeight, cellValues);
							
							/* Visible range of map cells, each cell being three tiles */
							int startCol = Math.max(0, (painter_on.graphics.getClipX() >> tileShift) / 3);
							// Starts at row 1, not 0, because every cell checked below reads the
							// cell one row up at cell - mapCols; a row-0 start would index before
							// the array.
							int startRow = Math.max(1, (painter_on.graphics.getClipY() >> tileShift) / 3);
							// Capped at mapCols - 1 because each cell also reads its right
							// neighbour at cell + 1.
							int endCol = Math.min(mapCols - 1, startCol + ((painter_on.graphics.getClipWidth() + (tileWidth - 1)) >> tileShift) / 3 + 1);
							int endRow = Math.min(mapRows, startRow + ((painter_on.graphics.getClipHeight() + (tileHeight - 1)) >> tileShift) / 3 + 1);
							int halfWidth = tileWidth >> 1;
							int halfHeight = tileHeight >> 1;
							
							/* Edges drawn next to cells of type 4 */
							for (int row = startRow; row < endRow; row++)
							{
								int cell = row * mapCols + startCol;
								int cellX = halfWidth + tileWidth * startCol;
								int cellY = halfHeight + tileHeight * row;
								int col = startCol;
								while (col < endCol)
								{
									// The edge frame is chosen from three neighbours of a cell
									// that is not type 4: above, above-right and right. Which of
									// 1356 to 1361 is drawn depends on which of them are type 4.
									if (4 != tileTypes[cell])
									{
										if (4 == tileTypes[cell - mapCols])
										{
											if (4 == tileTypes[cell - mapCols + 1])
											{
												if (4 == tileTypes[cell + 1])
												{
													drawFrame(painter_on, 1361, cellX, cellY);
												}
												else
												{
													drawFrame(painter_on, 1359, cellX, cellY);
												}
											}
											else
											{
												drawFrame(painter_on, 1360, cellX, cellY);
											}
										}
										else if (4 == tileTypes[cell + 1])
										{
											if (4 == tileTypes[cell - mapCols + 1])
											{
												drawFrame(painter_on, 1357, cellX, cellY);
											}
											else
											{
												drawFrame(painter_on, 1356, cellX, cellY);
											}
										}
										else if (4 == tileTypes[cell - mapCols + 1])
										{
											drawFrame(painter_on, 1358, cellX, cellY);
										}
									}
									col++;
									cell++;
									cellX += tileWidth;
								}
							}
							
							/* Trails: color, x1, y1, x2, y2 drawn three pixels thick */
							for (int i = 0; i < beams.length; i++)
							{
								int[] trail = beams[i];
								painter_on.setColor(trail[0]);
								painter_on.drawLine(trail[1], trail[2], trail[3], trail[4]);
								painter_on.drawLine(trail[1] + 1, trail[2], trail[3] + 1, trail[4]);
								painter_on.drawLine(trail[1], trail[2] + 1, trail[3], trail[4] + 1);
							}
							
							/* Shadows */
							int count = sprites.length;
							// Shadows come before any actor, so actors cover them. Only actors
							// with flag bit 0 clear and type 1 to 7 get one, and type 2 gets an
							// extra frame.
							for (int i = 0; i < count - 1; i++)
							{
								Gangster actor = sprites[drawOrder[i]];
								if (0 == (actor.flags & 1))
								{
									boolean hasShadow;
									if (null != actor)
									{
										switch (actor.kind)
										{
											case 1:
											case 2:
											case 3:
											case 4:
											case 5:
											case 6:
											case 7:
												hasShadow = true;
												break;
											default:
												hasShadow = false;
												break;
										}
									}
									else
									{
										hasShadow = false;
									}
									
									if (hasShadow)
									{
										drawFrame(painter_on, 1362, actor.posX, actor.posY);
										if (2 == actor.kind)
										{
											drawFrame(painter_on, 1104, actor.posX, actor.posY);
										}
									}
								}
							}
							
							/* Sort the actors by depth */
							boolean swapped;
							// Bubble sort of the indices in drawOrder; the actors array itself
							// never moves. drawOrder is static and sorted in place, so each frame
							// starts from the previous order and usually needs few passes.
							do
							{
								swapped = false;
								for (int i = 0; i < count - 1; i++)
								{
									if (sprites[drawOrder[i]].sortY > sprites[drawOrder[i + 1]].sortY)
									{
										int swap = drawOrder[i];
										drawOrder[i] = drawOrder[i + 1];
										drawOrder[i + 1] = swap;
										swapped = true;
									}
								}
							}
							while (swapped);
							
							/* Decorations (frame, x, y) interleaved with the actors by depth */
							int next = 0;
							int index = 0;
							int end = decorationCount * 3;
							// Reads drawOrder[0], so there must be at least one actor.
							int depth = sprites[drawOrder[0]].sortY;
							while (index < end)
							{
								// A frame of -1 marks an empty decoration slot; it skips all three
								// values.
								if (-1 == decorations[index])
								{
									index += 3;
									continue;
								}
								if (next < count)
								{
									short decorationDepth = decorations[index + 2];
									// The loop update reads actors[drawOrder[next]], so the break
									// on next >= count must come first or that read would go past
									// the array.
									for (; depth < decorationDepth; depth = sprites[drawOrder[next]].sortY)
									{
										sprites[drawOrder[next++]].draw(painter_on);
										if (next >= count)
										{
											break;
										}
									}
								}
								drawFrame(painter_on, decorations[index++], decorations[index++], decorations[index++]);
							}
							while (next < count)
							{
								sprites[drawOrder[next++]].draw(painter_on);
							}
							
							// Always walks exactly 64 slots, so effects must hold at least 64
							// entries.
							for (int i = 0; i < 64; i++)
							{
								RenderState effect = effects[i];
								if (null != effect.track)
								{
									effect.track.render(effect, painter_on, 2);
								}
							}
							
							drawTileGrid(painter_on, animFrames, overlayRow, hitboxCount, hotspotCount, overlayW, overlayH, collisionMap);
							
							/* Target marker */
							if (null != player.targetUnit)
							{
								drawFrame(painter_on, 1118, player.targetUnit.posX, player.targetUnit.posY - 10);
							}
							
							/* Remove translation effect */
							painter_on.translate(-painter_on.graphics.getTranslateX(), -painter_on.graphics.getTranslateY());
							
							if (raining)
							{
								drawRain(painter_on, lastTick, shortRainDrops, -1, 3, 262144, 131072, 1966080);
								drawRain(painter_on, lastTick, longRainDrops, -1, 3, 458752, 196608, 3276800);
								
								/* Lightning flashes */
								if (lastTickTime >= endingDeadline && !dirtyScreen)
								{
									if (randomInt(100) < 13)
									{
										painter_on.setColor(-1);
										painter_on.fillRect(0, 0, 240, 320);
									}
									// Once the window ends, the next strike is picked at random
									// within 15 s while still within 15 s of deadline. Otherwise
									// it waits until deadline + 30000.
									long flashEnd = endingDeadline + 2000L;
									if (lastTickTime > flashEnd)
									{
										if (flashEnd - deadline < 15000L)
										{
											endingDeadline = flashEnd + randomInt(15000);
										}
										else
										{
											endingDeadline = deadline + 30000L;
										}
									}
								}
							}
							
							hud:
							{
								if (!letterboxActive)
								{
									_draw(painter_on);
									if (tier != 5)
									{
										Gangster game_player = getPlayerTarget();
										// Offsets the radar map so the player's position lands on
										// the circle centre.
										hudX = 43 - toRadar(game_player.pose[0]);
										hudY = 275 - toRadar(game_player.pose[1]);
										
										if (redrawAll)
										{
											/* Radar map clipped to a circle of radius 27, in strips of 3 pixels */
											int radarFrame = 1217 + tier;
											for (int dy = 0; dy <= 27; dy += 3)
											{
												// 729 is 27 squared. dx steps down by 3 until dx²
												// fits under 729 - dy². Example: dy 15 gives limit
												// 504. 27² and 24² are too big, so dx is 21 and the
												// strip spans 42 pixels from x 23. At dy 27 the
												// limit is 0, dx stops at 0 and the strip is empty.
												int limit = 729 - dy * dy;
												int dx;
												for (dx = 27; dx >= 0 && dx * dx > limit; dx -= 3) {}
												// The upper and lower strips mirror each other
												// around the radar centre at 43, 275.
												painter_on.setClip(43 - dx + 1, 275 - dy - 2, dx << 1, 3);
												drawFrame(painter_on, radarFrame, hudX, hudY);
												painter_on.setClip(43 - dx + 1, dy + 275 - 2, dx << 1, 3);
												drawFrame(painter_on, radarFrame, hudX, hudY);
											}
											// Restores the full-screen clip that the strips
											// narrowed.
											painter_on.setClip(0, 0, 240, 320);
											drawFrame(painter_on, 1007, 43, 275);
											
											if (0 != getGangLevel(5))
											{
												drawItemIcon(painter_on, gangs[5][1], 11, 272, 1009, gangs[5][2], getGangLevel(5));
											}
											
											int item;
											if ((item = gangAreaAt(game_player.posX, game_player.posY)) > 0)
											{
												drawItemIcon(painter_on, gangs[item][1], 16, 300, 1010, gangs[item][2], getGangLevel(item));
											}
											drawRadarMarkers(painter_on);
										}
										
										/* Health bar */
										drawFrame(painter_on, 1071, 162, 7);
										// The clip width scales the 54-pixel bar. Example: health
										// 50 of stats[2] 100 gives 27 pixels. stats[2] must not be
										// zero.
										painter_on.setClip(163, 5, 54 * game_player.health / game_player.stats[2], 5);
										drawFrame(painter_on, 1072, 163, 7);
										painter_on.setClip(0, 0, 240, 320);
										
										drawText(painter_on, new StringBuffer().append("$").append(playerLevel).toString(), 2, 166, 14, 6);
										
										/* Weapon icon */
										drawFrame(painter_on, 1005, 224, 15);
										if (choice >= 0)
										{
											drawFrame(painter_on, 1026, 224, 15);
										}
										if (player.mode == 8)
										{
											drawFrame(painter_on, 1020, 224, 15);
										}
										else
										{
											int slot = Gangster.currentWeapon;
											int weapon = links[slot][0];
											drawFrame(painter_on, flagTable[weapon][6], 224, 15);
											if (9 == activeMode)
											{
												// In game state 9 the ammo and meter are skipped;
												// only the weapon icon is shown.
												break hud;
											}
											
											/* Ammo: loaded / remaining */
											if (!isMeleeWeapon(slot))
											{
												int loaded;
												// A remainder of 0 with ammo left counts as a full
												// clip. Example with a clip of 6: ammo 14 shows
												// 2/12, ammo 12 shows 6/6, and ammo 0 shows 0/0.
												// links[slot][5] must not be zero.
												if ((loaded = scratch[weapon] % links[slot][5]) == 0 && scratch[weapon] > 0)
												{
													loaded = links[slot][5];
												}
												drawText(painter_on, new StringBuffer().append("").append(loaded).append("/")
														.append(scratch[weapon] - loaded).toString(), 1, 236, 30, 10);
											}
										}
										
										if (missionTimeLeft >= 0)
										{
											drawFrame(painter_on, 1119, 4, 5);
											drawProgressBar(painter_on, 1120, 1121, 43, 5, missionTimeLeft, missionTimeTotal);
										}
									}
								}
							}
							
							/* Cutscene bars */
							if (letterboxActive)
							{
								painter_on.setColor(0);
								int clipX = painter_on.graphics.getClipX();
								int clipY = painter_on.graphics.getClipY();
								painter_on.fillRect(clipX, clipY, painter_on.graphics.getClipWidth(), barHeight);
								// The bottom bar is left out when only the top bar is wanted.
								if (!isTopBarOnly())
								{
									int clipX1 = painter_on.graphics.getClipX();
									int clipY1 = painter_on.graphics.getClipY();
									int bottom = clipY1 + painter_on.graphics.getClipHeight() - barHeight;
									painter_on.fillRect(clipX1, bottom, painter_on.graphics.getClipWidth(), barHeight);
								}
							}
						}
						
						/* Dialog */
						if (null != currentMessage)
						{
							if (hasMessageTitle())
							{
								Object[] data = currentMessage;
								int scroll = dialogTop;
								int portrait = ((Integer) data[1]).intValue();
								int text_x = 46;
								int wrap_w = 180;
								if (portrait == -1)
								{
									text_x = 4;
									wrap_w = 222;
								}
								
								/* Wrapped lines are cached in the dialog data */
								Vector lines = (Vector) data[3];
								// The dialog array holds the name at [0], the portrait frame as an
								// Integer or -1 at [1], the text at [2] and the cached wrap at
								// [3]. The text is wrapped only once per dialog.
								if (null == lines)
								{
									data[3] = lines = wrapText((String) data[2], 1, wrap_w);
								}
								int size = lines.size();
								int lineHeight = lineHeights[1];
								// Lines that fit the 47-pixel text box. Example: a line height of
								// 12 gives 3 lines.
								dialogPage = 47 / lineHeight;
								
								painter_on.setColor(0);
								painter_on.fillRect(0, 240, 240, 80);
								painter_on.setColor(4604746);
								painter_on.fillRect(0, 250, 240, 11);
								painter_on.setColor(5125985);
								painter_on.fillRect(3, 262, 234, 41);
								drawFrame(painter_on, 988, 120, 240);
								if (portrait != -1)
								{
									drawFrame(painter_on, portrait, 21, 279);
								}
								drawText(painter_on, (String) data[0], 2, text_x, 255, 6);
								
								int last = Math.min(scroll + dialogPage, size);
								for (int i = scroll; i < last; i++)
								{
									drawText(painter_on, (String) lines.elementAt(i), 1, text_x, 262 + (i - scroll) * lineHeight, 20);
								}
								
								if (size > dialogPage)
								{
									painter_on.setColor(blendColor(0, 16777215, 0, 255, 128));
									painter_on.fillRect(231, 263, 4, 38);
									painter_on.setColor(16777215);
									// Thumb position and size are proportional to the line count.
									// Example: 9 lines, 3 visible and scroll 3 give y 275 and
									// height 13.
									painter_on.fillRect(231, 263 + scroll * 38 / size, 4, dialogPage * 38 / size + 1);
									// The left label changes once the last page is reached.
									if (dialogTop + dialogPage < size)
									{
										drawSoftkeys(painter_on, stringTable[6], stringTable[19], false);
									}
									else
									{
										drawSoftkeys(painter_on, stringTable[5], null, false);
									}
								}
								else
								{
									drawSoftkeys(painter_on, stringTable[5], null, false);
								}
								// Keeps the wrapped lines of the dialog being shown.
								currentMessageArgs = lines;
							}
							else
							{
								currentMessageArgs = drawMessageList(painter_on, currentMessage);
							}
						}
						
						/* Notification */
						if (msgTimer > 0)
						{
							// Multiplying by 0 makes the offset always 25, so the text always sits
							// at y 135.
							int offset = 25 - 0 * msgTimer / 1000;
							String text = (String) messages.firstElement();
							// != compares references, so font 3 is used only for that exact String
							// object from strings[155] or for text starting with strings[160].
							drawText(painter_on, text, text != stringTable[155] && !text.startsWith(stringTable[160]) ? 1 : 3, 120, 160 - offset, 3);
						}
					}
					
					// Drawn even when the game view is hidden.
					drawGameOverlay(painter_on);
					
					/* Help screen */
					if (pendingPress)
					{
						painter_on.setColor(7360138);
						painter_on.fillRect(0, 0, 240, 320);
						painter_on.setColor(5585770);
						painter_on.drawRect(7, 52, 226, 234);
						painter_on.setColor(0);
						painter_on.fillRect(0, 0, 240, 33);
						painter_on.fillRect(0, 295, 240, 25);
						drawFrame(painter_on, 988, 120, 22);
						drawFrame(painter_on, 991, 120, 305);
						drawText(painter_on, stringTable[3], 4, 120, 42, 3);
						drawTextLines(painter_on, 21, 73);
						
						/* Arrow? */
						if (lineCount - linesPerPage > 0)
						{
							drawFrame(painter_on, 1110, 225, 166);
							// The line count is padded up to whole pages. Example: 25 lines at 10
							// per page gives rest 5, padded 30 and range 20. firstLine 10 then
							// puts the marker at y 166.
							int rest = lineCount % linesPerPage;
							int padded = lineCount + (rest > 0 ? linesPerPage - rest : 0);
							int scrollRange = padded - linesPerPage;
							if (scrollRange > 0)
							{
								drawFrame(painter_on, 1108, 225, 75 + 182 * firstLine / scrollRange);
							}
						}
						drawSoftkeys(painter_on, stringTable[29], null, false);
					}
					
					/* Fade bars closing from top and bottom */
					if (hintShown)
					{
						painter_on.setColor(0);
						int clipX = painter_on.graphics.getClipX();
						int clipY = painter_on.graphics.getClipY();
						painter_on.fillRect(clipX, clipY, painter_on.graphics.getClipWidth(), barFill);
						int clipX1 = painter_on.graphics.getClipX();
						int clipY1 = painter_on.graphics.getClipY();
						int bottom = clipY1 + painter_on.graphics.getClipHeight() - barFill;
						painter_on.fillRect(clipX1, bottom, painter_on.graphics.getClipWidth(), barFill);
						// At 160 the two bars meet and cover all 320 rows, so the text is shown on
						// black.
						if (barFill == 160)
						{
							drawText(painter_on, stringTable[90], 3, 120, 160, 3);
						}
					}
					
					if (demoEnabled)
					{
						if (!inMenu)
						{
							drawText(painter_on, CountdownTimer.formatTime(), 3, 120, 0, 17);
						}
					}
					break;
				}
				
				/* Scoreboard */
				case 10:
				{
					drawFrame(painter_on);
					drawText(painter_on, stringTable[92], 4, 120, 42, 3);
					drawTextLines(painter_on, itemsLeft, 1, 17, 169, 6);
					drawTextLines(painter_on, itemsRight, 1, 137, 169, 6);
					drawSoftkeys(painter_on, stringTable[5], null, false);
					break;
				}
				
				default:
					break;
			}
			
			/* Question? */
			if (dialogOpen)
			{
				drawDialogBackground(painter_on);
				drawTextLines(painter_on, wrapText(stringTable[73], 1, 190), 1, 120, 186 - lineHeights[1] / 2, 17);
				drawSoftkeys(painter_on, stringTable[5], null, false);
			}
			
			/* Loading screen */
			else if (inputBlocked)
			{
				painter_on.setColor(0);
				painter_on.fillRect(0, 0, 240, 320);
				painter_on.setColor(7360138);
				painter_on.fillRect(0, 70, 240, 180);
				painter_on.setColor(5585770);
				painter_on.drawRect(8, 83, 225, 157);
				drawFrame(painter_on, 988, 120, 249);
				drawFrame(painter_on, 1080, 120, 0);
				
				if (isWaitingInput)
				{
					drawText(painter_on, stringTable[415], 4, 120, 76, 3);
				}
				drawTextLines(painter_on, wrapText(stringTable[loadingTextId], 1, 205), 1, 18, 161, 6);
				if (!awaitingAction)
				{
					drawText(painter_on, stringTable[2], 1, 120, 283, 3);
				}
				drawText(painter_on, bodyText, 4, 120, 272, 3);
				
				/* Progress bar */
				drawFrame(painter_on, 1077, 120, 296);
				// Same 0 to 1000 scale. Example: 400 reveals 90 of the 227 pixels.
				painter_on.setClip(7, 283, 227 * frameTime / 1000, 26);
				drawFrame(painter_on, 1078, 120, 296);
				painter_on.setClip(0, 0, 240, 320);
				
				// No left label while loading. When done, strings[5] is shown if continuing is
				// possible, otherwise strings[29].
				drawSoftkeys(painter_on, awaitingAction ? actionPending ? stringTable[5] : stringTable[29] : null, null, false);
			}
			
			/* Remove the graphics */
			painter.graphics = null;
		}
	}

	/**
	 * Moves each rain drop {x, y, length, colour, width} down by speed (16.16 pixels per second)
	 * over dt ms and draws it as a streak of its length, width pixels across. A drop whose streak has
	 * left the bottom is placed again above the top by spawnRainDrop with the same colour, width and
	 * length range.
	 */
	private static void drawRain(Painter painter, int dt, int[][] drops, int colour, int width, int baseLength, int lengthSpread, int speed)
	{
		for (int i = 0; i < drops.length; i++)
		{
			int[] drop = drops[i];
			drop[1] += speed / 1000 * dt;
			if (drop[1] - drop[2] >> 16 >= 320)
			{
				spawnRainDrop(drop, colour, width, baseLength, lengthSpread, true);
			}
			int x = drop[0] >> 16;
			int y = drop[1] >> 16;
			painter.setColor(drop[3]);
			painter.drawLine(x, y, x + drop[4], y - (drop[2] >> 16));
		}
	}
	
	/**
	 * Radar pixels for a 16.16 map coordinate: one pixel per map cell, the cell maths of
	 * gangAreaAt.
	 */
	private static int toRadar(int value)
	{
		return (value >> 16 >> tileShift) / 3;
	}
	
	/**
	 * Gang badge beside the radar: the background frame and the gang's icon at x, y, then one pip
	 * frame per gang level in a row to the right.
	 */
	private static void drawItemIcon(Painter painter, int icon, int x, int y, int background, int pip, int level)
	{
		drawFrame(painter, background, x, y);
		drawFrame(painter, icon, x, y);
		for (int i = 1; i <= level; i++)
		{
			drawFrame(painter, pip, x + i * getOpWidth(pip), y);
		}
	}
	
	/**
	 * Marks the actors that wait to be talked to (flag 8 without 1 or 2, as updateFrame opens
	 * activity 2 for them) as dots inside the radar circle of radius 27 at 43, 275.
	 */
	private static void drawRadarMarkers(Painter painter)
	{
		painter.setColor(16777215);
		for (int i = 0; i < sprites.length; i++)
		{
			Gangster actor = sprites[i];
			int dx = hudX + toRadar(actor.pose[0]) - 43;
			int dy = hudY + toRadar(actor.pose[1]) - 275;
			if (8 == (actor.flags & 11) && dx * dx + dy * dy <= 729)
			{
				painter.fillRect(42 + dx, 274 + dy, 3, 3);
			}
		}
	}
	
	/**
	 * The portrait dialog covers the bottom of the screen, so only the top cutscene bar is drawn
	 * while one is shown.
	 */
	private static boolean isTopBarOnly()
	{
		return hasMessageTitle();
	}
	
	/**
	 * The in-game menu, drawn in place of the hidden game view while it is open: the main menu's
	 * black, frame and list, with back on the right.
	 */
	private static void drawGameOverlay(Painter painter)
	{
		if (inMenu)
		{
			painter.setColor(0);
			painter.fillRect(0, 0, 240, 320);
			drawMenuFrame(painter);
			drawMenu(painter, 25, 36, 190, 273);
			drawSoftkeys(painter, stringTable[15], stringTable[10], false);
		}
	}
	
	/**
	 * Box in the panel colours behind the question text centred at 120, 186.
	 */
	private static void drawDialogBackground(Painter painter)
	{
		painter.setColor(7360138);
		painter.fillRect(20, 150, 200, 72);
		painter.setColor(5585770);
		painter.drawRect(20, 150, 200, 72);
	}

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
      synchronized(glyphWidths) {
         if(clearedCount < glyphWidths.length) {
            glyphWidths[clearedCount++] = key;
         }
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
      int i = 0;
      for(; i < clearedCount; i++) {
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
                     languageChosen = true;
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
                  for(int k = 0; k < levelParamSet.length; k++) {
                     if(k != 6 && k != 7) {
                        levelParamSet[k] = false;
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
                  hasSavedGame = true;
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
               // With letterboxActive set, mode handling is skipped and the key goes straight to the
               // player.
               if(!letterboxActive) {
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
                                    Gangster.selected.paletteVariant = item + 3 - 21;
                                    if(tier == 1 && findActiveQuest() == 26) {
                                       Gangster target;
                                       if((target = Gangster.selected) != null) {
                                          if(target.typeCode != 17 && target.typeCode != 16) {
                                             showScriptMessage(63);
                                          } else {
                                             addSpriteFlags(target.slot, 65792);
                                             removeSpriteFlags(15, 2048);
                                             showScriptMessage(62);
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
                                    if(!isMeleeWeapon(j) && scratch[links[j][0]] > 0) {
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
                           startRobberyBoard(focusIndex, candidate.slot);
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
                              showScriptMessage(11);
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
                              block[3] %= robberyItems[block[2]].length;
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
      // The dispatched keys leave the queue; a key pressed after the loop's last check stays for
      // the next pass.
      synchronized(glyphWidths) {
         clearedCount = Math.max(0, clearedCount - i);
         System.arraycopy(glyphWidths, i, glyphWidths, 0, clearedCount);
      }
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

   // The in-game menu: key 9 opens it, and while it is open it takes every key. Back (8 or 9) and
   // 32 close it; 33 leaves the game for the options screen as the main menu's 33 does; 44 shows
   // the help text in the in-game text panel; 34 shows page 66 over the game, whose answer sets
   // the screen back to 9 and, on yes, asks for the main menu. 50 does nothing.
   private static boolean handleSpecialKey(int key) {
      if(!inMenu) {
         return 9 == key && setSoundOn(true);
      }
      int item = handleMenuKey(key);
      if(-1 != item && 50 != item) {
         setSoundOn(false);
      }
      switch(item) {
      case 33:
         changeScreen(6, false);
         break;
      case 44:
         setText(stringTable[60], 1, 198, 192);
         confirmInput(true);
         break;
      case 34:
         message = stringTable[34];
         infoWidth = 66;
         infoHeight = 8;
         infoGap = 9;
         subtitleText = getText(infoWidth);
         layoutInfoText();
         gameState = 8;
         break;
      default:
         break;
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
      Gangster.currentWeapon = weapon;
      return true;
   }

   // Popup for an item that could not be taken.
   private static void showFailure() {
      queuePopup(stringTable[456]);
   }

    private static void clearFlags() {
        for (int i = 0; i < clearedFlags.length; i++) {
            clearedFlags[i] = false;
        }
        clearedCount = 0;
    }

    /** Repaints the canvas and waits for the paint to finish. */
    private static void repaintCanvas() {
        instance.repaint();
        // serviceRepaints blocks until the paint finishes, so state changed after this call can't
        // show up in that frame.
        instance.serviceRepaints();
    }

    /** Save current game state to RMS. */
    private static void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Field order here is the save record layout, starting with a constant first byte, so
            // a loader must read the same fields in the same order.
            dos.writeByte(29);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(goreOn);
            dos.writeBoolean(hasSavedGame);
            // writeUTF throws on a null playerName, and the catch below drops the whole save
            // without a trace.
            dos.writeUTF(playerName);
            dos.writeInt(cashAmount);
            dos.writeInt(playerLevel);
            dos.writeBoolean(profileFlag);
            dos.writeInt(cash);
            dos.writeInt(frame);
            dos.writeInt(healthValue);
            dos.writeInt(ammoValue);
            dos.writeInt(missionIndex);

            for (int i = 0; i < gangs.length; i++) {
                // writeByte keeps only the low 8 bits, so each value survives only within a byte's
                // range. gangPower must have at least gangs.length entries.
                dos.writeByte(gangPower[i]);
            }
            for (int i = 0; i < bodyGrid.length; i++) {
                // Only column 0 of each bodyGrid row is stored.
                dos.writeByte(bodyGrid[i][0]);
            }
            for (int i = 0; i < flagTable.length; i++) {
                dos.writeByte(scratch[i]);
                dos.writeBoolean(doneFlags[i]);
            }

            dos.writeByte(tier);
            dos.writeByte(cursorCol);
            dos.writeBoolean(tutorialChosen);
            // saveBuffer is written with no length prefix, so a reader must already know its size.
            dos.write(saveBuffer);

            // A null buffer is saved as length 0, so a reader always finds a length field here.
            if (sceneSnapshot == null) sceneSnapshot = new byte[0];
            // writeShort keeps only the low 16 bits of the length.
            dos.writeShort(sceneSnapshot.length);
            dos.write(sceneSnapshot);

            dos.writeInt(hoverIndex);
            dos.writeInt(garageCarPalette);

            dos.writeShort(visited.length);
            for (int i = 0; i < visited.length; i++) {
                dos.writeBoolean(visited[i]);
            }

            int[] ids = restoredIds;
            dos.writeShort(ids.length);
            for (int i = 0; i < ids.length; i++) {
                dos.writeInt(ids[i]);
            }

            byte[] saveData = baos.toByteArray();

            // The store holds this one record, id 1, which is overwritten in place, so a failed
            // write leaves the previous save.
            RecordStore rs = RecordStore.openRecordStore("saintsrow2", true);
            try {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, saveData, 0, saveData.length);
                } else {
                    rs.addRecord(saveData, 0, saveData.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception _e) {
        }
    }

    /** Get text string by index — uses the string table or TextTable. */
    private static String getText(int id) {
        // Ids inside the string table always win. Only other ids reach the special cases below.
        if (id >= 0 && id < stringTable.length) {
            return stringTable[id];
        }
        if (id == 1200) {
            return TrialMessages.warningTexts[bank];
        }
        if (id == 999) {
            return TrialMessages.moreGamesLabels[bank];
        }
        // Remaining ids index rows from 666, so 669 reads row 3. An id below 666 outside the
        // string table throws ArrayIndexOutOfBoundsException.
        return TrialMessages.trialButtonLabels[id - 666][bank];
    }

    /** Read app properties (GameLinkEnabled, Demo). */
    public static void readAppProperties() {
        String glEnabled = midlet.getAppProperty("GameLinkEnabled");
        // The match ignores case. The flag is only ever set here, never cleared.
        if (glEnabled != null && glEnabled.toUpperCase().equals("TRUE")) {
            gameLinkEnabled = true;
        }
        String demo = midlet.getAppProperty("Demo");
        if (demo != null && demo.toUpperCase().equals("TRUE")) {
            demoEnabled = true;
        }
    }

    /** Open URL using platformRequest. */
    private static boolean openPlatformUrl(String url) {
        try {
            // Any exception from platformRequest is reported as false.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops the timer and switches to screen 8 with text ids 669 and 667. */
    public static void resetGameState() {
        CountdownTimer.stop();
        message = "";
        // These fields are set before changeScreen so screen 8 finds them when it opens.
        infoWidth = 669;
        infoHeight = 667;
        infoGap = 11;
        changeScreen(8, false);
    }

    /** Starts the buy flow with the "BuyGameURL" app property. */
    private static void openBuyPage() {
        String url = midlet.getAppProperty("BuyGameURL");
        startBuyFlow(url);
    }

    /** Stores the buy URL and switches to screen 8 with text id 1200. */
    private static void startBuyFlow(String url) {
        buyUrl = url;
        message = "";
        infoWidth = 1200;
        infoHeight = 5;
        infoGap = 10;
        changeScreen(8, false);
    }

    /** Throws any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape undeclared. The return type allows
        // writing "throw rethrow(e)".
        throw (T) thrown;
    }

    private static void loadSounds(DataInputStream dis) {
        try {
            short s = dis.readShort();
            soundFiles = new String[s];
            soundTypes = new String[s];
            players = new Player[s];
            soundPriorities = new int[s];
            soundLoaded = new boolean[s];
            for (int i = 0; i < players.length; ++i) {
                new StringBuffer("Loading sound: ").append(i).toString();
                soundFiles[i] = dis.readUTF();
                soundTypes[i] = dis.readUTF();
                soundPriorities[i] = dis.readInt();
                soundLoaded[i] = dis.readBoolean();
                // sounds that are not released after playing are created up front
                if (!soundLoaded[i]) {
                    prepareSound(i);
                }
            }

        } catch (Exception e) {
        }
        stopSounds(true);
    }

    private static boolean prepareSound(int i) {
        if (null != players[i]) {
            return true;
        }
        // Slots with an empty file name or type never get a player and always report false.
        if (soundFiles[i].length() == 0 || soundTypes[i].length() == 0) {
            return false;
        }

        Player p = null;
        try {
            p = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + soundFiles[i]),
                    soundTypes[i]);
            p.addPlayerListener(instance);
            p.realize();
            VolumeControl vc = (VolumeControl) p.getControl("javax.microedition.media.control.VolumeControl");
            if (null != vc) {
                vc.setLevel(100);
            }
            players[i] = p;
            // Player.REALIZED is 200, so this accepts realized or later states. The player stays
            // in its slot even when this check fails.
            if (p.getState() >= 200) {
                return true;
            }

        } catch (Exception e) {
            // A player that failed before it was stored is closed rather than left open.
            if (null != p && p != players[i]) {
                p.close();
            }
        }
        return false;
    }

    private static void releaseSound(int i) {
        if (null == players[i]) {
            return;
        }

        try {
            // Close failures are ignored; the slot is emptied regardless.
            players[i].close();
        } catch (Exception ex) {
        }
        players[i] = null;
        new StringBuffer("Sound_Release: ").append(i).toString();
    }

    private static void stopSounds(boolean flag) {
        try {
            for (int i = 0; i < players.length; ++i) {
                Player player = players[i];
                if (null != player && !flag) {
                    player.stop();
                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }
                }
            }

        } catch (Exception exception) {
        }
    }

    static void playSound(int index) {
        // selectedIndex doubles as a busy flag: a call made while it is not -1 is dropped. It is
        // cleared at the end whatever happens, since every throwable is caught.
        if (selectedIndex != -1) {
            return;
        }
        selectedIndex = index;

        index = selectedIndex;

        // A sound starts only when nothing is playing or its priority is strictly higher than the
        // playing one's, so equal priority never interrupts.
        if (soundEnabled && index >= 0 && index < players.length
                && (-1 == findPlayingSound() || soundPriorities[index] > soundPriorities[findPlayingSound()])) {

            try {
                int cnt = 0;
                Player p;
                // keep at most a few players alive besides the one about to play
                for (int i = 0; i < players.length; ++i) {
                    // cnt counts occupied slots in index order, so the first three stay and every
                    // later one except the target is closed. Example: slots 0, 2, 5 and 7 are
                    // filled and index is 2, so slot 7 is released.
                    if (null != players[i] && ++cnt >= 4 && i != index) {
                        releaseSound(i);
                    }
                }
                if (prepareSound(index)) {
                    Player target = players[index];

                    for (int i = 0; i < players.length; ++i) {
                        p = players[i];
                        if (null != p && p != target) {
                            if (p.getState() == Player.STARTED) {
                                p.stop();
                            }
                            if (p.getState() == Player.PREFETCHED) {
                                p.deallocate();
                            }
                        }
                    }

                    target.setLoopCount(1);
                    target.prefetch();
                    target.setMediaTime(0L);
                    target.start();
                }
            } catch (Throwable ex) {
            }
        }
        selectedIndex = -1;
    }

    private static void stopAllSounds() {
        selectedIndex = -1;

        try {
            for (int i = 0; i < players.length; ++i) {
                Player p = players[i];
                if (null != p) {
                    if (p.getState() == Player.STARTED) {
                        p.stop();
                    }
                    if (p.getState() == Player.PREFETCHED) {
                        p.deallocate();
                    }
                }
            }

        } catch (MediaException ex) {
        }
    }

    private static int findPlayingSound() {
        // Scans downward, so with several started players the highest index wins, and playSound
        // compares priorities against that one.
        for (int i = players.length - 1; i >= 0; --i) {
            Player player = players[i];
            if (null != player && player.getState() == Player.STARTED) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isFirstSoundPlaying(int i) {
        Player p = players[0];
        if (null == p) {
            return false;
        }
        if (p.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player player, String s, Object obj) {
        if ("endOfMedia" == s) {
            try {
                player.stop();
            } catch (MediaException mediaexception) {
            }
        }
        // Only sounds flagged to be released after playing are closed here; the others keep their
        // player for reuse. A later "stopped" event for a closed player matches no slot, because
        // the slot was already nulled.
        if ("endOfMedia" == s || "stopped" == s) {
            for (int j = 0; j < soundLoaded.length; j++) {
                if (soundLoaded[j] && players[j] == player) {
                    releaseSound(j);
                    return;
                }
            }
        }
    }

    public static void vibrate(int duration) {
        if (vibrationOn) {
            display.vibrate(duration);
        }
    }

    private static void resetCounters() {
        healthValue = 0;
        ammoValue = 0;
        missionIndex = 0;
    }

    public static void addScore(int ammo) {
        queuePopup("$" + ammo);
        addToTotal(ammo);
    }

    private static void addToTotal(int i) {
        playerLevel += i;
        // playerLevel takes changes of either sign; ammoValue only accumulates gains.
        if (i > 0) {
            ammoValue += i;
        }
    }

    private static void subtractScore(int i) {
        reduceTotal(i);
        queuePopup("-$" + i);
    }

    private static void reduceTotal(int i) {
        // The subtraction is stored first and then clamped, so playerLevel never goes below 0.
        playerLevel = Math.max(playerLevel -= i, 0);
    }

    private static void loadGangs(DataInputStream dis) throws IOException {
        // Record layout is int, short, short, byte, int. Column 3 is the starting power restored
        // by resetGangs.
        gangPower = new int[(gangs = new int[dis.readShort()][5]).length];
        currentValues = new int[gangs.length];
        gangActive = new boolean[gangs.length];
        for (int i = 0; i < gangs.length; ++i) {
            gangs[i][0] = dis.readInt();
            gangs[i][1] = dis.readShort();
            gangs[i][2] = dis.readShort();
            gangs[i][3] = dis.readByte();
            gangs[i][4] = dis.readInt();
        }

        new StringBuffer("Gangs loaded: ").append(gangs.length).toString();
    }

    private static void resetGangs() {
        for (int i = 0; i < gangs.length; ++i) {
            gangPower[i] = gangs[i][3];
        }

        gangsDirty = false;
    }

    public static boolean addGangPower(int gang, int offset) {
        if (gang == -1 || gangsDirty) {
            return false;
        }

        // The result is clamped to 0..rates[gang]. The method returns true even when the value
        // ends unchanged.
        int newValue = Math.max(0, Math.min(rates[gang], gangPower[gang] + offset));

        gangPower[gang] = newValue;

        return true;
    }

    // gang area (0..4) under a fixed-point map position, or -1
    public static int gangAreaAt(int x, int y) {
        // Each area cell spans three tiles. Example: tileShift 4 and x 100 give 100>>4 = 6, which
        // is column 2.
        int col = (x >> tileShift) / 3;
        int row = (y >> tileShift) / 3;

        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return -1;
        }

        byte b = tileFlags[row * mapCols + col];
        // Flag values 4..8 map to gang 0..4; any other value means no gang.
        if (b >= 4 && b < 9) {
            return b - 4;
        } else {
            return -1;
        }
    }

    public static int getGangLevel(int gang) {
        if (gang == -1) {
            return 0;
        }
        for (int level = 0; level < gangLevelThresholds.length; ++level) {
            // The thresholds ascend, so the level is how many of them the power has reached, 0..5.
            // Example: 700000 passes 131072 and 655360 but not 1310720, giving level 2.
            if (gangPower[gang] < gangLevelThresholds[level]) {
                return level;
            }
        }

        return gangLevelThresholds.length;
    }

    private static boolean checkGangCondition(int nowArea, int nowOpen) {
        // Only area 5 is evaluated; every other area yields false.
        switch (nowArea) {
            case 5:
                int cur = 0;
                int tCur = 0;
                for (int s2 = 0; s2 < sprites.length; s2++) {
                    Gangster lq;
                    if ((lq = sprites[s2]).kind == nowOpen) {
                        if (lq.isEnabled()) {
                            cur++;
                        }
                        tCur++;
                    }
                }
                int m = 1;
                if (nowOpen != 6) {
                    // The required enabled count grows with the gang's share of its cap. Example:
                    // 4 sprites of the kind with power at half of rates[5] give m = 1 + 4/2 =
                    // 3. Kind 6 always needs just one.
                    m += tCur * gangPower[nowArea] / rates[nowArea];
                }
                if (cur >= m) {
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    public static void onGangChange(int before, int now) {
        // This fires only when leaving area 0. 163840 is 2.5 × 65536. Leaving to no area (-1)
        // instead credits gang 5 with 65536*6/5 = 78643.
        if (before != now && before == 0) {
            int p = 163840;
            if (now == -1) {
                now = 5;
                p = 65536 * 6 / 5;
            }
            addGangPower(now, p);
        }
    }

    private static void loadItems(DataInputStream dis) throws IOException {
        scratch = new int[(flagTable = new int[dis.readShort()][7]).length];
        doneFlags = new boolean[flagTable.length];
        for (int i = 0; i < flagTable.length; ++i) {
            flagTable[i][0] = dis.readInt();
            flagTable[i][1] = dis.readInt();
            flagTable[i][2] = dis.readInt();
            flagTable[i][3] = dis.readInt();
            flagTable[i][4] = dis.readInt();
            flagTable[i][5] = dis.readInt();
            flagTable[i][6] = dis.readShort();
        }

        new StringBuffer("Items loaded: ").append(flagTable.length).toString();
    }

    public static void resetItems() {
        for (int s = 0; s < flagTable.length; s++) {
            // Only items with column 0 equal to 0 are cleared; the others keep their count across
            // a reset.
            if (flagTable[s][0] == 0) {
                scratch[s] = 0;
            }
        }
        // Item 0 is set to 1 on every reset, whatever its column 0.
        scratch[0] = 1;

    }

    public static boolean addItem(int item, int count) {
        return addItemInternal(item, count, false);
    }

    private static boolean addItemInternal(int item, int count, boolean silent) {
        // stringTable is indexed before the zero check, so a bad column 4 throws even for count 0.
        new StringBuffer("Inc Item ").append(item).append("(").append(stringTable[flagTable[item][4]]).append(") ")
                .append(count).toString();

        if (0 == count) {
            return false;
        }

        int before = scratch[item];
        scratch[item] += count;
        scratch[item] = Math.max(scratch[item], 0);
        // The count is clamped to 0..column 3. Example: cap 10, holding 9, count 3 stores 10, yet
        // the message still reads "+3".
        scratch[item] = Math.min(scratch[item], flagTable[item][3]);

        // Items whose column 4 is 102 return right after the store, with no message, even when
        // nothing changed.
        if (flagTable[item][4] == 102) {
            return true;
        }

        int delta = Math.max(0, scratch[item] - before);
        // Only a gain that adds nothing is refused. A loss always reports, even when the count was
        // already 0.
        if (delta <= 0 && count > 0) {
            return false;
        }

        if (!silent) {
            mergeMessage(stringTable[flagTable[item][4]] + " " + (count > 0 ? "+" : "") + count);
        }
        return true;
    }

    private static boolean canUseItem(int id) {
        if (-1 == id) {
            return false;
        }
        // Items with column 0 equal to 1 cannot be used while health is at or above stats[2].
        if (1 == flagTable[id][0] && player.health >= player.stats[2]) {
            return false;
        }
        if (id != -1 && scratch[id] > 0) {
            return true;
        }
        return false;
    }

    private static void loadQuests(DataInputStream dis) throws IOException {
        // Column 0 holds the status (1 not started, 2 active, 4 finished). It is set by
        // resetQuests, not read here. isQuestStarted accepts anything above 1.
        bodyGrid = new int[dis.readShort()][7];
        for (int s = 0; s < bodyGrid.length; s++) {
            bodyGrid[s][1] = dis.readInt();
            bodyGrid[s][2] = dis.readBoolean() ? 1 : 0;
            bodyGrid[s][3] = dis.readShort();
            bodyGrid[s][4] = dis.readInt();
            bodyGrid[s][5] = dis.readInt();
            bodyGrid[s][6] = dis.readInt();
        }

        new StringBuffer("Quests loaded: ").append(bodyGrid.length).toString();
    }

    private static void resetQuests() {
        for (int s = 0; s < bodyGrid.length; s++) {
            bodyGrid[s][0] = 1;
        }

    }

    // rolls back to the last checkpoint quest before the most advanced started one
    private static void rollBackQuests() {
        // Finds the highest quest whose status is above 1.
        int s = bodyGrid.length - 1;
        for (; s >= 0 && !isQuestStarted(s); s--) {
        }
        // Once the last quest is finished, nothing is rolled back.
        if (!isQuestFinished(bodyGrid.length - 1)) {
            // Walks down resetting each quest to 1 and stops at the first one with a nonzero
            // checkpoint flag in column 2. That quest is reopened as active and supplies phase.
            // Requires such a quest at or below the highest started one; otherwise s reaches -1.
            for (; s >= 0; s--) {
                resetQuest(s);
                if (0 != bodyGrid[s][2]) {
                    break;
                }
            }

            tier = bodyGrid[s][6];
            bodyGrid[s][0] = 2;
        }
    }

    private static boolean activateQuest(int index) {
        // Only quests not yet started can be activated, so dispatchEvent runs once per activation.
        if (bodyGrid[index][0] >= 2) {
            return false;
        }
        new StringBuffer("Quest Activated: ").append(stringTable[bodyGrid[index][4]]).append(" #").append(index)
                .toString();

        bodyGrid[index][0] = 2;
        dispatchEvent(index);
        return true;
    }

    private static boolean resetQuest(int index) {
        if (!isQuestStarted(index)) {
            return false;
        }
        new StringBuffer("Quest Reseted: ").append(stringTable[bodyGrid[index][4]]).append("#").append(index)
                .toString();

        bodyGrid[index][0] = 1;
        return true;
    }

    private static boolean isQuestStarted(int index) {
        return 1 < bodyGrid[index][0];
    }

    private static boolean isQuestFinished(int index) {
        return 4 == bodyGrid[index][0];
    }

    private static int findActiveQuest() {
        for (int i = 0; i < bodyGrid.length; i++) {
            if (bodyGrid[i][0] == 2) {
                return i;
            }
        }

        return -1;
    }

    private static void failMission() {
        showVictoryMessage(false);
        setLimitPercent(5, -100);
        aggressive = true;
        setSpritesEnabled(true);
    }

    // Applies the first set of sprite flags for each quest that is started but not yet finished.
    private static void initStageFlagsA() {
        // Each block acts only when its quest is started but not finished, and the quests run in
        // ascending id order. An id with no block here, such as 5 or 10, gets nothing from this
        // method. Several quests can be open at once, so the same sprite can receive flag 2048
        // more than once in one pass.
        // Besides the sprite flags, quest 0 calls setGarageCellsBlocked, setGangPowerEnabled and setSpritesEnabled
        // with false and clears active. initStageFlagsB repeats these exact calls for quest 0, so
        // calling both methods makes them run twice.
        if (isQuestStarted(0)) {
            if (!isQuestFinished(0)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                setGarageCellsBlocked(false);
                setGangPowerEnabled(false);
                active = false;
                setSpritesEnabled(false);
            }
        }
        if (isQuestStarted(1)) {
            if (!isQuestFinished(1)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(2)) {
            if (!isQuestFinished(2)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(3)) {
            if (!isQuestFinished(3)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(4)) {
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
        if (isQuestStarted(6)) {
            if (!isQuestFinished(6)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(7)) {
            if (!isQuestFinished(7)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                // Quest 7 also re-checks the unit returned by findDrivenCar. A missing player and a
                // player whose slot lacks flag 256 both lead to applyResult(false) followed by
                // processStageEvent(7, true).
                Gangster player = findDrivenCar();
                if (player == null) {
                    showVictoryMessage(false);
                    processStageEvent(7, true);
                } else if (!hasSpriteFlags(player.slot, 256)) {
                    showVictoryMessage(false);
                    processStageEvent(7, true);
                }
            }
        }
        if (isQuestStarted(8)) {
            if (!isQuestFinished(8)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(9)) {
            if (!isQuestFinished(9)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(11)) {
            if (!isQuestFinished(11)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(12)) {
            if (!isQuestFinished(12)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(13)) {
            if (!isQuestFinished(13)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(14)) {
            if (!isQuestFinished(14)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(15)) {
            if (!isQuestFinished(15)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(16)) {
            if (!isQuestFinished(16)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(17)) {
            if (!isQuestFinished(17)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(18)) {
            if (!isQuestFinished(18)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(19)) {
            if (!isQuestFinished(19)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(20)) {
            if (!isQuestFinished(20)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(21)) {
            if (!isQuestFinished(21)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(22)) {
            if (!isQuestFinished(22)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(23)) {
            if (!isQuestFinished(23)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(24)) {
            if (!isQuestFinished(24)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(25)) {
            if (!isQuestFinished(25)) {
                // Quest 26 has no block later in this method, so activating it adds no flags in
                // this pass. initStageFlagsB tests both 25 and 26, so the result of calling both
                // depends on their order if completeQuest makes isQuestFinished(25) true.
                completeQuest(25);
                activateQuest(26);
            }
        }
        // Quests 27 to 29 flag only sprites 29 and 31, not 32 and 28.
        if (isQuestStarted(27)) {
            if (!isQuestFinished(27)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(28)) {
            if (!isQuestFinished(28)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(29)) {
            if (!isQuestFinished(29)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        // From here, quests 32, 33, 35, 37, 39, 46, 47, 64 and 65 flag all four sprites: 32, 28,
        // 29 and 31.
        if (isQuestStarted(32)) {
            if (!isQuestFinished(32)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(33)) {
            if (!isQuestFinished(33)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(35)) {
            if (!isQuestFinished(35)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(37)) {
            if (!isQuestFinished(37)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(39)) {
            if (!isQuestFinished(39)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(41)) {
            if (!isQuestFinished(41)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(42)) {
            if (!isQuestFinished(42)) {
                showVictoryMessage(false);
                processStageEvent(42, true);
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(43)) {
            if (!isQuestFinished(43)) {
                showVictoryMessage(false);
                processStageEvent(43, true);
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(44)) {
            if (!isQuestFinished(44)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(46)) {
            if (!isQuestFinished(46)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(47)) {
            if (!isQuestFinished(47)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(50)) {
            if (!isQuestFinished(50)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(51)) {
            if (!isQuestFinished(51)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(52)) {
            if (!isQuestFinished(52)) {
                // Quest 53 has no block here, so its activation has no effect in this pass.
                // initStageFlagsB tests both 52 and 53.
                completeQuest(52);
                activateQuest(53);
            }
        }
        if (isQuestStarted(54)) {
            if (!isQuestFinished(54)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(55)) {
            if (!isQuestFinished(55)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(56)) {
            if (!isQuestFinished(56)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(58)) {
            if (!isQuestFinished(58)) {
                showVictoryMessage(false);
                // The only stage event in this method called with false. Quests 4, 7, 42 and 43
                // pass true.
                processStageEvent(58, false);
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(60)) {
            if (!isQuestFinished(60)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(61)) {
            if (!isQuestFinished(61)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(62)) {
            if (!isQuestFinished(62)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(63)) {
            if (!isQuestFinished(63)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(64)) {
            if (!isQuestFinished(64)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(65)) {
            if (!isQuestFinished(65)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(68)) {
            if (!isQuestFinished(68)) {
                // As with 25 and 52, the follow-up quest 69 is not tested later here.
                // initStageFlagsB tests both 68 and 69.
                completeQuest(68);
                activateQuest(69);
            }
        }
        if (isQuestStarted(71)) {
            if (!isQuestFinished(71)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(72)) {
            if (!isQuestFinished(72)) {
                addSpriteFlags(32, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(74)) {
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
        if (isQuestStarted(78)) {
            if (!isQuestFinished(78)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(79)) {
            if (!isQuestFinished(79)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(80)) {
            if (!isQuestFinished(80)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(81)) {
            if (!isQuestFinished(81)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(82)) {
            if (!isQuestFinished(82)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(83)) {
            if (!isQuestFinished(83)) {
                addSpriteFlags(29, 2048);
                addSpriteFlags(31, 2048);
            }
        }
        if (isQuestStarted(84)) {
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
        if (isQuestStarted(0)) {
            if (!isQuestFinished(0)) {
                // Apart from its four sprite flags, the quest 0 block makes the same state calls
                // as in initStageFlagsA, in the same order.
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
                setGarageCellsBlocked(false);
                setGangPowerEnabled(false);
                active = false;
                setSpritesEnabled(false);
            }
        }
        if (isQuestStarted(1)) {
            if (!isQuestFinished(1)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(2)) {
            if (!isQuestFinished(2)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(6)) {
            if (!isQuestFinished(6)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(7)) {
            if (!isQuestFinished(7)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(8)) {
            if (!isQuestFinished(8)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(9)) {
            if (!isQuestFinished(9)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(11)) {
            if (!isQuestFinished(11)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(19)) {
            if (!isQuestFinished(19)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(23)) {
            if (!isQuestFinished(23)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(24)) {
            if (!isQuestFinished(24)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        // Quests 25 and 26 flag only sprites 30 and 29. In initStageFlagsA, quest 25 is completed
        // and 26 activated instead, so the outcome depends on which method runs first.
        if (isQuestStarted(25)) {
            if (!isQuestFinished(25)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(26)) {
            if (!isQuestFinished(26)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(27)) {
            if (!isQuestFinished(27)) {
                // Quest 28 has no block later in this method, so activating it adds no flags in
                // this pass. initStageFlagsA tests 27 and 28 with sprites 29 and 31.
                completeQuest(27);
                activateQuest(28);
            }
        }
        if (isQuestStarted(32)) {
            if (!isQuestFinished(32)) {
                // Quests 32 to 40 and 46 to 49 flag only sprites 27 and 28. Quests 41, 44 and 50
                // below use all four.
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(33)) {
            if (!isQuestFinished(33)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(35)) {
            if (!isQuestFinished(35)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(36)) {
            if (!isQuestFinished(36)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(37)) {
            if (!isQuestFinished(37)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(38)) {
            if (!isQuestFinished(38)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(39)) {
            if (!isQuestFinished(39)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(40)) {
            if (!isQuestFinished(40)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(41)) {
            if (!isQuestFinished(41)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(44)) {
            if (!isQuestFinished(44)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(46)) {
            if (!isQuestFinished(46)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(47)) {
            if (!isQuestFinished(47)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(48)) {
            if (!isQuestFinished(48)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(49)) {
            if (!isQuestFinished(49)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(50)) {
            if (!isQuestFinished(50)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(52)) {
            if (!isQuestFinished(52)) {
                // Quests 52 and 53 flag only 30 and 29. initStageFlagsA completes 52 and activates
                // 53 rather than flagging them.
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(53)) {
            if (!isQuestFinished(53)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(54)) {
            if (!isQuestFinished(54)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(56)) {
            if (!isQuestFinished(56)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(57)) {
            if (!isQuestFinished(57)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(61)) {
            if (!isQuestFinished(61)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(64)) {
            if (!isQuestFinished(64)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(65)) {
            if (!isQuestFinished(65)) {
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(66)) {
            if (!isQuestFinished(66)) {
                // Quest 67 is not tested anywhere in this method, so this activation has no effect
                // in the same pass.
                completeQuest(66);
                activateQuest(67);
            }
        }
        if (isQuestStarted(68)) {
            if (!isQuestFinished(68)) {
                // Quests 68 to 70 and 74 to 77 flag only sprites 30 and 29.
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(69)) {
            if (!isQuestFinished(69)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(70)) {
            if (!isQuestFinished(70)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(71)) {
            if (!isQuestFinished(71)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
                addSpriteFlags(27, 2048);
                addSpriteFlags(28, 2048);
            }
        }
        if (isQuestStarted(74)) {
            if (!isQuestFinished(74)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(75)) {
            if (!isQuestFinished(75)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(76)) {
            if (!isQuestFinished(76)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(77)) {
            if (!isQuestFinished(77)) {
                addSpriteFlags(30, 2048);
                addSpriteFlags(29, 2048);
            }
        }
        if (isQuestStarted(78)) {
            if (!isQuestFinished(78)) {
                // This is the last block, so nothing later in this pass sees quest 79 as
                // activated. initStageFlagsA tests both 78 and 79.
                completeQuest(78);
                activateQuest(79);
            }
        }
    }

    // Runs the scripted scene step of the active quest for the given part and time mark.
    private static void handleEventPhase4(final int p, final int n) {
        // The quest comes from findActiveQuest rather than a parameter, so the same (p, n) pair
        // means a different step under each quest. A mark with no case does nothing, so a step
        // runs only when n equals its listed mark exactly. Quests 29, 68, 80, 81, 83 and 84, and
        // any quest not listed, have no scripted steps here.
        switch (findActiveQuest()) {
            case 28: {
                switch (p) {
                    // Each part ends by calling stopThread with its own number, and a quest's last
                    // part calls completeQuest just before that. A part that opens with
                    // setCutscene(true) closes with setCutscene(false) at its final mark, so a
                    // new mark added after the closing one would run outside that state.
                    case 0: {
                        switch (n) {
                            case 0: {
                                showScriptMessage(64);
                                return;
                            }
                            case 500: {
                                // quest28Car must be non-null by this mark, because its slot is
                                // read directly.
                                attachSprite(38, GameCanvas.quest28Car.slot, 15);
                                return;
                            }
                            case 1000: {
                                setSpriteVisible(38, false);
                                setSpriteVisible(43, true);
                                addSpriteFlags(43, 12288);
                                addSpriteFlags(39, 4096);
                                addSpriteFlags(41, 2048);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (n) {
                            case 0: {
                                setCutscene(true);
                                focusSpriteAt(45, 200);
                                setSpriteVisible(39, true);
                                attachSprite(39, 44, 15);
                                return;
                            }
                            case 4000: {
                                showScriptMessage(65);
                                return;
                            }
                            case 5000: {
                                attachSprite(39, 43, 15);
                                return;
                            }
                            case 7000: {
                                setSpriteVisible(39, false);
                                setCutscene(false);
                                resetScroll();
                                completeQuest(28);
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 29: {
                return;
            }
            case 67: {
                switch (p) {
                    case 0: {
                        switch (n) {
                            case 0: {
                                removeSpriteFlags(61, 2048);
                                showScriptMessage(136);
                                return;
                            }
                            case 500: {
                                // quest67Car must be non-null by this mark, because both attach
                                // calls read its slot.
                                attachSprite(46, GameCanvas.quest67Car.slot, 15);
                                attachSprite(49, GameCanvas.quest67Car.slot, 15);
                                return;
                            }
                            case 1500: {
                                setSpriteVisible(46, false);
                                setSpriteVisible(49, false);
                                // The load step is set for 9 before trySelectWeapon(9) is called
                                // with the same number. The two numbers must match.
                                giveAmmo(9, 2);
                                Gangster.trySelectWeapon(9);
                                completeQuest(67);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 68: {
                return;
            }
            case 79: {
                switch (p) {
                    case 0: {
                        switch (n) {
                            case 0: {
                                setCutscene(true);
                                setSpriteVisible(50, true);
                                setSpriteVisible(51, true);
                                startActorRoute(50, 3276800);
                                startActorRoute(51, 3276800);
                                return;
                            }
                            case 1000: {
                                focusSpriteAt(55, 100);
                                return;
                            }
                            case 5000: {
                                setSpriteVisible(56, true);
                                setSpriteVisible(57, true);
                                setSpriteVisible(55, true);
                                setSpriteVisible(54, true);
                                setSpriteVisible(52, true);
                                setSpriteVisible(53, true);
                                addSpriteFlags(56, 4);
                                addSpriteFlags(57, 4);
                                addSpriteFlags(55, 4);
                                addSpriteFlags(54, 4);
                                addSpriteFlags(52, 4);
                                addSpriteFlags(53, 4);
                                // Sprites 56 and 57 are linked to 0, and the other four are each
                                // linked to one of 46, 49, 47 and 48. Those are the same four
                                // actors that get chained at the 6000 mark.
                                linkActors(56, 0);
                                linkActors(57, 0);
                                linkActors(55, 46);
                                linkActors(54, 49);
                                linkActors(52, 47);
                                linkActors(53, 48);
                                addSpriteFlags(50, 8192);
                                addSpriteFlags(51, 8192);
                                return;
                            }
                            case 6000: {
                                resetScroll();
                                showScriptMessage(155);
                                setLimitPercent(4, 80);
                                setCutscene(false);
                                setActorWeapon(46, 8);
                                setActorWeapon(49, 8);
                                setActorWeapon(47, 8);
                                setActorWeapon(48, 8);
                                removeSpriteFlags(46, 4096);
                                removeSpriteFlags(49, 4096);
                                removeSpriteFlags(47, 4096);
                                removeSpriteFlags(48, 4096);
                                // Each call attaches an actor to the one attached just before it,
                                // starting from 0. This gives the order 0, 46, 49, 47, 48.
                                // Changing one argument breaks the order for every actor after it.
                                attachActor(46, 0);
                                attachActor(49, 46);
                                attachActor(47, 49);
                                attachActor(48, 47);
                                setSpritesEnabled(false);
                                setSpriteVisible(29, false);
                                setSpriteVisible(30, false);
                                setSpriteVisible(28, false);
                                setSpriteVisible(27, false);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (n) {
                            case 2000: {
                                showScriptMessage(156);
                                return;
                            }
                            case 3000: {
                                completeQuest(79);
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 80:
            case 81: {
                return;
            }
            case 82: {
                switch (p) {
                    case 0: {
                        switch (n) {
                            case 0: {
                                setCutscene(true);
                                // aggressive stays false for the whole scene and is set back to
                                // true only at the end of part 4. If part 4 never reaches its 7000
                                // mark, the flag stays false.
                                GameCanvas.aggressive = false;
                                return;
                            }
                            case 1000: {
                                setSpriteVisible(74, true);
                                setSpriteVisible(76, true);
                                setSpriteVisible(75, true);
                                setActorWeapon(74, 4);
                                setActorWeapon(76, 4);
                                setActorWeapon(75, 4);
                                // Flag 256 added to sprite 0 here is removed again at the 65000
                                // mark of this part.
                                addSpriteFlags(0, 256);
                                focusSpriteAt(44, 150);
                                setSpritePosition(59, 508, 307);
                                return;
                            }
                            case 3000: {
                                showScriptMessage(159);
                                setSpritePosition(0, 514, 475);
                                Gangster.trySelectWeapon(12);
                                return;
                            }
                            case 5000: {
                                setCutscene(false);
                                switchScreen(9);
                                setLimitPercent(4, 80);
                                // The first arguments 1, 2 and 4 given to startThread match the
                                // part numbers handled below, and there is no part 3. Part 4 is
                                // started only at the 75000 mark, just before part 0 finishes.
                                startThread(1, 1000);
                                return;
                            }
                            case 10000: {
                                startThread(2, 1000);
                                return;
                            }
                            case 65000: {
                                removeSpriteFlags(0, 256);
                                return;
                            }
                            case 75000: {
                                // This replaces the value 9 set at the 5000 mark.
                                switchScreen(-1);
                                startThread(4, 1000);
                                stopThread(0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (n) {
                            case 2000: {
                                placeSprite(68, 339, 307);
                                // sprites[68] must already exist, because setupAs is called on it
                                // without a null check. The same holds for every sprites[...] call
                                // in this method.
                                sprites[68].setupAs(4);
                                setActorWeapon(68, 4);
                                setLimitPercent(4, 80);
                                attachSprite(68, 70, 15);
                                return;
                            }
                            case 6000: {
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (n) {
                            case 2000: {
                                placeSprite(69, 679, 307);
                                sprites[69].setupAs(4);
                                setActorWeapon(69, 4);
                                setLimitPercent(4, 80);
                                attachSprite(69, 64, 15);
                                return;
                            }
                            case 6000: {
                                stopThread(2);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 4: {
                        switch (n) {
                            case 0: {
                                setCutscene(true);
                                focusSpriteAt(39, 100);
                                setSpritePalette(39, 17);
                                setSpriteVisible(39, true);
                                setSpritePosition(39, 430, 175);
                                attachSprite(39, 59, 15);
                                setSpriteVisible(91, true);
                                rotateSprite(91, 180);
                                return;
                            }
                            case 2000: {
                                showScriptMessage(161);
                                return;
                            }
                            case 3000: {
                                setSpriteVisible(65, true);
                                setSpriteVisible(71, true);
                                startActorRoute(65, 7864320);
                                startActorRoute(71, 7864320);
                                setSpriteVisible(39, false);
                                setSpritePosition(0, 456, 666);
                                return;
                            }
                            case 5000: {
                                focusSpriteAt(0, 100);
                                return;
                            }
                            case 7000: {
                                showScriptMessage(160);
                                resetScroll();
                                setCutscene(false);
                                GameCanvas.aggressive = true;
                                completeQuest(82);
                                stopThread(4);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 83:
            case 84: {
                return;
            }
            case 85: {
                switch (p) {
                    // Quest 85 has no part 0, so its scripting begins at part 1. Part 2 runs
                    // without a setCutscene pair.
                    case 1: {
                        switch (n) {
                            case 0: {
                                setCutscene(true);
                                removeSpriteFlags(0, 256);
                                setSpriteVisible(72, false);
                                setSpriteVisible(73, false);
                                setSpriteVisible(82, true);
                                setSpriteVisible(83, true);
                                startActorRoute(82, 7864320);
                                startActorRoute(83, 7864320);
                                return;
                            }
                            case 1000: {
                                focusSpriteAt(82, 0);
                                focusSpriteAt(82, 100);
                                return;
                            }
                            case 8000: {
                                exitVehicleIfDriving();
                                showScriptMessage(163);
                                focusSpriteAt(0, 100);
                                return;
                            }
                            case 9000: {
                                // Six sprites are placed, set up and given value 5, using the same
                                // slots that quest 79 shows and links.
                                placeSprite(56, 2359, 1959);
                                placeSprite(57, 2400, 1999);
                                placeSprite(55, 2356, 2029);
                                placeSprite(54, 2400, 2071);
                                placeSprite(52, 2352, 2095);
                                placeSprite(53, 2388, 2121);
                                sprites[56].setupAs(4);
                                sprites[57].setupAs(4);
                                sprites[55].setupAs(4);
                                sprites[54].setupAs(4);
                                sprites[52].setupAs(4);
                                sprites[53].setupAs(4);
                                setActorWeapon(56, 5);
                                setActorWeapon(57, 5);
                                setActorWeapon(55, 5);
                                setActorWeapon(54, 5);
                                setActorWeapon(52, 5);
                                setActorWeapon(53, 5);
                                resetScroll();
                                setCutscene(false);
                                stopThread(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (n) {
                            case 0: {
                                setSpriteVisible(90, true);
                                startActorRoute(90, 7864320);
                                return;
                            }
                            case 6000: {
                                placeSprite(74, 2400, 1999);
                                placeSprite(76, 2356, 2029);
                                placeSprite(75, 2400, 2071);
                                sprites[74].setupAs(4);
                                sprites[76].setupAs(4);
                                sprites[75].setupAs(4);
                                setActorWeapon(74, 5);
                                setActorWeapon(76, 5);
                                setActorWeapon(75, 5);
                                stopThread(2);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 3: {
                        switch (n) {
                            case 0: {
                                setCutscene(true);
                                placeSprite(39, 2280, 1701);
                                setSpritePalette(39, 17);
                                setSpriteVisible(94, true);
                                setSpritePalette(94, 3);
                                rotateSprite(94, 135);
                                return;
                            }
                            case 1000: {
                                focusSpriteAt(39, 150);
                                return;
                            }
                            case 3000: {
                                showScriptMessage(164);
                                return;
                            }
                            case 4000: {
                                attachSprite(39, 94, 15);
                                return;
                            }
                            case 5000: {
                                focusSpriteAt(94, 150);
                                setSpriteVisible(39, false);
                                startActorRoute(94, 7864320);
                                return;
                            }
                            case 12000: {
                                showScriptMessage(165);
                                return;
                            }
                            case 13000: {
                                damageSprite(94, 1000);
                                return;
                            }
                            case 15000: {
                                showScriptMessage(166);
                                return;
                            }
                            case 16000: {
                                resetScroll();
                                setCutscene(false);
                                // This is the only applyResult(true) in this file. updateSprites
                                // always passes false.
                                showVictoryMessage(true);
                                completeQuest(85);
                                stopThread(3);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    // Re-applies the scene setup of every quest that is started but not yet finished.
    private static void updateSprites() {
        // Each check stands alone and they run in ascending quest order, so every quest in
        // progress gets its setup, and applyResult(false) may run several times in one call. Most
        // quests mark sprites 34 and 35 with flag 2048, while quests 28, 29, 66, 67 and 78 to 84
        // mark 32 and 33 instead. Only quest 0 also calls setGangPowerEnabled(false), clears active, disables
        // sprites and sets the vehicle state to false.
        if (isQuestStarted(0) && !isQuestFinished(0)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
            setGangPowerEnabled(false);
            GameCanvas.active = false;
            setSpritesEnabled(false);
            setGarageCellsBlocked(false);
        }
        if (isQuestStarted(1) && !isQuestFinished(1)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(2) && !isQuestFinished(2)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(3) && !isQuestFinished(3)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(4) && !isQuestFinished(4)) {
            showVictoryMessage(false);
            processStageEvent(4, true);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(6) && !isQuestFinished(6)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(7) && !isQuestFinished(7)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
            final Gangster player;
            // Quest 7 fails both when no player is found and when the player's slot lacks flag
            // 256. The null test has to come first, because player.slot is read only in the else
            // branch.
            if ((player = findDrivenCar()) == null) {
                showVictoryMessage(false);
                processStageEvent(7, true);
            } else if (!hasSpriteFlags(player.slot, 256)) {
                showVictoryMessage(false);
                processStageEvent(7, true);
            }
        }
        if (isQuestStarted(8) && !isQuestFinished(8)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(9) && !isQuestFinished(9)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(11) && !isQuestFinished(11)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(12) && !isQuestFinished(12)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(17) && !isQuestFinished(17)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(23) && !isQuestFinished(23)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(24) && !isQuestFinished(24)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(25) && !isQuestFinished(25)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(28) && !isQuestFinished(28)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(29) && !isQuestFinished(29)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        // A started quest 32 is completed at once and quest 33 is activated in its place. No check
        // for quest 33 appears in this method, so its setup is not applied in the same pass. The
        // same holds for 46 leading to 47 and for 64 leading to 65.
        if (isQuestStarted(32) && !isQuestFinished(32)) {
            completeQuest(32);
            activateQuest(33);
        }
        if (isQuestStarted(41) && !isQuestFinished(41)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(42) && !isQuestFinished(42)) {
            showVictoryMessage(false);
            processStageEvent(42, true);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(43) && !isQuestFinished(43)) {
            showVictoryMessage(false);
            processStageEvent(43, true);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(44) && !isQuestFinished(44)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(46) && !isQuestFinished(46)) {
            completeQuest(46);
            activateQuest(47);
        }
        if (isQuestStarted(50) && !isQuestFinished(50)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(51) && !isQuestFinished(51)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(52) && !isQuestFinished(52)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(54) && !isQuestFinished(54)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(55) && !isQuestFinished(55)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(56) && !isQuestFinished(56)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        // After the same failed result, this quest and quest 73 pass false to processStageEvent,
        // while quests 4, 42 and 43 pass true.
        if (isQuestStarted(58) && !isQuestFinished(58)) {
            showVictoryMessage(false);
            processStageEvent(58, false);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(60) && !isQuestFinished(60)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(61) && !isQuestFinished(61)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(62) && !isQuestFinished(62)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(63) && !isQuestFinished(63)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(64) && !isQuestFinished(64)) {
            completeQuest(64);
            activateQuest(65);
        }
        if (isQuestStarted(66) && !isQuestFinished(66)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(67) && !isQuestFinished(67)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(71) && !isQuestFinished(71)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(72) && !isQuestFinished(72)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(73) && !isQuestFinished(73)) {
            showVictoryMessage(false);
            processStageEvent(73, false);
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(74) && !isQuestFinished(74)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(75) && !isQuestFinished(75)) {
            addSpriteFlags(34, 2048);
            addSpriteFlags(35, 2048);
        }
        if (isQuestStarted(78) && !isQuestFinished(78)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(79) && !isQuestFinished(79)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(80) && !isQuestFinished(80)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(81) && !isQuestFinished(81)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(82) && !isQuestFinished(82)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(83) && !isQuestFinished(83)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
        if (isQuestStarted(84) && !isQuestFinished(84)) {
            addSpriteFlags(32, 2048);
            addSpriteFlags(33, 2048);
        }
    }

	/**
	 * Atualiza a logica da cena atual de acordo com o estado lido.
	 * 
	 * @param area Nao utilizado.
	 */
	private static void updateScene(int area) {
		int i;

		// A state with no case here leaves the scene unchanged on this call.
		switch (findActiveQuest()) {
		case 3: {
			// The marked car reaches destination 64: thread 0 plays the arrival.
			if (0 == tier && quest3Car != null && hasSpriteFlags(64, 2048) && isSpriteNear(quest3Car.slot, 64, 35)) {
				removeSpriteFlags(64, 2048);
				startThread(0, 500);
			}
			break;
		}

		case 33: {
			quest33Car = findDrivenCar();
			if (hasSpriteFlags(42, 2048) && hasSpriteFlags(42, 256)) {
				if (quest33Car != null) {
					if (isSpriteNear(quest33Car.slot, 42, 35)) {
						activateActor(quest33Car.slot);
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
				showScriptMessage(76);
				removeSpriteFlags(42, 2048);
				addSpriteFlags(43, 256);
				attachSprite(41, 43, 15);
				attachSprite(40, 43, 15);
				completeQuest(34);
			}
			break;
		}

		case 35: {
			if (quest35Car != null) {
				if (hasSpriteFlags(quest35Car.slot, 256)) {
					if (isSpriteNear(quest35Car.slot, 44, 400)) {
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
				if (quest36Car != null) {
					if (isSpriteNear(quest36Car.slot, 42, 35)) {
						activateActor(quest36Car.slot);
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
			if (quest38Car != null) {
				// The three checks run in order within one call, and each one sets flag 2048 on
				// the next sprite. A later step can therefore fire in the same update if its
				// sprite is already near.
				if (isSpriteNear(53, quest38Car.slot, 35)) {
					if (hasSpriteFlags(53, 2048)) {
						activateActor(quest38Car.slot);
						removeSpriteFlags(53, 2048);
						setLimitPercent(5, 30);
						setSpriteVisible(54, true);
						addSpriteFlags(54, 2048);
					}
				}
			}

			if (quest38Car != null) {
				if (isSpriteNear(54, quest38Car.slot, 35)) {
					if (hasSpriteFlags(54, 2048)) {
						activateActor(quest38Car.slot);
						removeSpriteFlags(54, 2048);
						setLimitPercent(5, 50);
						setSpriteVisible(55, true);
						addSpriteFlags(55, 2048);
					}
				}
			}

			if (quest38Car != null) {
				if (isSpriteNear(55, quest38Car.slot, 35)) {
					if (hasSpriteFlags(55, 2048)) {
						activateActor(quest38Car.slot);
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
					setSpritePalette(66, 6);
					startActorRoute(66, 7864320);
					addSpriteFlags(66, 256);
					focusSpriteAt(66, 200);
					removeSpriteFlags(58, 256);
				}
			}

			if (isSpriteNear(0, 61, 35)) {
				if (hasSpriteFlags(61, 2048)) {
					Gangster player;
					if ((player = findDrivenCar()) != null) {
						activateActor(player.slot);
					}
					showScriptMessage(83);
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
						setSpritePalette(64, 13);
						damageSprite(64, 59);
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
					damageSprite(64, 60);
				}
			}
			break;
		}

		case 40: {
			if (hasSpriteFlags(68, 256)) {
				if (isSpriteNear(0, 70, 200)) {
					startActorRoute(70, 7864320);
					startActorRoute(69, 7864320);
					startActorRoute(71, 7864320);
					removeSpriteFlags(68, 256);
					setMissionTimer(58000);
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
			if (quest47Car != null) {
				if (isSpriteNear(quest47Car.slot, 73, 35)) {
					if (hasSpriteFlags(73, 2048)) {
						activateActor(quest47Car.slot);
						completeQuest(47);
					}
				}
			}

			if (quest47Car != null) {
				if (isSpriteNear(quest47Car.slot, 73, 400)) {
					aggressive = false;
				}
			}
			// This runs after the quest47Car test, so when sprite 0 is not within 400 of sprite 73,
			// aggressive ends up true even if quest47Car is near.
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
					if (quest49Car != null) {
						activateActor(quest49Car.slot);
					}
					removeSpriteFlags(25, 2048);
					removeSpriteFlags(86, 4096);
					removeSpriteFlags(87, 4096);
					damageSprite(86, 170);
					damageSprite(87, 170);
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
			if (quest65Car != null) {
				if (isSpriteNear(quest65Car.slot, 42, 35)) {
					activateActor(quest65Car.slot);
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
			// count of 3 GameCanvas 6 ints.
			levelSpawns[index] = new int[dis.readShort() << 1];

			for (int i = 0; i < levelSpawns[index].length; i++) {
				levelSpawns[index][i] = dis.readInt();
			}
		}
	}

    // Rebuilds the object states of the current scene from the progress of its events
    private static void setupScene() {
        // Raised for the whole rebuild and lowered only as the last step, after lastIndex has
        // been updated.
        sceneRebuilding = true;
        for (int index = 0; index < scriptTimers.length; index++) {
            scriptTimers[index] = 0;
        }
        for (int index = 0; index < cooldowns.length; index++) {
            cooldowns[index] = 0;
        }
        // First pass: a fixed baseline per scene and event index. Each case runs whenever
        // bodyGrid has more entries than that index. Nothing in this pass checks whether the
        // event has been triggered or completed. Cases whose index is at or past bodyGrid.length
        // never run.
        for (int eventIndex = 0; eventIndex < bodyGrid.length; eventIndex++) {
            switch (tier) {
                case 0:
                    // Every inner case, including default, must end in continue, which moves to
                    // the next event index. An inner case ending without it would fall into the
                    // next inner case. An inner switch ending normally would fall through into the
                    // next scene's case of the outer switch.
                    switch (eventIndex) {
                        case 0:
                            gameOver = false;
                            menuOpen = true;
                            setSpriteVisible(82, false);
                            active = false;
                            setSpriteVisible(83, false);
                            setSpriteVisible(65, false);
                            continue;
                        case 1:
                            setSpriteVisible(40, true);
                            setSpriteVisible(41, true);
                            continue;
                        case 2:
                            setSpritePalette(26, 13);
                            addSpriteFlags(26, 4096);
                            setSpriteVisible(38, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(26, false);
                            setSpriteVisible(40, true);
                            setSpriteVisible(41, true);
                            continue;
                        case 3:
                            setSpritePalette(26, 13);
                            setSpriteVisible(26, false);
                            setSpriteVisible(1, false);
                            setSpriteVisible(38, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(55, true);
                            setSpriteVisible(64, false);
                            setSpritePalette(37, 16);
                            setSpritePalette(38, 16);
                            // setupAs indexes objects directly, so the scene's object array needs
                            // a non-null entry at each index used this way, or the call throws.
                            sprites[37].setupAs(3);
                            sprites[38].setupAs(3);
                            computeThreshold(5, 12);
                            computeThreshold(3, 12);
                            continue;
                        case 4:
                            setSpritePalette(26, 13);
                            setSpriteVisible(38, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(55, true);
                            setSpriteVisible(39, true);
                            setSpritePalette(37, 16);
                            setSpritePalette(38, 16);
                            sprites[37].setupAs(3);
                            sprites[38].setupAs(3);
                            continue;
                        case 6:
                            setSpritePalette(54, 16);
                            setSpriteVisible(54, false);
                            continue;
                        case 10:
                            setSpritePalette(26, 13);
                            setSpriteVisible(26, false);
                            continue;
                        case 11:
                            setSpriteVisible(85, false);
                            setSpriteVisible(60, false);
                            continue;
                        case 12:
                            setSpritePalette(26, 13);
                            continue;
                        case 17:
                            setSpritePalette(26, 13);
                            continue;
                        case 41:
                            rotateSprite(67, 180);
                            setSpriteVisible(75, false);
                            setSpriteVisible(74, false);
                            setSpriteVisible(77, false);
                            setSpriteVisible(76, false);
                            setSpriteVisible(63, false);
                            setSpriteVisible(69, false);
                            setSpriteVisible(70, false);
                            setSpriteVisible(72, false);
                            setSpriteVisible(71, false);
                            continue;
                        case 51:
                            setSpritePalette(15, 13);
                            addSpriteFlags(15, 4096);
                            setSpriteVisible(15, false);
                            continue;
                        case 58:
                            setSpriteVisible(79, false);
                            setSpriteVisible(78, false);
                            continue;
                        default:
                            continue;
                    }
                case 1:
                    switch (eventIndex) {
                        case 53:
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            setSpriteVisible(41, false);
                            setSpriteVisible(40, false);
                            setSpriteVisible(42, false);
                            setSpriteVisible(43, false);
                            setSpriteVisible(46, false);
                            continue;
                        case 69:
                            setSpriteVisible(6, false);
                            continue;
                        case 70:
                            setSpriteVisible(63, false);
                            setSpriteVisible(64, false);
                            setSpriteVisible(65, false);
                            setSpriteVisible(68, false);
                            setSpriteVisible(66, false);
                            setSpriteVisible(67, false);
                            setSpriteVisible(49, false);
                            setSpriteVisible(48, false);
                            setSpriteVisible(39, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpriteVisible(53, false);
                            setSpriteVisible(54, false);
                            setSpriteVisible(55, false);
                            setSpriteVisible(56, false);
                            setSpriteVisible(57, false);
                            setSpriteVisible(58, false);
                            setSpriteVisible(59, false);
                            continue;
                        case 75:
                            setSpriteVisible(77, false);
                            setSpritePalette(77, 13);
                            continue;
                        case 77:
                            setSpriteVisible(78, false);
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    switch (eventIndex) {
                        case 33:
                            setSpriteVisible(49, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpriteVisible(52, false);
                            setSpriteVisible(41, false);
                            setSpriteVisible(40, false);
                            continue;
                        case 34:
                            setSpriteVisible(43, false);
                            continue;
                        case 35:
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            setSpriteVisible(46, false);
                            setSpriteVisible(48, false);
                            setSpriteVisible(63, false);
                            continue;
                        case 37:
                            setSpriteVisible(19, false);
                            setSpriteVisible(9, false);
                            addSpriteFlags(19, 4096);
                            continue;
                        case 38:
                            setSpriteVisible(53, false);
                            setSpriteVisible(54, false);
                            setSpriteVisible(55, false);
                            continue;
                        case 39:
                            setSpriteVisible(56, false);
                            setSpriteVisible(58, false);
                            setSpriteVisible(60, false);
                            setSpriteVisible(59, false);
                            setSpriteVisible(64, false);
                            continue;
                        case 40:
                            setSpriteVisible(71, false);
                            setSpriteVisible(70, false);
                            setSpriteVisible(69, false);
                            continue;
                        case 47:
                            // This change depends on a different event. It applies only while
                            // event 44 is triggered but not yet completed.
                            if (isQuestStarted(44) && !isQuestFinished(44)) {
                                addSpriteFlags(34, 2048);
                                addSpriteFlags(35, 2048);
                            }
                            continue;
                        case 48:
                            setSpriteVisible(82, false);
                            setSpriteVisible(83, false);
                            setSpriteVisible(86, false);
                            setSpriteVisible(87, false);
                            continue;
                        case 49:
                            setSpriteVisible(92, false);
                            continue;
                        default:
                            continue;
                    }
                case 3:
                    switch (eventIndex) {
                        case 8:
                            setSpritePalette(47, 16);
                            setSpriteVisible(47, false);
                            addSpriteFlags(47, 4096);
                            continue;
                        case 9:
                            setSpritePalette(32, 9);
                            setSpriteVisible(32, false);
                            addSpriteFlags(32, 12288);
                            sprites[33].setupAs(3);
                            sprites[34].setupAs(3);
                            setSpriteVisible(33, false);
                            setSpriteVisible(34, false);
                            setSpritePalette(35, 9);
                            setSpriteVisible(35, false);
                            addSpriteFlags(35, 12288);
                            sprites[36].setupAs(3);
                            sprites[37].setupAs(3);
                            sprites[38].setupAs(3);
                            setSpriteVisible(36, false);
                            setSpriteVisible(37, false);
                            setSpriteVisible(38, false);
                            setSpritePalette(41, 9);
                            setSpriteVisible(41, false);
                            addSpriteFlags(41, 12288);
                            sprites[39].setupAs(3);
                            sprites[40].setupAs(3);
                            setSpriteVisible(39, false);
                            setSpriteVisible(40, false);
                            setSpritePalette(42, 9);
                            setSpriteVisible(42, false);
                            addSpriteFlags(42, 12288);
                            sprites[43].setupAs(3);
                            sprites[44].setupAs(3);
                            sprites[45].setupAs(3);
                            setSpriteVisible(43, false);
                            setSpriteVisible(44, false);
                            setSpriteVisible(45, false);
                            continue;
                        case 14:
                            setSpriteVisible(16, false);
                            setSpriteVisible(74, false);
                            continue;
                        case 19:
                            setSpriteVisible(49, false);
                            addSpriteFlags(49, 4096);
                            setSpritePalette(49, 13);
                            continue;
                        case 21:
                            setSpritePalette(51, 6);
                            setSpritePalette(52, 6);
                            setSpritePalette(53, 9);
                            setSpriteVisible(51, false);
                            setSpriteVisible(52, false);
                            setSpriteVisible(53, false);
                            sprites[59].setupAs(0);
                            sprites[60].setupAs(0);
                            sprites[61].setupAs(0);
                            setSpriteVisible(59, false);
                            setSpriteVisible(60, false);
                            setSpriteVisible(61, false);
                            continue;
                        case 30:
                            setSpriteVisible(77, false);
                            setSpriteVisible(87, false);
                            setSpriteVisible(86, false);
                            setSpritePalette(77, 9);
                            setSpritePalette(87, 9);
                            setSpritePalette(86, 9);
                            continue;
                        case 31:
                            setSpriteVisible(76, false);
                            continue;
                        default:
                            continue;
                    }
                case 4:
                    switch (eventIndex) {
                        case 28:
                            setSpriteVisible(38, false);
                            setSpriteVisible(39, false);
                            setSpriteVisible(43, false);
                            setSpritePalette(38, 13);
                            setSpritePalette(39, 16);
                            setSpritePalette(43, 9);
                            continue;
                        case 79:
                            sprites[46].setupAs(0);
                            sprites[49].setupAs(0);
                            sprites[47].setupAs(0);
                            sprites[48].setupAs(0);
                            setSpriteVisible(46, false);
                            setSpriteVisible(49, false);
                            setSpriteVisible(47, false);
                            setSpriteVisible(48, false);
                            addSpriteFlags(46, 4096);
                            addSpriteFlags(49, 4096);
                            addSpriteFlags(47, 4096);
                            addSpriteFlags(48, 4096);
                            sprites[56].setupAs(4);
                            sprites[57].setupAs(4);
                            sprites[55].setupAs(4);
                            sprites[54].setupAs(4);
                            sprites[52].setupAs(4);
                            sprites[53].setupAs(4);
                            setSpriteVisible(56, false);
                            setSpriteVisible(57, false);
                            setSpriteVisible(55, false);
                            setSpriteVisible(54, false);
                            setSpriteVisible(52, false);
                            setSpriteVisible(53, false);
                            setSpriteVisible(50, false);
                            setSpriteVisible(51, false);
                            setSpritePalette(50, 10);
                            setSpritePalette(51, 10);
                            continue;
                        case 80:
                            setSpriteVisible(59, false);
                            continue;
                        case 82:
                            setSpriteVisible(68, false);
                            setSpriteVisible(69, false);
                            setSpriteVisible(74, false);
                            setSpriteVisible(76, false);
                            setSpriteVisible(75, false);
                            sprites[74].setupAs(4);
                            sprites[76].setupAs(4);
                            sprites[75].setupAs(4);
                            setSpriteVisible(65, false);
                            setSpriteVisible(71, false);
                            setSpritePalette(65, 10);
                            setSpritePalette(71, 10);
                            setSpriteVisible(91, false);
                            continue;
                        case 83:
                            setSpriteVisible(91, false);
                            continue;
                        case 84:
                            setSpriteVisible(72, false);
                            setSpriteVisible(73, false);
                            continue;
                        case 85:
                            setSpriteVisible(82, false);
                            setSpriteVisible(83, false);
                            setSpriteVisible(90, false);
                            setSpriteVisible(94, false);
                            continue;
                        default:
                            continue;
                    }
                // Scenes other than 0 to 4 make no baseline changes in this pass.
                default:
                    break;
            }
        }
        // Second pass: replays every event's recorded state in index order. An event's triggered
        // effects run before its completed effects, so where both touch the same object the
        // completed effect wins. Where events overlap, a higher index overrides a lower one.
        for (int eventIndex = 0; eventIndex < bodyGrid.length; eventIndex++) {
            if (isQuestStarted(eventIndex)) {
                dispatchEvent(eventIndex);
            }
            if (isQuestFinished(eventIndex)) {
                runPhase(eventIndex);
            }
        }
        // After the replay, a hidden player is also routed through setGarageCellsBlocked(false), so
        // whatever that call adjusts matches the player's hidden state.
        if (!player.isEnabled()) {
            setGarageCellsBlocked(false);
        }
        // Third pass, per scene: events that are triggered but not yet completed get what they
        // need to resume mid-way. That can be extra object flags, a dialog restarted with controls
        // off, or an immediate hand-off to the next event.
        switch (tier) {
            case 0:
                // On the first visit to scene 0, event 0 starts if the tutorial has been seen,
                // otherwise event 1 starts. This runs after the replay loop, so this call never
                // applies the new event's triggered effects.
                if (!isQuestFinished(0) && !isQuestStarted(0)) {
                    if (tutorialChosen) {
                        activateQuest(0);
                    } else {
                        activateQuest(1);
                    }
                }
                if (isQuestStarted(7) && !isQuestFinished(7)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(8) && !isQuestFinished(8)) {
                    // With no selection, or a selected object lacking flag 256, event 8's dialog
                    // restarts with controls off. Only a selected object carrying that flag leads
                    // to flag 2048 on objects 51 and 52 instead. The null test must stay ahead of
                    // selected.id.
                    Gangster selected;
                    if ((selected = findDrivenCar()) == null) {
                        showVictoryMessage(false);
                        processStageEvent(8, false);
                    } else if (!hasSpriteFlags(selected.slot, 256)) {
                        showVictoryMessage(false);
                        processStageEvent(8, false);
                    } else {
                        addSpriteFlags(52, 2048);
                        addSpriteFlags(51, 2048);
                    }
                }
                if (isQuestStarted(9) && !isQuestFinished(9)) {
                    showVictoryMessage(false);
                    // Every dialog restarted in this method is preceded by
                    // showVictoryMessage(false). Keep the two calls together when adding a case.
                    processStageEvent(9, false);
                }
                if (isQuestStarted(13) && !isQuestFinished(13)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(14) && !isQuestFinished(14)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(15) && !isQuestFinished(15)) {
                    showVictoryMessage(false);
                    processStageEvent(15, false);
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                // Events such as 16 act as pass-through steps. If setup finds one in progress, it
                // is completed at once and its successor triggered, so a rebuild never resumes
                // inside it. The successor's triggered effects are not replayed in this call,
                // because the replay loop has already run.
                if (isQuestStarted(16) && !isQuestFinished(16)) {
                    completeQuest(16);
                    activateQuest(17);
                }
                if (isQuestStarted(18) && !isQuestFinished(18)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(19) && !isQuestFinished(19)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(20) && !isQuestFinished(20)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(21) && !isQuestFinished(21)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(22) && !isQuestFinished(22)) {
                    addSpriteFlags(52, 2048);
                    addSpriteFlags(51, 2048);
                }
                if (isQuestStarted(23) && !isQuestFinished(23)) {
                    completeQuest(23);
                    activateQuest(24);
                }
                if (isQuestStarted(25) && !isQuestFinished(25)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(26) && !isQuestFinished(26)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(27) && !isQuestFinished(27)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(30) && !isQuestFinished(30)) {
                    showVictoryMessage(false);
                    processStageEvent(30, false);
                }
                if (isQuestStarted(31) && !isQuestFinished(31)) {
                    showVictoryMessage(false);
                    processStageEvent(31, false);
                }
                if (isQuestStarted(32) && !isQuestFinished(32)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(33) && !isQuestFinished(33)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(35) && !isQuestFinished(35)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(36) && !isQuestFinished(36)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(37) && !isQuestFinished(37)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(38) && !isQuestFinished(38)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(39) && !isQuestFinished(39)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(40) && !isQuestFinished(40)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(46) && !isQuestFinished(46)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(47) && !isQuestFinished(47)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(48) && !isQuestFinished(48)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(49) && !isQuestFinished(49)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(50) && !isQuestFinished(50)) {
                    completeQuest(50);
                    activateQuest(51);
                }
                if (isQuestStarted(52) && !isQuestFinished(52)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(53) && !isQuestFinished(53)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(54) && !isQuestFinished(54)) {
                    completeQuest(54);
                    activateQuest(55);
                }
                if (isQuestStarted(64) && !isQuestFinished(64)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(65) && !isQuestFinished(65)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(66) && !isQuestFinished(66)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                }
                if (isQuestStarted(68) && !isQuestFinished(68)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(69) && !isQuestFinished(69)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(70) && !isQuestFinished(70)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(71) && !isQuestFinished(71)) {
                    completeQuest(71);
                    activateQuest(72);
                }
                if (isQuestStarted(74) && !isQuestFinished(74)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(75) && !isQuestFinished(75)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(76) && !isQuestFinished(76)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(77) && !isQuestFinished(77)) {
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(78) && !isQuestFinished(78)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(79) && !isQuestFinished(79)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(80) && !isQuestFinished(80)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(81) && !isQuestFinished(81)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(82) && !isQuestFinished(82)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(83) && !isQuestFinished(83)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                if (isQuestStarted(84) && !isQuestFinished(84)) {
                    addSpriteFlags(47, 2048);
                    addSpriteFlags(46, 2048);
                    addSpriteFlags(49, 2048);
                    addSpriteFlags(50, 2048);
                }
                break;
            case 1:
                // Scenes 1, 2 and 4 keep their in-progress handling in separate methods. Only
                // scenes 0, 3 and 5 are handled inline.
                initStageFlagsA();
                break;
            case 2:
                updateSprites();
                break;
            case 3:
                // While scene 3's event 0 is in progress, the player, inventory, hints and HUD are
                // all hidden together.
                if (isQuestStarted(0) && !isQuestFinished(0)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                    setGarageCellsBlocked(false);
                    setGangPowerEnabled(false);
                    active = false;
                    setSpritesEnabled(false);
                }
                if (isQuestStarted(1) && !isQuestFinished(1)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(2) && !isQuestFinished(2)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(3) && !isQuestFinished(3)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(4) && !isQuestFinished(4)) {
                    showVictoryMessage(false);
                    processStageEvent(4, true);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(6) && !isQuestFinished(6)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(7) && !isQuestFinished(7)) {
                    completeQuest(7);
                    activateQuest(8);
                }
                if (isQuestStarted(10) && !isQuestFinished(10)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(11) && !isQuestFinished(11)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(12) && !isQuestFinished(12)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(13) && !isQuestFinished(13)) {
                    completeQuest(13);
                    activateQuest(14);
                }
                if (isQuestStarted(16) && !isQuestFinished(16)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(17) && !isQuestFinished(17)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(18) && !isQuestFinished(18)) {
                    completeQuest(18);
                    activateQuest(19);
                }
                if (isQuestStarted(23) && !isQuestFinished(23)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(24) && !isQuestFinished(24)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(25) && !isQuestFinished(25)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(26) && !isQuestFinished(26)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(27) && !isQuestFinished(27)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(28) && !isQuestFinished(28)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(29) && !isQuestFinished(29)) {
                    completeQuest(29);
                    activateQuest(30);
                }
                if (isQuestStarted(33) && !isQuestFinished(33)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(35) && !isQuestFinished(35)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(36) && !isQuestFinished(36)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(37) && !isQuestFinished(37)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(38) && !isQuestFinished(38)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(39) && !isQuestFinished(39)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(40) && !isQuestFinished(40)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(41) && !isQuestFinished(41)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(42) && !isQuestFinished(42)) {
                    showVictoryMessage(false);
                    processStageEvent(42, true);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(43) && !isQuestFinished(43)) {
                    showVictoryMessage(false);
                    processStageEvent(43, true);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(44) && !isQuestFinished(44)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(50) && !isQuestFinished(50)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(51) && !isQuestFinished(51)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(54) && !isQuestFinished(54)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(56) && !isQuestFinished(56)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(58) && !isQuestFinished(58)) {
                    showVictoryMessage(false);
                    processStageEvent(58, false);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(60) && !isQuestFinished(60)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(61) && !isQuestFinished(61)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(62) && !isQuestFinished(62)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(63) && !isQuestFinished(63)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(71) && !isQuestFinished(71)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(72) && !isQuestFinished(72)) {
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                if (isQuestStarted(73) && !isQuestFinished(72)) {
                    showVictoryMessage(false);
                    processStageEvent(73, false);
                    addSpriteFlags(29, 2048);
                    addSpriteFlags(28, 2048);
                }
                break;
            case 4:
                initStageFlagsB();
                break;
            case 5:
                // Scene 5 always starts with aggressive off and objects 3 to 8 hidden, whatever
                // the event state.
                aggressive = false;
                setSpriteVisible(8, false);
                setSpriteVisible(7, false);
                setSpriteVisible(3, false);
                setSpriteVisible(4, false);
                setSpriteVisible(5, false);
                setSpriteVisible(6, false);
                // Restores the object carried in from the scene before. Its animation is set
                // first, then it is moved to (216, 129), given the saved flags and made visible
                // last.
                if (-1 != hoverIndex) {
                    Gangster saved;
                    setSpritePalette((saved = findObjectByTemplate(hoverIndex)).slot, garageCarPalette);
                    setSpritePosition(saved.slot, 216, 129);
                    addSpriteFlags(saved.slot, flags);
                    setSpriteVisible(saved.slot, true);
                }
                if (isQuestStarted(4) && !isQuestFinished(4)) {
                    showVictoryMessage(false);
                    processStageEvent(4, true);
                }
                if (isQuestStarted(8) && !isQuestFinished(8)) {
                    showVictoryMessage(false);
                    processStageEvent(8, true);
                }
                if (isQuestStarted(9) && !isQuestFinished(9)) {
                    showVictoryMessage(false);
                    processStageEvent(9, true);
                }
                if (isQuestStarted(31) && !isQuestFinished(31)) {
                    showVictoryMessage(false);
                    processStageEvent(31, false);
                }
                if (isQuestStarted(38) && !isQuestFinished(38)) {
                    showVictoryMessage(false);
                    processStageEvent(38, true);
                }
                if (isQuestStarted(42) && !isQuestFinished(42)) {
                    showVictoryMessage(false);
                    processStageEvent(42, true);
                }
                if (isQuestStarted(43) && !isQuestFinished(43)) {
                    showVictoryMessage(false);
                    processStageEvent(43, true);
                }
                if (isQuestStarted(40) && !isQuestFinished(40)) {
                    showVictoryMessage(false);
                    processStageEvent(40, true);
                }
                if (isQuestStarted(58) && !isQuestFinished(58)) {
                    showVictoryMessage(false);
                    processStageEvent(58, false);
                }
                break;
            default:
                break;
        }
        // lastIndex still names the scene being left here, because it is overwritten only
        // below. Coming back from scene 5 with levelParamSet[1] set, the marker goes to object 25
        // and is shown, and the player stays where earlier steps put it. Otherwise the player is
        // moved to object 24.
        switch (lastIndex) {
            case 5:
                {
                    if (levelParamSet[1]) {
                        Gangster target;
                        // A missing object 25 only skips positioning the marker. showMarker still
                        // runs either way.
                        if ((target = findObjectByTemplate(25)) != null) {
                            Gangster.selected.setPosition(target.posX, target.posY);
                            Gangster.selected.setHeading(102944);
                        }
                        showMarker();
                        break;
                    }
                    Gangster target;
                    // When object 24 is missing, the player keeps the position from earlier steps.
                    if ((target = findObjectByTemplate(24)) != null) {
                        player.setPosition(target.posX, target.posY);
                    }
                    break;
                }
            default:
                break;
        }
        // Must stay after the switch on lastIndex. If moved earlier, that switch would see the
        // current scene instead of the one being left.
        lastIndex = tier;
        sceneRebuilding = false;
    }

    // Shows the marker object that setupScene has just placed on coming back from scene 5.
    private static void showMarker() {
        Gangster.selected.setEnabled(true);
    }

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
                        // and findDrivenCar() is consulted only when that level is 0. menuOpen is
                        // cleared in the first two branches only. The middle branch leaves the
                        // muted state untouched.
                        if (getGangLevel(5) != 0) {
                            setGangPowerEnabled(true);
                            menuOpen = false;
                            setSpriteVisible(82, true);
                            // The first branch removes flag 2048 from sprite 45, and the second
                            // adds it. The third branch leaves sprite 45's flags unchanged.
                            removeSpriteFlags(45, 2048);
                            addSpriteFlags(82, 256);
                        } else if (findDrivenCar() != null) {
                            menuOpen = false;
                            addSpriteFlags(45, 2048);
                        } else {
                            setGangPowerEnabled(false);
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
                            // Zeroes the scriptTimers entry with the same index as the timer armed
                            // next. Events 41, 44, 51, 56, 61 and phase 3's event 19 do the same.
                            scriptTimers[0] = 0;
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
                        scriptTimers[1] = 0;
                        inShop = true;
                        setTimer(1, 5000);
                        break;

                    case 3:
                        if (isQuestFinished(3)) {
                            break;
                        }
                        setSpriteVisible(64, true);
                        addSpriteFlags(64, 2048);
                        quest3Car = findDrivenCar();
                        // The null test must stay first. The || short-circuits, so quest3Car.slot is
                        // read only for a non-null player; swapping the operands would throw a
                        // NullPointerException. A missing player and a player without bit 65536
                        // both take this branch.
                        if (quest3Car == null || !hasSpriteFlags(quest3Car.slot, 65536)) {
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
                        awardCash(100);
                        setTimer(1, 2000);
                        selectedRow = 0;
                        break;

                    case 6:
                        if (!isQuestFinished(6)) {
                            setTimer(4, 5000);
                            inShop = true;
                        }
                        // The quest6Car lookup and both computeThreshold calls run even when quest 6
                        // is finished; only the timer and inShop are skipped. quest6Car is never
                        // null afterwards, because sprites[60] stands in.
                        quest6Car = findDrivenCar();
                        if (quest6Car == null) {
                            quest6Car = sprites[60];
                        }
                        computeThreshold(5, 5);
                        computeThreshold(3, 5);
                        break;

                    case 7:
                        if (isQuestFinished(7)) {
                            break;
                        }
                        // Pattern shared by many cases below. If findDrivenCar() returns null, a
                        // fixed sprite stands in and processStageEvent(code, true) runs. If it
                        // returns a sprite whose slot lacks flag 256, processStageEvent(code,
                        // true) also runs. Only a sprite carrying flag 256 reaches the success
                        // steps.
                        quest7Car = findDrivenCar();
                        if (quest7Car == null) {
                            processStageEvent(7, true);
                            quest7Car = sprites[60];
                            break;
                        }
                        if (hasSpriteFlags(quest7Car.slot, 256)) {
                            showScriptMessage(17);
                            showScriptMessage(16);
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
                        setSpritePalette(85, 9);
                        // 4100 is 4096 + 4, so both bits are set in one call. Likewise 4108 is
                        // 4096 + 8 + 4, 12288 is 8192 + 4096, 8196 is 8192 + 4, 2304 is 2048 +
                        // 256, 4356 is 4096 + 256 + 4, 16396 is 16384 + 8 + 4 and 65540 is 65536 +
                        // 4.
                        addSpriteFlags(85, 4100);
                        showScriptMessage(30);
                        break;

                    case 12:
                        if (isQuestFinished(12)) {
                            break;
                        }
                        showScriptMessage(31);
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
                        quest12Car = findDrivenCar();
                        if (quest12Car != null) {
                            if (hasSpriteFlags(quest12Car.slot, 256)) {
                                break;
                            }
                            processStageEvent(12, true);
                            break;
                        }
                        processStageEvent(12, true);
                        quest12Car = sprites[85];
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
                        showScriptMessage(32);
                        quest13Car = findDrivenCar();
                        if (quest13Car == null || !hasSpriteFlags(quest13Car.slot, 256)) {
                            processStageEvent(13, true);
                        }
                        break;

                    case 17:
                        if (isQuestFinished(17)) {
                            break;
                        }
                        showScriptMessage(36);
                        setSpriteVisible(51, false);
                        setSpriteVisible(52, false);
                        setSpriteVisible(50, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(49, false);
                        setSpriteVisible(47, false);
                        setSpriteVisible(46, false);
                        quest17Car = findDrivenCar();
                        // Unlike most cases, a found sprite that lacks flag 256 is also replaced,
                        // by sprites[29]. So after a failure quest17Car never holds the
                        // findDrivenCar() result.
                        if (quest17Car == null || !hasSpriteFlags(quest17Car.slot, 256)) {
                            quest17Car = sprites[29];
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
                        showScriptMessage(54);
                        addSpriteFlags(49, 2048);
                        addSpriteFlags(50, 2048);
                        break;

                    case 41:
                        if (isQuestFinished(41)) {
                            break;
                        }
                        // Clears scriptTimers entries 0 to 2 but arms only timer 0.
                        scriptTimers[0] = 0;
                        scriptTimers[1] = 0;
                        scriptTimers[2] = 0;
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
                        // Tests the fixed sprite 63 instead of a findDrivenCar() result, and flag 4
                        // rather than 256 decides the outcome.
                        if (hasSpriteFlags(63, 4)) {
                            showScriptMessage(87);
                            break;
                        }
                        processStageEvent(42, true);
                        break;

                    case 43:
                        if (isQuestFinished(43)) {
                            break;
                        }
                        showScriptMessage(88);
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
                        scriptTimers[0] = 0;
                        setTimer(0, 5000);
                        break;

                    case 45:
                        if (isQuestFinished(45)) {
                            break;
                        }
                        showScriptMessage(95);
                        addSpriteFlags(28, 2048);
                        break;

                    case 46:
                        if (isQuestFinished(46)) {
                            break;
                        }
                        showScriptMessage(96);
                        setLimitPercent(2, -100);
                        addSpriteFlags(47, 2048);
                        addSpriteFlags(46, 2048);
                        quest46Car = findDrivenCar();
                        if (quest46Car == null) {
                            processStageEvent(46, true);
                        }
                        break;

                    case 51:
                        if (isQuestFinished(51)) {
                            break;
                        }
                        setSpriteVisible(15, true);
                        inShop = true;
                        scriptTimers[0] = 0;
                        setTimer(0, 5000);
                        break;

                    case 52:
                        if (isQuestFinished(52)) {
                            break;
                        }
                        showScriptMessage(104);
                        addSpriteFlags(49, 2048);
                        addSpriteFlags(50, 2048);
                        break;

                    case 55:
                        if (isQuestFinished(55)) {
                            break;
                        }
                        addSpriteFlags(66, 2048);
                        setSpriteVisible(15, true);
                        showScriptMessage(107);
                        break;

                    case 56:
                        if (isQuestFinished(56)) {
                            break;
                        }
                        setSpritePalette(31, 6);
                        rotateSprite(31, 90);
                        setSpriteVisible(31, true);
                        setSpriteVisible(15, true);
                        addSpriteFlags(31, 12288);
                        inShop = true;
                        scriptTimers[2] = 0;
                        setTimer(2, 5000);
                        break;

                    case 57:
                        if (isQuestFinished(57)) {
                            break;
                        }
                        showScriptMessage(114);
                        addSpriteFlags(31, 4);
                        removeSpriteFlags(31, 8192);
                        break;

                    case 58:
                        if (isQuestFinished(58)) {
                            break;
                        }
                        setSpriteVisible(79, true);
                        setSpriteVisible(78, true);
                        setSpritePalette(79, 5);
                        damageSprite(78, 200);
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
                        showScriptMessage(120);
                        showScriptMessage(116);
                        // Cleared before the player check, so every branch below leaves
                        // marked false.
                        marked = false;
                        quest60Car = findDrivenCar();
                        if (quest60Car == null) {
                            quest60Car = sprites[79];
                            processStageEvent(60, true);
                            break;
                        }
                        if (!hasSpriteFlags(quest60Car.slot, 256)) {
                            processStageEvent(60, true);
                        }
                        break;

                    case 61:
                        if (isQuestFinished(61)) {
                            break;
                        }
                        setSpriteVisible(15, true);
                        inShop = true;
                        scriptTimers[0] = 0;
                        setTimer(0, 5000);
                        break;

                    case 62:
                        if (isQuestFinished(62)) {
                            break;
                        }
                        showScriptMessage(124);
                        placeSprite(60, 3065, 1185);
                        setSpritePalette(60, 6);
                        addSpriteFlags(60, 4);
                        break;

                    case 63:
                        if (isQuestFinished(63)) {
                            break;
                        }
                        quest63Car = findDrivenCar();
                        if (quest63Car == null) {
                            processStageEvent(63, true);
                            quest63Car = sprites[60];
                            break;
                        }
                        if (hasSpriteFlags(quest63Car.slot, 256)) {
                            placeSprite(26, 1336, 990);
                            placeSprite(54, 1275, 988);
                            setSpritePalette(26, 13);
                            setSpritePalette(54, 13);
                            addSpriteFlags(26, 4096);
                            addSpriteFlags(54, 4096);
                            showScriptMessage(133);
                            showScriptMessage(125);
                            addSpriteFlags(81, 2048);
                            break;
                        }
                        processStageEvent(63, true);
                        break;

                    case 64:
                        if (isQuestFinished(64)) {
                            break;
                        }
                        quest64Car = findDrivenCar();
                        if (quest64Car == null) {
                            processStageEvent(64, true);
                            quest64Car = sprites[60];
                            break;
                        }
                        if (hasSpriteFlags(quest64Car.slot, 256)) {
                            showScriptMessage(126);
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
                        quest73Car = findDrivenCar();
                        // On failure this case does not call processStageEvent. It moves sprite 60
                        // to 1671, 274, shows it, hides sprite 85, and points quest73Car at
                        // sprites[60] even if a player was found.
                        if (quest73Car == null || !hasSpriteFlags(quest73Car.slot, 256)) {
                            showScriptMessage(144);
                            placeSprite(60, 1671, 274);
                            setSpriteVisible(60, true);
                            setSpriteVisible(85, false);
                            setSpritePalette(60, 5);
                            rotateSprite(60, 180);
                            addSpriteFlags(60, 4100);
                            quest73Car = sprites[60];
                            break;
                        }
                        addSpriteFlags(66, 2048);
                        break;

                    case 74:
                        if (isQuestFinished(74)) {
                            break;
                        }
                        showScriptMessage(145);
                        addSpriteFlags(49, 2048);
                        addSpriteFlags(50, 2048);
                        // Sprites are disabled before the player check, so both outcomes leave
                        // them disabled. Event 75 in phase 1 enables them again.
                        setSpritesEnabled(false);
                        quest74Car = findDrivenCar();
                        if (quest74Car == null || !hasSpriteFlags(quest74Car.slot, 256)) {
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
                            quest26Car = findDrivenCar();
                            // The success path needs a player with typeCode 16 or 17 and paletteVariant
                            // exactly 3. A null player short-circuits into the other branch before
                            // any field is read.
                            if (quest26Car == null || (quest26Car.typeCode != 16 && quest26Car.typeCode != 17) || quest26Car.paletteVariant != 3) {
                                addSpriteFlags(15, 2048);
                                showScriptMessage(55);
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
                        quest27Car = findDrivenCar();
                        if (quest27Car == null) {
                            processStageEvent(27, true);
                            quest27Car = getSprite(44);
                            break;
                        }
                        if (hasSpriteFlags(quest27Car.slot, 256)) {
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
                        showScriptMessage(105);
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
                        setSpritePalette(44, 7);
                        setSpritePalette(45, 7);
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
                        showScriptMessage(106);
                        addSpriteFlags(32, 2048);
                        addSpriteFlags(28, 2048);
                        break;

                    case 69:
                        if (questFinished(69)) {
                            break;
                        }
                        quest69Car = findDrivenCar();
                        if (quest69Car == null) {
                            processStageEvent(69, true);
                            quest69Car = getSprite(44);
                            break;
                        }
                        if (hasSpriteFlags(quest69Car.slot, 256)) {
                            setSpritePalette(6, 6);
                            rotateSprite(6, 270);
                            setSpriteVisible(6, true);
                            getSprite(6).setupAs(0);
                            // Palette 6 is set again after setupAs(0), so the sprite ends with
                            // palette 6 whatever setupAs does to it.
                            setSpritePalette(6, 6);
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
                        quest70Car = findDrivenCar();
                        if (quest70Car == null) {
                            processStageEvent(70, true);
                            quest70Car = getSprite(44);
                            break;
                        }
                        if (hasSpriteFlags(quest70Car.slot, 256)) {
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
                        showScriptMessage(142);
                        addSpriteFlags(32, 2048);
                        addSpriteFlags(28, 2048);
                        break;

                    case 75:
                        if (questFinished(75)) {
                            break;
                        }
                        addSpriteFlags(74, 2048);
                        setSpritesEnabled(true);
                        quest75Car = findDrivenCar();
                        // A found sprite with flag 256 needs nothing more, because sprites were
                        // already re-enabled above. In every other outcome processStageEvent(75,
                        // true) runs.
                        if (quest75Car != null) {
                            if (hasSpriteFlags(quest75Car.slot, 256)) {
                                break;
                            }
                            processStageEvent(75, true);
                        } else {
                            quest75Car = getSprite(44);
                            processStageEvent(75, true);
                        }
                        break;

                    case 76:
                        if (questFinished(76)) {
                            break;
                        }
                        quest76Car = findDrivenCar();
                        // There is no fallback sprite here, so quest76Car stays null when no
                        // player is found.
                        if (quest76Car == null || !hasSpriteFlags(quest76Car.slot, 256)) {
                            processStageEvent(76, true);
                            break;
                        }
                        setLimitPercent(5, 70);
                        addSpriteFlags(34, 2048);
                        showScriptMessage(146);
                        break;

                    case 77:
                        if (questFinished(77)) {
                            break;
                        }
                        showScriptMessage(147);
                        setSpritePalette(78, 7);
                        setSpriteVisible(78, true);
                        // 4587520 is 70 << 16.
                        startActorRoute(78, 4587520);
                        damageSprite(78, 200);
                        addSpriteFlags(78, 4);
                        quest77Car = findDrivenCar();
                        if (quest77Car == null || !hasSpriteFlags(quest77Car.slot, 256)) {
                            processStageEvent(77, true);
                        }
                        break;

                    case 78:
                        if (questFinished(78)) {
                            break;
                        }
                        showScriptMessage(152);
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
                        showScriptMessage(71);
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
                        showScriptMessage(72);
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
                        quest35Car = findDrivenCar();
                        if (quest35Car == null || !hasSpriteFlags(quest35Car.slot, 256)) {
                            processStageEvent(35, true);
                        }
                        break;

                    case 36:
                        if (questFinished(36)) {
                            break;
                        }
                        quest36Car = findDrivenCar();
                        if (quest36Car == null) {
                            processStageEvent(36, true);
                            break;
                        }
                        if (hasSpriteFlags(quest36Car.slot, 256)) {
                            showScriptMessage(74);
                            addSpriteFlags(42, 2048);
                            break;
                        }
                        processStageEvent(36, true);
                        break;

                    case 37:
                        if (questFinished(37)) {
                            break;
                        }
                        showScriptMessage(78);
                        setSpritePalette(19, 13);
                        setSpriteVisible(19, true);
                        setSpritePalette(9, 6);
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
                        quest38Car = findDrivenCar();
                        if (quest38Car == null) {
                            processStageEvent(38, true);
                            quest38Car = getSprite(9);
                            break;
                        }
                        if (hasSpriteFlags(quest38Car.slot, 256)) {
                            showScriptMessage(79);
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
                        showScriptMessage(81);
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
                        showScriptMessage(84);
                        showScriptMessage(82);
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
                        showScriptMessage(97);
                        quest47Car = findDrivenCar();
                        if (quest47Car == null) {
                            processStageEvent(47, true);
                        } else {
                            // Marks the found sprite with bit 65536, the bit that event 3 in phase
                            // 0 requires on the player's slot.
                            addSpriteFlags(quest47Car.slot, 65536);
                        }
                        break;

                    case 48:
                        if (questFinished(48)) {
                            break;
                        }
                        quest48Car = findDrivenCar();
                        if (quest48Car == null) {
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
                        quest49Car = findDrivenCar();
                        // There is no fallback sprite and no flag test. Any found player gets the
                        // full placement below, and quest49Car stays null otherwise.
                        if (quest49Car == null) {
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
                        setActorWeapon(82, 15);
                        setActorWeapon(83, 15);
                        setActorWeapon(19, 15);
                        addSpriteFlags(82, 4096);
                        addSpriteFlags(83, 4096);
                        addSpriteFlags(19, 4096);
                        break;

                    case 50:
                        if (questFinished(50)) {
                            break;
                        }
                        showScriptMessage(102);
                        addSpriteFlags(34, 2048);
                        addSpriteFlags(35, 2048);
                        break;

                    case 65:
                        if (questFinished(65)) {
                            break;
                        }
                        quest65Car = findDrivenCar();
                        if (quest65Car == null) {
                            processStageEvent(65, true);
                            quest65Car = getSprite(56);
                            break;
                        }
                        if (hasSpriteFlags(quest65Car.slot, 256)) {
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
                        quest66Car = findDrivenCar();
                        if (quest66Car == null) {
                            processStageEvent(66, true);
                            quest66Car = getSprite(56);
                            break;
                        }
                        if (hasSpriteFlags(quest66Car.slot, 256)) {
                            showScriptMessage(128);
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
                        quest8Car = findDrivenCar();
                        if (quest8Car != null) {
                            // Reset only when a player is found. When findDrivenCar() returns null,
                            // bossDefeated keeps its previous value.
                            bossDefeated = false;
                            if (!hasSpriteFlags(quest8Car.slot, 256)) {
                                processStageEvent(8, true);
                                break;
                            }
                            setTimer(1, 2000);
                            addSpriteFlags(58, 2048);
                            break;
                        }
                        processStageEvent(8, true);
                        quest8Car = sprites[77];
                        break;

                    case 9:
                        if (isQuestFinished(9)) {
                            break;
                        }
                        introTimer = 0;
                        allyLost = false;
                        quest9Car = findDrivenCar();
                        if (quest9Car != null) {
                            if (!hasSpriteFlags(quest9Car.slot, 256)) {
                                processStageEvent(9, true);
                                break;
                            }
                            setSpriteVisible(28, false);
                            setSpriteVisible(29, false);
                            setSpriteVisible(32, true);
                            setSpriteVisible(41, true);
                            addSpriteFlags(32, 4);
                            addSpriteFlags(41, 4);
                            endSpritePath(47, false);
                            addSpriteFlags(47, 4);
                            showScriptMessage(22);
                            break;
                        }
                        processStageEvent(9, true);
                        quest9Car = sprites[77];
                        break;

                    case 14:
                        if (isQuestFinished(14)) {
                            break;
                        }
                        quest14Car = findDrivenCar();
                        if (quest14Car != null) {
                            if (hasSpriteFlags(quest14Car.slot, 256)) {
                                setSpritePalette(16, 16);
                                setSpriteVisible(74, true);
                                addSpriteFlags(74, 2048);
                                setTimer(2, 2000);
                                break;
                            }
                            // This case never calls processStageEvent. Both failure paths only arm
                            // timer 0 for 1500, and quest14Car falls back to sprites[1] only when
                            // no player is found.
                            setTimer(0, 1500);
                            break;
                        }
                        setTimer(0, 1500);
                        quest14Car = sprites[1];
                        break;

                    case 15:
                        if (isQuestFinished(15)) {
                            break;
                        }
                        showScriptMessage(34);
                        setTimer(0, 1500);
                        quest15Car = findDrivenCar();
                        if (quest15Car == null) {
                            processStageEvent(15, true);
                        }
                        // Runs whether or not a player was found.
                        setSpritesEnabled(false);
                        break;

                    case 16:
                        if (isQuestFinished(16)) {
                            break;
                        }
                        quest16Car = findDrivenCar();
                        if (quest16Car != null) {
                            if (hasSpriteFlags(quest16Car.slot, 256)) {
                                showScriptMessage(35);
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
                        quest16Car = sprites[1];
                        break;

                    case 19:
                        if (isQuestFinished(19)) {
                            break;
                        }
                        removeSpriteFlags(49, 256);
                        setSpriteVisible(49, true);
                        inShop = true;
                        scriptTimers[3] = 0;
                        setTimer(3, 3000);
                        break;

                    case 20:
                        if (!isQuestFinished(20)) {
                            setSpritePosition(49, 2764, 2041);
                            setSpriteVisible(49, true);
                            addSpriteFlags(49, 4108);
                            showScriptMessage(46);
                        }
                        // Runs even when quest 20 is finished.
                        unlockWeapon(6);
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
                        showScriptMessage(49);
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
                        quest22Car = findDrivenCar();
                        if (quest22Car != null) {
                            if (!hasSpriteFlags(quest22Car.slot, 256)) {
                                processStageEvent(22, true);
                                break;
                            }
                            showScriptMessage(50);
                            addSpriteFlags(89, 2048);
                            break;
                        }
                        quest22Car = sprites[53];
                        processStageEvent(22, true);
                        break;

                    case 23:
                        if (isQuestFinished(23)) {
                            break;
                        }
                        showScriptMessage(52);
                        setSpriteVisible(28, true);
                        setSpriteVisible(29, true);
                        addSpriteFlags(29, 2048);
                        addSpriteFlags(28, 2048);
                        break;

                    case 30:
                        if (isQuestFinished(30)) {
                            break;
                        }
                        quest30Car = findDrivenCar();
                        // With no player, the fallback sprites[87] is stored and control falls
                        // through to the processStageEvent call below. A player without flag 256
                        // reaches that call too.
                        if (quest30Car == null) {
                            quest30Car = sprites[87];
                        } else if (hasSpriteFlags(quest30Car.slot, 256)) {
                            setSpriteVisible(77, true);
                            rotateSprite(77, 90);
                            addSpriteFlags(77, 4356);
                            // Events 30 and 31 both set limit 3 to 50.
                            setLimitPercent(3, 50);
                            setTimer(0, 1500);
                            rotateSprite(quest30Car.slot, 90);
                            addSpriteFlags(quest30Car.slot, 65536);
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
                        setActorWeapon(33, 4);
                        setActorWeapon(34, 4);
                        linkActors(33, 0);
                        linkActors(34, 0);
                        placeSprite(43, 576, 1449);
                        placeSprite(45, 483, 1491);
                        placeSprite(44, 601, 1516);
                        sprites[43].setupAs(3);
                        sprites[45].setupAs(3);
                        sprites[44].setupAs(3);
                        setActorWeapon(43, 4);
                        setActorWeapon(45, 4);
                        setActorWeapon(44, 4);
                        placeSprite(36, 763, 1503);
                        placeSprite(37, 868, 1525);
                        placeSprite(38, 844, 1572);
                        sprites[36].setupAs(3);
                        sprites[37].setupAs(3);
                        sprites[38].setupAs(3);
                        setActorWeapon(36, 4);
                        setActorWeapon(37, 4);
                        setActorWeapon(38, 4);
                        setInputLocked(false);
                        showScriptMessage(60);
                        setLimitPercent(3, 50);
                        break;

                    case 32:
                        // The only case in phase 3 guarded by questFinished rather than
                        // isQuestFinished.
                        if (questFinished(32)) {
                            break;
                        }
                        showScriptMessage(69);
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
                        quest28Car = findDrivenCar();
                        if (quest28Car != null) {
                            if (hasSpriteFlags(quest28Car.slot, 256)) {
                                setSpriteVisible(38, true);
                                addSpriteFlags(38, 4096);
                                addSpriteFlags(42, 2048);
                                setTimer(1, 2000);
                                break;
                            }
                            processStageEvent(28, true);
                            break;
                        }
                        quest28Car = getSprite(43);
                        processStageEvent(28, true);
                        break;

                    case 29:
                        if (questFinished(29)) {
                            break;
                        }
                        quest29Car = findDrivenCar();
                        if (quest29Car != null) {
                            if (hasSpriteFlags(quest29Car.slot, 256)) {
                                setInputLocked(false);
                                setTimer(1, 2000);
                                addSpriteFlags(43, 4);
                                break;
                            }
                            processStageEvent(29, true);
                            break;
                        }
                        quest29Car = getSprite(43);
                        processStageEvent(29, true);
                        break;

                    case 67:
                        if (questFinished(67)) {
                            break;
                        }
                        quest67Car = findDrivenCar();
                        if (quest67Car == null) {
                            processStageEvent(67, true);
                            quest67Car = getSprite(43);
                            break;
                        }
                        if (hasSpriteFlags(quest67Car.slot, 256)) {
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
                        quest68Car = findDrivenCar();
                        if (quest68Car == null) {
                            processStageEvent(68, true);
                            quest68Car = getSprite(43);
                            break;
                        }
                        if (hasSpriteFlags(quest68Car.slot, 256)) {
                            showScriptMessage(130);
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
                        showScriptMessage(154);
                        setSpritePalette(59, 3);
                        setSpriteVisible(59, true);
                        addSpriteFlags(59, 65540);
                        break;

                    case 81:
                        if (questFinished(81)) {
                            break;
                        }
                        showScriptMessage(158);
                        addSpriteFlags(44, 2048);
                        quest81Car = findDrivenCar();
                        if (quest81Car == null || !hasSpriteFlags(quest81Car.slot, 256)) {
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
                        setSpritePalette(72, 10);
                        setSpritePalette(73, 10);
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
                        setActorWeapon(46, 10);
                        setActorWeapon(49, 10);
                        setActorWeapon(47, 10);
                        setActorWeapon(48, 10);
                        showScriptMessage(162);
                        quest84Car = findDrivenCar();
                        // There is no flag 256 test and no fallback sprite. Any found player
                        // counts as success, and quest84Car stays null otherwise.
                        if (quest84Car == null) {
                            processStageEvent(84, true);
                        }
                        break;

                    case 85:
                        addSpriteFlags(0, 256);
                        if (questFinished(85)) {
                            break;
                        }
                        setSpritePalette(82, 10);
                        setSpritePalette(83, 10);
                        setSpritePalette(90, 10);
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
                        setGangPowerEnabled(true);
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
                        scriptTimers[0] = 0;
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
                        awardCash(100);
                        activateQuest(18);
                        setSpriteVisible(51, true);
                        setSpriteVisible(52, true);
                        setSpriteVisible(50, true);
                        setSpriteVisible(49, true);
                        setSpriteVisible(49, true);
                        setSpriteVisible(47, true);
                        setSpriteVisible(46, true);
                        // Step 16 in level 3 also calls unlockWeapon(2), so either level can mark
                        // this entry.
                        unlockWeapon(2);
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
                        awardCash(250);
                        // Each unlockWeapon index appears once in runPhase except 2, which steps
                        // 17 and 16 both use.
                        unlockWeapon(8);
                        break;
                    case 44:
                        activateQuest(45);
                        scriptTimers[0] = 0;
                        break;
                    case 45:
                        setSpriteVisible(26, false);
                        removeSpriteFlags(28, 0x800);
                        activateQuest(46);
                        scriptTimers[0] = 0;
                        break;
                    case 46:
                        removeSpriteFlags(47, 0x800);
                        removeSpriteFlags(46, 0x800);
                        break;
                    case 51:
                        removeSpriteFlags(15, 0xc);
                        activateQuest(52);
                        scriptTimers[0] = 0;
                        break;
                    case 52:
                        removeSpriteFlags(49, 0x800);
                        removeSpriteFlags(50, 0x800);
                        break;
                    case 55:
                        awardCash(200);
                        activateQuest(56);
                        unlockWeapon(13);
                        unlockWeapon(14);
                        break;
                    case 56:
                        removeSpriteFlags(15, 0xc);
                        activateQuest(57);
                        // Only timer slot 2 is cleared here, not slot 0 as in the neighbouring
                        // steps.
                        scriptTimers[2] = 0;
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
                        awardCash(200);
                        removeSpriteFlags(66, 0x800);
                        activateQuest(61);
                        // The slot is read only when quest60Car is set, so this step still
                        // activates quest 61 when there is no timer sprite.
                        if (quest60Car != null) {
                            removeSpriteFlags(quest60Car.slot, 0x4);
                        }
                        break;
                    case 61:
                        removeSpriteFlags(15, 0xc);
                        activateQuest(62);
                        scriptTimers[0] = 0;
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
                        unlockWeapon(9);
                        break;
                    case 70:
                        activateQuest(71);
                        aggressive = true;
                        unlockWeapon(10);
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
                        awardCash(200);
                        activateQuest(78);
                        removeSpriteFlags(78, 0x4);
                        // The first argument matches the enclosing level. Steps 49, 31 and 85 pass
                        // 2, 3 and 4 inside levels 2, 3 and 4.
                        releaseGangAreas(1, 0);
                        unlockWeapon(11);
                        // Step 77 passes 5 here, and step 49 in level 2 passes 4.
                        markDone(5);
                        // This is guarded like quest60Car in level 0, so a null quest77Car
                        // skips only this flag removal.
                        if (quest77Car != null) {
                            // 0x104 is 0x100 | 0x4.
                            removeSpriteFlags(quest77Car.slot, 0x104);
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
                        unlockWeapon(3);
                        awardCash(150);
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
                        awardCash(200);
                        activateQuest(39);
                        unlockWeapon(7);
                        removeSpriteFlags(53, 0x800);
                        // A null quest38Car skips only this removal, and quest 39 is still
                        // activated.
                        if (quest38Car != null) {
                            removeSpriteFlags(quest38Car.slot, 0x104);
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
                        awardCash(200);
                        activateQuest(41);
                        // Step 40 clears timer slots 1 to 4 together and leaves slot 0 as it is.
                        scriptTimers[1] = 0;
                        scriptTimers[2] = 0;
                        scriptTimers[3] = 0;
                        scriptTimers[4] = 0;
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
                        awardCash(250);
                        unlockWeapon(12);
                        markDone(4);
                        removeSpriteFlags(92, 0x4);
                        activateQuest(50);
                        releaseGangAreas(2, 0);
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
                        awardCash(100);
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
                        unlockWeapon(2);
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
                        awardCash(200);
                        // A null quest22Car skips only the 0x100 removal, and quest 23 is still
                        // activated.
                        if (quest22Car != null) {
                            removeSpriteFlags(quest22Car.slot, 0x100);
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
                        awardCash(250);
                        activateQuest(32);
                        releaseGangAreas(3, 0);
                        unlockWeapon(1);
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
                        unlockWeapon(15);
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
                        releaseGangAreas(4, 0);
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
                        // The setCutscene(false) at the 8000 mark undoes this setCutscene(true);
                        // most scenes below keep the same pairing.
                        setCutscene(true);
                        aggressive = false;
                        focusSpriteAt(65, 200);
                        startActorRoute(65, 7864320);
                        break;
                    case 8000:
                        aggressive = true;
                        resetScroll();
                        showScriptMessage(186);
                        // Only thread 0 sets gameOver, and neither thread of quest 0 calls
                        // completeQuest.
                        gameOver = true;
                        setCutscene(false);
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
                        setCutscene(true);
                        focusSpriteAt(45, 0);
                        break;
                    case 1000:
                        focusSpriteAt(83, 150);
                        setSpriteVisible(83, true);
                        setSpritePalette(83, 0);
                        startActorRoute(83, 983040);
                        break;
                    case 5000:
                        showScriptMessage(182);
                        showScriptMessage(183);
                        break;
                    case 6000:
                        addSpriteFlags(83, 4);
                        resetScroll();
                        setCutscene(false);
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
                        setCutscene(true);
                        activateActor(quest2Car.slot);
                        break;
                    case 1000:
                        focusSpriteAt(26, 200);
                        break;
                    case 2000:
                        showScriptMessage(5);
                        attachSprite(26, quest2Car.slot, 15);
                        break;
                    }
                }
                break;
            case 3:
                if (option == 0)
                {
                    switch (step)
                    {
                    // Setup happens before setCutscene(true), which waits until the 500 mark.
                    case 0:
                        setSpriteVisible(26, true);
                        setSpritePosition(26, 307, 1605);
                        exitVehicleIfDriving();
                        // quest3Car must be non-null when this mark runs.
                        removeSpriteFlags(quest3Car.slot, 4);
                        break;
                    case 500:
                        setCutscene(true);
                        addSpriteFlags(26, 4);
                        break;
                    case 2000:
                        showScriptMessage(6);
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
                        showScriptMessage(7);
                        aggressive = true;
                        break;
                    case 3500:
                        removeSpriteFlags(26, 4);
                        removeSpriteFlags(quest3Car.slot, 256);
                        addSpriteFlags(38, 4);
                        addSpriteFlags(37, 4);
                        // The load step and the active group are both set to 4 here. Quest 30 in
                        // phase 3 makes the same pairing with 6.
                        setLimitPercent(3, 11);
                        giveAmmo(4, 2);
                        Gangster.trySelectWeapon(4);
                        setCutscene(false);
                        setSpriteVisible(1, true);
                        attachSprite(26, 1, 15);
                        stopThread(1);
                        completeQuest(3);
                        break;
                    }
                }
                break;
            // Threads 0 and 2 both attach sprite 54 to quest6Car and then hide it. Thread 1 clears
            // flag 4 from sprite 54.
            case 6:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        showScriptMessage(15);
                        break;
                    case 500:
                        attachSprite(54, quest6Car.slot, 15);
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
                        showScriptMessage(14);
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
                        showScriptMessage(15);
                        break;
                    case 500:
                        attachSprite(54, quest6Car.slot, 15);
                        break;
                    case 1500:
                        setSpriteVisible(54, false);
                        // The quest completes only if findDrivenCar returns a sprite. Otherwise
                        // quest6Car gets flag 4 and quest 6 stays open.
                        if (findDrivenCar() != null)
                        {
                            completeQuest(6);
                        }
                        else
                        {
                            addSpriteFlags(quest6Car.slot, 4);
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
                        setCutscene(true);
                        focusSpriteAt(61, 80);
                        break;
                    case 2000:
                        showScriptMessage(40);
                        removeSpriteFlags(26, 4);
                        break;
                    case 4000:
                        resetScroll();
                        setCutscene(false);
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
                        setCutscene(true);
                        break;
                    case 1000:
                        placeSprite(15, 1810, 626);
                        setSpritePalette(15, 16);
                        break;
                    case 2000:
                        removeSpriteFlags(26, 4);
                        showScriptMessage(43);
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
                        setCutscene(false);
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
                        setCutscene(true);
                        focusSpriteAt(62, 200);
                        aggressive = false;
                        break;
                    case 3000:
                        setSpriteVisible(63, true);
                        setSpritePalette(63, 15);
                        sprites[63].setupAs(2);
                        focusSpriteAt(63, 200);
                        startActorRoute(63, 7864320);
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
                        setCutscene(true);
                        // Sprites 69, 70, 72 and 71 get the same setup: shown, rotated 270,
                        // route started, palette 15 and setupAs(2). Only 69 also gets flag 256.
                        setSpriteVisible(69, true);
                        rotateSprite(69, 270);
                        startActorRoute(69, 7864320);
                        setSpritePalette(69, 15);
                        addSpriteFlags(69, 256);
                        sprites[69].setupAs(2);
                        setSpriteVisible(70, true);
                        rotateSprite(70, 270);
                        startActorRoute(70, 7864320);
                        setSpritePalette(70, 15);
                        sprites[70].setupAs(2);
                        setSpriteVisible(72, true);
                        rotateSprite(72, 270);
                        startActorRoute(72, 7864320);
                        setSpritePalette(72, 15);
                        sprites[72].setupAs(2);
                        setSpriteVisible(71, true);
                        rotateSprite(71, 270);
                        startActorRoute(71, 7864320);
                        setSpritePalette(71, 15);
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
                        showScriptMessage(112);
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
                        setCutscene(true);
                        break;
                    case 1000:
                        focusSpriteAt(79, 300);
                        break;
                    case 4000:
                        showScriptMessage(118);
                        break;
                    case 5000:
                        startActorRoute(78, 4587520);
                        break;
                    case 5500:
                        startActorRoute(79, 4587520);
                        break;
                    case 10000:
                        addSpriteFlags(79, 8192);
                        // 8196 = 8192 | 4, so sprite 78 gets flag 4 in addition to the 8192 that
                        // sprite 79 gets.
                        addSpriteFlags(78, 8196);
                        setCutscene(false);
                        resetScroll();
                        break;
                    case 11000:
                        showScriptMessage(115);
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
                        endSpritePath(79, true);
                        setLimitPercent(5, 12);
                        // Sprites 35 and 36 go 20 to either side of sprite 79 at the same height.
                        // For example, 79 at (500, 300) puts them at (480, 300) and (520, 300).
                        placeSprite(35, sprites[79].posX - 20, sprites[79].posY);
                        placeSprite(36, sprites[79].posX + 20, sprites[79].posY);
                        break;
                    case 2000:
                        showScriptMessage(119);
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
                        showScriptMessage(121);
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
                        showScriptMessage(134);
                        removeSpriteFlags(81, 2048);
                        break;
                    case 500:
                        attachSprite(26, 60, 15);
                        attachSprite(54, 60, 15);
                        break;
                    case 1500:
                        giveAmmo(15, 2);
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
                        showScriptMessage(149);
                        removeSpriteFlags(66, 2048);
                        break;
                    case 500:
                        attachSprite(15, quest73Car.slot, 15);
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
                        setCutscene(true);
                        focusSpriteAt(46, 200);
                        break;
                    case 2000:
                        showScriptMessage(109);
                        break;
                    case 3000:
                        attachSprite(41, 44, 15);
                        attachSprite(40, 44, 15);
                        attachSprite(42, 45, 15);
                        attachSprite(43, 45, 15);
                        break;
                    case 4000:
                        endSpritePath(41, false);
                        endSpritePath(40, false);
                        endSpritePath(42, false);
                        endSpritePath(43, false);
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
                            damageSprite(44, 300);
                            damageSprite(45, 300);
                            Gangster player;
                            // If no player sprite is found, both sprites are linked to slot 0
                            // instead. The same fallback recurs in later scenes.
                            if ((player = findDrivenCar()) != null)
                            {
                                linkActors(44, player.slot);
                                linkActors(45, player.slot);
                            }
                            else
                            {
                                linkActors(44, 0);
                                linkActors(45, 0);
                            }
                            setCutscene(false);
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
                        setCutscene(true);
                        setLimitPercent(1, 50);
                        // quest70Car must be non-null. Thread 3 of this quest also attaches sprites to
                        // quest70Car.slot.
                        activateActor(quest70Car.slot);
                        focusSpriteAt(52, 100);
                        break;
                    case 2000:
                        sprites[49].setupAs(1);
                        sprites[48].setupAs(1);
                        sprites[39].setupAs(1);
                        setActorWeapon(49, 6);
                        setActorWeapon(48, 15);
                        setActorWeapon(39, 6);
                        setSpriteVisible(49, true);
                        setSpriteVisible(48, true);
                        setSpriteVisible(39, true);
                        break;
                    case 4000:
                        damageSprite(6, 300);
                        linkActors(49, 6);
                        showScriptMessage(140);
                        break;
                    case 5000:
                        showScriptMessage(139);
                        setActorWeapon(48, 6);
                        setCutscene(false);
                        addSpriteFlags(49, 4);
                        addSpriteFlags(48, 4);
                        addSpriteFlags(39, 4);
                        resetScroll();
                        exitVehicleIfDriving();
                        // Sprites 63 to 68, shown here, are the ones thread 3 later attaches to
                        // quest70Car and hides.
                        sprites[63].setupAs(0);
                        sprites[64].setupAs(0);
                        sprites[65].setupAs(0);
                        sprites[68].setupAs(0);
                        sprites[66].setupAs(0);
                        sprites[67].setupAs(0);
                        setActorWeapon(63, 8);
                        setActorWeapon(64, 8);
                        setActorWeapon(65, 8);
                        setActorWeapon(68, 8);
                        setActorWeapon(66, 8);
                        setActorWeapon(67, 8);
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
                        setCutscene(true);
                        focusSpriteAt(69, 120);
                        break;
                    case 3000:
                        setSpritePalette(58, 7);
                        setSpriteVisible(58, true);
                        startActorRoute(58, 7864320);
                        setSpritePalette(59, 7);
                        setSpriteVisible(59, true);
                        startActorRoute(59, 7864320);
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
                        setActorWeapon(50, 6);
                        setActorWeapon(51, 6);
                        setActorWeapon(53, 6);
                        setActorWeapon(54, 6);
                        setActorWeapon(55, 6);
                        setActorWeapon(56, 6);
                        break;
                    case 8000:
                        addSpriteFlags(50, 4);
                        addSpriteFlags(51, 4);
                        addSpriteFlags(53, 4);
                        addSpriteFlags(54, 4);
                        addSpriteFlags(55, 4);
                        addSpriteFlags(56, 4);
                        setCutscene(false);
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
                        attachSprite(63, quest70Car.slot, 15);
                        attachSprite(64, quest70Car.slot, 15);
                        attachSprite(65, quest70Car.slot, 15);
                        attachSprite(68, quest70Car.slot, 15);
                        attachSprite(66, quest70Car.slot, 15);
                        attachSprite(67, quest70Car.slot, 15);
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
                        setCutscene(true);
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
                        attachSprite(77, quest75Car.slot, 15);
                        break;
                    case 9000:
                        showScriptMessage(150);
                        setSpriteVisible(77, false);
                        setCutscene(false);
                        addSpriteFlags(quest75Car.slot, 256);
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
                        showScriptMessage(75);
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
                        setCutscene(true);
                        focusSpriteAt(63, 0);
                        break;
                    case 1000:
                        setSpriteVisible(49, true);
                        setSpritePalette(49, 8);
                        startActorRoute(49, 7864320);
                        setSpriteVisible(50, true);
                        setSpritePalette(50, 8);
                        startActorRoute(50, 7864320);
                        break;
                    case 3000:
                        setSpriteVisible(51, true);
                        setSpriteVisible(52, true);
                        startActorRoute(51, 7864320);
                        startActorRoute(52, 7864320);
                        break;
                    case 9000:
                        setCutscene(false);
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
                        setCutscene(true);
                        aggressive = false;
                        setSpriteVisible(56, true);
                        setSpritePalette(56, 8);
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
                        startActorRoute(56, 4587520);
                        startActorRoute(58, 4587520);
                        startActorRoute(60, 4587520);
                        startActorRoute(59, 4587520);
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
                        setActorWeapon(82, 5);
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
                        setActorWeapon(83, 5);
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
                        setActorWeapon(82, 5);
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
                        setActorWeapon(83, 5);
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
                        // quest48Car must be non-null here and again at the 52000 mark.
                        setSpritePosition(quest48Car.slot, 1079, 1206);
                        rotateSprite(quest48Car.slot, 0);
                        exitVehicleIfDriving();
                        selectWeapon(12);
                        focusSpriteAt(72, 100);
                        showScriptMessage(98);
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
                        setCutscene(true);
                        setSpriteVisible(86, true);
                        setSpriteVisible(87, true);
                        getSprite(86).setupAs(2);
                        getSprite(87).setupAs(2);
                        startActorRoute(86, 7864320);
                        startActorRoute(87, 7864320);
                        break;
                    case 50000:
                        // Sprites 82 and 83 are reused after the helper threads finish and are
                        // hidden again at the 54000 mark.
                        placeSprite(82, 1038, 1174);
                        getSprite(82).setupAs(2);
                        setActorWeapon(82, 5);
                        placeSprite(83, 1117, 1149);
                        getSprite(83).setupAs(2);
                        setActorWeapon(83, 5);
                        break;
                    case 51000:
                        focusSpriteAt(0, 100);
                        break;
                    case 52000:
                        addSpriteFlags(86, 12288);
                        addSpriteFlags(87, 12288);
                        setCutscene(false);
                        setSpritesEnabled(true);
                        resetScroll();
                        addSpriteFlags(quest48Car.slot, 4);
                        showScriptMessage(100);
                        break;
                    case 54000:
                        {
                            // The player is looked up once. If none is found, sprites 86 and 87
                            // link to slot 0.
                            Gangster player = findDrivenCar();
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
                        showScriptMessage(135);
                        break;
                    case 500:
                        attachSprite(40, quest65Car.slot, 15);
                        attachSprite(41, quest65Car.slot, 15);
                        break;
                    case 1500:
                        setSpriteVisible(40, false);
                        setSpriteVisible(41, false);
                        giveAmmo(8, 2);
                        selectWeapon(8);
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
                        setCutscene(true);
                        showScriptMessage(20);
                        break;
                    case 1000:
                        setSpriteVisible(30, false);
                        exitVehicleIfDriving();
                        // Sprite 0 is placed 15 above quest8Car. For example, quest8Car at y =
                        // 200 puts it at y = 185.
                        setSpritePosition(0, quest8Car.posX, quest8Car.posY - 15);
                        break;
                    case 2000:
                        attachSprite(0, 30, 15);
                        break;
                    case 3000:
                        // Sprite 0 is hidden at 3000, then shown again at 4000 and attached to
                        // quest8Car.
                        setSpriteVisible(0, false);
                        break;
                    case 4000:
                        setSpriteVisible(0, true);
                        attachSprite(0, quest8Car.slot, 15);
                        break;
                    case 5000:
                        endSpritePath(0, true);
                        showScriptMessage(21);
                        setCutscene(false);
                        setSpriteVisible(30, true);
                        addSpriteFlags(quest8Car.slot, 4);
                        stopThread(0);
                        break;
                    }
                }
                break;
            // Threads 0 to 3 follow one template. Place sprite 47 by quest9Car with controls off, show
            // the sprites of one group, attach 47 to that group's target, and at 12000 return it
            // to quest9Car with controls back on. A change to one thread usually belongs in all four.
            case 9:
                switch (option)
                {
                case 0:
                    switch (step)
                    {
                    case 0:
                        showScriptMessage(23);
                        // Sprite 47 starts 20 above quest9Car. Thread 1 places it 25 to the left
                        // instead.
                        setSpritePosition(47, quest9Car.posX, quest9Car.posY - 20);
                        exitVehicleIfDriving();
                        aggressive = false;
                        setSpriteVisible(47, true);
                        // Only thread 0 disables sprite 47 during setup.
                        endSpritePath(47, false);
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
                            if ((player = findDrivenCar()) == null)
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
                            setMissionTimer(10000);
                            break;
                        }
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, quest9Car.slot, 15);
                        aggressive = true;
                        stopThread(0);
                        // If sprite 47 is not within 180 of quest9Car, the failure branch runs. It
                        // disables 47, clears 260 = 256 | 4 from quest9Car and passes event 9 to
                        // processStageEvent.
                        if (!isSpriteNear(47, quest9Car.slot, 180))
                        {
                            showScriptMessage(28);
                            endSpritePath(47, false);
                            removeSpriteFlags(quest9Car.slot, 260);
                            processStageEvent(9, true);
                        }
                        break;
                    }
                    break;
                case 1:
                    switch (step)
                    {
                    case 0:
                        showScriptMessage(23);
                        setSpritePosition(47, quest9Car.posX - 25, quest9Car.posY);
                        exitVehicleIfDriving();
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
                        setMissionTimer(10000);
                        break;
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, quest9Car.slot, 15);
                        stopThread(1);
                        aggressive = true;
                        if (!isSpriteNear(47, quest9Car.slot, 180))
                        {
                            showScriptMessage(28);
                            endSpritePath(47, false);
                            removeSpriteFlags(quest9Car.slot, 260);
                            processStageEvent(9, true);
                        }
                        break;
                    }
                    break;
                case 2:
                    switch (step)
                    {
                    case 0:
                        showScriptMessage(23);
                        setSpritePosition(47, quest9Car.posX, quest9Car.posY - 20);
                        exitVehicleIfDriving();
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
                            if ((player = findDrivenCar()) == null)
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
                            setMissionTimer(10000);
                            break;
                        }
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, quest9Car.slot, 15);
                        stopThread(2);
                        aggressive = true;
                        if (!isSpriteNear(47, quest9Car.slot, 180))
                        {
                            showScriptMessage(28);
                            endSpritePath(47, false);
                            removeSpriteFlags(quest9Car.slot, 260);
                            processStageEvent(9, true);
                        }
                        break;
                    }
                    break;
                case 3:
                    switch (step)
                    {
                    case 0:
                        showScriptMessage(23);
                        setSpritePosition(47, quest9Car.posX, quest9Car.posY - 20);
                        exitVehicleIfDriving();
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
                        setMissionTimer(10000);
                        break;
                    case 12000:
                        setSpriteVisible(47, true);
                        attachSprite(47, quest9Car.slot, 15);
                        stopThread(3);
                        aggressive = true;
                        if (!isSpriteNear(47, quest9Car.slot, 180))
                        {
                            showScriptMessage(28);
                            endSpritePath(47, false);
                            removeSpriteFlags(quest9Car.slot, 260);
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
                        showScriptMessage(25);
                        // Again a 10000 span, matching the gap from this mark to the 11000 mark.
                        setMissionTimer(10000);
                        break;
                    case 11000:
                        setCutscene(true);
                        focusSpriteAt(32, 0);
                        break;
                    case 12000:
                        damageSprite(32, 1000);
                        break;
                    case 14000:
                        focusSpriteAt(41, 0);
                        break;
                    case 15000:
                        damageSprite(41, 1000);
                        break;
                    case 17000:
                        showScriptMessage(26);
                        removeSpriteFlags(47, 4);
                        setCutscene(false);
                        resetScroll();
                        break;
                    case 18000:
                        setLimitPercent(5, 30);
                        addSpriteFlags(29, 2048);
                        addSpriteFlags(28, 2048);
                        showVictoryMessage(true);
                        // This is the same 260 = 256 | 4 mask the failure branch clears.
                        removeSpriteFlags(quest9Car.slot, 260);
                        completeQuest(9);
                        stopThread(4);
                        break;
                    }
                    break;
                }
                break;
            // Thread 0 stops at 1500 with setCutscene(true) still in effect; this branch has no
            // matching setCutscene(false).
            case 14:
                if (option == 0)
                {
                    switch (step)
                    {
                    case 0:
                        setCutscene(true);
                        break;
                    case 1500:
                        setSpriteVisible(16, true);
                        focusSpriteAt(16, 150);
                        attachSprite(16, quest14Car.slot, 15);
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
                        setCutscene(true);
                        // quest30Car must be non-null when this mark runs.
                        activateActor(quest30Car.slot);
                        removeSpriteFlags(quest30Car.slot, 256);
                        focusSpriteAt(88, 0);
                        break;
                    case 1000:
                        setSpriteVisible(87, true);
                        setSpriteVisible(86, true);
                        addSpriteFlags(87, 8192);
                        addSpriteFlags(86, 8192);
                        startActorRoute(87, 7864320);
                        startActorRoute(86, 7864320);
                        damageSprite(87, 500);
                        damageSprite(86, 500);
                        break;
                    case 4000:
                        resetScroll();
                        showScriptMessage(68);
                        break;
                    case 5000:
                        exitVehicleIfDriving();
                        // The load step and the active group are set to the same value, as quest 3
                        // does with 4.
                        giveAmmo(6, 4);
                        Gangster.trySelectWeapon(6);
                        setCutscene(false);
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
