/*
 * Inserts, reads, updates and deletes user feedback rows in the "feedback" table of feedback.db
 * through one writable SQLiteDatabase that is opened when the object is built. Each public method
 * maps between Feedback and ContentValues or cursor rows, then hands the work to a private helper
 * that runs one statement. Lookups use the msgid column. close() should be the last call, because
 * it shuts the helper that owns the shared database handle.
 */
package com.calbelix.mobileiq.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calbelix.mobileiq.bean.Feedback;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户反馈的数据库操作
 */
public class FeedbackDao {
    /**
     * The context comes from the manager holder, so that holder must be set up before a
     * FeedbackDao is constructed.
     */
    private FeedbackDatabaseHelper helper = new FeedbackDatabaseHelper(ManagerHolder.requireInstance().getContext(), "feedback.db");
    /**
     * Opening the writable database here runs the helper's onCreate or onUpgrade, so the table
     * exists from the first construction on.
     */
    private final SQLiteDatabase database = helper.getWritableDatabase();

    /******************************* Public API *******************************************************/
    //插入数据库一行
    public long insert(Feedback feedback) {
        // Returns the new row's id from SQLite's insert, or -1 when the insert fails.
        return insertRow(toValues(feedback));
    }

    //删除单行数据
    public int deleteByMsgId(String msgId) {
        // SQLite column names ignore case, so "msgId" matches the msgid column. The result is the
        // number of rows removed, or 0 when nothing matched.
        return deleteRows("msgId=?", new String[] { msgId });
    }

    //更新单行数据
    public int updateByMsgId(String msgId, Feedback item) {
        // Every mapped column is overwritten, so a null getter on item writes NULL. The id column
        // is left unchanged, and toValues never sets it, so inserts get a fresh AUTOINCREMENT id.
        return updateRows(toValues(item), "msgId = ?", new String[] { msgId });
    }

    //查询所有
    public List<Feedback> queryAll() {
        // sendtime is a VARCHAR column, so the descending order compares text, not parsed times.
        Cursor cursor = queryRows(null, null, null, " sendTime desc ");
        List<Feedback> result = readAll(cursor);
        cursor.close();
        return result;
    }

    //查询单条
    public Feedback queryByMsgId(String msgId) {
        Cursor cursor = queryRows(null, "msgId = ?", new String[] { msgId }, null);
        Feedback result = null;
        // Only the first matching row is read; with no match the method returns null.
        if (cursor.moveToNext()) {
            result = readRow(cursor);
        }
        cursor.close();
        return result;
    }


    private long insertRow(ContentValues values) {
        // Each write runs in its own transaction; marking it successful before endTransaction is
        // what commits it.
        database.beginTransaction();
        long rowId = database.insert("feedback", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
        return rowId;
    }

    private int deleteRows(String whereClause, String[] whereArgs) {
        database.beginTransaction();
        int rowCount = database.delete("feedback", whereClause, whereArgs);
        database.setTransactionSuccessful();
        database.endTransaction();
        return rowCount;
    }

    private int updateRows(ContentValues values, String whereClause, String[] whereArgs) {
        database.beginTransaction();
        int rowCount = database.update("feedback", values, whereClause, whereArgs);
        database.setTransactionSuccessful();
        database.endTransaction();
        return rowCount;
    }

    private Cursor queryRows(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return database.query("feedback", projection, selection, selectionArgs, null, null, orderBy);
    }

    private List<Feedback> readAll(Cursor cursor) {
        List<Feedback> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readRow(cursor));
        }
        return result;
    }

    private Feedback readRow(Cursor cursor) {
        Feedback feedback = new Feedback();
        // Columns are looked up by name for every row. All values come back as strings, including
        // the numeric id and has_read.
        feedback.setId(cursor.getString(cursor.getColumnIndex("id")));
        feedback.setMsgId(cursor.getString(cursor.getColumnIndex("msgid")));
        feedback.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        feedback.setSendTime(cursor.getString(cursor.getColumnIndex("sendtime")));
        feedback.setReply(cursor.getString(cursor.getColumnIndex("reply")));
        feedback.setReplyTime(cursor.getString(cursor.getColumnIndex("replytime")));
        feedback.setHasRead(cursor.getString(cursor.getColumnIndex("has_read")));
        feedback.setSelFlag(cursor.getString(cursor.getColumnIndex("selFlag")));
        return feedback;
    }

    private ContentValues toValues(Feedback item) {
        ContentValues v = new ContentValues();
        v.put("msgid", item.getMsgId());
        v.put("message", item.getMessage());
        v.put("sendtime", item.getSendTime());
        v.put("reply", item.getReply());
        v.put("replytime", item.getReplyTime());
        v.put("has_read", item.getHasRead());
        v.put("selFlag", item.getSelFlag());
        return v;
    }


    public void close() {
        if (helper != null) {
            helper.close();
        }
    }
}
