/*
 * Supplies a Waiter with fixed status text for the local media scan: await syncs ExternalCache
 * into the active data store, and wake asks that scan to stop.
 */
package com.lanberio.ui;

import com.lanberio.data.DataStoreManager;
import com.lanberio.mediastore.ExternalCache;

public final class ScanProvider implements Waiter {
    public static final String[] scanStages = { "Scanning", "local",
        "media files" };

    /**
     * Retrieve status message.
     *
     * @return Status.
     */
    public final String[] getMessages() {
        return scanStages;
    }

    public final boolean isWaiting() {
        // Always false, whatever state the scan is in.
        return false;
    }

    /**
     * Stop scanner thread.
     */
    public final void wake() {
        ExternalCache.requestStop();
    }

    /**
     * Wait for local scanner thread.
     */
    public final void await() {
        ExternalCache.syncDatabase(DataStoreManager.getActiveStore());
    }
}
