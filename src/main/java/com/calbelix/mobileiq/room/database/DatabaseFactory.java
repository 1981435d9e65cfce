package com.calbelix.mobileiq.room.database;

import android.content.Context;

import com.calbelix.common.Releasable;
import com.calbelix.mobileiq.room.dao.FailedReportDao;
import com.calbelix.mobileiq.room.entity.FailedReport;

import java.util.ArrayList;
import java.util.List;

/**
 * DESC: 构建主要数据库
 * */

public class DatabaseFactory {

    public static final String DATABASE_NAME_DEFAULT = "database_default"; // 默认数据库名称


    // 返回空实现的数据库，所有操作均不访问实际存储
    public static <T extends FailedReportDatabase> Database getDefaultDatabase(
            Context context, Class<T> databaseClass) {
        return new Database<>(new FailedReportDatabase() {
            @Override
            public FailedReportDao failedReportDao() {
                return new FailedReportDao() {
                    @Override
                    public List<Long> insert(FailedReport... failedReports) {
                        return new ArrayList<>();
                    }

                    @Override
                    public List<Long> insert(List<FailedReport> failedReports) {
                        return new ArrayList<>();
                    }

                    @Override
                    public List<FailedReport> queryByTestType(int test_type) {
                        return new ArrayList<>();
                    }

                    @Override
                    public List<FailedReport> queryByReportStatus(int report_status) {
                        return new ArrayList<>();
                    }

                    @Override
                    public List<FailedReport> allRecords() {
                        return new ArrayList<>();
                    }

                    @Override
                    public int delete(FailedReport failedReport) {
                        return 0;
                    }

                    @Override
                    public int delete(List<FailedReport> failedReports) {
                        return 0;
                    }

                    @Override
                    public int delete(FailedReport... failedReports) {
                        return 0;
                    }

                    @Override
                    public int deleteAll() {
                        return 0;
                    }

                    @Override
                    public int deleteOldest() {
                        return 0;
                    }

                    @Override
                    public long insert(FailedReport failedReport) {
                        // An insert reports id 0, which callers must not take as a stored row.
                        return 0L;
                    }

                    @Override
                    public FailedReport queryById(int failed_report_id) {
                        // This is always null, so callers of queryById need a null check.
                        return null;
                    }

                    @Override
                    public int update(FailedReport failedReport) {
                        return 0;
                    }

                    @Override
                    public int update(List<FailedReport> failedReports) {
                        return 0;
                    }

                    @Override
                    public int update(FailedReport... failedReports) {
                        return 0;
                    }
                };
            }
        });

    }

    /**
     * close does nothing, so get() keeps working after close and no resource is freed.
     */
    public static class Database<T extends FailedReportDatabase> implements Releasable {

        private T database;

        /**
         * Only getDefaultDatabase can build this. A null is rejected at construction, so get()
         * never returns null.
         */
        private Database(T database) {
            if (database == null) {
                throw new NullPointerException();
            }
            this.database = database;
        }

        public T get() {
            return database;
        }

        @Override
        public void close() {

        }
    }
}
