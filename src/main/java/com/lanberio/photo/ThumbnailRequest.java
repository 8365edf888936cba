/*
 * One GETTHUMBNAIL service request for a block of thumbnails in a category, sent over the proxy
 * connection. fulfill() first looks up each index of the block in the MRU cache and publishes
 * hits, and sends the request only if some index was missed. Response headers set the index, photo
 * id, title and body length. The body is buffered, then onBodyComplete() caches a deep copy and
 * hands the image to the receiver. markCompleted() and release() detach the receiver so later data
 * is not delivered.
 */
package com.lanberio.photo;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.Releasable;
import com.lanberio.net.ProxySocket;
import com.lanberio.net.ServiceRequest;
import com.lanberio.util.Logger;
import com.lanberio.util.MruCache;

public final class ThumbnailRequest extends ServiceRequest implements Releasable {
    private ImageReceiver receiver;
    private AccountSettings account = null;
    private int bytesReceived = 0;
    /**
     * Set by markCompleted() and by fulfill() from send()'s result; once it is true, fulfill()
     * sends nothing more.
     */
    boolean cancelled;
    long createdTime;
    private int contentLength;
    private byte[] body;
    private String photoTitle = null;
    MruCache cache;
    private short serverId;
    private int categoryId;
    private int width;
    private int height;
    private int startPosition;
    int limit;
    /**
     * Position of the current thumbnail within the block and part of the cache key; set from the
     * ThumbnailIndex header or by the cache scan.
     */
    int thumbnailIndex;
    private int photoId = -1;

    public ThumbnailRequest(AccountSettings account, ProxySocket proxySocket, int categoryId, int width, int height, int startPosition, int limit, ImageReceiver receiver, short serverId, MruCache cache) {
        super(proxySocket);
        this.receiver = receiver;
        this.bytesReceived = 0;
        this.cache = cache;
        this.serverId = serverId;
        this.categoryId = categoryId;
        this.width = width;
        this.height = height;
        this.startPosition = startPosition;
        this.limit = limit;
        this.cancelled = false;
        this.createdTime = System.currentTimeMillis();
        this.started = true;
    }

    public final synchronized void release() {
        this.receiver = null;
        this.body = null;
    }

    public final String getRequestName() {
        return "GETTHUMBNAIL";
    }

    private String cacheKey() {
        // Example: server 2, category 7, 76x94 cells, start 9, limit 9 and index 4 give
        // "2;7:76:94:9:9:4", so each thumbnail of a block gets its own entry.
        String result = "" + this.serverId + ";" + this.categoryId + ":" + this.width + ":" + this.height + ":" + this.startPosition + ":" + this.limit + ":" + this.thumbnailIndex;
        Logger.debug("ThumbnailRequest:getTNRcacheKey: " + result);
        return result;
    }

    public final String buildRequest() {
        String request = null;
        // Asks for limit thumbnails from startPosition at the given size, with image data rather
        // than ids only, and with CancelQueue set.
        request = "GETTHUMBNAIL\r\nSeq: " + this.id + "\r\n" + "CategoryID: " + this.categoryId + "\r\n" + "Width: " + this.width + "\r\n" + "Height: " + this.height + "\r\n" + "StartAtPhotoPosition: " + this.startPosition + "\r\n" + "Limit: " + this.limit + "\r\n" + "SendIDsOnly: f\r\n" + "CancelQueue: t\r\n" + "\r\n";
        return request;
    }

    public final boolean onHeaderLine(String name, String value) {
        // Header names match case-insensitively; ThumbnailCount is recognised but ignored, unknown
        // headers are skipped, and true is always returned.
        if(!name.toLowerCase().equals("thumbnailcount")) {
            if(name.toLowerCase().equals("thumbnailindex")) {
                try {
                    this.thumbnailIndex = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    // Unparseable numbers become -1; a Content-Length of -1 is later treated as 0.
                    this.thumbnailIndex = -1;
                }
            } else if(name.toLowerCase().equals("content-length")) {
                try {
                    this.contentLength = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    this.contentLength = -1;
                }
            } else if(name.toLowerCase().equals("photoid")) {
                try {
                    this.photoId = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    this.photoId = -1;
                    Logger.error("ThumbnailRequest:onHeaderLine: invalid PhotoID");
                }
            } else if(name.toLowerCase().equals("phototitle")) {
                this.photoTitle = value;
            }
        }

        return true;
    }

