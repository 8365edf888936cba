/*
 * Runs against one MediaServer holding three MP3s by two artists and one M3U playlist, with a
 * login done once in setup. The tests run in name order and share the app, its stores and the
 * server, so each starts from the screen and catalog the previous one left. For example, e starts
 * from a cleared store, and h relies on the session g left. names() reads the visible item list of
 * a screen and is used by the other test classes too.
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
import com.lanberio.data.ItemList;
import com.lanberio.ui.AlbumSongsForm;
import com.lanberio.ui.ArtistAlbumsForm;
import com.lanberio.ui.ArtistsForm;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.ui.PlaylistSongsForm;
import com.lanberio.ui.PlaylistsScreen;
import com.lanberio.ui.SongsForm;
import com.lanberio.ui.controls.PageScreen;

import standin.MediaServer;

/** The music catalog fetched from the server, browsed, searched and read back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogTest {
    static MediaServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = server();
        // Songs a and b share artist and album with tracks 1 and 2. c/g.mp3 lies in a subfolder
        // and is still expected among the songs below.
        mp3(new File(server.music, "a.mp3"), "Alpha Song", "Band A", "First", 1, 20);
        mp3(new File(server.music, "b.mp3"), "Beta Song", "Band A", "First", 2, 20);
        mp3(new File(server.music, "c/g.mp3"), "Gamma Song", "Band B", "Second", 1, 20);
        // The playlist names b and then g, so its song screen is expected to show Beta Song then
        // Gamma Song.
        Files.write(new File(server.music, "Mix.m3u").toPath(), "#EXTM3U\nb.mp3\nc/g.mp3\n".getBytes());
        server.start();
        start();
        // Selects row 2 of the main menu and logs in as alice; setup then waits for the library
        // screen.
        logInTo(server, 2);
        waitForScreen(LibraryForm.class);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Joins the item names of the screen's list with commas, e.g. Band A,Band B. It waits for the
     * screen first, so callers can use it right after a key.
     */
    static String names(Class<? extends PageScreen> screen) throws Exception {
        ItemList list = waitForScreen(screen).getItems();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            b.append(i > 0 ? "," : "").append(list.getName(i));
        }
        return b.toString();
    }

    /**
     * Library rows as the tests use them: 0 artists, 1 albums, 2 songs, 3 playlists.
     */
    private static void library(int row) throws Exception {
        Navigator.showLibrary(false);
        waitForScreen(LibraryForm.class);
        select(row);
    }

    @Test
    public void a_artistsAlbumsAndSongsBrowseTheServerFolder() throws Exception {
        library(0);
        assertEquals("Band A,Band B", names(ArtistsForm.class));
        // open steps into the row instead of selecting it, here into Band A and then its album
        // First.
        open(0);
        assertEquals("First", names(ArtistAlbumsForm.class));
        open(0);
        assertEquals("Alpha Song,Beta Song", names(AlbumSongsForm.class));
        library(1);
        assertEquals("First,Second", names(com.lanberio.ui.AlbumsForm.class));
        library(2);
        assertEquals("Alpha Song,Beta Song,Gamma Song", names(SongsForm.class));
    }

    @Test
    public void b_playlistsListAndOpen() throws Exception {
        library(3);
        assertEquals("Mix", names(PlaylistsScreen.class));
        open(0);
        assertEquals("Beta Song,Gamma Song", names(PlaylistSongsForm.class));
        // in the playlist's own order, a search that matches no song leaves the selection
        PlaylistSongsForm songs = waitForScreen(PlaylistSongsForm.class);
        // Pressing 1 is expected to match no song in this list, so the first row stays selected.
        key('1');
        assertEquals(0, songs.getSelectedIndex());
    }

    @Test
    public void c_digitSearchJumpsToTheFirstMatchAndStaysDrawn() throws Exception {
        library(1);
        com.lanberio.ui.AlbumsForm albums = waitForScreen(com.lanberio.ui.AlbumsForm.class);
        // Key 4 is expected to move the selection to row 1. The two presses of -8, the key logIn
        // uses to delete characters, come before 3, which is expected to select row 0 again.
        key('4');
        assertEquals(1, albums.getSelectedIndex());
        key(-8);
        key(-8);
        key('3');
        assertEquals(0, albums.getSelectedIndex());
    }

    @Test
    public void d_catalogIsReadBackAtTheNextStartWithoutAQuery() throws Exception {
        // init() rebuilds the stores from what the app saved, and the counts are expected without
        // contacting the server.
        DataStoreManager.init();
        assertEquals(3, DataStoreManager.getRemoteStore(false).getSongCount());
        assertEquals(1, DataStoreManager.getRemoteStore(false).getPlaylists().size());
        // Emptying the server log means the final check sees only requests made after this point.
        server.log.clear();
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        select(2);
        waitForScreen(LibraryForm.class);
        assertEquals("Alpha Song,Beta Song,Gamma Song", songsNow());
        assertFalse(server.log.contains("QUERY"));
    }

    private static String songsNow() throws Exception {
        library(2);
        return names(SongsForm.class);
    }

    @Test
    public void e_plainRowsFromAnOlderServer() throws Exception {
        // With protocolVersion null the server answers as an older one; the value is put back at
        // the end for the tests that follow.
        server.protocolVersion = null;
        // The remote store is emptied and proceed() fetches again in app mode 1, so the wait
        // passes only once the three songs are back.
        DataStoreManager.getRemoteStore(false).clear();
        com.lanberio.account.AccountSettings.appMode = 1;
        app.proceed();
        waitFor(() -> DataStoreManager.getRemoteStore(false).getSongCount() == 3, 20000);
        assertEquals("Alpha Song,Beta Song,Gamma Song", songsNow());
        server.protocolVersion = "2.1.3";
    }

    @Test
    public void f_photosUnloadTheCatalogAndTheMainMenuRestoresIt() throws Exception {
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        select(3);
        waitForScreen(com.lanberio.photo.PhotoListScreen.class);
        // Opening photos, main menu row 3, is expected to empty the remote song store. Going Back
        // to the menu is expected to reload the three songs.
        assertEquals(0, DataStoreManager.getRemoteStore(false).getSongCount());
        command("Back");
        waitForScreen(MainMenuScreen.class);
        waitFor(() -> DataStoreManager.getRemoteStore(false).getSongCount() == 3, 10000);
    }

    @Test
    public void g_downloadMusicOnceLoggedInOpensTheDownloadList() throws Exception {
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        select(1);
        waitForScreen(LibraryForm.class);
        // Row 1 of the main menu, with the session still logged in, leads straight to the library
        // and sets app mode 2.
        assertEquals(2, com.lanberio.account.AccountSettings.appMode);
    }

    @Test
    public void h_aSongAddedOnTheServerIsListedAfterTheNextLogin() throws Exception {
        // Delta Song is added after the first fetch. After logout, entering through row 2 fetches
        // again. Titles are listed in sorted order, putting Delta between Beta and Gamma.
        mp3(new File(server.music, "d.mp3"), "Delta Song", "Band B", "Second", 2, 20);
        app.loginManager.logout();
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        select(2);
        waitFor(() -> DataStoreManager.getRemoteStore(false).getSongCount() == 4, 20000);
        assertEquals("Alpha Song,Beta Song,Delta Song,Gamma Song", songsNow());
    }
}
