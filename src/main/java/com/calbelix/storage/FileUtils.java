/*
 * Static helpers for files on Android: building paths under the app folder on external storage,
 * checking and creating files and folders, reading, writing, copying and deleting, and reporting
 * sizes and free space. Reads and writes branch on isExternalStorageMounted. When storage is
 * unmounted they fall back to the app's private internal storage through appContext, keyed only by
 * the last path segment. setContext must therefore be called first, or those paths return empty
 * text or RESULT_FAILED. Loading the class creates the tmp and log folders under a fixed sdcard
 * path.
 */
package com.calbelix.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.calbelix.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Scanner;

/**
 * 文件的工具类
 */
public class FileUtils {
    /**
     * Return codes of writeFile and writeInternalFile; RESULT_NOT_FOUND reports a
     * FileNotFoundException, RESULT_FAILED any other failure or a missing context.
     */
    public static final int RESULT_NOT_FOUND = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -2;
    static {
        // Runs once when the class is initialized, before any static method here executes, so the
        // default folders are attempted even if setContext is never called.
        createDefaultDirectories();
    }
    /**
     * Set by setContext; while null, readInternalFile returns an empty string and
     * writeInternalFile returns RESULT_FAILED.
     */
    private static Context appContext = null;
    private static final String TAG = FileUtils.class.getSimpleName();
    /**
     * Folder name joined under the external storage root by getAppDirectory, getLogDirectory and
     * getTrafficDirectory.
     */
    private static final String APP_DIR = "mobileiq";

    private FileUtils(){

    }

