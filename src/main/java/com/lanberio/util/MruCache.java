package com.lanberio.util;

import com.lanberio.data.Releasable;

import java.util.Hashtable;

/**
 * Most Recently Used Cache
 * <P>
 * This class implements simple cache of objects associative container that
 * evicts the least recently used item when the size limit is exceeded.
 *
 */
public final class MruCache {
	private String cacheId = null;
	private int maxSize = 0;
	/**
	 * Entries are appended with a rising counter, so index 0 always holds the least recently used
	 * one.
	 */
	private SortedList order = new SortedList(SortedList.initialSize);
	private Hashtable items = new Hashtable();
	/**
	 * Stamps each put or get, and is reset only by clear().
	 */
	private long counter = 0;

	public MruCache(String cacheId, int maxSize) {
		this.cacheId = cacheId;
		this.maxSize = maxSize;
	}

	/**
	 * Drops entries without calling release() on their values.
	 */
	public final void clear() {
		order.removeAllElements();
		items.clear();
		counter = 0;
	}

	// add new item into the cache with key value being provided
	public final synchronized boolean put(Object itemKey, Releasable item) {
		if (itemKey == null) {
			Logger.error("MRUCache.add(): item key is null!");
			return false;
		}

		// check if item is already existing
		if (items.containsKey(itemKey)) {
			// update existing item
			MruEntry existingItem = (MruEntry) items.get(itemKey);
			if (existingItem == null) {
				Logger.error("MRUCache.add(): failed to find item in map! cacheID=" + cacheId + ", itemKey=" + itemKey);
				return false;
			}

			// remove existing item from sorted order
			if (!order.removeItem(existingItem)) Logger.error("MRUCache.add(): failed to remove from item list! cacheID=" + cacheId + ", itemKey=" + itemKey);

			// update existing item and append it to the sorted list
			existingItem.lastUsed = counter++;
			existingItem.value = item;
			order.append(existingItem);

			return true;
		}

		// add new item to cache
		MruEntry newItem = new MruEntry();
		newItem.key = itemKey;
		newItem.value = item;
		newItem.lastUsed = counter++;
		items.put(itemKey, newItem);
		order.append(newItem);

		// remove least recently use item if cache limit reached
		if (order.size() > maxSize) evictOldest();

		return true;
	}

	/**
	 * A hit moves the entry to the end as most recent. An unknown key returns null and leaves the
	 * order unchanged.
	 */
	public final synchronized Releasable get(Object itemKey) {
		if (!items.containsKey(itemKey)) return null;

		// get item from map by key
		MruEntry item = (MruEntry) items.get(itemKey);
		if (item == null) {
			Logger.error("MRUCache.get(): failed to find item in map! cacheID=" + cacheId + ", itemKey=" + itemKey);
		}

		// remove item from sorted order
		if (!order.removeItem(item)) Logger.warning("MRUCache.get(): failed to remove from item list! cacheID=" + cacheId + ", itemKey=" + itemKey);

		// update the item and push it up to order list
		item.lastUsed = counter++;
		order.append(item);

		// return data associated with item
		return item.value;
	}

	/**
	 * Expects at least one entry. Releases the value and clears the entry's references.
	 */
	public final synchronized boolean evictOldest() {
		MruEntry oldestItem = (MruEntry) order.elementAt(0);
		order.removeElementAt(0);
		items.remove(oldestItem.key);

		// release object
		oldestItem.value.release();

		// pointers to null to prevent leak
		oldestItem.key = null;
		oldestItem.value = null;

		return true;
	}
}
