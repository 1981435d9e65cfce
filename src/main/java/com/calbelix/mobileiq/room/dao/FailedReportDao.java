/*
 * Declares the storage operations for FailedReport records: insert, lookup by id, test type or
 * report status, listing all, update, and delete of chosen records, of all records or of the
 * oldest. Insert, update and delete each come in single, varargs and list forms.
 */
package com.calbelix.mobileiq.room.dao;

import com.calbelix.mobileiq.room.entity.FailedReport;

import java.util.List;

/**
 * DatabaseFactory's implementation is FailedReportSqlDao (SQLite); queryById returns null for an
 * unknown id.
 */
public interface FailedReportDao {

    long insert(FailedReport failedReport);

    List<Long> insert(FailedReport... failedReports);

    List<Long> insert(List<FailedReport> failedReports);

    FailedReport queryById(int failed_report_id);

    List<FailedReport> queryByTestType(int test_type);

    List<FailedReport> queryByReportStatus(int report_status);

    List<FailedReport> allRecords();

    int update(FailedReport failedReport);

    int update(FailedReport... failedReports);

    int update(List<FailedReport> failedReports);

    int delete(FailedReport failedReport);

    int delete(FailedReport... failedReports);

    int delete(List<FailedReport> failedReports);

    int deleteAll();

    int deleteOldest();
}