    /**
     * 初始化上下文，以便内部存储读写。
     * @param context 上下文
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * 取得可读写的外部存储路径
     * @return 外部存储路径，未挂载时为空字符串
     */
    public static String getExternalStoragePath() {
        // Stays empty when storage is unmounted or the state query throws, so callers that append
        // to it get root-based paths, e.g. getAppDirectory then returns "/mobileiq".
        String path = "";
        File root = null;

        try {
            // First make sure the storage is mounted
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                root = Environment.getExternalStorageDirectory();
            }

            if (null != root) {
                path = root.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * 判断外部存储是否已经挂载。
     * @return true/false
     */
    public static boolean isExternalStorageMounted() {
        boolean ret = false;

        try {
            // First make sure the storage is mounted
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 取得应用对应的目录
     *
     * @return app路径
     */
    public static String getAppDirectory() {
        // Only builds the string; unlike getTrafficDirectory nothing is created on disk.
        return getExternalStoragePath() + "/" + APP_DIR;
    }

    /**
     * 取得日志文件存储路径
     *
     * @return 日志目录路径
     */
    public static String getLogDirectory() {
        return getExternalStoragePath() + "/" + APP_DIR + "/log";
    }

    /**
     * 取得流量文件存储目录，不存在则新建
     * @return 流量文件目录路径
     */
    public static String getTrafficDirectory() {
        String dir = getExternalStoragePath() + "/" + APP_DIR + "/traffic";

        File file = new File(dir);
        // The folder is created on demand, but the mkdirs result is ignored, so the returned path
        // may still not exist.
        if (!file.exists()) {
            file.mkdirs();
        }

        return dir;
    }

    /**
     * 判断文件并创建
     *
     * @param file     文件路径
     * @param doCreate 是否需要创建文件
     * @return true/false
     */
    public static boolean ensureFile(String file, boolean doCreate) {
        // The result is whether the file existed before the call; after a successful createNewFile
        // it is still false. Null or empty paths return false without touching the file system.
        boolean ret = false;
        if (null != file && file.length() > 0) {
            File target = new File(file);
            ret = target.exists();
            if (!ret && doCreate) {
                try {
                    target.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "exception in createNewFile() method " + file);
                }
            }
        }

        return ret;
    }

    /**
     * 判断路径（文件或目录）是否存在
     * @param file 路径
     * @return true/false
     */
    public static boolean fileExists(String file) {
        boolean ret = false;
        // Null or empty input returns false without any File lookup.
        if (null != file && file.length() > 0) {
            File target = new File(file);

            if (target.exists()) {
                ret = !target.isDirectory();
            }

            ret = target.exists();
        }

        return ret;
    }

    /**
     * 判断目录是否存在，不存在则新建
     *
     * @param directory 目录路径
     * @return true/false
     */
    public static boolean ensureDirectory(String directory) {
        // Starts true, so null or empty input and an existing directory both report success; only
        // a failed mkdirs returns false.
        boolean ret = true;
        if (null != directory && directory.length() > 0) {
            File dir = new File(directory);
            if (!dir.exists()) {
                ret = dir.mkdirs();
            }
        }

        return ret;
    }

    /**
     * 格式化文件大小
     * @param fileSize 文件大小
     * @return 格式化后的文件大小
     */
    public static String formatSize(long fileSize) {
        String fileSizeString = "";
        // Thresholds are powers of 1024, and larger units keep one decimal: 1023 gives "1023B",
        // 1536 gives "1.5KB", 5242880 gives "5.0MB"; negative sizes fall into the byte branch.
        if (fileSize < 1024) {
            fileSizeString = String.format("%dB", fileSize);
        } else if (fileSize < 1048576) {
            fileSizeString = String.format("%.1fKB", fileSize / 1024.0);
        } else if (fileSize < 1073741824) {
            fileSizeString = String.format("%.1fMB", fileSize / 1048576.0);
        } else if (fileSize < 1099511627776L) {
            fileSizeString = String.format("%.1fGB", fileSize / 1073741824.0);
        } else {
            fileSizeString = String.format("%.1fTB", fileSize / 1099511627776.0);
        }

        return fileSizeString;
    }

    /**
     * 取得文件或路径名
     * @param fileName 文件的路径名
     * @return 跟去路径取得的文件名
     */
    public static String getFileName(String fileName) {
        String ret = "";

        if (null != fileName && fileName.length() > 0) {
            // split drops trailing empty strings, so "a/b/c.txt" gives "c.txt" and "a/b/" gives
            // "b"; a name without a slash is returned whole.
            String[] segs = fileName.split("/");
            ret = segs[segs.length - 1];
        }

        return ret;
    }

    /**
     * 取得文件的根名称
     * @param fullName 文件的完整路径
     * @return 路径对应的文件的根名称
     */
    public static String getBaseName(String fullName) {
        String ret = getFileName(fullName);

        if (ret.length() > 0) {
            // Cuts at the first dot, so "dir/archive.tar.gz" gives "archive"; a dot at index 0 is
            // kept, so ".profile" stays ".profile".
            int part = ret.indexOf('.');
            if (part > 0) {
                ret = ret.substring(0, part);
            }

        }

        return ret;
    }

    /**
     * 取得可用的外部存储空间，兆字节（MB）
     * @return 外部存储可用的空间
     */
    public static int getAvailableExternalMb() {
        // Unlike getAvailableExternalBytes this skips the mount check; only a StatFs constructor
        // failure returns 0.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat;
        try {
            stat = new StatFs(path.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The product is computed in double and truncated to whole megabytes, e.g. 262144
        // available blocks of 4096 bytes give 1024.
        return (int) ((double) availableBlocks * (double) blockSize / (1024 * 1024));
    }

    /**
     * 从内部存储读入文本文件
     *
     * @param fileName 文件路径
     * @return 文件内容，失败时为空字符串
     * @see Context#openFileInput(String)
     */
    public static String readInternalFile(String fileName) {
        String text = "";

        if (appContext == null) {
            return text;
        }

        try {
            // Only the last segment is used because openFileInput takes a bare name inside the
            // app's private files folder.
            String purefn = getFileName(fileName);
            FileInputStream stream = appContext.openFileInput(purefn);
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            // Bytes are decoded as GBK; any exception, including a missing file, is printed and
            // leaves the empty string.
            text = new String(bytes, "GBK");
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * 读取文本文件
     *
     * @param fileName 文本文件路径
     * @return String
     */
    public static String readTextFile(String fileName) {

        // Unmounted storage routes the read to internal storage by file name only; when mounted, a
        // missing file returns "" without trying internal storage.
        if (!isExternalStorageMounted()) {
            return readInternalFile(fileName);
        } else {
            if (!ensureFile(fileName, false)) {
                return "";
            }
        }

        String text = "";
        File textFile = new File(fileName);

        try {
            Scanner scan = new Scanner(textFile);
            scan.useDelimiter("\\A");
            // The \A delimiter reads the whole file as one token, so whitespace is kept; the
            // default charset is used here, not GBK.
            while (scan.hasNext()) {
                text += scan.next();
            }
            scan.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file that vanishes between the existence check and opening yields null, unlike the
            // empty string of the other miss paths.
            return null;
        }

        return text;
    }

    /**
     * 写入字节到文件，内部存储版本能够写入仅仅本App能够访问的文件(internal file)。
     *
     * @param filepath 文件路径
     * @param bytes    字节数组
     * @return 成功、失败或文件未找到
     */
    public static int writeInternalFile(String filepath, byte bytes[]) {
        int ret = RESULT_OK;

        if (appContext == null) {
            return RESULT_FAILED;
        }

        try {
            String fileName = getFileName(filepath);
            // MODE_PRIVATE replaces existing content and keeps the file readable only by this app;
            // the finally closes the stream even when write throws.
            FileOutputStream outputStream = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = RESULT_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ret = RESULT_FAILED;
        } catch (Exception e) {
            e.printStackTrace();
            ret = RESULT_FAILED;
        }

        return ret;
    }

    /**
     * 写入字节到文件
     *
     * @param filepath 文件路径
     * @param bytes    字节数组
     * @return 成功、失败或文件未找到
     */
    public static int writeFile(String filepath, byte bytes[]) {
        int ret = RESULT_OK;

        if (!isExternalStorageMounted()) {
            // Unmounted external storage sends the bytes to internal storage under the path's last
            // segment.
            return writeInternalFile(filepath, bytes);
        }

        try {
            // The boolean is ignored; if the file still cannot be opened, FileOutputStream's
            // exception is what becomes RESULT_NOT_FOUND.
            ensureFile(filepath, true);
            // append is false, so any existing content is truncated before writing.
            FileOutputStream outputStream = new FileOutputStream(filepath, false);
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = RESULT_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ret = RESULT_FAILED;
        } catch (Exception e) {
            e.printStackTrace();
            ret = RESULT_FAILED;
        }

        return ret;
    }

    /**
     * 删除单个文件
     * @param filePath 文件路径
     * @return 成功与否
     */
    public static boolean deleteFile(String filePath) {
        boolean ret = false;

        try {
            File file = new File(filePath);

            // ret reports what delete() returned for a regular file. A null path
            // throws inside the try and yields false.
            if (file.isFile() && file.exists()) {
                ret = file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 取得外部存储可用的空间（字节）。
     * @return 可用存储
     */
    public static long getAvailableExternalBytes() {
        // 0 is returned both for unmounted storage and for any StatFs failure.
        long avail = 0;

        try {

            if (!isExternalStorageMounted()) {
                return 0;
            }

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are long, so totals above 2 GB are not cut off as an int product would
            // be.
            avail = blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return avail;
    }

    /**
     * 取得外部存储的总空间（字节）。
     * @return 总存储
     */
    public static long getTotalExternalBytes() {
        long totals = 0;

        try {
            if (!isExternalStorageMounted()) {
                return 0;
            }

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            totals = blockSize * totalBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totals;
    }

    /**
     * 复制文件。如果目标文件不存在，依赖参数进行创建。
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @param doCreate 是否自动创建
     * @return 复制成功的字节数或者错误代码
     */
    public static long copyFile(String sourceFile, String targetFile, boolean doCreate) {
        // -1 means a missing source, an empty target or a FileNotFoundException; -2 means another
        // IOException; otherwise the source size in bytes.
        long copyed = -1;

        if (!ensureFile(sourceFile, false) || null == targetFile || targetFile.length() <= 0) {
            return copyed;
        }

        FileInputStream freader = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            // The result is ignored; even with doCreate false, FileOutputStream creates a missing
            // target when its folder exists.
            ensureFile(targetFile, doCreate);
            freader = new FileInputStream(new File(sourceFile));
            input = freader.getChannel();
            output = new FileOutputStream(new File(targetFile)).getChannel();

            // The size is read before transferTo, so the returned count is the source length, not
            // transferTo's return; an IOException during transfer replaces it with -2.
            copyed = input.size();
            input.transferTo(0, input.size(), output);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            copyed = -2;
        } finally {
            // The stream and both channels are closed one by one with failures only printed, so
            // one failed close does not skip the others.
            closeQuietly(freader);
            closeQuietly(input);
            closeQuietly(output);
        }

        return copyed;
    }

    private static void closeQuietly(Closeable c) {
        // Null is skipped so resources that were never opened, because an earlier step threw, can
        // be passed.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除文件夹和文件夹里面的文件
     * @param dirPath 需要删除的目录路径
     * @return 是否删除成功
     */
    public static boolean deleteDirectory(String dirPath) {
        boolean flag = true;

        // The separator is appended before the File is built; File normalizes it away, so the
        // checks below see the same path either way.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            System.out.println("删除目录失败：" + dirPath + "不存在！");
            return false;
        }
        File[] files = dirFile.listFiles();
        // Depth-first: files are deleted and subfolders recursed; the first failure stops the
        // loop, leaving earlier entries removed and the rest in place.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) {
            System.out.println("删除目录失败！");
            return false;
        }
        // The folder is deleted only after its contents, since File.delete fails on a non-empty
        // directory.
        if (dirFile.delete()) {
            System.out.println("删除目录" + dirPath + "成功！");
            return true;
        } else {
            return false;
        }
    }

    public static void createDefaultDirectories() {
        // Fixed sdcard paths are used here, not getExternalStoragePath; mkdirs results are
        // ignored, so a failed creation goes unreported.
        File tmp = new File("/sdcard/mobileiq/tmp");
        if (!tmp.exists()) {
            tmp.mkdirs();
        }

        File log = new File("/sdcard/mobileiq/log");
        if (!log.exists()) {
            log.mkdirs();
        }
    }

}
