/*
 * Contract for an object that can block a thread with await and release it with wake, and that
 * exposes a set of messages and a waiting flag.
 */
package com.lanberio.ui;

public interface Waiter {

    public String[] getMessages();

    public boolean isWaiting();

    public void wake();

    public void await();    
}
