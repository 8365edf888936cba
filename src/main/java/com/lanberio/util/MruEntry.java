/*
 * Cache entry pairing a key and Releasable value; compare orders entries by their lastUsed
 * counter.
 */
package com.lanberio.util;

import com.lanberio.data.Releasable;

final class MruEntry implements ItemComparator {
	long lastUsed = -1;
	Object key = null;
	Releasable value = null;

	public final int compare(Object anotherItem) {
		MruEntry item = (MruEntry) anotherItem;
		return (int) (lastUsed - item.lastUsed);
	}
}
