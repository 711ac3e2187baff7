package sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music channel: an MMAPI Player of the MIDI resource "/" + name + ".mid". Every media call
 * is guarded, so a missing file or a machine without a sound device leaves a silent channel.
 */
public class SoundChannel {

    public String name;
    private Player player;

    /** Creates and prefetches the player; a and b are not used. */
    public void init(int a, int b, String name) {
        this.name = name;
        try {
            InputStream is = new StringBuffer().getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).append(".mid").toString());
            if (is != null) {
                player = Manager.createPlayer(is, "audio/midi");
                player.realize();
                player.prefetch();
            }
        } catch (Throwable t) {
            release();
        }
    }

    /** Plays from the start, looping until stopped when loop is set, else once; a and b are not used. */
    public void play(int a, int b, boolean loop) {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Throwable t) {
        }
        try {
            player.setMediaTime(0);
        } catch (Throwable t) {
        }
        try {
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable t) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable t) {
        }
    }

    public void release() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Throwable t) {
        }
        player = null;
    }
}
