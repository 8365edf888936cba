/*
 * An ordered queue of songs, each wrapped in a MediaItem, in which no two entries share a song id.
 * Songs are matched by equal SongInfo.id strings, not by object identity. estimateSize computes
 * and caches a byte estimate per entry and stores the total that getTotalSize later returns.
 * removeFlagged drops entries whose removed flag has been set.
 */
package com.lanberio.data;

import java.util.Enumeration;
import java.util.Vector;

public final class PlaylistQueue {
	private Vector/* MediaItem */entries = new Vector();
	private long totalSize = 0L;

	public final void clear() {
		this.entries.removeAllElements();
		this.totalSize = 0L;
	}

	/**
	 * A song whose id is already queued is ignored without notice.
	 */
	public final void addSong(SongInfo song) {
		if (containsSong(song)) {
			return;
		}

		// estimatedSize starts at 0, so the next estimateSize call computes it.
		MediaItem item = new MediaItem();
		item.song = song;
		this.entries.addElement(item);
	}

	/**
	 * totalSize is not updated here; it changes only on the next estimateSize call or clear.
	 */
	public final void removeAt(int index) {
		this.entries.removeElementAt(index);
	}

	public final int size() {
		return this.entries.size();
	}

	public final MediaItem getEntry(int index) {
		return (MediaItem) this.entries.elementAt(index);
	}

	/**
	 * Only the first entry with a matching id is removed, and the method returns right after
	 * removal so the enumeration is not advanced again.
	 */
	public final void removeSong(SongInfo song) {
		Enumeration iter = this.entries.elements();

		while (iter.hasMoreElements()) {
			MediaItem item = (MediaItem) iter.nextElement();
			if (item.song.id.equals(song.id)) {
				this.entries.removeElement(item);
				return;
			}
		}

	}

	/**
	 * Loops until an entry's song id equals the given one; an empty queue returns false at once.
	 */
	public final boolean containsSong(SongInfo song) {
		Enumeration iter = this.entries.elements();

		MediaItem item;
		do {
			if (!iter.hasMoreElements()) {
				return false;
			}

			item = (MediaItem) iter.nextElement();
		} while (!item.song.id.equals(song.id));

		return true;
	}

	/**
	 * Returns 2 when the song has a local file, whether or not it is queued, 1 when it is only
	 * queued, and 0 otherwise.
	 */
	public final int getStatus(SongInfo song) {
		if (song.getLocalFile() != null) {
			return 2;
		} else {
			return this.containsSong(song) ? 1 : 0;
		}
	}

	/**
	 * Example: duration 180 with bitrate 128 gives 180 * 128 * 1000 / 8 = 2,880,000. A cached
	 * nonzero value is kept even if a later call passes another bitrate.
	 */
	public final long estimateSize(int bitrate) {
		long total = 0L;

		long itemSize;
		int duration;
		// The update clause adds itemSize after each body runs, so every entry's size is counted.
		for (Enumeration iter = this.entries.elements(); iter.hasMoreElements(); total += itemSize) {
			MediaItem item = (MediaItem) iter.nextElement();
			duration = (item.song).duration;
			if (item.estimatedSize == 0L) {
				// The long casts make the whole product computed in long rather than overflowing
				// int. A zero duration leaves the estimate at 0, so it is recomputed on every
				// call.
				item.estimatedSize = (long) duration * (long) bitrate * 1000L / 8L;
			}

			itemSize = item.estimatedSize;
		}

		this.totalSize = total;
		return total;
	}

	public final long getTotalSize() {
		return this.totalSize;
	}

	public final void removeFlagged() {
		// A snapshot array is iterated so that removing from the Vector does not shift entries
		// past the loop.
		Object[] items = new Object[this.entries.size()];
		this.entries.copyInto(items);

		for (int i = 0; i < items.length; ++i) {
			MediaItem item = (MediaItem) items[i];
			if (item.removed) {
				// MediaItem does not override equals, so removeElement finds this exact object.
				this.entries.removeElement(item);
			}
		}

	}

	/**
	 * Queue entry for a single song.
	 */
	public static final class MediaItem {
		public int index = -1;
		public SongInfo song = null;
		/**
		 * 0 means no estimate has been computed yet; see estimateSize.
		 */
		public long estimatedSize = 0L;
		public long extra = 0L;
		/** Download progress in percent. */
		public int percent = 0;

		/**
		 * Read by removeFlagged, which drops the entries where it is true.
		 */
		public boolean removed = false;
	}
}
