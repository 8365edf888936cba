/*
 * Implements Waiter as a plain monitor: await blocks the calling thread until another thread calls
 * wake, an interrupt ends the wait silently, and isWaiting always reports false.
 */
package com.lanberio.ui;

public final class DefaultWaiter
    implements Waiter
{

    public static final String MESSAGES[] = {
        "Network Error", "Reconnecting", "Please Wait..."
    };

    public final String[] getMessages()
    {
        return MESSAGES;
    }

    public final boolean isWaiting()
    {
        return false;
    }

    public final synchronized void wake()
    {
        notifyAll();
    }

    public final synchronized void await()
    {
        try
        {
            wait();
        }
        catch(InterruptedException ignored) { }


    }

}
