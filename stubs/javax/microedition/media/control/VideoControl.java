/*
 * Stand-in for JSR-135's VideoControl, which MicroEmulator does not serve: the interface with the
 * members the client calls. It is compiled against and put on the emulator's classpath, never
 * into the MIDlet jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Controls where a player's video is shown.
 */
public interface VideoControl extends Control {

    /** The video is drawn into the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getSourceWidth();

    int getSourceHeight();

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);
}
