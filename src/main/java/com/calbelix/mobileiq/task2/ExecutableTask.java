/*
 * Adapts any ResultSource to the Task interface without doing I/O itself: execute returns whatever
 * the source's getResult builds. The task name defaults to the runtime class name unless a
 * non-empty name is given.
 */
package com.calbelix.mobileiq.task2;

import android.os.Bundle;

import com.calbelix.mobileiq.task.Task;

public class ExecutableTask implements Task {

    private static final String TAG = "ExecutableTask";

    private String taskName;
    private ResultSource request;

    public ExecutableTask() {
        taskName = getClass().getName();
    }

    public ExecutableTask(ResultSource request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public ExecutableTask(ResultSource request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {
        // A source must be set through a constructor or setRequest before execute, since request
        // is dereferenced here.
        return request.getResult();
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(ResultSource request) {
        this.request = request;
    }

    /**
     * Single-method source of the task's result bundle, implemented for example by
     * VideoFrameRequest.
     */
    public interface ResultSource {
        Bundle getResult();
    }
}
