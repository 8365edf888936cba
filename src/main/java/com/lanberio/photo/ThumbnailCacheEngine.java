/*
 * Runs one background thread that sends thumbnail requests, keeping only the newest pending one.
 * submit swaps in a new request, marks the old one completed and wakes the thread. The thread
 * sends a request at once unless it followed its predecessor within the request delay; in that
 * case it waits until the request is that old. Both sides run under the instance lock, and the
 * thread rests in wait between requests.
 */
package com.lanberio.photo;

import com.lanberio.util.Logger;

final class ThumbnailCacheEngine implements Runnable {
    private static ThumbnailCacheEngine instance = null;
    private Thread thread = null;
    private boolean running;
    ThumbnailRequest pendingRequest = null;
    private boolean delayed = false;

    private ThumbnailCacheEngine() {
        thread = new Thread(this, "ThumbnailCacheEngine");
        running = true;
        thread.start();
    }

    /**
     * Created on first use; the constructor starts the thread, so all callers share one thread.
     */
    public static synchronized ThumbnailCacheEngine getInstance() {
        if (instance == null) {
            instance = new ThumbnailCacheEngine();
        }

        return instance;
    }

    public final void run() {
        Logger.debug("ThumbnailCacheEngine:ThumbnailCacheEngine: started");
        long nextDelay;
        for (; running;) {
            synchronized (this) {
                nextDelay = 0;
                // With no request, or a cancelled one, nextDelay stays 0 and wait blocks until
                // submit notifies. Example: a delayed request created at t=1300 and seen at t=1400
                // has waited 100 ms, so the thread waits 400 ms more.
                if ((pendingRequest != null) && !pendingRequest.cancelled) {
                    long waitTime = System.currentTimeMillis() - pendingRequest.createdTime;
                    if (delayed && (waitTime < ThumbnailCache.getRequestDelay())) {
                        nextDelay = ThumbnailCache.getRequestDelay() - waitTime;
                    } else {
                        Logger.debug("ThumbnailCacheEngine:ThumbnailCacheEngine: Time to send TNRequest, bDelay=" + delayed
                            + "; req.nSeq=" + pendingRequest.id + ". Was waiting " + waitTime + " mls ");
                        pendingRequest.fulfill();
                        delayed = true;
                    }
                }

                try {
                    Logger.debug("ThumbnailCacheEngine:ThumbnailCacheEngine: about to wait " + nextDelay + " mls");
                    wait(nextDelay);
                } catch (InterruptedException ex) {
                }
            }
        }

        Logger.debug("ThumbnailCacheEngine:ThumbnailCacheEngine: stopped");
    }

    public final synchronized void submit(ThumbnailRequest request) {
        if (pendingRequest != null) {
            pendingRequest.markCompleted();
            // Example: previous request created at t=1000, new one at t=1300. Since 300 < 500, the
            // new request is held until t=1800, so a burst of submissions collapses to the last
            // one.
            delayed = (request.createdTime - pendingRequest.createdTime) < ThumbnailCache.getRequestDelay();
            pendingRequest = null;
        } else {
            delayed = false;
        }

        pendingRequest = request;
        // If the thread is not alive, no notify is sent and the request simply stays pending.
        if (thread.isAlive()) {
            Logger.debug("ThumbnailCacheEngine:ThumbnailCacheEngine: new thumbnail request: bDelay=" + delayed
                + ", req.nSeq=" + pendingRequest.id);
            notify();
        }
    }
}
