import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Packs through the game's reader, and the boot and system loading lists run to the title.
public class PackTest {
    static int le32(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
    }

    @Test
    public void packsAndLoading() throws Exception {
        assertTrue("title screen", Priv.toTitle());

        // /RU #0 is LZMA-packed, #1 raw: u8 chunk, s32 n, n end offsets, then the text.
        Priv.call("openResource", "/RU");
        byte[][] chunks = {(byte[]) Priv.call("decompressBlock", 0), (byte[]) Priv.call("decompressBlock", 1)};
        Priv.call("resetStream");
        assertEquals(0, chunks[0][0]);
        assertEquals(3, chunks[1][0]);
        for (byte[] c : chunks) {
            int n = le32(c, 1);
            assertEquals(c.length, 5 + 4 * n + le32(c, 1 + 4 * n));
        }
        assertEquals("Continue", GameCanvas.getText(87));

        // Every step did its work: sounds without errors, tables, layouts, fonts and sprites
        // read from their packs (a failed read leaves a blank sprite), the title map.
        assertEquals(0, Priv.get("loadErrors"));
        assertEquals(65, ((int[]) Priv.get("cosTable")).length);
        assertEquals(256, ((int[]) Priv.get("sqrtTable")).length);
        short[][][] gui = (short[][][]) Priv.get("guiLayers");
        for (int layer : new int[] {0, 2, 3, 4, 6}) {
            assertNotNull("layout " + layer, gui[layer]);
        }
        Font[] s = GameCanvas.spriteSheets;
        assertEquals(6, s[116].paletteCount);
        assertEquals(6, s[117].paletteCount);
        for (int id : new int[] {124, 125, 127}) {
            assertTrue("sprite " + id, s[id].getAnimFrameCount(0) > 0);
        }
        assertEquals(144, s[129].getFrameRect(1, null, 0, 0)[2]);
        assertNotNull(s[0]);
        assertTrue("title map", Animator.slotData[2][0] > 0);
    }
}
