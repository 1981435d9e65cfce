package com.ralvivan;

/** Monitor thread slot of OnuManager2; OnuManager2 only stops it. */
class MonitorTask extends Thread {
    void stopTask() {
        interrupt();
    }
}
