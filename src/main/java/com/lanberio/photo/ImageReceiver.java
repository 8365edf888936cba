package com.lanberio.photo;

/**
 * Callback for fetched image bytes. index is the position within the requested block.
 * ThumbnailRequest passes null for idx1 and idx2.
 */
public interface ImageReceiver {
    void receiveImage(int index, byte[] data, int thumbId, String text, int[] idx1, int[] idx2);
}
