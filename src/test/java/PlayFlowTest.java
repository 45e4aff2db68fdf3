import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game → level; pause (resume, focus loss, restart, main menu); death in the intro;
// results → next level; Continue and level select; after the last level: credits → end
// message → promotion page → main menu; New game again asks to overwrite the progress (53).
public class PlayFlowTest {
    static boolean screen(int id) {
        return OptionsTest.screen(id);
    }

    // The briefing page waits for fire once the level is loaded.
    static void play() throws Exception {
        assertTrue("briefing", Phone.waitFor(() -> GameCanvas.screenId == 4 && ((Integer) get("stepPhase")) == 1, 30000));
        Phone.key(Phone.FIRE);
        assertTrue("gameplay", screen(16));
    }

    static Object get(String name) {
        try {
            return Priv.get(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Ends the level as cleared, as GameWorld does at the exit, and leaves the results with fire.
    static void results() throws Exception {
        Priv.set("levelCleared", true);
        GameCanvas.requestState(40);
        assertTrue(screen(40));
        assertTrue(Phone.waitFor(() -> {
            Phone.key(Phone.FIRE);
            return GameCanvas.screenId != 40;
        }, 20000));
    }

    @Test
    public void playPauseResultsEnding() throws Exception {
        assertTrue(Priv.toMenu());
        OptionsTest.choose(73);
        assertTrue(screen(39));
        OptionsTest.choose(73);
        assertTrue("difficulty", screen(14));
        Phone.key(Phone.FIRE);
        play();
        assertEquals(1, GameCanvas.currentLevel);

        Phone.key(Phone.LEFT_SOFT);
        assertTrue("pause", screen(12));
        OptionsTest.choose(118);
        assertTrue("resume", screen(16));
        GameCanvas canvas = (GameCanvas) Phone.display().getCurrent();
        canvas.hideNotify();
        canvas.showNotify();
        assertTrue("paused on focus loss", screen(12));
        OptionsTest.choose(120);
        assertTrue(OptionsTest.dialog(119));
        OptionsTest.yes();
        assertTrue("restarted", screen(16));
        // Health running out while the intro plays ends the intro; the player dies and starts again.
        assertTrue("intro", Phone.waitFor(() -> GameWorld.cutsceneActive && GameCanvas.cutsceneState == 1, 5000));
        GameWorld.health = 0;
        assertTrue("intro ended", Phone.waitFor(() -> GameCanvas.cutsceneState != 1, 3000));
        assertTrue("respawned", Phone.waitFor(() -> GameCanvas.fadeState == 0 && GameWorld.health == 100, 10000));

        results();
        play();
        assertEquals(2, GameCanvas.currentLevel);
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(screen(12));
        OptionsTest.choose(125);
        assertTrue(OptionsTest.dialog(121));
        OptionsTest.yes();
        assertTrue("main menu", screen(6));
        OptionsTest.choose(73);
        assertTrue(screen(39));
        OptionsTest.choose(74);
        assertTrue("level select", screen(38));
        assertEquals("one level cleared: two listed", 2, get("itemCount"));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(screen(39));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(screen(6));
        Phone.key(Phone.UP); // Continue is above Play
        Phone.key(Phone.FIRE);
        play();
        assertEquals("Continue loads the saved level", 2, GameCanvas.currentLevel);

        Priv.set("levelSequenceIndex", 9);
        GameCanvas.currentLevel = 10;
        results();
        assertTrue("credits", screen(42));
        Phone.key(Phone.LEFT_SOFT);
        assertTrue("end message", screen(43));
        assertTrue("end message drawn: its wipe opens", Phone.waitFor(() -> ((Integer) get("phaseTimer")) == 300, 5000));
        Phone.key(Phone.FIRE);
        assertTrue("promotion page", screen(44));
        Phone.key(Phone.FIRE);
        assertTrue(screen(6));
        OptionsTest.choose(73);
        assertTrue(screen(39));
        OptionsTest.choose(73);
        assertTrue("progress exists: confirm", OptionsTest.dialog(53));
        OptionsTest.yes();
        assertTrue(screen(14));
    }
}
