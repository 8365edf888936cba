package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.Album;
import com.lanberio.data.Artist;
import com.lanberio.data.SortedItemList;
import com.lanberio.util.Logger;

public final class ArtistAlbumsForm extends BaseMediaForm {
    private Artist artist = null;

    private static int selectedIndex = 0;
    private static String lastArtistName = "";
    private SortedItemList albums = null;

    /**
     * Album list constructor.
     */
    public ArtistAlbumsForm(AccountSettings app, Artist artist) {
        super(app);

        this.artist = artist;

        // reset the selection when another artist is shown
        if (!artist.alias.equals(lastArtistName)) {
            selectedIndex = 0;
        }

        lastArtistName = artist.alias;
    }

    /**
     * Initialize displayable property.
     */
    public final void buildMenu() {
        albums = artist.getAlbumList();

        String tabName = AccountSettings.isPodcast() ? "Show Titles" : "Album Songs";

        super.configure(albums, artist.alias, tabName, selectedIndex, true,
                true, false);

        super.setSelectedIndex(selectedIndex);
    }

    /**
     * Remember the selection and go back to the browse screen.
     */
    public final void onBack() {
        selectedIndex = getSelectedIndex();

        Navigator.showArtistsScreen();
    }

    /**
     * Open the selected album.
     */
    public final void onForward() {
        selectedIndex = getSelectedIndex();

        // find the currently selected album, if any
        Album album = (Album)this.albums.getItemAt(this.getSelectedIndex());

        if (album == null) {
            Logger.warning("ArtistAlbumsForm.onForward(): no album/show found! selectedIndex="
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
        Album album = (Album)this.albums.getItemAt(this.getSelectedIndex());

        if (album == null) {
            Logger.warning("ArtistAlbumsForm.onSelect(): no album/show found! selectedIndex="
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
