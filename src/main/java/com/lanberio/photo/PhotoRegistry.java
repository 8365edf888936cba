/*
 * Static registry of PhotoEntry objects keyed by id. The first id registered after a clear becomes
 * the current one, and get(-1) resolves to it. totalSize() sums counts recursively through each
 * entry's positive context ids and caches each subtotal in extraCount.
 */
package com.lanberio.photo;

import java.util.Enumeration;
import java.util.Hashtable;

public final class PhotoRegistry {
    private static int currentId = -1;
    private static Hashtable entries = new Hashtable();

    public static void clear() {
        Enumeration enumeration;
        // Every entry is removed by its own id as the enumeration walks the table.
        for(enumeration = entries.elements(); enumeration.hasMoreElements(); entries.remove(new Integer(((PhotoEntry)(enumeration.nextElement())).id))) {
        }

        currentId = -1;
    }

    public static void register(PhotoEntry entry) {
        if(currentId == -1) {
            currentId = entry.id;
        }

        entries.put(new Integer(entry.id), entry);
    }

    public static PhotoEntry get(int Id) {
        if(Id == -1) {
            Id = currentId;
        }

        Object entry = null;
        entry = (PhotoEntry)entries.get(new Integer(Id));
        return (PhotoEntry)entry;
    }

    public static int totalSize() {
        return sizeOf(currentId);
    }

    private static int sizeOf(int id) {
        PhotoEntry entry = get(id);
        // Example: entry 1 with count 3 and contextIds {2, 0}, where entry 2 has count 4 and no
        // contexts, gives 3 + 4 = 7; an unknown id adds 0.
        if(entry == null) {
            return 0;
        } else {
            entry.extraCount = entry.count;
            if(entry.contextIds != null) {
                for(int i = 0; i < entry.contextIds.length; ++i) {
                    if(entry.contextIds[i] > 0) {
                        entry.extraCount += sizeOf(entry.contextIds[i]);
                    }
                }
            }

            return entry.extraCount;
        }
    }
}
