import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Test helper: GameCanvas's private statics by reflection, and the key presses that bring the
// running game (Phone) to the title screen or the main menu.
public class Priv {
    public static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    // Boot, sound on (left soft key on the prompt), then the title screen (boot and system
    // loading lists done).
    public static boolean toTitle() {
        Phone.start();
        if (!Phone.waitFor(() -> GameCanvas.screenId == 3, 20000)) {
            return false;
        }
        Phone.sleep(500);
        Phone.key(Phone.LEFT_SOFT);
        return Phone.waitFor(() -> GameCanvas.screenId == 5, 30000);
    }

    // The title takes fire once its cinematic allows it.
    public static boolean toMenu() {
        return toTitle() && Phone.waitFor(() -> {
            Phone.key(Phone.FIRE);
            return GameCanvas.screenId == 6;
        }, 30000);
    }
}
