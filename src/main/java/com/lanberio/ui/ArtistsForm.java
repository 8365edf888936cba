/*
 * Lists the artists of DataStoreManager's active store through BaseMediaForm. Each action first
 * saves the list cursor into a static index, and buildMenu passes it back as the initial
 * selection, so the position survives new instances. Forward opens the artist's albums, and select
 * plays the whole artist through the session.
 */
package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.Artist;
import com.lanberio.data.DataStoreManager;
import com.lanberio.util.Logger;

/**
 * The artists of the active data store.
 */
public final class ArtistsForm extends BaseMediaForm {
    /**
     * Shared by all instances, and also the index given to getArtist, so it has to match the order
     * of getArtists().
     */
    private static int selectedIndex = 0;

    public ArtistsForm(AccountSettings app) {
        super(app);
    }

    /**
     * Initialize displayable property.
     */
    public final void buildMenu() {
        super.configure(DataStoreManager.getActiveStore().getArtists(), "Artists",
            "Artist Albums", selectedIndex, true, true, false);
    }

    /**
     * Remember the selection and go back to the library.
     */
    public final void onBack() {
        selectedIndex = getSelectedIndex();
        Navigator.showLibrary(false);
    }

    /**
     * Open the albums of the selected artist.
     */
    public final void onForward() {
        selectedIndex = getSelectedIndex();
        Artist artist = DataStoreManager.getActiveStore().getArtist(selectedIndex);
        // A missing artist is logged and the action dropped.
        if (artist == null) {
            Logger.warning("ArtistsForm.onForward(): no artist found! selectedIndex=" + selectedIndex);
            return;
        }
        Navigator.showArtistAlbumsScreen(artist);
    }

    /**
     * Play the selected artist.
     */
    public final void onSelect() {
        selectedIndex = getSelectedIndex();
        // In grid mode, select only saves the cursor and plays nothing.
        if (isGridMode()) {
            return;
        }
        Artist artist = DataStoreManager.getActiveStore().getArtist(selectedIndex);
        if (artist == null) {
            Logger.warning("ArtistsForm.onSelect(): no artist found! selectedIndex=" + selectedIndex);
            return;
        }
        session.playSong(null, artist, this);
    }
}
