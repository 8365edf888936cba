/*
 * Downloads the song queue one item at a time, using only static state. start resets the counters
 * and calls startNext, which credits the finished item, advances the index and starts a worker
 * thread that sends a LoadSongRequest for the next entry over the active proxy socket.
 * updateProgress updates the current item and sends event 1 to the form. Reaching the end of the
 * queue, or a cancel, clears the queue and sends event 2. finish sets the cancelled flag, aborts
 * the pending request on failure and, on success, returns to the main menu.
 */
package com.lanberio.net;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.PlaylistQueue.MediaItem;
import com.lanberio.data.PlaylistLoader;
import com.lanberio.data.SongInfo;
import com.lanberio.ui.DownloadQueueForm;

public final class DownloadManager {
    /**
     * -1 means no item has started yet, so the first startNext credits nothing and moves to index
     * 0.
     */
    static private int       currentIndex = -1;
    static private MediaItem currentItem = null;
    /**
     * Sum of estimatedSize over the items finished since start.
     */
    private static int       completedBytes = 0;
    
    private static boolean           cancelled = false;
    private static DownloadQueueForm listener = null;
    
    private static LoadSongRequest currentRequest = null;
    
    public static void start(final AccountSettings settings)
    {
        currentIndex = -1;
        completedBytes = 0;
        cancelled = false;
       
        startNext(settings);
    }

    /**
     * Synchronized with finish on the class, so a cancel runs either wholly before the cancelled
     * check, and nothing is sent, or wholly after currentRequest is stored, and that request is
     * cancelled.
     */
    private static synchronized void loadItem(AccountSettings settings) 
    {
        // a cancel that came before this worker ran leaves nothing to load
        if (cancelled) {
            return;
        }
        // startNext checks the index against the queue size before it starts the worker that runs
        // this.
        currentItem = (MediaItem) PlaylistLoader.songQueue.getEntry(currentIndex);
        SongInfo song = currentItem.song;
        currentRequest = new LoadSongRequest(settings, settings.loginManager.activeManager, song);
        settings.loginManager.activeManager.proxySocket.send(currentRequest);
    }

    private static void startWorker(final AccountSettings settings) 
    {
        Thread worker = new Thread(new Runnable() {
            public final void run() {
                loadItem(settings);
            }
        });

        worker.start();
    }

    public static void startNext(AccountSettings settings) 
    {    
        currentRequest = null;
        if (currentIndex >= 0) {
    		// The item that just ended counts as fully done: its estimated size is added, it shows
    		// 100 percent and it is flagged removed.
    		completedBytes += currentItem.estimatedSize;
            currentItem.percent = 100;
            currentItem.removed = true;
        }

        currentIndex++;
        // A cancel also ends the loop here, even if items remain in the queue.
        if (currentIndex >= PlaylistLoader.songQueue.size() || cancelled) {
            if (listener != null) {
            PlaylistLoader.songQueue.clear();    
            listener.onDownloadEvent(2, 0);
        }
            return;
        } 
        if (listener != null) {
            listener.onDownloadEvent(1, currentIndex);
        }
        startWorker(settings);
    }
    
    public static void updateProgress(int bytesReceived)
    {
        // Example: an estimate of 2,000,000 and 500,000 bytes received give 25. The long product
        // keeps 100 * bytes from overflowing an int once more than about 21 MB has arrived.
        currentItem.percent = (currentItem.estimatedSize > 0) ? (int) (100L * bytesReceived / currentItem.estimatedSize) : 0;        
        currentItem.extra = bytesReceived;
        
        if (listener != null) {
            listener.onDownloadEvent(1, currentIndex);
        }
    }

    public static void setListener(DownloadQueueForm listener) {
        DownloadManager.listener = listener;
    }

    public static void cancel(AccountSettings settings)
    {
        finish(false);
    }

    public static synchronized void finish(boolean success)
    {
        cancelled = true;
        // On success the request is not cancelled; only the flag is set, so no further item
        // starts.
        if (!success && currentRequest != null) {
            currentRequest.cancel(true);
            currentRequest = null;
        }
        if (listener != null) {
            if (!success)
            PlaylistLoader.songQueue.clear();
            listener.onDownloadEvent(2, 0);
            if (success)
                Navigator.showMainMenu();
        }
    }
}
