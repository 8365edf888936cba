package com.lanberio.account;

import com.lanberio.ConfigInfo;
import com.lanberio.Navigator;
import com.lanberio.PowerSaveScreen;
import com.lanberio.audio.SoundEngine;
import com.lanberio.data.Album;
import com.lanberio.data.Artist;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.Displayable2;
import com.lanberio.data.ItemList;
import com.lanberio.data.PlaylistInfo;
import com.lanberio.data.RawDataStore;
import com.lanberio.data.SongInfo;
import com.lanberio.mediastore.ExternalCache;
import com.lanberio.net.InviteRequest;
import com.lanberio.net.NetManager;
import com.lanberio.net.ProbeManager;
import com.lanberio.net.ProxySocketListener;
import com.lanberio.net.PlayMusicRequest;
import com.lanberio.net.PlayRequest;
import com.lanberio.net.PublishSongRequest;
import com.lanberio.net.QueryPhotosRequest;
import com.lanberio.net.QueryPlaylistsRequest;
import com.lanberio.net.QuerySongsRequest;
import com.lanberio.net.ServiceConnectRequest;
import com.lanberio.ui.ScreenHost;
import com.lanberio.ui.StatusListener;
import com.lanberio.util.Logger;
import com.lanberio.util.TimerManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: the application's settings, modes and shared parts, the start and stop
 * sequences, the login listener and the playback calls the screens make. The start class in
 * package com.lanberio supplies the steps only that package can take.
 */
public abstract class AccountSettings extends MIDlet implements ProxySocketListener, ScreenHost {

    /** Application mode: 1 stream, 2 download, 3 photos, 4 video, 5 local, 6 podcast, 7 upload, -1 none. */
    public static int appMode = -1;
    /** Account mode: 1 My Content, 2 FreeCast (trial credentials). */
    public static int accountMode = 1;
    /** true shows LoginForm, false LoginScreen. */
    public static boolean useLoginForm = false;
    /** 1 asks for user name and password on the login screen. */
    public static int loginMode = 1;
    /** TextField constraints of the user id fields. */
    public static int userIdInputMode = TextField.ANY;
    public static int usernameConstraints = TextField.ANY;
    /** Name, author and version, from the JAD at start. */
    public static String appName = "Lanberio";
    public static String brandName = "Lanberio";
    public static String authorName = "Lanberio";
    public static String appVersion = "1.0.0";
    /** Device type; "unknown" offers the media folder picker in debug mode. */
    public static String deviceType = "unknown";
    /** Seconds without a key before power save. */
    public static int timeoutSeconds = 120;
    /** Pause the player when its screen is hidden. */
    public static boolean pauseOnHide = false;
    /** Read ahead on the proxy socket. */
    public static boolean useReadAhead = false;
    /** The log screen offers Upload. */
    public static boolean canUpload = true;
    /** M4A skipping reads through a buffer instead of skip(). */
    public static boolean skipByReading = false;
    /** Cache sizes; a value of 0 or more overrides the default. */
    public static int cacheSizeFactor = -1;
    public static int cacheVersion = -1;
    /** Rows asked for by the catalog and playlist queries. */
    public static int musicLimit = 10000;
    public static int musicLimitV2 = 10000;
    public static int podcastLimit = 1000;
    public static int queryLimit = 1000;
    /** Buffer mode sent with every play request. */
    public static int bufferMode = 1;
    /** String encoding of this platform, or null for the default. */
    public static String charset = null;
    /** Audio cache: "heap" or a card cache in cachePath. */
    public static String cacheType = "heap";
    public static String cachePath = null;
    /** Folder on the card that holds the catalog stores. */
    public static String jadStorePath = "file:///memorycard";
    /** Camera upload URLs used while ConfigInfo.cfgUpload is empty; none is built in. */
    public static String PHOTO_UPLOAD_URL = "";
    public static String VIDEO_UPLOAD_URL = "";
    /** Password of the advanced settings. */
    public static String advancedPassword;

    /** The song the player is on. */
    private static SongInfo currentSong = null;

    /** Settings kept in RMS. */
    public ConfigInfo config = new ConfigInfo();
    /** Streaming sound engine. */
    public SoundEngine soundEngine = null;
    /** Login and session manager. */
    public ProbeManager loginManager = null;
    /** Set once the application is exiting. */
    public boolean stopped = false;
    /** Login commands are ignored while set. */
    public boolean busy = false;
    /** New camera uploads wait in the photo or video folder. */
    public boolean uploadNoticePending = false;
    /** Seq of the play request whose data is played. */
    public int playingSeqNo = -1;
    /** The request that streams. */
    private PlayMusicRequest playRequest = null;
    private boolean downloadWarningShown = false;
    /** The session the catalog was last fetched in. */
    private NetManager catalogManager = null;

