package com.calbelix.util;

/**
 * A one-shot gate: await() blocks until release() or the timeout (0 waits without limit);
 * waitInterval() sleeps one timeout unless the timer was stopped.
 */
public class CountdownTimer {
    private long timeout;
    private boolean released;

    public CountdownTimer() {
        this(0);
    }

    public CountdownTimer(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    public synchronized void setTimeout(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    public synchronized void await() {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!released) {
                if (timeout <= 0) {
                    wait();
                } else {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) break;
                    wait(left);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void release() {
        released = true;
        notifyAll();
    }

    public void start() {
        await();
    }

    public void stop() {
        release();
    }

    /**
     * Sleeps for one timeout; returns at once once stopped.
     */
    public synchronized void waitInterval() {
        if (released) return;
        try {
            wait(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
