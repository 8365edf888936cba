package com.lanberio.audio;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.SongInfo;
import com.lanberio.util.Logger;
import com.lanberio.util.ThreadQueue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Base class of the audio players. Player events are queued and handled on a
 * separate pool so that the player can be closed safely from the handler.
 *
 */
public abstract class StreamPlayerBase implements PlayerListener {

    /** the midlet */
    protected AccountSettings midlet = null;
    /** access to this class's main loader instance */
    protected SoundEngine bufferManager = null;
    /** personal internal id of this player */
    protected int playerId = -1;

    /** media player instance */
    protected Player player = null;
    /** volume control of the media player. */
    protected VolumeControl volumeControl = null;

    /** player states, named by stateName() */
    public static final int STATE_INIT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_STARTING_SILENTLY = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ERROR = 6;
    public static final int STATE_PAUSED = 7;

    /** state of this player, see stateName(); 7 marks a paused player */
    protected int state = 0;
    /** time at which this player was last started. */
    protected long startTimeMS = 0;
    /** milliseconds played before the last start */
    protected int elapsedTimeMS = 0;

    /** current media being downloaded/played. */
    protected SongInfo currentMedia = null;
    /** urlIndex of currentMedia. */
    protected int trackId = 0;
    /** bitRate at which the current track is playing. */
    protected int bitRate = 0;

    /** mime type of the mediastream. */
    protected String mimeType =
        "audio/mpeg";

    /** will trigger onPlayerDone() to save state, rather than continue play */
    protected boolean pauseRequested = false;

    /** number of event-thread pool entries to establish */
    private static final int PLAYER_POOL_SIZE = 10;

    /**
     * used to store player events to the clean-up pool to offload some CPU
     * usage.
     */
    private static PlayerEventPool cleanupPool =
        new PlayerEventPool(PLAYER_POOL_SIZE);

    protected int index = -1;


    public abstract int getBufferedSize();

    public abstract void closePlayer(boolean restore);

    public abstract void start();

    public abstract boolean stop(boolean okToStopEngine);

    public abstract void pause();

    public abstract int resume();

    public abstract boolean isBusy();

    public abstract boolean writeData(byte[] data, int offset, int length,
                                      SongInfo song, int trackId,
                                      int bitsPerSecond);

    public abstract int onPlayerDone();

    public abstract boolean isReadyToStart();

    public abstract void onBufferLoaded(int bufferSize);

    /** returns the state of this media streamer. */
    public int getState() {
        return state;
    }

    public abstract boolean startPlayerFromBuffer();

    /** byte position reached after the elapsed time at the current bit rate. */
    protected final long getBytePosition() {
        // For example, 10000 ms at 128000 bit/s gives 160000 bytes. The long math matters: 60000 ms
        // at 320000 bit/s is 19.2e9, beyond int.
        return ((long) elapsedTimeMS * (long) bitRate) / 8000;
    }

    public abstract int getElapsedTimeMS();

    /**
     * sets the volume level of a playing player.
     */
    public final void setVolume(int levelPerc) {
        // Volume changes apply only to a Playing (4) player with a VolumeControl; otherwise the
        // call does nothing.
        if (state != STATE_PLAYING) {
            // only allow volume control for actively playing players.
            return;
        }
        if (volumeControl == null) {
            // nothing more to do!
            return;
        }
        try {
            // change volume level
            volumeControl.setLevel(levelPerc);
        } catch (Throwable ex) {
            // this, we cannot support.
            Logger.warning("StreamPlayer.setVolume(): failed to set " +
                "volume, ex=" + ex);
        }
    }

    /**
     * returns the volume level of a playing player, -1 if not available.
     */
    public final int getVolume() {
        if (state != STATE_PLAYING) {
            // only allow volume control for actively playing players.
            return -1;
        }
        if (volumeControl == null) {
            // nothing more to do!
            return -1;
        }
        try {
            // read volume level
            return volumeControl.getLevel();
        } catch (Throwable ex) {
            // this, we cannot support.
            Logger.warning("StreamPlayer.getVolume(): failed to set " +
                "volume, ex=" + ex);
            return -1;
        }
    }

    /** store the current volume level in the configuration. */
    private void syncVolume() {
        if (volumeControl == null) {
            // nothing more to do!
            return;
        }
        try {
            int vol = volumeControl.getLevel();
            // Only levels in VolumeControl's 0..100 range are stored in the configuration.
            if (vol >= 0 && vol <= 100) {
                // store the current volume level.
                midlet.config.volumeLevel = vol;
            }
        } catch (Throwable ex) {
            // this, we cannot support.
            Logger
            .warning("StreamPlayer.syncVolume(): failed to sync latest volume, ex=" +
                ex);
        }
    }

    /**
     * handle player events in dual thread method, where the player always
     * queues the event and returns immediately.
     */
    public void playerUpdate(Player player, String event, Object data) {
        // The event is only queued, so the player's own event thread returns at once. The handler
        // then runs on a pool thread, where closing the player is allowed.
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.eventName = event;
        playerEvent.data = data;
        // store the information before returning of this method
        playerEvent.player = this;
        // push onto the cleanup pool.
        cleanupPool.enqueue(playerEvent);
    }

