/*
 * Static logging facade for the app. The per-level methods funnel into dispatch, which asks
 * buildLogParts for a tag, a message and a caller header read from the current stack. dispatch
 * then hands these to ChunkedLog, JsonPrinter or XmlLogger. log instead writes through FileLogger,
 * moving to a new timestamped file once the current one reaches 100,000,000 bytes. All settings
 * are static fields shared by every caller and changed through init, setEnabled and setLogFile.
 */
package com.calbelix.log;

import android.text.TextUtils;

import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * logger
 */
public final class Log2 {

    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_WARN_ALT = 4;
    public static final int LEVEL_ERROR = 5;

    public static final int LEVEL_WTF = 6;
    /**
     * The JSON and XML levels are private and are reached only through json and xml, which route
     * to their own printers.
     */
    private static final int LEVEL_JSON = 7;
    private static final int LEVEL_XML = 8;

    /**
     * Index into the stack array taken inside buildLogParts, picking the frame named in the
     * header. It depends on how many calls sit between the caller and buildLogParts, so adding or
     * removing a wrapper layer shifts the reported frame.
     */
    private static final int STACK_DEPTH = 8;
    private static final int STACK_DEPTH_TRACE = 7;

    public static final String NULL_OBJECT_MESSAGE = "Log with null object";
    private static final String DEFAULT_MESSAGE = "execute";
    private static final String PARAM_LABEL = "Param";
    private static final String NULL_TEXT = "null";
    private static final String DEFAULT_TAG = "Log";

    private static final String JAVA_SUFFIX = ".java";
    private static final long MAX_FILE_SIZE = 100_000_000L; // 100MB

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Replaced by init and setLogFile, and by log itself when the file grows past the size limit.
     */
    private static String logFilePath = "/sdcard/temp/log/log.log";
    private static String tag;

    private static boolean useDefaultTag = true;
    private static boolean enabled = true;
    private static boolean fileLogEnabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLogFile(boolean enable, String filePath) {
        fileLogEnabled = enable;
        logFilePath = filePath;
    }

    public static void init(boolean enabled, String filePath, String loggerTag) {
        Log2.enabled = enabled;
        Log2.tag = loggerTag;
        // A null or empty loggerTag lets buildLogParts fall back to DEFAULT_TAG; init leaves
        // fileLogEnabled unchanged.
        useDefaultTag = TextUtils.isEmpty(Log2.tag);
        Log2.logFilePath = filePath;
    }

    public static void verbose() {
        // The no-argument variants log the fixed text "execute", leaving the header to show where
        // the call happened.
        dispatch(LEVEL_VERBOSE, null, DEFAULT_MESSAGE);
    }

    public static void verbose(Object object) {
        dispatch(LEVEL_VERBOSE, null, object);
    }

    /**
     * The first string becomes the log tag, not a format pattern, and each argument is printed on
     * its own line as Param[i].
     */
    public static void verbose(String format, Object... args) {
        dispatch(LEVEL_VERBOSE, format, args);
    }

    public static void debug() {
        dispatch(LEVEL_DEBUG, null, DEFAULT_MESSAGE);
    }

    public static void debug(Object object) {
        dispatch(LEVEL_DEBUG, null, object);
    }

    public static void debug(String format, Object... args) {
        dispatch(LEVEL_DEBUG, format, args);
    }

    public static void info() {
        dispatch(LEVEL_INFO, null, DEFAULT_MESSAGE);
    }

    public static void info(Object object) {
        dispatch(LEVEL_INFO, null, object);
    }

    public static void info(String format, Object... args) {
        dispatch(LEVEL_INFO, format, args);
    }

    public static void warn() {
        dispatch(LEVEL_WARN, null, DEFAULT_MESSAGE);
    }

    public static void warn(Object object) {
        dispatch(LEVEL_WARN, null, object);
    }

    public static void warn(String format, Object... args) {
        dispatch(LEVEL_WARN, format, args);
    }

    public static void error() {
        dispatch(LEVEL_ERROR, null, DEFAULT_MESSAGE);
    }

    public static void error(Object object) {
        dispatch(LEVEL_ERROR, null, object);
    }

    public static void error(String format, Object... args) {
        dispatch(LEVEL_ERROR, format, args);
    }

    public static void wtf() {
        dispatch(LEVEL_WTF, null, DEFAULT_MESSAGE);
    }

    public static void wtf(Object object) {
        dispatch(LEVEL_WTF, null, object);
    }

    public static void wtf(String format, Object... args) {
        dispatch(LEVEL_WTF, format, args);
    }

    public static void json(String jsonFormat) {
        dispatch(LEVEL_JSON, null, jsonFormat);
    }

    public static void json(String format, String jsonFormat) {
        dispatch(LEVEL_JSON, format, jsonFormat);
    }

    public static void xml(String xmlFormat) {
        dispatch(LEVEL_XML, null, xmlFormat);
    }

    public static void xml(String format, String xmlFormat) {
        dispatch(LEVEL_XML, format, xmlFormat);
    }

    public static void logWithoutTag(Object object) {
        // Overload resolution picks verbose(String, Object) here, so this goes only to the log
        // file, not through ChunkedLog.
        verbose(null, object);
    }

    /**
     * Any two-argument call whose second argument is not an array, such as verbose("tag", obj),
     * binds to this overload instead of the varargs one and is written only to the file.
     */
    public static void verbose(String format, Object object) {
        log(LEVEL_VERBOSE, format, object);
    }

