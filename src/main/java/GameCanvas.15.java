import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    public static Image backgroundImage;

    private static GameWorld[] sprites;

    public static boolean fullScreen;

    private static long lastTime;

    private static int[] gamePaints;

    private static Animator[] dialogButtons;

    private static byte[][] blockData;

    public static int cursorX;

    public static int cursorY;

    public static String currentText;

    public static boolean gameOver;

    private static int[] workBuffer;

    private static int[] auxBuffer;

    private static int[] tempBuffer;

    private static boolean[] flags;

    static int screenWidth;

    static int screenHeight;

    private static String statusText;

    public static Graphics screenGraphics = null;

    static private byte[] rawData;

    static private int streamPos;

    static private String currentPath;

    private static InputStream currentStream;

    static private int bytesRead;

    // 1 = resource, 2 = unused, 3 = byte array
    static private int sourceMode;

    static private short[][][] guiLayers;

    static private int[] colorBuffer;

    private static int[] cacheIds;

    private static int currentChunk;

    private static short chunkCount;

    private static short lastChunkSize;

    private static short[] chunkStarts;

    private static int[] chunkOffsets;

    private static byte[] skipBuffer;

    static int headerByte;

    private static boolean compressed;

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
                // This local holds the whole properties byte d. Here d%9 (kept in pb) is the
                // number of literal-context bits, (d%45)/9 is the number of literal-position bits,
                // and d/45 sets lcMask. For d=93: lp=0, pb=3, lcMask=3, and
                // probCount=1846+(768<<3)=7990.
                final int lc = input[0] & 0xFF;
                final int lp = (lc % 45) / 9;
                final int pb = (lc % 45) % 9;
                final int probCount = 1846 + (768 << (pb + lp));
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
                final int outLimit = outSize;
                final int probSize = probCount << 1;
                final int probTotal = 1846 + (768 << (pb + lp));
                final short[] probs = probabilities;
                int state = 0;
                int afterMatch = 0;
                int lastByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                // Position bits select the per-position slot in the match and rep-long tables;
                // lpMask instead selects the literal table together with the top pb bits of the
                // previous byte.
                final int lcMask = (1 << (lc / 45)) - 1;
                final int lpMask = (1 << lp) - 1;
                if (probSize >= (probTotal << 1)) {
                    int i;
                    for (i = 0; i < probTotal; i++) {
                        // 1024 is half of the 2048 probability scale, so every bit starts out
                        // equally likely.
                        probs[i] = 1024;
                    }
                    while (outPos < outLimit) {
                        final int posBits = outPos & lcMask;
                        if (decodeBit(0 + (state << 4) + posBits) == 0) {
                            // Each literal context owns 768 probabilities: one 256-entry plain
                            // tree and two 256-entry trees chosen by the bit of the match byte.
                            final int base = 1846 + 768 * (((outPos & lpMask) << pb) + ((lastByte & 0xFF) >> (8 - pb)));
                            // Literal state update: states 0-3 drop to 0, 4-9 step back by 3,
                            // 10-11 step back by 6.
                            state = (state < 4) ? 0 : ((state < 10) ? state - 3 : state - 6);
                            // After a match the literal is decoded against the byte at distance
                            // rep0. Once a decoded bit differs from the match byte, the rest of
                            // the literal uses the plain tree.
                            if (afterMatch != 0) {
                                int matchByte = outputBuffer[outPos - rep0];
                                int idx = base;
                                int sym = 1;
                                do {
                                    final int matchBit = (matchByte >> 7) & 1;
                                    matchByte <<= 1;
                                    final int bit = decodeBit(idx + ((matchBit + 1) << 8) + sym);
                                    sym = (sym << 1) | bit;
                                    if (matchBit != bit) {
                                        while (sym < 256) {
                                            sym = (sym << 1) | decodeBit(idx + sym);
                                        }
                                        break;
                                    }
                                } while (sym < 256);
                                lastByte = sym & 0xFF;
                                afterMatch = 0;
                            } else {
                                int idx = base;
                                int sym = 1;
                                while (sym < 256) {
                                    sym = (sym << 1) | decodeBit(idx + sym);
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
                                    int tmp;
                                    if (decodeBit(state + 216) == 0) {
                                        tmp = rep1;
                                    } else {
                                        if (decodeBit(state + 228) == 0) {
                                            tmp = rep2;
                                        } else {
                                            tmp = rep3;
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = tmp;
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
                                int dist;
                                // A 6-bit slot is decoded from one of four trees picked by length,
                                // capped at 3. Slots 0-3 are the distance itself.
                                if ((dist = decodeDirectBits(432 + (((matchLen < 4) ? matchLen : 3) << 6), 6)) >= 4) {
                                    final int extra = (dist >> 1) - 1;
                                    // For slot 9: extra=3 and base2=3<<3=24, so 3 reverse-coded
                                    // bits give distances 24 to 31.
                                    final int base2 = (2 | (dist & 1)) << extra;
                                    if (dist < 14) {
                                        rep0 = base2 + decodeReverseBits(base2 + 688 - dist - 1, extra);
                                    } else {
                                        // Slots 14 and above read extra-4 bits at fixed
                                        // probability 1/2, then 4 reverse-coded bits from the
                                        // table at 802. For slot 20: base2=1024, 5 direct bits,
                                        // then 4 align bits.
                                        int bits = extra - 4;
                                        long width = rangeWidth;
                                        long code = rangeCode;
                                        int bitMask = 0;
                                        while (bits > 0) {
                                            width = width >> 1;
                                            bitMask <<= 1;
                                            if (code >= width) {
                                                code -= width;
                                                bitMask |= 1;
                                            }
                                            if (width < 16777216) {
                                                width <<= 8;
                                                code = (code << 8) | (compressedData[compressedPos++] & 0xFF);
                                            }
                                            bits--;
                                        }
                                        rangeWidth = width;
                                        rangeCode = code;
                                        rep0 = base2 + (bitMask << 4);
                                        rep0 += decodeReverseBits(802, 4);
                                    }
                                } else {
                                    rep0 = dist;
                                }
                                // Distances are stored minus one, so a decoded 0 copies the
                                // previous byte.
                                rep0++;
                            }
                            // Encoded lengths 0-271 become 2-273. The copy stops at outLimit even
                            // if the match runs past it.
                            matchLen = matchLen + 2;
                            do {
                                lastByte = outputBuffer[outPos - rep0] & 0xFF;
                                outputBuffer[outPos++] = (byte) lastByte;
                            } while (--matchLen > 0 && outPos < outLimit);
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
        // Entry count of the current file. The last file ends at lastChunkSize, the first header
        // short, which is the total entry count.
        final int count = (currentChunk == chunkCount - 1) ? (lastChunkSize - chunkStarts[currentChunk]) : (chunkStarts[currentChunk + 1] - chunkStarts[currentChunk]);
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
            lastChunkSize = (short) readShort();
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
                stream = "".getClass().getResourceAsStream(path);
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
        int blockIndex = index;
        // This call reads the header byte and sets compressed. For a compressed entry,
        // decompressBlock selects the entry again: the stream is already one byte past the offset,
        // so it is reopened and skipped.
        selectChunk(index);
        bytesCounted = 0;
        if (compressed) {
            final byte[] bs = decompressBlock(blockIndex);
            value = readValue(new ByteArrayInputStream(bs));
        } else {
            value = readValue(currentStream);
            // readValue reads currentStream directly, not through readByte, so its bytes are
            // counted in bytesCounted and added here.
            bytesRead += bytesCounted;
        }
        return value;
    }

    private static byte[] bankIndexTable;

    private static byte[][] imageData;

    @SuppressWarnings("unused")
    private static void loadStrings(final String path) {
        // The table is loaded only once. Format: a one-byte count, then per entry a one-byte
        // length and the bytes, so there are at most 255 entries of up to 255 bytes each.
        if (imageData == null) {
            // The entry stream is restored afterwards, so loading the table does not lose the
            // current entry position.
            final InputStream savedStream = currentStream;
            currentStream = openStream(path);
            int i = readByte();
            imageData = new byte[i][];
            for (i = 0; i < imageData.length; i++) {
                final int size = readByte();
                imageData[i] = new byte[size];
                readFully(imageData[i], 0, size);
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
        if (index >= imageData.length) {
            return "";
        }
        try {
            return new String(imageData[index], "UTF-8");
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
    private static int decodeDirectBits(final int baseIndex, final int numBits) {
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
            return decodeDirectBits(baseIndex + 2 + (posBits << 3), 3);
        }
        if (decodeBit(baseIndex + 1) == 0) {
            return 8 + decodeDirectBits(baseIndex + 130 + (posBits << 3), 3);
        }
        return 16 + decodeDirectBits(baseIndex + 258, 8);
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

    static final void drawPixels(final Graphics g, int[] temp, final int offset, int scanlength, final int x, final int y, int width, int height, final boolean processAlpha, final boolean reserved, final int transform, final int anchor, final boolean reservedExtra) {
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
            temp = Sprite.transformRgb(temp, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedHeight;
            }
        }
        translateX = g.getTranslateX();
        translateY = g.getTranslateY();
        // The translation is removed and added back to the coordinates, so the pixels land where
        // the current translation would put them; it is restored afterwards.
        g.translate(-translateX, -translateY);
        g.drawRGB(temp, offset, scanlength, x + translateX, y + translateY, width, height, processAlpha);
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
}
