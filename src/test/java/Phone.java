import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// Test helper: the game in MicroEmulator, headless, in this JVM, with the built JAD's properties.
// The "system" class loader runs the game's classes from the test class path (not the jar), so
// tests read GameCanvas statics directly.
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    // Starts the game once per JVM; later calls find it running.
    public static synchronized void start() {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/game.jad", "GameMidlet"});
        // Keys reach the game once its run() has made the canvas current.
        if (GameMidlet.app == null || !waitFor(() -> display().getCurrent() instanceof GameCanvas, 10000)) {
            throw new IllegalStateException("the game did not start (see the log above)");
        }
        started = true;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Key codes as the phone sends them: the constants above, or '0'..'9', '*', '#'.
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    // A key held long enough for the game's frame loop to see the press.
    public static void key(int keyCode) {
        press(keyCode);
        sleep(200);
        release(keyCode);
        sleep(200);
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    // The emulator's current screen, for debugging.
    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    public static void shot(String file) throws Exception {
        ImageIO.write(screen(), "png", new File(file));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
