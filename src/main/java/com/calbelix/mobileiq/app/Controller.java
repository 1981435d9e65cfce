/*
 * Two-method contract for components that can be started and stopped.
 */
package com.calbelix.mobileiq.app;

public interface Controller {
    public void start();
    public void stop();
}
