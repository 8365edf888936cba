/*
 * Keeps a music catalog in memory and reads and writes it as a zlib-compressed DataInput file at
 * storageUrl. Songs, playlists, artists and albums live in sorted lists, with hashtables keyed by
 * id, by artist name, by artist.album key and by local file path. The file holds a "Flat/3" tag, a
 * timestamp, song records up to a "|" marker, then playlist records up to another "|". load()
 * clears the store and rebuilds it through addSong, addPlaylist and setLocalFile, and save()
 * writes the same layout back. A modified flag tracks changes made since the last load or save.
 */
package com.lanberio.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

public final class RawDataStore implements DataStore
{
	/**
	 * With a null storageUrl the store works in memory only: load and save return false and
	 * getTimestamp returns "". The song list is unordered here.
	 */
	public RawDataStore(String storageUrl)
	{
		this.timestamp = "";
		this.songs = null;
		this.playlists = null;
		this.artists = null;
		this.albums = null;
		this.songsById = null;
		this.playlistsById = null;
		this.artistsById = null;
		this.albumsById = null;
		this.artistsByName = null;
		this.albumsByKey = null;
		this.localFilePaths = null;
		this.localFileIds = null;
		this.modified = false;
		this.storageUrl = null;
		this.ordered = false;
		this.storageUrl = storageUrl;
		// clear() only resets in-memory state and does not read the file.
		clear();
	}

	/**
	 * isOrdered sets only how the song list sorts; in clear() playlists are always unordered and
	 * artists and albums always ordered.
	 */
	public RawDataStore(boolean isOrdered, String storageUrl)
	{
		this.timestamp = "";
		this.songs = null;
		this.playlists = null;
		this.artists = null;
		this.albums = null;
		this.songsById = null;
		this.playlistsById = null;
		this.artistsById = null;
		this.albumsById = null;
		this.artistsByName = null;
		this.albumsByKey = null;
		this.localFilePaths = null;
		this.localFileIds = null;
		this.modified = false;
		this.storageUrl = null;
		this.ordered = false;
		this.ordered = isOrdered;
		this.storageUrl = storageUrl;
		clear();
	}

	/**
	 * Builds new empty collections instead of emptying the old ones, so lists handed out earlier
	 * by getSongs and the like keep their old content. Resetting timestamp to "" makes the next
	 * getTimestamp read the file again.
	 */
	public final void clear()
	{
		timestamp = "";
		songs = new SortedItemList(ordered);
		playlists = new SortedItemList(false);
		artists = new SortedItemList(true);
		albums = new SortedItemList(true);
		songsById = new Hashtable();
		playlistsById = new Hashtable();
		artistsById = new Hashtable();
		albumsById = new Hashtable();
		artistsByName = new Hashtable();
		albumsByKey = new Hashtable();
		localFilePaths = new Hashtable();
		localFileIds = new Hashtable();
		modified = false;
	}

	/**
	 * Returns null when there is no url; otherwise returns a stream that inflates the file
	 * contents as they are read.
	 */
	private DataInputStream openReader()
	throws IOException
	{
		if (storageUrl == null)
		{
			return null;
		}
		FileConnection fc;
		InputStream is = (fc = (FileConnection) Connector.open(storageUrl)).openInputStream();
		com.jcraft.jzlib.ZInputStream zis = new com.jcraft.jzlib.ZInputStream(is);
		return new DataInputStream(zis);
	}

