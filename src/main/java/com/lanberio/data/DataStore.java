/*
 * Contract for a loaded music catalog: listing and id lookup of songs, albums, artists and
 * playlists, a two-way mapping between song ids and local file paths, and a modified flag.
 * DataStoreManager creates RawDataStore and MusicDatabase instances behind it.
 */
package com.lanberio.data;

public interface DataStore {
	public boolean load();

	public void clear();

	public String getTimestamp();

	public int getSongCount();

	public int getAlbumCount();

	public ItemList getSongs();

	public ItemList getAlbums();

	public ItemList getArtists();

	public ItemList getPlaylists();

	public Artist getArtist(int id);

	public Album getAlbum(int id);

	public SongInfo getSong(int id);

	public PlaylistInfo getPlaylist(int id);

	public SongInfo findSong(String songID);

	public void setLocalFile(String songId, String path);

	public String getLocalFile(String songId);

	public String getLocalFileId(String path);

	public boolean isModified();
}
