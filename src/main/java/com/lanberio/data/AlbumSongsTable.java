/*
 * Decodes rows of the "album2songs" table into HiddenItem objects whose value is the
 * comma-separated song id string that Album.getSongList splits. Each row is a "|"-separated list
 * of name=value pairs, and only the name "1" is used.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

/**
 * Songs by album.
 */
public final class AlbumSongsTable extends DataTable {
	/**
	 * The db argument is not kept by this table.
	 */
	public AlbumSongsTable(MusicDatabase db) {
		super("album2songs");
	}

	public final Displayable2 createItem() {
		return new HiddenItem();
	}

	/**
	 * Empty pairs are skipped and unknown names are only logged. The method returns true even when
	 * "1" is absent, which leaves value unchanged.
	 */
	public final boolean decodeItem(Displayable2 item, int rowId, String encodedValues) {
		HiddenItem hiddenItem = (HiddenItem) item;
		String[] nameValuePairs = MiscUtils.split(encodedValues, "|");

		for (int ii = 0; ii < nameValuePairs.length; ++ii) {
			if (nameValuePairs[ii].length() != 0) {
				String[] nameValue = MiscUtils.split(nameValuePairs[ii], "=", true);
				String name = nameValue[0];
				String value = nameValue[1];
				if (name.equalsIgnoreCase("1")) {
					hiddenItem.value = value;
				} else {
					Logger.warning(
							"ZLibAlbum2SongDataTable.decodeDataItem(): unknown name! nam=" + name);
				}
			}
		}

		return true;
	}
}
