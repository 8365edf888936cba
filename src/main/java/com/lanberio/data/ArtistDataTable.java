package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

public final class ArtistDataTable extends DataTable
{

	public ArtistDataTable(MusicDatabase catalog)
	{
		super("artists");
		this.catalog = null;
		this.catalog = catalog;
	}

	public final Displayable2 createItem()
	{
		return new Artist("xxx");
	}

	/**
	 * Uses the same "|"-separated "name=value" format as playlists. The artist id comes from the
	 * record key, not from the string.
	 */
	public final boolean decodeItem(Displayable2 item, int key, String s)
	{
		Artist artist = (Artist)item;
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
				artist.name = s2;
			}
			else if (s1.equalsIgnoreCase("2"))
			{
				artist.alias = s2;
			}
			else
			{
				Logger.warning((new StringBuffer()).append("ZLibArtistDataTable.decodeDataItem(): unknown name! nam=").append(s1).toString());
			}
		}

		artist.artistId = key;
		artist.database = catalog;
		return true;
	}

	private MusicDatabase catalog;
}
