package com.lanberio.audio;

import com.lanberio.data.Displayable2;
import com.lanberio.data.SongInfo;

/**
 * Playback output contract: buffer and position queries, transport (play, pause, resume, stop),
 * track and source, and volume.
 */
public interface SoundEngine2
{
    public int getBufferLevel();

    public int getPosition();

    public SongInfo getTrack();

    public int getVolume();

    public boolean isPaused();

    public boolean isBusy();

    public void pause();

    public void play();

    public void resume();

    public void setSource(Displayable2 source);

    public void setTrack(SongInfo track);

    public void setVolume(int volume);

    public void stop(boolean isSoft, boolean resetCache);
}
