package com.lanberio.data;

/**
 * DataStoreManager holds local, remote and podcast instances of this and points one of them out as
 * active.
 */
public interface DataStore {
	public boolean isReady();

	public void load();

	public String getLocation();

	public int getSongCount();

	public int getAlbumCount();

	public ItemList getSongs();

	public ItemList getAlbums();

	public ItemList getArtists();

	public ItemList getPodcasts();

	public Artist getArtist(int id);

	public Album getAlbum(int id);

	public SongInfo getSong(int id);

	public PlaylistInfo getPodcast(int id);

	public SongInfo findSong(String songID);

	public void setProperty(String name, String value);

	public String getProperty(String name);

	public String translate(String text);

	public boolean isValid();
}
