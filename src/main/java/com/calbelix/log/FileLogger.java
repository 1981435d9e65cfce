package com.calbelix.log;

import com.calbelix.common.Timestamps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends log entries to a file, one line each.
 */
class FileLogger {

    static synchronized void writeLog(int level, String tag, String filePath, String msg) {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(Timestamps.lineStamp() + " " + level + "/" + tag + ": " + msg + Log2.LINE_SEPARATOR);
        } catch (IOException e) {
            android.util.Log.w(tag, "Cannot write log file " + filePath + ": " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
