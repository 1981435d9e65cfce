/*
 * Appends text lines to a file, deletes a file under external storage, and uploads a file as a
 * multipart HTTP POST. writeTextLine first calls makeFilePath, which calls makeRootDirectory, so
 * the folder and then an empty file exist before anything is appended. It then opens the file with
 * RandomAccessFile and writes at the end. The file helpers log failures and swallow them instead
 * of throwing, and snedText reports any failure as false. No instance state is kept, so the
 * methods can be called in any order.
 */
package com.melrenix.autoregister;

import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class WriteTxtToFile {

    /**
     * @param strcontent 写入的内容
     * @param filePath   文件路径eg:/mnt/sdcard/
     * @param fileName   文件名称 eg：log.txt
     */
    public void writeTextLine(String strcontent, String filePath, String fileName) {
        //先生成文件夹，再生成文件
        makeFilePath(filePath, fileName);

        // Paths are joined by plain concatenation, so filePath must end with a separator:
        // "/mnt/sdcard/" + "log.txt" gives "/mnt/sdcard/log.txt", while "/mnt/sdcard" would give
        // "/mnt/sdcardlog.txt".
        String strFilePath = filePath + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            // makeFilePath normally creates the file already; this second check creates the parent
            // folders and the file if that step failed and was only logged.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                Boolean b = file.createNewFile();
                Log.e("自己创建文件", b + "：" + strFilePath);
            }
            // raf 打开文件
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            // The file is opened in "rwd" mode, so each content write reaches storage before it
            // returns. Seeking to file.length() makes the write an append rather than an
            // overwrite, and the finally block closes the file even when the write throws.
            try {
                // 定位到文件末尾
                raf.seek(file.length());
                // 将内容的字节写入文件
                raf.write(strContent.getBytes());
            } finally {
                // raf.close();关闭操作资源
                raf.close();
            }
        } catch (Exception e) {
            // Any exception, including a failure to create the file, is only logged, so the caller
            // gets no signal.
            Log.e("writeTextError", e.toString());
        }
    }


    /**
     * 生成文件
     */
    private File makeFilePath(String filePath, String fileName) {
        //先生成文件夹，再生成文件
        makeRootDirectory(filePath);

        File file = null;
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                Boolean b = file.createNewFile();
                Log.e("创建文件", b + "：" + filePath + fileName);
            }
        } catch (Exception e) {
            Log.e("writeTextError", e.toString());
        }
        return file;
    }

    /**
     * 生成文件夹
     */
    private void makeRootDirectory(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Boolean b = file.mkdirs();
                Log.e("创建", b + ":" + filePath);
            }
        } catch (Exception e) {
            Log.e("writeTextError", e.toString());
        }
    }


    /**
     * 删除文件
     * deleteFile("/log3.txt")
     */
    public void deleteFile(String fileName) {
        try {
            // fileName is resolved against the external storage root, so "/log3.txt" names
            // log3.txt directly in that root; the result of delete is not checked.
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            file.delete();
        } catch (Exception e) {
            Log.e("writeTextError", e.toString());
        }
    }

    /**
     * 上传文件
     */
    public boolean snedText(String serverUrl, String file, String fileName) {
        Log.e("beiginSend", "开始上传");
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream is = null;
        //换行标记
        String LINEND = "\r\n";
        //分隔标记
        String BOUNDARY = "*****";
        try {
            // Connect and read waits are each limited to 10 seconds; exceeding either throws into
            // the outer catch, which returns false.
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            //设置超时时间
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            //设置是否向HttpURLConnection输入、输出
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 是否使用缓存
            conn.setUseCaches(false);
            //设置请求的方式
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            dos = new DataOutputStream(conn.getOutputStream());
            // The body holds a single multipart part named "fileUpload" carrying fileName. The
            // file at the path given in file is copied into it in chunks of up to 1024 bytes, and
            // the closing boundary "--*****--" follows.
            dos.writeBytes("--" + BOUNDARY + LINEND);
            //上传的文件名
            dos.writeBytes("Content-Disposition: form-data; " +
                    "name=\"" + "fileUpload" + "\";filename=\"" + fileName + "\"" + LINEND);
            dos.writeBytes(LINEND);

            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, length);
                }
                dos.writeBytes(LINEND);
                dos.writeBytes("--" + BOUNDARY + "--" + LINEND);
            } finally {
                fis.close();
            }
            dos.flush();

            /**
             * 获取响应码  200=成功
             * 当响应成功，获取响应的流
             */
            int res = 0;
            // If the first getResponseCode call throws, it is called once more; an exception from
            // that second call reaches the outer catch, which logs it and returns false.
            try {
                res = conn.getResponseCode();
            } catch (Exception e) {
                res = conn.getResponseCode();
            }

            Log.e("返回状态", "" + res);

            // Only status 200 counts as success. The response body is read one byte at a time,
            // each byte appended as one char, and used only for logging.
            if (res == 200) {
                is = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();
                int ss;
                while ((ss = is.read()) != -1) {
                    sb1.append((char) ss);
                }
                Log.e("文件上传结果", sb1.toString());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("sendError", e.toString());
        } finally {
            // The streams are closed and the connection is disconnected on every path, including
            // the early returns; errors while closing are ignored.
            try {
                if (dos != null) dos.close();
                if (is != null) is.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
            }
        }

        return false;
    }
}
