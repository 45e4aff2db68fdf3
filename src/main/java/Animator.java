import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Three things share this class:
 *
 * 1. Instances play one animation of a sprite (Font) and draw it at (x, y) on
 *    GameCanvas.screenGraphics.
 *
 * 2. Statics hold the tile layers of the level (layers 0-2).
 *    - setSlotPosition(layer, x, y): (x, y) is the map pixel shown at the top-left
 *      corner of the view. slotData[layer][13] is that x, getSlotY(layer) that y.
 *      The world scrolls a layer by calling setSlotPosition every frame.
 *    - drawSlot(g, x, y, layer): draws the view (setupView's w x h, 176x220) with
 *      its top-left corner at screen pixel (x, y). So map pixel (mx, my) lands on
 *      screen (x + mx - slotX, y + my - slotY). Only visible tiles are drawn.
 *    - Layer data: map entry = s16 width, s16 height (tiles), then width*height u8
 *      tile frames (255 = no tile); attr entry = 2 bytes per tile, high byte bit 0
 *      mirrors the tile in X inside its cell (drawFrame flag 1). The extra entry is ignored.
 *
 * 3. Statics play sounds. Channel 0 is music, channel 1 sound effects. The music
 *    channel reads as playing from play() until stop(), whatever the player does.
 */
public class Animator {

    // ---- animation instances ----

    public static int defaultAnimation;
    public static int failAnimation;

    public int x;
    public int y;
    public Font sprite;
    public int anim;
    public int animFrame;
    // -1 = forever, > 0 = passes left, 0 = finished (last frame held)
    public int loopsLeft;
    private int time;

    public Animator(Font sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        reset();
    }

    public void setSprite(Font sprite) {
        this.sprite = sprite;
    }

    public void reset() {
        anim = 0;
        animFrame = 0;
        loopsLeft = -1;
        time = 0;
    }

    public void setAnimation(int anim, int loops) {
        // The same animation still running keeps its frame; only the count changes.
        if (anim == this.anim && loopsLeft != 0) {
            loopsLeft = loops;
            return;
        }
        this.anim = anim;
        animFrame = 0;
        loopsLeft = loops;
        time = 0;
    }

    // Frames of the current animation; a missing animation counts as one frame.
    private int frameCount() {
        int n = sprite == null ? 0 : sprite.getAnimFrameCount(anim);
        return n > 0 ? n : 1;
    }

    // Time of frame i in ms; 100 ms when the sprite has no such animation.
    private int frameTime(int i) {
        if (sprite == null || sprite.getAnimFrameCount(anim) <= 0) {
            return 100;
        }
        int t = sprite.getAnimFrameTime(anim, i);
        return t > 0 ? t : 100;
    }

    public void update(int ms) {
        if (loopsLeft == 0) {
            return;
        }
        int n = frameCount();
        if (animFrame >= n) {
            animFrame = 0;
        }
        time += ms;
        while (time >= frameTime(animFrame)) {
            time -= frameTime(animFrame);
            if (animFrame + 1 < n) {
                animFrame++;
            } else {
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                if (loopsLeft == 0) {
                    // hold the last frame
                    time = 0;
                    return;
                }
                animFrame = 0;
            }
        }
    }

    public void draw() {
        Graphics g = GameCanvas.screenGraphics;
        if (g == null || sprite == null) {
            return;
        }
        int n = sprite.getAnimFrameCount(anim);
        if (n <= 0) {
            return;
        }
        int i = animFrame < n ? animFrame : n - 1;
        sprite.drawFrame(g, sprite.getAnimFrame(anim, i),
                x + sprite.getFrameOffsetX(anim, i), y + sprite.getFrameOffsetY(anim, i), 0, 0, 0);
    }

    public boolean isFinished() {
        return loopsLeft == 0;
    }

    // Global frame index of the current animation frame (0 when there is none).
    public int getSpriteFrame() {
        if (sprite == null) {
            return 0;
        }
        int n = sprite.getAnimFrameCount(anim);
        if (n <= 0) {
            return 0;
        }
        return sprite.getAnimFrame(anim, animFrame < n ? animFrame : n - 1);
    }

    // ---- tile layers ----

    private static final int LAYERS = 3;
    // slotData[layer]: [0] width, [1] height (tiles), [2] tile size, [13] x, [14] y (view origin)
    public static int[][] slotData = new int[LAYERS][16];
    private static byte[][] layerTiles = new byte[LAYERS][];
    private static byte[][] layerFlags = new byte[LAYERS][];
    private static Font[][] layerSets = new Font[LAYERS][];
    private static int viewWidth = 176;
    private static int viewHeight = 220;

    // The last two arguments are not used.
    public static void setupView(int w, int h, int unused1, int unused2) {
        viewWidth = w;
        viewHeight = h;
    }

    // The boolean and the last two int arguments are not used.
    public static void loadLayer(int layer, byte[] map, byte[] attr, byte[] extra, Font tileset,
            boolean unused, int tileSize, int unused1, int unused2) {
        releaseLayer(layer);
        int w = 0;
        int h = 0;
        if (map != null && map.length >= 4) {
            w = (short) ((map[0] & 0xFF) | (map[1] << 8));
            h = (short) ((map[2] & 0xFF) | (map[3] << 8));
        }
        if (w < 0 || h < 0) {
            w = 0;
            h = 0;
        }
        int cells = w * h;
        byte[] tiles = new byte[cells];
        byte[] flags = new byte[cells];
        for (int i = 0; i < cells; i++) {
            tiles[i] = (4 + i < map.length) ? map[4 + i] : (byte) 255;
            if (attr != null && 2 * i + 1 < attr.length) {
                flags[i] = (byte) (attr[2 * i + 1] & 1);
            }
        }
        int[] d = slotData[layer];
        d[0] = w;
        d[1] = h;
        d[2] = tileSize > 0 ? tileSize : 16;
        layerTiles[layer] = tiles;
        layerFlags[layer] = flags;
        layerSets[layer] = new Font[] {tileset};
    }

    // Tiles are drawn from the first set; the others are kept with the layer.
    public static void setLayerSprites(int layer, int count, Font[] sets) {
        Font[] s = new Font[count];
        for (int i = 0; i < count; i++) {
            s[i] = sets[i];
        }
        layerSets[layer] = s;
    }

    public static void releaseLayer(int layer) {
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        layerSets[layer] = null;
        slotData[layer] = new int[16];
    }

    public static void setSlotPosition(int layer, int x, int y) {
        slotData[layer][13] = x;
        slotData[layer][14] = y;
    }

    public static int getSlotY(int layer) {
        return slotData[layer][14];
    }

    public static void drawSlot(Graphics g, int x, int y, int layer) {
        if (g == null || layer < 0 || layer >= LAYERS) {
            return;
        }
        byte[] tiles = layerTiles[layer];
        Font[] sets = layerSets[layer];
        if (tiles == null || sets == null || sets.length == 0 || sets[0] == null) {
            return;
        }
        Font set = sets[0];
        int[] d = slotData[layer];
        int w = d[0];
        int h = d[1];
        int ts = d[2];
        int sx = d[13];
        int sy = d[14];
        // visible tile range, clamped to the map
        int c0 = floorDiv(sx, ts);
        int r0 = floorDiv(sy, ts);
        int c1 = floorDiv(sx + viewWidth - 1, ts);
        int r1 = floorDiv(sy + viewHeight - 1, ts);
        if (c0 < 0) c0 = 0;
        if (r0 < 0) r0 = 0;
        if (c1 >= w) c1 = w - 1;
        if (r1 >= h) r1 = h - 1;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int i = r * w + c;
                int frame = tiles[i] & 0xFF;
                if (frame == 255) {
                    continue;
                }
                // drawFrame mirrors around the draw point, so a mirrored tile is drawn from its right edge
                set.drawFrame(g, frame, x + c * ts - sx + (layerFlags[layer][i] != 0 ? ts : 0), y + r * ts - sy, layerFlags[layer][i], 0, 0);
            }
        }
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    // ---- sound ----

    private static final int CHANNELS = 2;
    // the volume 0-100, saved in the record
    public static int masterVolume = 100;
    private static byte[][] sounds = new byte[0][];
    private static Player[] players = new Player[CHANNELS];
    private static boolean[] active = new boolean[CHANNELS];
    private static boolean[] paused = new boolean[CHANNELS];
    private static int[] currentIds = {-1, -1};
    private static int[] volumes = {100, 100};

    public static void initSounds(int count) {
        sounds = new byte[count][];
    }

    public static void setVolume(int volume) {
        masterVolume = volume;
        for (int ch = 0; ch < CHANNELS; ch++) {
            applyVolume(ch);
        }
    }

    private static void applyVolume(int ch) {
        if (players[ch] == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) players[ch].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volumes[ch] * masterVolume / 100);
            }
        } catch (Exception e) {
        }
    }

    // All sounds are WAV; format (the pack flag byte), prefetch and the last argument are not used.
    public static void loadSound(byte[] data, int format, int id, boolean prefetch, int unused) {
        if (id >= 0 && id < sounds.length) {
            sounds[id] = data;
        }
    }

    public static void unloadSound(int id) {
        if (id >= 0 && id < sounds.length) {
            sounds[id] = null;
        }
    }

    // Reads entry id of the pack again through GameCanvas's pack reader.
    public static void reloadSound(String pack, int id, boolean unused) {
        try {
            GameCanvas.openResource(pack);
            loadSound(GameCanvas.readBlock(id), 0, id, true, 1);
        } catch (Exception e) {
        }
    }

    // loops: 0 = forever, n = n times. The priority is not used.
    public static void play(int channel, int id, int loops, int volume, int priority) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        closePlayer(channel);
        currentIds[channel] = id;
        active[channel] = true;
        paused[channel] = false;
        volumes[channel] = volume;
        byte[] data = (id >= 0 && id < sounds.length) ? sounds[id] : null;
        if (data == null || data.length == 0) {
            return;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            players[channel] = p;
            p.realize();
            p.prefetch();
            p.setLoopCount(loops == 0 ? -1 : loops);
            applyVolume(channel);
            p.start();
        } catch (Exception e) {
            closePlayer(channel);
        }
    }

    private static void closePlayer(int ch) {
        Player p = players[ch];
        players[ch] = null;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

    public static void stop(int channel) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        closePlayer(channel);
        active[channel] = false;
        paused[channel] = false;
    }

    public static void pause(int channel) {
        if (channel < 0 || channel >= CHANNELS || !active[channel] || paused[channel]) {
            return;
        }
        paused[channel] = true;
        Player p = players[channel];
        if (p != null) {
            try {
                if (p.getState() == Player.STARTED) {
                    p.stop();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void resume(int channel) {
        if (channel < 0 || channel >= CHANNELS || !paused[channel]) {
            return;
        }
        paused[channel] = false;
        Player p = players[channel];
        if (p != null) {
            try {
                p.start();
            } catch (Exception e) {
            }
        }
    }

    public static void pauseAll() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            pause(ch);
        }
    }

    // Every frame: effects that have ended free their player.
    public static void updateAll() {
        for (int ch = 1; ch < CHANNELS; ch++) {
            if (active[ch] && !paused[ch] && !isPlaying(ch)) {
                closePlayer(ch);
                active[ch] = false;
            }
        }
    }

    public static boolean isPlaying(int channel) {
        if (channel < 0 || channel >= CHANNELS || !active[channel]) {
            return false;
        }
        if (channel == 0) {
            return true;
        }
        Player p = players[channel];
        try {
            return p != null && p.getState() == Player.STARTED;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getState(int channel) {
        return isPlaying(channel) ? Player.STARTED : Player.PREFETCHED;
    }

    public static int getCurrentId(int channel) {
        if (channel < 0 || channel >= CHANNELS) {
            return -1;
        }
        return currentIds[channel];
    }

    // No player events are queued.
    public static int pollEvent(int channel) {
        return -1;
    }
}
