package com.lanberio.audio;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.Displayable2;
import com.lanberio.data.SongInfo;

/**
 * Forwards each call to settings.soundEngine, which must be set before use. The track and metadata
 * held here are passed to playSong when stop() runs.
 */
public final class SoundEngineAdapter implements SoundEngine2 {
    public SoundEngineAdapter(AccountSettings settings) { this.settings = settings; }

    private AccountSettings settings = null;
    private SongInfo track = null;
    private Displayable2 metadata = null;
    
    public final int getPosition() {
        return settings.soundEngine.getPlayerOffset();
    }

    public final void setVolume(int volume) {
        // The volume is saved to config first, then applied to every stream player.
        settings.config.volumeLevel = volume;
        settings.config.save();
        
        settings.soundEngine.setVolume(volume);
    }

    public final int getFreeSpace() {
        return settings.soundEngine.getPendingBytes();
    }

    public final boolean isBusy() {
        return settings.soundEngine.isActive();
    }
    public final SongInfo getBuffer() {
        return track;
    }

    public final void setBuffer(SongInfo track) {
        this.track = track;
    }

    public final boolean isPlaying() {
        return settings.soundEngine.isPaused();
    }

    public final void flush() {
        settings.resumePlayback();
    }
    
    public final void start3() {
        settings.pausePlayback();
    }

    public final void stop() {
        settings.playSong(track, metadata, null);
    }

    public final void configure(boolean closePrev, boolean isCached) {
        settings.stopPlayback(closePrev, isCached);
    }

    public final void setFormat(Displayable2 metadata) {
        this.metadata = metadata;
    }
    
    public final int getBufferSize() {
        return settings.soundEngine.getBufferLevel();
    }
}
