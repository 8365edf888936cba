/*
 * Holds one category's id, title, child category ids, photo count and sort key, together with
 * extraCount, which the list shows in preference to count. An entry is built by parsing strings or
 * by copying another entry. Entries order themselves for sorted lists by their lower-cased sort
 * key, and then by id.
 */
package com.lanberio.photo;

import com.lanberio.util.ItemComparator;

import java.util.Enumeration;
import java.util.Vector;

public final class PhotoEntry implements ItemComparator {
    public int id = -1;
    public String title;
    public int[] contextIds;
    public int count = -1;
    public String sortKey;
    public int extraCount = -1;

    /**
     * Copies every field. contextIds is the same array reference, so setting the copy's field to
     * null leaves the original's array in place.
     */
    public PhotoEntry(PhotoEntry pe) {
        id = pe.id;
        title = pe.title;
        contextIds = pe.contextIds;
        count = pe.count;
        sortKey = pe.sortKey;
        extraCount = pe.extraCount;
    }
    
    public PhotoEntry(String id, String title, String contextIds, String count, String sortKey) {
        // Each numeric string goes through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException.
        this.id = Integer.parseInt(id);
        this.title = title;
        this.contextIds = parseContextIds(contextIds);
        this.count = Integer.parseInt(count);
        this.sortKey = sortKey;
    }

    /**
     * Splits a comma-separated id list and drops zeros. For example, "12,0,5" gives [12,5], while
     * "0" and "0,0" give null. An empty segment makes parseInt throw NumberFormatException.
     */
    private static int[] parseContextIds(String contextIds) 
    {
        int numIds = 0;
        Vector v = new Vector();
        int index = -1;
        String id = contextIds;
        
        while ((index = id.indexOf(',')) > -1) {
            String s = id.substring(0, index);
            v.addElement(new Integer(Integer.parseInt(s)));
            id = id.substring(index + 1);
        }
        // The text after the last comma, or the whole string if it has no comma, is the final id.
        v.addElement(new Integer(Integer.parseInt(id)));
        
        /* Determine the number of valid IDs (skip any zero elements). */
        for (Enumeration elm = v.elements(); 
        		elm.hasMoreElements(); )
        {
        	int elmId = ((Integer)elm.nextElement()).intValue();
        	if (elmId != 0)
        	{
        		numIds++;
        	}
        }
        // The first pass counts the non-zero ids, so the second pass can fill an array of exactly
        // that size.
        if (numIds == 0)
        {
        	return null;
        }
        else
        {
        	int i = 0;
        	int[] ids = new int[numIds];
            for (Enumeration elm = v.elements(); 
            		elm.hasMoreElements(); )
            {
            	int elmId = ((Integer)elm.nextElement()).intValue();
            	if (elmId != 0)
            	{
            		ids[i] = elmId;
            		i++;
            	}
            }
            return ids;
        }
    }

    public int compare(Object another)
    {
        // Objects of any other type compare as equal.
        if (!(another instanceof PhotoEntry))
        {
            return 0;  
        }
        PhotoEntry entry = (PhotoEntry) another;
        
        // For example, "Beach" with id 3 against "beach" with id 8 gives a byKey of 0 and a result
        // of -5, so id 3 sorts first.
        int byKey = sortKey.toLowerCase().compareTo(entry.sortKey.toLowerCase());
        // equal keys fall back to the id, so sibling albums stay apart
        return byKey != 0 ? byKey : id - entry.id;
    }
}
