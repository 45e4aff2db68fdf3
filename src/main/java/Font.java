import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet and a text font in one class.
 *
 * Sprite data (all integers little-endian, written by tools/sprites.py):
 *   u8 version (1)
 *   u16 frame count; per frame: s16 w, s16 h, s16 x, s16 y, s32 ARGB, s16 label
 *       (a filled rectangle whose top-left is (x, y) from the draw point; alpha 0 = transparent;
 *       label: -1 none, else a string id drawn centred on the rectangle in the sprite's font)
 *   u16 animation count; per animation: u8 frame count; per frame: u16 frame, s16 dx, s16 dy, u16 ms
 *   u8 palette count; per palette: s32 ARGB
 *       (text colour for fonts; for frames a tint: alpha 0 keeps each frame's own colour)
 *   u8 text size (0 small, 1 medium, 2 large), u8 text style (0 plain, 1 bold), u8 line gap
 *
 * Text is drawn with the platform font. Lines break at '\n' and at the line separator.
 */
public class Font {

    // Width of U+250C, which is put between the letters of titles.
    private static final char NARROW_CHAR = '\u250C';
    private static final int NARROW_WIDTH = 2;

    // Shared line table of splitLines: [0] line count, then per line k (1-based)
    // [3k-2] end offset (exclusive), [3k-1] start offset, [3k] width in pixels.
    public static short[] lineBreaks = new short[2000];
    // Height in pixels of the text given to the last measure().
    public static int textHeight;

    // Shared ARGB scratch buffer, one screen large.
    public static int[] pixelBuffer = new int[176 * 220];
    // Tile pixels may share one array; null lets each user allocate its own.
    public static int[] sharedPixels;

    private static int[] work;
    private static boolean wrapEnabled = true;
    private static char separator = '|';

    public int paletteCount;
    public int lineSpacing;

    // frames
    private int frameCount;
    private int[] frameW, frameH, frameX, frameY, frameColour, frameLabel;
    // animations: per animation {frame, dx, dy, ms} for each of its frames
    private int[][] anims;
    // palette colours, and the resolved frame colours per palette
    private int[] palettes;
    private int[][] cache;
    private int cachePalette = -1;
    private boolean locked;
    private int palette;

    private int textSize;
    private int textStyle;
    private int lineGap = 1;
    private javax.microedition.lcdui.Font sysFont;
    private short[] charMap;

    public Font() {
        clear();
    }

    private void clear() {
        frameCount = 0;
        frameW = frameH = frameX = frameY = frameColour = frameLabel = new int[0];
        anims = new int[0][];
        palettes = new int[0];
        paletteCount = 0;
        cache = null;
    }

    // ---- loading and caches ----

    private byte[] data;
    private int pos;

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int s16() {
        int v = (data[pos] & 0xFF) | (data[pos + 1] << 8);
        pos += 2;
        return v;
    }

    private int u16() {
        return s16() & 0xFFFF;
    }

    private int s32() {
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16) | (data[pos + 3] << 24);
        pos += 4;
        return v;
    }

    /** Reads the sprite; data that is missing or cannot be read gives a blank sprite. */
    public void load(byte[] bytes, int offset) {
        clear();
        data = bytes;
        pos = offset;
        try {
            if (u8() != 1) {
                throw new IllegalArgumentException();
            }
            int n = u16();
            int[] w = new int[n], h = new int[n], x = new int[n], y = new int[n], c = new int[n], l = new int[n];
            for (int i = 0; i < n; i++) {
                w[i] = s16();
                h[i] = s16();
                x[i] = s16();
                y[i] = s16();
                c[i] = s32();
                l[i] = s16();
            }
            int[][] a = new int[u16()][];
            for (int i = 0; i < a.length; i++) {
                a[i] = new int[u8() * 4];
                for (int j = 0; j < a[i].length; j += 4) {
                    a[i][j] = u16();
                    a[i][j + 1] = s16();
                    a[i][j + 2] = s16();
                    a[i][j + 3] = u16();
                }
            }
            int[] p = new int[u8()];
            for (int i = 0; i < p.length; i++) {
                p[i] = s32();
            }
            textSize = u8();
            textStyle = u8();
            lineGap = u8();
            frameCount = n;
            frameW = w;
            frameH = h;
            frameX = x;
            frameY = y;
            frameColour = c;
            frameLabel = l;
            anims = a;
            palettes = p;
            paletteCount = p.length;
        } catch (RuntimeException e) {
            clear();
        }
        data = null;
    }

    /** The parsed frame table is the only copy of the data, so there is nothing extra to keep. */
    public void setKeepRaw(boolean keep) {
    }

    /** Frames are plain colours kept in small tables; there is no separate source to drop. */
    public void releaseSource(boolean release) {
    }

    /**
     * Resolves the frame colours of one palette (the one set by setCachePalette, if any).
     * Plain colours cost nothing, so every frame is done whatever the range.
     */
    public void buildPaletteCache(int pal, int first, int last, int unused) {
        int p = cachePalette >= 0 ? cachePalette : pal;
        if (locked || p < 0) {
            return;
        }
        if (cache == null || cache.length <= p) {
            int[][] grown = new int[p + 1][];
            if (cache != null) {
                System.arraycopy(cache, 0, grown, 0, cache.length);
            }
            cache = grown;
        }
        int[] colours = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            colours[f] = resolveColour(p, f);
        }
        cache[p] = colours;
    }

    public void setCachePalette(int pal) {
        cachePalette = pal;
    }

    public void releasePaletteCache(int pal, int unused) {
        if (!locked && cache != null && pal >= 0 && pal < cache.length) {
            cache[pal] = null;
        }
    }

    /** A locked sprite keeps its palette caches as they are. */
    public void setLocked(boolean lock) {
        locked = lock;
    }

    public void release() {
        cache = null;
    }

    /** bytes: s32 ARGB colour of palette pal. */
    public void setPaletteData(int pal, byte[] bytes) {
        if (pal < 0 || bytes == null || bytes.length < 4) {
            return;
        }
        if (pal >= palettes.length) {
            int[] grown = new int[pal + 1];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            paletteCount = grown.length;
        }
        data = bytes;
        pos = 0;
        palettes[pal] = s32();
        data = null;
        if (cache != null && pal < cache.length) {
            cache[pal] = null;
        }
    }

    /** An image of one frame filled with its colour in palette pal; 1x1 for a missing frame. */
    public Image createModuleImage(int module, int pal) {
        boolean ok = module >= 0 && module < frameCount;
        Image img = Image.createImage(ok && frameW[module] > 0 ? frameW[module] : 1, ok && frameH[module] > 0 ? frameH[module] : 1);
        Graphics g = img.getGraphics();
        g.setColor(ok ? resolveColour(pal, module) : 0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return img;
    }

    /** Width of a frame, at least 1. */
    public int segmentWidth(int module) {
        if (module >= 0 && module < frameCount && frameW[module] > 0) {
            return frameW[module];
        }
        return 1;
    }

    /** Pairs (character, replacement) applied before drawing and measuring text. */
    public void setCharMap(short[] map) {
        charMap = map;
    }

    // ---- palettes and frames ----

    public void setPalette(int pal) {
        palette = pal;
    }

    public int getPalette() {
        return palette;
    }

    private int resolveColour(int pal, int f) {
        int c = frameColour[f];
        if (pal >= 0 && pal < palettes.length && (palettes[pal] >>> 24) != 0 && (c >>> 24) != 0) {
            return palettes[pal];
        }
        return c;
    }

    /** Draws a frame and its label; flags 1 mirrors it in x, 2 in y. (dx, dy) moves it. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame < 0 || frame >= frameCount || frameW[frame] <= 0 || frameH[frame] <= 0) {
            return;
        }
        int c;
        if (cache != null && palette >= 0 && palette < cache.length && cache[palette] != null) {
            c = cache[palette][frame];
        } else {
            c = resolveColour(palette, frame);
        }
        if ((c >>> 24) == 0) {
            return;
        }
        int left = (flags & 1) != 0 ? x - frameX[frame] - frameW[frame] : x + frameX[frame];
        int top = (flags & 2) != 0 ? y - frameY[frame] - frameH[frame] : y + frameY[frame];
        g.setColor(c);
        g.fillRect(left + dx, top + dy, frameW[frame], frameH[frame]);
        if (frameLabel[frame] >= 0) {
            String s = null;
            try {
                s = GameCanvas.getText(frameLabel[frame]);
            } catch (RuntimeException e) {
            }
            if (s != null) {
                g.setFont(font());
                g.setColor(0xFFFFFF);
                g.drawString(s, left + dx + (frameW[frame] >> 1), top + dy + ((frameH[frame] - font().getHeight()) >> 1),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** {centre x, centre y, width, height} of a frame, relative to the draw point; null for a
     *  frame without a text area (label -2). */
    public int[] getFrameRect(int frame, int[] out, int flags, int which) {
        if (out == null || out.length < 4) {
            out = new int[4];
        }
        if (frame >= 0 && frame < frameCount && frameLabel[frame] == -2) {
            return null;
        }
        if (frame >= 0 && frame < frameCount) {
            out[0] = frameX[frame] + (frameW[frame] >> 1);
            out[1] = frameY[frame] + (frameH[frame] >> 1);
            out[2] = frameW[frame];
            out[3] = frameH[frame];
        } else {
            out[0] = out[1] = out[2] = out[3] = 0;
        }
        return out;
    }

    // One value of frame i of an animation: field 0 frame, 1 dx, 2 dy, 3 ms.
    private int animValue(int anim, int i, int field, int missing) {
        if (anim < 0 || anim >= anims.length || i < 0 || i * 4 >= anims[anim].length) {
            return missing;
        }
        return anims[anim][i * 4 + field];
    }

    public int getAnimFrameCount(int anim) {
        return anim >= 0 && anim < anims.length ? anims[anim].length >> 2 : 0;
    }

    /** Global frame index of frame i of an animation, -1 if there is none. */
    public int getAnimFrame(int anim, int i) {
        return animValue(anim, i, 0, -1);
    }

    /** Duration in ms of frame i of an animation; 100 when missing or 0. */
    public int getAnimFrameTime(int anim, int i) {
        int ms = animValue(anim, i, 3, 100);
        return ms > 0 ? ms : 100;
    }

    public int getFrameOffsetX(int anim, int i) {
        return animValue(anim, i, 1, 0);
    }

    public int getFrameOffsetY(int anim, int i) {
        return animValue(anim, i, 2, 0);
    }

    // ---- text metrics and layout ----

    private javax.microedition.lcdui.Font font() {
        if (sysFont == null) {
            int size = textSize == 1 ? javax.microedition.lcdui.Font.SIZE_MEDIUM
                    : textSize == 2 ? javax.microedition.lcdui.Font.SIZE_LARGE : javax.microedition.lcdui.Font.SIZE_SMALL;
            int style = textStyle == 1 ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN;
            sysFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style, size);
        }
        return sysFont;
    }

    public int getLineHeight() {
        return font().getHeight();
    }

    /** The gap between two lines. */
    public int getLineSpacing() {
        return lineGap;
    }

    public static void setWrapEnabled(boolean enabled) {
        wrapEnabled = enabled;
    }

    public static void setLineSeparator(char c) {
        separator = c;
    }

    private char mapChar(char c) {
        if (charMap != null) {
            for (int i = 0; i + 1 < charMap.length; i += 2) {
                if (charMap[i] == (short) c) {
                    return (char) charMap[i + 1];
                }
            }
        }
        return c;
    }

    private int charWidth(char c) {
        return c == NARROW_CHAR ? NARROW_WIDTH : font().charWidth(mapChar(c));
    }

    private int textWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    private static boolean isBreak(char c) {
        return c == '\n' || c == separator;
    }

    /**
     * End (exclusive) of the line that starts at start. With maxWidth > 0 and wrapping on, a
     * line that gets too wide ends at its last space, or inside a word that has no space.
     */
    private int lineEnd(String s, int start, int maxWidth) {
        int w = 0;
        int space = -1;
        int len = s.length();
        for (int i = start; i < len; i++) {
            char c = s.charAt(i);
            if (isBreak(c)) {
                return i;
            }
            if (c == ' ') {
                space = i;
            }
            w += charWidth(c);
            if (wrapEnabled && maxWidth > 0 && w > maxWidth && i > start) {
                if (c == ' ') {
                    return i;
                }
                return space > start ? space : i;
            }
        }
        return len;
    }

    /** Start of the line after the one that ends at end, -1 after the last line. */
    private static int nextStart(String s, int end) {
        if (end >= s.length()) {
            return -1;
        }
        char c = s.charAt(end);
        return isBreak(c) || c == ' ' ? end + 1 : end;
    }

    private int countLines(String s, int maxWidth) {
        int n = 0;
        for (int start = 0; start >= 0; start = nextStart(s, lineEnd(s, start, maxWidth))) {
            n++;
        }
        return n;
    }

    private int blockHeight(int lines) {
        return lines * getLineHeight() + (lines - 1) * lineGap;
    }

    /** Sets textHeight to the height of s; out (if given) gets {widest line, height}. */
    public void measure(String s, int[] out) {
        if (s == null) {
            s = "";
        }
        int n = 0;
        int widest = 0;
        for (int start = 0; start >= 0; n++) {
            int end = lineEnd(s, start, 0);
            int w = textWidth(s, start, end);
            if (w > widest) {
                widest = w;
            }
            start = nextStart(s, end);
        }
        textHeight = blockHeight(n);
        if (out != null && out.length >= 2) {
            out[0] = widest;
            out[1] = textHeight;
        }
    }

    /**
     * s with a line break wherever it must wrap at maxWidth: a wrapping space becomes '\n', and a
     * '\n' is inserted into a word that is too long. Without wrapping s is returned as it is.
     */
    public String wrapText(String s, int maxWidth) {
        if (s == null || !wrapEnabled) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 8);
        int start = 0;
        while (true) {
            int end = lineEnd(s, start, maxWidth);
            sb.append(s.substring(start, end));
            int next = nextStart(s, end);
            if (next < 0) {
                break;
            }
            sb.append(next == end || s.charAt(end) == ' ' ? '\n' : s.charAt(end));
            start = next;
        }
        return sb.toString();
    }

    /** Fills lineBreaks with the lines of s at the given width and returns a copy of it. */
    public short[] splitLines(String s, int width, boolean unused) {
        if (s == null) {
            s = "";
        }
        short[] t = lineBreaks;
        int n = 0;
        for (int start = 0; start >= 0 && n * 3 + 3 < t.length; ) {
            int end = lineEnd(s, start, width);
            n++;
            t[n * 3 - 2] = (short) end;
            t[n * 3 - 1] = (short) start;
            t[n * 3] = (short) textWidth(s, start, end);
            start = nextStart(s, end);
        }
        t[0] = (short) n;
        short[] copy = new short[n * 3 + 1];
        System.arraycopy(t, 0, copy, 0, copy.length);
        return copy;
    }

    // ---- drawing text ----

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, x, y, anchor, 0, s == null ? 0 : s.length());
    }

    /** Draws the characters start..end-1 of s, laid out as the whole of s would be. */
    public void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        if (s == null) {
            return;
        }
        int top = blockTop(y, anchor, countLines(s, 0));
        int oldColour = g.getColor();
        setTextStyle(g);
        for (int from = 0; from >= 0; top += getLineHeight() + lineGap) {
            int to = lineEnd(s, from, 0);
            drawLine(g, s, from, to, lineLeft(x, anchor, textWidth(s, from, to)), top, start, end);
            from = nextStart(s, to);
        }
        g.setColor(oldColour);
    }

    /** Draws lineCount lines from firstLine (0-based) of a table made by splitLines for s. */
    public void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int unused, boolean unused2) {
        if (s == null || lines == null || lines.length == 0) {
            return;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        int count = Math.min(lineCount, Math.min(lines[0], (lines.length - 1) / 3) - firstLine);
        if (count <= 0) {
            return;
        }
        int top = blockTop(y, anchor, count);
        int oldColour = g.getColor();
        setTextStyle(g);
        int len = s.length();
        for (int k = firstLine + 1; k <= firstLine + count; k++) {
            int to = Math.max(0, Math.min(lines[k * 3 - 2], len));
            int from = Math.max(0, Math.min(lines[k * 3 - 1], to));
            drawLine(g, s, from, to, lineLeft(x, anchor, textWidth(s, from, to)), top, 0, len);
            top += getLineHeight() + lineGap;
        }
        g.setColor(oldColour);
    }

    private void setTextStyle(Graphics g) {
        g.setFont(font());
        g.setColor(palette >= 0 && palette < palettes.length ? palettes[palette] : 0xFFFFFF);
    }

    private int blockTop(int y, int anchor, int lines) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (blockHeight(lines) >> 1);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - blockHeight(lines);
        }
        return y;
    }

    private static int lineLeft(int x, int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    /** Draws the characters of from..to-1 that lie in start..end-1, starting at pixel x. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int start, int end) {
        if (to > end) {
            to = end;
        }
        StringBuffer run = new StringBuffer();
        int runX = x;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int w = charWidth(c);
            if (c == NARROW_CHAR || i < start) {
                if (run.length() > 0) {
                    g.drawString(run.toString(), runX, y, Graphics.TOP | Graphics.LEFT);
                    run.setLength(0);
                }
                runX = x + w;
            } else {
                run.append(mapChar(c));
            }
            x += w;
        }
        if (run.length() > 0) {
            g.drawString(run.toString(), runX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- shared pixel buffers ----

    public static int[] getBuffer(int[] unused) {
        return pixelBuffer;
    }

    /**
     * Mirrors (flags 1: x, 2: y) and then turns 90 degrees clockwise (flag 4) an ARGB image.
     * (w, h) is the size of the result; with flag 4 the source is h wide and w high.
     */
    public static int[] transformRgb(int[] src, int w, int h, int flags, int[] dst) {
        if (dst == null || dst == src || dst.length < w * h) {
            dst = new int[w * h];
        }
        boolean turn = (flags & 4) != 0;
        int sw = turn ? h : w;
        int sh = turn ? w : h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = turn ? y : x;
                int sy = turn ? sh - 1 - x : y;
                if ((flags & 1) != 0) {
                    sx = sw - 1 - sx;
                }
                if ((flags & 2) != 0) {
                    sy = sh - 1 - sy;
                }
                dst[y * w + x] = src[sy * sw + sx];
            }
        }
        return dst;
    }

    /** A scratch buffer of at least w * h ints (and one screen), never src itself. */
    public static int[] workBuffer(int[] src, int w, int h) {
        if (work == null || work == src || work.length < w * h) {
            work = new int[Math.max(w * h, 176 * 220)];
        }
        return work;
    }
}
