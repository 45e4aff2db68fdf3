import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Main menu → options: sound off is saved and read back; help opens; Back → exit dialog 50.
public class OptionsTest {
    static boolean screen(int id) {
        return Phone.waitFor(() -> GameCanvas.screenId == id, 30000);
    }

    // Moves down (then up) the current list to the entry with this text id and chooses it.
    static void choose(int id) throws Exception {
        for (int n = 0; n < 16 && (((int[]) Priv.get("menuItems"))[(Integer) Priv.get("menuIndex")] & 0xFFFFFFF) != id; n++) {
            Phone.key(n < 8 ? Phone.DOWN : Phone.UP);
        }
        Phone.key(Phone.FIRE);
    }

    static boolean dialog(int id) {
        return Phone.waitFor(() -> {
            try {
                return (Boolean) Priv.get("dialogActive") && (Integer) Priv.get("dialogId") == id;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 3000);
    }

    // Answers the open confirm dialog (which starts on No) with Yes.
    static void yes() {
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void optionsAndExit() throws Exception {
        assertTrue(Priv.toMenu());
        choose(81);
        assertTrue("options", screen(9));
        choose(36);
        assertTrue("sound on/off", screen(11));
        choose(35);
        assertTrue(screen(9));
        // Boot's load step 38 reads the saved choice back.
        Priv.set("soundEffectsOn", true);
        Priv.call("runLoadStep", 38);
        assertEquals(false, Priv.get("soundEffectsOn"));
        choose(82);
        assertTrue("help", screen(17));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(screen(9));
        choose(36);
        assertTrue(screen(11));
        choose(34);
        assertTrue(screen(9));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(screen(6));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue("exit dialog", dialog(50));
        yes();
        assertTrue("destroyed", Phone.waitFor(() -> GameCanvas.runState < 0, 5000));
    }
}
