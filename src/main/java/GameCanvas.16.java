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
  public static int terrainType;
  public static int offsetX;
  public static int[] touchDelta = new int[2];
  public static int[] touchOrigin = new int[2];
  public static RenderState[] effectDefs;
  public static Track[] effects;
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
    int prevSin = fixedSin(entity.prevPos[3]);
    int prevAngle;
    // Adding 102944 (π/2 in 16.16 fixed point) to the angle turns the sine into a cosine. At angle
    // 0, cos is 65536, so the base point sits 12 px behind pos.
    int prevCos = fixedSin((prevAngle = entity.prevPos[3]) + 102944);
    int curSin = fixedSin(entity.pos[3]);
    int curAngle;
    int curCos = fixedSin((curAngle = entity.pos[3]) + 102944);
    int prevX = entity.prevPos[0] + prevCos * -12;
    int prevY = entity.prevPos[1] + prevSin * -12;
    int curX = entity.pos[0] + curCos * -12;
    int curY = entity.pos[1] + curSin * -12;
    // Types 38 and 39 leave a single centre segment; every other type leaves two segments, 8 px to
    // either side, and so uses two ring slots.
    if (entity.tipo != 38 && entity.tipo != 39) {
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
    // This resets the story text scroll and sets brk to 3000; it always returns true.
    hintShown = v;
    barHeight = 0;
    barTimer = 3000;
    return true;
  }

  private static void loadLevel() {
    dirtyScreen = false;
    ready = false;
    activeMode = -1;
    cameraMode = 0;
    for (int T = 0; T < 64; T++) {
      // This expects gAnimSets to hold at least 64 entries.
      effects[T].reset();
    }
    updateFlag = false;
    touchDelta[0] = 0;
    touchDelta[1] = 0;
    touchOrigin[0] = 0;
    touchOrigin[1] = 0;
    resetEffects();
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
    setLoadStep(100);
    beginLoad(26);
    pendingIndex2 = -1;
    int propsloadImg = -1;
    if (-1 != terrainType && 5 == tier) {
      propsloadImg = terrainType;
      pendingParam = offsetX;
    }
    // A saved companion takes precedence over the level-5 wave object because it is checked
    // second.
    if (enabledKeys[1]) {
      propsloadImg = levelParams[1];
      pendingParam = levelParams[2];
    }
    int soundIndex;
    if (-1 != propsloadImg && !isImgLoaded(soundIndex = Gangster.getSoundIndex(propsloadImg), pendingParam)) {
      loadTable(soundIndex, pendingParam);
      pendingIndex2 = soundIndex;
    }
    int[] O = levelSpawns[tier];
    // levelTables entries come in pairs; a second value of -1 loads the whole group instead of one
    // table.
    for (int T = 0; T < O.length; T += 2) {
      int J = O[T];
      int K = O[T + 1];
      if (-1 != K) {
        loadTable(J, K);
      } else {
        loadTableGroup(J);
      }
    }
    setLoadStep(300);
    try {
      DataInputStream freeMem3;
      readLevelHeader(freeMem3 = new DataInputStream(instance.getClass().getResourceAsStream(descriptions[tier])));
      Thread.yield();
      readObjDef(freeMem3);
      freeMem3.close();
      if (null != saveBuffer2) {
        new DataInputStream(new ByteArrayInputStream(saveBuffer2));
      }
    } catch (Exception exception) {}
    setLoadStep(700);
    if (-1 != defaultItems[tier]) {
      loadTableGroup(defaultItems[tier]);
    }
    Thread.yield();
    setLoadStep(800);
    currentActor = null;
    targetX = 0;
    loaded();
    setLoadStep(900);
    if (enabledKeys[0]) {
      for (int T = 0; T < sprites.length; T++) {
        Gangster J;
        // The player moves to the first kind-21 object in the saved zone.
        if ((J = sprites[T]).kind == 21 && J.zoneId == levelParams[0]) {
          player.moveTo(J.pos[0], J.pos[1]);
          break;
        }
      }
    }
    // This runs after the zone move, so an exact saved position overrides it.
    if (enabledKeys[4]) {
      player.placeAt(levelParams[4], levelParams[5]);
    }
    if (enabledKeys[1]) {
      // The companion is rebuilt from the saved type, timer, props and reserved values, in that
      // order, after init().
      Gangster.companion = spawnObject(44);
      if (null != Gangster.companion) {
        Gangster.companion.tipo = levelParams[1];
        Gangster.companion.animTable = frameTable2[Gangster.companion.tipo];
        Gangster.companion.kind = Gangster.companion.animTable[0];
        Gangster.companion.posX = player.posX;
        Gangster.companion.posY = player.posY;
        Gangster.companion.init();
        Gangster.companion.timer = levelParams[2];
        Gangster.companion.setProps(levelParams[3]);
        Gangster.companion.setSprite(true);
        Gangster.companion.reserved2 = levelParams[9];
        Gangster.companion.reserved = levelParams[10];
        player.setLinked(true);
      }
    }
    if (enabledKeys[7]) {
      player.health = levelParams[7];
    }
    // Saved companion health only applies if the companion was actually spawned above.
    if (enabledKeys[8] && null != Gangster.companion) {
      Gangster.companion.health = levelParams[8];
    }
    setLoadStep(950);
    // turn edge objects toward the nearest map border
    for (int T = 0; T < sprites.length; T++) {
      Gangster J;
      if (isEdgeSpawner(J = sprites[T])) {
        Gangster J1 = J;
        int mapWidth = mapCols * tileWidth;
        int mapHeight = mapHeight2 * tileHeight;
        // Strict comparisons mean that on a tie the border checked first (top, then bottom, right,
        // left) keeps the facing.
        int h = Integer.MAX_VALUE;
        if (J1.pos[1] < h) {
          h = J1.pos[1];
          // 308832, 102944, 0 and 205888 are 3π/2, π/2, 0 and π in 16.16 fixed point.
          J1.pos[3] = 308832;
        }
        if (mapHeight - J1.pos[1] < h) {
          h = mapHeight - J1.pos[1];
          J1.pos[3] = 102944;
        }
        if (mapWidth - J1.pos[0] < h) {
          h = mapWidth - J1.pos[0];
          J1.pos[3] = 0;
        }
        if (J1.pos[0] < h) {
          J1.pos[3] = 205888;
        }
      }
    }
    stepWorld(10);
    Thread.yield();
    aggressive = true;
    initObjects();
    Thread.yield();
    saveLogData();
    stepWorld(10);
    finishLoading();
    setLoadStep(1000);
    String J;
    // An empty story string for the level means no story text is queued.
    if ((J = stringTable[467 + tier]).length() > 0) {
      queueStory(J);
    }
    freePendingCombo(false);
  }
}
