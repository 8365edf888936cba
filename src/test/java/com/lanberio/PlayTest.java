package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.media.PlayerListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanberio.account.AccountSettings;
import com.lanberio.audio.StreamPlayerBase;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.PlayerForm;
import com.lanberio.ui.SongsForm;
import com.lanberio.ui.controls.LabelControl;

import standin.MediaServer;

/** Streamed playback through the player screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static MediaServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = server();
        mp3(new File(server.music, "a.mp3"), "Alpha Song", "Band A", "First", 1, 80);
        mp3(new File(server.music, "b.mp3"), "Beta Song", "Band A", "First", 2, 80);
        mp3(new File(server.music, "c.mp3"), "Gamma Song", "Band B", "Second", 1, 80);
        // The last argument is 20 for the Short album, used where an album must be shorter than
        // the buffer, and 400 for Zeta Long, used where a song must still be playing after several
        // seconds.
        mp3(new File(server.music, "s1.mp3"), "Short One", "Band C", "Short", 1, 20);
        mp3(new File(server.music, "s2.mp3"), "Short Two", "Band C", "Short", 2, 20);
        mp3(new File(server.music, "z.mp3"), "Zeta Long", "Band C", "Zeta", 1, 400);
        server.start();
        start();
        // Set once after start() and before logging in, so every stream in this class runs with
        // it.
        app.config.initialBufferCount = 20000;
        logInTo(server, 2);
        waitForScreen(LibraryForm.class);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Title, artist and album on the player screen. */
    private static String shown() {
        // The three labels are joined with | so a single string compare checks them all.
        return ((LabelControl) field(current(), "titleField")).getText() + "|"
            + ((LabelControl) field(current(), "artistField")).getText() + "|"
            + ((LabelControl) field(current(), "albumField")).getText();
    }

    private static String playing() {
        // Gives null when no song is current, so callers put the literal first, as in "Alpha
        // Song".equals(playing()).
        return AccountSettings.getCurrentSong() == null ? null : AccountSettings.getCurrentSong().title;
    }

    @Test
    public void a_songPlaysToItsEndAndTheNextFollows() throws Exception {
        select(2);
        waitForScreen(SongsForm.class);
        select(0);
        waitForScreen(PlayerForm.class);
        // Alpha Song must start, pass 500 ms, and then give way to Beta Song with no key pressed.
        waitFor(() -> "Alpha Song".equals(playing()) && app.soundEngine.isActive(), 10000);
        waitFor(() -> app.soundEngine.getElapsedTimeMS() > 500, 10000);
        waitFor(() -> "Beta Song".equals(playing()), 15000);
        assertTrue(server.log.contains("PLAYSONG"));
    }

    @Test
    public void b_pauseResumeVolumeAndNext() throws Exception {
        PlayerForm player = waitForScreen(PlayerForm.class);
        waitFor(() -> app.soundEngine.isActive() && !app.soundEngine.isPaused(), 10000);
        // the player bar learns the play state on its once-a-second refresh
        Thread.sleep(1200);
        key(-5);
        waitFor(() -> app.soundEngine.isPaused(), 5000);
        // The elapsed time read while paused must be unchanged 1.2 s later.
        int at = app.soundEngine.getElapsedTimeMS();
        Thread.sleep(1200);
        assertEquals(at, app.soundEngine.getElapsedTimeMS());
        key(-5);
        waitFor(() -> !app.soundEngine.isPaused(), 5000);
        int volume = app.config.volumeLevel;
        // key(-1) must raise volumeLevel, and key(-2) must bring it back to the saved value.
        key(-1);
        waitFor(() -> app.config.volumeLevel > volume, 5000);
        key(-2);
        waitFor(() -> app.config.volumeLevel == volume, 5000);
        String now = playing();
        server.log.clear();
        // key(-4) skips forward: the cleared log must gain a COMMAND and a PLAYSONG, and the
        // current title must differ from now.
        key(-4);
        waitFor(() -> server.log.contains("COMMAND") && server.log.contains("PLAYSONG"), 10000);
        waitFor(() -> playing() != null && !playing().equals(now), 10000);
    }

    @Test
    public void c_albumPlaysIntoItsSecondSongWithSettingsHeaders() throws Exception {
        // shuffle false with repeatPlay 1 must reach the server as Shuffle=null Continuous=t; the
        // reversed settings further down must give Shuffle=t Continuous=null.
        app.config.shuffle = false;
        app.config.repeatPlay = 1;
        Navigator.showLibrary(false);
        waitForScreen(LibraryForm.class);
        select(1);
        waitForScreen(com.lanberio.ui.AlbumsForm.class);
        server.log.clear();
        select(0);
        waitFor(() -> server.log.contains("PLAYALBUM Shuffle=null Continuous=t"), 10000);
        waitFor(() -> "Alpha Song".equals(playing()), 10000);
        waitFor(() -> "Alpha Song|Band A|First".equals(shown()), 5000);
        waitFor(() -> "Beta Song".equals(playing()), 15000);
        waitFor(() -> "Beta Song|Band A|First".equals(shown()), 5000);
        // Returning to the library and using Now Playing must bring back the player screen.
        Navigator.showLibrary(false);
        waitForScreen(LibraryForm.class);
        command("Now Playing");
        waitForScreen(PlayerForm.class);
        app.config.shuffle = true;
        app.config.repeatPlay = 0;
        server.log.clear();
        // playSong is called directly with the active store's first album instead of through the
        // list.
        app.playSong(null, DataStoreManager_album(), null);
        waitFor(() -> server.log.contains("PLAYALBUM Shuffle=t Continuous=null"), 10000);
    }

    private static com.lanberio.data.Album DataStoreManager_album() {
        // Reads album 0 of whatever store is active at call time.
        return com.lanberio.data.DataStoreManager.getActiveStore().getAlbum(0);
    }

    @Test
    public void d_anAlbumShorterThanTheBufferPlaysBothSongs() throws Exception {
        app.config.shuffle = false;
        app.config.repeatPlay = 0;
        // Album row 2 is the Short album; the wait ends only once its second song, Short Two, is
        // current.
        albums();
        select(2);
        waitFor(() -> "Short Two".equals(playing()), 15000);
    }

    @Test
    public void e_previousFromTheSecondSongOfAnAlbumPlaysTheFirst() throws Exception {
        albums();
        open(0);
        select(1);
        // The album's second song, Beta Song, must be playing before going back.
        waitFor(() -> "Beta Song".equals(playing()) && app.soundEngine.isActive(), 10000);
        Thread.sleep(1200);
        // Two key(-3) presses after 1.2 s of play must go back to Alpha Song: the labels must
        // change within 1 s, and playback must follow.
        key(-3);
        key(-3);
        waitFor(() -> "Alpha Song|Band A|First".equals(shown()), 1000);
        waitFor(() -> "Alpha Song".equals(playing()) && app.soundEngine.isActive(), 15000);
    }

    @Test
    public void f_pauseAndResumeGoOnInTheSameSong() throws Exception {
        albums();
        select(3);
        // Zeta Long is long enough to still play 2 s after resume; elapsed time must then exceed
        // the paused value by over 1000 ms.
        waitFor(() -> "Zeta Long".equals(playing()) && app.soundEngine.getElapsedTimeMS() > 1500, 15000);
        key(-5);
        waitFor(() -> app.soundEngine.isPaused(), 5000);
        int at = app.soundEngine.getElapsedTimeMS();
        key(-5);
        waitFor(() -> !app.soundEngine.isPaused(), 5000);
        Thread.sleep(2000);
        assertEquals("Zeta Long", playing());
        assertTrue(app.soundEngine.isActive());
        assertTrue(app.soundEngine.getElapsedTimeMS() > at + 1000);
    }

    @Test
    public void g_aStreamThatEndsBeforeItsFirstBytesStopsSoftly() throws Exception {
        // The engine is stopped, started again and stopped twice with different flag pairs, and
        // must end in STATE_STOPPED.
        app.stopPlayback(false, true);
        app.soundEngine.start();
        // the server's end of stream comes before any data was written
        app.stopPlayback(true, false);
        app.stopPlayback(false, true);
        assertEquals(com.lanberio.audio.SoundEngine.STATE_STOPPED, app.soundEngine.getState());
    }

    @Test
    public void h_aCloseThatArrivesAfterTheNextPlayBeganDoesNotStallIt() throws Exception {
        app.stopPlayback(false, true);
        app.soundEngine.start();
        // the stop had already released this player when its close event comes in
        StreamPlayerBase first = (StreamPlayerBase) ((Object[]) get(app.soundEngine, "players"))[0];
        first.playerUpdate(null, PlayerListener.CLOSED, null);
        albums();
        select(3);
        waitFor(() -> "Zeta Long".equals(playing()) && app.soundEngine.getElapsedTimeMS() > 1500, 15000);
    }

    private static void albums() throws Exception {
        // Shows the library and opens the albums list, whose rows are First, Second, Short and
        // Zeta in that order.
        Navigator.showLibrary(false);
        waitForScreen(LibraryForm.class);
        select(1);
        waitForScreen(com.lanberio.ui.AlbumsForm.class);
    }

    @Test
    public void z_exitStopsThePlayers() throws Exception {
        // exit() must set stopped and leave the engine in STATE_STOPPED within 10 s.
        app.exit();
        waitFor(() -> app.stopped && app.soundEngine.getState() == com.lanberio.audio.SoundEngine.STATE_STOPPED, 10000);
    }
}
