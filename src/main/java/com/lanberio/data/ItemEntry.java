package com.lanberio.data;

/**
 * Single item in the LRU item cache.
 */
final class ItemEntry implements Releasable {
    
    /** The item text. */
    public String text = null;
    
    /**
     * Cleans up by releasing buffers.
     */
    public final void release() {
        // Drops the text so the string can be collected after eviction.
        this.text = null;
    }
    
}
