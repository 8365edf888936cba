/*
 * Keeps video thumbnails in an in-memory MRU cache and hands page requests to a background engine
 * thread, which paces them with the 750 ms delay read through getRequestDelay. Nothing is
 * persisted: load only logs, and save stops the engine and empties the cache.
 */
package com.lanberio.video;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;
import com.lanberio.util.MruCache;

import java.util.Vector;

/**
 * Video Thumbnails Cache
 * <P> Maintains Video Thumbnail Cache in memory only
 *
 */
public final class ThumbnailCache {
	private ThumbnailCacheEngine engine;
	private MruCache cache;
	private static int maxEntries = 9;
	private static long requestDelay = 750;
	private static String cacheId = "VTHPAGES";

	public ThumbnailCache(AccountSettings settings) {
		// Capacity is cacheSizeFactor times 9 entries, so a factor of 2 allows 18 entries; a
		// negative factor falls back to 9.
		cache = new MruCache(cacheId, (AccountSettings.cacheSizeFactor >= 0) ? AccountSettings.cacheSizeFactor * maxEntries : maxEntries);

		load();

		engine = new ThumbnailCacheEngine(this);
	}

	// enqueues thumbnail query for processing
	protected final void enqueue(ThumbnailListener listener, Vector videos, int offset, int count, int thumbWidth, int thumbHeight) {
		engine.addRequest(new ThumbnailQuery(cache, listener, videos, offset, count, thumbWidth, thumbHeight));
	}

	public final void save() {
		engine.stop();
		Logger.trace("VideoThumbnailCache:save: persisting video thumbnail cache...");

		// clear cache (no persistence)
		cache.clear();
	}

	private static void load() {
		Logger.trace("VideoThumbnailCache:load: loading video thumbnail cache...");
		return;
	}

	static long getRequestDelay() {
		return requestDelay;
	}
}
