package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.Album;
import com.lanberio.data.DataStoreManager;
import com.lanberio.util.Logger;

public final class AlbumsForm extends BaseMediaForm {
    private static int selectedIndex = 0;

    /**
     * Album list constructor.
     */
    public AlbumsForm(AccountSettings app) {
        super(app);
    }

    /**
     * Initialize displayable property.
     */
    public final void buildMenu() {
        // set menu text
        String menuName = "Albums";
        String tabName = "Album Songs";

        if (AccountSettings.isPodcast()) {
            menuName = "Shows";
            tabName = "Show Titles";
        }

        super.configure(DataStoreManager.getActiveStore().getAlbums(), menuName,
            tabName, selectedIndex, true, true, false);
    }

    /**
     * Remember the selection and go back to the library.
     */
    public final void onBack() {
        selectedIndex = getSelectedIndex();

        Navigator.showLibrary(false);
    }

    /**
     * Open the selected album.
     */
    public final void onForward() {
        selectedIndex = getSelectedIndex();

        // find the currently selected album, if any
        Album album = DataStoreManager.getActiveStore().getAlbum(this.getSelectedIndex());

        if (album == null) {
            Logger.warning("AlbumsForm.onForward(): no album/show found! selectedIndex="
                + selectedIndex);

            return;
        }

        Navigator.showAlbumSongsScreen(album, this);
    }

    /**
     * Play the selected album.
     */
    public final void onSelect() {
        selectedIndex = getSelectedIndex();

        if (isGridMode()) {
            return;
        }

        // find the currently selected album, if any
        Album album = DataStoreManager.getActiveStore().getAlbum(this.getSelectedIndex());

        if (album == null) {
            Logger.warning("AlbumsForm.onSelect(): no album/show found! selectedIndex="
                + selectedIndex);

            return;
        }

        session.playSong(null, album, this);
    }

    /**
     * Show the header image of the current source.
     */
    public final void showNotify() {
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

        // chain to superclass
        super.showNotify();
    }
}
