package com.lanberio.util;

/**
 * Schedule state for one task. interval is in ms, and lastFired is a currentTimeMillis value that
 * starts at creation time.
 */
final class TimerEntry {
	public int interval = 0;
    private long lastFired = 0L;
    private TimerTask2 timer = null;

    public TimerEntry(TimerManager mgr) {
        lastFired = System.currentTimeMillis();
    }

    static TimerTask2 setTimer(TimerEntry e, TimerTask2 t) {
    	return e.timer = t;
    }
    
    static long getLastFired(TimerEntry e) {
    	return e.lastFired;
    }
    
    static long setLastFired(TimerEntry e, long v) {
    	return e.lastFired = v;
    }
    
    static TimerTask2 getTimer(TimerEntry e) {
    	return e.timer;
    }    
}
