package com.lanberio.video;

/**
 * Where the channel list stood on one level: the selected row and the page.
 */
public final class Selection {
    public int index;
    public int page;
}
