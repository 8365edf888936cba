package com.lanberio.photo;

/**
 * Callback for fetched image bytes. index is the position within the requested block.
 * ThumbnailRequest passes null for contextNext and contextPrev.
 */
public interface ImageReceiver {
    void receiveImage(int index, byte[] data, int thumbId, String text, int[] contextNext, int[] contextPrev);
}
