/*
 * Model contract that adds a single no-argument start call to ModelBase.
 */
package com.calbelix.mobileiq.app.contract;

public interface SimpleModel extends ModelBase {
    public void start();
}
