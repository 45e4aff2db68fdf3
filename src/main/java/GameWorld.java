import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of a level and its actors.
 *
 * Statics are the world: the object table of the level pack (#0), the actors built from it,
 * the player, the camera, the HUD values and the respawn fade the canvas runs.
 * Instances are the actors: player, camera, pickups, enemies, the exit, cinematic triggers,
 * scripted characters, effects, and the screen entities of addEntity.
 *
 * Units: actor x, y (and posX, posY, kept equal to them) are map pixels in 8.8 fixed point,
 * at the centre of the actor's box. The camera's x, y is the map point at the top-left corner
 * of the 176x220 view. Screen entities (addEntity, getEntity) keep posX, posY in screen pixels.
 *
 * Object records (level pack #0): {type, a, b, c, extras...}
 *   a, b = tile column and row (the object sits at the tile's centre), c = object id (the id
 *   cinematics and script commands name; for a trigger, the cinematic id).
 *   type 1 player start, 2 pickup, 3 enemy and 4 boss (extras: axis 0 across / 1 down,
 *   patrol range in tiles), 5 exit, 6 cinematic trigger (extras: skippable 0/1, width and
 *   height in tiles), 7 scripted character.
 *
 * Tile attributes (GameCanvas.getTile, the low byte of #9): 0 free, 1 solid, 2 hazard;
 * 20 (outside the map) is solid.
 */
public class GameWorld {

    // ---- object types (record id) ----
    static final int T_CAMERA = 0;
    static final int T_PLAYER = 1;
    static final int T_PICKUP = 2;
    static final int T_ENEMY = 3;
    static final int T_BOSS = 4;
    static final int T_EXIT = 5;
    static final int T_TRIGGER = 6;
    static final int T_NPC = 7;
    static final int T_EFFECT = 8;
    static final int T_SCREEN = 9;

    // ---- sprite ids (pack /7; all loaded for every level and for the title) ----
    static final int SPR_PLAYER = 0;
    static final int SPR_ENEMY = 16;
    static final int SPR_NPC = 22;
    static final int SPR_EFFECT = 24;
    static final int SPR_PICKUP = 27;
    static final int SPR_EXIT = 61;

    // ---- player actions ----
    static final int ACT_PLAY = 32;
    static final int ACT_DEAD = 51;
    static final int ACT_HELD = 56;

    static final int ATTR_SOLID = 1;
    static final int ATTR_HAZARD = 2;
    static final int ATTR_OUTSIDE = 20;

    static final int SCREEN_W = 176;
    static final int SCREEN_H = 220;
    static final int TILE = 16;
    static final int MAX_HEALTH = 100;
    static final int MAX_ENERGY = 200;

    private static final int[] BACKDROPS = {0x000000, 0x102040, 0x103020, 0x301010, 0x404040};

    // ---- world objects ----
    static GameWorld player;
    static GameWorld activeObject;
    static GameWorld camera;
    static GameWorld current;
    static GameWorld cutsceneView;
    static GameWorld options;
    static GameWorld boss;
    static GameWorld headObj;
    static GameWorld focusTarget;
    static GameWorld pendingTarget;
    static GameWorld pendingObj;
    static GameWorld mainEntity;
    static GameWorld followEntity;
    static GameCanvas canvas;

    // ---- HUD and flow values ----
    static int health = MAX_HEALTH;
    static int lagHealth = MAX_HEALTH;
    static int playerHealth = MAX_HEALTH;
    static int energy = MAX_ENERGY;
    static int score;
    static int scoreOffsetX;
    static int bossHealthPercent;
    static int tick;
    static int missionTimer = -1;
    static int missionTarget = -1;
    static boolean missionActive;
    static int bonusTimer;
    static int bonusCount;
    static boolean stormActive;
    static boolean flashScreen;
    static int pendingCount;
    static int collectedCount;
    static int damageFlash;

    // ---- camera ----
    static int viewX;
    static int viewY;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int probeX;
    static int probeY;
    static int hudOffset;
    static boolean hudVisible = true;
    static int targetX = -1;
    static int targetY = -1;

    // ---- script state (written by GameCanvas) ----
    static boolean running;
    static int pendingMissionTime = -1;
    static int missionLength = -1;
    static int sceneIndex = -1;
    static boolean overlayOn;
    static int overlayId;
    static int overlayState;
    static int countdown;
    static int savedTimerA;
    static int savedTimerB;
    static int savedTimerC;
    static int timerCopy;
    static int modeIndex;
    static int pendingMenuIndex;
    static int pendingScroll;
    static int clipA = -1;
    static int clipB = -1;
    static int limit;
    static int baseRotation;
    static boolean wrapLoop;
    static boolean frozen;
    static boolean skipEnabled = true;
    static Object musicTrack;
    static boolean updated;

    // ---- teardown fields ----
    static Vector entities;          // the object records of the level pack (#0)
    static GameWorld[] entityTable;  // the screen entities of addEntity, by type
    static Object entityCache;
    static boolean needsInit = true;
    static Object triggerTable;
    static Object spawnTable;
    static int selectedEntity = -1;
    static int lastEntity = -1;
    static boolean cutsceneActive;
    static boolean inputEnabled = true;
    static boolean finished;
    static boolean failed;
    static Object tileInfo;
    static Object levelData;
    static Object tileMap;
    static Object chunks;
    static Object sceneData;
    static Object spriteData;
    static Object stateData;
    static Object animData;
    static boolean loaded;
    static boolean ready;
    static int selectedId = -1;
    static int selectedSlot = -1;
    static boolean hpVisible;
    static boolean hudEnabled = true;
    static boolean fullFlag;
    static boolean pauseFlag;
    static Object fullScreen;

    // ---- private world state ----
    private static Vector effects = new Vector();
    private static GameWorld defaultEntity;
    private static boolean hasPlayer;
    private static int levelTime;
    private static int backdrop;
    private static int layerMask = 7;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int scrollX;
    private static int scrollY;
    // camera bounds and player limits in map pixels: left, top, right, bottom (-1 = map edge)
    private static int[] bounds = {-1, -1, -1, -1};
    private static int[] limits = {-1, -1, -1, -1};
    private static int[] savedState;
    private static boolean timeUp;

    // ---- actor fields ----
    int x;
    int y;
    int posX;
    int posY;
    int posZ;
    int vx;
    int vy;
    int anchorY;
    int kind;
    int typeId;
    int id;
    int action;
    boolean visible = true;
    boolean dirty;
    Animator animation;
    GameWorld nextObj;

    private int spriteId = -1;
    private int anim;
    private boolean scripted;        // the animation was set by playAnimation
    private int w = 12;
    private int h = 12;
    private int colour;
    private int hp = 1;
    private int maxHp = 1;
    private int damageTime;          // ms the hit animation still shows
    private int startX;
    private int startY;
    private int flags;
    private int mode;
    private int state;
    private int slotGroup;
    private int direction = 1;
    private boolean inCinematic;
    private boolean alive = true;
    private boolean dead;
    private boolean stopped;
    private boolean screen;
    private int value;
    private int param;
    private int axis;
    private int rangeMin;
    private int rangeMax;
    private int speed;
    private int life;
    private boolean skippable;
    private GameWorld parent;
    private int attachDist;

    static {
        reset();
    }

    GameWorld() {
    }

    private GameWorld(int type, int spriteId, int w, int h, int colour) {
        typeId = type;
        this.spriteId = spriteId;
        this.w = w;
        this.h = h;
        this.colour = colour;
    }

    // =====================================================================================
    // Level load and unload
    // =====================================================================================

    /** Back to an empty world with full health; called before every load. */
    static void reset() {
        clear();
        canvas = GameCanvas.instance;
        health = lagHealth = playerHealth = MAX_HEALTH;
        energy = MAX_ENERGY;
        score = 0;
        bossHealthPercent = 0;
        tick = 0;
        missionTimer = -1;
        missionTarget = -1;
        missionActive = false;
        bonusTimer = 0;
        bonusCount = 0;
        stormActive = false;
        flashScreen = false;
        pendingCount = 0;
        collectedCount = 0;
        damageFlash = 0;
        viewX = viewY = cameraX = cameraY = cameraTargetX = cameraTargetY = 0;
        probeX = probeY = 0;
        hudOffset = 0;
        hudVisible = true;
        targetX = targetY = -1;
        running = false;
        pendingMissionTime = -1;
        missionLength = -1;
        sceneIndex = -1;
        overlayOn = false;
        overlayState = 0;
        countdown = 0;
        modeIndex = 0;
        pendingScroll = 0;
        clipA = clipB = -1;
        frozen = false;
        skipEnabled = true;
        levelTime = 0;
        timeUp = false;
        savedState = null;
        resetView();
    }

    /** Drops the level: actors, object table, screen entities. The world objects stay usable. */
    static void clear() {
        clearActors();
        entities = null;
        entityTable = null;
        finished = false;
        failed = false;
        newWorldObjects();
    }

    /** The actors of the level, its object table and screen entities go; step 22 reloads them. */
    static void clearActors() {
        headObj = null;
        boss = null;
        effects.removeAllElements();
        entities = null;
        entityTable = null;
        cutsceneActive = false;
    }

    /** The sprites are being released: actors drop their animators' sprites, effects go. */
    static void releaseSprites() {
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if (a.animation != null) {
                a.animation.setSprite(null);
            }
        }
        if (player != null && player.animation != null) {
            player.animation.setSprite(null);
        }
        effects.removeAllElements();
    }

    /** One object record {type, a, b, c, extras...}; (-5, null) ends the table. */
    static void define(int type, int[] rec) {
        if (rec == null) {
            return;
        }
        if (entities == null) {
            entities = new Vector();
        }
        entities.addElement(rec);
    }

    /** A screen entity of the given type: p = {x, y, value, param} (screen pixels). */
    static void addEntity(int type, int[] p) {
        if (type < 0 || type >= 16 || p == null) {
            return;
        }
        if (entityTable == null) {
            entityTable = new GameWorld[16];
        }
        GameWorld e = new GameWorld(T_SCREEN, -1, 0, 0, 0);
        e.screen = true;
        e.kind = type;
        e.id = type;
        e.posX = p.length > 0 ? p[0] : 0;
        e.posY = p.length > 1 ? p[1] : 0;
        e.value = p.length > 2 ? p[2] : 0;
        e.param = p.length > 3 ? p[3] : 0;
        e.x = e.posX << 8;
        e.y = e.posY << 8;
        entityTable[type] = e;
    }

    /** Builds the actors of the object table, the player and the camera. */
    static void initEntities() {
        canvas = GameCanvas.instance;
        newWorldObjects();
        headObj = null;
        boss = null;
        effects.removeAllElements();
        hasPlayer = false;
        finished = false;
        failed = false;
        collectedCount = 0;
        score = 0;
        levelTime = 0;
        health = lagHealth = playerHealth = MAX_HEALTH;
        energy = MAX_ENERGY;
        bonusTimer = 0;
        bonusCount = 0;
        damageFlash = 0;
        missionTimer = -1;
        missionTarget = -1;
        missionActive = false;
        running = false;
        pendingMissionTime = -1;
        missionLength = -1;
        timeUp = false;
        resetView();
        GameCanvas.defeatedCount = 0;
        GameCanvas.clearTime = 0;

        // Actors in drawing order: exit, pickups, triggers, characters, enemies, then the player.
        Vector list = new Vector();
        int[] order = {T_EXIT, T_PICKUP, T_TRIGGER, T_NPC, T_ENEMY, T_BOSS};
        for (int k = 0; k < order.length; k++) {
            for (int i = 0; entities != null && i < entities.size(); i++) {
                int[] rec = (int[]) entities.elementAt(i);
                if (rec.length >= 4 && rec[0] == order[k]) {
                    list.addElement(createActor(rec));
                }
            }
        }
        for (int i = 0; entities != null && i < entities.size(); i++) {
            int[] rec = (int[]) entities.elementAt(i);
            if (rec.length >= 4 && rec[0] == T_PLAYER) {
                player.id = rec[3];
                player.kind = rec[3];
                player.placeAtTile(rec[1], rec[2], 1, 1);
                player.visible = true;
                hasPlayer = true;
            }
        }
        list.addElement(player);
        for (int i = list.size() - 1; i >= 0; i--) {
            GameWorld a = (GameWorld) list.elementAt(i);
            a.nextObj = headObj;
            headObj = a;
        }
        GameCanvas.cameraActor = camera;
        GameCanvas.barMax = MAX_HEALTH;
        viewY = player.y - (SCREEN_H / 2 << 8);
        alignView();
        refreshTiles();
        needsInit = false;
    }

    /** The player's start, then everything else back as it was when the level began. */
    static void restart() {
        health = lagHealth = playerHealth = MAX_HEALTH;
        energy = MAX_ENERGY;
        damageFlash = 0;
        player.dead = false;
        player.clearFlagBit(30);
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if (a.typeId == T_ENEMY || a.typeId == T_BOSS) {
                a.x = a.startX;
                a.y = a.startY;
                a.syncPos();
            }
        }
        if (running && missionLength > 0) {
            missionTimer = missionLength;
            missionTarget = missionLength;
            missionActive = true;
        }
    }

    // Fresh player, camera and defaults for the objects GameCanvas dereferences.
    private static void newWorldObjects() {
        player = new GameWorld(T_PLAYER, SPR_PLAYER, 12, 12, 0x30C030);
        player.visible = false;
        player.action = ACT_PLAY;
        camera = new GameWorld(T_CAMERA, -1, 0, 0, 0);
        activeObject = player;
        current = player;
        options = player;
        cutsceneView = camera;
        if (defaultEntity == null) {
            // The title logo spot when no screen entity was given.
            defaultEntity = new GameWorld(T_SCREEN, -1, 0, 0, 0);
            defaultEntity.screen = true;
            defaultEntity.posX = 88;
            defaultEntity.posY = 60;
        }
        if (GameCanvas.cameraActor != null) {
            GameCanvas.cameraActor = camera;
        }
    }

    private static void resetView() {
        backdrop = BACKDROPS[0];
        layerMask = 7;
        viewOffsetX = viewOffsetY = 0;
        scrollX = scrollY = 0;
        for (int i = 0; i < 4; i++) {
            bounds[i] = -1;
            limits[i] = -1;
        }
    }

    private static GameWorld createActor(int[] rec) {
        int type = rec[0];
        GameWorld a;
        switch (type) {
            case T_PICKUP:
                a = new GameWorld(type, SPR_PICKUP, 10, 10, 0xF0D020);
                break;
            case T_ENEMY:
                a = new GameWorld(type, SPR_ENEMY, 14, 14, 0xD03030);
                a.speed = 32;
                break;
            case T_BOSS:
                a = new GameWorld(type, SPR_ENEMY, 24, 24, 0x901020);
                a.hp = a.maxHp = 5;
                a.speed = 24;
                a.anim = 2;
                break;
            case T_EXIT:
                a = new GameWorld(type, SPR_EXIT, 16, 16, 0x30D0D0);
                break;
            case T_TRIGGER:
                a = new GameWorld(type, -1, 16, 16, 0);
                a.visible = false;
                a.skippable = rec.length > 4 && rec[4] != 0;
                break;
            default:
                a = new GameWorld(type, SPR_NPC, 12, 12, 0x4060E0);
                break;
        }
        a.id = rec[3];
        a.kind = rec[3];
        int tw = 1;
        int th = 1;
        if (type == T_TRIGGER) {
            tw = rec.length > 5 && rec[5] > 0 ? rec[5] : 1;
            th = rec.length > 6 && rec[6] > 0 ? rec[6] : 1;
            a.w = tw * TILE;
            a.h = th * TILE;
        }
        a.placeAtTile(rec[1], rec[2], tw, th);
        if (type == T_ENEMY || type == T_BOSS) {
            a.axis = rec.length > 4 ? rec[4] : 0;
            int range = (rec.length > 5 ? rec[5] : 3) * TILE << 8;
            int c = a.axis == 0 ? a.x : a.y;
            a.rangeMin = c - range;
            a.rangeMax = c + range;
            if (a.axis == 0) {
                a.vx = a.speed << 8;
            } else {
                a.vy = a.speed << 8;
            }
        }
        return a;
    }

    private void placeAtTile(int tx, int ty, int tw, int th) {
        x = startX = (tx * TILE + tw * TILE / 2) << 8;
        y = startY = (ty * TILE + th * TILE / 2) << 8;
        syncPos();
    }

    private void syncPos() {
        posX = x;
        posY = y;
    }

    // =====================================================================================
    // Lookup
    // =====================================================================================

    /** The screen entity of addEntity's type; never null. */
    static GameWorld getEntity(int type) {
        if (entityTable != null && type >= 0 && type < entityTable.length && entityTable[type] != null) {
            return entityTable[type];
        }
        return defaultEntity;
    }

    /** The actor with object id `id` (the player too), or null. */
    static GameWorld findActor(int id) {
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if (a.id == id && a.alive) {
                return a;
            }
        }
        return null;
    }

    static GameWorld findObject(int id) {
        return findActor(id);
    }

    /** A screen entity by type, else the actor with that id. */
    static GameWorld findSprite(int id) {
        if (entityTable != null && id >= 0 && id < entityTable.length && entityTable[id] != null) {
            return entityTable[id];
        }
        return findActor(id);
    }

    // =====================================================================================
    // The frame
    // =====================================================================================

    static void update() {
        int ms = GameCanvas.frameDelta;
        if (ms < 0) {
            ms = 0;
        }
        if (ms > 100) {
            ms = 100;
        }
        tick++;
        // Script command 1 hands the mission time over in pendingMissionTime.
        if (pendingMissionTime > 0) {
            missionTimer = missionTarget = pendingMissionTime;
            missionActive = true;
            pendingMissionTime = -1;
        }
        if (hasPlayer && !finished) {
            levelTime += ms;
            GameCanvas.clearTime = levelTime;
        }
        cutsceneActive = camera.inCinematic || player.inCinematic;
        inputEnabled = !cutsceneActive;

        updatePlayer(ms);
        boss = null;
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if (a != player) {
                a.updateActor(ms);
            }
        }
        // unlink removed actors
        while (headObj != null && !headObj.alive) {
            headObj = headObj.nextObj;
        }
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            while (a.nextObj != null && !a.nextObj.alive) {
                a.nextObj = a.nextObj.nextObj;
            }
        }
        updateCamera();

        // HUD values
        if (health > lagHealth) {
            lagHealth = health;
        } else {
            lagHealth = approach(lagHealth, health, 1, 8);
        }
        playerHealth = player.dead ? 0 : health;
        if (energy < MAX_ENERGY) {
            energy += ms * 50 / 1000 + 1;
            if (energy > MAX_ENERGY) {
                energy = MAX_ENERGY;
            }
        }
        if (bonusTimer > 0 && (bonusTimer -= ms) <= 0) {
            bonusTimer = 0;
            bonusCount = 0;
        }
        if (damageFlash > 0 && (damageFlash -= ms) < 0) {
            damageFlash = 0;
        }
    }

    private static void updatePlayer(int ms) {
        GameWorld p = player;
        if (!hasPlayer) {
            return;
        }
        p.vx = p.vy = 0;
        boolean control = !p.dead && !p.stopped && !p.inCinematic && !camera.inCinematic
                && p.action == ACT_PLAY && !frozen && !finished;
        if (control) {
            int dx = 0;
            int dy = 0;
            if (GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10)) {
                dx--;
            }
            if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12)) {
                dx++;
            }
            if (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8)) {
                dy--;
            }
            if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(14)) {
                dy++;
            }
            if (dx != 0) {
                p.direction = dx;
            }
            p.vx = dx * 72 << 8;
            p.vy = dy * 72 << 8;
            if ((GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11)) && energy >= 50) {
                attack();
            }
        }
        p.moveBy(p.vx * ms / 1000, p.vy * ms / 1000, true);
        p.syncPos();
        p.releaseScripted();
        if (!p.inCinematic && !p.scripted) {
            p.setAnim(p.vx != 0 || p.vy != 0 ? 1 : 0);
        }
        if (p.animation != null) {
            p.animation.update(ms);
        }
        if (p.dead || finished || cutsceneActive) {
            return;
        }

        // touches
        if (tileAt(p.x >> 8, p.y >> 8) == ATTR_HAZARD) {
            hurtPlayer(10, false);
        }
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if (a == p || !a.alive || !a.visible && a.typeId != T_TRIGGER || !p.touches(a)) {
                continue;
            }
            switch (a.typeId) {
                case T_PICKUP:
                    a.alive = false;
                    collectedCount++;
                    score += 100 + 10 * bonusCount;
                    bonusCount++;
                    bonusTimer = 3000;
                    spawnEffect(a.x, a.y, 0, 0, 0);
                    break;
                case T_ENEMY:
                    hurtPlayer(10, false);
                    break;
                case T_BOSS:
                    hurtPlayer(20, false);
                    break;
                case T_EXIT:
                    completeLevel();
                    return;
                case T_TRIGGER:
                    a.alive = false;
                    GameCanvas.startCinematic(a.id, a.skippable);
                    break;
                default:
                    break;
            }
        }
        if (health <= 0) {
            p.kill(true);
        }
    }

    // The fire key: enemies within reach take a hit.
    private static void attack() {
        GameWorld p = player;
        energy -= 50;
        p.playAnimation(2, 1);
        spawnEffect(p.x + (p.direction * 14 << 8), p.y, 2, 0, 0);
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if ((a.typeId == T_ENEMY || a.typeId == T_BOSS) && a.alive && a.visible) {
                int reach = (a.w / 2 + 20) << 8;
                if (abs(a.x - p.x) <= reach && abs(a.y - p.y) <= reach) {
                    a.damage(1);
                }
            }
        }
    }

    private static void hurtPlayer(int amount, boolean force) {
        if (player.dead || !force && damageFlash > 0) {
            return;
        }
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        damageFlash = 1000;
    }

    // The player reached the exit (or finished its task): results screen 40.
    private static void completeLevel() {
        if (finished) {
            return;
        }
        finished = true;
        player.stop();
        missionTimer = -1;
        missionTarget = -1;
        missionActive = false;
        GameCanvas.clearTime = levelTime;
        GameCanvas.levelCleared = true;
        GameCanvas.requestState(40);
    }

    private void updateActor(int ms) {
        if (!alive) {
            return;
        }
        if (dirty) {
            dirty = false;
            x = startX;
            y = startY;
        }
        if (parent != null) {
            x = parent.x;
            y = parent.y - (attachDist << 8);
        } else if (!inCinematic && !frozen && !stopped && (flags & 0x10000) == 0) {
            if (typeId == T_ENEMY || typeId == T_BOSS) {
                patrol(ms);
            } else if (typeId != T_TRIGGER) {
                moveBy(vx * ms / 1000, vy * ms / 1000, false);
            }
        }
        syncPos();
        releaseScripted();
        if (typeId == T_BOSS && visible && onScreen()) {
            boss = this;
            bossHealthPercent = hp * 100 / maxHp;
        }
        if (!inCinematic && !scripted) {
            switch (typeId) {
                case T_ENEMY:
                    setAnim(damageTime > 0 ? 1 : 0);
                    break;
                case T_BOSS:
                    setAnim(damageTime > 0 ? 3 : 2);
                    break;
                case T_NPC:
                    setAnim(vx != 0 || vy != 0 ? 1 : 0);
                    break;
                default:
                    setAnim(0);
                    break;
            }
        }
        if (damageTime > 0) {
            damageTime -= ms;
        }
        if (animation != null) {
            animation.update(ms);
        }
    }

    // Back and forth along the axis, turning at the range ends and at walls.
    private void patrol(int ms) {
        int step = speed * ms * 256 / 1000;
        if (axis == 0) {
            int d = vx >= 0 ? step : -step;
            if (moveBy(d, 0, false) || x >= rangeMax && d > 0 || x <= rangeMin && d < 0) {
                vx = d > 0 ? -(speed << 8) : speed << 8;
            }
        } else {
            int d = vy >= 0 ? step : -step;
            if (moveBy(0, d, false) || y >= rangeMax && d > 0 || y <= rangeMin && d < 0) {
                vy = d > 0 ? -(speed << 8) : speed << 8;
            }
        }
    }

    private void damage(int amount) {
        if (this == player) {
            hurtPlayer(amount * 20, true);
            return;
        }
        hp -= amount;
        damageTime = 200;
        if (hp <= 0) {
            alive = false;
            if (typeId == T_ENEMY || typeId == T_BOSS) {
                GameCanvas.defeatedCount++;
                score += typeId == T_BOSS ? 1000 : 200;
            }
            spawnExplosion(x, y);
            if (boss == this) {
                boss = null;
            }
        }
    }

    // Moves by (dx, dy) in 8.8, stopping at solid tiles; true when blocked.
    private boolean moveBy(int dx, int dy, boolean limited) {
        boolean blocked = false;
        if (dx != 0) {
            if (!blockedAt(x + dx, y, limited)) {
                x += dx;
            } else {
                blocked = true;
                int s = dx > 0 ? 256 : -256;
                for (int left = abs(dx); left >= 256 && !blockedAt(x + s, y, limited); left -= 256) {
                    x += s;
                }
            }
        }
        if (dy != 0) {
            if (!blockedAt(x, y + dy, limited)) {
                y += dy;
            } else {
                blocked = true;
                int s = dy > 0 ? 256 : -256;
                for (int left = abs(dy); left >= 256 && !blockedAt(x, y + s, limited); left -= 256) {
                    y += s;
                }
            }
        }
        return blocked;
    }

    // Does the box centred on (cx, cy) (8.8) overlap a solid tile or leave the limits?
    private boolean blockedAt(int cx, int cy, boolean limited) {
        int left = (cx >> 8) - w / 2;
        int top = (cy >> 8) - h / 2;
        int right = left + w - 1;
        int bottom = top + h - 1;
        if (limited && (limits[0] >= 0 && left < limits[0] || limits[1] >= 0 && top < limits[1]
                || limits[2] >= 0 && right >= limits[2] || limits[3] >= 0 && bottom >= limits[3])) {
            return true;
        }
        for (int py = top; ; py += TILE - 1) {
            if (py > bottom) {
                py = bottom;
            }
            for (int px = left; ; px += TILE - 1) {
                if (px > right) {
                    px = right;
                }
                if (isSolid(tileAt(px, py))) {
                    return true;
                }
                if (px == right) {
                    break;
                }
            }
            if (py == bottom) {
                break;
            }
        }
        return false;
    }

    private boolean touches(GameWorld o) {
        return abs(x - o.x) < (w + o.w) << 7 && abs(y - o.y) < (h + o.h) << 7;
    }

    private boolean onScreen() {
        int sx = (x - viewX) >> 8;
        int sy = (y - viewY) >> 8;
        return sx + w > 0 && sx - w < SCREEN_W && sy + h > 0 && sy - h < SCREEN_H;
    }

    // The tile attribute under map pixel (px, py).
    private static int tileAt(int px, int py) {
        return GameCanvas.getTile(px >> 4, py >> 4);
    }

    private static boolean isSolid(int attr) {
        return attr == ATTR_SOLID || attr == ATTR_OUTSIDE;
    }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // A counted animation a script (or the attack) played has ended: the world chooses again.
    private void releaseScripted() {
        if (scripted && !inCinematic && animation != null && animation.isFinished()) {
            scripted = false;
        }
    }

    // Chooses the world's animation unless a script set one.
    private void setAnim(int a) {
        anim = a;
        Animator an = animator();
        if (an != null) {
            an.setAnimation(a, -1);
        }
    }

    // The actor's animator on its current sprite (null when the actor has no sprite).
    private Animator animator() {
        if (spriteId < 0) {
            return null;
        }
        Font f = GameCanvas.spriteSheets != null && spriteId < GameCanvas.spriteSheets.length
                ? GameCanvas.spriteSheets[spriteId] : null;
        if (animation == null) {
            animation = new Animator(f, 0, 0);
            animation.setAnimation(anim, -1);
        } else if (animation.sprite != f) {
            animation.setSprite(f);
        }
        return animation;
    }

    // The camera eases towards the player within the bounds, unless a cinematic holds it.
    private static void updateCamera() {
        GameWorld c = camera;
        if (c.inCinematic) {
            cameraX = cameraTargetX = c.x;
            cameraY = cameraTargetY = c.y;
        } else {
            if (pendingScroll == 0) {
                scrollX = approach(scrollX, 0, 1, 8);
                scrollY = approach(scrollY, 0, 1, 8);
            }
            setProbe(player.x - (SCREEN_W / 2 << 8) + viewOffsetX + scrollX,
                    player.y - (SCREEN_H / 2 << 8) + viewOffsetY + scrollY);
            resolveProbe();
            cameraTargetX = probeX;
            cameraTargetY = probeY;
            // Someone else may have moved the camera (script command 64): ease from there.
            cameraX = approach(c.x, cameraTargetX, 1, 4);
            cameraY = approach(c.y, cameraTargetY, 1, 4);
            c.x = cameraX;
            c.y = cameraY;
        }
        c.syncPos();
        viewX = c.x;
        viewY = c.y;
    }

    /** Effects (explosions, sparkles) play once and go. */
    static void updateEffects() {
        int ms = GameCanvas.frameDelta;
        if (ms < 0) {
            ms = 0;
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            GameWorld e = (GameWorld) effects.elementAt(i);
            e.life -= ms;
            Animator an = e.animator();
            if (an != null) {
                an.update(ms);
            }
            if (e.life <= 0 || an != null && an.isFinished()) {
                effects.removeElementAt(i);
            }
        }
    }

    // =====================================================================================
    // Drawing (on GameCanvas.screenGraphics)
    // =====================================================================================

    /** Backdrop, the floor layer (0), the wall layer (2), then the actors. */
    static void drawWorld() {
        Graphics g = GameCanvas.screenGraphics;
        if (g == null) {
            return;
        }
        g.setColor(backdrop);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        refreshTiles();
        drawLayer(0);
        drawLayer(2);
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if (a.alive && a.visible && (a.flags & 0x100) == 0) {
                a.draw();
            }
        }
    }

    /** The title: the whole world at the camera. */
    static void render() {
        drawWorld();
        drawForeground();
        drawEffects();
    }

    /** Tile layer 0-2 at the view (other values draw nothing). */
    static void drawLayer(int layer) {
        Graphics g = GameCanvas.screenGraphics;
        if (g != null && layer >= 0 && layer < 3 && (layerMask & 1 << layer) != 0) {
            Animator.drawSlot(g, 0, 0, layer);
        }
    }

    /** Layer 1 is the foreground, drawn over the actors. */
    static void drawForeground() {
        drawLayer(1);
    }

    static void drawEffects() {
        for (int i = 0; i < effects.size(); i++) {
            ((GameWorld) effects.elementAt(i)).draw();
        }
    }

    /** A red frame around the screen while the player is hurt. */
    static void drawTopLayer() {
        Graphics g = GameCanvas.screenGraphics;
        if (g == null || damageFlash <= 0 || (damageFlash / 100 & 1) == 0) {
            return;
        }
        g.setColor(0xFF2020);
        g.drawRect(0, 0, SCREEN_W - 1, SCREEN_H - 1);
        g.drawRect(1, 1, SCREEN_W - 3, SCREEN_H - 3);
    }

    /** The number of pickups collected, under the score. */
    static void drawHudItems() {
        drawNumber(collectedCount, 166, 30, 8);
    }

    static void drawNumber(int value, int x, int y, int anchor) {
        Graphics g = GameCanvas.screenGraphics;
        Font f = GameCanvas.spriteSheets != null && GameCanvas.spriteSheets.length > 116 ? GameCanvas.spriteSheets[116] : null;
        if (g == null || f == null) {
            return;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        f.drawString(g, Integer.toString(value), x, y, anchor);
    }

    /** The actor at its place in the view. */
    void draw() {
        Graphics g = GameCanvas.screenGraphics;
        if (g == null || !visible) {
            return;
        }
        int sx;
        int sy;
        if (screen) {
            sx = posX;
            sy = posY;
        } else {
            sx = (x - viewX) >> 8;
            sy = (y - viewY + anchorY) >> 8;
        }
        if (sx + w < 0 || sx - w > SCREEN_W || sy + h < 0 || sy - h > SCREEN_H) {
            return;
        }
        // blinks while hurt
        if (this == player && damageFlash > 0 && (damageFlash / 100 & 1) != 0) {
            return;
        }
        Animator an = animator();
        if (an != null && an.sprite != null) {
            an.x = sx;
            an.y = sy;
            an.draw();
        } else if (w > 0 && h > 0) {
            g.setColor(colour);
            g.fillRect(sx - w / 2, sy - h / 2, w, h);
        }
    }

    /** The cut-scene view's backdrop (the camera), or the actor itself. */
    void paint() {
        Graphics g = GameCanvas.screenGraphics;
        if (this == camera) {
            if (g != null) {
                g.setColor(backdrop);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
            }
            return;
        }
        draw();
    }

    // =====================================================================================
    // View
    // =====================================================================================

    /** The view centred across the player at the current viewY, clamped; the camera jumps there. */
    static void alignView() {
        setProbe(player.x - (SCREEN_W / 2 << 8), viewY);
        resolveProbe();
        viewX = cameraX = cameraTargetX = camera.x = probeX;
        viewY = cameraY = cameraTargetY = camera.y = probeY;
        camera.syncPos();
    }

    /** The tile layers scroll to the view. */
    static void refreshTiles() {
        for (int layer = 0; layer < 3; layer++) {
            Animator.setSlotPosition(layer, viewX >> 8, viewY >> 8);
        }
    }

    /** Every actor's position and animation start afresh. */
    static void refreshActors() {
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            a.syncPos();
            if (a.animation != null) {
                a.animation.reset();
                a.animation.setAnimation(a.anim, -1);
            }
        }
    }

    /** A camera point (top-left of the view, 8.8) to be clamped by resolveProbe. */
    static void setProbe(int x, int y) {
        probeX = x;
        probeY = y;
    }

    /** Clamps the probe so the view stays inside the map and the bounds. */
    static void resolveProbe() {
        int mapW = Animator.slotData[2][0] * TILE;
        int mapH = Animator.slotData[2][1] * TILE;
        int left = bounds[0] >= 0 ? bounds[0] : 0;
        int top = bounds[1] >= 0 ? bounds[1] : 0;
        int right = bounds[2] >= 0 ? bounds[2] : mapW;
        int bottom = bounds[3] >= 0 ? bounds[3] : mapH;
        int maxX = right - SCREEN_W;
        int maxY = bottom - SCREEN_H;
        if (probeX > maxX << 8) {
            probeX = maxX << 8;
        }
        if (probeX < left << 8) {
            probeX = left << 8;
        }
        if (probeY > maxY << 8) {
            probeY = maxY << 8;
        }
        if (probeY < top << 8) {
            probeY = top << 8;
        }
    }

    /** Shifts the view (8.8) while pendingScroll is set; it eases back once that is cleared. */
    static void scrollBy(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
        pendingScroll = 1;
    }

    /** A lasting offset (8.8) of the view from the player. */
    static void setViewOffset(int x, int y) {
        viewOffsetX = x;
        viewOffsetY = y;
    }

    /** Camera bound: side 0 left, 1 top, 2 right, 3 bottom, in map pixels (negative = map edge). */
    static void setBounds(int side, int value) {
        if (side >= 0 && side < 4) {
            bounds[side] = value;
        }
    }

    /** Player limit: side 0 left, 1 top, 2 right, 3 bottom, in map pixels (negative = none). */
    static void setLimits(int side, int value) {
        if (side >= 0 && side < 4) {
            limits[side] = value;
        }
    }

    // =====================================================================================
    // Script hooks
    // =====================================================================================

    /** Which tile layers show: 0 all, else bit n = layer n. */
    static void setMap(int map) {
        layerMask = map == 0 ? 7 : map & 7;
    }

    /** The colour behind the tiles: 0 black, 1 blue, 2 green, 3 red, 4 grey. */
    static void setBackdrop(int index) {
        backdrop = BACKDROPS[index >= 0 && index < BACKDROPS.length ? index : 0];
    }

    /** The actor with this id stops and turns to the player to talk. */
    static void handleDialog(int id) {
        GameWorld a = findActor(id);
        if (a != null && a != player) {
            a.vx = a.vy = 0;
            a.direction = player.x < a.x ? -1 : 1;
        }
    }

    /** Remembers the player's place and the camera; popState goes back there. */
    static void pushState() {
        savedState = new int[] {player.x, player.y, camera.x, camera.y};
    }

    static void popState() {
        if (savedState == null) {
            return;
        }
        player.x = savedState[0];
        player.y = savedState[1];
        player.syncPos();
        camera.x = savedState[2];
        camera.y = savedState[3];
        camera.syncPos();
        savedState = null;
    }

    /** Removes the effects and ends the timed mission. */
    static void releaseAll() {
        effects.removeAllElements();
        missionTimer = -1;
        missionTarget = -1;
        missionActive = false;
    }

    /** A cut-scene is skipped: everything stands still. */
    static void stopAllActions() {
        for (GameWorld a = headObj; a != null; a = a.nextObj) {
            if (a.typeId != T_ENEMY && a.typeId != T_BOSS) {
                a.vx = a.vy = 0;
            }
        }
        effects.removeAllElements();
    }

    // =====================================================================================
    // Effects
    // =====================================================================================

    /** A sparkle (animation 0, or 2 when a is 2) at (x, y) (map, 8.8). b and c are not used. */
    static void spawnEffect(int x, int y, int a, int b, int c) {
        addEffect(x, y, a == 2 ? 2 : 0);
    }

    /** A sparkle at the owner's position. */
    static void spawnEffect(GameWorld owner, int a, int b, int c, boolean d, int z) {
        if (owner != null) {
            addEffect(owner.posX, owner.posY, 0);
        }
    }

    /** An explosion (animation 1) at (x, y) (map, 8.8). */
    static void spawnExplosion(int x, int y) {
        addEffect(x, y, 1);
    }

    private static void addEffect(int x, int y, int anim) {
        if (effects.size() >= 20) {
            effects.removeElementAt(0);
        }
        GameWorld e = new GameWorld(T_EFFECT, SPR_EFFECT, 8, 8, 0xFFFFFF);
        e.x = x;
        e.y = y;
        e.syncPos();
        e.anim = anim;
        e.life = 1000;
        e.animator();
        if (e.animation != null) {
            e.animation.setAnimation(anim, 1);
        }
        effects.addElement(e);
    }

    // =====================================================================================
    // Queries
    // =====================================================================================

    /** This world has one HUD layout and always shows the energy gauge. */
    static boolean isAltHud() {
        return false;
    }

    static boolean isGaugeHidden() {
        return false;
    }

    /** The respawn banner's other frame: the player was lost to the clock, not to damage. */
    static boolean isAlternate() {
        return timeUp;
    }

    /** A level is being played. */
    static boolean isStageRunning() {
        return hasPlayer && !finished;
    }

    /** A timed mission is running. */
    static boolean isEventActive() {
        return missionActive;
    }

    /** A boss is in view. */
    static boolean isBattleActive() {
        return boss != null;
    }

    static boolean hasNormalMusic() {
        return isStageRunning();
    }

    static boolean forcesNormalMusic() {
        return missionActive || boss != null;
    }

    // =====================================================================================
    // Easing: every form reaches the target exactly, moves at least 1, never overshoots
    // =====================================================================================

    static int approach(int cur, int target, int num, int den) {
        return approach(cur, target, num, den, 1);
    }

    /** Moves (target - cur) * num / den, at least minStep. */
    static int approach(int cur, int target, int num, int den, int minStep) {
        if (cur == target) {
            return cur;
        }
        int diff = target - cur;
        int step = den > 0 && num > 0 ? (int) ((long) diff * num / den) : diff;
        if (minStep < 1) {
            minStep = 1;
        }
        if (abs(step) < minStep) {
            step = diff > 0 ? minStep : -minStep;
        }
        int next = cur + step;
        if (diff > 0 ? next > target : next < target) {
            next = target;
        }
        return next;
    }

    /** Like approach, with the least step raised to 1 + `extra` (when positive). */
    static int approachStep(int cur, int target, int extra, int num, int den) {
        return approach(cur, target, num, den, 1 + (extra > 0 ? extra : 0));
    }

    /** Eases into the range [lo, hi]; inside it the value stays. */
    static int approachBetween(int cur, int lo, int hi, int num, int den) {
        if (cur < lo) {
            return approach(cur, lo, num, den);
        }
        if (cur > hi) {
            return approach(cur, hi, num, den);
        }
        return cur;
    }

    // =====================================================================================
    // Actor methods
    // =====================================================================================

    /** A cinematic takes the actor: it stops and is moved only by the cinematic. */
    void enterCinematic() {
        inCinematic = true;
        vx = vy = 0;
    }

    /** The cinematic lets go: posX/posY take the cinematic's x/y; animations are the world's again. */
    void leaveCinematic() {
        inCinematic = false;
        scripted = false;
        syncPos();
        if (this == camera) {
            cameraX = cameraTargetX = x;
            cameraY = cameraTargetY = y;
        }
    }

    /** Down onto the first solid tile below. */
    void snapToGround() {
        y += groundOffset(x, y, true);
        syncPos();
    }

    /** The distance (8.8) from the actor's bottom at (x, y) down to the first solid tile below; 0 if none. */
    int groundOffset(int x, int y, boolean unused) {
        int px = x >> 8;
        int feet = (y >> 8) + h / 2;
        int rows = Animator.slotData[2][1];
        for (int ty = feet >> 4; ty < rows; ty++) {
            if (isSolid(GameCanvas.getTile(px >> 4, ty))) {
                return (ty * TILE - feet) << 8;
            }
        }
        return 0;
    }

    /**
     * Plays an animation of the actor's sprite. The world leaves it alone while a cinematic holds
     * the actor, until a counted animation has ended, and for good for a looping one set outside
     * a cinematic.
     */
    void playAnimation(int a, int loops) {
        anim = a;
        scripted = true;
        Animator an = animator();
        if (an != null) {
            an.setAnimation(a, loops);
        }
    }

    // Flag bits: 8 hides the actor, 16 holds it in place, 30 hides the HUD (dead player).
    void setFlagBit(int bit) {
        flags |= 1 << bit;
    }

    void clearFlagBit(int bit) {
        flags &= ~(1 << bit);
    }

    boolean checkFlag(int bit) {
        return (flags & 1 << bit) != 0;
    }

    void addFlags(int mask) {
        flags |= mask;
    }

    void removeFlags(int mask) {
        flags &= ~mask;
    }

    boolean hasFlags(int mask) {
        return (flags & mask) == mask;
    }

    /** Field 0 x, 1 y (pixels), 2 visible (0/1), 3 animation. */
    void setSpriteField(int field, int v) {
        switch (field) {
            case 0:
                if (screen) {
                    posX = v;
                    x = v << 8;
                } else {
                    x = v << 8;
                    syncPos();
                }
                break;
            case 1:
                if (screen) {
                    posY = v;
                    y = v << 8;
                } else {
                    y = v << 8;
                    syncPos();
                }
                break;
            case 2:
                visible = v != 0;
                break;
            case 3:
                playAnimation(v, -1);
                break;
            default:
                break;
        }
    }

    /** Object events: 0 hide, 1 show, 2 place at (p1, p2) pixels, 3 play animation p1, 4 defeat. */
    void fireEvent(int type, int p1, int p2, int p3) {
        switch (type) {
            case 0:
                visible = false;
                break;
            case 1:
                visible = true;
                break;
            case 2:
                x = p1 << 8;
                y = p2 << 8;
                syncPos();
                break;
            case 3:
                playAnimation(p1, -1);
                break;
            case 4:
                damage(hp);
                break;
            default:
                break;
        }
    }

    void stop() {
        stopped = true;
        vx = vy = 0;
    }

    boolean isStopped() {
        return stopped;
    }

    /** A quick-time event failed: the actor takes a hit. */
    void onFail() {
        damage(1);
    }

    /** The actor's countdown ran out: the player completes the level, others leave. */
    void onFinish() {
        if (this == player) {
            completeLevel();
        } else {
            alive = false;
        }
    }

    void setMode(int m) {
        mode = m;
    }

    boolean hasMode(int m) {
        return mode == m;
    }

    void setState(int s) {
        state = s;
    }

    void setSlotGroup(int group, int unused) {
        slotGroup = group;
    }

    /** Places the actor at (px, py) map pixels. */
    void setPosition(int px, int py) {
        x = px << 8;
        y = py << 8;
        syncPos();
    }

    /** Follows `o`, `dist` pixels above it; attaching to itself lets go. */
    void attach(GameWorld o, int dist) {
        parent = o == this ? null : o;
        attachDist = dist;
    }

    int getWidth() {
        return w << 8;
    }

    int getHeight() {
        return h << 8;
    }

    /** 32 play, 56 held (placed for the respawn), 51 dead. */
    void setAction(int a) {
        action = a;
    }

    void setDirection(int d) {
        direction = d < 0 ? -1 : 1;
    }

    /** Velocity in 8.8 pixels per second; the third value is not used. */
    void setMotion(int mx, int my, int unused) {
        vx = mx;
        vy = my;
    }

    /** posX/posY take x/y. */
    void updatePosition() {
        syncPos();
    }

    boolean isActive() {
        return alive && !dead && !stopped;
    }

    boolean isEnabled() {
        return isActive();
    }

    boolean isOver() {
        return !alive || dead || this == player && finished;
    }

    /**
     * The actor dies. The player with respawn set starts the canvas's respawn fade: out to
     * white, placed at its start, hold, restart(), fade in, then the ready banner.
     */
    void kill(boolean respawn) {
        if (this != player) {
            alive = false;
            return;
        }
        if (dead) {
            return;
        }
        timeUp = health > 0;
        dead = true;
        health = 0;
        playerHealth = 0;
        action = ACT_DEAD;
        setFlagBit(30);
        vx = vy = 0;
        if (respawn) {
            GameCanvas.fadeState = 2;
            GameCanvas.fadeIn = false;
            GameCanvas.fadeElapsed = 0;
            GameCanvas.fadeDuration = 600;
            GameCanvas.fadeFrom = -1;
            GameCanvas.respawnX = startX;
            GameCanvas.respawnY = startY;
            GameCanvas.respawnViewOffsetY = -(SCREEN_H / 2 << 8);
        }
    }
}
