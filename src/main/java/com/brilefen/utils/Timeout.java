package com.brilefen.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Interrupts the thread that made it once millis have passed, unless cancel() comes first. After
 * cancel() returns, no interrupt is delivered.
 */
public class Timeout {
    private final TimerTask task;
    private boolean cancelled;

    public Timeout(Timer timer, long millis) {
        final Thread thread = Thread.currentThread();
        task = new TimerTask() {
            @Override
            public void run() {
                synchronized (Timeout.this) {
                    if (!cancelled)
                        thread.interrupt();
                }
            }
        };
        timer.schedule(task, millis);
    }

    public synchronized void cancel() {
        cancelled = true;
        task.cancel();
    }
}
