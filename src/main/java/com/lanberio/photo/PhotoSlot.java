package com.lanberio.photo;

/**
 * One level of the album stack: the album and where the list stood in it.
 */
public final class PhotoSlot {
    /** album id */
    public int id;
    /** selected row */
    public int cursor;
    /** first visible row */
    public int scrollOffset;
}
