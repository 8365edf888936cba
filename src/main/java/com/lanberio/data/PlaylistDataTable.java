/*
 * Turns one stored row of "|"-separated name=value pairs into a PlaylistInfo. Name "1" gives
 * playlistId, "2" gives the display name and "3" gives the raw song id string, which stays
 * unparsed until PlaylistInfo.getSongs splits it on "," and looks each entry up in the catalog.
 * The catalog set here is what makes that lookup possible.
 */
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

	public final boolean decodeItem(Displayable2 item, int rowId, String encodedValues)
	{
		PlaylistInfo playlist = (PlaylistInfo)item;
		String nameValuePairs[] = MiscUtils.split(encodedValues, "|");
		for (int i = 0; i < nameValuePairs.length; i++)
		{
			// Empty pieces are skipped, so a blank row or doubled separators still decode.
			if (nameValuePairs[i].length() == 0)
			{
				continue;
			}
			String nameValue[] = MiscUtils.split(nameValuePairs[i], "=", true);
			String name = nameValue[0];
			String value = nameValue[1];
			if (name.equalsIgnoreCase("1"))
			{
				playlist.playlistId = value;
			}
			else if (name.equalsIgnoreCase("2"))
			{
				playlist.name = value;
			}
			else if (name.equalsIgnoreCase("3"))
			{
				playlist.songIds = value;
			}
			else
			{
				// An unknown name is only logged, and decoding still returns true.
				Logger.warning((new StringBuffer()).append("ZLibPlaylistDataTable.decodeDataItem(): unknown name! nam=").append(name).toString());
			}
		}

		playlist.catalog = catalog;
		return true;
	}
}
