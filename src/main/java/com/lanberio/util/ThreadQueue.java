package com.lanberio.util;

import java.util.Vector;

/**
 * A single worker thread takes items in FIFO order and calls process outside the lock, so enqueue
 * never waits on processing.
 */
public abstract class ThreadQueue implements Runnable {

	private Vector items = new Vector();
	
	private boolean stopped = false;
	
	private int maxSize;
	
	public abstract void process(Object item);
	
	/**
	 * Starts the thread.
	 */
	public ThreadQueue(int maxSize) {
		
		this.maxSize = maxSize;
		Thread t = new Thread(this);
		// The worker starts here and waits until the first enqueue or stop.
		t.start();
	}

	/**
	 * Stops the thread.
	 */
	public final synchronized void stop() {
		
		stopped = true;
		notify();
	}

	/**
	 * Adds an item to the end of the queue and signals the thread.
	 */
	public final boolean enqueue(Object item) {
		
		synchronized (this) {
			// maxSize only triggers a warning. The item is still added, and enqueue always returns
			// true.
			if (items.size() > maxSize) {
				Logger.warning("ThreadQueue.addItem(): queue size is " + items.size());
			}
			
			items.addElement(item);
			notify();
			return true;
		}
	}

	/**
	 * Processes items off the queue.  If there are none, goes into a wait
	 * state.
	 */
	public void run() {
		
		while (!stopped) {
			Object item = null;
			synchronized (this) {
				while (items.size() == 0 && !stopped) {
					try {
						wait();
					}
					catch (Exception e) {
						Logger.warning("ThreadQueue.run(): wait ex=" + e);
					}
				}
				// Items still queued when stop is called are never processed.
				if (stopped) {
					return;
				}
				item = items.elementAt(0);
				items.removeElementAt(0);
			}
		
			process(item);
		}
	}
}
