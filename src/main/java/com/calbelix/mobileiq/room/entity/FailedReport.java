/*
 * Plain data holder for one stored report: its id, test type, report time, result text, report
 * count and status. It has a getter and setter for each field and a toString for logging.
 */
package com.calbelix.mobileiq.room.entity;

public class FailedReport {

    /** 测试上报失败 */
    public static final int REPORT_STATUS_FAILED = 0;

    /** 正在测试上报 */
    public static final int REPORT_STATUS_REPORTING = 1;

    /** 测试提交服务器返回成功 */
    public static final int REPORT_STATUS_SUCCESS = 2;

    /** 未知状态 */
    public static final int REPORT_STATUS_UNKNOWN = 3;



    public static final String FAILED_REPORT_ID = "failed_report_id";

    /**
     * Stays 0 until set. This is the value that queryById matches.
     */
    private int id;

    private int testType;

    private long reportTime;

    private String testResult;

    private int reportCount;

    /**
     * Meant to hold one of the REPORT_STATUS_* values 0 to 3. setReportStatus stores any int
     * without checking it.
     */
    private int reportStatus;




    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTestType() {
        return testType;
    }

    public void setTestType(int testType) {
        this.testType = testType;
    }

    public long getReportTime() {
        return reportTime;
    }

    public void setReportTime(long reportTime) {
        this.reportTime = reportTime;
    }

    public String getTestResult() {
        return testResult;
    }

    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }

    public int getReportCount() {
        return reportCount;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public int getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(int reportStatus) {
        this.reportStatus = reportStatus;
    }





    @Override
    public String toString() {
        // Only testResult is quoted, so a null result prints as 'null' and an empty one as ''.
        return "FailedReport{" +
                "id=" + id +
                ", testType=" + testType +
                ", reportTime=" + reportTime +
                ", testResult='" + testResult + '\'' +
                ", reportCount=" + reportCount +
                ", reportStatus=" + reportStatus +
                '}';
    }
}
