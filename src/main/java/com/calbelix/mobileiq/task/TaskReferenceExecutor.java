/*
 * Runs batches of tasks for TaskManagerImpl.runTasks, and also offers single asynchronous and
 * synchronous runs. A batch submits each task together with its JSON entry, shuts the pool down,
 * and polls once a second on the calling thread until the pool terminates. It then passes the
 * collected ReferenceResult list to the batch callback. Every batch shuts the pool down, so
 * setExecutor must supply a new one before the next batch or asynchronous run. Results are logged
 * without their token entry.
 */
package com.calbelix.mobileiq.task;

import android.os.Bundle;

import com.calbelix.common.Releasable;
import com.calbelix.mobileiq.speedtest.result.ReferenceResult;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Same flow as TaskExecutor, except the result list is cleared around each batch instead of
 * being replaced.
 */
class TaskReferenceExecutor implements Releasable {
    private static final String TAG = "TaskReferenceExecutor";
    /**
     * One list serves every batch. Synchronized because pool threads add to it at the same time.
     */
    List<ReferenceResult> taskResults = Collections.synchronizedList(new ArrayList<ReferenceResult>());
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    @Override
    public void close() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // With the field null, setExecutor has to be called before the next use.
        executor = null;
    }

    void setExecutor(ExecutorService executor) {
        close();
        // The old pool was shut down by close; the new pool is kept as given.
        this.executor = executor;
    }

    void execute(Task task, Task.TaskCallback callback) {
        Runnable runnable = createRunnable(task, callback);
        executor.execute(runnable);
    }

    void executeAll(List<Task> tasks, Task.TasksCallback callback, JSONArray taskJsons) {
        // Emptied before submitting so leftovers from an interrupted earlier batch don't mix in.
        taskResults.clear();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            // Task i gets entry i of taskJsons, which must not be null; a missing or non-object
            // entry becomes null.
            Runnable runnable = createCollectingRunnable(task, taskJsons.optJSONObject(i));
            executor.execute(runnable);
        }

        // Queued tasks still run; termination after this marks the end of the batch.
        executor.shutdown();

        boolean allTaskCompleted = true;
        while (allTaskCompleted) {
            // A non-null callback is required; it runs on the caller's thread.
            if (executor.isTerminated()) {
                callback.onTasksComplete(taskResults);
                // The callback got this very list, so it must copy the results if it keeps them
                // after returning.
                taskResults.clear();
                allTaskCompleted = false;
                continue;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interrupts are printed and polling continues.
                e.printStackTrace();
            }
        }
    }

    void executeSync(Task task, Task.TaskCallback callback) {
        Runnable runnable = createRunnable(task, callback);

        // Everything, including the callback, runs on the calling thread.
        runnable.run();
    }

    // Copy of a task result without the token, used for log output.
    private static Bundle withoutToken(Bundle result) {
        if (result == null) {
            return null;
        }
        // Only the logged copy loses the token; the callback still receives it.
        Bundle copy = new Bundle(result);
        copy.remove(Task.KEY_TOKEN);
        return copy;
    }

    private Runnable createRunnable(final Task task, final Task.TaskCallback callback) {
        Logger.debug(TAG, "Prepare task: " + task.getClass().getName());
        return new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Executing task: " + task.getClass().getName());
                Bundle result = task.execute();
                Logger.debug(TAG, "Executed task: " + task.getClass().getName());
                Logger.debug(TAG, "Task result: ");
                Logger.info(TAG, CommonUtils2.bundleToJson(withoutToken(result)));
                // With a null callback the result is only logged.
                if (callback != null) {
                    callback.onTaskComplete(task, result);
                }
            }
        };
    }

    private Runnable createCollectingRunnable(final Task task, final JSONObject jsonObject) {
        Logger.debug(TAG, "Prepare task: " + task.getClass().getName());
        return new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Executing task: " + task.getClass().getName());
                Bundle result = task.execute();
                Logger.debug(TAG, "Executed task: " + task.getClass().getName());
                Logger.debug(TAG, "Task result: ");
                Logger.info(TAG, CommonUtils2.bundleToJson(withoutToken(result)));

                ReferenceResult testResult = new ReferenceResult();
                testResult.setAgent(task);
                testResult.setExtras(result);
                testResult.setJson(jsonObject);
                // Appended in finishing order, each paired with its own JSON entry.
                taskResults.add(testResult);
            }
        };
    }
}
