import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Stand-in for the in-game promotion ("more games") service, which is not available here.
// It offers its two pages, and each is a plain page with its text (or "No offers available.")
// that fire or a soft key closes.
public class Dialog {
    private static int width = 176;
    private static int height = 220;
    private static boolean open;
    private static String text;

    public static void init(MIDlet app, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean hasNews() {
        return true;
    }

    public static void open() {
        show(null, 0);
    }

    public static void show(String s, int mode) {
        text = s;
        open = true;
    }

    // cmd comes from GameCanvas.mapKeyToCommand: 25 = fire or left soft key, 26 = right soft key.
    // True means leave to the main menu.
    public static boolean processKey(int cmd) {
        if (cmd == 25 || cmd == 26) {
            open = false;
            return true;
        }
        return false;
    }

    public static void paint(Graphics g) {
        if (!open) {
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        String s = text == null ? "No offers available." : text;
        int lineHeight = g.getFont().getHeight();
        int y = 10;
        int start = 0;
        // Word wrap to the screen width, line breaks kept.
        while (start < s.length() && y < height - 2 * lineHeight) {
            int end = start;
            int cut = -1;
            while (end < s.length() && s.charAt(end) != '\n' && s.charAt(end) != '|'
                    && g.getFont().substringWidth(s, start, end + 1 - start) <= width - 16) {
                if (s.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            int next;
            if (end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == '|')) {
                next = end + 1;
            } else if (end < s.length() && cut > start) {
                end = cut;
                next = cut + 1;
            } else {
                if (end == start) {
                    end++;
                }
                next = end;
            }
            g.drawString(s.substring(start, end), 8, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            start = next;
        }
        g.drawString("Back", 4, height - 4, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void setPaused(boolean paused) {
        // Nothing runs in the background here, so there is nothing to pause.
    }
}
