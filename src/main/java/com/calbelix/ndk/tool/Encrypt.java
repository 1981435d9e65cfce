/*
 * Loads a native library once, when the class is first initialized, and declares four native
 * methods that encrypt and decrypt files and strings. The static block copies both library builds
 * out of the assets, waits, then loads the one that matches the CPU's word size, so any call on an
 * instance goes to that library.
 */
package com.calbelix.ndk.tool;

import com.calbelix.util.IoUtil;
import com.calbelix.util.Logger;

import java.io.File;

/**
 * 调用ndk加密、解密
 */
public final class Encrypt {

    private static final String TAG = "Encrypt";
    private static final String PATH_ASSETS_LIB = "armeabi/libapptool.so";//so库放在armeabi目录下
    private static final String PATH_ASSETS_LIB_32 = "armeabi32/libapptool.so";//so库放在armeabi32下面

    static {
        File f = IoUtil.copyAsset(PATH_ASSETS_LIB);
        File f32 = IoUtil.copyAsset(PATH_ASSETS_LIB_32);
        try {
            // Waits three seconds after copying and before loading; if the sleep is interrupted,
            // the thread's interrupt status is set again.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        try {
            //代码加载so文件
            Logger.error("当前init1:"+System.currentTimeMillis());

            String cpuArch = System.getProperty("os.arch");
            // Only an os.arch containing aarch64 or AArch64 loads the armeabi copy; any other
            // value, for example armv7l or x86_64, loads the armeabi32 copy.
            boolean is64 = cpuArch.contains("aarch64") || cpuArch.contains("AArch64");
            if (is64) {
                System.load(f.getAbsolutePath());
            } else {
                System.load(f32.getAbsolutePath());
            }
        } catch (Exception e) {
            // Only Exception subclasses reach this block; an Error thrown by System.load, such as
            // UnsatisfiedLinkError, is not caught here.
            Logger.error("加载SO错误");
            Logger.error(e.getMessage());
            Logger.error(e.getLocalizedMessage());
            Logger.error(e.toString());
        }
    }

    /**
     * 加密
     *
     * @param path       输入文件
     * @param outputPath 输出文件
     */
    public native void encryptFile(String path, String outputPath);

    /**
     * 解密.
     *
     * @param path       输入文件
     * @param outputPath 输出文件
     */
    public native void decryptFile(String path, String outputPath);

    /**
     * 加密
     *
     * @param str 字符串
     * @return 加密后的字符串
     */
    public native String encryptString(String str);

    /**
     * 解密.
     *
     * @param str 加密后的字符串
     * @return 原字符串
     */
    public native String decryptString(String str);
}
