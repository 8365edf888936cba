/*
 * Keeps one in-flight photo request and an MRU cache of earlier requests for the photo screens.
 * getPhoto() builds a PhotoRequest and seeds it from a cached request with the same key. It then
 * either drops the new request as a duplicate of the pending one, or cancels the pending request
 * and makes the new one pending before calling ensureReady(). save() forgets the pending request
 * and empties the cache.
 */
package com.lanberio.photo;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.util.Logger;
import com.lanberio.util.MruCache;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PhotoCache {
    PhotoRequest pendingRequest = null;
    private static int defaultVersion = 1;
    private AccountSettings app = null;
    private MruCache cache;

    public PhotoCache(AccountSettings app) {
        this.app = app;
        // A negative AccountSettings.cacheVersion falls back to version 1.
        this.cache = new MruCache("PHOTOS", AccountSettings.cacheVersion >= 0?AccountSettings.cacheVersion:defaultVersion);
        load();
    }

    protected final void getPhoto(int photoId, int categoryId, int width, int height, ImageReceiver receiver) {
        Logger.debug("PhotoCache:getPhoto: ------>>> catId=" + categoryId + "; id=" + photoId);
        PhotoRequest request = new PhotoRequest(this.app, this.app.loginManager.activeManager.proxySocket, photoId, categoryId, width, height, receiver, this.cache);
        PhotoRequest persistedRequest;
        if((persistedRequest = (PhotoRequest)this.cache.get(request.getCacheKey())) != null) {
            Logger.debug("PhotoCache:getPhoto: above key found in the photo cache " + persistedRequest);
            // Lookahead defaults to 1; a PhotoViewer receiver supplies its current browsing
            // direction instead.
            int lookahead = 1;
            if(receiver != null && receiver instanceof PhotoViewer) {
                lookahead = ((PhotoViewer)receiver).direction;
            }

            // A cache hit still goes on to the pending-request logic below, so the seeded request
            // can still be dropped as a duplicate or made pending and readied.
            request.publish(persistedRequest);
            request.setLookahead(lookahead, persistedRequest.contextPrev, persistedRequest.contextNext);
        }

        if(this.pendingRequest != null) {
            // Same category and photo as the pending request: the pending one is kept with its
            // lookahead zeroed, and the request just built is discarded.
            if(this.pendingRequest.categoryId == request.categoryId && this.pendingRequest.photoId == request.photoId) {
                this.pendingRequest.lookahead = 0;
                Logger.debug("PhotoCache:getPhoto: duplicate request - IGNORE!");
                return;
            }

            // A different photo cancels the pending request before replacing it, so at most one
            // request is pending at a time.
            this.pendingRequest.markCompleted();
            this.pendingRequest = null;
        }

        this.pendingRequest = request;
        this.pendingRequest.ensureReady();
    }

    public static void clearPersisted() {
        Logger.trace("PhotoCache:clear: attempting to delete persistent photo cache...");
        String storePath;
        // Without a store path nothing is opened.
        if((storePath = DataStoreManager.getStorePath()) != null) {
            String filename = storePath + "PhotoCache.bin";
            FileConnection connection = null;

            try {
                connection = (FileConnection)Connector.open(filename);
                if(connection.exists()) {
                    Logger.debug("about to delete " + filename);
                }
            } catch (Throwable e) {
                Logger.warning("PhotoCache:clear: ex=" + e.getMessage());
            } finally {
                // Errors from close() are swallowed so the cleanup step cannot propagate an
                // exception.
                try {
                    if(connection != null) {
                        connection.close();
                    }
                } catch (Throwable e) {
                    ;
                }

            }

        }
    }

    public final void save() {
        Logger.trace("PhotoCache:save: attempting to persist photo cache...");
        // The pending reference is dropped without calling markCompleted() on it, then the
        // in-memory MRU cache is emptied.
        this.pendingRequest = null;
        this.cache.clear();
    }

    private static void load() {
        Logger.trace("PhotoCache:load: attempting to load photo cache...");
    }

}
