package com.lanberio.data;

import com.lanberio.account.AccountSettings;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps Displayable2 items either in insertion order or, when sorted, ordered by a
 * case-insensitive name compare.
 */
public final class SortedItemList implements ItemList {

	private Vector/* Displayble2 */items = new Vector();
	private String[] nameCache = null;

	private boolean sorted = false;
	/**
	 * When true, the sort key is getDisplayLabel(); otherwise it is getDisplayName().
	 */
	private boolean sortByDisplayName = false;

	public SortedItemList(boolean sorted) {
		this(sorted, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param sorted
	 *            Whether the list will be sorted or not. If the list is not
	 *            sorted, then items are always just appended to it.
	 * @param sortByDisplayName
	 *            Whether to sort by the display label instead of the display name.
	 */
	public SortedItemList(boolean sorted, boolean sortByDisplayName) {
		this.sorted = sorted;
		this.sortByDisplayName = sortByDisplayName;
	}

	public final int count() {
		return this.items.size();
	}

	/**
	 * Null items are dropped; unsorted lists append without a duplicate check.
	 */
	public final void add(Displayable2 item, boolean insertDuplicates) {
		if (item == null) {
			return;
		}

		if (!this.sorted) {
			this.items.addElement(item);
			return;
		}

		int insertAt;
		// -1 only comes back for a duplicate when insertDuplicates is false, so the item is not
		// added.
		if ((insertAt = findInsertIndex(item, insertDuplicates)) == -1) {
			return;
		}

		this.items.insertElementAt(item, insertAt);
	}

	/*
	 * Finds the insertion index of the specified item to insert in the sorted item
	 * list, based on its display name or display label.
	 * 
	 * If insertDuplicates is true, returns a non-negative index meaning that the
	 * item should be inserted at the specified index, which might be one past the
	 * end of the list. If insertDuplicates is false, -1 is returned if a duplicate
	 * is found; otherwise, the same index as with insertDuplicates==true would be
	 * returned.
	 */
	private int findInsertIndex(Displayable2 item, boolean insertDuplicates) {
		String itemName;
		String cmpName;

		for (int index = 0; index < this.items.size(); index++) {
			Displayable2 cmpItem = (Displayable2) this.items.elementAt(index);
			if (this.sortByDisplayName) {
				itemName = item.getDisplayLabel();
				cmpName = cmpItem.getDisplayLabel();
			} else {
				itemName = item.getDisplayName();
				cmpName = cmpItem.getDisplayName();
			}

			int cmpVal;
			if ((cmpVal = cmpName.toLowerCase().compareTo(itemName.toLowerCase())) == 0) {
				return insertDuplicates ? index : -1;
			}
			if (cmpVal > 0) {
				return index;
			}
		}
		return this.items.size();
	}

	/**
	 * Returns null for an empty list. A built cache is reused unless AccountSettings.appMode is
	 * 5, which forces a rebuild.
	 */
	private String[] buildNames() {
		if (this.items.size() == 0) {
			return null;
		}

		if ((this.nameCache != null) && (AccountSettings.appMode != 5)) {
			return this.nameCache;
		}

		this.nameCache = new String[this.items.size()];
		int itemCount = 0;
		Enumeration enumItems = this.items.elements();
		while (enumItems.hasMoreElements()) {
			Displayable2 nextItem = (Displayable2) enumItems.nextElement();
			this.nameCache[itemCount] = nextItem.getDisplayName();
			itemCount++;
		}

		return this.nameCache;
	}

	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public final Displayable2 getItemAt(int index) {
		if ((index < 0) || (index >= this.items.size())) {
			return null;
		}
		return (Displayable2) this.items.elementAt(index);
	}

	public final int size() {
		return count();
	}

	public final String getName(int index) {
		Displayable2 item;
		if ((item = getItemAt(index)) == null) {
			return null;
		}
		return item.getDisplayName();
	}

	public final void refreshNames() {
		buildNames();
	}

	public final Displayable2 getItem(int index) {
		return getItemAt(index);
	}

	public final boolean isSorted() {
		return this.sorted;
	}
}
