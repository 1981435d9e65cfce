/*
 * Builds the default failed-report store. getDefaultDatabase opens a FailedReportSqlDao on the
 * SQLite file DATABASE_NAME_DEFAULT and wraps it in an anonymous FailedReportDatabase inside a
 * Database holder. Each call creates a new DAO and holder.
 */
package com.calbelix.mobileiq.room.database;

import android.content.Context;

import com.calbelix.common.Releasable;
import com.calbelix.mobileiq.room.dao.FailedReportDao;
import com.calbelix.mobileiq.room.dao.FailedReportSqlDao;

/**
 * DESC: 构建主要数据库
 * */

public class DatabaseFactory {

    public static final String DATABASE_NAME_DEFAULT = "database_default"; // 默认数据库名称


    // 默认数据库：失败报告存于 SQLite 文件 DATABASE_NAME_DEFAULT
    public static <T extends FailedReportDatabase> Database getDefaultDatabase(
            Context context, Class<T> databaseClass) {
        // Declared final so the anonymous subclass can capture it and return this same instance on
        // every failedReportDao call.
        final FailedReportSqlDao dao = new FailedReportSqlDao(context, DATABASE_NAME_DEFAULT);
        return new Database<>(new FailedReportDatabase() {
            @Override
            public FailedReportDao failedReportDao() {
                return dao;
            }
        });

    }

    public static class Database<T extends FailedReportDatabase> implements Releasable {

        private T database;

        /**
         * Private, so holders come only from this factory. A null database throws
         * NullPointerException at once.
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
