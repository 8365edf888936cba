/*
 * Stand-in MMAPI video player (see javax.microedition.media.Manager in stubs/): no renderer can
 * be had, so it fetches the video's bytes from the server, takes its length as the duration at a
 * nominal 256 kbit/s, moves its media time in real time while started, takes the VideoControl
 * calls, and ends with END_OF_MEDIA.
 */
package standin.media;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Plays one video without drawing it.
 */
public final class VideoPlayer extends PlayerBase implements VideoControl {
    private static final long BITS_PER_SECOND = 256000;
    private final String locator;
    private long duration = TIME_UNKNOWN;
    private long position;
    private long startedAt;
    private Thread clock;

    public VideoPlayer(String locator) {
        this.locator = locator;
    }

    public synchronized void realize() throws MediaException {
        if (state != UNREALIZED) {
            return;
        }
        try (InputStream in = new URL(locator).openStream()) {
            long bytes = 0;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes += n;
            }
            duration = bytes * 8 * 1000000 / BITS_PER_SECOND;
        } catch (Exception e) {
            throw new MediaException("cannot fetch " + locator + ": " + e);
        }
        state = REALIZED;
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (position >= duration) {
                position = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis() * 1000 - position;
            clock = new Thread(this::run, "standin-video");
            clock.setDaemon(true);
            clock.start();
        }
        fire(PlayerListener.STARTED, new Long(position));
    }

    private void run() {
        while (true) {
            synchronized (this) {
                if (state != STARTED || Thread.currentThread() != clock) {
                    return;
                }
                position = Math.min(duration, System.currentTimeMillis() * 1000 - startedAt);
                if (position >= duration) {
                    state = PREFETCHED;
                    break;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        fire(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    public void stop() {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            position = getMediaTime();
            state = PREFETCHED;
        }
        fire(PlayerListener.STOPPED, new Long(position));
    }

    /**
     * This runs and fires CLOSED again on every call. In MMAPI, closing an already closed player
     * has no effect.
     */
    public void close() {
        synchronized (this) {
            state = CLOSED;
        }
        fire(PlayerListener.CLOSED, null);
    }

    /**
     * With the duration still TIME_UNKNOWN (-1), any time gives max(0, min(-1, now)) = 0. This
     * stub has no IllegalStateException for an unrealized player.
     */
    public synchronized long setMediaTime(long now) {
        position = Math.max(0, Math.min(duration, now));
        startedAt = System.currentTimeMillis() * 1000 - position;
        return position;
    }

    public synchronized long getMediaTime() {
        return state == STARTED ? Math.min(duration, System.currentTimeMillis() * 1000 - startedAt) : position;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return locator.endsWith(".3gp") ? "video/3gpp" : "video/mp4";
    }

    public Control getControl(String name) {
        return name.endsWith("VideoControl") ? this : null;
    }

    /**
     * This gives null for every mode. MMAPI returns a displayable GUI object for
     * USE_GUI_PRIMITIVE.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    /**
     * The 176 by 144 size is fixed and is not read from the fetched video.
     */
    public int getSourceWidth() {
        return 176;
    }

    public int getSourceHeight() {
        return 144;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }
}
