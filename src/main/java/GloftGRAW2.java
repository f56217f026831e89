import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameCanvas (whose constructor starts the
 * game thread) and shows it.
 */
public class GloftGRAW2 extends MIDlet {
    public static GloftGRAW2 instance;
    static GameCanvas canvas;

    public GloftGRAW2() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause; the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.enterFullScreen();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The main loop ends when gameState is -1.
        GameCanvas.gameState = -1;
    }

    /**
     * Ends the game loop and the MIDlet.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
