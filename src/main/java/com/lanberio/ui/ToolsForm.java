/*
 * Shows the tools list on top of BaseMediaForm and acts on the chosen entry: delete local media,
 * open settings, rebuild the local database or, in the debug list, configure media folders. The
 * last selection is kept in a static field, so a new ToolsForm opens on the same row.
 */
package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.data.ArrayItemList;

import javax.microedition.lcdui.Display;

public final class ToolsForm extends com.lanberio.ui.BaseMediaForm
    implements com.lanberio.ui.ToolsCallback, com.lanberio.ui.ScreenHost
{

    private static int selectedIndex = 0;
    private static String menuItems[] = 
    {
        "Delete Local Media", "Settings", "Rebuild Database"
    };
    /**
     * Shown only with debug on and device type "unknown"; onSelect case 3 is reachable only then.
     */
    private static String menuItemsDebug[] =
    {
    	"Delete Local Media", "Settings", "Rebuild Database", "Configure Media Folders"
    };

    public ToolsForm(com.lanberio.account.AccountSettings session)
    {
        super(session);
        buildMenu();
    }

    /**
     * Both lists are shown with Back as the default command and search enabled, and the tools
     * header image is set afterwards.
     */
    public final void buildMenu()
    {
    	if (session.config.logToFile && "unknown".equalsIgnoreCase(com.lanberio.account.AccountSettings.deviceType)) {
        	show(new ArrayItemList(menuItemsDebug, false), "Tools", null, selectedIndex, true, true);
    	} else {
    		show(new ArrayItemList(menuItems, false), "Tools", null, selectedIndex, true, true);
    	}
        setHeaderImage("/headertools.png");
    }

    public final void onBack()
    {
        Navigator.showMainMenu();
    }

    /**
     * Back from the folder picker: the tools again.
     */
    public final void proceed()
    {
        Navigator.showToolsScreen();
    }

    /**
     * Forward does the same as selecting the highlighted row.
     */
    public final void onForward()
    {
        onSelect();
    }

    public final void onSelect()
    {
        // Saved before acting, so returning to Tools reopens on this row.
        selectedIndex = getSelectedIndex();
        switch(getSelectedIndex())
        {
        case 0:
            Display.getDisplay(session).setCurrent(new DeleteMediaScreen(this, session));
            break;

        case 1:
            Navigator.showSettings();
            break;

        case 2:
            // Order: empty the store, delete the database file, clear the changed flag, then
            // return to the main menu.
            com.lanberio.data.DataStoreManager.getLocalStore().clear();
            com.lanberio.data.DataStoreManager.deleteLocalDb();
            com.lanberio.mediastore.ExternalCache.clearDbChanged();
            onBack();
            break;

        case 3:
            // The folder picker receives this form as its host.
            new FolderPickerScreen(session, this).loadSettings();
            break;

        default:
        	break;
        }
    }
}
