/*
 * Decodes rows of the "albums" table into Album objects: field "1" sets the key and "2" sets the
 * name. The row id becomes albumId and the owning database is attached, which is what lets Album
 * later find its songs in the album-to-songs table.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

public final class AlbumTable extends DataTable {
	private MusicDatabase database = null;

	public AlbumTable(MusicDatabase db) {
		super("albums");
		this.database = db;
	}

	public final Displayable2 createItem() {
		// "xxx" is only a placeholder key that decodeItem overwrites when the row has field "1".
		return new Album("xxx");
	}

	public final boolean decodeItem(Displayable2 item, int rowId, String encodedValues) {
		Album album = (Album) item;
		String[] nameValuePairs = MiscUtils.split(encodedValues, "|");

		for (int ii = 0; ii < nameValuePairs.length; ++ii) {
			if (nameValuePairs[ii].length() != 0) {
				String[] nameValue = MiscUtils.split(nameValuePairs[ii], "=", true);
				String name = nameValue[0];
				String value = nameValue[1];
				if (name.equalsIgnoreCase("1")) {
					album.key = value;
				} else if (name.equalsIgnoreCase("2")) {
					album.albumName = value;
				} else {
					Logger.warning(
							"ZLibAlbumDataTable.decodeDataItem(): unknown name! nam=" + name);
				}
			}
		}

		// albumId and database are not encoded fields. They are set after the loop for every row,
		// even one with no usable pairs, and the method always returns true.
		album.albumId = rowId;
		album.database = this.database;
		return true;
	}
}