	/**
	 * Reads only the file header and caches the stored timestamp. "" means unknown: no url, a
	 * wrong tag, or a read error, and a read error also calls clear(). Because "" marks "not read
	 * yet", a stored empty timestamp causes a reread on every call.
	 */
	public final String getTimestamp()
	{
		// The cached value is reused once it is non-empty; the file is opened only when nothing is
		// cached and a url exists.
		if (timestamp.equals("") && storageUrl != null)
		{
			DataInputStream dis = null;
			try
			{
				Logger.verbose((new StringBuffer()).append("RawDataStore:getTimestamp: attempting to load timestamp, storageURL=").append(storageUrl).toString());
				if ((dis = openReader()) == null)
				{
					return "";
				}
				String fileVer;
				if (!"Flat/3".equals(fileVer = dis.readUTF()))
				{
					Logger.verbose((new StringBuffer()).append("RawDataStore:getTimestamp: Music catalog version doesn't match.  Wanted ").append("Flat/3").append(", got ").append(fileVer).toString());
					return "";
				}
				// The second string in the header is the timestamp; the song records that follow
				// are not read here.
				timestamp = dis.readUTF();
				Logger.verbose((new StringBuffer()).append("RawDataStore:getTimestamp: FileTimestamp: ").append(timestamp).toString());
				dis.close();
			}
			catch (IOException e)
			{
				if (dis != null)
				{
					try
					{
						dis.close();
					}
					catch (IOException ee)
					{
					}
				}
				Logger.error((new StringBuffer()).append("RawDataStore:getTimestamp: Error retrieving local DataStore timestamp: ").append(e.toString()).toString());
				clear();
			}
		}
		return timestamp;
	}

