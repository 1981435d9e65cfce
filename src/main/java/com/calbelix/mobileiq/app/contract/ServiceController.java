/*
 * Model contract that adds start and stop calls to ModelBase.
 */
package com.calbelix.mobileiq.app.contract;

public interface ServiceController extends ModelBase {
    public void start();
    public void stop();
}
