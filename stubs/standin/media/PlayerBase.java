/*
 * Stand-in MMAPI player base (see javax.microedition.media.Manager in stubs/): the state, the
 * listeners and the calls that SoundPlayer and VideoPlayer answer alike.
 */
package standin.media;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One player that is itself its only control.
 */
abstract class PlayerBase implements Player, Control {
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    protected int state = UNREALIZED;

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public abstract void stop();

    public void deallocate() {
        stop();
    }

    public synchronized int getState() {
        return state;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
        listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    protected void fire(String event, Object data) {
        for (PlayerListener l : new Vector<PlayerListener>(listeners)) {
            l.playerUpdate(this, event, data);
        }
    }

    public Control[] getControls() {
        return new Control[] { this };
    }
}
