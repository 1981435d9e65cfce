// Stand-in for the vendor's native serial-port library (JNI): the readiness wait over file
// descriptors, done here with android.system.Os.poll, and the errno of the last failed wait.
package com.ralvivan.support.util;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public class SerialPort {
    private static volatile int lastErrno;

    /** The descriptors ready for reading; empty on timeout, null on error. */
    public static FileDescriptor[] selectForReading(int timeoutMs, FileDescriptor... fds) {
        StructPollfd[] polls = new StructPollfd[fds.length];
        for (int i = 0; i < fds.length; i++) {
            polls[i] = new StructPollfd();
            polls[i].fd = fds[i];
            polls[i].events = (short) OsConstants.POLLIN;
        }
        try {
            Os.poll(polls, timeoutMs);
        } catch (ErrnoException e) {
            lastErrno = e.errno;
            return null;
        }
        List<FileDescriptor> ready = new ArrayList<>();
        for (StructPollfd p : polls) if ((p.revents & OsConstants.POLLIN) != 0) ready.add(p.fd);
        return ready.toArray(new FileDescriptor[0]);
    }

    public static class NativeFunctions {
        public static int errno() {
            return lastErrno;
        }
    }
}
