/*
 * Plays one locally stored track through a MIDP media Player, using a single shared instance
 * created on the first getInstance call. play() runs playSong on a new thread, which closes any
 * earlier player, builds a new one from the track's local file, starts it, then applies the saved
 * volume and records the duration. Player events come back through playerUpdate. At end of media
 * the next song is looked up and, on another thread, this player is stopped and the next song is
 * shown on the track view and played. The track must be set before play, and the track view before
 * a track can end with a next song waiting.
 */
package com.lanberio.audio;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.Displayable2;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.SongInfo;
import com.lanberio.ui.PlayerForm;
import com.lanberio.util.Logger;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class LocalPlayer implements SoundEngine2, PlayerListener {
    private AccountSettings settings = null;
    private SongInfo track = null;
    private PlayerForm trackView = null;
    private Player mediaPlayer = null;
    private VolumeControl volumeControl = null;
    
    private static LocalPlayer instance = null;
    /**
     * The settings argument is used only when the instance is first created; later calls return
     * the existing instance and ignore it.
     */
    public static LocalPlayer getInstance(AccountSettings settings) {
        if (instance == null) {
            instance = new LocalPlayer(settings);
        }
        return instance;
    }
    /**
     * Reports false until getInstance has created the instance, otherwise the same as isBusy.
     */
    public static boolean hasActivePlayer() {
        if (instance == null) {
            return false;
        }
        return (instance.isBusy() == true) ? true : false;
    }

    public final void setTrackView(PlayerForm form) {
        this.trackView = form;
    }

    private LocalPlayer(AccountSettings settings) {
        this.settings = settings;
    }

    /**
     * Prefers the live control level while a player is busy; with no player, no control, or any
     * Throwable from the control, it falls back to the level saved in settings.config.
     */
    public final int getVolume() {
        try {
            if (isBusy() && volumeControl != null) {
                return volumeControl.getLevel();
            }
        } catch (Throwable e) {
            // return application volume
        }
        
        return settings.config.volumeLevel;
    }

    /**
     * The level is saved before anything else, so it persists even when no player exists and is
     * applied by the next playSong.
     */
    public final synchronized void setVolume(int volume) {
        settings.config.volumeLevel = volume;
        settings.config.save();
        
        if (isBusy() && volumeControl != null) {
            try {
                volumeControl.setLevel(volume);
            } catch (Throwable e) {
                // silently fail, may not be running
            }
        }
    }

    public final int getPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        // Media time is in microseconds, so dividing by 1000 gives milliseconds, e.g. 5000000
        // gives 5000.
        return (int)(mediaPlayer.getMediaTime() / 1000);
    }

    public final boolean isBusy() {
        if (mediaPlayer == null) {
            return false;
        }

        int state = mediaPlayer.getState();
        // A stopped (paused) player sits in PREFETCHED, so it still counts as busy; only
        // UNREALIZED and CLOSED count as idle.
        if (state == Player.STARTED ||
                state == Player.PREFETCHED ||
                state == Player.REALIZED) {
            return true;
        }

        return false;
    }

    public final SongInfo getTrack() {
        return track;
    }

    public final void setTrack(SongInfo track) {
        this.track = track;
    }

    public final boolean isPaused() {
        if (mediaPlayer == null) {
            return false;
        }

        // In MMAPI, stop() on a started player returns it to PREFETCHED, which is why that state
        // reads as paused.
        switch (mediaPlayer.getState()) {
            case Player.PREFETCHED: return true;
            default:
                return false;
        }
    }
    
    public final void resume() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            mediaPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void pause() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            mediaPlayer.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * isSoft and resetCache have no effect here. The player is closed and set to null, so isBusy
     * is false afterwards and the next play builds a new player.
     */
    public final synchronized void stop(boolean isSoft, boolean resetCache) {
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (mediaPlayer.getState() == Player.STARTED) {
                mediaPlayer.stop();
            }
        } catch (MediaException e2) {
            e2.printStackTrace();
        }
        
        mediaPlayer.close();
        mediaPlayer = null;
    }

    public final void setSource(Displayable2 source) {
        // not used
    }

    /**
     * Returns at once. Because playSong is synchronized, it waits for any stop or setVolume in
     * progress.
     */
    public final void play() {
        Thread trackStarter = new Thread(new Runnable() {
            public final void run() {
                playSong();
            }
        });
        trackStarter.start();
    }

    public final synchronized void playSong() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.close();
                mediaPlayer = null;
            }

            // A null track raises an exception that is caught and logged below, leaving no started
            // player.
            mediaPlayer = Manager.createPlayer(track.getLocalFile());
            // The listener is registered before realize, so playerUpdate receives every event from
            // this player.
            mediaPlayer.addPlayerListener(this);
            mediaPlayer.realize();
            mediaPlayer.prefetch();

            Controllable controllable = (Controllable)mediaPlayer;
            // getControl can return null, which is why every use of volumeControl checks for null.
            volumeControl = (VolumeControl)controllable.getControl("VolumeControl");

            mediaPlayer.start();

            if (volumeControl != null) {
                volumeControl.setLevel(settings.config.volumeLevel);
            }

            long duration = mediaPlayer.getDuration(); // microseconds
            if (duration != Player.TIME_UNKNOWN) {
                // Duration is in microseconds, e.g. 183000000 gives 183 seconds.
                track.duration = (int)(duration / 1000000);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            
            Logger.error("LocalPlayer:playSongAsync:" + e.getMessage());
            Logger.error("LocalPlayer:playSongAsync:" + e.getClass().getName());
        }
    }

    public final int getBufferLevel() {
        // unavailable
        return -1;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Ignores events from a player that has since been replaced or dropped, such as the CLOSED
        // event from the player that playSong closes.
        if (player != mediaPlayer) {
            return;
        }

        if (event.equals(PlayerListener.CLOSED)) {
           Logger.debug("LocalPlayer:playerUpdate:CLOSED"); 
        } else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            Logger.debug("LocalPlayer:playerUpdate:DEVICE_UNAVAILABLE");
        } else if (event.equals(PlayerListener.DURATION_UPDATED)) {
            Logger.debug("LocalPlayer:playerUpdate:DURATION_UPDATED");

            // Uses the same microseconds-to-seconds division as playSong.
            track.duration = (int)(mediaPlayer.getDuration() / 1000000);
        } else if (event.equals(PlayerListener.END_OF_MEDIA)) {
            Logger.debug("LocalPlayer:playerUpdate:END_OF_MEDIA");
            onEndOfMedia();
        } else if (event.equals(PlayerListener.ERROR)) {
            Logger.debug("LocalPlayer:playerUpdate:ERROR");
        } else if (event.equals(PlayerListener.STARTED)) {
            Logger.debug("LocalPlayer:playerUpdate:STARTED");
        } else if (event.equals(PlayerListener.STOPPED)) {
            Logger.debug("LocalPlayer:playerUpdate:STOPPED");
        } else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            Logger.debug("LocalPlayer:playerUpdate:VOLUME_CHANGED");

            // Copies the level into settings without saving it, unlike setVolume.
            settings.config.volumeLevel = volumeControl.getLevel();
        }
    }

    private void onEndOfMedia() {
        // The next song is fetched on the listener's thread before the new thread starts.
        final SongInfo nextTrack = DataStoreManager.getActiveWrapper().getNextSongInfo();

        // close the player and start the next song on a separate thread
        Thread endOfMedia = new Thread(new Runnable() { 
            public final void run() {
                // The player is closed and dropped even when no next track exists, which ends
                // playback.
                LocalPlayer.this.stop(true, false);
                if (nextTrack != null) {
                    trackView.showSong(nextTrack);
                    LocalPlayer.this.play();
                }
            }
        });
        endOfMedia.start();
    }
}
