/*
 * Plays the detection and notification sounds from two prefetched players that init creates from
 * JAR resources. setVolume stores a 0–10 level and applies it to whichever players exist. Each
 * play restarts its sound from the start. Before init, or after a failed init, playing does
 * nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The detection and notification sounds, played by MMAPI from sounds in the JAR.
 */
public class SoundPlayer {

    private Player detection;
    private Player notification;
    /**
     * Kept so init can apply a level that was set before the players existed.
     */
    private int volume = 5;

    /**
     * Any failure to make the players is a MediaException.
     */
    public void init() throws MediaException {
        try {
            detection = createPlayer("/detect.wav");
            notification = createPlayer("/notify.wav");
            setVolume(volume);
        } catch (MediaException e) {
            throw e;
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    /**
     * Volume from 0 to 10.
     */
    public void setVolume(int level) {
        volume = level;
        setVolume(detection);
        setVolume(notification);
    }

    public void playDetection() {
        play(detection);
    }

    public void playNotification() {
        play(notification);
    }

    public void close() {
        if (detection != null) {
            detection.close();
        }
        if (notification != null) {
            notification.close();
        }
    }

    private Player createPlayer(String resource) throws Exception {
        InputStream in = getClass().getResourceAsStream(resource);
        if (in == null) {
            throw new MediaException(resource);
        }
        Player player = Manager.createPlayer(in, "audio/x-wav");
        // Prefetching gets the player ready before the first play.
        player.prefetch();
        return player;
    }

    private void setVolume(Player player) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Scales 0–10 to VolumeControl's 0–100 range: level 5 gives 50.
                control.setLevel(volume * 10);
            }
        }
    }

    private void play(Player player) {
        if (player == null) {
            return;
        }
        try {
            // Stop and rewind first, so a sound that is already playing starts over from the
            // beginning.
            player.stop();
            player.setMediaTime(0);
            // A MediaException only means the sound is not heard; the caller goes on.
            player.start();
        } catch (MediaException e) {
        }
    }
}
