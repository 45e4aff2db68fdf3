import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean alphaBlend;
    static int screenHeight = 220;
    static int screenWidth = 176;
    private static int layoutHeight;
    private static int layoutWidth;
    private static int activeFlags;
    static int[][] fadeMatrix;
    static int flagBits;
    private static int[] dataTable;
    public static int primaryValue;
    public static int secondaryValue;
    private static int[] indexTable;
    private static int[] offsetTable;
    private static byte[][] resourceBlocks;
    private static byte[] resourceBuffer;
    public static boolean enabled;
    static int auxValue;
    private static int[] slotTable;
    static int selectedIndex;
    private static int[] workTable;
    private static final int[] constantTable;
    private static int[] valueTable;
    static int currentIndex;
    public static String currentText;
    static GameMidlet midlet;
    private static byte currentMode;
    private static InputStream currentStream;
    private static boolean compressed;
    private static int bytesCounted;
    private static String encoding;
    private static int[] chunkSlots;
    private static byte[][] chunkData;
    private static int[] chunkStringCount;
    private static int[][] chunkOffsets2;
    private static String[][] stringCache;
    private static RecordStore recordStore;
    private static int currentTile;
    private static int[] tileColors;
    private static int[][] tilePixels;
    private static Image[] tileImages;

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int n = 0;
        // data is always stored from the start of the buffer
        int offset2 = 0;
        int numBytes = length;
        try {
            while (numBytes > 0) {
                n = stream.read(buffer, offset2, numBytes);
                numBytes -= n;
                offset2 += n;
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
            chunkOffsets2[index] = new int[chunkStringCount[index] + 1];

            for (int i = 1; i < chunkStringCount[index] + 1; i++) {
                chunkOffsets2[index][i] = readInt(is);
            }

            // The last offset is the end of the last string, which is the size of the whole chunk
            // body.
            chunkData[index] = new byte[chunkOffsets2[index][chunkStringCount[index]]];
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
            chunkOffsets2 = new int[32][];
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
        buildStringCache(chunkSlots[index]);
    }

    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int charCount = 0;
        int offset2 = offset;
        int numBytes = offset + length;

        while (offset2 < numBytes) {
            // The three-byte test comes before the two-byte one because a 1110xxxx lead byte also
            // passes the 110xxxxx mask. The char array is sized by the byte count, since every
            // char takes at least one byte.
            if ((bytes[offset2] & 128) == 0) {
                //0xxx-xxxx

                chars[charCount++] = (char) bytes[offset2++];
            } else if ((bytes[offset2] & 224) == 224 && offset2 + 2 < numBytes && (bytes[offset2 + 1] & 192) == 128 && (bytes[offset2 + 2] & 192) == 128) {
                //1110-xxxx 10-xxxxxx 10-xxxxxx

                chars[charCount++] = (char) ((bytes[offset2] & 15) << 12 | (bytes[offset2 + 1] & 63) << 6 | bytes[offset2 + 2] & 63);
                offset2 += 3;
            } else if ((bytes[offset2] & 192) == 192 && offset2 + 1 < numBytes && (bytes[offset2 + 1] & 192) == 128) {
                //110x-xxxx 10-xxxxxx

                chars[charCount++] = (char) ((bytes[offset2] & 31) << 6 | bytes[offset2 + 1] & 63);
                offset2 += 2;
            } else {
                // A stray continuation byte, a bad follow-on byte or a sequence cut off at the end
                // makes the whole string "", not just that character.
                return "";
            }
        }

        return new String(chars, 0, charCount);
    }

    static String getString2(int index) {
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
                if ((length = chunkOffsets2[chunk][stringIndex + 1] - chunkOffsets2[chunk][stringIndex]) == 0) {
                    return null;
                } else return !encoding.equals("UTF-8") ? new String(chunkData[chunk], chunkOffsets2[chunk][stringIndex], length, encoding) : decodeUtf8(chunkData[chunk], chunkOffsets2[chunk][stringIndex], length);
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
            cache[i] = getString2(i + (chunk << 10));
        }

        // The cache is stored only after the loop so that getString2 above still decodes from the
        // raw bytes. Once it is stored, the bytes and offsets can be dropped.
        stringCache[chunk] = cache;
        chunkOffsets2[chunk] = null;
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

        chunkOffsets2[c] = null;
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
        int tmp;

        if ((tmp = message.indexOf('%')) < 0) {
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
            tmp = -1;
            if (i + 2 < message.length()) {
                tmp = message.charAt(i + 2) - 48;
            }

            if (tmp < 0 || tmp > 9) { //the argument index is a single digit 0-9
                ++i;
                continue;
            }

            text = text + message.substring(textStart, i);
            text += parameters[tmp];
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
        RecordStore rs = RecordStore.openRecordStore(name, true);
        recordStore = rs;
    }

    private static byte[] loadRecordData(String name) {
        String oldData = "";
        byte[] oldDataBinary = null;
        String recordName = name;

        if (!"".equals(oldData) && oldData != null) {
            oldDataBinary = oldData.getBytes();
        }

        return readRecord(recordName, oldDataBinary);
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
            // When PixelImage.sharedPixels is set, its first 2500 entries are overwritten with the
            // colour. It must hold at least 2500 ints.
            tilePixels[slot] = PixelImage.sharedPixels;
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
            applyClip(graphics, left, top, visibleWidth, visibleHeight, true);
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

            applyClip(graphics, clipX, clipY, clipWidth, clipHeight, true);
        }
    }

    static void drawAlphaRect(Graphics graphics, int x, int y, int width, int height, int argb) {
        int alpha = argb >>> 24;
        int rgb = argb & 0xffffff;
        // The top edge starts at x + 1 so the corner at x,y is drawn only by the left edge.
        drawAlphaLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        drawAlphaLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        drawAlphaLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawAlphaLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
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
                int pixel1 = target[targetIndex];

                // Each channel is masked before adding, so a sum can spill above its own field. It
                // is clamped before being combined: red 0xC00000 + 0x800000 is held at 0xFF0000.
                int r = (pixel & 0xFF0000) + (pixel1 & 0xFF0000);
                if (r > 0xFF0000) {
                    r = 0xFF0000;
                }

                int g = (pixel & 0xFF00) + (pixel1 & 0xFF00);
                if (g > 0xFF00) {
                    g = 0xFF00;
                }

                int b = (pixel & 0xFF) + (pixel1 & 0xFF);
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
                int pixel1 = target[targetIndex];

                int r = pixel >> 16 & 255;
                int g = pixel >> 8 & 255;
                int b = pixel & 255;
                int r1 = pixel1 >> 16 & 255;
                int g1 = pixel1 >> 8 & 255;
                int b1 = pixel1 & 255;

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

    private static final int[] fadePixels(int[] resultArray, int[] presultArray, int pixelCount, int g, boolean bTranspancy, boolean bBlack) {
        int result = 0;

        int _g = 0;

        // g is clamped to 0 to 255 and becomes the alpha byte for the other two modes.
        _g = g < 0 ? 0 : g > 255 ? 255 : g;
        _g &= 255;
        result = _g << 24;

        if (bBlack) {
            while (pixelCount > 0) {
                --pixelCount;

                if ((resultArray[pixelCount] >>> 24) != 0) {
                    // Existing alpha is scaled by g / 256, so 200 at g 128 becomes 100. Fully
                    // transparent pixels stay 0.
                    presultArray[pixelCount] = (resultArray[pixelCount] >>> 24) * _g >> 8 & 255;
                    presultArray[pixelCount] <<= 24;
                    presultArray[pixelCount] = presultArray[pixelCount] & 0xFF000000 | resultArray[pixelCount] & 0xFFFFFF;
                } else {
                    presultArray[pixelCount] = 0;
                }
            }
        } else if (bTranspancy) {
            while (pixelCount > 0) {
                --pixelCount;

                if ((resultArray[pixelCount] & 0xFF000000) != 0) {
                    presultArray[pixelCount] = resultArray[pixelCount] & 0xFFFFFF | result;
                } else {
                    presultArray[pixelCount] = 0;
                }
            }
        } else {
            while (pixelCount > 0) {
                --pixelCount;

                presultArray[pixelCount] = resultArray[pixelCount] & 0xFFFFFF | result;
            }
        }

        alphaBlend = true;
        return presultArray;
    }

    // Draws the source pixels, then fills the target with a band of colour whose
    // alpha falls off with the distance from the band's centre.
    private static final int[] drawGauge(Graphics g, int[] source, int[] target, int x, int y, int width, int height, boolean useSourceAlpha) {
        // Needs initLayouts to have run, because fadeMatrix[10] holds the band position, width,
        // colour, on flag and shift in entries 1 to 5.
        int fadePositionTmp = fadeMatrix[10][1];
        int fadeWidthTmp = fadeMatrix[10][2];
        int fadeColorTmp = fadeMatrix[10][3] & 16777215;
        int fadeShiftTmp = fadeMatrix[10][5];
        int fadeMaxTmp = (1 << fadeShiftTmp) - 1;
        int fadeCounterTmp = 0;
        boolean fadeEnabledTmp = fadeMatrix[10][4] != 0;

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

                    if (column > fadePositionTmp && column < fadePositionTmp + fadeWidthTmp && (source[fadeCounterTmp] & 0xFF000000) != 0) {
                        int distance = column - (fadePositionTmp + (fadeWidthTmp >> 1));
                        if (distance < 0) {
                            distance = -distance;
                        }
                        // With shift 8 the peak is 255. For width 20 and distance 5 this gives 255
                        // - 1279 / 10 = 128, and at distance 0 it gives 255 - (-1 / 10) = 255.
                        intensity = fadeMaxTmp - ((distance << fadeShiftTmp) - 1) / (fadeWidthTmp >> 1);
                    }

                    target[fadeCounterTmp] = (255 & intensity) << 24 | fadeColorTmp;
                    ++fadeCounterTmp;
                }
            }
        } else {
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int intensity = 0;

                    if (column > fadePositionTmp && column < fadePositionTmp + fadeWidthTmp && (source[fadeCounterTmp] & 0xFF000000) != 0) {
                        int distance = column - (fadePositionTmp + (fadeWidthTmp >> 1));
                        if (distance < 0) {
                            distance = -distance;
                        }
                        // Same falloff without the -1, so width 20 and distance 5 give 255 - 1280
                        // / 10 = 127. That is then scaled by the source alpha: alpha 200 gives 200
                        // * 127 >> 8 = 99.
                        intensity = fadeMaxTmp - (distance << fadeShiftTmp) / (fadeWidthTmp >> 1);
                    }

                    int alpha = 0;
                    alpha = source[fadeCounterTmp] >>> 24;
                    alpha = alpha * intensity >> 8;
                    alpha &= 255;

                    target[fadeCounterTmp] = alpha << 24 | fadeColorTmp;
                    ++fadeCounterTmp;
                }
            }
        }

        alphaBlend = true;
        return target;
    }

    private static final int[] fillPixels(int[] resourceArray, int[] presultArray, int pixelCount, int value) {
        while (pixelCount > 0) {
            --pixelCount;

            // Every pixel with any alpha takes value; fully transparent pixels are copied
            // unchanged.
            if ((resourceArray[pixelCount] & 0xFF000000) != 0) {
                presultArray[pixelCount] = value;
            } else {
                presultArray[pixelCount] = resourceArray[pixelCount];
            }
        }

        // Blending is needed only when the fill colour is not fully opaque.
        if ((value & 0xFF000000) != 0xFF000000) {
            alphaBlend = true;
        }


        return presultArray;
    }

    private static final void drawPixels(Graphics g, int[] src, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        drawRgbData(g, src, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    static final void initLayouts() {
        GameCanvas.flagBits = 0;
        int widthTmp = screenWidth;
        int heightTmp = screenHeight;
        GameCanvas.layoutWidth = widthTmp;
        GameCanvas.layoutHeight = heightTmp;
        GameCanvas.fadeMatrix = new int[18][];

        GameCanvas.fadeMatrix[0] = new int[5];
        resetSlot(0);
        GameCanvas.fadeMatrix[1] = new int[6];
        resetSlot(1);
        GameCanvas.fadeMatrix[9] = new int[3];
        resetSlot(9);
        GameCanvas.fadeMatrix[10] = new int[6];
        resetSlot(10);
        GameCanvas.fadeMatrix[11] = new int[20];
        resetSlot(11);
        GameCanvas.fadeMatrix[12] = new int[2];
        resetSlot(12);
        GameCanvas.fadeMatrix[13] = new int[5];
        resetSlot(13);
        GameCanvas.fadeMatrix[14] = new int[1];
        resetSlot(14);
        GameCanvas.fadeMatrix[5] = new int[1];
        resetSlot(5);
        GameCanvas.fadeMatrix[6] = new int[1];
        resetSlot(6);
        GameCanvas.activeFlags = 0;
        // The flag is set last, so it is true only after every slot has been allocated and reset.
        // Slots 2 to 4, 7, 8 and 15 to 17 stay null.
        initialized = true;
    }
    static boolean initialized;
}