    public static void log(int level, String format, Object object) {
        // Start a new timestamped log file once the current one gets too large
        File f = new File(logFilePath);
        // File.length is 0 for a file that does not exist, so a fresh path never rotates; the size
        // check runs even when file logging is off.
        if (f.length() >= MAX_FILE_SIZE) {
            String timeStamp = CommonUtils2.formatCurrentTime("yyyy-MM-dd_HH-mm-ss");
            File newLogFile = new File(Logger.LOG_DIR, timeStamp + ".log");
            logFilePath = newLogFile.getAbsolutePath();
        }
        writeToFile(level, format, logFilePath, object);
    }

    public static void debug2() {
        // The debug2 variants skip the enabled check and always print at debug level.
        debugRaw(null, DEFAULT_MESSAGE);
    }

    public static void debug2(Object object) {
        debugRaw(null, object);
    }

    public static void debug2(String format, Object... args) {
        debugRaw(format, args);
    }

    public static void printCallStack() {
        logCallStack();
    }

    private static void logCallStack() {
        if (!enabled) return;

        Throwable throwable = new Throwable();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        String stackTrace = sw.toString();

        // The printed trace separates frames with a newline and tab; frames whose text contains
        // "at com.calbelix.log.Log" are dropped so the output starts at the caller's code.
        String[] paths = stackTrace.split("\\n\\t");
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (String trace : paths) {
            if (!trace.contains("at com.calbelix.log.Log")) {
                sb.append(trace).append("\n");
            }
        }

        String[] logParams = buildLogParts(STACK_DEPTH_TRACE, null, sb.toString());
        String subTag = logParams[0];
        String message = logParams[1];
        String headString = logParams[2];
        ChunkedLog.printChunked(LEVEL_DEBUG, subTag, headString + message);
    }

    private static void dispatch(int type, String format, Object... args) {
        if (!enabled) return;

        // A single object from the one-argument overloads arrives wrapped in a one-element array,
        // so formatMessage prints it without a Param label.
        String[] logParams = buildLogParts(STACK_DEPTH, format, args);
        String subTag = logParams[0];
        String message = logParams[1];
        String headString = logParams[2];

        switch (type) {
            case LEVEL_VERBOSE:
            case LEVEL_DEBUG:
            case LEVEL_INFO:
            case LEVEL_WARN:
            case LEVEL_ERROR:
            case LEVEL_WTF:
                ChunkedLog.printChunked(type, subTag, headString + message);
                break;
            case LEVEL_JSON:
                JsonPrinter.printJson(subTag, message, headString);
                break;
            case LEVEL_XML:
                XmlLogger.printXml(subTag, message, headString);
                break;
        }
    }

    private static void debugRaw(String format, Object... args) {
        String[] logParams = buildLogParts(STACK_DEPTH, format, args);
        String subTag = logParams[0];
        String message = logParams[1];
        String headString = logParams[2];
        ChunkedLog.printChunked(LEVEL_DEBUG, subTag, headString + message);
    }

    private static void writeToFile(int type, String format, String filePath, Object object) {
        if (!enabled || !fileLogEnabled) return;

        String[] logParams = buildLogParts(STACK_DEPTH, format, object);
        String subTag = logParams[0];
        String message = logParams[1];
        FileLogger.writeLog(type, subTag, filePath, message);
    }

    private static String[] buildLogParts(int depth, String format, Object... args) {
        StackTraceElement element = Thread.currentThread().getStackTrace()[depth];
        String className = element.getClassName();
        // For "a.b.Main$1" the last dot segment gives "Main$1.java", and the '$' check then trims
        // it to "Main.java", naming the outer class file.
        String[] classNameInfo = className.split("\\.");
        if (classNameInfo.length > 0) {
            className = classNameInfo[classNameInfo.length - 1] + JAVA_SUFFIX;
        }
        if (className.contains("$")) {
            className = className.split("\\$")[0] + JAVA_SUFFIX;
        }

        String methodName = element.getMethodName();
        int lineNumber = element.getLineNumber();
        // Unknown line numbers come back negative and are shown as 0.
        if (lineNumber < 0) lineNumber = 0;
        // With no format the tag is the class file name, so DEFAULT_TAG applies only when an empty
        // string is passed and init has not set a non-empty tag.
        if (format == null) format = className;

        String subTag = format;
        if (useDefaultTag && TextUtils.isEmpty(subTag)) {
            subTag = DEFAULT_TAG;
        }

        // args is null only when a caller passes a null array explicitly; a single null object
        // arrives as a one-element array and prints as "null".
        String message = args == null ? NULL_OBJECT_MESSAGE : formatMessage(args);
        // Example header: "[ (Main.java:42)#onCreate ] ", which the callers prepend to the
        // message.
        String headString = "[ (" + className + ":" + lineNumber + ")#" + methodName + " ] ";

        return new String[]{subTag, message, headString};
    }

    private static String formatMessage(Object... args) {
        String result;

        // The two arguments "a" and null give "\nParam[0] = a\nParam[1] = null\n", one line per
        // argument.
        if (args.length > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            for (int i = 0; i < args.length; i++) {
                Object object = args[i];
                if (object == null) {
                    sb.append(PARAM_LABEL).append("[").append(i).append("]").append(" = ").append(NULL_TEXT).append("\n");
                } else {
                    sb.append(PARAM_LABEL).append("[").append(i).append("]").append(" = ").append(object.toString()).append("\n");
                }
            }
            result = sb.toString();
        } else {
            Object object = args[0];
            result = object != null ? object.toString() : NULL_TEXT;
        }

        return result;
    }

}
