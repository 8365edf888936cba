/*
 * Checks that TimerManager ends up with exactly one worker thread, counted by scanning every live
 * thread's stack for TimerManager.run. The first test re-registers a task after removing it. The
 * second registers the sound engine's buffer monitor after it was marked full and the user logged
 * out.
 */
package com.lanberio.util;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

import com.lanberio.Emulator;
import com.lanberio.Main;

public class TimerManagerTest {

    static final class Counter implements TimerTask2 {
        int fired;

        public String getTimerKey() {
            return "counter";
        }

        public void fire(long now) {
            fired++;
        }
    }

    static int timerThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(TimerManager.class.getName()) && e.getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void aTimerRegisteredAgainAfterAllWereRemovedRunsOnOneThread() throws Exception {
        Counter c = new Counter();
        TimerManager.register(c, 100);
        Thread.sleep(300);
        TimerManager.unregister(c);
        Thread.sleep(300);
        TimerManager.register(c, 100);
        // The counter is reset after registering, so only fires from the second registration
        // count.
        c.fired = 0;
        Thread.sleep(500);
        assertTrue(c.fired > 0);
        assertEquals(1, timerThreads());
    }

    @Test
    public void aFullStreamBufferWokenAfterALogoutLeavesTheTimerRunning() throws Exception {
        Main app = Emulator.start();
        TimerTask2 monitor = (TimerTask2) Emulator.get(app.soundEngine, "bufferMonitor");
        Method setBufferFull = monitor.getClass().getMethod("setBufferFull", boolean.class, int.class);
        // The monitor's class is reached by reflection, so setAccessible lets the call go through
        // even if that class is not public.
        setBufferFull.setAccessible(true);
        // Marks the stream buffer full before logout, the state named in the test.
        setBufferFull.invoke(monitor, true, 1);
        app.loginManager.logout();
        TimerManager.register(monitor, 100);
        Thread.sleep(500);
        assertEquals(1, timerThreads());
    }
}
