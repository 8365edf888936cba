/*
 * Each row of the "songs" table holds "|"-separated name=value pairs named "1" to "8", which fill
 * a SongInfo: id, title, artist index, album index, genre, duration, flagged and prefix. Numeric
 * fields that fail to parse are logged and left unchanged. Every decoded song is then linked to
 * the owning database.
 */
package com.lanberio.data;

import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

/**
 * Decodes the song info items of the "songs" table.
 */
public final class SongTable extends DataTable {
	private MusicDatabase database = null;

	public SongTable(MusicDatabase db) {
		super("songs");
		this.database = db;
	}

	public final Displayable2 createItem() {
		// "xxx" is a placeholder id that decodeItem overwrites when the row has field "1".
		return new SongInfo(this.database, "xxx");
	}

	public final boolean decodeItem(Displayable2 item, int rowId, String encodedValues) {
		SongInfo song = (SongInfo) item;
		String[] nameValuePairs = MiscUtils.split(encodedValues, "|");

		for (int ii = 0; ii < nameValuePairs.length; ++ii) {
			if (nameValuePairs[ii].length() != 0) {
				String[] nameValue = MiscUtils.split(nameValuePairs[ii], "=", true);
				String name = nameValue[0];
				String value = nameValue[1];
				if (name.equalsIgnoreCase("1")) {
					song.id = value;
				} else if (name.equalsIgnoreCase("2")) {
					song.title = value;
				} else if (name.equalsIgnoreCase("3")) {
					try {
						// A parse failure is only logged, so artistIndex keeps whatever value it
						// already had.
						song.artistIndex = Integer.parseInt(value);
					} catch (Exception e) {
						Logger.warning(
								"ZLibSongDataTable.decodeDataItem(): failed to parse artist id! ex=" + e);
					}
				} else if (name.equalsIgnoreCase("4")) {
					try {
						song.albumIndex = Integer.parseInt(value);
					} catch (Exception e) {
						Logger.warning(
								"ZLibSongDataTable.decodeDataItem(): failed to parse album id! ex=" + e);
					}
				} else if (name.equalsIgnoreCase("5")) {
					song.genre = value;
				} else if (name.equalsIgnoreCase("6")) {
					try {
						song.duration = Integer.parseInt(value);
					} catch (Exception ex) {
						Logger.warning(
								"ZLibSongDataTable.decodeDataItem(): failed to parse duration! dur=" + value + ", ex="
										+ ex);
					}
				} else if (name.equalsIgnoreCase("7")) {
					// Any case of "true" sets the flag, and every other value, including an empty
					// one, clears it.
					song.flagged = "true".equalsIgnoreCase(value);
				} else if (name.equalsIgnoreCase("8")) {
					song.prefix = value;
				} else {
					Logger.warning(
							"ZLibSongDataTable.decodeDataItem(): unknown name! nam=" + name);
				}
			}
		}

		// Set after the loop for every row, so even a row without fields gets the database link.
		song.catalog = this.database;
		return true;
	}
}
