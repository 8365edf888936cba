/*
 * Holds one album's key, name and database row id, and builds its song list lazily. Once a
 * database is linked, getSongList reads the comma-separated song row ids stored under albumId in
 * the album-to-songs table. It looks each id up in the songs table and inserts the song into a
 * list sorted by display label. addSong marks the list as loaded, so later calls return it without
 * rereading. copy shares the same list object with the original.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

/**
 * Song album info.
 */
public final class Album implements Displayable2 {

	public String key = null;
	public String albumName = null;
	public Artist artist = null; /* NOT loaded from the album table */

	/**
	 * Set only by addSong, so an album whose lookup finds no songs stays unloaded and is looked up
	 * again on every getSongList call.
	 */
	private boolean songsLoaded = false;
	// loaded when needed only
	private SortedItemList/*<SongInfo>*/ songs = new SortedItemList/*<SongInfo>*/(true,
			true);

	public MusicDatabase database = null; /* NOT loaded from the encoded values */
	public int albumId = -1; /* NOT loaded from the encoded values */

	private static int maxSongs = 200;

	public Album(String key) {
		this.key = key;
	}

	// loads song info on demand
	public final SortedItemList getSongList() {
		if (!this.songsLoaded && this.database != null) {
			HiddenItem songIDsByAlbum;
			if ((songIDsByAlbum = (HiddenItem) database.albumSongs.getItem(this.albumId)) != null) {
				String[] songIDs = MiscUtils.split(songIDsByAlbum.value, ",");
				for (int idNum = 0; idNum < songIDs.length; idNum++) {
					// The check runs before each add, so the loop stops only once size reaches
					// maxSongs + 1; with 200 that lets 201 entries in.
					if (this.songs.size() > maxSongs) {
						Logger.warning(
								"AlbumInfo.getSongList(): num of songs in album too large! albumName=" + this.albumName
										+ ", maxSongs=" + maxSongs);
						break;
					}
					// Splitting a string such as "4,7," yields an empty last piece, which is
					// skipped here.
					if (songIDs[idNum].length() == 0) {
						continue;
					}
					// A non-numeric id throws NumberFormatException out of getSongList; it is not
					// caught here.
					int songID = Integer.parseInt(songIDs[idNum]);
					SongInfo song;
					if ((song = (SongInfo) this.database.songs.getItem(songID)) != null) {
						addSong(song);
					} else {
						Logger.warning("AlbumInfo.getSongList(): failed to find song info! albumID=" + this.albumId
								+ ", songID=" + songID);
					}
				}
			} else {
				Logger.warning("AlbumInfo.getSongList(): failed to find album2song info! albumID=" + this.albumId);
			}
		}

		return this.songs;
	}

	public final void addSong(SongInfo song) {
		// With insertDuplicates false, a song whose display label matches an entry already present
		// (case-insensitively) is not added.
		this.songs.add(song, false);
		this.songsLoaded = true;
	}

	public final String getDisplayName() {
		return this.albumName;
	}

	public final String getDisplayLabel() {
		return this.albumName;
	}

	public final Album copy() {
		Album copy = new Album(this.key);
		copy.albumName = this.albumName;
		if (this.artist != null) {
			copy.artist = this.artist.copy();
		}
		copy.albumId = this.albumId;
		// The list object is shared, while database and songsLoaded are not copied, so the copy's
		// getSongList returns this list as it stands and never loads.
		copy.songs = this.songs;
		return copy;
	}
}
