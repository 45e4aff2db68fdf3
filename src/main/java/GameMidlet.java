import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet: creates the canvas once and starts its frame loop.
public class GameMidlet extends MIDlet {
    static GameMidlet app;
    private GameCanvas canvas;

    protected void startApp() {
        app = this;
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.runState = -1;
    }
}
