/*
 * Holds one playlist: id, display name, optional tag and a song list. Songs reach the list in one
 * of two ways: they are added directly through getSongs(), or a comma-separated string of catalog
 * song indexes is stored in songIds and resolved on the first getSongs call. Name and label both
 * return name, which stays null until it is set.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

public final class PlaylistInfo implements Displayable2
{
	public final String getDisplayName()
	{
		return name;
	}

	public final String getDisplayLabel()
	{
		return name;
	}

	public PlaylistInfo(String playlistId)
	{
		this.playlistId = null;
		this.name = null;
		this.tag = null;
		// Unordered list, so songs keep the order in which they are added.
		songs = new SortedItemList(false);
		this.songIds = null;
		catalog = null;
		this.playlistId = playlistId;
	}

	public final String getTag()
	{
		return tag;
	}
	
	public final void setTag(String tag)
	{
		this.tag = tag;
	}

	public final SortedItemList getSongs()
	{
		// Resolution runs only when both the id string and the catalog are set; otherwise the list
		// is returned as it already stands.
		if (songIds != null && catalog != null)
		{
			String ids[] = MiscUtils.split(songIds, ",");
			for (int i = 0; i < ids.length; i++)
			{
				// The check runs before each add and uses >, so with maxSongs 200 the loop stops
				// only once the list already holds more than 200 songs.
				if (songs.size() > maxSongs)
				{
					Logger.warning((new StringBuffer()).append("PlaylistInfo.decodeDataItem(): num of songs in album too large! playlistName=").append(name).append(", maxSongs=").append(maxSongs).toString());
					break;
				}
				try
				{
					// Each entry is an int index into catalog.songs. Example: "4,9" looks up
					// positions 4 and 9.
					int songIndex = Integer.parseInt(ids[i]);
					SongInfo song;
					if ((song = (SongInfo)catalog.songs.getItem(songIndex)) == null)
					{
						Logger.warning((new StringBuffer()).append("PlaylistInfo.getSongList(): failed to find song! songID=").append(songIndex).toString());
					}
					else
					{
						songs.add(song, true);
					}
				}
				catch (Exception exception)
				{
					// A bad entry is logged and skipped, and the remaining entries are still
					// tried.
					Logger.warning((new StringBuffer()).append("PlaylistInfo.getSongList(): failed to parse song id! ex=").append(exception).toString());
					exception.printStackTrace();
				}
			}

			// Cleared after one pass, so later calls return the cached list without parsing again.
			songIds = null;
		}
		return songs;
	}

	public String playlistId;
	public String name;
	private String tag;
	private SortedItemList songs;
	/**
	 * Comma-separated song indexes waiting to be resolved; null once they have been resolved or
	 * when songs were added directly.
	 */
	public String songIds;
	public MusicDatabase catalog;
	private static int maxSongs;

	static 
	{
		maxSongs = 200;
	}
}
