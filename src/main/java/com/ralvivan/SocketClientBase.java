package com.ralvivan;

import java.io.IOException;

/**
 * A client of a local serial-port daemon: connects while the daemon holds its guard lock, reads in
 * the background, sends raw bytes.
 */
public abstract class SocketClientBase {
    public abstract void connect() throws IOException;

    /** True while the daemon holds the guard lock. */
    public abstract boolean checkGuard();

    public abstract boolean isIdle();

    public abstract boolean isReading();

    public abstract void disconnect();

    public abstract void send2(byte[] data) throws IOException;
}
