/*
 * Adapts the stream SoundEngine to the SoundEngine2 interface that LocalPlayer also implements.
 * Queries read the engine directly, while playback commands go through AccountSettings methods.
 */
package com.lanberio.audio;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.Displayable2;
import com.lanberio.data.SongInfo;

/**
 * Forwards each call to settings.soundEngine, which must be set before use. The track and source
 * held here are passed to playSong when play() runs.
 */
public final class SoundEngineAdapter implements SoundEngine2 {
    public SoundEngineAdapter(AccountSettings settings) { this.settings = settings; }

    private AccountSettings settings = null;
    private SongInfo track = null;
    private Displayable2 source = null;
    
    public final int getVolume() {
        return settings.soundEngine.getVolume();
    }

    /**
     * Saves the level before passing it on to the engine's players.
     */
    public final void setVolume(int volume) {
        settings.config.volumeLevel = volume;
        settings.config.save();
        
        settings.soundEngine.setVolume(volume);
    }

    public final int getPosition() {
        // Returns milliseconds: the buffered offset plus each stream player's elapsed time.
        return settings.soundEngine.getElapsedTimeMS();
    }

    public final boolean isBusy() {
        // Busy while playing or while a play or stop is pending.
        return settings.soundEngine.isActive();
    }
    public final SongInfo getTrack() {
        return track;
    }

    public final void setTrack(SongInfo track) {
        this.track = track;
    }

    public final boolean isPaused() {
        return settings.soundEngine.isPaused();
    }

    public final void resume() {
        settings.resumePlayback();
    }
    
    public final void pause() {
        settings.pausePlayback();
    }

    public final void play() {
        settings.playSong(track, source, null);
    }

    public final void stop(boolean isSoft, boolean resetCache) {
        settings.stopPlayback(isSoft, resetCache);
    }

    public final void setSource(Displayable2 source) {
        this.source = source;
    }
    
    public final int getBufferLevel() {
        // Returns -1 when not buffering; otherwise a percentage from 0 to 100.
        return settings.soundEngine.getBufferLevel();
    }
}
