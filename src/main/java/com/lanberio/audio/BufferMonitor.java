package com.lanberio.audio;

import com.lanberio.account.AccountSettings;
import com.lanberio.net.NetManager;
import com.lanberio.util.Logger;
import com.lanberio.util.TimerManager;
import com.lanberio.util.TimerTask2;

/**
 * Watches the full flag set through setBufferFull and, on a timer, pauses playback while full,
 * resumes it once cleared, and forces an async frame parse when the engine is idle.
 */
final class BufferMonitor implements TimerTask2
{
    private AccountSettings account = null;

    private boolean full = false;
    private boolean overrideActive = false;
    private int bufferLevel = 0;
    private long lastCheckTime = 0;
    private long lastForceTime = 0;

    private int instanceId = 0;
    private static int nextInstanceId = 1;


    public BufferMonitor(AccountSettings account)
    {
        this.account = account;
        // Each instance takes the next number, so every monitor gets a distinct task key.
        this.instanceId = nextInstanceId++;
    }

    /**
     * Key of the form "bufmon1", "bufmon2", built from instanceId.
     */
    public final String getTimerKey()
    {
        return "bufmon" + instanceId;
    }

    /**
     * Clears all state, then re-registers the 1000 ms wakeup that drives fire().
     */
    public final synchronized void reset()
    {
        full = overrideActive = false;
        bufferLevel = 0;
        lastCheckTime = 0;

        // register wakeup to monitor buffer
        TimerManager.register(this, 1000);
    }

    public final synchronized void cancelWakeup()
    {
        // remove wakeup
        TimerManager.unregister(this);
    }

    public final synchronized boolean isOverLimit(int size)
    {
        // While an override is forced, nothing is accepted until setBufferFull changes state.
        if (overrideActive)
            return false;

        int limit = account.config.maxEngineCount;

        // When full, the level recorded by setBufferFull replaces the configured limit.
        if (full)
            limit = bufferLevel;

        if (size >= limit)
            return true;

        return false;
    }

    public final synchronized void setBufferFull(boolean full,
        int bufferLevel)
    {
        // Acts only on a change of state; repeated calls with the same flag change nothing, not
        // even the override.
        if (this.full == full)
            return;

        this.full = full;
        overrideActive = false;

        if (full)
        {
            Logger.warning("BufferMonitor.setBufferFull(): buffer is now FULL.");
            this.bufferLevel = bufferLevel;
        }
        else
        {
            Logger.warning("BufferMonitor.setBufferFull(): buffer is now READY.");
            this.bufferLevel = 0;
        }
    }

    public final synchronized boolean isBufferFull()
    {
        return full;
    }

    /**
     * While full, playback is paused on the first wakeup and then at most every 30 s. After a
     * logout no net manager is active, and receiving is left alone.
     */
    public final synchronized void fire(long time)
    {
        NetManager manager = account.loginManager.activeManager;

        if (full)
        {
            if (lastCheckTime == 0 || time - lastCheckTime >= 30000L)
            {
                if (manager != null)
                    manager.pauseReceive();
                lastCheckTime = time;
            }

            // If the engine has no busy player, frame parsing is restarted on a new thread at most
            // every 5 s, and isOverLimit refuses while that override is active.
            if (!account.soundEngine.hasBusyPlayer() && time - lastForceTime >= 5000L)
            {
                Logger.warning("BufferMonitor.onWakeup(): buffer is FULL while sound engine is NOT BUSY, forcing buffer OVERRIDE!");

                // run garbage collection
                System.gc();

                overrideActive = true;
                account.soundEngine.frameBuffer.startAsync();
                lastForceTime = time;
            }
        }
        else if (lastCheckTime != 0)
        {
            if (manager != null)
                manager.resumeReceive();
            lastCheckTime = 0;
        }
    }
}
