/*
 * Walks back and forth through a list of song ids set by setContext, turning the id at a moving
 * cursor into a SongInfo through the DataStore's findSong. The list and cursor are shared state
 * guarded by the object's lock, so setContext and the two step methods never interleave. Each step
 * checks bounds first, then moves the cursor, then looks up the id, returning null at either end
 * or when an id or song is missing.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import java.util.Vector;

public final class ContextInfo
{

	public ContextInfo(DataStore dataStore)
	{
		this.dataStore = null;
		songIds = null;
		index = 0;
		this.dataStore = dataStore;
	}

	public final synchronized void setContext(Vector songIds, int index)
	{
		this.songIds = songIds;
		this.index = index;
	}

	public final synchronized SongInfo getPreviousSongInfo()
	{
		if (songIds == null)
		{
			Logger.warning("ContextInfo.getPreviousSongInfo(): no context list!");
			return null;
		}
		// At index 0 there is no earlier song, and the cursor is left where it is.
		if (index <= 0)
		{
			Logger.trace("ContextInfo.getPreviousSongInfo(): no more previous songs.");
			return null;
		}
		// The cursor moves before the lookups, so it stays moved even when a missing id or song
		// makes this call return null.
		index--;
		String prevSongId;
		if ((prevSongId = (String)songIds.elementAt(index)) == null)
		{
			Logger.warning("ContextInfo.getPreviousSongInfo(): no previous song found in context!");
			return null;
		}
		SongInfo prevSong;
		if ((prevSong = dataStore.findSong(prevSongId)) == null)
		{
			Logger.warning((new StringBuffer()).append("ContextInfo.getPreviousSongInfo(): failed to find prev song info! prevSongID=").append(prevSongId).toString());
			return null;
		}
		else
		{
			return prevSong;
		}
	}

	public final synchronized SongInfo getNextSongInfo()
	{
		if (songIds == null)
		{
			Logger.warning("ContextInfo.getNextSongInfo(): no context list!");
			return null;
		}
		// Example: with 3 ids the last valid cursor is 2, so at 2 this returns null; an empty list
		// gives size - 1 = -1, so it always returns null.
		if (index >= songIds.size() - 1)
		{
			Logger.trace("ContextInfo.getNextSongInfo(): no more next songs.");
			return null;
		}
		// The cursor moves before the lookups, so a later null still leaves it advanced.
		index++;
		String nextSongId;
		if ((nextSongId = (String)songIds.elementAt(index)) == null)
		{
			Logger.warning("ContextInfo.getNextSongInfo(): no next song found in context!");
			return null;
		}
		SongInfo nextSong;
		if ((nextSong = dataStore.findSong(nextSongId)) == null)
		{
			Logger.warning((new StringBuffer()).append("ContextInfo.getNextSongInfo(): failed to find next song info! prevSongID=").append(nextSongId).toString());
			return null;
		}
		else
		{
			return nextSong;
		}
	}

	private DataStore dataStore;
	private Vector songIds;
	private int index;
}
