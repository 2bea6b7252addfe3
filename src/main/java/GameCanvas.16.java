import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
  public static MIDlet midlet;
  public static GameCanvas instance;
  public static boolean paused;
  public static boolean musicOn = true;
  public static boolean[] clearedFlags = new boolean[20];
  public static boolean running = true;
  public static boolean ended = false;
  public static String[] stringTable;
  public static boolean loaded;
  public static int[] lineHeights;
  public static int[] rates = new int[6];
  public static int[][] flagTable;
  public static int[] scratch;
  public static Gangster menuScreen = null;
  public static Gangster actor = null;
  public static Gangster enemyA = null;
  public static Gangster enemyB = null;
  public static Gangster menuSave = null;
  public static Gangster bossActor = null;
  public static Gangster menuHelp = null;
  public static String[] descriptions;
  public static int[][] levelSpawns;
  public static int tier;
  public static byte[] saveBuffer;
  public static byte[] saveBuffer2;
  public static int pendingIndex2;
  public static int pendingParam;
  public static boolean aggressive;
  public static int hoverIndex;
  public static int pendingIndex;
  public static int[] touchDelta = new int[2];
  public static int[] touchOrigin = new int[2];
  public static Track[] effectDefs;
  public static RenderState[] effects;
  public static short mapCols;
  public static short mapHeight2;
  public static int tileWidth;
  public static int tileHeight;
  public static int[][] frameTable2;
  public static Gangster[] sprites;
  public static Gangster player;
  public static int activeMode;
  public static int cameraMode;
  public static boolean ready;
  public static Gangster currentActor;
  public static boolean updateFlag;
  public static int barHeight;
  public static int targetX;
  // trail segments: { stamp, x1, y1, x2, y2 }, used as a ring buffer
  public static int[][] beams = new int[128][5];
  public static int queueHead;
  public static boolean hintShown = false;
  public static int barTimer;
  public static int[] defaultItems = {19, 14, 21, 15, 17, -1, -1, -1};
  public static boolean dirtyScreen;
  public static int[] levelParams = new int[11];
  public static boolean[] enabledKeys = new boolean[11];

  // Adds the trail segment(s) from the entity's previous to its current position.
  public static void addTrail(Gangster entity, int stamp) {
    int prevSin = sinOf(entity.prevVector[3]);
    int prevAngle;
    // Adding 102944 (π/2 in 16.16 fixed point) to the angle turns the sine into a cosine. At angle
    // 0, cos is 65536, so the base point sits 12 px behind pos.
    int prevCos = sinOf((prevAngle = entity.prevVector[3]) + 102944);
    int curSin = sinOf(entity.upgradeLevels[3]);
    int curAngle;
    int curCos = sinOf((curAngle = entity.upgradeLevels[3]) + 102944);
    int prevX = entity.prevVector[0] + prevCos * -12;
    int prevY = entity.prevVector[1] + prevSin * -12;
    int curX = entity.upgradeLevels[0] + curCos * -12;
    int curY = entity.upgradeLevels[1] + curSin * -12;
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
    updateTimeStep(100);
    retainImage(26);
    pendingIndex2 = -1;
    int propsloadImg = -1;
    if (-1 != hoverIndex && 5 == tier) {
      propsloadImg = hoverIndex;
      pendingParam = pendingIndex;
    }
    // A saved companion takes precedence over the level-5 wave object because it is checked
    // second.
    if (enabledKeys[1]) {
      propsloadImg = levelParams[1];
      pendingParam = levelParams[2];
    }
    int soundIndex;
    if (-1 != propsloadImg && !isPaletteLoaded(soundIndex = Gangster.getSoundIndex(propsloadImg), pendingParam)) {
      loadPaletteImage(soundIndex, pendingParam);
      pendingIndex2 = soundIndex;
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
    updateTimeStep(300);
    try {
      DataInputStream freeMem3;
      loadLevel(freeMem3 = new DataInputStream(instance.getClass().getResourceAsStream(descriptions[tier])));
      Thread.yield();
      readObjects(freeMem3);
      freeMem3.close();
      if (null != saveBuffer2) {
        new DataInputStream(new ByteArrayInputStream(saveBuffer2));
      }
    } catch (Exception exception) {}
    updateTimeStep(700);
    if (-1 != defaultItems[tier]) {
      retainImage(defaultItems[tier]);
    }
    Thread.yield();
    updateTimeStep(800);
    currentActor = null;
    targetX = 0;
    resetScroll();
    updateTimeStep(900);
    if (enabledKeys[0]) {
      for (int T = 0; T < sprites.length; T++) {
        Gangster J;
        // The player moves to the first kind-21 object in the saved zone.
        if ((J = sprites[T]).kind == 21 && J.tag == levelParams[0]) {
          player.setPositionRaw(J.upgradeLevels[0], J.upgradeLevels[1]);
          break;
        }
      }
    }
    // This runs after the zone move, so an exact saved position overrides it.
    if (enabledKeys[4]) {
      player.setPosition(levelParams[4], levelParams[5]);
    }
    if (enabledKeys[1]) {
      // The companion is rebuilt from the saved type, timer, props and reserved values, in that
      // order, after resetTo().
      Gangster.selected = findObjectByKind(44);
      if (null != Gangster.selected) {
        Gangster.selected.typeCode = levelParams[1];
        Gangster.selected.stats = frameTable2[Gangster.selected.typeCode];
        Gangster.selected.kind = Gangster.selected.stats[0];
        Gangster.selected.posX = player.posX;
        Gangster.selected.posY = player.posY;
        Gangster.selected.resetTo(Gangster.selected.posX, Gangster.selected.posY);
        Gangster.selected.timer2 = levelParams[2];
        Gangster.selected.setHeading(levelParams[3]);
        Gangster.selected.setEnabled(true);
        Gangster.selected.flags = levelParams[9];
        Gangster.selected.tag = levelParams[10];
        player.commandMove(true);
      }
    }
    if (enabledKeys[7]) {
      player.health = levelParams[7];
    }
    // Saved companion health only applies if the companion was actually spawned above.
    if (enabledKeys[8] && null != Gangster.selected) {
      Gangster.selected.health = levelParams[8];
    }
    updateTimeStep(950);
    // turn edge objects toward the nearest map border
    for (int T = 0; T < sprites.length; T++) {
      Gangster J;
      if (isDriveObject(J = sprites[T])) {
        Gangster J1 = J;
        int mapWidth = mapCols * tileWidth;
        int mapHeight = mapHeight2 * tileHeight;
        // Strict comparisons mean that on a tie the border checked first (top, then bottom, right,
        // left) keeps the facing.
        int h = Integer.MAX_VALUE;
        if (J1.upgradeLevels[1] < h) {
          h = J1.upgradeLevels[1];
          // 308832, 102944, 0 and 205888 are 3π/2, π/2, 0 and π in 16.16 fixed point.
          J1.upgradeLevels[3] = 308832;
        }
        if (mapHeight - J1.upgradeLevels[1] < h) {
          h = mapHeight - J1.upgradeLevels[1];
          J1.upgradeLevels[3] = 102944;
        }
        if (mapWidth - J1.upgradeLevels[0] < h) {
          h = mapWidth - J1.upgradeLevels[0];
          J1.upgradeLevels[3] = 0;
        }
        if (J1.upgradeLevels[0] < h) {
          J1.upgradeLevels[3] = 205888;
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
    clearMenuDirty();
    updateTimeStep(1000);
    String J;
    // An empty story string for the level means no story text is queued.
    if ((J = stringTable[467 + tier]).length() > 0) {
      queuePopup(J);
    }
    freePendingCombo(false);
  }
}
