package com.calbelix.mobileiq.room.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbelix.mobileiq.room.entity.FailedReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Failed reports in the SQLite table failed_report, one row per report; ids are assigned on insert.
 */
public class FailedReportSqlDao extends SQLiteOpenHelper implements FailedReportDao {
    private static final String TABLE = "failed_report";
    private static final String[] COLUMNS = {"id", "test_type", "report_time", "test_result", "report_count", "report_status"};

    public FailedReportSqlDao(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS failed_report(id INTEGER PRIMARY KEY AUTOINCREMENT, test_type INTEGER,"
                + " report_time INTEGER, test_result TEXT, report_count INTEGER, report_status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public long insert(FailedReport failedReport) {
        long id = getWritableDatabase().insert(TABLE, null, toValues(failedReport));
        if (id > 0) failedReport.setId((int) id);
        return id;
    }

    @Override
    public List<Long> insert(FailedReport... failedReports) {
        return insert(Arrays.asList(failedReports));
    }

    @Override
    public List<Long> insert(List<FailedReport> failedReports) {
        List<Long> ids = new ArrayList<>();
        for (FailedReport report : failedReports) ids.add(insert(report));
        return ids;
    }

    @Override
    public FailedReport queryById(int failed_report_id) {
        List<FailedReport> list = query("id = ?", String.valueOf(failed_report_id), null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<FailedReport> queryByTestType(int test_type) {
        return query("test_type = ?", String.valueOf(test_type), null, null);
    }

    @Override
    public List<FailedReport> queryByReportStatus(int report_status) {
        return query("report_status = ?", String.valueOf(report_status), null, null);
    }

    @Override
    public List<FailedReport> allRecords() {
        return query(null, null, null, null);
    }

    @Override
    public int update(FailedReport failedReport) {
        return getWritableDatabase().update(TABLE, toValues(failedReport), "id = ?",
                new String[]{String.valueOf(failedReport.getId())});
    }

    @Override
    public int update(FailedReport... failedReports) {
        return update(Arrays.asList(failedReports));
    }

    @Override
    public int update(List<FailedReport> failedReports) {
        int rows = 0;
        for (FailedReport report : failedReports) rows += update(report);
        return rows;
    }

    @Override
    public int delete(FailedReport failedReport) {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(failedReport.getId())});
    }

    @Override
    public int delete(FailedReport... failedReports) {
        return delete(Arrays.asList(failedReports));
    }

    @Override
    public int delete(List<FailedReport> failedReports) {
        int rows = 0;
        for (FailedReport report : failedReports) rows += delete(report);
        return rows;
    }

    @Override
    public int deleteAll() {
        return getWritableDatabase().delete(TABLE, "1", null);
    }

    /**
     * Deletes the report with the earliest report time.
     */
    @Override
    public int deleteOldest() {
        List<FailedReport> oldest = query(null, null, "report_time ASC, id ASC", "1");
        return oldest.isEmpty() ? 0 : delete(oldest.get(0));
    }

    private List<FailedReport> query(String selection, String arg, String orderBy, String limit) {
        List<FailedReport> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection,
                arg == null ? null : new String[]{arg}, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                FailedReport report = new FailedReport();
                report.setId(cursor.getInt(0));
                report.setTestType(cursor.getInt(1));
                report.setReportTime(cursor.getLong(2));
                report.setTestResult(cursor.getString(3));
                report.setReportCount(cursor.getInt(4));
                report.setReportStatus(cursor.getInt(5));
                list.add(report);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static ContentValues toValues(FailedReport report) {
        ContentValues values = new ContentValues();
        values.put("test_type", report.getTestType());
        values.put("report_time", report.getReportTime());
        values.put("test_result", report.getTestResult());
        values.put("report_count", report.getReportCount());
        values.put("report_status", report.getReportStatus());
        return values;
    }
}
