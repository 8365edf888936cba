package com.lanberio.data;

/**
 * Interface for objects which can be released.
 *
 */
public interface Releasable {
    
    /**
     * Called when the object is being released.  The object must cleanup its reference
     * to other objects including potential parent.
     * It should also clear data that is no longer needed after release.
     */
    public void release();
    
}
