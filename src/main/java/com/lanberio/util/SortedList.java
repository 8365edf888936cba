package com.lanberio.util;

/**
 * Kept in ascending compare order. An item that compares 0 with an existing element is not
 * inserted.
 */
public final class SortedList extends java.util.Vector {
    public static int initialSize = 1;

    // constructor
    public SortedList(int size) {
    }

    // appends item to the end of the vector; should only be
    // used when initially building the vector, to avoid
    // sort thrashing (use only when repeatedly calling, more
    // efficient to call insertSorted() on an existing sorted
    // list
    public final void append(ItemComparator item) {
        // Does not sort. Items must be appended in order, or later binary searches give wrong
        // results.
        super.addElement(item);
    }
    
    // method for doing a sorted insert
    public final void insertSorted(ItemComparator item) {
        int idx = binarySearch(0, super.size(), item);
        if (idx >= 0) {
            // found a matching element at idx
            return;
        }

        // Decodes the insertion point: -3 becomes index 2.
        idx = -(idx + 1);

        if (idx < super.size()) {
            insertElementAt(item, idx);
        } else {
            addElement(item);
        }
    }

    // method for removing element
    public final boolean removeItem(ItemComparator item) {
        int idx = binarySearch(0, super.size(), item);
        if (idx < 0) {
			Logger.warning("SortedList.removeElement(): failed to find item to remove!");
            return false;
        }
        removeElementAt(idx);
        return true;
    }

    // performs a binary search for the object, utilizing
    // the compare method of the given object and the
    // elements in the list
    private int binarySearch(int start, int end, ItemComparator item) {
        while (start < end) {
            int idx = 0;
            int cmp = 0;
            idx = (start + end) / 2;
            // A negative result means the item sorts before this element, so the search continues
            // in the lower half.
            cmp = item.compare((ItemComparator) elementAt(idx));
            if (cmp < 0) {
                end = idx;
            } else if (cmp > 0) {
                start = idx + 1;
            } else {
                return idx;
            }
        }
        // Returns -(insertion point + 1), which is negative even for point 0 (-1), so it can never
        // be mistaken for a found index.
        return -(start + 1);
    }
}
