/*
 * Stand-in for the sound device (see NullMixerProvider): a mixer whose clips play silently in
 * real time.
 */
package standin.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

/**
 * A mixer with any number of silent clips.
 */
final class NullMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Silent output", "standin", "No sound card", "1.0") { };
    private static final Line.Info CLIP = new DataLine.Info(Clip.class, new AudioFormat[0],
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { CLIP }; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info.getLineClass() == Clip.class; }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new LineUnavailableException("only clips: " + info);
        }
        return new SilentClip();
    }

    public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() { }
    public void close() { }
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }

    /**
     * Holds the PCM it is opened with and moves through it at the format's frame rate while
     * running. Reaching the end stops it with a STOP event.
     */
    static final class SilentClip implements Clip {
        private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
        private AudioFormat format;
        private long frames;
        private volatile long position;
        private volatile boolean running, open;
        private Thread clock;

        public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // a decoder reads 0 bytes for a frame it drops (one whose bit reservoir lies before
            // the start of the stream) and goes on; -1 is the end
            for (int n; (n = stream.read(buf)) >= 0;) {
                pcm.write(buf, 0, n);
            }
            open(stream.getFormat(), pcm.toByteArray(), 0, pcm.size());
        }

        /**
         * The PCM bytes are dropped and only the frame count, size divided by frame size, is kept.
         * A second open resets the clip, where a Java Sound Clip throws IllegalStateException if
         * it is already open.
         */
        public void open(AudioFormat format, byte[] data, int offset, int size) {
            this.format = format;
            this.frames = size / Math.max(1, format.getFrameSize());
            this.position = 0;
            this.open = true;
            event(LineEvent.Type.OPEN);
        }

        public synchronized void start() {
            if (running || !open) {
                return;
            }
            running = true;
            event(LineEvent.Type.START);
            clock = new Thread(() -> {
                long last = System.nanoTime();
                while (running && position < frames) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.nanoTime();
                    position = Math.min(frames, position + (long) ((now - last) / 1e9 * format.getFrameRate()));
                    last = now;
                }
                if (running) {
                    running = false;
                    event(LineEvent.Type.STOP);
                }
            }, "silent-clip");
            clock.setDaemon(true);
            clock.start();
        }

        /**
         * Only the flag is cleared, so the clock thread exits without an event. A Java Sound line
         * sends a STOP event when stopped, but here STOP comes only at the end of the data.
         */
        public synchronized void stop() {
            running = false;
        }

        private void event(LineEvent.Type type) {
            for (LineListener l : listeners) {
                l.update(new LineEvent(this, type, position));
            }
        }

        public void close() {
            running = false;
            if (open) {
                open = false;
                event(LineEvent.Type.CLOSE);
            }
        }

        public int getFrameLength() { return (int) frames; }
        public long getMicrosecondLength() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public void setFramePosition(int frame) { position = Math.max(0, Math.min(frames, frame)); }
        public void setMicrosecondPosition(long micros) { setFramePosition((int) (micros * format.getFrameRate() / 1e6)); }
        /**
         * Loop points are ignored.
         */
        public void setLoopPoints(int start, int end) { }
        /**
         * This plays through once whatever the count. A Java Sound Clip repeats the count times,
         * or forever for LOOP_CONTINUOUSLY.
         */
        public void loop(int count) { start(); }
        /**
         * This returns at once. A Java Sound drain blocks until the queued data has played.
         */
        public void drain() { }
        public void flush() { }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return (int) (frames * format.getFrameSize()); }
        public int available() { return 0; }
        public int getFramePosition() { return (int) position; }
        public long getLongFramePosition() { return position; }
        public long getMicrosecondPosition() { return format == null ? 0 : (long) (position * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return CLIP; }
        public void open() { open = true; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { listeners.add(listener); }
        public void removeLineListener(LineListener listener) { listeners.remove(listener); }
    }
}
