import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * AudioPlayer over javax.microedition.media, one MIDI player per slot. A phone without a sound
 * device may throw unchecked exceptions from the players; the game then goes on without music.
 */
public final class AudioPlayerImpl implements AudioPlayer {
    private final Player[] players;
    private int selected = -1;
    private boolean enabled;

    public AudioPlayerImpl(GameScreen game, int slots) {
        players = new Player[slots];
    }

    public void load(int slot, int id, int loops, int unused) {
        if (players[slot] != null) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(id)), "audio/midi");
            if (player != null) {
                player.realize();
                player.setLoopCount(loops);
                players[slot] = player;
            }
        } catch (Throwable e) {
        }
    }

    /** A change of slot stops the tune that plays. */
    public void select(int slot) {
        if (slot != selected) {
            stop();
        }
        selected = slot;
    }

    public void play(int slot) {
        select(slot);
        if (enabled && slot >= 0 && slot < players.length && players[slot] != null) {
            try {
                players[slot].setMediaTime(0);
                players[slot].start();
            } catch (Throwable e) {
            }
        }
    }

    public void stop() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable e) {
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }
}
