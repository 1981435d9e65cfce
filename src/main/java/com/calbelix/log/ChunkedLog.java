/*
 * Splits a message into pieces of at most 4000 characters and writes each piece as its own
 * android.util.Log entry at the given level.
 */
package com.calbelix.log;

import android.util.Log;

/**
 * chunked log
 */
class ChunkedLog {

    private static final int MAX_CHUNK_SIZE = 4000;

    static void printChunked(int level, String tag, String msg) {
        int length = msg.length();
        // For 9500 characters chunkCount is 2, giving pieces 0–4000 and 4000–8000, then the tail
        // 8000–9500; a length of exactly 8000 adds an empty final entry.
        int chunkCount = length / MAX_CHUNK_SIZE;

        if (chunkCount > 0) {
            for (int i = 0, start = 0, end; i < chunkCount; i++, start = end) {
                end = start + MAX_CHUNK_SIZE;
                printByLevel(level, tag, msg.substring(start, end));
            }
            printByLevel(level, tag, msg.substring(chunkCount * MAX_CHUNK_SIZE, length));
        } else {
            printByLevel(level, tag, msg);
        }
    }

    private static void printByLevel(int level, String tag, String msg) {
        // Levels outside the six listed, such as the JSON and XML codes, print nothing.
        switch (level) {
            case Log2.LEVEL_VERBOSE:
                Log.v(tag, msg);
                break;
            case Log2.LEVEL_DEBUG:
                Log.d(tag, msg);
                break;
            case Log2.LEVEL_INFO:
                Log.i(tag, msg);
                break;
            case Log2.LEVEL_WARN:
                Log.w(tag, msg);
                break;
            case Log2.LEVEL_ERROR:
                Log.e(tag, msg);
                break;
            case Log2.LEVEL_WTF:
                Log.wtf(tag, msg);
                break;
        }
    }

}