    /**
     * handles a queued player event outside of the player's event thread, so
     * that the player can be closed from here.
     */
    private static void handlePlayerEvent(PlayerEvent playerEvent) {
        // Events are matched by reference against the PlayerListener constants. A string with
        // equal text but a different instance falls through to the unhandled branch.
        Logger.debug("StreamPlayer.playerUpdate(): received player event=" +
            playerEvent.eventName + " for playerID=" + playerEvent.player.playerId);

        if (playerEvent.eventName == PlayerListener.STARTED) {
            // the player is now playing
            playerEvent.player.setState(STATE_PLAYING);
            // nothing else to do
            return;
        } else if (playerEvent.eventName == PlayerListener.END_OF_MEDIA) {
            // backup volume settings, etc.
            playerEvent.player.syncVolume();
            // closePlayer
            playerEvent.player.closePlayer(false);
        } else if (playerEvent.eventName == PlayerListener.STOPPED) {
            // backup volume settings, etc.
            playerEvent.player.syncVolume();
            // STOPPED only saves the volume and leaves the state unchanged.
            return;
        } else if (playerEvent.eventName == PlayerListener.ERROR) {
            // report the error, set the error state and close the player.
            Logger.error("StreamPlayer.playerUpdate(): player" +
                playerEvent.player.playerId + " reported error event, errMsg=" +
                (String) playerEvent.data);
            // The listener stays attached, so the CLOSED event that follows this close replaces
            // Error (6) with Paused or Done.
            playerEvent.player.setState(STATE_ERROR);
            playerEvent.player.closePlayer(false);
        } else if (playerEvent.eventName == PlayerListener.DEVICE_UNAVAILABLE) {
            // report the error, set the error state and close the player.
            Logger.error("StreamPlayer.playerUpdate(): player" +
                playerEvent.player.playerId + " reported device unavail!");
            playerEvent.player.setState(STATE_ERROR);
            playerEvent.player.closePlayer(false);
        } else if (playerEvent.eventName == PlayerListener.CLOSED) {
            // the player is paused if a pause was requested, else done.
            playerEvent.player.setState(playerEvent.player.pauseRequested ?
                STATE_PAUSED : STATE_STOPPED);
            // notify the buffer manager
            playerEvent.player.bufferManager
            .onPlayerDone(playerEvent.player.playerId);
            // The state is set before bufferManager.onPlayerDone, so the manager sees Paused (7)
            // or Done (5). pauseRequested alone decides which.
            playerEvent.player.onClosed();
        } else if (playerEvent.eventName == PlayerListener.VOLUME_CHANGED) {
            // ignore this event.
            return;
        } else if (playerEvent.eventName == PlayerListener.DURATION_UPDATED) {
            // do nothing
            return;
        } else {
            // unknown event occurred, log it.
            Logger.warning("StreamPlayer.playerUpdate(): " +
                "unhandled player event=" + playerEvent.eventName);
        }
    }

    /**
     * set the state of the current player to the given newState.
     */
    protected final synchronized void setState(int newState) {
        // Setting the same state again changes nothing and logs nothing.
        if (state == newState) {
            // nothing more to do, the state is already set.
            return;
        }
        // change in state.  Log the change.
        Logger.trace("StreamPlayer.setState(): player" + playerId + ": " +
            stateName(state) + "=>" + stateName(newState));

        // finally, update the state.
        state = newState;
    }

    /** returns a String representation of the given code. */
    public static String stateName(int code) {
        // Paused (7) has no name here and prints as UNKNOWN-7.
        switch (code) {
        case STATE_INIT: return "Init";
        case STATE_LOADING: return "Loading";
        case STATE_LOADED: return "Loaded";
        case STATE_STARTING_SILENTLY: return "Started";
        case STATE_PLAYING: return "Playing";
        case STATE_STOPPED: return "Done";
        case STATE_ERROR: return "Error";
        }
        return "UNKNOWN-" + code;
    }

    /** allow inheritors to add their own functionality here. */
    protected abstract void onClosed();

    /**
     * A player event queued for handling outside of the player's event thread.
     */
    static class PlayerEvent {

        /** no-args constructor for inheritors */
        protected PlayerEvent() { }

        /** the event name that occurred.
         * @see javax.microedition.media.PlayerListener
         */
        public String eventName = null;
        /** player's associated data (if any, null otherwise) */
        public Object data = null;
        /** the player that registered this event */
        public StreamPlayerBase player = null;
    }

    /**
     * An extension of a threadpool that provides a custom process() method for
     * audio API player events. It handles player events so the player can
     * safely perform cleanup (close, etc) upon return.
     */
    static class PlayerEventPool extends ThreadQueue {

        /** construct pool with given number of processors. */
        public PlayerEventPool(int processorCount) {
            // One pool, created with PLAYER_POOL_SIZE (10) as its processor count, is shared by
            // every player.
            super(processorCount);
        }

        /** process player event response. */
        public final void process(Object obj) {
            // Only PlayerEvent objects are enqueued, by playerUpdate.
            handlePlayerEvent((PlayerEvent) obj);
        }
    }

}
