package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.util.Logger;

/**
 * Polls the ONU's PPPoE WAN every pollInterval seconds from startTime on, and reports ONU_PPPOE_STATE
 * whenever its connection status changes.
 */
public class StatusPollTask extends Thread {
    private final OnuEventListener listener;
    private final int pollInterval;
    private final long startTime;
    private volatile boolean running = true;

    public StatusPollTask(OnuEventListener listener, int pollInterval, long startTime) {
        this.listener = listener;
        this.pollInterval = pollInterval;
        this.startTime = startTime;
    }

    public void stopTask() {
        running = false;
    }

    @Override
    public void run() {
        String last = null;
        long next = startTime + pollInterval * 1000L;
        while (running) {
            try {
                sleep(Math.max(0, next - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
            next += pollInterval * 1000L;
            try {
                BeanOnuWanInstance wan = DriverFactory.getService().findPppoeInstance();
                String status = wan == null ? null : wan.getConnectionStatus();
                if (running && (status == null ? last != null : !status.equals(last))) {
                    OnuBeans.PppoeStateInfo info = new OnuBeans.PppoeStateInfo();
                    info.wanIndex = wan == null ? null : wan.getIndex();
                    info.status = status;
                    listener.onStateChanged(OnuEventListener.OnuEvent.ONU_PPPOE_STATE, info);
                }
                last = status;
            } catch (Exception e) {
                Logger.e(StatusPollTask.class.getSimpleName(), e);
            }
        }
    }
}
