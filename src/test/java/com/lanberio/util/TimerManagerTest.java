package com.lanberio.util;

import static org.junit.Assert.*;

import org.junit.Test;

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
        c.fired = 0;
        Thread.sleep(500);
        assertTrue(c.fired > 0);
        assertEquals(1, timerThreads());
    }
}
