/*
 * Delegates each call to one of three parts it creates: the session config, a TaskExecutor for
 * single tasks and a TaskReferenceExecutor for batches.
 */
package com.calbelix.mobileiq.task;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

public class TaskManagerImpl implements TaskManager {
    /**
     * Lives as long as this manager; after close, getInstance gives a manager with an empty
     * session config.
     */
    private ServerSessionConfig sessionConfig = new ServerSessionConfig();
    private TaskExecutor taskExecutor = new TaskExecutor();
    private TaskReferenceExecutor referenceExecutor = new TaskReferenceExecutor();

    @Override
    public void close() {
        // Only the single-task executor is shut down here; the next getInstance builds a new
        // manager.
        taskExecutor.close();
        TaskManagerFactory.reset();
    }

    TaskManagerImpl() {

    }

    @Override
    public ServerSessionConfig getSessionConfig() {
        return sessionConfig;
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        // The executor currently in use is shut down before the new one takes over.
        taskExecutor.setExecutor(executor);
    }

    @Override
    public void runTask(Task task, Task.TaskCallback callback) {
        // Returns at once; the callback runs on a pool thread.
        taskExecutor.execute(task, callback);
    }

    @Override
    public void runTaskSync(Task task, Task.TaskCallback callback) {
        taskExecutor.executeSync(task, callback);
    }

    @Override
    public void runTasks(List<Task> tasks, Task.TasksCallback callback, JSONArray taskJsons) {
        // Blocks until the batch ends and leaves the batch pool shut down, so a further runTasks
        // needs setReferenceExecutor first.
        referenceExecutor.executeAll(tasks, callback, taskJsons);
    }

    @Override
    public void setReferenceExecutor(ExecutorService executor) {
        referenceExecutor.setExecutor(executor);
    }


}
