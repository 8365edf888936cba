/*
 * Loads a run of video thumbnails one at a time and passes each to a listener. Results are cached,
 * so a later request for the same picture at the same size skips the network. fetch walks the
 * items from offset and looks each key up in the MruCache. On a miss it loads the image and stores
 * a copied query object in the cache. Each notification runs under the object's lock, so detach or
 * release from another thread ends the loop at its next notification.
 */
package com.lanberio.video;

import com.lanberio.data.Releasable;
import com.lanberio.util.Logger;
import com.lanberio.util.MruCache;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Fetches a number of thumbnail images, keeping copies in a cache.
 */
public final class ThumbnailQuery implements Releasable {

    /**
     * Receiver of the results. detach and release clear it, and fetch stops once it finds it null.
     */
    private ThumbnailListener listener;
    MruCache store;
    Vector items;
    private int thumbWidth;
    private int thumbHeight;
    private int offset;
    private int count;
    /**
     * Holds the most recently loaded thumbnail. The cache keeps copies, not this field.
     */
    private Image image;
    long startTime;

    public ThumbnailQuery(MruCache store, ThumbnailListener listener,
            Vector items, int offset, int count,
            int thumbWidth, int thumbHeight) {
        this.store = store;
        this.listener = listener;
        this.items = items;
        this.offset = offset;
        this.count = count;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        startTime = System.currentTimeMillis();
    }

    public final synchronized void release() {
        listener = null;
        image = null;
        items = null;
    }

    public final synchronized void detach() {
        listener = null;
    }

    /** Fetch thumbnails synchronously. */
    public final void fetch() {
        // The id handed to the listener counts from 0 within this query, not from the start of
        // items. The loop ends after count items or at the end of the vector, whichever comes
        // first.
        for (int id = 0; id + offset < items.size() && id < count; id++) {
            VideoDescriptor descriptor = (VideoDescriptor) items.elementAt(id + offset);
            ThumbnailQuery cache;
            // crops of one image differ by size
            String key = descriptor.getUrl() + ":" + thumbWidth + "x" + thumbHeight;
            // Is the key in the cache?
            if ((cache = (ThumbnailQuery) store.get(key)) != null) {
                // key found in the cache
                Logger.debug("VideoThumbnailQuery:send: "
                        + "key found in the cache " + key);
            } else {
                // Nope, load the thumbnail.
                image = descriptor.loadThumbnail(thumbWidth, thumbHeight);
                // The cache gets a separate query holding a copy of the image, so the entry keeps
                // its picture when this query's image field is overwritten on the next miss or
                // cleared by release.
                ThumbnailQuery thumbQuery = this.copy();
                // Cache the resulting image.
                boolean success = store.put(key, thumbQuery);
                Logger.debug("VideoThumbnailQuery:send: "
                        + (success ? "success" : "fail")
                        + " adding to cache " + key);
                cache = this;
            }

            // Notify the listener (if any).
            Image img = cache.image;
            // Holding the lock keeps detach and release from clearing listener between the null
            // check and the call.
            synchronized (this) {
                if (listener != null) {
                    listener.thumbnailReady(img, id);
                } else {
                    break;
                }
            }
        }
    }

    private ThumbnailQuery copy() {
        ThumbnailQuery r = new ThumbnailQuery(store, listener, items,
                offset, count, thumbWidth, thumbHeight);
        r.startTime = startTime;
        // a thumbnail that failed to load stays null
        r.image = (image == null) ? null : Image.createImage(image);
        return r;
    }
}
