/*
 * Entry point that creates one GameCanvas per run and ends the MIDlet on destroyApp.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the host starts it, and it hands the display to GameCanvas, which runs the game
 * until its exit menu ends the run loop and calls destroyApp.
 */
public final class GloftAS44 extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // A resume after pauseApp keeps the running canvas.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
    }

    protected void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // Dropping the canvas lets a later startApp build a fresh one.
        canvas = null;
        notifyDestroyed();
    }
}
