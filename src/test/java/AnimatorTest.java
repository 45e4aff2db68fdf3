import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Animator through the game: a finite animation, a tile layer from a level pack, the music.
public class AnimatorTest {
    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void animationLayerMusic() throws Exception {
        assertTrue("main menu", Priv.toMenu());

        // Played twice, sprite 124's press animation ends after twice its frame times.
        Font menu = GameCanvas.spriteSheets[124];
        int pass = 0;
        for (int i = 0; i < menu.getAnimFrameCount(11); i++) {
            pass += menu.getAnimFrameTime(11, i);
        }
        Animator a = new Animator(menu, 0, 0);
        a.setAnimation(11, 2);
        a.update(2 * pass - 1);
        assertFalse(a.isFinished());
        a.update(1);
        assertTrue(a.isFinished());

        // The title map (/18 #8, #9) on layer 0 (unused in the menu) with tile set /8 #0: a full
        // 16x16 tile of it, scrolled to screen (40, 50).
        Priv.call("openResource", "/8");
        Font tiles = (Font) Priv.call("createSpriteSimple", 0, 1, true, true);
        Priv.call("openResource", "/18");
        byte[] map = (byte[]) Priv.call("decompressBlock", 8);
        byte[] attr = (byte[]) Priv.call("decompressBlock", 9);
        Priv.call("resetStream");
        int i = 0;
        while (tiles.getFrameRect(map[4 + i] & 0xFF, null, 0, 0)[2] != 16
                || tiles.getFrameRect(map[4 + i] & 0xFF, null, 0, 0)[3] != 16) {
            i++;
        }
        int w = map[0] & 0xFF | map[1] << 8;
        Image img = Image.createImage(176, 220);
        tiles.drawFrame(img.getGraphics(), map[4 + i] & 0xFF, 0, 0, 0, 0, 0);
        int colour = pixel(img, 8, 8);
        Animator.loadLayer(0, map, attr, null, tiles, false, 16, 1, 1);
        Animator.setSlotPosition(0, i % w * 16 - 40, i / w * 16 - 50);
        img = Image.createImage(176, 220);
        Animator.drawSlot(img.getGraphics(), 0, 0, 0);
        assertEquals(colour, pixel(img, 48, 58));

        // The same tile alone and mirrored stays in its cell (40..55).
        Animator.loadLayer(0, new byte[] {1, 0, 1, 0, map[4 + i]}, new byte[] {0, 1}, null, tiles, false, 16, 1, 1);
        Animator.setSlotPosition(0, -40, -50);
        img = Image.createImage(176, 220);
        Animator.drawSlot(img.getGraphics(), 0, 0, 0);
        assertEquals(colour, pixel(img, 48, 58));
        assertEquals(0xFFFFFF, pixel(img, 30, 58));
        Animator.releaseLayer(0);

        // The menu music plays on channel 0 until the options turn music off (9 -> 11, "Off").
        assertTrue("music playing", Animator.isPlaying(0));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.sleep(500);
        Phone.key(Phone.FIRE);
        assertTrue("options", Phone.waitFor(() -> GameCanvas.screenId == 9, 5000));
        Phone.sleep(2000);
        Phone.key(Phone.FIRE);
        assertTrue("music screen", Phone.waitFor(() -> GameCanvas.screenId == 11, 5000));
        Phone.sleep(2000);
        Phone.key(Phone.DOWN);
        Phone.sleep(500);
        Phone.key(Phone.FIRE);
        assertTrue("back in options", Phone.waitFor(() -> GameCanvas.screenId == 9, 5000));
        assertFalse("music stopped", Animator.isPlaying(0));
    }
}
