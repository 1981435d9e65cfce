/*
 * Plain holder for a task outcome: a success flag, extra text and content, starting as false, ""
 * and null.
 */
package com.calbelix.mobileiq.task;

public class TaskResult {
    public boolean success = false;
    public String extra = "";
    public Object content = null;
}
