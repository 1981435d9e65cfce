package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.util.Map;

/**
 * Runs the vendor's keep-alive command every {@link #INTERVAL} ms. After {@link #MAX_MISSES} missed
 * answers in a row it reports ONU_HEART_STOP and ends.
 */
public abstract class KeepAliveTask extends Thread {
    static final long INTERVAL = 10000;
    static final int MAX_MISSES = 3;

    private final OnuEventListener listener;
    private final OnuCommandSession session;
    private final CommandBean command;
    private volatile boolean running = true;

    public KeepAliveTask(OnuEventListener listener, OnuCommandSession session, CommandBean command) {
        this.listener = listener;
        this.session = session;
        this.command = command;
    }

    /** Whether the reply shows the ONU answering. */
    protected abstract boolean answered(Map<String, Object> reply);

    public void stopTask() {
        running = false;
    }

    @Override
    public void run() {
        int misses = 0;
        while (running) {
            try {
                sleep(INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            boolean ok;
            try {
                ok = answered(session.execute(command, null));
            } catch (Exception e) {
                Logger.e(getClass().getSimpleName(), e);
                ok = false;
            }
            misses = ok ? 0 : misses + 1;
            if (running && misses >= MAX_MISSES) {
                listener.onStateChanged(OnuEventListener.OnuEvent.ONU_HEART_STOP, true);
                return;
            }
        }
    }
}
