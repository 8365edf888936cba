package com.lanberio.video;

import com.lanberio.util.Logger;

import java.util.Vector;

/**
 * One background thread sends queries one at a time. At most one query waits, because each new
 * request replaces the queue.
 */
final class ThumbnailCacheEngine implements Runnable {
	private Thread thread = null;
	private boolean running;
	private boolean delayed = false;
	private ThumbnailQuery current;

	private Vector queue = new Vector();

	ThumbnailCacheEngine(ThumbnailCache cache) {
		thread = new Thread(this, "VideoThumbCacheEngine");
		this.running = true;
		thread.start();
	}

	public final void run() {
		Logger.debug("VideoThumbnailCacheEngine:VideoThumbnailCacheEngine: started");

		// The flag is checked once per pass, so stopping takes effect after the current sleep, up
		// to the request delay.
		while (running) {
			long idleTime = 0;

			if (queue.size() > 0) {
				// peek at the request at front of queue
				current = (ThumbnailQuery) queue.elementAt(0);

				// if we are in bDelay (Request Delay) mode, make sure the request waited long enough
				long waited = System.currentTimeMillis() - current.startTime;
				// In delay mode a query is sent only after it has waited the request delay, e.g.
				// 200 ms waited sleeps the remaining 550 ms.
				if (delayed && waited < ThumbnailCache.getRequestDelay()) {
					idleTime = ThumbnailCache.getRequestDelay() - waited;
				} else {
					Logger.debug("VideoThumbnailCacheEngine:VideoThumbnailCacheEngine: time to send VTHRequest, bDelay=" + delayed + ". Was waiting " + waited + " mls ");

					// pop it from queue and send it
					queue.removeElement(current);
					current.fetch();

					// turn on delay mode
					delayed = true;
				}
			}

			try {
				// After a send, or with an empty queue, it sleeps the full delay.
				if (idleTime == 0) idleTime = ThumbnailCache.getRequestDelay();
				Thread.sleep(idleTime);
			} catch (InterruptedException e) {
			}
		}

		Logger.debug("VideoThumbnailCacheEngine:VideoThumbnailCacheEngine: stopped");
	}

	/**
	 * Only the newest page request is kept.
	 */
	void addRequest(ThumbnailQuery query) {
		// clear the request queue & current to indicate there was request for other page
		if (queue.size() > 0) queue.removeAllElements();

		if (current != null) {
			current.detach();

			// since queue was empty, this request is next
			delayed = (query.startTime - current.startTime) < ThumbnailCache.getRequestDelay();
		} else {
			// no request sent yet; delay the first one
			delayed = true;
		}

		// add request to queue
		queue.addElement(query);

		// log only while the engine thread is running
		if (!thread.isAlive()) return;

		Logger.debug("VideoThumbnailCacheEngine:VideoThumbnailCacheEngine: new VThumbnail request: bDelay=" + delayed);
	}

	/**
	 * Only clears the flag and does not interrupt the thread. A thread that is not alive is left
	 * as is.
	 */
	void stop() {
		if (!thread.isAlive()) return;

		running = false;
		return;
	}
}
