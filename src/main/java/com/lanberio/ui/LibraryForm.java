package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.ArrayItemList;

/**
 * The music library home: artists, albums, songs and playlists of the active store.
 */
public final class LibraryForm extends BaseMediaForm {

    /**
     * Static so the cursor position survives new LibraryForm instances.
     */
    private static int selectedIndex = 0;
    private static String menuItems[] = { "Artists", "Albums", "Songs", "Playlists" };
    private static String podcastItems[] = { "Artists", "Shows", "Titles", "Playlists" };

    public LibraryForm(AccountSettings session) {
        super(session);
    }

    /**
     * Builds the library menu, with the download command outside download and local modes.
     */
    public final void buildMenu() {
        show(new ArrayItemList(AccountSettings.isPodcast() ? podcastItems : menuItems, false),
            "Library", null, selectedIndex, true, true);
        if (AccountSettings.appMode != 2 && AccountSettings.appMode != 5) {
            addCommand(downloadMediaCommand);
        }
    }

    /**
     * Back to the main menu.
     */
    public final void onBack() {
        selectedIndex = getSelectedIndex();
        Navigator.showMainMenu();
    }

    public final void onForward() {
        onSelect();
    }

    /**
     * Opens the list chosen.
     */
    public final void onSelect() {
        selectedIndex = getSelectedIndex();
        switch (selectedIndex) {
        case 0:
            Navigator.showArtistsScreen();
            break;
        case 1:
            Navigator.showAlbumsScreen();
            break;
        case 2:
            Navigator.showSongsScreen();
            break;
        case 3:
            Navigator.showPlaylistsScreen();
            break;
        default:
            break;
        }
    }

    /**
     * Show the header image of the current source.
     */
    public final void showNotify() {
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
        super.showNotify();
    }
}
