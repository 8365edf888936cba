package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.audio.LocalPlayer;
import com.lanberio.audio.SoundEngine;
import com.lanberio.data.ArrayItemList;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.PlaylistLoader;
import com.lanberio.photo.DbRestorePopup;
import com.lanberio.ui.controls.MessageBox;
import com.lanberio.video.DbLoader;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The application's root screen.
 *
 */
public final class MainMenuScreen extends BaseMediaForm {

	/**
	 * Static, so the last chosen entry carries over to later instances; onSelect stores it and
	 * buildMenu and commandAction restore it.
	 */
	private static int selectedIndex = 0;
	private long loadStartTime = 0;	//last time when showLoading() was called
    private MessageBox overlay = null;	//message box with some loading indicator
    private Image[] icons = null;

    /**
     * Icon paths and labels are paired by position, and the layout methods below must match them.
     * The two modes differ only at position 4: Videos in FreeCast, Camera Uploads in My Content.
     */
    private static String[] freeIconPaths = {
    	"/listlocal.png",
    	"/listget.png",
    	"/liststream.png",
    	"/listphotos.png",
    	"/listvideo.png",
        "/tools.png"
    }, freeLabels = {
        "Local Music",
        "Download Music",
        "Online Music",
        "Photos",
        "Videos",
        "Tools"
    }, myIconPaths = {
        "/listlocal.png",
        "/listget.png",
        "/liststream.png",
        "/listphotos.png",
        "/listput.png",
        "/tools.png"
    }, myLabels = {
        "Local Music",
        "Download Music",
        "Online Music",
        "Photos",
        "Camera Uploads",
        "Tools"
    };

    /** Current menu icons. */
    private String[] iconPaths = freeIconPaths;

    /** Current menu labels. */
    private String[] labels = freeLabels;

    /**
     * Each element is one line of the message box shown by showLoading.
     */
    private static final String[] loadingText = {
        "Loading",
        "video",
        "database..."
    }, uploadNoticeText = {
        "NEW Camera Uploads",
        "ready..."
    };

    //menu positions of the entries; 0xFFFFFF marks an entry absent in the current mode
    /** Local Music menu element index. */
    private int localIndex = -1;

    /** Download Music menu element index. */
    private int downloadIndex = -1;

    /** Online Music menu element index. */
    private int streamIndex = -1;

    /** Podcasts menu element index, never assigned a position. */
    private int podcastIndex = -1;

    /** Photos menu element index. */
    private int photosIndex = -1;

    /** Camera Uploads menu element index. */
    private int uploadIndex = -1;

    /** Videos menu element index. */
    private int videoIndex = -1;

    /** Tools menu element index. */
    private int toolsIndex = -1;

    /** Command to switch between the FreeCast and My Content modes. */
    private Command switchCommand = new Command(" ", Command.SCREEN, 2);
    
    /** FreeCast mode logo. */
    private Image freeCastLogo;
    
    /** My Content mode logo. */
    private Image skyTuneLogo;
    
    /** Logo for the app, used at the bottom. */
    private Image skyPodLogo;
    
    /** Bottom image shown in My Content mode. */
    private Image headerLogo;
    /** Tooltip image shown at the bottom in FreeCast mode. */
    private Image tooltipImage;
    
    /** Bottom image shown in FreeCast mode, taken from the alternate header. */
    private Image defaultHeader;
    
    /** Creates main menu.
     *
     * @param account account information used to determine visible features
     */
    public MainMenuScreen(AccountSettings account) {
        super(account);

        //mode 2 is FreeCast, otherwise My Content
        if (AccountSettings.accountMode == 2) {
        	// Mode 2 selects the FreeCast arrays; every other mode value selects My Content.
        	iconPaths = freeIconPaths;
            labels = freeLabels;
        	setFreeCastLayout();
            setTitle("FreeCast");
        }
        else {
            iconPaths = myIconPaths;
            labels = myLabels;
        	setMyContentLayout();
            setTitle("My Content");
        }

        // Must run after the arrays are chosen, since loadImages sizes and fills the icons from
        // iconPaths.
        loadImages();
    }

