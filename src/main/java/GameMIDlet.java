import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the MainCanvas once, makes it current and starts
 * its thread.
 */
public final class GameMIDlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        GameScene.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * Ends the MIDlet; the menu's Exit calls it.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
