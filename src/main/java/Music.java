import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tracks through javax.microedition.media. A track that cannot be opened gets the
 * handle -1, and a player that cannot start is skipped, so with no sound device the game plays on
 * silently.
 */
public final class Music {
    private final Vector players = new Vector();
    private Player current;

    /**
     * Opens a MIDI resource and returns its handle for play, or -1 when it cannot be opened.
     */
    public int load(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            Player player = Manager.createPlayer(in, "audio/midi");
            if (player == null) return -1;
            player.realize();
            players.addElement(player);
            return players.size() - 1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Stops what plays and starts track handle, count 0 looping until stopped, else count times.
     */
    public void play(int handle, int count) {
        stop();
        if (handle < 0 || handle >= players.size()) return;
        try {
            current = (Player) players.elementAt(handle);
            current.setLoopCount(count == 0 ? -1 : count);
            current.start();
        } catch (Throwable e) {
            current = null;
        }
    }

    public void stop() {
        if (current == null) return;
        try {
            current.stop();
            current.setMediaTime(0);
        } catch (Throwable e) {
        }
        current = null;
    }
}
