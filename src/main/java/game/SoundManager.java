package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds from /x/NAME (.mid as audio/midi, anything else as audio/amr). A sound the device cannot
 * load or play keeps its id and plays nothing. Callers check GameMIDlet.soundEnabled themselves.
 */
public final class SoundManager {
    private static SoundManager instance;
    /**
     * names and players run in parallel; a sound's id is its index in both.
     */
    private static final Vector names = new Vector();
    private static final Vector players = new Vector();

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /** The id of the named sound; loading a name again gives the same id. */
    public static int loadSound(String name) {
        // Compared with equals, so the same name text finds the same id.
        int id = names.indexOf(name);
        if (id >= 0) {
            return id;
        }
        Player player = null;
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(name);
            player = Manager.createPlayer(new ByteArrayInputStream(data), name.endsWith(".mid") ? "audio/midi" : "audio/amr");
            player.realize();
        } catch (Exception e) {
            // A failed load keeps its slot with null, so its id exists and play ignores it.
            player = null;
        }
        names.addElement(name);
        players.addElement(player);
        return players.size() - 1;
    }

    /** Plays the sound from its start, looping it until stopped when loop is set. */
    public void play(int id, boolean loop) {
        // An id out of range plays nothing.
        Player player = id >= 0 && id < players.size() ? (Player) players.elementAt(id) : null;
        if (player == null) {
            return;
        }
        try {
            // Stop and rewind errors are ignored so start is still tried.
            player.stop();
            player.setMediaTime(0);
        } catch (Exception e) {
        }
        try {
            // A loop count of -1 repeats until stopped.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stopAll() {
        for (int i = 0; i < players.size(); i++) {
            Player player = (Player) players.elementAt(i);
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
        }
    }
}
