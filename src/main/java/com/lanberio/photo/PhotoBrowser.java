/*
 * Keeps the stack of photo categories the user has opened and the sorted list of entries shown for
 * the category on top. The constructor loads the root category, which has id -1, into slot 0 of
 * the stack. pushCategory saves the caller's cursor and scroll position in the current slot before
 * moving up one slot, and popCategory moves back down and returns that saved slot. Both rebuild
 * the listing from the registry entry they land on. Thumbnail and prefetch calls go to two caches,
 * and release saves both caches.
 */
package com.lanberio.photo;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.SortedList;

// Model of the photo category browser.
public final class PhotoBrowser {
    /**
     * Stack of 30 category slots; the field cursor below is the index of the top slot and stays -1
     * until the root has been loaded.
     */
    private PhotoSlot[] entries;
    private int cursor = -1;
    private SortedList listing = null;
    private PhotoEntry current = null;
    private ThumbnailCache thumbnailLoader;
    private PhotoCache prefetchLoader;

    public PhotoBrowser(AccountSettings account) {
        // The slots are filled before loadCategory runs, because it writes into slot 0.
        entries = new PhotoSlot[30];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new PhotoSlot();
        } 
        thumbnailLoader = new ThumbnailCache(account);
        prefetchLoader  = new PhotoCache(account);
        loadCategory();
    }

    public String getTitle() {

        if(current != null)
        {
            return current.title;
        }
        else
        {
            return "Photos";
        }
    }
    public int getCount() {
        return current.count;
    }
    public boolean hasContext() { 
    	
    	// A category has child categories only when its id list is non-null, non-empty and does
    	// not start with -1.
    	if(current.contextIds == null)
    	{
    		return false;
    	}
    	if(current.contextIds.length == 0)
    	{
    		return false;
    	}
    	if(current.contextIds[0] == -1)
    	{
    		return false;
    	}
    	return true;
    }
    private void loadCategory() {
        // The root is fetched with id -1. If the registry has no entry for it, cursor stays -1 and
        // listing stays null.
        current = PhotoRegistry.get(-1);
        if (current != null) {
            cursor = 0;
            entries[cursor].id = current.id;
            entries[cursor].scrollOffset = 0;
            entries[cursor].cursor = 0;

            // The root listing holds only the children; unlike addEntries it adds no "<./>" entry.
            listing = new SortedList( SortedList.initialSize );
            for (int i = 0; current.contextIds != null && i < current.contextIds.length; i++) {
                listing.insertSorted(PhotoRegistry.get(current.contextIds[i]));
            }
        }
    }

    public void pushCategory(int id, int cursor, int scrollOffset) {

        // Picking a different category loads it from the registry.
        if (id != current.id) {
            current = PhotoRegistry.get(id);
        }
        else {
            // If we are selecting the current category in the list, push a
            // continuation of the current category.
            current = new PhotoEntry(current);
            // The copy has no children and shows the full count, so hasContext is false for it and
            // the screen opens the photos of this category.
            current.contextIds = null;
            current.extraCount = current.count;
        }

        // The caller's position is stored in the slot being left, before the increment. For
        // example, at the root with cursor 3 and scrollOffset 1, entries[0] keeps 3 and 1, and
        // entries[1] gets the new id.
        entries[this.cursor].scrollOffset = scrollOffset;
        entries[this.cursor].cursor = cursor;

        this.cursor++;
        entries[this.cursor].id = current.id;

        listing = new SortedList( SortedList.initialSize);
        addEntries();
    }

    void prefetchThumbnail(int offset, int width, int height, ImageReceiver recv) {
        // Fetches through the prefetch cache, always for the current category.
        prefetchLoader.getPhoto(offset, current.id, width, height, recv);
    }

    public void requestThumbnails(int count, int width, int height, ImageReceiver recv, int categoryId, short cacheId) {
        // Fetches from the first photo (skip 0) of the given category, which need not be the
        // current one.
        thumbnailLoader.submitRequest(categoryId, width, height, 0, count, recv, cacheId);
    }

    public void requestThumbnail(int skip, int count, int width, int height, ImageReceiver recv, short cacheId) {
        thumbnailLoader.submitRequest(current.id, width, height, skip, count, recv, cacheId);
    }

    public PhotoSlot popCategory() {

        // Returning null at the root (slot 0) tells the caller that there is nothing left to go
        // back to.
        if (cursor <= 0) {
            return null;
        }
        cursor--;
        PhotoSlot ps = entries[cursor];
        // The category is fetched from the registry again, so a continuation copy made by
        // pushCategory is not restored.
        current = PhotoRegistry.get(ps.id);
        listing = new SortedList( SortedList.initialSize );
        addEntries();
        
        return ps;
    }

    public SortedList getEntries() {
        return listing;
    }

    public void release() {
        thumbnailLoader.save();
        prefetchLoader.save();
    }

    private void addEntries() {
        
        // For a category with children and photos, a "<./>" entry is listed beside its children.
        // It is a copy with no children and extraCount equal to count, so picking it opens every
        // photo in this category.
        if (hasContext() && current.count > 0 ) {
        	//Add on a folder called ./ that lists the full context.
        	PhotoEntry all = new PhotoEntry(current);
            all.title = "<./>";
            all.contextIds = null;
            all.extraCount = current.count;
            listing.insertSorted(all);
        }
        
        if (current.contextIds != null) {
	        for (int i = 0; i < current.contextIds.length; i++) {
	        	
	            listing.insertSorted(PhotoRegistry.get(current.contextIds[i]));
	        }
        }
    }
}