    private void paintHeader(Graphics g) {
        // Read before the header is hidden, so the logo is centred in the header band: top 40 and
        // a 17 px logo give y = 11.
        int top = getHeaderHeight();
        
        setHeaderVisible(false);
    	int width = getWidth();
    	int height = getHeight();
    	// Mode 1 draws the My Content logo; any other value draws the FreeCast one.
    	if (AccountSettings.accountMode == 1) {
    		//Menu header
        	g.drawImage(skyTuneLogo, width / 2, (top - skyTuneLogo.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        	
        	if (!isMenuOpen()) {
            	// Bottom images are anchored to the bottom-left corner and drawn only while the
            	// menu is closed.
            	g.drawImage(headerLogo, 0, height, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else {
        	//Menu header
        	g.drawImage(freeCastLogo, width / 2, (top - freeCastLogo.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        	
        	if (!isMenuOpen()) {
        		g.drawImage(defaultHeader, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        	}
        }
    	
    	setHeaderVisible(true);
    }

    protected final void paintBody(Graphics g) {
    	super.paintBody(g);
    	// The bottom image is set again on every body paint.
    	super.setBottomImage(skyPodLogo);
    	
    	//Paint tool tip image
        if (AccountSettings.accountMode == 2)
            g.drawImage(tooltipImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Sets menu positions for FreeCast mode. */
    private void setFreeCastLayout() {
        localIndex = 0;
        downloadIndex = 1;
        streamIndex = 2;
        photosIndex = 3;
        // 0xFFFFFF never equals a position in this six-entry list, so the Camera Uploads branch in
        // onSelect cannot fire in this mode.
        uploadIndex = 0xFFFFFF;
        videoIndex = 4;
        toolsIndex = 5;
    }

    /** Sets menu positions for My Content mode. */
    private void setMyContentLayout() {
        localIndex = 0;
        downloadIndex = 1;
        streamIndex = 2;
        photosIndex = 3;
        uploadIndex = 4;
        // Same marker: the Videos branch in onSelect cannot fire in this mode.
        videoIndex = 0xFFFFFF;
        toolsIndex = 5;
    }

    public final void buildMenu() {
        // Rebuilds the list from the current labels and icons and restores selectedIndex. icons is
        // null if any icon failed to load.
        super.load( new ArrayItemList(labels, false), icons, getTitle(), null,
        		selectedIndex, false, true );
        setDefaultCommand(switchCommand);
    }

    public final void onBack() {
    }

    public final void onForward() {
        // Exit takes the same path as selection, so it acts on the highlighted entry.
        onSelect();
    }

    /**
     * The index is saved before dispatch so the menu can restore it on return. The branches are
     * tested in order and the first match wins.
     */
    public final void onSelect() {
        //update current element index
        selectedIndex = getSelectedIndex();
        //perform actions depending on element selected
        if (selectedIndex == localIndex) {
            AccountSettings.appMode = 5;
            DataStoreManager.switchDB(true, false);
            Navigator.showStartScreen();
        } else if (selectedIndex == downloadIndex) {
            // proceed() logs in first when no session is up.
            stopMusic();
            AccountSettings.appMode = 2;
            super.session.proceed();
        } else if (selectedIndex == streamIndex) {
            AccountSettings.appMode = 1;
        	stopMusic();
            super.session.proceed();
        } else if (selectedIndex == podcastIndex) {
            AccountSettings.appMode = 6;
            stopMusic();
            super.session.proceed();
        } else if (selectedIndex == photosIndex) {
            AccountSettings.appMode = 3;
            super.session.proceed();
        } else if (selectedIndex == uploadIndex) {
            AccountSettings.appMode = 7;
            stopMusic();
            super.session.proceed();
        } else if (selectedIndex == videoIndex) {
            AccountSettings.appMode = 4;
            // The overlay is shown before the asynchronous load starts.
            showLoading(loadingText);
            DbLoader.loadAsync(super.session.config.cfgVideoDB);
        } else if (selectedIndex == toolsIndex) {
            Navigator.showToolsScreen();
            stopMusic();
        }
    }

    /** Stops the local music player if one is active. */
    private void stopMusic() {
        // getInstance is only reached while a player is active.
        if (LocalPlayer.hasActivePlayer()) {        
	        LocalPlayer player = LocalPlayer.getInstance(super.session);
	        player.stop(false, true);
        }
    }

    public final void showNotify() {
        // The pending action is cleared whenever this screen becomes visible.
        AccountSettings.appMode = -1;
        if (super.session.soundEngine != null) {
        	// A player that reports end of media causes the session to be reconfigured.
        	if ( super.session.soundEngine.getState() == SoundEngine.STATE_STOPPED ) {
        		super.session.stopPlayback(false, true);
        	}        	
        }
        
        if (super.session.soundEngine != null) {
        	super.session.soundEngine.getVolume();
        }

        super.showNotify();              

        // The menu is rebuilt after the base showNotify has run.
        buildMenu();

        if ( DbRestorePopup.isRestoring() ) {
            showPopup( new DbRestorePopup( super.session ) );
            // The flag is cleared after the popup is shown, so the restore popup appears only
            // once.
            DbRestorePopup.setRestoring(false);
        }

        // new camera uploads are announced in My Content
        if (AccountSettings.accountMode != 2) {
            showUploadNotice();
        }

        repaint();
    }

    /** Loads menu item icons and logo images. */
    private void loadImages() {
        
    	//load menu icons
        icons = new Image[iconPaths.length];
        try {
            for (int i = 0; i < icons.length; ++i) {
                // If any icon fails to load, the whole array is dropped to null and the menu is
                // built without icons.
                icons[i] = Image.createImage(iconPaths[i]);
            }        	
        } catch (IOException e) {
            icons = null;
        }
        
        //load logos
        try {
        	// A failure here skips the remaining assignments. Those logos keep their earlier
        	// values, or null on the first load.
        	freeCastLogo = Image.createImage("/freeCast17.png");
            skyTuneLogo = Image.createImage("/skyTuneZ17.png");
            skyPodLogo = Image.createImage("/skyPod17.png");
            headerLogo = Image.createImage("/header.png");
            tooltipImage = Image.createImage("/tooltip.png");
            
            // Taken from the inherited altHeaderImage. It is not assigned if a logo above fails.
            defaultHeader = altHeaderImage;
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
    }

    /** Shows message box with loading message text as an overlay at the top of canvas.
     * @param text lines of text to display
     */
    public final void showLoading(String[] text) {
        //remember when the overlay was shown
        loadStartTime = System.currentTimeMillis();
    	//show message box with loading indicator
        overlay = new MessageBox( text, this );
        // The timestamp above lets hideLoadingAfter count from when this overlay appeared.
        repaint();
    }

    /** Hides inline notification after specified time period.
     * @param interval  timeout in milliseconds; values outside 5 to 10 seconds fall back to 5 seconds
     */
    private void hideLoadingAfter(long interval) {
        // Clamp: 6000 is kept, while 3000 or 12000 become 5000.
        long delay = 5 * 1000L;
        if (interval >= 5 * 1000L && interval <= 10 * 1000L) {
            delay = interval;
        }
        final long wait = delay, currentTimeMillis = System.currentTimeMillis();
        // Only the remaining time is waited. An overlay shown 2000 ms ago with a 6000 ms delay is
        // hidden after about 4000 ms more.
        if (currentTimeMillis - loadStartTime < delay) {
            new Thread( new Runnable() {
                public final void run() {
                    try {
                        Thread.sleep( wait - (currentTimeMillis - loadStartTime) );
                    } catch (Exception exception) { }
                    // An interrupted sleep is ignored and the overlay is still cleared.
                    overlay = null;
                    repaint();
                }
            } ).start();
        } else {
            overlay = null;
            repaint();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);

        paintHeader(g);

        // Painted last, so the overlay covers the menu and logos.
        if (overlay != null) { overlay.paint(g); }
    }

    /**
     * All titles are dropped, so the setTitle calls in this class have no effect.
     */
    public final void setTitle(String title) {
       
    	//titles are ignored
    }

    public final void commandAction(Command c, Displayable s) {
        if (c.equals(switchCommand)) {
            // Switching modes logs out, cancels any login and empties the song queue before the
            // mode changes.
            super.session.loginManager.logout();
            super.session.loginManager.logout();
            
            PlaylistLoader.songQueue.clear();
            
            if (AccountSettings.accountMode == 2) {
                AccountSettings.accountMode = 1;
                labels = myLabels;
                iconPaths = myIconPaths;
                // The arrays are swapped before loadImages, which reads iconPaths.
                loadImages();
                setTitle("My Content");
                setMyContentLayout();
                // The upload notice is only offered when switching into My Content.
                showUploadNotice();
            } else {
                AccountSettings.accountMode = 2;
                labels = freeLabels;
                iconPaths = freeIconPaths;
                loadImages();
                setTitle("FreeCast");
                setFreeCastLayout();
            }
            
            // The list is rebuilt with the stored selectedIndex, so the same position stays
            // highlighted in the new mode.
            super.load( new ArrayItemList(labels, false), 
            		icons, getTitle(), null, 
            		selectedIndex, false, true );
            
            Navigator.resetMainScreen();
            
            repaint();
        } else {
            super.commandAction(c, s);
        }
    }

    private void showUploadNotice() {
        if ( super.session.uploadNoticePending ) {
            // The flag is cleared first, so the notice appears once. 6000 ms lies within the 5–10
            // s range and is used unchanged.
            super.session.uploadNoticePending = false;
            showLoading(uploadNoticeText);
            hideLoadingAfter(6 * 1000L);
        }
    }

    public final void onSoftKey(int keyCode) {
    	super.onSoftKey(keyCode);
    }
}
