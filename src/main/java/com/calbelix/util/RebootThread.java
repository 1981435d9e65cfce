/*
 * Runs a reboot or power-off command through a root shell on a background thread, and reports
 * failure back through a Handler. A caller builds the thread with the main-looper Handler or its
 * own Handler, then calls reboot(), which checks the command, stores it and starts the thread.
 * run() waits 500 ms, opens su, writes the command and an exit line, and waits for su to end. A
 * non-zero exit code or an I/O error sends one MSG_REBOOT_FAILED message. An interruption is only
 * printed.
 */
package com.calbelix.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 以root权限执行重启或关机命令的线程。
 */
public final class RebootThread extends Thread {
    public static final String REBOOT_CMD = "reboot";
    public static final String REBOOT_POWER_OFF_CMD = "reboot -p";

    private final String NEWLINE = "\n";
    private final String SU_COMMAND = "su";
    private final String EXIT_COMMAND = "exit";

    public static final int MSG_REBOOT_FAILED = 1;

    private String command = "";
    private Handler handler = null;

    /**
     * 默认创建一个UI线程的handler
     */
    public RebootThread() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 构造时可设置handler（需要有MSG_REBOOT_FAILED消息响应）
     */
    public RebootThread(Handler h) {
        handler = h;
    }

    /**
     * 执行重启命令，线程启动后延迟500毫秒执行。
     * @param cmd
     *     取值为{@link RebootThread#REBOOT_CMD }或{@link RebootThread#REBOOT_POWER_OFF_CMD}有效，
     *     否则不执行。
     * @note
     *     当重启失败时，以{@link RebootThread#MSG_REBOOT_FAILED}为消息ID，0为arg1的消息发送给
     * handler。发送完不保留引用，每个Thread实体Handler只发一次消息。
     */
    public void reboot(String cmd) {
        // Any other string returns silently without starting the thread; a null cmd throws
        // NullPointerException here.
        if (!cmd.equals(REBOOT_CMD) && !cmd.equals(REBOOT_POWER_OFF_CMD)) {
            return;
        }
        this.command = cmd;
        // Thread.start() can run only once per instance, so a second reboot() call on the same
        // object throws IllegalThreadStateException.
        this.start();
    }

    @Override
    public void run() {
        try {
            sleep(500);
            Process process = Runtime.getRuntime().exec(SU_COMMAND); //切换到root用户
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            try {
                os.writeBytes(command + NEWLINE); //重启
                os.writeBytes(EXIT_COMMAND + NEWLINE); //退出su
                os.flush();
                // Closing su's stdin ends its input, so waitFor() can return once su has read both
                // lines.
                os.close();
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    // Turning a non-zero exit code into an IOException sends it to the same
                    // failure branch as an exec or write error.
                    throw new IOException("su exited with code " + exitCode);
                }
            } finally {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
                process.destroy();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the handler after sending allows at most one failure message per instance;
            // arg1 keeps Message's default of 0.
            if (handler != null) {
                Message message = new Message();
                message.what = MSG_REBOOT_FAILED;
                handler.sendMessage(message);
                handler = null;
            }
        }
    }
}