	public final boolean load()
	{
		// Clearing first means a failed load leaves an empty store, not the previous content.
		clear();
		DataInputStream dis = null;
		if (storageUrl == null)
		{
			return false;
		}
		try
		{
			if ((dis = openReader()) == null)
			{
				return false;
			}
			String fileVer;
			if (!"Flat/3".equals(fileVer = dis.readUTF()))
			{
				Logger.verbose((new StringBuffer()).append("RawDataStore:load: Music catalog version doesn't match.  Wanted ").append("Flat/3").append(", got ").append(fileVer).toString());
				return false;
			}
			timestamp = dis.readUTF();
			Logger.verbose((new StringBuffer()).append("RawDataStore:load: Attempting to load songs/playlists...'").append(storageUrl).append("' @ ").append(timestamp).toString());
			int songCount;
			String songId;
			// The id is read first; a literal "|" in that position ends the song section, so a
			// song id equal to "|" could not be told apart from the marker.
			for (songCount = 0; !(songId = dis.readUTF()).equals("|"); songCount++)
			{
				String title;
				String artistName;
				String albumName;
				String genre;
				String prefix;
				int duration;

				title = dis.readUTF();
				artistName = dis.readUTF();
				albumName = dis.readUTF();
				genre = dis.readUTF();
				prefix = dis.readUTF();
				duration = dis.readInt();
				String localFile = dis.readUTF();
				// Artist and album are looked up or created by name, just as in any other addSong
				// call.
				addSong(songId, title, artistName, albumName, genre, prefix, duration);
				// save() writes "null" for a song with no local file
				if (!localFile.equals("null"))
				{
					setLocalFile(songId, localFile);
				}
			}

			Logger.verbose((new StringBuffer()).append("RawDataStore:load: Read ").append(songCount).append(" from ").append(storageUrl).toString());
			int playlistCount = 0;
			// Each playlist record is id, name, ";"-separated song ids, then a tag.
			for (String playlistId; !(playlistId = dis.readUTF()).equals("|"); playlistCount++)
			{
				String name = dis.readUTF();
				// The name is read on the line before, so the song id string is the third field;
				// the argument order matches the file layout.
				addPlaylist(playlistId, name, dis.readUTF());
				String tag = dis.readUTF();
				// save() writes the text "null" for a missing tag, so that value means no tag.
				if (!tag.equals("null"))
				{
					((PlaylistInfo)playlistsById.get(playlistId)).setTag(tag);
				}
			}
			dis.close();
			// setLocalFile marked the store modified while reading, so the flag is reset here.
			modified = false;
			return true;
		}
		catch (IOException e)
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException ee)
				{

				}
			}
			Logger.error((new StringBuffer()).append("RawDataStore:load: Error reading DataStore: ").append(e.toString()).toString());
			clear();
			return false;
		}
	}

	public final boolean isModified()
	{
		return modified;
	}

	/**
	 * Writes the whole catalog, replacing any earlier file. It returns false with no url or on an
	 * IOException; any other Throwable is rethrown after the streams are closed. modified is
	 * cleared only after both "|" markers are written.
	 */
	public final boolean save()
	{
		if(storageUrl == null) return false;
		FileConnection fc;
		DataOutputStream dos = null;
		fc = null;
		try
		{
			Logger.verbose((new StringBuffer()).append("RawDataStore:save: saving datastore, url=").append(storageUrl).append(", timestamp=").append(timestamp).append("...").toString());
			// An existing file is truncated to 0 bytes first so no bytes from a longer earlier
			// save remain after the new data.
			if ((fc = (FileConnection) Connector.open(storageUrl)).exists())
			{
				Logger.verbose("RawDataStore:save: File exists, truncating...");
				fc.truncate(0L);
			}
			else
			{
				Logger.verbose("RawDataStore:save: Creating new file...");
				fc.create();
			}
			Logger.verbose("RawDataStore:save: file opened, writing...");
			OutputStream os = fc.openOutputStream();
			// Compression level 6.
			com.jcraft.jzlib.ZOutputStream zos = new com.jcraft.jzlib.ZOutputStream(os, 6);
			dos = new DataOutputStream(zos);
			// Layout for each song: id, title, artist alias, album name, genre, prefix, duration,
			// local file. load() reads the fields in this order.
			dos.writeUTF("Flat/3");
			dos.writeUTF(timestamp);
			if (songsById != null)
			{
				// Songs are written in the order of the sorted song list, fetched by position
				// through getSong.
				for (int i = 0; i < getSongCount(); i++)
				{
					SongInfo song = getSong(i);
					dos.writeUTF(song.id);
					dos.writeUTF(song.title);
					// "not available" is written for a missing artist or album; on load,
					// getOrCreateArtist and getOrCreateAlbum turn that text back into null, so the
					// absence survives a round trip.
					dos.writeUTF(song.getArtist() == null ? "not available" : song.getArtist().alias);
					dos.writeUTF(song.getAlbum() == null ? "not available" : song.getAlbum().albumName);
					// A null genre is written as "" because writeUTF cannot take null.
					dos.writeUTF(song.genre == null ? "" : song.genre);
					dos.writeUTF(song.prefix);
					dos.writeInt(song.duration);
					// Appending "" turns a null path into the text "null", which load treats as no
					// local file.
					dos.writeUTF(getLocalFile(song.id) + "");
				}

				Logger.verbose((new StringBuffer()).append("RawDataStore:save: Wrote ").append(getSongCount()).append(" songs to ").append(storageUrl).toString());
			}
			dos.writeUTF("|");
			if (playlistsById != null)
			{
				for (int i = 0; i < playlists.size(); i++)
				{
					PlaylistInfo playlist = getPlaylist(i);
					dos.writeUTF(playlist.playlistId);
					dos.writeUTF(playlist.name);
					if (playlist.getSongs() != null)
					{
						int size = playlist.getSongs().count();
						StringBuffer sb = new StringBuffer();
						if (size > 0)
						{
							int index;
							// Each found song id is followed by ';'. Example: songs a and b give
							// "a;b;", and addPlaylist on load skips blank pieces.
							for (index = 0; index < size; index++)
							{
								SongInfo song;
								if ((song = (SongInfo) playlist.getSongs().getItemAt(index)) != null)
								{
									sb.append(song.id);
									sb.append(';');
								}
							}
							SongInfo song;
							if ((song = (SongInfo) playlist.getSongs().getItemAt(index)) != null)
							{
								sb.append(song.id);
							}
						}
						dos.writeUTF(sb.toString());
						// Appending "" writes "null" when there is no tag, matching the check in
						// load.
						dos.writeUTF((new StringBuffer()).append(playlist.getTag()).append("").toString());
					}
					else
					{
						dos.writeUTF("");
						dos.writeUTF("null");
					}
				}

				Logger.verbose((new StringBuffer()).append("RawDataStore:save: Wrote ").append(playlists.size()).append(" playlists to ").append(storageUrl).toString());
			}
			dos.writeUTF("|");
			Logger.verbose("RawDataStore:save: datastore saved ok.");
			modified = false;

			try
			{
				if (dos != null)
				{
					dos.close();
				}
				if (fc != null)
				{
					fc.close();
				}
			}
			catch (Exception e)
			{
			}
			return true;
		}
		catch (IOException e)
		{
			Logger.error((new StringBuffer()).append("RawDataStore:save: Error writing DataStore, ex=").append(e.toString()).toString());
			try
			{
				if (dos != null)
				{
					dos.close();
				}
				if (fc != null)
				{
					fc.close();
				}
			}
			catch (Exception ee)
			{
			}
			return false;
		}
		catch(Throwable t) 
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
				if (fc != null)
				{
					fc.close();
				}
			}
			catch (Exception e)
			{
			}
			throw t;
		}
	}

	/**
	 * Registered by id only, not in artistsByName, so a later addSong with the same name creates a
	 * separate Artist.
	 */
	public final boolean addArtist(String artistId, String name)
	{
		Artist artist = new Artist(artistId);
		artist.alias = name;
		artistsById.put(artistId, artist);
		artists.add(artist, true);
		modified = true;
		return true;
	}

	/**
	 * Registered by id only, not in albumsByKey, so addSong never finds this album by name.
	 */
	public final boolean addAlbum(String albumId, String name)
	{
		Album album = new Album(albumId);
		album.albumName = name;
		albumsById.put(albumId, album);
		albums.add(album, true);
		modified = true;
		return true;
	}

	/**
	 * Returns false and changes nothing when either id is unknown.
	 */
	public final boolean addArtistToAlbum(String artistId, String albumId)
	{
		Artist artist;
		if ((artist = (Artist)artistsById.get(artistId)) == null)
		{
			Logger.warning((new StringBuffer()).append("RawDataStore:addArtistToAlbum: failed to find artist! artistID=").append(artistId).toString());
			return false;
		}
		Album album;
		if ((album = (Album)albumsById.get(albumId)) == null)
		{
			Logger.warning((new StringBuffer()).append("RawDataStore:addArtistToAlbum: failed to find album! albumID=").append(albumId).toString());
			return false;
		}
		artist.addAlbum(album);
		modified = true;
		return true;
	}

	/**
	 * Works only after addArtist and addAlbum have registered both ids; if either is missing, no
	 * song is added.
	 */
	public final boolean addSongWithIDs(String songId, String title, String artistId, String albumId, String genre, String prefix, int duration)
	{
		Artist artist;
		if ((artist = (Artist)artistsById.get(artistId)) == null)
		{
			Logger.warning((new StringBuffer()).append("RawDataStore:addSongWithIDs: failed to find artist! artistID=").append(artistId).toString());
			return false;
		}
		Album album;
		if ((album = (Album)albumsById.get(albumId)) == null)
		{
			Logger.warning((new StringBuffer()).append("RawDataStore:addSongWithIDs: failed to find album! albumID=").append(albumId).toString());
			return false;
		}
		SongInfo song = new SongInfo(this, songId);
		song.title = title;
		song.prefix = prefix;
		song.setAlbum(album);
		song.setArtist(artist);
		song.genre = genre;
		song.duration = duration;
		songsById.put(songId, song);
		songs.add(song, true);
		// Unlike addSong, the album gains the song here directly rather than through
		// getOrCreateAlbum.
		album.addSong(song);
		// Logs progress once every 100 songs.
		if (getSongCount() % 100 == 0)
		{
			Logger.trace((new StringBuffer()).append("RawDataStore:addSongWithIDs: added ").append(getSongCount()).append(" songs...").toString());
		}
		modified = true;
		return true;
	}

	/**
	 * Builds the song from names rather than ids, creating artists and albums as needed.
	 */
	public final boolean addSong(String songId, String title, String artistName, String albumName, String genre, String prefix, int duration)
	{
		SongInfo song = new SongInfo(this, songId);
		song.title = title;
		song.prefix = prefix;
		// The album is resolved first because getOrCreateArtist also links the album to the
		// artist.
		song.setAlbum(getOrCreateAlbum(artistName, albumName, song));
		song.setArtist(getOrCreateArtist(artistName, song.getAlbum()));
		song.genre = genre;
		song.duration = duration;
		if (song.getAlbum() != null)
		{
			// The album's artist is overwritten by each song added to it; with a "not available"
			// artist it becomes null.
			song.getAlbum().artist = song.getArtist();
		}
		songsById.put(songId, song);
		songs.add(song, true);
		if (getSongCount() % 100 == 0)
		{
			Logger.trace((new StringBuffer()).append("RawDataStore:addSong: added ").append(getSongCount()).append(" songs...").toString());
		}
		modified = true;
		return true;
	}

	/**
	 * Song ids are split on ';', blank pieces are skipped, and unknown ids are logged and left
	 * out. The songs go straight into the playlist's list, so its songIds string stays null and
	 * getSongs does no index parsing.
	 */
	public final boolean addPlaylist(String playlistId, String name, String songIds)
	{
		PlaylistInfo playlist = new PlaylistInfo(playlistId);
		playlist.name = name;
		String ids[] = MiscUtils.split(songIds, ";");
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i].trim().length() == 0)
			{
				continue;
			}
			if (!songsById.containsKey(ids[i]))
			{
				Logger.warning((new StringBuffer()).append("RawDataStore:addPlaylist: failed to find songID=").append(ids[i]).toString());
			}
			else
			{
				SongInfo song = (SongInfo)songsById.get(ids[i]);
				playlist.getSongs().add(song, true);
			}
		}

		playlistsById.put(playlistId, playlist);
		playlists.add(playlist, true);
		modified = true;
		return true;
	}

	private Artist getOrCreateArtist(String artistName, Album album)
	{
		// The text "not available", in any case, means no artist: null is returned and nothing is
		// recorded.
		if(artistName.toLowerCase().equals("not available")) return null;
		Artist artist;
		// The lookup is by exact, case-sensitive name.
		if (artistsByName.containsKey(artistName))
		{
			artist = (Artist)artistsByName.get(artistName);
		}
		else
		{
			artist = new Artist(null);
			artist.alias = artistName;
			artistsByName.put(artistName, artist);
			artists.add(artist, true);
		}
		// The album is linked on every call, including for an artist that already exists.
		artist.addAlbum(album);
		return artist;
	}

	private static String joinKey(String key1, String key2)
	{
		// Example: "X" and "Y" give "X.Y".
		return (new StringBuffer()).append(key1).append(".").append(key2).toString();
	}

	private Album getOrCreateAlbum(String artistName, String albumName, SongInfo song)
	{
		// The text "not available", in any case, means no album, so the song gets none.
		if(albumName.toLowerCase().equals("not available")) return null;
		// Albums are kept apart per artist name, so the same title under two artists gives two
		// albums.
		String key = joinKey(artistName, albumName);
		Album album;
		if (albumsByKey.containsKey(key))
		{
			album = (Album)albumsByKey.get(key);
		}
		else
		{
			album = new Album(null);
			album.albumName = albumName;
			albumsByKey.put(key, album);
			albums.add(album, true);
		}
		album.addSong(song);
		return album;
	}
	
	/**
	 * Sets the timestamp without saving or setting modified, and tells all four lists to refresh
	 * their names.
	 */
	public final void beginUpdate(String newTimestamp)
	{
		timestamp = newTimestamp;
		songs.refreshNames();
		playlists.refreshNames();
		artists.refreshNames();
		albums.refreshNames();
	}

	/**
	 * The index is a position in the sorted list, not an id.
	 */
	public final SongInfo getSong(int index)
	{
		return (SongInfo)songs.getItem(index);
	}

	public final PlaylistInfo getPlaylist(int index)
	{
		return (PlaylistInfo)playlists.getItem(index);
	}

	public final Artist getArtist(int index)
	{
		return (Artist)artists.getItem(index);
	}

	public final Album getAlbum(int index)
	{
		return (Album)albums.getItem(index);
	}

	/**
	 * Looks up by id through the hashtable; returns null for an unknown id.
	 */
	public final SongInfo findSong(String songId)
	{
		return (SongInfo)songsById.get(songId);
	}

	public final int getSongCount()
	{
		return songs.size();
	}

	public final int getAlbumCount()
	{
		return albums.size();
	}

	public final ItemList getSongs()
	{
		return songs;
	}

	public final ItemList getAlbums()
	{
		return albums;
	}

	public final ItemList getArtists()
	{
		return artists;
	}

	public final ItemList getPlaylists()
	{
		return playlists;
	}

	/**
	 * Keeps the two maps one-to-one. The key's old path and the path's old key are both dropped
	 * before the new pair is stored. Example: song A has "/x.mp3"; setLocalFile("B", "/X.MP3")
	 * matches it in upper case, so A loses its entry and B gets the path.
	 */
	public final void setLocalFile(String key, String value)
	{
		if (localFilePaths == null)
		{
			Logger.warning("RawDataStore:setLocalFile: local file map is null!");
			return;
		}
		if (localFileIds == null)
		{
			Logger.warning("RawDataStore:setLocalFile: local file reverse map is null");
			return;
		}
		String oldValue;
		if ((oldValue = (String)localFilePaths.get(key)) != null)
		{
			localFileIds.remove(oldValue.toUpperCase());
		}
		String oldKey;
		if ((oldKey = (String)localFileIds.get(value.toUpperCase())) != null)
		{
			localFilePaths.remove(oldKey);
		}
		localFilePaths.put(key, value);
		localFileIds.put(value.toUpperCase(), key);
		modified = true;
	}

	public final String getLocalFile(String key)
	{
		// Returns null when the song has no local file.
		if (localFilePaths == null)
		{
			Logger.warning("RawDataStore:getLocalFile: local file map is null!");
			return null;
		}
		else
		{
			return (String)localFilePaths.get(key);
		}
	}

	public final String getLocalFileId(String value)
	{
		if (localFileIds == null)
		{
			Logger.warning("RawDataStore:getLocalFileID: local file reverse map is null");
			return null;
		}
		else
		{
			// Paths are matched without regard to case, because the reverse map is keyed by the
			// upper-cased path.
			return (String)localFileIds.get(value.toUpperCase());
		}
	}

	/**
	 * "" means not read or unknown; see getTimestamp.
	 */
	private String timestamp;
	private SortedItemList songs;
	private SortedItemList playlists;
	private SortedItemList artists;
	private SortedItemList albums;
	private Hashtable songsById;
	private Hashtable playlistsById;
	private Hashtable artistsById;
	private Hashtable albumsById;
	private Hashtable artistsByName;
	private Hashtable albumsByKey;
	/**
	 * Song id to local path, stored as given.
	 */
	private Hashtable localFilePaths;
	/**
	 * Upper-cased local path to song id.
	 */
	private Hashtable localFileIds;
	/**
	 * Set by every add and setLocalFile call, and cleared by clear(), by the end of a successful
	 * load, and by save.
	 */
	private boolean modified;
	public String storageUrl;
	private boolean ordered;
}
