/*
 * Exercises downloads from a MediaServer to the emulated memory card, then local playback from it.
 * Tests run in name order on one logged-in session. a0 and a queue and download two songs, aa
 * cancels one, b and bb stop the server and play the card's songs, and c deletes them. Files left
 * by one test, such as the songs in card/music/m3, are what the later ones list and play.
 */
package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanberio.data.DataStoreManager;
import com.lanberio.data.PlaylistLoader;
import com.lanberio.ui.DownloadQueueForm;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.SongsForm;

import standin.MediaServer;

/** Download to the memory card, then local music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    static MediaServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = server();
        mp3(new File(server.music, "a.mp3"), "Alpha Song", "Band A", "First", 1, 400);
        mp3(new File(server.music, "b.mp3"), "Beta Song", "Band A", "First", 2, 400);
        Files.write(new File(server.music, "Mix.m3u").toPath(), "a.mp3\nb.mp3\n".getBytes());
        server.start();
        start();
        // Logs in through main menu row 1; the next tests expect this to leave app mode 2.
        logInTo(server, 1);
        waitForScreen(LibraryForm.class);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void a0_getPlaylistQueuesItsSongs() throws Exception {
        select(3);
        waitForScreen(com.lanberio.ui.PlaylistsScreen.class);
        Thread.sleep(300);
        command("Get Playlist");
        waitFor(() -> PlaylistLoader.songQueue.size() == 2, 10000);
        // The queue is emptied so the next test starts with nothing queued.
        PlaylistLoader.songQueue.clear();
        Navigator.showLibrary(false);
        waitForScreen(LibraryForm.class);
    }

    @Test
    public void a_queuedSongsDownloadToTheCardWithTags() throws Exception {
        assertEquals(2, com.lanberio.account.AccountSettings.appMode);
        select(2);
        waitForScreen(SongsForm.class);
        // Selecting rows 0 and 1 of the song list queues both songs.
        select(0);
        select(1);
        assertEquals(2, PlaylistLoader.songQueue.size());
        command("Done");
        waitForScreen(DownloadQueueForm.class);
        settle();
        // -5 on the queue screen starts the downloads. The wait needs both files, named by title,
        // in music/m3 and the local store counting both.
        key(-5);
        File dir = new File(card, "music/m3");
        waitFor(() -> new File(dir, "Alpha Song.mp3").isFile() && new File(dir, "Beta Song.mp3").isFile()
            && DataStoreManager.getLocalStore().getSongCount() == 2, 30000);
        byte[] head = Files.readAllBytes(new File(dir, "Alpha Song.mp3").toPath());
        // The saved file starts with an ID3 tag that contains the artist name.
        assertEquals("ID3", new String(head, 0, 3, "ISO-8859-1"));
        assertTrue(new String(head, "ISO-8859-1").contains("Band A"));
    }

    @Test
    public void aa_cancelledDownloadLeavesNoPartialSong() throws Exception {
        // A 300 ms delay per chunk and a 2000-byte buffer keep this download running while the
        // keys below act; both are set back at the end.
        server.chunkDelayMs = 300;
        app.config.bufferSize = 2000;
        com.lanberio.data.SongInfo song = DataStoreManager.getRemoteStore(false).findSong("1");
        // The copy from the earlier test is removed, so the final check can only see a file
        // written by this download.
        new File(card, "music/m3/Alpha Song.mp3").delete();
        PlaylistLoader.songQueue.addSong(song);
        Navigator.showDownloadQueue();
        waitForScreen(DownloadQueueForm.class);
        settle();
        key(-5);
        // m3.tmp appears while the song is downloading. The second -5 is expected to cancel it and
        // remove the temporary file.
        waitFor(() -> new File(card, "music/m3/m3.tmp").exists(), 10000);
        key(-5);
        waitFor(() -> !new File(card, "music/m3/m3.tmp").exists(), 10000);
        // The extra second lets remaining download work finish before checking that no song file
        // was left.
        Thread.sleep(1000);
        assertFalse(new File(card, "music/m3/Alpha Song.mp3").exists());
        server.chunkDelayMs = 0;
        app.config.bufferSize = 50000;
    }

    @Test
    public void b_localMusicScansTheCardAndPlaysFromIt() throws Exception {
        File dir = new File(card, "music/m3");
        // With Alpha Song deleted, the card holds Beta Song from album First and this Delta Song
        // from Third, hence two songs and two albums.
        m4a(new File(dir, "Delta Song.m4a"), "Delta Song", "Band C", "Third");
        Files.write(new File(dir, "Fav.m3u").toPath(), "#EXTM3U\nBeta Song.mp3\n".getBytes());
        // The server is stopped so only the card supplies the library.
        server.stop();
        Navigator.showMainMenu();
        waitForScreen(com.lanberio.ui.MainMenuScreen.class);
        select(0);
        waitForScreen(LibraryForm.class);
        waitFor(() -> DataStoreManager.getLocalStore().getSongCount() == 2
            && DataStoreManager.getLocalStore().getAlbumCount() == 2, 20000);
        select(2);
        waitForScreen(SongsForm.class);
        assertEquals("Beta Song,Delta Song", CatalogTest.names(SongsForm.class));
        select(0);
        waitFor(() -> current() instanceof com.lanberio.ui.PlayerForm, 10000);
        key(-5);
        waitFor(() -> com.lanberio.audio.LocalPlayer.hasActivePlayer(), 10000);
        com.lanberio.audio.LocalPlayer local = com.lanberio.audio.LocalPlayer.getInstance(app);
        waitFor(() -> local.getPosition() > 200, 10000);
        // the player bar learns the play state on its once-a-second refresh
        Thread.sleep(1200);
        // -5 toggles pause, and the next -5 resumes. Each press comes after a 1.2-second wait.
        key(-5);
        waitFor(() -> local.isPaused(), 5000);
        Thread.sleep(1200);
        key(-5);
        waitFor(() -> !local.isPaused(), 5000);
        int volume = app.config.volumeLevel;
        // -1 is expected to raise the stored volume level, and -4 to skip to the next song, Delta
        // Song.
        key(-1);
        waitFor(() -> app.config.volumeLevel > volume, 5000);
        key(-4);
        waitFor(() -> "Delta Song".equals(local.getTrack().title), 10000);
    }

    @Test
    public void bb_localMusicPlaysAnAlbumFromTheCard() throws Exception {
        // the card holds both songs of the album again, and Tools rebuilds the database
        Files.copy(new File(server.music, "a.mp3").toPath(), new File(card, "music/m3/Alpha Song.mp3").toPath());
        Navigator.showToolsScreen();
        waitForScreen(com.lanberio.ui.ToolsForm.class);
        // Tools row 2 ends on the main menu. The library then lists both card albums, First and
        // Third.
        select(2);
        waitForScreen(com.lanberio.ui.MainMenuScreen.class);
        select(0);
        waitForScreen(LibraryForm.class);
        select(1);
        assertEquals("First,Third", CatalogTest.names(com.lanberio.ui.AlbumsForm.class));
        select(0);
        waitFor(() -> current() instanceof com.lanberio.ui.PlayerForm, 10000);
        com.lanberio.audio.LocalPlayer local = com.lanberio.audio.LocalPlayer.getInstance(app);
        // Playing album First starts with Alpha Song, its track 1, and -4 then moves to Beta Song.
        assertEquals("Alpha Song", local.getTrack().title);
        key(-5);
        waitFor(() -> local.isBusy() && local.getPosition() > 200, 10000);
        key(-4);
        waitFor(() -> "Beta Song".equals(local.getTrack().title), 10000);
    }

    @Test
    public void c_deleteLocalMediaEmptiesTheCardStore() throws Exception {
        Navigator.showToolsScreen();
        waitForScreen(com.lanberio.ui.ToolsForm.class);
        select(0);
        waitForScreen(com.lanberio.ui.DeleteMediaScreen.class);
        // -5 confirms the delete. The wait checks that the local store, a song file and the saved
        // database archive under DB are all gone.
        key(-5);
        File dir = new File(card, "music/m3");
        waitFor(() -> DataStoreManager.getLocalStore().getSongCount() == 0
            && !new File(dir, "Beta Song.mp3").exists() && !new File(card, "DB/localDB.txt.zip").exists(), 10000);
    }
}
