package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

public final class PlaylistDataTable extends DataTable
{
	private MusicDatabase catalog;

	public PlaylistDataTable(MusicDatabase catalog)
	{
		super("playlists");
		this.catalog = null;
		this.catalog = catalog;
	}

	public final Displayable2 createItem()
	{
		return new PlaylistInfo("xxx");
	}

	/**
	 * Each record is "|"-separated "name=value" pairs. Empty segments are skipped, and unknown
	 * names are logged rather than rejected, so this always returns true.
	 */
	public final boolean decodeItem(Displayable2 item, int key, String s)
	{
		PlaylistInfo playlist = (PlaylistInfo)item;
		String as[] = MiscUtils.split(s, "|");
		for (int i = 0; i < as.length; i++)
		{
			if (as[i].length() == 0)
			{
				continue;
			}
			String as1[] = MiscUtils.split(as[i], "=", true);
			String s1 = as1[0];
			String s2 = as1[1];
			if (s1.equalsIgnoreCase("1"))
			{
				playlist.playlistId = s2;
			}
			else if (s1.equalsIgnoreCase("2"))
			{
				playlist.name = s2;
			}
			else if (s1.equalsIgnoreCase("3"))
			{
				playlist.songIds = s2;
			}
			else
			{
				Logger.warning((new StringBuffer()).append("ZLibPlaylistDataTable.decodeDataItem(): unknown name! nam=").append(s1).toString());
			}
		}

		// The catalog is attached after parsing so that getSongs() can resolve songIds later.
		playlist.catalog = catalog;
		return true;
	}
}
