package com.lanberio.audio;

import com.lanberio.data.Displayable2;
import com.lanberio.data.SongInfo;

/**
 * Playback output contract: buffer queries, transport (start3, stop, flush), format, volume and
 * processing switches.
 */
public interface SoundEngine2
{
    public int getBufferSize();

    public int getFreeSpace();

    public SongInfo getBuffer();

    public int getPosition();

    public boolean isPlaying();

    public boolean isBusy();

    public void start3();

    public void stop();

    public void flush();

    public void setFormat(Displayable2 format);

    public void setBuffer(SongInfo info);

    public void setVolume(int volume);

    public void configure(boolean dsp, boolean makeupGain);
}
