/*
 * Stand-in for MMAPI's Manager, ahead of MicroEmulator's on the emulator's classpath only: that
 * one plays no locator and reports no player events. Players here decode through Java Sound
 * (MP3 by mp3spi) and play on the sound device; file:/// locators are opened through the
 * emulator's file system, http:// video locators get a player with no renderer.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import standin.media.SoundPlayer;
import standin.media.VideoPlayer;

/**
 * Creates players.
 */
public final class Manager {

    private Manager() {
    }

    /**
     * A player for a file:/// sound or an http:// video.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("http://")) {
            return new VideoPlayer(locator);
        }
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        InputStream in = file.openInputStream();
        file.close();
        return new SoundPlayer(in, locator.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
    }

    /**
     * A player for sound data of the given type.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new SoundPlayer(stream, type);
    }
}
