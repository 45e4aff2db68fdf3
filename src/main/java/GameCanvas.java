import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A single full-screen canvas that also serves as the game's Runnable. Nearly all state is static,
 * so it is shared by every instance and lasts as long as the class is loaded.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static short[][] shortTables;
   private static int[] intBuffer;
   private static int gameState;
   private static boolean paused;
   private static boolean redrawAll;
   private static int stateTimer;
   private static Image[] images;
   public static Sprite[] sprites;
   private static Sprite[] overlaySprites;
   public static int[] animX;
   public static int[] animY;
   private static int[] animFrame;
   public static Sprite playerSprite;
   public static int playerIndex;
   public static Scene currentScene;
   private static String statusText;
   private static int scrollX;
   private static int scrollY;
   private static short[] mapData;
   private static boolean repaintRequested;
   public static int level;
   private static int levelTimer;
   private static int menuIndex;
   private static boolean menuActive;
   private static int menuScroll;
   private static int menuCount;
   private static byte[] levelData;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled;
   private static int soundVolume;
   public static int selectedItem;
   public static int score;
   public static int bonus;
   private static int comboCount;
   private static int currentState;
   public static int difficulty;
   private static int requestedState;
   private static int promptValue;
   private static boolean stateRequested;
   private static boolean firstRun;
   private static int elapsedTime;
   private static int runTime;
   private static int transitionTarget;
   private static int transitionSource;
   private static boolean transitionFlag;
   private static Actor[] actors;
   private static int actorCount;
   private static int[] menuItems;
   private static int[] mainMenuItems;
   private static int[] pauseMenuItems;
   public static final int[] gameOverMenuItems;
   private static int[] soundMenuItems;
   private static int[] confirmMenuItems;
   private static int[] settingsMenuItems;
   private static int[] helpMenuItems;
   private static final String[] levelFiles;
   private static byte[][] levelTileSets;
   private static int[][] levelFlags;
   private static int[] levelLayerCounts;
   private static byte[][] levelOptions;
   private static byte[] specialTiles;
   private static byte[] levelMusic;
   private static byte[] itemTypes;
   public static boolean gameOver;
   public static boolean levelComplete;
   private static int cameraSpeed;
   public static int[] inventory;
   public static int stage;
   private static int cameraX;
   private static int cameraY;
   private static boolean shaking;
   private static boolean flashing;
   private static boolean blinking;
   private static int shakeTimer;
   private static int flashTimer;
   private static String titleText;
   private static String messageText;
   private static String hintText;
   private static long lastFrameTime;
   private static int[] softKeyLabels;
   private static boolean softKeysVisible;
   private static final int[] levelBosses;
   public static Image backgroundImage;
   private static int[] logoFrames;
   private static int logoX;
   private static int logoY;
   private static int[] enemyTypes;
   private static int[] enemyAnimations;
   private static int[] bossAnimations;
   private static int[] effectAnimations;
   private static final int[] levelTitleIds;
   private static final int[] levelOrder;
   private static int[] unlockedLevels;
   private static int[] pickupAnimations;
   private static final int[] levelSequence;
   private static final int[] projectileAnimations;
   private static final int[] levelNameIds;
   private static int[] arrowAnimations;
   private static int[] hudTextIds;
   private static int[] shortHudTextIds;
   private static int[] bonusValues;
   private static int[] statistics;
   private static int[] highScores;
   private static int hudX;
   private static int hudY;
   private static int hudWidth;
   private static int hudHeight;
   private static int hudOffset;
   private int lastKeyCode;
   private static int keyRepeatCount;
   private static boolean keyHeld;
   private static boolean keyReleased;
   private static int pressedKeys;
   private static int releasedKeys;
   private static String inputText;
   private static int inputCursor;
   private static boolean inputActive;
   private static int inputLength;
   private static int[] inputChars;
   private static int scoreDisplay;
   private static final int statusBarY;
   private static boolean mapLoaded;
   private static short[][][] tileLayers;
   private static short[][][] collisionLayers;
   private static Sprite[] tileSprites;
   private static Actor[] levelActors;
   private static int activeLayerMask;
   private static boolean scrollingEnabled;
   private static boolean cameraLocked;
   private static boolean followPlayer;
   private static int[] visibleLayers;
   static int heldKey;
   private static final int playerCount;
   private static int[][] playerStats;
   private static int[] playerX;
   private static int[] playerY;
   private static int[] playerHealth;
   private static int activePlayer;
   static int playerState;
   static boolean playerDead;
   static int playerFrame;
   private static int[] playerDirection;
   private static int[] playerSpeed;
   private static boolean[] playerAlive;
   private static final int[] itemValues;
   private static int targetItem;
   private static int targetActor;
   private static int jumpHeight;
   private static int groundLevel;
   static int jumpFrame;
   private static boolean jumping;
   static boolean falling;
   private static int velocityX;
   private static int velocityY;
   private static final int maxSpeed;
   public static int timeLeft;
   public static boolean timerRunning;
   private static int bonusTimer;
   private static int meterX;
   private static int meterY;
   private static Actor selectedActor;
   private static Actor targetedActor;
   public static boolean bossActive;
   private static Actor bossActor;
   public static int bossHealth;
   private static int bossX;
   private static int bossY;
   private static int bossTimer;
   public static boolean bossDefeated;
   private static int fadeLevel;
   private static int fadeStep;
   private static int fadeColor;
   private static int[] levelCompleteTextIds;
   private static int[] levelIntroTextIds;
   private static short[] textBuffer;
   private static int textLength;
   private static int textPosition;
   private static byte[] saveHeader;
   private static int saveVersion;
   private static int introDuration;
   public static boolean saveAvailable;
   private static boolean saveDirty;
   private static int loadProgress;
   static int loadStep;
   static int loadTotal;
   static boolean loading;
   static int loadDelay;
   static int loadTarget;
   static int loadedLevel;
   static int loadedStage;
   static int loadedScore;
   private static int popupId;
   private static int popupTimer;
   private static int popupMode;
   private static int popupLines;
   private static int popupColumns;
   private static boolean popupVisible;
   private int paintCount;
   private static boolean clipEnabled;
   private static int clipHeight;
   private static Actor[] projectiles;
   private static boolean projectileActive;
   private static Actor activeProjectile;
   private static boolean cheatMode;
   private static String cheatCode;
   private static Actor[] pickups;
   private static int pickupY;
   private static int pickupCount;
   private static int pickupTimer;
   private static int pickupType;
   private static int pickupX;
   private static int pickupFrame;
   private static Actor[] effects;
   private static int effectCount;
   private static int anchorLeft;
   private static int anchorCenter;
   private static int anchorRight;
   private static boolean effectsPaused;
   private static int highlightedItem;
   private static int highlightTimer;
   private static final int[] medalTextIds;
   public static int cursorX;
   public static int cursorY;
   private static int[] medalCounts;
   private static Actor[] decorations;
   private static boolean decorationsLoaded;
   private static int decorationCount;
   private int softKeyPressed;
   private int[] keyStates;
   private int pointerX;
   private int pointerY;
   private static final int[] rankScores;
   private static int rank;
   private static int rankTimer;
   private static final int[] rankBonuses;
   private static final int[] rankThresholds;
   private static int statKills;
   private static int statHits;
   private static int statShots;
   private static int statTime;
   private static int statDeaths;
   private static int statItems;
   private static int statSecrets;
   private static Actor companion;
   private static int companionState;
   private static short[] pathX;
   private static short[] pathY;
   private static byte[] pathFlags;
   private static int pathLength;
   private static short[] spawnData;
   private static byte[] spawnTypes;
   private static boolean[] spawnUsed;
   private static int[] spawnTimers;
   private static byte[] triggerTypes;
   private static byte[] triggerStates;
   private static int[] triggerX;
   private static int[] triggerY;
   private static int[] triggerWidth;
   private static int[] triggerHeight;
   private static int[] triggerTargets;
   private static int[] doorX;
   private static int[] doorY;
   private static int[] doorStates;
   private static int[] doorTimers;
   private static Scene[] scenes;
   private static Scene[] backgroundScenes;
   private static int[] messageIds;
   private static int[] messageTimers;
   private static int[] messageX;
   private static int[] messageY;
   private static int messageCount;
   private static int messageScroll;
   static boolean messagesVisible;
   private static int frameRate;
   public static final int frameDuration;
   static int frameSkip;
   private static boolean slowMotion;
   private static int tutorialStep;
   private static int tutorialTimer;
   private static int tutorialX;
   private static int tutorialY;
   private static int tutorialWidth;
   private static int tutorialHeight;
   private static int tutorialIcon;
   private static Actor tutorialActor;
   private static Actor tutorialTarget;
   private static int tutorialPage;
   private static boolean tutorialActive;
   private static int dialogX;
   private static int dialogY;
   private static boolean dialogOpen;
   private static Actor dialogSpeaker;
   private static int dialogLine;
   private static int dialogChar;
   private static int dialogTimer;
   private static int dialogWidth;
   private static int dialogPadding;
   private static final int[][] levelUnlocks;
   private static final int[][] keyPairs;
   public static int zoomX;
   public static int zoomY;
   private static boolean zoomed;
   private static String levelName;
   private static int levelNameWidth;
   private static int levelNameTimer;
   private static short[] scriptData;
   private static int scriptPosition;
   public static final int scriptStackSize;
   private static int scriptTimer;
   private static int scriptWait;
   private static int scriptTarget;
   private static int scriptValue;
   private static int scriptDepth;
   public static int viewX;
   public static int viewY;
   public static boolean viewChanged;
   public static int viewWidth;
   public static int viewHeight;
   private static int viewMarginX;
   private static int viewMarginY;
   private static boolean viewClamped;
   private static final int viewEdge;
   private static int particleCount;
   private static int maxParticles;
   private static int particleLife;
   private static int[] trailX;
   private static int[] trailY;
   private static int[] trailSpeed;
   private static int[] trailLength;
   private static int[] trailColor;
   private static short[][] trailPoints;
   private static int[] trailStart;
   private static int[] trailEnd;
   private static int[] trailTimer;
   private static int[] trailState;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleTimer;
   private static boolean particlesActive;
   private static int particleSpawnX;
   private static int particleSpawnY;
   private static int particleIndex;
   private static int particleFrame;
   private static int particleType;
   private static int[] endingAnimation;
   private static final int[] endingOffsets;
   private static Actor endingActor;
   private static Actor endingTarget;
   private static final int endingFrames;
   private static int creditsY;
   private static int creditsSpeed;
   private static int creditsLine;
   private static int creditsCount;
   private static int creditsTimer;
   private static short[][] replayData;
   public static String playerName;
   private static int replayPosition;
   private static int replayLength;
   public static int replayMode;
   static Actor replayActor;
   static boolean replaying;
   private static int recordIndex;
   private static int recordLimit;
   private static int recordTimeout;
   private static boolean recording;
   private static int[] recordBuffer;
   private static byte language;
   public static int languageCount;
   private static boolean languageSelected;
   public static Graphics graphics = null;
   private static Graphics bufferGraphics = null;
   private static Graphics screenGraphics = null;
   static boolean running;
   static int pendingCommand;
   private static long lastTick;
   private static boolean wasShown;
   static int screenWidth = 176;
   static int screenHeight = 220;
   private static Display display;
   private static boolean canvasActive;
   private static MIDlet midlet;
   private static int tickInterval = 66;
   private long startTime;
   private static int lastPaintedState = -1;
   private static Image offscreenImage = null;
   private static Graphics offscreenGraphics = null;
   private static boolean doubleBuffered = true;
   static int frameCount;
   private static long creationTime;
   private static int fps;
   static int frameTime;
   static GameCanvas instance;
   private static byte[] resourceData;
   private static byte[] resourceIndex;
   static int resourceCount;
   private static int lastResourceId = -9999;
   private static int resourceOffset;
   private static Hashtable keyCodeMap;
   private static Hashtable gameActionMap;
   private static int vibrateDuration = 25;
   private static int vibrateDelay = 500;
   private static int vibrateStrength = 5;
   private static int textColor = 65280;
   private static int shadowColor = 0;
   private static boolean shadowEnabled = false;
   private static boolean textOutline = true;
   private static int textAnchor = -1;
   private static int textScale = 256;
   static Random random;
   private static int[] sinTable;
   private static int[] cosTable;
   private static int[] atanTable;
   static final int angleSteps;
   static final int angle90;
   private static int angle180;
   private static int angle270;
   private static int angle360;
   private static int piFixed;
   private static String resourceName;
   private static InputStream resourceStream;
   private static int streamPosition;
   private static byte[] streamBuffer;
   private static int bufferPosition;
   private static int bufferLength;
   private static short chunkId;
   private static int[] chunkOffsets;
   private static short chunkCount;
   private static short[] chunkSizes;
   private static int chunkIndex;
   static int bytesRead;
   private static boolean compressed;
   private static byte[] decompressBuffer;
   private static byte[][] soundData;
   private static byte[] soundTypes;
   private static int currentSound;
   private static long soundStartTime;
   private static long soundLength;
   private static byte[] soundVolumes;
   private static int soundLoops;
   private static short[] stringOffsets;
   private static long stringCacheTime;
   private static int stringCount;
   private static String encoding;
   private static int[] fontWidths;
   private static byte[][] fontData;
   private static int[] fontHeights;
   private static int[][] glyphOffsets;
   private static String[][] textLines;
   private static RecordStore recordStore;
   private static int recordId;
   private static int[] imageIds;
   private static int[][] imageRegions;
   private static Image[] loadedImages;
   private static boolean imagesLoaded;
   static final boolean useBuffer;
   static boolean debugMode;
   static int loadingProgress;
   static int[][] paletteData;
   static boolean paletteChanged;
   static int clipX;
   static int clipY;
   static int clipWidth;
   static int clipHeight2;
   private static Image splashImage;
   private static Graphics splashGraphics;
   static Image loadingImage;
   private static int splashTimer;
   private static int splashState;
   private static int splashX;
   private static int splashY;

   static {
      // Must be assigned first, because the quarter-turn values below are derived from it.
      angleSteps = 256;
      // angles in fixed-point units where a full turn is angleSteps
      angle90 = 90 * angleSteps / 360;
      // With 256 steps the results are 90 -> 64, 180 -> 128, 270 -> 192 and 360 -> 256. All four
      // divide exactly, so no truncation occurs at this step count.
      angle180 = 180 * angleSteps / 360;
      angle270 = 270 * angleSteps / 360;
      angle360 = 360 * angleSteps / 360;
      piFixed = 804;
      stringCount = 0;
      encoding = "UTF-8";
      imagesLoaded = false;
      useBuffer = true;
      debugMode = false;
      loadingProgress = 0;
      paletteData = null;
      splashImage = null;
      splashGraphics = null;
      loadingImage = null;
      splashTimer = 0;
      splashState = 0;
      // These start as empty arrays rather than null. Reading their length before real data is
      // loaded returns 0 instead of throwing.
      shortTables = new short[][]{new short[0], new short[0]};
      intBuffer = new int[0];
      overlaySprites = new Sprite[4];
      // animX, animY and animFrame are parallel arrays of 115 entries. Resizing one without the
      // others breaks index sharing.
      animX = new int[115];
      animY = new int[115];
      animFrame = new int[115];
      level = 1;
      soundEnabled = true;
      vibrationEnabled = false;
      soundVolume = 15;
      selectedItem = -1;
      score = 0;
      bonus = 0;
      comboCount = 0;
      transitionTarget = -1;
      transitionSource = -1;
      transitionFlag = false;
      menuItems = null;
      mainMenuItems = new int[]{35, 37, 30, 36, 33, 39, 141, 150, 151, 0, 34, 6, 153, 0, 3, 46, 0, 2, 47, 44, 0, 6, 45, 156, 48};
      pauseMenuItems = new int[]{23, 144, 145, 0, 39, 141, 3, 46, 0, 2, 47, 44, 0, 6, 45, 140, 143, 0, 147, 158, 146, 48};
      gameOverMenuItems = new int[]{22, 154, 0, 2, 44, 0, 48};
      soundMenuItems = new int[]{22, 21, 20, 150, 151, 0};
      confirmMenuItems = new int[]{22, 21, 20, 152};
      settingsMenuItems = new int[]{22, 21, 20, 150, 151, 0};
      helpMenuItems = new int[]{40, 30, 38, 1, 31, 32, 0, 148, 149, 0};
      // Indices 0 and 1 name the same resource "/9".
      levelFiles = new String[]{"/9", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17"};
      // This table has eleven rows, as does levelFlags. levelFiles, levelLayerCounts,
      // levelOptions, levelMusic and levelBosses have ten. An index valid for the eleven-row
      // tables is not always valid for the ten-entry ones.
      levelTileSets = new byte[][]{{2, 3, -1}, {2, 3, -1}, {1, 11, -1}, {5, 6, -1}, {4, 4, -1}, {1, 11, -1}, {9, 10, -1},
            {9, 10, -1}, {7, 8, -1}, {7, 8, -1}, {12, 12, -1}};
      levelFlags = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      levelLayerCounts = new int[]{1, 1, 1, 2, 1, 2, 1, 1, 1, 1};
      levelOptions = new byte[][]{{1, 0, 1, 1, 0}, {0, 0, 1, 1, 0}, {1, 0, 0, 0, 1}, {1, 0, 1, 1, 1}, {0, 0, 0, 0, 0},
            {1, 0, 1, 0, 0}, {1, 0, 0, 0, 1}, {0, 0, 0, 0, 0}, {0, 0, 1, 1, 0}, {1, 0, 1, 0, 0}};
      specialTiles = new byte[]{86, 45, 88, 100, 101};
      levelMusic = new byte[]{1, 1, 2, 4, 3, 5, 6, 7, 8, 9};
      itemTypes = new byte[]{21, 22, 23, 33, 48, 38, 36, 44, 4};
      titleText = "";
      messageText = "";
      hintText = "";
      softKeyLabels = new int[]{0, 18, 19, 17, 4};
      softKeysVisible = false;
      levelBosses = new int[]{0, 0, 5, 0, 3, 5, 4, 4, 1, 1};
      logoFrames = new int[]{113, 1};
      enemyAnimations = new int[]{87, 73, 81, 75};
      bossAnimations = new int[]{87, 73, 81, 75, 78};
      effectAnimations = new int[]{181, 118, 120, 81, 125, 86};
      levelTitleIds = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46};
      levelOrder = new int[]{1, 2, 3, 5, 4, 6, 7, 8, 9, 10};
      int[] reducedLevelOrder = {1, 2, 3, 4, 6, 7, 9, 10};
      pickupAnimations = new int[]{58, 59, 60};
      int[] reducedPickupAnimations = {58, 59};
      // This is the same array object as levelOrder, not a copy. Writing through either name
      // changes both.
      levelSequence = levelOrder;
      projectileAnimations = new int[]{73, 74};
      // Sized from levelSequence, which has 10 entries, and filled from levelTitleIds by index.
      // levelTitleIds must be at least as long as levelOrder, or the copy loop throws
      // ArrayIndexOutOfBoundsException.
      levelNameIds = new int[levelSequence.length];
      for (int index = 0; index < levelNameIds.length; index++) {
         levelNameIds[index] = levelTitleIds[index];
      }
      arrowAnimations = new int[]{34, 35};
      int[] reducedArrowAnimations = {6, 7};
      hudTextIds = new int[]{30, 36, 88, 57, 82, 84};
      shortHudTextIds = new int[]{30, 36, 82};
      bonusValues = new int[]{10};
      statistics = new int[13];
      highScores = new int[20];
      statusBarY = 92;
      tileLayers = null;
      collisionLayers = null;
      tileSprites = null;
      levelActors = null;
      // Equals ~(1 << 30): every bit is set except bit 30.
      activeLayerMask = -1073741825;
      visibleLayers = new int[]{0, 1, 2, 5, 6};
      // playerCount is final and must be assigned before the per-player arrays below are sized
      // from it. Each of those arrays has length 1.
      playerCount = 1;
      // The first dimension is a literal 1 rather than playerCount. It matches only while
      // playerCount stays 1.
      playerStats = new int[1][6];
      playerX = new int[playerCount];
      playerY = new int[playerCount];
      playerHealth = new int[playerCount];
      playerFrame = 0;
      playerDirection = new int[playerCount];
      playerSpeed = new int[playerCount];
      playerAlive = new boolean[playerCount];
      // Holds 55 entries. Indices 29, 39 and 41 are -1, and every other entry is positive.
      itemValues = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 5, 2, 4, 3, 2, 5, 5, 4, 2, 2, 2, -1, 4, 3,
            4, 3, 2, 3, 5, 3, 3, -1, 5, -1, 2, 4, 3, 5, 4, 4, 2, 4, 3, 3, 4, 1, 2};
      targetItem = -1;
      targetActor = -1;
      jumpHeight = 20;
      groundLevel = 280;
      jumpFrame = 0;
      jumping = false;
      falling = false;
      velocityX = 0;
      velocityY = 0;
      maxSpeed = 80;
      bonusTimer = 0;
      meterX = 51;
      meterY = 46;
      bossActive = false;
      bossHealth = 0;
      bossDefeated = false;
      levelCompleteTextIds = new int[]{101, 102, 103, 104, 105, 106, 107, 108, 109, 110};
      levelIntroTextIds = new int[]{91, 92, 93, 95, 94, 96, 97, 98, 99, 100};
      textBuffer = new short[2000];
      saveHeader = new byte[]{3, 0, 0, 0, 0, 0};
      saveVersion = 29;
      introDuration = 400;
      loadStep = 0;
      loadTotal = 0;
      loading = false;
      loadDelay = 500;
      loadTarget = -1;
      loadedLevel = 0;
      loadedStage = 0;
      loadedScore = 0;
      popupId = -1;
      popupMode = 1;
      popupLines = 2;
      popupColumns = 3;
      pickupY = 165;
      anchorLeft = 0;
      anchorCenter = 1;
      anchorRight = 2;
      highlightedItem = -1;
      highlightTimer = 0;
      // The assignment inside the brackets gives the final medalTextIds its value. The same
      // expression sizes medalCounts, so the two arrays always have equal length (three).
      medalCounts = new int[(medalTextIds = new int[]{168, 169, 170}).length];
      rankScores = new int[]{0, 0, 0, 0};
      rankBonuses = new int[]{40, 30, 20, 10};
      // The last threshold is Integer.MAX_VALUE, a bound no int value can exceed.
      rankThresholds = new int[]{60, 85, 110, Integer.MAX_VALUE};
      messageIds = new int[5];
      // All five message ids start at -1. The timer and position arrays keep Java's default of 0.
      for (int index = 0; index < 5; index++) {
         messageIds[index] = -1;
      }
      messageTimers = new int[5];
      messageX = new int[5];
      messageY = new int[5];
      frameRate = 15;
      // Integer division makes this 1000 / 15 = 66 ms, not 66.67. That equals the starting
      // tickInterval of 66.
      frameDuration = 1000 / frameRate;
      dialogWidth = 40;
      dialogPadding = 10;
      levelUnlocks = new int[][]{{6}, {7}, {8, 1}, {9}, {10, 3}, {11, 5}, {12, 4}, {13}, {14, 2}, {15}};
      keyPairs = new int[][]{{1, 3}, {1, 4}, {2, 3}, {2, 4}};
      zoomX = 1;
      zoomY = 1;
      scriptStackSize = 15;
      scriptDepth = 0;
      viewEdge = 30;
      maxParticles = 50;
      particleLife = 20;
      // The trail arrays are parallel, three entries each. trailPoints has its three rows left
      // null until filled.
      trailX = new int[3];
      trailY = new int[3];
      trailSpeed = new int[3];
      trailLength = new int[3];
      trailColor = new int[3];
      trailPoints = new short[3][];
      trailStart = new int[3];
      trailEnd = new int[3];
      trailTimer = new int[3];
      trailState = new int[3];
      particleX = new int[20];
      particleY = new int[20];
      particleTimer = new int[20];
      particleIndex = 0;
      particleFrame = 0;
      endingAnimation = new int[]{151, -2, 0};
      endingOffsets = new int[]{330, -110, 0};
      endingFrames = 13;
      replayData = new short[3][100];
      replayPosition = 0;
      replayLength = 0;
      replayMode = 0;
      recordIndex = 0;
      recordLimit = 264;
      recordTimeout = 2000;
      language = 0;
      languageCount = 1;
   }

   GameCanvas(Object midletObject, Object displayObject) {
      super();
      Object displayRef = displayObject;
      Object midletRef = midletObject;
      // The static instance is set before initCanvas() runs. Anything reached during
      // initialisation that reads instance gets this canvas. A second GameCanvas would replace it.
      instance = this;
      pendingCommand = -1;
      canvasActive = true;
      // The constructor takes plain Objects and casts them. Passing anything but a MIDlet and a
      // Display throws ClassCastException here.
      midlet = (MIDlet) midletRef;
      display = (Display) displayRef;
      initCanvas();
      gameActionMap = new Hashtable();
      // number pad and soft key codes mapped to internal key indices
      (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
      keyCodeMap.put(new Integer(49), new Integer(7));
      keyCodeMap.put(new Integer(50), new Integer(1));
      keyCodeMap.put(new Integer(51), new Integer(9));
      keyCodeMap.put(new Integer(52), new Integer(3));
      keyCodeMap.put(new Integer(53), new Integer(5));
      keyCodeMap.put(new Integer(54), new Integer(4));
      keyCodeMap.put(new Integer(55), new Integer(13));
      keyCodeMap.put(new Integer(56), new Integer(2));
      keyCodeMap.put(new Integer(57), new Integer(15));
      keyCodeMap.put(new Integer(35), new Integer(17));
      keyCodeMap.put(new Integer(42), new Integer(16));
      keyCodeMap.put(new Integer(-6), new Integer(18));
      keyCodeMap.put(new Integer(-7), new Integer(19));
      keyCodeMap.put(new Integer(-8), new Integer(24));
      // directional and fire key codes
      gameActionMap.put(new Integer(-5), new Integer(5));
      gameActionMap.put(new Integer(-1), new Integer(1));
      gameActionMap.put(new Integer(-2), new Integer(2));
      gameActionMap.put(new Integer(-3), new Integer(3));
      gameActionMap.put(new Integer(-4), new Integer(4));
      creationTime = System.currentTimeMillis();
      startTime = creationTime;
      lastKeyCode = -1;
      keyStates = new int[3];
      // These calls run after both lookup tables exist. The codes 50, 52, 54, 56 and 53 are the
      // same keys that keyCodeMap sends to 1, 3, 4, 2 and 5.
      setKeyMapping(false, 50, 8);
      setKeyMapping(false, 52, 10);
      setKeyMapping(false, 54, 12);
      setKeyMapping(false, 56, 14);
      setKeyMapping(false, 53, 11);
      difficulty = 1;
      currentState = -1;
      requestedState = -1;
      stateRequested = false;
      firstRun = true;
      elapsedTime = 0;
      runTime = 0;
   }

   /**
    * Runs when the canvas leaves the screen. Channels 0 and 1 are paused first, then this thread
    * blocks for 500 ms before the game itself is paused. An interrupt during the sleep is
    * swallowed and the pause still happens.
    */
   public final void hideNotify() {
      for (int channel = 0; channel < 2; channel++) {
         pauseChannel(channel);
      }
      try {
         Thread.sleep(500L);
      } catch (Exception ignored) {}
      pauseGame();
      onSystemEvent(5);
   }

   /**
    * Runs when the canvas becomes visible again. It flags a full repaint and resumes the game
    * before the two channels are restarted. This is the reverse of the order used by hideNotify.
    */
   public final void showNotify() {
      wasShown = true;
      repaintRequested = true;
      GameCanvas canvas = this;
      resumeGame();
      onSystemEvent(4);
      // The half-second pause only happens while runTime is below 60000. Later returns resume the
      // channels at once.
      if (runTime < 60000) {
         try {
            Thread.sleep(500L);
         } catch (Exception ignored) {}
      }
      for (int channel = 0; channel < 2; channel++) {
         resumeChannel(channel);
      }
      // Clears heldKey to -1 after the channels resume, so a key recorded as held before the
      // canvas was hidden does not count as still held.
      heldKey = -1;
   }

   /**
    * The value is stored before state 15 is requested. Whatever handles that state later finds
    * promptValue already set.
    */
   private static void requestPrompt(int id, int value) {
      promptValue = value;
      requestState(15);
   }

   /**
    * Only records the request; the state itself changes wherever stateRequested is consumed.
    * Several calls before that point leave only the last state.
    */
   public static void requestState(int state) {
      requestedState = state;
      stateRequested = true;
   }
}
