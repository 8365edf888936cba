package com.lanberio;

import com.lanberio.account.AccountSettings;
import com.lanberio.audio.LocalPlayer;
import com.lanberio.data.Album;
import com.lanberio.data.Artist;
import com.lanberio.data.Displayable2;
import com.lanberio.data.PlaylistInfo;
import com.lanberio.data.SongInfo;
import com.lanberio.mediastore.ExternalCache;
import com.lanberio.photo.PhotoListScreen;
import com.lanberio.ui.AboutForm;
import com.lanberio.ui.AlbumSongsForm;
import com.lanberio.ui.AlbumsForm;
import com.lanberio.ui.ArtistAlbumsForm;
import com.lanberio.ui.ArtistsForm;
import com.lanberio.ui.BaseMediaForm;
import com.lanberio.ui.DownloadQueueForm;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.LogForm;
import com.lanberio.ui.LoginForm;
import com.lanberio.ui.LoginScreen;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.ui.PlayerForm;
import com.lanberio.ui.PlaylistSongsForm;
import com.lanberio.ui.PlaylistsScreen;
import com.lanberio.ui.SettingsForm;
import com.lanberio.ui.SongsForm;
import com.lanberio.ui.StartupSplash;
import com.lanberio.ui.StatusListener;
import com.lanberio.ui.ToolsForm;
import com.lanberio.ui.controls.SplashScreen;
import com.lanberio.upload.UploadForm;
import com.lanberio.util.Logger;
import com.lanberio.video.VideoListScreen;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Provides navigation between various M3 screens.
 */
public final class Navigator {

    /** the midlet */
    private static AccountSettings midlet = null;
    /** Display associated with this midlet */
    public static Display display = null;
    /** main screen object */
    protected static StatusListener mainScreen = null;
    /** media player alert screen */
    protected static PlayerForm playerScreen = null;
    /** progressbar for audio/video popup */
    protected static SplashScreen progressBar = null;
    /** modal player screen */
    protected static PlayerForm modalPlayerScreen = null;
    /** Upload playlist screen */
    protected static UploadForm uploadScreen = null;

    /** Confirm command for confirm dialog */
    public static Command confirmCommand = new Command("Confirm", Command.SCREEN, 1);

    /**
     * initialize the locator with a pointer to the midlet
     **/
    protected static void setMidlet(AccountSettings mylet) {
        // This must run before any other method. Every screen is built from midlet and shown
        // through display, and both stay null until this call.
        midlet = mylet;
        display = Display.getDisplay(midlet);
    }

    /**
     * showPlayer and showModalPlayer use playerScreen and modalPlayerScreen without a null check, so
     * this must run before them. useLoginForm picks which login implementation becomes mainScreen.
     */
    protected static void createScreens() {
        mainScreen = (AccountSettings.useLoginForm) ?
            new LoginForm(midlet) :
            new LoginScreen(midlet);
        playerScreen = new PlayerForm(midlet);
        modalPlayerScreen = new PlayerForm(midlet, true);
    }

    /** show the splash screen **/
    public static void showAbout() {
        // get the About Splash image
        String splashName = ((MIDlet)midlet).getAppProperty("SplashImage");
        // The AboutForm receives the screen that is current now, read before setCurrent replaces
        // it.
        display.setCurrent(new AboutForm(display, display.getCurrent(), splashName));
    }

    /** show the main login screen **/
    public static void showMainScreen() {
        // If createScreens has not run, the login screen is created here on first use.
        if (mainScreen == null) {
            mainScreen = (AccountSettings.useLoginForm) ?
                new LoginForm(midlet) :
                new LoginScreen(midlet);
        }
        display.setCurrent((Displayable)mainScreen);
    }

    /** display the given string in an alert */
    public static void showMessage(String str) {
        // MIDP rejects an Alert as the screen to return to, so this must not be called while an
        // Alert is current. The alert returns to whatever screen was current.
        showWarning(str, display.getCurrent());
    }