    public final boolean onHeadersComplete() {
        if(this.contentLength < 0) {
            this.contentLength = 0;
        }

        // The buffer is sized from Content-Length, so a response without that header gets an empty
        // body.
        this.body = new byte[this.contentLength];
        this.bytesReceived = 0;
        return true;
    }

    public final int onBodyData(byte[] buf, int offset, int length) {
        // Copies only what still fits and reports the whole chunk as consumed, so surplus bytes
        // are dropped: with a 100-byte body, 90 bytes received and a 30-byte chunk, 10 bytes are
        // copied and 30 returned.
        int count = Math.min(length, this.body.length - this.bytesReceived);
        if(count > 0) {
            System.arraycopy(buf, offset, this.body, this.bytesReceived, count);
            this.bytesReceived += count;
        }

        return length;
    }

    public final synchronized boolean onBodyComplete() {
        this.updateTimestamp();
        if(this.cache != null) {
            // The cache gets a copy, so release() nulling this object's body leaves the cached
            // entry intact.
            ThumbnailRequest result = this.copy();
            boolean cached = this.cache.put(result.cacheKey(), result);
            Logger.debug("ThumbnailRequest:onBodyComplete: " + (cached?"success":"fail") + " adding to cache " + result);
        }

        return this.publish(this);
    }

    private synchronized boolean publish(ThumbnailRequest srv) {
        // Data comes from srv but goes to this request's receiver, which lets cached hits reach
        // the current caller; nothing is delivered once the receiver is detached.
        if(this.receiver != null) {
            Logger.debug("ThumbnailRequest:publish: rcvIdx=" + this.thumbnailIndex);
            this.receiver.receiveImage(srv.thumbnailIndex, srv.body, srv.photoId, srv.photoTitle, (int[]) null, (int[]) null);
        }

        return true;
    }

    public final synchronized void markCompleted() {
        this.receiver = null;
        this.cancelled = true;
    }

    public final synchronized boolean fulfill() {
        // The cache scan runs only while a receiver is attached and the request is not cancelled;
        // the return value is the cancelled flag, which after a send holds send()'s result.
        if(this.receiver != null && !this.cancelled && !this.checkCache()) {
            this.cancelled = this.connection.send(this);
        }

        return this.cancelled;
    }

    private boolean checkCache() {
        // With no cache this reports everything as found, so fulfill() sends nothing. Otherwise
        // every index is checked and each hit is published even when others miss, and the loop
        // leaves thumbnailIndex equal to limit.
        boolean allFound = true;
        if(this.cache != null) {
            for(this.thumbnailIndex = 0; this.thumbnailIndex < this.limit; ++this.thumbnailIndex) {
                ThumbnailRequest hit;
                if((hit = (ThumbnailRequest) this.cache.get(this.cacheKey())) != null) {
                    Logger.debug("ThumbnailRequest:checkTNCache: above key found in the cache " + hit);
                    this.publish(hit);
                } else {
                    allFound = false;
                }
            }
        }

        return allFound;
    }

    private ThumbnailRequest copy() {
        // The copy keeps the same receiver and gets its own body array, so the cached entry can be
        // published later.
        ThumbnailRequest server = new ThumbnailRequest(this.account, this.connection, this.categoryId, this.width, this.height, this.startPosition, this.limit, this.receiver, this.serverId, this.cache);
        server.bytesReceived = this.bytesReceived;
        server.cancelled = this.cancelled;
        server.createdTime = this.createdTime;
        server.contentLength = this.contentLength;
        server.body = new byte[this.body.length];
        System.arraycopy(this.body, 0, server.body, 0, this.body.length);
        server.thumbnailIndex = this.thumbnailIndex;
        server.photoTitle = this.photoTitle;
        server.photoId = this.photoId;
        return server;
    }
}
