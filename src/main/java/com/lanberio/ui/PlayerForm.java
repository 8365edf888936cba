package com.lanberio.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.audio.LocalPlayer;
import com.lanberio.audio.SoundEngine2;
import com.lanberio.audio.SoundEngineAdapter;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.Displayable2;
import com.lanberio.data.SongInfo;
import com.lanberio.ui.controls.ControlContainer;
import com.lanberio.ui.controls.LabelControl;
import com.lanberio.ui.controls.VolumeSlider;
import com.lanberio.util.Logger;

public final class PlayerForm extends ControlContainer implements CommandListener,
    Runnable {
    private AccountSettings app = null;
    private Thread updateThread = null;
    private long lastScrollTime = 0;
    public long pendingSeekTime = 0;
    private Object lock = new Object();

    // controls
    private LabelControl titleCaption = null;
    private LabelControl titleField = null;
    private LabelControl artistCaption = null;
    private LabelControl artistField = null;
    private LabelControl albumCaption = null;
    private LabelControl albumField = null;
    private PlayerBar progressBar = null;
    private VolumeSlider volumeBar = null;
    private Displayable returnScreen = null;
    private boolean pausedByHide = false;
    private boolean narrowScreen = false;
    private boolean visible = false;
    private SoundEngine2 player = null;

    /**
     * PlayerForm constructor.
     *
     * @param app The main MIDlet object.
     */
    public PlayerForm(AccountSettings app) {
        this(app, false);
    }

    /**
     * PlayerForm constructor.
     *
     * @param app The main MIDlet object.
     * @param local true to play the card's files through the local player.
     */
    public PlayerForm(AccountSettings app, boolean local) {
        // call super
        super(0xFF << 16 | 0xFF << 8 | 0xFF);

        // initialize player
        if (local) {
            this.player = LocalPlayer.getInstance(app);

            ((LocalPlayer)this.player).setTrackView(this);
        } else {
            this.player = new SoundEngineAdapter(app);
        }

        // not visible until shown
        visible = false;

        // set player form title
        this.setTitle("Now Playing");

        // save app reference
        this.app = app;

        // register commands
        this.setDefaultCommand(MenuCommands.backCommand);
        this.addCommand(MenuCommands.homeCommand);
        this.addCommand(MenuCommands.settingsCommand);
        this.addCommand(MenuCommands.aboutCommand);
        this.addCommand(MenuCommands.exitCommand);

        if (app.config.logToFile) {
            this.addCommand(MenuCommands.logCommand);
        }

        // enable input listener
        this.setCommandListener(this);

        // build menu components
        layoutComponents();

        // create update thread
        this.updateThread = new Thread(this);

        // start thread
        this.updateThread.start();

        // update screen
        this.repaint();
    }

    public final void setReturnScreen(Displayable d) {
        returnScreen = d;
    }

    public final void playSong(SongInfo songInfo, Displayable2 wrapper,
        Displayable back) {
        // set current song
        showSong(songInfo);

        // set stream wrapper's info reference
        player.setSource(wrapper);

        // layout menu components (for seek bar, etc)
        layoutComponents();

        // set return screen
        if (back != null) {
            this.returnScreen = back;
        }

        // show new data
        refreshDisplays();
    }

    /**
     * Stop the player.
     */
    private void stopPlayer() {
        player.stop(false, false);
    }

    /*
     *  Respond to the menu commands.
     */
    public final void commandAction(Command comm, Displayable disp) {
        if (comm == MenuCommands.exitCommand) {
            // stop player thread
            stopPlayer();

            // exit program
            app.exit();
        } else if (comm == MenuCommands.homeCommand) {
            // return to the main menu
            Navigator.showMainMenu();
        } else if (comm == MenuCommands.settingsCommand) {
            Navigator.showSettings();
        } else if (comm == MenuCommands.logCommand) {
            Navigator.showLog();
        } else if (comm == MenuCommands.aboutCommand) {
            Navigator.showAbout();
        } else if (comm == MenuCommands.backCommand) {
            // return to previous screen
            Navigator.display.setCurrent(returnScreen);
        }
    }

    /**
     * Layout all the menu components onto the screen.
     */
    private void layoutComponents() {
        // drop the previously laid out controls
        super.clearControls();

        // set default y for remaining menu fields
        int y = 2;

        // open font resources
        Font captionFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
        int captionHeight = captionFont.getHeight();
        Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                narrowScreen ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        int lineHeight = textFont.getHeight();

        // create PlayerBar
        int progressY = narrowScreen ? (this.getHeight() + 50)
                                     : (this.getHeight() - 0);

        progressBar = new PlayerBar(this, this,
                (this.getWidth() - 176) / 2, progressY);
        super.addControl(progressBar);

        // captions are left out on narrow screens
        if (narrowScreen) {
            this.getHeight();
        } else {
            // create title caption
            titleCaption = new LabelControl(this, 2, y, this.getWidth() - 4,
                    captionHeight, captionFont);
            titleCaption.setWrap(false);
            titleCaption.setText("Title:");

            super.addControl(titleCaption);
            y += (captionHeight + 1);
        }

        // keep the previous title text
        String processedText = null;

        if (titleField != null) {
            processedText = titleField.getText();
        }

        // create title text field
        titleField = new LabelControl(this, 2, y, this.getWidth() - 4,
                lineHeight, textFont);
        titleField.setWrap(true);
        super.addControl(titleField);
        y += (lineHeight + 2);

        if (processedText != null) {
            titleField.setText(processedText);
        }

        if (!narrowScreen) {
            // create artist caption
            artistCaption = new LabelControl(this, 2, y, this.getWidth() - 4,
                    captionHeight, captionFont);
            artistCaption.setWrap(false);
            artistCaption.setText(!AccountSettings.isPodcast() ? "Artist:"
                                                          : "Source:");
            super.addControl(artistCaption);
            y += (captionHeight + 1);
        }

        // keep the previous artist text
        processedText = null;

        if (artistField != null) {
            processedText = artistField.getText();
        }

        // create artist text field
        artistField = new LabelControl(this, 2, y, this.getWidth() - 4,
                lineHeight, textFont);
        artistField.setWrap(true);
        super.addControl(artistField);
        y += (lineHeight + 2);

        if (processedText != null) {
            artistField.setText(processedText);
        }

        if (!narrowScreen) {
            // create album caption
            albumCaption = new LabelControl(this, 2, y, this.getWidth() - 4,
                    captionHeight, captionFont);
            albumCaption.setWrap(false);
            albumCaption.setText(!AccountSettings.isPodcast() ? "Album:"
                                                         : "Show:");
            super.addControl(albumCaption);
            y += (captionHeight + 1);
        }

        // keep the previous album text
        processedText = " ";

        if (albumField != null) {
            processedText = albumField.getText();
        }

        // create album text field
        albumField = new LabelControl(this, 2, y, this.getWidth() - 4,
                lineHeight, textFont);
        albumField.setWrap(true);
        super.addControl(albumField);
        y += (lineHeight + 2);

        if (processedText != null) {
            albumField.setText(processedText);
        }

        // create volume bar
        int barWidth = (this.getWidth() * 6) / 10;
        int barHeight = barWidth / 3;
        int barX = (this.getWidth() - barWidth) / 2;
        int barY = (this.getHeight() - barHeight) / 2;
        volumeBar = new VolumeSlider(this, this, barX, barY, barWidth,
                barHeight, app.config.volumeLevel);

        volumeBar.loadImages(null, null, "/volume_speaker.PNG",
            "/volume_speaker_mute.PNG");

        volumeBar.layoutBars();
        super.addControl(volumeBar);

        // not enough vertical space for album info - gray it out
        if (y >= progressBar.getY()) {
            albumCaption.setEnabled(false);
            albumField.setEnabled(false);
        }
    }

    /**
     * Handle a key press.
     *
     * @param keyCode Pressed key code.
     */
    protected final void onSoftKey(int keyCode) {
        super.onSoftKey(keyCode);

        // map key code to action, then handle it
        int action = KeyMapper.keyToAction(keyCode);

        if ((action == 1) || (action == 5)) {
            // back to previous screen
            commandAction(MenuCommands.backCommand, this);
        }

        // check for soft keys
        if (((keyCode == -8) &&
                getKeyName(keyCode).equals("CLEAR")) ||
                ((keyCode == -11) && getKeyName(keyCode).equals("BACK"))) {
            commandAction(MenuCommands.backCommand, this);
        }
    }

    /**
     * @param action New volume.
     */
    public final void setVolume(int action) {
        // update volume
        player.setVolume(action);
    }

    /**
     * @return Current volume.
     */
    public final int getVolume() {
        return player.getVolume();
    }

    /**
     * Start or resume playback.
     */
    public final void onJogPlay() {
        synchronized (lock) {
            this.pendingSeekTime = 0;
        }

        // if it's a brand-new song, or we're stopped...
        if (!player.isBusy()) {
            // ...start things up
            player.play();
        } else if (player.isPaused()) {
            player.resume();
        } // otherwise, we are already playing...
        else {
            Logger.warning("PlayerForm.onJogPlay(): already playing!");
        }

        refreshDisplays();
    }

    /**
     * Pause playback.
     */
    public final void onJogPause() {
        synchronized (lock) {
            pendingSeekTime = 0;
        }

        if (player.isBusy()) {
            if (!player.isPaused()) {
                player.pause();
            } else {
                Logger.warning("PlayerForm.onJogPause(): already paused!");
            }
        }

        // show paused icon
        refreshDisplays();
    }

    /**
     * Skip to the previous song.
     */
    public final void onJogPrev() {
        // if not necessary to fetch a new song - at the start...
        if (!player.isBusy()) {
            // get previous song
            SongInfo prev = DataStoreManager.getActiveWrapper().getPreviousSongInfo();

            if (prev == null) {
                Logger.warning("PlayerForm.onJogPrev(): failed to find prev song info!");

                return;
            }

            // update text fields
            showSong(prev);
        }

        // activate pending seek event
        synchronized (lock) {
            stopPlayer();
            this.pendingSeekTime = System.currentTimeMillis();
        }
    }

    /**
     * Skip to the next song.
     */
    public final void onJogNext() {
        // get next song
        SongInfo next = DataStoreManager.getActiveWrapper().getNextSongInfo();

        if (next == null) {
            Logger.warning("PlayerForm.onJogPrev(): failed to find next song info!");

            return;
        }

        // update text fields
        showSong(next);

        // activate pending seek event
        synchronized (lock) {
            stopPlayer();
            this.pendingSeekTime = System.currentTimeMillis();
        }
    }

    /**
     * Show updated play time information. This can handle both play-time and
     * buffered byte reporting.
     */
    private void updateTimeDisplay() {
        // get buffer size
        int buffer = player.getBufferLevel();

        // if we're busy or buffering...
        if (player.isBusy()) {
            // if we have no buffer or buffer is full...
            if ((buffer == -1) ||
                    (player.isPaused() && (buffer == 100))) {
                // update total play time
                progressBar.setDuration(player.getTrack() != null ? player.getTrack().duration
                                                              : 0);

                // update current play position
                progressBar.setProgress(player.getPosition() / 1000);

                // update bitrate display
                int bitrate = 0;

                if ((AccountSettings.appMode == 1) ||
                        AccountSettings.isPodcast()) {
                    bitrate = this.app.soundEngine.getBitRate();
                } else if (AccountSettings.appMode == 5) {
                    bitrate = 10000 * 8;
                }

                progressBar.setBitrate(bitrate);
            } else {
                // show buffer status
                progressBar.setProgress(buffer);
                progressBar.setBitrate(0);
                progressBar.setOverlayText("Buffering...");
            }
        } else {
            // clear progress bar
            progressBar.setProgress(-1);

            // return if we're pending
            if (pendingSeekTime != 0) {
                return;
            }

            // display stopped overlay
            progressBar.setOverlayText("Stopped.");
        }
    }

    /**
     * Show pause glyph.
     */
    private void updatePlayState() {
        if (player.isBusy()) {
            progressBar.setPaused(player.isPaused());
        } else {
            progressBar.setPaused(true);
        }
    }

    /**
     * Show time and buffer information.
     */
    private synchronized void refreshDisplays() {
        // update time display
        updateTimeDisplay();

        // update play state
        updatePlayState();
    }

    /**
     * Activate jog seek if pending for at least 2 seconds.
     *
     * @param time Absolute system time.
     */
    private void checkLongPress(long time) {
        synchronized (lock) {
            // return if no seek activity was ever detected
            if (pendingSeekTime == 0) {
                return;
            }

            // return if it hasn't been at least 2 seconds
            if ((time - pendingSeekTime) < 2000) {
                return;
            }

            // mark no seek as active
            pendingSeekTime = 0;

            // initiate start click event
            onJogPlay();
        }
    }

    /**
     * Perform time dependent events.
     *
     * @param time Absolute system time
     */
    private void onTick(long time) {
        // check for long-press event
        checkLongPress(time);

        // return if we were called too soon
        if ((time - lastScrollTime) < 1000) {
            return;
        }

        // mark last scroll time
        this.lastScrollTime = time;

        // a stream moves on to its next song by itself: show the song the players report
        SongInfo playing = AccountSettings.getCurrentSong();
        if (player instanceof SoundEngineAdapter && player.isBusy() && playing != null
                && playing != player.getTrack()) {
            showSong(playing);
        }

        // handle display update
        refreshDisplays();
        super.repaint();
    }

    /*
     *  Scroll the text fields and update the display until the app stops.
     */
    public final void run() {
        LabelControl[] items = new LabelControl[3];
        int sel = 0;
        int count = 0;

        while (!app.stopped) {
            try {
                Thread.sleep(100);

                if (!visible) {
                    continue;
                }

                // get absolute system time
                long time = System.currentTimeMillis();

                items[0] = titleField;
                items[1] = artistField;
                items[2] = albumField;

                // scroll one item
                boolean next = true;

                if (items[sel].isScrolling()) {
                    // move to the next position
                    items[sel].scroll();

                    // see if we have time to roll over
                    next = (items[sel].getScrollOffset() == 0);
                }

                // move on to the next scrolling field
                if (next) {
                    for (int i = 0; i < items.length; i++) {
                        // increment current scroller
                        sel = (sel + 1) % items.length;

                        // if the item is scrolling...
                        if (items[sel].isScrolling()) {
                            // we're done...
                            break;
                        }
                    }
                }

                // handle time update
                this.progressBar.tick(time);

                // perform time dependent events
                onTick(time);
            } catch (Throwable t) {
                Logger.error("PlayerForm:run: can't scroll");
                Logger.error(t.getMessage());
                Logger.error(t.getClass().getName());

                // continue running
                continue;
            }
        }
    }

    /**
     * @return The current song.
     */
    public final SongInfo getSong() {
        return player.getTrack();
    }

    /*
     *  show current song information.
     */
    public final void showSong(SongInfo s) {
        // if the song has changed - flush text fields
        if (player.getTrack() != s) {
            titleField.reset();
            artistField.reset();
            albumField.reset();
        }

        player.setTrack(s);

        if (s != null) {
            // get artist name
            String aname = "Not Available";

            if (s.getArtist() != null) {
                aname = s.getArtist().alias;
            }

            // get album name
            String album = "Not Available";

            if (s.getAlbum() != null) {
                album = s.getAlbum().albumName;
            }

            // update component contents
            titleField.setText(s.title);
            artistField.setText(aname);
            albumField.setText(album);
        }

        this.repaint();
    }

    /**
     * Show the source header and resume playback paused on hide.
     */
    protected final void showNotify() {
        // pick the header image for the current source type
        switch (AccountSettings.appMode) {
            case 1:
                this.setHeaderImage("/headerstream.png");

                break;
            case 2:
                this.setHeaderImage("/headerget.png");

                break;
            case 5:
                this.setHeaderImage("/headerlocal.png");

                break;
            case 6:
                this.setHeaderImage("/headerpodcast.png");

                break;
            default:
                break;
        }

        // back from pause event, resume playback if it was automatically
        // paused
        if (AccountSettings.pauseOnHide) {
            if (player.isBusy() && player.isPaused() && pausedByHide) {
                player.resume();

                this.repaint();
            }

            pausedByHide = false;
        }

        // mark as visible
        this.visible = true;
    }

    /**
     * Pause playback when the screen is hidden.
     */
    protected final void hideNotify() {
        super.hideNotify();

        // if we just left the screen and we're playing...
        if (AccountSettings.pauseOnHide && player.isBusy() &&
                !player.isPaused()) {
            // ...pause the player
            player.pause();

            // mark it as being paused from a screen change
            pausedByHide = true;
        }

        // mark as not visible
        this.visible = false;
    }

    /**
     * @param width New width.
     * @param height New height.
     */
    protected final void sizeChanged(int width, int height) {
        try {
            String state = null;

            // get the device form factor
            String aspect = com.sprintpcs.util.System.getSystemState("sprint.device.formfactor");

            // a closed device uses the narrow layout
            this.narrowScreen = (aspect.equals("CLOSED"));

            // update the fields
            layoutComponents();

            // chain to super
            super.sizeChanged(width, height);
        } catch (Throwable t) {
            Logger.error("PlayerForm:sizeChanged: exception caught");
            Logger.error(t.getMessage());
            Logger.error(t.getClass().getName());
        }
    }
}
