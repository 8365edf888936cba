/*
 * Stand-in MMAPI sound player (see javax.microedition.media.Manager in stubs/): it decodes with
 * Java Sound, plays through a Clip of the sound device, and reports the MMAPI events.
 */
package standin.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;

/**
 * Plays one stream of sound.
 */
public final class SoundPlayer extends PlayerBase implements VolumeControl {
    private final InputStream source;
    private final String type;
    private Clip clip;
    private int level = 100;
    private boolean muted;

    public SoundPlayer(InputStream source, String type) {
        this.source = source;
        this.type = type;
    }

    public synchronized void realize() throws MediaException {
        if (state != UNREALIZED) {
            return;
        }
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(source));
            AudioFormat f = in.getFormat();
            if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                f = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16, f.getChannels(),
                    f.getChannels() * 2, f.getSampleRate(), false);
                in = AudioSystem.getAudioInputStream(f, in);
            }
            clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, f));
            clip.open(in);
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP && clip.getFramePosition() >= clip.getFrameLength()) {
                    synchronized (this) {
                        state = PREFETCHED;
                    }
                    fire(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
                }
            });
        } catch (Exception e) {
            throw new MediaException("cannot play " + type + ": " + e);
        }
        state = REALIZED;
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (clip.getFramePosition() >= clip.getFrameLength()) {
                clip.setFramePosition(0);
            }
            state = STARTED;
            clip.start();
        }
        fire(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            clip.stop();
            state = PREFETCHED;
        }
        fire(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (clip != null) {
                clip.close();
            }
            state = CLOSED;
        }
        fire(PlayerListener.CLOSED, null);
    }

    /**
     * Nothing here checks the player's state. MMAPI throws IllegalStateException for an unrealized
     * player, but this stub calls into a clip that is still null at that point.
     */
    public long setMediaTime(long now) {
        clip.setMicrosecondPosition(now);
        return getMediaTime();
    }

    public long getMediaTime() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
    }

    public long getDuration() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
    }

    public String getContentType() {
        return type;
    }

    public Control getControl(String name) {
        return name.endsWith("VolumeControl") ? this : null;
    }

    /**
     * The mute flag is only stored and fires no VOLUME_CHANGED event. The clip keeps sounding,
     * whereas an MMAPI VolumeControl silences the player.
     */
    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * The clamped level, for example 150 giving 100, is only recorded and never applied to the
     * clip. An MMAPI VolumeControl changes the loudness.
     */
    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        fire(PlayerListener.VOLUME_CHANGED, this);
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
