import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsIntoSplash() throws Exception {
        Phone.start();
        // The constructor sets screen 1 (boot); its only way on is to screen 2, the splash.
        assertTrue("boot into splash", Phone.waitFor(() -> GameCanvas.screenId >= 2, 20000));
        Phone.sleep(1000);
        Phone.shot("target/boot.png");
        // An exception in the frame loop or in paint sets runState to -1 and ends the game.
        assertTrue("frame loop still running", GameCanvas.runState >= 0);
    }
}
