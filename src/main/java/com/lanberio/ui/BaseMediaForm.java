/*
 * Provides the shared base for list screens. Subclasses call show or load, which lead into
 * configure: it fills the PageScreen list, attaches a search box and registers the common menu
 * commands. commandAction then sends each menu choice to Navigator or to the subclass hooks onBack
 * and onForward. The option, Download Media and Done commands are static and built on the first
 * configure, so every instance shares them. showNotify updates the Now Playing, Log and Done
 * entries each time the screen appears, using player state and appMode, where mode 2 is the
 * download mode that rebuildList switches the list into.
 */
package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.audio.LocalPlayer;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.ItemList;
import com.lanberio.ui.controls.PageScreen;
import com.lanberio.ui.controls.SearchBoxControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base list screen that loads items, adds a search box and builds the shared menu; Back goes to
 * onBack and the option command goes to onForward.
 */
public abstract class BaseMediaForm extends PageScreen
    implements CommandListener
{

    protected com.lanberio.account.AccountSettings session;
    private SearchBoxControl searchBox;
    /**
     * Shared by all instances; built at most once, and only if the first configure call passes a
     * non-null option label.
     */
    public static Command optionCommand = null;
    public static Command downloadMediaCommand = null;
    public static Command doneCommand = null;
    private boolean showArrows;
    /**
     * Icons passed to load, kept so rebuildList can reload with the same images; show sets them to
     * null.
     */
    private Image images[];
    /**
     * Priority for the option command; configure increments it after use, so on the first call the
     * option gets 1 and Download Media gets 2.
     */
    protected int commandPriority;

    public BaseMediaForm(com.lanberio.account.AccountSettings account)
    {
        super(null, 0, 8);
        searchBox = null;
        showArrows = false;
        images = null;
        commandPriority = 1;
        session = account;
    }

    public final void show(ItemList items, String title, String optionLabel, int selIndex, boolean showArrows, boolean allowSearch)
    {
        load(items, null, title, optionLabel, selIndex, showArrows, allowSearch);
    }

    public final void load(ItemList items, Image images[], String title, String optionLabel, int selIndex, boolean showArrows, boolean allowSearch)
    {
        this.images = images;
        configure(items, title, optionLabel, selIndex, showArrows, allowSearch, false);
    }

    /**
     * Builds the whole screen: the list goes through PageScreen.load with download mode on when
     * appMode is 2, then the search box and commands are attached and this object becomes the
     * command listener.
     */
    public final void configure(ItemList items, String title, String optionLabel, int selIndex, boolean showArrows, boolean allowSearch, boolean gridEnabled)
    {
        boolean downloadMode = AccountSettings.appMode == 2;
        this.showArrows = allowSearch;
        super.load(items, images, title, allowSearch ? "/list_arrow.PNG" : null, selIndex, downloadMode, gridEnabled);
        searchBox = new SearchBoxControl(this, "Search:");
        searchBox.setColors(11119017, 16777215, 0);
        addControl(searchBox);
        // The static commands are built only on the first configure across all instances; later
        // screens reuse them even if they pass a different option label.
        if(downloadMediaCommand == null)
        {
            if(optionLabel != null)
                optionCommand = new Command(optionLabel, 1, commandPriority++);
            downloadMediaCommand = new Command("Download Media", 1, commandPriority);
            doneCommand = new Command("Done", 1, 1);
        }
        // The showArrows parameter only decides whether Back becomes the default soft-key command.
        if(showArrows)
            setDefaultCommand(MenuCommands.backCommand);
        boolean playerActive = LocalPlayer.hasActivePlayer();
        playerActive = playerActive || session.soundEngine.isActive();
        // Now Playing is offered when either a local player or the session sound engine is active,
        // except in download mode.
        if(playerActive && AccountSettings.appMode != 2)
            addCommand(MenuCommands.nowPlayingCommand);
        if(optionCommand != null)
            addCommand(optionCommand);
        // The main menu itself gets no Home entry.
        if(!(this instanceof MainMenuScreen))
            addCommand(MenuCommands.homeCommand);
        addCommand(MenuCommands.settingsCommand);
        addCommand(MenuCommands.aboutCommand);
        addCommand(MenuCommands.exitCommand);
        setCommandListener(this);
    }

    /**
     * Commands are matched by identity against the shared static Command objects; anything
     * unmatched falls through to the option, download and Done handling at the end.
     */
    public void commandAction(Command cmd, Displayable displayable)
    {
        if(cmd == MenuCommands.exitCommand)
            session.exit();
        else
        if(cmd == MenuCommands.homeCommand)
            Navigator.showMainMenu();
        else
        if(cmd == MenuCommands.settingsCommand)
            Navigator.showSettings();
        else
        if(cmd == MenuCommands.logCommand)
            Navigator.showLog();
        else
        if(cmd == MenuCommands.aboutCommand)
            Navigator.showAbout();
        else
        if(cmd == MenuCommands.nowPlayingCommand)
        {
            // Modes 5, 2 and -1 switch over to the remote store
            if(AccountSettings.appMode == 5 || AccountSettings.appMode == 2 || AccountSettings.appMode == -1)
            {
                // Forcing mode 5 before the switch means the player opens in that mode even when
                // coming from mode 2 or -1.
                AccountSettings.appMode = 5;
                DataStoreManager.switchDB(true, AccountSettings.isPodcast());
                Navigator.showModalPlayer(this);
            } else
            {
                DataStoreManager.switchDB(false, AccountSettings.isPodcast());
                Navigator.showPlayer(this);
            }
        } else
        if(cmd == MenuCommands.backCommand)
        {
            onBack();
        } else
        {
            if(cmd == optionCommand)
            {
                // The option command goes to the subclass, which decides what moving forward
                // means.
                onForward();
                return;
            }
            if(cmd == downloadMediaCommand)
            {
                // Entering download mode: Done joins the menu and the list is reloaded with
                // download mode on, keeping the current items and selection.
                AccountSettings.appMode = 2;
                insertMenuItem(doneCommand);
                rebuildList(true);
            } else
            if(cmd == doneCommand)
                Navigator.showDownloadQueue();
        }
    }

    public final void openSearch()
    {
        showPopup(new ScanProvider());
    }

    /**
     * Runs each time the screen becomes visible, so the menu follows state that changed while
     * another screen was shown: Now Playing follows player activity outside download mode, Log
     * follows the logToFile setting, and Done is present only in mode 2.
     */
    public void showNotify()
    {
        if(AccountSettings.appMode != 2)
        {
            boolean playerActive = session.soundEngine.isActive() || LocalPlayer.hasActivePlayer();
            if(playerActive)
                insertMenuItem(MenuCommands.nowPlayingCommand);
            else
                removeCommand(MenuCommands.nowPlayingCommand);
        }
        if(session.config.logToFile)
            addCommand(MenuCommands.logCommand);
        else
            removeCommand(MenuCommands.logCommand);
        if(AccountSettings.appMode == 2)
            insertMenuItem(doneCommand);
        else
            removeCommand(doneCommand);
    }

    public void paint(Graphics g)
    {
        super.paint(g);
    }

    public void onSoftKey(int keyCode)
    {
        // The search box gets the first chance at every key; if it consumes the key, nothing else
        // runs.
        if(searchBox.handleKey(keyCode))
            return;
        // Key codes are checked together with their names, so -8 or -11 count as back only on
        // devices that label them CLEAR or BACK; the key still goes to PageScreen afterwards.
        if(keyCode == -8 && getKeyName(keyCode).equals("CLEAR") || keyCode == -11 && getKeyName(keyCode).equals("BACK"))
            onBack();
        super.onSoftKey(keyCode);
    }

    // Reloads the current list with the given download mode
    private void rebuildList(boolean downloadMode)
    {
        // Reuses the current items, title, selection and grid mode, changing only the
        // download-mode flag.
        super.load(getItems(), images, getTitle(), showArrows ? "/list_arrow.PNG" : null, getSelectedIndex(), downloadMode, super.isGridMode());
        // PageScreen.load cleared the controls
        addControl(searchBox);
        repaint();
    }

    public void sizeChanged(int w, int h)
    {
        super.sizeChanged(w, h);
    }
}
