import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Font through the game: dialog text layout, and a sprite from a pack drawing its frame.
public class FontTest {
    @Test
    public void layoutAndDrawing() throws Exception {
        assertTrue("title screen", Priv.toTitle());

        // Dialog 53 "Start a new game?|Your saved ..." is wrapped at 166 and split at 165.
        Priv.call("showConfirmDialog", 53, 0, false, false);
        String text = (String) Priv.get("screenText");
        short[] t = Font.lineBreaks;
        int n = (Integer) Priv.get("textLineCount");
        assertTrue(n >= 2);
        assertEquals(n, t[0]);
        assertEquals("line 1 ends at '|'", text.indexOf('|'), t[1]);
        assertEquals("line 2 starts after it", text.indexOf('|') + 1, t[5]);
        assertEquals(text.length(), t[3 * n - 2]);
        for (int k = 1; k <= n; k++) {
            assertTrue("line " + k + " fits", t[3 * k] > 0 && t[3 * k] <= 165);
        }
        Priv.set("screenText", "");
        Priv.call("layoutText", false);
        assertEquals("empty text is one line", 1, Priv.get("textLineCount"));

        // /5 #8 (sprite 124): animation 0 is the 120x20 header bar at (28..148, 100..120) with
        // its label "Main menu" drawn in white on it.
        Priv.call("openResource", "/5");
        Font s = (Font) Priv.call("createSpriteSimple", 8, 1, true, true);
        Priv.call("resetStream");
        Image img = Image.createImage(176, 220);
        s.drawFrame(img.getGraphics(), s.getAnimFrame(0, 0), 88, 110, 0, 0, 0);
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        assertEquals(0x604018, px[110 * 176 + 30] & 0xFFFFFF);
        assertEquals("outside the bar", 0xFFFFFF, px[96 * 176 + 88] & 0xFFFFFF);
        int white = 0;
        for (int y = 100; y < 120; y++) {
            for (int x = 28; x < 148; x++) {
                white += (px[y * 176 + x] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue("label drawn", white > 20);
    }
}
