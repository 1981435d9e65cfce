/*
 * Entry point for running tasks and reaching the session config, behind a lazily created
 * process-wide instance. getInstance is synchronized and builds TaskManagerImpl once. reset clears
 * it, so the next getInstance makes a manager with a new session config and new executors.
 */
package com.calbelix.mobileiq.task;

import com.calbelix.common.Releasable;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

public interface TaskManager extends Releasable {
    ServerSessionConfig getSessionConfig();

    void setExecutor(ExecutorService executor);

    void runTask(Task task, Task.TaskCallback callback);

    void runTaskSync(Task task, Task.TaskCallback callback);

    void setReferenceExecutor(ExecutorService executor);

    /**
     * In TaskManagerImpl this blocks the caller until every task in the batch has finished.
     */
    void runTasks(List<Task> tasks, Task.TasksCallback callback, JSONArray taskJsons);


    class TaskManagerFactory {
        private static TaskManager instance;

        private TaskManagerFactory() {

        }

        public static synchronized TaskManager getInstance() {
            if (instance == null) {
                instance = new TaskManagerImpl();
            }
            return instance;
        }

        static synchronized void reset() {
            instance = null;
        }
    }
}
