import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.Test;

// Level 1 played with the keys: new game, move, fight, enemy touch, death and respawn,
// pickup, exit, results, level 2. Map: tools/levels.py MAP_A (16 px tiles, 8.8 positions).
public class LevelTest {
    static final IntSupplier X = () -> GameWorld.player.x >> 8, Y = () -> GameWorld.player.y >> 8;

    // Holds a key until the player's coordinate passes `to` or stops (a wall); returns it.
    static int walk(int key, IntSupplier v, int to) {
        Phone.press(key);
        int last = v.getAsInt();
        for (int n = 0, still = 0; n < 250 && still < 8; n++) {
            Phone.sleep(40);
            int now = v.getAsInt();
            if (key == Phone.UP || key == Phone.LEFT ? now <= to : now >= to) {
                break;
            }
            still = now == last ? still + 1 : 0;
            last = now;
        }
        Phone.release(key);
        Phone.sleep(100);
        return v.getAsInt();
    }

    // From the start tile (2,18) to column 16, row 8: the walls stop each leg.
    static void toCorridor() {
        assertEquals(122, walk(Phone.RIGHT, X, 999));
        assertEquals(134, walk(Phone.UP, Y, 0));
        assertEquals(266, walk(Phone.RIGHT, X, 999));
    }

    static boolean keyUntil(int key, java.util.function.BooleanSupplier c, long ms) {
        return Phone.waitFor(() -> {
            Phone.key(key);
            return c.getAsBoolean();
        }, ms);
    }

    @Test
    public void playLevelOne() throws Exception {
        assertTrue("main menu", Priv.toMenu());
        OptionsTest.choose(73); // Play
        assertTrue(OptionsTest.screen(39));
        OptionsTest.choose(73); // New game
        if (OptionsTest.dialog(53)) {
            OptionsTest.yes();
        }
        assertTrue("difficulty", OptionsTest.screen(14));
        Phone.key(Phone.FIRE);
        assertTrue("gameplay", keyUntil(Phone.FIRE, () -> GameCanvas.screenId == 16, 40000));
        assertEquals(1, GameCanvas.currentLevel);
        // The intro runs again in slot 1 (its index is 0). The right soft key skips both runs at
        // once; the intro's end starts the mission clock.
        Priv.call("startCinematic", 0, true);
        assertTrue("skip taken", keyUntil(Phone.RIGHT_SOFT, () -> (Integer) PlayFlowTest.get("skippableCinematic") < 0, 10000));
        assertFalse("no cinematic left", (Boolean) Priv.call("isCinematicActive"));
        assertTrue("skipped", Phone.waitFor(() -> GameWorld.missionActive, 3000));

        toCorridor(); // moves
        // Down to row 11, where an enemy patrols across: its touch costs health.
        walk(Phone.DOWN, Y, 184);
        assertTrue("touched", Phone.waitFor(() -> GameWorld.health < 100, 10000));
        // Onto the hazard at row 15 until the player dies; the respawn puts it back at the start.
        walk(Phone.DOWN, Y, 244);
        walk(Phone.LEFT, X, 216);
        assertTrue("died", Phone.waitFor(() -> GameWorld.player.isOver(), 20000));
        assertTrue("respawned", Phone.waitFor(() -> GameCanvas.fadeState == 0 && GameWorld.health == 100, 10000));
        assertEquals(40, X.getAsInt());
        assertEquals(296, Y.getAsInt());

        // Again to column 16, up to row 4 below the enemy of row 3, and fire until it falls.
        toCorridor();
        walk(Phone.UP, Y, 80);
        assertTrue("defeated", keyUntil(Phone.FIRE, () -> GameCanvas.defeatedCount == 1, 10000));
        // Up to row 1, then right over the pickup (20,1) onto the exit (22,1).
        walk(Phone.UP, Y, 0);
        walk(Phone.RIGHT, X, 999);
        assertTrue("results", Phone.waitFor(() -> GameCanvas.screenId == 40, 3000));
        assertEquals(1, GameWorld.collectedCount);
        assertTrue("counts shown", Phone.waitFor(() -> {
            try {
                int[] shown = (int[]) Priv.get("displayedResults");
                return shown[0] == 1 && shown[1] == 1 && shown[2] == GameCanvas.clearTime;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertTrue("level 2", keyUntil(Phone.FIRE, () -> GameCanvas.screenId == 16 && GameCanvas.currentLevel == 2, 40000));
    }

    @Test
    public void approachReachesTarget() {
        int[][] cases = {{0, 7, 1, 2, 1}, {100, -3, 1, 3, 2}, {5, 6, 1, 8, 1}, {-9, 9, 0, 0, 1}};
        for (int[] c : cases) {
            int v = c[0];
            for (int n = 0; v != c[1]; n++) {
                int w = GameWorld.approach(v, c[1], c[2], c[3], c[4]);
                assertTrue("moves without overshoot", n < 20 && w != v && (w - v) * (c[1] - w) >= 0);
                v = w;
            }
        }
        assertEquals(9, GameWorld.approachStep(0, 9, 20, 1, 2));
        assertEquals(1, GameWorld.approach(0, 1, 1, 2));
    }
}
