/*
 * Holds one test task's type, name and pass, fail, retry and total counts, and builds a clickable
 * list row from them. Only the type and name reach the view; the four counts are stored and read
 * back through their getters alone. The view is inflated on the first createView and kept, and
 * later calls only reset the two texts.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class TaskItem implements ListItem {
    private String testType = null;
    private String testName = null;
    /**
     * The counts start at 0 and are never checked against each other, so passed plus failed need
     * not equal total.
     */
    private int passedCount = 0;
    private int totalCount = 0;
    private int failedCount = 0;
    private int retryCount = 0;
    private RelativeLayout rootView = null;
    private TextView testTypeView = null;
    private TextView testNameView = null;

    public TaskItem() {
        super();
    }

    public boolean isSelectable() {
        return true;
    }

    public int getLayoutId() {
        return R.layout.onlie_task_list_item;
    }

    public View createView(LayoutInflater inflater, Context context, View view) {
        // The view argument is ignored; each TaskItem owns one view for its lifetime.
        if (this.rootView == null) {
            this.rootView = (RelativeLayout) inflater.inflate(this.getLayoutId(), null);
            this.testTypeView = (TextView) this.rootView.findViewById(R.id.test_type_value);
            this.testNameView = (TextView) this.rootView.findViewById(R.id.test_name_value);
        }

        if (this.testTypeView != null) {
            this.testTypeView.setText(this.testType);
        }
        if (this.testNameView != null) {
            this.testNameView.setText(this.testName);
        }

        return this.rootView;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public void setPassedCount(int passCount) {
        this.passedCount = passCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setFailedCount(int failCount) {
        this.failedCount = failCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getPassedCount() {
        return this.passedCount;
    }

    public String getTestType() {
        return this.testType;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public int getFailedCount() {
        return this.failedCount;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public String getTestName() {
        return this.testName;
    }
}
