/*
 * A unit of work whose execute runs to completion and returns its result as a Bundle. The KEY_
 * constants name entries of that Bundle. TaskCallback receives one task's result; TasksCallback
 * receives a whole batch as ReferenceResult objects.
 */
package com.calbelix.mobileiq.task;

import android.os.Bundle;

import com.calbelix.mobileiq.speedtest.result.ReferenceResult;

import java.util.List;

public interface Task {

    String KEY_UPLOAD = "result_upload";
    String KEY_EXTRA = "result_extra";
    String KEY_TOKEN = "result_token";
    String KEY_SUCCESS = "result_success";
    String KEY_CONTENT = "result_content";
    String KEY_HEADERS = "result_headers";

    String getTaskName();

    Bundle execute();

    interface TaskCallback {
        void onTaskComplete(Task task, Bundle taskResult);
    }

    interface TasksCallback {
        void onTasksComplete(List<ReferenceResult> results);
    }


}
