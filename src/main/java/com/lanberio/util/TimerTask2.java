package com.lanberio.util;

/**
 * getTimerKey() is the TimerManager key, so tasks that return equal strings share one entry.
 * fire gets the currentTimeMillis value taken when it fired.
 */
public interface TimerTask2 {

	public abstract String getTimerKey();

	public abstract void fire(long now);

}