    /** display the given warning message. */
    private static void showWarning(String str, Displayable nextScreen) {
        Alert alert = new Alert("Warning!");
        alert.setString(str);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, nextScreen);
    }

    /** display the given string in an alert */
    public static void showAlert(String title, String str, int duration) {
        Alert alert = null;

        alert = new Alert(title, str, null, AlertType.WARNING);
        // duration is in milliseconds or Alert.FOREVER. MIDP rejects any other non-positive value.
        alert.setTimeout(duration);
        // As with showMessage, the current screen must not itself be an Alert.
        display.setCurrent(alert, display.getCurrent());
    }

    /**
     * Display screen specified by user settings. Default is to show the library.
     *
     */
    public static Displayable showStartScreen() {
        Displayable startScreen = null;

        // Mode 3 opens photos and 7 opens upload. Every other value opens the library, where
        // modes 2 and 5 trigger a further action.
        switch (AccountSettings.appMode) {
            case 3:
                // photos
                startScreen = showPhotoScreen();
                break;
            case 7:
                // upload
                startScreen = showUploadScreen();
                break;
            default:
                startScreen = showLibrary(true);
                break;
        }
        return startScreen;
    }

    /**
     * Display LibraryForm
     *
     * @return  LibraryForm
     */
    public static LibraryForm showLibrary(boolean startAction) {
        LibraryForm libraryScreen = new LibraryForm(midlet);
        libraryScreen.buildMenu();

        display.setCurrent(libraryScreen);
        // With startAction false, screenMode is ignored and the plain library is shown.
        if (startAction) {
            // set the library after startup. This might display
            // another form (search, download queue)
            switch (AccountSettings.appMode) {
                // The download manager opens by sending the form its own download command, as if
                // the user had chosen it.
                case 2:
                    // open download manager
                    libraryScreen
                        .commandAction(BaseMediaForm.downloadMediaCommand,
                            libraryScreen);
                    break;
                // When ExternalCache reports a changed store, search is skipped and the library
                // stays current. An active local player is reconfigured before the search
                // opens.
                case 5:
                    // only fire the search action if the media store has not changed
                    if (!ExternalCache.isDbChanged()) {
                        // if we have a player active, reconfigure it first
                        if (LocalPlayer.hasActivePlayer()) {
                            LocalPlayer player = LocalPlayer.
                                getInstance(null);
                            player.stop(false, true);
                        }
                        libraryScreen.openSearch();
                    }
                    break;
                default:
                    break;
            }
        }
        return libraryScreen;
    }

    /** show the songs screen **/
    public static void showSongsScreen() {
        // A new SongsForm is built and shown on every call.
        SongsForm songsScreen = new SongsForm(midlet);
        songsScreen.buildMenu();

        display.setCurrent(songsScreen);
    }

    /** show the playlists screen **/
    public static void showPlaylistsScreen() {
        // A new PlaylistsScreen is built on every call.
        PlaylistsScreen playlistsScreen = new PlaylistsScreen(midlet);
        playlistsScreen.loadItems();

        display.setCurrent(playlistsScreen);
    }

    /**
     * Display the playlist details menu/song list
     */
    public static void showPlaylistSongsScreen(PlaylistInfo list) {
        PlaylistSongsForm playlistSongsScreen =
            new PlaylistSongsForm(midlet, list);
        playlistSongsScreen.buildMenu();

        display.setCurrent(playlistSongsScreen);
    }

    /**
     * Display the albums screen.
     *
     */
    public static void showAlbumsScreen() {
        AlbumsForm albumsScreen = new AlbumsForm(midlet);
        albumsScreen.buildMenu();

        display.setCurrent(albumsScreen);
    }

    /**
     * Display the song item details menu
     */
    public static void showAlbumSongsScreen(Album album, Displayable returnScreen) {
        // returnScreen is handed to the form unchanged.
        AlbumSongsForm albumSongsScreen =
            new AlbumSongsForm(midlet, album, returnScreen);
        albumSongsScreen.buildMenu();

        display.setCurrent(albumSongsScreen);
    }

    /**
     * Display the browse menu.
     *
     */
    public static void showArtistsScreen() {
        ArtistsForm artistsScreen = new ArtistsForm(midlet);
        artistsScreen.buildMenu();

        display.setCurrent(artistsScreen);
    }

    /**
     * Display the options screen.
     *
     */
    public static void showToolsScreen() {
        // ToolsForm is shown without a buildMenu call, unlike the other list forms.
        ToolsForm toolsScreen = new ToolsForm(midlet);

        display.setCurrent(toolsScreen);
    }

    /**
     * Display the albums of the given artist.
     *
     */
    public static void showArtistAlbumsScreen(Artist artist) {
        ArtistAlbumsForm artistAlbumsScreen =
            new ArtistAlbumsForm(midlet, artist);
        artistAlbumsScreen.buildMenu();

        display.setCurrent(artistAlbumsScreen);
    }

    /**
     * display the alert/info screen as an overlay on the current screen
     *
     */
    public static void showPlayer(Displayable currentScreen) {
        // set the screen to return back to when we are dismissed
        playerScreen.setReturnScreen(currentScreen);
        // playerScreen is one shared PlayerForm, so each call replaces the return screen set by the
        // previous one.
        display.setCurrent(playerScreen);
    }

    /**
     * display the alert/info screen with data to be played as an overlay on the
     * current screen
     *
     */
    public static void showPlayerWithSong(
     SongInfo song, Displayable2 listener, Displayable currentScreen) {

        // initialize the player screen with the given data
        playerScreen.playSong(song, listener, currentScreen);
        // show the player only when a screen to return to was given
        if (currentScreen != null) {
            // With a null currentScreen the song is still handed to the player, but the display
            // does not change.
            display.setCurrent(playerScreen);
        }
    }

    /**
     * display the alert/info screen as an overlay on the current screen
     *
     */
    public static void showModalPlayer(Displayable currentScreen) {
        // set the screen to return back to when we are dismissed
        modalPlayerScreen.setReturnScreen(currentScreen);
        // The modal popup is a separate PlayerForm, so its return screen is independent of
        // playerScreen.
        display.setCurrent(modalPlayerScreen);
    }

    /**
     * display the alert/info screen with data to be played as an overlay on the
     * current screen
     *
     */
    public static void showModalPlayerWithSong(
     SongInfo song, Displayable2 listener, Displayable currentScreen) {

        modalPlayerScreen.playSong(song, listener, currentScreen);
        // show the player only when a screen to return to was given
        if (currentScreen != null) {
            display.setCurrent(modalPlayerScreen);
        }
    }

    /**
     * Display popup settings screen.
     *
     */
    public static void showSettings() {
        // The settings form receives the screen that was current before it.
        Displayable currentScreen = display.getCurrent();
        // show the settings
        SettingsForm settingsScreen = new SettingsForm(
                                      midlet, currentScreen);

        display.setCurrent(settingsScreen);
    }


    /**
     * The log form receives the screen it covers.
     */
    public static void showLog() {
        Displayable currentScreen = display.getCurrent();
        // show the log
        LogForm logScreen = new LogForm(midlet, currentScreen);

        display.setCurrent(logScreen);
    }

    /**
     * Display the main menu screen.
     *
     */
    public static MainMenuScreen showMainMenu() {
        // allow the sign-in attempt to be made again
        mainScreen.setBusy(false);

        // mainScreen must already exist, since its busy flag is cleared before the main menu is
        // shown.
        MainMenuScreen mainMenu = new MainMenuScreen(midlet);
        mainMenu.buildMenu();

        display.setCurrent(mainMenu);
        return mainMenu;
    }

    /**
     * handle status events
     *
     * @param statusMsg         the status message to be displayed
     * @param isError           true when the message should be shown as an error, false otherwise
     * @param goLogin           true when the user should be redirected to the login screen, false otherwise
     * @param percentComplete   progress shown in the progress bar
     */
    public static void updateStatus(String statusMsg,
     boolean isError, boolean goLogin, int percentComplete) {
        // Logged before any screen is touched, so the message is recorded even if a screen update
        // fails.
        Logger.trace("M3MIDlet.updateStatus(): finished=" + isError +
            ", showLogin=" + goLogin + ", perCompl=" + percentComplete +
            ", statusMsg=" + statusMsg);
        // login nav screen updates
        if (mainScreen != null) {
            // Errors go to showError and plain status to showStatus. Without a mainScreen the
            // message reaches only the log and the progress bar.
            if (!isError) {
                mainScreen.showStatus(statusMsg);
            } else {
                mainScreen.showError(statusMsg);
            }
        }

        // The progress bar is updated only when one has been set; percentComplete reaches nothing
        // else.
        if (progressBar != null) {
            // update the progressbar with the given status
            progressBar.setStatus(statusMsg);
            // show the progress bar
            progressBar.setProgress(percentComplete);
        }

        // If mainScreen was null, showMainScreen creates a new one that has not received this
        // message.
        if (goLogin) {
            Navigator.showMainScreen();
        }
    }

    /**
     * Display confirm dialog
     */
    public static void showDownloadQueue() {
        // The DownloadQueueForm serves as the confirm dialog and returns to the current screen.
        DownloadQueueForm queueScreen = new DownloadQueueForm(midlet);
        // set the current screen to return to
        queueScreen.setReturnScreen(display.getCurrent());
        display.setCurrent(queueScreen);
    }

    public static void showSplashImage() {
        // get the About Splash image
        String splashName = ((MIDlet)midlet).getAppProperty("SplashImage");
        // Reads the same SplashImage property as showAbout, but this splash gets no screen to
        // return to.
        StartupSplash splashScreen =
            new StartupSplash(splashName);

        // display the splash screen for startup
        display.setCurrent(splashScreen);
    }

    /**
     * setup and show the photo screen
     */
    private static PhotoListScreen showPhotoScreen() {
        PhotoListScreen photoScreen = new PhotoListScreen(midlet);
        // show the photo screen
        display.setCurrent(photoScreen);
        return photoScreen;
    }

    /**
     * setup and show the video screen
     */
    public static VideoListScreen showVideoScreen() {
        VideoListScreen videoListScreen = new VideoListScreen(midlet);
        // show the video screen
        display.setCurrent(videoListScreen);
        return videoListScreen;
    }

    /** show the sign-in screen and disable the user interface temporarily. */
    public static void showMainScreenLoggedIn() {
        // showMainScreen runs first so mainScreen exists before setBusy is called on it.
        showMainScreen();
        mainScreen.setBusy(true);
    }

    /**
     * setup and show the upload screen
     */
    private static UploadForm showUploadScreen() {
        // The form is kept in a static field so cancelUpload can reach it. Each call replaces the
        // previous form.
        uploadScreen = new UploadForm(midlet);
        uploadScreen.init();
        // show the upload screen
        display.setCurrent(uploadScreen);
        return uploadScreen;
    }

    /**
     * cancel the upload process, if an upload screen exists
     */
    public static void cancelUpload() {
        // Without a prior showUploadScreen this does nothing.
        if (uploadScreen != null) {
            uploadScreen.stopUploads();
        }
    }

    /** reset the main screen. Used when logging out. */
    public static void resetMainScreen() {
        // A new login screen replaces the old one and drops its state, but it is not shown here.
        mainScreen = null;
        mainScreen = (AccountSettings.useLoginForm) ?
            new LoginForm(midlet) : new LoginScreen(midlet);
    }

}
