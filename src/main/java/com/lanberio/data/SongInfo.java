/*
 * A song record that shows as its title or as prefix plus title. Artist and album are held either
 * as objects or as indexes into a MusicDatabase catalog, and an index is resolved on the first get
 * and cached. The local file path lives in the owning DataStore under the song id, so setLocalFile
 * and getLocalFile need a non-null store. One shared "Unavailable" instance with id "-1" and no
 * store is built when the class loads.
 */
package com.lanberio.data;

import java.util.Vector;

public final class SongInfo implements Displayable2
{

	public final String getDisplayName()
	{
		return title;
	}

	public final String getDisplayLabel()
	{
		// prefix defaults to "", so without one the label equals the title. Example: "A-" and
		// "Song" give "A-Song".
		String label = (new StringBuffer()).append(prefix).append(title).toString();
		return label;
	}

	public SongInfo(DataStore store, String id)
	{
		this.store = null;
		this.id = null;
		this.title = null;
		artist = null;
		album = null;
		genre = null;
		prefix = "";
		duration = 0;
		context = null;
		contextIndex = 0;
		bitRate = 0;
		catalog = null;
		artistIndex = -1;
		albumIndex = -1;
		this.store = store;
		this.id = id;
	}

	/**
	 * Every caller gets the same shared instance, so changing it changes it for everyone.
	 */
	public static SongInfo getUnavailable()
	{
		return unavailable;
	}

	public final Artist getArtist()
	{
		// An object already set wins over the index. The looked-up artist is cached, so later
		// changes to the catalog are not picked up.
		if (artist == null && artistIndex != -1 && catalog != null)
		{
			artist = (Artist)catalog.artists.getItem(artistIndex);
		}
		return artist;
	}

	public final Album getAlbum()
	{
		if (album == null && albumIndex != -1 && catalog != null)
		{
			album = (Album)catalog.albums.getItem(albumIndex);
		}
		return album;
	}

	public final void setArtist(Artist artist)
	{
		this.artist = artist;
	}

	public final void setAlbum(Album album)
	{
		this.album = album;
	}

	public final void setLocalFile(String localFile)
	{
		// The store keeps paths one-to-one, so this can remove the same path from another song.
		store.setLocalFile(id, localFile);
	}

	public final String getLocalFile()
	{
		return store.getLocalFile(id);
	}

	/**
	 * Album and artist are copied, not shared. The copy has no store or catalog, and contextIndex,
	 * flagged, context and key are not carried over.
	 */
	public final SongInfo copy()
	{
		SongInfo song = new SongInfo(null, id);
		if(album != null)
			song.album = album.copy();
		else if(albumIndex != -1)
			song.album = catalog.getAlbum(albumIndex).copy();
		if(artist != null)
			song.artist = artist.copy();
		else if(artistIndex != -1)
			song.artist = catalog.getArtist(artistIndex).copy();
		song.bitRate = bitRate;
		song.duration = duration;
		song.genre = genre;
		// The indexes are copied as well, but getAlbum and getArtist return the copied objects
		// whenever those are set.
		song.albumIndex = albumIndex;
		song.artistIndex = artistIndex;
		song.title = title;
		song.prefix = prefix;
		return song;
	}

	public final void setKey(String key)
	{
		this.key = key;
	}
	
	public final String getKey() 
    {
        return key;
    }

	private DataStore store;
	public String id;
	public String title;
	private Artist artist;
	private Album album;
	public String genre;
	public String prefix;
	public boolean flagged;
	public int duration;
	public Vector context;
	public int contextIndex;
	public int bitRate;
	private static SongInfo unavailable;
	public MusicDatabase catalog;
	/**
	 * -1 means no index, and getArtist then relies only on the artist field.
	 */
	public int artistIndex;
	/**
	 * -1 means no index, and getAlbum then relies only on the album field.
	 */
	public int albumIndex;
	private String key;

	static 
	{
		unavailable = null;
		// The shared placeholder has id "-1" and no store or catalog.
		unavailable = new SongInfo(null, "-1");
		unavailable.title = "Unavailable";
		unavailable.artist = null;
		unavailable.album = null;
	}
}
