package com.lanberio.data;

import com.lanberio.mediastore.ExternalCache;
import com.lanberio.ui.PlaylistsScreen;

public final class PlaylistLoader
{
	public static PlaylistQueue songQueue;
    private static PlaylistsScreen callback;

	/**
	 * Runs loadPlaylist on a new thread. callback is one static field, so a second call replaces the
	 * screen that an earlier load will refresh.
	 */
	public static void loadInBackground(final PlaylistInfo playlist, PlaylistsScreen c)
	{
		callback = c;
		
		Thread t = new Thread(new Runnable()
		{
			public final void run()
			{
				loadPlaylist(playlist);
			}
		});
		t.start();
	}

	private static void loadPlaylist(PlaylistInfo playlist)
	{
		ExternalCache.writePlaylist(playlist);
		ExternalCache.clearDbChanged();
		SortedItemList songs = playlist.getSongs();
        int i = 0;
		SongInfo song;
		// Walks the list until getItemAt returns null. Only songs with no local file and enough
		// cache space are queued.
		while ((song = (SongInfo)songs.getItemAt(i)) != null)
		{
			if (song.getLocalFile() == null && ExternalCache.hasSpaceFor(song))
			{
				songQueue.addSong(song);
			}
			i++;
		}
        if(callback != null) {
            callback.refreshScreen();
        }
	}

	static 
	{
		songQueue = new PlaylistQueue();
	}
}
