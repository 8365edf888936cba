/*
 * Plays two streamed songs with the audio cache pointed at a cache folder on the emulator's memory
 * card, so the engine's first player is a Jsr75Player. The card layout is built under a temporary
 * home before start(), and both cache settings are static fields set before start() as well.
 * Playback is paused and resumed after 1.2 s of the first song. The test then waits for the second
 * song and checks the elapsed time read at that moment stays under 2800 ms.
 */
package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.lanberio.account.AccountSettings;
import com.lanberio.audio.Jsr75Player;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.PlayerForm;
import com.lanberio.ui.SongsForm;

import standin.MediaServer;

/** Streamed playback through the memory-card file cache. */
public class FileCacheTest {

    @Test
    public void songsPlayFromTheCardCache() throws Exception {
        MediaServer server = server();
        // card mirrors the .microemulator/filesystem/memorycard layout under the new home, and
        // user.home is pointed there so the emulator finds the DB and cache folders made here.
        home = Files.createTempDirectory("lanberio").toFile();
        card = new File(home, ".microemulator/filesystem/memorycard");
        new File(card, "DB").mkdirs();
        new File(card, "cache").mkdirs();
        System.setProperty("user.home", home.getPath());
        mp3(new File(server.music, "a.mp3"), "Alpha Song", "Band A", "First", 1, 80);
        mp3(new File(server.music, "b.mp3"), "Beta Song", "Band A", "First", 2, 80);
        server.start();
        AccountSettings.cacheType = "jsr75";
        AccountSettings.cachePath = "file:///memorycard/cache/";
        start();
        app.config.initialBufferCount = 20000;
        // players is read by reflection; slot 0 must already be a Jsr75Player, which shows the
        // cache settings took effect at start().
        assertTrue(((Object[]) get(app.soundEngine, "players"))[0] instanceof Jsr75Player);
        logInTo(server, 2);
        waitForScreen(LibraryForm.class);
        select(2);
        waitForScreen(SongsForm.class);
        select(0);
        waitForScreen(PlayerForm.class);
        // paused and resumed late in the first song: its time is counted once
        waitFor(() -> app.soundEngine.getElapsedTimeMS() > 1200, 10000);
        key(-5);
        waitFor(() -> app.soundEngine.isPaused(), 5000);
        Thread.sleep(300);
        key(-5);
        waitFor(() -> AccountSettings.getCurrentSong() != null
            && "Beta Song".equals(AccountSettings.getCurrentSong().title), 20000);
        // The 2800 ms bound is checked on the elapsed time read right after Beta Song becomes the
        // current song.
        int at = app.soundEngine.getElapsedTimeMS();
        assertTrue("position " + at, at < 2800);
        assertTrue(new File(card, "cache").isDirectory());
        server.stop();
    }
}
