/*
 * Per-task timer state; first fire comes one interval after creation.
 */
package com.lanberio.util;

final class TimerEntry {
	public int interval = 0;
    long lastFired = 0L;
    TimerTask2 timer = null;

    public TimerEntry() {
        lastFired = System.currentTimeMillis();
    }
}
