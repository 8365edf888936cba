/*
 * Turns one stored row of "|"-separated name=value pairs into an Artist for the MusicDatabase.
 * createItem makes a blank Artist, and decodeItem fills it in: name "1" gives key, name "2" gives
 * alias, the row id becomes artistId and the owning catalog is attached.
 */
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

	public final boolean decodeItem(Displayable2 item, int rowId, String encodedValues)
	{
		Artist artist = (Artist)item;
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
				artist.key = value;
			}
			else if (name.equalsIgnoreCase("2"))
			{
				artist.alias = value;
			}
			else
			{
				// An unknown name is only logged, so decoding goes on and still returns true.
				Logger.warning((new StringBuffer()).append("ZLibArtistDataTable.decodeDataItem(): unknown name! nam=").append(name).toString());
			}
		}

		artist.artistId = rowId;
		artist.database = catalog;
		return true;
	}

	/**
	 * Set on every decoded Artist so it can reach the rest of the catalog.
	 */
	private MusicDatabase catalog;
}
