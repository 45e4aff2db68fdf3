import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.ConnectionNotFoundException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

/**
 * A single full-screen canvas that also serves as the game's Runnable. Nearly all state is static,
 * so it is shared by every instance and lasts as long as the class is loaded.
 */
public final class GameCanvas extends Canvas implements Runnable {

   private static short[][] levelFrameTable;

   private static int[] extraValues;

   private static boolean redrawAll;

   private static int stateTimer;

   private static Image[] images;

   public static Font[] spriteSheets;

   private static Font[] tilesetSprites;

   public static int[] spriteRequests;

   public static int[] spriteRequestModes;

   private static int[] spriteLoadFlags;

   public static Font playerSprite;

   public static int playerIndex;

   public static GameWorld currentScene;

   private static String statusText;

   private static int scrollX;

   private static int scrollY;

   private static short[] mapData;

   private static boolean repaintRequested;

   public static int currentLevel;

   private static int levelTimer;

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

   private static int previousScreenId;

   public static int screenId;

   private static int nextScreenId;

   private static int promptValue;

   private static boolean screenChangeRequested;

   private static boolean switchingState;

   private static int frameCounter;

   private static int stateTime;

   private static int transitionTarget;

   private static int transitionSource;

   private static boolean transitionFlag;

   private static GameWorld[] actors;

   private static int actorCount;

   private static int[] systemSteps;

   private static int[] gameplaySteps;

   public static int[] restartSteps;

   private static int[] soundMenuItems;

   private static int[] nextLevelSteps;

   private static int[] unloadSteps;

   private static int[] splashIds;

   private static final String[] levelPackNames;

   private static byte[][] levelTilesetIds;

   private static int[][] levelTilesetPalettes;

   private static int[] levelBackgroundModes;

   private static byte[][] levelObjectFlags;

   private static byte[] objectSpriteIds;

   private static byte[] levelTextIds;

   private static byte[] reloadSoundIds;

   public static boolean hudForced;

   public static boolean levelComplete;

   private static int cameraSpeed;

   public static int[] activeIds;

   public static int nextState;

   private static int letterboxTargetHeight;

   private static int bannerX;

   private static boolean shaking;

   private static boolean flashing;

   private static boolean blinking;

   private static int shakeTimer;

   private static int flashTimer;

   private static String titleText;

   private static String messageText;

   private static String hintText;

   private static long lastFrameTime;

   private static int[] systemSoundIds;

   private static boolean softKeysVisible;

   private static final int[] levelBackgroundSprites;

   public static Image backgroundImage;

   /* pairs of (sprite id, request mode) for sprites that stay loaded */
   private static int[] persistentSprites;

   private static int logoX;

   private static int logoY;

   private static int[] enemyTypes;

   private static int[] mainMenuItems;

   private static int[] mainMenuItemsWithNews;

   private static int[] pauseMenuItems;

   private static final int[] levelTitleIds;

   private static final int[] levelOrder;

   private static int[] difficultyMenuItems;

   private static final int[] levelSequence;

   private static final int[] PLAY_MENU_ITEMS;

   private static final int[] levelNameIds;

   private static int[] menuSelectTable;

   private static int[] mainOptionsItems;

   private static int[] optionsMenuItems;

   private static int[] bonusValues;

   private static int[] savedSelections;

   private static int hudX;

   private static int hudY;

   private static int hudWidth;

   private static int hudHeight;

   private static int hudOffset;

   static int lastKeyCode;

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

   private static Font[] tileSprites;

   private static GameWorld[] levelActors;

   private static int buttonColor;

   private static boolean scrollingEnabled;

   private static boolean followPlayer;

   private static int[] menuMusicIds;

   static int heldKey;

   private static final int MAX_SLOTS;

   // Queued entries: id, delay, amount, repeat flag, priority, state
   private static int[][] soundRequests;

   private static int[] slotIds;

   private static int[] workingSlotIds;

   private static int[] slotRequests;

   private static int activePlayer;

   static int playerState;

   static boolean playerDead;

   static int playerFrame;

   private static int[] lookupC;

   private static int[] paletteCache;

   private static boolean[] flagArray;

   private static final int[] soundPriorities;

   private static int maxValue;

   private static int currentValue;

   private static int barX;

   private static int barY;

   static int jumpFrame;

   private static boolean jumping;

   static boolean falling;

   private static int velocityX;

   private static int velocityY;

   private static final int barWidth;

   public static int barMax;

   public static boolean timerRunning;

   private static int bonusTimer;

   private static int energyGaugeX;

   private static int energyGaugeWidth;

   private static GameWorld selectedActor;

   private static GameWorld targetedActor;

   public static boolean bossActive;

   private static GameWorld bossActor;

   public static int bossHealth;

   private static int bossX;

   private static int bossY;

   private static int bossTimer;

   public static boolean bossDefeated;

   private static int centerBoxHoldTime;

   private static int qtePressesNeeded;

   private static int fadeColor;

   private static int[] levelSubtitleIds;

   private static int[] levelIntroTextIds;

   private static short[] textLineBreaks;

   private static int textLength;

   private static int textPosition;

   private static byte[] backgroundModuleIds;

   private static int transitionLength;

   private static int transitionStart;

   public static boolean saveAvailable;

   private static boolean saveDirty;

   private static int loadProgress;

   static int fadeState;

   static int fadeElapsed;

   static boolean fadeIn;

   static int fadeDuration;

   static int fadeFrom;

   static int respawnX;

   static int respawnY;

   static int respawnViewOffsetY;

   private static int popupId;

   private static int popupTimer;

   private static int phaseIdle;

   private static int phaseAction;

   private static int phaseLeaving;

   private static boolean popupVisible;

   static int paintCount;

   private static boolean clipEnabled;

   private static int clipHeight;

   private static GameWorld[] projectiles;

   private static boolean projectileActive;

   private static GameWorld activeProjectile;

   private static boolean cheatMode;

   private static String cheatCode;

   private static GameWorld[] pickups;

   private static int boxHeight;

   private static int pickupCount;

   private static int pickupTimer;

   private static int pickupType;

   private static int pickupX;

   private static int pickupFrame;

   private static GameWorld[] effects;

   private static int effectCount;

   private static int animStage;

   private static int modeStart;

   private static int modeEnd;

   private static boolean effectsPaused;

   private static int highlightedItem;

   private static int highlightTimer;

   private static final int[] RESULT_LABELS;

   public static int defeatedCount;

   public static int clearTime;

   private static int[] displayedResults;

   private static GameWorld[] decorations;

   private static boolean decorationsLoaded;

   private static int decorationCount;

   private int softKeyPressed;

   private int[] panelOffsets;

   private int pointerX;

   private int pointerY;

   private static final int[] RANK_FRAMES;

   private static int rank;

   private static int rankTimer;

   private static final int[] GRADE_POINTS;

   private static final int[] RANK_THRESHOLDS;

   private static int statKills;

   private static int statHits;

   private static int statShots;

   private static int statTime;

   private static int statDeaths;

   private static int statItems;

   private static int statSecrets;

   private static GameWorld companion;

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

   private static GameWorld[] scenes;

   private static GameWorld[] backgroundScenes;

   private static int[] channelCinematic;

   private static int[] channelTrackCount;

   private static int[] channelFirstTrack;

   private static int[] channelNextCinematic;

   private static int messageCount;

   private static int messageScroll;

   static boolean messagesVisible;

   private static int frameRate;

   static int frameSkip;

   private static boolean slowMotion;

   private static int tutorialStep;

   private static int tutorialTimer;

   private static int tutorialX;

   private static int tutorialY;

   private static int tutorialWidth;

   private static int tutorialHeight;

   private static int tutorialIcon;

   private static GameWorld tutorialActor;

   private static GameWorld tutorialTarget;

   private static int tutorialPage;

   private static boolean tutorialActive;

   private static int dialogX;

   private static int dialogY;

   private static boolean dialogOpen;

   private static GameWorld dialogSpeaker;

   private static int dialogLine;

   private static int dialogChar;

   private static int dialogTimer;

   private static int dialogWidth;

   private static int dialogPadding;

   private static final int[][] menuKeyTable;

   private static final int[][] menuKeyPairs;

   public static int timeScaleNum;

   public static int timeScaleDen;

   private static boolean zoomed;

   private static String levelName;

   private static int levelNameWidth;

   private static int levelNameTimer;

   private static short[] scriptData;

   private static int scriptPosition;

   public static final int QTE_BLACK_BAR_HEIGHT;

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

   private static final int dialogTextAreaHeight;

   private static int particleCount;

   private static int portraitTextX;

   private static int plainTextX;

   private static int[] unitTextIds;

   private static int[] unitPortraits;

   private static int[] unitShownChars;

   private static int[] unitPositions;

   private static int[] unitOffsets;

   private static short[][] unitLineData;

   private static int[] unitY;

   private static int[] unitTargetY;

   private static int[] unitWrapChars;

   private static int[] unitPages;

   private static int[] dialogIds;

   private static int[] dialogPortraits;

   private static int[] dialogUnits;

   private static boolean particlesActive;

   private static int particleSpawnX;

   private static int particleSpawnY;

   private static int particleIndex;

   private static int particleFrame;

   private static int particleType;

   private static int[] unitShownY;

   private static final int[] defaultPos;

   private static GameWorld endingActor;

   private static GameWorld endingTarget;

   private static final int bonusY;

   private static int creditsY;

   private static int creditsSpeed;

   private static int creditsLine;

   private static int creditsCount;

   private static int creditsTimer;

   private static short[][] unitBuffers;

   public static String playerName;

   private static int replayPosition;

   private static int replayLength;

   public static int replayMode;

   static GameWorld replayActor;

   static boolean replaying;

   private static int recordIndex;

   private static int recordLimit;

   private static int recordTimeout;

   private static boolean recording;

   private static byte language;

   public static int languageCount;

   private static boolean languageSelected;

   /**
    * fillGradientStrips draws here, so this must be assigned before it is called.
    */
   public static Graphics screenGraphics = null;

   static int pendingCommand;

   private static long lastTick;

   private static boolean wasShown;

   static int screenWidth = 176;

   static int screenHeight = 220;

   private static Display display;

   private static boolean canvasActive;

   static MIDlet midlet;

   /**
    * One time tick. Track clocks grow by this much per call, and script durations are multiplied
    * by it before being compared with those clocks.
    */
   static int frameIntervalMs = 66;

   private long startTime;

   private static int lastPaintedState = -1;

   private static Image offscreenImage = null;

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

   private static Hashtable keyMap;

   private static Hashtable keyMapFallback;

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

   static final int angleSteps;

   static final int quarterPeriod;

   private static int halfPeriod;

   private static int threeQuarterPeriod;

   private static int anglePeriod;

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

   private static int[] fontHeights;

   private static int[][] glyphOffsets;

   private static RecordStore recordStore;

   private static int recordId;

   private static int[] imageIds;

   private static int[][] imageRegions;

   private static Image[] loadedImages;

   private static boolean imagesLoaded;

   static final boolean useBuffer;

   static boolean explosionsActive;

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
      quarterPeriod = 90 * angleSteps / 360;
      // With 256 steps the results are 90 -> 64, 180 -> 128, 270 -> 192 and 360 -> 256. All four
      // divide exactly, so no truncation occurs at this step count.
      halfPeriod = 180 * angleSteps / 360;
      threeQuarterPeriod = 270 * angleSteps / 360;
      anglePeriod = 360 * angleSteps / 360;
      piFixed = 804;
      stringCount = 0;
      encoding = "UTF-8";
      imagesLoaded = false;
      useBuffer = true;
      explosionsActive = false;
      loadingProgress = 0;
      paletteData = null;
      splashImage = null;
      splashGraphics = null;
      loadingImage = null;
      splashTimer = 0;
      splashState = 0;
      // These start as empty arrays rather than null. Reading their length before real data is
      // loaded returns 0 instead of throwing. levelFrameTable has a row for each level id, 1 to 10.
      levelFrameTable = new short[11][0];
      extraValues = new int[0];
      tilesetSprites = new Font[4];
      // spriteRequests, spriteRequestModes and spriteLoadFlags are parallel arrays of 115 entries.
      // Resizing one without the others breaks index sharing.
      spriteRequests = new int[115];
      spriteRequestModes = new int[115];
      spriteLoadFlags = new int[115];
      currentLevel = 1;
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
      systemSteps = new int[]{35, 37, 30, 36, 33, 39, 141, 150, 151, 0, 34, 6, 153, 0, 3, 46, 0, 2, 47, 44, 0, 6, 45, 156, 48};
      gameplaySteps = new int[]{23, 144, 145, 0, 39, 141, 3, 46, 0, 2, 47, 44, 0, 6, 45, 140, 143, 0, 147, 158, 146, 48};
      restartSteps = new int[]{22, 154, 0, 2, 44, 0, 48};
      soundMenuItems = new int[]{22, 21, 20, 150, 151, 0};
      nextLevelSteps = new int[]{22, 21, 20, 152};
      unloadSteps = new int[]{22, 21, 20, 150, 151, 0};
      splashIds = new int[]{40, 30, 38, 1, 31, 32, 0, 148, 149, 0};
      // Indices 0 and 1 name the same resource "/9".
      levelPackNames = new String[]{"/9", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17"};
      // This table has eleven rows, as does levelTilesetPalettes. levelPackNames, levelBackgroundModes,
      // levelObjectFlags, levelTextIds and levelBackgroundSprites have ten. An index valid for the eleven-row
      // tables is not always valid for the ten-entry ones.
      levelTilesetIds = new byte[][]{{2, 3, -1}, {2, 3, -1}, {1, 11, -1}, {5, 6, -1}, {4, 4, -1}, {1, 11, -1}, {9, 10, -1},
            {9, 10, -1}, {7, 8, -1}, {7, 8, -1}, {12, 12, -1}};
      levelTilesetPalettes = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      levelBackgroundModes = new int[]{1, 1, 1, 2, 1, 2, 1, 1, 1, 1};
      levelObjectFlags = new byte[][]{{1, 0, 1, 1, 0}, {0, 0, 1, 1, 0}, {1, 0, 0, 0, 1}, {1, 0, 1, 1, 1}, {0, 0, 0, 0, 0},
            {1, 0, 1, 0, 0}, {1, 0, 0, 0, 1}, {0, 0, 0, 0, 0}, {0, 0, 1, 1, 0}, {1, 0, 1, 0, 0}};
      objectSpriteIds = new byte[]{86, 45, 88, 100, 101};
      levelTextIds = new byte[]{1, 1, 2, 4, 3, 5, 6, 7, 8, 9};
      reloadSoundIds = new byte[]{21, 22, 23, 33, 48, 38, 36, 44, 4};
      titleText = "";
      messageText = "";
      hintText = "";
      systemSoundIds = new int[]{0, 18, 19, 17, 4};
      softKeysVisible = false;
      levelBackgroundSprites = new int[]{0, 0, 5, 0, 3, 5, 4, 4, 1, 1};
      persistentSprites = new int[]{112, 1};
      mainMenuItems = new int[]{87, 73, 81, 75};
      mainMenuItemsWithNews = new int[]{87, 73, 81, 75, 78};
      pauseMenuItems = new int[]{181, 118, 120, 81, 125, 86};
      levelTitleIds = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46};
      levelOrder = new int[]{1, 2, 3, 5, 4, 6, 7, 8, 9, 10};
      difficultyMenuItems = new int[]{58, 59, 60};
      // This is the same array object as levelOrder, not a copy. Writing through either name
      // changes both.
      levelSequence = levelOrder;
      PLAY_MENU_ITEMS = new int[]{73, 74};
      // Sized from levelSequence, which has 10 entries, and filled from levelTitleIds by index.
      // levelTitleIds must be at least as long as levelOrder, or the copy loop throws
      // ArrayIndexOutOfBoundsException.
      levelNameIds = new int[levelSequence.length];
      for (int index = 0; index < levelNameIds.length; index++) {
         levelNameIds[index] = levelTitleIds[index];
      }
      menuSelectTable = new int[]{34, 35};
      mainOptionsItems = new int[]{30, 36, 88, 57, 82, 84};
      optionsMenuItems = new int[]{30, 36, 82};
      bonusValues = new int[]{10};
      savedSelections = new int[13];
      menuItems = new int[20];
      statusBarY = 92;
      tileLayers = null;
      collisionLayers = null;
      tileSprites = null;
      levelActors = null;
      // Equals ~(1 << 30): every bit is set except bit 30.
      buttonColor = -1073741825;
      menuMusicIds = new int[]{0, 1, 2, 5, 6};
      // MAX_SLOTS is final and must be assigned before the per-slot arrays below are sized
      // from it. Each of those arrays has length 1.
      MAX_SLOTS = 1;
      // The first dimension is a literal 1 rather than MAX_SLOTS. It matches only while
      // MAX_SLOTS stays 1.
      soundRequests = new int[1][6];
      slotIds = new int[MAX_SLOTS];
      workingSlotIds = new int[MAX_SLOTS];
      slotRequests = new int[MAX_SLOTS];
      playerFrame = 0;
      lookupC = new int[MAX_SLOTS];
      paletteCache = new int[MAX_SLOTS];
      flagArray = new boolean[MAX_SLOTS];
      // Holds 55 entries. Indices 29, 39 and 41 are -1, and every other entry is positive.
      soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 5, 2, 4, 3, 2, 5, 5, 4, 2, 2, 2, -1, 4, 3,
            4, 3, 2, 3, 5, 3, 3, -1, 5, -1, 2, 4, 3, 5, 4, 4, 2, 4, 3, 3, 4, 1, 2};
      maxValue = -1;
      currentValue = -1;
      barX = 20;
      barY = 280;
      jumpFrame = 0;
      jumping = false;
      falling = false;
      velocityX = 0;
      velocityY = 0;
      barWidth = 80;
      bonusTimer = 0;
      energyGaugeX = 51;
      energyGaugeWidth = 46;
      bossActive = false;
      bossHealth = 0;
      bossDefeated = false;
      levelSubtitleIds = new int[]{101, 102, 103, 104, 105, 106, 107, 108, 109, 110};
      levelIntroTextIds = new int[]{91, 92, 93, 95, 94, 96, 97, 98, 99, 100};
      textLineBreaks = new short[2000];
      backgroundModuleIds = new byte[]{3, 0, 0, 0, 0, 0};
      transitionLength = 29;
      transitionStart = 400;
      fadeState = 0;
      fadeElapsed = 0;
      fadeIn = false;
      fadeDuration = 500;
      fadeFrom = -1;
      respawnX = 0;
      respawnY = 0;
      respawnViewOffsetY = 0;
      popupId = -1;
      phaseIdle = 1;
      phaseAction = 2;
      phaseLeaving = 3;
      boxHeight = 165;
      animStage = 0;
      modeStart = 1;
      modeEnd = 2;
      highlightedItem = -1;
      highlightTimer = 0;
      // The assignment inside the brackets gives the final RESULT_LABELS its value. The same
      // expression sizes displayedResults, so the two arrays always have equal length (three).
      displayedResults = new int[(RESULT_LABELS = new int[]{168, 169, 170}).length];
      RANK_FRAMES = new int[]{0, 0, 0, 0};
      GRADE_POINTS = new int[]{40, 30, 20, 10};
      // The last threshold is Integer.MAX_VALUE, a bound no int value can exceed.
      RANK_THRESHOLDS = new int[]{60, 85, 110, Integer.MAX_VALUE};
      channelCinematic = new int[GameCanvas.MAX_CINEMATICS];
      // All five channelCinematic entries start at -1, a free slot. The arrays below keep 0.
      for (int index = 0; index < GameCanvas.MAX_CINEMATICS; index++) {
         channelCinematic[index] = -1;
      }
      channelTrackCount = new int[GameCanvas.MAX_CINEMATICS];
      channelFirstTrack = new int[GameCanvas.MAX_CINEMATICS];
      channelNextCinematic = new int[GameCanvas.MAX_CINEMATICS];
      frameRate = 15;
      // Integer division makes this 1000 / 15 = 66 ms, not 66.67. That equals the value
      // 66 that frameIntervalMs is declared with.
      frameIntervalMs = 1000 / frameRate;
      dialogWidth = 40;
      dialogPadding = 10;
      menuKeyTable = new int[][]{{6}, {7}, {8, 1}, {9}, {10, 3}, {11, 5}, {12, 4}, {13}, {14, 2}, {15}};
      menuKeyPairs = new int[][]{{1, 3}, {1, 4}, {2, 3}, {2, 4}};
      timeScaleNum = 1;
      timeScaleDen = 1;
      QTE_BLACK_BAR_HEIGHT = 15;
      scriptDepth = 0;
      dialogTextAreaHeight = 30;
      portraitTextX = 50;
      plainTextX = 20;
      // The unit arrays are parallel, three entries each. unitLineData has its three rows left
      // null until filled.
      unitTextIds = new int[3];
      unitPortraits = new int[3];
      unitShownChars = new int[3];
      unitPositions = new int[3];
      unitOffsets = new int[3];
      unitLineData = new short[3][];
      unitY = new int[3];
      unitTargetY = new int[3];
      unitWrapChars = new int[3];
      unitPages = new int[3];
      dialogIds = new int[20];
      dialogPortraits = new int[20];
      dialogUnits = new int[20];
      particleIndex = 0;
      particleFrame = 0;
      unitShownY = new int[]{151, -2, 0};
      defaultPos = new int[]{330, -110, 0};
      bonusY = 13;
      unitBuffers = new short[3][100];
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
      // The static instance is set before initCanvas() runs. Anything reached during
      // initialisation that reads instance gets this canvas. A second GameCanvas would replace it.
      instance = this;
      pendingCommand = -1;
      canvasActive = true;
      // The constructor takes plain Objects and casts them. Passing anything but a MIDlet and a
      // Display throws ClassCastException here.
      midlet = (MIDlet) midletObject;
      display = (Display) displayObject;
      initCanvas();
      keyMapFallback = new Hashtable();
      // number pad and soft key codes mapped to internal key indices
      (keyMap = new Hashtable()).put(new Integer(KEY_NUM0), new Integer(6));
      keyMap.put(new Integer(KEY_NUM1), new Integer(7));
      keyMap.put(new Integer(KEY_NUM2), new Integer(1));
      keyMap.put(new Integer(KEY_NUM3), new Integer(9));
      keyMap.put(new Integer(KEY_NUM4), new Integer(3));
      keyMap.put(new Integer(KEY_NUM5), new Integer(5));
      keyMap.put(new Integer(KEY_NUM6), new Integer(4));
      keyMap.put(new Integer(KEY_NUM7), new Integer(13));
      keyMap.put(new Integer(KEY_NUM8), new Integer(2));
      keyMap.put(new Integer(KEY_NUM9), new Integer(15));
      keyMap.put(new Integer(KEY_POUND), new Integer(17));
      keyMap.put(new Integer(KEY_STAR), new Integer(16));
      keyMap.put(new Integer(-6), new Integer(18));
      keyMap.put(new Integer(-7), new Integer(19));
      keyMap.put(new Integer(-8), new Integer(24));
      // directional and fire key codes
      keyMapFallback.put(new Integer(-5), new Integer(5));
      keyMapFallback.put(new Integer(-1), new Integer(1));
      keyMapFallback.put(new Integer(-2), new Integer(2));
      keyMapFallback.put(new Integer(-3), new Integer(3));
      keyMapFallback.put(new Integer(-4), new Integer(4));
      creationTime = System.currentTimeMillis();
      startTime = creationTime;
      lastKeyCode = -1;
      panelOffsets = new int[3];
      // These calls run after both lookup tables exist. The keys 2, 4, 6, 8 and 5 are the
      // same keys that keyMap sends to 1, 3, 4, 2 and 5.
      setKeyMapping(false, KEY_NUM2, 8);
      setKeyMapping(false, KEY_NUM4, 10);
      setKeyMapping(false, KEY_NUM6, 12);
      setKeyMapping(false, KEY_NUM8, 14);
      setKeyMapping(false, KEY_NUM5, 11);
      screenId = 1;
      previousScreenId = -1;
      nextScreenId = -1;
      screenChangeRequested = false;
      switchingState = true;
      frameCounter = 0;
      stateTime = 0;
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
      handleMessage(5);
   }


   /**
    * Runs when the canvas becomes visible again. It flags a full repaint and resumes the game
    * before the two channels are restarted. This is the reverse of the order used by hideNotify.
    */
   public final void showNotify() {
      wasShown = true;
      repaintRequested = true;
      resumeGame();
      handleMessage(4);
      // The half-second pause only happens while stateTime is below 60000. Later returns resume the
      // channels at once.
      if (stateTime < 60000) {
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
    * Only records the request; the state itself changes wherever screenChangeRequested is consumed.
    * Several calls before that point leave only the last state.
    */
   public static void requestState(int state) {
      nextScreenId = state;
      screenChangeRequested = true;
   }

    private static int pendingKey;

    private static boolean autoPauseDone;

    private static boolean defaultSave;

    private static int wipeHeaderTextId;

    public static int currentIndex;

    public static GameWorld cameraActor;

    private static String screenText;

    private static int phase;

    private static int phaseTimer;

    private static boolean screenNeedsRedraw;

    private static int levelSequenceIndex;

    private static int savedLevelIndex;

    static boolean levelCleared;

    private static boolean promoHasNews;

    private static boolean inputLocked;

    public static int lastGameAction;

    private static boolean loadingDone;

    private static Animator[] buttons;

    public static boolean hasBaseTiles;

    private static int levelsCleared;

    private static int loadStepIndex;

    private static boolean loadingActive;

    private static boolean loadFinished;

    private static boolean repeatStep;

    private static String lastLabel;

    private static boolean initDone;

    private static int loadIndex;

    private static int[] difficultyList;

    private static int[] menuWidths;

    private static int[] menuItems;

    private static int menuIndex;

    private static int wipeAction;

    private static boolean dialogActive;

    private static boolean dialogConfirmed;

    private static int dialogId;

    private static String dialogMessage;

    private static int yesNoSelection;

    // GUI layer records; index 0 holds the element type, 2 and 3 its position
    private static short[][][] guiLayers;

    private static short[][][] guiTemplates;

    private static Animator[] cursors;

    private static boolean musicOn;

    private static boolean soundEffectsOn;

    private static boolean vibrateOn;

    static int delayedMusicTimer;

    static boolean delayedMusicPending;

    private static Animator lowHealthAnim;

    private static Animator fullEnergyAnim;

    private static Animator cursorSprite;

    public static int cutsceneState;

    private static int stateBeforeCinematic;

    private static int stateBeforeDialog;

    private static int unscaledFrameDelta;

    private static int fadeAlpha;

    private static int loadBarTotal;

    private static int textLineCount;

    private static int frameTick;

    private static int stepPhase;

    public static boolean titleMode;

    private static int holdIndex;

    private static boolean backPressed;

    private static Animator[] dialogButtons;

    private static boolean battleSelected;

    private static Animator menuSprite;

    private static int scrollStart;

    private static int textMode;

    private static int textLinesPerPage;

    private static int textTopLine;

    private static int textLineSpan;

    private static Animator[] menuRowAnims;

    static int actionLeft;

    public static int currentLevel2;

    private int resultPhase;

    private static int sessionFlag;

    private static boolean attacking;

    private static int qteMode;

    private static int qtePressCount;

    private static int qtePhase;

    private static int qteTimeLeft;

    private static Animator qteAnim;

    private static Animator qteOverlay;

    private static int attackPower;

    private static int attackResult;

    private static int attackTarget;

    private static boolean dragging;

    private static int cinematicState;

    private static int qteSuccessCinematic;

    private static int qteFailCinematic;

    private static boolean dialogVisible;

    public static boolean cameraLocked;

    private static int cutsceneViewHeight;

    private static int cutsceneViewStage;

    private static boolean dialogRunning;

    private static int dialogLinesPerPage;

    private static int dialogPanelHeight;

    private static Animator keyPromptAnim;

    private static Animator portraitAnim;

    private static int dialogPanelTextHeight;

    static Animator hintBox;

    static boolean hintShown;

    private static int cooldown;

    private static int bannerTimer;

    private static boolean bannerShown;

    public static int gameMode;

    private static boolean hasShownCredits;

    private static long lastTimeMillis;

    private static boolean forceRedraw;

    private static int lastScriptState = -1;

    static int frameDelta;

    static int frameNumber;

    private static InputStream currentStream;

    private static long nextVibrateTime;

    // Per-slot effect parameters
    static int[][] effectParams;


    /**
     * Sends one message to the state named by screenId. Across the states, 0 sets the state up, 1
     * runs its logic, 2 draws to screenGraphics and 3 tears it down. 4 and 5 clear and set autoPauseDone;
     * in state 45 they resume and pause the dialog. Any exception ends the call and is not
     * rethrown.
     */
    private void handleMessage(int messageId) {
		try {
			switch (screenId) {
				case 4:
				{
					if (messageId == 0) {
						setSoftKeys(-1, -1, false);
						resetLoadState();
						lastScriptState = 1;
						textLineCount = 0;
						// Before the next screen loads, sprite slot 122 is released and the
						// collector is run, so its memory is free first.
						if (16 == nextState) {
							if(spriteSheets[122] != null) {
								spriteSheets[122].release();
								spriteSheets[122] = null;
							}
							System.gc();
							stopMusic();
						}
						fadeAlpha = 240;
						loadBarTotal = 0;
						stepPhase = 0;
						countLoadTicks();
						// Only the gameplaySteps load shows a text page. Its height in pixels is
						// worked out here so that paint can lay it out.
						if (activeIds == gameplaySteps) {
							int introTextId = levelIntroTextIds[levelSequenceIndex];
							prepareTextPage(getText(introTextId).toString());
							textLineCount = Font.lineBreaks[0];
							// n lines take n heights plus n-1 gaps. For example, 3 lines of height
							// 12 with spacing 2 give 36 + 4 = 40.
							textLineCount = textLineCount * spriteSheets[116].getLineHeight()
									+ (textLineCount - 1)
									* spriteSheets[116].getLineSpacing();
						}
						GameWorld.reset();
					}
					if (messageId == 3) {
						lastScriptState = -1;
						activeIds = null;
						// On leaving, these two GUI entries go back to their template values,
						// undoing any change made while this screen was up.
						guiLayers[3][2][14] = guiTemplates[3][2][14];
						guiLayers[3][3][2] = guiTemplates[3][3][2];
						frameTick = 0;
						loadBarTotal = 0;
						stepPhase = -1;
					}
					if (messageId == 1) {
						// Phase 1 means loading has finished and the screen waits for key 11 or 5
						// before moving on to nextState.
						if (stepPhase == 1) {
							int loadingKey;
							if ((loadingKey = findReleasedKey()) == 11 || loadingKey == 5) {
								requestState(nextState);
								nextState = -1;
								playSound(19);
							}
						} else {
							updateLoading();
							frameTick++;
							// Loading counts as finished only when loadingActive and loadFinished are
							// both set and loadStepIndex is neither 140 nor 141. Loads other than
							// gameplaySteps then go straight on; gameplaySteps waits for a key.
							if (loadStepIndex != 140 && loadStepIndex != 141 && loadingActive && loadFinished) {
								loadingActive = false;
								if (activeIds != gameplaySteps) {
									requestState(nextState);
									nextState = -1;
								} else {
									stepPhase = 1;
								}
							}
						}
					}
					if (messageId == 2) {
						screenGraphics.setColor(0);
						fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						// The scene and the bar are skipped for restartSteps and for the load ids 20,
						// 21, 22 and 152. If loadStepIndex is past the end of activeIds, they are
						// drawn.
						if (activeIds != restartSteps && (loadStepIndex >= activeIds.length
								|| activeIds[loadStepIndex] != 21
										&& activeIds[loadStepIndex] != 22
										&& activeIds[loadStepIndex] != 20 && activeIds[loadStepIndex] != 152)) {
							if (previousScreenId != 3 && previousScreenId != 12
									&& previousScreenId != 40
									|| previousScreenId == 40 && levelCleared && levelsCleared < 10) {
								drawScene();
							}
							if (stepPhase == 0) {
								// loading bar progress, capped at full width
								int fillWidth;
								// Bar fill is 22 plus a share of 144 that grows with frameTick,
								// capped at 144. For example, frameTick 5 of loadBarTotal 10 gives
								// 22 + 72 = 94.
								if ((fillWidth = 22 + 144 * frameTick / loadBarTotal) > 144) {
									fillWidth = 144;
								}
								// When the previous state was 3, the bar shows full once more than 100 steps
								// have run, whatever loadBarTotal says.
								if (previousScreenId == 3 && frameTick > 100) {
									fillWidth = 144;
								}
								int loadBarX = guiLayers[3][4][2];
								int loadBarY = guiLayers[3][4][3];
								spriteSheets[129].drawFrame(screenGraphics, 1, loadBarX, loadBarY, 0,
										0, 0);
								// The clip starts at the bar's left edge, so frame 2, shifted
								// right by the fill width, shows only inside the bar. The clip is
								// then reset to the full screen.
								setClip(screenGraphics, loadBarX + 24 - 24, loadBarY,
										176, 220, true);
								spriteSheets[129].drawFrame(screenGraphics, 2,
										guiLayers[3][5][2] + fillWidth,
										guiLayers[3][5][3], 0, 0, 0);
								setClip(screenGraphics, 0, 0, 176, 220, true);
								spriteSheets[129].drawFrame(screenGraphics, 0,
										guiLayers[3][6][2],
										guiLayers[3][6][3], 0, 0, 0);
								spriteSheets[129].drawFrame(screenGraphics, 3,
										guiLayers[3][7][2],
										guiLayers[3][7][3], 0, 0, 0);
							} else if ((System.currentTimeMillis() & 512L) != 0L) {
								drawStatusText(49, 0, 1, 0, 13);
							}
						}
					}
					break;
				}

				case 1:
				{
					if (messageId == 0) {
						// Entry to state 1 allocates the shared image and sprite arrays. Every
						// later state indexes spriteSheets up to 131.
						encoding = "UTF-8";
						images = new Image[2];
						spriteSheets = new Font[132];
						resetSlots();
						musicOn = false;
						soundEffectsOn = false;
						vibrateOn = false;
						autoPauseDone = false;
						defaultSave = false;
						levelCleared = true;
						Font.setWrapEnabled(true);
						// Text drawn with the Font class breaks lines at '|' and also wraps.
						Font.setLineSeparator('|');
						wipeHeaderTextId = -1;
						savedLevelIndex = 0;
						pendingKey = 0;
					}
					if (messageId == 1) {
						requestState(2);
					}
					if (messageId == 4) {
						autoPauseDone = false;
					}
					if (messageId == 5) {
						autoPauseDone = true;
					}
					break;
				}

				case 2:
				{
					if (messageId == 0) {
						initDone = false;
						openResource("/5");
						// Slot 115 and slot 130 are two splash images, and slot 129 holds the
						// loading bar frames used by state 4.
						spriteSheets[115] = createSpriteSimple(0, 1, true, true);
						spriteSheets[129] = createSpriteSimple(7, 1, true, true);
						spriteSheets[130] = createSpriteSimple(9, 1, true, true);
						System.gc();
						resetStream();
						screenNeedsRedraw = true;
						activeIds = splashIds;
						resetLoadState();
						stepPhase = 0;
					}
					if (messageId == 1) {
						if (frameCounter == 1) {
							// On frameCounter 1, loading runs to completion in a single call instead
							// of spreading across updates.
							while (!loadingActive || !loadFinished) {
								updateLoading();
								frameTick++;
							}
							loadingActive = false;
							loadIndex = 0;
							// persistentSprites holds pairs: the even entry is a slot index and the odd
							// entry is the mode stored in spriteRequestModes for it. Each slot is marked in
							// spriteRequests.
							for (int i = 0; i < persistentSprites.length >> 1; i++) {
								spriteRequests[persistentSprites[i << 1]] = 1;
								spriteRequestModes[persistentSprites[i << 1]] = persistentSprites[(i << 1) + 1];
							}
							clearRequestFlags();
							openResource("/7");
						}
						// After frameCounter 1, one sprite from persistentSprites is made ready per update until
						// all pairs are done.
						if (frameCounter > 1 && loadIndex << 1 < persistentSprites.length) {
							ensureSprite(persistentSprites[loadIndex << 1]);
							loadIndex++;
						}
						// After 6000 ms of elapsed time the splash moves on to state 3. The image
						// switches at 3000 ms.
						if (stateTime > 6000) {
							requestState(3);
						}
					}
					if (messageId == 2) {
						// -16777216 is opaque black, with alpha in the top byte.
						screenGraphics.setColor(-16777216);
						fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						if (stateTime > 3000) {
							spriteSheets[130].drawFrame(screenGraphics, 0, 88, 110, 0, 0, 0);
						} else {
							spriteSheets[115].drawFrame(screenGraphics, 0, 88, 110, 0, 0, 0);
						}
					}
					if (messageId == 3) {
						resetStream();
						// Slot 129 is kept because state 4 still draws the loading bar from it.
						spriteSheets[115].release();
						spriteSheets[115] = null;
						spriteSheets[130] = null;
					}
					break;
				}

				case 3:
				{
					if (messageId == 0) {
						// Dialog 28 asks for sound: the left soft key answers yes, the right one no.
						setMenuMode(1);
						wipeAction = 2;
						phaseTimer = 0;
						showConfirmDialog(28, 0, false, false);
						yesNoSelection = 1;
						dialogSoftKeyEnabled = true;
						dialogActive = true;
					}
					if (messageId == 1) {
						if (dialogConfirmed) {
							dialogConfirmed = false;
							// A confirm dialog with code 28 answered with 1 turns both musicOn
							// and soundEffectsOn on; any other answer turns both off.
							if (dialogId == 28)
								if (yesNoSelection == 1) {
									musicOn = true;
									soundEffectsOn = true;
									playSound(19);
									playMusic(0, true);
								} else {
									musicOn = false;
									soundEffectsOn = false;
								}
						} else {
							activeIds = systemSteps;
							requestState(4);
						}
					}
					if (messageId == 4 && dialogActive) {
						yesNoSelection = 1;
						screenNeedsRedraw = true;
					}
					break;
				}

				case 5:
					handleMenuState(messageId);
					break;

				case 6:
					handleMainMenu(messageId);
					break;

				case 7:
				{
					if (messageId == 0) {
						setSoftKeys(2, -1, false);
						setMenuMode(1);
						dialogButtons = new Animator[2];
						dialogButtons[0] = new Animator(spriteSheets[125], 88, 16);
						dialogButtons[0].setAnimation(32, -1);
						dialogButtons[1] = new Animator(spriteSheets[125], 88, 190);
						dialogButtons[1].setAnimation(33, -1);
						// The options row remembered in savedSelections[6] chooses which text block is
						// loaded: 164 for entry 84, 165 for entry 82.
						if (optionsMenuItems[savedSelections[6]] == 84) {
							wipeHeaderTextId = 84;
							prepareTextPage(getText(164)
									.toString());
						} else if (optionsMenuItems[savedSelections[6]] == 82) {
							wipeHeaderTextId = 82;
							prepareTextPage(getText(165)
									.toString());
						}
						loadStepIndex = 220;
						phase = 1;
						phaseTimer = 0;
						screenNeedsRedraw = true;
						textTopLine = 0;
						// Number of text lines that fit in 149 pixels. For example, height 12 plus
						// spacing 2 gives 149 / 14 = 10 lines.
						textLinesPerPage = 149
								/ (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing());
					}
					if (messageId == 3)
						wipeHeaderTextId = menuIndex;
					if (messageId == 1) {
						int pageKey;
						if ((pageKey = findHeldKey()) == 1 || pageKey == 8) {
							if (textTopLine > 0)
								textTopLine--;
							playSound(18);
						} else if (pageKey == 2 || pageKey == 14) {
							// textTopLine stays between 0 and textLineCount - textLinesPerPage. The arrows
							// drawn in paint use the same bounds.
							if (textTopLine < textLineCount - textLinesPerPage)
								textTopLine++;
							playSound(18);
						}
						if ((pageKey = findReleasedKey()) == 19) {
							playSound(17);
							animateButtonPress(1);
							wipeAction = 4;
							nextState = 13;
						}
						updateFade(true);
					}
					if (messageId == 2) {
						if (screenNeedsRedraw || forceRedraw) {
							drawDimmedBackground();
							drawFade(1996890434);
							spriteSheets[116].drawWrappedText(
									screenGraphics,
									screenText,
									textLineBreaks, 88, 41, textTopLine,
									textLinesPerPage, 17, -1, false);
							screenGraphics.setColor(-1);
							if (textTopLine > 0)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, 31,
										(screenWidth >> 1) + 5, 31,
										screenWidth >> 1, 26);
							if (textTopLine < textLineCount - textLinesPerPage)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, 182,
										(screenWidth >> 1) + 5, 182,
										screenWidth >> 1, 187);
							screenNeedsRedraw = true;
						}
						setClip(screenGraphics, 0, 0, screenWidth,
								screenHeight, true);
					}
					break;
				}

				case 8:
				case 10:
				default:
					break;

				case 9:
					handleOptionsMenu(messageId);
					break;

				case 11:
				{
					if (messageId == 0) {
						setListItems(-1, menuSelectTable, 3);
						int decorationAnimation = -1;
						switch (promptValue) {
							case 1:
								// The cursor starts on row 0 when the option is on and on row 1
								// when it is off.
								menuIndex = musicOn ? 0 : 1;
								decorationAnimation = 59;
								break;

							case 4:
								menuIndex = soundEffectsOn ? 0 : 1;
								decorationAnimation = 60;
								break;
						}
						actionLeft = 0;
						loadDecorations(decorationAnimation);
						buildMenu(menuIndex);
						setSoftKeys(2, 0, false);
						phase = 1;
						phaseTimer = 0;
						screenNeedsRedraw = true;
					}
					if (messageId == 1) {
						// While musicOn is set and slot 0 is not active, the update waits one
						// second and then calls playMusic again. An interrupt is ignored.
						if (musicOn && !isChannelPlaying(0)) {
							try {
								Thread.sleep(1000L);
							} catch (Exception _ex) {
							}
							playMusic(0, true);
						}
						handleMenuNavigation();
						int toggleKey;
						if ((toggleKey = findReleasedKey()) == 18
								|| toggleKey == 5 || toggleKey == 11) {
							// The mask keeps the low 28 bits, so flag bits in the top nibble do
							// not stop a match against the entry ids 34 and 35.
							if ((menuItems[menuIndex] & 268435455) == 34) {
								switch (promptValue) {
									case 1:
										if (!musicOn) {
											musicOn = true;
											if (!isChannelPlaying(0))
												playSound(4);
											// Each change of option is written to the record at
											// once.
											saveRecord();
										}
										break;

									case 4:
										if (!soundEffectsOn) {
											soundEffectsOn = true;
											playSound(19);
											saveRecord();
										}
										break;
								}
							} else if ((menuItems[menuIndex] & 268435455) == 35) {
								switch (promptValue) {
									case 1:
										stopAllChannels();
										musicOn = false;
										saveRecord();
										break;

									case 4:
										soundEffectsOn = false;
										saveRecord();
										break;
								}
							}
							animateButtonPress(0);
							requestState(previousScreenId);
						} else if (toggleKey == 19) {
							requestState(previousScreenId);
							animateButtonPress(1);
							playSound(17);
							requestState(9);
						}
						updateMenuAnims();
						screenNeedsRedraw = true;
					}
					if (messageId == 2 && (screenNeedsRedraw || forceRedraw)) {
						drawGuiLayer(6);
						drawMenuItems(menuSelectTable);
						screenNeedsRedraw = true;
					}
					if (messageId == 4 && musicOn && !isChannelPlaying(0))
						playMusic(0, true);
					break;
				}

				case 12:
					handlePauseMenu(messageId);
					break;

				case 13:
				{
					if (messageId == 0) {
						removeListItem(88, true);
						setListItems(6, optionsMenuItems, 5);
						setSoftKeys(2, 0, false);
						phase = 1;
						// Returning from entries 34 or 35 starts the phase timer at 300 rather
						// than 0.
						if (wipeHeaderTextId != 34 && wipeHeaderTextId != 35)
							phaseTimer = 0;
						else
							phaseTimer = 300;
						menuIndex = savedSelections[6];
						buildMenu(menuIndex);
						menuSprite = new Animator(spriteSheets[125], 88, 27);
						menuSprite.setAnimation(32, -1);
						// The row is read into menuIndex before savedSelections[6] is cleared, so the
						// saved position is used once.
						savedSelections[6] = 0;
						wipeHeaderTextId = 81;
						screenNeedsRedraw = true;
					}
					if (messageId == 1) {
						if (dialogConfirmed) {
							dialogConfirmed = false;
							if (yesNoSelection == 1) {
								switch (dialogId) {
									case 30:
										musicOn = true;
										if (!soundEffectsOn)
											refreshSlot(19, 1);
										playMusic(0, true);
										saveRecord();
										break;

									case 36:
										if (!soundEffectsOn)
											refreshSlot(19, 1);
										soundEffectsOn = true;
										saveRecord();
										break;
								}
							} else if (yesNoSelection == 0) {
								switch (dialogId) {
									case 30:
										musicOn = false;
										saveRecord();
										break;

									case 36:
										soundEffectsOn = false;
										saveRecord();
										break;
								}
							}
						} else {
							handleMenuNavigation();
							int optionsKey;
							if ((optionsKey = findReleasedKey()) == 18
									|| optionsKey == 5
									|| optionsKey == 11) {
								savedSelections[6] = menuIndex;
								animateButtonPress(0);
								// Entries 30 and 36 open the yes/no screen with promptValue 1 or 4.
								// Entries 82 and 84 go to the text screen, state 7.
								if ((menuItems[menuIndex] & 268435455) == 30)
									requestPrompt(15, 1);
								else if ((menuItems[menuIndex] & 268435455) == 36)
									requestPrompt(15, 4);
								else if ((menuItems[menuIndex] & 268435455) == 82) {
									wipeAction = 4;
									nextState = 7;
									savedSelections[6] = menuIndex;
								} else if ((menuItems[menuIndex] & 268435455) == 84) {
									wipeAction = 4;
									nextState = 7;
									savedSelections[6] = menuIndex;
								}
								playSound(19);
							} else if (optionsKey == 19) {
								animateButtonPress(1);
								playSound(17);
								savedSelections[6] = 0;
								wipeAction = 4;
								nextState = 12;
							}
						}
						updateFade(true);
						updateMenuAnims();
					}
					if (messageId == 2)
						if (!screenNeedsRedraw && !forceRedraw)
							drawDimmedBackground();
						else {
							drawDimmedBackground();
							if (!dialogActive) {
								drawMenuItems(optionsMenuItems);
								menuSprite.draw();
								spriteSheets[117].setPalette(1);
								spriteSheets[117].drawString(screenGraphics,
										getText(81).toString(), 5, 2, 20);
								setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
								screenNeedsRedraw = true;
							}
						}
					break;
				}

				case 14:
				{
					if (messageId == 0) {
						actionLeft = 0;
						setSoftKeys(2, 0, false);
						difficultyList = difficultyMenuItems;
						setListItems(3, difficultyList, 3);
						if (!hasShownCredits) {
							// gameMode is capped at 1 until hasShownCredits is set, and entry 60 is
							// removed from the list.
							gameMode = gameMode < 1 ? gameMode : 1;
							removeListItem(60, false);
						}
						menuIndex = gameMode;
						loadDecorations(61);
						buildMenu(menuIndex);
						if (musicOn && !isChannelPlaying(0))
							playMusic(0, true);
						screenNeedsRedraw = true;
					}
					if (messageId == 3) {
						cursors = null;
						menuRowAnims = null;
					}
					if (messageId == 1) {
						if (musicOn && !isChannelPlaying(0)) {
							try {
								Thread.sleep(1000L);
							} catch (Exception _ex) {
							}
							playMusic(0, true);
						}
						// animStage moves from 0 to modeStart when a choice is made, then to
						// modeEnd once isCloseFinished reports true. Only then does the choice
						// take effect.
						if (animStage == 0) {
							handleMenuNavigation();
							int difficultyKey;
							if ((difficultyKey = findReleasedKey()) == 18
									|| difficultyKey == 5 || difficultyKey == 11) {
								saveRecord();
								playSound(19);
								backPressed = false;
								animateButtonPress(0);
								startCloseAnims();
								animStage = modeStart;
							} else if (difficultyKey == 19) {
								backPressed = true;
								startCloseAnims();
								animateButtonPress(1);
								animStage = modeStart;
								playSound(17);
							}
						} else if (animStage == modeStart) {
							if (isCloseFinished())
								animStage = modeEnd;
						} else if (animStage == modeEnd)
							if (backPressed)
								requestState(previousScreenId);
							else if (previousScreenId == 39) {
								savedLevelIndex = 0;
								levelSequenceIndex = 0;
								resetSave(false);
								gameMode = menuIndex;
								saveRecord();
								currentLevel = levelSequence[savedLevelIndex];
								nextState = 16;
								activeIds = gameplaySteps;
								requestState(4);
								stopMusic();
							} else {
								gameMode = menuIndex;
								saveRecord();
								requestState(previousScreenId);
							}
						updateMenuAnims();
					}
					if (messageId == 2)
						if (screenNeedsRedraw || forceRedraw) {
							drawGuiLayer(6);
							drawMenuItems(menuItems);
						}
					if (messageId == 4 && musicOn && !isChannelPlaying(0))
						playMusic(0, true);
					break;
				}

				case 15:
				{
					if (messageId == 0) {
						setListItems(-1, menuSelectTable, 3);
						setSoftKeys(2, 0, false);
						setMenuMode(1);
						// The cursor starts on the row that matches the current value of the
						// chosen option.
						battleSelected = false;
						switch (promptValue) {
							case 1:
								menuIndex = musicOn ? 0 : 1;
								wipeHeaderTextId = 30;
								break;

							case 2:
								menuIndex = vibrateOn ? 0 : 1;
								wipeHeaderTextId = 89;
								break;

							case 4:
								menuIndex = soundEffectsOn ? 0 : 1;
								wipeHeaderTextId = 36;
								break;
						}
						buildMenu(menuIndex);
						menuSprite = new Animator(spriteSheets[125], 88, 27);
						menuSprite.setAnimation(32, -1);
						phase = 1;
						phaseTimer = 300;
						screenNeedsRedraw = true;
					}
					if (messageId == 1) {
						handleMenuNavigation();
						int inGameToggleKey;
						if ((inGameToggleKey = findReleasedKey()) == 18
								|| inGameToggleKey == 5
								|| inGameToggleKey == 11) {
							animateButtonPress(0);
							if ((menuItems[menuIndex] & 268435455) == 34) {
								switch (promptValue) {
									case 1:
										musicOn = true;
										refreshSlot(4, 1);
										saveRecord();
										break;

									case 4:
										soundEffectsOn = true;
										playSound(19);
										saveRecord();
										break;

									case 2:
										playSound(19);
										vibrateOn = true;
										saveRecord();
										// Vibration runs only when lastTimeMillis has passed
										// nextVibrateTime, and each one holds the next back by 200
										// ms.
										if (vibrateOn
												&& nextVibrateTime < lastTimeMillis) {
											display.vibrate(300);
											nextVibrateTime = lastTimeMillis + 200L;
										}
										break;
								}
							} else if ((menuItems[menuIndex] & 268435455) == 35)
								switch (promptValue) {
									case 1:
										stopAllChannels();
										musicOn = false;
										saveRecord();
										break;

									case 4:
										soundEffectsOn = false;
										saveRecord();
										break;

									case 2:
										vibrateOn = false;
										saveRecord();
										break;
								}
							wipeAction = 4;
							nextState = 13;
							phase = -1;
							phaseTimer = 0;
							// The header id is set from the chosen row before leaving, so state 13
							// can tell where it came from.
							wipeHeaderTextId = menuSelectTable[menuIndex];
						} else if (inGameToggleKey == 19) {
							playSound(17);
							animateButtonPress(1);
							wipeAction = 4;
							nextState = 13;
							phase = -1;
							phaseTimer = 0;
							wipeHeaderTextId = menuSelectTable[menuIndex];
						}
						updateMenuAnims();
						updateFade(true);
					}
					if (messageId == 2)
						if (screenNeedsRedraw || forceRedraw) {
							drawDimmedBackground();
							drawMenuItems(menuItems);
							menuSprite.draw();
							spriteSheets[117].setPalette(1);
							int headerTextId = -1;
							switch (promptValue) {
								case 1:
									headerTextId = 30;
									break;

								case 2:
									headerTextId = 89;
									break;

								case 4:
									headerTextId = 36;
									break;
							}
							spriteSheets[117].drawString(screenGraphics,
									getText(headerTextId)
									.toString(), 5, 2, 20);
							setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
							screenNeedsRedraw = true;
						}
					break;
				}

				case 16:
				{
					if (messageId == 0) {
						updateLevelMusic();
						// The soft key layout depends on sessionFlag and on whether any slot is
						// active.
						if (sessionFlag > -1 && isCinematicActive())
							setSoftKeys(5, -2, false);
						else
							setSoftKeys(-1, -2, false);
						activeIds = null;
						if (previousScreenId == 4) {
							if (qteAnim == null)
								qteAnim = new Animator(spriteSheets[46], 0, 0);
							else {
								qteAnim.reset();
								qteAnim.setSprite(spriteSheets[46]);
							}
							qteOverlay = new Animator(spriteSheets[46], 0, 0);
							if (hintBox == null)
								hintBox = new Animator(spriteSheets[46], 0, 0);
							hintBox.setSprite(spriteSheets[46]);
							runCommand(30, 0, 2, -1);
							portraitAnim = new Animator(spriteSheets[46], 0, 0);
							keyPromptAnim = new Animator(spriteSheets[89], 0, 0);
							portraitAnim.setAnimation(45, -1);
							if (spriteSheets[116] != null)
								dialogLinesPerPage = (dialogTextAreaHeight + spriteSheets[116].getLineSpacing())
										/ (spriteSheets[116].getLineHeight() + spriteSheets[116]
												.getLineSpacing());
							unitTargetY[1] = unitY[1] = defaultPos[1];
							unitTargetY[0] = unitY[0] = defaultPos[0];
							dialogRunning = false;
							dialogPanelTextHeight = dialogPanelHeight = dialogLinesPerPage * (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing());
							dialogPanelHeight += bonusY;
							// The menu sits 10 pixels above the text header at the bottom of the
							// 220-pixel screen.
							unitShownY[0] = 220 - dialogPanelHeight - 10;
							bannerX = 264;
							bannerTimer = 2000;
							cameraLocked = false;
							dialogVisible = false;
							attacking = false;
							defaultSave = false;
							dragging = false;
							saveRecord();
							resetSlots();
						}
						setMenuMode(3);
						holdIndex = -1;
					}
					if (messageId == 1) {
						holdIndex = Animator.pollEvent(0);
						updateLevelMusic();
						GameWorld.updated = false;
						if (delayedMusicPending && screenId == 16) {
							// delayedMusicTimer counts down by frameDelta. Once it drops below 0, music
							// 53 starts and delayedMusicPending is cleared.
							delayedMusicTimer -= frameDelta;
							if (delayedMusicTimer < 0) {
								startMusic(0, 53, true);
								delayedMusicPending = false;
								delayedMusicTimer = 0;
							}
						}
						// fadeState 1 holds a solid fill for 1000 ms and restarts the world, then
						// moves to 2. In state 2 the fade first goes out, then the player is
						// placed, then it fades back in. State 3 then runs an extra 4000 ms
						// overlay, except when fadeFrom is 65.
						if (fadeState == 2) {
							fadeElapsed += frameDelta;
							GameWorld.targetX = -1;
							GameWorld.targetY = -1;
							if (fadeElapsed > fadeDuration)
								if (fadeIn) {
									if (fadeFrom != 65) {
										fadeState = 3;
										fadeDuration = 4000;
										fadeElapsed = 0;
										GameWorld.player.setAction(GameWorld.ACT_PLAY);
										GameWorld.player.setDirection(1);
									} else {
										fadeElapsed = 0;
										fadeState = 0;
									}
								} else {
									if (fadeFrom == -1)
										fadeState = 1;
									GameWorld.player.x = respawnX;
									GameWorld.player.y = respawnY;
									// x is shifted by 3072 only while updatePosition runs. The net
									// change to x is whatever updatePosition does.
									GameWorld.player.x = GameWorld.player.x - 3072;
									GameWorld.player.updatePosition();
									GameWorld.player.x = GameWorld.player.x + 3072;
									// The view is placed respawnViewOffsetY below the player, then aligned,
									// and tiles and actors are rebuilt before the fade-in.
									GameWorld.viewY = GameWorld.player.y + respawnViewOffsetY;
									GameWorld.alignView();
									GameWorld.refreshTiles();
									GameWorld.refreshActors();
									GameWorld.player.setAction(GameWorld.ACT_HELD);
									GameWorld.player.setMotion(0, 0, -1);
									fadeIn = true;
									fadeElapsed = 0;
								}
						} else if (fadeState == 1) {
							if ((fadeElapsed += frameDelta) > 1000) {
								fadeElapsed = 0;
								GameWorld.restart();
								fadeState = 2;
								fadeElapsed = 0;
							}
						} else {
							fadeElapsed += frameDelta;
							if (fadeState == 3 && fadeElapsed >= fadeDuration) {
								fadeElapsed = 0;
								fadeState = 0;
							}
							// The cooldown counts down only in normal play. Once it reaches 0, the
							// scale goes back to 1:1.
							if (cutsceneState == 0 && cooldown > 0
									&& (cooldown -= frameDelta) <= 0)
								setScale(1, 1);
							if (cutsceneState != 2 && attacking) {
								// Power drains by 66 on every update of the attack. A hit lands
								// only if power is still above 0 when matchesQteKey passes.
								attackPower -= 66;
								switch (qtePhase) {
									case 1:
									case 2:
										if (qteMode == 0) {
											if (matchesQteKey()) {
												qtePhase = 3;
												qteAnim.setAnimation(10, 1);
												qteOverlay.setAnimation(13, 1);
												if (attackPower > 0) {
													attackResult = 0;
													GameWorld.spawnEffect(GameWorld.viewX + 22528,
															GameWorld.viewY + 28160, 7, 5, 10);
												} else
													attackResult = 1;
											}
											if (qtePhase == 1
													&& (qteTimeLeft -= frameDelta) <= 0) {
												qtePhase = 4;
												qteAnim.setAnimation(11, 1);
												qteOverlay.setAnimation(12, 1);
											}
										} else if (qteMode == 1) {
											// With qteMode 1, a hit needs qtePressesNeeded successes.
											// qtePressCount counts them, and the hit fires when the
											// next success reaches qtePressesNeeded.
											if (qtePressesNeeded == qtePressCount + 1
													&& matchesQteKey()) {
												qtePhase = 3;
												qteAnim.setAnimation(10, 1);
												qteOverlay.setAnimation(13, 1);
												if (attackPower > 0) {
													attackResult = 0;
													GameWorld.spawnEffect(GameWorld.viewX + 22528,
															GameWorld.viewY + 28160, 7, 5, 10);
												} else
													attackResult = 1;
											}
											if (qtePhase == 1
													&& matchesQteKey()) {
												qtePressCount++;
											}
										} else if (qteMode == 2
												&& matchesQteKey()) {
											attacking = false;
											qtePhase = 3;
											qteAnim.setAnimation(10, 1);
											qteOverlay.setAnimation(13, 1);
											attackResult = 0;
											stopCinematic(attackTarget);
											cutsceneState = 0;
										}
										break;

									case 3:
										if (cinematicState == 2)
											startCinematic(qteSuccessCinematic,
													false);
										qtePhase = 5;
										break;

									case 4:
										if (cinematicState == 2)
											startCinematic(qteFailCinematic,
													false);
										qtePhase = 5;
										break;

									case 5:
										if (GameWorld.player.isActive())
											restoreLetterbox();
										else
											closeLetterbox();
										// When both bars finish, the first time through plays the
										// result animation and sets attackResult to -1. The break
										// leaves attacking set until those animations finish too.
										if (qteAnim.isFinished()
												&& qteOverlay
												.isFinished()) {
											if (attackResult >= 0) {
												switch (attackResult) {
													case 0:
														qteAnim.setAnimation(41, 1);
														break;

													case 1:
														qteAnim.setAnimation(39, 1);
														break;

													case 2:
														qteAnim.setAnimation(40, 1);
														break;
												}
												attackResult = -1;
												break;
											}
											attacking = false;
										}
										break;
								}
							}
							if (screenId == 16) {
								portraitAnim.update(frameDelta);
								updateUnit(0);
								updateUnit(1);
								updateUnit(2);
							}
							currentLevel2 += frameDelta;
							switch (cutsceneState) {
								case 0:
								case 1:
									if (cutsceneState == 1) {
										updateCinematic();
										if (!isCinematicActive())
											cutsceneState = stateBeforeCinematic;
									}
									// the world runs on a scaled time step
									unscaledFrameDelta = frameDelta;
									frameDelta = unscaledFrameDelta * timeScaleNum
											/ timeScaleDen;
									GameWorld.update();
									frameDelta = unscaledFrameDelta;
									break;

								case 2:
									if (!isDialogActive())
										cutsceneState = stateBeforeDialog;
									break;
							}
							GameWorld.updateEffects();
							if (hintShown) {
								hintBox.update(frameDelta);
								if (hintBox.isFinished())
									hintShown = false;
							}
							if (cameraLocked)
								switch (cutsceneViewStage) {
									case 0:
										// With the camera locked, cutsceneViewHeight moves towards 110, then
										// from stage 2 back to 0. Reaching 0 unlocks the camera.
										if ((cutsceneViewHeight = GameWorld.approach(
												cutsceneViewHeight, 110, 1, 3)) == 110)
											cutsceneViewStage = 1;
										break;

									case 2:
										if ((cutsceneViewHeight = GameWorld.approach(
												cutsceneViewHeight, 0, 1, 3)) == 0)
											cameraLocked = false;
										break;
								}
							if (screenId != 12) {
								// bannerTimer counts up only once bannerX has reached 88. Until
								// the timer passes 2000, bannerX is pulled to 88; after that it
								// may range between 88 and 264.
								if (bannerTimer < 2000) {
									if (bannerX == 88
											&& (bannerTimer += frameDelta) > 2000) {
										bannerTimer = 2000;
									}
									bannerX = GameWorld.approach(bannerX,
											88, 1, 2);
								} else {
									bannerX = GameWorld.approachBetween(
											bannerX, 88, 264, 1, 2);
									bannerShown = false;
								}
							}
							if (fullEnergyAnim != null) {
								lowHealthAnim.update(frameDelta);
								fullEnergyAnim.update(frameDelta);
							}
							if (qteAnim != null) {
								qteAnim.update(frameDelta);
								qteOverlay.update(frameDelta);
							}
							if (cutsceneState != 1)
								hudForced = false;
							// Key 18, or forceRedraw while not autoPauseDone, opens screen 12 once. autoPauseDone
							// stops it from opening again until message 4 clears it.
							if (findReleasedKey() == 18
									|| forceRedraw
									&& !autoPauseDone) {
								autoPauseDone = true;
								requestState(12);
								playSound(19);
							}
						}
					}
					if (messageId == 2) {
						if (fadeState == 1) {
							int fillColor = 16777215;
							// When fadeFrom is 65 the fade colour is black; otherwise it is white.
							// Alpha goes in the top byte.
							if (fadeFrom == 65)
								fillColor = 0;
							fillArea(0, 0, 220, fillColor | -16777216);
						} else {
							paintGame();
							int overlayColor = 16777215;
							if (fadeFrom == 65)
								overlayColor = 0;
							if (fadeState == 2) {
								int overlayAlpha;
								if (fadeIn) {
									// Fading in, alpha falls from 255 to 0 over fadeDuration.
									// Fading out, it rises from 0 to 255.
									overlayAlpha = 255 - fadeElapsed
											* 255 / fadeDuration;
									if (overlayAlpha < 0)
										overlayAlpha = 0;
								} else {
									overlayAlpha = fadeElapsed * 255
											/ fadeDuration;
									if (overlayAlpha > 255)
										overlayAlpha = 255;
								}
								fillArea(0, 0, 220, overlayColor | overlayAlpha << 24);
							} else if (fadeState == 3) {
								int spriteAlpha;
								// Alpha rises to 255 at half the duration, then 510 - alpha brings
								// it back down. For example, with 4000 ms, 1000 gives 127 and 3000
								// gives 382, which becomes 128.
								if ((spriteAlpha = fadeElapsed * 255
										/ (fadeDuration >> 1)) > 255)
									spriteAlpha = 510 - spriteAlpha;
								// Flag 12 is set only while sprite 34 is drawn with that alpha,
								// then cleared.
								setFlag(12, false);
								effectParams[12][1] = spriteAlpha;
								int spriteFrame = GameWorld.isAlternate() ? 5
										: 4;
								spriteSheets[34].drawFrame(screenGraphics, spriteFrame, 88,
										110, 0, 0, 0);
								clearFlag(12, false);
							}
						}
					}
					if (messageId == 4)
						autoPauseDone = false;
					if (messageId == 5)
						autoPauseDone = true;
					break;
				}

				case 17:
				{
					if (messageId == 0) {
						backPressed = false;
						actionLeft = 0;
						menuIndex = 0;
						textTopLine = 0;
						textLinesPerPage = 999;
						// The selected row chooses the mode. 84 scrolls credits-style text (mode
						// 2), 82 pages through text (mode 1), and from level 10 the scrolling mode
						// is used.
						if (menuItems[savedSelections[4]] == 84) {
							textMode = 2;
							loadDecorations(50);
						} else if (menuItems[savedSelections[4]] == 82) {
							textMode = 1;
							loadDecorations(51);
							// Lines per page inside the box, leaving 27 pixels of frame. For
							// example, boxHeight 139 with pitch 14 gives 8.
							textLinesPerPage = (boxHeight - 22 - 5)
									/ (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing());
							textLineSpan = (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing())
									* (textLinesPerPage - 1);
							// For example, 8 lines at height 12 and spacing 2 give 14 * 7 - 8 =
							// 90.
							textLineSpan = textLineSpan - (spriteSheets[116].getLineHeight() - 4);
						} else if (currentLevel >= 10) {
							textMode = 2;
							loadDecorations(50);
						}
						buildButtons(boxHeight);
						setSoftKeys(2, -1, false);
						phase = 1;
						phaseTimer = 0;
						screenNeedsRedraw = true;
						if (musicOn && !isChannelPlaying(0))
							playMusic(0, true);
						if (menuItems[savedSelections[4]] == 84) {
							prepareTextPage(getText(164).toString());
						} else if (menuItems[savedSelections[4]] == 82) {
							prepareTextPage(getText(165).toString());
							textLineBreaks = Font.lineBreaks;
						}
						// Scrolling text starts below the screen by half its height. For example,
						// 20 lines at pitch 14 give 220 + 140 = 360.
						loadStepIndex = 220 + (textLineCount
								* (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing()) >> 1);
						if (textMode == 1)
							loadStepIndex = 110;
						scrollStart = loadStepIndex;
					}
					if (messageId == 1) {
						if (musicOn && !isChannelPlaying(0)) {
							try {
								Thread.sleep(1000L);
							} catch (Exception _ex) {
							}
							playMusic(0, true);
						}
						int textKey = findReleasedKey();
						if (backPressed && !buttons[1].isFinished())
							requestState(9);
						if (textKey == 19) {
							animateButtonPress(1);
							playSound(17);
							backPressed = true;
						}
						int scrollKey = findHeldKey();
						if (textMode == 2) {
							// Text moves up by 2 per update, or by 6 while key 2 or 14 is held. It
							// restarts from scrollStart once loadStepIndex drops below 280 -
							// scrollStart.
							if (loadStepIndex >= -scrollStart + 280) {
								if (scrollKey == 2 || scrollKey == 14)
									loadStepIndex -= 4;
								loadStepIndex -= 2;
							} else {
								loadStepIndex = scrollStart;
							}
						} else if (textMode == 1) {
							if (scrollKey == 1 || scrollKey == 8) {
								if (textTopLine > 0)
									textTopLine--;
								playSound(18);
							} else if (scrollKey == 2 || scrollKey == 14) {
								if (textTopLine < textLineCount - textLinesPerPage)
									textTopLine++;
								playSound(18);
							}
						}
					}
					if (messageId == 2) {
						drawGuiLayer(6);
						drawPanel(false);
						setClip(screenGraphics, 0, 47, 176, 145, true);
						if (textMode == 2) {
							spriteSheets[116].drawSubstring(screenGraphics, screenText, 88,
									loadStepIndex, 3, 0, screenText.length());
						} else if (textMode == 1) {
							spriteSheets[116].drawWrappedText(screenGraphics, screenText,
									textLineBreaks, 88, (220 - boxHeight >> 1) + 10 + 6 + 5,
									textTopLine, textLinesPerPage, 17, -1, false);
						}
						setClip(screenGraphics, 0, 0, 176, 220, true);
						if (textMode == 1) {
							int boxTop = 220 - boxHeight >> 1;
							screenGraphics.setColor(-1);
							if (textTopLine > 0)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, boxTop + 6 + 5,
										(screenWidth >> 1) + 5, boxTop + 6 + 5,
										screenWidth >> 1, boxTop + 6);
							if (textTopLine < textLineCount - textLinesPerPage)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, boxTop + boxHeight - 6 - 5,
										(screenWidth >> 1) + 5, boxTop + boxHeight - 6 - 5,
										screenWidth >> 1, boxTop + boxHeight - 6);
						}
					}
					if (messageId == 4 && musicOn && !isChannelPlaying(0))
						playMusic(0, true);
					break;
				}

				case 38:
					handleLevelSelect(messageId);
					break;

				case 39:
					handlePlayMenu(messageId);
					break;

				case 40:
				{
					if (messageId == 0) {
						System.gc();
						menuIndex = 0;
						setSoftKeys(-1, -1, false);
						initResults();
						playMusic(3, false);
						if (levelCleared) {
							// After a level is cleared, levelsCleared only grows. savedLevelIndex is
							// capped at the last index of levelSequence.
							if (levelsCleared < levelSequenceIndex + 1)
								levelsCleared = levelSequenceIndex + 1;
							savedLevelIndex = levelSequenceIndex + 1;
							savedLevelIndex = levelSequence.length - 1 < savedLevelIndex ? levelSequence.length - 1
									: savedLevelIndex;
							saveRecord();
						}
					}
					if (messageId == 1 && !dialogConfirmed) {
						int resultsKey = findReleasedKey();
						updateResults();
						// Keys are ignored until the panel animation reaches state 4. This break
						// leaves the whole switch.
						if (resultPhase != 4)
							break;
						if (resultPhase == 4
								&& (resultsKey == 11 || resultsKey == 5)) {
							playSound(19);
							if (levelCleared)
								if (currentLevel < levelSequence[levelSequence.length - 1]) {
									activeIds = nextLevelSteps;
									nextState = 16;
								} else {
									activeIds = unloadSteps;
									nextState = 42;
								}
							else {
								activeIds = unloadSteps;
								nextState = 6;
							}
							requestState(4);
							GameWorld.clear();
						}
					}
					if (messageId == 2) {
						drawDimmedBackground();
						renderResults();
					}
					if (messageId == 3)
						stopMusic();
					break;
				}

				case 41:
				{
					if (messageId == 2 && (screenNeedsRedraw || forceRedraw)) {
						drawDimmedBackground();
						break;
					}
					break;
				}

				case 43:
					handleEndMessage(messageId);
					break;

				case 44:
					handlePromotionPage(messageId);
					break;

				case 42:
					processCredits(messageId);
					break;

				case 45:
				{
					if (messageId == 0) {
						setSoftKeys(-1, -1, false);
						Dialog.open();
					}

					if (messageId == 1) {
						// The key just pressed is mapped through mapKeyToCommand before the dialog
						// sees it. A true result closes the dialog by moving to state 6.
						int command = mapKeyToCommand(findJustPressedKey());
						if (Dialog.processKey(command)) {
							requestState(6);
							// The key is still down: its release must not choose a main-menu entry.
							clearKeyStates();
						}
					}
					if (messageId == 2)
						Dialog.paint(screenGraphics);
					if (messageId == 4)
						Dialog.setPaused(false);
					if (messageId == 5)
						Dialog.setPaused(true);
					break;
				}

			}
		} catch (Exception _ex) {
		}
	}

	private static boolean pendingFlag;

	public static Font backgroundSprite;

	public static int backgroundSpriteId;

	private static String pendingText;

	private static boolean pausedFlag;

	private static int mapWidth;

	private static int mapHeight;

	private static byte[] tileAttributes;

	// The promotion service is built in; step 34 asks it whether it has pages to show.
	private static boolean promoAvailable = true;

	public static int inputState;

	public static int inputEvent;

	private static int leftSoftKey = -1;

	private static int rightSoftKey = -1;

	private static boolean softKeysShown;

	private static int buttonMode;

	public static boolean hasExtraTiles;

	private static int loadStepCount;

	private static int repeatCount;

	private static String loadErrorText;

	private static String loadTypeName;

	private static String loadStatusText;

	private static int loadErrors;

	private static int requestIndex;

	private static int[] cachedValues;

	private static int[] optionDefaults;

	private static int[] tempValues;

	private static int[] workValues;

	private static Font[] guiSprites;

	private static int[] bufferValues;

	static int eventCounter;

	private static GameWorld[] worlds;

	private static boolean spriteStateFlag;

	private static Animator bgOverlay;

	private static int textOffsetX;

	private static int textOffsetY;

	public static int dialogTextOffsetY;

	private static byte promoSeen;

	private static int[] cosTable;

	private static int[] sqrtTable;

	static int headerByte;

	static boolean initialized;


	/**
	 * Reacts only when the released key is 18 or 19. When buttonMode is 1 it advances the button
	 * animation only after the previous one finished (loopsLeft below 0).
	 */
	private static void animateButtonPress(int index) {
		int key;
		if ((key = findReleasedKey()) != 19 && key != 18) {
			return;
		}

		if (buttonMode == 1 && buttons != null && buttons[index] != null) {
			if (buttons[index].loopsLeft >= 0) {
				return;
			}

			buttons[index].setAnimation(buttons[index].anim + 1, 1);
			return;
		}
	}


	/**
	 * Rebuilds the buttons when the mode changes, when no buttons exist yet, or always on screen
	 * 16.
	 */
	private static void setMenuMode(int mode) {
		if (screenId != 16 && buttonMode == mode && buttons != null) {
			return;
		}

		buttonMode = mode;
		if (buttons == null) {
			buttons = new Animator[2];
		}

		short[][] layout = guiLayers[4];
		if (mode == 1) {
			if (spriteSheets[125] == null) {
				return;
			}

			buttons[0] = new Animator(spriteSheets[125], layout[0][2], layout[0][3]);
			buttons[0].setAnimation(0, -1);
			int rightAnim;
			// Screens 3 and 6 show animation 4 on the right button; all other screens show 2.
			if (screenId != 6 && screenId != 3) {
				rightAnim = 2;
			} else {
				rightAnim = 4;
			}

			buttons[1] = new Animator(spriteSheets[125], layout[1][2], layout[1][3]);
			buttons[1].setAnimation(rightAnim, -1);
			return;
		}

		if (mode == 2) {
			if (spriteSheets[125] == null) {
				return;
			}

			buttons[0] = new Animator(spriteSheets[125], layout[0][2], layout[0][3]);
			buttons[0].setAnimation(0, -1);
			buttons[1] = new Animator(spriteSheets[125], layout[1][2], layout[1][3]);
			buttons[1].setAnimation(2, -1);
			return;
		}

		if (mode == 3) {
			if (spriteSheets[45] == null) {
				return;
			}

			// Worked offsets: the left button sits at layout x - 73, y + 102, and the right one at
			// layout x + 77, y + 102.
			int x = layout[0][2] - 88 + 5 + 6 + 4;
			int y = layout[0][3] + 110 - 5 - 3;
			buttons[0] = new Animator(spriteSheets[45], x, y);
			buttons[0].setAnimation(19, -1);
			x = layout[1][2] + 88 - 5 - 6;
			y = layout[1][3] + 110 - 5 - 3;
			buttons[1] = new Animator(spriteSheets[45], x, y);
			buttons[1].setAnimation(19, -1);
		}
	}


	/**
	 * The first argument is the right soft key and the second the left one, as drawSoftKeys
	 * draws them.
	 */
	private static void setSoftKeys(int rightAction, int leftAction, boolean shown) {
		leftSoftKey = leftAction;
		rightSoftKey = rightAction;
		softKeysShown = shown;
	}


	/**
	 * Nothing is drawn until font 117 is loaded. Id -1 hides a side, and id 5 draws text instead
	 * of the button animator.
	 */
	private static void drawSoftKeys() {
		if (spriteSheets != null && spriteSheets[117] != null) {
			if (leftSoftKey != -1) {
				if (leftSoftKey == 5) {
					spriteSheets[116].setPalette(0);
					// Anchor 36 is BOTTOM|LEFT at x = 3; anchor 40 below is BOTTOM|RIGHT at x =
					// 173, 3 pixels in from a 176-pixel screen.
					spriteSheets[116].drawString(screenGraphics, (new StringBuffer(getText(leftSoftKey))).toString(), 3, screenHeight - 3, 36);
				} else if (buttons[0] != null) {
					buttons[0].draw();
				}
			}

			if (rightSoftKey != -1) {
				if (rightSoftKey == 5) {
					spriteSheets[116].setPalette(0);
					spriteSheets[116].drawString(screenGraphics, (new StringBuffer(getText(rightSoftKey))).toString(), 173, screenHeight - 3, 40);
				} else if (buttons[1] != null) {
					buttons[1].draw();
				}

			}
		}
	}


	private static void resetLoadState() {
		loadFinished = false;
		loadingActive = true;
		loadStepIndex = 0;
		loadStepCount = activeIds.length;
		repeatStep = false;
		loadStatusText = "";
		loadErrorText = "";
		// The load type is picked by array identity, not contents, so only the exact step arrays
		// match. Layouts are built on the first call only, while initialized is false.
		if (activeIds == systemSteps) {
			loadTypeName = "SYSTEM";
		} else if (activeIds == gameplaySteps) {
			loadTypeName = "GAMEPLAY ";
		} else if (activeIds == unloadSteps) {
			loadTypeName = "GENERIC UNLOADING";
		} else {
			loadTypeName = "UNLISTED LOADING TYPE!";
		}

		if (!initialized) {
			initLayouts();
		}

	}


	private static void clearRequestFlags() {
		spriteLoadFlags[61] = 0;
		spriteRequests[61] = 1;
		spriteRequestModes[61] = 1;
		spriteLoadFlags[16] = 0;
		spriteRequests[16] = 1;
		spriteRequestModes[16] = 1;
		spriteLoadFlags[27] = 0;
		spriteRequests[27] = 1;
		spriteRequestModes[27] = 1;
		// Sprite 22 is marked with flag 1 only when isAllowed(22) is false.
		spriteLoadFlags[22] = !isAllowed(22) ? 1 : 0;
		spriteLoadFlags[9] = 0;
		spriteLoadFlags[21] = 0;
		spriteLoadFlags[34] = 0;
		spriteRequests[34] = 1;
		spriteRequestModes[34] = 1;
		spriteLoadFlags[46] = 0;
		spriteLoadFlags[60] = 0;
		spriteLoadFlags[17] = 0;
		spriteLoadFlags[18] = 0;
		spriteLoadFlags[0] = 0;
		spriteRequests[0] = 1;
		spriteRequestModes[0] = 3;
		spriteLoadFlags[44] = 0;
		spriteLoadFlags[44] = 0;
		spriteLoadFlags[8] = 0;
		spriteLoadFlags[72] = 0;
	}


	/**
	 * Runs a single load step per call. Steps 140, 141 and 153 set repeatStep so the same step
	 * runs again.
	 */
	private static void runLoadStep(int stepId) {
		switch(stepId) {
			case 0:
				setStepText("CLOSING PACKAGE");
				resetStream();
				break;
			case 1:
				setStepText("OPEN PACK (FONT)");
				openResource("/2");
				break;
			case 2:
				setStepText("OPEN PACK (LEVEL)");
				if (titleMode) {
					openResource("/18");
				} else {
					// currentLevel is 1-based here and in steps 145 and 146, so level 1 uses index
					// 0.
					openResource(levelPackNames[currentLevel - 1]);
				}
				break;
			case 3:
				setStepText("OPEN PACK (TILE-SPRITES)");
				openResource("/8");
				break;
			case 6:
				setStepText("OPEN PACK (SPRITES)");
				openResource("/7");
				break;
			case 20:
				setStepText("RELEASING SPRITES (NON-SYSTEM)");

				// Only ids below 115 are scanned. The fonts (116, 117) and the GUI sprites (124,
				// 125, 127) are never released here.
				for(int spriteId = 0; spriteId < 115; ++spriteId) {
					if (spriteSheets[spriteId] != null) {
						boolean keep = false;

						// persistentSprites holds (id, mode) pairs, so only even indices are ids.
						// With length 6 the loop checks indices 0, 2 and 4.
						for(int pair = 0; pair < persistentSprites.length >> 1; ++pair) {
							if (spriteId == persistentSprites[pair << 1]) {
								keep = true;
								break;
							}
						}

						if (!keep) {
							spriteSheets[spriteId].release();
							spriteSheets[spriteId] = null;
						}
					}
				}

				lowHealthAnim = null;
				fullEnergyAnim = null;
				bgOverlay = null;
				spriteStateFlag = false;
				releaseCaches();
				clearDialogAnimators();
				GameWorld.releaseSprites();
				System.gc();
				System.gc();
				break;
			case 21:
				setStepText("RELEASING TILESETS");
				Animator.releaseLayer(0);
				Animator.releaseLayer(1);
				Animator.releaseLayer(2);
				GameWorld.tileInfo = null;

				for(int layer = 0; layer < tilesetSprites.length; ++layer) {
					if (tilesetSprites[layer] != null) {
						tilesetSprites[layer].release();
						tilesetSprites[layer] = null;
					}
				}

				if (backgroundSprite != null) {
					backgroundSprite.release();
					backgroundSprite = null;
				}
				backgroundImage = null;

				System.gc();
				break;
			case 22:
				setStepText("RELEASING ACTORS");
				stopChannel(0);
				GameWorld.clearActors();
				GameWorld.entities = null;
				cameraActor = null;
				GameWorld.entityCache = null;
				GameWorld.needsInit = true;
				GameWorld.frozen = false;
				GameWorld.entityTable = null;
				GameWorld.triggerTable = null;
				GameWorld.spawnTable = null;
				GameWorld.mainEntity = null;
				GameWorld.followEntity = null;
				GameWorld.selectedEntity = -1;
				GameWorld.lastEntity = -1;
				GameWorld.cutsceneActive = false;
				GameWorld.inputEnabled = true;
				eventCounter = 0;
				explosionsActive = false;
				GameWorld.finished = false;
				GameWorld.failed = false;
				hudForced = false;
				clearQteAnimators();
				break;
			case 23:
				if (spriteSheets[124] != null) {
					spriteSheets[124].release();
					spriteSheets[124] = null;
				}

				if (spriteSheets[127] != null) {
					spriteSheets[127].release();
					spriteSheets[127] = null;
				}

				cursors = null;
				break;
			case 24:
				setStepText("RELEASING SOUND");

				for(int sound = 0; sound < 55; ++sound) {
					Animator.unloadSound(sound);
				}
				break;
			case 30:
				setStepText("COMMON TEXT");
				loadStrings("/RU", 0);
				break;
			case 31:
				setStepText("FONTS");
				if (spriteSheets[116] == null) {
					spriteSheets[116] = createSprite(1, 31, true, true, false);
					spriteSheets[116].setPalette(0);
				}

				if (spriteSheets[117] == null) {
					spriteSheets[117] = createSprite(0, 63, true, true, false);
					spriteSheets[117].setPalette(1);
				}
				break;
			case 32:
				setStepText("CHARACTER MAPPING TABLE");
				short[] charMap = (short[])readObject(2);
				// Needs both fonts from step 31 to be non-null. Line spacing is the font height
				// plus 2 pixels.
				spriteSheets[116].setCharMap(charMap);
				spriteSheets[117].setCharMap(charMap);
				spriteSheets[116].lineSpacing = spriteSheets[116].getLineHeight() + 2;
				textOffsetX = -3;
				textOffsetY = 0;
				dialogTextOffsetY = 1;
				break;
			case 33:
				setStepText("LOAD SPLASH IMAGE");
				break;
			case 34:
				if (promoAvailable) {
					setStepText("INITIALIZE IGP");
					openResource("/6");
					byte[] imageData = decompressBlock(0);
					images[1] = Image.createImage(imageData, 0, imageData.length);
					resetStream();
					Dialog.init(GameMidlet.app, instance, screenWidth, screenHeight);
					promoAvailable = Dialog.isAvailable();
					promoHasNews = Dialog.hasNews();
				}

				requestIndex = 0;

				// Persistent sprites are requested first, then clearRequestFlags adds the fixed
				// requests on top. Entries set there, such as mode 3 for sprite 0, win over a
				// persistent mode for the same id.
				for(int pair = 0; pair < persistentSprites.length >> 1; ++pair) {
					spriteRequests[persistentSprites[pair << 1]] = 1;
					spriteRequestModes[persistentSprites[pair << 1]] = persistentSprites[(pair << 1) + 1];
				}

				clearRequestFlags();
				break;
			case 35:
				setStepText("READING JAD PARAMS");
				break;
			case 36:
				setStepText("PICKING NEXT STATE");
				nextState = 5;
				break;
			case 37:
				setStepText("MATH TABLES");
				openResource("/1");
				cosTable = (int[])readObject(1);
				sqrtTable = (int[])readObject(0);
				resetStream();
				break;
			case 38:
				setStepText("READING RMS");
				byte[] record = loadRecordData("Men_In_Black_3");
				// Saved record layout: byte 0 must be 2 and at least 12 bytes must be present.
				// Otherwise the save is reset and defaultSave is set.
				if (record != null && record.length >= 12 && record[0] == 2) {
					pendingKey = record[1];
					musicOn = record[2] == 1;
					soundEffectsOn = record[4] == 1;
					savedLevelIndex = record[7];
					defaultSave = record[8] == 1;
					gameMode = record[9];
					hasShownCredits = record[11] == 1;
					levelsCleared = record[6];
					promoSeen = record[10];
					// A failure in setting the volume is ignored, so a bad stored volume does not
					// abort loading.
					try {
						Animator.setVolume(record[3]);
					} catch (Exception e1) {
					}
				} else {
					defaultSave = true;
					resetSave(true);
				}

				break;
			case 39:
				setStepText("LOADING SOUNDS");
				if (!initDone) {
					openArchive("/0");
					Animator.initSounds(55);
					Animator.setVolume(100);
				}

				loadErrors = 0;
				break;
			case 40:
				guiLayers = new short[50][][];
				guiTemplates = new short[50][][];

				for(int layer = 0; layer < 50; ++layer) {
					guiLayers[layer] = null;
					guiTemplates[layer] = null;
				}

				guiSprites = new Font[5];

				for(int sprite = 0; sprite < 5; ++sprite) {
					guiSprites[sprite] = null;
				}

				cursors = null;

				loadGuiLayer(0, true);
				loadGuiLayer(2, true);
				loadGuiLayer(4, true);
				loadGuiLayer(3, true);
				loadGuiLayer(6, true);
				break;
			case 44:
				setStepText("LOADING GAMEPLAY LEVEL");
				byte[] spriteTables = decompressBlock(0);
				byte[] cinematics = decompressBlock(1);
				loadSpriteTables(spriteTables);
				loadCinematics(cinematics);
				// The same array is passed to every addEntity call, with only index 2 changed
				// between them (3, 1, 6, 999).
				int[] params = new int[]{0, 0, 3, -100};
				GameWorld.addEntity(14, params);
				params[2] = 1;
				GameWorld.addEntity(10, params);
				params[2] = 6;
				GameWorld.addEntity(11, params);
				params[2] = 999;
				GameWorld.addEntity(13, params);
				break;
			case 45:
				setStepText("REQUESTING GAMEPLAY SPRITES");
				spriteRequests[15] = 1;
				spriteRequestModes[15] = 1;
				spriteRequests[92] = 1;
				spriteRequestModes[92] = 1;
				spriteRequests[22] = 1;
				spriteRequestModes[22] = 1;
				spriteRequests[24] = 1;
				spriteRequestModes[24] = 1;
				spriteRequests[46] = 1;
				spriteRequestModes[46] = 1;
				spriteRequests[89] = 1;
				spriteRequestModes[89] = 1;
				// Runs after the gameplay requests, so its settings for 22 and 46 replace the ones
				// just made. The per-level blocks below run last and so take precedence.
				clearRequestFlags();
				if (currentLevel == 6) {
					spriteLoadFlags[91] = 0;
					spriteRequestModes[91] = 3;
					spriteRequests[91] = 1;
					spriteLoadFlags[105] = 0;
					spriteRequestModes[105] = 3;
					spriteRequests[105] = 1;
				}

				if (currentLevel == 4) {
					spriteRequestModes[110] = 2;
					spriteLoadFlags[110] = 0;
					spriteRequests[110] = 1;
				}

				if (currentLevel == 8) {
					// Overrides the mode 1 that clearRequestFlags gave sprite 8.
					spriteRequestModes[8] = 3;
				}

				requestIndex = 0;
				break;
			case 46:
				setStepText("LOADING TILESET SPRITES");
				if (titleMode) {
					loadMapSprites(11);
				} else {
					loadMapSprites(currentLevel);
				}
				break;
			case 47:
				setStepText("LOADING TILESETS");
				// The view size matches the default 176x220 screen.
				Animator.setupView(176, 220, 15, 15);
				// Layer 0 loads only when hasBaseTiles is set and layer 1 only when hasExtraTiles is
				// set. Layer 2 always loads from blocks 8 to 10. Step 155 clears both flags, so
				// afterwards only layer 2 loads.
				if (hasBaseTiles) {
					Animator.loadLayer(0, decompressBlock(2), decompressBlock(3), decompressBlock(4), tilesetSprites[0], false, 16, 1, 1);
					if (tilesetSprites[2] != null) {
						Font[] layerSprites = new Font[]{tilesetSprites[0], tilesetSprites[2]};
						Animator.setLayerSprites(0, layerSprites.length, layerSprites);
					}
				}

				if (hasExtraTiles) {
					Animator.loadLayer(1, decompressBlock(5), decompressBlock(6), decompressBlock(7), tilesetSprites[1], false, 16, 1, 1);
				}

				Animator.loadLayer(2, decompressBlock(8), decompressBlock(9), decompressBlock(10), tilesetSprites[3], false, 16, 1, 1);
				// Block 8 starts with two little-endian shorts: map width at offset 0 and height
				// at offset 2.
				byte[] mapHeader = decompressBlock(8);
				mapWidth = readLittleEndianShort(mapHeader, 0);
				mapHeight = readLittleEndianShort(mapHeader, 2);
				byte[] attributeData = decompressBlock(9);
				tileAttributes = new byte[attributeData.length >> 1];

				/* two bytes per tile in the source block */
				for(int tile = 0; tile < tileAttributes.length; ++tile) {
					tileAttributes[tile] = (byte)(attributeData[tile << 1] | attributeData[(tile << 1) + 1] << 8);
				}
				break;
			case 48:
				setStepText("INIT ENTITIES - GAMEPLAY");
				GameWorld.initEntities();
				timeScaleNum = 1;
				timeScaleDen = 1;
				break;
			case 49:
				break;
			case 140:
				setStepText("EXECUTE SPRITE REQUESTS");
				ensureSprite(requestIndex);
				// Executes one sprite request per call. While requestIndex is below 115,
				// repeatStep keeps the loader on this step, so a full pass takes 115 calls. Steps
				// 34 and 45 reset requestIndex to 0 before this step runs.
				if (++requestIndex == 115) {
					repeatStep = false;
				} else {
					repeatStep = true;
					repeatCount = 115;
				}
				break;
			case 141:
				if (activeIds == systemSteps) {
					try {
						for(int sound = 0; sound < systemSoundIds.length; ++sound) {
							openArchive("/0");
							openResource("/4");
							// The archive and resource are reopened for every sound. repeatStep is
							// cleared only when the whole loop completes, so an exception leaves
							// it unchanged and only bumps loadErrors.
							Animator.loadSound(decompressBlock(systemSoundIds[sound]), headerByte, systemSoundIds[sound], true, 1);
						}

						repeatStep = false;
					} catch (Exception e1) {
						++loadErrors;
					}
				}

				if (activeIds == gameplaySteps) {
					try {
						// Gameplay sounds are loaded only once, and initDone then suppresses both
						// this loop and the archive setup in step 39.
						if (!initDone) {
							for(int sound = 0; sound < 55; ++sound) {
								openArchive("/0");
								openResource("/4");
								Animator.loadSound(decompressBlock(sound), headerByte, sound, true, 1);
							}

							initDone = true;
							repeatStep = false;
						}
					} catch (Exception e1) {
						++loadErrors;
					}
				}
				break;
			case 142:
				setStepText("OPEN PACK (HUD)");
				break;
			case 143:
				if (spriteSheets[45] == null) {
					spriteSheets[45] = createSpriteSimple(45, 1, true, true);
				}

				if (spriteSheets[60] == null) {
					spriteSheets[60] = createSpriteSimple(60, 1, true, true);
				}
				break;
			case 144:
				setStepText("OPEN PACK (DISTANT VIEW)");
				openResource("/20");
				break;
			case 145:
				if (backgroundSprite == null) {
					int bgMode = levelBackgroundModes[currentLevel - 1];
					// Mode 2 backgrounds draw with palette 1, others with palette 0. Once the
					// module image is built, the module data and palette cache are released and
					// the sprite is locked.
					backgroundSprite = createSpriteSimple(levelBackgroundSprites[currentLevel - 1], bgMode, false, false);
					if (bgMode == 2) {
						backgroundSprite.setPalette(1);
					}

					backgroundSpriteId = levelBackgroundSprites[currentLevel - 1];
					backgroundSprite.buildPaletteCache(levelBackgroundModes[currentLevel - 1] == 2 ? 1 : 0, 0, -1, -1);
					backgroundImage = backgroundSprite.createModuleImage(backgroundModuleIds[backgroundSpriteId], levelBackgroundModes[currentLevel - 1] == 2 ? 1 : 0);
					backgroundSprite.releaseSource(true);
					backgroundSprite.releasePaletteCache(bgMode == 2 ? 1 : 0, -1);
					backgroundSprite.setLocked(true);
				}
				break;
			case 146:
				loadStrings("/RU", levelTextIds[currentLevel - 1]);
				break;
			case 147:
				resetStream();
				if (spriteSheets[0] != null) {
					openResource("/21");

					// Sprite 0 gets 8 palettes from /21; sprites 8 and 42 get 2 each, from /22 and
					// /23.
					for(int palette = 0; palette < 8; ++palette) {
						spriteSheets[0].setPaletteData(palette, decompressBlock(palette));
					}

					resetStream();
				}

				if (spriteSheets[8] != null) {
					openResource("/22");

					for(int palette = 0; palette < 2; ++palette) {
						spriteSheets[8].setPaletteData(palette, decompressBlock(palette));
					}

					resetStream();
				}

				if (spriteSheets[42] != null) {
					openResource("/23");

					for(int palette = 0; palette < 2; ++palette) {
						spriteSheets[42].setPaletteData(palette, decompressBlock(palette));
					}

					resetStream();
				}
				break;
			case 148:
				openResource("/5");
				break;
			case 149:
				spriteSheets[125] = createSpriteSimple(5, 1, true, true);
				break;
			case 150:
				openResource("/5");
				break;
			case 151:
				spriteSheets[124] = createSpriteSimple(8, 1, true, true);
				spriteSheets[127] = createSpriteSimple(4, 1, true, true);
				break;
			case 152:
				// Chains to the next level in levelSequence by switching to gameplaySteps and
				// restarting the load counters. At the last entry nothing changes, so loading ends
				// normally.
				if (levelSequenceIndex < levelSequence.length - 1) {
					activeIds = gameplaySteps;
					loadStepIndex = 0;
					++levelSequenceIndex;
					currentLevel = levelSequence[levelSequenceIndex];
					int titleId = levelIntroTextIds[levelSequenceIndex];
					prepareTextPage((new StringBuffer(getText(titleId))).toString());
					prepareLevel();
					resetLoadState();
				}
				break;
			case 153:
				ensureSprite(persistentSprites[requestIndex << 1]);
				// The prefix increment happens before the shift. For example, with 3 pairs (length
				// 6), the third call makes requestIndex 3, and 3 << 1 = 6 >= 6 ends the repeat.
				if (++requestIndex << 1 >= persistentSprites.length) {
					repeatStep = false;
				} else {
					repeatStep = true;
					repeatCount = persistentSprites.length >> 1;
				}

				titleMode = true;
				break;
			case 154:
				setStepText("RELOAD SOUND");

				for(int sound = 0; sound < reloadSoundIds.length; ++sound) {
					Animator.unloadSound(reloadSoundIds[sound]);
					Animator.reloadSound("/4", reloadSoundIds[sound], true);
				}
				break;
			case 155:
				openResource("/18");
				byte[] levelSpriteTables = decompressBlock(0);
				byte[] levelCinematics = decompressBlock(1);
				loadSpriteTables(levelSpriteTables);
				loadCinematics(levelCinematics);
				GameWorld.addEntity(13, new int[]{0, 0, 999, -100});
				hasBaseTiles = false;
				hasExtraTiles = false;
				titleMode = true;
				break;
			case 156:
				for(int spriteId = 0; spriteId < 115; ++spriteId) {
					// Every sprite id below 115 is requested except 10, 28, 98 and 99.
					if (spriteId != 28 && spriteId != 10 && spriteId != 98 && spriteId != 99) {
						ensureSprite(spriteId);
					}
				}
				break;
			case 158:
				for(int palette = 0; palette < 8; ++palette) {
					Font sprite = spriteSheets[0];
					if (sprite != null && sprite.paletteCount > 0) {
						for(int entry = 0; entry < levelFrameTable[currentLevel].length; ++entry) {
							// For each of the 8 palettes, rebuilds the cached images of every
							// module listed for the level in levelFrameTable. It is skipped when
							// sprite 0 is missing or has no palettes.
							sprite.setCachePalette(palette);
							short module = levelFrameTable[currentLevel][entry];
							sprite.buildPaletteCache(0, module, module, -1);
						}
					}
				}
				break;
			default:
				setStepText("UNKNOWN!!!");
				break;
		}

	}

	private static boolean isRunning;

	private static int[] backMenuIds;

	private static int[] auxTable;

	private static int[] colorBuffer;

	private static int subStep;

	private static String loadingText;

	private static String loadingName;

	private static String stepPrefix;

	private static long loadStartTime;

	private static int[] genericLoadTable;


	// Advances the loader by one step, or by one sub-step while a step is split up.
	private static void updateLoading() {
		if (loadStepIndex == 0) {
			loadStartTime = System.currentTimeMillis();
		}
		stepPrefix = new StringBuffer().append("Step [").append(loadStepIndex).append("/").append(loadStepCount).append("] - ").toString();
		if (repeatStep) {
			stepPrefix = new StringBuffer().append(stepPrefix).append("[").append(subStep).append("/").append(repeatCount).append("] - ").toString();
		}
		// A failing step is swallowed and the loader still moves past it.
		try {
			runLoadStep(activeIds[loadStepIndex]);
		} catch (Exception e) {
		}
		// At loadStepIndex 47 nothing advances here, so the same step runs again on the next call unless
		// loadStepIndex is changed elsewhere.
		if (loadStepIndex != 47) {
			// While a step is split up, only the sub-step moves on. loadStepIndex stays put until
			// repeatStep is cleared.
			if (repeatStep) {
				subStep++;
				return;
			}
			loadStepIndex++;
			subStep = 0;
			if (loadStepIndex >= loadStepCount) {
				loadFinished = true;
			}
		}
	}


	private static void setStepText(String text) {
		loadingText = new StringBuffer().append(stepPrefix).append(text).toString();
	}


	private static Font createSprite(int id, int paletteMask, boolean cache, boolean release, boolean keepRaw) {
		return buildSprite(id, paletteMask, 0, 0, cache, release, false);
	}


	private static Font createSpriteSimple(int id, int paletteMask, boolean cache, boolean release) {
		return buildSprite(id, paletteMask, 0, 0, cache, release, false);
	}


	private static Font buildSprite(int id, int paletteMask, int unusedX, int unusedY, boolean cache, boolean release, boolean keepRaw) {
		Font sprite = new Font();
		sprite.load(decompressBlock(id), 0);
		if (keepRaw) {
			sprite.setKeepRaw(true);
		}
		// one cache per palette bit set in the mask
		for (int bit = 0; paletteMask >> bit != 0; bit++) {
			if ((paletteMask >> bit & 1) != 0 && cache) {
				sprite.buildPaletteCache(bit, 0, -1, -1);
			}
		}
		// The source is released only when a cache was built.
		if (cache && release) {
			sprite.releaseSource(true);
		}
		return sprite;
	}


	private static void loadMapSprites( int level )
	{

		// Slot 3 is loaded once and kept across levels.
		if( tilesetSprites[3] == null )
		{
			tilesetSprites[3] = createSpriteSimple( 0, 1, true, true );
		}

		// level is 1-based. A negative tile id means the layer is absent. Its slot then keeps the
		// previous sprite, so the flags, not the slots, say what to draw.
		int tile1 = levelTilesetIds[level - 1][0];
		hasBaseTiles = tile1 >= 0;
		int palette1 = levelTilesetPalettes[level - 1][0];
		int tile2 = levelTilesetIds[level - 1][1];
		int palette2 = levelTilesetPalettes[level - 1][1];
		hasExtraTiles = tile2 >= 0;

		if( hasBaseTiles )
		{
			// Only the one palette named by the table is built, e.g. table 2 gives mask 4.
			int colorbits = 1 << palette1;

			tilesetSprites[0] = createSpriteSimple( tile1, colorbits, true, true );

			tilesetSprites[0].setPalette( palette1 );
		}
		if( hasExtraTiles )
		{
			if( tile2 == tile1 )
			{
				// Both slots share one sprite, so it keeps the first layer's palette and
				// palette2 is not applied.
				tilesetSprites[1] = tilesetSprites[0];
			}
			else
			{
				tilesetSprites[1] = createSpriteSimple( tile2, 1 << palette2, true, true );
				tilesetSprites[1].setPalette( palette2 );
			}
		}

		int tile3 = levelTilesetIds[level - 1][2];
		if( tile3 >= 0 )
		{
			tilesetSprites[2] = createSpriteSimple( tile3, 1, true, true );
		}
	}


	private static byte[] script;

	private static int cinematicCount;

	private static short[] cinematicIds;

	private static short[] cinematicRefCounts;

	private static byte[] cinematicTrackCounts;

	private static int totalTracks;

	private static short[] trackOffsets;

	private static boolean[] cinematicSeen;

	private static int[] trackTimes;

	private static byte[] trackTypes;

	private static byte[] trackFlags;

	private static int[] cineWidths;

	private static int[] cineFrames;

	private static int[] trackEnds;

	private static int[] cineDelays;

	private static int[] cineX;

	private static int[] cineStepX;

	private static int[] cineStepY;

	private static int[] cineOffsetX;

	private static int[] cineY;

	private static GameWorld[] trackActors;

	private static GameWorld[] cineProps;

	private static int skippableCinematic;


	// Reads the cinematic table and walks every track's commands to record where each track starts.
	private static void loadCinematics(byte[] data)
	{
		totalTracks = 0;
		// pos is a short, so the script must stay under 32768 bytes or the offsets wrap negative.
		short pos = 0;
		script = data;

		cinematicCount = script[pos++] & 255;
		cinematicIds = new short[cinematicCount];
		cinematicRefCounts = new short[cinematicCount];
		cinematicTrackCounts = new byte[cinematicCount];
		int k = 0;
		while (k < cinematicCount)
		{
			cinematicIds[k] = (short) ((script[pos + 1] & 255) << 8 | script[pos] & 255);
			pos += 2;
			// The track count is a signed byte, so a cinematic can hold at most 127 tracks.
			cinematicTrackCounts[k] = script[pos++];
			totalTracks += cinematicTrackCounts[k];
			k++;
		}

		// Holds one more entry than there are tracks, so track t spans trackOffsets[t] up to
		// trackOffsets[t + 1].
		trackOffsets = new short[totalTracks + 1];
		cinematicSeen = new boolean[totalTracks];
		trackTimes = new int[totalTracks];
		trackTypes = new byte[totalTracks];
		trackFlags = new byte[totalTracks];
		cineWidths = new int[totalTracks];
		cineFrames = new int[totalTracks];
		trackEnds = new int[totalTracks];
		cineDelays = new int[totalTracks];
		cineX = new int[totalTracks];
		cineStepX = new int[totalTracks];
		cineStepY = new int[totalTracks];
		cineOffsetX = new int[totalTracks];
		cineOffsetY = new int[totalTracks];
		cineY = new int[totalTracks];
		trackActors = new GameWorld[totalTracks];
		cineProps = new GameWorld[totalTracks];
		k = 0;
		int localTrackOffset = 0;
		while (k < cinematicCount)
		{
			int track = 0;
			while (track < cinematicTrackCounts[k])
			{
				trackOffsets[localTrackOffset + track] = pos;
				byte type = script[pos++];
				trackTypes[localTrackOffset + track] = type;
				trackFlags[localTrackOffset + track] = script[pos++];
				if (type == 2 || type == 3)
				{
					pos += 2;
				}
				// Track data is parsed here only to find where each track ends, so every opcode's
				// parameter size must be listed in the switch below. Opcodes not listed are taken
				// to have no parameters, and a wrong size shifts the offset of every later track.
				short frames = (short) ((script[pos + 1] & 255) << 8 | script[pos] & 255);
				pos += 2;
				int m = 0;
				while (m < frames)
				{
					pos += 2;
					int n = script[pos++];
					int o = 0;
					while (o < n)
					{
						// skip the command's parameters
						switch (script[pos++])
						{
							case 11:
								pos += 4;
								break;
							case 12:
								pos += 4;
								break;
							case 13:
								pos += 5;
								break;
							case 21:
								pos += 4;
								break;
							case 22:
								pos += 2;
								break;
							case 23:
								pos += 4;
								break;
							case 24:
								pos += 4;
								break;
							case 31:
								pos += 4;
								break;
							case 32:
								pos += 2;
								break;
							case 34:
								pos += 4;
								break;
							case 35:
								pos += 6;
								break;
							case 36:
								pos += 8;
								break;
							case 37:
								pos += 2;
								break;
							case 38:
								pos += 4;
								break;
							case 39:
								pos += 6;
								break;
							case 41:
								pos += 4;
								break;
							case 42:
								pos += 2;
								break;
							case 43:
								pos += 4;
								break;
							case 44:
								pos += 4;
								break;
							case 50:
								pos += 4;
								break;
							case 51:
								pos += 6;
								break;
							case 52:
								pos += 4;
								break;
							case 53:
								pos += 4;
								break;
							case 54:
								pos += 4;
								break;
							case 55:
								pos += 2;
								break;
							case 56:
								pos += 4;
								break;
							case 57:
								pos += 2;
								break;
							case 58:
								pos += 2;
								break;
							case 59:
								pos += 2;
								break;
							case 60:
								pos += 2;
								break;
							case 61:
								pos += 2;
								break;
							case 62:
								pos += 6;
								break;
							case 63:
								pos += 10;
								break;
							case 64:
								pos += 8;
								break;
							case 65:
								pos += 6;
								break;
							case 66:
								pos += 6;
								break;
							default:
								break;
						}
						o++;
					}
					m++;
				}
				track++;
			}
			localTrackOffset += cinematicTrackCounts[k];
			k++;
		}
		trackOffsets[totalTracks] = pos;
		int channel = 0;
		// The five channel arrays must already be allocated. A channel track of -1 marks a channel
		// with no track.
		while (channel < MAX_CINEMATICS)
		{
			channelCinematic[channel] = -1;
			channelTrackCount[channel] = 0;
			channelFirstTrack[channel] = 0;
			channelNextCinematic[channel] = 0;
			channel++;
		}
		currentSlot = 0;
		skippableCinematic = -1;
		skippingCinematic = false;
		letterboxState = 0;
		letterboxHeight = 0;
	}

	private static int currentSlot;

	static boolean skippingCinematic;

	private static int letterboxHeight;

	private static int letterboxState;


	private static void loadSpriteTables( byte[] data )
	{
		for( int i = 0; i < spriteRequests.length; i++ )
		{
			spriteRequests[i] = 0;
		}

		for( int i = 0; i < spriteRequestModes.length; i++ )
		{
			spriteRequestModes[i] = 0;
		}

		int offset = 0;
		while( offset < data.length )
		{
			int i = 0;
			// Record layout: unsigned id byte, three little-endian shorts, then a count byte at
			// offset 7 and that many shorts. A count of 2 gives a 12-byte record and a 6-int
			// element.
			int elementSize = data[offset + 7] + 4;
			int[] element = new int[elementSize];
			element[i++] = data[offset] < 0 ? data[offset] + 256 : data[offset];
			offset++;
			element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
			offset += 2;
			element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
			offset += 2;
			element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
			offset += 2;

			// the byte holding the extra-parameter count
			offset++;

			while( i < elementSize )
			{
				element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
				offset += 2;
			}

			GameWorld.define( element[0], element );
		}

		// This compares array identity, not contents.
		if( activeIds == systemSteps )
		{
			spriteRequests[0] = 1;
			spriteRequestModes[0] = 3;
			return;
		}

		GameWorld.define( -5, null );
		spriteRequests[10] = 1;
		spriteRequestModes[10] = 7;

		spriteRequests[98] = 1;
		spriteRequestModes[98] = 1;
		spriteRequests[99] = 1;
		spriteRequestModes[99] = 3;

		for (int i = 0; i < levelObjectFlags[currentLevel - 1].length; i++) {

			if (levelObjectFlags[currentLevel - 1][i] != 0) {
				// Each object in the level loads its sprite with palette 0. Sprite 99 also gains
				// palette bit 2 for types 0x56 and 0x64, e.g. 3 | 4 = 7.
				spriteRequests[objectSpriteIds[i]] = 1;
				spriteRequestModes[objectSpriteIds[i]] = 1;
				int type;
				byte objectType = objectSpriteIds[i];
				type = 0;
				switch (objectType) {
				case 0x56:
					type = 2;
					break;
				case 0x58:
					type = 0;
					break;
				case 0x64:
					type = 2;
					break;
				case 0x65:
					type = 0;
					break;
				default:
					break;
				}
				spriteRequestModes[99] |= (1 << type);
			}
		}
	}


	private static void ensureSprite(int spriteId) {
		boolean cache;
		boolean release;
		cache = true;
		release = true;
		if (spriteRequests[spriteId] == 1) {
			if (spriteSheets[spriteId] == null) {
				// Sprites flagged 1 in spriteLoadFlags or listed in extraValues keep their source data and get no
				// palette cache.
				if (spriteLoadFlags[spriteId] == 1) {
					cache = false;
					release = false;
				}
				if (!isAllowed(spriteId)) {
					cache = false;
					release = false;
				}

				spriteSheets[spriteId] = createSprite(spriteId, spriteRequestModes[spriteId], cache, release, false);
				// select the lowest palette that was loaded
				int i = 1;
				// Finds the lowest set palette bit, e.g. mask 6 gives i = 2 and setPalette(1). The
				// mask must be nonzero or this search never ends.
				while ((spriteRequestModes[spriteId] >> i - 1 & 1) == 0)
					i++;
				spriteSheets[spriteId].setPalette(i - 1);
			}
		}
	}


	private static boolean isAllowed(int value) {
		for (int i = 0; i < extraValues.length; i++) {
			if (extraValues[i] == value)
				return false;
		}
		return true;
	}

	private static int listOffset;

	private static int itemCount;

	private static int listVisible;


	private static void setListItems(int i, int[] itemIds, int j) {
		itemCount = itemIds.length;
		for (int k = 0; k < itemCount; k++)
			menuItems[k] = itemIds[k];
		listOffset = 0;
		listVisible = j;
		// A negative index selects the first item. Otherwise the remembered index is used, and it
		// falls back to 0 when out of range.
		if ((menuIndex = (i < 0) ? 0 : savedSelections[i]) >= itemCount) {
			menuIndex = 0;
		}
		// Scrolls so the selection is the last visible row, e.g. 5 visible rows and index 7 give
		// an offset of 3.
		if (menuIndex > listVisible - 1)
			listOffset = menuIndex - (listVisible - 1);
	}


	private static void removeListItem(int i, boolean remove) {
		boolean found = false;
		for (int j = 0; j < itemCount; j++) {
			if (menuItems[j] == i) {
				// Matching entries are flagged with the sign bit. When remove is set they are also
				// removed by shifting the later entries down.
				menuItems[j] |= 0x80000000;
				if (remove) {
					found = true;
				}
			}
			if (found && remove)
				menuItems[j] = menuItems[j + 1];
		}
		if (found && remove) {
			itemCount--;
			System.gc();
		}
	}

	private static int idleTimer;

	private static int dialogType;

	private static int dialogMessageHeight;

	private static int[] lineY;

	private static int lineCount;

	private static boolean pageFlip;

	private static int[] markerTable;


	private static boolean updateFade(boolean applyAction) {
		// A queued action starts closing only while no wipe is running.
		if (wipeAction != 0 && phase == 0)
			phase = -1;
		// A positive phase opens the wipe up to 300 and a negative one closes it down to 0. The
		// method returns true on the frame a transition completes.
		if (phase > 0) {
			phaseTimer += frameDelta;
			screenNeedsRedraw = true;
			if (phaseTimer > 300) {
				phaseTimer = 300;
				idleTimer = 0;
				phase = 0;
				return true;
			}
		} else if (phase < 0) {
			phaseTimer -= frameDelta;
			screenNeedsRedraw = true;
			if (phaseTimer <= 0) {
				phaseTimer = 0;
				phase = 0;
				if (applyAction) {
					// Actions 2 and 3 switch dialogActive on or off and reopen at once. Actions 1 and
					// 4 hand off to another state.
					if (wipeAction == 4) {
						requestState(nextState);
					} else if (wipeAction == 1) {
						requestState(4);
					} else if (wipeAction == 2) {
						dialogActive = true;
						phase = 1;
					} else if (wipeAction == 3) {
						dialogActive = false;
						phase = 1;
					}
				}
				wipeAction = 0;
				return true;
			}
		}
		// After more than 2400 idle time units in an open dialog of type 0, action 3 is queued, which
		// closes the wipe and then clears dialogActive.
		if (dialogActive && dialogType == 0)
			if (phase == 0)
				if ((idleTimer += frameDelta) > 2400) {
					wipeAction = 3;
				}
		return false;
	}


	private static int drawFade(int i) {
		// Wipe width scales with the timer, e.g. 150 of 300 gives 88 px, drawn from x = 44.
		int k = screenWidth * phaseTimer / 300;
		setClip(screenGraphics, (screenWidth - k) >> 1, 16, k, 176, true);
		fillRect((screenWidth - k) >> 1, 16, k, 176, i);
		setClip(screenGraphics, (screenWidth - k) >> 1, 0, k, 192, true);
		for (int button = 0; button < dialogButtons.length; button++)
			dialogButtons[button].draw();
		if (wipeHeaderTextId != -1) {
			spriteSheets[117].setPalette(1);
			spriteSheets[117].drawString(screenGraphics, insertSeparators(new StringBuffer(getText(wipeHeaderTextId)).toString()), 5, 6, 6);
		}
		return k;
	}


	// Puts a separator character after every character of the text.
	private static String insertSeparators(String s) {
		// "ab" becomes "a┌b". An empty string is not accepted: the final substring would get an
		// end index of -1 and throw.
		if (s == null)
			return null;
		String result = "";
		for (int i = 0; i < s.length(); i++) {
			result = result + s.charAt(i);
			result = result + "┌";
		}
		return result.substring(0, result.length() - "┌".length());
	}


	private static void showConfirmDialog(int textId, int j, boolean b, boolean b2) {
		dialogType = 1;
		pageFlip = false;
		flashing = false;
		dialogId = textId;
		dialogMessage = new StringBuffer(getText(textId)).toString();
		yesNoSelection = 0;
		screenText = spriteSheets[117].wrapText(dialogMessage, 166);
		spriteSheets[117].measure(screenText, null);

		layoutText(false);
		screenNeedsRedraw = true;
	}


	private static void layoutText(boolean rowsOnly) {
		textLineCount = spriteSheets[117].splitLines(screenText, 165, false)[0];
		// Line heights plus the gaps between lines, e.g. 3 lines of 10 with spacing 2 give 34. The
		// 30 is padding.
		dialogMessageHeight = textLineCount * spriteSheets[117].getLineHeight() + (textLineCount - 1) * spriteSheets[117].getLineSpacing();
		int height = dialogMessageHeight + 30;

		if (dialogType == 1 && !rowsOnly) {
			// The shift applies to the sum, so two extra line heights are reserved along with 45
			// px for the buttons.
			height += (spriteSheets[117].getLineHeight() + spriteSheets[117].getLineSpacing() << 1) + 20 + 20 + 5;
		} else if (screenId == 43) {
			height += (spriteSheets[117].getLineHeight() + spriteSheets[117].getLineSpacing()) + 10;
		}

		if (rowsOnly) {
			// Rows are 20 px, centred in a 220 px area. Height 64 gives 4 rows and lineY = 70, 80,
			// 100, 120, 140, 160.
			lineCount = height / 20 + 1;
			lineY = new int[lineCount + 2];
			int j = (220 - lineCount * 20) >> 1;
			int k = j + 10;
			lineY[0] = j;
			for (int i = 1; i < lineY.length - 1; i++) {
				lineY[i] = k;
				k += 20;
			}
			lineY[lineY.length - 1] = k;
		} else {
			buildButtons(height);
		}
	}


	private static void saveRecord() {
		// Twelve bytes, each value cut to one byte. Byte 0 is always 2 and byte 5 is always 0.
		byte[] record = new byte[12];
		record[0] = 2;
		record[1] = (byte) pendingKey;
		record[2] = (byte) (musicOn ? 1 : 0);
		record[3] = (byte) Animator.masterVolume;
		record[4] = (byte) (soundEffectsOn ? 1 : 0);
		record[6] = (byte) levelsCleared;
		record[7] = (byte) savedLevelIndex;
		record[8] = (byte) (defaultSave ? 1 : 0);
		record[10] = promoSeen;
		record[9] = (byte) gameMode;

		record[11] = (byte) (hasShownCredits ? 1 : 0);
		String storeName = "Men_In_Black_3";
		writeRecord(storeName, record, 0, record.length, null);
	}


	private static void resetSave(boolean clearCredits) {
		levelsCleared = 0;
		savedLevelIndex = 0;
		gameMode = 1;
		defaultSave = true;
		// The credits flag survives a reset unless clearCredits is set.
		if (clearCredits) {
			hasShownCredits = false;
		}
		saveRecord();
	}


	private static void loadGuiLayer(int i, boolean bl) {
		// Layers already parsed are rebuilt from their templates instead of reading the resource
		// again.
		if (guiLayers[i] != null) {
			copyGuiLayer(i);
			return;
		}
		openResource("/19");
		byte[] data = decompressBlock(i);
		int elementCount = 0;
		// first pass: count the elements
		int elementType;
		// First pass counts the elements. Each takes 8 bytes plus getExtraByteCount(type) extra bytes.
		for (int pos = 0; pos < data.length; pos += 8, pos += getExtraByteCount(elementType)) {
			elementCount++;
			elementType = data[pos] & 0xff;
		}
		int offset = 0;

		guiTemplates[i] = new short[elementCount][];
		guiLayers[i] = new short[elementCount][];
		for (int index = 0; index < elementCount; index++) {
			int templateType = data[offset] & 0xff;
			// Each element holds 5 shorts plus getExtraValueCount(type) extra ones.
			int templateSize = 5 + getExtraValueCount(templateType);

			guiTemplates[i][index] = new short[templateSize];
			switch (templateType) {
				case 201:
					offset = readRecord201(data, offset, guiTemplates[i][index]);
					break;

				case 202:
					offset = readRecord202(data, offset, guiTemplates[i][index]);
					break;

				case 204:
					offset = readRecord204(data, offset, guiTemplates[i][index]);
					break;

				case 205:
					offset = readRecord205(data, offset, guiTemplates[i][index]);
					break;

				case 207:
					offset = readSigned(data, offset, guiTemplates[i][index]);
					break;

				default:
					break;
			}
		}
		copyGuiLayer(i);
		// Closes the resource opened above, once parsing is done.
		resetStream();
	}


	private static void copyGuiLayer(int i) {
		for (int j = guiTemplates[i].length - 1; j >= 0;) {

			int k = 5 + getExtraValueCount(guiTemplates[i][j][0]);
			// Fresh arrays are made, so changes to a layer never reach its template.
			guiLayers[i][j] = new short[k];
			for (int m = k - 1; m >= 0;) {
				guiLayers[i][j][m] = guiTemplates[i][j][m];
				m--;
			}
			j--;
		}
	}


	private static int[]		pendingIds;


	private static boolean		needsRedraw;


	
	private static boolean autoScroll;


	public static int			cursorX, transitionFramesLeft;


	private static int[]		animFrames;


	static int					currentMusic;


	private static int			slotCount;


	
	private static int cursorPos2;


	static int					lastMenuChoice;


	// Reads the common record header: a type byte, three shorts and one more byte
	private static int readRecordHeader(byte[] data, int offset, short[] values) {
		values[0] = (short) (data[offset] & 255);
		offset++;
		values[1] = readLittleEndianShort(data, offset);
		offset += 2;
		values[2] = readLittleEndianShort(data, offset);
		offset += 2;
		values[3] = readLittleEndianShort(data, offset);
		offset += 2;
		values[4] = (short) (data[offset] & 255);
		offset++;
		return offset;
	}


	/**
	 * Reads 17 bytes and fills values 0-11.
	 */
	private static int readRecord201(byte[] data, int offset, short[] values) {
		int pos = readRecordHeader(data, offset, values);
		values[5] = readLittleEndianShort(data, pos);
		pos += 2;
		values[6] = readLittleEndianShort(data, pos);
		pos += 2;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		return pos;
	}


	/**
	 * Reads 18 bytes and fills values 0-12.
	 */
	private static int readRecord202(byte[] data, int offset, short[] values) {
		int pos = readRecordHeader(data, offset, values);
		values[5] = readLittleEndianShort(data, pos);
		pos += 2;
		values[6] = readLittleEndianShort(data, pos);
		pos += 2;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		values[12] = (short) (data[pos] & 255);
		pos++;
		return pos;
	}


	/**
	 * Reads 23 bytes and fills values 0-14.
	 */
	private static int readRecord204(byte[] data, int offset, short[] values) {
		int pos = readRecordHeader(data, offset, values);
		values[5] = readLittleEndianShort(data, pos);
		pos += 2;
		values[6] = readLittleEndianShort(data, pos);
		pos += 2;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		values[12] = readLittleEndianShort(data, pos);
		pos += 2;
		values[13] = readLittleEndianShort(data, pos);
		pos += 2;
		values[14] = readLittleEndianShort(data, pos);
		pos += 2;
		return pos;
	}


	/**
	 * Reads 26 bytes and fills values 0-17.
	 */
	private static int readRecord205(byte[] data, int offset, short[] values) {
		int pos = readRecordHeader(data, offset, values);
		values[5] = (short) (data[pos] & 255);
		pos++;
		values[6] = (short) (data[pos] & 255);
		pos++;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		values[12] = (short) (data[pos] & 255);
		pos++;
		values[13] = readLittleEndianShort(data, pos);
		pos += 2;
		values[14] = readLittleEndianShort(data, pos);
		pos += 2;
		values[15] = readLittleEndianShort(data, pos);
		pos += 2;
		values[16] = readLittleEndianShort(data, pos);
		pos += 2;
		// The last field is skipped and always set to -1
		values[17] = -1;
		pos += 2;
		return pos;
	}


	// Like the other readers, but the bytes after the header are signed
	private static int readSigned(byte[] data, int offset, short[] values) {
		int pos = readRecordHeader(data, offset, values);
		values[5] = data[pos];
		pos++;
		values[6] = data[pos];
		pos++;
		values[7] = data[pos];
		pos++;
		values[8] = data[pos];
		pos++;
		values[9] = data[pos];
		pos++;
		values[10] = data[pos];
		pos++;
		values[11] = data[pos];
		pos++;
		values[12] = data[pos];
		pos++;
		values[13] = data[pos];
		pos++;
		values[14] = data[pos];
		pos++;
		values[15] = data[pos];
		pos++;
		values[16] = data[pos];
		pos++;
		values[17] = data[pos];
		pos++;
		return pos;
	}


	private static int getExtraByteCount(int type) {
		switch (type) {
		case 201:
			return 9;
		case 202:
			return 10;
		case 203:
			return 14;
		case 204:
			return 15;
		case 205:
			return 18;
		case 206:
			return 12;
		case 207:
			return 13;
		case 208:
			return 1;
		default:
			return 0;
		}
	}


	private static int getExtraValueCount(int type) {
		switch (type) {
		case 201:
			return 7;
		case 202:
			return 8;
		case 203:
			return 12;
		case 204:
			return 10;
		case 205:
			return 13;
		case 206:
			return 10;
		case 207:
			return 13;
		case 208:
			return 1;
		default:
			return 0;
		}
	}


	private static void drawGuiLayer(int layer) {
		for (int index = 0; index < guiLayers[layer].length; index++) {
			short[] layerData = guiLayers[layer][index];
			if (layerData == null) {
				continue;
			}

			switch (layerData[0]) {
			case 207:
				if (layer == 2) {
					// The middle term reduces to dialogActive, so indices 1-3 are hidden whenever
					// dialogActive is set. Index 4 needs promoAvailable and index 5 needs promoHasNews.
					if (index == 4 && !promoAvailable || (cursorPos2 == phaseLeaving || dialogActive) && dialogActive && (index == 1 || index == 2 || index == 3)
							|| index == 5 && !promoHasNews) {
						break;
					}
					placeSprite(layer, layerData, 0, 0, index);
					break;
				}
				if (layer == 6) {
					placeSprite(layer, layerData, 0, 0, index);
					break;
				}
				int left = layerData[2];
				int top = layerData[3];
				int rowHeight = layerData[9];
				int rowGap = layerData[10];
				screenGraphics.setColor(16711935);
				drawRect(screenGraphics, layerData[2], layerData[3], layerData[6], layerData[7]);
				screenGraphics.setColor(16711782);
				// rowHeight + rowGap must be positive or this loop never ends. Example: height 30,
				// rowHeight 8, gap 2 puts rows at top, top+10 and top+20, inset 2 px on each side.
				for (int rowY = top; rowY < top + layerData[7]; rowY += rowHeight + rowGap) {
					int rowWidth = layerData[6] - 4;
					drawRect(screenGraphics, left + 2, rowY, rowWidth, rowHeight);
				}
				break;
			default:
				break;
			}
		}
	}


	private static void placeSprite(int layer, short[] data, int x, int y, int id) {
		if (data == null) {
			return;
		}
		if (spriteSheets[124] == null) {
			return;
		}
		if (cursors == null) {
			return;
		}
		// The record index doubles as the cursor index, so cursors needs an entry for every shown
		// index. The x and y arguments are unused; the position comes from data[2] and data[3].
		Animator animator = cursors[id];
		animator.x = data[2];
		animator.y = data[3];
		cursors[id].draw();
	}


	private static void drawStatusText(int x, int y, int w, int h, int yOffset) {
		// A palette of -1 means the record's own palette, data[8].
		drawTextBox(new StringBuffer(getText(49)).toString(), guiLayers[0][1], 0, yOffset, -1);
	}


	/**
	 * Moves the box toward its stored offsets (data[13], data[14]) by an amount that depends on
	 * data[12]. Example: data[12]=200 gives subValue (400-200)*50/1000 = 10, so the share is
	 * (1+..+9)/210 = 45/210; with xOffset 100 that adds -5 + 4500/210 = -5 + 21 = 16.
	 */
	private static void drawTextBox(String text, short[] data, int offsetX, int offsetY, int palette) {
		int distance = data[12];
		int xOffset = data[13];
		int yOffset = data[14];
		int adjustedW = 400 - distance;
		int baseOffsetX = -(xOffset * 5) / 100;
		int baseOffsetY = -(yOffset * 5) / 100;
		int subValue = (adjustedW * 50) / 1000;
		// subValue 0 or 1 adds only the -5% term; 21 or more adds the full offset. A negative
		// subValue (data[12] above 400) scales the -5% term instead. Example: data[12]=460 gives
		// -3, so 12/15 of it. At -6 or below nothing is added.
		if (subValue >= 0) {
			int sumPos = 0;
			int sumPosSub = 0;
			for (int i = 1; i <= 20; i++) {
				sumPos += i;
				if (i >= subValue) {
					sumPosSub += i;
				}
			}
			offsetX += baseOffsetX + ((xOffset * (sumPos - sumPosSub)) / sumPos);
			offsetY += baseOffsetY + ((yOffset * (sumPos - sumPosSub)) / sumPos);
		} else {
			int sumNeg = 0;
			int sumNegSub = 0;
			for (int i = 1; i <= 5; i++) {
				sumNeg += i;
				if (i >= (-subValue)) {
					sumNegSub += i;
				}
			}
			offsetX += (baseOffsetX * sumNegSub) / sumNeg;
			offsetY += (baseOffsetY * sumNegSub) / sumNeg;
		}
		int hAlign = data[9];
		int x = data[2] + offsetX;
		int y = data[3] + offsetY;
		int boxWidth = data[5];
		int boxHeight = data[6];
		int vAlign = data[10];
		int fontType = data[7];
		int textPalette = palette < 0 ? data[8] : palette;
		// The actual left position on the screen
		int xPosition = 0;
		// The actual top position on the screen
		int yPosition = 0;
		int drawAlignment = 0;
		// fontType 0 selects sprite 116; any other value selects 117.
		int fontIndex = fontType == 0 ? 116 : 117;
		// Alignment values match Graphics TOP/VCENTER/BOTTOM and LEFT/HCENTER/RIGHT. An alignment
		// code outside 0-2 leaves that part of the anchor 0 and its position 0.
		switch (vAlign) {
		case 0:
			drawAlignment = Graphics.TOP;
			yPosition = y;
			break;

		case 1:
			drawAlignment = Graphics.VCENTER;
			yPosition = y + (boxHeight >> 1);
			break;

		case 2:
			drawAlignment = Graphics.BOTTOM;
			yPosition = y + boxHeight;
			break;

		default:
			break;
		}
		switch (hAlign) {
		case 0:
			drawAlignment |= Graphics.LEFT;
			xPosition = x;
			break;

		case 1:
			drawAlignment |= Graphics.HCENTER;
			xPosition = x + (boxWidth >> 1);
			break;

		case 2:
			drawAlignment |= Graphics.RIGHT;
			xPosition = x + boxWidth;
			break;

		default:
			break;
		}
		int fontOld = spriteSheets[fontIndex].getPalette();
		if (textPalette >= 0) {
			spriteSheets[fontIndex].setPalette(textPalette);
		}
		// A null text draws a red outline of the box instead.
		if (text == null) {
			screenGraphics.setColor(16711680);
			drawRect(screenGraphics, xPosition, yPosition, boxWidth, boxHeight);
		} else {
			spriteSheets[fontIndex].drawString(screenGraphics, text, xPosition, yPosition, drawAlignment);
		}
		// Restores the palette so the shared font sprite keeps its previous palette.
		spriteSheets[fontIndex].setPalette(fontOld);
	}


	private static void drawButtons(int x, int y, int width, int height) {
		int leftWidth = 87;
		int rightWidth = 86;
		int leftX = 1;
		int rightX = 88;
		// The start colour keeps only the 0x22 bits of each channel, so 0xFFFFFF gives 0x222222.
		int colorStart = buttonColor & 0x222222;
		int colorEnd = buttonColor;
		// The left strip covers x 1-87 and the right strip starts at 88, so they meet without
		// overlap.
		fillGradientStrips(leftX, y, leftWidth, height, colorStart, colorEnd, Graphics.RIGHT);
		fillGradientStrips(rightX, y, rightWidth, height, colorStart, colorEnd, Graphics.LEFT);
	}


	private static void updateLevelMusic() {
		if (!musicOn || GameWorld.current.isOver()) {
			return;
		}

		// Both branches compare against the id read before playing. The second check only fires
		// when that id was already current and slot 0 has stopped, so at most one play happens per
		// call.
		boolean altTrack = (!GameWorld.isStageRunning() || currentLevel == 2 || currentLevel == 7) && !GameWorld.isEventActive() && !GameWorld.isBattleActive();
		if (altTrack) {
			int current = Animator.getCurrentId(0);
			if (current != 53) {
				Animator.play(0, 53, 0, 100, soundPriorities[53]);
				currentMusic = 53;
				lastMenuChoice = 53;
			}
			if (!isChannelPlaying(0) && current == 53) {
				Animator.play(0, 53, 0, 100, soundPriorities[53]);
				currentMusic = 53;
				lastMenuChoice = 53;
			}
			return;
		}

		int current = Animator.getCurrentId(0);
		if (current != 1) {
			Animator.play(0, 1, 0, 100, soundPriorities[1]);
			currentMusic = 1;
			lastMenuChoice = 1;
		}
		if (!isChannelPlaying(0) && current == 1) {
			Animator.play(0, 1, 0, 100, soundPriorities[1]);
			currentMusic = 1;
			lastMenuChoice = 1;
		}
	}


	public static void playSound(int soundId) {
		if (!soundEffectsOn) {
			return;
		}
		boolean loop = false;
		int mode = 1;
		// Negative sound ids are ignored. A sound is queued unless items are pending on screen 16
		// with cutsceneState 0.
		if (soundId >= 0) {
			if (mode == 1) {
				if (GameWorld.pendingCount <= 0 || screenId != 16 || cutsceneState != 0) {
					queueSlot(soundId, 0, 0, loop);
					return;
				}
			} else {
				playMusic(soundId, loop);
			}
		}
	}


	private static void refreshSlot(int id, int channel) {
		// Channels above 1 are folded onto 1.
		if (channel > 1) {
			channel = 1;
		}
		int current = Animator.getCurrentId(channel);
		try {
			if (current == id) {
				if (Animator.isPlaying(channel)) {
					return;
				}
				if (Animator.getState(channel) == Player.PREFETCHED) {
					Animator.play(channel, id, 1, 100, soundPriorities[id]);
				}
				return;
			}
		} catch (Exception ignored) {
			// fall through and start it again
		}
		Animator.play(channel, id, 1, 100, soundPriorities[id]);
	}


	public static void playMusic(int id, boolean loop) {
		int current = Animator.getCurrentId(0);
		if (!isChannelPlaying(0) || current != id) {
			if (musicOn) {
				if (id != currentMusic) {
					currentMusic = id;
				}
				startMusic(0, id, loop);
			}
		}
	}


	private static void startMusic(int index, int id, boolean loop) {
		if (musicOn) {
			Animator.play(0, id, loop ? 0 : 1, 100, 0);
		}
	}


	private static void stopChannel(int channel) {
		if (musicOn) {
			Animator.stop(channel);
		}
	}


	private static void pauseChannel(int channel) {
		if (musicOn) {
			Animator.pause(channel);
		}
	}


	private static void resumeChannel(int channel) {
		if (musicOn) {
			Animator.resume(channel);
		}
	}


	private static void stopMusic() {
		stopChannel(0);
	}


	private static void stopAllChannels() {
		// Inclusive bound: channel 0 plus one channel per slot, matching the slot+1 channels used
		// in queueSlot.
		for (int i = 0; i <= MAX_SLOTS; i++) {
			stopChannel(i);
		}
	}


	private static void resetSlots() {
		// Only the id is cleared; setSlot rewrites the other fields before reuse.
		for (int index = 0; index < soundRequests.length; index++) {
			soundRequests[index][0] = -1;
		}
		slotCount = 0;
	}


	private static void setSlot(int index, int id, int time, int amount, boolean repeat) {
		soundRequests[index][0] = id;
		// The delay is stored as time*1000/15, truncated; time 3 becomes 200.
		soundRequests[index][1] = time * 1000 / 15;
		soundRequests[index][2] = amount;
		soundRequests[index][3] = repeat ? 1 : -1;
		// The priority is taken from soundPriorities, so it is fixed per id, not per call.
		soundRequests[index][4] = soundPriorities[id];
		soundRequests[index][5] = 0;
	}


	/**
	 * Skips empty entries (id -1) and those with a nonzero state. Strict comparisons keep the
	 * first of equal priorities. With lowest set, priorities of 999 or more are never chosen.
	 * Returns -1 when nothing qualifies.
	 */
	private static int findBestSlot(boolean lowest) {
		int bestIndex = -1;
		int bestValue = lowest ? 999 : -1;

		for (int index = 0; index < soundRequests.length; index++) {
			if (soundRequests[index][0] == -1 || soundRequests[index][5] != 0) {
				continue;
			}

			if (soundRequests[index][4] < bestValue && lowest) {
				bestValue = soundRequests[index][4];
				bestIndex = index;
				continue;
			}

			if (soundRequests[index][4] > bestValue && !lowest) {
				bestValue = soundRequests[index][4];
				bestIndex = index;
			}
		}

		return bestIndex;
	}


	/**
	 * Does nothing if the id is already queued. A matching slot that is idle with state 300
	 * restarts on channel 1. Otherwise the id is appended while fewer than MAX_SLOTS are queued.
	 */
	private static void queueSlot(int id, int time, int amount, boolean repeat) {
		for (int index = 0; index < slotCount; index++) {
			if (soundRequests[index][0] == id) {
				return;
			}
		}

		for (int slot = 0; slot < MAX_SLOTS; slot++) {
			if (slotIds[slot] == id) {
				try {
					if (isChannelPlaying(slot + 1)) {
						return;
					}
					if (Animator.getState(slot + 1) != Player.PREFETCHED) {
						continue;
					}
					Animator.play(1, id, 1, 100, soundPriorities[id]);
					return;
				} catch (Exception ignored) {
					// try the next slot
				}
			}
		}

		if (slotCount < MAX_SLOTS) {
			setSlot(slotCount, id, time, amount, repeat);
			++slotCount;
			return;
		}

		// All slots are taken: replace the lowest-priority entry if the new one ranks higher
		int slotIndex = findBestSlot(true);
		// Replaces the entry only when its priority is strictly below the new id's cost, so equal
		// priorities keep the queued entry.
		if (soundRequests[slotIndex][4] < soundPriorities[id]) {
			setSlot(slotIndex, id, time, amount, repeat);
		}
	}

    static int musicSilentTicks;

    static int selfDestructTimer;

    private static int explosionTimer;

    private static int blinkTimer;

    private static int qtePromptAnim;

    private static int qteBoxWidth = 60;

    private static int qteBoxHeight = 8;

    private static String dialogText;

    private static int dialogOffset;

    private static int dialogLineCount;

    private static int blackBarHeight;

    private static int blackBarTargetHeight;

    public static int targetX;

    public static int targetY;


    /**
     * Keeps the music channel running and hands queued sound requests to free
     * or lower-priority channels.
     */
    private static void updateSounds() {
        if (musicOn && screenId == 16 && !GameWorld.player.isStopped()) {
            if (isChannelPlaying(0)) {
                if (musicSilentTicks > 0) {
                    musicSilentTicks = 0;
                }
            } else {
                musicSilentTicks++;
            }
            // Music is restarted only after more than 6 consecutive updates with channel 0 silent.
            // musicSilentTicks is reset whenever it plays.
            if (musicSilentTicks > 6 && currentMusic != 53) {
                int playingId = Animator.getCurrentId(0);
                boolean restart = true;
                // Any exception here leaves restart true, so the normal restart below still runs.
                try {
                    if (playingId == 53) {
                        if (Animator.isPlaying(0)) {
                            restart = false;
                        } else if (Animator.getState(0) == Player.PREFETCHED) {
                            Animator.play(0, 53, 0, 100, soundPriorities[53]);
                            currentMusic = 53;
                            lastMenuChoice = 53;
                            restart = false;
                        }
                    }
                } catch (Exception e) {
                }
                if (restart) {
                    // && binds tighter than ||, so forcesNormalMusic() alone is enough to choose
                    // track 1.
                    if (GameWorld.hasNormalMusic() && currentLevel != 2 && currentLevel != 7 || GameWorld.forcesNormalMusic()) {
                        if (Animator.getCurrentId(0) != 1) {
                            Animator.play(0, 1, 0, 100, soundPriorities[1]);
                            currentMusic = 1;
                            lastMenuChoice = 1;
                        }
                    } else {
                        Animator.play(0, 53, 0, 100, soundPriorities[53]);
                        currentMusic = 53;
                        lastMenuChoice = 53;
                    }
                }
            }
        }
        if (!soundEffectsOn) {
            resetSlots();
            return;
        }
        if (MAX_SLOTS == 0) {
            resetSlots();
            return;
        }
        boolean allIdle = true;
        for (int i = 0; i < soundRequests.length; i++) {
            if (soundRequests[i][0] != -1) {
                allIdle = false;
                break;
            }
        }
        if (allIdle) {
            return;
        }
        // Slot ch belongs to channel ch + 1, since channel 0 is the music channel. Slots whose
        // channel went silent are cleared. workingSlotIds is a working copy for this update, and slotRequests
        // collects the request each channel will start.
        for (int ch = 0; ch < slotIds.length; ch++) {
            if (!isChannelPlaying(ch + 1)) {
                slotIds[ch] = -1;
            }
            workingSlotIds[ch] = slotIds[ch];
            slotRequests[ch] = -1;
        }
        // drop requests for sounds that are already playing
        for (int req = 0; req < soundRequests.length; req++) {
            for (int ch = 0; ch < slotIds.length; ch++) {
                if (slotIds[ch] != -1 && slotIds[ch] == soundRequests[req][0]) {
                    soundRequests[req][0] = -1;
                    break;
                }
            }
        }
        int request;
        // At most MAX_SLOTS requests are handled per update. The loop also ends when
        // findBestSlot returns -1, and column 5 is set to 1 on each request taken.
        for (int n = 0; n < MAX_SLOTS && (request = findBestSlot(false)) != -1; n++) {
            soundRequests[request][5] = 1;
            int lowestChannel = -1;
            int lowestPriority = 999;
            int ch = 0;
            int channel;
            // The scan stops at the first channel marked -1 (free) or -2 (claimed this update).
            // Otherwise it keeps the channel whose current sound has the lowest cost. The
            // comparison is strict, so ties keep the earliest channel.
            while (true) {
                if (ch >= workingSlotIds.length) {
                    channel = lowestChannel;
                    break;
                }
                if (workingSlotIds[ch] == -1) {
                    channel = ch;
                    break;
                }
                if (workingSlotIds[ch] == -2) {
                    channel = ch;
                    break;
                }
                if (soundPriorities[workingSlotIds[ch]] < lowestPriority) {
                    lowestPriority = soundPriorities[workingSlotIds[ch]];
                    lowestChannel = ch;
                }
                ch++;
            }
            // A channel is taken if it holds no sound, has stopped, or its current sound costs
            // strictly less than the request's priority in column 4. A taken channel is marked -2
            // in workingSlotIds.
            if (slotIds[channel] == -1 || !isChannelPlaying(channel + 1) || soundRequests[request][4] > soundPriorities[slotIds[channel]]) {
                workingSlotIds[channel] = -2;
                slotRequests[channel] = request;
            }
        }
        // Sounds start only after every channel has been assigned. The id stored in slotIds lets
        // the next update recognise the sound as already playing.
        for (int ch = 0; ch < slotRequests.length; ch++) {
            if (slotRequests[ch] != -1) {
                int req = slotRequests[ch];
                paletteCache[ch] = 0;
                Animator.play(ch + 1, soundRequests[req][0], 1, 100, soundRequests[req][4]);
                slotIds[ch] = soundRequests[req][0];
                flagArray[ch] = true;
                lookupC[ch] = 3;
                paletteCache[ch] = 0;
            }
        }
        resetSlots();
    }


    /**
     * Channel 0 counts as silent while musicOn is false, and channels 1 and up while soundEffectsOn
     * is false. An exception from the player also counts as silent.
     */
    private static boolean isChannelPlaying(int channel) {
        if (!musicOn && channel == 0) {
            return false;
        }
        if (!soundEffectsOn && channel >= 1) {
            return false;
        }
        try {
            return Animator.isPlaying(channel);
        } catch (Exception e) {
            return false;
        }
    }


    private void paintGame() {
        setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
        // The world is drawn with frameDelta scaled by timeScaleNum / timeScaleDen, and the real
        // value is restored right after. For example, 40 with A = 1 and B = 2 gives 20. Integer
        // division truncates, and timeScaleDen must not be zero.
        unscaledFrameDelta = frameDelta;
        frameDelta = unscaledFrameDelta * timeScaleNum / timeScaleDen;
        GameWorld.drawWorld();
        frameDelta = unscaledFrameDelta;
        if (hintShown) {
            hintBox.x = 88;
            hintBox.y = 110;
            hintBox.draw();
        }
        if (cameraLocked) {
            setClip(screenGraphics, 0, 0, 176, cutsceneViewHeight, true);
            GameWorld.cutsceneView.paint();
            if (hasBaseTiles) {
                // The slot is moved to the target only for this draw. Its own position is put back
                // afterwards.
                int savedX = Animator.slotData[0][13];
                int savedY = Animator.getSlotY(0);
                Animator.setSlotPosition(0, targetX, targetY);
                Animator.drawSlot(screenGraphics, 0, 0, 0);
                Animator.setSlotPosition(0, savedX, savedY);
            }
            if (hasExtraTiles) {
                int savedX = Animator.slotData[1][13];
                int savedY = Animator.getSlotY(1);
                Animator.setSlotPosition(1, targetX, targetY);
                Animator.drawSlot(screenGraphics, 0, 0, 1);
                Animator.setSlotPosition(1, savedX, savedY);
            }
            // Each of the five layers draws channelTrackCount[layer] trackActors starting at index
            // channelFirstTrack[layer].
            for (int layer = 0; layer < 5; layer++) {
                for (int j = 0; j < channelTrackCount[layer]; j++) {
                    int index = channelFirstTrack[layer] + j;
                    if (trackActors[index] != null && trackActors[index].visible) {
                        if (trackActors[index].animation != null && screenId == 16) {
                            // Animations advance only while screenId is 16, so a paused scene
                            // stays frozen.
                            trackActors[index].animation.update(frameIntervalMs * timeScaleNum / timeScaleDen);
                        }
                        trackActors[index].draw();
                    }
                }
            }
            GameWorld.drawLayer(9);
            setClip(screenGraphics, 0, 0, 176, 220, true);
            screenGraphics.setColor(0);
            // This draws a 3-pixel black line centred on the cutsceneViewHeight clip edge.
            fillRect(screenGraphics, 0, cutsceneViewHeight - 1, 176, 3);
        }
        GameWorld.drawForeground();
        GameWorld.drawEffects();
        if (!GameWorld.player.isStopped()) {
            needsRedraw = true;
        }
        if (screenId == 16) {
            frameCount++;
        }
        if (selfDestructTimer > 0 || explosionsActive) {
            // pulsing red overlay
            int phase = frameCount % 16;
            int alpha;
            if (phase > 7) {
                alpha = (int) (51 + 7.0 * (7 - (phase - 8) - 3.5));
            } else {
                alpha = (int) (51 + 7.0 * (phase - 3.5));
            }
            // Alpha goes in the top byte over pure red.
            fillArea(0, 0, 220, 0xff0000 | (alpha & 0xff) << 24);
            if (needsRedraw) {
                if (Animator.getCurrentId(0) != 1 && screenId == 16) {
                    playMusic(1, false);
                }
                drawTime(selfDestructTimer, 7, 88, 45, true);
            }
            // The countdown runs only while playing. At zero it switches to the explosion phase
            // and sets health to 0.
            if (selfDestructTimer > 0) {
                if (screenId == 16 && !GameWorld.player.isStopped()) {
                    selfDestructTimer -= frameDelta;
                }
                if (selfDestructTimer <= 0) {
                    explosionsActive = true;
                    selfDestructTimer = 0;
                    explosionTimer = 0;
                    GameWorld.health = 0;
                }
            }
            if (explosionsActive) {
                if (frameCount % 3 == 0) {
                    // Explosions appear every third frame, kept 2560 inside a 45056 by 56320 area
                    // starting at cameraActor's position.
                    GameWorld.spawnExplosion(randomInRange(cameraActor.posX + 2560, cameraActor.posX + 45056 - 2560), randomInRange(cameraActor.posY + 2560, cameraActor.posY + 56320 - 2560));
                }
                if (screenId == 16) {
                    explosionTimer += frameDelta;
                }
                // The player is killed once more than 3000 of frame time has passed in this phase.
                if (explosionTimer > 3000) {
                    explosionsActive = false;
                    GameWorld.player.kill(true);
                }
            }
        }
        if (GameWorld.flashScreen) {
            screenGraphics.setColor(-1);
            fillRect(screenGraphics, 0, 0, 176, 220);
        }
        GameWorld.flashScreen = false;
        // The three HUD animators are created once, on the first frame that reaches this point.
        if (lowHealthAnim == null) {
            lowHealthAnim = new Animator(spriteSheets[45], 0, 0);
            fullEnergyAnim = new Animator(spriteSheets[45], 0, 0);
            cursorSprite = new Animator(spriteSheets[45], 0, 0);
            lowHealthAnim.setAnimation(24, -1);
            fullEnergyAnim.setAnimation(23, -1);
            cursorSprite.setAnimation(26, -1);
        }
        if (GameWorld.boss != null) {
            spriteSheets[92].drawFrame(screenGraphics, 2, 45, 195, 0, 0, 0);
            // The width works out to bossHealthPercent * 75 / 100. For example, 60 gives 6000 * 75
            // / 100 / 100 = 45 pixels, and 100 gives the full 75.
            int barLength = 100 * GameWorld.bossHealthPercent * 75 / 100 / 100;
            setClip(screenGraphics, 49, 0, barLength, 220, true);
            // At 25% or below, the bar swaps frames on 2 ticks out of every 4, and the warning
            // sound plays every 5th tick.
            if (GameWorld.bossHealthPercent <= 25 && GameWorld.tick % 4 < 2) {
                spriteSheets[92].drawFrame(screenGraphics, 8, 45, 195, 0, 0, 0);
            } else {
                spriteSheets[92].drawFrame(screenGraphics, 3, 45, 195, 0, 0, 0);
            }
            if (GameWorld.bossHealthPercent <= 25 && GameWorld.tick % 5 == 0) {
                playSound(38);
            }
            setClip(screenGraphics, 0, 0, 176, 220, true);
        }
        if (GameWorld.missionTimer > 0) {
            spriteSheets[45].drawFrame(screenGraphics, 105, 88, 190, 0, 0, 0);
            drawTime(GameWorld.missionTimer, 7, 98, 188, false);
            if (screenId == 16) {
                GameWorld.missionTimer -= frameDelta;
            }
            if (GameWorld.missionTimer <= 0) {
                // Setting -1 stops this block from running again after the player is killed.
                GameWorld.missionTimer = -1;
                GameWorld.missionTarget = -1;
                GameWorld.missionActive = false;
                GameWorld.player.kill(true);
            }
        }
        hud: {
            if (!hudForced) {
                // While cutsceneState is 1 or 2 and the letterbox is shown, the HUD is drawn only on
                // the first update. Later updates skip the whole block, score included, unless
                // hudForced is set.
                if (cutsceneState != 1 && cutsceneState != 2 || letterboxState == 0) {
                    blinkTimer = 0;
                } else if (++blinkTimer > 1) {
                    break hud;
                }
            }
            if (GameWorld.player.action != 51 || !GameWorld.player.checkFlag(30)) {
                if (spriteSheets[45] != null) {
                    if (!GameWorld.isAltHud()) {
                        spriteSheets[45].drawFrame(screenGraphics, 106, 0, 0, 0, 0, 0);
                    } else {
                        spriteSheets[45].drawFrame(screenGraphics, 107, 0, 0, 0, 0, 0);
                    }
                    // This maps health onto barWidth pixels, and barMax must not be zero. For
                    // example, health 30 of 100 on a 50-pixel bar gives 15. A non-empty bar is at
                    // least 8 pixels wide.
                    int healthLength = GameWorld.health * barWidth / barMax;
                    int lagLength = GameWorld.lagHealth * barWidth / barMax;
                    int shownLength = healthLength;
                    if (healthLength > 0) {
                        shownLength = 8 > healthLength ? 8 : healthLength;
                    }
                    // Health is low at 15% of barMax or less, for example 15 when barMax is 100.
                    boolean lowHealth = GameWorld.health <= barMax * 3 / 20;
                    if (GameWorld.health > GameWorld.lagHealth) {
                        setClip(screenGraphics, 0, 0, 176, 220, true);
                    } else {
                        // The lag strip spans from the health end to the lag end, 45 pixels in
                        // from the left.
                        setClip(screenGraphics, healthLength + 55 - 10, 6, lagLength - healthLength, 5, true);
                        spriteSheets[45].drawFrame(screenGraphics, 123, 0, 0, 0, 0, 0);
                        setClip(screenGraphics, 0, 0, shownLength + 45, 58, true);
                        if (lowHealth) {
                            lowHealthAnim.x = 0;
                            lowHealthAnim.y = 0;
                            lowHealthAnim.draw();
                        } else {
                            spriteSheets[45].drawFrame(screenGraphics, 5, 0, 0, 0, 0, 0);
                        }
                        setClip(screenGraphics, 0, 0, 176, 220, true);
                    }
                    // Energy is scaled against 200. Exactly 200 draws the animated full overlay
                    // instead of the plain frame.
                    int gaugeLength = GameWorld.energy * energyGaugeWidth / 200;
                    if (!GameWorld.isAltHud() && !GameWorld.isGaugeHidden()) {
                        setClip(screenGraphics, energyGaugeX, 0, gaugeLength, 220, true);
                        if (GameWorld.energy != 200) {
                            spriteSheets[45].drawFrame(screenGraphics, 118, 0, 0, 0, 0, 0);
                        } else {
                            fullEnergyAnim.x = 0;
                            fullEnergyAnim.y = 0;
                            fullEnergyAnim.draw();
                        }
                        setClip(screenGraphics, 0, 0, 176, 220, true);
                    } else {
                        spriteSheets[45].drawFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                    }
                    spriteSheets[45].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                    GameWorld.drawHudItems();
                }
                cursorSprite.draw();
                cursorSprite.update(frameDelta);
                if (spriteSheets[15] != null) {
                    // The score is capped at 9999 before dividing by 10.
                    GameWorld.drawNumber((GameWorld.score <= 9999 ? GameWorld.score : 9999) / 10, 166 + GameWorld.scoreOffsetX, 16, 8);
                }
            }
        }
        if (attacking) {
            switch (qtePhase) {
                case 1:
                case 2:
                    {
                        qteAnim.setAnimation(qtePromptAnim, -1);
                        if (qteMode == 1) {
                            screenGraphics.setColor(16777215);
                            drawRect(screenGraphics, 88 - qteBoxWidth / 2 - 1, 150 - qteBoxHeight / 2 - 1, qteBoxWidth + 2, qteBoxHeight + 2);
                            screenGraphics.setColor(255);
                            // The fill grows with qtePressCount / qtePressesNeeded, so qtePressesNeeded must not be
                            // zero.
                            fillRect(screenGraphics, 88 - qteBoxWidth / 2, 150 - qteBoxHeight / 2, qteBoxWidth * qtePressCount / qtePressesNeeded, qteBoxHeight);
                        }
                        break;
                    }
                default:
                    break;
            }
            if (!qteAnim.isFinished()) {
                qteAnim.x = 88;
                qteAnim.y = 110;
                qteAnim.draw();
            }
            if (qtePhase == 5) {
                qteOverlay.x = 0;
                qteOverlay.y = 0;
                qteOverlay.draw();
            }
        }
        // A value of -1 in either field hides the bar. maxValue must not be zero.
        if (maxValue != -1 && currentValue != -1) {
            int percent = currentValue * 100 / maxValue;
            int shown = percent > 100 ? 100 : percent;
            int extra = 1;
            if (currentValue <= 0) {
                extra = 0;
            }
            spriteSheets[92].drawFrame(screenGraphics, 0, barX, barY - 85, 0, 0, 0);
            // The fill is (extra + 128) * shown / 100 wide. For example, 50 of 200 is 25%, giving
            // 129 * 25 / 100 = 32.
            setClip(screenGraphics, barX + 3, 0, (extra + 168 - 40) * shown / 100, 220, true);
            spriteSheets[92].drawFrame(screenGraphics, 1, barX, barY - 85, 0, 0, 0);
            setClip(screenGraphics, 0, 0, 176, 220, true);
        }
        drawTransition(screenGraphics);
        if (GameWorld.bonusTimer > 0) {
            // For example, 83450 draws 8, 3, separator, 4, 5. Passing 45 to drawDigit gives the
            // separator frame rather than a digit.
            int time = GameWorld.bonusTimer;
            drawDigit(time / 10000, 104, 10);
            int rest = time % 10000;
            drawDigit(rest / 1000, 112, 10);
            rest %= 1000;
            drawDigit(45, 118, 10);
            drawDigit(rest / 100, 123, 10);
            rest %= 100;
            drawDigit(rest / 10, 131, 10);
            spriteSheets[116].drawString(screenGraphics, getText(3090), 166, 183, 40);
            spriteSheets[117].setPalette(1);
            spriteSheets[117].drawString(screenGraphics, GameWorld.bonusCount * 10 + "/", 141, 200, 40);
            spriteSheets[116].drawString(screenGraphics, "200", 166, 198, 40);
            if (qtePhase == 5 && attacking && !qteAnim.isFinished()) {
                if (qteAnim.anim == 40) {
                    spriteSheets[117].setPalette(2);
                    spriteSheets[117].drawString(screenGraphics, "-10", 88, 150, 33);
                } else {
                    spriteSheets[117].drawString(screenGraphics, "+10", 88, 150, 33);
                }
            }
        } else if (GameWorld.stormActive && screenId == 16 && randomInRange(0, 10) < 2) {
            // spawn an effect at a random spot by moving the player there for a moment
            int savedX = GameWorld.player.posX;
            int savedY = GameWorld.player.posY;
            GameWorld.player.posX = cameraActor.posX + randomInRange(0, 45056);
            GameWorld.player.posY = cameraActor.posY + randomInRange(0, 56320);
            GameWorld.spawnEffect(GameWorld.player, 0, 0, 0, true, GameWorld.player.posZ + 3840);
            playSound(26);
            GameWorld.player.posX = savedX;
            GameWorld.player.posY = savedY;
        }
        switch (letterboxState) {
            case 1:
                // When both values reach their targets the state becomes 2, or 0 if the targets
                // are both zero.
                letterboxHeight = GameWorld.approach(letterboxHeight, letterboxTargetHeight, 1, 3, 2);
                blackBarHeight = GameWorld.approach(blackBarHeight, blackBarTargetHeight, 1, 3, 2);
                if (letterboxHeight == letterboxTargetHeight && blackBarHeight == blackBarTargetHeight) {
                    letterboxState = 2;
                    if (letterboxHeight == 0 && blackBarHeight == 0) {
                        letterboxState = 0;
                    }
                }
                break;
            default:
                break;
        }
        if (letterboxState != 0 && letterboxHeight != 0) {
            int barHeight = Math.min(letterboxTargetHeight - blackBarHeight, letterboxHeight);
            // This rounds up to whole 5-pixel steps, so 12 gives 3.
            int steps = (barHeight + 5 - 1) / 5;
            // Any height beyond the translucent bars is filled solid black at top and bottom.
            int blackHeight = letterboxHeight - barHeight;
            if (blackHeight < 0) {
                blackHeight = 0;
            }
            if (steps != 0) {
                prepareFillTile(-1493172224);
                fillTiled(screenGraphics, 0, 220 - barHeight, 176, barHeight);
                fillTiled(screenGraphics, 0, 0, 176, barHeight);
            }
            if (blackHeight > 0) {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, blackHeight);
                fillRect(screenGraphics, 0, 220 - blackHeight, 176, blackHeight);
            }
        }
        if (screenId != 12 && screenId != 7 && screenId != 13 && screenId != 15) {
            drawUnit(0);
            drawUnit(1);
            drawUnit(2);
        }
        if (dialogVisible) {
            spriteSheets[116].setPalette(0);
            spriteSheets[116].drawSubstring(screenGraphics, dialogText, 20, 200 - dialogLineCount * (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing()), 20, 0, dialogOffset);
            if (screenId == 16) {
                // One more character appears per update while playing. Once the whole text shows,
                // dialogTimer counts down and then hides it.
                dialogOffset++;
            }
            if (dialogOffset >= dialogText.length()) {
                dialogOffset = dialogText.length();
                if (screenId == 16) {
                    dialogTimer -= frameDelta;
                }
                if (dialogTimer <= 0) {
                    dialogVisible = false;
                }
            }
        }
        GameWorld.drawTopLayer();
        // At x 88 the text blinks with bit 0x200 of the clock, switching every 512 ms. At any
        // other x it stays visible.
        if (screenId == 16 && (bannerX != 88 || (System.currentTimeMillis() & 0x200L) != 0L) && bannerShown) {
            spriteSheets[116].setPalette(0);
            spriteSheets[116].drawString(screenGraphics, getText(123), bannerX, 110, 17);
        }
    }


    static void setCurrentClamped(int value) {
        // Only the upper bound is clamped. Values below zero pass through unchanged.
        currentValue = value > maxValue ? maxValue : value;
    }


    static void setLabelPosition(int x, int labelY) {
        barX = 34;
        barY = labelY;
    }


    static void setMaxValue(int max) {
        maxValue = max;
        // Setting a new maximum also fills the bar.
        currentValue = maxValue;
    }


    static void clearMaxValue() {
        maxValue = -1;
        currentValue = -1;
    }


    private static void drawTime(int millis, int digitWidth, int x, int y, boolean wide) {
        // The fixed 7-pixel spacing centres the digits on x. The narrow form uses x - 17.5,
        // truncated.
        int baseX = wide ? x - 28 : (int) (x - 7 * 2.5D);
        // Time is capped at one hour and drawn as mm-ss, with two more digits when wide. For
        // example, 754321 gives 12-34-32, and the cap itself shows 60-00.
        int clamped = millis > 3600000 ? 3600000 : millis;
        int tenMinutes = clamped / 600000;
        drawDigit(tenMinutes, baseX, y);
        int remainder = clamped % 600000;
        int minutes = remainder / 60000;
        drawDigit(minutes, baseX + 7, y);
        remainder %= 60000;
        drawDigit(45, baseX + 14, y);
        int tenSeconds = remainder / 10000;
        drawDigit(tenSeconds, baseX + 21, y);
        remainder %= 10000;
        int seconds = remainder / 1000;
        drawDigit(seconds, baseX + 28, y);
        remainder %= 1000;
        if (wide) {
            drawDigit(45, baseX + 35, y);
            drawDigit(remainder / 100, baseX + 42, y);
            remainder %= 100;
            drawDigit(remainder / 10, baseX + 49, y);
        }
    }


    private static void drawDigit(int digit, int x, int y) {
        // Digit frames start at 34.
        spriteSheets[45].drawFrame(screenGraphics, digit + 34, x, y, 0, 0, 0);
    }


    /**
     * Returns the map cell at the given position, or 20 outside the map.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            // Cells are stored row-major, one byte each. The byte is signed, so stored values
            // above 127 come back negative.
            return tileAttributes[x + y * mapWidth];
        }
        return 20;
    }

    private static boolean menuEntered;

    private static boolean musicEnabled;

    private static boolean loadDone;

    private static int[] itemIdsE;

    private static int[] buttonOrder;

    /**
     * -1 means no move key was handled this frame.
     */
    private int lastSelection;

    private static boolean titleReady;

    private static int titleTicks;

    private static int menuPhase;

    private int exitDelay;

    private static boolean skipCinematicOnContinue;

    private static int popupHeight;

    static int runState;


    private static void prepareTextPage(String s) {
        // Wrapping to 146 pixels happens before formatMessage is given the MIDlet-Version
        // property, so the inserted text is not counted in that width.
        screenText = spriteSheets[116].wrapText(s, 146);
        screenText = formatMessage(screenText, new String[] {
                midlet.getAppProperty("MIDlet-Version")
        });
        spriteSheets[116].setPalette(0);
        spriteSheets[116].splitLines(screenText, 176, false);
        textLineCount = Font.lineBreaks[0];
        for (int z = 0; z < 2000; z++) {
            // Font.lineBreaks is a shared static array; textLineBreaks keeps this layout, and
            // drawScene later hands it to drawWrappedText. Both arrays need at least 2000 entries.
            textLineBreaks[z] = Font.lineBreaks[z];
        }
    }


    private static void countLoadTicks() {
        for (int i = 0; i < activeIds.length; i++) {
            switch (activeIds[i]) {
                case 140:
                    loadBarTotal += 120;
                    break;
                case 141:
                    loadBarTotal += 60;
                    break;
                case 153:
                    // persistentSprites holds pairs, so half its length is the entry count. activeIds
                    // {140, 141, 7} adds 120 + 60 + 1 = 181.
                    loadBarTotal += persistentSprites.length >> 1;
                    break;
                default:
                    ++loadBarTotal;
                    break;
            }
        }
    }


    private static void drawScene() {
        if (backgroundSprite != null) {
            int x = guiLayers[3][3][2];
            int y = guiLayers[3][3][3];
            int w = guiLayers[3][3][5];
            int h = guiLayers[3][3][6];
            screenGraphics.setColor(0x00FFFFFF);

            fillRect(screenGraphics, 0, y - 2, w, 2);
            fillRect(screenGraphics, 0, y + h, w, 2);
            int step = backgroundSprite.segmentWidth(backgroundModuleIds[currentIndex]);
            // The clip keeps the scrolled background inside the band between the two white lines.
            setClip(screenGraphics, 0, y, w, h, true);

            // bring the scroll offset back into the first tile
            while ((x + step) < 0) {
                // The loop ends only when step is positive. x = -250 with step 100 goes to -150
                // and stops at -50, so x ends no more than one step below zero.
                x += step;
            }

            // These five levels draw the background from its left edge and ignore the scroll
            // offset.
            if (currentLevel == 9 || currentLevel == 10 || currentLevel == 1 || currentLevel == 2 || currentLevel == 5) {
                drawImageRegion(backgroundImage, 0, 0, 176, backgroundImage.getHeight(), 0, 0, 0, 20);
            } else {
                if (x < 0) {
                    // With a negative x, one copy is enough while the image reaches 176 pixels
                    // past column -x. Otherwise a second piece taken from the image start is
                    // placed after the first.
                    if ((-x + 176) < backgroundImage.getWidth()) {
                        drawImageRegion(backgroundImage, -x, 0, 176, backgroundImage.getHeight(),
                                0, 0, 0, 20);
                    } else {
                        drawImageRegion(backgroundImage, -x, 0, x + 176, backgroundImage.getHeight(),
                                0, 0, 0, 20);
                        drawImageRegion(backgroundImage, 0, 0, -x, backgroundImage.getHeight(), 0, x + 176,
                                0, 20);
                    }
                } else {
                    // A positive x shifts the image right, and the gap on the left is filled from
                    // the image's last x columns. For x = 30 that is the final 30 columns.
                    drawImageRegion(backgroundImage, 0, 0, 176 - x, backgroundImage.getHeight(),
                            0, x, 0, 20);
                    if (x > 0) {
                        drawImageRegion(backgroundImage, backgroundImage.getWidth() - x, 0, x, backgroundImage
                                .getHeight(), 0, 0, 0, 20);
                    }
                }
            }

            // A countdown kept in the layout table, stopped at zero.
            if (guiLayers[3][2][14] > 0) {
                guiLayers[3][2][14]--;
            }

            // Falls by one per drawn frame and then holds at 175.
            fadeAlpha--;
            if (fadeAlpha < 175) {
                fadeAlpha = 175;
            }
            // Only the low 8 bits of fadeAlpha survive the shift into the alpha byte, over black
            // RGB: 200 gives 0xC8000000.
            fillArea(0, y, h, (fadeAlpha << 24) & 0xff000000);

            setClip(screenGraphics, 0, y, w, h, true);
            x = guiLayers[3][2][2];
            y = guiLayers[3][2][3];
            spriteSheets[116].setPalette(0);
            spriteSheets[116].drawWrappedText(screenGraphics, screenText, textLineBreaks, x, y, 0,
                    999, 3, -1, false);
            spriteSheets[116].setPalette(0);
            // The clip goes back to the full screen before the difficulty strings are drawn.
            setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            x = guiLayers[3][0][2];
            y = guiLayers[3][0][3];
            spriteSheets[117].setPalette(1);
            spriteSheets[117].drawString(screenGraphics, (new StringBuffer(getText(
                    levelNameIds[levelSequenceIndex]))).toString(), x, y, 3);

            // infoX receives the x coordinate from entry 2, and x here
            // receives the y coordinate from entry 3, as the drawString argument order shows.
            int infoX = guiLayers[3][1][2];
            x = guiLayers[3][1][3];
            String text = (new StringBuffer(getText(
                    levelSubtitleIds[levelSequenceIndex])))
                    .toString();
            spriteSheets[117].drawString(screenGraphics, text, infoX, x, 3);
        }
    }


    /**
     * Cases 0, 1 and 2 prepare, update and paint; case 3 drops the level's data and every sprite
     * not kept by persistentSprites.
     */
    private static void handleMenuState(int messageId) {

        switch (messageId) {
            case 0:
                phase = 1;
                phaseTimer = 0;
                startCinematic(5, false);
                titleReady = false;
                setSoftKeys(-1, -1, false);
                break;
            case 1:

                updateCinematic();

                GameWorld.update();
                if (titleReady) {
                    int k;
                    if ((k = findReleasedKey()) == 5 || k == 11) {
                        playSound(19);
                        requestState(6);
                    }
                    screenNeedsRedraw = true;
                }
                setSoftKeys(-1, -1, false);
                break;

            case 2:
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                GameWorld.render();

                if (titleTicks >= 26 && titleTicks <= 26 + transitionLength) {
                    // Interpolates from transitionStart at second 26 down to 100 at second 26 +
                    // transitionLength. With start 300, length 4 and second 28 this gives 300 -
                    // 200 * 2 / 4 = 200. Multiplying before dividing keeps integer precision, and
                    // transitionLength must be non-zero because second 26 always enters this
                    // branch.
                    int progress = transitionStart - (transitionStart - 100) * (titleTicks - 26) / transitionLength;

                    GameWorld logoAnchor = GameWorld.getEntity(14);
                    // The flag and the effectParams[13][1] override are set only around this one
                    // draw and cleared right after it.
                    setFlag(13, false);
                    effectParams[13][1] = progress;
                    spriteSheets[112].drawFrame(screenGraphics, 1, logoAnchor.posX, logoAnchor.posY, 0, 0, 0);
                    clearFlag(13, false);

                } else if (titleTicks >= 26) {
                    GameWorld logoAnchor = GameWorld.getEntity(14);
                    spriteSheets[112].drawFrame(screenGraphics, 1, logoAnchor.posX, logoAnchor.posY, 0, 0, 0);
                }
                drawTransition(screenGraphics);

                // Bit 9 of the clock flips every 512 ms, so the text shows for 512 ms and then
                // hides for 512 ms.
                if (titleReady && (System.currentTimeMillis() & 512) != 0) {
                    drawStatusText(49, 0, 1, 0, 0);
                }
                break;
        }

        // Checked for every message, after the update or paint above and before the teardown of
        // message 3.
        if (musicOn) {
            playMusic(0, true);
        }

        switch (messageId) {
            case 3:
                titleMode = false;
                GameWorld.reset();
                GameWorld.levelData = null;
                cameraActor = null;
                GameWorld.tileMap = null;
                GameWorld.loaded = true;
                GameWorld.ready = false;
                GameWorld.chunks = null;
                GameWorld.sceneData = null;
                GameWorld.spriteData = null;
                GameWorld.stateData = null;
                GameWorld.animData = null;
                GameWorld.selectedId = -1;
                GameWorld.selectedSlot = -1;
                GameWorld.hpVisible = false;
                GameWorld.hudEnabled = true;
                selfDestructTimer = 0;
                explosionsActive = false;
                GameWorld.fullFlag = false;
                GameWorld.pauseFlag = false;
                hudForced = false;
                clearDialogAnimators();

                Animator.releaseLayer(0);
                Animator.releaseLayer(1);
                Animator.releaseLayer(2);

                GameWorld.fullScreen = null;
                // Each cache is released before its slot is nulled; once the reference is gone its
                // cache can no longer be released.
                for (int i = 0; i < tilesetSprites.length; i++) {
                    if (tilesetSprites[i] != null) {
                        tilesetSprites[i].release();
                        tilesetSprites[i] = null;
                    }
                }
                if (backgroundSprite != null) {
                    backgroundSprite.release();
                    backgroundSprite = null;
                }
                System.gc();

                // release every sprite that is not in the persistent load list
                for (int i = 0; i < 115; i++) {
                    // Only slots below 115 are examined, so spriteSheets[116], [117] and [124] to
                    // [127] are never released here.
                    if (spriteSheets[i] != null) {
                        boolean doNothing = false;
                        // persistentSprites holds pairs with a sprite index in each even slot; a sprite
                        // listed there is kept.
                        for (int j = 0; j < persistentSprites.length >> 1; j++) {
                            if (i == persistentSprites[j << 1]) {

                                doNothing = true;
                                break;
                            }
                        }
                        if (!doNothing) {
                            spriteSheets[i].release();
                            spriteSheets[i] = null;
                        }
                    }
                }
                lowHealthAnim = null;
                fullEnergyAnim = null;
                clearQteAnimators();
                resetOverlays();
                GameWorld.clear();
                System.gc();
                System.gc();
                break;
        }
    }


    private void handleMainMenu(int messageId) {
        switch (messageId) {
            case 0:
                // Seven cursors, with cursors[menuIndex + 1] belonging to list entry menuIndex, so
                // slot 0 never follows the list. Slots 0, 4 and 5 use sprite 127 at (120, 140);
                // the rest use sprite 124 at (120, 160).
                cursors = new Animator[7];
                lastMenuChoice = -1;
                skipCinematicOnContinue = false;
                menuEntered = true;

                for (int i = 0; i < cursors.length; i++) {
                    if (i == 0 || 4 == i) {
                        cursors[i] = new Animator(spriteSheets[127], 120, 140);
                    } else if (5 == i) {
                        cursors[i] = new Animator(spriteSheets[127], 120, 140);
                    } else {
                        cursors[i] = new Animator(spriteSheets[124], 120, 160);
                    }
                    int frame = 0;
                    // Slot 1 starts on frame 13 when savedLevelIndex is above 0 or defaultSave is false.
                    // Slot 5 stays on frame 0, and the others take column 6 of their layout row.
                    if (i == 1 && (savedLevelIndex > 0 || !defaultSave)) {
                        frame = 13;
                    } else if (i != 5) {
                        frame = guiLayers[2][i][6];
                    }
                    cursors[i].setAnimation(frame, -1);
                }
                actionLeft = 0;
                menuIndex = savedSelections[0];

                int frameIdx;

                // Highlight frame for the starting entry: 9 for entry 0 when savedLevelIndex is 0 and
                // defaultSave is set, 1 for entry 3, otherwise 9 + 6 * (index + 1). Entry 1 gets
                // 21.
                if ((menuIndex + 1) == 1 && savedLevelIndex == 0 && defaultSave) {
                    frameIdx = 9;

                } else if ((menuIndex + 1) == 4) {
                    frameIdx = 1;

                } else {
                    frameIdx = 9 + (menuIndex + 1) * 6;
                }
                cursors[menuIndex + 1].setAnimation(frameIdx, -1);
                setMenuMode(1);
                if (musicOn && !isChannelPlaying(0)) {
                    playMusic(0, true);
                }
                if (!promoHasNews) {
                    buttonOrder = mainMenuItems;
                } else {
                    buttonOrder = mainMenuItemsWithNews;
                }
                setListItems(0, buttonOrder, 3);
                setSoftKeys(2, 0, false);

                screenNeedsRedraw = true;
                menuPhase = phaseIdle;

                backPressed = false;
                screenNeedsRedraw = true;

                exitDelay = 0;
                break;

            case 3:
                wipeHeaderTextId = menuIndex;
                break;

            case 1:
                if (musicOn && !isChannelPlaying(0)) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex) {
                    }
                    playMusic(0, true);
                }
                if (menuPhase == phaseIdle) {
                    int k;
                    if ((k = findReleasedKey()) == 1 || k == 8) {
                        lastSelection = menuIndex;
                        // entries with the high bit set are disabled and skipped
                        do {
                            // Stepping above entry 0 wraps to the last entry and moves listOffset
                            // to itemCount - listVisible, floored at 0. With 8 items and 5 visible
                            // that is 3. The loop needs at least one entry without the high bit to
                            // end.
                            menuIndex--;
                            if (menuIndex < listOffset) {
                                listOffset--;
                            }
                            if (menuIndex < 0) {
                                menuIndex = itemCount - 1;
                                int top = itemCount - listVisible;
                                listOffset = top < 0 ? 0 : top;
                            }
                        } while ((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
                        // On screen 6, leaving entry 87 upward is undone. Setting lastSelection to
                        // -1 also skips the cursor frame update below.
                        if (screenId == 6) {
                            switch (buttonOrder[lastSelection]) {
                                case 87:
                                    menuIndex = lastSelection;
                                    lastSelection = -1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        screenNeedsRedraw = true;
                    }

                    if (k == 2 || k == 14) {
                        lastSelection = menuIndex;

                        do {
                            // Stepping past the last entry wraps to entry 0 and resets listOffset
                            // to 0.
                            menuIndex++;
                            if (menuIndex > (listOffset + listVisible - 1)) {
                                ++listOffset;
                            }

                            if (menuIndex == itemCount) {
                                menuIndex = 0;
                                listOffset = 0;

                            }
                        } while ((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
                        // Leaving downward is undone from 78 always, from 75 when promoHasNews is false,
                        // and from 81 when promoAvailable is false.
                        if (screenId == 6) {
                            switch (buttonOrder[lastSelection]) {
                                case 75:
                                    if (!promoHasNews) {
                                        menuIndex = lastSelection;
                                        lastSelection = -1;

                                    }
                                    break;
                                case 78:
                                    menuIndex = lastSelection;
                                    lastSelection = -1;
                                    break;
                                case 81:
                                    if (!promoAvailable) {
                                        menuIndex = lastSelection;
                                        lastSelection = -1;

                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        screenNeedsRedraw = true;
                    }

                    if (screenId == 6) {
                        if (k == 3 || k == 10) {
                            lastSelection = menuIndex;
                            // Left moves from 81 to the previous entry and right moves from 73 to
                            // the next. Every other button cancels the sideways move by clearing
                            // lastSelection.
                            switch (buttonOrder[menuIndex]) {
                                case 73:
                                    lastSelection = -1;
                                    break;
                                case 75:
                                    lastSelection = -1;
                                    break;
                                case 78:
                                    lastSelection = -1;
                                    break;
                                case 81:
                                    menuIndex--;
                                    playSound(18);
                                    break;
                                case 87:
                                    lastSelection = -1;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (k == 4 || k == 12) {
                            lastSelection = menuIndex;
                            switch (buttonOrder[menuIndex]) {
                                case 73:
                                    menuIndex++;
                                    playSound(18);
                                    break;
                                case 75:
                                    lastSelection = -1;
                                    break;
                                case 78:
                                    lastSelection = -1;
                                    break;
                                case 81:
                                    lastSelection = -1;
                                    break;
                                case 87:
                                    lastSelection = -1;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (lastSelection != -1) {
                            playSound(18);
                            int frame = -1;

                            // Only list entries 0 to 3 (cursor slots 1 to 4) get idle and
                            // highlight frames, from columns 6 and 8 of their layout rows. Entry 0
                            // uses 13 and 18 instead when savedLevelIndex is above 0 or defaultSave is
                            // false. If the new entry is past 3, frame keeps the value chosen for
                            // the old one.
                            if ((lastSelection + 1) <= 4) {
                                if (lastSelection + 1 == 1 && (savedLevelIndex > 0 || !defaultSave)) {
                                    frame = 13;
                                } else {
                                    frame = guiLayers[2][(lastSelection + 1)][6];
                                }
                                cursors[lastSelection + 1].setAnimation(frame, -1);
                            }
                            if ((menuIndex + 1) <= 4) {
                                if ((menuIndex + 1) == 1 && (savedLevelIndex > 0 || !defaultSave)) {
                                    frame = 18;
                                } else {
                                    frame = guiLayers[2][(menuIndex + 1)][8];
                                }

                            }

                            cursors[menuIndex + 1].setAnimation(frame, 1);

                        }
                    }
                    lastSelection = -1;
                }
                int pressed = findReleasedKey();
                if (dialogConfirmed) {
                    dialogConfirmed = false;
                    phaseTimer = 0;
                    phase = 1;

                    // Confirming dialog 50 sets backPressed and enters the action phase, so the
                    // later dispatch sets runState to -1.
                    if (dialogId == 50 && yesNoSelection == 1) {
                        menuPhase = phaseLeaving;
                        backPressed = true;
                        menuPhase = phaseAction;
                    }
                    setMenuMode(1);
                } else if (menuPhase == phaseIdle) {
                    switch (pressed) {
                        case 18:
                        case 5:
                        case 11:

                            menuPhase = phaseAction;
                            int frame = -1;

                            switch (buttonOrder[menuIndex]) {
                                case 73:
                                case 75:
                                case 78:
                                case 81:
                                    frame = guiLayers[2][(1 + menuIndex)][7];
                                    break;
                                case 87:
                                    // Entry 87 sets skipCinematicOnContinue only when savedLevelIndex is 0 or less
                                    // and defaultSave is set; otherwise it plays frame 17.
                                    if (savedLevelIndex <= 0 && defaultSave) {
                                        skipCinematicOnContinue = true;
                                        frame = guiLayers[2][(1 + menuIndex)][7];
                                    } else {
                                        frame = 17;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            animateButtonPress(0);
                            cursors[menuIndex + 1].setAnimation(frame, 1);
                            playSound(19);
                            break;
                        case 19:

                            // Back opens dialog 50; its answer is read on a later frame through
                            // dialogConfirmed and dialogId.
                            wipeAction = 2;
                            phaseTimer = 0;
                            showConfirmDialog(50, 0, false, false);
                            animateButtonPress(1);
                            playSound(17);
                            dialogActive = true;
                            break;
                        default:
                            break;
                    }
                } else if (menuPhase == phaseAction) {
                    // The action phase lasts one frame. It advances every cursor among slots 1 to
                    // 3 except the chosen one, or all of them after back, and then hands over to
                    // phaseLeaving.
                    menuPhase = phaseLeaving;
                    for (int i = 1; i < 4; i++) {
                        if ((menuIndex + 1) != i || backPressed) {
                            cursors[i].setAnimation(cursors[i].anim + 1, 1);
                        }
                    }
                } else if (exitDelay > 6) {

                    if (backPressed) {
                        runState = -1;
                    }
                    switch (buttonOrder[menuIndex]) {
                        case 73:
                            requestState(39);
                            savedSelections[0] = menuIndex;

                            break;
                        case 75:
                            requestState(44);
                            savedSelections[0] = 0;
                            stopChannel(0);
                            break;
                        case 78:
                            requestState(45);
                            savedSelections[0] = 0;
                            stopChannel(0);
                            break;
                        case 81:
                            requestState(9);
                            savedSelections[0] = menuIndex;
                            break;
                        case 87:
                            stopChannel(0);
                            // levelSequenceIndex comes from savedLevelIndex and indexes levelSequence, levelNameIds
                            // and levelSubtitleIds, so it must be in range for all three.
                            levelSequenceIndex = savedLevelIndex;
                            currentLevel = levelSequence[levelSequenceIndex];
                            nextState = 16;
                            activeIds = gameplaySteps;
                            requestState(4);
                            savedSelections[0] = menuIndex;
                            break;
                        default:
                            break;
                    }
                } else {
                    exitDelay++;
                }

                for (int i = 0; i < cursors.length; i++) {
                    if (cursors[i] != null) {
                        if (4 == i && cursors[i].isFinished()) {
                            cursors[i].setAnimation(cursors[i].anim, -1);
                        } else {
                            // A finished cursor on a frame where (frame - 12) % 6 == 0 steps back
                            // 3 frames to loop, so 18 goes to 15. Java's remainder is also 0 for
                            // frames 6 and 0, so they match too. Slot 4 instead holds its frame
                            // once finished.
                            if (((cursors[i].anim - 12) % 6 == 0) && cursors[i].isFinished()) {
                                cursors[i].setAnimation(cursors[i].anim - 3, -1);

                            } else {
                                cursors[i].update(frameDelta);
                            }
                        }
                    }
                }
                updateFade(true);
                break;
            case 4:
                if (dialogActive) {
                    yesNoSelection = 0;

                    screenNeedsRedraw = true;
                }
                if (musicOn && !isChannelPlaying(0)) {
                    playMusic(0, true);
                }
                break;

            case 2:
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, 220);
                drawGuiLayer(2);
                break;
        }
    }


    private void handleOptionsMenu(int messageId) {
        switch (messageId) {
            case 0:
                actionLeft = 0;
                menuIndex = savedSelections[4];
                loadDecorations(49);
                setSoftKeys(2, 0, false);
                setListItems(4, mainOptionsItems, 3);
                // Reset data (88) is disabled while there is nothing to reset.
                if (savedLevelIndex == 0 && defaultSave && !hasShownCredits) {
                    removeListItem(88, false);
                }
                buildMenu(menuIndex);
                phase = 1;
                phaseTimer = 0;
                screenNeedsRedraw = true;
                if (musicOn && !isChannelPlaying(0)) {
                    playMusic(0, true);
                }
                updateMenuAnims();
                break;

            case 3:
                savedSelections[4] = menuIndex;
                if (nextScreenId == 4) {
                    // Leaving for scene 4 drops sprites 124 and 127. handleMainMenu message 0 builds
                    // its cursors from these slots, so they must be loaded again before it runs.
                    spriteSheets[124].release();
                    spriteSheets[124] = null;
                    spriteSheets[127].release();
                    spriteSheets[127] = null;
                }
                cursors = null;
                menuRowAnims = null;

                break;
            case 4:
                if (dialogActive) {
                    yesNoSelection = 0;
                    screenNeedsRedraw = true;
                }
                if (musicOn && !isChannelPlaying(0)) {
                    playMusic(0, true);
                }
                break;

            case 1:
                if (musicOn && !isChannelPlaying(0)) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex) {
                    }
                    playMusic(0, true);
                }
                if (animStage == 0) {
                    if (dialogConfirmed) {
                        dialogConfirmed = false;
                        phaseTimer = 0;
                        phase = 1;
                        // Confirming dialog 111 resets the save, shows text 112 and re-runs message
                        // 0, so the list and cursors are rebuilt.
                        if (dialogId == 111 && yesNoSelection == 1) {
                            resetSave(true);
                            dialogMessage = (new StringBuffer(getText(112)))
                                    .toString();
                            dialogType = 0;
                            flashing = false;
                            dialogId = -1;
                            screenText = spriteSheets[117].wrapText(
                                    dialogMessage, 166);
                            spriteSheets[117].measure(screenText,
                                    null);
                            dialogMessageHeight = Font.textHeight;
                            layoutText(false);
                            screenNeedsRedraw = true;
                            actionLeft = 0;
                            removeListItem(88, false);
                            handleOptionsMenu(0);
                            dialogActive = true;
                        }
                    } else {
                        handleMenuNavigation();
                        int key;
                        if ((key = findReleasedKey()) != -1) {
                            if (key == 18 || key == 5 || key == 11) {
                                animateButtonPress(0);
                                // the low 28 bits hold the entry's text id
                                if ((menuItems[menuIndex] & 0xfffffff) == 88) {
                                    showConfirmDialog(111, 0, false, false);
                                    wipeAction = 2;
                                    phaseTimer = 0;
                                    dialogActive = true;
                                } else {
                                    // Ids 30 and 36 go straight to modeEnd with promptValue 1 or
                                    // 4. Ids 84, 82 and 57 first advance the items and wait in
                                    // modeStart until isCloseFinished.
                                    if ((menuItems[menuIndex] & 0xfffffff) == 30) {
                                        promptValue = 1;
                                        animStage = modeEnd;
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 36) {
                                        promptValue = 4;
                                        animStage = modeEnd;
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 84) {
                                        startCloseAnims();
                                        animStage = modeStart;
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 82) {
                                        startCloseAnims();
                                        animStage = modeStart;
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 57) {
                                        startCloseAnims();
                                        animStage = modeStart;
                                    }
                                }
                                playSound(19);
                            } else if (key == 19) {
                                playSound(17);
                                backPressed = true;

                                animateButtonPress(1);
                                startCloseAnims();
                                animStage = modeStart;
                            }
                        }
                    }
                    updateFade(true);
                } else if (animStage == modeStart) {
                    if (isCloseFinished()) {
                        animStage = modeEnd;
                    }
                } else if (animStage == modeEnd) {
                    if (backPressed) {
                        requestState(6);
                        return;
                    }
                    if ((menuItems[menuIndex] & 0xfffffff) != 88) {
                        if ((menuItems[menuIndex] & 0xfffffff) == 30) {
                            promptValue = 1;
                            requestState(11);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 36) {
                            promptValue = 4;
                            requestState(11);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 84) {
                            requestState(17);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 82) {
                            requestState(17);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 57) {
                            requestState(14);
                        }
                    }
                }
                updateMenuAnims();
                break;
            case 2:
                if (screenNeedsRedraw || forceRedraw) {
                    drawGuiLayer(6);
                    if (!dialogActive) {
                        drawMenuItems(menuItems);
                    }

                    // The flag stays set after painting, so this screen repaints on every frame.
                    screenNeedsRedraw = true;
                }
                break;
        }
    }


    private static void buildButtons(int height) {
        popupHeight = height;
        dialogButtons = new Animator[2];
        if (dialogButtons[0] == null || dialogButtons[1] == null) {
            // && binds tighter than ||, so this test reads as screenId == 39 or screenId == 9.
            // Those screens move the top button 15 pixels down.
            if (screenId != 42 && screenId == 39 || screenId == 9) {
                dialogButtons[0] = new Animator(spriteSheets[125], 88,
                        ((220 - height) >> 1) + 15);
            } else {
                // The buttons sit at x 88, half the 176-pixel width, on the top and bottom edges
                // of a popup centred in the 220-pixel height. A height of 100 puts them at 60 and
                // 160.
                dialogButtons[0] = new Animator(spriteSheets[125], 88, (220 - height) >> 1);
            }
            dialogButtons[0].setAnimation(32, -1);
            dialogButtons[1] = new Animator(spriteSheets[125], 88, ((height + 220) >> 1));
            dialogButtons[1].setAnimation(33, -1);
        }
    }

  private static boolean levelActive;

  private static boolean interrupted;

  private static boolean resumePending;

  public static int currentKey;

  public static int previousKey;

  private static boolean stateChanged;

  private static boolean stateInitialized;

  private static int[] pauseMenu;

  private static int[] mainMenu;

  private static int[] confirmMenu;

  private static byte[] textIndex;

  public static boolean resourceOpen;

  private static boolean gamePaused;

  private static boolean soundOn;

  private static boolean vibrationOn;

  private static boolean demoMode;

  private static int[] soundIds;

  private static boolean menuHidden;

  private static boolean musicPlaying;

  private static String supportUrl;

  private static boolean zigzagFlipped;

  private static int itemSpacing = 4;

  /**
   * Layout code also uses the literals 176, 88 and 220, so changing these fields alone does not
   * move everything.
   */

  
  private static void drawPanel(boolean scaled)
  {
    // Panel width follows phaseTimer over 0 to 300, centred; at 150 it is 88 pixels wide
    // starting at x = 44.
    int width = screenWidth * phaseTimer / 300;
    if (!scaled) {
      width = 176;
    }
    int color;
    // States 42, 6, 17, 39 and 9 share one fill colour. State 43 has its own, and all others use a
    // third.
    if ((screenId != 42) && (screenId != 6) && (screenId != 17) && (screenId != 39) && (screenId != 9)) {
      if (screenId == 43) {
        color = -671082714;
      } else {
        color = 1996890434;
      }
    } else {
      color = 1996488704;
    }
    // States 39 and 9 draw the panel 15 pixels lower.
    if ((screenId != 42) && (screenId == 39) || (screenId == 9)) {
      fillRect(screenWidth - width >> 1, (220 - popupHeight >> 1) + 15, width, popupHeight, color);
    } else {
      fillRect(screenWidth - width >> 1, 220 - popupHeight >> 1, width, popupHeight, color);
    }
    setClip(screenGraphics, screenWidth - width >> 1, 0, width, screenHeight, true);
    if (dialogButtons[0] != null) {
      dialogButtons[0].draw();
    }
    if (dialogButtons[1] != null) {
      dialogButtons[1].draw();
    }
  }

  
  private static void loadDecorations(int secondAnimation)
  {
    // Both decoration sprites come from the "/5" resource and are loaded only once. The stream is
    // closed before the animators are built.
    if (spriteSheets[127] == null)
    {
      openResource("/5");
      spriteSheets[127] = createSpriteSimple(4, 1, true, true);
      spriteSheets[124] = createSpriteSimple(8, 1, true, true);
      resetStream();
    }
    // Both animators sit at the screen centre (88, 110), and the first always plays animation 3.
    cursors = new Animator[2];
    for (int index = 0; index < 2; index++)
    {
      int animation;
      if (index == 0)
      {
        animation = 3;
        cursors[0] = new Animator(spriteSheets[127], 88, 110);
      }
      else
      {
        animation = secondAnimation;
        cursors[1] = new Animator(spriteSheets[124], 88, 110);
      }
      cursors[index].setAnimation(animation, -1);
    }
  }

  
  private void handlePauseMenu(int event)
  {
    if (event == 0)
    {
      if (isChannelPlaying(0)) {
        stopChannel(0);
      }
      setListItems(5, pauseMenuItems, 5);
      setSoftKeys(-1, 0, false);
      setMenuMode(1);
      menuHidden = false;
      if (((supportUrl = midlet.getAppProperty("URL-SUPPORT")) == null) || (supportUrl.equals("0"))) {
        removeListItem(181, true);
      }
      int index;
      // The scan has no bound, so menuItems must hold an entry exactly equal to 118 (no flag bits
      // set), or it runs past the end.
      for (index = 0; menuItems[index] != 118; index++) {}
      menuIndex = index;
      buildMenu(index);
      (menuSprite = new Animator(spriteSheets[125], 88, 27)).setAnimation(32, -1);
      phase = 1;
      phaseTimer = 0;
      screenNeedsRedraw = true;
      if (!musicOn) {
        musicPlaying = false;
      }
      if (isChannelPlaying(0))
      {
        resumeChannel(0);
        musicPlaying = true;
      }
    }
    if (event == 3)
    {
      // The music channel is released only when leaving for state 16 while music was playing.
      if ((nextState == 16) && (musicPlaying)) {
        stopChannel(0);
      }
      actionLeft = 0;
      // Keeps the value behind the chosen entry after the menu is gone.
      wipeHeaderTextId = pauseMenuItems[menuIndex];
    }
    if (event == 1)
    {
      if (isChannelPlaying(0)) {
        stopChannel(0);
      }
      // A finished confirm dialog is handled on the next update, before any menu input. Accepting
      // 50 sets runState -1, 119 clears and saves the game data, and 121 goes back to the main menu
      // and reloads the data.
      if (dialogConfirmed)
      {
        dialogConfirmed = false;
        phaseTimer = 0;
        phase = 1;
        if (yesNoSelection == 1)
        {
          menuHidden = true;
          switch (dialogId)
          {
          case 50: 
            runState = -1;
            break;
          case 119: 
            musicPlaying = false;
            resetSave(false);
            saveRecord();
            activeIds = restartSteps;
            nextState = 16;
            requestState(4);
            break;
          case 121: 
            activeIds = unloadSteps;
            nextState = 6;
            requestState(4);
            runLoadStep(38);
            break;
          default: 
            break;
          }
        }
      }
      else
      {
        handleMenuNavigation();
        int action;
        // the low 28 bits of a menu entry hold its text id
        if (((action = findReleasedKey()) == 18) || (action == 5) || (action == 11)) {
          if ((menuItems[menuIndex] & 0xFFFFFFF) == 118)
          {
            animateButtonPress(0);
            playSound(17);
            wipeAction = 4;
            nextState = 16;
            savedSelections[5] = menuIndex;
            int index = 0;
            // The current music is replayed only if it is one of the menu tracks.
            while (index < menuMusicIds.length)
            {
              if (menuMusicIds[index] == currentMusic)
              {
                playMusic(currentMusic, true);
                break;
              }
              index++;
            }
          }
          else if ((menuItems[menuIndex] & 0xFFFFFFF) == 120)
          {
            animateButtonPress(0);
            playSound(19);
            // Item 120 asks with confirm 119, item 86 with 50 and item 125 with 121; their
            // outcomes are handled above.
            showConfirmDialog(119, 0, false, false);
            wipeAction = 2;
            phaseTimer = 0;
            savedSelections[5] = 0;
            dialogActive = true;
          }
          else if ((menuItems[menuIndex] & 0xFFFFFFF) == 81)
          {
            animateButtonPress(0);
            playSound(19);
            wipeAction = 4;
            nextState = 13;
            savedSelections[5] = menuIndex;
          }
          else if ((menuItems[menuIndex] & 0xFFFFFFF) == 86)
          {
            animateButtonPress(0);
            playSound(19);
            showConfirmDialog(50, 0, false, false);
            wipeAction = 2;
            phaseTimer = 0;
            dialogActive = true;
          }
          else if ((menuItems[menuIndex] & 0xFFFFFFF) == 125)
          {
            animateButtonPress(0);
            playSound(19);
            showConfirmDialog(121, 0, false, false);
            wipeAction = 2;
            phaseTimer = 0;
            savedSelections[5] = 0;
            dialogActive = true;
          }
          else if ((menuItems[menuIndex] & 0xFFFFFFF) == 181)
          {
            String url;
            // Falls back to a built-in address when the descriptor has no URL-SUPPORT or sets it
            // to "0".
            if (((url = midlet.getAppProperty("URL-SUPPORT")) == null) || (url.equals("0"))) {
              url = "http://support.example/redir/?from=MIB3&op=BFLL&ctg=SUPPORT";
            }
            playSound(19);
            try
            {
              // If the platform cannot open the address, the exception is dropped and the menu
              // stays as it is.
              midlet.platformRequest(url);
            }
            catch (ConnectionNotFoundException e) {}
          }
        }
        updateFade(true);
        updateMenuAnims();
      }
      screenNeedsRedraw = true;
    }
    // Drawing happens only after something changed or when a repaint is forced.
    if ((event == 2) && ((screenNeedsRedraw) || (forceRedraw)))
    {
      drawDimmedBackground();
      // The menu is hidden while a confirm dialog is up and after one was accepted.
      if ((!dialogActive) && (!menuHidden))
      {
        drawMenuItems(menuItems);
        menuSprite.draw();
        spriteSheets[117].setPalette(1);
        spriteSheets[117].drawString(screenGraphics, new StringBuffer(getText(115)).toString(), 5, 2, 20);
        setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
      }
    }
    if ((event == 4) && (dialogActive))
    {
      yesNoSelection = 0;
      screenNeedsRedraw = true;
    }
  }

  
  private void drawDimmedBackground()
  {
    paintGame();
    fillArea(0, 0, 220, -1090519040);
  }

  
  private void handleLevelSelect(int event)
  {
    if (event == 0)
    {
      levelActive = false;
      listOffset = 0;
      menuIndex = 0;
      loadDecorations(48);
      setSoftKeys(2, 0, false);
      // Offers one entry per unlocked level plus the next, capped at 10; levelsCleared 3 gives 4
      // entries and 12 gives 10.
      int count = 10 < levelsCleared + 1 ? 10 : levelsCleared + 1;
      if (levelsCleared == 0) {
        count = 1;
      }
      int length;
      // The menu always gets at least one entry.
      int[] items = new int[length = 1 > count ? 1 : count];
      for (int index = 0; index < length; index++) {
        items[index] = levelNameIds[index];
      }
      setListItems(3, items, 3);
      buildMenu(menuIndex);
      phase = 1;
      phaseTimer = 0;
      screenNeedsRedraw = true;
      playMusic(0, true);
    }
    if (event == 3)
    {
      savedSelections[3] = menuIndex;
      cursors = null;
      menuRowAnims = null;
    }
    if (event == 1)
    {
      // Choosing runs in order: take input while animStage is 0, wait in modeStart for
      // the close animations, then switch state in modeEnd.
      if (animStage == 0)
      {
        handleMenuNavigation();
        int action;
        if (((action = findReleasedKey()) == 18) || (action == 5) || (action == 11))
        {
          // Entries past levelsCleared are listed but cannot be started.
          if (menuIndex <= levelsCleared)
          {
            playSound(19);
            backPressed = false;
            animateButtonPress(0);
            startCloseAnims();
            animStage = modeStart;
          }
        }
        else if (action == 19)
        {
          backPressed = true;
          playSound(17);
          startCloseAnims();
          animateButtonPress(1);
          animStage = modeStart;
          clearKeyStates();
        }
      }
      else if (animStage == modeStart)
      {
        if (isCloseFinished())
        {
          animStage = modeEnd;
        }
      }
      else if (animStage == modeEnd)
      {
        // Back returns to state 39. Otherwise the level starts through state 4 with gameplaySteps and
        // nextState 16.
        if (backPressed)
        {
          requestState(39);
        }
        else
        {
          levelSequenceIndex = menuIndex;
          currentLevel = levelSequence[menuIndex];
          nextState = 16;
          activeIds = gameplaySteps;
          requestState(4);
          stopChannel(0);
        }
      }
      updateMenuAnims();
    }
    if (event == 2)
    {
      drawGuiLayer(6);
      drawMenuItems(menuItems);
    }
    if ((event == 4) && (musicOn)) {
      playMusic(0, true);
    }
  }

  
  private static void startCloseAnims()
  {
    for (int slot = 1; slot < menuRowAnims.length - 1; slot++)
    {
      int animation;
      // (anim - 19) % 5 == 0 holds for 14, 19, 24 and 29, the selected-row animations. These step
      // 2 ahead and all others step 3.
      if (((animation = menuRowAnims[slot].anim) - 19) % 5 == 0) {
        menuRowAnims[slot].setAnimation(animation + 2, 1);
      } else {
        menuRowAnims[slot].setAnimation(animation + 3, 1);
      }
    }
  }

  
  private static boolean isCloseFinished()
  {
    // Only slot 1 is polled, because startCloseAnims starts every item slot at the same time.
    if ((menuRowAnims[1].isFinished()) && (animStage == modeStart)) {
      return true;
    }
    return false;
  }

  
  private void handleMenuNavigation()
  {
    lastSelection = -1;
    int action = findReleasedKey();
    int visible = itemCount < 3 ? itemCount : 3;
    boolean shifted = false;
    boolean moved = false;
    // the top bit of a menu entry marks it as disabled
    if ((action != 1) && (action != 8))
    {
      if ((action == 2) || (action == 14))
      {
        lastSelection = menuIndex;
        // Disabled entries are skipped, so a menu needs at least one enabled entry or this loop
        // never ends.
        do
        {
          menuIndex = (menuIndex + 1) % itemCount;
        } while ((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
        moved = true;
        // Moving past the bottom row scrolls the window so the selection becomes its last row;
        // with 5 entries, going to index 3 from window 0 gives window 1.
        if (listOffset < menuIndex - visible + 1)
        {
          if (itemCount > 3)
          {
            if ((listOffset = menuIndex - visible + 1) < 0) {
              listOffset = 0;
            }
            shifted = flipZigzag();
            animateArrow(false, true);
          }
          else
          {
            menuIndex = itemCount - 1;
          }
          while (((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE) && (menuIndex > 0)) {
            menuIndex -= 1;
          }
          moved = false;
        }
        // After wrapping to the top, long menus reset the window to 0. Menus of three or fewer
        // entries stop on their last enabled entry instead of wrapping.
        if (menuIndex == 0)
        {
          if (itemCount > 3)
          {
            listOffset = 0;
            shifted = flipZigzag();
            animateArrow(false, true);
          }
          else
          {
            menuIndex = itemCount - 1;
            while (((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE) && (menuIndex > 0)) {
              menuIndex -= 1;
            }
            moved = false;
          }
        }
      }
    }
    else if ((menuIndex != 0) || (itemCount > 3))
    {
      // Up does nothing on the first entry of a menu of three or fewer entries; longer menus wrap
      // to the end.
      lastSelection = menuIndex;
      do
      {
        menuIndex = (menuIndex + itemCount - 1) % itemCount;
      } while ((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
      moved = true;
      if (listOffset > menuIndex)
      {
        if (itemCount > 3)
        {
          listOffset = menuIndex;
          shifted = flipZigzag();
          if (listOffset > itemCount - visible) {
            listOffset = itemCount - visible;
          }
          animateArrow(true, true);
        }
        else
        {
          menuIndex = listOffset;
          while (((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE) && (menuIndex < itemCount - 1)) {
            menuIndex = (menuIndex + 1) % itemCount;
          }
          moved = false;
        }
      }
      // After wrapping to the end, long menus show their last three rows. Short menus go back to
      // the first enabled entry.
      if (menuIndex == itemCount - 1)
      {
        if (itemCount > 3)
        {
          listOffset = itemCount - visible;
          shifted = flipZigzag();
          animateArrow(true, true);
        }
        else
        {
          menuIndex = 0;
        }
        while (((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE) && (menuIndex < itemCount - 1)) {
          menuIndex += 1;
        }
        moved = false;
      }
    }
    // lastSelection stays -1 unless a move key was handled. In that case every visible row is
    // restyled, with row i in slot i - listOffset + 1.
    if (lastSelection > -1) {
      for (int index = listOffset; index < listOffset + visible; index++) {
        if (index == menuIndex) {
          setItemState(index - listOffset + 1, 1, shifted);
        } else if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
          setItemState(index - listOffset + 1, 2, shifted);
        } else {
          setItemState(index - listOffset + 1, 0, shifted);
        }
      }
    }
    // moved is cleared whenever the window scrolled or the selection was clamped, so the move
    // sound plays only for a plain step.
    if (moved) {
      playSound(18);
    }
    if ((cursors != null) && (cursors[0] != null)) {
      for (int index = 0; index < cursors.length; index++) {
        cursors[index].update(frameDelta);
      }
    }
  }

  
  private static boolean flipZigzag()
  {
    int slots = menuRowAnims.length - 2;
    // Menus of three or fewer entries never scroll, so their layout stays as buildMenu set it.
    if (itemCount <= 3) {
      return false;
    }
    // Flipping on each one-row scroll keeps every entry on the same side as it shifts up or down a
    // slot.
    zigzagFlipped = !zigzagFlipped;
    // Centres the item column vertically; with itemSpacing 4 and three items, (220 - 154) >> 1 =
    // 33.
    int top = 220 - ((itemSpacing + 46) * slots + itemSpacing) >> 1;
    // The side offset grows with the row count: 3 rows give 2 << 1 = 4 pixels.
    int offset = 2 << (slots >> 1);
    if (zigzagFlipped) {
      offset = -offset;
    }
    int y = top + (itemSpacing + 31);
    for (int slot = 1; slot < menuRowAnims.length - 1; slot++)
    {
      Animator anim = menuRowAnims[slot];
      anim.x = 88 - offset;
      anim.y = y;
      offset = -offset;
      y += itemSpacing + 46;
    }
    return true;
  }

  
  private static void animateArrow(boolean top, boolean forward)
  {
    int slot;
    int animation;
    if (top)
    {
      slot = 0;
      animation = 6;
    }
    else
    {
      slot = menuRowAnims.length - 1;
      animation = 9;
    }
    int direction;
    if (forward)
    {
      direction = 1;
      animation++;
    }
    else
    {
      direction = -1;
    }
    menuRowAnims[slot].setAnimation(animation, direction);
  }

  
  private static void setItemState(int slot, int state, boolean shifted)
  {
    // Item animations come in groups of three: 12 to 14 and 17 to 19 for enabled entries, 22 to 24
    // and 27 to 29 for disabled ones, one group per side. State 1 plays forward to a group's last
    // animation; states 0 and 2 play its first one backward.
    int animation = menuRowAnims[slot].anim;
    if (shifted)
    {
      // move the item to the animation for the other side of the zigzag
      if ((animation > 21) && (animation < 25)) {
        animation = 17;
      } else if ((animation > 26) && (animation < 30)) {
        animation = 12;
      } else if ((animation > 11) && (animation < 15)) {
        animation += 5;
      } else if ((animation > 16) && (animation < 20)) {
        animation -= 5;
      }
      // After a side swap a disabled entry lands in the disabled group of the new side, for
      // example 22 goes to 17 and then 27.
      if (state == 2) {
        animation += 10;
      }
    }
    if (state == 1) {
      switch (animation)
      {
      case 12: 
      case 13: 
      case 14: 
        menuRowAnims[slot].setAnimation(14, 1);
        break;
      case 17: 
      case 18: 
      case 19: 
        menuRowAnims[slot].setAnimation(19, 1);
        break;
      case 22: 
      case 23: 
      case 24: 
        menuRowAnims[slot].setAnimation(24, 1);
        break;
      case 27: 
      case 28: 
      case 29: 
        menuRowAnims[slot].setAnimation(29, 1);
        break;
      default: 
        menuRowAnims[slot].setAnimation(animation, 1);
      }
    } else if (state == 0) {
      switch (animation)
      {
      case 12: 
      case 13: 
      case 14: 
        menuRowAnims[slot].setAnimation(12, -1);
        break;
      case 17: 
      case 18: 
      case 19: 
        menuRowAnims[slot].setAnimation(17, -1);
        break;
      case 22: 
      case 23: 
      case 24: 
        menuRowAnims[slot].setAnimation(22, -1);
        break;
      case 27: 
      case 28: 
      case 29: 
        menuRowAnims[slot].setAnimation(27, -1);
        break;
      default: 
        menuRowAnims[slot].setAnimation(animation, -1);
      }
    } else if (state == 2) {
      switch (animation)
      {
      case 12: 
      case 13: 
      case 14: 
        menuRowAnims[slot].setAnimation(12, -1);
        break;
      case 17: 
      case 18: 
      case 19: 
        menuRowAnims[slot].setAnimation(17, -1);
        break;
      case 22: 
      case 23: 
      case 24: 
        menuRowAnims[slot].setAnimation(22, -1);
        break;
      case 27: 
      case 28: 
      case 29: 
        menuRowAnims[slot].setAnimation(27, -1);
        break;
      default: 
        menuRowAnims[slot].setAnimation(animation, -1);
      }
    }
  }

  
  private void updateMenuAnims()
  {
    for (int slot = 0; slot < menuRowAnims.length; slot++) {
      // A row that finished on the last animation of its group (14, 19, 24, 29) steps back one and
      // plays in reverse.
      if ((menuRowAnims[slot].isFinished()) && ((menuRowAnims[slot].anim - 14) % 5 == 0)) {
        menuRowAnims[slot].setAnimation(menuRowAnims[slot].anim - 1, -1);
      } else {
        menuRowAnims[slot].update(frameDelta);
      }
    }
    // Arrows that finished playing forward are sent back toward rest.
    if (menuRowAnims[0].isFinished()) {
      animateArrow(true, false);
    }
    if (menuRowAnims[(menuRowAnims.length - 1)].isFinished()) {
      animateArrow(false, false);
    }
  }

  
  private static void drawMenuItems(int[] items)
  {
    int visible = 3 < itemCount ? 3 : itemCount;
    boolean fewItems = false;
    if (itemCount <= 3) {
      fewItems = true;
    }
    int top = 220 - ((itemSpacing + 46) * visible + itemSpacing) >> 1;
    int textY = top + (itemSpacing + 31);
    int offset = 2 << (visible >> 1);
    if (zigzagFlipped) {
      offset = -offset;
    }
    // Entries of menuSelectTable are drawn centred, without the zigzag offset.
    if (items == menuSelectTable) {
      offset = 0;
    }
    int itemIndex = listOffset;
    for (int slot = 0; (slot < menuRowAnims.length) && ((animStage != modeStart) || ((slot != 0) && (slot != menuRowAnims.length - 1))); slot++) {
      if ((!fewItems) || ((slot != 0) && (slot != menuRowAnims.length - 1)))
      {
        menuRowAnims[slot].draw();
        int animation = menuRowAnims[slot].anim;
        int frame = menuRowAnims[slot].animFrame;
        Font sprite = menuRowAnims[slot].sprite;
        int[] rect;
        if ((rect = sprite.getFrameRect(menuRowAnims[slot].getSpriteFrame(), null, 0, -1)) != null)
        {
          rect[0] += sprite.getFrameOffsetX(animation, frame);
          rect[1] += sprite.getFrameOffsetY(animation, frame) + 1;
        }
        if (rect != null)
        {
          int textId = items[itemIndex] & 0xFFFFFFF;
          String text = new StringBuffer(getText(textId)).toString();
          offset = -offset;
          if (menuIndex == itemIndex) {
            spriteSheets[117].setPalette(4);
          } else if ((menuItems[itemIndex] & 0x80000000) == Integer.MIN_VALUE) {
            spriteSheets[117].setPalette(5);
          } else {
            spriteSheets[117].setPalette(3);
          }
          spriteSheets[117].drawString(screenGraphics, text, offset + (screenWidth >> 1) + rect[0], rect[1] + textY, 3);
          itemIndex++;
          textY += itemSpacing + 46;
        }
      }
    }
  }

  
  private static void buildMenu(int selected)
  {
    if (spriteSheets[125] == null) {
      return;
    }
    int visible = 3 < itemCount ? 3 : itemCount;
    listOffset = 0;
    // Scrolls so the chosen entry is the bottom visible row; for example, selected 4 with 3
    // visible rows gives listOffset 2.
    if (0 + visible - 1 < selected) {
      listOffset = selected - visible + 1;
    }
    // This checks menuIndex, not the argument. A disabled current entry resets both the
    // selection and the window to the top.
    if ((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE)
    {
      menuIndex = 0;
      listOffset = 0;
    }
    menuRowAnims = new Animator[visible + 2];
    zigzagFlipped = false;
    int y = 220 - ((itemSpacing + 46) * visible + itemSpacing) >> 1;
    int offset = 2 << (visible >> 1);
    int slot;
    for (slot = 0; slot < menuRowAnims.length - 1; slot++)
    {
      menuRowAnims[slot] = new Animator(spriteSheets[125], 0, 0);
      switch (slot)
      {
      case 0: 
        menuRowAnims[slot].setAnimation(6, -1);
        menuRowAnims[slot].x = 88;
        menuRowAnims[slot].y = y;
        y += itemSpacing + 31;
        break;
      default: 
        // items alternate left and right of the centre
        if (slot % 2 == 0)
        {
          menuRowAnims[slot].x = offset + 88;
          menuRowAnims[slot].y = y;
          if ((menuItems[(slot - 1 + listOffset)] & 0x80000000) == Integer.MIN_VALUE) {
            menuRowAnims[slot].setAnimation(22, -1);
          } else {
            menuRowAnims[slot].setAnimation(12, -1);
          }
        }
        else
        {
          menuRowAnims[slot].x = 88 - offset;
          menuRowAnims[slot].y = y;
          if ((menuItems[(slot - 1 + listOffset)] & 0x80000000) == Integer.MIN_VALUE) {
            menuRowAnims[slot].setAnimation(27, -1);
          } else {
            menuRowAnims[slot].setAnimation(17, -1);
          }
        }
        y += itemSpacing + 46;
        break;
      }
    }
    // Marks the selected row by moving its slot one animation on (12 to 13, 17 to 18, 22 to 23, 27
    // to 28). The slot index is one higher than the row because slot 0 is the top arrow.
    menuRowAnims[(selected + 1 - listOffset)].setAnimation(menuRowAnims[(selected + 1 - listOffset)].anim + 1, -1);
    // Takes back the last item's 46 and adds 31, so the bottom arrow sits itemSpacing + 31 below
    // the last item, the same gap the top arrow leaves above the first.
    y -= 46;
    y += 31;
    menuRowAnims[slot] = new Animator(spriteSheets[125], 0, 0);
    menuRowAnims[slot].x = 88;
    menuRowAnims[slot].y = y;
    menuRowAnims[slot].setAnimation(9, -1);
    animStage = 0;
    backPressed = false;
  }

  
  // writes the number with a separator glyph between groups of three digits
  private static String formatNumber(int value)
  {
    String text = "";
    int digits = 0;
    do
    {
      if ((digits % 3 == 0) && (digits > 0)) {
        text = new StringBuffer().append("\u250c").append(text).toString();
      }
      // Zero still gives "0" because the body runs once; 1234567 gives "1┌234┌567".
      text = new StringBuffer().append(value % 10).append(text).toString();
      value /= 10;
      digits++;
    } while (value != 0);
    return text;
  }

	private static int[] stateValues;

	private static short[] textLines;

	private static boolean menuVisible;

	private static boolean suspended;

	private static int[] newGameSteps;

	private static int[] keyCodes;

	private static int[] keyTimes;

	private static int[][] valueGrid;

	private static int[] menuOffsets;

	private static byte[] textOffsets;

	private static boolean lightEnabled;

	private static boolean optionsChanged;

	private static int[] menuItemStates;

	private static boolean resourcesLoaded;

	private static int[] menuPositionsX;

	private static int[] menuPositionsY;

	private static int selectedOption;

	private static Animator cursorAnimation;

	private static int creditsScreenId = 160;

	private static int scrollLimit;

	private static int lastLine;

	private static int firstLine;

	private static Animator[] resultAnimations;

	private int resultTicks;

	private static int starCount;

	private static int starsShown;

	private static int collectedLow;

	private static int collectedHigh;

	private static int timeFast;

	private static int timeSlow;

	private static int defeatedTotal;

	private static int collectedTotal;

	private static int creditsStage;

	private static Animator creditsAnimation;

	private static int[] cinematicX;

	private static int[] cinematicY;

	private static int[] cinematicTargetX;

	private static int[] cinematicTargetY;

	private static int[] cinematicSpeedX;

	private static int[] cinematicSpeedY;

	private static int[] cinematicFrames;

	private static int[] cinematicDelays;

	private static int[] cinematicParams;


	/** Renders the level result screen. */
	private void renderResults() {
		int shakeX = 0;
		int shakeY = 0;
		if (shaking) {
			shakeX = randomInRange(2, 8);
			shakeY = randomInRange(2, 8);
		}
		if (guiLayers[5] != null) {
			short[] panel = guiLayers[5][0];
			int x = panel[2];
			int y = panel[3];
			short width = panel[5];
			short height = panel[6];
			int red = panel[8] & 0xff;
			int green = panel[9] & 0xff;
			int blue = panel[10] & 0xff;
			int alpha;
			// Packs the panel bytes into 0xAARRGGBB. Alpha 0 draws no fill, 255 uses a plain fill,
			// and anything in between goes through the blended fill.
			int color = (alpha = panel[7] & 0xff) << 24 | red << 16 | green << 8 | blue;
			if (alpha != 0) {
				if (alpha == 255) {
					screenGraphics.setColor(color);
					fillRect(screenGraphics, x, y, width, height);
				} else {
					fillRect(x, y, width, height, color);
				}
			}
			drawTextBox(new StringBuffer(getText(171)).toString(), guiLayers[5][1], 0, 0, 1);
			resultAnimations[0].draw();
			resultAnimations[1].draw();
		}
		// empty star slots
		for (int slot = 0; slot < 3; slot++) {
			// Position and frame come from layout entry slot+9.
			int x = guiLayers[5][slot + 9][2] + shakeX;
			int y = guiLayers[5][slot + 9][3] + shakeY;
			short frame = guiLayers[5][slot + 9][6];
			spriteSheets[60].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
		}
		for (int row = 0; row < RESULT_LABELS.length; row++) {
			int label = RESULT_LABELS[row];
			drawTextBox(new StringBuffer(getText(label)).toString(), guiLayers[5][2 + (row << 1)], shakeX, shakeY, 0);
			String text = "";
			int style = 4;
			switch (row) {
				case 0:
					{
						String value = new StringBuffer().append(text).append(formatNumber(displayedResults[0])).toString();
						text = new StringBuffer().append(value).append("/").append(formatNumber(defeatedTotal)).toString();
						// Doubling the count means "more than half". For example, 5 of 9 is
						// highlighted (10 > 9), but 4 of 8 is not. updateResults awards a star
						// with the same test.
						if (displayedResults[0] << 1 > defeatedTotal) {
							style = 3;
						}
						break;
					}
				case 1:
					{
						String value = new StringBuffer().append(text).append(formatNumber(displayedResults[1])).toString();
						text = new StringBuffer().append(value).append("/").append(formatNumber(collectedTotal)).toString();
						if (displayedResults[1] << 1 > collectedTotal) {
							style = 3;
						}
						break;
					}
				case 2:
					{
						String value = new StringBuffer().append(text).append(formatTime(displayedResults[2])).toString();
						text = new StringBuffer().append(value).append("/").append(formatTime(timeFast)).toString();
						// Lower is better for time, so a time equal to timeFast still counts, the
						// same as the star test in updateResults.
						if (displayedResults[2] <= timeFast) {
							style = 3;
						}
						break;
					}
				default:
					break;
			}
			drawTextBox(text, guiLayers[5][3 + (row << 1)], shakeX, shakeY, style);
		}
		// earned stars
		if (starCount > 0 && (resultPhase == 3 || resultPhase == 4)) {
			for (int star = 0; star <= starsShown; star++) {
				int x = guiLayers[5][star + 9][2];
				int y = guiLayers[5][star + 9][3];
				short offset = guiLayers[5][star + 9][15];
				short scale;
				// Only stars at full size (100) follow the shake. A star that is still scaling
				// draws through layer state 13, which is pushed before and popped after each such
				// star.
				if ((scale = guiLayers[5][star + 9][14]) == 100) {
					x += shakeX;
					y += shakeY;
				}
				if (scale != 100) {
					setFlag(13, false);
					effectParams[13][1] = scale;
				}
				spriteSheets[60].drawFrame(screenGraphics, 1, x + offset, y, 0, 0, 0);
				if (scale != 100) {
					clearFlag(13, false);
				}
			}
		}
		// Bit 0x200 of the clock flips every 512 ms, so the icon blinks at that rate.
		if (resultPhase == 4 && (System.currentTimeMillis() & 0x200L) != 0L) {
			drawStatusText(49, 0, 1, 0, 0);
		}
	}


	/** Prepares the level result screen and computes the rank. */
	private void initResults() {
		shakeTimer = 150;
		shaking = false;
		loadGuiLayer(5, true);
		resultAnimations = new Animator[2];
		if (spriteSheets[125] != null) {
			short top = guiLayers[5][0][3];
			resultAnimations[0] = new Animator(spriteSheets[125], 88, top);
			resultAnimations[0].setAnimation(32, -1);
			int bottom = top + guiLayers[5][0][6];
			resultAnimations[1] = new Animator(spriteSheets[125], 88, bottom);
			resultAnimations[1].setAnimation(33, -1);
		}
		for (int i = 0; i < 3; i++) {
			// Panels start one full screen width (176) off to the left.
			panelOffsets[i] = -176;
		}
		resultTicks = 0;
		resultPhase = 0;
		int collectedGrade;
		// Grade 0 is best. Addition binds before the shift, so this compares against the midpoint.
		// For example, low 10 and high 20 give 15, so 17 collected is grade 1 and 12 is grade 2.
		if (GameWorld.collectedCount > collectedHigh) {
			collectedGrade = 0;
		} else if (GameWorld.collectedCount < collectedLow) {
			collectedGrade = 3;
		} else if (GameWorld.collectedCount > collectedHigh + collectedLow >> 1) {
			collectedGrade = 1;
		} else {
			collectedGrade = 2;
		}
		int timeGrade;
		// For time a smaller value is better. With fast 30000 and slow 60000 the midpoint is
		// 45000, so 40000 is grade 1.
		if (clearTime < timeFast) {
			timeGrade = 0;
		} else if (clearTime > timeSlow) {
			timeGrade = 3;
		} else if (clearTime < timeFast + timeSlow >> 1) {
			timeGrade = 1;
		} else {
			timeGrade = 2;
		}
		// Collected items weigh twice as much as time. The rank is the index of the first
		// threshold above the score, or 3 when none is.
		int score = (GRADE_POINTS[collectedGrade] << 1) + GRADE_POINTS[timeGrade];
		int newRank = 3;
		for (int i = 0; i < RANK_THRESHOLDS.length; i++) {
			if (score < RANK_THRESHOLDS[i]) {
				newRank = i;
				break;
			}
		}
		rank = newRank;
		guiLayers[5][8][6] = (short) RANK_FRAMES[rank];
		for (int i = 0; i < displayedResults.length; i++) {
			displayedResults[i] = 0;
		}
		starCount = 0;
		starsShown = 0;
	}


	/** Advances the result screen animation. */
	private void updateResults() {
		if (shaking) {
			if (shakeTimer > 0) {
				// Counts down 150 units of frameDelta, then stops the shake and re-arms the timer
				// for the next star.
				shakeTimer -= frameDelta;
			} else {
				shaking = false;
				shakeTimer = 150;
			}
		}
		switch (resultPhase) {
			case 0:
				resultPhase = 1;
				return;
			case 1:
				guiLayers[5][1][14] = (short) GameWorld.approach(guiLayers[5][1][14], 0, 1, 2);
				if (guiLayers[5][1][14] == 0) {
					resultPhase = 2;
					return;
				}
				break;
			case 2:
				// Rows are staggered one every 4 ticks. Row 0 moves at once, row 1 from tick 4,
				// row 2 from tick 8, and the rank entry from tick 16.
				for (int row = 0; row < 3 && row <= resultTicks >> 2; row++) {
					guiLayers[5][3 + (row << 1)][13] = (short) GameWorld.approach(guiLayers[5][3 + (row << 1)][13], 0, 1, 2);
				}
				if (resultTicks >> 2 > 3) {
					guiLayers[5][8][13] = (short) GameWorld.approach(guiLayers[5][8][13], 0, 1, 2);
				}
				// Entry 6 is the last row's value. The phase waits for it and for the rank entry
				// to finish sliding.
				if (guiLayers[5][8][13] == 0 && guiLayers[5][6][13] == 0) {
					resultPhase = 5;
				}
				resultTicks++;
				return;
			case 3:
				// Each star scales to 100 with its offsets to 0. A new star starts only after the
				// previous shake ends.
				if (starsShown < 3 && !shaking) {
					guiLayers[5][9 + starsShown][14] = (short) GameWorld.approach(guiLayers[5][9 + starsShown][14], 100, 1, 2);
					guiLayers[5][9 + starsShown][15] = (short) GameWorld.approach(guiLayers[5][9 + starsShown][15], 0, 1, 2);
					guiLayers[5][9 + starsShown][16] = (short) GameWorld.approach(guiLayers[5][9 + starsShown][16], 0, 1, 2);
					if (guiLayers[5][9 + starsShown][15] == 0 && guiLayers[5][9 + starsShown][16] == 0 && guiLayers[5][9 + starsShown][14] == 100) {
						if (starsShown < starCount) {
							if (soundEffectsOn) {
								refreshSlot(44, 1);
							}
							starsShown++;
							shaking = true;
						}
						// Stepping back keeps starsShown as the index of the last earned star,
						// which renderResults reads inclusively. With no stars earned it becomes
						// -1. Drawing is then skipped because starCount is 0.
						if (starsShown == starCount) {
							starsShown--;
							resultPhase = 4;
							return;
						}
					}
					break;
				}
				if (!shaking) {
					resultPhase = 4;
				}
				break;
			case 5:
				{
					int finished = 1;
					for (int row = 0; row < 3; row++) {
						int target = 0;
						switch (row) {
							case 0:
								target = defeatedCount;
								break;
							case 1:
								target = GameWorld.collectedCount;
								break;
							case 2:
								target = clearTime;
								break;
							default:
								break;
						}
						// All three counters animate toward their final values. Stars are counted
						// only once every counter has arrived, so starCount is incremented once
						// per result screen.
						displayedResults[row] = GameWorld.approach(displayedResults[row], target, 1, 2);
						if (displayedResults[row] != target) {
							finished = 0;
						}
					}
					if (finished != 0) {
						if (defeatedCount << 1 > defeatedTotal) {
							starCount++;
						}
						if (GameWorld.collectedCount << 1 > collectedTotal) {
							starCount++;
						}
						if (clearTime <= timeFast) {
							starCount++;
						}
						resultPhase = 3;
						if (starCount > 0) {
							return;
						}
					}
					break;
				}
			default:
				break;
		}
	}


	/** Formats milliseconds as m:ss. */
	private static String formatTime(int millis) {
		int seconds;
		// 65000 ms gives 65 s, which is shown as "1:05".
		int minutes = (seconds = millis / 1000) / 60;
		int rest = seconds % 60;
		return new StringBuffer().append(minutes).append(":").append(rest < 10 ? "0" : "").append(rest).toString();
	}


	private static void handleEndMessage(int messageId) {
		if (messageId == 0) {
			screenText = new StringBuffer(getText(175)).toString();
			screenText = spriteSheets[117].wrapText(screenText, 156);
			layoutText(false);
			setSoftKeys(-1, -1, false);
			wipeAction = 0;
			phaseTimer = 0;
			phase = 1;
			selectedOption = -1;
		}
		if (messageId == 1) {
			int key;
			if ((key = findReleasedKey()) == 11 || key == 5) {
				requestState(44);
			}
			updateFade(false);
		}
		if (messageId == 2) {
			// The clip grows from the centre in proportion to phaseTimer / 300. For
			// example, 150 gives a width of 88 starting at x 44.
			int width = screenWidth * phaseTimer / 300;
			int left = screenWidth - width >> 1;
			setClip(screenGraphics, left, 0, width, screenHeight, true);
			drawPanel(true);
			spriteSheets[117].setPalette(0);
			// Centres the wrapped message vertically on the 220-pixel screen, then moves it 30
			// pixels down.
			int y = (220 - popupHeight >> 1) + 20 + 10;
			spriteSheets[117].drawSubstring(screenGraphics, screenText, screenWidth >> 1, y, 17, 0, screenText.length());
			int textHeight = Font.textHeight;
			int nextY = y + (textLineCount * spriteSheets[117].getLineHeight() + (textLineCount - 1) * spriteSheets[117].getLineSpacing());
			nextY += 15;
			spriteSheets[117].measure(new StringBuffer(getText(6)).toString(), null);
			nextY += 20;
			drawButtons(1, nextY - (textHeight >> 1) - 20, 175, textHeight);
			spriteSheets[117].setPalette(2);
			spriteSheets[117].drawString(screenGraphics, new StringBuffer(getText(1)).toString(), screenWidth >> 1, nextY - 20, 3);
		}
	}


	/** Scrolling credits followed by the version screen. */
	private void processCredits(int messageId) {
		if (messageId == 0) {
			creditsStage = 1;
			buildButtons(creditsScreenId);
			setSoftKeys(-1, 0, false);
			setMenuMode(1);
			screenText = new StringBuffer(getText(172)).toString();
			screenText = new StringBuffer().append(screenText).append("\n").append(new StringBuffer(getText(173)).toString())
					.toString();
			// Text 180 is added only on the first showing. The flag is saved at once so later
			// showings leave it out.
			if (!hasShownCredits) {
				screenText = new StringBuffer().append(screenText).append("\n")
						.append(new StringBuffer(getText(180)).toString()).toString();
				hasShownCredits = true;
				saveRecord();
			}
			screenText = spriteSheets[117].wrapText(screenText, 156);
			spriteSheets[117].measure(screenText, null);
			// Stage 1 ends once the whole block has left the top. A block taller than the band
			// (y 32 to 192) starts with its first line at the band's top.
			scrollLimit = Font.textHeight >> 1;
			scrollY = Math.max(110, 32 + scrollLimit);
			savedSelections[0] = 0;
			if (spriteSheets[124] != null) {
				(creditsAnimation = new Animator(spriteSheets[124], 88, 118)).setAnimation(50, -1);
			}
			firstLine = 0;
			lastLine = 999;
			if (musicOn && !isChannelPlaying(0)) {
				playMusic(0, true);
			}
		}
		if (messageId == 3 && promoAvailable) {
			stopChannel(0);
		}
		if (messageId == 1) {
			if (musicOn && !isChannelPlaying(0)) {
				// Waits a second on this thread before restarting the music. An interrupt is
				// ignored and the music still starts.
				try {
					Thread.sleep(1000L);
				} catch (Exception e1) {}
				playMusic(0, true);
			}
			int key;
			if ((key = findReleasedKey()) == 18) {
				animateButtonPress(0);
				playSound(19);
				if (promoAvailable) {
					requestState(43);
				} else {
					requestState(6);
				}
			}
			int heldKey = findHeldKey();
			if (1 == creditsStage) {
				// Stage 1 scrolls until the block's centre is scrollLimit above the screen top.
				// Holding the key moves 6 pixels a frame instead of 2.
				if (scrollY >= -scrollLimit) {
					// holding up or down scrolls faster
					if (heldKey == 14 || heldKey == 2) {
						scrollY -= 4;
					}
					scrollY -= 2;
				} else {
					screenText = null;
					screenText = new StringBuffer(getText(164)).toString();
					screenText = spriteSheets[116].wrapText(screenText, 146);
					// The MIDlet-Version property is inserted into the version text through
					// formatMessage.
					screenText = formatMessage(screenText, new String[]{midlet.getAppProperty("MIDlet-Version")});
					textLineCount = (textLines = spriteSheets[116].splitLines(screenText, 176, false))[0];
					// Starts the version text below the screen at 220 plus half its height. For
					// example, 10 lines of 12 pixels gives 280.
					scrollLimit = scrollY = 220 + (textLineCount * (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing()) >> 1);
					creditsStage = 2;
				}
			} else if (2 == creditsStage) {
				// Stage 2 ends once scrollY falls below 220 - scrollLimit, then returns to state
				// 43 in game or state 6 otherwise.
				if (scrollY >= -scrollLimit + 220) {
					if (heldKey == 14 || heldKey == 2) {
						scrollY -= 4;
					}
					scrollY -= 2;
				} else if (promoAvailable) {
					requestState(43);
				} else {
					requestState(6);
				}
			}
		}
		if (messageId == 2 && (screenNeedsRedraw || forceRedraw)) {
			// Text is clipped to the band from y 32 to 192. The full clip is restored before the
			// animation and soft keys are drawn.
			setClip(screenGraphics, 0, 32, 176, 160, true);
			if (2 == creditsStage) {
				spriteSheets[116].drawWrappedText(screenGraphics, screenText, textLines, 88, scrollY, firstLine, lastLine, 3, -1, false);
			} else if (1 == creditsStage || creditsStage == 3) {
				spriteSheets[117].setPalette(1);
				spriteSheets[117].drawString(screenGraphics, screenText, 88, scrollY, 3);
			}
			setClip(screenGraphics, 0, 0, 176, 220, true);
			if (2 == creditsStage) {
				creditsAnimation.x = 88;
				creditsAnimation.y = 120;
				creditsAnimation.draw();
			}
			drawPanel(false);
		}
		if (messageId == 4 && musicOn && !isChannelPlaying(0)) {
			playMusic(0, true);
		}
	}


	private void handlePlayMenu(int messageId) {
		if (messageId == 0) {
			actionLeft = 0;
			menuIndex = 0;
			loadDecorations(48);
			setSoftKeys(2, 0, false);
			setListItems(2, PLAY_MENU_ITEMS, 3);
			// Menu item 74 is disabled on a default save with levelsCleared 0.
			if (defaultSave && levelsCleared == 0) {
				removeListItem(74, false);
			}
			buildMenu(menuIndex);
			phase = 1;
			phaseTimer = 0;
			screenNeedsRedraw = true;
			menuVisible = true;
			if (musicOn && !isChannelPlaying(0)) {
				playMusic(0, true);
			}
		}
		if (messageId == 1) {
			if (musicOn && !isChannelPlaying(0)) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e1) {}
				playMusic(0, true);
			}
			if (dialogConfirmed) {
				dialogConfirmed = false;
				phaseTimer = 0;
				phase = 1;
				// Only a result of 1 from dialog 53 resets and starts the game. Any other close
				// just restarts the transition.
				if (dialogId == 53 && yesNoSelection == 1) {
					resetSave(false);
					requestState(14);
				}
			} else if (animStage == 0) {
				handleMenuNavigation();
				int key;
				// Keys 18, 5 and 11 confirm the selection. Key 19 begins the exit fade instead.
				if ((key = findReleasedKey()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						backPressed = true;
						playSound(17);
						startCloseAnims();
						animateButtonPress(1);
						animStage = modeStart;
						clearKeyStates();
					}
				} else {
					playSound(19);
					animateButtonPress(0);
					// starting a new game over existing progress asks first
					if (PLAY_MENU_ITEMS[menuIndex] == 73 && (savedLevelIndex > 0 || !defaultSave)) {
						showConfirmDialog(53, 0, false, false);
						wipeAction = 2;
						phaseTimer = 0;
						dialogActive = true;
					} else {
						backPressed = false;
						startCloseAnims();
						animStage = modeStart;
					}
				}
			} else if (animStage == modeStart) {
				if (isCloseFinished()) {
					animStage = modeEnd;
				}
			} else if (animStage == modeEnd) {
				if (backPressed) {
					requestState(6);
				} else if ((PLAY_MENU_ITEMS[menuIndex] & 0xfffffff) == 73) {
					savedLevelIndex = 0;
					levelSequenceIndex = 0;
					currentLevel = levelSequence[savedLevelIndex];
					nextState = 16;
					// activeIds now refers to the same array as newGameSteps. No copy is made here.
					activeIds = newGameSteps;
					requestState(14);
				} else if ((PLAY_MENU_ITEMS[menuIndex] & 0xfffffff) == 74) {
					requestState(38);
				}
			}
			updateFade(true);
			updateMenuAnims();
		}
		if (messageId == 2 && (screenNeedsRedraw || forceRedraw)) {
			drawGuiLayer(6);
			if (!dialogActive) {
				drawMenuItems(menuItems);
			}
			// Staying true makes the menu redraw every frame.
			screenNeedsRedraw = true;
		}
		if (messageId == 4) {
			if (dialogActive) {
				yesNoSelection = 0;
				screenNeedsRedraw = true;
			}
			if (musicOn && !isChannelPlaying(0)) {
				playMusic(0, true);
			}
		}
	}


	/** Reads a little-endian int. */
	private static int readInt(byte[] data, int offset) {
		// Byte 0 is the lowest. For example, 78 56 34 12 reads as 0x12345678.
		return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
	}


	/**
	 * Drops every per-slot array. cinematicCount is not changed here, so any later lookup needs
	 * the arrays rebuilt first.
	 */
	private static void releaseCinematics() {
		cinematicIds = null;
		cinematicRefCounts = null;
		cinematicTrackCounts = null;
		trackOffsets = null;
		cinematicSeen = null;
		trackTimes = null;
		trackTypes = null;
		trackFlags = null;
		cinematicX = null;
		cinematicY = null;
		cinematicTargetX = null;
		cinematicTargetY = null;
		cinematicSpeedX = null;
		cinematicSpeedY = null;
		cinematicFrames = null;
		cinematicDelays = null;
		cinematicParams = null;
		trackActors = null;
		cineProps = null;
		System.gc();
	}


	/** Returns the slot of a cinematic id, or -1. */
	private static int findCinematic(int id) {
		// Negative ids never match. The search is linear over the first cinematicCount slots.
		if (id < 0) {
			return -1;
		}
		for (int slot = 0; slot < cinematicCount; slot++) {
			if (cinematicIds[slot] == id) {
				return slot;
			}
		}
		return -1;
	}


	/**
	 * Unknown ids are ignored by retain and release alike.
	 */
	static void retainCinematic(int id) {
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			cinematicRefCounts[slot]++;
		}
	}


	static void releaseCinematic(int id) {
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			cinematicRefCounts[slot]--;
		}
	}


	/** Decrements the counter and plays the cinematic once it runs out. */
	static void finishCinematic(int id) {
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			cinematicRefCounts[slot]--;
			// Plays as soon as the counter reaches zero or below, so extra calls after that play
			// it again.
			if (cinematicRefCounts[slot] <= 0) {
				startCinematic(slot, id, false);
			}
		}
	}


	/**
	 * Returns true only when the id has a slot. Unknown ids play nothing.
	 */
	static boolean startCinematic(int id, boolean immediate) {
		boolean started = false;
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			startCinematic(slot, id, immediate);
			started = true;
		}
		return started;
	}


    private static final int MAX_CINEMATICS = 5;

    public static int[] sharedTable;

    public static int sharedValue;

    public static int sharedIndex;

    private static int[] cachedBlocks;

    private static int dialogCount;


    private static void startCinematic(int cinematicIndex, int cinematicId, boolean setActive) {
        // Take the first free slot. With all MAX_CINEMATICS slots busy, the request is dropped
        // without notice.
        int slot = -1;
        for (int i = 0; i < MAX_CINEMATICS; i++) {
            if (channelCinematic[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        channelCinematic[slot] = cinematicIndex;
        channelFirstTrack[slot] = 0;
        // cinematicTrackCounts holds each cinematic's track count, so this sum gives its first track. For
        // example, counts {3, 2, 4} and index 2 give tracks 5 to 8.
        for (int i = 0; i < cinematicIndex; i++) {
            channelFirstTrack[slot] += cinematicTrackCounts[i];
        }
        channelTrackCount[slot] = cinematicTrackCounts[cinematicIndex];
        for (int i = 0; i < channelTrackCount[slot]; i++) {
            int track = channelFirstTrack[slot] + i;
            // Frees any actor still bound to this track from an earlier run before it is reused.
            releaseTrack(track);
            cinematicSeen[track] = true;
            trackTimes[track] = -1;
            cineWidths[track] = -1;
            // This reads one entry past the track, so trackOffsets needs one more entry than there
            // are tracks.
            trackEnds[track] = trackOffsets[track + 1];
            cineDelays[track] = 0;
            cineX[track] = 0;
            // Skips the two-byte track header.
            int pos = trackOffsets[track] + 2;
            switch (trackTypes[track]) {
                case 0:
                default:
                    break;

                case 1:
                    trackActors[track] = cameraActor;
                    cameraActor.enterCinematic();
                    break;

                case 2:
                    // actor id is stored little-endian in the script
                    short actorId = (short) (((script[pos + 1] & 0xff) << 8) | (script[pos] & 0xff));
                    pos += 2;
                    GameWorld actor = GameWorld.findActor(actorId);
                    if (actor != null) {
                        trackActors[track] = actor;
                        actor.enterCinematic();
                    }
                    break;
            }
            // Skips two more bytes, so frames start four bytes after the header (six for actor
            // tracks).
            pos += 2;
            cineFrames[track] = pos;
            // Clears bit 1 (value 2) and keeps the other flag bits.
            trackFlags[track] &= -3;
        }

        // Saves the previous state only once, so a second cinematic doesn't overwrite it with 1.
        if (cutsceneState != 1) {
            stateBeforeCinematic = cutsceneState;
            cutsceneState = 1;
        }
        dialogCount = 0;
        channelNextCinematic[slot] = -1;
        skippableCinematic = -1;
        if (setActive) {
            skippableCinematic = cinematicIndex;
            setSoftKeys(5, -2, false);
        }
        // When set, updateCinematic fast-forwards this cinematic as a skip would.
        skippingCinematic = false;
        if (skipCinematicOnContinue && cinematicId == 2670) {
            skippingCinematic = true;
        }
    }


    static void syncCamera() {
        stopCinematic(currentSlot);
        // Setting both the camera and its target makes it jump to the position instead of easing
        // there.
        GameWorld.cameraX = GameWorld.cameraTargetX = cameraActor.posX;
        GameWorld.cameraY = GameWorld.cameraTargetY = cameraActor.posY;
    }


    private static void stopCinematic(int slot) {
        channelCinematic[slot] = -1;
        for (int i = 0; i < channelTrackCount[slot]; i++) {
            releaseTrack(channelFirstTrack[slot] + i);
        }
        // Pending actions are reset only after the last busy slot is freed.
        if (!isCinematicActive()) {
            setSoftKeys(-1, -2, false);
        }
    }


    private static void releaseTrack(int track) {
        cinematicSeen[track] = false;
        GameWorld actor;
        if ((actor = trackActors[track]) != null) {
            actor.leaveCinematic();
        }
        trackActors[track] = null;
        cineProps[track] = null;
    }


    private static void updateCinematic() {
        // If the player dies, every playing slot stops and the camera snaps back to the player.
        if (GameWorld.playerHealth <= 0) {
            for (int i = 0; i < MAX_CINEMATICS; i++) {
                currentSlot = i;
                if (channelCinematic[i] != -1)
                    syncCamera();
            }
            return;
        }
        if (skippableCinematic >= 0) {
            setSoftKeys(5, -2, false);
        } else {
            setSoftKeys(-1, -2, false);
        }
        if (skippableCinematic >= 0 && isKeyJustPressed(19)) {
            playSound(19);
            // The skip command runs only on the first press, not on repeats during a skip.
            if (!skippingCinematic) {
                runCommand(30, 0, 2, -1);
                attacking = false;
                GameWorld.stopAllActions();
            }
            skippingCinematic = true;
            dialogVisible = false;
        }
        if (!skippingCinematic) {
            for (int i = 0; i < MAX_CINEMATICS; i++) {
                // advanceTracks gets no slot argument, so currentSlot is set before each call.
                currentSlot = i;
                advanceTracks();
            }
        } else {
            // skipping: run the active cinematic until it has finished
            int savedTrack = skippableCinematic;
            while (skippingCinematic) {
                boolean found = false;
                for (int i = 0; i < MAX_CINEMATICS; i++) {
                    if (channelCinematic[i] == skippableCinematic) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    break;
                }
                for (int i = 0; i < MAX_CINEMATICS; i++) {
                    currentSlot = i;
                    advanceTracks();
                }
            }
            // Clears skippableCinematic if the loop stopped because no slot still plays it.
            if (skippingCinematic && skippableCinematic == savedTrack) {
                skippableCinematic = -1;
            }
            skippingCinematic = false;
        }
    }

    public static int[] globalValues;

    public static int globalIndex;

    private static boolean globalFlag;

    public static int stateValue;

    public static int stateParam;

    private static int[] lookupTable;

    private static int[][] lookupGrid;

    private static boolean stateFlag;

    private static int[] cineOffsetY;

    static int pendingScreen;

    private static boolean firstTrackPending;

    static int speedFactor;


    // Advances every track of the current cinematic slot; returns true once all tracks have finished.
    // Script values are 16-bit little-endian shorts.
    private static boolean advanceTracks() {
        // A slot whose first track entry is -1 has no cinematic, so it counts as finished at once
        // and nothing chains from it.
        if(channelCinematic[currentSlot] == -1)
            return true;
        boolean allDone = true;
        // The tracks of a slot sit next to each other: channelFirstTrack gives the first track index and
        // channelTrackCount the count.
        for(int i = 0; i < channelTrackCount[currentSlot]; i++) {
            int track = channelFirstTrack[currentSlot] + i;
            boolean trackDone;
            // A frame pointer of -1 marks a track that has run past its end. Only such tracks
            // count as done.
            if(cineFrames[track] == -1) {
                trackDone = true;
            } else {
                step: {
                    // While an attack with qteMode 2 targets this slot, its tracks are frozen.
                    // The clock does not move, no frame fires, and the track still reports not
                    // done, so the slot cannot finish.
                    if(!attacking || qteMode != 2 || attackTarget != currentSlot) {
                        // trackTimes is never reset here, so frame delays are measured from the
                        // start of the track, not from the previous frame.
                        trackTimes[track] += frameIntervalMs;
                        if(titleMode) {
                            // In titleMode the clock stops at 60 ticks and sets titleReady. A frame
                            // whose delay is above 60 then never fires while titleMode stays on.
                            if(trackTimes[track] >= 60 * frameIntervalMs) {
                                titleReady = true;
                                trackTimes[track] = 60 * frameIntervalMs;
                            }
                            titleTicks = trackTimes[track] / frameIntervalMs;
                        }
                        int frame = cineFrames[track];
                        // Frame layout: a 16-bit little-endian delay, one count byte, then that
                        // many commands. Each command is an opcode byte followed by its arguments.
                        short frameDelay = (short)((script[frame + 1] & 0xff) << 8 | script[frame] & 0xff);
                        if(trackTimes[track] >= frameDelay * frameIntervalMs) {
                            int pos = cineFrames[track] + 2;
                            int count = script[pos++] & 0xff;
                            // A zero-delay frame on a type 1 track first settles the sprite
                            // through the probe, before any command in the frame runs.
                            if(frameDelay == 0) {
                                switch(trackTypes[track]) {
                                    case 1:
                                        GameWorld.setProbe(trackActors[track].x, trackActors[track].y);
                                        GameWorld.resolveProbe();
                                        trackActors[track].x = GameWorld.probeX;
                                        trackActors[track].y = GameWorld.probeY;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The default case reads only the opcode byte. Any opcode not handled
                            // here must carry no arguments, or every later command in the script
                            // is read from the wrong offset.
                            for(int cmd = 0; cmd < count; cmd++) {
                                int cmdPos = pos;
                                int op = script[cmdPos++] & 0xff;
                                switch(op) {
                                    case 11:
                                    case 12: {
                                        // Script positions are whole pixels, while sprite
                                        // coordinates keep 8 fraction bits. For example, 100
                                        // becomes 25600 after << 8.
                                        int x = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        int y = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        // Opcode 12 shifts by (88, 110) before the negative check.
                                        // So a 12 command with x below 88 keeps the sprite's
                                        // current x.
                                        if(op == 12) {
                                            x -= 88;
                                            y -= 110;
                                        }
                                        if(trackActors[track] != null) {
                                            // A negative coordinate means keep the sprite's
                                            // current value on that axis.
                                            if(x < 0)
                                                x = trackActors[track].x >> 8;
                                            if(y < 0)
                                                y = trackActors[track].y >> 8;
                                            // Moves from 11 and 12 pass through the probe. Moves
                                            // from 21 and 53 below set the coordinates directly,
                                            // and 53 then also calls snapToGround.
                                            GameWorld.setProbe(x << 8, y << 8);
                                            GameWorld.resolveProbe();
                                            trackActors[track].x = GameWorld.probeX;
                                            trackActors[track].y = GameWorld.probeY;
                                        }
                                        break;
                                    }
                                    case 21:
                                    case 53: {
                                        short cx = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short cy = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        if(trackActors[track] != null) {
                                            trackActors[track].x = cx << 8;
                                            trackActors[track].y = cy << 8;
                                            if(op == 53)
                                                trackActors[track].snapToGround();
                                        }
                                        break;
                                    }
                                    case 22: {
                                        short animation = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        if(trackActors[track] != null) {
                                            // speedFactor is global. It is zeroed only for this
                                            // call and put back straight after, so the cinematic
                                            // animation starts unaffected by it.
                                            int savedFactor = speedFactor;
                                            speedFactor = 0;
                                            trackActors[track].playAnimation(animation, -1);
                                            speedFactor = savedFactor;
                                        }
                                        break;
                                    }
                                    case 23: {
                                        int flags = readInt(script, cmdPos);
                                        cmdPos += 4;
                                        if(trackActors[track] != null) {
                                            // Opcodes 23 and 24 mirror each other. 23 sets bits 8
                                            // and 16 and clears 1 and 2, while 24 does the
                                            // reverse, using the same mask bits.
                                            if((flags & 0x800000) != 0)
                                                trackActors[track].setFlagBit(8);
                                            if((flags & 0x20000000) != 0)
                                                trackActors[track].setFlagBit(16);
                                            if((flags & 1) != 0)
                                                trackActors[track].clearFlagBit(1);
                                            if((flags & 2) != 0)
                                                trackActors[track].clearFlagBit(2);
                                        }
                                        break;
                                    }
                                    case 24: {
                                        int flags = readInt(script, cmdPos);
                                        cmdPos += 4;
                                        if(trackActors[track] != null) {
                                            if((flags & 0x800000) != 0)
                                                trackActors[track].clearFlagBit(8);
                                            if((flags & 0x20000000) != 0)
                                                trackActors[track].clearFlagBit(16);
                                            if((flags & 1) != 0)
                                                trackActors[track].setFlagBit(1);
                                            if((flags & 2) != 0)
                                                trackActors[track].setFlagBit(2);
                                        }
                                        break;
                                    }
                                    // These opcodes have no effect here, but their arguments are
                                    // still skipped to keep the stream aligned. 31 and 54 take two
                                    // shorts, 32 takes one.
                                    case 31:
                                        cmdPos += 2;
                                        cmdPos += 2;
                                        break;
                                    case 32:
                                        cmdPos += 2;
                                        break;
                                    case 34: {
                                        short arg1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg2 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        sendEvent(arg1, arg2, -1, -1);
                                        break;
                                    }
                                    case 35: {
                                        short arg1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg2 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg3 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        sendEvent(arg1, arg2, arg3, -1);
                                        break;
                                    }
                                    case 36: {
                                        short arg1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg2 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg3 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg4 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        sendEvent(arg1, arg2, arg3, arg4);
                                        break;
                                    }
                                    case 37: {
                                        short arg1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        runCommand(arg1, -1, -1, -1);
                                        break;
                                    }
                                    case 38: {
                                        short arg1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg2 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        runCommand(arg1, arg2, -1, -1);
                                        break;
                                    }
                                    case 39: {
                                        short arg1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg2 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short arg3 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        runCommand(arg1, arg2, arg3, -1);
                                        break;
                                    }
                                    case 50: {
                                        short command = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short next = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        // Only the second argument is kept. It is the cinematic
                                        // started for this slot once all of its tracks have
                                        // finished.
                                        channelNextCinematic[currentSlot] = next;
                                        break;
                                    }
                                    case 51: {
                                        short dlgText = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short dlgFacing = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short dlgUnit = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        if(!skippingCinematic) {
                                            // Opcode 51 shows nothing while skippingCinematic is
                                            // set, but its arguments are still consumed.
                                            showDialog(dlgText, dlgFacing, dlgUnit, 0, true);
                                        }
                                        break;
                                    }
                                    case 52: {
                                        short fadeType = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short duration = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        // A fade is forwarded as command 30, with the type and
                                        // duration as its first two arguments.
                                        runCommand(30, fadeType, duration, -1);
                                        break;
                                    }
                                    case 54:
                                        cmdPos += 2;
                                        cmdPos += 2;
                                        break;
                                    case 56: {
                                        short showHud = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short hudDir = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        // Hiding the HUD forces direction 0. The caches are
                                        // released only when the requested direction disagrees
                                        // with the sign of hudOffset.
                                        if(showHud == 0)
                                            hudDir = 0;
                                        GameWorld.hudVisible = showHud != 0;
                                        if(hudDir == 0 && GameWorld.hudOffset < 0 || hudDir != 0 && GameWorld.hudOffset > 0)
                                            GameWorld.canvas.releaseCaches();
                                        break;
                                    }
                                    case 57: {
                                        short mode = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        switch(mode) {
                                            case 0:
                                                requestState(40);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 58: {
                                        short dialogId = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        showDialogText(dialogId);
                                        // Id 0 also clears dialogOpen after the text call.
                                        if(dialogId == 0)
                                            dialogOpen = false;
                                        break;
                                    }
                                    case 59: {
                                        short state = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        GameWorld.canvas.requestState(state);
                                        break;
                                    }
                                    case 60: {
                                        short anchor = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        if(trackActors[track] != null)
                                            trackActors[track].anchorY = anchor << 8;
                                        break;
                                    }
                                    case 61: {
                                        short rawSoundId = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        // A negative id stops the music on channel 0 and
                                        // clears pendingScreen; the rest of the command is
                                        // skipped.
                                        if(rawSoundId < 0) {
                                            stopChannel(0);
                                            pendingScreen = -1;
                                            break;
                                        }
                                        // Ids 5-6, 7-11 and 12-16 each pick a random id in their group.
                                        int soundId = rawSoundId;
                                        if(rawSoundId <= 16 && soundId >= 12)
                                            soundId = 12 + randomInRange(0, 5);
                                        else if(soundId <= 11 && soundId >= 7)
                                            soundId = 7 + randomInRange(0, 5);
                                        else if(soundId <= 6 && soundId >= 5)
                                            soundId = 5 + randomInRange(0, 2);
                                        // Ids 17 and above are sounds and do not go to playMusic. They
                                        // are passed to playSound instead, and only when
                                        // skippingCinematic is not set.
                                        if(soundId < 17) {
                                            if(soundId < 7 && soundId != 3)
                                                playMusic(soundId, true);
                                            else
                                                playMusic(soundId, false);
                                            if(soundId < 3 || soundId > 3)
                                                pendingScreen = soundId;
                                            break;
                                        }
                                        if(!skippingCinematic)
                                            playSound(soundId);
                                        break;
                                    }
                                    case 62: {
                                        short field = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        // Arguments are field, sprite id, value. The value's two
                                        // bytes are skipped even when no sprite is found, so the
                                        // next command stays aligned.
                                        GameWorld target = GameWorld.findSprite((short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff));
                                        cmdPos += 2;
                                        if(target != null)
                                            target.setSpriteField(field, (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff));
                                        cmdPos += 2;
                                        break;
                                    }
                                    case 63: {
                                        short evObject = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short evAction = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short evParam1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short evParam2 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short evParam3 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        sendEvent(evObject, evAction, evParam1, evParam2, evParam3);
                                        break;
                                    }
                                    case 64: {
                                        short cmdType = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short cmdParam1 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short cmdParam2 = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short cmdId = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        runCommand(cmdType, cmdParam1, cmdParam2, cmdId);
                                        break;
                                    }
                                    case 65: {
                                        short dgText = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short dgFacing = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short dgUnit = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        showDialog(dgText, dgFacing, dgUnit, 0, false);
                                        break;
                                    }
                                    case 66: {
                                        short dg2Text = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short dg2Delay = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        short dg2Hold = (short)((script[cmdPos + 1] & 0xff) << 8 | script[cmdPos] & 0xff);
                                        cmdPos += 2;
                                        // The third argument does two jobs: a value of zero or
                                        // less selects the final flag, and the raw value is kept
                                        // in centerBoxHoldTime.
                                        showDialog(dg2Text, -1, 2, dg2Delay * 75 / 100, dg2Hold <= 0);
                                        centerBoxHoldTime = dg2Hold;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // pos now points past this command's arguments, which is where the
                                // next opcode or the next frame header starts.
                                pos = cmdPos;
                            }
                            // After a frame fires, any leftover motion is cleared and the base
                            // position is taken from the sprite. Interpolation from the previous
                            // frame therefore cannot carry on.
                            cineStepX[track] = 0;
                            cineStepY[track] = 0;
                            cineOffsetX[track] = 0;
                            cineOffsetY[track] = 0;
                            if(trackActors[track] != null) {
                                cineX[track] = trackActors[track].x;
                                cineY[track] = trackActors[track].y;
                            }
                            // cineWidths keeps the offset of the frame that just ran.
                            cineWidths[track] = cineFrames[track];
                            // trackEnds is the end offset of the track in the script. Reaching
                            // it marks the track finished, but it still reports not done on this
                            // call and counts as done from the next call.
                            if(pos >= trackEnds[track]) {
                                cineFrames[track] = -1;
                            } else {
                                cineFrames[track] = pos;
                                int total = trackTimes[track];
                                short duration = (short)((script[pos + 1] & 0xff) << 8 | script[pos] & 0xff);
                                // This is the time left until the next frame fires, in the same
                                // units as the clock. Because both sides are absolute, a next
                                // delay at or below the current total gives a result of zero or
                                // less.
                                int remaining = duration * frameIntervalMs - total;
                                // With one tick or less to go, no interpolation is set up and the
                                // next frame places the sprite directly. This also keeps the
                                // divisions below from using a zero or negative divisor.
                                if(remaining <= 0 || remaining <= frameIntervalMs)
                                    break step;
                                // Prepare interpolation towards the next command's target.
                                switch(trackTypes[track]) {
                                    case 0:
                                        if(firstTrackPending) {
                                            // pos+3 is the opcode of the first command in the next
                                            // frame: two delay bytes and the count byte come
                                            // before it. pos+4 is that command's first argument.
                                            if(script[pos + 3] == 37 || script[pos + 3] == 38 || script[pos + 3] == 39) {
                                                short nextCommand = (short)((script[pos + 4 + 1] & 0xff) << 8 | script[pos + 4] & 0xff);
                                                // This check runs once per firstTrackPending. If the
                                                // next frame opens with a send of command 52, half
                                                // the remaining time is stored as attackPower.
                                                if(nextCommand == 52)
                                                    attackPower = remaining / 2;
                                            }
                                            firstTrackPending = false;
                                        }
                                        break;
                                    case 1: {
                                        if(script[pos + 3] != 11 && script[pos + 3] != 12)
                                            break;
                                        // The target is read from the next frame's first command
                                        // and translated the same way as opcodes 11 and 12 above.
                                        // The sprite then slides there before that frame fires.
                                        int targetX = (short)((script[pos + 4 + 1] & 0xff) << 8 | script[pos + 4] & 0xff);
                                        int targetY = (short)((script[pos + 6 + 1] & 0xff) << 8 | script[pos + 6] & 0xff);
                                        if(script[pos + 3] == 12) {
                                            targetX -= 88;
                                            targetY -= 110;
                                        }
                                        if(trackActors[track] == null) {
                                            cineStepX[track] = 0;
                                            cineStepY[track] = 0;
                                            break;
                                        }
                                        if(targetX < 0)
                                            targetX = trackActors[track].x >> 8;
                                        if(targetY < 0)
                                            targetY = trackActors[track].y >> 8;
                                        int dx = (targetX << 8) - trackActors[track].x;
                                        int dy = (targetY << 8) - trackActors[track].y;
                                        // The per-tick step keeps 10 extra fraction bits. For
                                        // example, 100 px is 25600 units; with 4 ticks left the
                                        // step is 25600*1024/(4*frameIntervalMs), and after 4 ticks the
                                        // sum >> 10 is back to 25600. dx << 10 stays within int
                                        // only while |dx| is under 8192 pixels.
                                        cineStepX[track] = (dx << 10) / remaining;
                                        cineStepY[track] = (dy << 10) / remaining;
                                        cineOffsetX[track] = 0;
                                        cineOffsetY[track] = 0;
                                        cineX[track] = trackActors[track].x;
                                        cineY[track] = trackActors[track].y;
                                        break;
                                    }
                                    case 2: {
                                        if(script[pos + 3] != 21 && script[pos + 3] != 53)
                                            break;
                                        short destX = (short)((script[pos + 4 + 1] & 0xff) << 8 | script[pos + 4] & 0xff);
                                        short destY = (short)((script[pos + 6 + 1] & 0xff) << 8 | script[pos + 6] & 0xff);
                                        if(trackActors[track] == null) {
                                            cineStepX[track] = 0;
                                            cineStepY[track] = 0;
                                            break;
                                        }
                                        int destYFixed = destY << 8;
                                        // For opcode 53 the ground offset is added to the target,
                                        // so the slide ends where snapToGround will place the
                                        // sprite.
                                        if(script[pos + 3] == 53)
                                            destYFixed += trackActors[track].groundOffset(destX << 8, destYFixed, true);
                                        int dx = (destX << 8) - trackActors[track].x;
                                        int dy = destYFixed - trackActors[track].y;
                                        cineStepX[track] = (dx << 10) / remaining;
                                        cineStepY[track] = (dy << 10) / remaining;
                                        cineOffsetX[track] = 0;
                                        cineOffsetY[track] = 0;
                                        cineX[track] = trackActors[track].x;
                                        cineY[track] = trackActors[track].y;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        } else if((trackFlags[track] & 1) != 0) {
                            byte type = trackTypes[track];
                            if((type == 2 || type == 1) && trackActors[track] != null) {
                                cineOffsetX[track] += cineStepX[track] * frameIntervalMs;
                                cineOffsetY[track] += cineStepY[track] * frameIntervalMs;
                                trackActors[track].x = cineX[track] + (cineOffsetX[track] >> 10);
                                trackActors[track].y = cineY[track] + (cineOffsetY[track] >> 10);
                                // Type 1 tracks are passed through the probe on every tick, so the
                                // interpolated path can be bent by whatever resolveProbe does.
                                if(trackTypes[track] == 1) {
                                    GameWorld.setProbe(trackActors[track].x, trackActors[track].y);
                                    GameWorld.resolveProbe();
                                    trackActors[track].x = GameWorld.probeX;
                                    trackActors[track].y = GameWorld.probeY;
                                }
                            }
                        }
                    }
                }
                trackDone = false;
            }
            // The slot is done only when every one of its tracks reports done on this same call.
            allDone = allDone & trackDone;
        }
        if(allDone) {
            // The camera is synced before any chained cinematic starts, so the next cinematic
            // begins from the final camera position.
            syncCamera();
            // A non-negative value was stored by opcode 50 and names the next cinematic to run.
            // The check allows a negative value to mean no chaining.
            if(channelNextCinematic[currentSlot] >= 0)
                startCinematic(channelNextCinematic[currentSlot], false);
        }
        return allDone;
    }

    public static int actorIds[];

    private static int defaultDuration = 5;

    public static int transitionType;

    public static int transitionFrames;

    private static int flashCount;

    private static String lastText;

    private static String nextText;

    private static int gMapLayers[];

    private static int gObjectTable[];

    private static int objectCounts[];

    private static boolean timerDone;

    public static boolean fullScreenFlag;

    private static int qteKey;

    private static short dialogGlyphs[];

    public static int scriptLetterboxHeight;

    public static int scriptBlackBarHeight;

    private static int panY;

    private static boolean dialogWaitsForKey;

    private static int autoCloseTimer;

    private static int dialogCursor;

    private static int pendingDialogTarget;

    private static int fadePixels[];


    /**
     * Looks only at the five channels whose track is not negative. Each channel covers
     * channelTrackCount[i] entries of trackActors starting at channelFirstTrack[i]. Only the first matching entry
     * is released.
     */
    static void dispatchToSlot(GameWorld go) {
        for (int i = 0; i < MAX_CINEMATICS; i++) {
            if (channelCinematic[i] < 0)
                continue;
            for (int j = 0; j < channelTrackCount[i]; j++) {
                if (trackActors[channelFirstTrack[i] + j] == go) {
                    releaseTrack(channelFirstTrack[i] + j);
                    return;
                }
            }
        }

    }


    /**
     * A channel counts as active whenever its track is not exactly -1.
     */
    private static boolean isCinematicActive() {
        for (int i = 0; i < MAX_CINEMATICS; i++)
            if (channelCinematic[i] != -1)
                return true;

        return false;
    }


    static void sendEvent(int objectId, int actionType, int actionParam1, int actionParam2) {
        // The four-argument form passes -1 as the fifth value. An unknown object id drops the
        // event silently.
        sendEvent(objectId, actionType, actionParam1, actionParam2, -1);
    }


    private static void sendEvent(int objectId, int actionType, int actionParam1, int actionParam2, int actionParam3) {
        GameWorld targetGO;
        if ((targetGO = GameWorld.findObject(objectId)) != null)
            targetGO.fireEvent(actionType, actionParam1, actionParam2, actionParam3);
    }


    // Executes one script command.
    static void runCommand(int actionType, int actionParam1, int actionParam2, int id) {
        switch(actionType) {
        case 1:
            if (!GameWorld.running)
                GameWorld.running = true;
            // Both timers get the parameter scaled by 1000, so 3 becomes 3000.
            GameWorld.pendingMissionTime = GameWorld.missionLength = actionParam1 * 1000;
            return;

        case 2:
            if (GameWorld.running)
            {
                // The active object is stopped only when no scene index is set. All pooled objects
                // are released and both timers return to the -1 sentinel.
                if (GameWorld.running && GameWorld.sceneIndex < 0)
                    GameWorld.activeObject.stop();
                GameWorld.running = false;
                GameWorld.releaseAll();
            }
            GameWorld.missionLength = -1;
            GameWorld.pendingMissionTime = -1;
            return;

        case 5:
            GameWorld.overlayOn = true;
            GameWorld.overlayId = actionParam1;
            return;

        case 6:
            GameWorld.overlayOn = false;
            GameWorld.overlayState = 0;
            GameWorld.overlayId = actionParam1;
            return;

        case 7:
            GameWorld.handleDialog(actionParam2);
            return;

        case 30:
            // Transitions requested while a cinematic is skipped are dropped.
            if(!skippingCinematic)
            {
                // The first parameter picks in (0), out (1) or in/out (2). The second parameter
                // picks the effect, stored in transitionType with its length in transitionFramesLeft and
                // transitionFrames. Effects 0, 8 and 13 leave transitionFrames at its previous
                // value, and effect 14 changes nothing.
                switch (actionParam1) {
                    case 0:
                        switch (actionParam2) {
                            case 0:
                                transitionType = 0;
                                return;
                            case 1:
                                transitionType = 3;
                                transitionFramesLeft = 10;
                                transitionFrames = 10;
                                return;
                            case 2:
                                transitionType = 5;
                                // This effect takes its length from defaultDuration instead of a
                                // fixed count.
                                transitionFrames = transitionFramesLeft = defaultDuration;
                                return;
                            case 3:
                                transitionType = 9;
                                transitionFramesLeft = 5;
                                transitionFrames = 5;
                                return;
                            case 4:
                                transitionType = 5;
                                transitionFramesLeft = 5;
                                transitionFrames = 5;
                                return;
                            case 5:
                                transitionType = 15;
                                transitionFramesLeft = 4;
                                transitionFrames = 5;
                                return;
                            case 6:
                                transitionType = 17;
                                transitionFramesLeft = 4;
                                transitionFrames = 5;
                                return;
                            case 7:
                                transitionType = 19;
                                transitionFramesLeft = 4;
                                transitionFrames = 5;
                                return;
                            case 8:
                                transitionType = 21;
                                transitionFramesLeft = 4;
                                return;
                            case 9:
                                transitionType = 23;
                                transitionFramesLeft = 6;
                                transitionFrames = 6;
                                return;
                            case 10:
                                transitionType = 25;
                                transitionFramesLeft = 25;
                                transitionFrames = 25;
                                return;
                            case 11:
                                transitionType = 27;
                                transitionFrames = transitionFramesLeft = defaultDuration;
                                return;
                            case 12:
                                transitionType = 27;
                                transitionFrames = transitionFramesLeft = defaultDuration;
                                return;
                            case 13:
                                transitionType = 30;
                                transitionFramesLeft = 0;
                                return;
                            case 14:
                                return;
                            case 15:
                                transitionType = 33;
                                transitionFramesLeft = 25;
                                transitionFrames = 25;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch(actionParam2) {
                            case 0:
                                transitionType = 1;
                                return;
                            case 1:
                                transitionType = 4;
                                transitionFramesLeft = 10;
                                transitionFrames = 10;
                                return;
                            case 2:
                                transitionType = 6;
                                transitionFrames = transitionFramesLeft = defaultDuration;
                                return;
                            case 3:
                                transitionType = 10;
                                transitionFramesLeft = 5;
                                transitionFrames = 5;
                                return;
                            case 4:
                                transitionType = 13;
                                transitionFramesLeft = 5;
                                transitionFrames = 5;
                                return;
                            case 5:
                                transitionType = 16;
                                transitionFramesLeft = 4;
                                transitionFrames = 5;
                                return;
                            case 6:
                                transitionType = 18;
                                transitionFramesLeft = 4;
                                transitionFrames = 5;
                                return;
                            case 7:
                                transitionType = 20;
                                transitionFramesLeft = 4;
                                transitionFrames = 5;
                                return;
                            case 8:
                                transitionType = 22;
                                transitionFramesLeft = 4;
                                return;
                            case 9:
                                transitionType = 24;
                                transitionFramesLeft = 6;
                                transitionFrames = 6;
                                return;
                            case 10:
                                transitionType = 26;
                                transitionFramesLeft = 25;
                                transitionFrames = 25;
                                return;
                            case 11:
                                transitionType = 28;
                                transitionFrames = transitionFramesLeft = defaultDuration;
                                return;
                            case 12:
                                transitionType = 29;
                                transitionFrames = transitionFramesLeft = defaultDuration;
                                return;
                            case 13:
                                // Out effect 13 stores -1 as the effect selector.
                                transitionType = -1;
                                return;
                            case 14:
                                return;
                            default:
                                return;
                        }

                    case 2:
                        transitionType = 11;
                        transitionFramesLeft = 10;
                        transitionFrames = 10;
                        // Only the combined in/out transition keeps the caller's id.
                        flashCount = id;
                        return;
                    default:
                        return;
                }
            }
            break;

        case 51:
            if (!skippingCinematic)
            {
                attacking = true;
                qteMode = 0;
                // The QTE press fields are set only for a positive first parameter. Otherwise qtePressesNeeded
                // and qtePressCount keep their earlier values and qteMode stays 0.
                if (actionParam1 > 0)
                {
                    qteMode = actionParam1;
                    qtePressesNeeded = actionParam1;
                    qtePressCount = 0;
                }
                qtePromptAnim = actionParam2;
                qtePhase = 1;
                qteTimeLeft = id;
                qteKey = actionParam2;
                // With neither a target id nor a fade, the sequence starts directly in phase 2.
                if (id <= 0 && qteMode == 0)
                    qtePhase = 2;
                cinematicState = 0;
                setLetterbox(QTE_BLACK_BAR_HEIGHT + 20, QTE_BLACK_BAR_HEIGHT);
                firstTrackPending = true;
                attackPower = 1000;
                attackTarget = currentSlot;
            }
            return;

        case 52:
            cinematicState = 1;
            qteSuccessCinematic = actionParam1;
            qteFailCinematic = actionParam2;
            if (attacking)
            {
                // An attempt still in phase 1 or 2 when this command arrives is resolved as a
                // failure: the phase becomes 4, the result becomes 2 and onFail is fired.
                if (cinematicState != 2 && (qtePhase == 2 || qtePhase == 1))
                {
                    qteAnim.setAnimation(11, 1);
                    qteOverlay.setAnimation(Animator.failAnimation, 1);
                    qteOverlay.setAnimation(12, 1);
                    qtePhase = 4;
                    attackResult = 2;
                    GameWorld.activeObject.onFail();
                }
                switch (cinematicState)
                {
                case 1:
                case 3:
                    if (cinematicState == 3)
                        syncCamera();
                    // Phase 3 starts the cinematic in qteSuccessCinematic and phase 4 the one in
                    // qteFailCinematic. A negative argument means none, and either way the sequence
                    // ends in phase 5.
                    if (qtePhase == 3 && qteSuccessCinematic >= 0)
                        startCinematic(qteSuccessCinematic, false);
                    else
                    if (qtePhase == 4 && qteFailCinematic >= 0)
                        startCinematic(qteFailCinematic, false);
                    qtePhase = 5;
                    return;

                case 4:
                    if (qtePhase == 3 && qteSuccessCinematic >= 0)
                        channelNextCinematic[currentSlot] = actionParam1;
                    else
                    if (qtePhase == 4 && qteFailCinematic >= 0)
                        channelNextCinematic[currentSlot] = actionParam2;
                    qtePhase = 5;
                    break;

                default:
                    break;
                }
            }
            return;

        case 53:
            // While a cinematic is skipped, only map 0 may be set.
            if (skippingCinematic && actionParam1 != 0)
                break;
            GameWorld.setMap(actionParam1);
            return;

        case 54:
            setScale(actionParam1, actionParam2);
            return;

        case 55:
            // Only a positive countdown is reduced. Reaching zero or below clamps it to 0, re-syncs
            // the camera and fires onFinish once; later calls skip it because it is no longer
            // positive.
            if (GameWorld.countdown > 0)
            {
                GameWorld.countdown -= actionParam1;
                if (GameWorld.countdown <= 0)
                {
                    GameWorld.countdown = 0;
                    syncCamera();
                    GameWorld.activeObject.onFinish();
                }
            }
            return;

        case 56:
            showDialogText(actionParam1);
            return;

        case 57:
            startCinematic(actionParam1, actionParam2 > 0);
            return;

        case 58:
            syncCamera();
            return;

        case 59:
            skippableCinematic = -1;
            // A positive parameter remembers the current slot's track and queues actions.
            // Otherwise skippableCinematic is left at -1.
            if (actionParam1 > 0)
            {
                skippableCinematic = channelCinematic[currentSlot];
                setSoftKeys(5, -2, false);
            }
            return;

        case 60:
            // Direction codes: 0 stops the scroll, 1 and 2 move along x in the negative and
            // positive direction, and 3 and 4 do the same along y. The distance becomes 8-bit
            // fixed point (4 becomes 1024). Any other code is ignored.
            if (actionParam2 == 0)
                GameWorld.pendingScroll = 0;
            else
            if (actionParam2 == 1)
                GameWorld.scrollBy(-(actionParam1 << 8), 0);
            else
            if (actionParam2 == 2)
                GameWorld.scrollBy(actionParam1 << 8, 0);
            else
            if (actionParam2 == 3)
                GameWorld.scrollBy(0, -(actionParam1 << 8));
            else
            if (actionParam2 == 4)
                GameWorld.scrollBy(0, actionParam1 << 8);
            return;

        case 61:
            return;

        case 62:
            scriptLetterboxHeight = actionParam1;
            scriptBlackBarHeight = actionParam2;
            restoreLetterbox();
            return;

        case 64:
            // Script coordinates are scaled to 75% and then shifted into 8-bit fixed point. 100
            // becomes 75 and then 19200; integer division truncates, so 10 becomes 7 and then
            // 1792.
            GameWorld.camera.x = actionParam1 * 75 / 100 << 8;
            GameWorld.camera.y = actionParam2 * 75 / 100 << 8;
            return;

        case 65:
            GameWorld newActive;
            if ((newActive = GameWorld.findObject(actionParam1)) != null)
                switchActiveTarget(newActive);
            return;

        case 66:
            GameWorld.activeObject.setMode(actionParam1);
            return;

        case 68:
            // The thresholds are ordered here, so scripts may give them in either order.
            collectedLow = Math.min(actionParam1, actionParam2);
            collectedHigh = Math.max(actionParam1, actionParam2);
            return;

        case 69:
            // Both time limits are stored scaled by 1000, so 3 becomes 3000.
            timeFast = actionParam1 * 1000;
            timeSlow = actionParam2 * 1000;
            return;

        case 70:
            // When the absolute value of the second parameter is 1, only a negated horizontal
            // offset is applied and the vertical one is 0.
            if ((actionParam2 < 0 ? -actionParam2 : actionParam2) == 1)
                GameWorld.setViewOffset(-actionParam1 * 75 / 100 << 8, 0);
            else
                GameWorld.setViewOffset(actionParam1 * 75 / 100 << 8, actionParam2 * 75 / 100 << 8);
            return;

        case 71:
            // The target is scaled to 75% but kept in whole units, without the fixed-point shift
            // used by cases 64 and 70.
            targetX = actionParam1 * 75 / 100;
            targetY = actionParam2 * 75 / 100;
            cameraLocked = true;
            cutsceneViewHeight = 0;
            panY = 0;
            return;

        case 72:
            if ((newActive = GameWorld.findObject(actionParam1)) != null)
                newActive.dirty = true;
            return;

        case 73:
            panY = 2;
            return;

        case 74:
            GameWorld.focusTarget = null;
            return;

        case 75:
            // Cases 75 to 78 enter mode 26 only if it is not already active, then select modeIndex
            // 0 to 3.
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 0;
            return;

        case 76:
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 1;
            return;

        case 77:
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 2;
            return;

        case 78:
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 3;
            return;

        case 79:
            if (GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setPosition(0, 0);
            GameWorld.pendingScroll = 0;
            return;

        case 83:
            GameWorld.activeObject.attach(GameWorld.activeObject, 20);
            return;

        case 85:
            GameWorld.setBounds(actionParam1, actionParam2 * 75 / 100);
            return;

        case 88:
            GameWorld.setLimits(actionParam1, actionParam2 * 75 / 100);
            return;

        case 89:
            // 1 pushes state and records the menu index and target object, 0 pops it, and any
            // other value is ignored.
            if (actionParam1 == 1)
            {
                GameWorld.pushState();
                GameWorld.pendingMenuIndex = actionParam2;
                GameWorld.pendingTarget = GameWorld.findObject(id);
            } else
            if (actionParam1 == 0)
                GameWorld.popState();
            return;

        case 90:
            GameWorld.setBackdrop(actionParam1);
            return;

        case 91:
            GameWorld.frozen = true;
            if (GameWorld.activeObject != null && GameWorld.activeObject.typeId == 88)
            {
                GameWorld.activeObject.setSlotGroup(15, -1);
                // Flag 256 marks the object as already rotated. This guard keeps a repeated
                // command from rotating or shifting it twice.
                if (!GameWorld.activeObject.hasFlags(256))
                {
                    GameWorld.activeObject.vx = 0;
                    GameWorld.activeObject.vy = 0;
                    GameWorld.activeObject.addFlags(256);
                    GameWorld.activeObject.addFlags(0x8000000);
                    GameWorld.activeObject.removeFlags(1);
                    GameWorld.activeObject.removeFlags(2);
                    GameWorld.baseRotation = 90;
                    GameWorld.wrapLoop = false;
                    // The half-size shift is undone in case 92 only while flag 256 is still set,
                    // so the two commands must stay paired.
                    GameWorld.activeObject.x += GameWorld.activeObject.getWidth() >> 1;
                    GameWorld.activeObject.y -= GameWorld.activeObject.getHeight() >> 1;
                    if (GameWorld.activeObject.nextObj != null)
                    {
                        GameWorld.activeObject.nextObj.addFlags(256);
                        GameWorld.activeObject.nextObj.removeFlags(1);
                        GameWorld.activeObject.nextObj.removeFlags(2);
                        GameWorld.activeObject.nextObj.setSlotGroup(2, -1);
                    }
                    if (GameWorld.headObj != null)
                    {
                        // Rotates each follower a quarter turn, (vx, vy) becoming (vy, -vx); case 92 applies the
                        // inverse. For example (3, 1) becomes (1, -3) and then (3, 1) again. The loop updates
                        // each node's successor, so headObj itself keeps its velocity.
                        for (GameWorld actor = GameWorld.headObj; actor.nextObj != null; actor = actor.nextObj)
                        {
                            int tmp = actor.nextObj.vx;
                            actor.nextObj.vx = actor.nextObj.vy;
                            actor.nextObj.vy = -tmp;
                        }

                    }
                }
                GameWorld.activeObject.setState(0);
                return;
            }
            // For any active object other than type 88, only the frozen flag changes.
            break;

        case 92:
            GameWorld.frozen = false;
            if (GameWorld.activeObject != null && GameWorld.activeObject.typeId == 88)
            {
                GameWorld.activeObject.setSlotGroup(0, -1);
                if (GameWorld.activeObject.hasFlags(256))
                {
                    GameWorld.activeObject.x -= GameWorld.activeObject.getWidth() >> 1;
                    GameWorld.activeObject.y += GameWorld.activeObject.getHeight() >> 1;
                    GameWorld.baseRotation = 0;
                }
                GameWorld.activeObject.removeFlags(256);
                GameWorld.activeObject.removeFlags(0x8000000);
                GameWorld.activeObject.removeFlags(1);
                GameWorld.activeObject.removeFlags(2);
                if (GameWorld.activeObject.nextObj != null)
                {
                    GameWorld.activeObject.nextObj.removeFlags(256);
                    GameWorld.activeObject.nextObj.removeFlags(1);
                    GameWorld.activeObject.nextObj.removeFlags(2);
                    GameWorld.activeObject.nextObj.setSlotGroup(2, -1);
                }
                if (GameWorld.headObj != null)
                {
                    for (GameWorld actor = GameWorld.headObj; actor.nextObj != null; actor = actor.nextObj)
                    {
                        int tmp = actor.nextObj.vx;
                        actor.nextObj.vx = -actor.nextObj.vy;
                        actor.nextObj.vy = tmp;
                    }

                }
                GameWorld.activeObject.setState(0);
                return;
            }
            break;

        case 93:
            GameWorld.activeObject.removeFlags(0x10000000);
            return;

        case 94:
            GameWorld.activeObject.addFlags(0x10000000);
            return;

        case 95:
            return;

        case 96:
            return;

        case 97:
            defeatedTotal = actionParam1;
            collectedTotal = actionParam2;
            return;

        case 99:
            GameWorld.skipEnabled = false;
            return;

        case 100:
            GameWorld.skipEnabled = true;
            return;

        case 101:
            GameWorld.activeObject.addFlags(0x20000000);
            return;

        case 102:
            GameWorld.activeObject.removeFlags(0x20000000);
            return;

        case 103:
            GameWorld.activeObject.addFlags(0x40000000);
            return;

        case 104:
            GameWorld.activeObject.removeFlags(0x40000000);
            return;

        case 105:
            clearMaxValue();
            return;

        case 106:
            if (actionParam1 == 0)
                fullScreenFlag = false;
            else
            if (actionParam1 == 1)
            {
                fullScreenFlag = true;
                // Entering full screen on level 1 also sets the limit to 200.
                if (currentLevel == 1)
                    GameWorld.limit = 200;
            }
            return;

        case 107:
            GameWorld.musicTrack = null;
            return;

        case 108:
            // The timer is stored scaled by 1000. A zero or negative value turns explosionsActive off
            // instead of restarting the timer.
            if ((selfDestructTimer = actionParam1 * 1000) <= 0)
            {
                explosionsActive = false;
            } else
            {
                timerDone = false;
            }
            return;

        case 109:
            if (actionParam2 == 1)
                GameWorld.clipA = actionParam1 * 75 / 100 << 8;
            else
                GameWorld.clipB = actionParam1 * 75 / 100 << 8;
            if (actionParam1 == -1)
            {
                // A first parameter of -1 clears both clips, overriding whichever one was just set
                // above.
                GameWorld.clipB = -1;
                GameWorld.clipA = -1;
            }
            return;

        case 111:
            GameWorld.activeObject.addFlags(0x80000000);
            return;

        case 112:
            GameWorld.activeObject.removeFlags(0x80000000);
            return;

        case 113:
            GameWorld.pendingObj = GameWorld.findObject(actionParam1);
            if (GameWorld.pendingObj == null)
                return;
            break;

        case 114:
            hudForced = true;
            return;

        case 115:
            hudForced = false;
            return;

        case 117:
            delayedMusicTimer = actionParam1;
            delayedMusicPending = true;
            break;

        default:
            break;
        }
    }


    /**
     * The outgoing object's countdown must be saved before activeObject is replaced. Types 51, 50
     * and 88 each keep their own saved timer, and any other type carries the current countdown
     * over unchanged.
     */
    static void switchActiveTarget(GameWorld newActive)
    {
        if (GameWorld.activeObject.typeId == 51)
            GameWorld.savedTimerA = GameWorld.countdown;
        else
        if (GameWorld.activeObject.typeId == 50)
            GameWorld.savedTimerB = GameWorld.countdown;
        else
        if (GameWorld.activeObject.typeId == 88)
            GameWorld.savedTimerC = GameWorld.countdown;
        GameWorld.activeObject = newActive;
        if (newActive.typeId == 51)
            GameWorld.countdown = GameWorld.savedTimerA;
        else
        if (GameWorld.activeObject.typeId == 50)
            GameWorld.countdown = GameWorld.savedTimerB;
        else
        if (GameWorld.activeObject.typeId == 88)
            GameWorld.countdown = GameWorld.savedTimerC;
        // timerCopy always mirrors the countdown in effect after the switch.
        GameWorld.timerCopy = GameWorld.countdown;
    }


    private static void clearQteAnimators()
    {
        qteAnim = null;
        qteOverlay = null;
    }


    public static void onMenuChoice(int index)
    {
        // Choices 0, 1 and 2 trigger animator parameters 41, 39 and 40. Any other index triggers
        // none but still ends the sequence with result -1.
        switch (index)
        {
        case 0:
            qteAnim.setAnimation(41, 1);
            break;

        case 1:
            qteAnim.setAnimation(39, 1);
            break;

        case 2:
            qteAnim.setAnimation(40, 1);
            break;
        }
        attackResult = -1;
        qtePhase = 5;
        attacking = true;
    }


    private static boolean matchesQteKey()
    {
        int pressed = findJustPressedKey();
        // A key matches when it appears directly in the row for qteKey. The combined keys 7,
        // 9, 13 and 15 use rows 0 to 3 of menuKeyPairs.
        for (int i = 0; i < menuKeyTable[qteKey].length; i++)
        {
            if (pressed == menuKeyTable[qteKey][i])
                return true;
            int pair = -1;
            switch (menuKeyTable[qteKey][i])
            {
            case 7:
                pair = 0;
                break;

            case 9:
                pair = 1;
                break;

            case 13:
                pair = 2;
                break;

            case 15:
                pair = 3;
                break;
            }
            // a combined key also matches when its two component keys are pressed together
            if (pair >= 0)
            {
                if (pressed == menuKeyPairs[pair][0] && isKeyHeld(menuKeyPairs[pair][1]))
                    return true;
                if (pressed == menuKeyPairs[pair][1] && isKeyHeld(menuKeyPairs[pair][0]))
                    return true;
            }
        }

        return false;
    }


    private static void setScale(int a, int b)
    {
        timeScaleNum = a;
        timeScaleDen = b;
        // A zero in either value resets both to 1, so the pair never holds a zero.
        if (timeScaleNum == 0 || timeScaleDen == 0)
        {
            timeScaleNum = 1;
            timeScaleDen = 1;
        }
    }


    private static void showDialogText(int idx)
    {
        // Dialog text requested while a cinematic is skipped is dropped.
        if (skippingCinematic)
            return;
        dialogVisible = true;
        dialogText = (new StringBuffer(getText(idx))).toString();
        // Text is wrapped to 136 pixels but laid out at 150. The first element of the layout
        // result is taken as the dialog length.
        dialogText = spriteSheets[116].wrapText(dialogText, 136);
        dialogTimer = 2000;
        dialogOffset = 0;
        dialogLineCount = (dialogGlyphs = spriteSheets[116].splitLines(dialogText, 150, false))[0];
    }


    public static void restoreLetterbox()
    {
        setLetterbox(scriptLetterboxHeight, scriptBlackBarHeight);
    }


    private static void setLetterbox(int height, int blackHeight)
    {
        letterboxTargetHeight = height;
        blackBarTargetHeight = blackHeight;
        // New targets set the letterbox moving.
        letterboxState = 1;
    }


    public static void closeLetterbox()
    {
        setLetterbox(0, 0);
    }


    public static void fillArea(int x, int y, int height, int color)
    {
        // The whole 176-pixel width is always filled; the x argument is not passed on.
        fillRect(0, y, 176, height, color);
    }


    // Fills the area with a solid colour using a cached 176x8 pixel strip.
    private static void fillRect(int x, int y, int w, int h, int rgb)
    {
        if (fadePixels == null)
            fadePixels = new int[176 * 8];
        // The 176x8 strip is refilled only when the requested colour differs from its first pixel,
        // so repeated fills in one colour skip the 1408-element loop.
        if (rgb != fadePixels[0])
            for (int i = 0; i < 176 * 8; i++)
                fadePixels[i] = rgb;

        // The clip covers only the requested band, so the last 8-row strip may run past h without
        // painting outside it. The clip is then restored to the full 176x220 screen for later
        // drawing.
        setClip(screenGraphics, x, y, w, h, true);
        // Paints the band in 8-row strips of the cached 176-pixel buffer. A height of 20 takes
        // three strips at y, y+8 and y+16, and the third is clipped to 4 rows.
        for (int yy = 0; yy < h; yy += 8)
            drawPixels(screenGraphics, fadePixels, 0, 176, x, yy + y, 176, 8, true);

        setClip(screenGraphics, 0, 0, 176, 220, true);
    }


    private static void clearDialogAnimators()
    {
        keyPromptAnim = null;
        portraitAnim = null;
    }


    private static void showDialog(int textId, int id, int unit, int target, boolean boss)
    {
        dialogWaitsForKey = boss;
        if (boss)
        {
            // stateBeforeDialog records the earlier cutsceneState only on the first switch into state 2,
            // so a nested boss dialog does not overwrite it with 2.
            if (cutsceneState != 2)
            {
                stateBeforeDialog = cutsceneState;
                cutsceneState = 2;
            }
        } else
        {
            autoCloseTimer = 0;
        }
        // dialogCount is the next free dialog slot and advances after each dialog, so the
        // dialog arrays must have room for every dialog queued before it resets.
        dialogIds[dialogCount] = textId;
        dialogPortraits[dialogCount] = id;
        dialogUnits[dialogCount] = unit;
        dialogRunning = true;
        dialogCount++;
        dialogCursor = 0;
        // All three slot entries are cleared to -1 before initUnit and key 18 are processed.
        unitTextIds[1] = -1;
        unitTextIds[0] = -1;
        unitTextIds[2] = -1;
        initUnit();
        pendingDialogTarget = target;
        playSound(18);
    }

    public static GameWorld game;

    private static int[] table;

    private static byte[] rawData;

    private static String cachedText;

    private static int[] entries;

    private static int[] indices;

    static boolean enabled;

    private static int[] offsets;

    private static int[] lengths;

    private static int[] sizes;

    static int selection;

    public static int mode;

    private static int idleTicks;

    private static int centerBoxTextHeight;

    private static int centerBoxY;

    private static int centerBoxHeight;

    public static String currentText;

    private static int cursorOffsetX;


    /**
     * Scrolls and reveals the text of a dialog unit; on key press skips ahead
     * or advances to the next dialog entry.
     **/
    private static void updateUnit(int unit) {
        unitY[unit] = GameWorld.approach(unitY[unit], unitTargetY[unit], 1, 2);
        if (!dialogRunning) {
            return;
        }
        // The line pitch is font height plus line gap. unitPositions counts lines, so the target
        // scroll offset is lines times pitch.
        int ypos = unitPositions[unit] * (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing());
        unitOffsets[unit] = GameWorld.approachStep(unitOffsets[unit], ypos, 0, 1, 2);
        // The reveal counter advances by 2 only after both the scroll offset and the panel
        // position have settled.
        if (unitOffsets[unit] == ypos && unitY[unit] == unitTargetY[unit]) {
            unitShownChars[unit] += 2;
        }
        if (unitLineData[unit] != null) {
            // Only (unitPages + 1) * dialogLinesPerPage lines belong to the pages shown so far, capped at
            // the line count stored in unitLineData[unit][0]. Unit 2 always shows every line.
            int completed = (unitPages[unit] + 1) * dialogLinesPerPage;
            int toDraw = Math.min(completed, unitLineData[unit][0]);
            int textLen = unitWrapChars[unit];
            if (unit == 2) {
                toDraw = unitLineData[unit][0];
            }
            // unitLineData keeps three shorts per line after its count at index 0, so toDraw * 3 - 2
            // is the first entry for the last shown line. The timer is capped there, plus the
            // characters that wrap inserted.
            if (unitShownChars[unit] > unitLineData[unit][toDraw * 3 - 2] + textLen) {
                unitShownChars[unit] = unitLineData[unit][toDraw * 3 - 2] + textLen;
                // idleTicks grows only while the page is fully shown. Any frame still revealing
                // text resets it.
                idleTicks += frameDelta;
            } else {
                idleTicks = 0;
            }
            // Unless the dialog waits for keys, a page turns by itself after 2500 idle ticks. The offset jumps
            // straight to the new page rather than scrolling. The raised cap then resets idleTicks
            // on the next frame.
            if (!dialogWaitsForKey && idleTicks > 2500 && toDraw != unitLineData[unit][0]) {
                unitPages[unit]++;
                unitPositions[unit] += dialogLinesPerPage;
                unitOffsets[unit] = unitPositions[unit] * (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing());
            }
        }

        // Unless the dialog waits for keys, none are read. The active unit closes the dialog once fully shown
        // and held past the limit, which is centerBoxHoldTime for unit 2 and 2500 ticks otherwise.
        if (!dialogWaitsForKey) {
            if (unit == dialogUnits[dialogCursor]) {
                if (unitShownChars[unit] == unitLineData[unit][unitLineData[unit][0] * 3 - 2] + unitWrapChars[unit]) {
                    autoCloseTimer += frameDelta;
                    int modallim = 2500;
                    if (unit == 2) {
                        modallim = centerBoxHoldTime;
                    }
                    if (autoCloseTimer > modallim) {
                        dialogCount = 0;
                        dialogRunning = false;
                        unitTargetY[0] = defaultPos[0];
                        unitTargetY[1] = defaultPos[1];
                    }
                }
            }
            return;
        }
        int pressed = findJustPressedKey();
        boolean end = false;
        // Key 19 on message 5 skips the whole sequence. end stays true, so the active unit's block
        // below also runs as if confirmed. With dialogCount now 0, that block takes the closing
        // path.
        if (rightSoftKey == 5 && pressed == 19) {
            if (soundEffectsOn) {
                refreshSlot(19, MAX_SLOTS);
            }
            skippingCinematic = true;
            end = true;
            dialogCount = 0;
            dialogRunning = false;
            unitTargetY[0] = 330;
            unitTargetY[1] = -110;
        }
        if (unit == dialogUnits[dialogCursor]) {
            // The first confirm finishes revealing the current page. The next confirm turns the
            // page if lines remain, and otherwise moves on to the next dialog entry.
            if (end || pressed == 11 || pressed == 5) {
                if (soundEffectsOn) {
                    playSound(18);
                }
                end = true;
                int completed = (unitPages[unit] + 1) * dialogLinesPerPage;
                int toDraw = Math.min(completed, unitLineData[unit][0]);
                int textLen = unitWrapChars[unit];
                if (unit == 2) {
                    toDraw = unitLineData[unit][0];
                }
                if (unitShownChars[unit] < unitLineData[unit][toDraw * 3 - 2] + textLen) {
                    unitShownChars[unit] = unitLineData[unit][toDraw * 3 - 2] + textLen;
                    end = false;
                } else {
                    if (toDraw != unitLineData[unit][0]) {
                        end = false;
                        unitPages[unit]++;
                        unitPositions[unit] += dialogLinesPerPage;
                        unitOffsets[unit] = unitPositions[unit] * (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing());
                    }
                }
                if (end) {
                    dialogCursor++;
                    // dialogCount is compared here as the number of dialog entries. Reaching it
                    // closes the dialog and moves both panels to (330, -110).
                    if (dialogCursor >= dialogCount) {
                        dialogCount = 0;
                        dialogRunning = false;
                        if (GameWorld.options.isEnabled()) {
                            restoreLetterbox();
                        }
                        unitTargetY[0] = 330;
                        unitTargetY[1] = -110;
                    } else {
                        initUnit();
                    }
                }
            }
        }

    }


    /**
     * Prepares the slot named by dialogUnits[dialogCursor] for the current entry and resets its
     * reveal, scroll and page state.
     */
    private static void initUnit() {
        int unitIndex = dialogUnits[dialogCursor];
        unitShownChars[unitIndex] = 0;
        unitPositions[unitIndex] = 0;
        unitOffsets[unitIndex] = 0;
        unitTextIds[unitIndex] = dialogIds[dialogCursor];
        unitPortraits[unitIndex] = dialogPortraits[dialogCursor];
        int wrapWidth = 120;
        // A negative facing means no portrait is drawn, so the text gets the wider 150 px wrap.
        // drawUnit must use the same widths, or unitWrapChars would not match the text it draws.
        if (unitPortraits[unitIndex] < 0) {
            wrapWidth = 150;
        }
        currentText = spriteSheets[116].wrapText(new StringBuffer(getText(unitTextIds[unitIndex])).toString(), wrapWidth);
        // This is the number of characters wrap inserted, used as slack when capping the reveal
        // counter.
        unitWrapChars[unitIndex] = currentText.length() - new StringBuffer(getText(unitTextIds[unitIndex])).toString().length();
        unitLineData[unitIndex] = spriteSheets[116].splitLines(new StringBuffer(getText(unitTextIds[unitIndex])).toString(), wrapWidth, false);
        unitTargetY[unitIndex] = unitShownY[unitIndex];
        int total;
        // The line data, one count plus three shorts per line, is copied into a per-unit buffer.
        // The buffer grows only when too small and is never shrunk, and it must already be
        // allocated.
        if ((total = unitLineData[unitIndex][0] * 3 + 1) > unitBuffers[unitIndex].length) {
            unitBuffers[unitIndex] = new short[total];
        }
        for (int dy = 0; dy < total; dy++) {
            unitBuffers[unitIndex][dy] = unitLineData[unitIndex][dy];
        }
        // From here unitLineData shares the buffer, so the next initUnit for this unit overwrites
        // it.
        unitLineData[unitIndex] = unitBuffers[unitIndex];
        unitPages[unitIndex] = 0;
        if (unitIndex == 2) {
            // The height of unit 2's panel covers all its lines. When it waits for keys, bonusY adds room
            // below the text, where drawUnit places keyPromptAnim.
            centerBoxHeight = centerBoxTextHeight = unitLineData[unitIndex][0] * (spriteSheets[116].getLineHeight() + spriteSheets[116].getLineSpacing());
            if (dialogWaitsForKey) {
                centerBoxHeight += bonusY;
            }
            centerBoxY = (220 - centerBoxHeight) >> 1;
        }
    }


    private static void drawUnit(int i) {
        // Unit 2 takes its height, y and clip height from the centerBox fields. The other units take
        // them from dialogPanelHeight, unitY and dialogPanelTextHeight.
        int panelH = dialogPanelHeight;
        int panelY = unitY[i];
        int clipH = dialogPanelTextHeight;
        if (i == 2) {
            panelH = centerBoxHeight;
            panelY = centerBoxY;
            clipH = centerBoxTextHeight;
        }

        if (!dialogRunning) {
            return;
        }
        // Regular panels are hidden while unit 2 is the active one, and skipped when fully off the
        // 220 px screen.
        if (i != 2 && dialogUnits[dialogCursor] != 2) {
            if (panelY + panelH > 0 && panelY < 220) {
                drawPanel(88, panelY, panelH);
            }
        }
        if (i == 2) {
            if (dialogUnits[dialogCursor] == 2) {
                drawPanel(88, panelY, panelH);
            }
        }

        if (unitTextIds[i] >= 0) {
            if (new StringBuffer(getText(unitTextIds[i])).toString() != null) {
                if (unitPortraits[i] >= 0) {
                    portraitAnim.setAnimation(unitPortraits[i], 1);
                    portraitAnim.x = 15;
                    portraitAnim.y = panelY + (dialogPanelHeight >> 1) + 10 - 20;
                    portraitAnim.draw();
                }
                int maxWidth = 120;
                int xpos = portraitTextX;
                if (unitPortraits[i] < 0) {
                    maxWidth = 150;
                    xpos = plainTextX;
                }
                // The text is rewrapped every frame with the same widths initUnit used, so the
                // reveal counter lines up with the drawn text.
                currentText = spriteSheets[116].wrapText(new StringBuffer(getText(unitTextIds[i])).toString(), maxWidth);
                spriteSheets[116].measure(currentText, null);
                // The clip limits the text to the panel's text area, so scrolled-off lines stay
                // hidden.
                setClip(screenGraphics, 0, panelY + 10 + cursorOffsetX + dialogTextOffsetY,
                        176, clipH, true);
                spriteSheets[116].setPalette(0);
                spriteSheets[116].drawSubstring(screenGraphics, currentText, xpos,
                        panelY + 10 - unitOffsets[i] + dialogTextOffsetY, 20, 0, unitShownChars[i]);
            }
        }
        // The clip is restored to the full 176 x 220 screen before keyPromptAnim and later drawing.
        setClip(screenGraphics, 0, 0, 176, 220, true);
        if (dialogWaitsForKey) {
            if (dialogUnits[dialogCursor] == i) {
                keyPromptAnim.x = 88;
                // keyPromptAnim sits 8 px below the panel's bottom edge and only shows for the active
                // unit.
                keyPromptAnim.y = panelY + panelH + 10 - 2;
                keyPromptAnim.draw();
            }
        }
    }


    /**
     * Draws a framed panel starting at the given y position with the given inner height.
     **/
    private static void drawPanel(int x, int y, int height) {
        // The fill runs from the middle of the top cap to the middle of the bottom cap, so the
        // rounded frame edges stay uncovered.
        fillRect(3, y + 5, 170, height + 10, -868786325);
        setClip(screenGraphics, 0, y, 176, 10, true);
        spriteSheets[46].drawFrame(screenGraphics, 175, 88, y, 0, 0, 0);
        y += 10;
        // Each section is clipped so that side tiles, drawn every 50 px, cannot spill past the
        // panel's inner height.
        setClip(screenGraphics, 0, y, 176, height, true);
        for (int i = 0; i < height; i += 50) {
            spriteSheets[46].drawFrame(screenGraphics, 177, 0, y + i, 0, 0, 0);
            spriteSheets[46].drawFrame(screenGraphics, 178, 176, y + i, 0, 0, 0);
        }
        y += height;
        setClip(screenGraphics, 0, y, 176, 10, true);
        spriteSheets[46].drawFrame(screenGraphics, 176, 88, y, 0, 0, 0);
        setClip(screenGraphics, 0, 0, 176, 220, true);
    }


    private static boolean isDialogActive() {
        return dialogRunning;
    }


    public static void showHint(int hint) {
        if (hint < 0) {
            return;
        }
        hintShown = true;
        hintBox.setAnimation(Animator.defaultAnimation, 1);
        // Hint n plays hintBox animation n + 14. A negative hint leaves hintShown and the
        // animation unchanged.
        hintBox.setAnimation(hint + 14, 5);

    }


    public static void resetScroll() {
        bannerX = -88;
        bannerTimer = 0;
        bannerShown = true;
    }


    private static void clearScreen() {
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 176, 220);
    }


    /**
     * transitionType is -1 when no transition runs. transitionFramesLeft counts down frames from
     * transitionFrames, and every ratio below divides by transitionFrames, so it must be nonzero
     * while a transition is active.
     */
    public static void drawFade(Graphics graphics, boolean hold, boolean reverse) {
        int total = 255;
        // The alpha scales with the frames left, or with the frames elapsed when reversed. For
        // example, with length 20 and transitionFramesLeft 5, forward gives 255 * 5 / 20 = 63 and reverse gives
        // 255 * 15 / 20 = 191.
        if (reverse) {
            total *= transitionFrames - transitionFramesLeft;
        } else {
            total *= transitionFramesLeft;
        }
        total /= transitionFrames;
        transitionFramesLeft--;
        // With hold, the fade stops at transitionFramesLeft 0, so the last alpha stays on screen and
        // transitionType is left unchanged.
        if (hold && transitionFramesLeft < 0) {
            transitionFramesLeft = 0;
        }
        if (!titleMode) {
            if (GameWorld.damageFlash > 0) {
                total /= 2;
            }
        }
        total <<= 24;
        // During a damage flash the overlay is tinted red (0xFF0000). Outside fast mode it is also
        // half as opaque.
        if (GameWorld.damageFlash > 0) {
            total |= 16711680;
        }
        // One 176 x 8 strip buffer is reused for the whole screen instead of a full-screen array.
        // With 28 strips, the last one reaches y = 224, past the 220 px height.
        if (fadePixels == null) {
            fadePixels = new int[176 * 8];
        }
        for (int s = 0; s < 176 * 8; s++) {
            fadePixels[s] = total;
        }
        for (int dy = 0; dy < 220; dy += 8) {
            drawPixels(graphics, fadePixels, 0, 176, 0, dy, 176, 8, true, true, 0, -1, true);
        }
        if (transitionFramesLeft != 0 || hold) {
            return;
        }
        transitionType = -1;
    }


    private static void drawTint(Graphics graphics, int color) {
        int alpha = 255;
        alpha *= transitionFramesLeft;
        alpha /= transitionFrames;
        // The tint is capped at alpha 204, so the scene always shows through.
        if (alpha > 204) {
            alpha = 204;
        }
        transitionFramesLeft--;
        alpha <<= 24;
        // Adding the colour works like an OR only because color stays below 2^24. A larger value
        // would carry into the alpha byte.
        alpha += color;
        if (fadePixels == null) {
            fadePixels = new int[176 * 8];
        }
        for (int i = 0; i < 176 * 8; i++) {
            fadePixels[i] = alpha;
        }
        for (int dy = 0; dy < 220; dy += 8) {
            drawPixels(graphics, fadePixels, 0, 176, 0, dy, 176, 8, true, true, 0, -1, true);
        }
        // Unlike drawFade, this ends once transitionFramesLeft reaches 0 or below, and it has no hold mode.
        if (transitionFramesLeft > 0) {
            return;
        }
        transitionType = -1;
    }


    public static boolean isTransitioning() {
        return transitionType > -1;
    }


    private static void drawTransition(Graphics graphics) {
        int progress = 0;
        switch (transitionType) {
            case 0:
                // Type 0 ends at once. Type 2 draws nothing and never ends by itself.
                transitionType = -1;
                break;
            case 3:
            case 4:
            case 14:
                if (transitionType == 4) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                // Each bar is at most 110 px, half of 220, so the top and bottom bars meet at full
                // extent. For example, with type 3, length 10 and transitionFramesLeft 4: (10 - 4) * 110 / 10 =
                // 66 px.
                int barHeight = progress * 110 / transitionFrames;
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, barHeight);
                fillRect(screenGraphics, 0, 220 - barHeight, 176, barHeight);
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    // Type 3 hands over to type 1, which keeps clearing the screen to black until
                    // something else changes transitionType.
                    if (transitionType == 3) {
                        transitionType = 1;
                    } else {
                        transitionType = -1;
                    }
                }
                break;
            case 11:
                // At the midpoint transitionFramesLeft is not decremented while flashCount > 0, so the screen
                // stays black for flashCount extra frames before the bars reopen.
                if (transitionFramesLeft == (transitionFrames >> 1) && flashCount > 0) {
                    clearScreen();
                    flashCount--;
                } else {
                    if (transitionFramesLeft > transitionFrames >> 1) {
                        // The bars close over the first half and reopen over the second. For
                        // example, with length 20 and transitionFramesLeft 15, (20 - 15) * 110 / 10 = 55 px
                        // each.
                        progress = (transitionFrames - transitionFramesLeft) * 110 / (transitionFrames >> 1);
                    } else {
                        progress = transitionFramesLeft * 110 / (transitionFrames >> 1);
                    }
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, progress);
                    fillRect(screenGraphics, 0, 220 - progress, 176, progress);
                    transitionFramesLeft--;
                    if (transitionFramesLeft == 0) {
                        transitionType = -1;
                        flashCount = 0;
                    }
                }
                break;
            case 1:
                clearScreen();
                break;
            case 2:
                break;
            case 5:
            case 6:
                drawFade(graphics, false, transitionType == 6);
                break;
            case 10:
                if (transitionType == 10) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                // Type 9 divides by transitionFrames - 1 so that its last frame, transitionFramesLeft == 1,
                // reaches the full 176 px. For example, with length 10, (10 - 1) * 176 / 9 = 176.
                // Type 10 starts full width at transitionFramesLeft == transitionFrames.
                progress = progress * 176 / (transitionFrames - (transitionType == 9 ? 1 : 0));
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, progress, 220);
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 9:
                if (transitionType == 10) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                progress = progress * 176 / (transitionFrames - (transitionType == 9 ? 1 : 0));
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, progress, 220);
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 13:
                if (transitionType == 13) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                progress = progress * 220 / (transitionFrames - (transitionType == 12 ? 1 : 0));
                // A circle of diameter 220 leaves the screen corners uncovered, so the fully
                // closed frame clears the whole screen instead of drawing the circle.
                if ((transitionType == 13 && transitionFramesLeft == transitionFrames) || (transitionType == 12 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    // A round rect whose arc sizes equal its width and height is a circle, centred
                    // on the screen at (88, 110).
                    graphics.fillRoundRect(88 - (progress >> 1), 110 - (progress >> 1), progress, progress, progress, progress);
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 12:
                if (transitionType == 13) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                progress = progress * 220 / (transitionFrames - (transitionType == 12 ? 1 : 0));
                if ((transitionType == 13 && transitionFramesLeft == transitionFrames) || (transitionType == 12 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    graphics.fillRoundRect(88 - (progress >> 1), 110 - (progress >> 1), progress, progress, progress, progress);
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 16:
                if (transitionType == 16) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                progress = progress * 176 / (transitionFrames - (transitionType == 15 ? 1 : 0));
                if ((transitionType == 16 && transitionFramesLeft == transitionFrames) || (transitionType == 15 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    for (int i = 0; i < 8; i++) {
                        screenGraphics.setColor(0);
                        if (i % 2 == 0) {
                            fillRect(screenGraphics, 0, i * 40, progress, 40);
                        } else {
                            fillRect(screenGraphics, 176 - progress, i * 40, progress, 40);
                        }
                    }
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 15:
                if (transitionType == 16) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                progress = progress * 176 / (transitionFrames - (transitionType == 15 ? 1 : 0));
                if ((transitionType == 16 && transitionFramesLeft == transitionFrames) || (transitionType == 15 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    for (int i = 0; i < 8; i++) {
                        screenGraphics.setColor(0);
                        if (i % 2 == 0) {
                            fillRect(screenGraphics, 0, i * 40, progress, 40);
                        } else {
                            fillRect(screenGraphics, 176 - progress, i * 40, progress, 40);
                        }
                    }
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 18:
                if (transitionType == 18) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                int scaledWidth = progress * 176 / (transitionFrames - (transitionType == 17 ? 1 : 0));
                int scaledHeight = progress * 220 / (transitionFrames - (transitionType == 17 ? 1 : 0));
                if ((transitionType == 18 && transitionFramesLeft == transitionFrames) || (transitionType == 17 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    // The legs are doubled so that at full extent (352 and 440) the hypotenuse
                    // passes through (176, 220), since 176/352 + 220/440 = 1. That is why the
                    // triangle just covers the screen.
                    graphics.fillTriangle(0, 0, scaledWidth << 1, 0, 0, scaledHeight << 1);
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 17:
                if (transitionType == 18) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                scaledWidth = progress * 176 / (transitionFrames - (transitionType == 17 ? 1 : 0));
                scaledHeight = progress * 220 / (transitionFrames - (transitionType == 17 ? 1 : 0));
                if ((transitionType == 18 && transitionFramesLeft == transitionFrames) || (transitionType == 17 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    graphics.fillTriangle(0, 0, scaledWidth << 1, 0, 0, scaledHeight << 1);
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 19:
                if (transitionType == 20) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                scaledWidth = progress * 176 / (transitionFrames - (transitionType == 19 ? 1 : 0));
                scaledHeight = progress * 220 / (transitionFrames - (transitionType == 19 ? 1 : 0));
                int squareWidth = scaledWidth / 6;
                int squareHeight = scaledHeight / 8;
                int col;
                int row;
                // Each growing square is at most 176/6 = 29 by 220/8 = 27 inside a 40 px cell, so
                // the grid never covers the screen by itself. The fully closed frame clears the
                // screen instead.
                if ((transitionType == 20 && transitionFramesLeft == transitionFrames) || (transitionType == 19 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    for (col = 0; col < 6; col++) {
                        for (row = 0; row < 8; row++) {
                            fillRect(screenGraphics, col * 40 + 20 - (squareWidth >> 1), row * 40 + 20 - (squareHeight >> 1), squareWidth, squareHeight);
                        }
                    }
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 20:
                if (transitionType == 20) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                scaledWidth = progress * 176 / (transitionFrames - (transitionType == 19 ? 1 : 0));
                scaledHeight = progress * 220 / (transitionFrames - (transitionType == 19 ? 1 : 0));
                squareWidth = scaledWidth / 6;
                squareHeight = scaledHeight / 8;
                int cellColumn = 0;
                int cellRow = 0;
                if ((transitionType == 20 && transitionFramesLeft == transitionFrames) || (transitionType == 19 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    for (cellColumn = 0; cellColumn < 6; cellColumn++) {
                        for (cellRow = 0; cellRow < 8; cellRow++) {
                            fillRect(screenGraphics, cellColumn * 40 + 20 - (squareWidth >> 1), cellRow * 40 + 20 - (squareHeight >> 1), squareWidth, squareHeight);
                        }
                    }
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 21:
                if (transitionType == 22) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                scaledWidth = progress * 176 / (transitionFrames - (transitionType == 21 ? 1 : 0));
                scaledHeight = progress * 220 / (transitionFrames - (transitionType == 21 ? 1 : 0));
                int halfWidth = scaledWidth >> 1;
                int halfHeight = scaledHeight >> 1;
                if ((transitionType == 22 && transitionFramesLeft == transitionFrames) || (transitionType == 21 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    // Each corner rect is half the scaled size, so the four rects meet in the
                    // centre at full extent.
                    fillRect(screenGraphics, 0, 0, halfWidth, halfHeight);
                    fillRect(screenGraphics, 176 - halfWidth, 0, halfWidth, halfHeight);
                    fillRect(screenGraphics, 0, 220 - halfHeight, halfWidth, halfHeight);
                    fillRect(screenGraphics, 176 - halfWidth, 220 - halfHeight, halfWidth, halfHeight);
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 22:
                if (transitionType == 22) {
                    progress = transitionFramesLeft;
                } else {
                    progress = transitionFrames - transitionFramesLeft;
                }
                scaledWidth = progress * 176 / (transitionFrames - (transitionType == 21 ? 1 : 0));
                scaledHeight = progress * 220 / (transitionFrames - (transitionType == 21 ? 1 : 0));
                halfWidth = scaledWidth >> 1;
                halfHeight = scaledHeight >> 1;
                if ((transitionType == 22 && transitionFramesLeft == transitionFrames) || (transitionType == 21 && transitionFramesLeft == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, halfWidth, halfHeight);
                    fillRect(screenGraphics, 176 - halfWidth, 0, halfWidth, halfHeight);
                    fillRect(screenGraphics, 0, 220 - halfHeight, halfWidth, halfHeight);
                    fillRect(screenGraphics, 176 - halfWidth, 220 - halfHeight, halfWidth, halfHeight);
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 24:
                int evenRow = 0;
                if ((transitionType == 24 && transitionFramesLeft == transitionFrames) || (transitionType == 23 && transitionFramesLeft == 0)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    // Every block reached so far is redrawn each frame. Blocks are 40 px wide.
                    // Even rows fill from the left and odd rows from the right during the first
                    // half, and the sides swap during the second half.
                    for (cellColumn = 0; cellColumn <= transitionFrames - transitionFramesLeft; cellColumn++) {
                        if (cellColumn < transitionFrames / 2) {
                            for (evenRow = 0; evenRow < 8; evenRow += 2) {
                                fillRect(screenGraphics, (cellColumn << 1) * 40, evenRow * 40, 40, 40);
                                fillRect(screenGraphics, ((transitionFrames / 2 - cellColumn << 1) - 1) * 40, (evenRow + 1) * 40, 40, 40);
                            }
                        } else {
                            for (evenRow = 0; evenRow < 8; evenRow += 2) {
                                fillRect(screenGraphics, ((cellColumn - transitionFrames / 2 << 1) + 1) * 40, evenRow * 40, 40, 40);
                                fillRect(screenGraphics, (transitionFrames - cellColumn - 1 << 1) * 40, (evenRow + 1) * 40, 40, 40);
                            }
                        }
                    }
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 23:
                evenRow = 0;
                cellColumn = 0;
                if ((transitionType == 24 && transitionFramesLeft == transitionFrames) || (transitionType == 23 && transitionFramesLeft == 0)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    for (cellColumn = 0; cellColumn <= transitionFrames - transitionFramesLeft; cellColumn++) {
                        if (cellColumn < transitionFrames / 2) {
                            for (evenRow = 0; evenRow < 8; evenRow += 2) {
                                fillRect(screenGraphics, (cellColumn << 1) * 40, evenRow * 40, 40, 40);
                                fillRect(screenGraphics, ((transitionFrames / 2 - cellColumn << 1) - 1) * 40, (evenRow + 1) * 40, 40, 40);
                            }
                        } else {
                            for (evenRow = 0; evenRow < 8; evenRow += 2) {
                                fillRect(screenGraphics, ((cellColumn - transitionFrames / 2 << 1) + 1) * 40, evenRow * 40, 40, 40);
                                fillRect(screenGraphics, (transitionFrames - cellColumn - 1 << 1) * 40, (evenRow + 1) * 40, 40, 40);
                            }
                        }
                    }
                }
                transitionFramesLeft--;
                if (transitionFramesLeft == 0) {
                    transitionType = -1;
                }
                break;
            case 25:
                drawTint(graphics, 16777215);
                break;
            case 26:
                drawTint(graphics, 16777215);
                break;
            case 28:
                drawFade(graphics, true, transitionType == 28);
                break;
            case 27:
                drawFade(graphics, true, false);
                break;
            case 29:
                // Solid white fill that never ends by itself, because transitionFramesLeft is not touched.
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 176, 220);
                break;
            case 33:
                // The tint colour runs from RGB (255, 255, 255) at transitionFramesLeft == transitionFrames
                // down to (128, 225, 246) at transitionFramesLeft == 0. The alpha comes from drawTint.
                int red = (127 * transitionFramesLeft / transitionFrames + 128 & 0xFF) << 16;
                int green = (30 * transitionFramesLeft / transitionFrames + 225 & 0xFF) << 8;
                int blue = 9 * transitionFramesLeft / transitionFrames + 246 & 0xFF;
                drawTint(graphics, red | green | blue);
                break;
            case 30:
                // This type counts transitionFramesLeft up and never resets transitionType, so it runs until
                // changed elsewhere. The overlay is drawn only every third frame.
                transitionFramesLeft++;
                if (transitionFramesLeft % 3 == 0) {
                    int bg = -1140850689;
                    if (fadePixels == null) {
                        fadePixels = new int[176 * 8];
                    }
                    for (int k = 0; k < 176 * 8; k++) {
                        fadePixels[k] = bg;
                    }
                    for (int y = 0; y < 220; y += 8) {
                        drawPixels(graphics, fadePixels, 0, 176, 0, y, 176, 8, true, true, 0, -1, true);
                    }
                }
                break;
        }
    }


    private static void handlePromotionPage(int messageId) {
        // Mode 0 opens the dialog for string 47, sets promoSeen to 1 and saves the record. The three
        // modes are checked independently.
        if (messageId == 0) {
            setSoftKeys(-1, -1, false);
            Dialog.show(new StringBuffer(getText(47)).toString(), 0);
            promoSeen = 1;
            saveRecord();
        }
        if (messageId == 1) {
            // Mode 1 passes the pressed key to the open dialog and requests state 6 when the
            // dialog reports it handled the key.
            if (Dialog.processKey(mapKeyToCommand(findJustPressedKey()))) {
                requestState(6);
                // The key is still down: its release must not choose a main-menu entry.
                clearKeyStates();
            }
        }
        if (messageId == 2) {
            Dialog.paint(screenGraphics);
        }

    }
	// Maps a key index to its command code
	private static int mapKeyToCommand(int key) {
		int command;
		switch (key) {
		case 1:
		case 8:
			command = 21;
			break;
		case 2:
		case 14:
			command = 32;
			break;
		case 3:
		case 10:
			command = 23;
			break;
		case 4:
		case 12:
			command = 24;
			break;
		case 5:
		case 11:
		case 18:
			command = 25;
			break;
		case 19:
			command = 26;
			break;
		// Key indexes without a command give 0.
		default:
			command = 0;
			break;
		}
		return command;
	}


	protected static void pauseGame() {
		if (!paused) {
			paused = true;
			Animator.pauseAll();
		}
	}


	protected final void startThread() {
		// A non-negative runState means the loop is already running, so no second thread is
		// started.
		if (runState >= 0) {
			return;
		}
		screenWidth = 176;
		screenHeight = 220;
		keyCurrent = new byte[keyCount];
		keyState = new byte[keyCount];
		long timeNow = System.currentTimeMillis();

		if (random == null) {
			random = new Random(timeNow);
		} else {
			random.setSeed(timeNow);
		}

		runState = 0;
		new Thread(this).start();
	}


	protected final void resumeGame() {
		if (paused) {
			lastTimeMillis = lastPaintTime = lastFrameTime = System.currentTimeMillis();
			paused = false;
			enterFullScreen();
			forceRedraw = true;

			if (!isRendering) {
				repaint();
			}
			clearKeyStates();
		}
	}


	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}


	private void enterFullScreen() {
		super.setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}


	public final void run() {
		try {
			enterFullScreen();
			isRendering = false;

			while (runState >= 0) {

				if (!paused) {
					repaint();
					serviceRepaints();
					// Update
					updateSounds();
					// The old screen gets message 3 before screenId changes. The new screen then
					// gets message 0 with its counters reset to zero.
					if (screenChangeRequested) {
						handleMessage(3);
						screenChangeRequested = false;
						switchingState = true;
						previousScreenId = screenId;
						screenId = nextScreenId;
						nextScreenId = -1;
					}
					if (switchingState) {
						switchingState = false;
						frameCounter = 0;
						stateTime = 0;
						handleMessage(0);
					}
					if (dialogActive) {

						int key = findReleasedKey();
						
						if ((dialogType == 1) &&
								dialogId != 28) {
							if ((key == 2) || (key == 14) || (key == 1) || (key == 8)) {
								// This toggles between 0 and 1. The value 2 hides the highlight
								// bar, as set by the soft key below.
								yesNoSelection = (yesNoSelection + 1) % 2;
								screenNeedsRedraw = true;

								playSound( 18 );
							}
						}
						if ((key == 18) || (key == 5) || (key == 11)) {
							if (((dialogId == 119) ||
									(dialogId == 111) || (dialogId == 121) ||
									(dialogId == 50) || (dialogId == 53)) &&
									(yesNoSelection == 0)) {
								playSound(17);
							} else if ((dialogId != 30) && (dialogId != 36)) {
								playSound(19);
							}
							// On screen 3, keys 11 and 5 run the handlers but do not close the
							// dialog.
							if ((screenId != 3) || ((key != 11) && (key != 5))) {
								wipeAction = 3;
								animateButtonPress(0);
								dialogConfirmed = true;
							}
						}
						if ((dialogType == 1) && dialogSoftKeyEnabled &&
								(key == 19)) {
							playSound( 17 );
							dialogConfirmed = true;
							wipeAction = 3;
							animateButtonPress(1);
							yesNoSelection = 2;
						}
						updateFade(true);
						// When the dialog has just closed, keys are cleared so the confirming
						// press does not reach the screen under it.
						if (!dialogActive) {
							clearKeyStates();
							handleMessage( 1 );
						}
					} else {
						handleMessage(1);
					}
					frameCounter++;
					stateTime += frameDelta;
					if (buttons != null && buttons[0] != null && buttons[1] != null && buttonMode != 3) {
						buttons[0].update(frameDelta);
						buttons[1].update(frameDelta);
						if (buttons[0].isFinished()) {
							// A finished first button steps back one animation index and loops.
							buttons[0].setAnimation(buttons[0].anim - 1, -1);
						}
						if (buttons[1].isFinished() || buttons[1].loopsLeft < 0) {
							if (buttonMode == 1) {
								if (screenId != 6 && screenId != 3) {
									buttons[1].setAnimation(2, -1);
								} else {
									buttons[1].setAnimation(4, -1);
								}
							}
						}
					}
					Animator.updateAll();
					forceRedraw = false;
					long timeNow = System.currentTimeMillis();
					// This keeps lastFrameTime from being ahead of the clock, so the elapsed time
					// above is never negative.
					lastFrameTime = Math.min(lastFrameTime, timeNow);
					// -1 selects frame pacing, 0 only yields, and a positive value is a fixed
					// sleep in ms.
					if (sleepOverride >= 0) {
						if (sleepOverride == 0) {
							Thread.yield();
						} else {
							Thread.sleep(sleepOverride);
						}
					} else {
						// This paces frames to frameIntervalMs. With 66 ms and 20 ms spent since
						// the last frame, it sleeps 46 ms. A frame over budget still sleeps 1 ms.
						Thread.sleep(Math.max(1L, frameIntervalMs - (timeNow - lastFrameTime)));
					}

					lastFrameTime = System.currentTimeMillis();
				} else {
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
				}
			}
		} catch (Exception e) {

			// Any exception ends the loop. Key buffers and levelTilesetIds are then dropped and the
			// MIDlet is destroyed.
			runState = -1;
		}
		keyCurrent = null;
		keyState = null;

		levelTilesetIds = null;
		System.gc();
		midlet.notifyDestroyed();
	}


	public final void paint(Graphics g) {
		screenGraphics = g;
		if (paused) {
			return;
		}
		// This guards against paint re-entering while a frame is still being drawn.
		if (isRendering) {
			return;
		}
		
		isRendering = true;

		justPressedIndex = -1;
		for (int i = 0; i < keyCount; i++) {
			// keyCurrent is the frame's snapshot for the find and isKey methods, taken before this
			// loop advances keyState.
			keyCurrent[i] = keyState[i];
			if (keyState[i] == 0) {
				continue;
			}

			// Input
			if (keyState[i] < 0) {
				keyState[i] = 0;
			} else if (keyState[i] < 126) {
				if (keyState[i] == 1) {
					justPressedIndex = i;
				}

				// Each paint a held key's count climbs by one, stopping at 126. Keys at index 18
				// and above are negated at once, so they read as pressed for one frame and as
				// released the next, even while still held.
				keyState[i]++;
				if (i >= 18) {
					keyState[i] = (byte)(-keyState[i]);
				}
			}
		}

		if (inputBlockTime > 0) {
			// The value Integer.MAX_VALUE blocks input until something resets it, because it is never
			// counted down.
			if (inputBlockTime != Integer.MAX_VALUE) {
				inputBlockTime -= frameDelta;
			}
			clearKeyStates();
		}

		long timeNow;
		lastTimeMillis = timeNow = System.currentTimeMillis();
		// The frame delta is clamped to 0..1000 ms, so a clock going backwards or a long stall
		// gives at most one second of update.
		frameDelta = (int)((timeNow - lastPaintTime));
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (frameDelta > 1000) {
			frameDelta = 1000;
		}
		lastPaintTime = lastTimeMillis;
		elapsedTotal += frameDelta;
		paintCount++;
		try {
			screenGraphics = g;
			if ((screenId != 16) && (screenId != 12) && (screenId != 13) && (screenId != 15) && (screenId != 5)
					&& (screenId != 38) && (screenId != 6) && (screenNeedsRedraw || forceRedraw)) {
				screenGraphics.setColor(0);
				fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
			}
			if (dialogActive) {
				if (screenNeedsRedraw || forceRedraw) {
					handleMessage(2);

					// Shifts bind looser than minus, so the next line is (screenWidth - clipWidth)
					// >> 1. With a width of 176 and a scale of 150, the clip is 88 wide at x 44.
					int clipWidth = screenWidth * phaseTimer / 300;
					int clipX = screenWidth - clipWidth >> 1;
					setClip(screenGraphics, clipX, 0, clipWidth, screenHeight, true);
					int textY = 115;
					int centerX = screenWidth >> 1;
					if (screenId == 3) {
						textY = (220 - popupHeight >> 1) + 20 - 5;
					} else {
						drawPanel(true);
					}
					if (dialogType == 0) {
						spriteSheets[117].drawSubstring(screenGraphics, screenText, screenWidth >> 1, textY, 3, 0,
								screenText.length());
						setClip(screenGraphics, 0, 0, 176, 220, true);
					} else if (dialogType == 1) {
						spriteSheets[117].setPalette(0);
						if (screenId != 3) {
							textY = (220 - popupHeight >> 1) + 20;
						} else {
							textY = 110;
						}
						spriteSheets[117].drawSubstring(screenGraphics, screenText, screenWidth >> 1, textY, 17, 0,
								screenText.length());
						if (screenId == 3) {
							setClip(screenGraphics, 0, 0, 176, 220, true);
						} else {
							int barHeight = Font.textHeight;
							textY += textLineCount * spriteSheets[117].getLineHeight()
									+ (textLineCount - 1) * spriteSheets[117].getLineSpacing();
							textY += 15;

							screenGraphics.setColor(16777215);
							fillTriangle(screenGraphics, (screenWidth >> 1) - 5, textY, (screenWidth >> 1) + 5, textY,
									screenWidth >> 1, textY - 5);
							spriteSheets[117].measure(new StringBuffer(getText(6)).toString(),
									null);
							textY += 20;
							if (yesNoSelection != 2) {
								// The bar is placed on the upper label for selection 1, or 22
								// lower for the second label, matching the textY step between
								// them.
								drawButtons(1, textY - (barHeight >> 1) + (yesNoSelection == 1 ? 0 : 22), 175, barHeight);
							}
							spriteSheets[117].setPalette(yesNoSelection == 1 ? 2 : 0);
							if ((dialogId == 30) || (dialogId == 36)) {
								spriteSheets[117].drawString(screenGraphics,
										new StringBuffer(getText(34)).toString(), centerX, textY,
										3);
							} else {
								spriteSheets[117].drawString(screenGraphics,
										new StringBuffer(getText(6)).toString(), centerX, textY,
										3);
							}
							textY += 22;
							spriteSheets[117].setPalette(yesNoSelection == 0 ? 2 : 0);
							if ((dialogId == 30) || (dialogId == 36)) {
								spriteSheets[117].drawString(screenGraphics,
										new StringBuffer(getText(35)).toString(), centerX, textY,
										3);
							} else {
								spriteSheets[117].drawString(screenGraphics,
										new StringBuffer(getText(7)).toString(), centerX, textY,
										3);
							}
							textY += 20;
							screenGraphics.setColor(16777215);
							fillTriangle(screenGraphics, (screenWidth >> 1) - 5, textY, (screenWidth >> 1) + 5, textY,
									screenWidth >> 1, textY + 5);
							setClip(screenGraphics, 0, 0, 176, 220, true);
						}
					} else {
						setClip(screenGraphics, 0, 0, 176, 220, true);
					}
					
					// The soft keys are replaced only while the dialog's keys are drawn,
					// then restored.
					int savedLeftSoftKey = leftSoftKey;
					int savedRightSoftKey = rightSoftKey;
					boolean savedShown = softKeysShown;
					if (dialogType == 1) {
						if (dialogSoftKeyEnabled) {
							setSoftKeys(2, 0, true);
						} else {
							setSoftKeys(-1, 0, true);
						}
					} else {
						setSoftKeys(-1, 1, true);
					}

					drawSoftKeys();
					setSoftKeys(savedRightSoftKey, savedLeftSoftKey, savedShown);
					// screenNeedsRedraw is cleared only once a button animation has finished, so the
					// dialog keeps redrawing while they play.
					if ((buttons != null) &&
							((buttons[0].isFinished()) || (buttons[1].isFinished()))) {
						screenNeedsRedraw = false;
					}
				}
			} else {
				handleMessage(2);
				drawSoftKeys();
			}
		} catch (Exception e) {
			runState = -1;
		}

		isRendering = false;
		screenGraphics = null;
	}


	protected final void keyPressed(int keyCode) {
		byte keyIndex = getKeyIndex(keyCode);
		if (keyState == null) {
			return;
		}
		// A key already held ignores repeated press events, so its count keeps rising only from
		// paint.
		if (keyState[keyIndex] > 0) {
			return;
		}
		// A release not yet consumed is dropped so the new press starts again at 1, which
		// findJustPressedKey treats as just pressed.
		if (keyState[keyIndex] < 0) {
			keyState[keyIndex] = 0;
		}
		if (keyState[keyIndex] < 126) {
			keyState[keyIndex]++;
		}
	}


	protected final void keyReleased(int keyCode) {
		byte keyIndex = getKeyIndex(keyCode);
		if (keyState == null) {
			return;
		}
		// Only a held key is negated, so its count survives as a negative value until paint clears
		// it.
		if (keyState[keyIndex] > 0) {
			keyState[keyIndex] = (byte)(-keyState[keyIndex]);
		}
	}

	private static void setKeyMapping(boolean flag, int key, int value) {
		Integer k = new Integer(key);
		// Any earlier mapping for the key is replaced.
		if (keyMap.get(k) != null) {
			keyMap.remove(k);
		}
		keyMap.put(k, new Integer(value));
	}


	private static byte getKeyIndex(int key) {
		Integer k = new Integer(key);
		if (keyMap == null) {
			return 0;
		}
		Integer i;
		// keyMap takes priority over keyMapFallback. Unknown codes map to index 0.
		if ((i = (Integer)keyMap.get(k)) != null) {
			return i.byteValue();
		}
		if ((i = (Integer)keyMapFallback.get(k)) != null) {
			return i.byteValue();
		}
		return 0;
	}

	public static void clearKeyStates() {
		if (keyCurrent == null || keyState == null) {
			return;
		}
		for (int i = 0; i < keyCount; i++) {
			keyCurrent[i] = 0;
			keyState[i] = 0;
		}
	}


	private static int findHeldKey() {
		// The scan runs from the highest index down, so the highest matching key wins.
		int i = keyCount;
		for (;;) {
			if (--i < 0) {
				break;
			}
			if (keyCurrent[i] > 0)
				return i;
		}
		return -1;
	}


	public static boolean isKeyHeld(int key) {
		// This needs keyCurrent allocated by startThread and a key below keyCount.
		if (keyCurrent[key] > 0)
			return true;
		return false;
	}


	public static int findJustPressedKey() {
		int i = keyCount;
		for (;;) {
			if (--i < 0) {
				break;
			}
			if (keyCurrent[i] == 1)
				return i;
		}
		return -1;
	}


	private static int findReleasedKey() {
		int i = keyCount;
		for (;;) {
			if (--i < 0) {
				break;
			}
			if (keyCurrent[i] < 0)
				return i;
		}
		return -1;
	}


	public static boolean isKeyJustPressed(int key) {
		if (keyCurrent[key] == 1)
			return true;
		return false;
	}

	/**
	 * screenScale 0 halves the value and 2 multiplies it by 1.5. Other scales leave it unchanged.
	 */
	public static int scaleForScreen(int value) {
		switch (screenScale) {
		case 0:
			value >>= 1;
			break;

		case 2:
			value += value >> 1;
			break;
		}
		return value;
	}


	/**
	 * screenScale 0 gives two thirds and 2 doubles.
	 */
	public static int scaleUp(int value) {
		switch (screenScale) {
		case 0:
			value *= 2;
			value /= 3;
			break;

		case 2:
			value <<= 1;
			break;
		}
		return value;
	}


	public static int scaleByThree(int value) {
		switch (screenScale) {
		case 0:
			// This falls through, so scale 0 gives value * 3 / 2 and scale 2 gives value / 2.
			value *= 3;
			// fall through

		case 2:
			value >>= 1;
			break;
		}
		return value;
	}


	public static int scaleDivide(int value) {
		switch (screenScale) {
		case 0:
			// screenScale 0 gives value * 10 / 9 and scale 2 gives value * 8 / 9.
			value *= 10;
			value /= 9;
			break;

		case 2:
			value <<= 3;
			value /= 9;
			break;
		}
		return value;
	}


	static int randomInRange(int min, int max) {
		int absn=0;
		if (max != min)
		 {
			// The result is in min..max-1. Equal bounds return max.
			absn = random.nextInt();
			if (absn < 0)
				absn = -absn;
			return min + absn % (max - min);
		}

		return max;
	}


	// Fixed-point cosine looked up in a quarter-wave table
	static int cos(int angle) {
		if (angle < 0) {
			angle = -angle;
		}
		int index;
		// The mask requires anglePeriod to be a power of two. A negative angle is mirrored first,
		// since cosine is even.
		if ((index = angle & anglePeriod - 1) <= quarterPeriod) {
			return cosTable[index];
		}
		if (index < halfPeriod) {
			int mirrored = halfPeriod - index;
			return -cosTable[mirrored];
		}
		if (index <= threeQuarterPeriod) {
			int mirrored = index - halfPeriod;
			return -cosTable[mirrored];
		}
		int mirrored = anglePeriod - index;
		return cosTable[mirrored];
	}


	// Tangent with 8 fractional bits; Integer.MAX_VALUE where the cosine is zero
	static int tan(int angle) {
		int cosValue;
		if ((cosValue = cos(angle)) == 0) {
			return Integer.MAX_VALUE;
		}
		// Sine is taken as cos(quarterPeriod - angle). The shift by 8 gives the ratio 8 fractional
		// bits.
		return (cos(quarterPeriod - angle) << 8) / cosValue;
	}


	// Binary search for the angle between low and high whose tangent reaches target
	private static int findAngleForTan(int low, int high, int target) {
		// This assumes tan rises across [low, high], so it must stay within one quadrant.
		while (low + 1 < high) {
			int middle = low + high >> 1;
			if (target > tan(middle)) {
				low = middle;
				continue;
			}
			high = middle;
		}
		if (target >= tan(high)) {
			return high;
		}
		return low;
	}


	// Angle of the vector (dx, dy), using a lazily built arctangent table
	static int angleOf(int dx, int dy) {
		if (atanTable == null) {
			atanTable = new int[atanTableSize + 1];
			for (int index = 0; index < atanTableSize + 1; index++) {
				int ratioY = index;
				int ratioX = atanTableSize;
				// Since ratioX equals atanTableSize, the target is the index itself. Entry i is
				// the first-quadrant angle whose tangent, with 8 fractional bits, reaches i. Entry
				// 256 gives tangent 1.
				atanTable[index] = atanTableSize > 0 ? ratioY > 0 ? findAngleForTan(0, quarterPeriod, ratioY * atanTableSize / ratioX) : ratioY == 0 ? 0 : findAngleForTan(threeQuarterPeriod, anglePeriod, ratioY * atanTableSize / ratioX)
						: ratioX == 0 ? ratioY > 0 ? quarterPeriod : ratioY == 0 ? 0 : threeQuarterPeriod
						: ratioY > 0 ? findAngleForTan(quarterPeriod, halfPeriod, ratioY * atanTableSize / ratioX) : ratioY == 0 ? halfPeriod : findAngleForTan(halfPeriod, threeQuarterPeriod, ratioY * atanTableSize / ratioX);
			}
		}
		if (dx == 0) {
			if (dy > 0) {
				return quarterPeriod;
			}
			if (dy == 0) {
				return 0;
			}
			return threeQuarterPeriod;
		}
		// The vector is folded into an octant so the table index, min/max scaled by atanTableSize,
		// stays within 0..256. For example, dx 10 and dy 5 give index 128.
		if (dx > 0) {
			if (dy >= 0) {
				if (dx >= dy) {
					int index = dy * atanTableSize / dx;
					return atanTable[index];
				}
				int index = dx * atanTableSize / dy;
				return quarterPeriod - atanTable[index];
			}
			int absY = -dy;
			if (dx >= absY) {
				int index = absY * atanTableSize / dx;
				return anglePeriod - atanTable[index];
			}
			int index = dx * atanTableSize / absY;
			return threeQuarterPeriod + atanTable[index];
		}
		int absX = -dx;
		if (dy >= 0) {
			if (absX >= dy) {
				int index = dy * atanTableSize / absX;
				return halfPeriod - atanTable[index];
			}
			int index = absX * atanTableSize / dy;
			return quarterPeriod + atanTable[index];
		}
		int absY = -dy;
		if (absX >= absY) {
			int index = absY * atanTableSize / absX;
			return halfPeriod + atanTable[index];
		}
		int index = absX * atanTableSize / absY;
		return threeQuarterPeriod - atanTable[index];
	}


	// Integer square root from a lookup table, shifted to fit the value's magnitude
	static int sqrt(int value) {
		// The table holds 16 times the square root of its index. Shifting the value right by 2k
		// and the result left by k - 4 keeps the index in range. For example, 1000000 >> 12 = 244,
		// the table gives about 250, and 250 << 2 is about 1000.
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						return sqrtTable[value >> 24] << 8;
					}
					return sqrtTable[value >> 22] << 7;
				}
				if (value >= 67108864) {
					return sqrtTable[value >> 20] << 6;
				}
				return sqrtTable[value >> 18] << 5;
			}
			if (value >= 1048576) {
				if (value >= 4194304) {
					return sqrtTable[value >> 16] << 4;
				}
				return sqrtTable[value >> 14] << 3;
			}
			if (value >= 262144) {
				return sqrtTable[value >> 12] << 2;
			}
			return sqrtTable[value >> 10] << 1;
		}
		if (value >= 256) {
			if (value >= 4096) {
				if (value >= 16384) {
					return sqrtTable[value >> 8];
				}
				return sqrtTable[value >> 6] >> 1;
			}
			if (value >= 1024) {
				return sqrtTable[value >> 4] >> 2;
			}
			return sqrtTable[value >> 2] >> 3;
		}
		if (value >= 0) {
			return sqrtTable[value] >> 4;
		}
		// Negative input returns 0.
		return 0;
	}


	private static int[] valueTable;

	public static int[] sharedValues;

	private static short[] shortTable;

	public static int sharedCounter;

	private static byte[] byteData;

	public static int primaryValue;

	public static int secondaryValue;

	private static int[] indexList;

	private static int[] valueList;

	private static int[] offsetList;

	private static int[] sizeList;

	private static byte[][] byteTables;

	private static int[][] intTables;

	private static byte[] rawBytes;

	private static byte[] extraBytes;

	public static int gameValue;

	private static String textValue;

	private static String secondaryText;

	private static boolean dialogSoftKeyEnabled;

	private static Font[] secondaryFonts;

	private static int[][] gridData;

	static boolean optionFlag;

	public static boolean optionEnabled;

	private static Animator activeAnimator;

	public static int modeValue;

	public static boolean statusFlag;

	public static int screenScale;

	static boolean paused;

	private static boolean isRendering;

	private static int sleepOverride = -1;

	private static long lastPaintTime;

	private static int elapsedTotal;

	private static byte[] keyCurrent;

	private static byte[] keyState;

	static int justPressedIndex;

	private static int inputBlockTime;

	private static int keyCount = 25;

	private static int atanTableSize = 256;

	private static int[] atanTable;


    private static long lastTime;


    private static int[] gamePaints;


    private static byte[][] blockData;


    private static int[] workBuffer;


    private static int[] auxBuffer;


    private static int[] tempBuffer;


    static private int streamPos;


    static private String currentPath;


    // 1 = resource, 2 = unused, 3 = byte array
    static private int sourceMode;


    private static int currentChunk;


    private static short totalEntries;


    private static short[] chunkStarts;


    private static byte[] skipBuffer;


    private static byte[] outputBuffer;


    private static short[] probabilities;


    private static byte[] compressedData;


    private static int compressedLength;


    private static int compressedPos;


    private static long rangeWidth;


    private static long rangeCode;


    // Reads one entry; entries whose header byte is 127 or more are LZMA-compressed.
    private static byte[] decompressBlock(final int blockIndex) {
        // The entry is a 13-byte LZMA header, then the range-coded data. Byte 0 is the properties
        // byte d, bytes 1-4 are not used, and bytes 5-12 hold the output size, of which only the
        // low four bytes are read.
        final int blockSize = selectChunk(blockIndex);
        byte[] result = null;
        if (compressed) {
            try {
                // One spare byte past the data is later set to 0xFF, so a final normalisation read
                // at the end stays inside the array.
                final byte[] input = new byte[blockSize + 1];
                readFully(currentStream, input, 0, blockSize);
                int outSize = 0;
                for (int n = 0; n < 4; n++) {
                    outSize += (input[5 + n] & 0xFF) << (n << 3);
                }
                // This local holds the whole properties byte d. Here d%9 (kept in contextBits) is the
                // number of literal-context bits, (d%45)/9 is the number of literal-position bits,
                // and d/45 sets posMask. For d=93: lp=0, contextBits=3, posMask=3, and
                // probCount=1846+(768<<3)=7990.
                final int props = input[0] & 0xFF;
                final int lp = (props % 45) / 9;
                final int contextBits = (props % 45) % 9;
                final int probCount = 1846 + (768 << (contextBits + lp));
                outputBuffer = new byte[outSize];
                probabilities = new short[probCount];
                compressedData = input;
                compressedLength = input.length;
                // Decoding starts after the 13-byte header; the five bytes read next prime the
                // 32-bit range code.
                compressedPos = 13;
                rangeCode = 0;
                rangeWidth = 0xFFFFFFFFL;
                compressedData[compressedLength - 1] = -1;
                for (int i = 0; i < 5; i++) {
                    rangeCode = (rangeCode << 8) | (compressedData[compressedPos++] & 0xFF);
                }
                final int probSize = probCount << 1;
                int state = 0;
                int afterMatch = 0;
                int lastByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                // Position bits select the per-position slot in the match and rep-long tables;
                // lpMask instead selects the literal table together with the top contextBits bits of the
                // previous byte.
                final int posMask = (1 << (props / 45)) - 1;
                final int lpMask = (1 << lp) - 1;
                if (probSize >= (probCount << 1)) {
                    int i;
                    for (i = 0; i < probCount; i++) {
                        // 1024 is half of the 2048 probability scale, so every bit starts out
                        // equally likely.
                        probabilities[i] = 1024;
                    }
                    while (outPos < outSize) {
                        final int posBits = outPos & posMask;
                        if (decodeBit(0 + (state << 4) + posBits) == 0) {
                            // Each literal context owns 768 probabilities: one 256-entry plain
                            // tree and two 256-entry trees chosen by the bit of the match byte.
                            final int base = 1846 + 768 * (((outPos & lpMask) << contextBits) + ((lastByte & 0xFF) >> (8 - contextBits)));
                            // Literal state update: states 0-3 drop to 0, 4-9 step back by 3,
                            // 10-11 step back by 6.
                            state = (state < 4) ? 0 : ((state < 10) ? state - 3 : state - 6);
                            // After a match the literal is decoded against the byte at distance
                            // rep0. Once a decoded bit differs from the match byte, the rest of
                            // the literal uses the plain tree.
                            if (afterMatch != 0) {
                                int matchByte = outputBuffer[outPos - rep0];
                                int sym = 1;
                                do {
                                    final int matchBit = (matchByte >> 7) & 1;
                                    matchByte <<= 1;
                                    final int bit = decodeBit(base + ((matchBit + 1) << 8) + sym);
                                    sym = (sym << 1) | bit;
                                    if (matchBit != bit) {
                                        while (sym < 256) {
                                            sym = (sym << 1) | decodeBit(base + sym);
                                        }
                                        break;
                                    }
                                } while (sym < 256);
                                lastByte = sym & 0xFF;
                                afterMatch = 0;
                            } else {
                                int sym = 1;
                                while (sym < 256) {
                                    sym = (sym << 1) | decodeBit(base + sym);
                                }
                                lastByte = sym & 0xFF;
                            }
                            outputBuffer[outPos++] = (byte) lastByte;
                        } else {
                            afterMatch = 1;
                            int matchLen;
                            // Bit at 192 chooses between a repeated distance (1) and a new
                            // distance (0).
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    // A zero here is a one-byte match at rep0 with no length
                                    // field.
                                    if (decodeBit(240 + (state << 4) + posBits) == 0) {
                                        state = (state < 7) ? 9 : 11;
                                        lastByte = outputBuffer[outPos - rep0] & 0xFF;
                                        outputBuffer[outPos++] = (byte) lastByte;
                                        continue;
                                    }
                                } else {
                                    // Reusing rep1, rep2 or rep3 moves it to the front; the
                                    // distances ahead of it shift back one place, and the ones
                                    // behind it stay where they are.
                                    int repDist;
                                    if (decodeBit(state + 216) == 0) {
                                        repDist = rep1;
                                    } else {
                                        if (decodeBit(state + 228) == 0) {
                                            repDist = rep2;
                                        } else {
                                            repDist = rep3;
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = repDist;
                                }
                                matchLen = decodeLength(1332, posBits);
                                // A state below 7 means the previous item was a literal. Those
                                // states move to 7, 8 or 9; all the others move to 10 or 11.
                                state = (state < 7) ? 8 : 11;
                            } else {
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                matchLen = decodeLength(818, posBits);
                                state = (state < 7) ? 7 : 10;
                                int distSlot;
                                // A 6-bit slot is decoded from one of four trees picked by length,
                                // capped at 3. Slots 0-3 are the distance itself.
                                if ((distSlot = decodeBitTree(432 + (((matchLen < 4) ? matchLen : 3) << 6), 6)) >= 4) {
                                    final int extra = (distSlot >> 1) - 1;
                                    // For slot 9: extra=3 and distBase=3<<3=24, so 3 reverse-coded
                                    // bits give distances 24 to 31.
                                    final int distBase = (2 | (distSlot & 1)) << extra;
                                    if (distSlot < 14) {
                                        rep0 = distBase + decodeReverseBits(distBase + 688 - distSlot - 1, extra);
                                    } else {
                                        // Slots 14 and above read extra-4 bits at fixed
                                        // probability 1/2, then 4 reverse-coded bits from the
                                        // table at 802. For slot 20: distBase=1024, 5 direct bits,
                                        // then 4 align bits.
                                        int bits = extra - 4;
                                        long width = rangeWidth;
                                        long code = rangeCode;
                                        int directBits = 0;
                                        while (bits > 0) {
                                            width = width >> 1;
                                            directBits <<= 1;
                                            if (code >= width) {
                                                code -= width;
                                                directBits |= 1;
                                            }
                                            if (width < 16777216) {
                                                width <<= 8;
                                                code = (code << 8) | (compressedData[compressedPos++] & 0xFF);
                                            }
                                            bits--;
                                        }
                                        rangeWidth = width;
                                        rangeCode = code;
                                        rep0 = distBase + (directBits << 4);
                                        rep0 += decodeReverseBits(802, 4);
                                    }
                                } else {
                                    rep0 = distSlot;
                                }
                                // Distances are stored minus one, so a decoded 0 copies the
                                // previous byte.
                                rep0++;
                            }
                            // Encoded lengths 0-271 become 2-273. The copy stops at outSize even
                            // if the match runs past it.
                            matchLen = matchLen + 2;
                            do {
                                lastByte = outputBuffer[outPos - rep0] & 0xFF;
                                outputBuffer[outPos++] = (byte) lastByte;
                            } while (--matchLen > 0 && outPos < outSize);
                        }
                    }
                }
                // The tables are dropped before the result is returned, so only outputBuffer's
                // array stays referenced.
                probabilities = null;
                compressedData = null;
                System.gc();
                // Reached only when decoding finished without an exception; it keeps bytesRead in
                // step with the stream position for the next selectChunk.
                bytesRead += blockSize;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {
            }
        } else {
            readFully(result = new byte[blockSize], 0, result.length);
        }
        return result;
    }


    private static void readChunkOffsets() {
        // Entry count of the current file. The last file ends at totalEntries, the first header
        // short, which is the total entry count.
        final int count = (currentChunk == chunkCount - 1) ? (totalEntries - chunkStarts[currentChunk]) : (chunkStarts[currentChunk + 1] - chunkStarts[currentChunk]);
        // count+1 offsets are stored so that each entry's size is the difference from the next
        // offset.
        chunkOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            // Little-endian 32-bit offsets, counted from the start of the file.
            chunkOffsets[i] = (readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | (((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
        }
    }


    final static void openResource(final String path) {
        sourceMode = 1;
        // Reopening the same path is skipped; a null path or null currentPath always forces a
        // reopen.
        if (currentPath == null || path == null || path.compareTo(currentPath) != 0) {
            resetStream();
            int i;
            currentPath = path;
            rawData = null;
            streamPos = 0;
            currentStream = openStream(currentPath);
            // File header: total entry count, chunk count, the first entry index of each chunk,
            // then the offset table of chunk 0.
            totalEntries = (short) readShort();
            chunkStarts = new short[chunkCount = (short) readShort()];
            for (i = 0; i < chunkCount; i++) {
                chunkStarts[i] = (short) readShort();
            }
            currentChunk = 0;
            readChunkOffsets();
        }
    }


    private static InputStream openStream(final String path) {
        InputStream stream = null;
        if (sourceMode == 3) {
            stream = new ByteArrayInputStream(rawData, streamPos, rawData.length - streamPos);
        } else if (sourceMode != 2) {
            if (sourceMode == 1) {
                stream = GameCanvas.class.getResourceAsStream(path);
            }
        }
        return stream;
    }


    private static void resetStream() {
        closeCurrentStream();
        if (sourceMode == 3) {
            rawData = null;
        }
        System.gc();
    }


    private static final void closeCurrentStream() {
        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (Exception e) {
            }
            currentStream = null;
        }
        bytesRead = 0;
    }


    // Positions the stream at the given entry and returns its size without the header byte.
    private static int selectChunk(final int index) {
        // Entries are spread over the files path, path.1, path.2 and so on. The search runs from
        // the last chunk down to find the file whose first entry index is not above index.
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0; --chunk) {
            if (chunkStarts[chunk] <= index) {
                break;
            }
        }
        if (currentChunk != chunk) {
            currentChunk = chunk;
            resetStream();
            if (currentChunk == 0) {
                // currentPath is cleared so openResource rereads the header instead of returning
                // early.
                final String oldPath = currentPath;
                currentPath = null;
                openResource(oldPath);
            } else {
                // Chunk files other than 0 start directly with their offset table.
                currentStream = openStream(currentPath + "." + currentChunk);
                readChunkOffsets();
            }
        } else if (currentStream == null) {
            if (currentChunk == 0) {
                final String oldPath = currentPath;
                currentPath = null;
                openResource(oldPath);
            } else {
                currentStream = openStream(currentPath + "." + currentChunk);
            }
        }
        final int offsetIndex = index - chunkStarts[currentChunk];
        final int offset = chunkOffsets[offsetIndex];
        int size = chunkOffsets[offsetIndex + 1] - chunkOffsets[offsetIndex];
        int target = offset;
        // bytesRead is the stream position. Forward moves skip the difference; a backward move
        // reopens the file and skips from 0. For chunk 0 this reopen does not reread the header,
        // since the offsets already count its bytes.
        if (bytesRead != target) {
            if (bytesRead > target) {
                closeCurrentStream();
                if (currentChunk == 0) {
                    currentStream = openStream(currentPath);
                } else {
                    currentStream = openStream(currentPath + "." + currentChunk);
                }
            } else {
                target -= bytesRead;
            }
            skipBytes(target);
        }
        compressed = false;
        // Empty entries have no header byte and are always treated as uncompressed.
        if (size > 0) {
            headerByte = readByte() & 0xFF;
            if (headerByte >= 127) {
                headerByte -= 127;
                compressed = true;
            }
            --size;
        }
        return size;
    }


    final static byte[] readBlock(final int index) {
        return decompressBlock(index);
    }


    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        // Mode 3 counts the skipped bytes here. The other modes read through a 256-byte scratch
        // buffer, and readFully counts those bytes.
        if (sourceMode == 3) {
            bytesRead += count;
            try {
                while (count > 0) {
                    count -= currentStream.skip(count);
                }
            } catch (Exception e) {
            }
        } else {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (count > 256) {
                readFully(skipBuffer, 0, 256);
                count -= 256;
            }
            if (count > 0) {
                readFully(skipBuffer, 0, count);
            }
        }
    }


    private static int readByte() {
        int value = 0;
        try {
            value = currentStream.read();
        } catch (Exception e) {
        }
        // Every call advances bytesRead by one, even when nothing was read, so the position
        // bookkeeping stays in step with the calls.
        ++bytesRead;
        return value;
    }


    private static int readShort() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }


    private static int readFully(final byte[] buffer, final int offset, final int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                final int read = currentStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        // The full requested length is counted whatever read returned.
        bytesRead += length;
        return length;
    }


    private static int bytesCounted;


    private static Object readObject(final int index) {
        Object value;
        // This call reads the header byte and sets compressed. For a compressed entry,
        // decompressBlock selects the entry again: the stream is already one byte past the offset,
        // so it is reopened and skipped.
        selectChunk(index);
        bytesCounted = 0;
        if (compressed) {
            value = readValue(new ByteArrayInputStream(decompressBlock(index)));
        } else {
            value = readValue(currentStream);
            // readValue reads currentStream directly, not through readByte, so its bytes are
            // counted in bytesCounted and added here.
            bytesRead += bytesCounted;
        }
        return value;
    }


    private static byte[] bankIndexTable;


    private static byte[][] stringTable;


    @SuppressWarnings("unused")
    private static void loadStrings(final String path) {
        // The table is loaded only once. Format: a one-byte count, then per entry a one-byte
        // length and the bytes, so there are at most 255 entries of up to 255 bytes each.
        if (stringTable == null) {
            // The entry stream is restored afterwards, so loading the table does not lose the
            // current entry position.
            final InputStream savedStream = currentStream;
            currentStream = openStream(path);
            int i = readByte();
            stringTable = new byte[i][];
            for (i = 0; i < stringTable.length; i++) {
                final int size = readByte();
                stringTable[i] = new byte[size];
                readFully(stringTable[i], 0, size);
            }
            try {
                currentStream.close();
            } catch (Exception e) {
            }
            currentStream = savedStream;
        }
    }


    static String getString(final int index) {
        // Indices past the table give an empty string, as do bytes that fail to decode.
        if (index >= stringTable.length) {
            return "";
        }
        try {
            return new String(stringTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }


    private static int decodeBit(final int bitIndex) {
        // Probabilities use an 11-bit scale, where 2048 means certain. Each decoded bit moves the
        // probability 1/32 of the way toward the observed value.
        final long bound = (rangeWidth >> 11) * probabilities[bitIndex];
        if (rangeCode < bound) {
            rangeWidth = bound;
            probabilities[bitIndex] += (2048 - probabilities[bitIndex]) >> 5;
            // Renormalise once the range falls below 2^24, keeping at least 24 bits of precision.
            if (rangeWidth < 16777216) {
                rangeCode = (rangeCode << 8) | (compressedData[compressedPos++] & 0xFF);
                rangeWidth <<= 8;
            }
            return 0;
        }
        rangeWidth -= bound;
        rangeCode -= bound;
        probabilities[bitIndex] -= probabilities[bitIndex] >> 5;
        if (rangeWidth < 16777216) {
            rangeCode = (rangeCode << 8) | (compressedData[compressedPos++] & 0xFF);
            rangeWidth <<= 8;
        }
        return 1;
    }


    /**
     * Bit-tree decode, most significant bit first. The tree index starts at 1, and the leading 1
     * is removed at the end; for 3 bits the result is 0-7.
     */
    private static int decodeBitTree(final int baseIndex, final int numBits) {
        int value = 1;
        for (int i = numBits; i > 0; --i) {
            value = (value << 1) + decodeBit(baseIndex + value);
        }
        return value - (1 << numBits);
    }


    /**
     * Lengths come in three bands: 0-7 and 8-15 use per-position 3-bit trees, and 16-271 use a
     * shared 8-bit tree.
     */
    private static int decodeLength(final int baseIndex, final int posBits) {
        if (decodeBit(baseIndex) == 0) {
            return decodeBitTree(baseIndex + 2 + (posBits << 3), 3);
        }
        if (decodeBit(baseIndex + 1) == 0) {
            return 8 + decodeBitTree(baseIndex + 130 + (posBits << 3), 3);
        }
        return 16 + decodeBitTree(baseIndex + 258, 8);
    }


    /**
     * Like the bit-tree decode, but the first decoded bit is the least significant.
     */
    private static int decodeReverseBits(final int baseIndex, final int numBits) {
        int m = 1;
        int value = 0;
        for (int i = 0; i < numBits; ++i) {
            final int bit = decodeBit(baseIndex + m);
            m = (m << 1) + bit;
            value |= bit << i;
        }
        return value;
    }


    static final int getClipX(final Graphics g, final boolean z) {
        return g.getClipX();
    }


    static final int getClipY(final Graphics g, final boolean z) {
        return g.getClipY();
    }


    static final int getClipWidth(final Graphics g, final boolean z) {
        return g.getClipWidth();
    }


    static final int getClipHeight(final Graphics g, final boolean z) {
        return g.getClipHeight();
    }


    static final void setClip(final Graphics g, final int x, final int y, final int width, final int height, final boolean z) {
        g.setClip(x, y, width, height);
    }


    static final void drawLine(final Graphics g, final int x1, final int y1, final int x2, final int y2) {
        g.drawLine(x1, y1, x2, y2);
    }


    static final void fillRect(final Graphics g, final int x, final int y, final int width, final int height) {
        g.fillRect(x, y, width, height);
    }


    static final void drawRect(final Graphics g, final int x, final int y, final int width, final int height) {
        g.drawRect(x, y, width, height);
    }


    static final void drawRoundRect(final Graphics g, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }


    static final void fillRoundRect(final Graphics g, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }


    static final void fillArc(final Graphics g, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }


    static final void drawArc(final Graphics g, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }


    // Clips the source region to the image and draws it untransformed at (destX, destY).
    static final void drawImageRegion(final Image src, int x, int y, int width, int height, final int transform, final int destX, final int destY, final int anchor) {
        // The source rectangle is trimmed to the image bounds; nothing is drawn if it ends up
        // empty. The transform and anchor arguments are ignored: the region is always drawn
        // untransformed and anchored top-left (20).
        if (x < 0) {
            width += x;
            x = 0;
        }
        if ((x + width) >= src.getWidth()) {
            width += src.getWidth() - (x + width);
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if ((y + height) >= src.getHeight()) {
            height += src.getHeight() - (y + height);
        }
        if (height > 0 && width > 0) {
            try {
                screenGraphics.drawRegion(src, x, y, width, height, 0, destX, destY, 20);
            } catch (Exception e) {
            }
        }
    }


    static final void fillTriangle(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        // The edges are stroked as well as filled, so the drawn triangle includes its outline
        // pixels.
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }


    static final void drawPixels(final Graphics g, int[] rgbData, final int offset, int scanlength, final int x, final int y, int width, int height, final boolean processAlpha, final boolean reserved, final int transform, final int anchor, final boolean reservedExtra) {
        int translateX, translateY;
        int savedHeight;
        savedHeight = 0;
        if (transform != 0) {
            // With bit 4 set, width and height swap for the transformed pixel data, and the scan
            // length follows the new width.
            if ((transform & 4) != 0) {
                savedHeight = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgbData = Font.transformRgb(rgbData, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedHeight;
            }
        }
        translateX = g.getTranslateX();
        translateY = g.getTranslateY();
        // The translation is removed and added back to the coordinates, so the pixels land where
        // the current translation would put them; it is restored afterwards.
        g.translate(-translateX, -translateY);
        // The emulator's drawRGB neither clips nor blends alpha (a phone's does both), so the
        // pixels are drawn as an RGB image, which does.
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(rgbData, offset + row * scanlength, rgb, row * width, width);
        }
        g.drawImage(Image.createRGBImage(rgb, width, height, processAlpha), x + translateX, y + translateY, Graphics.TOP | Graphics.LEFT);
        g.translate(translateX, translateY);
    }


    static public final void getImagePixels(final Image image, final int[] rgbData, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }


    static short readLittleEndianShort(final byte[] buffer, final int offset) {
        int value = buffer[offset] & 0xFF;
        value |= (buffer[offset + 1] & 0xFF) << 8;
        return (short) value;
    }


    // Reads a typed array; nested array types are read recursively.
    @SuppressWarnings("unused")
    private static Object readValue(final InputStream stream) {
        Object value = null;
        try {
            // Header byte: the high nibble is the element width or nesting kind, bit 3 selects a
            // 16-bit length instead of an 8-bit one, and the low 3 bits are the array type.
            final int header = readUnsignedByte(stream);
            final int kind = header >> 4;
            final int type = header & 0x07;
            int length;
            if ((header & 8) != 0) {
                length = readUnsignedShort(stream);
            } else {
                length = readUnsignedByte(stream);
            }
            switch (type) {
            case 0: {
                final byte[] arr = new byte[length];
                for (int i = 0; i < length; i++) {
                    arr[i] = (byte) readUnsignedByte(stream);
                }
                value = arr;
                break;
            }
            case 1: {
                final short[] arr = new short[length];
                if (kind == 0) {
                    for (int i = 0; i < length; i++) {
                        // Kind 0 stores shorts as single bytes, which are sign-extended.
                        arr[i] = (byte) readUnsignedByte(stream);
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        arr[i] = (short) readUnsignedShort(stream);
                    }
                }
                value = arr;
                break;
            }
            case 2: {
                final int[] arr = new int[length];
                if (kind == 0) {
                    for (int i = 0; i < length; i++) {
                        arr[i] = (byte) readUnsignedByte(stream);
                    }
                } else if (kind == 1) {
                    for (int i = 0; i < length; i++) {
                        arr[i] = (short) readUnsignedShort(stream);
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        arr[i] = readInt(stream);
                    }
                }
                value = arr;
                break;
            }
            default: {
                // Types 3 and above are arrays of arrays whose element type is type&3; kind 2
                // gives two levels, any other kind three. Each element is read as a nested value.
                switch (type & 0x3) {
                case 0:
                    if (kind == 2) {
                        value = new byte[length][];
                    } else {
                        value = new byte[length][][];
                    }
                    break;
                case 1:
                    if (kind == 2) {
                        value = new short[length][];
                    } else {
                        value = new short[length][][];
                    }
                    break;
                default:
                    if (kind == 2) {
                        value = new int[length][];
                    } else {
                        value = new int[length][][];
                    }
                    break;
                }
                final Object[] arr = (Object[]) value;
                for (int i = 0; i < length; i++) {
                    arr[i] = readValue(stream);
                }
                break;
            }
            }
        } catch (Exception e) {
        }
        return value;
    }


    private static int readUnsignedByte(final InputStream stream) throws IOException {
        final int value = stream.read();
        // Only bytes that were actually read are counted; end of stream returns -1 uncounted.
        if (value >= 0) {
            bytesCounted++;
        }
        return value;
    }


    private static int readUnsignedShort(final InputStream stream) throws IOException {
        int value = readUnsignedByte(stream) & 0xff;
        value |= (readUnsignedByte(stream) & 0xff) << 8;
        return value;
    }


    private static int readInt(final InputStream stream) throws IOException {
        int value = readUnsignedByte(stream) & 0xff;
        value |= (readUnsignedByte(stream) & 0xff) << 8;
        value |= (readUnsignedByte(stream) & 0xff) << 16;
        value |= (readUnsignedByte(stream) & 0xff) << 24;
        return value;
    }

    static boolean alphaBlend;

    private static int layoutHeight;

    private static int layoutWidth;

    // Active effect flags, one bit per effect slot
    private static int activeFlags;

    static int flagBits;

    private static int[] dataTable;

    private static int[] indexTable;

    private static int[] offsetTable;

    private static byte[][] resourceBlocks;

    private static byte[] resourceBuffer;

    static int auxValue;

    private static int[] slotTable;

    static int selectedIndex;

    private static int[] workTable;

    private static byte currentMode;

    private static int[] chunkSlots;

    private static byte[][] chunkData;

    private static int[] chunkStringCount;

    private static int[][] chunkStringOffsets;

    private static String[][] stringCache;

    private static int currentTile;

    private static int[] tileColors;

    private static int[][] tilePixels;

    private static Image[] tileImages;


    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int n = 0;
        // data is always stored from the start of the buffer
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                n = stream.read(buffer, pos, remaining);
                remaining -= n;
                pos += n;
            }
        } catch (Exception ex) {
        }
        // bytesCounted grows by the requested length, whatever was actually read.
        bytesCounted += length;
        return length;
    }


    static final int grayscalePixel(int pixel) {
        // Grey is taken from the red channel alone, and alpha is kept: 0x80123456 becomes
        // 0x80121212.
        int gray = pixel >> 16 & 0xff & 0xff;

        return pixel & 0xff000000 | (gray << 16 | gray << 8 | gray);
    }


    /**
     * Reads a byte chunk number, an int string count, that many end offsets, then the string
     * bytes, and returns the chunk number. It returns 0 if reading fails before the first byte
     * arrives.
     */
    private static int readChunk(InputStream is) {
        int index = 0;

        try {
            index = readUnsignedByte(is);


            chunkStringCount[index] = readInt(is);
            // The count is capped at 1024 because a string id has only 10 bits for the position;
            // any offsets past the cap stay unread in the stream.
            if (chunkStringCount[index] > 1024) {
                chunkStringCount[index] = 1024;
            }

            // The table has count + 1 entries and entry 0 stays 0, so string i spans offsets[i] up
            // to offsets[i + 1] and the first string starts at byte 0.
            chunkStringOffsets[index] = new int[chunkStringCount[index] + 1];

            for (int i = 1; i < chunkStringCount[index] + 1; i++) {
                chunkStringOffsets[index][i] = readInt(is);
            }

            // The last offset is the end of the last string, which is the size of the whole chunk
            // body.
            chunkData[index] = new byte[chunkStringOffsets[index][chunkStringCount[index]]];
            readFully(is, chunkData[index], 0, chunkData[index].length);
        } catch (Exception ex) {
        }

        return index;
    }


    private static void loadStrings(String filename, int index) {
        // Releasing first means loading the same index again drops the old strings before the new
        // ones are read.
        releaseChunk(index);

        openResource(filename);
        selectChunk(index);

        // Storage is created on first use with 32 slots, so index must be 0 to 31. A slot of -1
        // means nothing is loaded there.
        if (chunkSlots == null) {
            chunkSlots = new int[32];

            for (int i = 0; i < 32; i++) {
                chunkSlots[i] = -1;
            }

            chunkData = new byte[32][];
            chunkStringOffsets = new int[32][];
            chunkStringCount = new int[32];
            stringCache = new String[32][];
        }

        if (compressed) {
            ByteArrayInputStream bais = new ByteArrayInputStream(decompressBlock(index));
            chunkSlots[index] = readChunk(bais);
        } else {
            chunkSlots[index] = readChunk(currentStream);
        }

        resetStream();
        // Another entry may have filled the same chunk before: its cached strings go.
        stringCache[chunkSlots[index]] = null;
        buildStringCache(chunkSlots[index]);
    }


    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int charCount = 0;
        int pos = offset;
        int limit = offset + length;

        while (pos < limit) {
            // The three-byte test comes before the two-byte one because a 1110xxxx lead byte also
            // passes the 110xxxxx mask. The char array is sized by the byte count, since every
            // char takes at least one byte.
            if ((bytes[pos] & 128) == 0) {
                //0xxx-xxxx

                chars[charCount++] = (char) bytes[pos++];
            } else if ((bytes[pos] & 224) == 224 && pos + 2 < limit && (bytes[pos + 1] & 192) == 128 && (bytes[pos + 2] & 192) == 128) {
                //1110-xxxx 10-xxxxxx 10-xxxxxx

                chars[charCount++] = (char) ((bytes[pos] & 15) << 12 | (bytes[pos + 1] & 63) << 6 | bytes[pos + 2] & 63);
                pos += 3;
            } else if ((bytes[pos] & 192) == 192 && pos + 1 < limit && (bytes[pos + 1] & 192) == 128) {
                //110x-xxxx 10-xxxxxx

                chars[charCount++] = (char) ((bytes[pos] & 31) << 6 | bytes[pos + 1] & 63);
                pos += 2;
            } else {
                // A stray continuation byte, a bad follow-on byte or a sequence cut off at the end
                // makes the whole string "", not just that character.
                return "";
            }
        }

        return new String(chars, 0, charCount);
    }


    static String getText(int index) {
        // A string id packs the chunk number above bit 10 and the string's position in its low 10
        // bits, so id 2051 means chunk 2, string 3.
        int chunk = index >> 10;
        int stringIndex = index & 1023; //x&1023 == x%1024

        if (stringCache != null && stringCache[chunk] != null) {
            return stringCache[chunk][stringIndex];
        } else {
            try {
                int length = 0;
                // A zero-length slot yields null, not "". UTF-8 goes through decodeUtf8, and every
                // other encoding goes through the String constructor.
                if ((length = chunkStringOffsets[chunk][stringIndex + 1] - chunkStringOffsets[chunk][stringIndex]) == 0) {
                    return null;
                } else return !encoding.equals("UTF-8") ? new String(chunkData[chunk], chunkStringOffsets[chunk][stringIndex], length, encoding) : decodeUtf8(chunkData[chunk], chunkStringOffsets[chunk][stringIndex], length);
            } catch (Exception ex) {
                return null;
            }
        }
    }


    private static void buildStringCache(int chunk) {
        if (chunkStringCount[chunk] == 0) {
            return;
        }

        String[] cache = new String[chunkStringCount[chunk]];

        for (int i = 0; i < chunkStringCount[chunk]; i++) {
            cache[i] = getText(i + (chunk << 10));
        }

        // The cache is stored only after the loop so that getText above still decodes from the
        // raw bytes. Once it is stored, the bytes and offsets can be dropped.
        stringCache[chunk] = cache;
        chunkStringOffsets[chunk] = null;
        chunkData[chunk] = null;
        // Hints that the released raw bytes can be reclaimed now.
        System.gc();
    }


    private static void releaseChunk(int index) {
        if (chunkSlots == null) {
            return;
        }

        int c;
        if ((c = chunkSlots[index]) == -1) {
            return;
        }

        if (stringCache[c] != null) {
            for (int i = 0; i < chunkStringCount[c]; i++) {
                stringCache[c][i] = null;
            }

            stringCache[c] = null;
        }

        chunkStringOffsets[c] = null;
        chunkData[c] = null;
        chunkStringCount[c] = 0;
        chunkSlots[index] = -1;
    }


    /**
     * Each %s followed by one digit n is replaced by parameters[n], so "A %s1" with {"x", "y"}
     * gives "A y". parameters must cover every digit used. Any other '%' is kept as written.
     */
    private static String formatMessage(String message, String[] parameters) {
        String text = "";
        int textStart = 0;
        int argIndex;

        if (message.indexOf('%') < 0) {
            return message;
        }

        int i;
        i = 0;

        do {
            // A '%' as the last character, or no further '%', ends the scan and copies the rest as
            // is.
            if ((i = message.indexOf('%', i)) < 0 || i == message.length() - 1) {
                text = text + message.substring(textStart);
                i = -1;
                continue;
            }

            if (message.charAt(i + 1) != 's') {
                ++i;
                continue;
            }
            argIndex = -1;
            if (i + 2 < message.length()) {
                argIndex = message.charAt(i + 2) - 48;
            }

            if (argIndex < 0 || argIndex > 9) { //the argument index is a single digit 0-9
                ++i;
                continue;
            }

            text = text + message.substring(textStart, i);
            text += parameters[argIndex];
            // Skips the three characters of %sN.
            textStart = i + 3;
            i = textStart;
        } while (i >= 0);

        return text;
    }


    private static void closeStore() {
        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }

        recordStore = null;
    }


    private static void openStore(String name) throws RecordStoreException {
        // The store is created if it does not exist.
        recordStore = RecordStore.openRecordStore(name, true);
    }


    private static byte[] loadRecordData(String name) {
        return readRecord(name, null);
    }


    private static byte[] readRecord(String recordName, byte[] oldDataBinary) {
        byte[] data = null;

        try {
            openStore(recordName);

            if (recordStore.getNumRecords() > 0) {
                // Only record id 1 is used, so each store holds one record. The store is closed on
                // both the success and failure paths.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException re) {
            data = null;
        }

        closeStore();
        return data;
    }


    private static void writeRecord(String recordName, byte[] data, int mode, int length, byte[] newDataBinary) {
        try {
            openStore(recordName);

            // Overwrites record 1 when it exists, otherwise adds it. Store errors are ignored.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException re) {
        }

        closeStore();
    }


    public static void prepareFillTile(int color) {
        if (tileColors == null) {
            tileColors = new int[1];
            tilePixels = new int[1][];
            tileImages = new Image[1];
        }

        int found = -1;
        for (int i = 0; i < tileColors.length; i++) {
            if (tileColors[i] == color) {
                found = i;
                break;
            }
        }

        int slot = found;
        // Only one colour is cached, so a new colour overwrites slot 0.
        if (found == -1 || tileImages == null) {
            currentTile++;
            slot = 0;
            tileColors[slot] = color;
            // When Font.sharedPixels is set, its first 2500 entries are overwritten with the
            // colour. It must hold at least 2500 ints.
            tilePixels[slot] = Font.sharedPixels;
            if (tilePixels[slot] == null) {
                tilePixels[slot] = new int[2500];
            }

            // 50x50 tile filled with a single colour
            int i = 2500;
            while (i > 0) {
                i--;
                tilePixels[slot][i] = color;
            }

            tileImages[slot] = Image.createRGBImage(tilePixels[slot], 50, 50, true);
        }
        currentTile = slot;
    }


    public static void fillTiled(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Intersects the rectangle with the current clip. A 100x100 rectangle at 0,0 under a 50x50
        // clip at 20,30 leaves 20,30 and 50x50.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;

        if (visibleWidth > 0 && visibleHeight > 0) {
            // Tiles step by 50 and the last column or row can reach past right or bottom. The clip
            // is narrowed to the visible area for drawing, then the old clip is restored.
            setClip(graphics, left, top, visibleWidth, visibleHeight, true);
            int right = visibleWidth + left;
            int bottom = visibleHeight + top;

            for (int tileX = left; tileX < right; tileX += 50) {
                for (int tileY = top; tileY < bottom; tileY += 50) {
                    Image image = tileImages[currentTile];
                    try {
                        graphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception ex) {
                    }
                }
            }

            setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);
        }
    }


    static void drawAlphaRect(Graphics graphics, int x, int y, int width, int height, int argb) {
        int alpha = argb >>> 24;
        int rgb = argb & 0xffffff;
        // The top edge starts at x + 1 so the corner at x,y is drawn only by the left edge.
        drawGradientLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }


    private static final void addPixels(int[] source, int sourceRow, int sourceColumn, int sourceRowStride, int[] target, int rowStart, int rowStep, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int targetIndex = 0;
        int alphaBits = (alpha & 0xFF) << 24;

        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int sourceIndex = sourceRow + sourceColumn;

            // The target is written in order from index 0. A negative columnStep reads each source
            // row backwards.
            for (int column = lastColumn; column >= 0; column--) {
                int pixel = source[sourceIndex];
                int targetPixel = target[targetIndex];

                // Each channel is masked before adding, so a sum can spill above its own field. It
                // is clamped before being combined: red 0xC00000 + 0x800000 is held at 0xFF0000.
                int r = (pixel & 0xFF0000) + (targetPixel & 0xFF0000);
                if (r > 0xFF0000) {
                    r = 0xFF0000;
                }

                int g = (pixel & 0xFF00) + (targetPixel & 0xFF00);
                if (g > 0xFF00) {
                    g = 0xFF00;
                }

                int b = (pixel & 0xFF) + (targetPixel & 0xFF);
                if (b > 255) {
                    b = 255;
                }

                target[targetIndex] = alphaBits | r | g | b;
                sourceIndex += columnStep;
                ++targetIndex;
            }

            sourceRow += sourceRowStride;
        }
    }


    private static final void multiplyPixels(int[] source, int sourceRow, int sourceColumn, int sourceRowStride, int[] target, int rowStart, int rowStep, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int targetIndex = 0;
        int alphaBits = (alpha & 0xFF) << 24;

        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int sourceIndex = sourceRow + sourceColumn;

            for (int column = lastColumn; column >= 0; column--) {
                int pixel = source[sourceIndex];
                int targetPixel = target[targetIndex];

                int r = pixel >> 16 & 255;
                int g = pixel >> 8 & 255;
                int b = pixel & 255;
                int r1 = targetPixel >> 16 & 255;
                int g1 = targetPixel >> 8 & 255;
                int b1 = targetPixel & 255;

                // Channels are combined as r * r1 / 64 + r1, then clamped. For example r = 128 and
                // r1 = 100 give 200 + 100 = 300, which becomes 255.
                r = (r * r1 >> 6) + r1;
                if (r > 255) {
                    r = 255;
                }

                g = (g * g1 >> 6) + g1;
                if (g > 255) {
                    g = 255;
                }

                b = (b * b1 >> 6) + b1;
                if (b > 255) {
                    b = 255;
                }

                target[targetIndex] = alphaBits | r << 16 | g << 8 | b;
                sourceIndex += columnStep;
                ++targetIndex;
            }

            sourceRow += sourceRowStride;
        }
    }


    private static final int[] shadePixels(int[] source, int[] target, int count, int colorLevel, int alpha, boolean transparency, boolean scaleAlpha) {
        int i = count;
        int pixel = 0;
        int value = 0;

        if (alpha < 0) {
            if (colorLevel <= 0) {
                while (i != 0) {
                    --i;
                    pixel = source[i];
                    value = pixel >> 16 & 255;

                    target[i] = pixel & 0xFFFF0000 | value << 8 | value;
                }
            } else if (colorLevel < 255) {
                while (i != 0) {
                    --i;
                    pixel = source[i];
                    value = pixel >> 16 & 255;

                    target[i] = pixel & 0xFFFF0000;
                    // Green and blue move from red towards their own value by colorLevel / 256. At
                    // level 128, red 100 and green 200 give green 150.
                    target[i] |= (value + (((pixel >> 8 & 255) - value) * colorLevel >> 8) & 255) << 8;
                    target[i] |= value + (((pixel & 255) - value) * colorLevel >> 8) & 255;
                }
            } else {
                // At level 255 or above, the source array itself is returned, so the caller gets
                // no copy.
                target = source;
            }
        } else {
            alphaBlend = true;

            if (scaleAlpha) {
                while (i != 0) {
                    --i;
                    pixel = source[i];
                    value = pixel >> 16 & 255;

                    // Scales the source alpha by alpha / 256, so alpha 200 at factor 128 becomes
                    // 100. The colour becomes grey taken from red.
                    target[i] = ((pixel >>> 24) * alpha >> 8 & 255) << 24 | value << 16 | value << 8 | value;
                }
            } else if (transparency) {
                // alpha must be 0 to 255 to fit the top byte. Any pixel whose red and blue are
                // both 255 is keyed out, whatever its green.
                int alphaBits = alpha << 24;

                while (i != 0) {
                    --i;
                    pixel = source[i];

                    // magenta is the transparent colour key
                    if ((pixel & 0xFF00FF) != 0xFF00FF) {
                        value = pixel >> 16 & 255;

                        target[i] = alphaBits | value << 16 | value << 8 | value;
                    } else {
                        target[i] = 0;
                    }
                }
            } else {
                int alphaBits = alpha << 24;

                while (i != 0) {
                    --i;
                    pixel = source[i];
                    value = pixel >> 16 & 255;

                    target[i] = alphaBits | value << 16 | value << 8 | value;
                }
            }
        }

        return target;
    }


    private static final int[] fadePixels(int[] source, int[] target, int pixelCount, int level, boolean transparency, boolean scaleAlpha) {
        // level is clamped to 0 to 255 and becomes the alpha byte for the other two modes.
        int clampedLevel = level < 0 ? 0 : level > 255 ? 255 : level;
        clampedLevel &= 255;
        int alphaBits = clampedLevel << 24;

        if (scaleAlpha) {
            while (pixelCount > 0) {
                --pixelCount;

                if ((source[pixelCount] >>> 24) != 0) {
                    // Existing alpha is scaled by level / 256, so 200 at level 128 becomes 100. Fully
                    // transparent pixels stay 0.
                    target[pixelCount] = (source[pixelCount] >>> 24) * clampedLevel >> 8 & 255;
                    target[pixelCount] <<= 24;
                    target[pixelCount] = target[pixelCount] & 0xFF000000 | source[pixelCount] & 0xFFFFFF;
                } else {
                    target[pixelCount] = 0;
                }
            }
        } else if (transparency) {
            while (pixelCount > 0) {
                --pixelCount;

                if ((source[pixelCount] & 0xFF000000) != 0) {
                    target[pixelCount] = source[pixelCount] & 0xFFFFFF | alphaBits;
                } else {
                    target[pixelCount] = 0;
                }
            }
        } else {
            while (pixelCount > 0) {
                --pixelCount;

                target[pixelCount] = source[pixelCount] & 0xFFFFFF | alphaBits;
            }
        }

        alphaBlend = true;
        return target;
    }


    // Draws the source pixels, then fills the target with a band of colour whose
    // alpha falls off with the distance from the band's centre.
    private static final int[] drawGauge(Graphics g, int[] source, int[] target, int x, int y, int width, int height, boolean useSourceAlpha) {
        // Needs initLayouts to have run, because effectParams[10] holds the band position, width,
        // colour, on flag and shift in entries 1 to 5.
        int fadePositionTmp = effectParams[10][1];
        int fadeWidthTmp = effectParams[10][2];
        int fadeColorTmp = effectParams[10][3] & 16777215;
        int fadeShiftTmp = effectParams[10][5];
        int fadeMaxTmp = (1 << fadeShiftTmp) - 1;
        int pixelIndex = 0;
        boolean fadeEnabledTmp = effectParams[10][4] != 0;

        if (fadeEnabledTmp) {
            // When the band is on, the position is taken relative to x and moved back half a
            // width, so it marks the band's left edge. Only columns strictly inside that edge and
            // the right edge get colour.
            fadePositionTmp = fadePositionTmp - x;
            fadePositionTmp += -(fadeWidthTmp >> 1);
        }

        drawPixels(g, source, 0, width, x, y, width, height, true);

        if (!useSourceAlpha) {
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int intensity = 0;

                    if (column > fadePositionTmp && column < fadePositionTmp + fadeWidthTmp && (source[pixelIndex] & 0xFF000000) != 0) {
                        int distance = column - (fadePositionTmp + (fadeWidthTmp >> 1));
                        if (distance < 0) {
                            distance = -distance;
                        }
                        // With shift 8 the peak is 255. For width 20 and distance 5 this gives 255
                        // - 1279 / 10 = 128, and at distance 0 it gives 255 - (-1 / 10) = 255.
                        intensity = fadeMaxTmp - ((distance << fadeShiftTmp) - 1) / (fadeWidthTmp >> 1);
                    }

                    target[pixelIndex] = (255 & intensity) << 24 | fadeColorTmp;
                    ++pixelIndex;
                }
            }
        } else {
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int intensity = 0;

                    if (column > fadePositionTmp && column < fadePositionTmp + fadeWidthTmp && (source[pixelIndex] & 0xFF000000) != 0) {
                        int distance = column - (fadePositionTmp + (fadeWidthTmp >> 1));
                        if (distance < 0) {
                            distance = -distance;
                        }
                        // Same falloff without the -1, so width 20 and distance 5 give 255 - 1280
                        // / 10 = 127. That is then scaled by the source alpha: alpha 200 gives 200
                        // * 127 >> 8 = 99.
                        intensity = fadeMaxTmp - (distance << fadeShiftTmp) / (fadeWidthTmp >> 1);
                    }

                    int alpha = source[pixelIndex] >>> 24;
                    alpha = alpha * intensity >> 8;
                    alpha &= 255;

                    target[pixelIndex] = alpha << 24 | fadeColorTmp;
                    ++pixelIndex;
                }
            }
        }

        alphaBlend = true;
        return target;
    }


    private static final int[] fillPixels(int[] source, int[] target, int pixelCount, int value) {
        while (pixelCount > 0) {
            --pixelCount;

            // Every pixel with any alpha takes value; fully transparent pixels are copied
            // unchanged.
            if ((source[pixelCount] & 0xFF000000) != 0) {
                target[pixelCount] = value;
            } else {
                target[pixelCount] = source[pixelCount];
            }
        }

        // Blending is needed only when the fill colour is not fully opaque.
        if ((value & 0xFF000000) != 0xFF000000) {
            alphaBlend = true;
        }


        return target;
    }


    private static final void drawPixels(Graphics g, int[] src, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        drawPixels(g, src, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
    }


    static final void initLayouts() {
        GameCanvas.flagBits = 0;
        GameCanvas.layoutWidth = screenWidth;
        GameCanvas.layoutHeight = screenHeight;
        GameCanvas.effectParams = new int[18][];

        GameCanvas.effectParams[0] = new int[5];
        resetSlot(0);
        GameCanvas.effectParams[1] = new int[6];
        resetSlot(1);
        GameCanvas.effectParams[9] = new int[3];
        resetSlot(9);
        GameCanvas.effectParams[10] = new int[6];
        resetSlot(10);
        GameCanvas.effectParams[11] = new int[20];
        resetSlot(11);
        GameCanvas.effectParams[12] = new int[2];
        resetSlot(12);
        GameCanvas.effectParams[13] = new int[5];
        resetSlot(13);
        GameCanvas.effectParams[14] = new int[1];
        resetSlot(14);
        GameCanvas.effectParams[5] = new int[1];
        resetSlot(5);
        GameCanvas.effectParams[6] = new int[1];
        resetSlot(6);
        GameCanvas.activeFlags = 0;
        // The flag is set last, so it is true only after every slot has been allocated and reset.
        // Slots 2 to 4, 7, 8 and 15 to 17 stay null.
        initialized = true;
    }

	
	private static int[] buffer;

	
	static int lastWidth;

	static int lastHeight;

	static int scaledWidth;

	static int scaledHeight;

	
	/**
	 * Restores default parameters for one slot. Slots 15 and 17, and any slot not listed, keep
	 * their values. A mode of -1 in [n][0] of slots 9, 10, 12 and 13 is neither 1 nor 2, so the
	 * caller's blend argument decides.
	 */
	private static void resetSlot(int slot) 
	{
	    switch (slot) {
	      case 17:
	        return;
	      case 16:
	        effectParams[16][0] = 0;
	        return;
	      case 14:
	        // Opaque black, 0xFF000000, as the fill value.
	        effectParams[14][0] = -1 << 24;
	        return;
	      case 13:
	        // 100 percent on both axes with the uniform value at its per-axis sentinel. The
	        // negative alphaLevel makes scaling take the plain copy path.
	        effectParams[13][1] = 100;
	        effectParams[13][2] = -1;
	        effectParams[13][0] = -1;
	        effectParams[13][3] = 100;
	        effectParams[13][4] = 100;
	        return;
	      case 12:
	        effectParams[12][1] = 255;
	        effectParams[12][0] = -1;
	        return;
	      case 11:
	        effectParams[11][0] = 172;
	        effectParams[11][1] = 104;
	        effectParams[11][2] = 2;
	        effectParams[11][3] = 0;
	        effectParams[11][4] = 0;
	        effectParams[11][5] = 0;
	        effectParams[11][6] = 256;
	        effectParams[11][7] = 512;
	        effectParams[11][8] = 4;
	        effectParams[11][9] = 4;
	        effectParams[11][10] = 16;
	        effectParams[11][11] = 112;
	        effectParams[11][12] = 64;
	        effectParams[11][13] = 72;
	        effectParams[11][14] = 3;
	        return;
	      case 10:
	        effectParams[10][1] = 0;
	        effectParams[10][2] = 40;
	        effectParams[10][3] = 16777215;
	        effectParams[10][4] = 0;
	        effectParams[10][5] = 8;
	        effectParams[10][0] = -1;
	        return;
	      case 9:
	        effectParams[9][1] = -1;
	        effectParams[9][0] = -1;
	        effectParams[9][2] = 0;
	        return;
	      case 6:
	        effectParams[6][0] = 255;
	        return;
	      case 5:
	        effectParams[5][0] = 255;
	        return;
	      case 1:
	        effectParams[1][3] = 250;
	        return;
	      case 0:
	        effectParams[0][4] = 250;
	        return;
	      case 15:
	        return;
	      default:
	        break;
	    }
	}

	
	/**
	 * The shift takes index modulo 32.
	 */
	static final void setFlag(int index, boolean flag) {
	    flagBits |= 1 << index;
	    if ((1 << index & 2559) != 0) {
	      flagBits &= -2560 | 1 << index;
	    }
	    // Bits 0 to 4 are also tracked in activeFlags.
	    if ((1 << index & 31) != 0) {
	      activeFlags |= 1 << index;
	    }
	  }

	
	static final void clearFlag(int index, boolean flag) {
	    // Clearing slot 0 while [0][3] is not 3 leaves the bit set and only raises [0][3] to at
	    // least 2.
	    if (index == 0 && effectParams[0][3] != 3) {
	      if (effectParams[0][3] < 2) {
	        effectParams[0][3] = 2;
	      }
	    } else {
	      flagBits &= (1 << index ^ 0xFFFFFFFF);
	      if ((1 << index & 31) != 0) {
	        activeFlags &= (1 << index ^ 0xFFFFFFFF);
	      }
	    }
	  }

	
	  static final int getTargetWidth() {
	    int n = effectParams[13][1]; 
	    // Any uniform value other than 100 in [13][1] wins over the per-axis values in [13][3] and
	    // [13][4]. 100 means per-axis.
	    return  n != 100 ?  n :  effectParams[13][3];
	  }


	  static final int getTargetHeight() {
	    int n = effectParams[13][1]; 
	    return  n != 100 ?  n :  effectParams[13][4];
	  }


	  static final void setTargetSize(int size) {
	    // All three are written so both getters agree whichever branch they take.
	    effectParams[13][1] = size;
	    effectParams[13][3] = size;
	    effectParams[13][4] = size;
	  }


	  	  
	  static final int[] drawWithEffects(Graphics g, int[] src, int x, int y, int width, int height, int flags, boolean transparency, boolean blend, boolean doDraw)
	  {
	    // alphaBlend mirrors transparency here; drawLayer overwrites it from its alpha.
	    alphaBlend = transparency;
	    
	    lastWidth = width;
	    lastHeight = height;
	    scaledWidth = width;
	    scaledHeight = height;
	    
	    // Mask 0x5600 covers 0x200, 0x400, 0x1000 and 0x4000. For those effects the image is
	    // transformed first, and rotation bit 4 swaps width and height. Scaling, 0x2000, is
	    // outside the mask and transforms on its own.
	    if ((flagBits & 0x5600) != 0) 
	    {
	      if ((flags & 0x4) != 0) 
	      {
	        lastWidth = height;
	        lastHeight = width;
	        width = lastWidth;
	        height = lastHeight;
	      }
	      src = Font.transformRgb(src, width, height, flags, null);
	    }
	    int[] result = Font.workBuffer(src, width, height);
	    
	    // ============================================================
	    // Scaling (flag 0x2000)
	    // ============================================================
	    if ((flagBits & 0x2000) != 0) 
	    {
	      // 1 forces fixed alpha, 2 forces source alpha, anything else defers to blend.
	      int alphaMode = effectParams[13][0];
	      boolean useSrcAlpha = (alphaMode == 1) ? false : (alphaMode == 2 ? true : blend);
	      
	      int percentW = getTargetWidth();
	      int percentH = getTargetHeight();
	      int alphaLevel = effectParams[13][2];
	      
	      int mirrorFlags = flags;
	      // Horizontal mirror, bit 1, is left to the sampling loops below unless rotation bit 4 is
	      // set. In that case transform applies every flag and sampling does not mirror.
	      int transFlags = mirrorFlags & ~1;
	      if ((mirrorFlags & 0x4) != 0) 
	      {
	        transFlags = mirrorFlags;
	        mirrorFlags = 0;
	      }
	      if (transFlags != 0) 
	      {
	        if ((transFlags & 0x4) != 0) 
	        {
	          lastWidth = height;
	          lastHeight = width;
	          width = lastWidth;
	          height = lastHeight;
	        }
	        src = Font.transformRgb(src, width, height, transFlags, null);
	        result = Font.workBuffer(src, width, height);
	      }
	      
	      // Target size in percent, rounded up
	      int dstW = width * percentW / 100 + ((width * percentW) % 100 != 0 ? 1 : 0);
	      // Same rounding as dstW: width 10 at 33 percent is 330/100 = 3 with remainder 30, so 4.
	      int dstH = height * percentH / 100 + ((height * percentH) % 100 != 0 ? 1 : 0);
	      
	      scaledWidth = dstW;
	      scaledHeight = dstH;
	      // scaledWidth and scaledHeight keep the unclipped size even when nothing is drawn.
	      if (dstW <= 0 || dstH <= 0) {
	        return null;
	      }
	      
	      int[] outBuf = result;
	      int[] inBuf = src;
	      
	      // 8.8 fixed point source steps
	      int scaleX = (width << 8) / dstW;
	      // Width 10 scaled to 4 gives scaleX (10<<8)/4 = 640, that is 2.5 source pixels per
	      // output pixel.
	      int scaleY = (height << 8) / dstH;
	      
	      int clipLeft = g.getClipX();
	      int clipTop = g.getClipY();
	      int clipW = g.getClipWidth();
	      int clipH = g.getClipHeight();
	      
	      int fullW = dstW;
	      int leftStart = 0;   
	      int clipRight = dstW;
	      int topStart = 0;    
	      
	      // After clipping, leftStart is the first visible column and clipRight one past the last,
	      // both in unclipped output columns. topStart is the first visible row.
	      if (x < clipLeft) 
	      {
	        int cutLeft = clipLeft - x;
	        dstW -= cutLeft;
	        if (dstW <= 0) {
	          return null;
	        }
	        leftStart = cutLeft;
	        x = clipLeft;
	      }
	      if (y < clipTop) 
	      {
	        int cutTop = clipTop - y;
	        dstH -= cutTop;
	        if (dstH <= 0) {
	          return null;
	        }
	        topStart = cutTop;
	        y = clipTop;
	      }
	      if (x + dstW > clipLeft + clipW) 
	      {
	        dstW = clipLeft + clipW - x;
	        if (dstW <= 0) {
	          return null;
	        }
	        clipRight = leftStart + dstW;
	      }
	      if (y + dstH > clipTop + clipH) 
	      {
	        dstH = clipTop + clipH - y;
	        if (dstH <= 0) {
	          return null;
	        }
	      }
	      
	      // Rows that fit into the output buffer at once
	      int blockRows = outBuf.length / dstW;
	      // An output buffer shorter than one clipped row draws nothing.
	      if (blockRows <= 0) {
	        return null;
	      }
	      
	      int rowsLeft = blockRows;
	      int dy = y;
	      int pixelIdx = 0;

	      // A negative alphaLevel selects the plain copy. Otherwise its low byte, or in the source
	      // alpha path the whole value, sets alpha.
	      if (alphaLevel < 0) 
	      {
	        // Plain copy, filled from the last row upwards
	        int blockSize = blockRows * dstW;
	        int srcStart;
	        int srcStep;
	        // Columns are written right to left. So the unmirrored start is the source of column
	        // clipRight-1 stepping back, and the mirrored start is the source of column
	        // fullW-clipRight stepping forward.
	        if ((mirrorFlags & 1) != 0) 
	        {
	          srcStart = (fullW - clipRight) * scaleX;
	          srcStep = scaleX;
	        } 
	        else 
	        {
	          srcStart = (clipRight - 1) * scaleX;
	          srcStep = -scaleX;
	        }
	        // Rows are filled bottom up, so the first strip flushed is the remainder at the bottom
	        // and every later strip is full. For dstH 10 and blockRows 4, strips of 2, 4 and 4
	        // rows are drawn at y+8, y+4 and y. The last flush lands exactly on row 0, so no tail
	        // flush follows this loop.
	        int rowsInBlock = dstH - dstH / blockRows * blockRows;
	        if (rowsInBlock == 0) {
	          rowsInBlock = blockRows;
	        }
	        int blockH = rowsInBlock;
	        int outPos = rowsInBlock * dstW;
	        int blockY = y + dstH - rowsInBlock;
	        int row = dstH;
	        int srcY = (dstH + topStart) * scaleY;
	        while (--row >= 0) 
	        {
	          srcY -= scaleY;
	          // srcPos carries the row offset in 8.8 as well, so source row times width times 256
	          // must stay below 2^31.
	          int srcPos = ((srcY >> 8) * width << 8) + srcStart;
	          int col = clipRight;
	          while (--col >= leftStart) 
	          {
	            outPos--;
	            outBuf[outPos] = inBuf[srcPos >> 8];
	            srcPos += srcStep;
	          }
	          if (--rowsInBlock == 0) 
	          {
	            if (doDraw) {
	              // The plain path passes transparency as the last argument, whereas the alpha paths
	              // always pass true.
	              drawPixels(g, outBuf, 0, dstW, x, blockY, dstW, blockH, transparency);
	            }
	            blockH = blockRows;
	            blockY -= blockRows;
	            rowsInBlock = blockRows;
	            outPos = blockSize;
	          }
	        }
	      } 
	      else 
	      {
	        int startX;
	        int stepX;
	        if ((mirrorFlags & 1) != 0) 
	        {
	          startX = (fullW - leftStart - 1) * scaleX;
	          stepX = -scaleX;
	        } 
	        else 
	        {
	          startX = leftStart * scaleX;
	          stepX = scaleX;
	        }

	        if (!useSrcAlpha && !transparency) 
	        {
	          // Fixed alpha for every pixel
	          int fixedAlpha = (alphaLevel & 0xFF) << 24;
	          int row = 0;
	          int srcY = topStart * scaleY;
	          while (row < dstH) 
	          {
	            int rowBase = (srcY >> 8) * width;
	            int col = 0;
	            int srcX = startX;
	            while (col < dstW) 
	            {
	              outBuf[pixelIdx++] = fixedAlpha | inBuf[rowBase + (srcX >> 8)] & 16777215;
	              col++;
	              srcX += stepX;
	            }
	            if (--rowsLeft == 0) 
	            {
	              if (doDraw) {
	                drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows, true);
	              }
	              dy += blockRows;
	              rowsLeft = blockRows;
	              pixelIdx = 0;
	            }
	            row++;
	            srcY += scaleY;
	          }
	        } 
	        else if (!useSrcAlpha && transparency) 
	        {
	          // Fixed alpha, black and magenta pixels become transparent
	          int fixedAlpha = (alphaLevel & 0xFF) << 24;
	          int row = 0;
	          int srcY = topStart * scaleY;
	          while (row < dstH) 
	          {
	            int rowBase = (srcY >> 8) * width;
	            int col = 0;
	            int srcX = startX;
	            while (col < dstW) 
	            {
	              int colValue = inBuf[rowBase + (srcX >> 8)] & 16777215;
	              if (colValue != 16711935 && colValue != 0) 
	              {
	                outBuf[pixelIdx++] = fixedAlpha | colValue;
	              } 
	              else 
	              {
	                outBuf[pixelIdx++] = 0;
	              }
	              col++;
	              srcX += stepX;
	            }
	            if (--rowsLeft == 0) 
	            {
	              if (doDraw) {
	                drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows, true);
	              }
	              dy += blockRows;
	              rowsLeft = blockRows;
	              pixelIdx = 0;
	            }
	            row++;
	            srcY += scaleY;
	          }
	        } 
	        else 
	        {
	          // Source alpha scaled by the configured alpha
	          int row = 0;
	          int srcY = topStart * scaleY;
	          while (row < dstH) 
	          {
	            int rowBase = (srcY >> 8) * width;
	            int col = 0;
	            int srcX = startX;
	            while (col < dstW) 
	            {
	              int idx = rowBase + (srcX >> 8);
	              int srcAlpha = inBuf[idx] >>> 24;
	              // alphaLevel acts as a factor out of 256: source alpha 255 with 128 gives 127.
	              // Keep it within 0 to 256, or the product wraps through the & 255.
	              int colA = ((srcAlpha * alphaLevel >> 8) & 255) << 24;
	              outBuf[pixelIdx++] = colA | inBuf[idx] & 16777215;
	              col++;
	              srcX += stepX;
	            }
	            if (--rowsLeft == 0) 
	            {
	              if (doDraw) {
	                drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows, true);
	              }
	              dy += blockRows;
	              rowsLeft = blockRows;
	              pixelIdx = 0;
	            }
	            row++;
	            srcY += scaleY;
	          }
	        }
	        
	        // Draws the final partial strip. The alpha paths fill top down, so the remainder
	        // comes last.
	        if (doDraw && rowsLeft != blockRows) {
	          drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows - rowsLeft, true);
	        }
	      }

	      if (doDraw) 
	      {
	        return null;
	      } else {
	        return outBuf;
	      }
	    }
	    
	    // Bits 0x10000 and 0x20000 switch off the remaining effects. Only the first matching
	    // effect below runs, in the order listed.
	    if ((flagBits & 0x20000) == 0 && (flagBits & 0x10000) == 0) 
	    {
	      // fadePixels (0x1000)
	      if ((flagBits & 0x1000) != 0) {
	        int mode = effectParams[12][0];
	        return fadePixels(src, result, width * height, effectParams[12][1], transparency,
	                          mode == 1 ? false : (mode == 2 ? true : blend));
	      }
	      
	      // shadePixels (0x200)
	      if ((flagBits & 0x200) != 0) {
	        int mode = effectParams[9][0];
	        return shadePixels(src, result, width * height, effectParams[9][2],
	                           effectParams[9][1], transparency,
	                           mode == 1 ? false : (mode == 2 ? true : blend));
	      }
	      
	      // drawGauge (0x400)
	      if ((flagBits & 0x400) != 0) {
	        int mode = effectParams[10][0];
	        return drawGauge(g, src, result, x, y, width, height,
	                         mode == 1 ? false : (mode == 2 ? true : blend));
	      }
	      
	      // drawLayer mode 0x20
	      if ((flagBits & 0x20) != 0) {
	        return drawLayer(g, src, result, x, y, width, height, flags, flagBits & 480, effectParams[5][0], 0, true);
	      }
	      
	      // drawLayer mode 0x40
	      if ((flagBits & 0x40) != 0) {
	        return drawLayer(g, src, result, x, y, width, height, flags, flagBits & 480, effectParams[6][0], 0, true);
	      }
	      
	      // fillPixels (0x4000), only when 0x80 and 0x100 are off
	      if ((flagBits & 0x80) == 0 && (flagBits & 0x100) == 0 && (flagBits & 0x4000) != 0) {
	        return fillPixels(src, result, width * height, effectParams[14][0]);
	      }
	    }
	    
	    return null;
	  }

	  
	 static final int[] drawLayer(Graphics g, int[] src, int[] dst, int srcX, int srcY, int width, int height, int mode, int flags, int alpha, int overlayMode, boolean clip)
	  {
	    int clipX = g.getClipX();
	    int clipY = g.getClipY();
	    int clipW = g.getClipWidth();
	    int clipH = g.getClipHeight();
	    
	    int startX = 0;
	    int startY = 0;
	    
	    int rectW = 0;
	    int rectH = 0;
	    
	    // Rotated by 90 degrees: swap width and height
	    if ((mode & 0x4) != 0) 
	    {
	      int tmp = height;
	      height = width;
	      width = tmp;
	    }
	    
	    rectW = width;
	    rectH = height;
	    
	    // Clip to the current clip rectangle
	    if (srcY + rectH > clipY + clipH) 
	    {
	      rectH = clipY + clipH - srcY;
	    }
	    if (srcX + rectW > clipX + clipW) 
	    {
	      rectW = clipX + clipW - srcX;
	    }
	    // startX and startY become the offsets of the visible part inside the full-size layout.
	    if (srcX < clipX) 
	    {
	      startX = clipX - srcX;
	      rectW -= startX;
	      srcX += startX;
	    }
	    if (srcY < clipY) 
	    {
	      startY = clipY - srcY;
	      rectH -= startY;
	      srcY += startY;
	    }
	    
	    if (width <= 0 || rectW <= 0) 
	    {
	      return src;
	    }
	    
	    if (height <= 0 || rectH <= 0) 
	    {
	      return src;
	    }
	    
	    // Move the clipped rows to their place in the full-size layout
	    if (rectW != width || rectH != height) 
	    {
	      int sourceIndex;
	      for (sourceIndex = rectH - 1; sourceIndex >= 0; sourceIndex--) 
	      {
	        int sourceOffset = sourceIndex * rectW;
	        int destinationOffset = (startY + sourceIndex) * width + startX;
	        System.arraycopy(dst, sourceOffset, dst, destinationOffset, rectW);
	      }
	    }
	    
	    // Walk the source in the order given by the mirror/rotate mode
	    int startRow, endRow, rowStep, lastCol, colStep, startCol, base, baseStep;
	    
	    // With rotation each output row walks one source column, stepping by height per pixel. Bit
	    // 1 reverses the row order and bit 2 the column direction. Without rotation bit 2 flips
	    // rows and bit 1 flips columns.
	    if ((mode & 0x4) != 0) 
	    {
	      startRow = 0;
	      endRow = height;
	      rowStep = 1;
	      if ((mode & 0x1) != 0) 
	      {
	        startRow = height - 1;
	        endRow = -1;
	        rowStep = -1;
	      }
	      
	      lastCol = width - 1;
	      colStep = -height;
	      startCol = (width - 1) * height;
	      if ((mode & 0x2) != 0) 
	      {
	        colStep = height;
	        startCol = 0;
	      }
	      
	      baseStep = rowStep;
	      base = startRow;
	    } 
	    else 
	    {
	      startRow = 0;
	      endRow = height;
	      rowStep = 1;
	      if ((mode & 0x2) != 0) 
	      {
	        startRow = height - 1;
	        endRow = -1;
	        rowStep = -1;
	      }
	      
	      lastCol = width - 1;
	      colStep = 1;
	      startCol = 0;
	      if ((mode & 0x1) != 0) 
	      {
	        colStep = -1;
	        startCol = width - 1;
	      }
	      
	      baseStep = rowStep * width;
	      base = startRow * width;
	    }
	    
	    // Apply each blend selected in flags
	    if ((flags & 0x20) != 0) 
	    {
	      addPixels(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha);
	    }
	    if ((flags & 0x40) != 0) 
	    {
	      multiplyPixels(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha);
	    }
	    if ((flags & 0x80) != 0) 
	    {
	      overlayBlend(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha, overlayMode);
	    }
	    if ((flags & 0x100) != 0) 
	    {
	      colorDodgeBlend(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha);
	    }
	    
	    // These hold the post-rotation size. The early returns above leave them and alphaBlend
	    // unchanged.
	    lastWidth = width;
	    lastHeight = height;
	    // Any alpha below 255 marks the output as needing blending.
	    alphaBlend = (alpha < 255);
	    
	    return dst;
	  }


	  // Overlay blend, used for flag 0x80. overlayMode 0 picks the source as base layer, else the destination.
	  private static final void overlayBlend(int[] src, int base, int startCol, int baseStep, int[] dst, int startRow,
	                             int rowStep, int endRow, int lastCol, int colStep, int alpha, int overlayMode)
	  {
	    // Per channel, a base below 128 gives 2*a*b/256, otherwise 255 - 2*(255-a)*(255-b)/256.
	    // Base 64 with 200 gives 12800>>7 = 100; base 200 with 100 gives 255 - (8525>>7) = 189.
	    // alpha must be 0 to 255 because it is shifted into the top byte unmasked.
	    int a = 0;

	    if (overlayMode == 0) 
	    {
	      for (int row = startRow; row != endRow; row += rowStep) 
	      {
	        int k = base + startCol;
	        for (int j = lastCol; j >= 0; j--) 
	        {
	          int p = dst[a];
	          int q = src[k];
	          int pr = p >> 16 & 255;
	          int pg = p >> 8 & 255;
	          int pb = p & 255;
	          int qr = q >> 16 & 255;
	          int qg = q >> 8 & 255;
	          int qb = q & 255;
	          int r, g, b;

	          if (qr < 128) 
	          {
	            r = qr * pr >> 7;
	          } 
	          else 
	          {
	            r = 255 - ((255 - qr) * (255 - pr) >> 7);
	          }
	          if (qg < 128) 
	          {
	            g = qg * pg >> 7;
	          } 
	          else 
	          {
	            g = 255 - ((255 - qg) * (255 - pg) >> 7);
	          }
	          if (qb < 128) 
	          {
	            b = qb * pb >> 7;
	          } 
	          else 
	          {
	            b = 255 - ((255 - qb) * (255 - pb) >> 7);
	          }

	          dst[a] = (alpha << 24) | (r << 16) | (g << 8) | b;

	          k += colStep;
	          a++;
	        }
	        base += baseStep;
	      }
	      return;
	    }

	    for (int row = startRow; row != endRow; row += rowStep) 
	    {
	      int k = base + startCol;
	      for (int j = lastCol; j >= 0; j--) 
	      {
	        int q = src[k];
	        int p = dst[a];
	        int qr = q >> 16 & 255;
	        int qg = q >> 8 & 255;
	        int qb = q & 255;
	        int pr = p >> 16 & 255;
	        int pg = p >> 8 & 255;
	        int pb = p & 255;
	        int r, g, b;

	        if (pr < 128) 
	        {
	          r = pr * qr >> 7;
	        } 
	        else 
	        {
	          r = 255 - ((255 - pr) * (255 - qr) >> 7);
	        }
	        if (pg < 128) 
	        {
	          g = pg * qg >> 7;
	        } 
	        else 
	        {
	          g = 255 - ((255 - pg) * (255 - qg) >> 7);
	        }
	        if (pb < 128) 
	        {
	          b = pb * qb >> 7;
	        } 
	        else 
	        {
	          b = 255 - ((255 - pb) * (255 - qb) >> 7);
	        }

	        dst[a] = (alpha << 24) | (r << 16) | (g << 8) | b;

	        k += colStep;
	        a++;
	      }
	      base += baseStep;
	    }
	  }


	  // Color dodge blend, used for flag 0x100
	  private static final void colorDodgeBlend(int[] src, int base, int startCol, int baseStep, int[] dst, int startRow,
	                               int rowStep, int endRow, int lastCol, int colStep, int alpha)
	  {
	    // Each channel is p*256/(255-q), clamped to 255. q of 255 goes straight to 255, so the
	    // divisor never reaches 0. p 50 with q 155 gives 12800/100 = 128; p 100 gives 256, clamped
	    // to 255.
	    int a = 0;

	    for (int row = startRow; row != endRow; row += rowStep) 
	    {
	      int k = base + startCol;
	      for (int j = lastCol; j >= 0; j--) 
	      {
	        int p = dst[a];
	        int q = src[k];

	        int pr = p >> 16 & 255;
	        int pg = p >> 8 & 255;
	        int pb = p & 255;
	        int qr = q >> 16 & 255;
	        int qg = q >> 8 & 255;
	        int qb = q & 255;
	        int r, g, b;

	        if (qr == 255) 
	        {
	          r = 255;
	        } 
	        else 
	        {
	          r = (pr << 8) / (255 - qr);
	          if (r > 255) 
	          {
	            r = 255;
	          }
	        }
	        if (qg == 255) 
	        {
	          g = 255;
	        } 
	        else 
	        {
	          g = (pg << 8) / (255 - qg);
	          if (g > 255) 
	          {
	            g = 255;
	          }
	        }
	        if (qb == 255) 
	        {
	          b = 255;
	        } 
	        else 
	        {
	          b = (pb << 8) / (255 - qb);
	          if (b > 255) 
	          {
	            b = 255;
	          }
	        }

	        dst[a] = (alpha << 24) | (r << 16) | (g << 8) | b;

	        k += colStep;
	        a++;
	      }
	      base += baseStep;
	    }
	  }
  // Fills a rectangle with a linear RGB gradient running in the given direction.
  public static void fillGradient(Graphics g, int x, int y, int w, int h, int color0, int color1, int dir) {
    int r0 = (color0 >> 16) & 0xff, g0 = (color0 >> 8) & 0xff, b0 = color0 & 0xff;
    int r1 = (color1 >> 16) & 0xff, g1 = (color1 >> 8) & 0xff, b1 = color1 & 0xff;
    final int dR = r1 - r0, dG = g1 - g0, dB = b1 - b0;
    int newColor;
    int x_max = x + w - 1, y_max = y + h - 1, fr = r0 << 16, fg = g0 << 16, fb = b0 << 16;

    switch (dir) {
      // Each case puts color1 on the edge named by dir; LEFT starts color0 at the right edge.
      case Graphics.LEFT: {
        int steps = x_max - x;
        // Colors step in 16.16 fixed point so fractional increments accumulate. steps is w - 1, so
        // w must be at least 2 or this divides by zero. For example, red 255 to 0 over w = 5 gives
        // -63.75 per column: 255, 191, 127, 63, 0.
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps;
        for (; x_max >= x; x_max--) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x_max, y, x_max, y_max);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
      case Graphics.RIGHT: {
        int steps = x_max - x;
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps, x0 = x;
        for (; x0 <= x_max; x0++) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x0, y, x0, y_max);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
      case Graphics.TOP: {
        // steps is h - 1, so h must be at least 2.
        int steps = y_max - y;
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps;
        for (; y_max >= y; y_max--) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x, y_max, x_max, y_max);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
      case Graphics.BOTTOM: {
        int steps = y_max - y;
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps, y0 = y;
        for (; y0 <= y_max; y0++) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x, y0, x_max, y0);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
    }
  }


  // Draws an ARGB gradient into the shared pixel buffer and blits it to the screen in strips.
  private static void fillGradientStrips(int x, int y, int w, int h,
                                         int color_up_left, int color_down_right, int dir) {
    int total_pixel = w;
    int total_paint = h;
    if (dir == Graphics.TOP || dir == Graphics.BOTTOM) {
      total_pixel = h;
      total_paint = w;
    }
    // This swap puts the second color on the edge named by dir, matching fillGradient.
    if (dir == Graphics.LEFT || dir == Graphics.TOP) {
      int t = color_up_left;
      color_up_left = color_down_right;
      color_down_right = t;
    }

    int[] buffer = Font.getBuffer(null);
    // This is the number of rows or columns that fit in the shared buffer at once. The gradient
    // length must fit in the buffer, since a max_paint of 0 would keep the strip loops below from
    // advancing.
    int max_paint = total_paint < buffer.length / total_pixel ? total_paint : buffer.length / total_pixel;

    // The unsigned shift keeps alpha in 0..255.
    int a0 = (color_up_left >>> 24);
    int r0 = (color_up_left >> 16) & 0x000000FF;
    int g0 = (color_up_left >> 8) & 0x000000FF;
    int b0 = color_up_left & 0x000000FF;
    int a1 = (color_down_right >>> 24);
    int r1 = (color_down_right >> 16) & 0x000000FF;
    int g1 = (color_down_right >> 8) & 0x000000FF;
    int b1 = color_down_right & 0x000000FF;

    // steps must be nonzero, so the gradient needs at least two pixels.
    int steps = total_pixel - 1;
    int da = ((a1 - a0) << 16) / steps;
    int dr = ((r1 - r0) << 16) / steps;
    int dg = ((g1 - g0) << 16) / steps;
    int db = ((b1 - b0) << 16) / steps;

    int ca = a0 << 16;
    int cr = r0 << 16;
    int cg = g0 << 16;
    int cb = b0 << 16;
    int color = color_up_left;

    int offs = 0;
    int stride = 1;

    // For horizontal gradients each step writes one column of a w-wide image. It strides w down
    // max_paint rows, then offs jumps back to the top of the next column. Vertical gradients
    // instead write max_paint consecutive pixels per row.
    if (dir == Graphics.LEFT || dir == Graphics.RIGHT) {
      stride = w;
      offs = -(w * max_paint) + 1;
    }

    int count = 0;
    for (int i = 0; i < total_pixel; i++) {
      int p = max_paint;
      while (--p >= 0) {
        buffer[count] = color;
        count += stride;
      }
      ca += da; cr += dr; cg += dg; cb += db;
      // This takes the integer byte of each 8.16 channel and moves it into its ARGB slot. The
      // color is updated after writing, so index 0 gets the first color exactly.
      color = ((ca << 8) & 0xff000000) | (cr & 0x00ff0000) | ((cg >> 8) & 0x0000ff00) | ((cb >> 16) & 0x000000ff);
      count += offs;
    }

    // Every strip is identical, so the buffer is filled once and blitted repeatedly; only the last
    // strip is shortened.
    if (dir == Graphics.LEFT || dir == Graphics.RIGHT) {
      while (total_paint > 0) {
        drawPixels(screenGraphics, buffer, 0, w, x, y,
          w, max_paint < total_paint ? max_paint : total_paint,
          true, true, 0, -1, true);
        y += max_paint;
        total_paint -= max_paint;
      }
    } else if (dir == Graphics.TOP || dir == Graphics.BOTTOM) {
      while (total_paint > 0) {
        drawPixels(screenGraphics, buffer, 0, max_paint, x, y,
          max_paint < total_paint ? max_paint : total_paint, h,
          true, true, 0, -1, true);
        x += max_paint;
        total_paint -= max_paint;
      }
    }
  }


    // Draws an anti-aliased line in the given RGB, with alpha running from alpha1 to alpha2.
    private static void drawGradientLine(Graphics g, int point_x1, int point_y1, int point_x2, int point_y2, int rgb, int alpha1, int alpha2) {
        final int d = point_x2 - point_x1;
        final int h = point_y2 - point_y1;
        final int abs_x = d >= 0 ? d : -d;
        final int abs_y = h >= 0 ? h : -h;
        if (abs_x > abs_y) {
            // Endpoints and alphas swap together, so x always increases and each alpha stays with
            // its end.
            if (point_x2 < point_x1) {
                int t = point_x1; point_x1 = point_x2; point_x2 = t;
                t = point_y1; point_y1 = point_y2; point_y2 = t;
                t = alpha1; alpha1 = alpha2; alpha2 = t;
            }
            final int dy = point_y2 - point_y1;
            final int dx = point_x2 - point_x1;
            int k = 0;
            if (dx != 0) k = (dy << 16) / dx;
            int y = (point_y1 << 16) + k;
            final int start_x = point_x1;
            final int end_x = point_x2;
            // c carries alpha in 8.16 and kd is its change per
            // pixel.
            final int cd = (alpha2 - alpha1) << 16;
            final int kd = dx != 0 ? (cd / dx) : 0;
            int c = alpha1 << 16;

            final int[] buf = Font.getBuffer(null);
            int offset = 0;
            boolean draw = false;
            final int step_x = 1;
            final int p_width = 1;
            final int p_height = 2;
            int x;
            // Start and end are clamped to the clip, and y and c are advanced past the skipped
            // columns.
            x = start_x > g.getClipX() ? start_x : g.getClipX();
            final int ex_x = end_x < g.getClipX() + g.getClipWidth() ? end_x : g.getClipX() + g.getClipWidth();
            y += k * (x - start_x);
            c += kd * (x - start_x);
            final int max_y = g.getClipY() + g.getClipHeight(), min_y = g.getClipY();
            for (; x < ex_x; x++) {
                final int iy = y >> 16;
                if ((iy < min_y) || (iy >= max_y))
                {
                    y += k;
                    c += kd;
                    // A straight line passes through the clip band only once, so once drawing has
                    // begun, an out-of-band pixel ends the loop.
                    if (draw) break;
                    continue;
                }
                draw = true;
                final int e = y & 0xffff;
                final int p = 0xffff - e;
                offset = 0;
                // This splits alpha between the two pixels straddling the line by the fractional
                // y. The top byte of each product is alpha times weight over 256. For example,
                // alpha 200 at fraction 0.25 gives the upper pixel 200*191>>8 = 149 and the lower
                // 200*64>>8 = 50. rgb should hold only RGB bits, since it is ORed over the
                // computed alpha.
                final int c0 = (p >> 8) * c;
                buf[offset++] = (c0 & 0xff000000) | rgb;
                final int c1 = (e >> 8) * c;
                buf[offset++] = (c1 & 0xff000000) | rgb;

                drawPixels(g, buf, 0, step_x, x, iy, p_width, p_height, true, true, 0, -1, true);
                y += k;
                c += kd;
            }
        } else {
            if (point_y2 < point_y1) {
                int t = point_x1; point_x1 = point_x2; point_x2 = t;
                t = point_y1; point_y1 = point_y2; point_y2 = t;
                t = alpha1; alpha1 = alpha2; alpha2 = t;
            }
            final int dx = point_x2 - point_x1;
            final int dy = point_y2 - point_y1;
            int k = 0;
            if (dy != 0) k = (dx << 16) / dy;
            int x = (point_x1 << 16) + k;
            final int start_y = point_y1;
            final int end_y = point_y2;
            final int cd = (alpha2 - alpha1) << 16;
            final int kd = dy != 0 ? (cd / dy) : 0;
            int c = alpha1 << 16;
            final int[] buf = Font.pixelBuffer;
            int offset = 0;
            boolean draw = false;
            final int step_y = 2;
            final int p_width = 2;
            final int p_height = 1;
            int y;
            y = start_y > g.getClipY() ? start_y : g.getClipY();
            final int ex_y = end_y < g.getClipY() + g.getClipHeight() ? end_y : g.getClipY() + g.getClipHeight();
            x += k * (y - start_y);
            c += kd * (y - start_y);
            final int max_x = g.getClipX() + g.getClipWidth(), min_x = g.getClipX();
            for (; y < ex_y; y++) {
                final int ix = x >> 16;
                if ((ix < min_x) || (ix >= max_x))
                {
                    x += k;
                    c += kd;
                    if (draw) break;
                    continue;
                }
                draw = true;
                final int e = x & 0xffff;
                final int p = 0xffff - e;
                offset = 0;
                final int c0 = (p >> 8) * c;
                buf[offset++] = (c0 & 0xff000000) | rgb;
                final int c1 = (e >> 8) * c;
                buf[offset++] = (c1 & 0xff000000) | rgb;

                drawPixels(g, buf, 0, step_y, ix, y, p_width, p_height, true, true, 0, -1, true);
                x += k;
                c += kd;
            }
        }
    }


  public final void addCommand(Command cmd) {
    super.addCommand(cmd);
  }


  protected final void pointerReleased(int x, int y) {
  }


  protected final void pointerPressed(int x, int y) {
  }


  protected final void pointerDragged(int x, int y) {
  }


	private void initCanvas() {
		// The loop is not running until startThread; the key arrays must exist before paint.
		runState = -1;
		keyCurrent = new byte[keyCount];
		keyState = new byte[keyCount];
	}

	// The sounds are read from their own pack, so the archive needs no opening.
	private static void openArchive(String path) {
	}

	// Nothing but the sprites is cached, and they are released by the loader steps.
	static void releaseCaches() {
	}

	private static void resetOverlays() {
	}

	// Step 152 chains into the next level's load: the progress bar and the text page start again.
	private static void prepareLevel() {
		frameTick = 0;
		loadBarTotal = 0;
		countLoadTicks();
		textLineCount = Font.lineBreaks[0];
		textLineCount = textLineCount * spriteSheets[116].getLineHeight() + (textLineCount - 1) * spriteSheets[116].getLineSpacing();
		GameWorld.reset();
	}
}
