package sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music channel: an MMAPI Player of the MIDI resource "/" + name + ".mid". A machine without
 * a sound device leaves the channel silent.
 */
public class SoundChannel {

    private Player player;

    /** Creates and prefetches the player; a and b are not used. */
    public void init(int a, int b, String name) {
        try {
            // Any failure, including a missing sound device or resource, leaves player null. play,
            // stop and release then fail inside their try blocks and do nothing.
            player = Manager.createPlayer(new StringBuffer().getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).append(".mid").toString()), "audio/midi");
            player.prefetch();
        } catch (Throwable t) {
            player = null;
        }
    }

    /** Plays from the start, looping until stopped when loop is set, else once; a and b are not used. */
    public void play(int a, int b, boolean loop) {
        try {
            // Stopping and rewinding first makes play start again from 0 even while the channel is
            // already playing.
            player.stop();
            player.setMediaTime(0);
            // In MMAPI, a loop count of -1 repeats without end and 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable t) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable t) {
        }
    }

    public void release() {
        try {
            player.close();
        } catch (Throwable t) {
        }
        // Left null after close, so later calls do nothing.
        player = null;
    }
}
