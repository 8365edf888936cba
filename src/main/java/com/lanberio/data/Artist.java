package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

/**
 * Artist entry for the local library.
 *
 */
public final class Artist implements Displayable2 {

    /**
     * Artist name.
     */
    public String key = null;

    /** Artist displayName */
    public String alias = null;

    /** Internal flag set once the albums have been loaded for this artist. */
    private boolean albumsLoaded = false;

    /** List of albums for this artist. */
    private SortedItemList albums = new SortedItemList(true);

    public MusicDatabase database = null;

    public int artistId = -1;

    /**
     * Create the artist.
     * 
     * @param name
     */
    public Artist(String key) {
        this.key = key;
    }

    /**
     * Returns a list of albums for this artist.
     * 
     * @return a list of albums for this artist.
     */
    public final SortedItemList getAlbumList() {
        // albumsLoaded is only set by addAlbum, so if no album is found the lookup runs again on
        // every call. Without a database the current list is returned as it is.
        if (!albumsLoaded) {
            if (database != null) {
                ArtistAlbums ai = (ArtistAlbums) database.artistAlbums.getItem(artistId);
                if (ai == null) {
                    Logger.warning("ArtistInfo.getAlbumList(): failed to find artist2album info! artistID=" + artistId);
                } else {
                    // albumKeys is a comma separated list of album indexes. Empty pieces from
                    // "3,,7" or a trailing comma are skipped, but a non-numeric piece throws
                    // NumberFormatException out of this method.
                    String[] albumIds = MiscUtils.split(ai.albumKeys, ",");
                    for (int i = 0; i < albumIds.length; i++) {
                        if (albumIds[i].length() == 0) {
                            continue;
                        }
                        int albumId = Integer.parseInt(albumIds[i]);
                        
                        Album album = (Album) database.albums.getItem(albumId);
                        if (album != null) {
                            addAlbum(album);
                        } else {
                            Logger.warning("ArtistInfo.getAlbumList(): failed to find album info! artistID=" + artistId + ", albumID=" + albumId);
                        }
                    }
                }
            }
        }
        return albums;
    }

    /**
     * Adds an album to the list of albums.
     * 
     * @param info album to add.
     */
    public final void addAlbum(Album info) {
        albums.add(info, false);
        albumsLoaded = true;
    }

    /**
     * Returns the display label.
     */
    public final String getDisplayName() {
        return alias;
    }
    
    /**
     * Both labels return alias, which stays null until it is set.
     */
    public final String getDisplayLabel() {
        return alias;
    }

    /**
     * Return a copy of the item.
     * 
     * @return
     */
    public final Artist copy() {
        Artist copy = new Artist(this.key);
        // The copy shares the same albums list object. It has no database and albumsLoaded is
        // false, so its getAlbumList() returns that shared list without loading.
        copy.albums = this.albums;
        copy.alias = this.alias;
        copy.artistId = artistId;
        return copy;
    }

}
