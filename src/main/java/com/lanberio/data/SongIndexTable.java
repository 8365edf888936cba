/*
 * Decodes rows of the "songid2indexes" table into SentinelItem objects. The pair "id" sets value
 * and "idx" is parsed into position. Unlike the other tables, this one uses word names rather than
 * digits.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

public final class SongIndexTable extends DataTable {
	/**
	 * The db argument is not kept by this table.
	 */
	public SongIndexTable(MusicDatabase db) {
		super("songid2indexes");
	}

	public final Displayable2 createItem() {
		return new SentinelItem();
	}

	public final boolean decodeItem(Displayable2 item, int rowIndex, String encodedValues) {
		SentinelItem sentinelItem = (SentinelItem) item;
		String[] nameValuePairs = MiscUtils.split(encodedValues, "|");

		for (int ii = 0; ii < nameValuePairs.length; ++ii) {
			if (nameValuePairs[ii].length() != 0) {
				String[] nameValue = MiscUtils.split(nameValuePairs[ii], "=", true);
				String name = nameValue[0];
				String value = nameValue[1];
				if (name.equalsIgnoreCase("id")) {
					sentinelItem.value = value;
				} else if (name.equalsIgnoreCase("idx")) {
					try {
						// A non-numeric idx is silently ignored and position keeps its previous
						// value.
						sentinelItem.position = Integer.parseInt(value);
					} catch (Exception ignore) {
					}
				} else {
					Logger.warning(
							"ZLibSongID2IndexDataTable.decodeDataItem(): unknown name! nam=" + name);
				}
			}
		}

		return true;
	}
}
