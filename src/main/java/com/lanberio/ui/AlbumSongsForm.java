package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.Album;
import com.lanberio.data.SongInfo;
import com.lanberio.data.SortedItemList;

import javax.microedition.lcdui.Displayable;

/**
 * The songs of one album; a song chosen plays the album from that song.
 */
public final class AlbumSongsForm extends BaseMediaForm {
    private Album album = null;
    private Displayable returnScreen = null;
    private SortedItemList songs = null;

    public AlbumSongsForm(AccountSettings app, Album album, Displayable returnScreen) {
        super(app);
        this.album = album;
        this.returnScreen = returnScreen;
    }

    /**
     * Initialize displayable property.
     */
    public final void buildMenu() {
        songs = album.getSongList();
        super.configure(songs, album.albumName, null, 0, true, true, false);
    }

    /**
     * Back to the album list this form was opened from.
     */
    public final void onBack() {
        Navigator.display.setCurrent(returnScreen);
    }

    public final void onForward() {
        onSelect();
    }

    /**
     * Play the album from the selected song.
     */
    public final void onSelect() {
        SongInfo song = (SongInfo) songs.getItemAt(getSelectedIndex());
        if (song != null) {
            session.playSong(song, album, this);
        }
    }
}
