package com.lanberio.net;

/**
 * The proxy socket's housekeeping thread: it wakes the socket's idle and receive checks until
 * stopped.
 */
interface ProxyMonitor extends Runnable {

    /**
     * Ends the housekeeping loop at its next wakeup.
     */
    public void stop();
}
