/*
 * Keeps two most-recently-used thumbnail caches for one account and turns thumbnail queries into
 * ThumbnailRequest objects. These go to the one shared ThumbnailCacheEngine, which sends only the
 * newest pending request. save drops the engine's pending request and empties both caches; clear
 * looks for a ThumbnailCache.bin file under the data store path.
 */
package com.lanberio.photo;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.util.Logger;
import com.lanberio.util.MruCache;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ThumbnailCache {
    private AccountSettings account = null;
    private ThumbnailCacheEngine engine;
    /**
     * Milliseconds; the engine holds back a request that follows the previous one more closely
     * than this.
     */
    private static long requestDelay = 500;
    private static int defaultRows = 3;
    private static String rowsStoreName = "TNROWS";
    private MruCache rowsCache;
    private static int defaultPages = 9;
    private static String pagesStoreName = "TNPAGES";
    private MruCache pagesCache;

    public ThumbnailCache(AccountSettings pAccount) {
        account = pAccount;
        // Each capacity is its default times cacheSizeFactor when that is non-negative, else the
        // default alone. A factor of 2 gives 6 rows and 18 pages; a factor of 0 gives 0.
        rowsCache = new MruCache(rowsStoreName, (AccountSettings.cacheSizeFactor >= 0) ? defaultRows * AccountSettings.cacheSizeFactor
            : defaultRows);
        pagesCache = new MruCache(pagesStoreName, (AccountSettings.cacheSizeFactor >= 0) ? defaultPages * AccountSettings.cacheSizeFactor
            : defaultPages);
        loadCache();
        engine = ThumbnailCacheEngine.getInstance();
    }

    protected final void submitRequest(int categoryId, int width, int height, int startPosition, int limit,
            ImageReceiver receiver, short iCacheID) {
        // iCacheID 1 selects the rows cache, 2 the pages cache; any other value passes no cache.
        MruCache mostRecentlyUsed = null;
        if (iCacheID == 1) {
            mostRecentlyUsed = rowsCache;
        } else if (iCacheID == 2) {
            mostRecentlyUsed = pagesCache;
        }

        // Replaces any request still pending in the engine.
        engine.submit(new ThumbnailRequest(account, account.loginManager.activeManager.proxySocket, categoryId, width, height, startPosition, limit,
            receiver, iCacheID, mostRecentlyUsed));
    }

    public static void clear() {
        Logger.trace("ThumbnailCache:clear: attempting to delete persistent thumbnail cache...");
        String connStr = DataStoreManager.getStorePath();
        // With no store path, nothing is opened.
        if (connStr != null) {
            connStr += "ThumbnailCache.bin";
            FileConnection fconn = null;
            try {
                fconn = (FileConnection) Connector.open(connStr);
                if (fconn.exists()) {
                    Logger.debug("about to delete " + connStr);
                }
            } catch (Throwable thr) {
                Logger.warning("ThumbnailCache:clear: ex=" + thr.getMessage());
            } finally {
                // The connection is closed even after an error, and a failing close is ignored.
                try {
                    if (fconn != null) fconn.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    public final void save() {
        Logger.trace("ThumbnailCache:save: attempting to persist thumbnail cache...");
        // Drops the request the engine has not yet sent, then empties both caches.
        engine.pendingRequest = null;
        rowsCache.clear();
        pagesCache.clear();
    }

    private static void loadCache() {
        Logger.trace("ThumbnailCache:load: attempting to load thumbnail cache...");
    }

    static long getRequestDelay() {
        return requestDelay;
    }
}
