/*
 * Defines the feedback table schema at version 2 and brings both new and version-1 databases to
 * the same set of columns.
 */
package com.calbelix.mobileiq.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FeedbackDatabaseHelper extends SQLiteOpenHelper {

    //选中FLAG
    public static final String COLUMN_SEL_FLAG = "selFlag";
    //是否已读
    public static final String COLUMN_HAS_READ = "has_read";

    public static final String COLUMN_REPLY_TIME = "replytime";

    public static final String COLUMN_REPLY = "reply";

    //发送时间
    public static final String COLUMN_SEND_TIME = "sendtime";

    //建议内容
    public static final String COLUMN_MESSAGE = "message";

    //feedback的ID
    public static final String COLUMN_MSG_ID = "msgid";

    /**
     * SQLiteOpenHelper calls onUpgrade when a stored database carries a lower number than this
     * one.
     */
    public static final int DATABASE_VERSION = 2;

    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS feedback(id INTEGER PRIMARY KEY AUTOINCREMENT,msgid INTEGER,message VARCHAR(200),sendtime VARCHAR(20),reply VARCHAR(200),replytime VARCHAR(20), selFlag VARCHAR(2))";

    private static final String ADD_HAS_READ_SQL = "ALTER TABLE " + "feedback" + " ADD COLUMN " + "has_read" + " SMALLINT DEFAULT 0";

    public FeedbackDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        // A fresh install gets has_read, default 0, through the same ALTER that upgrades a
        // version-1 database, so both end with identical schemas.
        db.execSQL(ADD_HAS_READ_SQL);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 changes anything. Raising DATABASE_VERSION needs a new
        // case here for each older version.
        switch (oldVersion) {
            case 1:
                db.execSQL(ADD_HAS_READ_SQL);
                break;
        }
    }

}