    /**
     * Takes the steps of the start sequence that only package com.lanberio may take: the string
     * encoding, the screens, power save and the upload probe.
     */
    protected abstract void startScreens();

    /**
     * Offers the upgrade found at the given URL.
     */
    public abstract void offerUpgrade(String url);

    /**
     * Ends the application through the stop sequence.
     */
    public abstract void exit();

    /**
     * Start sequence, run once off the UI thread.
     */
    public static void start(AccountSettings app) {
        Logger.init();
        app.config.load();
        Logger.setLevel(app.config.logLevel);
        Logger.setFileLogging(app.config.logToFile);
        String v = app.getAppProperty("MIDlet-Version");
        if (v != null) {
            appVersion = v;
        }
        DataStoreManager.init();
        try {
            ExternalCache.init(app.config.rootFolder);
        } catch (IOException e) {
            Logger.error("AccountSettings.start(): no music folder on the card, ex=" + e);
        }
        app.soundEngine = new SoundEngine(app);
        app.loginManager = new ProbeManager(app);
        app.loginManager.addListener(app);
        app.startScreens();
        Navigator.showMainMenu();
        if (app.config.autoLogon) {
            app.loginManager.login();
        }
    }

    /**
     * Stop sequence: uploads, session, sound, timers, log and settings, then the MIDlet ends.
     */
    public static void stop(AccountSettings app) {
        app.stopped = true;
        Navigator.cancelUpload();
        if (app.loginManager != null) {
            app.stopPlayback(false, true);
            app.loginManager.logout();
        }
        if (app.soundEngine != null) {
            app.soundEngine.dispose();
        }
        TimerManager.stop();
        Logger.closeFileLog();
        app.config.save();
        app.notifyDestroyed();
    }

    /** True in podcast mode. */
    public static boolean isPodcast() {
        return appMode == 6;
    }

    public static SongInfo getCurrentSong() {
        return currentSong;
    }

    /**
     * Sets the song playing; its play context (song.context at song.contextIndex) becomes the
     * previous/next list.
     */
    public static void setCurrentSong(SongInfo song) {
        currentSong = song;
        if (song != null && song.context != null && DataStoreManager.getActiveWrapper() != null) {
            DataStoreManager.getActiveWrapper().setContext(song.context, song.contextIndex);
        }
    }

    public final boolean isLoggedIn() {
        return loginManager.isLoggedIn();
    }

    /**
     * Goes on to the screen appMode asks for: once logged in the start screen, after the catalog
     * the mode needs is fetched once a login; otherwise the login screen, and a login.
     */
    public final void proceed() {
        if (!isLoggedIn()) {
            Navigator.showMainScreen();
            loginManager.login();
            return;
        }
        NetManager nm = loginManager.activeManager;
        if (appMode == 3) {
            Navigator.updateStatus("Loading photos...", false, false, 0);
            nm.proxySocket.send(new QueryPhotosRequest(nm, this, this));
        } else if (appMode == 1 || appMode == 2 || appMode == 6) {
            DataStoreManager.switchDB(false, isPodcast());
            if (nm != catalogManager || DataStoreManager.getActiveStore().getSongCount() == 0) {
                catalogManager = nm;
                Navigator.updateStatus("Loading music...", false, false, 0);
                nm.proxySocket.send(new QuerySongsRequest(nm, this, this, isPodcast()));
            } else {
                Navigator.showStartScreen();
            }
        } else {
            Navigator.showStartScreen();
        }
    }

    /**
     * Streams a song, or the album, artist or playlist given as source starting at the song; in
     * local music the player plays them from the card instead. With a screen to return to, the
     * player screen is shown too.
     */
    public final void playSong(SongInfo song, Displayable2 source, Displayable current) {
        if (appMode == 5) {
            // local music: the card's files through the local player, the source's songs as the
            // play context, as SongsForm does
            Vector ids = new Vector();
            addSongIds(ids, source == null ? song : source);
            if (song == null && !ids.isEmpty()) {
                song = DataStoreManager.getActiveStore().findSong((String) ids.firstElement());
            }
            if (song != null) {
                song.context = ids;
                song.contextIndex = ids.indexOf(song.id);
                setCurrentSong(song);
                Navigator.showModalPlayerWithSong(song, null, current);
            }
            return;
        }
        if (current != null) {
            Navigator.showPlayerWithSong(song, source, current);
        }
        stopPlayback(false, true);
        NetManager nm = loginManager.activeManager;
        if (nm == null) {
            Logger.warning("AccountSettings.playSong(): not logged in");
            return;
        }
        // the new stream's first song becomes the current song
        currentSong = null;
        soundEngine.start();
        playRequest = new PlayMusicRequest(this, nm, this, song, source);
        playingSeqNo = playRequest.id;
        nm.proxySocket.send(playRequest);
    }

