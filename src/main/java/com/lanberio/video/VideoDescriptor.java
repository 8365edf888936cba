/*
 * Holds the fields of one video and fetches its thumbnail over HTTP, cropping the decoded picture
 * around its centre to a requested maximum size.
 */
package com.lanberio.video;

import com.lanberio.util.Logger;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Describes one video stream: title, size, ID and thumbnail URL.
 */
public final class VideoDescriptor {

    /**
     * Title and id are read directly by VideoGridScreen to start playback.
     */
    protected String title;
    protected int size;
    protected String id;
    /**
     * Address of the thumbnail. loadThumbnail opens it, and ThumbnailQuery uses it as the start of
     * its cache key.
     */
    protected String url;

    /**
     * Load a thumbnail image. The image is cropped to at most maxWidth * maxHeight.
     * @param maxWidth Maximum allowed width.
     * @param maxHeight Maximum allowed height.
     * @return An image on success or null.
     */
    public final Image loadThumbnail(int maxWidth, int maxHeight) {
        Image image = null;
        InputStream inputStream = null;
        HttpConnection conn = null;

        try {
            conn = (HttpConnection) Connector.open(url);
            int code = conn.getResponseCode();
            // A response other than 200 is only logged: image stays null and null is returned.
            if (code != HttpConnection.HTTP_OK) {
                Logger.error("StreamDescriptor:getThumbnail: http error "
                        + code + ": " + conn.getResponseMessage());
            } else {
                inputStream = conn.openInputStream();
                Image img = Image.createImage(inputStream);
                int cropx = 0;
                int cropw;
                // Centre crop: a 100-pixel-wide picture with maxWidth 60 gives cropx 20 and cropw
                // 60. A picture no wider than maxWidth keeps x 0 and its full width. Height is
                // handled the same way below.
                if ((cropw = img.getWidth()) > maxWidth) {
                    cropx = (cropw - maxWidth) / 2;
                    cropw = maxWidth;
                }
                int cropy = 0;
                int croph;
                if ((croph = img.getHeight()) > maxHeight) {
                    cropy = (croph - maxHeight) / 2;
                    croph = maxHeight;
                }
                // Transform 0 takes the region without rotating or mirroring it.
                image = Image.createImage(img, cropx, cropy, cropw, croph, 0);
            }
        } catch (Exception e) {
            // Any failure while connecting, reading or decoding is logged and becomes a null
            // result.
            Logger.error("StreamDescriptor:getThumbnail: image error; exception="
                    + e);
            image = null;
        } finally {
            // Stream and connection are closed whatever happened. Errors while closing are ignored
            // so they cannot replace the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable e) {
                }
            }
        }
        return image;
    }

    public final String getUrl() {
        return this.url;
    }
}
