package com.zenritor.network.sdk.quality;

import com.zenritor.network.sdk.bean.TestPosition;

/**
 * A measurement that fills its part of the position when run.
 */
public abstract class Detector implements Runnable {
    protected TestPosition testPosition;
    private volatile boolean testCompleted;

    public Detector(TestPosition testPosition) {
        this.testPosition = testPosition;
    }

    public void setTestCompleted(boolean testCompleted) {
        this.testCompleted = testCompleted;
    }
}
