package com.lanberio.video;

import javax.microedition.lcdui.Image;

/**
 * Thumbnails arrive one at a time; id counts from 0 within each request.
 */
public interface ThumbnailListener {

    /**
     * Notify the listener that an image is available.
     * @param image Image that is ready, or null if it is not available.
     * @param id Identifies the image.
     */
    public void thumbnailReady(Image image, int id);
}
