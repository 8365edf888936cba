/*
 * Decodes rows of the "artist2albums" table into ArtistAlbums objects, storing field "1" as the
 * album key string. Rows are "|"-separated name=value pairs. Empty pairs are skipped and any other
 * name is logged and ignored.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

public final class ArtistAlbumsTable extends DataTable {
	/**
	 * The db argument is not kept by this table.
	 */
	public ArtistAlbumsTable(MusicDatabase db) {
		super("artist2albums");
	}

	public final Displayable2 createItem() {
		return new ArtistAlbums();
	}

	/**
	 * Returns true for every row, so a row without field "1" leaves albumKeys null.
	 */
	public final boolean decodeItem(Displayable2 item, int rowId, String encodedValues) {
		ArtistAlbums artistAlbums = (ArtistAlbums) item;
		String[] nameValuePairs = MiscUtils.split(encodedValues, "|");

		for (int ii = 0; ii < nameValuePairs.length; ++ii) {
			if (nameValuePairs[ii].length() != 0) {
				String[] nameValue = MiscUtils.split(nameValuePairs[ii], "=", true);
				String name = nameValue[0];
				String value = nameValue[1];
				if (name.equalsIgnoreCase("1")) {
					artistAlbums.albumKeys = value;
				} else {
					Logger.warning(
							"ZLibArtist2AlbumDataTable.decodeDataItem(): unknown name! nam=" + name);
				}
			}
		}

		return true;
	}
}
