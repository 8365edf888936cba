package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.PlaylistInfo;
import com.lanberio.data.SongInfo;
import com.lanberio.data.SortedItemList;

/**
 * The songs of one playlist; a song chosen plays the playlist from that song.
 */
public final class PlaylistSongsForm extends BaseMediaForm {
    private PlaylistInfo playlist = null;
    private SortedItemList songs = null;

    public PlaylistSongsForm(AccountSettings app, PlaylistInfo playlist) {
        super(app);
        this.playlist = playlist;
    }

    /**
     * Initialize displayable property.
     */
    public final void buildMenu() {
        songs = playlist.getSongs();
        super.configure(songs, playlist.name, null, 0, true, true, false);
    }

    /**
     * Back to the playlists.
     */
    public final void onBack() {
        Navigator.showPlaylistsScreen();
    }

    public final void onForward() {
        onSelect();
    }

    /**
     * Play the playlist from the selected song.
     */
    public final void onSelect() {
        SongInfo song = (SongInfo) songs.getItemAt(getSelectedIndex());
        if (song != null) {
            session.playSong(song, playlist, this);
        }
    }
}
