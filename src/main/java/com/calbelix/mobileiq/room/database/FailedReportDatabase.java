package com.calbelix.mobileiq.room.database;

import com.calbelix.mobileiq.room.dao.FailedReportDao;

/**
 * DatabaseFactory gives the only subclass here. Its DAO stores nothing.
 */
public abstract class FailedReportDatabase {

    public abstract FailedReportDao failedReportDao();

}
