import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
  public static MIDlet midlet;
  public static GameCanvas instance;
  public static boolean isRunning;
  public static boolean firstRun = true;
  public static boolean[] keyStates = new boolean[20];
  public static boolean enabled = true;
  public static boolean suspended = false;
  public static String[] strings;
  public static boolean ready;
  public static int[] values;
  public static int[] ranges = new int[6];
  public static int[][] tables;
  public static int[] counters;
  public static Gangster target = null;
  public static Gangster focus = null;
  public static Gangster enemy = null;
  public static Gangster leader = null;
  public static Gangster pickup = null;
  public static Gangster held = null;
  public static Gangster marker = null;
  public static String[] levelFiles;
  public static int[][] levelTables;
  public static int levelIndex;
  public static byte[] saveData;
  public static byte[] fromHisSaveData;
  public static int propsPendingImg;
  public static int propsloadObjIndex;
  public static boolean saveBGMOBJ;
  public static int currentMID_WaveForDelay;
  public static int currentMID_WaveForInsertedObject;
  public static int[] comboCounts = new int[2];
  public static int[] hitCounts = new int[2];
  public static RenderState[] gHudSprites;
  public static Track[] gAnimSets;
  public static short mapColumns;
  public static short mapRows;
  public static int tileWidth;
  public static int tileHeight;
  public static int[][] typeAnims;
  public static Gangster[] objects;
  public static Gangster player;
  public static int activeEventIndex;
  public static int activeEventTime;
  public static boolean eventActive;
  public static Gangster boss;
  public static boolean cleared;
  public static int storyTextOffsetY;
  public static int appearanceBossCounter;
  // trail segments: { stamp, x1, y1, x2, y2 }, used as a ring buffer
  public static int[][] trails = new int[128][5];
  public static int trailIndex;
  public static boolean storyFlag = false;
  public static int brk;
  public static int[] weaponSprites = {19, 14, 21, 15, 17, -1, -1, -1};
  public static boolean overlayVisible;
  public static int[] savedValues = new int[11];
  public static boolean[] savedFlags = new boolean[11];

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
      trails[trailIndex][0] = stamp;
      // Coordinates are kept in 16.16 fixed point and only shifted down to whole pixels when
      // stored.
      trails[trailIndex][1] = prevX - prevOffX >> 16;
      trails[trailIndex][2] = prevY + prevOffY >> 16;
      trails[trailIndex][3] = curX - curOffX >> 16;
      trails[trailIndex][4] = curY + curOffY >> 16;
      // The ring holds 128 slots, so the oldest segment is overwritten once it wraps.
      if (++trailIndex == 128) {
        trailIndex = 0;
      }
      trails[trailIndex][0] = stamp;
      trails[trailIndex][1] = prevX + prevOffX >> 16;
      trails[trailIndex][2] = prevY - prevOffY >> 16;
      trails[trailIndex][3] = curX + curOffX >> 16;
      trails[trailIndex][4] = curY - curOffY >> 16;
      if (++trailIndex == 128) {
        trailIndex = 0;
      }
    } else {
      trails[trailIndex][0] = stamp;
      trails[trailIndex][1] = prevX >> 16;
      trails[trailIndex][2] = prevY >> 16;
      trails[trailIndex][3] = curX >> 16;
      trails[trailIndex][4] = curY >> 16;
      if (++trailIndex == 128) {
        trailIndex = 0;
        return;
      }
    }
  }

  private static boolean freePendingCombo(boolean v) {
    // This resets the story text scroll and sets brk to 3000; it always returns true.
    storyFlag = v;
    storyTextOffsetY = 0;
    brk = 3000;
    return true;
  }

  private static void loadLevel() {
    overlayVisible = false;
    eventActive = false;
    activeEventIndex = -1;
    activeEventTime = 0;
    for (int T = 0; T < 64; T++) {
      // This expects gAnimSets to hold at least 64 entries.
      gAnimSets[T].reset();
    }
    cleared = false;
    comboCounts[0] = 0;
    comboCounts[1] = 0;
    hitCounts[0] = 0;
    hitCounts[1] = 0;
    resetEffects();
    for (int T = 0; T < trails.length; T++) {
      for (int K = 0; K < 5; K++) {
        // A stamp of -1 marks a slot as empty, so no old trail is carried into the new level.
        trails[T][K] = -1;
      }
    }
    for (int T = 0; T < ranges.length; T++) {
      // Each range starts at 3276800, which is 50 px in 16.16 fixed point.
      ranges[T] = 3276800;
    }
    releaseLevel();
    Thread.yield();
    setLoadStep(100);
    beginLoad(26);
    propsPendingImg = -1;
    int propsloadImg = -1;
    if (-1 != currentMID_WaveForDelay && 5 == levelIndex) {
      propsloadImg = currentMID_WaveForDelay;
      propsloadObjIndex = currentMID_WaveForInsertedObject;
    }
    // A saved companion takes precedence over the level-5 wave object because it is checked
    // second.
    if (savedFlags[1]) {
      propsloadImg = savedValues[1];
      propsloadObjIndex = savedValues[2];
    }
    int soundIndex;
    if (-1 != propsloadImg && !isImgLoaded(soundIndex = Gangster.getSoundIndex(propsloadImg), propsloadObjIndex)) {
      loadTable(soundIndex, propsloadObjIndex);
      propsPendingImg = soundIndex;
    }
    int[] O = levelTables[levelIndex];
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
      readLevelHeader(freeMem3 = new DataInputStream(instance.getClass().getResourceAsStream(levelFiles[levelIndex])));
      Thread.yield();
      readObjDef(freeMem3);
      freeMem3.close();
      if (null != fromHisSaveData) {
        new DataInputStream(new ByteArrayInputStream(fromHisSaveData));
      }
    } catch (Exception exception) {}
    setLoadStep(700);
    if (-1 != weaponSprites[levelIndex]) {
      loadTableGroup(weaponSprites[levelIndex]);
    }
    Thread.yield();
    setLoadStep(800);
    boss = null;
    appearanceBossCounter = 0;
    loaded();
    setLoadStep(900);
    if (savedFlags[0]) {
      for (int T = 0; T < objects.length; T++) {
        Gangster J;
        // The player moves to the first kind-21 object in the saved zone.
        if ((J = objects[T]).kind == 21 && J.zoneId == savedValues[0]) {
          player.moveTo(J.pos[0], J.pos[1]);
          break;
        }
      }
    }
    // This runs after the zone move, so an exact saved position overrides it.
    if (savedFlags[4]) {
      player.placeAt(savedValues[4], savedValues[5]);
    }
    if (savedFlags[1]) {
      // The companion is rebuilt from the saved type, timer, props and reserved values, in that
      // order, after init().
      Gangster.companion = spawnObject(44);
      if (null != Gangster.companion) {
        Gangster.companion.tipo = savedValues[1];
        Gangster.companion.animTable = typeAnims[Gangster.companion.tipo];
        Gangster.companion.kind = Gangster.companion.animTable[0];
        Gangster.companion.posX = player.posX;
        Gangster.companion.posY = player.posY;
        Gangster.companion.init();
        Gangster.companion.timer = savedValues[2];
        Gangster.companion.setProps(savedValues[3]);
        Gangster.companion.setSprite(true);
        Gangster.companion.reserved2 = savedValues[9];
        Gangster.companion.reserved = savedValues[10];
        player.setLinked(true);
      }
    }
    if (savedFlags[7]) {
      player.health = savedValues[7];
    }
    // Saved companion health only applies if the companion was actually spawned above.
    if (savedFlags[8] && null != Gangster.companion) {
      Gangster.companion.health = savedValues[8];
    }
    setLoadStep(950);
    // turn edge objects toward the nearest map border
    for (int T = 0; T < objects.length; T++) {
      Gangster J;
      if (isEdgeSpawner(J = objects[T])) {
        Gangster J1 = J;
        int mapWidth = mapColumns * tileWidth;
        int mapHeight = mapRows * tileHeight;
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
    saveBGMOBJ = true;
    initObjects();
    Thread.yield();
    saveLogData();
    stepWorld(10);
    finishLoading();
    setLoadStep(1000);
    String J;
    // An empty story string for the level means no story text is queued.
    if ((J = strings[467 + levelIndex]).length() > 0) {
      queueStory(J);
    }
    freePendingCombo(false);
  }
}
