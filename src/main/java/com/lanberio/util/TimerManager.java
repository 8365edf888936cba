/*
 * Calls registered TimerTask2 tasks periodically from one background thread. register and
 * unregister change the static table of TimerEntry objects and notify that thread; run snapshots
 * the table, fires each entry whose interval has elapsed without holding the lock, then waits half
 * the shortest interval or until notified. The thread exits when the table is empty, and the next
 * register starts a new one; stop wakes it to exit and clears the table.
 */
package com.lanberio.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One shared thread fires every registered TimerTask2, keyed by its getTimerKey() string. All
 * state is static and guarded by the instance monitor.
 */
public final class TimerManager implements Runnable {
	
	static private TimerManager instance = new TimerManager();
	static private Hashtable timers = new Hashtable();
    /**
     * Once stop sets this to false, no method here sets it back to true.
     */
    static private boolean running = true;

    /**
     * Non-null while a timer thread is active; run sets it to null under the lock before exiting
     * on an empty table, which is what lets register start a replacement.
     */
    static private Thread thread = null;        

    public static void stop() {
    	running = false;
    	synchronized (instance) {
			try {
				if (thread != null) {
					instance.notify();
				}
			}
			catch (Exception e) {}
		}
    	timers.clear();
    }
    
	/**
	 * Registering a key that is already present keeps its entry and only changes the interval. A
	 * thread is started when no timer thread runs. Otherwise the waiting thread is woken to
	 * recompute its sleep.
	 */
	public static boolean register(TimerTask2 task, int interval) {
        synchronized (instance) {
			TimerEntry entry = null;
			boolean shouldStartThread = (thread == null);
			if (timers.containsKey(task.getTimerKey())) {
				// An existing entry keeps its lastFired time and the task object first registered
				// under this key; only the interval is replaced.
				entry = (TimerEntry)timers.get(task.getTimerKey());
			}
			else {
				entry = new TimerEntry();
				entry.timer = task;
				timers.put(task.getTimerKey(), entry);
			}
			entry.interval = interval;
			
			if (shouldStartThread) {
				Logger.verbose("TimerManager.register(): timer currently idle, starting timer thread.");
				
				thread = new Thread(instance);
		        thread.start();				
			}
			else {
				instance.notify();
			}
        }
        
		return true;
	}

	
	public static boolean unregister(TimerTask2 task) {
        synchronized (instance) {
			if (!timers.containsKey(task.getTimerKey())) {
				Logger.warning("TimerManager.unregister(): key not found! key=" + task.getTimerKey());
				return false;
			}
            timers.remove(task.getTimerKey());
            instance.notify();
        }
		return true;
	}


	/**
	 * Called with the instance lock held; the copy lets run iterate without the lock while the
	 * table changes. The TimerEntry objects are shared, not copied, so a new interval still
	 * reaches them.
	 */
	private static Hashtable snapshot() {
		Hashtable copy = new Hashtable();

		if (timers.size() == 0) {
			return copy;
		}
		
		for (Enumeration e = timers.keys(); e.hasMoreElements();) { 
			String key = (String)e.nextElement();
			copy.put(key, timers.get(key));
		}
		return copy;
	}
	
	public final void run() {
        try {
            int sleepInterval = 0;
            while (running) {
                Hashtable copy = null;
                synchronized (instance) {
                	if ((copy = snapshot()).size() == 0) {
                		Logger.verbose("TimerManager.run(): no timers scheduled, exiting timer thread.");
                		// the next register starts a new thread
                		thread = null;
                		break;
                	}
                }
                // Tasks fire outside the lock, so a task's fire can call register or unregister
                // without waiting on this thread.
                for (Enumeration e = copy.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    TimerEntry entry = (TimerEntry) copy.get(key);
                    long now = System.currentTimeMillis();
                    // Example: lastFired 1000, now 1400, interval 500 gives 400, below 500, so the
                    // entry is skipped until now reaches 1500.
                    if ((now - entry.lastFired) < entry.interval) {
                        continue;
                    }
                    entry.lastFired = now;
                    entry.timer.fire(now);
                }
                
                synchronized (instance) {
					copy = snapshot();
					int shortestInterval = 0;
	                for (Enumeration e = copy.keys(); e.hasMoreElements();) {
	                    String key = (String) e.nextElement();
	                    TimerEntry entry = (TimerEntry) copy.get(key);
	                    // Keeps the smallest half-interval: intervals 1000 and 300 give 500, then
	                    // 150, so the thread sleeps 150 ms and checks each timer about twice per
	                    // shortest interval.
	                    if (shortestInterval != 0 && entry.interval / 2 >= shortestInterval) {
	                    	continue;
	                    }
	                    shortestInterval = entry.interval / 2;
	                }
	                
	                if (!running) {
            			Logger.verbose("TimerManager.run(): not running, exiting.");
	                	break;
	                }
	                
	                if (shortestInterval != sleepInterval) {
	                	Logger.verbose("TimerManager.run(): sleep interval changing from " + sleepInterval + "ms to " + shortestInterval + "ms");
	                	sleepInterval = shortestInterval;
	                }
	                try {
	                    // register, unregister and stop notify the monitor to cut this wait short;
	                    // a wait of 0 lasts until such a notify.
	                    instance.wait(sleepInterval);
	                }
	                catch (java.lang.InterruptedException e) {
	                }
	                catch (Exception e) {
					}
                }
            } 
        }
        catch (Exception e) {
        	// An exception thrown by a task's fire reaches here and ends the thread's loop.
        	Logger.error("TimerManager.run(): ex=" + e);
      	    e.printStackTrace();
        }
	}
}
