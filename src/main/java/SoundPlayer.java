/*
 * Lets any code vibrate the device statically; vibrate does nothing until a SoundPlayer has been
 * constructed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Vibration for GameScene, through the MIDlet's Display.
 */
public final class SoundPlayer {
    /**
     * Static so callers need no instance; each new SoundPlayer replaces it.
     */
    private static Display display;

    public SoundPlayer(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    public static void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }
}
