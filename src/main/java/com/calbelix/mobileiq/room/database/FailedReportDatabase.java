package com.calbelix.mobileiq.room.database;

import com.calbelix.mobileiq.room.dao.FailedReportDao;

/**
 * DatabaseFactory gives the only subclass here. Its DAO stores the reports in SQLite.
 */
public abstract class FailedReportDatabase {

    public abstract FailedReportDao failedReportDao();

}