    /**
     * Adds the ids of the songs of an artist, album, playlist or song, in list order.
     */
    private static void addSongIds(Vector ids, Displayable2 item) {
        ItemList list = null;
        if (item instanceof SongInfo) {
            ids.addElement(((SongInfo) item).id);
        } else if (item instanceof Artist) {
            list = ((Artist) item).getAlbumList();
        } else if (item instanceof Album) {
            list = ((Album) item).getSongList();
        } else if (item instanceof PlaylistInfo) {
            list = ((PlaylistInfo) item).getSongs();
        }
        for (int i = 0; list != null && i < list.size(); i++) {
            addSongIds(ids, list.getItem(i));
        }
    }

    public final void pausePlayback() {
        soundEngine.pause();
    }

    public final void resumePlayback() {
        soundEngine.resume();
    }

    /**
     * Stops the stream: a soft stop plays out what is buffered, a hard stop also stops the
     * server's stream and the players.
     */
    public final void stopPlayback(boolean isSoft, boolean resetCache) {
        if (!isSoft) {
            if (playRequest != null) {
                playRequest.markCompleted();
            }
            playRequest = null;
            playingSeqNo = -1;
        }
        soundEngine.stop(isSoft, resetCache);
    }

    /**
     * Publishes a song to the locker.
     */
    public final void uploadSong(SongInfo song) {
        NetManager nm = loginManager.activeManager;
        if (nm != null) {
            nm.proxySocket.send(new PublishSongRequest(nm.proxySocket, song, "Vault"));
        }
    }

    public final void switchToPcLogin(String passcode) {
        config.targetLocker = false;
    }

    public final void switchToLockerLogin(String passcode) {
        config.targetLocker = true;
    }

    public final boolean isDownloadWarningShown() {
        return downloadWarningShown;
    }

    public final void setDownloadWarningShown(boolean shown) {
        downloadWarningShown = shown;
    }

    /**
     * Login states from ProbeManager: progress and errors go to the login screen, a login goes
     * on to the screen asked for.
     */
    public final void onStateChanged(int state) {
        switch (state) {
        case 1:
            Navigator.updateStatus("Looking for server...", false, false, 10);
            break;
        case 4:
            Navigator.updateStatus("Connecting...", false, false, 30);
            break;
        case 5:
            Navigator.updateStatus("Logging in...", false, false, 60);
            break;
        case 6:
            Navigator.updateStatus("Logged in.", false, false, 100);
            // a login from the login screen goes on; a reconnect stays where it is
            if (appMode != -1 && Navigator.display.getCurrent() instanceof StatusListener) {
                proceed();
            }
            break;
        case 2:
        case 7:
            Navigator.updateStatus(loginManager.lastErrorMessage, true, false, 0);
            break;
        default:
            break;
        }
    }

    /**
     * A new session has no stream yet.
     */
    public final void onActiveManagerChanged() {
        playingSeqNo = -1;
        playRequest = null;
    }

    public final void onSplashDismissed() {
        Navigator.showMainMenu();
    }

    public final void onNetStateChange(NetManager client, int oldState, int newState) {
    }

    public final void onNetDisconnected(NetManager client, String msg) {
        Navigator.updateStatus(msg, false, false, -1);
    }

    public final boolean onNetPost(NetManager client, ServiceConnectRequest request) {
        return true;
    }

    public final void onInviteResponse(NetManager client, InviteRequest request) {
    }

    public final void onSongQueryProgress(NetManager client, QuerySongsRequest request, int percent) {
        Navigator.updateStatus("Loading music... " + percent + "%", false, false, percent);
        PowerSaveScreen.onUserActivity();
    }

    /**
     * The catalog is in: the playlists follow, unless the catalog came as a MusicDatabase, which
     * holds its playlists.
     */
    public final void onSongQuery(NetManager client, QuerySongsRequest request, boolean complete) {
        if (!complete) {
            return;
        }
        if (DataStoreManager.getRemoteStore(isPodcast()) instanceof RawDataStore) {
            client.proxySocket.send(new QueryPlaylistsRequest(client, this, this));
        } else {
            Navigator.showStartScreen();
        }
    }

    /**
     * The playlists are in: the screen asked for.
     */
    public final void onPlaylistQuery(NetManager client, QueryPlaylistsRequest request, boolean complete) {
        if (complete) {
            Navigator.showStartScreen();
        }
    }

    public final void onPlaylistQueryProgress(NetManager client, int percent) {
        Navigator.updateStatus("Loading playlists... " + percent + "%", false, false, percent);
    }

    public final void onPhotoQueryProgress(NetManager client, int percent) {
        Navigator.updateStatus("Loading photos... " + percent + "%", false, false, percent);
    }

    /**
     * The photo albums are in: the photo screen.
     */
    public final void onPhotoQuery(NetManager client, QueryPhotosRequest request, boolean complete) {
        if (complete) {
            Navigator.showStartScreen();
        }
    }

    public final void onPlayEvent(PlayRequest request) {
    }
}
