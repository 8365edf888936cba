package com.lanberio.util;

/**
 * Used by SortedList, which calls compare on the item being searched for with a list element as
 * the argument.
 */
public interface ItemComparator {
	/**
	 * @return a negative value if this item sorts before the compared item,
	 *         a positive value if it sorts after it, 0 if they are the same
	 */
    int compare(Object o2);
}
