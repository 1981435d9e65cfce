package com.ralvivan;

/** Alarm thread slot of OnuManager2; nothing starts it. */
class AlarmTask extends Thread {
    void stopTask() {
        interrupt();
    }
}
