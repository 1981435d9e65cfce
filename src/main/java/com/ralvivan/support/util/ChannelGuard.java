package com.ralvivan.support.util;

import com.ralvivan.ScmChannel;
import com.ralvivan.TelnetChannel;

import java.io.IOException;

/**
 * Stands a closed channel in for a missing one, so a null channel reads as not connected.
 */
public final class ChannelGuard {
    private static final TelnetChannel NO_TELNET = new TelnetChannel() {
        public boolean isConnected() { return false; }

        public void connect() throws IOException { throw new IOException("no channel"); }

        public void close() { }

        public String exchange(String command, int timeoutMs) throws IOException { throw new IOException("no channel"); }
    };

    private static final ScmChannel NO_SCM = new ScmChannel() {
        public boolean isConnected() { return false; }

        public void connect() throws IOException { throw new IOException("no channel"); }

        public void prepare() throws IOException { throw new IOException("no channel"); }

        public void close() { }

        public void send(byte[] data) throws IOException { throw new IOException("no channel"); }

        public byte[] receive(long timeoutMs) throws IOException { throw new IOException("no channel"); }
    };

    public static TelnetChannel guard(TelnetChannel channel) {
        return channel != null ? channel : NO_TELNET;
    }

    public static ScmChannel guard(ScmChannel channel) {
        return channel != null ? channel : NO_SCM;
    }
}
